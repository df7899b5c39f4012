// The maker's library (written for this app): fires a GET request in the background.
package com.valtavel.hextools.Api;

import android.content.Context;

import com.valtavel.hextools.Helper.HexLog;

import java.net.HttpURLConnection;
import java.net.URL;

public class HexHttpService {
    public HexHttpService(Context context) {
    }

    public void fireUrl(final String url, final int timeoutMillis) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(timeoutMillis);
                    connection.setReadTimeout(timeoutMillis);
                    HexLog.w("HexHttpService", url + " " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    HexLog.e("HexHttpService", String.valueOf(e));
                }
            }
        }).start();
    }
}
