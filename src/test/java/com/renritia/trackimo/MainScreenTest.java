package com.renritia.trackimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import trackingserver.TrackingServer;

/** The main screen's load, the device drawer, location refresh and the Poller's callbacks. */
public class MainScreenTest extends ServerTestBase {

    // The drawer lists the devices, the title is the current device, one marker per located device.
    @Test
    public void loadShowsDevicesTitleAndMarkers() {
        MainActivity main = loginToMain();
        assertEquals(Arrays.asList("Family Car", "Rex the Dog", "Grandpa's Bike"), drawerNames(main));
        assertEquals("Family Car", main.getActionBar().getTitle());
        List<String> titles = new ArrayList<String>();
        for (Marker m : main.getMap().getMarkers()) {
            if (m.getTitle() != null) {
                titles.add(m.getTitle());
            }
        }
        titles.sort(null);
        assertEquals(Arrays.asList("Family Car", "Grandpa's Bike", "Rex the Dog"), titles);
    }

    // A failed load shows Reload / Logout; Reload on a restarted server (old session unknown,
    // code 36) logs in again with the stored credentials and loads.
    @Test
    public void loadFailureDialogReloads() {
        Intent next = logIn();
        int port = server.getPort();
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AlertDialog dialog = SignupAndResetTest.waitForDialog("Your devices could not be loaded.");
        assertEquals("Log out", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Reload", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNull(main.getCurrentDevice());

        server = TrackingServer.start(port, Paths.get("stubs/trackingserver/sample-data.json"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getSignedInUser() != null);
        assertEquals(3, drawerNames(main).size());
        assertEquals("Family Car", main.getActionBar().getTitle());
        assertFalse(main.isFinishing());
    }

    // An empty reply to the user request shows the load-failure dialog instead of crashing.
    @Test
    public void emptyUserReplyShowsLoadFailure() throws Exception {
        Intent next = logIn();
        answer("get_current_user", "");
        Robolectric.buildActivity(MainActivity.class, next).setup();
        SignupAndResetTest.waitForDialog("Your devices could not be loaded.");
    }

    // Picking a device in the opened drawer closes it, titles the screen with it and moves the map there.
    @Test
    public void pickDeviceInDrawer() {
        MainActivity main = loginToMain();
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View drawerView = main.findViewById(R.id.navigation_drawer);
        shadowOf(main).clickMenuItem(android.R.id.home);
        settleDrawer(layout, true, drawerView);
        ListView drawer = (ListView) drawerView;
        drawer.performItemClick(null, 1, 1);
        settleDrawer(layout, false, drawerView);
        assertEquals("Rex the Dog", main.getActionBar().getTitle());
        assertNear(new LatLng(51.5194, -0.1000), main.getMap().getCameraPosition().target);
    }

    // The refresh button says so, shows the current device again, sends a forced get_device and fetches
    // its location, which moves the camera to the new fix.
    @Test
    public void refreshButtonRefreshesCurrentDevice() {
        MainActivity main = loginToMain();
        main.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0)));
        JsonObject location = location("101");
        synchronized (server) {
            location.remove("age");
            location.addProperty("lat", "51.6");
        }
        main.findViewById(R.id.refreshDeviceLocationButton).performClick();
        assertEquals("Updating the device location…", ShadowToast.getTextOfLatestToast());
        assertNear(new LatLng(51.5074, -0.1278), main.getMap().getCameraPosition().target);
        assertEquals("Family Car", ((TextView) main.findViewById(R.id.deviceName)).getText().toString());
        // get_device answers the device with its location's age set again; the location call brings the new fix
        waitFor(() -> {
            synchronized (server) {
                return location.has("age");
            }
        });
        waitFor(() -> Math.abs(main.getMap().getCameraPosition().target.latitude - 51.6) < 1e-6);
    }

    // A stale fix (age > 120 s, device 102) is polled again after 5 s until a fresh one arrives;
    // a fresh fix (device 101) is not polled again.
    @Test
    public void staleFixIsPolledAgain() {
        MainActivity main = loginToMain();
        moveOnServer("101", "51.6000", "-0.2000");
        moveOnServer("102", "51.5300", "-0.1100");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> isNear(new LatLng(51.53, -0.11), marker(main, "Rex the Dog").getPosition()));
        moveOnServer("102", "51.5400", "-0.1200");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        assertNear(new LatLng(51.53, -0.11), marker(main, "Rex the Dog").getPosition());
        assertNear(new LatLng(51.5074, -0.1278), marker(main, "Family Car").getPosition());
    }

    // The Poller's callbacks: dashboard sync adds and removes devices (with markers), keeps local data of
    // devices on both sides and the shared device shared; notifications are replaced; the current device's location
    // moves its marker and the camera.
    @Test
    public void pollerCallbacksSyncDashboardNotificationsAndLocation() throws Exception {
        MainActivity main = loginToMain();
        synchronized (server) {
            JsonObject added = new JsonParser().parse("{\"id\":\"103\",\"name\":\"Kite\",\"icon_id\":\"1\","
                    + "\"user_id\":\"1\",\"status\":\"active\",\"fences\":[],\"emails_for_notification\":[],"
                    + "\"location\":{\"location_id\":\"5004\",\"time\":0,\"lat\":\"51.6\",\"lng\":\"-0.2\","
                    + "\"speed\":\"5\",\"battery\":\"50\",\"type\":\"0\"}}").getAsJsonObject();
            server.data().getAsJsonArray("devices").add(added);
            server.data().getAsJsonArray("devices").remove(device("102"));
            device("101").addProperty("name", "Renamed Car");
        }
        main.getDashboardAsync();
        waitFor(() -> drawerNames(main).equals(Arrays.asList("Family Car", "Grandpa's Bike", "Kite")));
        assertNull(marker(main, "Rex the Dog"));
        assertNear(new LatLng(51.6, -0.2), marker(main, "Kite").getPosition());
        assertTrue(main.getDeviceById("301").isSharedDevice());

        TextView badge = (TextView) main.findViewById(R.id.notificationBadge);
        assertEquals("3", badge.getText().toString());
        main.getNotificationAsync();
        waitFor(() -> "2".equals(badge.getText().toString()));

        moveOnServer("101", "51.5200", "-0.1400");
        main.getDeviceLocationAsync();
        waitFor(() -> isNear(new LatLng(51.52, -0.14), marker(main, "Family Car").getPosition()));
        assertNear(new LatLng(51.52, -0.14), main.getMap().getCameraPosition().target);

        // a device gone from the server that is not the last of the list goes too; a reply without data changes nothing
        synchronized (server) {
            server.data().getAsJsonArray("devices").remove(device("101"));
        }
        main.getDashboardAsync();
        waitFor(() -> drawerNames(main).equals(Arrays.asList("Grandpa's Bike", "Kite")));
        answer("get_dashboard", "{\"model\":{\"data\":null}}");
        main.getDashboardAsync();
        settle();
        assertEquals(Arrays.asList("Grandpa's Bike", "Kite"), drawerNames(main));
    }

    static List<String> drawerNames(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            names.add((String) drawer.getAdapter().getItem(i));
        }
        return names;
    }

    static Marker marker(MainActivity main, String title) {
        for (Marker m : main.getMap().getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    static boolean isNear(LatLng expected, LatLng actual) {
        return Math.abs(expected.latitude - actual.latitude) < 1e-4
                && Math.abs(expected.longitude - actual.longitude) < 1e-4;
    }

    static void assertNear(LatLng expected, LatLng actual) {
        assertTrue(expected + " != " + actual, isNear(expected, actual));
    }

    /** Idles the main looper for a while so answers to any request in flight arrive. */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static void settleDrawer(DrawerLayout layout, boolean open, View drawer) {
        for (int i = 0; i < 100 && layout.isDrawerOpen(drawer) != open; i++) {
            layout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals(open, layout.isDrawerOpen(drawer));
    }

    private JsonObject device(String id) {
        for (JsonElement d : server.data().getAsJsonArray("devices")) {
            if (id.equals(d.getAsJsonObject().get("id").getAsString())) {
                return d.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject location(String id) {
        synchronized (server) {
            return device(id).getAsJsonObject("location");
        }
    }

    /** A fresh fix at lat, lng for the device on the server. */
    private void moveOnServer(String id, String lat, String lng) {
        JsonObject location = location(id);
        synchronized (server) {
            location.addProperty("lat", lat);
            location.addProperty("lng", lng);
            location.addProperty("time", System.currentTimeMillis() / 1000);
        }
    }
}
