// 替身: Crosswalk 内部的网页设置, 保存用户代理。
package org.xwalk.core.internal;

import android.util.Log;

public class XWalkSettings {
    private String userAgent;

    /**
     * Only stored and logged, whereas Crosswalk applies it to page requests.
     */
    public void setUserAgentString(String userAgent) {
        this.userAgent = userAgent;
        Log.i("XWalkSettings", "userAgent " + userAgent);
    }
}
