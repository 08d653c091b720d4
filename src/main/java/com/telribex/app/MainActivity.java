package com.telribex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud phone itself. A single WebView fills the screen and runs the
 * phone's web page. We only bolt on the things a WebView lacks by default:
 *   - immersive fullscreen (no address bar; the phone should own the display)
 *   - camera / microphone permission + getUserMedia for Share Camera
 *   - file picker for Share File
 *   - a JS bridge so the page can flip the orientation lock and leave the app
 */
public class MainActivity extends AppCompatActivity {

    /** Fallback host, used when a token arrives without a host. */
    public static final String DEFAULT_HOST = "https://phones.example";

    /** Intent extras a signed-in user passes in to open a specific phone. */
    public static final String EXTRA_HOST = "host";
    public static final String EXTRA_TOKEN = "token";

    /** Token of the phone currently open, so "sign out" can drop exactly that one. */
    private String currentToken;

    private WebView web;
    private ActivityResultLauncher<Intent> pickFile;
    private ValueCallback<Uri[]> filePicked;
    private static final int REQ_PERMS = 101;
    /** Biggest clipboard payload we will read or accept. */
    private static final int CLIP_MAX = 20000;

    private WifiManager.WifiLock wifiLock;

    /**
     * Turns the stream Wi-Fi lock on or off. The lock is created once and then reused. Any failure
     * leaves the app running without the lock.
     */
    private void holdLowLatencyWifi(boolean on) {
        try {
            if (on) {
                if (wifiLock == null) {
                    WifiManager wm = (WifiManager) getApplicationContext()
                            .getSystemService(Context.WIFI_SERVICE);
                    if (wm == null) return;
                    // WIFI_MODE_FULL_LOW_LATENCY exists only from Android Q (API 29). Older
                    // releases fall back to WIFI_MODE_FULL_HIGH_PERF.
                    int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                            : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    wifiLock = wm.createWifiLock(mode, "TelriBex:stream");
                    // With reference counting off, one release() undoes any number of acquire()
                    // calls. That keeps the repeated onResume/onPause/onDestroy calls balanced.
                    wifiLock.setReferenceCounted(false);
                }
                if (!wifiLock.isHeld()) wifiLock.acquire();
            } else if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Throwable ignored) {
            // no Wi-Fi service, no permission, or Wi-Fi off: proceed without the lock
        }
    }

    // ---- clipboard bridge state ---------------------------------------------
    // The clipboard is a genuine secret: it can hold passwords and codes typed
    // into other apps. So we never hand it to the page unless the user has
    // actually focused the live page.

    /** Only a page TrustedOrigin accepts may ever touch the bridge. */
    private volatile boolean pageTrusted = false;
    /** True while the page is the focused window of a visible activity. */
    private volatile boolean hasFocusNow = false;
    /** System timestamp of the newest clipboard item we have already synced. */
    private volatile long clipSeenAt = 0L;

    private static final String PREF_CLIP = "clip";
    private static final String KEY_CLIP_SEEN = "seen";

