// 替身: Crosswalk 的全局偏好设置, 只保存所设的值。
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
    private static final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized void setValue(String key, boolean value) {
        // Only stored here, and nothing reads it; Crosswalk applies such settings to its runtime.
        values.put(key, value);
    }

    public static synchronized void setValue(String key, int value) {
        values.put(key, value);
    }
}
