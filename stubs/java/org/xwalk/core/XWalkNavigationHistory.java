// 替身: Crosswalk 的导航历史, 记录 XWalkView 替身加载过的页面。
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {
    private final List<String> urls = new ArrayList<String>();

    void add(String url) {
        urls.add(url);
    }

    public boolean canGoBack() {
        // Entries are only added, never removed, so once two pages are recorded this stays true,
        // unlike Crosswalk's history.
        return urls.size() > 1;
    }
}
