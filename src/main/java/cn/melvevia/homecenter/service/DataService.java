/*
 * Runs the screen clients while the service lives: onCreate builds them from assets/settings.json
 * and starts each one, and onDestroy stops them and drops their network listeners. The static
 * helpers are also called from outside the service, as SplashLoader does, and there they give
 * fresh, unstarted clients built from the same settings.
 */
package cn.melvevia.homecenter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.melvevia.homecenter.service.network.NetworkManager;

/**
 * Keeps the screen clients named in the app's settings running while the app runs.
 */
public class DataService extends Service {
    /**
     * Replaced in onCreate; onDestroy clears it after stopping every client.
     */
    private List<ScreenClient> clients = new ArrayList<ScreenClient>();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("DataService", "onCreate");
        clients = createClients(this);
        // Each client is started, hooked to network changes and then scheduled with 0, in that
        // order, one client after another.
        for (ScreenClient client : clients) {
            client.start();
            client.listenNetwork();
            client.scheduleNext(0);
        }
    }

    @Override
    public void onDestroy() {
        Log.i("DataService", "onDestroy");
        for (ScreenClient client : clients) {
            client.stop();
            // Null makes NetworkManager unregister its connectivity receiver if a listener had
            // been set, so no receiver is left registered once the service is gone.
            client.manager.setNetworkListener(null);
        }
        clients.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The app's settings, assets/settings.json.
     */
    public static JSONObject loadSettings(Context context) throws Exception {
        InputStream in = context.getAssets().open("settings.json");
        try {
            // The \A delimiter makes next() return the whole stream as one token; an empty file
            // makes next() throw, which callers see as a failure.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            in.close();
        }
    }

    /**
     * A client for each entry of the settings, made by class name, each with its own NetworkManager.
     */
    public static List<ScreenClient> createClients(Context context) {
        List<ScreenClient> result = new ArrayList<ScreenClient>();
        // One bad entry aborts the rest, whether it has an unknown class, a missing key or a wrong
        // type: clients built before it are kept and returned, later ones are never built.
        try {
            JSONArray entries = loadSettings(context).getJSONArray("clients");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // The named class must be a ScreenClient with a public no-argument constructor;
                // otherwise the reflection or the cast throws.
                ScreenClient client = (ScreenClient) Class.forName(entry.getString("className")).getConstructor().newInstance();
                client.setContentId(entry.getString("contentId"));
                client.setTitle(entry.getString("title"));
                client.setClassName(entry.getString("className"));
                client.setApi(entry.getString("api"));
                client.setTimer(entry.getInt("timer"));
                client.setContext(context);
                client.setManager(new NetworkManager(context));
                result.add(client);
            }
        } catch (Exception e) {
            Log.e("DataService", "cannot read the settings", e);
        }
        return result;
    }
}
