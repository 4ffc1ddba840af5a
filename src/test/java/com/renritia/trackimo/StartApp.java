/*
 * Runs the app under Robolectric against a TrackingServer loaded with the sample data. It points
 * the app at that server through the developer settings, then signs in with the test account. Once
 * the main screen has loaded, it prints the action bar title, the navigation drawer's device names
 * and the notification badge. The server is stopped when the run ends, whether or not a step
 * failed.
 */
package com.renritia.trackimo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renritia.trackimo.rest.APIHeaders;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trackingserver.TrackingServer;

/**
 * The start command (README): runs the app under Robolectric against the server stand-in with the sample data,
 * chooses the local server in the developer settings, signs in and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        TrackingServer server = TrackingServer.start(0, Paths.get("stubs/trackingserver/sample-data.json"));
        try {
            // Starts the login from no stored session.
            APIHeaders.clearSession();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // Ten taps on the developer mode button start the developer settings screen, whose
            // intent is taken next.
            for (int i = 0; i < 10; i++) {
                login.findViewById(R.id.developerModeButton).performClick();
            }
            Intent developer = shadowOf(login).getNextStartedActivity();
            DeveloperSettingsActivity settings = Robolectric.buildActivity(DeveloperSettingsActivity.class, developer)
                    .setup().get();
            ((RadioButton) settings.findViewById(R.id.envLocal)).setChecked(true);
            ((EditText) settings.findViewById(R.id.localServerUrlField))
                    .setText("http://127.0.0.1:" + server.getPort() + "/trackimo");
            // The settings are saved before signing in so the login request goes to the local
            // server URL.
            settings.findViewById(R.id.developerSaveButton).performClick();

            ((EditText) login.findViewById(R.id.emailField)).setText(ServerTestBase.EMAIL);
            ((EditText) login.findViewById(R.id.passwordField)).setText(ServerTestBase.PASSWORD);
            // Called directly with a null view instead of through a button click.
            login.loginAction(null);
            ServerTestBase.waitFor(login::isFinishing);
            // Built from the intent the finished login started.
            final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
                    .setup().get();
            ServerTestBase.waitForLoad(main);

            System.out.println("Title: " + main.getActionBar().getTitle());
            ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                // Adds a separator before every name but the first, giving a comma-separated list.
                names.append(i == 0 ? "" : ", ").append(drawer.getAdapter().getItem(i));
            }
            System.out.println("Devices: " + names);
            TextView badge = (TextView) main.findViewById(R.id.notificationBadge);
            // A question mark is printed when the layout has no badge view.
            System.out.println("Notifications: " + (badge == null ? "?" : badge.getText()));
        } finally {
            // Runs even when a step throws, so the server never outlives the test.
            server.stop();
        }
    }
}
