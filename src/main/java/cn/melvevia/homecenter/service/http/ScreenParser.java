/*
 * Turns a screen-list response body into ScreenItem objects in array order, with no image bytes
 * set on any of them.
 */
package cn.melvevia.homecenter.service.http;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.melvevia.homecenter.service.data.ScreenItem;

/**
 * Reads the screen list, a JSON array of objects with title and imageUrl.
 */
public class ScreenParser {
    /**
     * An empty list for a body that can't be read.
     */
    public List<ScreenItem> parse(HttpURLConnection connection) {
        List<ScreenItem> screens = new ArrayList<ScreenItem>();
        try {
            JSONArray array = new JSONArray(HttpConnector.readText(connection));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // title is required, but imageUrl is read with optString, so an object without
                // imageUrl is kept while one without title fails the whole parse.
                screens.add(new ScreenItem(object.getString("title"), object.optString("imageUrl")));
            }
        } catch (Exception e) {
            Log.i("ScreenParser", "unreadable screen list: " + e);
            // Clearing drops the items parsed before the bad element, so the result is all or
            // nothing: three objects with the second lacking a title give an empty list.
            screens.clear();
        }
        return screens;
    }
}
