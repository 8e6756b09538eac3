// 替身: 活动生命周期上调用的第三方统计 SDK(已混淆, 无法取得), 只写日志。
package com.a.a;

import android.content.Context;
import android.util.Log;

public class b_2 {
    private static final String TAG = "b_2";

    public static void c(Context context) {
        Log.i(TAG, "init");
    }

    public static void a(boolean enabled) {
        Log.i(TAG, "enabled " + enabled);
    }

    public static void a(Context context) {
        Log.i(TAG, "pause");
    }

    public static void b(Context context) {
        Log.i(TAG, "resume");
    }

    public static void d(Context context) {
        Log.i(TAG, "destroy");
    }
}
