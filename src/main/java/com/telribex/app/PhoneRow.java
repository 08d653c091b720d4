package com.telribex.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * Status pieces for one row in the phone list: a coloured dot plus a short
 * status line.
 */
final class PhoneRow {

    private PhoneRow() {}

    /** Dot/text colour for a phone status. Anything unknown reads as neutral. */
    static int color(String status) {
        if (status == null) return Color.parseColor("#C3C9D2");
        switch (status) {
            case "online":
                return Color.parseColor("#1C9E56");
            case "suspended":
                return Color.parseColor("#DF3626");
            case "starting":
            case "preparing":
            case "migrating":
                return Color.parseColor("#B7791F");
            default:
                return Color.parseColor("#C3C9D2");
        }
    }

    /** Status word. */
    static String label(String status) {
        // null and any unrecognised status both read "Tap to open".
        if (status == null) return "Tap to open";
        switch (status) {
            case "online":
                return "Ready";
            case "suspended":
                return "Suspended";
            case "preparing":
                return "Being set up";
            case "migrating":
                return "Being upgraded";
            case "starting":
                return "Starting up";
            default:
                return "Tap to open";
        }
    }

    /** The little round dot for a status, sized for the text line. */
    static GradientDrawable dot(Context ctx, String status) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color(status));
        // 7 dp converted to pixels. For example, density 3.0 gives 21 px for both width and
        // height.
        int px = Math.round(7f * ctx.getResources().getDisplayMetrics().density);
        d.setSize(px, px);
        return d;
    }

    /** Full status line text, joining the word with the extra detail if any. */
    static String line(String status, String detail) {
        String l = label(status);
        // A null or whitespace-only detail is left out. Otherwise it is trimmed and joined after
        // the label.
        if (detail != null && !detail.trim().isEmpty()) l = l + "  ·  " + detail.trim();
        return l;
    }
}
