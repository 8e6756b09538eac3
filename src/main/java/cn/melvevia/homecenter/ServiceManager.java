/*
 * Checks once, on a background thread that the constructor starts, whether the update server
 * offers a version different from the installed one. If it does, it posts message 2 to the
 * caller's Handler, with the download link and file name in the bundle. The update address comes
 * from the app's settings, and the connection and body reading go through HttpConnector. release()
 * sets a volatile flag that the worker reads just before sending, so a release made before that
 * check keeps the message from being posted.
 */
package cn.melvevia.homecenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import cn.melvevia.homecenter.service.DataService;
import cn.melvevia.homecenter.service.http.HttpConnector;

// 服务管理器: 后台检查软件更新, 有新版本时通知界面(消息2)
public class ServiceManager {
    private final Activity activity;
    private final Handler handler;
    private final Thread updateThread;
    /**
     * Written by release() on the caller's thread and read by the worker thread; volatile makes
     * that write visible across the two threads.
     */
    private volatile boolean released = false;

    public ServiceManager(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                checkUpdate();
            }
        }, "ServiceManager");
        updateThread.start();
    }

    // 函数:读取更新信息, 版本与已安装的不同时发送消息2
    private void checkUpdate() {
        try {
            String updateUrl = DataService.loadSettings(activity).getString("updateUrl");
            HttpURLConnection connection = HttpConnector.openConnection(updateUrl);
            if (connection == null) {
                return;
            }
            JSONObject json = new JSONObject(HttpConnector.readText(connection));
            connection.disconnect();
            AppInfo info = new AppInfo(json.getString("version"), json.getString("name"), json.getString("link"));
            String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            Log.i("DingDongMiao", "update version: " + info.version + ", installed: " + installed);
            // Any difference counts, not only a newer version: 2.0 offered against 1.0 installed
            // sends the message, and so would the reverse; equal strings send nothing.
            if (!info.version.equals(installed) && !released) {
                Message msg = Message.obtain();
                msg.what = 2;
                Bundle bundle = new Bundle();
                bundle.putString("updateUrl", info.link);
                bundle.putString("updateName", info.name);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // Every failure ends the check with only this log line and no retry: a missing
            // setting, an unreadable body, a missing key or an unknown package.
            Log.i("DingDongMiao", "no update info: " + e);
        }
    }

    // 函数:释放, 停止更新检查
    public void release() {
        released = true;
        updateThread.interrupt();
    }
}