    /**
     * The mark only moves forward: an equal or older timestamp is ignored. It is persisted so
     * items synced before a restart are not sent again.
     */
    private void rememberClip(long ts) {
        if (ts <= clipSeenAt) return;
        clipSeenAt = ts;
        getSharedPreferences(PREF_CLIP, MODE_PRIVATE).edit().putLong(KEY_CLIP_SEEN, ts).apply();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This callback answers the WebView chooser exactly once and then clears it. A
        // multi-select result arrives as ClipData, a single file as getData(). A cancelled pick or
        // missing data delivers null, which the page sees as a cancelled choice.
        pickFile = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
            if (filePicked == null) return;
            Uri[] out = null;
            Intent data = r.getData();
            if (r.getResultCode() == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    out = new Uri[n];
                    for (int i = 0; i < n; i++) out[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    out = new Uri[]{ data.getData() };
                }
            }
            filePicked.onReceiveValue(out);
            filePicked = null;
        });

        // ---- true fullscreen: draw edge-to-edge, hide bars, show them on swipe ----
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // The WebView's own surface is BLACK too, so the whole activity is uniformly
        // one colour and no window-background strips show at the edges.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Keep the display cutout usable (landscape notches).
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            // Fill manually instead of fitsSystemWindows: that one would also inset
            // the top (status bar) even though the bars are hidden, leaving a dead
            // strip above the stream. Only honour side/notch insets so the video uses
            // the full height and width (no bars cropped off any edge).
            v.setPadding(Math.max(bars.left, cut.left), cut.top,
                    Math.max(bars.right, cut.right), 0);
            return WindowInsetsCompat.CONSUMED;
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets the stream's audio and video start without a tap on the page.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);       // no pinch-to-zoom, no zoom buttons
        s.setDisplayZoomControls(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Tag the UA so the page can tell app from browser and show app-only UI.
        s.setUserAgentString(s.getUserAgentString() + " TelriBexApp/" + Api.appVersion(this));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keep the WebView renderer at top priority, also while the app is in
        // the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true); }
            catch (Throwable ignored) {}
        }

        // Third-party cookies stay BLOCKED.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Restore the timestamp of the newest clipboard item already synced.
        clipSeenAt = getSharedPreferences(PREF_CLIP, MODE_PRIVATE).getLong(KEY_CLIP_SEEN, 0L);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Keep the cloud phone in this app; links to untrusted origins are
                // simply not loaded.
                return !TrustedOrigin.accepts(req.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                // The bridge only listens to hosts we decide to trust; a page
                // from any other origin flips this off again.
                pageTrusted = (url != null) && TrustedOrigin.accepts(url);
                super.onPageStarted(v, url, icon);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // Re-check the origin on the UI thread right before granting: if
                // the page navigated away while this request was in flight, the
                // camera/mic must go to the host we decided to trust, not to
                // whatever loads next.
                runOnUiThread(() -> {
                    String origin = req.getOrigin().toString();
                    if (!TrustedOrigin.accepts(origin)) { req.deny(); return; }
                    // Only video maps to CAMERA and audio to RECORD_AUDIO. Any other resource is
                    // never granted. If only one of the two system permissions is held, only that
                    // resource is granted.
                    List<String> grant = new ArrayList<>();
                    for (String res : req.getResources()) {
                        String permission = null;
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res))
                            permission = Manifest.permission.CAMERA;
                        else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res))
                            permission = Manifest.permission.RECORD_AUDIO;
                        // Only grant what the system actually granted.
                        if (permission != null
                            && ContextCompat.checkSelfPermission(MainActivity.this, permission)
                                == PackageManager.PERMISSION_GRANTED) {
                            grant.add(res);
                        }
                    }
                    if (grant.isEmpty()) req.deny();
                    else req.grant(grant.toArray(new String[0]));
                });
            }
            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser still pending is answered with null before the new callback replaces
                // it, so no callback is left unanswered.
                if (filePicked != null) filePicked.onReceiveValue(null);
                filePicked = cb;
                try {
                    Intent i = p.createIntent();
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    pickFile.launch(i);
                } catch (Throwable t) {
                    filePicked = null; cb.onReceiveValue(null); return false;
                }
                return true;
            }
        });

        // The page calls this name as window.TelriBexNative. onDestroy removes the interface by
        // the same name.
        web.addJavascriptInterface(new NativeBridge(), "TelriBexNative");

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            private long lastBack = 0L;
            @Override public void handleOnBackPressed() {
                // Two presses within 700 ms go to the picker, but only when more than one phone is
                // saved. For example, presses at 1000 and 1500 ms are 500 ms apart, so the second
                // opens the picker. lastBack is reset after leaving so the next press starts a new
                // pair.
                long now = System.currentTimeMillis();
                // A quick double press with several phones saved goes to the picker.
                // Otherwise the page's own back button is clicked; it returns 0 when
                // there is none, and then we leave for the picker too.
                if (now - lastBack < 700 && PhoneStore.all(MainActivity.this).size() > 1) {
                    lastBack = 0;
                    backToPicker();
                } else {
                    lastBack = now;
                    // evaluateJavascript delivers the result JSON-encoded, so the number 0 arrives
                    // as the string "0".
                    web.evaluateJavascript(
                        "(function(){var b=document.getElementById('k-back');"
                        + "if(b){b.click();return 1}return 0})();",
                        v -> { if ("0".equals(v)) { lastBack = 0; backToPicker(); } });
                }
            }
        });

        // Camera + mic are asked up front, once, so they are ready the moment the
        // stream starts.
        ensurePermissions();

        // The URL comes from the intent, or is built from a host plus the token.
        String url = getIntent().getStringExtra("url");
        currentToken = getIntent().getStringExtra(EXTRA_TOKEN);

        if (url == null) {
            String host = getIntent().getStringExtra(EXTRA_HOST);
            // Without a token, a host extra is ignored and a saved phone is opened instead.
            if (currentToken == null) {
                // Open the device you used last; fall back to your first phone,
                // then to the picker.
                String last = PhoneStore.lastUsedToken(this);
                PhoneStore.Phone lp = last != null ? PhoneStore.byToken(this, last) : null;
                if (lp == null) {
                    List<PhoneStore.Phone> list = PhoneStore.all(this);
                    if (!list.isEmpty()) lp = list.get(0);
                }
                if (lp != null) {
                    url = lp.url();
                    currentToken = lp.token;
                }
            } else {
                if (host == null) host = DEFAULT_HOST;
                // The token is URL-encoded so characters such as & or # cannot break the query
                // string.
                url = host + "/?t=" + Uri.encode(currentToken);
            }
        }
        // Every source of the URL, whether the url extra, a built URL or a saved phone, must pass
        // the origin check. Otherwise the app goes to the picker and this activity ends without
        // loading anything.
        if (url == null || !TrustedOrigin.accepts(url)) {
            startActivity(new Intent(this, PickerActivity.class));
            finish();
            return;
        }
        web.loadUrl(url);
    }

    /**
     * Leave the open phone and return to the picker (the home screen with every
     * phone listed). finish() frees the WebView now instead of letting the stream
     * run on after you walk away.
     */
    private void backToPicker() {
        Intent i = new Intent(this, PickerActivity.class);
        i.putExtra(PickerActivity.EXTRA_STAY, true);
        // CLEAR_TOP reuses a picker already in the task and closes the activities above it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /** Track focus for the clipboard bridge and let a trusted page check for a new item. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus is lost whenever a dialog, the notification shade or another app takes over.
        // takeClipboard() then returns "".
        hasFocusNow = hasFocus;
        if (hasFocus && pageTrusted) {
            WebView w = web;
            // The hook runs only if the page defines it. The null callback discards the result.
            if (w != null) w.evaluateJavascript("window.__cpClipCheck&&window.__cpClipCheck()", null);
        }
    }

    /** The page calls window.TelriBexNative.* for things only native can do. */
    private class NativeBridge {
        @JavascriptInterface
        public boolean isApp() { return true; }

        /** "landscape" | "portrait" -> lock the matching orientation, else unlock. */
        @JavascriptInterface
        public void setOrientation(String mode) {
            // Any other value, including null, unlocks the orientation.
            runOnUiThread(() -> setRequestedOrientation(
                "landscape".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : "portrait".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        }

        /** Close the cloud-phone screen entirely. */
        @JavascriptInterface
        public void exit() {
            // finishAndRemoveTask also drops the task from the recent-apps list.
            runOnUiThread(() -> finishAndRemoveTask());
        }

        /**
         * Hand over a NEW clipboard item, read fresh from the system - but only
         * while you are actually looking at the cloud phone (hasFocusNow) and only
         * when this is an item you have not synced before.
         */
        @JavascriptInterface
        public String takeClipboard() {
            // The window is focused and the page is trusted - the only state in
            // which the clipboard may leave the device.
            if (!(pageTrusted && hasFocusNow)) return "";
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cm == null || !cm.hasPrimaryClip()) return "";
                // Text only: never pull a stored image, file URI or app intent
                // across into the phone.
                ClipDescription d = cm.getPrimaryClipDescription();
                if (d == null || !d.hasMimeType("text/*")) return "";
                // Items already synced are skipped; without a timestamp (before
                // Android O) every item passes.
                long stamp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? d.getTimestamp() : 0L;
                // A stamp of 0 means no timestamp, so it is never compared against the mark.
                if (stamp != 0 && stamp <= clipSeenAt) return "";
                ClipData clip = cm.getPrimaryClip();
                if (clip == null || clip.getItemCount() == 0) return "";
                CharSequence cs = clip.getItemAt(0).coerceToText(MainActivity.this);
                // The item is recorded as seen before the null and size checks. An empty or
                // oversized item is therefore not retried on every focus change. For example, a
                // 25000-character item returns "" once and is then skipped.
                if (stamp != 0) rememberClip(stamp);
                if (cs == null) return "";
                String s = cs.toString();
                // Text over CLIP_MAX is dropped whole, never truncated.
                return s.length() > CLIP_MAX ? "" : s;
            } catch (Throwable t) { return ""; }
        }

        /**
         * Put text from the phone onto this device's clipboard. Only a trusted page
         * may write, and only non-empty text up to CLIP_MAX.
         */
        @JavascriptInterface
        public void setClipboard(final String v) {
            if (!pageTrusted) return;            // untrusted page: no clipboard writes
            // Checked on the calling thread before anything is posted to the UI thread.
            if (v == null || v.isEmpty() || v.length() > CLIP_MAX) return;
            runOnUiThread(() -> {
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (cm == null) return;
                    cm.setPrimaryClip(ClipData.newPlainText("Cloud phone", v));
                    // Not itself an event to sync straight back.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ClipDescription d = cm.getPrimaryClipDescription();
                        // Records the timestamp of the clip just written, so takeClipboard() sees
                        // stamp <= clipSeenAt and does not send it back to the phone.
                        if (d != null) rememberClip(d.getTimestamp());
                    }
                } catch (Throwable ignored) {}
            });
        }

        /** Leave the open phone for the picker. */
        @JavascriptInterface
        public void switchPhone() { runOnUiThread(() -> backToPicker()); }

        /** How many phones are saved - the page uses it to show a switch control only
         *  when there is somewhere to switch to. */
        @JavascriptInterface
        public int phoneCount() { return PhoneStore.all(MainActivity.this).size(); }

        /**
         * Log out: forget this phone's token, then go to the picker, or to sign-in
         * when no phone is left. The token is forgotten FIRST, so you cannot bounce
         * straight back into the phone.
         */
        @JavascriptInterface
        public void signOut() {
            // The phone is removed before counting, so it is not counted. When nothing is left,
            // the user goes to ConnectActivity instead of the picker.
            if (currentToken != null) PhoneStore.remove(MainActivity.this, currentToken);
            final boolean empty = PhoneStore.all(MainActivity.this).isEmpty();
            runOnUiThread(() -> {
                Intent i = empty
                    ? new Intent(MainActivity.this, ConnectActivity.class)
                    : new Intent(MainActivity.this, PickerActivity.class).putExtra(PickerActivity.EXTRA_STAY, true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            });
        }
    }

    /** Hold the low-latency Wi-Fi lock only while in the foreground. */
    @Override protected void onPause() {
        super.onPause();
        // Released on every pause, so the lock is held only while this activity is in the
        // foreground.
        holdLowLatencyWifi(false);
        if (web != null) web.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        holdLowLatencyWifi(true);
        if (web != null) web.onResume();
    }

    @Override protected void onDestroy() {
        holdLowLatencyWifi(false);
        // A pending chooser gets null so the WebView is not left waiting on a callback.
        if (filePicked != null) { filePicked.onReceiveValue(null); filePicked = null; }
        if (web != null) {
            // Teardown order: drop the bridge, stop loading, detach from the layout, then destroy.
            // web is set to null afterwards, and the null checks in onPause/onResume skip it from
            // then on.
            web.removeJavascriptInterface("TelriBexNative");
            web.stopLoading();
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    private void ensurePermissions() {
        String[] want = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        boolean needed = false;
        // If either permission is missing, both are requested together.
        for (String p : want) if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) { needed = true; break; }
        if (needed) ActivityCompat.requestPermissions(this, want, REQ_PERMS);
    }
}
