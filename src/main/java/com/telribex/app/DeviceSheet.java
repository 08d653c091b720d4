/*
 * Builds a bottom sheet of details for one stored phone and wires up its actions. show inflates
 * the sheet, adds placeholder name and status rows, attaches handlers for open, rename, remove,
 * the ball switch and cache clearing, then shows the sheet and asks Api.device for fresh details.
 * When those details arrive, the switch is synced to the server's ballHidden pref before it is
 * enabled, and the rows are rebuilt from the response. Rename and remove change PhoneStore,
 * dismiss the sheet and refill the list when the host is a PickerActivity.
 */
package com.telribex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

/** A device's details: open it, rename it, remove it, toggle the ball and clear the cache. */
final class DeviceSheet {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private DeviceSheet() {}

    static void show(Activity activity, PhoneStore.Phone phone) {
        BottomSheetDialog sheet = new BottomSheetDialog(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.sheet_device, null);
        sheet.setContentView(view);

        TextView head = view.findViewById(R.id.dev_head);
        LinearLayout rows = view.findViewById(R.id.rows);
        TextView error = view.findViewById(R.id.dev_err);
        head.setText(phone.name);

        row(activity, rows, activity.getString(R.string.dev_name), phone.name);
        // Kept so the failure callback can hide the "Checking…" placeholder; on success the
        // placeholder is dropped by removeAllViews instead.
        View statusRow = row(activity, rows, activity.getString(R.string.dev_status), "Checking…");

        view.findViewById(R.id.dev_open).setOnClickListener(v -> {
            sheet.dismiss();
            // Recorded before launching MainActivity, which receives the url, name and token as
            // extras.
            PhoneStore.setLastUsed(activity, phone.token);
            Intent i = new Intent(activity, MainActivity.class);
            i.putExtra("url", phone.url());
            i.putExtra("name", phone.name);
            i.putExtra(MainActivity.EXTRA_TOKEN, phone.token);
            activity.startActivity(i);
        });

        view.findViewById(R.id.dev_rename).setOnClickListener(v -> {
            EditText name = new EditText(activity);
            name.setInputType(InputType.TYPE_CLASS_TEXT);
            name.setText(phone.name);
            name.setSelectAllOnFocus(true);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.dev_rename)
                    .setView(name)
                    .setPositiveButton("Save", (d, w) -> {
                        // Trimmed before the check, so an empty or whitespace-only entry saves
                        // nothing and leaves the sheet open.
                        String newName = name.getText().toString().trim();
                        if (!newName.isEmpty()) {
                            PhoneStore.rename(activity, phone.token, newName);
                            sheet.dismiss();
                            // The sheet is dismissed first because its header and rows still show
                            // the old name.
                            refresh(activity);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        view.findViewById(R.id.dev_remove).setOnClickListener(v ->
                new AlertDialog.Builder(activity)
                        .setTitle("Remove " + phone.name + "?")
                        .setMessage("It is only removed from this app. The phone itself, your apps and everything on it stay exactly as they are. You can add it back any time with its QR code or access link from your account.")
                        .setPositiveButton("Remove", (d, w) -> {
                            // Only the local entry is removed, which matches the message shown in
                            // the dialog.
                            PhoneStore.remove(activity, phone.token);
                            sheet.dismiss();
                            refresh(activity);
                        })
                        .setNegativeButton("Cancel", null)
                        .show());

        // --- The ball toggle, and the clear-cache action. ---
        SwitchCompat ball = view.findViewById(R.id.dev_ball);
        TextView ballHint = view.findViewById(R.id.dev_ball_hint);
        MaterialButton cache = view.findViewById(R.id.dev_cache);
        // Stays disabled until Api.device reports the stored pref, so the user can't toggle from
        // an unknown state.
        ball.setEnabled(false);
        // Shown switch is the opposite of the stored "hidden" flag.
        final CompoundButton.OnCheckedChangeListener[] onBall = new CompoundButton.OnCheckedChangeListener[1];
        // The listener sits in a one-element array so that the fail callback inside it can
        // reattach the same listener after reverting; a lambda cannot refer to itself.
        onBall[0] = (compound, shown) -> {
            ball.setEnabled(false);
            // The server flag is the inverse of the switch, so switching on sends hidden=false.
            // The switch stays disabled while the request is pending, which prevents overlapping
            // requests.
            Api.prefs(phone.host, phone.token, !shown, new Api.Cb() {
                @Override public void ok(JSONObject body) {
                    ball.setEnabled(true);
                    ballHint.setText(shown ? R.string.dev_ball_on : R.string.dev_ball_off);
                }
                @Override public void fail(String reason) {
                    // The listener is detached while the switch is reverted; otherwise setChecked
                    // would fire onBall again and send a second request.
                    ball.setOnCheckedChangeListener(null);
                    ball.setChecked(!shown);
                    ball.setOnCheckedChangeListener(onBall[0]);
                    ball.setEnabled(true);
                    error.setText(reason);
                    error.setVisibility(View.VISIBLE);
                }
            });
        };
        cache.setOnClickListener(v -> {
            cache.setEnabled(false);
            cache.setText(R.string.dev_cache_busy);
            Api.clearCache(phone.host, phone.token, new Api.Cb() {
                @Override public void ok(JSONObject body) {
                    cache.setEnabled(true);
                    // A missing or zero freedMb gives the plain done text; for example, 120 fills
                    // the formatted text with 120.
                    long mb = body.optLong("freedMb", 0);
                    cache.setText(mb > 0
                            ? activity.getString(R.string.dev_cache_done_mb, mb)
                            : activity.getString(R.string.dev_cache_done));
                }
                @Override public void fail(String reason) {
                    cache.setEnabled(true);
                    cache.setText(R.string.dev_cache);
                    error.setText(reason);
                    error.setVisibility(View.VISIBLE);
                }
            });
        });

        sheet.show();

        // Sent after the sheet is shown, so the placeholder rows are visible while the request is
        // pending.
        Api.device(phone.host, phone.token, new Api.Cb() {
            @Override public void ok(JSONObject body) {
                // Sync the switch with the server's prefs before enabling it.
                JSONObject prefs = body.optJSONObject("prefs");
                boolean hidden = prefs != null && prefs.optBoolean("ballHidden", false);
                // Same detach pattern as the revert: setting the switch from server data must not
                // send a prefs request back.
                ball.setOnCheckedChangeListener(null);
                ball.setChecked(!hidden);
                ballHint.setText(hidden ? R.string.dev_ball_off : R.string.dev_ball_on);
                ball.setOnCheckedChangeListener(onBall[0]);
                ball.setEnabled(true);

                String name = body.optString("name", "");
                // An empty server name falls back to the locally stored name.
                if (name.isEmpty()) name = phone.name;
                head.setText(name);
                // Rebuilds the rows from scratch. Name and status go through row, so they always
                // appear, while the other fields go through add and are skipped when blank.
                rows.removeAllViews();
                row(activity, rows, activity.getString(R.string.dev_name), name);
                row(activity, rows, activity.getString(R.string.dev_status), PhoneRow.label(body.optString("state", "")));
                add(activity, rows, activity.getString(R.string.dev_location), body.optString("location", ""));
                add(activity, rows, activity.getString(R.string.dev_os), body.optString("os", ""));
                add(activity, rows, activity.getString(R.string.dev_language), body.optString("language", ""));
                add(activity, rows, activity.getString(R.string.dev_timezone), body.optString("timeZone", ""));
                // Passed to Date as milliseconds since the epoch; a value of 0 or a missing field
                // leaves out the row.
                long added = body.optLong("addedAt", 0);
                if (added > 0) {
                    add(activity, rows, activity.getString(R.string.dev_added),
                            DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(added)));
                }
                add(activity, rows, activity.getString(R.string.dev_note), body.optString("note", ""));
            }

            @Override public void fail(String reason) {
                // Hide the pending status row and show the error.
                if (statusRow != null) statusRow.setVisibility(View.GONE);
                error.setText(reason);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    private static void refresh(Activity activity) {
        // Only a PickerActivity host is refilled; with other hosts nothing happens.
        if (activity instanceof PickerActivity) ((PickerActivity) activity).fill();
    }

    private static void add(Activity activity, LinearLayout rows, String label, String value) {
        // Null, empty and whitespace-only values add no row; all other values are trimmed.
        if (value == null || value.trim().isEmpty()) return;
        row(activity, rows, label, value.trim());
    }

    /**
     * Adds a label and value line to rows, followed by a divider. The zero widths with weights 1
     * and 1.4 split the width so that the value gets the larger share. Returns the line rather
     * than the divider, so hiding it leaves the divider visible.
     */
    private static View row(Activity activity, LinearLayout rows, String label, String value) {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(0, dp(activity, 9), 0, dp(activity, 9));

        TextView key = new TextView(activity);
        key.setText(label);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        key.setTextColor(Color.parseColor("#7A8290"));
        line.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView val = new TextView(activity);
        val.setText(value);
        val.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        val.setTextColor(Color.parseColor("#23272E"));
        val.setGravity(Gravity.END);
        line.addView(val, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f));

        View divider = new View(activity);
        divider.setBackgroundColor(Color.parseColor("#EEF0F4"));
        rows.addView(line);
        // The divider is half a dp in pixels with a floor of 1: at density 1, 1/2 gives 0, which
        // becomes 1; at density 3, 3/2 gives 1.
        rows.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(activity, 1) / 2)));
        return line;
    }

    private static int dp(Activity activity, int v) {
        // Converts dp to pixels with rounding; for example, 9 dp at density 2.75 gives 24.75,
        // which rounds to 25.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
