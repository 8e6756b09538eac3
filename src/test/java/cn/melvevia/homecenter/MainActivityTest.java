/*
 * Robolectric tests of the main activity and what it starts: the splash and then the web app, a
 * stored boot screen, and the no-network dialog. They also cover key handling, the JavaScript
 * bridge, the update check with download, cancel and install, and lifecycle forwarding. TestServer
 * supplies a local HTTP server, the logged counter over log lines, and waitFor and runUntil for
 * conditions reached on other threads. Many checks count log lines under tags such as XWalkView
 * and XWalkSettings. tearDown stops the server a test created.
 */
package cn.melvevia.homecenter;

import static cn.melvevia.homecenter.TestServer.logged;
import static cn.melvevia.homecenter.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkView;

import cn.melvevia.homecenter.service.DataService;
import cn.melvevia.homecenter.service.data.ScreenDatabase;
import cn.melvevia.homecenter.service.data.ScreenItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The id that the user agent and getTvId are expected to report for the device id set in
     * setUp; it is only compared as a whole string.
     */
    private static final String TV_ID = "A01A04C0186012345678901A";
    private Application app;
    /**
     * Set only through startWithUpdate; null otherwise, which tearDown checks.
     */
    private TestServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fixes the telephony device id, so the TV_ID assertions see the same input in every test.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("86012345678901a");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * setup() runs create, start, post-create, resume and visible, so the returned activity is
     * already on screen.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Advances the main looper's clock by millis and runs what falls due; idle(0) runs only tasks
     * that are already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends a full press, key down then key up, and then runs whatever the activity posted in
     * response.
     */
    private static void press(MainActivity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(0);
    }

    private static FrameLayout.LayoutParams layout(MainActivity activity) {
        // The cast requires activity_layout to sit in a FrameLayout; the tests read width and
        // gravity from these params.
        return (FrameLayout.LayoutParams) activity.findViewById(R.id.activity_layout).getLayoutParams();
    }

    private String serviceClass(Intent intent) {
        // Resolves the intent to a service class name, so assertions compare against DataService
        // by name.
        return app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }

    // 软件更新对话框(加载提示之外的对话框), 没有时为null
    private static AlertDialog updateDialog() {
        // ProgressDialog is a subclass of AlertDialog, so it is excluded explicitly; the first
        // other shown dialog is taken as the update dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!(dialog instanceof ProgressDialog)) return (AlertDialog) dialog;
        }
        return null;
    }

    private MainActivity startWithUpdate(TestServer updateServer, String version) {
        server = updateServer;
        // The served update.json points its link back at the same server. The apk body is 5000
        // zero bytes, which the install test compares byte for byte. Storage is mounted before
        // start so the download can be written.
        server.put("/update.json", "{\"version\":\"" + version + "\",\"name\":\"hc.apk\",\"link\":\""
                + server.base + "/hc.apk\"}");
        server.bodies.put("/hc.apk", new byte[5000]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return start();
    }

    @Test
    public void startShowsTheSplashThenTheWebApp() {
        MainActivity activity = start();
        ImageView splash = activity.findViewById(R.id.activity_splash);
        View web = activity.findViewById(R.id.activity_main);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // 1280 is the width expected when no boot screen is stored; the stored-screen test expects
        // 320 instead.
        assertEquals(1280, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());
        // Each count is exactly one, so the user agent and the start page are each set once per
        // start.
        assertEquals(1, logged("XWalkSettings", "userAgent " + TV_ID));
        assertEquals(1, logged("XWalkView", "load file:///android_asset/index.html"));
        // getNextStartedService consumes the intent, so only the first started service is checked.
        assertEquals(DataService.class.getName(), serviceClass(shadowOf(app).getNextStartedService()));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());

        // 5000 ms of looper time is enough for the web view to replace the splash and for the
        // loading dialog to close.
        idle(5000);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertFalse(loading.isShowing());
    }

    @Test
    public void storedBootScreenIsShownWithAToast() throws Exception {
        ScreenItem item = new ScreenItem("s", "u");
        item.setImage(Files.readAllBytes(Paths.get("stubs/server/screen1.png")));
        // Saved under the first client from the settings; SplashLoader reads it only if that
        // client is a BootScreenClient.
        ScreenDatabase.saveScreens(app, Arrays.asList(item), DataService.createClients(app).get(0));
        ImageView splash = start().findViewById(R.id.activity_splash);
        assertEquals(320, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());
        assertEquals(app.getString(R.string.boot_screen_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkAsksToFinish() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_WIFI,
                ConnectivityManager.TYPE_MOBILE}) {
            // Clears the network info for ethernet, Wi-Fi and mobile before start, so the activity
            // starts with none of them present.
            shadowOf(manager).setNetworkInfo(type, null);
        }
        MainActivity activity = start();
        idle(5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.network_info), shadowOf(dialog).getMessage().toString());
        // Shown dialogs include dismissed ones, so this asserts that no loading dialog was ever
        // shown without a network.
        assertNull(ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findAny().orElse(null));
        // Only the positive button's click finishes the activity here; idle(0) runs the work it
        // posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keysGoToThePageOrExit() throws Exception {
        MainActivity loading = start();
        // Back on the loading dialog, before the page is up, finishes the activity at once.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(loading.isFinishing());

        MainActivity activity = start();
        idle(5000);
        press(activity, KeyEvent.KEYCODE_MENU);
        assertEquals(1, logged("XWalkView", "load javascript:handleMenukey()"));
        press(activity, KeyEvent.KEYCODE_BACK);
        // The first back on the start page only shows exit_config_notice.
        assertEquals(app.getString(R.string.exit_config_notice), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);   // 活动用的是真实时钟
        // The 2100 ms wait puts this press past the window, so it counts as a first press again
        // and shows a second toast instead of exiting.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // This press follows the previous one right away, so it is the second press within the
        // window and exits.
        press(activity, KeyEvent.KEYCODE_BACK);
        waitFor(activity::isFinishing);

        ((XWalkView) activity.findViewById(R.id.activity_main)).load("file:///android_asset/index.html#2", null);
        // On a page other than the start URL, here index.html#2, back goes to the page's
        // handleBackkey and no toast is shown, so the count stays 2.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, logged("XWalkView", "load javascript:handleBackkey()"));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void bridgeSetsAndKeepsTheScreen() {
        MainActivity activity = start();
        MainActivity.JsBridge bridge = activity.new JsBridge();
        // Half the display width in pixels: 480 on a 960-pixel-wide display.
        int half = app.getResources().getDisplayMetrics().widthPixels / 2;
        bridge.setScreen("HalfScreen");
        idle(0);
        assertEquals(half, layout(activity).width);
        assertEquals(Gravity.RIGHT, layout(activity).gravity);
        assertEquals("HalfScreen", bridge.getScreen());
        // A newly started activity also comes up at half width, so the chosen screen outlives the
        // activity that set it.
        assertEquals(half, layout(start()).width);

        bridge.setScreen("FullScreen");
        idle(0);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, layout(activity).width);
        assertEquals("FullScreen", bridge.getScreen());
    }

    @Test
    public void bridgeKeepsTheCityForTheSameDayOnly() {
        MainActivity.JsBridge bridge = start().new JsBridge();
        assertNull(bridge.getAddressInfo());
        bridge.setAddressInfo("101010100", "北京");
        assertEquals("{\"data\":{\"city_id\":\"101010100\",\"city\":\"北京\"}}", bridge.getAddressInfo());
        // Overwriting the stored date makes the saved city stale, so getAddressInfo returns null
        // again.
        app.getSharedPreferences("address", Context.MODE_PRIVATE).edit().putString("date", "2000-01-01").commit();
        assertNull(bridge.getAddressInfo());
    }

    @Test
    public void bridgeTellsTheDeviceAndControlsTheApp() {
        MainActivity activity = start();
        MainActivity.JsBridge bridge = activity.new JsBridge();
        assertEquals(TV_ID, bridge.getTvId());
        // Expected to match the 1.0 that the update check reads as the installed version.
        assertEquals("1.0", bridge.getSoftVesion());
        bridge.cleanCache();
        idle(0);
        // idle(0) lets the bridge's posted work run before the clearCache log line is counted.
        assertEquals(1, logged("XWalkView", "clearCache true"));
        bridge.exitApp();
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offeredUpdateIsDownloadedAndInstalled() throws Exception {
        MainActivity activity = startWithUpdate(new TestServer(app), "2.0");
        // Offering 2.0 against the installed 1.0 leads to a download and an install intent, which
        // arrives later and is therefore polled.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/hc.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The apk lands in Download under external storage and is opened through a file URI with
        // the package-archive MIME type.
        assertEquals("file://" + apk, install.getDataString());
        assertArrayEquals(new byte[5000], Files.readAllBytes(apk.toPath()));
        assertEquals(app.getString(R.string.update_downloading), shadowOf(updateDialog()).getTitle().toString());
        // The update dialog closes on its own once the download is done.
        waitFor(() -> !updateDialog().isShowing());
    }

    @Test
    public void installedVersionGivesNoUpdate() throws Exception {
        startWithUpdate(new TestServer(app), "1.0");
        waitFor(() -> logged("DingDongMiao", "update version: 1.0, installed: 1.0") == 1);
        idle(100);
        assertNull(updateDialog());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // halfSent is opened by the server thread once half the apk is written; cancelled is
        // opened by the test after Cancel, and it lets the server send the rest.
        final CountDownLatch halfSent = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        MainActivity activity = startWithUpdate(new TestServer(app) {
            // 安装包先发一半, 取消之后再发其余
            @Override
            protected void serve(String path, OutputStream out, byte[] body) throws IOException {
                if (!path.endsWith(".apk")) {
                    out.write(body);
                    return;
                }
                // With 5000 bytes the first write is 2500 bytes and the rest is 5000 − 2500 =
                // 2500; the subtraction also covers odd lengths.
                out.write(body, 0, body.length / 2);
                out.flush();
                halfSent.countDown();
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            }
        }, "2.0");
        waitFor(() -> halfSent.getCount() == 0);
        // Cancel is the update dialog's negative button, pressed while the server is holding back
        // the second half.
        updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        cancelled.countDown();
        // runUntil returning false means no install intent appeared while it was polling.
        assertFalse(TestServer.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null,
                Duration.ofMillis(10)));
        // The file stays shorter than the 5000 served bytes, so the cancelled download never wrote
        // the whole body.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/hc.apk").length() < 5000);
    }

    @Test
    public void lifecyclePassesOnAndDestroyExits() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // pause and resume must reach both b_2 and the web view, seen as the pause and resume logs
        // and the XWalkView timer and visibility calls.
        controller.pause().resume();
        for (String call : new String[]{"b_2/pause", "b_2/resume", "XWalkView/pauseTimers", "XWalkView/onHide",
                "XWalkView/resumeTimers", "XWalkView/onShow"}) {
            assertTrue(call, logged(call.split("/")[0], call.split("/")[1]) > 0);
        }
        SecurityManager none = System.getSecurityManager();
        // Only exitVM permission checks are refused and every other permission passes; the
        // previous manager is put back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                if (permission.getName().startsWith("exitVM")) throw new SecurityException("exit");
            }
        });
        try {
            controller.pause().stop().destroy();
        } catch (SecurityException e) {
            // System.exit(0) 被拦下
        } finally {
            System.setSecurityManager(none);
        }
        // Destroying stops DataService and logs destroy on b_2 exactly once.
        assertEquals(DataService.class.getName(), serviceClass(shadowOf(app).getNextStoppedService()));
        assertEquals(1, logged("b_2", "destroy"));
    }
}
