package com.renritia.trackimo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renritia.trackimo.models.Device;
import com.renritia.trackimo.models.Notification;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Map alerts: one row per alert (a notification with display_alert 1) in the HUD container, each
 * with a dismiss button, and a pulse marker at every device that has an alert.
 */
public class AlertHud {

    private MainActivity mMainActivity;
    private MapFragment mMapFragment;
    private ViewGroup mContainer;
    /**
     * Device id to its pulse marker; at most one per device.
     */
    private HashMap<String, Marker> mPulseMarkers = new HashMap<String, Marker>();
    /**
     * Ids of the devices in the last list given to updateMapAlerts.
     */
    private HashSet<String> mAlertDeviceIds = new HashSet<String>();

    public AlertHud(MainActivity activity, MapFragment mapFragment, View container) {
        mMainActivity = activity;
        mMapFragment = mapFragment;
        mContainer = (ViewGroup) container;
    }

    /**
     * Rebuilds the rows, hides the container when there are no alerts, and moves or drops the
     * pulses to match.
     */
    public void updateMapAlerts(ArrayList<Notification> alerts) {
        mContainer.removeAllViews();
        mAlertDeviceIds.clear();
        LayoutInflater inflater = mMainActivity.getLayoutInflater();
        for (Notification notif : alerts) {
            final String device_id = notif.getDeviceId();
            mAlertDeviceIds.add(device_id);

            View row = inflater.inflate(R.layout.alert_hud_item, mContainer, false);
            Device device = mMainActivity.getDeviceById(device_id);
            String deviceName = (device != null) ? device.getName() : device_id;
            ((TextView) row.findViewById(R.id.alertDeviceName)).setText(deviceName);
            ((TextView) row.findViewById(R.id.alertMessage)).setText(notif.getMessage());
            row.findViewById(R.id.alertDismissButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the flags of this device's alerts, then redraws the HUD without them.
                    mMainActivity.dismissNotificationsForDevice(device_id);
                    mMainActivity.notificationsDatasetChanged();
                }
            });
            mContainer.addView(row);
        }
        mContainer.setVisibility(alerts.size() > 0 ? View.VISIBLE : View.GONE);

        for (String device_id : new ArrayList<String>(mPulseMarkers.keySet())) {
            if (!mAlertDeviceIds.contains(device_id)) {
                updatePulseCircle(device_id, null);
            }
        }
        for (String device_id : mAlertDeviceIds) {
            updatePulseCircle(device_id, mMapFragment.getLastPosition(device_id));
        }
    }

    /**
     * Replaces the device's pulse with one at position, or only removes it when the device has no
     * alert, no position or there is no map.
     */
    public void updatePulseCircle(String device_id, LatLng position) {
        Marker pulse = mPulseMarkers.remove(device_id);
        if (pulse != null) {
            pulse.remove();
        }
        GoogleMap map = mMapFragment.getMap();
        if (mAlertDeviceIds.contains(device_id) && position != null && map != null) {
            pulse = map.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.history_marker_icon)));
            // Centred on the position, which is the tip of the device marker.
            pulse.setAnchor(0.5f, 0.5f);
            mPulseMarkers.put(device_id, pulse);
        }
    }
}
