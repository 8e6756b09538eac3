// 替身: Crosswalk 的界面客户端, 默认实现与 XWalkView 替身配合。
package org.xwalk.core;

import android.view.KeyEvent;
import android.webkit.ValueCallback;

public class XWalkUIClient {
    public enum JavascriptMessageType { JAVASCRIPT_ALERT, JAVASCRIPT_CONFIRM, JAVASCRIPT_PROMPT }

    public enum LoadStatus { FINISHED, FAILED }

    public enum InitiateBy { BY_USER_GESTURE, BY_JAVASCRIPT }

    public XWalkUIClient(XWalkView view) {
    }

    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url,
            String message, String defaultValue, XWalkJavascriptResult result) {
        return false;
    }

    public void onRequestFocus(XWalkView view) {
    }

    public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    /**
     * The XWalkView stub always passes FINISHED, never FAILED, even for unreachable URLs, unlike
     * Crosswalk.
     */
    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }

    public boolean onCreateWindowRequested(XWalkView view, InitiateBy initiator, ValueCallback<XWalkView> callback) {
        return false;
    }

    public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
        return false;
    }
}
