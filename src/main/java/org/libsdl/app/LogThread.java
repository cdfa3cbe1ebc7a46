/*
 * Keeps an in-memory error log and uploads it from a worker thread. log() appends the text and any
 * stack trace to a shared static buffer and writes it to logcat. When process() is called and the
 * interval allows, it starts a new LogThread with the buffer's contents and empties the buffer.
 * Each thread reads the app version when constructed and posts version, build and log as a form in
 * run().
 */
package org.libsdl.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LogThread extends Thread {

    /**
     * Shared by every caller and capped at 10000 characters.
     */
    private static String _logFull = "";
    /**
     * -1 means nothing has been sent yet, so the first process() call that finds text sends at
     * once.
     */
    private static long _lastSendTime = -1;
    private String _log;
    private String _version;
    private int _build;

    public static void log(String s) {
        log(s, null);
    }

    public static void log(String s, Throwable e) {
        if (e != null) {
            // If they provide an exception, convert it to a string
            // and append to their string.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            // A blank message gets no empty line before the trace.
            if (!s.equals("")) {
                s = s + "\n";
            }
            s = s + sw.toString();
        }

        _logFull = _logFull + s + "\n";
        if (_logFull.length() > 10000) {
            // Keeps the first 10000 characters, so text added past the cap is dropped until
            // process() empties the buffer.
            _logFull = _logFull.substring(0, 10000);
        }

        Log.e("BS", s);
        if (e != null) {
            e.printStackTrace();
        }
    }

    public static void process() {
        // Send accumulated logs at most once every three minutes.
        if (!_logFull.isEmpty() && (_lastSendTime == -1 || SystemClock.uptimeMillis() - _lastSendTime > 180000)) {
            // The buffer is cleared once the thread holds its contents, so each text is sent only
            // once and is not retried if the post fails.
            _lastSendTime = SystemClock.uptimeMillis();
            new LogThread(SDLActivity.getContext(), _logFull).start();
            _logFull = "";
        }
    }

    public LogThread(Context c, String s) {
        super("Error");
        _log = s;

        try {
            if (c == null) {
                _version = "?";
                _build = 0;
            } else {
                // Version is name plus code in parentheses, e.g. name 1.4 with code 120 gives "1.4
                // (120)"; if the package lookup throws, _version stays null and _build 0.
                _version = c.getPackageManager().getPackageInfo(
                        c.getPackageName(), 0).versionName +
                        " (" + c.getPackageManager().getPackageInfo(
                        c.getPackageName(), 0).versionCode + ")";
                _build = c.getPackageManager().getPackageInfo(
                        c.getPackageName(), 0).versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // data quality lost. :-(
        }
    }

    @Override
    public void run() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://logs.example/bsAndroidInitLog");

        try {
            String userAgent = "BombSquad Android Init " + _version + " (Android " +
                    Build.VERSION.RELEASE + "; " +
                    Build.MANUFACTURER + " " +
                    Build.MODEL + ")";
            httppost.setHeader("User-Agent", userAgent);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("version", _version));
            nameValuePairs.add(new BasicNameValuePair("build", "" + _build));
            nameValuePairs.add(new BasicNameValuePair("log", _log));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // The response is ignored and protocol or I/O errors are swallowed, so a failed upload
            // loses that batch.
            httpclient.execute(httppost);

        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } finally {
            // Closes the connection; each upload has a client of its own.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
