/*
 * Opens a connection with connect and read timeouts and returns it only when the answer is HTTP
 * 200. The caller then reads the body with readText and must disconnect the connection itself, as
 * ServiceManager does.
 */
package cn.melvevia.homecenter.service.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens http connections to the content and update server.
 */
public class HttpConnector {
    /**
     * Milliseconds: 10 * 1000 = 10000, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 10 * 1000;

    /**
     * A connected HttpURLConnection when the server answers 200, else null (also for a missing,
     * malformed or unreachable api).
     */
    public static HttpURLConnection openConnection(String api) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(api).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return connection;
            }
            Log.i("HttpConnector", api + " answered " + connection.getResponseCode());
        } catch (Exception e) {
            Log.i("HttpConnector", "cannot open " + api + ": " + e);
        }
        // Reached both for a non-200 answer and for an exception, so a connection that was opened
        // but not returned is always disconnected here.
        if (connection != null) {
            connection.disconnect();
        }
        return null;
    }

    /**
     * The response body as UTF-8 text.
     */
    public static String readText(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read blocks until at least one byte arrives or returns -1 at the end, so the loop
            // ends only at end of stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two reads is still decoded correctly.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
