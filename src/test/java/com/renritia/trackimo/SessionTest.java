package com.renritia.trackimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.renritia.trackimo.tools.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class SessionTest extends ServerTestBase {

    private JsonObject sessions() {
        return server.data().getAsJsonObject("sessions");
    }

    private JsonArray pushTokens() {
        return server.data().getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonArray("push_tokens");
    }

    /** Log out from the action bar and confirm: the server's session ends, credentials go, the login screen opens. */
    private void logOut(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        AlertDialog confirm = SignupAndResetTest.waitForDialog(main.getString(R.string.are_you_sure));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> UserPreferences.getUsername(main) == null);
        assertEquals(0, sessions().entrySet().size());
        assertNull(UserPreferences.getPassword(main));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Logging out with a stored push token sends /unset_push_token (token removed from the account), then /logout. */
    @Test
    public void logoutFromActionBar() {
        MainActivity main = loginToMain();
        waitFor(() -> pushTokens().size() == 1);
        logOut(main);
        assertEquals(0, pushTokens().size());
    }

    /** Without a stored push token: /logout is still sent and the credentials cleared. */
    @Test
    public void logoutWithoutPushToken() {
        MainActivity main = loginToMain();
        UserPreferences.setPushToken(main, null);
        logOut(main);
    }

    /** An expired session (code 36) logs in again with the stored credentials; the main screen still loads. */
    @Test
    public void expiredSessionLogsInAgain() {
        Intent next = logIn();
        sessions().entrySet().clear();
        MainActivity main = openMain(next);
        assertEquals("Family Car", main.getActionBar().getTitle());
        // the dashboard and the resume's user refresh both meet code 36, so each logs in again
        assertTrue(sessions().entrySet().size() > 0);
    }

    /**
     * The push SDK's registration stores a token, sent with /set_push_token_for_user once the main screen has
     * loaded; a push that starts the screen, a push to the running screen or a link carrying a device id selects that
     * device, malformed push data leaves the selection.
     */
    @Test
    public void pushTokenAndDeviceSelection() {
        String push = "{\"userdata\":{\"device_id\":\"102\"}}";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                logIn().putExtra("PUSH_RECEIVE_EVENT", push)).setup();
        MainActivity main = controller.get();
        waitFor(() -> main.getCurrentDevice() != null && main.getSignedInUser() != null);
        String token = UserPreferences.getPushToken(main);
        assertNotNull(token);
        waitFor(() -> pushTokens().contains(new JsonPrimitive(token)));
        assertEquals("Rex the Dog", main.getActionBar().getTitle());
        assertEquals(1, ((ListView) main.findViewById(R.id.navigation_drawer)).getCheckedItemPosition());
        assertFalse(main.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("trackerapp://device#device_id=101")));
        assertEquals("Family Car", main.getActionBar().getTitle());
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("PUSH_RECEIVE_EVENT", push));
        assertEquals("Rex the Dog", main.getActionBar().getTitle());
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("PUSH_RECEIVE_EVENT", "{\"userdata\":"));
        assertEquals("Rex the Dog", main.getActionBar().getTitle());
    }
}
