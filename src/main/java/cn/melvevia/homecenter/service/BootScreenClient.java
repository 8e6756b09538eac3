/*
 * Fetches a boot-screen list from the api URL on a background handler thread and stores it through
 * ScreenDatabase when it differs from what is saved, then schedules the next fetch. start()
 * creates the thread and handler, and every fetch is triggered by message 0 on that handler.
 * scheduleNext posts that message only while the manager reports a connection, and scheduleRefresh
 * posts it again after each handled result, using the timer delay. A fetched list passes from
 * FetchTask to storeData, then to StoreTask, which downloads and compresses each image, and
 * finally to saveList. stop() clears the handler, the thread and the fetch task under the object
 * lock, and start() must run before any scheduling can post.
 */
package cn.melvevia.homecenter.service;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.List;

import cn.melvevia.homecenter.service.data.ScreenDatabase;
import cn.melvevia.homecenter.service.data.ScreenItem;
import cn.melvevia.homecenter.service.http.HttpConnector;
import cn.melvevia.homecenter.service.http.ScreenParser;
import cn.melvevia.homecenter.service.network.ConnectivityTask;
import cn.melvevia.homecenter.service.network.NetworkManager;

public class BootScreenClient extends ScreenClient {
    private HandlerThread handlerThread;
    /**
     * With zero, remainingRetries starts at 1. The first failed open schedules one retry a minute
     * later, and a second failure falls back to the connectivity check.
     */
    private final int retries = 0;
    private Handler handler;
    private FetchTask fetchTask = null;

    public BootScreenClient() {}

