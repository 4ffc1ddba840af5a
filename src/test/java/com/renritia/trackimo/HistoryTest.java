package com.renritia.trackimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends ServerTestBase {

    /** Opens the history dialog from the action bar and picks a spinner entry. */
    private AlertDialog openHistory(MainActivity main, int option) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_history));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag(MainActivity.HISTORY_DIALOG_FRAGMENT_TAG)).getDialog();
        ((Spinner) dialog.findViewById(R.id.historyOptionsSpinner)).setSelection(option);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Seconds between the HUD's From and To dates. */
    private static long hudSpan(MainActivity main) throws Exception {
        String[] lines = ((TextView) main.findViewById(R.id.hudText)).getText().toString().split("\n");
        assertEquals("From:", lines[0]);
        assertEquals("To:", lines[3]);
        DateFormat format = DateFormat.getDateTimeInstance();
        return (format.parse(lines[4].trim()).getTime() - format.parse(lines[1].trim()).getTime()) / 1000;
    }

    private static String dialogMessage() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == null ? null : String.valueOf(shadowOf(latest).getMessage());
    }

    // Last hour / day / week fetch the device's points; markers, the line and the HUD show them; close clears.
    @Test
    public void historyOptionsDrawTrailAndHudCloseClearsIt() throws Exception {
        MainActivity main = loginToMain();
        GoogleMap map = main.getMap();
        int deviceMarkers = map.getMarkers().size();
        View hud = main.findViewById(R.id.hudContainer);
        assertEquals(View.GONE, hud.getVisibility());
        // option, points of device 101 in that range, span in seconds
        long[][] cases = {{1, 3, 3600}, {2, 3, 86400}, {3, 4, 604800}};
        for (long[] c : cases) {
            final AlertDialog dialog = openHistory(main, (int) c[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> !dialog.isShowing());
            assertEquals(View.VISIBLE, hud.getVisibility());
            assertEquals("Family Car history", ((TextView) main.findViewById(R.id.hudTitle)).getText().toString());
            assertEquals(c[2], hudSpan(main), 1);
            assertEquals(deviceMarkers + c[1], map.getMarkers().size());
            assertEquals(1, map.getPolylines().size());
            assertEquals((int) c[1], map.getPolylines().get(0).getPoints().size());
        }
        // the line joins the points in the server's order
        assertEquals(Arrays.asList(new LatLng(51.5010, -0.1420), new LatLng(51.5033, -0.1195),
                new LatLng(51.5055, -0.0754), new LatLng(51.4769, -0.0005)), map.getPolylines().get(0).getPoints());

        main.findViewById(R.id.hudCloseButton).performClick();
        assertEquals(View.GONE, hud.getVisibility());
        assertEquals(deviceMarkers, map.getMarkers().size());
        assertEquals(0, map.getPolylines().size());
    }

    // A search answered after the screen was recreated (rotated) is dropped by the old dialog.
    @Test
    public void searchAnsweredAfterRotation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, logIn()).setup();
        waitForLoad(controller.get());
        AlertDialog dialog = openHistory(controller.get(), 1);
        synchronized (server) { // the stand-in answers once the screen is recreated
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            controller.recreate();
        }
        MainActivity main = controller.get();
        waitForLoad(main);
        MainScreenTest.settle();
        assertEquals(0, main.getMap().getPolylines().size());
    }

    // No option or a custom range whose start is not before its end -> invalid range dialog;
    // the picker stops at today; a range without points -> no-results dialog (search stays open); a valid range draws.
    @Test
    public void customRangeRules() throws Exception {
        MainActivity main = loginToMain();
        AlertDialog dialog = openHistory(main, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid time range. The start must be before the end.", dialogMessage());

        dialog = openHistory(main, 4);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dateRangeWrapper).getVisibility());
        EditText from = (EditText) dialog.findViewById(R.id.fromDateField);
        EditText to = (EditText) dialog.findViewById(R.id.toDateField);
        DatePicker picker = (DatePicker) dialog.findViewById(R.id.historyDatePicker);
        String today = DateFormat.getDateInstance().format(new Date());
        assertEquals(today, from.getText().toString());
        assertEquals(today, to.getText().toString());
        // both today (equal) -> invalid
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid time range. The start must be before the end.", dialogMessage());

        // a future end date is held at today
        to.requestFocus();
        pick(picker, 2);
        assertEquals(today, to.getText().toString());
        assertEquals(today, from.getText().toString());
        // start after end -> invalid
        pick(picker, -1);
        from.requestFocus();
        pick(picker, 0);
        ShadowAlertDialog.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid time range. The start must be before the end.", dialogMessage());

        // 10 to 9 days ago: no points
        pick(picker, -10);
        to.requestFocus();
        pick(picker, -9);
        ShadowAlertDialog.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "No history for this time range.".equals(dialogMessage()));
        assertTrue(dialog.isShowing());

        // 3 days ago to today: all four points of device 101
        pick(picker, 0);
        from.requestFocus();
        pick(picker, -3);
        final AlertDialog search = dialog;
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !search.isShowing());
        assertEquals(1, main.getMap().getPolylines().size());
        assertEquals(4, main.getMap().getPolylines().get(0).getPoints().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.hudContainer).getVisibility());
    }

    /** Sets the date picker to today plus the given days, as spinning it would. */
    private static void pick(DatePicker picker, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
    }
}
