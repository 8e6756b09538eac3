// 替身: 同一第三方统计 SDK(已混淆, 无法取得)的开关, 只写日志。
package com.a.a;

import android.util.Log;

public class a_2 {
    public static void a(boolean enabled) {
        Log.i("a_2", "enabled " + enabled);
    }
}