    @Override
    public void start() {
        handlerThread = new HandlerThread("BootScreenClient");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            // Only read and written inside handleMessage on the handler thread. It is reset after
            // every connection that opens, but not after the connectivity fallback, so later
            // failures go straight to that check until one open succeeds.
            private int remainingRetries = retries + 1;

            public void handleMessage(Message msg) {
                // Only one fetch may be in flight, so an unfinished one is cancelled before a new
                // connection opens. The fetch task is only touched under the lock that stop() holds.
                synchronized (BootScreenClient.this) {
                    if (fetchTask != null) {
                        if (fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
                            fetchTask.cancel(true);
                        }
                        fetchTask = null;
                    }
                }
                Log.i("BootScreenClient", "HttpURLConnection");
                // Runs on the handler thread, so blocking here does not stall the caller. A null
                // result is taken as a failed attempt.
                HttpURLConnection connection = HttpConnector.openConnection(api);
                if (connection != null) {
                    synchronized (BootScreenClient.this) {
                        fetchTask = new FetchTask(connection);
                        fetchTask.execute();
                        // stop() ran during the open: its cancel missed this task.
                        if (handler == null) {
                            fetchTask.cancel(true);
                        }
                    }
                    remainingRetries = retries + 1;
                } else {
                    // Out of retries: fall back to a connectivity check
                    if (remainingRetries <= 0) {
                        new ConnectivityTask() {
                            protected void onPostExecute(Object result) {
                                onConnectivityResult((Boolean) result);
                            }

                            protected void onConnectivityResult(Boolean connected) {
                                if (connected) {
                                    ScreenDatabase.saveScreens(context, null, BootScreenClient.this);
                                } else {
                                    // The device reports no connectivity, so the manager is told
                                    // rather than retrying.
                                    manager.onConnectionUnavailable();
                                }
                            }
                        }.execute();
                    } else {
                        // scheduleNext posts nothing while the manager reports no connection, so
                        // in that case this retry is dropped, yet the counter still decrements.
                        scheduleNext(60 * 1000);
                        remainingRetries--;
                    }
                }
            }
        };
    }

    @Override
    public synchronized void stop() {
        // Nulling the handler turns scheduleNext, scheduleRefresh and cancelRefresh into no-ops,
        // and lets handleMessage see that a stop happened.
        if (handler != null) {
            handler.removeMessages(0);
            handler = null;
        }
        if (handlerThread != null) {
            // quit() ends the looper and discards any messages still queued.
            handlerThread.quit();
            handlerThread = null;
        }
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    /**
     * Replaces any pending fetch with one due after timer milliseconds. Unlike scheduleNext, it
     * does not check connectivity and is not synchronized.
     */
    private void scheduleRefresh() {
        if (handler != null) {
            handler.removeMessages(0);
            handler.sendMessageDelayed(handler.obtainMessage(0), timer);
        }
    }

    private void cancelRefresh() {
        if (handler != null) {
            handler.removeMessages(0);
        }
    }


    /**
     * The comparison only runs one way. With stored {A,B} and fetched {A,B,C}, both stored titles
     * are found, so nothing is saved. With fetched {A}, B is missing and the whole fetched list is
     * stored. An empty store always takes the fetched list.
     */
    private void storeData(List<ScreenItem> bootScreenList) {
        Log.i("BootScreenClient", "storeData");
        boolean isDataChanged = false;
        List<ScreenItem> storedDataList = ScreenDatabase.loadScreens(context, this);
        // Data counts as changed when a stored title is missing from the fetched list
        for (int i = 0; i < storedDataList.size() && isDataChanged == false; i++) {
            String storedDataTitle = storedDataList.get(i).getTitle();
            int k = 0;
            for (k = 0; k < bootScreenList.size(); k++) {
                String bootScreenTitle = bootScreenList.get(k).getTitle();
                if (storedDataTitle.equals(bootScreenTitle)) {
                    break;
                }
            }
            if (k == bootScreenList.size()) {
                isDataChanged = true;
            }
        }
        if (storedDataList.size() == 0 || isDataChanged) {
            Log.i("BootScreenClient", "storeData insert");
            StoreTask blobTask = new StoreTask();
            // The list is wrapped in an array because AsyncTask passes its arguments as varargs.
            // The image downloads then run off the calling thread.
            blobTask.execute(new List[]{bootScreenList});
        }
    }

    private void saveList(List<ScreenItem> bootScreenList) {
        Log.i("BootScreenClient", "executeTransaction");
        ScreenDatabase.saveScreens(context, bootScreenList, this);
    }

    class StoreTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            return loadImages((List<ScreenItem>[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            saveItems((List<ScreenItem>) result);
        }

        /**
         * Items are changed in place. A missing URL, failed download or undecodable image gives a
         * null bitmap, and so a null image byte array.
         */
        protected List<ScreenItem> loadImages(List<ScreenItem>... params) {
            List<ScreenItem> dataList = params[0];
            for (ScreenItem bootScreenInfo : dataList) {
                Bitmap bitmap = loadBitmap(bootScreenInfo.getImageUrl());
                byte[] compressedBitmap = compressBitmap(bitmap);
                bootScreenInfo.setImage(compressedBitmap);
            }
            return dataList;
        }

        /**
         * Runs in onPostExecute, so the database write happens on the thread that delivers
         * AsyncTask results.
         */
        protected void saveItems(List<ScreenItem> dataList) {
            saveList(dataList);
        }
    }

    @Override
    public void listenNetwork() {
        // On connect, a fetch is posted with no delay. On disconnect or loss, any pending fetch is
        // cancelled and saveScreens is called with a null list.
        manager.setNetworkListener(new NetworkManager.NetworkListener() {
            public void onNetworkChanged(boolean connected) {
                if(connected) {
                    Log.i("BootScreenClient", "listen: network connected");
                    scheduleNext(0);
                } else {
                    Log.i("BootScreenClient", "listen: network disconnected");
                    cancelRefresh();
                    ScreenDatabase.saveScreens(context, null, BootScreenClient.this);
                }
            }

            public void onNetworkLost() {
                cancelRefresh();
                ScreenDatabase.saveScreens(context, null, BootScreenClient.this);
            }
        });
    }

    /**
     * Owns one opened connection. It parses it in the background, then either handles the result
     * or, if cancelled, only disconnects.
     */
    class FetchTask extends AsyncTask {
        private HttpURLConnection connection;

        public FetchTask(HttpURLConnection connection) {
            this.connection = connection;
        }

        protected List<ScreenItem> fetchScreens(Object... params) {
            ScreenParser parser = new ScreenParser();
            return parser.parse(connection);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((List<ScreenItem>) result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return fetchScreens(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (connection != null) {
                try {
                    connection.disconnect();
                    connection = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Disconnects after storeData has read the parsed list, then queues the next periodic
         * fetch.
         */
        protected void handleResult(List<ScreenItem> result) {
            storeData(result);
            connection.disconnect();
            connection = null;
            scheduleRefresh();
        }
    }

    @Override
    public synchronized void scheduleNext(long delay) {
        if (handler != null && manager.isConnected()) {
            handler.removeMessages(0);
            handler.sendMessageDelayed(handler.obtainMessage(0), delay);
        }
    }
}
