/*
 * Robolectric tests that log in through ServerTestBase, drive MainActivity's fence list dialog,
 * contact-share dialog and box editor by clicks, menu items and touch events, then check both the
 * screen and the JSON data held by the shared server field. The private helpers chain into each
 * other: openEditor goes through openFenceList, which goes through dialogOf. After each UI step
 * the tests idle the paused main looper so that posted work runs. Replies from the server arrive
 * asynchronously, so the tests poll for them with waitFor rather than asserting at once.
 */
package com.renritia.trackimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class FenceTest extends ServerTestBase {

    /**
     * Runs only the tasks already due on the main looper and does not advance its clock, so
     * delayed work such as animations needs idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws NullPointerException when no fragment carries the tag, so call it only after the
     * transaction that shows the dialog has been executed by idling.
     */
    private static AlertDialog dialogOf(MainActivity main, String tag) {
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The fence list from the action bar. */
    private static ListView openFenceList(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_fence));
        // The dialog fragment is committed through posted work, so without this idle the lookup by
        // tag would find nothing.
        idle();
        return (ListView) dialogOf(main, MainActivity.FENCE_DIALOG_FRAGMENT_TAG).findViewById(R.id.fenceList);
    }

    /** Opens the editor from the list (row index, or -1 for the add button) and lets its slide-in end. */
    private static void openEditor(MainActivity main, int row) {
        ListView list = openFenceList(main);
        if (row < 0) {
            dialogOf(main, MainActivity.FENCE_DIALOG_FRAGMENT_TAG).findViewById(R.id.addNewFenceButton).performClick();
        } else {
            // The row index serves as both the position and the id of the click.
            list.performItemClick(list.getChildAt(row), row, row);
        }
        // Advancing the clock by one second lets the editor's slide-in finish before the box's
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fenceBox).getVisibility());
    }

    /** Taps a slider at the given fraction of its width, as a finger would. */
    private static void tap(MainActivity main, int sliderId, float fraction) {
        SeekBar slider = (SeekBar) main.findViewById(sliderId);
        // With a width of 200 px and a fraction of 0.8, the touch lands at x = 160, halfway down
        // the slider; a fraction of 0 hits the left edge, which fenceEditorRules relies on to
        // produce the zero-size refusal.
        float x = slider.getWidth() * fraction;
        float y = slider.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so the SeekBar sees a
        // tap rather than a drag.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void save(MainActivity main, String name) {
        ((EditText) main.findViewById(R.id.fenceNameFIeld)).setText(name);
        // Nothing is idled here, so callers must wait themselves for the validation dialog or for
        // the server to change.
        main.findViewById(R.id.fenceEditSaveButton).performClick();
    }

    private static String dialogMessage() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown since the last reset, and returns "null" when
        // an alert has no message.
        return latest == null ? null : String.valueOf(shadowOf(latest).getMessage());
    }

    private JsonArray serverFences() {
        // The array is read from the server's live data on every call, so polling in waitFor sees
        // fences added or removed by the app.
        return server.data().getAsJsonArray("devices").get(0).getAsJsonObject().getAsJsonArray("fences");
    }

    private static double corner(JsonObject fence, int i, String key) {
        // Index 0 of bounds is compared with the box's south-west corner and index 1 with its
        // north-east corner in createAndEditFence.
        return fence.getAsJsonArray("bounds").get(i).getAsJsonObject().get(key).getAsDouble();
    }

    // The fence list of the current device; share opens the contacts dialog for alarm "fence_<id>"; delete after confirm.
    @Test
    public void fenceListShareAndDelete() {
        MainActivity main = loginToMain();
        ListView list = openFenceList(main);
        assertEquals(1, list.getChildCount());
        assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.fenceListNameLabel)).getText().toString());

        list.getChildAt(0).findViewById(R.id.fenceListShareButton).performClick();
        idle();
        AlertDialog share = dialogOf(main, "fence_contacts");
        assertEquals("Home", ((TextView) share.findViewById(R.id.fenceContactsFenceTitle)).getText().toString());
        ListView contacts = (ListView) share.findViewById(R.id.fenceContactsList);
        // alice already has fence_11, bob not: tick bob and save
        assertTrue(((CheckBox) contacts.getChildAt(0).findViewById(R.id.contactCheckbox)).isChecked());
        CheckBox bob = (CheckBox) contacts.getChildAt(1).findViewById(R.id.contactCheckbox);
        assertFalse(bob.isChecked());
        bob.performClick();
        share.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The reference to the second contact's notifications array is taken once; the server
        // changes that same object, so the lambda sees its size grow.
        final JsonArray bobAlarms = server.data().getAsJsonArray("devices").get(0).getAsJsonObject()
                .getAsJsonArray("emails_for_notification").get(1).getAsJsonObject().getAsJsonArray("notifications");
        waitFor(() -> bobAlarms.size() == 1);
        assertEquals("fence_11", bobAlarms.get(0).getAsString());

        list.getChildAt(0).findViewById(R.id.fenceListDeleteButton).performClick();
        assertEquals("Delete this fence?", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list is checked too because its adapter is only emptied after the server's reply
        // comes back.
        waitFor(() -> serverFences().size() == 0 && list.getAdapter().getCount() == 0);
        assertEquals(0, list.getChildCount());
    }

    // A delete answered after the list was closed still removes the fence from the device.
    @Test
    public void deleteAnsweredAfterListClosed() {
        MainActivity main = loginToMain();
        ListView list = openFenceList(main);
        list.getChildAt(0).findViewById(R.id.fenceListDeleteButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Holding the server's lock while confirming and then pressing Cancel means the delete
        // reply can only come after the list fragment is gone.
        synchronized (server) { // the stand-in answers once the list is closed
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            dialogOf(main, MainActivity.FENCE_DIALOG_FRAGMENT_TAG).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
        assertNull(main.getFragmentManager().findFragmentByTag(MainActivity.FENCE_DIALOG_FRAGMENT_TAG));
        waitFor(() -> main.getCurrentDevice().getFences().isEmpty());
        assertEquals(0, serverFences().size());
    }

    // The editor left and returned to shows its box again; the list recreated (rotation) closes.
    @Test
    public void editorAfterLeavingAndListAfterRotation() {
        // The controller is kept so the test can drive pause, stop, restart and recreate on the
        // same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, logIn()).setup();
        MainActivity main = controller.get();
        waitForLoad(main);
        openEditor(main, 0);
        // Stopping and restarting the activity mimics leaving the app and coming back while the
        // editor is open.
        controller.pause().stop();
        controller.restart().resume();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fenceBox).getVisibility());
        main.findViewById(R.id.fenceEditCancelButton).performClick();
        idle();

        openFenceList(main);
        controller.recreate();
        idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag(MainActivity.FENCE_DIALOG_FRAGMENT_TAG));
    }

    // An account without devices gets the no-device dialog instead of the list.
    @Test
    public void noDeviceDialog() {
        // Moving every device to user 2 and clearing shared_device_ids leaves the signed-in
        // account with no device to show.
        for (JsonElement device : server.data().getAsJsonArray("devices")) {
            device.getAsJsonObject().addProperty("user_id", "2");
        }
        server.data().getAsJsonArray("accounts").get(0).getAsJsonObject().add("shared_device_ids", new JsonArray());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn()).setup().get();
        // The menu item is only tried once the user has loaded; otherwise the result would depend
        // on the load still being in flight.
        waitFor(() -> main.getSignedInUser() != null);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_fence));
        idle();
        assertEquals("There is no device to show fences for.", dialogMessage());
        assertNull(main.getFragmentManager().findFragmentByTag(MainActivity.FENCE_DIALOG_FRAGMENT_TAG));
    }

    // A new fence from the add button is created with the name and the box's corners; a row edits its fence.
    @Test
    public void createAndEditFence() {
        MainActivity main = loginToMain();
        openEditor(main, -1);
        assertEquals("", ((EditText) main.findViewById(R.id.fenceNameFIeld)).getText().toString());
        tap(main, R.id.fenceWidthSlider, 0.8f);
        // The box resizes through posted work after the slider changes, so its bounds are read
        // only after 100 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View box = main.findViewById(R.id.fenceBox);
        Projection projection = main.getMap().getProjection();
        // The screen corners are projected with the same map projection the app uses, so the saved
        // bounds can be compared exactly.
        LatLng sw = projection.fromScreenLocation(new Point(box.getLeft(), box.getBottom()));
        LatLng ne = projection.fromScreenLocation(new Point(box.getRight(), box.getTop()));
        save(main, "Office");
        waitFor(() -> serverFences().size() == 2);
        // After a successful save the editor's box is gone from the view hierarchy, not merely
        // hidden.
        assertNull(main.findViewById(R.id.fenceBox));
        JsonObject fence = serverFences().get(1).getAsJsonObject();
        assertEquals("Office", fence.get("name").getAsString());

        // the corners are the box's bottom-left and top-right on the map, around the camera target
        LatLng target = main.getMap().getCameraPosition().target;
        double lat1 = corner(fence, 0, "lat"), lng1 = corner(fence, 0, "lng");
        double lat2 = corner(fence, 1, "lat"), lng2 = corner(fence, 1, "lng");
        assertTrue(lat1 < target.latitude && target.latitude < lat2);
        assertTrue(lng1 < target.longitude && target.longitude < lng2);
        assertEquals(sw, new LatLng(lat1, lng1));
        assertEquals(ne, new LatLng(lat2, lng2));

        openEditor(main, 0);
        assertEquals("Home", ((EditText) main.findViewById(R.id.fenceNameFIeld)).getText().toString());
        save(main, "Home 2");
        // The existing fence object is captured so the rename can be awaited on that same object;
        // direction is then checked to stay 2 after the edit.
        final JsonObject home = serverFences().get(0).getAsJsonObject();
        waitFor(() -> home.get("name").getAsString().equals("Home 2"));
        assertEquals(2, serverFences().size());
        assertEquals(2, home.get("direction").getAsInt());
        assertNull(main.findViewById(R.id.fenceBox));
    }

    // Empty name and zero size are refused with dialogs; Cancel sends nothing; a full device gets the limit dialog.
    @Test
    public void fenceEditorRules() {
        MainActivity main = loginToMain();
        openEditor(main, -1);
        // The empty name is refused before anything is sent, so the dialog appears at once without
        // waiting.
        save(main, "");
        assertEquals("Please enter a name for the fence.", dialogMessage());
        tap(main, R.id.fenceHeightSlider, 0f);
        save(main, "Office");
        assertEquals("The fence needs a width and a height.", dialogMessage());
        // The height is restored first so that Cancel is tested with a valid box that would
        // otherwise have been saveable.
        tap(main, R.id.fenceHeightSlider, 0.5f);
        main.findViewById(R.id.fenceEditCancelButton).performClick();
        idle();
        assertNull(main.findViewById(R.id.fenceBox));
        // no save started: the last dialog is still the size one, not the saving progress
        assertEquals("The fence needs a width and a height.", dialogMessage());
        assertEquals(1, serverFences().size());

        // With a limit of 1 and one fence already on the device, the server refuses the new fence
        // and the app shows the limit dialog.
        server.data().addProperty("fence_limit", 1);
        openEditor(main, -1);
        save(main, "Office");
        waitFor(() -> "The maximum number of fences has been reached.".equals(dialogMessage()));
        assertEquals(1, serverFences().size());
    }
}
