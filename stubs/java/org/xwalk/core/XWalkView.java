// 替身: Crosswalk 的网页视图(本机没有可用的 Crosswalk 渲染器)。
// 不渲染页面, 也不运行 JavaScript; 只保存客户端与 JS 接口, 记录导航历史,
// 并像渲染器一样在调用返回后依次回调客户端的页面加载事件。
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.xwalk.core.internal.XWalkViewBridge;

public class XWalkView extends FrameLayout {
    private static final String TAG = "XWalkView";
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final XWalkViewBridge bridge = new XWalkViewBridge();
    private final XWalkNavigationHistory history = new XWalkNavigationHistory();
    private final Map<String, Object> jsInterfaces = new HashMap<String, Object>();
    private XWalkResourceClient resourceClient;
    private XWalkUIClient uiClient;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private XWalkViewBridge getBridge() {
        return bridge;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void addJavascriptInterface(Object object, String name) {
        jsInterfaces.put(name, object);
        Log.i(TAG, "addJavascriptInterface " + name);
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    // 读取应用清单中的起始页并加载; content 不为空时即清单内容
    public void loadAppFromManifest(String url, String content) {
        try {
            if (content == null) {
                InputStream in = getContext().getAssets().open(url.substring(ASSET_PREFIX.length()));
                content = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                in.close();
            }
            String startUrl = new JSONObject(content).getString("start_url");
            load(url.substring(0, url.lastIndexOf('/') + 1) + startUrl, null);
        } catch (Exception e) {
            Log.e(TAG, "loadAppFromManifest " + url, e);
        }
    }

    // javascript: 地址只记录(不运行脚本); 其它地址进入导航历史并回调加载事件
    public void load(final String url, String content) {
        Log.i(TAG, "load " + url);
        // Crosswalk would run the script in the page. Here it is only logged, is not added to
        // history and is not reported to any client.
        if (url.startsWith("javascript:")) {
            return;
        }
        history.add(url);
        // Nothing is fetched or rendered. Once the main looper runs, the clients get started,
        // progress 100, finished and a FINISHED stop, in that order, whatever the URL.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (uiClient != null) uiClient.onPageLoadStarted(XWalkView.this, url);
                if (resourceClient != null) {
                    resourceClient.onLoadStarted(XWalkView.this, url);
                    resourceClient.onProgressChanged(XWalkView.this, 100);
                    resourceClient.onLoadFinished(XWalkView.this, url);
                }
                if (uiClient != null) {
                    uiClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (uiClient != null && uiClient.shouldOverrideKeyEvent(this, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * clearCache, pauseTimers, resumeTimers, onHide and onShow only log here, while Crosswalk acts
     * on its renderer.
     */
    public void clearCache(boolean includeDiskFiles) {
        Log.i(TAG, "clearCache " + includeDiskFiles);
    }

    public void pauseTimers() {
        Log.i(TAG, "pauseTimers");
    }

    public void resumeTimers() {
        Log.i(TAG, "resumeTimers");
    }

    public void onHide() {
        Log.i(TAG, "onHide");
    }

    public void onShow() {
        Log.i(TAG, "onShow");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean onNewIntent(Intent intent) {
        return false;
    }
}
