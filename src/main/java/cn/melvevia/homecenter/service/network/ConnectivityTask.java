/*
 * Raw AsyncTask: its parameters are ignored and the Object result is always a Boolean, so callers
 * must cast it.
 */
package cn.melvevia.homecenter.service.network;

import android.os.AsyncTask;

import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Checks off the main thread whether a network interface other than loopback is up; the result is
 * a Boolean.
 */
public class ConnectivityTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object... params) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration counts as no network. Any exception during the scan also falls
            // through to FALSE, after its stack trace is printed. The scan stops at the first
            // matching interface.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }
}
