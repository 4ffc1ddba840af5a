/*
 * Shows each device of the hosting MainActivity as a marker on a Google map, fetches device status
 * and locations through the REST client, and adds address search, history tracks and a HUD on top.
 * Set-up starts in onCreateView through initMarkers, which either runs at once when the dashboard
 * is loaded or registers for DASHBOARD_LOADED and runs again from onCallbackEvent. Every fetched
 * location goes through updateDevicePosition, which stores it on MainActivity and rebuilds the
 * marker. A fetch asking for the latest location retries every 5 seconds, and only inside a
 * 60-second window that starts at mInitTimestamp. Info windows are built on demand by finding the
 * tapped marker in mMarkers or mHistoryMarkers, and AsyncTasks fill in geocoded addresses.
 */
package com.renritia.trackimo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renritia.trackimo.enums.GetDeviceStatus;
import com.renritia.trackimo.interfaces.CallbackListener;
import com.renritia.trackimo.models.Device;
import com.renritia.trackimo.models.HistoryMarker;
import com.renritia.trackimo.models.Notification;
import com.renritia.trackimo.rest.APIGeneralRequest;
import com.renritia.trackimo.rest.APIResponse;
import com.renritia.trackimo.rest.RestAPIInterface;
import com.renritia.trackimo.rest.RestClient;
import com.renritia.trackimo.tools.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The cast in onAttach requires the host to be a MainActivity; implementing CallbackListener lets
 * the fragment wait for the dashboard before it builds markers.
 */
public class MapFragment extends Fragment implements CallbackListener {

    public static final String TAG = "MapFragment";
    /**
     * Seconds between scheduled location retries; scheduleLocationUpdate multiplies by 1000, so
     * the delay is 5000 ms.
     */
    public static final long CONTINUOUS_LOCATION_UPDATE_TIMEOUT = 5;
    /**
     * Compared with Location.getAge(); a newer location older than this schedules another fetch
     * when the latest location was requested.
     */
    public static final long STALE_LOCATION_THRESHOLD = 120;
    public static final int DEFAULT_MAP_ZOOM_LEVEL = 15;
    /**
     * Length, in seconds after mInitTimestamp, of the window in which scheduled retries keep
     * fetching; 60 becomes 60000 ms in scheduleLocationUpdate.
     */
    public static final long  CONTINUOUS_UPDATES_THRESHOLD = 60;
    private GoogleMap mMap = null;
    private MainActivity mMainActivity = null;
    private View mHud = null;
    private AlertHud mAlertHud = null;
    private ImageView mTrackimoLogo = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Start of the current continuous-update window in epoch milliseconds. It stays 0 until
     * resetInitTimestamp runs, and with 0 the delta in scheduleLocationUpdate is far above 60000,
     * so no retry fetches.
     */
    private long mInitTimestamp = 0;
    /**
     * Per-device get_device request state keyed by device id; sendGetDeviceRequest reads it to
     * drop duplicate non-forced requests, and its Retrofit callbacks record the outcome.
     */
    private HashMap<String, GetDeviceStatus> mGetDeviceRequests = new HashMap<String, GetDeviceStatus>();
    /**
     * Current live marker for each device id. updateMarker replaces the entry on every redraw, and
     * findMarkerDeviceId searches it to route info-window requests.
     */
    private HashMap<String, Marker> mMarkers = new HashMap<String, Marker>();
    /**
     * History point markers from drawHistory, keyed by their model so the info window and address
     * task can get from a map marker back to its data.
     */
    private HashMap<HistoryMarker, Marker> mHistoryMarkers = new HashMap<HistoryMarker, Marker>();
    /**
     * Track line through the history points; clearHistoryMarkers removes it and sets it to null
     * together with the markers.
     */
    private Polyline mHistoryPolyline = null;
    private View mView = null;
    /**
     * True only between drawHistory showing a track and clearHistoryMarkers removing it.
     */
    private boolean isDisplayingHistory = false;

