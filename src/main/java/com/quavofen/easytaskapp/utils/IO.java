package com.quavofen.easytaskapp.utils;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quavofen.easytaskapp.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class IO {

    // checks if the device has a network connection up
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // tells the user there is no internet connection
    public static void showAlertDialogOffline(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.no_internet_connection)
                .setMessage(R.string.check_your_connection)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                }).show();
    }

    // reads the body of the given URL, throws on failure
    public static String readURL(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        try {
            int code = con.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " from " + url);
            StringBuilder sb = new StringBuilder();
            try (Reader in = new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[4096];
                for (int n; (n = in.read(buf)) != -1; )
                    sb.append(buf, 0, n);
            }
            return sb.toString();
        } finally {
            con.disconnect();
        }
    }

    // when the system property "easytask.server" is set, sends to that address instead of
    // the given URL's scheme and host, keeping its path and query
    public static String serverUrl(String url) {
        String server = System.getProperty("easytask.server");
        if (server == null || server.isEmpty())
            return url;
        URI uri = URI.create(url);
        String query = uri.getRawQuery();
        return server.replaceAll("/+$", "") + uri.getRawPath() + (query == null ? "" : "?" + query);
    }
}
