// 替身: Crosswalk 内部的视图桥, 持有 XWalkView 替身的设置。
package org.xwalk.core.internal;

public class XWalkViewBridge {
    private final XWalkSettings settings = new XWalkSettings();

    public XWalkSettings getSettings() {
        return settings;
    }
}
