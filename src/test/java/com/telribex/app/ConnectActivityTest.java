/*
 * Drives the connect screen under Robolectric, with the PhoneServer test server started before
 * each test. It covers the launch path that ends here, username and password sign-in, pasted
 * tokens and links, QR scans, a link given as the launch intent, and taps on saved-phone rows.
 * Every success path is checked the same way: the phone is in PhoneStore as last used,
 * MainActivity is the next screen started with host and token extras, and this screen is
 * finishing. Failures are read from a field's TextInputLayout error or from a toast, with the
 * screen left open. Server answers are waited for with Await.until, which idles the main looper
 * between checks.
 */
package com.telribex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.client.android.Intents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phoneserver.PhoneServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    /**
     * Token the server answers for; other test classes import it statically.
     */
    static final String MARIA = "mAr1aPh0neT0ken-7f3k9q2w";
    /**
     * Host that every accepted link resolves to here, including links that carry no host of their
     * own.
     */
    static final String HOST = "https://phones.example";

    @Before public void server() throws Exception { PhoneServer.start(); }

    private static ConnectActivity connect() {
        // setup() takes the activity through create to resumed and visible, so its views can be
        // clicked.
        return Robolectric.buildActivity(ConnectActivity.class).setup().get();
    }

    private static void type(Activity a, int field, String text) {
        ((TextView) a.findViewById(field)).setText(text);
    }

    /**
     * Returns null when the layout shows no error, so callers can compare the result directly with
     * an expected string.
     */
    private static String error(Activity a, int wrap) {
        CharSequence e = ((TextInputLayout) a.findViewById(wrap)).getError();
        return e == null ? null : e.toString();
    }

    /** The phone that was opened: saved and marked last used, and MainActivity started with it. */
    private static void assertSavedAndOpened(Activity a, String host, String token) {
        // Checks what was stored first, then hands off to assertOpened for the navigation checks.
        assertEquals(token, PhoneStore.lastUsedToken(a));
        assertEquals(host, PhoneStore.byToken(a, token).host);
        assertOpened(a, host, token);
    }

    /** MainActivity started with host and token, and this screen closed. */
    private static void assertOpened(Activity a, String host, String token) {
        // nextScreen skips started intents that have no component, so a permission prompt started
        // first does not get in the way.
        Intent player = MainActivityTest.nextScreen(a, MainActivity.class);
        assertEquals(host, player.getStringExtra("host"));
        assertEquals(token, player.getStringExtra("token"));
        assertTrue(a.isFinishing());
    }

    /**
     * Walks the whole chain from an empty store: MainActivity finishes and starts the picker, the
     * picker finishes and starts this screen, which shows the scanner pane and hides both the
     * login pane and the saved list.
     */
    @Test public void emptyStoreLaunchEndsOnConnectScreenWithScannerTab() {
        Activity player = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(player.isFinishing());
        Intent picker = MainActivityTest.nextScreen(player, PickerActivity.class);
        Activity pick = Robolectric.buildActivity(PickerActivity.class, picker).create().get();
        assertTrue(pick.isFinishing());
        Intent next = MainActivityTest.nextScreen(pick, ConnectActivity.class);

        // The picker's intent is passed on unchanged, so the screen sees exactly what the picker
        // sent.
        ConnectActivity c = Robolectric.buildActivity(ConnectActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, c.findViewById(R.id.pane_qr).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.pane_login).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.saved_wrap).getVisibility());
    }

    @Test public void signInSavesMarksAndOpensThePhone() throws Exception {
        ConnectActivity c = connect();
        type(c, R.id.in_user, "maria");
        type(c, R.id.in_pass, "sunflower-42");
        c.findViewById(R.id.btn_login).performClick();
        // The sign-in answer arrives asynchronously, so the test waits until the screen starts
        // finishing.
        Await.until(c::isFinishing);
        assertSavedAndOpened(c, HOST, MARIA);
        // The stored name is the one the server reported for this token.
        assertEquals("Maria's Pixel", PhoneStore.byToken(c, MARIA).name);
    }

    /**
     * Empty fields are checked in order before any request: the username first, then the password.
     * Only a wrong password reaches the server, and it leaves the screen open and the store empty.
     */
    @Test public void signInErrorsShowUnderTheFields() throws Exception {
        ConnectActivity c = connect();
        c.findViewById(R.id.btn_login).performClick();
        assertEquals("Enter your username", error(c, R.id.wrap_user));
        type(c, R.id.in_user, "maria");
        c.findViewById(R.id.btn_login).performClick();
        assertEquals("Enter your password", error(c, R.id.wrap_pass));

        type(c, R.id.in_pass, "wrong");
        c.findViewById(R.id.btn_login).performClick();
        // The button is enabled again once the failed request's answer has been handled.
        Await.until(() -> c.findViewById(R.id.btn_login).isEnabled());
        assertEquals("Wrong username or password.", error(c, R.id.wrap_pass));
        assertFalse(c.isFinishing());
        assertTrue(PhoneStore.all(c).isEmpty());
    }

    /**
     * Input is trimmed before checking. A token that is too short gets the field error; a valid
     * one is saved and opened with no Await, so that path needs no server answer.
     */
    @Test public void pastedTokenIsCheckedSavedAndOpened() {
        ConnectActivity c = connect();
        type(c, R.id.in_token, "  short-token ");
        c.findViewById(R.id.btn_token).performClick();
        assertEquals("That token looks too short. Please check it and try again.", error(c, R.id.wrap_token));
        assertFalse(c.isFinishing());

        type(c, R.id.in_token, " " + MARIA + " ");
        c.findViewById(R.id.btn_token).performClick();
        assertSavedAndOpened(c, HOST, MARIA);
        // With no server name to use, a phone added by token gets the default name "Phone 1" here.
        assertEquals("Phone 1", PhoneStore.byToken(c, MARIA).name);
    }

    @Test public void pastedLinksOpenOnlyATrustedHost() {
        // Each pair is the pasted link and the host it must open: a telribex link with an https h
        // parameter (the trailing slash is not kept), a telribex link without h, which falls back
        // to HOST, and an https link on HOST itself.
        String[][] links = {
            {"telribex://open?t=" + MARIA + "&h=https://phones.example/", HOST},
            {"telribex://open?t=" + MARIA, HOST},
            {"https://phones.example/?t=" + MARIA, HOST},
        };
        for (String[] link : links) {
            ConnectActivity c = connect();
            type(c, R.id.in_token, link[0]);
            c.findViewById(R.id.btn_token).performClick();
            assertSavedAndOpened(c, link[1], MARIA);
        }
        // Rejected: an https link on another host, a telribex link whose h uses http, a HOST link
        // whose token is too short, and an opaque URI. All four get the same field error.
        for (String bad : new String[] {"https://evil.example/?t=" + MARIA, "telribex://open?t=" + MARIA + "&h=http://phones.example",
                "https://phones.example/?t=short", "http:opaque"}) {
            ConnectActivity c = connect();
            type(c, R.id.in_token, bad);
            c.findViewById(R.id.btn_token).performClick();
            // The input is the assertion message, so a failure names the link that broke.
            assertEquals(bad, "That link isn't a Cloud Phone access link.", error(c, R.id.wrap_token));
            assertFalse(c.isFinishing());
        }
    }

    /**
     * The scan button starts PortraitCaptureActivity for a result. A cancel does nothing, text
     * that is not a link gives a toast, and a valid link is saved and opened like a pasted one.
     */
    @Test public void scannedCodeIsUsedLikeALink() {
        ConnectActivity c = connect();
        c.findViewById(R.id.btn_scan).performClick();
        Intent scan = shadowOf(c).getNextStartedActivityForResult().intent;
        assertEquals(PortraitCaptureActivity.class.getName(), scan.getComponent().getClassName());

        // A cancelled scan with no data shows no toast and leaves the screen open.
        shadowOf(c).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(c.isFinishing());

        c.findViewById(R.id.btn_scan).performClick();
        scan = shadowOf(c).getNextStartedActivityForResult().intent;
        // Intents.Scan.RESULT is the ZXing extra that holds the decoded text; a Wi-Fi QR payload
        // is not a link.
        shadowOf(c).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "WIFI:S:home;;"));
        assertEquals("That QR code isn't a Cloud Phone sign-in code.", ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFinishing());

        c.findViewById(R.id.btn_scan).performClick();
        scan = shadowOf(c).getNextStartedActivityForResult().intent;
        shadowOf(c).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "https://phones.example/?t=" + MARIA));
        assertSavedAndOpened(c, HOST, MARIA);
    }

    @Test public void linkAsLaunchIntentSignsInDirectly() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("telribex://open?t=" + MARIA));
        // As on Android, a finish inside onCreate ends the activity before it resumes.
        ConnectActivity c = Robolectric.buildActivity(ConnectActivity.class, link).create().get();
        // Create alone is enough: saving and starting MainActivity both happen inside onCreate.
        assertSavedAndOpened(c, HOST, MARIA);
    }

    /**
     * With one saved phone the login pane shows and saved_list holds one row for it. Tapping the
     * row opens that phone.
     */
    @Test public void savedPhoneRowOpensThatPhone() {
        // Added before the screen is built, so the phone is listed when the screen fills its saved
        // list.
        PhoneStore.add(RuntimeEnvironment.getApplication(), "Desk", HOST, MARIA);
        ConnectActivity c = connect();
        assertEquals(View.VISIBLE, c.findViewById(R.id.pane_login).getVisibility());
        LinearLayout saved = c.findViewById(R.id.saved_list);
        assertEquals(1, saved.getChildCount());
        assertEquals("Desk", PickerActivityTest.text(saved.getChildAt(0), R.id.name));
        saved.getChildAt(0).performClick();
        assertOpened(c, HOST, MARIA);
    }
}
