package com.telribex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import org.json.JSONObject;

/** The list of saved phones with status dots; tap a row to open that phone.
 *  Every row polls its live state so the dot reflects the phone's current state. */
public class PickerActivity extends AppCompatActivity {
    /** Intent extra key "stay". */
    static final String EXTRA_STAY = "stay";
    private LinearLayout list;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Api.appVersion(this);
        PhoneStore.migrateLegacy(this);

        // A deep link is handed to the connect screen.
        Intent i = getIntent();
        if (i != null && i.getData() != null) {
            startActivity(new Intent(this, ConnectActivity.class).setData(i.getData()));
            finish();
            return;
        }
        // Nothing saved yet: straight to the connect screen.
        if (PhoneStore.all(this).isEmpty()) {
            startActivity(new Intent(this, ConnectActivity.class));
            finish();
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_picker);
        ConnectActivity.edgeToEdge(findViewById(R.id.root));
        list = findViewById(R.id.list);
        findViewById(R.id.add).setOnClickListener(v -> startActivity(new Intent(this, ConnectActivity.class)));
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Keeps getIntent current. Unlike onCreate, the picker stays open under the connect screen
        // here.
        setIntent(i);
        if (i.getData() != null) {
            startActivity(new Intent(this, ConnectActivity.class).setData(i.getData()));
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // list is only set when onCreate got past both hand-offs to the connect screen, so this
        // check skips filling when there is no list.
        if (list != null) fill();
    }

    /** Rebuild the list, wiring both taps and a live status request for each row. */
    void fill() {
        // This runs on every resume, so the old rows must go first or each phone would be listed
        // again.
        list.removeAllViews();
        String last = PhoneStore.lastUsedToken(this);
        for (PhoneStore.Phone p : PhoneStore.all(this)) {
            View v = getLayoutInflater().inflate(R.layout.item_phone, list, false);
            TextView name = v.findViewById(R.id.name);
            TextView status = v.findViewById(R.id.status);
            View dot = v.findViewById(R.id.dot);
            name.setText(p.name);
            dot.setBackground(PhoneRow.dot(this, null));
            // Placeholder line, replaced the moment the first poll answers.
            status.setText(p.token.equals(last) ? "Last used" : "Checking…");
            v.setOnClickListener(x -> open(p));
            // The device inspector: tap the info button, or long-press the row.
            v.findViewById(R.id.info).setOnClickListener(x -> DeviceSheet.show(this, p));
            v.setOnLongClickListener(x -> { DeviceSheet.show(this, p); return true; });
            list.addView(v);
            // Live state: every row asks its own phone.
            Api.device(p.host, p.token, new Api.Cb() {
                @Override public void ok(JSONObject d) {
                    String state = d.optString("state", "");
                    status.setText(PhoneRow.line(state, d.optString("location", "")));
                    dot.setBackground(PhoneRow.dot(PickerActivity.this, state));
                    // Adopt the phone's own name if the saved one is a default "Phone …" name.
                    String n = d.optString("name", "");
                    // Only default names are replaced, so a name the user chose is never
                    // overwritten by the phone's; the saved name is read now, as the user may have
                    // renamed the phone since this row was filled.
                    PhoneStore.Phone saved = PhoneStore.byToken(PickerActivity.this, p.token);
                    if (!n.isEmpty() && saved != null && saved.name.startsWith("Phone ")) {
                        PhoneStore.rename(PickerActivity.this, p.token, n);
                        name.setText(n);
                    }
                }
                @Override public void fail(String e) {
                    // An unreachable phone keeps its last-used label; any other one just invites a
                    // tap.
                    status.setText(p.token.equals(last) ? "Last used" : "Tap to open");
                }
            });
        }
    }

    private void open(PhoneStore.Phone p) {
        // Saved before leaving, so the next fill on return marks this row as last used.
        PhoneStore.setLastUsed(this, p.token);
        Intent player = new Intent(this, MainActivity.class);
        player.putExtra("url", p.url());
        player.putExtra("name", p.name);
        player.putExtra(MainActivity.EXTRA_TOKEN, p.token);
        startActivity(player);
    }
}
