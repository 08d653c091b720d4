package com.telribex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import phoneserver.PhoneServer;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen then shows; not a
 * test. It brings up the stand-in phone server, launches the manifest's launcher activity as
 * Android would, follows the activities that each one starts, and prints the visible texts of the
 * one left on screen. Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void launch() throws Exception {
        PhoneServer.start();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent next = pm.getLaunchIntentForPackage("com.telribex.app");
        Activity shown = null;
        while (next != null) {
            ComponentName target = next.resolveActivity(pm);
            // The system's own screens (the permission prompt) are not the app's to start.
            if (target != null) {
                Activity activity = open(Class.forName(target.getClassName()).asSubclass(Activity.class), next);
                if (!activity.isFinishing()) shown = activity;
            }
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Lets the phone server's answers arrive.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("== " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView());
    }

    /** Starts an activity as Android would: one that finishes in onCreate is never resumed. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> started = Robolectric.buildActivity(screen, intent).create();
        return started.get().isFinishing() ? started.get() : started.start().postCreate(null).resume().visible().get();
    }

    private static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof WebView) System.out.println("[page] " + shadowOf((WebView) v).getLastLoadedUrl());
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) System.out.println(t.getText());
            else if (t.getHint() != null) System.out.println("[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
