/*
 * Robolectric tests for an alarm card on the device settings screen. A tap on the card ticks its
 * alarm. A swipe hides the card and shows Undo and Share. Share opens a dialog that assigns the
 * alarm to notification addresses, and a picked phone contact can add a new address. The drag and
 * share helpers drive the UI and then drain the main looper. Results are checked against the
 * server's data, which the alarms helper reads under the server's lock. The tests expect the first
 * device to list alice then bob, and alice to hold both speed_limit_alarm and fence_11.
 */
package com.renritia.trackimo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareAlarmTest extends ServerTestBase {

    /** The phone's contacts: contact 7 holds alice (already listed) and carol. */
    public static class Contacts extends ContentProvider {
        /**
         * Returns a cursor with the caller's projection. Only a Data query selecting contact 7
         * gets rows, one per address, with the mimetype in column 1 and the address in column 2.
         * The projection must therefore have at least three columns in that order. Every other
         * query gets an empty cursor, and args is read only after the selection matches.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Data.CONTENT_URI) && "contact_id=?".equals(selection) && "7".equals(args[0])) {
                for (String email : new String[] {"alice@example.com", "carol@example.com"}) {
                    // Columns not set here stay null.
                    Object[] row = new Object[projection.length];
                    row[1] = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                    row[2] = email;
                    c.addRow(row);
                }
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Server's alarm list for an address of device 101 (null when the address is gone). */
    private JsonArray alarms(String email) {
        synchronized (server) { // the server changes the lists on its own thread
            // Only the first device is searched.
            JsonObject car = server.data().getAsJsonArray("devices").get(0).getAsJsonObject();
            for (JsonElement e : car.getAsJsonArray("emails_for_notification")) {
                if (e.getAsJsonObject().get("email").getAsString().equals(email)) {
                    // Parsing the JSON text again gives a separate copy, so later server changes
                    // cannot alter an array that waitFor is still checking.
                    return new JsonParser().parse(e.getAsJsonObject().get("notifications").toString()).getAsJsonArray();
                }
            }
            // A null result means the address is no longer on the device, which the deletion check
            // relies on.
            return null;
        }
    }

    /** A finger on the card's label (its checkbox, the first child) drags it sideways by distance and lifts; 0 taps. */
    private static void drag(View card, float distance) {
        View label = ((ViewGroup) card).getChildAt(0);
        // getLeft and getTop are relative to the card, so this is the label's centre in the card's
        // own coordinates.
        float x = label.getLeft() + label.getWidth() / 2f;
        float y = label.getTop() + label.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All four events share down time t so they form one gesture. The two moves cover half and
        // then all of the distance, 30 ms apart.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x + distance / 2, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, x + distance, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x + distance, y, 0));
        // Runs the callbacks the gesture posted so the caller sees their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void swipe(View card) {
        // Twenty pixels more than the card's width, so the drag passes its full width.
        drag(card, card.getWidth() + 20);
    }

    /** Swipes the alarm card and presses Share; returns the contacts dialog's list. */
    private static ListView share(MainActivity main, View card) {
        swipe(card);
        ((View) card.getParent()).findViewById(R.id.shareButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("alarm_contacts");
        return (ListView) dialog.getDialog().findViewById(R.id.fenceContactsList);
    }

    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, so calling this
            // again redraws every row.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /**
     * A tap on an alarm card's label ticks it; a swipe from the label shows Undo / Share, Undo puts the card
     * back; Share, toggle the per-address checkboxes, Save (rows drawn again in between keep their ticks).
     */
    @Test
    public void swipeUndoAndShareAlarm() {
        MainActivity main = loginToMain();
        View card = DeviceSettingsTest.openSettings(main).findViewById(R.id.speedLimitWrapper);
        View parent = (View) card.getParent();
        CheckBox alarm = (CheckBox) card.findViewById(R.id.speedLimitAlarmCheckbox);
        // The starting state comes from the data, so the checks compare against it rather than a
        // fixed value.
        boolean ticked = alarm.isChecked();
        drag(card, 0);
        assertEquals(!ticked, alarm.isChecked());
        assertNull(parent.findViewById(R.id.undoButton));
        // A swipe must leave the tick as it was and fade the card out to alpha 0.
        swipe(card);
        assertEquals(!ticked, alarm.isChecked());
        assertEquals(0f, card.getAlpha(), 0f);
        parent.findViewById(R.id.undoButton).performClick();
        // 300 ms lets the card slide and fade back before its position is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0f, card.getTranslationX(), 0f);
        assertEquals(1f, card.getAlpha(), 0f);
        assertNull(parent.findViewById(R.id.undoButton));

        ListView list = share(main, card);
        List<View> rows = rows(list);
        assertEquals("alice@example.com", ((TextView) rows.get(0).findViewById(R.id.contactItemText)).getText());
        CheckBox alice = (CheckBox) rows.get(0).findViewById(R.id.contactCheckbox);
        CheckBox bob = (CheckBox) rows.get(1).findViewById(R.id.contactCheckbox);
        // Alice already gets this alarm and bob does not.
        assertTrue(alice.isChecked() && !bob.isChecked());
        alice.performClick();
        bob.performClick();
        // Redraws the rows before Save. The server check afterward shows the toggled ticks
        // survived.
        rows(list);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Save goes to the server asynchronously. Bob gains exactly one alarm and alice loses
        // speed_limit_alarm.
        waitFor(() -> alarms("bob@example.com").size() == 1 && !alarms("alice@example.com").contains(
                new JsonPrimitive("speed_limit_alarm")));
        assertEquals(new JsonPrimitive("speed_limit_alarm"), alarms("bob@example.com").get(0));
        // Only the shared alarm is removed from alice; her fence alarm stays.
        assertTrue(alarms("alice@example.com").contains(new JsonPrimitive("fence_11")));
    }

    /** Pick a phone contact (new addresses only) -> added; delete an address -> removed. */
    @Test
    public void pickContactAndDeleteAddress() {
        // Registered before login so the app's contact queries reach the Contacts provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        MainActivity main = loginToMain();
        ListView list = share(main, DeviceSettingsTest.openSettings(main).findViewById(R.id.speedLimitWrapper));
        list.getRootView().findViewById(R.id.fenceContactsNewContactButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked contact's URI ends in 7, the only id the provider answers.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Alice is already listed, so only carol is offered.
        assertArrayEquals(new CharSequence[] {"carol@example.com"}, shadowOf(picker).getItems());
        shadowOf(picker).clickOnItem(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Three rows: alice, bob and the new carol.
        waitFor(() -> alarms("carol@example.com") != null && list.getAdapter().getCount() == 3);

        // Row 1 is bob.
        rows(list).get(1).findViewById(R.id.deleteContactButton).performClick();
        waitFor(() -> alarms("bob@example.com") == null && list.getAdapter().getCount() == 2);
        // With bob removed, carol moves up to index 1.
        assertEquals("carol@example.com", list.getAdapter().getItem(1));
    }
}
