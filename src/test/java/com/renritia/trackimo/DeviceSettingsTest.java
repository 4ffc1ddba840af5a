/*
 * Tests the device settings screen opened from MainActivity's action bar against the JSON data
 * held by ServerTestBase's test server. The helpers look up device 101 and its settings object in
 * server.data(), find the settings fragment by its tag, wait until no progress dialog is showing,
 * and read the action bar title and its colour. Some tests change server data directly after the
 * screen has loaded. Comparing whole JSON objects after a save then shows which values the save
 * sent and which it left alone. Failures come from an empty answer, a stopped server, or a device
 * owned by another user.
 */
package com.renritia.trackimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceSettingsTest extends ServerTestBase {

    /**
     * Linear search of the server's device array by id; returns null when no device has that id.
     */
    private JsonObject device(String id) {
        for (JsonElement d : server.data().getAsJsonArray("devices")) {
            if (d.getAsJsonObject().get("id").getAsString().equals(id)) {
                return d.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject settings() {
        // Device 101 is the one the tests log in to; after it is renamed, the first drawer row
        // shows the new name.
        return device("101").getAsJsonObject("settings");
    }

    private static Fragment settingsFragment(MainActivity main) {
        return main.getFragmentManager().findFragmentByTag(MainActivity.DEVICE_SETTINGS_FRAGMENT_TAG);
    }

    /** Opens the settings from the action bar and waits until the fetch (settings, then user) has answered. */
    static View openSettings(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Runs the queued main-thread work, such as the fragment transaction, before waiting for
        // the fetch.
        shadowOf(Looper.getMainLooper()).idle();
        waitForProgress();
        return settingsFragment(main).getView();
    }

    private static void waitForProgress() {
        // A fetch counts as answered only once every progress dialog shown so far has stopped
        // showing.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private static TextView title(MainActivity main) {
        // The title is the platform's own action_bar_title view, found by resource name in the
        // android package.
        return (TextView) main.findViewById(main.getResources().getIdentifier("action_bar_title", "id", "android"));
    }

    private static void assertTitle(MainActivity main, String text, int color) {
        assertEquals(text, title(main).getText().toString());
        assertEquals(main.getResources().getColor(color), title(main).getCurrentTextColor());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The server's settings shown; Save sends the new name and speed limit; Syncing, Synced, toast. */
    @Test
    public void settingsShownAndSaved() {
        MainActivity main = loginToMain();
        View v = openSettings(main);
        assertEquals("Family Car", text(v, R.id.deviceNameField));
        assertEquals("90", text(v, R.id.alarmSpeedField));
        assertTrue(((CheckBox) v.findViewById(R.id.speedLimitAlarmCheckbox)).isChecked());
        assertTrue(((CheckBox) v.findViewById(R.id.sosAlarmCheckbox)).isChecked());
        assertEquals("5 minutes", ((Spinner) v.findViewById(R.id.trackEverySpinner)).getSelectedItem());
        assertEquals(0, ((Spinner) v.findViewById(R.id.markerIconSpinner)).getSelectedItemPosition());
        assertTrue(((RadioButton) v.findViewById(R.id.radioButtonKmh)).isChecked());
        // Re-parsed from text to get an independent copy, so later changes to the server's object
        // do not alter it.
        JsonObject expected = new JsonParser().parse(settings().toString()).getAsJsonObject();

        ((EditText) v.findViewById(R.id.deviceNameField)).setText("Family Van");
        ((EditText) v.findViewById(R.id.alarmSpeedField)).setText("120");
        v.findViewById(R.id.settingsSaveButton).performClick();
        // Syncing and its colour are already set when the click returns, before the request is
        // answered.
        assertTitle(main, "Syncing", R.color.settings_syncing);
        waitFor(() -> title(main).getText().toString().equals("Synced"));
        assertTitle(main, "Synced", R.color.settings_sync_success);
        assertEquals("Family Van settings updated", ShadowToast.getTextOfLatestToast());
        assertNull(settingsFragment(main));

        assertEquals("Family Van", device("101").get("name").getAsString());
        // speedUnit is dropped from both sides of the comparison. Every other key must equal the
        // old settings, with only the speed limit value changed to 120.
        expected.addProperty("speed_limit_alarm_value", 120);
        expected.remove("speedUnit");
        JsonObject after = settings();
        after.remove("speedUnit");
        assertEquals(expected, after);

        // Advancing the looper by 4100 ms lets the delayed reset run. The title then shows the new
        // name in the default colour, and the drawer's first row shows it too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals("Family Van", title(main).getText().toString());
        assertEquals(main.getResources().getColor(R.color.default_action_bar_text_color), title(main).getCurrentTextColor());
        assertEquals("Family Van", ((ListView) main.findViewById(R.id.navigation_drawer)).getItemAtPosition(0));
    }

    /**
     * Save sends only the groups that changed. The server's values are changed behind the app's
     * back; only what the app sends overwrites them. One key changed sends all three keys; a speed unit change
     * sends the speed limit with it.
     */
    @Test
    public void saveSendsOnlyChangedSettings() {
        MainActivity main = loginToMain();
        View v = openSettings(main);
        // These server values change after the screen has loaded, so the screen still shows the
        // old ones. Only keys the save sends overwrite them.
        JsonObject s = settings();
        s.addProperty("low_battery_alarm", false);
        s.addProperty("moving_start", true);
        s.addProperty("left_key", true);
        s.addProperty("sos_key", false);
        s.addProperty("tracking_mode", 3);
        s.addProperty("speed_limit_alarm", false);
        s.addProperty("speed_limit_alarm_value", 50);
        device("101").addProperty("name", "Old Car");
        device("101").addProperty("icon_id", "3");
        JsonObject expected = new JsonParser().parse(s.toString()).getAsJsonObject();

        // Unticking the right key changes one key group, and choosing mph changes the unit;
        // nothing else is touched.
        v.findViewById(R.id.rightKeyAlarmCheckbox).performClick();
        v.findViewById(R.id.radioButtonMph).performClick();
        v.findViewById(R.id.settingsSaveButton).performClick();
        waitFor(() -> title(main).getText().toString().equals("Synced"));

        // All three keys come back as shown at load, with right_key now false. The speed limit
        // pair shown at load (true, 90) is sent along with the new unit, while tracking mode and
        // the battery and moving flags keep the server's changed values.
        expected.addProperty("right_key", false);
        expected.addProperty("left_key", false);
        expected.addProperty("sos_key", true);
        expected.addProperty("speed_limit_alarm", true);
        expected.addProperty("speed_limit_alarm_value", 90);
        expected.addProperty("speedUnit", "mph");
        assertEquals(expected, settings());
        // Name and icon were not edited, so the server's changed values survive.
        assertEquals("Old Car", device("101").get("name").getAsString());
        assertEquals("3", device("101").get("icon_id").getAsString());
        // The unit change is also written to the account's preferences.
        assertEquals("mph", server.data().getAsJsonArray("accounts").get(0).getAsJsonObject()
                .getAsJsonObject("preferences").get("speed_unit").getAsString());
    }

    /** Save with nothing changed and Cancel send nothing; a failed or empty-answered save shows Sync failed. */
    @Test
    public void unchangedCancelAndFailedSave() throws Exception {
        MainActivity main = loginToMain();
        String before = device("101").toString();
        // Save with nothing changed closes the screen without Syncing, so the title still shows
        // the device name.
        openSettings(main).findViewById(R.id.settingsSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settingsFragment(main));
        assertEquals("Family Car", title(main).getText().toString());

        View v = openSettings(main);
        ((EditText) v.findViewById(R.id.deviceNameField)).setText("Family Van");
        v.findViewById(R.id.settingsCancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settingsFragment(main));
        assertEquals("Family Car", title(main).getText().toString());

        // The batch settings endpoint now answers with an empty body; that answer must count as a
        // failed save.
        answer("set_device_settings_batch", "");
        v = openSettings(main);
        ((EditText) v.findViewById(R.id.deviceNameField)).setText("Family Van");
        v.findViewById(R.id.settingsSaveButton).performClick();
        waitFor(() -> title(main).getText().toString().equals("Sync failed"));
        // Let the failed title reset run before the next attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));

        v = openSettings(main);
        ((EditText) v.findViewById(R.id.deviceNameField)).setText("Family Van");
        // With the server stopped, the save fails to connect, yet the title still first shows
        // Syncing.
        server.stop();
        v.findViewById(R.id.settingsSaveButton).performClick();
        assertTitle(main, "Syncing", R.color.settings_syncing);
        waitFor(() -> title(main).getText().toString().equals("Sync failed"));
        assertTitle(main, "Sync failed", R.color.settings_sync_failed);
        assertEquals("Family Car settings failed to update", ShadowToast.getTextOfLatestToast());
        // The device's JSON text is unchanged after all four attempts: none of them sent anything
        // the server applied.
        assertEquals(before, device("101").toString());
    }

    /** A failed fetch offers a retry that loads the settings; a shared device gets a dialog. */
    @Test
    public void fetchFailureRetryAndSharedDevice() {
        MainActivity main = loginToMain();
        // While the device belongs to another user id, the fetch fails and the error dialog offers
        // a retry.
        device("101").addProperty("user_id", "2");
        openSettings(main);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The device settings could not be loaded.", shadowOf(error).getMessage().toString());
        device("101").addProperty("user_id", "1");
        // Restoring the owner before pressing the positive button lets the retried fetch load the
        // settings.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForProgress();
        assertEquals("90", text(settingsFragment(main).getView(), R.id.alarmSpeedField));
        // Choosing settings again while the screen is open closes it.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settingsFragment(main));

        ListView devices = (ListView) main.findViewById(R.id.navigation_drawer);
        // Drawer position 2 is the device treated here as shared: settings then shows a dialog and
        // no fragment is added.
        devices.performItemClick(null, 2, 2);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals("This operation is not available for a shared device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(settingsFragment(main));
    }
}
