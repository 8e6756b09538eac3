/*
 * Runs a local HTTP server on the host and port taken from the app's updateUrl setting, so the
 * app's real downloads in Robolectric tests reach it. Tests fill the shared bodies map by path.
 * The handler looks up the path on every request, so a later put changes what the next request
 * gets. The static helpers advance Robolectric's paused main looper while real threads run, and
 * count log lines to show how often a code path ran.
 */
package cn.melvevia.homecenter;

import android.content.Context;
import android.os.Looper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowLog;

import cn.melvevia.homecenter.service.DataService;

/**
 * The content and update server for tests: serves given bodies on the port of the app's settings.
 */
public class TestServer {
    /**
     * Keyed by request path without host or query, such as /screens.json; it is concurrent because
     * the server's own thread reads it while the test thread writes.
     */
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer server;
    public final String base;

    public TestServer(Context context) throws Exception {
        URL url = new URL(DataService.loadSettings(context).getString("updateUrl"));
        base = "http://" + url.getHost() + ":" + url.getPort();
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body. For 200 the exact length is sent up
            // front, so a serve override that writes slowly still delivers a fixed Content-Length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                serve(exchange.getRequestURI().getPath(), out, body);
                out.close();
            }
            exchange.close();
        });
        server.start();
    }

    // 写出响应体; 测试可覆盖以控制下载节奏
    protected void serve(String path, OutputStream out, byte[] body) throws java.io.IOException {
        out.write(body);
    }

    public void put(String path, String text) {
        bodies.put(path, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // 提供 stubs/server 中的开机画面图片
    public void putImage(String name) throws Exception {
        // The path is relative to the JVM's working directory, and a missing file throws before
        // anything is stored.
        bodies.put("/" + name, Files.readAllBytes(Paths.get("stubs/server", name)));
    }

    public void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    // 运行主线程与后台线程, 直到条件成立或超时(每轮模拟时间推进 step)
    public static boolean runUntil(Callable<Boolean> condition, Duration step) throws Exception {
        // At most 200 rounds of step simulated time plus 20 ms real sleep. With waitFor's 50 ms
        // step that is about 10 s simulated and at least 4 s real.
        for (int i = 0; i < 200; i++) {
            if (condition.call()) return true;
            // idleFor moves the paused main looper's clock forward and runs tasks now due. The
            // sleep gives the server and background threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
        return condition.call();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue(runUntil(condition, Duration.ofMillis(50)));
    }

    // 某标签下内容相同的日志条数
    public static int logged(String tag, String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Compares the whole message exactly, so a line with extra text is not counted.
            if (item.msg.equals(message)) count++;
        }
        return count;
    }
}
