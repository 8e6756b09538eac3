/*
 * Finds a stored boot screen to show at start. It walks the clients built from the settings, skips
 * every one that is not a BootScreenClient, and reads each remaining client's saved screens from
 * ScreenDatabase in stored order. The first row that decodes to a bitmap wins.
 */
package cn.melvevia.homecenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import cn.melvevia.homecenter.service.BootScreenClient;
import cn.melvevia.homecenter.service.DataService;
import cn.melvevia.homecenter.service.ScreenClient;
import cn.melvevia.homecenter.service.data.ScreenDatabase;
import cn.melvevia.homecenter.service.data.ScreenItem;

// 开机画面加载器: 读取数据服务保存的开机画面
public class SplashLoader {
    private final Context context;
    private final Handler handler;

    public SplashLoader(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    // 函数:获取已保存的第一张开机画面, 没有时返回null
    public SplashInfo getSplashInfo() {
        for (ScreenClient client : DataService.createClients(context)) {
            if (!(client instanceof BootScreenClient)) {
                continue;
            }
            for (ScreenItem item : ScreenDatabase.loadScreens(context, client)) {
                byte[] image = item.getImage();
                // A row without image bytes, or with bytes BitmapFactory cannot decode, gives
                // null, and the loop moves on to the next row instead of failing.
                Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap != null) {
                    Log.i("DingDongMiao", "boot screen: " + item.getTitle());
                    // Message 6 goes to the handler only when an image was found, just before it
                    // is returned; a null result sends nothing.
                    handler.sendEmptyMessage(6);
                    return new SplashInfo(bitmap);
                }
            }
        }
        return null;
    }
}
