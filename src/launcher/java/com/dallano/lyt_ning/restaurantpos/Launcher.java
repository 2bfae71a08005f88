/*
 * Runs an interactive session against MainActivity. main hands this class to JUnit, and its
 * Robolectric runner runs session inside a simulated Android. session sets up the activity, then
 * reads one command per line from standard input and routes it to BridgeActivity.call. For each
 * command it prints the call's answer and any activity the plugin started. When input ends it
 * destroys the activity, and the exit code is 0 only if session finished without failing.
 */
package com.dallano.lyt_ning.restaurantpos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part: boots MainActivity under Robolectric with the tests' settings and plays the web
 * layer, reading lines "PluginName method {json}" from standard input until it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // Going through JUnit lets RobolectricTestRunner build the simulated Android that session
        // needs; the JUnit result becomes the process exit code.
        boolean ok = JUnitCore.runClasses(Launcher.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        // Registers an external storage directory before the activity is built, so storage lookups
        // made during the session find one.
        ShadowEnvironment.addExternalDir("storage");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("ready: PluginName method {json} per line");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            // The split stops at three pieces, so the JSON may contain spaces: "DallanoPath
            // ensureDallanoDir {"a": 1}" gives the plugin, the method and "{"a": 1}". A line with
            // fewer than two words is skipped.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            try {
                // A missing JSON part becomes an empty object. Malformed JSON throws from the
                // JSObject constructor and is printed as a reject by the catch below.
                PluginCall call = activity.call(parts[0], parts[1], new JSObject(parts.length > 2 ? parts[2] : "{}"));
                // A null result means the call was rejected or never answered; in the second case
                // this prints "reject null".
                System.out.println(call.getResult() != null ? "resolve " + call.getResult() : "reject " + call.getErrorMessage());
            } catch (Exception e) {
                System.out.println("reject " + e.getMessage());
            }
            // Takes at most one intent the call started, such as the settings screen from
            // openManageAllFilesSettings, so each started intent is reported once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("started " + started.getAction() + " " + started.getData());
            }
        }
        // Driving the lifecycle to destroy reaches every plugin's handleOnDestroy, which is what
        // stops the table server, as MainActivityTest checks.
        controller.pause().stop().destroy();
    }
}
