package com.telribex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list of cloud phones this device is signed in to, plus the token you last
 * opened. Each signed-in phone is (name, server, its own access token).
 */
final class PhoneStore {

    private PhoneStore() {}

    static final String PREFS = "telribex";
    private static final String KEY_LIST = "phones";       // JSON array
    private static final String KEY_LAST = "lastUsed";     // token of the phone you opened last

    /** One signed-in phone. */
    static final class Phone {
        final String name;
        final String host;   // server base URL
        final String token;  // this phone's own key
        Phone(String name, String host, String token) {
            this.name = name; this.host = host; this.token = token;
        }
        /** The address that opens this phone directly: host plus token. */
        String url() { return host + "/?t=" + token; }
        /**
         * A phone's identity is its token. add, rename, remove and byToken all match on it.
         */
        String id() { return token; }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Every saved phone, in the order you added them. Reading stops at the first
     * unreadable record.
     */
    static List<Phone> all(Context c) {
        List<Phone> out = new ArrayList<>();
        try {
            // A missing key reads as an empty list. add, rename and remove rewrite the list from
            // what all() returned, so records after an unreadable one are not kept on the next
            // write.
            JSONArray arr = new JSONArray(prefs(c).getString(KEY_LIST, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Missing fields take defaults. A record without a token reads with token "".
                out.add(new Phone(o.optString("name", "Cloud phone"),
                    o.optString("host", MainActivity.DEFAULT_HOST),
                    o.optString("token", "")));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Add (or replace, by token) a signed-in phone. Returns the name it was saved as. */
    static String add(Context c, String name, String host, String token) {
        List<Phone> list = all(c);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).token.equals(token)) {
                // re-login to a phone already in the list: keep name unless given
                String nm = (name == null || name.trim().isEmpty()) ? list.get(i).name : name.trim();
                list.set(i, new Phone(nm, host, token));
                save(c, list);
                return nm;
            }
        }
        String nm = (name == null || name.trim().isEmpty()) ? ("Phone " + (list.size() + 1)) : name.trim();
        list.add(new Phone(nm, host, token));
        save(c, list);
        return nm;
    }

    /** Rename a saved phone. */
    static void rename(Context c, String token, String newName) {
        List<Phone> list = all(c);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).token.equals(token)) {
                // An unknown token leaves the list unchanged, but it is still written back.
                list.set(i, new Phone(newName.trim(), list.get(i).host, token));
                break;
            }
        }
        save(c, list);
    }

    /** Forget a saved phone; also clears the last-used mark if it pointed at it. */
    static void remove(Context c, String token) {
        List<Phone> list = all(c);
        List<Phone> kept = new ArrayList<>();
        for (Phone p : list) if (!p.token.equals(token)) kept.add(p);
        save(c, kept);
        // token must be non-null. The last-used mark is cleared only when it equals this token.
        if (token.equals(lastUsedToken(c))) prefs(c).edit().remove(KEY_LAST).apply();
    }

    private static void save(Context c, List<Phone> list) {
        JSONArray arr = new JSONArray();
        try {
            for (Phone p : list) {
                JSONObject o = new JSONObject();
                o.put("name", p.name); o.put("host", p.host); o.put("token", p.token);
                arr.put(o);
            }
        } catch (Exception ignored) {}
        // apply() writes to disk in the background, but the in-memory prefs change at once, so a
        // following all() already sees the new list.
        prefs(c).edit().putString(KEY_LIST, arr.toString()).apply();
    }

    // ---- last-used (so a plain open returns to that phone) ----
    static void setLastUsed(Context c, String token) { prefs(c).edit().putString(KEY_LAST, token).apply(); }
    static String lastUsedToken(Context c) { return prefs(c).getString(KEY_LAST, null); }
    static Phone byToken(Context c, String token) {
        for (Phone p : all(c)) if (p.token.equals(token)) return p;
        return null;
    }

    /**
     * One-time migration from the old single-phone prefs (token/host keys) into the
     * new list. Safe to call every launch; it only acts once and only when needed.
     */
    static void migrateLegacy(Context c) {
        SharedPreferences sp = prefs(c);
        // The legacy keys live in the same prefs file as the list.
        String tok = sp.getString("token", null);
        if (tok == null || tok.isEmpty()) return;
        // Match on the TOKEN, so a phone already in the list is not added twice.
        if (byToken(c, tok) == null) {
            add(c, "My cloud phone", sp.getString("host", MainActivity.DEFAULT_HOST), tok);
        }
        // The legacy keys are removed even when the phone was already listed, so later launches
        // return at the check above.
        sp.edit().remove("token").remove("host").apply();
    }
}
