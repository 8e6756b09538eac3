/*
 * Base for clients that fetch screen content. It holds configuration set through setters and
 * provides image helpers that subclasses call. BootScreenClient reads api, timer, context and
 * manager, so these must be set before start() runs. Subclasses define the lifecycle: start, stop,
 * network listening and scheduling.
 */
package cn.melvevia.homecenter.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import cn.melvevia.homecenter.service.network.NetworkManager;

public abstract class ScreenClient {
    protected String contentId;
    protected String title;
    protected String className;
    protected String api;
    protected int timer;
    protected Context context;
    protected NetworkManager manager;
    /**
     * Encodes the bitmap as PNG, which is lossless, so the quality value of 100 has no effect. A
     * null bitmap returns null.
     */
    protected byte[] compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] result = null;
        if(bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            result = output.toByteArray();
        }
        return result;
    }
    /**
     * Returns null for a null or empty URL, a malformed URL, an I/O failure, or data BitmapFactory
     * cannot decode. The stream is closed in every case. The call blocks on the network, so it
     * belongs off the main thread.
     */
    protected Bitmap loadBitmap(String imageUrl) {
        if (imageUrl == null || "".equals(imageUrl)) {
            return null;
        }
        InputStream instream = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            URLConnection conn = url.openConnection();
            instream = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(instream);

        } catch (MalformedURLException m) {
            m.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setManager(NetworkManager manager) {
        this.manager = manager;
    }

    public String getContentId() {
        return this.contentId;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void listenNetwork();

    /**
     * Takes a delay in milliseconds before the next fetch.
     */
    public abstract void scheduleNext(long delay);
}
