/*
 * Tests the player screen, which loads a phone's page in a WebView. The tests cover how the phone
 * is chosen from the launch intent and PhoneStore, the refusal of URLs on another host or over
 * plain http, and the TelriBexNative bridge the page calls. They also cover the clipboard
 * hand-over, back handling, camera and microphone grants, the file chooser and the Wi-Fi lock.
 * page() calls a bridge method by reflection, the way the page's script would. nextScreen is
 * shared with the other screen tests.
 */
package com.telribex.app;

import static com.telribex.app.ConnectActivityTest.HOST;
import static com.telribex.app.ConnectActivityTest.MARIA;
import static com.telribex.app.PickerActivityTest.SPARE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The next of the app's own screens started, which must be the given one; the system's
     * permission prompt is passed over.
     */
    static Intent nextScreen(Activity a, Class<?> screen) {
        // getNextStartedActivity removes each intent from the queue. Intents with no component,
        // such as the permission prompt, are dropped until one for a screen turns up. If none was
        // started, i is null and the assertion cannot pass.
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && i.getComponent() == null) i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private static MainActivity player(Intent i) {
        return Start.open(MainActivity.class, i);
    }

    private MainActivity player(String token) {
        // Only a token is given. The loaded URLs in these tests show that the host then falls back
        // to HOST.
        return player(new Intent(app, MainActivity.class).putExtra("token", token));
    }

    private static WebView web(Activity a) {
        // The WebView is the first child of the first child of the content frame, so this depends
        // on that layout nesting.
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Calls window.TelriBexNative.name(args) as the page would. */
    private static Object page(Activity a, String name, Object... args) throws Exception {
        // Fetches the object registered under the bridge's name. The first public method with a
        // matching name is called with args as given, and overloads are not told apart.
        Object bridge = shadowOf(web(a)).getJavascriptInterface("TelriBexNative");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(bridge, args); }
        }
        throw new NoSuchMethodException(name);
    }

    private static void assertScreen(Class<?> screen, Activity from) {
        nextScreen(from, screen);
        assertTrue(from.isFinishing());
    }

    /**
     * The launcher intent carries no extras. The last-used phone opens if it is still stored;
     * otherwise the first phone saved opens, which is MARIA here.
     */
    @Test public void launcherOpensTheLastUsedElseTheFirstSavedPhone() {
        PhoneStore.add(app, "Desk", HOST, MARIA);
        PhoneStore.add(app, "Spare", HOST, SPARE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HOST + "/?t=" + MARIA, shadowOf(web(player(launch))).getLastLoadedUrl());
        PhoneStore.setLastUsed(app, SPARE);
        assertEquals(HOST + "/?t=" + SPARE, shadowOf(web(player(launch))).getLastLoadedUrl());
        // This token was never added, so the last-used choice falls back to the first saved phone.
        PhoneStore.setLastUsed(app, "forgotten-token-0123456789");
        assertEquals(HOST + "/?t=" + MARIA, shadowOf(web(player(launch))).getLastLoadedUrl());
    }

    @Test public void extrasOpenTheirPhoneAndAnUntrustedOneGoesToThePicker() {
        Intent url = new Intent(app, MainActivity.class).putExtra("url", HOST + "/?t=" + SPARE);
        assertEquals(HOST + "/?t=" + SPARE, shadowOf(web(player(url))).getLastLoadedUrl());
        // The token is percent-encoded into t: "a&b#c" becomes "a%26b%23c", so & cannot start
        // another parameter and # cannot start a fragment.
        assertEquals(HOST + "/?t=a%26b%23c", shadowOf(web(player("a&b#c"))).getLastLoadedUrl());

        // One url on another host, and one https-less host extra. Neither is loaded, and each
        // sends the user to the picker.
        Intent[] untrusted = {
            new Intent(app, MainActivity.class).putExtra("url", "https://evil.example/?t=" + SPARE),
            new Intent(app, MainActivity.class).putExtra("host", "http://phones.example").putExtra("token", SPARE),
        };
        for (Intent i : untrusted) {
            MainActivity m = player(i);
            assertNull(shadowOf(web(m)).getLastLoadedUrl());
            assertScreen(PickerActivity.class, m);
        }
    }

    /**
     * isApp is true, phoneCount is the number of stored phones, and the orientation strings map to
     * the sensor landscape and portrait modes, with null mapping to unspecified. switchPhone goes
     * to the picker, and exit only finishes, leaving the store as it was.
     */
    @Test public void bridgeAnswersThePageAndControlsTheScreen() throws Exception {
        PhoneStore.add(app, "Desk", HOST, MARIA);
        PhoneStore.add(app, "Spare", HOST, SPARE);
        MainActivity m = player(MARIA);
        assertEquals(true, page(m, "isApp"));
        assertEquals(2, page(m, "phoneCount"));
        page(m, "setOrientation", "landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, m.getRequestedOrientation());
        page(m, "setOrientation", "portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, m.getRequestedOrientation());
        // Cast to Object so that null is passed as one argument rather than as the varargs array
        // itself.
        page(m, "setOrientation", (Object) null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, m.getRequestedOrientation());

        page(m, "switchPhone");
        assertScreen(PickerActivity.class, m);
        MainActivity leaving = player(MARIA);
        page(leaving, "exit");
        assertTrue(leaving.isFinishing());
        assertEquals(2, PhoneStore.all(app).size());
    }

    /**
     * signOut removes the current phone. With another phone left it goes to the picker; with none
     * left it goes to the connect screen.
     */
    @Test public void signOutDropsThePhoneThenPickerOrConnect() throws Exception {
        PhoneStore.add(app, "Desk", HOST, MARIA);
        PhoneStore.add(app, "Spare", HOST, SPARE);
        MainActivity m = player(MARIA);
        page(m, "signOut");
        assertNull(PhoneStore.byToken(app, MARIA));
        assertScreen(PickerActivity.class, m);
        MainActivity last = player(SPARE);
        page(last, "signOut");
        assertTrue(PhoneStore.all(app).isEmpty());
        assertScreen(ConnectActivity.class, last);
    }

    /**
     * Before any page has started, takeClipboard returns "" and setClipboard leaves the device
     * clip alone. Once the HOST page has started, regaining focus runs the page's check script,
     * after which the clip is handed over once. After that, setClipboard writes through.
     */
    @Test public void clipboardCrossesOnlyForATrustedFocusedPageAndOnce() throws Exception {
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData copied = ClipData.newPlainText("note", "copied on the device");
        copied.getDescription().setTimestamp(5000L);
        cm.setPrimaryClip(copied);
        MainActivity m = player(MARIA);
        m.onWindowFocusChanged(true);
        assertEquals("", page(m, "takeClipboard"));
        page(m, "setClipboard", "from an unchecked page");
        assertEquals("copied on the device", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Called directly, as the WebView would call it when the HOST page starts loading.
        shadowOf(web(m)).getWebViewClient().onPageStarted(web(m), HOST + "/?t=" + MARIA, null);
        // Focus lost and then gained again: the gain is what evaluates the check script and makes
        // the clip available.
        m.onWindowFocusChanged(false);
        assertEquals("", page(m, "takeClipboard"));
        m.onWindowFocusChanged(true);
        assertEquals("window.__cpClipCheck&&window.__cpClipCheck()", shadowOf(web(m)).getLastEvaluatedJavascript());
        assertEquals("copied on the device", page(m, "takeClipboard"));
        // A second take returns "", so each clip crosses only once.
        assertEquals("", page(m, "takeClipboard"));

        page(m, "setClipboard", "from the phone");
        assertEquals("from the phone", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Back evaluates a script that mentions k-back, and the callback gets its result as a string.
     * "1" keeps the screen; "0" sends the user to the picker. With no script answer, two presses
     * in a row leave the screen open when one phone is saved; with two saved phones they start the
     * picker with FLAG_ACTIVITY_CLEAR_TOP.
     */
    @Test public void backUsesThePageButtonElseThePickerAndQuickDoubleBackLeaves() {
        MainActivity m = player(MARIA);
        m.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(web(m)).getLastEvaluatedJavascript().contains("k-back"));
        shadowOf(web(m)).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(m.isFinishing());
        shadowOf(web(m)).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertScreen(PickerActivity.class, m);

        PhoneStore.add(app, "Desk", HOST, MARIA);
        MainActivity one = player(MARIA);
        one.getOnBackPressedDispatcher().onBackPressed();
        one.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(one.isFinishing());

        PhoneStore.add(app, "Spare", HOST, SPARE);
        MainActivity several = player(MARIA);
        several.getOnBackPressedDispatcher().onBackPressed();
        several.getOnBackPressedDispatcher().onBackPressed();
        Intent picker = nextScreen(several, PickerActivity.class);
        assertTrue((picker.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** A page's capture request, as the WebView hands it to the app. */
    private static final class Capture extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;
        Capture(String origin) { this.origin = Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        /**
         * Always asks for both video and audio capture.
         */
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Camera and microphone are requested when the screen opens. With neither granted, the page's
     * request is denied. With only CAMERA granted, the HOST page gets video alone, and a page on
     * another origin is denied outright.
     */
    @Test public void cameraAndMicAreAskedUpFrontAndGrantedOnlyAsTheSystemDid() {
        MainActivity m = player(MARIA);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(m).getLastRequestedPermission().requestedPermissions);
        WebChromeClient chrome = shadowOf(web(m)).getWebChromeClient();
        Capture none = new Capture(HOST);
        chrome.onPermissionRequest(none);
        assertTrue(none.denied);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Capture trusted = new Capture(HOST);
        chrome.onPermissionRequest(trusted);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, trusted.granted);
        Capture untrusted = new Capture("https://evil.example");
        chrome.onPermissionRequest(untrusted);
        assertTrue(untrusted.denied);
        assertNull(untrusted.granted);
    }

    /** The page's file input, as the WebView hands it to the app. */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /**
     * One file comes back through the result's data, and two come back through its ClipData in
     * order. A cancel passes null to the page.
     */
    @Test public void shareFileHandsThePickedFilesToThePage() {
        MainActivity m = player(MARIA);
        WebChromeClient chrome = shadowOf(web(m)).getWebChromeClient();
        Uri a = Uri.parse("content://files/a.png"), b = Uri.parse("content://files/b.pdf");
        // An array of one serves as a holder that the lambda can write to.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> page = files -> got[0] = files;

        assertTrue(chrome.onShowFileChooser(web(m), page, new Chooser()));
        Intent pick = shadowOf(m).getNextStartedActivityForResult().intent;
        // Chooser.createIntent adds no category, so CATEGORY_OPENABLE here comes from the app.
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] {a}, got[0]);

        chrome.onShowFileChooser(web(m), page, new Chooser());
        pick = shadowOf(m).getNextStartedActivityForResult().intent;
        Intent two = new Intent();
        two.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(a)));
        two.getClipData().addItem(new ClipData.Item(b));
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, two);
        assertArrayEquals(new Uri[] {a, b}, got[0]);

        // Preset to a non-null value, so the null checked below shows the cancel was passed on.
        got[0] = new Uri[0];
        chrome.onShowFileChooser(web(m), page, new Chooser());
        pick = shadowOf(m).getNextStartedActivityForResult().intent;
        shadowOf(m).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    /**
     * One Wi-Fi lock is active while the screen is resumed. Pause releases it, resume takes it
     * again, and none is left after destroy.
     */
    @Test public void wifiLockIsHeldOnlyInTheForeground() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("token", MARIA)).setup();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        c.pause();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        c.resume();
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        c.pause().stop().destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }
}
