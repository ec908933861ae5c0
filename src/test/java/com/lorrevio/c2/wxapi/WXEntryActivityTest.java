/*
 * Runs WXEntryActivity under Robolectric with a WeChat package installed, and checks two cases: a
 * bare launch sends a login request with a fresh random state, and a reply posts its code to
 * RxManage.bus only when it succeeds and carries a pending request's state. launch runs one
 * activity until it finishes and returns what it started. request and answer are both built on
 * launch, so a test must call request before answer for a code to be posted.
 */
package com.lorrevio.c2.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.*;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yuncun.smart.base.utils.RxManage;

import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

// WeChat is a stand-in here: its package and signature, and answers built as it sends them.
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installWeChat() throws Exception {
        // The private signature field is read by reflection so the installed package is signed
        // with exactly that value.
        var f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[]{new Signature((String) f.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wx);
    }

    // Returns the request sent to WeChat, if any.
    Intent launch(Intent intent) {
        var c = Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        // Every launch, request or reply, must finish the activity at once.
        assertTrue(c.get().isFinishing());
        c.destroy();
        // Returns null when the activity started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    String request() {
        return launch(null).getStringExtra("_wxapi_sendauth_req_state");
    }

    void answer(int errCode, String state) {
        var resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "c";
        resp.state = state;
        Bundle b = new Bundle();
        resp.toBundle(b);
        // assertNull: a reply must not start any further activity.
        assertNull(launch(new Intent().putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(null, 0, "com.tencent.mm"))));
    }

    @Test
    public void sendsAuthRequest() {
        Intent req = launch(null);
        assertEquals("snsapi_userinfo", req.getStringExtra("_wxapi_sendauth_req_scope"));
        String state = req.getStringExtra("_wxapi_sendauth_req_state");
        // The state must be 32 lowercase hex characters and differ between two requests.
        assertTrue(state.matches("[0-9a-f]{32}"));
        assertNotEquals(state, request());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().endsWith("ACTION_HANDLE_APP_UNREGISTER")));
    }

    @Test
    public void postsCodeOnlyForItsState() {
        // Subscribes first, because PublishSubject delivers only posts made after subscribing.
        var posted = RxManage.bus.test();
        String state = request();
        answer(0, state);
        posted.assertValue(Map.entry("wx_code", "c"));
        // A repeated reply, a reply with a wrong state and a cancelled reply (-2) must all post
        // nothing, so the count stays at one.
        answer(0, state);
        request();
        answer(0, "x");
        answer(-2, request());
        posted.assertValueCount(1);
        // The cancelled reply must log its error code, -2, as the message.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == 6 && l.msg.equals("-2")));
    }
}
