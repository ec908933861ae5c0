/*
 * Runs a WeChat login: each launch registers with the WeChat SDK and first passes its intent to
 * the SDK, which may deliver an authorization response to the handler. If none arrived, it sends a
 * new authorization request tagged with a random state. The activity finishes either way. A
 * response is accepted only when its state matches the one stored by the request, and its code is
 * then posted under "wx_code".
 */
package com.lorrevio.c2.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yuncun.smart.app.BaseApplication;
import com.yuncun.smart.base.utils.Logger;
import com.yuncun.smart.base.utils.RxManage;
import com.lorrevio.c2.R;

import java.security.SecureRandom;

public class WXEntryActivity extends Activity {
    public IWXAPI api;
    public String code="";
    public boolean done = false;
    public RxManage rxManage = new RxManage();
    /**
     * Static because the launch that sends the request finishes at once, so the response is
     * handled by a later instance, which must still see this value.
     */
    private static String authState;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_wx);
        regToWx();
            api.handleIntent(getIntent(), iwxapiEventHandler);
        // done is read right after handleIntent, so a response handled during that call stops this
        // launch from sending a new request.
        if (!done){
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // A fresh state per request; only a response that echoes it back is accepted.
            authState = newAuthState();
            req.state = authState;
            api.sendReq(req);
        }else{
            finish();
        }
        finish();
    }


    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 用户回调接口
     */
    private IWXAPIEventHandler iwxapiEventHandler = new IWXAPIEventHandler() {
        @Override
        public void onReq(BaseReq baseReq) {

        }

        @Override
        public void onResp(BaseResp baseResp) {
            int errorCode = baseResp.errCode;
            switch (errorCode) {
                // authorization succeeded
                case BaseResp.ErrCode.ERR_OK:
                    SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                    // On a missing or mismatched state, code stays "", so nothing is posted below.
                    if (authState != null && authState.equals(resp.state)) {
                        code = resp.code;
                    }
                    // Cleared after every successful response, so one state can match at most
                    // once.
                    authState = null;
                    break;
                default:
                    break;
            }
            Logger.e(errorCode+"");
            // Set for error responses too.
            done = true;
            if (!code.equals("")) {
                rxManage.post("wx_code", code);
            }
            finish();
        }
    };
    /**
     * Builds 32 lowercase hex characters from 16 random bytes; b & 0xff turns a byte of -1 into
     * 255, so it prints "ff".
     */
    private static String newAuthState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * register the wechat sdk
     */
    private void regToWx() {
        api = WXAPIFactory.createWXAPI(BaseApplication.getInstance(), "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in regToWx.
        api.unregisterApp();
        iwxapiEventHandler = null;
        super.onDestroy();

    }
}
