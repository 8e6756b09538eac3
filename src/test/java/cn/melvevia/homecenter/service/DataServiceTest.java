/*
 * Robolectric tests of how the first client from DataService.createClients fetches a JSON list of
 * screens from TestServer and stores them, with images, through ScreenDatabase. Each test starts a
 * fresh server holding screen1.png. tearDown stops both client and server so the fixed port is
 * free for the next test. Fetching runs on background threads, so assertions wait on stored titles
 * or on counts of log lines under given tags.
 */
package cn.melvevia.homecenter.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static cn.melvevia.homecenter.TestServer.logged;
import static cn.melvevia.homecenter.TestServer.waitFor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cn.melvevia.homecenter.TestServer;
import cn.melvevia.homecenter.service.data.ScreenDatabase;
import cn.melvevia.homecenter.service.data.ScreenItem;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    /**
     * The first four bytes of the PNG signature; only this prefix of each stored image is
     * compared.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
    private Application app;
    private TestServer server;
    private ScreenClient client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestServer(app);
        server.putImage("screen1.png");
        client = DataService.createClients(app).get(0);
    }

    @After
    public void tearDown() {
        client.stop();
        server.stop();
    }

    private void serve(String... titles) {
        StringBuilder json = new StringBuilder("[");
        for (String title : titles) {
            // A comma goes before every entry but the first, since length is 1 while only the
            // bracket is there. serve("a","b") yields two objects, each with its title and base +
            // /screen1.png as imageUrl.
            json.append(json.length() > 1 ? "," : "").append("{\"title\":\"").append(title)
                    .append("\",\"imageUrl\":\"").append(server.base).append("/screen1.png\"}");
        }
        // Replaces the previous list, so a later serve changes what the next fetch receives.
        server.put("/screens.json", json + "]");
    }

    private List<String> storedTitles() {
        List<String> titles = new ArrayList<String>();
        for (ScreenItem item : ScreenDatabase.loadScreens(app, client)) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    // 预先保存开机画面, 图片为标记字节
    private void store(String... titles) {
        List<ScreenItem> items = new ArrayList<ScreenItem>();
        for (String title : titles) {
            ScreenItem item = new ScreenItem(title, "old");
            // Only one byte, so an image longer than 4 bytes later shows it was downloaded again.
            item.setImage(new byte[]{1});
            items.add(item);
        }
        ScreenDatabase.saveScreens(app, items, client);
    }

    @Test
    public void serviceStoresTheServedScreensWithPngImages() throws Exception {
        serve("a", "b");
        // Only create is called and no start command is sent, so the test expects creation alone
        // to lead to a fetch and store.
        ServiceController<DataService> service = Robolectric.buildService(DataService.class).create();
        waitFor(() -> storedTitles().size() == 2);
        assertEquals(Arrays.asList("a", "b"), storedTitles());
        for (ScreenItem item : ScreenDatabase.loadScreens(app, client)) {
            // copyOf pads with zeros when an image is shorter than 4 bytes, so a short image fails
            // the comparison instead of throwing.
            assertArrayEquals(PNG, Arrays.copyOf(item.getImage(), 4));
        }
        service.destroy();
    }

    @Test
    public void storesOnlyWhenAStoredTitleIsMissing() throws Exception {
        store("a", "b");
        serve("a", "b", "c");
        client.start();
        client.scheduleNext(0);
        // Stored a and b are both still served, so the test expects one storeData pass with no
        // insert, and the stored titles remain a and b despite the extra c.
        waitFor(() -> logged("BootScreenClient", "storeData") == 1);
        assertEquals(0, logged("BootScreenClient", "storeData insert"));
        assertEquals(Arrays.asList("a", "b"), storedTitles());

        serve("a");
        // Now stored b is missing from the list, which is expected to replace the stored set with
        // just a and a freshly downloaded image.
        client.scheduleNext(0);
        waitFor(() -> storedTitles().equals(Arrays.asList("a")));
        assertTrue(ScreenDatabase.loadScreens(app, client).get(0).getImage().length > 4);
    }

    @Test
    public void failedOpenWaitsAMinuteThenChecksConnectivity() throws Exception {
        store("a");
        client.start();
        client.listenNetwork();
        client.scheduleNext(0);
        // Nothing was put under the list path in this test, so the fetch gets 404.
        waitFor(() -> logged("HttpConnector", client.api + " answered 404") == 1);
        Thread.sleep(100);
        // 59 simulated seconds stays under the one-minute wait the test name states. The sleeps
        // around it let background work settle, so exactly one connection attempt should be logged
        // and stored a should survive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        Thread.sleep(100);
        assertEquals(1, logged("BootScreenClient", "HttpURLConnection"));
        assertEquals(Arrays.asList("a"), storedTitles());
        // 一分钟后再试仍失败: 网络检测后清空(网络在则存空列表, 不在则视为断网)
        waitFor(() -> storedTitles().isEmpty());
        assertEquals(2, logged("BootScreenClient", "HttpURLConnection"));
    }

    @Test
    public void networkChangesClearOrFetch() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connected network can be restored later in the test.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        store("a");
        client.start();
        client.listenNetwork();
        // A null active network plus the broadcast simulates losing the connection; the listener
        // is expected to clear the stored screens.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> storedTitles().isEmpty());

        serve("b");
        // Restoring the network with b now served is expected to fetch and store b.
        shadowOf(manager).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> storedTitles().equals(Arrays.asList("b")));

        // Calls the manager's callback directly, without a broadcast, and still expects the stored
        // screens to be cleared.
        client.manager.onConnectionUnavailable();
        waitFor(() -> storedTitles().isEmpty());
    }
}
