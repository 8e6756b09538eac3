/*
 * Holds the decoded boot-screen image that SplashLoader returns.
 */
package cn.melvevia.homecenter;

import android.graphics.Bitmap;

// 开机画面信息
public class SplashInfo {
    public Bitmap bitmap;   // 开机画面图片

    public SplashInfo(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
