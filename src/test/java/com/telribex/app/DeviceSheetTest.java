/*
 * Tests the device sheet that a picker row opens from its info button or a long press. The sheet
 * first shows the stored name and a checking status, then fills its detail rows from the server,
 * and shows server errors in dev_err. Its open, rename and remove actions change PhoneStore and
 * refresh the picker's list. The touch-point switch and the clear-cache button each send a request
 * and stay disabled until it is answered. The helpers add a phone and open its sheet, flatten the
 * visible detail rows into "label=value;" text, and confirm the newest AlertDialog.
 */
package com.telribex.app;

import static com.telribex.app.ConnectActivityTest.HOST;
import static com.telribex.app.ConnectActivityTest.MARIA;
import static com.telribex.app.PickerActivityTest.SPARE;
import static com.telribex.app.PickerActivityTest.TOM;
import static com.telribex.app.PickerActivityTest.UNKNOWN;
import static com.telribex.app.PickerActivityTest.picker;
import static com.telribex.app.PickerActivityTest.row;
import static com.telribex.app.PickerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import phoneserver.PhoneServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceSheetTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by sheet(), so a test can check the picker's rows and started activities after using the
     * sheet.
     */
    private PickerActivity picker;

    @Before public void server() throws Exception { PhoneServer.start(); }

    /** The sheet of the picker's first row, from its info button. */
    private Dialog sheet(String name, String token) {
        // The phone is added before the picker is built so that it is listed. The sheet is the
        // latest dialog after the info button is clicked.
        PhoneStore.add(app, name, HOST, token);
        picker = picker();
        row(picker, 0).findViewById(R.id.info).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The label and value texts of the detail rows. */
    private static String details(Dialog sheet) {
        // Skips children that are not ViewGroups and rows that are not shown, so only visible
        // label and value pairs count. A fresh sheet gives "Name=Work;Status=Checking…;".
        StringBuilder out = new StringBuilder();
        LinearLayout rows = sheet.findViewById(R.id.rows);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (!(rows.getChildAt(i) instanceof ViewGroup) || !rows.getChildAt(i).isShown()) continue;
            ViewGroup line = (ViewGroup) rows.getChildAt(i);
            // Each detail row holds its label as child 0 and its value as child 1.
            out.append(((TextView) line.getChildAt(0)).getText()).append('=').append(((TextView) line.getChildAt(1)).getText()).append(';');
        }
        return out.toString();
    }

    /**
     * A null typed value clicks the positive button without typing, as the remove confirmation
     * needs. Idling the looper afterwards runs any work that the click posted.
     */
    private static void confirm(String typed) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (typed != null) find(dialog.getWindow().getDecorView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText under v, or null if there is none.
     */
    private static EditText find(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = find(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Before the answer only the Name and Status rows show. The test then waits for Note, the last
     * row. After that the header and the Name row both carry the server's name.
     */
    @Test public void detailsComeFromTheServer() throws Exception {
        Dialog sheet = sheet("Work", MARIA);
        assertTrue(sheet.isShowing());
        assertEquals("Name=Work;Status=Checking…;", details(sheet));
        Await.until(() -> details(sheet).contains("Note="));
        assertEquals("Maria's Pixel", ((TextView) sheet.findViewById(R.id.dev_head)).getText().toString());
        // The expected Added text uses the same medium date format in the test's default locale
        // and time zone, so the match does not depend on where the test runs.
        String added = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date(1767225600000L));
        assertEquals("Name=Maria's Pixel;Status=Ready;Location=Frankfurt;System=Android 13;Language=English;"
                + "Time zone=Europe/Berlin;Added=" + added + ";Note=Work phone;", details(sheet));
        assertEquals(View.GONE, sheet.findViewById(R.id.dev_err).getVisibility());
    }

    /**
     * A long press opens the same sheet. For a token the server does not know, dev_err shows the
     * server's message, only the Name row stays visible, and the switch stays disabled.
     */
    @Test public void anUnknownPhoneShowsTheErrorInTheSheet() throws Exception {
        PhoneStore.add(app, "Gone", HOST, UNKNOWN);
        picker = picker();
        row(picker, 0).performLongClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView error = sheet.findViewById(R.id.dev_err);
        Await.until(error::isShown);
        assertEquals("This phone is not known to the server.", error.getText().toString());
        assertEquals("Name=Gone;", details(sheet));
        assertFalse(sheet.findViewById(R.id.dev_ball).isEnabled());
    }

    /**
     * Open closes the sheet, starts a screen with the url extra HOST + "/?t=" + token, and marks
     * the phone last used. A blank rename changes nothing and keeps the sheet open. " Desk " is
     * saved trimmed, the row is refreshed, and the sheet closes. Remove asks first, and only the
     * confirm empties the store, clears last used and empties the list.
     */
    @Test public void openRenameAndRemoveRefillTheList() {
        Dialog sheet = sheet("Work", MARIA);
        sheet.findViewById(R.id.dev_open).performClick();
        assertFalse(sheet.isShowing());
        Intent player = shadowOf(picker).getNextStartedActivity();
        assertEquals(HOST + "/?t=" + MARIA, player.getStringExtra("url"));
        assertEquals(MARIA, PhoneStore.lastUsedToken(app));

        // Shown again because the open action dismissed the sheet.
        sheet.show();
        sheet.findViewById(R.id.dev_rename).performClick();
        confirm("   ");
        assertEquals("Work", PhoneStore.byToken(app, MARIA).name);
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.dev_rename).performClick();
        confirm(" Desk ");
        assertEquals("Desk", PhoneStore.byToken(app, MARIA).name);
        assertEquals("Desk", text(row(picker, 0), R.id.name));
        assertFalse(sheet.isShowing());

        sheet.show();
        sheet.findViewById(R.id.dev_remove).performClick();
        assertEquals(1, PhoneStore.all(app).size());
        confirm(null);
        assertTrue(PhoneStore.all(app).isEmpty());
        assertNull(PhoneStore.lastUsedToken(app));
        assertNull(row(picker, 0));
    }

    @Test public void touchPointSwitchIsStoredOnTheServerAndRevertedWhenThatFails() throws Exception {
        Dialog sheet = sheet("Work", MARIA);
        SwitchCompat ball = sheet.findViewById(R.id.dev_ball);
        Await.until(ball::isEnabled);
        assertTrue(ball.isChecked());
        ball.performClick();
        // The switch is disabled as soon as it is clicked, before the server answers.
        assertFalse(ball.isEnabled());
        Await.until(ball::isEnabled);
        assertEquals(app.getString(R.string.dev_ball_off), ((TextView) sheet.findViewById(R.id.dev_ball_hint)).getText().toString());
        // A new sheet reads the stored flag back from the server.
        SwitchCompat again = sheet("Work", MARIA).findViewById(R.id.dev_ball);
        Await.until(again::isEnabled);
        assertFalse(again.isChecked());

        // The server refuses a suspended phone's change: the switch goes back, the error shows.
        PhoneStore.remove(app, MARIA);
        // With MARIA gone, Tom's phone is the only one stored, so it is the picker's row 0 that
        // sheet() opens.
        Dialog tom = sheet("Tom", TOM);
        SwitchCompat tomBall = tom.findViewById(R.id.dev_ball);
        Await.until(tomBall::isEnabled);
        assertFalse(tomBall.isChecked());
        tomBall.performClick();
        TextView error = tom.findViewById(R.id.dev_err);
        Await.until(error::isShown);
        // The refused change is undone, so the switch shows the value it had before the click.
        assertFalse(tomBall.isChecked());
        assertTrue(tomBall.isEnabled());
        assertEquals("This phone is suspended, so its settings can't be changed.", error.getText().toString());
    }

    /**
     * The first clear shows the busy text while the request runs, then the freed size from the
     * server. The second answer shows the done text instead.
     */
    @Test public void clearCacheShowsTheFreedSizeThenTheDoneText() throws Exception {
        TextView cache = sheet("Spare", SPARE).findViewById(R.id.dev_cache);
        cache.performClick();
        assertEquals(app.getString(R.string.dev_cache_busy), cache.getText().toString());
        Await.until(cache::isEnabled);
        assertEquals("Cleared 17 MB", cache.getText().toString());
        cache.performClick();
        Await.until(cache::isEnabled);
        assertEquals(app.getString(R.string.dev_cache_done), cache.getText().toString());
    }
}
