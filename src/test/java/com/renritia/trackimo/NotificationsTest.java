/*
 * Tests the notifications badge, the notifications drawer, polling and the map alert HUD against
 * the "notifications" array in the server's sample data. The helpers read state back: ids copies
 * the server's notification ids, badge gives the badge text only while it is visible, and rows
 * builds each adapter row after idling the main looper. Each test acts through the UI or calls the
 * app directly, waits until the server data or the badge reflects the change, then checks the
 * views.
 */
package com.renritia.trackimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotificationsTest extends ServerTestBase {

    /**
     * Returns a copy, so callers can test it after the lock is released.
     */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        synchronized (server) { // the server changes the list on its own thread
            for (JsonElement n : server.data().getAsJsonArray("notifications")) {
                ids.add(n.getAsJsonObject().get("notification_id").getAsString());
            }
        }
        return ids;
    }

    private static String badge(MainActivity main) {
        TextView badge = (TextView) main.findViewById(R.id.notificationBadge);
        // A hidden badge reads as "", the value expected once no notifications remain.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The drawer's rows as the user reads them: "name: message" and the date. */
    private static List<View> rows(MainActivity main) {
        // Idles one 16 ms frame so pending adapter updates are applied; rows are built fresh with
        // getView and a null convertView, so tests call rows() again after each change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        ListView list = (ListView) main.findViewById(R.id.notifications_drawer);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Badge, drawer rows, delete one, delete all (confirmed). */
    @Test
    public void notificationsDrawerDeletesOneAndAll() {
        MainActivity main = loginToMain();
        assertEquals("3", badge(main));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_notifications));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View drawerView = main.findViewById(R.id.notifications_drawer);
        // The drawer opens with an animation; computeScroll and a 16 ms idle advance it one frame,
        // for up to 50 frames, before the assertion.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(drawerView); i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(drawer.isDrawerOpen(drawerView));
        List<View> rows = rows(main);
        assertEquals(3, rows.size());
        assertEquals("Family Car: Speed limit exceeded", text(rows.get(0), R.id.notificationMessage));
        assertEquals("Rex the Dog: Low battery", text(rows.get(1), R.id.notificationMessage));
        assertFalse(text(rows.get(1), R.id.notificationDate).isEmpty());

        // Row 1 is notification 9002; in the dialog it opens, item 0 deletes that one
        // notification, as the wait on its id confirms.
        rows.get(1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> !ids().contains("9002"));
        assertEquals(2, ids().size());
        assertEquals("2", badge(main));
        // After the deletion, the former third row moves up to index 1.
        assertEquals("Family Car: Left fence Home", text(rows(main).get(1), R.id.notificationMessage));

        rows(main).get(0).performClick();
        // Item 1 deletes all of them, but only after the positive button of the follow-up dialog
        // confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ids().isEmpty());
        assertEquals("", badge(main));
        assertEquals(0, rows(main).size());
    }

    /** A poll (the Poller's getNotificationAsync) replaces the list with the server's. */
    @Test
    public void pollingReplacesNotifications() {
        MainActivity main = loginToMain();
        synchronized (server) {
            JsonArray notifications = server.data().getAsJsonArray("notifications");
            // Reparsing the JSON text makes an independent copy of notification 9002, so setting
            // its id and message leaves the original untouched.
            JsonObject added = new JsonParser().parse(notifications.get(1).toString()).getAsJsonObject();
            added.addProperty("notification_id", "9004");
            added.addProperty("message", "Moving started");
            // Removing index 0 twice drops 9001 and 9002, so the list is the former third
            // notification followed by the copy; 9001 had display_alert 1, which is why the HUD is
            // expected to be hidden.
            notifications.remove(0);
            notifications.remove(0);
            notifications.add(added);
        }

        // Called directly rather than waiting for the poll timer to fire.
        main.getNotificationAsync();
        waitFor(() -> badge(main).equals("2"));
        List<View> rows = rows(main);
        assertEquals("Family Car: Left fence Home", text(rows.get(0), R.id.notificationMessage));
        assertEquals("Rex the Dog: Moving started", text(rows.get(1), R.id.notificationMessage));
        assertEquals(View.GONE, main.findViewById(R.id.alertHudContainer).getVisibility());
    }

    /** Notification 9001 (display_alert 1) on the alert HUD with a pulse; dismiss clears it. */
    @Test
    public void mapAlertShownAndDismissed() {
        MainActivity main = loginToMain();
        View hud = main.findViewById(R.id.alertHudContainer);
        assertEquals(View.VISIBLE, hud.getVisibility());
        assertEquals("Family Car", text(hud, R.id.alertDeviceName));
        assertEquals("Speed limit exceeded", text(hud, R.id.alertMessage));
        assertEquals(1, pulses(main));

        hud.findViewById(R.id.alertDismissButton).performClick();
        // Keeps the live JsonObject from the server's data, so the wait below sees the server set
        // its display_alert to 0.
        JsonObject alert = server.data().getAsJsonArray("notifications").get(0).getAsJsonObject();
        waitFor(() -> alert.get("display_alert").getAsInt() == 0);
        assertEquals(View.GONE, hud.getVisibility());
        assertEquals(0, pulses(main));
        // Dismissing the alert clears the HUD but deletes nothing, so the badge still reads 3.
        assertEquals("3", badge(main));
    }

    /** Untitled markers at device 101's position: the alert pulse. */
    private static int pulses(MainActivity main) {
        int n = 0;
        for (Marker m : main.getMap().getMarkers()) {
            LatLng p = m.getPosition();
            // Exact double comparison against device 101's sample coordinates; the null title
            // separates the pulse from titled markers at that spot.
            if (m.getTitle() == null && p.latitude == 51.5074 && p.longitude == -0.1278) {
                n++;
            }
        }
        return n;
    }
}
