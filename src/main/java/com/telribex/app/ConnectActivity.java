/*
 * Entry screen that reaches a phone in one of three ways: a QR scan, a username and password, or a
 * pasted token or link; it also lists the phones already saved. Each successful path ends in save
 * and then open. save stores the host and token in PhoneStore and marks the token as last used.
 * open starts MainActivity with both values as extras and finishes this screen. handleScanned is
 * shared by the launch intent, the scanner result and pasted links, and accepts only hosts that
 * TrustedOrigin allows. fillSaved rebuilds the saved list on every onResume.
 */
package com.telribex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.List;

import org.json.JSONObject;

/**
 * "Connect a phone" – the entry screen, with three ways to get in:
 *   1. Scan the QR code from the client area.
 *   2. Sign in with your phone username and password.
 *   3. Paste a token (or a telribex:// / http(s) access link).
 * Signed-in phones are remembered and listed here for quick reopening.
 */
public class ConnectActivity extends AppCompatActivity {

    /**
     * Only one pane shows at a time, chosen by tab position: 0 is QR, 1 is sign-in and 2 is token.
     */
    private View paneQr, paneLogin, paneToken;
    private TextInputLayout wrapUser, wrapPass, wrapToken;
    private TextInputEditText inUser, inPass, inToken;
    private MaterialButton btnLogin;
    private TabLayout tabs;
    /**
     * Registered in a field initializer so the launcher exists before the activity starts. Scan
     * results arrive in onScanned.
     */
    private final ActivityResultLauncher<ScanOptions> scanner = registerForActivityResult(
            new ScanContract(), this::onScanned);

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Refreshes the version string before any request, so the User-Agent sent by Api carries
        // the installed version.
        Api.appVersion(this);

        // A scanned link may arrive directly as the launch intent.
        Uri link = (getIntent() != null) ? getIntent().getData() : null;
        // An accepted link has already started MainActivity and finished this screen, so returning
        // skips the layout entirely. A rejected link falls through to the normal screen without
        // any message.
        if (link != null && handleScanned(link.toString())) return;

        // Edge-to-edge: content draws under the system bars, the root view is padded by the insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_connect);
        edgeToEdge(findViewById(R.id.root));

        paneQr = findViewById(R.id.pane_qr);
        paneLogin = findViewById(R.id.pane_login);
        paneToken = findViewById(R.id.pane_token);
        wrapUser = findViewById(R.id.wrap_user);
        wrapPass = findViewById(R.id.wrap_pass);
        wrapToken = findViewById(R.id.wrap_token);
        inUser = findViewById(R.id.in_user);
        inPass = findViewById(R.id.in_pass);
        inToken = findViewById(R.id.in_token);
        btnLogin = findViewById(R.id.btn_login);
        tabs = findViewById(R.id.tabs);

