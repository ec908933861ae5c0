/*
 * Pushes tag and content pairs onto one shared PublishSubject, which replays nothing to later
 * subscribers.
 */
package com.yuncun.smart.base.utils;

import java.util.Map;

import io.reactivex.rxjava3.subjects.PublishSubject;

public class RxManage {
    // App-wide: every post arrives here as its tag with its content.
    public static final PublishSubject<Map.Entry<String, Object>> bus = PublishSubject.create();

    /**
     * Map.entry throws NullPointerException on a null tag or content.
     */
    public void post(String tag, Object content) {
        bus.onNext(Map.entry(tag, content));
    }
}
