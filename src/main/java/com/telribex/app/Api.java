/*
 * Sends JSON requests to the phone server on a four-thread pool and hands each outcome back to a
 * callback on the main thread. The public helpers build a URL and an optional body, and each one
 * goes through call. call checks the URL with TrustedOrigin, sends the request, reads at most
 * 65536 characters through read, parses the reply as JSON and reports through post. VERSION is
 * shared state: appVersion refreshes it from the package info and call puts it in the User-Agent
 * header, so appVersion must run first for the header to carry the installed version.
 */
package com.telribex.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Tiny JSON-over-HTTP calls to the phone server. {@link TrustedOrigin} gates
 * every request URL; results are delivered on the main thread.
 */
final class Api {

    /**
     * Both timeouts are in milliseconds: 12 s to connect and 20 s for reads. A request that
     * exceeds either one ends in the catch and reports the generic connection message.
     */
    private static final int CONNECT_MS = 12000;
    private static final int READ_MS = 20000;
    /**
     * Bound to the main looper, so every callback runs on the UI thread and may touch views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most four requests run at the same time, and further calls wait in the queue.
     */
    private static final ExecutorService REQUESTS = Executors.newFixedThreadPool(4);

    /**
     * call reports each request through post, which calls exactly one of ok or fail on the main
     * thread.
     */
    interface Cb {
        void ok(JSONObject data);
        void fail(String error);
    }

    /**
     * Holds "4" until appVersion succeeds. It is volatile because appVersion writes it and the
     * pool threads in call read it.
     */
    private static volatile String VERSION = "4";

    private Api() {}

    /**
     * Overwrites VERSION with the installed versionName. If the lookup throws, the previous value
     * stays and is returned.
     */
    static String appVersion(Context ctx) {
        try {
            VERSION = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception ignored) {}
        return VERSION;
    }

    /** Sign in with phone credentials. */
    static void login(final String host, final String username, final String password, final Cb cb) {
        JSONObject body = new JSONObject();
        // If the body can't be built, cb.fail runs at once on the caller's thread rather than
        // being posted, and no request is sent.
        try { body.put("username", username); body.put("password", password); } catch (Exception e) {
            cb.fail("Could not build the request."); return;
        }
        call(host + "/api/login", "POST", body, cb);
    }

    /** Fetch the device record for a phone token. */
    static void device(final String host, final String token, final Cb cb) {
        // Uri.encode percent-escapes the token, so characters such as & or = in it can't split the
        // query string.
        call(host + "/api/device?t=" + Uri.encode(token), "GET", null, cb);
    }

    /** Set the "Hide Touch Point" toggle (ballHidden) for the phone on the server. */
    static void prefs(final String host, final String token, final boolean ballHidden, final Cb cb) {
        JSONObject body = new JSONObject();
        try {
            body.put("ballHidden", ballHidden);
        } catch (Exception e) {
            cb.fail("Could not build the request.");
            return;
        }
        call(host + "/api/prefs?t=" + Uri.encode(token), "POST", body, cb);
    }

    /** Ask the server to clear the phone cache. */
    static void clearCache(final String host, final String token, final Cb cb) {
        // The empty object makes this a POST with body "{}" and a JSON Content-Type, just like
        // prefs.
        call(host + "/api/clearcache?t=" + Uri.encode(token), "POST", new JSONObject(), cb);
    }

    private static void call(final String url, final String method, final JSONObject body, final Cb cb) {
        REQUESTS.execute(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                try {
                    // The URL is checked on the worker thread before any connection opens. A
                    // rejection throws and reaches the user as the generic connection message.
                    if (!TrustedOrigin.accepts(url)) throw new IOException("Untrusted host");
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Redirects are not followed, so a 3xx response is read as-is. Because it
                    // falls outside 200–299, it takes the error branch.
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod(method);
                    conn.setConnectTimeout(CONNECT_MS);
                    conn.setReadTimeout(READ_MS);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("User-Agent", "TelriBexApp/" + VERSION);
                    if (body != null) {
                        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                        conn.setDoOutput(true);
                        // Fixed-length mode sends Content-Length up front, using the byte length
                        // of the UTF-8 body rather than its character count.
                        conn.setFixedLengthStreamingMode(data.length);
                        conn.setRequestProperty("Content-Type", "application/json");
                        OutputStream os = conn.getOutputStream();
                        os.write(data);
                        os.close();
                    }
                    int code = conn.getResponseCode();
                    // A status of 400 or above is read from the error stream. If that stream is
                    // null, read returns "", parsing fails, and the generic message is shown.
                    InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    String text = read(is);
                    JSONObject json;
                    try {
                        // Any reply that isn't a JSON object, including an empty one, becomes an
                        // IOException and so the generic message.
                        json = new JSONObject(text);
                    } catch (Exception e) {
                        throw new IOException("Invalid response");
                    }
                    if (code >= 200 && code < 300) post(cb, json, null);
                    else {
                        // The server's "error" text is shown as it comes. A missing or empty value
                        // falls back to the retry message.
                        String err = json.optString("error", "");
                        if (err.isEmpty()) err = "Something went wrong. Please try again.";
                        post(cb, null, err);
                    }
                } catch (Exception e) {
                    // The underlying error is not shown to the user.
                    post(cb, null, "Could not reach your phone. Check your connection and try again.");
                } finally {
                    // Runs on both the success and failure paths, including the untrusted-host
                    // case, where conn is still null.
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    private static void post(final Cb cb, final JSONObject data, final String err) {
        MAIN.post(new Runnable() { @Override public void run() {
            // A null err selects ok, so the success path always passes a null err and the failure
            // paths a null data.
            if (err == null) cb.ok(data); else cb.fail(err);
        }});
    }

    /**
     * Counts characters, not bytes. Thirty-two full reads of 2048 give exactly 65536 and pass, but
     * one more character throws "Response too large", which call turns into the generic message.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        char[] buf = new char[2048]; int n; int total = 0;
        while ((n = br.read(buf)) != -1) {
            total += n; if (total > 65536) { br.close(); throw new IOException("Response too large"); }
            sb.append(buf, 0, n);
        }
        br.close();
        return sb.toString();
    }

}