    /**
     * Keeps the host for later calls; the cast throws ClassCastException if the host is not a
     * MainActivity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.map_fragment, container, false);
        mHud = mView.findViewById(R.id.hudContainer);
        mTrackimoLogo = (ImageView) mView.findViewById(R.id.trackimoLogo);
        View alertHud = mView.findViewById(R.id.alertHudContainer);
        // The alert HUD works on its own container view; onDestroyView nulls it, so later marker
        // updates and alert calls skip it.
        mAlertHud = new AlertHud(this.mMainActivity, this, alertHud);
        // The HUD starts hidden; drawHistory shows it once a track is drawn.
        displayHud(false);
        bindUIControls(mView);
        // The map comes from a nested map fragment with id map. The field outlives view
        // recreation, so the lookup only happens while it is still null.
        if (mMap == null) {
            mMap = ((com.google.android.gms.maps.MapFragment) getFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
        }
        // getMap can return null when the map is not available yet; then no adapter is set, no
        // markers are drawn and no dashboard listener is registered.
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);
            // Chooses per marker: a live device marker gets the device window, a history point
            // gets the history window, and a marker found in neither map gets null, which means
            // default contents.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null; // Use default InfoWindow frame
                }

                @Override
                public View getInfoContents(Marker marker) {
                    String device_id = findMarkerDeviceId(marker);
                    if(device_id != null) {
                        if (isAdded() ) {
                            // Inflate MarkerInfoWindow if the fragment has been attached
                            return getDeviceInfoView(device_id, marker);
                        }
                    }
                    else {
                        HistoryMarker historyMarker = findHistoryMarker(marker);
                        if(historyMarker != null) {
                            return getMarkerInfoView(historyMarker, marker);
                        }
                    }
                    return null;
                }
            });
            // Runs only with a map, because updateMarker and animateToDevice draw on it.
            initMarkers();
        }
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the HUD reference makes markerLocationUpdated and updateMapAlerts skip it for
        // callbacks that come back after the view is gone.
        this.mAlertHud = null;
        super.onDestroyView();
    }

    /**
     * Wires the address search field and the refresh, beep and map-type buttons; each listener
     * calls back into this fragment or its activity.
     */
    private void bindUIControls(View view) {
        EditText searchAddressField = (EditText) view
                .findViewById(R.id.searchAddressField);
        searchAddressField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId,
                                                  KeyEvent event) {
                        // Only the search IME action starts a geocode. Returning false leaves the
                        // action unconsumed, so the system's default handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            String addressToSearch = view.getText().toString();
                            searchForAddress(addressToSearch);
                        }
                        return false;
                    }
                });


        ImageButton refreshDeviceLocationButton = (ImageButton) view
                .findViewById(R.id.refreshDeviceLocationButton);
        refreshDeviceLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(mMainActivity,
                        getString(R.string.updating_device_location),
                        Toast.LENGTH_SHORT).show();
                // Forcing skips the REQUEST_SENT and REQUEST_SUCCESS check, so a manual refresh
                // always sends a new get_device call.
                boolean force_request = true;
                refreshCurrentDeviceLocation(force_request);
            }
        });

        ImageButton sendBeepButton = (ImageButton) view
                .findViewById(R.id.sendBeepButton);
        sendBeepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded so a tap while the activity is finishing does not reach it.
                if (mMainActivity != null && !mMainActivity.isFinishing()) {
                    mMainActivity.sendBeep();
                }
            }
        });

        ImageButton changeMapTypeButton = (ImageButton) view
                .findViewById(R.id.changeMapTypeButton);
        changeMapTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMapType();
            }
        });
    }

    /**
     * Starts a new 60-second window in which scheduleLocationUpdate keeps polling.
     */
    private void resetInitTimestamp() {
        Date d = new Date();
        this.mInitTimestamp = d.getTime();
    }

    /**
     * When the dashboard is loaded, each device gets a NO_REQUEST entry, a forced get_device
     * request, a latest-location fetch and a marker drawn from its cached location. The camera
     * then moves to the current device and MainActivity is told the map has loaded. Otherwise the
     * fragment registers for DASHBOARD_LOADED and onCallbackEvent calls this again.
     */
    private void initMarkers() {
        if (this.mMainActivity.isDashboardLoaded()) {
            List<Device> devices = this.mMainActivity.getDevices();
            if (devices != null && devices.size() > 0) {
                for (Device device : devices) {
                    // The forced request below replaces this entry with REQUEST_SENT straight
                    // away.
                    this.mGetDeviceRequests.put(device.getId(),
                            GetDeviceStatus.NO_REQUEST);
                    sendGetDeviceRequest(device.getId(), true);
                    getDeviceLocationAsync(device.getId(), true);
                    // Draws from the location the Device already holds; the fetch above redraws
                    // the marker when its answer arrives.
                    this.updateMarker(device);
                }
            }
            // Runs even with no devices; animateToDevice(int) does nothing when getDeviceByIndex
            // returns null.
            animateToDevice(this.mMainActivity.getCurrentDeviceIndex());
            this.mMainActivity.mapDidLoad();
        } else {
            this.mMainActivity.registerCallbackListener(this);
        }
    }

    /**
     * Restarts the update window, then forces a get_device request and a latest-location fetch for
     * each device, so each one can keep polling for up to 60 s.
     */
    public void refreshAllDevicesLocations() {
        resetInitTimestamp();
        if (mMainActivity != null) {
            List<Device> devices = this.mMainActivity.getDevices();
            if (devices != null && !devices.isEmpty()) {
                for (Device device : devices) {
                    sendGetDeviceRequest(device.getId(), true);
                    getDeviceLocationAsync(device.getId(), true);
                }
            }
        }
    }

    /**
     * Rebuilds a device marker instead of moving it: it removes the old marker, adds a new one
     * with an icon chosen by resource name, and moves the alert HUD pulse to the new position.
     * Returns early for a null device, a missing or finishing activity, or a device with no
     * location.
     */
    public void updateMarker(Device device) {
        if (device == null) {
            return;
        }

        MainActivity mainActivity = (MainActivity) this.getActivity();
        if (mainActivity == null || mainActivity.isFinishing()) {
            return;
        }

        if (device.getLocation() == null) {
            Log.d(TAG, "Location data is not available for this device ("
                    + device.getId() + ")");
            return;
        }

        // Removing the old marker before adding the new one keeps at most one marker per device on
        // the map.
        if (mMarkers.containsKey(device.getId())) {
            Marker marker = mMarkers.get(device.getId());
            if (marker != null) {
                // If the marker exists, remove it and add a new marker
                marker.remove();
            }
        }
        // The name is the prefix from Utils, then marker_icon_, then the device icon id, with gsm_
        // in front for GSM fixes; icon id 3 with a GSM fix gives gsm_ + prefix + marker_icon_3.
        String iconName = Utils.getMarkerIconPrefix(this.getActivity());
        iconName +=  "marker_icon_"+ device.getIconId();
        if (device.isGsmLocation()) {
            iconName = "gsm_" + iconName;
        }
        // getIdentifier returns 0 when no drawable has that name, so every prefix, icon id and
        // gsm_ combination must exist as a drawable in the package.
        int iconResId = this.getResources().getIdentifier(iconName, "drawable", mMainActivity
                .getPackageName());

        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(iconResId);

        if (mMap != null) {
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(device.getPosition()).icon(icon)
                    .title(device.getName()));
            // A GSM fix is anchored at the icon centre; any other fix is anchored at the middle of
            // the icon's bottom edge.
            if (device.isGsmLocation()) {
                marker.setAnchor(0.5f, 0.5f);
            } else {
                marker.setAnchor(0.5f, 1f);
            }
            // Moves the alert HUD's pulse circle to the new marker before the marker is stored.
            markerLocationUpdated(device.getId(), marker.getPosition());
            mMarkers.put(device.getId(), marker);
        }
    }

    /**
     * Hiding and then showing makes the map call getInfoContents again, so an open window shows
     * the current device data.
     */
    public void reloadMarkerInfoWindow(String device_id) {
        Marker marker = mMarkers.get(device_id);
        if(marker != null) {
            marker.hideInfoWindow();
            marker.showInfoWindow();
        }
    }

    /**
     * Removes the marker from the map and drops its entry; an id with no entry changes nothing.
     */
    public void removeMarkerFromMap(String device_id) {
        Iterator<Map.Entry<String, Marker>> it = mMarkers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Marker> pair = it.next();
            if (pair.getKey().equals(device_id)) {
                pair.getValue().remove();
                it.remove();
                break;
            }
        }
    }

    private void markerLocationUpdated(String device_id, LatLng position) {
        // No alert HUD once the view is destroyed.
        if (this.mAlertHud != null) {
            this.mAlertHud.updatePulseCircle(device_id, position);
        }
    }

    /**
     * Builds the info contents for a live device marker from the Device that MainActivity holds.
     * Returns null, which gives the default contents, when the id matches no device.
     */
    @SuppressLint("InflateParams")
    private View getDeviceInfoView(String device_id, Marker marker) {
        Device device = this.mMainActivity.getDeviceById(device_id);
        View view = null;
        if (device != null) {
            view = this.mMainActivity.getLayoutInflater().inflate(
                    R.layout.marker_info_window, null);
            TextView deviceName = (TextView) view.findViewById(R.id.deviceName);
            TextView addressInfo = (TextView) view
                    .findViewById(R.id.addressInformation);
            TextView trackTime = (TextView) view.findViewById(R.id.trackTime);
            TextView trackSpeed = (TextView) view.findViewById(R.id.trackSpeed);
            TextView trackBattery = (TextView) view
                    .findViewById(R.id.trackBattery);
            View gsmMessage = view.findViewById(R.id.gsmMessageWrapper);

            deviceName.setText(device.getName());
            // When the build check in Utils is true, the device name uses a bold font loaded from
            // the app's assets.
            if (Utils.isTurkcellBuild()) {
                Typeface turkcellFontBold = Typeface.createFromAsset(
                        getActivity().getAssets(),
                        "fonts/Turkcell-Satura-Bold.ttf");
                deviceName.setTypeface(turkcellFontBold);
            }

            // A cached address is shown directly. Otherwise, if the device still needs geocoding,
            // a background lookup starts and the address row stays hidden until GetAddressTask
            // stores the text and reopens the window. When neither holds, the row keeps its layout
            // text.
            String formattedAddr = device.getLocation().getFormattedAddress();
            if (formattedAddr != null) {
                addressInfo.setText(formattedAddr);
            } else if (device != null && device.getRequiresGeocode()) {
                Log.d(TAG,
                        String.format("Device: %s requiresGeocode = %s",
                                device.getId(),
                                device.getRequiresGeocode().toString()));
                new GetAddressTask(this.mMainActivity, device)
                        .execute(new Location[]{device.getAndroidLocation()});
                addressInfo.setVisibility(View.GONE);
            }

            String time = device.getTrackDate(this.mMainActivity);
            String timeStr = this.getString(R.string.track_time) + ": " + time;
            trackTime.setText(timeStr);

            String speed = device.getLocation().getSpeed();
            // Utils formats the raw speed string in miles or in the other unit, depending on the
            // activity's isMph setting.
            String speedFrmt = Utils.getFormattedSpeed(this.mMainActivity,
                    speed, mMainActivity.isMph());
            String speedStr = this.getString(R.string.speed) + ": " + speedFrmt;
            trackSpeed.setText(speedStr);

            String battery = device.getLocation().getBattery();
            String batteryFrmt = getString(R.string.n_a);
            // A null battery shows the n_a string; any other value gets a percent sign, so 87
            // shows as 87%.
            if (battery != null) {
                batteryFrmt = "" + battery + "%";
            }
            String batteryStr = this.getString(R.string.battery) + ": "
                    + batteryFrmt;
            trackBattery.setText(batteryStr);

            // The GSM message row appears only for GSM-based fixes.
            if (device.isGsmLocation()) {
                gsmMessage.setVisibility(View.VISIBLE);
            } else {
                gsmMessage.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Fills the same layout as the live window from the history point itself and takes only the
     * name from the device. Returns null when the point has no device id or the device is unknown.
     */
    @SuppressLint("InflateParams")
    private View getMarkerInfoView(HistoryMarker historyMarker, Marker marker) {
        String device_id = historyMarker.getDevice_id();
        if(device_id != null) {
            Device device = this.mMainActivity.getDeviceById(device_id);
            if (device != null) {
                View view = this.mMainActivity.getLayoutInflater().inflate(
                        R.layout.marker_info_window, null);
                TextView deviceName = (TextView) view.findViewById(R.id.deviceName);
                TextView addressInfo = (TextView) view
                        .findViewById(R.id.addressInformation);
                TextView trackTime = (TextView) view.findViewById(R.id.trackTime);
                TextView trackSpeed = (TextView) view.findViewById(R.id.trackSpeed);
                TextView trackBattery = (TextView) view
                        .findViewById(R.id.trackBattery);
                View gsmMessage = view.findViewById(R.id.gsmMessageWrapper);

                deviceName.setText(device.getName());

                // An address already saved on the point is reused. Otherwise GetHistoryAddressTask
                // looks it up and reopens this marker's window, which then takes this branch.
                String formattedAddr = historyMarker.getAddress();
                if (formattedAddr != null) {
                    addressInfo.setText(formattedAddr);
                } else {
                    new GetHistoryAddressTask(this.mMainActivity, marker)
                            .execute(new Location[]{historyMarker.getAndroidLocation()});
                    addressInfo.setVisibility(View.GONE);
                }

                // The time comes from the history point's own timestamp, not from the device's
                // latest track date.
                String time = Utils.getFormattedDate(historyMarker.getTime());
                String timeStr = this.getString(R.string.track_time) + ": " + time;
                trackTime.setText(timeStr);

                String speed = historyMarker.getSpeed();
                String speedFrmt = Utils.getFormattedSpeed(this.mMainActivity,
                        speed, mMainActivity.isMph());
                String speedStr = this.getString(R.string.speed) + ": " + speedFrmt;
                trackSpeed.setText(speedStr);

                String battery = historyMarker.getBattery();
                String batteryFrmt = getString(R.string.n_a);
                if(battery != null) {
                    batteryFrmt = "" + battery + "%";
                }
                String batteryStr = this.getString(R.string.battery) + ": " + batteryFrmt;
                trackBattery.setText(batteryStr);

                // History points never show the GSM row.
                gsmMessage.setVisibility(View.GONE);

                return view;
            }
        }
        return null;
    }

    /**
     * Compares marker ids across every entry and returns the matching device id. Null tells the
     * info-window adapter that the marker is not a live device marker.
     */
    private String findMarkerDeviceId(Marker marker) {
        String device_id = null;
        Iterator<Map.Entry<String, Marker>> it = mMarkers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Marker> pair = it.next();
            if (pair.getValue().getId().equals(marker.getId())) {
                device_id = pair.getKey();
            }
        }
        return device_id;
    }
    /**
     * Linear search by Marker equality; null means the marker is not a history point.
     */
    private HistoryMarker findHistoryMarker(Marker marker) {
        for (Map.Entry<HistoryMarker, Marker> entry : mHistoryMarkers.entrySet()) {
            if (entry.getValue().equals(marker)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Looks the index up through MainActivity and skips the move when no device is found there.
     */
    public void animateToDevice(int deviceIndex) {
        Device device = this.mMainActivity.getDeviceByIndex(deviceIndex);
        if (device != null) {
            this.animateToDevice(device);
        }
    }

    public void animateToDevice(Device device) {
        this.animateToDevice(device, true);
    }

    /**
     * Shows the marker's info window when asked, then zooms the camera to level 15 on the device
     * position. Does nothing when the device has no location or has no stored marker.
     */
    public void animateToDevice(Device device, Boolean refreshDeviceInfo) {
        if (device.getLocation() == null) {
            Log.d(TAG, "Location data is not available for this device ("
                    + device.getId() + ")");
            return;
        }

        Marker marker = mMarkers.get(device.getId());
        if (marker != null) {
            if (refreshDeviceInfo) {
                Log.d(TAG, "Refreshing device info window");
                marker.showInfoWindow();
            }
            CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(
                    device.getPosition(), DEFAULT_MAP_ZOOM_LEVEL);
            mMap.animateCamera(zoom);
        }
    }

    /**
     * Pans without changing the zoom; address search results end up here.
     */
    public void animateToLocation(LatLng location) {
        CameraUpdate zoom = CameraUpdateFactory.newLatLng(location);
        mMap.animateCamera(zoom);
    }

    public GoogleMap getMap() {
        return this.mMap;
    }

    /**
     * Position of the device's current marker, or null when no marker is stored for that id.
     */
    public LatLng getLastPosition(String device_id) {
        Marker marker = mMarkers.get(device_id);
        if (marker != null) {
            return marker.getPosition();
        }
        return null;
    }

    /**
     * Non-forced variant: skipped while a request is pending or after one has succeeded.
     */
    private void sendGetDeviceRequest(String device_id) {
        Boolean force_request = false;
        sendGetDeviceRequest(device_id, force_request);
    }

    /**
     * Records REQUEST_SENT before the call so that repeated non-forced calls are dropped, then
     * stores REQUEST_SUCCESS or REQUEST_FAILED from the callback. A failed status lets the next
     * non-forced call through. Only the status is kept; the returned Device is not used here.
     */
    private void sendGetDeviceRequest(String device_id, Boolean force_request) {
        boolean abortRequest = false;

        // Skip if a request was already sent or has succeeded
        if (!force_request) {
            GetDeviceStatus status = this.mGetDeviceRequests.get(device_id);
            if (status != null
                    && (status == GetDeviceStatus.REQUEST_SENT || status == GetDeviceStatus.REQUEST_SUCCESS)) {
                abortRequest = true;
            }
        }

        if (abortRequest) {
            Log.d(TAG, "Aborting get_device request");
            return;
        }

        Log.d(TAG, "Sending get_device request");

        RestAPIInterface client = RestClient.getService(mMainActivity);
        APIGeneralRequest request = new APIGeneralRequest();
        request.setDevice_id(device_id);
        this.mGetDeviceRequests.put(device_id, GetDeviceStatus.REQUEST_SENT);
        client.getDevice(request, new Callback<APIResponse<Device>>() {
            @Override
            public void success(APIResponse<Device> api, Response response) {
                // An HTTP success that carries the API error flag counts as a failure, so a later
                // non-forced call may try again.
                GetDeviceStatus resultStatus = api.isError() ? GetDeviceStatus.REQUEST_FAILED
                        : GetDeviceStatus.REQUEST_SUCCESS;
                mGetDeviceRequests.put(device_id, resultStatus);
            }

            @Override
            public void failure(RetrofitError error) {
                mGetDeviceRequests.put(device_id, GetDeviceStatus.REQUEST_FAILED);
            }
        });
    }

    /**
     * Non-forced, so a device whose get_device request is pending or has succeeded gets no new
     * request.
     */
    public void wakeDeviceUp(Device device) {
        this.sendGetDeviceRequest(device.getId());
    }

    /**
     * Geocoding runs in GetAddressLocation off the main thread while a progress dialog blocks the
     * screen.
     */
    private void searchForAddress(String address) {
        Log.d(TAG, "Searching for address: " + address);
        String[] params = {address};
        new GetAddressLocation(this).execute(params);
    }

    private void refreshCurrentDeviceLocation() {
        boolean force_request = false;
        refreshCurrentDeviceLocation(force_request);
    }

    /**
     * Sends get_device with the given force flag, starts a latest-location fetch, and moves the
     * camera at once to the cached position; the fetch redraws the marker later.
     */
    private void refreshCurrentDeviceLocation(boolean force_request) {
        Device device = this.mMainActivity.getCurrentDevice();
        if (device != null) {
            sendGetDeviceRequest(device.getId(), force_request);
            getDeviceLocationAsync(device.getId(), true);
            this.animateToDevice(device);
        }
    }

    /**
     * Switches between normal and satellite; any type other than normal counts as not normal and
     * switches back to normal. The logo drawable comes from a theme attribute, with the inverse
     * variant used over satellite.
     */
    private void toggleMapType() {
        TypedValue typedValue = new TypedValue();
        if(mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
        {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            this.getActivity().getTheme().resolveAttribute(R.attr.map_logo_stroke_inverse, typedValue, true);
        } else {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.getActivity().getTheme().resolveAttribute(R.attr.map_logo_stroke, typedValue, true);
        }

        // resolveAttribute fills resourceId with the drawable the theme names; getDrawable throws
        // when that id is 0, so the theme must define both attributes.
        Drawable drawable = getResources().getDrawable(typedValue.resourceId);
        if (drawable != null) {
            mTrackimoLogo.setImageDrawable(drawable);
        }
    }

    /**
     * Single fetch with no retry loop.
     */
    public void getDeviceLocationAsync(String device_id) {
        this.getDeviceLocationAsync(device_id, false);
    }

    /**
     * Fetches the device's last location. With data, updateDevicePosition stores it and redraws
     * the marker, and the camera follows only when this is the current device. With
     * getLatestLocation true, an API error, a null response, an empty model, a network failure or
     * a location older than STALE_LOCATION_THRESHOLD schedules another try in 5 s; with false,
     * nothing is retried.
     */
    public void getDeviceLocationAsync(final String device_id,
                                       final boolean getLatestLocation) {
        if(this.mMainActivity == null) {
            return;
        }
        RestAPIInterface client = RestClient.getService(mMainActivity);
        APIGeneralRequest request = new APIGeneralRequest();
        request.setDevice_id(device_id);
        client.getDeviceLocation(request,
                new Callback<APIResponse<com.renritia.trackimo.models.Location>>() {

                    @Override
                    public void success(
                            APIResponse<com.renritia.trackimo.models.Location> api,
                            Response response) {
                        boolean shouldScheduleLocationUpdate = false;
                        if (mMainActivity != null) {
                            if (api == null || api.isError()) {
                                if (getLatestLocation) {
                                    shouldScheduleLocationUpdate = true;
                                } else {
                                    shouldScheduleLocationUpdate = false;
                                }
                            } else if (api.getModel() != null) {
                                com.renritia.trackimo.models.Location newLocation = api.getModel().getData();
                                // A stale fix is still drawn; the retry only asks again for a
                                // newer one. Age 150 with getLatestLocation true draws the fix and
                                // schedules a fetch, while age 30 draws it and stops.
                                if (newLocation.getAge() > STALE_LOCATION_THRESHOLD
                                        && getLatestLocation) {
                                    shouldScheduleLocationUpdate = true;
                                }
                                boolean shouldAnimateToDevice = false;
                                Device device = mMainActivity.getCurrentDevice();
                                // Only the device currently selected in MainActivity pulls the
                                // camera along.
                                if (device != null && device.getId().equals(device_id)) {
                                    shouldAnimateToDevice = true;
                                }
                                updateDevicePosition(device_id, newLocation, shouldAnimateToDevice);
                            } else {
                                if (getLatestLocation) {
                                    shouldScheduleLocationUpdate = true;
                                } else {
                                    shouldScheduleLocationUpdate = false;
                                }
                            }
                            if (shouldScheduleLocationUpdate) {
                                scheduleLocationUpdate(device_id);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Network or HTTP failures retry only in latest-location mode, and the
                        // retry is still bounded by the update window.
                        if (getLatestLocation) {
                            scheduleLocationUpdate(device_id);
                        }
                    }
                });
    }

    /**
     * Posts a retry 5000 ms later through a Handler bound to the calling thread's looper; Retrofit
     * delivers callbacks on the main thread, which has one. When the retry fires, it sends a
     * non-forced get_device request and another latest-location fetch only if the window is still
     * open and the activity is in the foreground; otherwise polling for this device stops.
     */
    private void scheduleLocationUpdate(final String device_id) {
        long timeout = CONTINUOUS_LOCATION_UPDATE_TIMEOUT * 1000;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Date d = new Date();
                long current = d.getTime();
                // With a reset at t, a check at t+55 s gives 55000, which is at most 60000, so it
                // fetches again; a check at t+65 s gives 65000 and stops.
                long delta = current - mInitTimestamp;
                long threshold = CONTINUOUS_UPDATES_THRESHOLD * 1000;
                boolean isInForeground = false;
                if (mMainActivity != null) {
                    isInForeground = mMainActivity.isInForeground();
                }
                if (delta <= threshold && isInForeground) {
                    sendGetDeviceRequest(device_id, false);
                    getDeviceLocationAsync(device_id, true);
                }
            }
        }, timeout);

    }

    /**
     * Stores the new location on MainActivity and sets requiresGeocode, so the info window
     * geocodes the new position when it has no formatted address. It then redraws the marker and
     * animates only if the activity allows map animation and the caller asked for it. Unknown ids
     * are ignored.
     */
    private void updateDevicePosition(String device_id, com.renritia.trackimo.models.Location location, boolean shouldAnimate) {
        if (mMainActivity != null) {
            Device device = mMainActivity.getDeviceById(device_id);
            if (device != null) {
                    Log.d(TAG, "Updating location");
                    device.setRequiresGeocode(true);
                    mMainActivity.setDeviceLocation(device_id, location);
            }

            if (device != null) {
                this.updateMarker(device);
                if (mMainActivity.canAnimateMap() && shouldAnimate) {
                    this.animateToDevice(device);
                }
            }
        }
    }

    /**
     * Returns null on an IO error, so the address is looked up again the next time; otherwise text
     * to display: the error message for out-of-range coordinates, and "No address found" when
     * there is no result. The first address line is included when the address has one, so an
     * address without lines gives ", City, Country". A null locality or country prints as "null".
     */
    private String reverseGeocode(Context context, Location location) {
        Log.d(TAG, "Running reverse geocoding for location");
        // Uses the default locale, so place names come back in the device's language setting.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        // Create a list to contain the result address
        List<Address> addresses = null;
        // getFromLocation blocks on I/O; this method is called only from the doInBackground
        // methods of the two address tasks.
        try {
            /*
             * Return 1 address.
             */
            addresses = geocoder.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
        } catch (IOException e) {
            Log.e(TAG,
                    "IO Exception in getFromLocation()");
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            // Error message to post in the log
            String errorString = "Illegal arguments "
                    + Double.toString(location.getLatitude()) + " , "
                    + Double.toString(location.getLongitude())
                    + " passed to address service";
            Log.e(TAG, errorString);
            e.printStackTrace();
            return errorString;
        }
        // If the reverse geocode returned an address
        if (addresses != null && addresses.size() > 0) {
            // Get the first address
            Address address = addresses.get(0);
        /*
         * Format the first line of address (if available), city, and country
         * name.
         */
            String addressText = String.format("%s, %s, %s",
                    // If there's a street address, add it
                    address.getMaxAddressLineIndex() >= 0 ? address
                            .getAddressLine(0) : "",
                    // Locality is usually a city
                    address.getLocality(),
                    // The country of the address
                    address.getCountryName());
        /*
         * Return the text
         */
            return addressText;
        } else {
            return ("No address found");
        }
    }

    /**
     * Reacts only to DASHBOARD_LOADED. It deregisters first so a repeated event cannot build
     * markers twice, starts a new update window, and then builds the markers.
     */
    @Override
    public void onCallbackEvent(MainActivity.CallbackEvent event) {
        if (event.equals(MainActivity.CallbackEvent.DASHBOARD_LOADED)) {
            this.mMainActivity.deRegisterCallbackListener(this);
            resetInitTimestamp();
            initMarkers();
        }
    }

    /**
     * Turns a search string into the first matching coordinates and pans the map there. The
     * progress dialog is kept in the fragment field mProgressDialog; it is created in onPreExecute
     * and dismissed in onPostExecute, both on the main thread.
     */
    private class GetAddressLocation extends
            AsyncTask<String, Void, LatLng> {
        private MapFragment mMapFragment = null;

        public GetAddressLocation(MapFragment mapFragment) {
            this.mMapFragment = mapFragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the dialog stays up until the lookup finishes.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.searching_for_address));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected LatLng doInBackground(String... params) {
            String address = params[0];
            Geocoder geocoder = new Geocoder(mMainActivity);

            // Starts as an empty list, so an IOException leaves no result and the task returns
            // null.
            List<Address> results = new ArrayList<Address>();
            try {
                results = geocoder.getFromLocationName(address, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The geocoder gives null or an empty list when nothing matches.
            if (results != null && results.size() > 0) {
                Address result = results.get(0);
                if (result != null) {
                    return new LatLng(result.getLatitude(),
                                          result.getLongitude());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(LatLng result) {
            // The dialog is dismissed whatever the result; a null result, from no match or an I/O
            // error, leaves the camera where it is.
            if(mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            super.onPostExecute(result);
            if (result != null && mMapFragment != null) {
                mMapFragment.animateToLocation(result);
            }
        }

    }

    /**
     * Reverse-geocodes a device location off the main thread, stores the text as that location's
     * formatted address and reopens the device's window, which then shows the cached address. A
     * null result stores nothing, so requiresGeocode stays true and the next window opening tries
     * again.
     */
    private class GetAddressTask extends
            AsyncTask<Location, Void, String> {
        Context mContext;
        Device mDevice;

        public GetAddressTask(Context context, Device device) {
            super();
            mContext = context;
            mDevice = device;
        }

        @Override
        protected String doInBackground(Location... params) {
            return reverseGeocode(mContext, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mDevice != null && result != null) {
                if (mDevice.getLocation() != null) {
                    // Clearing the flag stops later info windows from starting another lookup for
                    // this location.
                    if (mDevice.getRequiresGeocode()) {
                        Log.d(TAG, String.format(
                                "Settings requiresGeocode to false for device: %s",
                                mDevice.getId()));
                        mDevice.setRequiresGeocode(false);
                    }
                }
                mDevice.getLocation().setFormattedAddress(result);
                // The marker is looked up by id when the task finishes, so the window opens on
                // whichever marker stands for the device at that moment.
                Marker marker = mMarkers.get(mDevice.getId());
                if (marker != null) {
                    marker.showInfoWindow();
                }
            }
        }
    }

    /**
     * Reverse-geocodes one history point and saves the text on the HistoryMarker found for this
     * marker when the task finishes. If the history was cleared in the meantime, findHistoryMarker
     * returns null and the result is dropped.
     */
    private class GetHistoryAddressTask extends
            AsyncTask<Location, Void, String> {
        Context mContext;
        Marker mMarker;

        public GetHistoryAddressTask(Context context, Marker marker) {
            super();
            mContext = context;
            mMarker = marker;
        }

        @Override
        protected String doInBackground(Location... params) {
            return reverseGeocode(mContext, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            HistoryMarker historyMarker = findHistoryMarker(mMarker);
            if(historyMarker != null && result != null) {
                historyMarker.setAddress(result);
                if(mMarker != null) {
                    mMarker.showInfoWindow();
                }
            }
        }
    }

    /**
     * Replaces any drawn history with one marker per point, a polyline through the points and a
     * camera fit with 50 px padding, then fills and shows the HUD with the device name and date
     * range. Each point gets device_id so its info window can find the device. An empty list makes
     * boundsBuilder.build() throw IllegalStateException because no point was included.
     */
    public void drawHistory(ArrayList<HistoryMarker> markers, long from_date, long to_date, String device_id) {
        if (mHistoryMarkers == null) {
            mHistoryMarkers = new HashMap<HistoryMarker, Marker>();
        }
        // Clearing also hides the HUD; it is shown again below only when the device is found.
        clearHistoryMarkers();

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        PolylineOptions polyOptions = new PolylineOptions()
                .width(3.5f)
                .color(Color.argb(230,255,102,0));
        for (HistoryMarker historyMarker : markers) {
            historyMarker.setDevice_id(device_id);
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.history_marker_icon);
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(historyMarker.getPosition())
                    .icon(icon));
            boundsBuilder.include(marker.getPosition());
            // Points are joined in list order, so the order of the list decides the shape of the
            // track.
            polyOptions.add(marker.getPosition());
            mHistoryMarkers.put(historyMarker, marker);
        }
        mHistoryPolyline = mMap.addPolyline(polyOptions);

        LatLngBounds bounds = boundsBuilder.build();
        // Leaves 50 px between the fitted bounds and the map edges.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
        mMap.animateCamera(cameraUpdate);

        Device device = ((MainActivity)getActivity()).getDeviceById(device_id);
        if(device != null) {
            String hudTitle = String.format(getString(R.string.s_history), device.getName());
            String fromDateStr = Utils.getFormattedDate(from_date);
            String toDateStr = Utils.getFormattedDate(to_date);
            // Each date line is the label, a line break and the date; a blank line separates the
            // start and end lines.
            String from_line = String.format("%s:\n %s", getString(R.string.start_date), fromDateStr);
            String to_line = String.format("%s:\n %s",getString(R.string.to_date), toDateStr);
            String hudText = from_line + "\n\n" + to_line;

            Button clearButton = (Button)mHud.findViewById(R.id.hudCloseButton);
            // The close button clears the drawn history, and that also hides the HUD.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearHistoryMarkers();
                }
            });
            setDisplayingHistory(true);
            setHudText(hudTitle, hudText);
            displayHud(true);
        }
    }

    /**
     * Removes every history marker and the polyline, empties the map, resets the flag and hides
     * the HUD. With no stored history markers it does nothing, and that includes leaving the HUD
     * as it is.
     */
    public void clearHistoryMarkers() {
        if (mHistoryMarkers != null && mHistoryMarkers.size() > 0){
            Iterator<Map.Entry<HistoryMarker, Marker>> it = mHistoryMarkers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<HistoryMarker, Marker> pair = it.next();
                pair.getValue().remove();
            }
            if (mHistoryPolyline != null) {
                mHistoryPolyline.remove();
            }
            mHistoryMarkers.clear();
            mHistoryPolyline = null;
            this.setDisplayingHistory(false);
            displayHud(false);
        }
    }

    public void displayHud(boolean show) {
        if(show) {
            mHud.setVisibility(View.VISIBLE);
        }
        else {
            mHud.setVisibility(View.GONE);
        }
    }

    /**
     * A null title hides the title view; any other title is set and shown.
     */
    public void setHudText(String title, String text) {
        TextView hudTitle = (TextView)mHud.findViewById(R.id.hudTitle);
        TextView hudText = (TextView)mHud.findViewById(R.id.hudText);
        if(hudText != null) {
            hudText.setText(text);
        }
        if(title != null) {
            hudTitle.setText(title);
            hudTitle.setVisibility(View.VISIBLE);
        }
        else {
            hudTitle.setVisibility(View.GONE);
        }
    }
    /**
     * Set to true by drawHistory and to false by clearHistoryMarkers.
     */
    public boolean isDisplayingHistory() {
        return isDisplayingHistory;
    }

    public void setDisplayingHistory(boolean isDisplayingHistory) {
        this.isDisplayingHistory = isDisplayingHistory;
    }

    /**
     * A non-negative offset pins the search bar to the top with that offset as its top margin; a
     * negative one pins it to the bottom with zero top and bottom margins. Each branch clears the
     * opposite rule by setting it to 0, because otherwise RelativeLayout would keep both
     * alignments. Offset 120 places the bar 120 px below the parent's top.
     */
    public void moveSearchBar(int offset) {
        RelativeLayout wrapper = (RelativeLayout) mView.findViewById(R.id.searchBarWrapper);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)wrapper.getLayoutParams();
        if (offset >= 0) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins(params.leftMargin, offset, params.rightMargin, params.bottomMargin);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(params.leftMargin, 0, params.rightMargin, 0);
        }
        wrapper.setLayoutParams(params);
    }

    /**
     * Skipped once the view is destroyed, because onDestroyView nulls mAlertHud.
     */
    public void updateMapAlerts(ArrayList<Notification> alerts) {
        if (mAlertHud != null) {
            mAlertHud.updateMapAlerts(alerts);
        }
    }
}
