/*
 * Checks the main screen's device info window, beep button, map type toggle and address search
 * against the tracking server that ServerTestBase starts. The platform Geocoder is replaced by a
 * Robolectric shadow whose reverse and forward lookups both return the static answer list. A
 * @Before hook empties that list, so each test sets it before the app geocodes. Each test logs in
 * with loginToMain, drives the views, then uses waitFor to let asynchronous replies land on the
 * main looper. Reads and edits of server.data() are done while holding the server's monitor.
 */
package com.renritia.trackimo;

import static com.renritia.trackimo.MainScreenTest.assertNear;
import static com.renritia.trackimo.MainScreenTest.isNear;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device info window, beep, map type toggle and address search. */
@Config(shadows = MapControlsTest.GeocoderAnswer.class)
public class MapControlsTest extends ServerTestBase {

    /** The geocoder of this test: both lookups answer {@link #answer} (the app makes its own Geocoder). */
    @Implements(Geocoder.class)
    public static class GeocoderAnswer {
        /**
         * Static so that every shadow instance, including the one behind the app's own Geocoder,
         * returns what the test last assigned; it outlives a test, hence the reset below, and may
         * be set to null to mimic the platform's no-result reply.
         */
        static List<Address> answer = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return answer;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            return answer;
        }
    }

    @Before
    public void noAddress() {
        // Without this reset, an answer assigned by an earlier test would leak into the reverse
        // geocoding of the next login.
        GeocoderAnswer.answer = new ArrayList<Address>();
    }

    // The current device's info window: name, reverse-geocoded address, track time, km/h, battery, no GSM
    // note; the GSM device 102 shows the note.
    @Test
    public void infoWindowShowsDeviceData() {
        // Assigned before login because the reverse lookup runs while the screen loads; the
        // expected text joins both address lines and the country name set by address().
        GeocoderAnswer.answer = Arrays.asList(address(51.5034, -0.1276, "10 Downing Street", "London"));
        MainActivity main = loginToMain();
        // The address arrives after the screen has loaded, so loginToMain's wait does not cover
        // it; text() returning null for a missing view keeps this condition false instead of
        // throwing.
        waitFor(() -> "10 Downing Street, London, United Kingdom".equals(text(main, R.id.addressInformation)));
        long time;
        synchronized (server) {
            // The first device in the sample data, the one shown after login; its location time is
            // in seconds, so it is multiplied by 1000 for Date below.
            time = server.data().getAsJsonArray("devices").get(0).getAsJsonObject()
                    .getAsJsonObject("location").get("time").getAsLong();
        }
        assertEquals("Family Car", text(main, R.id.deviceName));
        // Formatted with the default-locale formatter so the expectation matches whatever locale
        // the test JVM runs in.
        assertEquals("Track time: " + DateFormat.getDateTimeInstance().format(new Date(time * 1000)),
                text(main, R.id.trackTime));
        assertEquals("Speed: 42 km/h", text(main, R.id.trackSpeed));
        assertEquals("Battery: 87%", text(main, R.id.trackBattery));
        assertEquals(View.GONE, main.findViewById(R.id.gsmMessageWrapper).getVisibility());

        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // Position 1 in the navigation drawer is the second device, Rex the Dog, the GSM device
        // whose note is expected to show.
        drawer.performItemClick(null, 1, 1);
        assertEquals("Rex the Dog", text(main, R.id.deviceName));
        assertEquals("Battery: 35%", text(main, R.id.trackBattery));
        assertEquals(View.VISIBLE, main.findViewById(R.id.gsmMessageWrapper).getVisibility());
    }

    // A user whose preference is mph sees the speed converted to mph.
    @Test
    public void infoWindowSpeedInMph() {
        synchronized (server) {
            // Edited before login, so the account preferences that the app loads already carry
            // mph.
            JsonObject prefs = server.data().getAsJsonArray("accounts").get(0).getAsJsonObject()
                    .getAsJsonObject("preferences");
            prefs.addProperty("speed_unit", "mph");
        }
        MainActivity main = loginToMain();
        // The same 42 km/h shown in the km/h test is about 26.1 mph, so 26 is expected.
        assertEquals("Speed: 26 mph", text(main, R.id.trackSpeed));
    }

    // Beep is recorded on the server for the current device without a toast; a failure shows one.
    @Test
    public void beepButton() {
        MainActivity main = loginToMain();
        // Baseline count, so only a toast caused by this click would change it.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.sendBeepButton).performClick();
        waitFor(() -> {
            synchronized (server) {
                return server.data().getAsJsonArray("beeps").size() == 1;
            }
        });
        // Lets the app handle the server's reply before the toast count is compared; without it, a
        // late toast could be missed.
        MainScreenTest.settle();
        synchronized (server) {
            assertEquals("101", server.data().getAsJsonArray("beeps").get(0).getAsJsonObject()
                    .get("device_id").getAsString());
        }
        assertEquals(toasts, ShadowToast.shownToastCount());

        // With the server stopped, the next beep request fails and the generic error toast is
        // expected.
        server.stop();
        main.findViewById(R.id.sendBeepButton).performClick();
        waitFor(() -> "An unknown error occurred.".equals(ShadowToast.getTextOfLatestToast()));
    }

    // The map type button toggles normal <-> satellite and swaps the logo between the theme's drawables.
    @Test
    public void mapTypeToggle() {
        MainActivity main = loginToMain();
        ImageView logo = (ImageView) main.findViewById(R.id.trackimoLogo);
        View button = main.findViewById(R.id.changeMapTypeButton);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, main.getMap().getMapType());
        button.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, main.getMap().getMapType());
        // getCreatedFromResId tells which drawable resource the logo was loaded from.
        assertEquals(R.drawable.map_logo_stroke_inverse, shadowOf(logo.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, main.getMap().getMapType());
        assertEquals(R.drawable.map_logo_stroke, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    // IME search geocodes the text and moves the camera there; no match (an empty list or null, as the
    // platform's geocoder gives) leaves the camera where it is.
    @Test
    public void addressSearchMovesCamera() {
        MainActivity main = loginToMain();
        EditText field = (EditText) main.findViewById(R.id.searchAddressField);
        GeocoderAnswer.answer = Arrays.asList(address(51.5081, -0.0759, "Tower Hill", "London"));
        field.setText("Tower of London");
        // Simulates the keyboard's search key on the field.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Compared with a tolerance through isNear, since the camera target is polled until it
        // reaches the searched point.
        waitFor(() -> isNear(new LatLng(51.5081, -0.0759), main.getMap().getCameraPosition().target));

        GeocoderAnswer.answer = new ArrayList<Address>();
        field.setText("Nowhere at all");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With no camera move to wait for, the test waits until the latest dialog is no longer
        // showing before checking that the target is unchanged.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNear(new LatLng(51.5081, -0.0759), main.getMap().getCameraPosition().target);

        // The field still holds "Nowhere at all"; only the geocoder's reply changes, to null.
        GeocoderAnswer.answer = null;
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNear(new LatLng(51.5081, -0.0759), main.getMap().getCameraPosition().target);
    }

    private static Address address(double lat, double lng, String street, String city) {
        // The locale only matters to how Address stores its fields; the values below set
        // everything the expectations read.
        Address a = new Address(Locale.UK);
        a.setLatitude(lat);
        a.setLongitude(lng);
        a.setAddressLine(0, street);
        a.setAddressLine(1, city);
        a.setLocality(city);
        a.setCountryName("United Kingdom");
        return a;
    }

    private static String text(MainActivity main, int id) {
        TextView view = (TextView) main.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