        tabs.addTab(tabs.newTab().setText(R.string.tab_qr));
        tabs.addTab(tabs.newTab().setText(R.string.tab_login));
        tabs.addTab(tabs.newTab().setText(R.string.tab_token));
        // Only a change of selection matters; reselecting the visible tab leaves the panes as they
        // are.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab t) { showPane(t.getPosition()); }
            @Override public void onTabUnselected(TabLayout.Tab t) {}
            @Override public void onTabReselected(TabLayout.Tab t) {}
        });

        findViewById(R.id.btn_scan).setOnClickListener(v -> startScan());
        btnLogin.setOnClickListener(v -> doLogin());
        findViewById(R.id.btn_token).setOnClickListener(v -> doToken());

        // With saved phones, start on the sign-in tab; a fresh install starts on the scanner.
        boolean hasPhones = !PhoneStore.all(this).isEmpty();
        // showPane is also called directly, so the pane visibility is set whether or not selectTab
        // triggers the listener.
        tabs.selectTab(tabs.getTabAt(hasPhones ? 1 : 0));
        showPane(hasPhones ? 1 : 0);
    }

    @Override protected void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so it reflects PhoneStore changes made while
        // another screen was in front.
        fillSaved();
    }

    /**
     * An index outside 0–2 would hide all three panes.
     */
    private void showPane(int pane) {
        paneQr.setVisibility(pane == 0 ? View.VISIBLE : View.GONE);
        paneLogin.setVisibility(pane == 1 ? View.VISIBLE : View.GONE);
        paneToken.setVisibility(pane == 2 ? View.VISIBLE : View.GONE);
    }

    // ---------------------------------------------------------------- saved
    private void fillSaved() {
        List<PhoneStore.Phone> all = PhoneStore.all(this);
        View wrap = findViewById(R.id.saved_wrap);
        LinearLayout list = findViewById(R.id.saved_list);
        // Old rows are cleared first so that repeated resumes don't stack duplicate rows.
        list.removeAllViews();
        // With no saved phones, the whole section is hidden and no rows are built.
        if (all.isEmpty()) { wrap.setVisibility(View.GONE); return; }
        wrap.setVisibility(View.VISIBLE);
        for (PhoneStore.Phone phone : all) {
            // Plain rows without a status probe; tapping one opens that phone.
            View row = getLayoutInflater().inflate(R.layout.item_phone, list, false);
            ((TextView) row.findViewById(R.id.name)).setText(phone.name);
            ((TextView) row.findViewById(R.id.status)).setText("Tap to open");
            // The dot uses the "unknown" state because no status is fetched for these rows.
            row.findViewById(R.id.dot).setBackground(PhoneRow.dot(this, "unknown"));
            row.findViewById(R.id.info).setVisibility(View.GONE);
            // Reuses the host and token stored for that phone, and open finishes this screen.
            row.setOnClickListener(v -> open(phone.host, phone.token));
            list.addView(row);
        }
    }

    // ----------------------------------------------------------------- scan
    // Launches the in-app QR scanner.
    private void startScan() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);        // QR codes only
        options.setPrompt("Point the camera at the QR code in your client area");
        options.setBeepEnabled(false);
        options.setCaptureActivity(PortraitCaptureActivity.class);
        options.setOrientationLocked(false);
        scanner.launch(options);
    }

    private void onScanned(ScanIntentResult result) {
        // Null contents mean the scan produced nothing, so the method returns without a message.
        if (result.getContents() == null) return; // cancelled
        if (!handleScanned(result.getContents())) {
            // Reached when the contents are not a link that handleScanned accepts, for example a
            // link with a missing or short "t" or an untrusted host.
            toast("That QR code isn't a Cloud Phone sign-in code.");
        }
    }

    // ---------------------------------------------------------------- login
    private void doLogin() {
        String user = text(inUser), pass = text(inPass);
        wrapUser.setError(null);
        wrapPass.setError(null);
        // The fields are checked in order, so only the first empty one gets an error.
        if (user.isEmpty()) { wrapUser.setError("Enter your username"); return; }
        if (pass.isEmpty()) { wrapPass.setError("Enter your password"); return; }
        // Disables the button so a second tap can't send another request. Both callbacks call
        // busy(false) before doing anything else.
        busy(true);
        Api.login(MainActivity.DEFAULT_HOST, user, pass, new Api.Cb() {
            @Override public void ok(JSONObject data) {
                busy(false);
                String token = data.optString("token", "");
                // A token under 20 characters counts as no phone. doToken and handleScanned use
                // the same minimum.
                if (token.length() < 20) { wrapPass.setError("That sign-in did not return a phone. Please contact support."); return; }
                String nickname = data.optString("name", "");
                // Saves the name the server returns, which is "" when the reply has none.
                save(MainActivity.DEFAULT_HOST, token, nickname);
                open(MainActivity.DEFAULT_HOST, token);
            }
            @Override public void fail(String error) { busy(false); wrapPass.setError(error); }
        });
    }

    // ---------------------------------------------------------------- token
    private void doToken() {
        String t = text(inToken);
        wrapToken.setError(null);
        // Input beginning with "http" or "telribex:" goes only through link parsing and never
        // falls back to being treated as a bare token.
        if (t.startsWith("http") || t.startsWith("telribex:")) {
            // A pasted full link works exactly like a scanned one.
            if (handleScanned(t)) return;
            wrapToken.setError("That link isn't a Cloud Phone access link.");
            return;
        }
        // The same 20-character minimum as login and link parsing; for example, a 19-character
        // paste is rejected here.
        if (t.length() < 20) { wrapToken.setError("That token looks too short. Please check it and try again."); return; }
        // A bare token always uses the default host and is saved without a name.
        save(MainActivity.DEFAULT_HOST, t, null);
        open(MainActivity.DEFAULT_HOST, t);
    }

    private void busy(boolean b) {
        btnLogin.setEnabled(!b);
        btnLogin.setText(b ? "Signing in…" : getString(R.string.login_button));
    }

    // ------------------------------------------------------------ handoff
    /** Parses a telribex:// link (host from "h", else the default server) or an
     *  http(s) link (host from its origin), both carrying the token in "t".
     *  Returns false if it isn't one or the host isn't trusted. */
    private boolean handleScanned(String raw) {
        try {
            Uri u = Uri.parse(raw.trim());
            String t = u.getQueryParameter("t");
            // The token must be present and at least 20 characters before the host is even looked
            // at.
            if (t == null || t.length() < 20) return false;
            String host;
            if ("telribex".equalsIgnoreCase(u.getScheme())) {
                host = u.getQueryParameter("h");
                // A telribex link with no "h", or an empty one, uses the default server.
                if (host == null || host.isEmpty()) host = MainActivity.DEFAULT_HOST;
            } else {
                String scheme = u.getScheme();
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
                if (u.getAuthority() == null) return false;
                // Only the scheme and authority are kept as the host, port included; the path and
                // the other query parameters are dropped.
                host = scheme + "://" + u.getAuthority();
            }
            // Strips any trailing slashes, so an "h" value ending in "//" is saved without them
            // and matches the form built from an http(s) origin.
            host = host.replaceAll("/+$", "");
            // An untrusted host is rejected before anything is saved or opened.
            if (!TrustedOrigin.accepts(host)) return false;
            save(host, t, null);
            open(host, t);
            return true;
        } catch (Exception e) {
            // Any parsing failure counts as "not a sign-in link", and callers show their own
            // message.
            return false;
        }
    }

    private void save(String host, String token, String name) {
        PhoneStore.add(this, name, host, token);
        // Runs after add, so the phone just added or reused is the one marked as last used.
        PhoneStore.setLastUsed(this, token);
    }

    private void open(String host, String token) {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra(MainActivity.EXTRA_HOST, host);
        i.putExtra(MainActivity.EXTRA_TOKEN, token);
        startActivity(i);
        // Finishing this screen keeps Back in MainActivity from returning here.
        finish();
    }

    private String text(TextInputEditText e) {
        // A null text becomes "", and trimming makes input that is only whitespace count as empty.
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    private void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); }

    /**
     * Pads the given root view by the system-bar, display-cutout and keyboard
     * insets, so content is never hidden under bars, cutouts or the IME when
     * the window draws edge-to-edge.
     */
    static void edgeToEdge(final View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
            @Override public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat in) {
                Insets bars = in.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout()
                        | WindowInsetsCompat.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Consuming the insets here stops child views from applying the same padding a
                // second time.
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }
}
