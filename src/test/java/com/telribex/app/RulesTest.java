/*
 * Unit tests, run on Robolectric, pin down three helpers: which URLs TrustedOrigin accepts, how
 * PhoneStore keeps phones in shared preferences keyed by token, and the word, colour and line
 * PhoneRow shows for a status. The PhoneStore tests share the application context and expect an
 * empty store at their start.
 */
package com.telribex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: which origins are trusted, how phones are stored, how a status reads. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Robolectric's application context; PhoneStore keeps its records in this context's shared
     * preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test public void onlyHttpsOnThePhoneHostIsTrusted() {
        // Scheme and host match regardless of case, and an explicit :443, a path or a query is
        // still accepted.
        for (String ok : new String[] {"https://phones.example", "https://PHONES.example:443/?t=x", "HTTPS://phones.example/a"}) {
            assertTrue(ok, TrustedOrigin.accepts(ok));
        }
        // Rejected are plain http, any other port, user info, a longer host that starts with the
        // trusted one, the host only in the path, a space in the path, and null.
        for (String bad : new String[] {"http://phones.example", "https://phones.example:8443", "https://me@phones.example",
                "https://phones.example.evil.example", "https://evil.example/phones.example", "https://phones.example/ x", null}) {
            assertFalse(bad, TrustedOrigin.accepts(bad));
        }
    }

    @Test public void phonesAreKeptByTokenWithDefaultNames() {
        assertEquals("Phone 1", PhoneStore.add(app, null, "https://phones.example", "token-one-0123456789"));
        assertEquals("Phone 2", PhoneStore.add(app, "  ", "https://phones.example", "token-two-0123456789"));
        // The token is the key: re-adding token one under another origin keeps its name "Phone 1",
        // and a blank name never replaces a stored one.
        assertEquals("Phone 1", PhoneStore.add(app, "", "https://other.example", "token-one-0123456789"));
        // A non-blank name is trimmed and replaces the stored one.
        assertEquals("Desk", PhoneStore.add(app, " Desk ", "https://phones.example", "token-one-0123456789"));
        assertEquals(2, PhoneStore.all(app).size());
        assertEquals("Desk", PhoneStore.all(app).get(0).name);

        PhoneStore.rename(app, "token-two-0123456789", " Spare ");
        assertEquals("Spare", PhoneStore.byToken(app, "token-two-0123456789").name);
        PhoneStore.setLastUsed(app, "token-two-0123456789");
        // Removing another phone leaves the last-used token in place, while removing that phone
        // itself clears it.
        PhoneStore.remove(app, "token-one-0123456789");
        assertEquals("token-two-0123456789", PhoneStore.lastUsedToken(app));
        PhoneStore.remove(app, "token-two-0123456789");
        assertNull(PhoneStore.lastUsedToken(app));
        assertTrue(PhoneStore.all(app).isEmpty());
    }

    @Test public void storedRecordsReadWithDefaultsUpToTheFirstUnreadableOne() {
        // Writes the raw array straight into preferences, bypassing PhoneStore.add.
        app.getSharedPreferences(PhoneStore.PREFS, Context.MODE_PRIVATE).edit()
                .putString("phones", "[{\"token\":\"token-one-0123456789\"}, 7, {\"name\":\"Lost\"}]").commit();
        // The bare number 7 stops reading, so the third record is dropped although it is an
        // object.
        assertEquals(1, PhoneStore.all(app).size());
        PhoneStore.Phone p = PhoneStore.all(app).get(0);
        assertEquals("Cloud phone", p.name);
        // A record missing its name and origin reads as "Cloud phone" on DEFAULT_HOST, and url()
        // is origin + "/?t=" + token.
        assertEquals(MainActivity.DEFAULT_HOST + "/?t=token-one-0123456789", p.url());
    }

    @Test public void statusReadsAsAWordAColourAndALine() {
        assertEquals("Ready", PhoneRow.label("online"));
        assertEquals("Suspended", PhoneRow.label("suspended"));
        assertEquals("Being set up", PhoneRow.label("preparing"));
        assertEquals("Being upgraded", PhoneRow.label("migrating"));
        assertEquals("Starting up", PhoneRow.label("starting"));
        // Any state without its own entry, and null, falls back to "Tap to open".
        assertEquals("Tap to open", PhoneRow.label("rebooting"));
        assertEquals("Tap to open", PhoneRow.label(null));
        assertEquals(Color.parseColor("#1C9E56"), PhoneRow.color("online"));
        assertEquals(Color.parseColor("#DF3626"), PhoneRow.color("suspended"));
        assertEquals(PhoneRow.color("starting"), PhoneRow.color("migrating"));
        assertEquals(PhoneRow.color(null), PhoneRow.color("rebooting"));
        // The location is trimmed and joined by two spaces, a middle dot and two spaces; a blank
        // location leaves only the word.
        assertEquals("Ready  ·  Frankfurt", PhoneRow.line("online", "  Frankfurt "));
        assertEquals("Ready", PhoneRow.line("online", "   "));
    }
}
