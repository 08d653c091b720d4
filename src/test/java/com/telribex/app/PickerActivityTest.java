/*
 * Tests the picker, which lists the saved phones. It moves a legacy single-phone entry from the
 * old preferences into PhoneStore once. Each row's status is fetched from the server, and a row's
 * default name takes the server's name unless the user has renamed the phone. A row tap opens that
 * phone, the add button goes to the connect screen, and a deep link is passed on to the connect
 * screen. The tokens and the picker, row and text helpers are shared with the device sheet tests.
 */
package com.telribex.app;

import static com.telribex.app.ConnectActivityTest.HOST;
import static com.telribex.app.ConnectActivityTest.MARIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import phoneserver.PhoneServer;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {
    /**
     * The server answers for this phone with a suspended state, which the device sheet tests rely
     * on.
     */
    static final String TOM = "t0mPh0neAcc3ssT0ken-x81b";
    /**
     * The server reports this phone as starting up.
     */
    static final String SPARE = "spAr3Ph0neSt4rt1ngT0ken";
    /**
     * The server does not know this token.
     */
    static final String UNKNOWN = "n0tKn0wnT0TheServer-0000";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void server() throws Exception { PhoneServer.start(); }

    static PickerActivity picker() {
        // setup() leaves the picker resumed with its list filled.
        return Robolectric.buildActivity(PickerActivity.class).setup().get();
    }

    static View row(PickerActivity p, int i) {
        // getChildAt returns null past the last row, which the remove test relies on.
        return ((LinearLayout) p.findViewById(R.id.list)).getChildAt(i);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The old keys "token" and "host" become a phone named "My cloud phone", and both keys are
     * removed. commit() writes synchronously, so the picker sees the keys. A later lone "token"
     * key adds no second phone and is removed as well.
     */
    @Test public void legacySinglePhoneIsMigratedOnce() {
        SharedPreferences legacy = app.getSharedPreferences(PhoneStore.PREFS, Context.MODE_PRIVATE);
        legacy.edit().putString("token", MARIA).putString("host", HOST).commit();
        PickerActivity p = picker();
        assertEquals("My cloud phone", text(row(p, 0), R.id.name));
        assertEquals(HOST, PhoneStore.byToken(app, MARIA).host);
        assertFalse(legacy.contains("token") || legacy.contains("host"));

        legacy.edit().putString("token", MARIA).commit();
        picker();
        assertEquals(1, PhoneStore.all(app).size());
        assertFalse(legacy.contains("token"));
    }

    /**
     * MARIA's default name becomes the server's "Maria's Pixel" and is stored. SPARE, renamed
     * before its answer arrives, keeps "My spare". The unknown token shows "Tap to open", and the
     * last-used row shows "Last used".
     */
    @Test public void rowsShowLiveStatusAndADefaultNameAdoptsTheServers() throws Exception {
        PhoneStore.add(app, null, HOST, MARIA);
        PhoneStore.add(app, null, HOST, SPARE);
        PhoneStore.add(app, null, HOST, UNKNOWN);
        PhoneStore.add(app, "Old", HOST, UNKNOWN + "-old");
        PhoneStore.setLastUsed(app, UNKNOWN + "-old");
        // Only created, with fill() called by the test, so the status requests start just before
        // the rename.
        PickerActivity p = Robolectric.buildActivity(PickerActivity.class).create().get();
        p.fill();
        // Renamed, as the device sheet does, before that row's status answers: the user's name stays.
        PhoneStore.rename(app, SPARE, "My spare");
        // Waits on the first three rows only; the fourth row's status is checked afterwards.
        Await.until(() -> !text(row(p, 0), R.id.status).equals("Checking…")
                && !text(row(p, 1), R.id.status).equals("Checking…") && !text(row(p, 2), R.id.status).equals("Checking…"));

        assertEquals("Maria's Pixel", text(row(p, 0), R.id.name));
        assertEquals("Maria's Pixel", PhoneStore.byToken(app, MARIA).name);
        assertEquals("Ready  ·  Frankfurt", text(row(p, 0), R.id.status));
        // The status dot's fill is the color PhoneRow gives for "online".
        assertEquals(PhoneRow.color("online"),
                ((GradientDrawable) row(p, 0).findViewById(R.id.dot).getBackground()).getColor().getDefaultColor());
        assertEquals("My spare", PhoneStore.byToken(app, SPARE).name);
        assertEquals("Starting up  ·  Paris", text(row(p, 1), R.id.status));
        assertEquals("Tap to open", text(row(p, 2), R.id.status));
        assertEquals("Last used", text(row(p, 3), R.id.status));
    }

    /**
     * Tapping the second row opens that phone with the url extra HOST + "/?t=" + SPARE and marks
     * it last used.
     */
    @Test public void rowTapOpensThatPhoneAndMarksItLastUsed() {
        PhoneStore.add(app, "Desk", HOST, MARIA);
        PhoneStore.add(app, "Spare", HOST, SPARE);
        PickerActivity p = picker();
        row(p, 1).performClick();
        Intent player = MainActivityTest.nextScreen(p, MainActivity.class);
        assertEquals(HOST + "/?t=" + SPARE, player.getStringExtra("url"));
        assertEquals(SPARE, PhoneStore.lastUsedToken(app));
    }

    @Test public void addButtonOpensTheConnectScreen() {
        PhoneStore.add(app, "Desk", HOST, MARIA);
        PickerActivity p = picker();
        p.findViewById(R.id.add).performClick();
        MainActivityTest.nextScreen(p, ConnectActivity.class);
    }

    /**
     * A link at creation finishes the picker and starts the connect screen with the link as its
     * data. A link that arrives through onNewIntent starts the connect screen too, but leaves the
     * picker open beneath it.
     */
    @Test public void deepLinkIsHandedToTheConnectScreen() {
        Uri link = Uri.parse("telribex://open?t=" + MARIA);
        PickerActivity p = Robolectric.buildActivity(PickerActivity.class, new Intent(Intent.ACTION_VIEW, link)).create().get();
        assertTrue(p.isFinishing());
        Intent connect = MainActivityTest.nextScreen(p, ConnectActivity.class);
        assertEquals(link, connect.getData());

        // One arriving while the picker is open leaves the picker under the connect screen.
        PhoneStore.add(app, "Desk", HOST, MARIA);
        ActivityController<PickerActivity> open = Robolectric.buildActivity(PickerActivity.class).setup();
        open.newIntent(new Intent(Intent.ACTION_VIEW, link));
        assertEquals(link, shadowOf(open.get()).getNextStartedActivity().getData());
        assertFalse(open.get().isFinishing());
    }
}
