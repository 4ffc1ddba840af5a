/*
 * Runs the app's main map screen: it loads the account's dashboard and then the signed-in user
 * through the REST client, and exposes the devices, settings and notifications to the map, drawers
 * and dialogs through public getters and setters. mDashboard and mUser are shared state and stay
 * null until the first loads succeed. mDevicesSettingsSyncStatus drives the action bar title and
 * colour. A device id that arrives by link or push before the dashboard and map exist waits in
 * mGotoDevice until mapDidLoad. onResume starts a Poller and registers push receivers, and onPause
 * undoes both; the methods under the poller heading merge fresh server data into the local
 * dashboard.
 */
package com.renritia.trackimo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.renritia.trackimo.enums.DeviceSettingsSyncStatus;
import com.renritia.trackimo.interfaces.CallbackListener;
import com.renritia.trackimo.models.Dashboard;
import com.renritia.trackimo.models.Device;
import com.renritia.trackimo.models.EmailsForNotification;
import com.renritia.trackimo.models.HistoryMarker;
import com.renritia.trackimo.models.Location;
import com.renritia.trackimo.models.Notification;
import com.renritia.trackimo.models.Preferences;
import com.renritia.trackimo.models.Settings;
import com.renritia.trackimo.models.User;
import com.renritia.trackimo.rest.APIGeneralRequest;
import com.renritia.trackimo.rest.APIResponse;
import com.renritia.trackimo.rest.RestAPIInterface;
import com.renritia.trackimo.rest.RestClient;
import com.renritia.trackimo.tools.Poller;
import com.renritia.trackimo.tools.SessionOps;
import com.renritia.trackimo.tools.UserPreferences;
import com.renritia.trackimo.tools.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements both drawer callbacks and the fence list listener, so drawer row selection and the
 * fence dialog's item and add clicks all arrive in this activity.
 */
public class MainActivity extends Activity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, FenceListDialogFragment.FenceListDialogListener {
    public static final String TAG = "MainActivity";

    /**
     * Static and rewritten in every onCreate from Utils.getVersionInfoLine, so it is null until an
     * instance of this activity has been created.
     */
    public static String CURRENT_VERSION = null;

    public static final String MAP_FRAGMENT_TAG = "tMapFragmentTag";
    public static final String DEVICE_SETTINGS_FRAGMENT_TAG = "tDeviceSettingsFragmentTag";
    public static final String HISTORY_DIALOG_FRAGMENT_TAG = "tHistoryDialogFragmentTag";
    public static final String FENCE_DIALOG_FRAGMENT_TAG = "tFenceListDialogFragmentTag";
    public static final String FENCE_EDIT_FRAGMENT_TAG = "tFenceEditFragmentTag";

    /**
     * Duration in milliseconds of the camera animation that flattens the map tilt before the fence
     * list dialog opens.
     */
    public static final int CAMERA_RESET_TIMEOUT = 200;

    /**
     * Only event sent to registered CallbackListeners; dashboardLoaded fires it once both the
     * dashboard and the user have loaded.
     */
    public static enum CallbackEvent  {DASHBOARD_LOADED};

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private NotificationsDrawerFragment mNotificationsDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    private SessionOps mSessionOps = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Device id taken from a link or push payload while the dashboard or map fragment was still
     * missing; mapDidLoad selects it and then clears it.
     */
    private String mGotoDevice = null;
    /**
     * Listeners for CallbackEvent; registerCallbackListener rejects duplicates, so each listener
     * gets an event at most once per notify.
     */
    private List<CallbackListener> mSubscribers = new ArrayList<CallbackListener>();
    /**
     * A new Poller is built in each onResume and cancelled and nulled in onPause, so its tasks run
     * only while the activity is resumed.
     */
    private Poller mPoller = null;
    /**
     * Sync state of each device's settings, keyed by device id; an id with no entry reads as DONE
     * in getDeviceSettingsSyncStatus.
     */
    private Map<String,DeviceSettingsSyncStatus> mDevicesSettingsSyncStatus = new HashMap<String, DeviceSettingsSyncStatus>();
    private Dashboard mDashboard = null;
    private User mUser = null;
    private MapFragment mMapFragment = null;
    private DeviceSettingsFragment mDeviceSettingsFragment = null;
    private FenceEditFragment mFenceEditFragment = null;
    /**
     * Count bubble inside the notifications action view; it stays null until onCreateOptionsMenu
     * inflates the menu, and refreshNotificationsBadge skips it until then.
     */
    private TextView mNotificationBadge = null;
    /**
     * Set by dashboardLoaded once dashboard and user have both arrived; isDashboardLoaded() does
     * not read this flag, it only checks mDashboard.
     */
    private boolean isDashboardLoaded = false;
    /**
     * Set by mapDidLoad; onResume redraws device markers only after the map has reported it is
     * ready.
     */
    private boolean isMapLoaded = false;
    private boolean isInForeground = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Utils.isTurkcellBuild()) {
            super.attachBaseContext(new CalligraphyContextWrapper(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores the version line in the static field so other code can read it without a Context.
        CURRENT_VERSION = Utils.getVersionInfoLine(this, true);

        // Push setup runs before the layout: it registers the push receivers, starts the push
        // manager and requests a push registration.
        initPushwoosh();

        // Must exist before initDashboard, because the dashboard and user loads run through
        // mSessionOps.call.
        mSessionOps = new SessionOps(this);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        mNotificationsDrawerFragment = (NotificationsDrawerFragment)
                getFragmentManager().findFragmentById(R.id.notifications_drawer);
        mTitle = getTitle();

        // Set up the drawers
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        // Both drawers hang off the same DrawerLayout; onOptionsItemSelected closes one before it
        // opens the other.
        mNotificationsDrawerFragment.setUp(
                R.id.notifications_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Load dashboard
        initDashboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        verifyGooglePlayServices();
        registerPushwooshReceivers();

        // Refreshes mUser with the flag false, so a resume does not run userLoaded again: no
        // second push token upload and no repeated DASHBOARD_LOADED event.
        getCurrentUser(false);

        // The old poller was nulled in onPause, so exactly one poller is active after each resume.
        mPoller = new Poller(this);
        mPoller.startAllTasks();

        // getIntent may hold the launch intent or the one stored by onNewIntent, so a link can be
        // handled on first start or on resume.
        handleDeviceSelectFromIntent(getIntent());

        // Re-render device markers
        if (mMapFragment != null && isMapLoaded) {
            // Markers are redrawn only once the map has loaded; before that mapDidLoad handles the
            // first display.
            mMapFragment.refreshAllDevicesLocations();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes this intent the one getIntent returns later, which onResume and
        // resetIntentValues both read.
        setIntent(intent);
        handleDeviceSelectFromIntent(intent);
        checkMessage(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        // Paired with the registration in onResume; the unregister calls swallow the error a
        // receiver that is not registered would raise.
        unregisterPushwooshReceivers();

        if (mPoller != null) {
            // Cancels the tasks and drops the poller so polling stops while the activity is
            // paused.
            mPoller.cancelAllTasks();
            mPoller = null;
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Log.d(TAG, "Drawer item position selected: " + position);
       
        if (mDashboard != null) {
            Device device = mDashboard.getDeviceByIndex(position);
            if (device != null) {
                mTitle = device.getName();
                mMapFragment.animateToDevice(device);
            }
        }
    }

    /**
     * Sets the title to mTitle, then lets the current device's sync status override it: SYNC shows
     * a syncing label; SUCCESS and ERROR show their label and colour and schedule DONE 4000 ms
     * later, and that call comes back here and restores mTitle with the default colour. It ends by
     * refreshing the notification badge and the map alerts.
     */
    public void restoreActionBar() {
        Log.d(TAG, "Restoring action bar");
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);

        // Looks up the framework's action bar title TextView by resource name, because ActionBar
        // has no setter for the title text colour.
        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        TextView abTitle = (TextView) findViewById(titleId);
        int actionBarColor = R.color.default_action_bar_text_color;
        Device currentDevice = getCurrentDevice();
        if (currentDevice != null) {
            DeviceSettingsSyncStatus status = getDeviceSettingsSyncStatus(currentDevice.getId());
            // DONE, including a device with no entry in the status map, keeps mTitle and the
            // default colour chosen above.
            if (!status.equals(DeviceSettingsSyncStatus.DONE)) {
                if (status.equals(DeviceSettingsSyncStatus.SYNC)) {
                    actionBar.setTitle("Syncing");
                    actionBarColor = R.color.settings_syncing;
                } else if (status.equals(DeviceSettingsSyncStatus.SUCCESS)) {
                    actionBar.setTitle("Synced");
                    actionBarColor = R.color.settings_sync_success;
                    // Showing the result label starts the 4000 ms countdown that puts the status
                    // back to DONE.
                    doneDeviceSettingsSync(currentDevice.getId());
                } else if (status.equals(DeviceSettingsSyncStatus.ERROR)) {
                    actionBar.setTitle("Sync failed");
                    actionBarColor = R.color.settings_sync_failed;
                    doneDeviceSettingsSync(currentDevice.getId());
                }
            }
        }
        // Applies whichever colour resource the status branch picked, or the default one.
        abTitle.setTextColor(getResources().getColor(actionBarColor));

        notificationsDatasetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu m) {
        // The menu is inflated only while the navigation drawer is closed; with it open, the
        // framework's default menu handling is used and no badge view is bound.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, m);
            final MenuItem item = m.findItem(R.id.action_notifications);
            View notifButton = item.getActionView();
            mNotificationBadge = (TextView) notifButton.findViewById(R.id.notificationBadge);
            // A custom action view receives the tap itself, so this listener forwards it with
            // performIdentifierAction, which routes it to onOptionsItemSelected as
            // R.id.action_notifications.
            notifButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m.performIdentifierAction(item.getItemId(), 0);
                }
            });

            // Runs after the badge view is bound, so the notification count refresh inside
            // restoreActionBar finds mNotificationBadge.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(m);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Every action bar item first closes an open fence editor, and closing it resets the map
        // search bar to offset 0.
        closeFenceEditFragment();

        if (id == R.id.action_settings) {
            Log.d(TAG, "Settings button pressed");

            Device currentDevice = getCurrentDevice();
            // Shared devices get an information dialog instead of the settings panel; history and
            // fences below use the same check.
            if (currentDevice != null && currentDevice.isSharedDevice()) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.this_operation_is_not_available_for_a_shared_device))
                        .setNegativeButton(getString(R.string.ok), null)
                        .create();
                dialog.show();
            } else {
                // Opens the settings panel, or closes it if it is already attached.
                toggleDeviceSettingsFragment();
            }
            return true;
        } else if (id == R.id.action_notifications) {
            // Toggles the notifications drawer; opening it first closes the navigation drawer and
            // the settings and fence panels so only one overlay is showing.
            if (!mNotificationsDrawerFragment.isVisible()) {
                if (mNavigationDrawerFragment.isVisible()) {
                    mNavigationDrawerFragment.close();
                }
                closeAllFragments();

                mNotificationsDrawerFragment.open();
            } else {
                mNotificationsDrawerFragment.close();
            }
        } else if (id == R.id.action_history) {
            // Closes the panels before the history dialog or the shared-device message appears.
            closeAllFragments();

            Device currentDevice = getCurrentDevice();
            if (currentDevice != null && currentDevice.isSharedDevice()) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.this_operation_is_not_available_for_a_shared_device))
                        .setNegativeButton(getString(R.string.ok), null)
                        .create();
                dialog.show();
            } else {
                // The history dialog is created new on each tap and shown under
                // HISTORY_DIALOG_FRAGMENT_TAG.
                showHistoryDialog();
            }
        } else if (id == R.id.action_fence) {
            closeAllFragments();

            Device currentDevice = getCurrentDevice();
            if (currentDevice != null && currentDevice.isSharedDevice()) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.this_operation_is_not_available_for_a_shared_device))
                        .setNegativeButton(getString(R.string.ok), null)
                        .create();
                dialog.show();
            // Reset the map tilt before showing the fence list
            } else if (mMapFragment != null && mMapFragment.getMap() != null) {
                GoogleMap map = mMapFragment.getMap();
                CameraPosition position = map.getCameraPosition();

                // Copies the current camera with tilt 0. If the camera is already flat the copy is
                // equal and the list opens at once; otherwise the camera animates for
                // CAMERA_RESET_TIMEOUT (200 ms) and onFinish opens the list.
                CameraPosition newPos = new CameraPosition.Builder(position).tilt(0).build();
                if (position.equals(newPos)) {
                    showFenceListDialog();
                } else {
                    CameraUpdate update = CameraUpdateFactory.newCameraPosition(newPos);
                    map.animateCamera(update, CAMERA_RESET_TIMEOUT, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            MainActivity.this.showFenceListDialog();
                        }

                        // If the animation is cancelled, the fence list is not opened.
                        @Override
                        public void onCancel() {
                        }
                    });
                }
            } else {
                // With no map yet there is no tilt to reset, so the list opens directly.
                showFenceListDialog();
            }
        } else if (id == R.id.action_logout) {
            // Logout happens only through the positive button; cancel dismisses the dialog without
            // calling SessionOps.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.logout))
                    .setMessage(getString(R.string.are_you_sure))
                    .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSessionOps.logout();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create();
            dialog.show();
        } else {
            // Other items, such as Home, close the notifications drawer and return the framework's
            // result instead of true.
            if (mNotificationsDrawerFragment.isVisible()) {
                mNotificationsDrawerFragment.close();
            }

            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reads a device id from the URI fragment. For a fragment of device_id=42 the group is 42;
     * find() matches anywhere and stops at the first non-digit, so x&device_id=7abc yields 7. The
     * id is selected now if the dashboard and map fragment exist, otherwise it is stored in
     * mGotoDevice for mapDidLoad.
     */
    private void handleDeviceSelectFromIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            String frag = data.getFragment();
            if (frag != null) {
                Pattern p = Pattern.compile("device_id=(\\d+)");
                Matcher m = p.matcher(frag);
                if (m.find()) {
                    String device_id = m.group(1);
                    Log.d(TAG, "Got device id from intent -----> " + device_id);
                    if (device_id != null) {
                        if (mDashboard != null && mMapFragment != null) {
                            selectDevice(device_id);
                        } else {
                            mGotoDevice = device_id;
                        }
                    }
                }
            }
        }
    }

    private void handlePushNotificationData(String data) {
        // Expects a JSON payload with a userdata object holding device_id:
        // {"userdata":{"device_id":"12"}} selects device 12, or stores it in mGotoDevice. If
        // device_id is missing, getString throws JSONException, which the catch logs the same way
        // as malformed JSON. A payload without userdata is ignored without a log line.
        Log.d(TAG, String.format("Handling push data: %s", data));
        try{
            JSONObject obj = new JSONObject(data);
            if (obj != null) {
                JSONObject userData = obj.optJSONObject("userdata");
                if (userData != null) {
                    String device_id = userData.getString("device_id");
                    if (device_id != null) {
                        if (mDashboard != null && mMapFragment != null) {
                            selectDevice(device_id);
                        } else {
                            mGotoDevice = device_id;
                        }
                    }

                }
            }
        } catch (Throwable e) {
            // Catching Throwable keeps a bad payload from crashing the activity; the error is only
            // logged.
            Log.e(TAG, String.format("Could not parse malformed JSON: %s", data));
        }


    }

    /**
     * First step of startup: makes sure the map fragment exists, shows the progress dialog, then
     * fetches the dashboard through mSessionOps.call. On success the dashboard is consolidated and
     * getCurrentUser() chains the user fetch, whose success calls userLoaded. Every failure ends
     * in dashboardError. The progress dialog stays up until the user request finishes or
     * dashboardError dismisses it.
     */
    private void initDashboard() {
        initMapFragment();

        if(mProgressDialog == null){
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.show();
        // Replaces the default progress dialog body with the plain progress bar layout once the
        // dialog is showing.
        mProgressDialog.setContentView(R.layout.progress_bar_simple);

        mSessionOps.call(new Callable<Void>() {

            // Keeps a reference to this Callable, because inside the nested Retrofit Callback the
            // keyword this means the Callback; the expired-session path needs the request itself.
            final Callable<Void> callable = this;

            @Override
            public Void call() throws Exception {
                RestAPIInterface client = RestClient.getService(mSessionOps.getActivity());

                client.getDashboard(new Callback<APIResponse<Dashboard>>() {
                    @Override
                    public void success(APIResponse<Dashboard> api, Response response) {
                        // Responses that arrive after the activity has started finishing are
                        // dropped, so no dialogs are shown on a closing window.
                        if (MainActivity.this.isFinishing()) return;

                        if (api == null) {
                            dashboardError();
                            return;
                        }

                        if (api.isError()) {
                            if (api.isLoginError()) {
                                // On a login error, this request's Callable goes to
                                // handleExpiredSession instead of the reload dialog.
                                mSessionOps.handleExpiredSession(callable);
                            } else {
                                dashboardError();
                            }
                        } else if (api.getModel() == null
                                || api.getModel().getData() == null) {
                            dashboardError();
                        } else {
                            mDashboard = api.getModel().getData();
                            // The fetched dashboard is consolidated before anything reads it;
                            // getDashboardAsync does the same with polled copies.
                            mDashboard.consolidateDashboard();

                            // Chains the user fetch with the callback flag set, so userLoaded runs
                            // only on this first load path.
                            getCurrentUser();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (MainActivity.this.isFinishing()) return;

                        dashboardError();
                    }
                });

                return null;
            }
        }
        );
    }

    private void getCurrentUser() {
        getCurrentUser(true);
    }

    /**
     * Loads the signed-in user and shows the progress dialog while the request runs. A login error
     * goes to handleExpiredSession, and other errors and failures go to dashboardError. Success
     * stores mUser, and userLoaded runs only when fireUserLoadedCallback is true.
     */
    private void getCurrentUser(final boolean fireUserLoadedCallback) {
        if (MainActivity.this.isFinishing()) return;

        if(mProgressDialog == null){
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.show();
        mProgressDialog.setContentView(R.layout.progress_bar_simple);

        mSessionOps.call(new Callable<Void>() {

            // Same self-reference as in initDashboard, so an expired session can hand this user
            // request to SessionOps.
            final Callable<Void> callable = this;

            @Override
            public Void call() throws Exception {
                RestAPIInterface client = RestClient.getService(mSessionOps.getActivity());

                client.getCurrentUser(new Callback<APIResponse<User>>() {
                    @Override
                    public void success(APIResponse<User> api, Response http) {
                        if (MainActivity.this.isFinishing()) return;

                        // The dialog is dismissed before the response is read. If dismiss throws
                        // IllegalArgumentException, the response is dropped and neither mUser nor
                        // the error dialog is touched.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            try {
                                mProgressDialog.dismiss();
                            } catch (IllegalArgumentException iae) {
                                iae.printStackTrace();
                                Log.e(TAG, "Failed to close dialog: " + iae.getMessage());
                                return;
                            }
                        }

                        // Unlike the dashboard callback, a null api here skips this branch and
                        // reaches dashboardError through the next condition.
                        if (api != null && api.isError()) {
                            if (api.isLoginError()) {
                                mSessionOps.handleExpiredSession(callable);
                            } else {
                                dashboardError();
                            }
                        } else if (api == null || api.getModel() == null
                                || api.getModel().getData() == null) {
                            dashboardError();
                        } else {
                            mUser = api.getModel().getData();

                            // The app should only fire this callback when first launching
                            // and not each time this functions is called
                            if (fireUserLoadedCallback) {
                                userLoaded();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (MainActivity.this.isFinishing()) return;

                        // Failure also clears the progress dialog before the error handling.
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }

                        dashboardError();
                    }
                });

                return null;
            }
        }
        );
    }

    /**
     * Shared error path for the dashboard and user loads. The progress dialog is dismissed only
     * while the activity is still alive.
     */
    private void dashboardError() {
        if (mProgressDialog != null && mProgressDialog.isShowing()
                && !isFinishing()) {
            mProgressDialog.dismiss();
        }

        // In that build variant the error leads straight to logout. Other builds show a dialog
        // that Back cannot dismiss, so the user must choose logout or reload.
        if (Utils.isTurkcellBuild()) {
            mSessionOps.logout();
        } else {

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.dashboard_failed_to_load))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSessionOps.logout();
                        }
                    })
                    .setPositiveButton(getString(R.string.reload), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reload runs the whole startup again; initMapFragment finds the
                            // existing map fragment by tag, so no second map is added.
                            initDashboard();
                        }
                    })
                    .create();

            // A finishing activity cannot show a dialog, so the error is then dropped without any
            // UI.
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Sends the stored push token together with the user id and an android OS value. It needs a
     * loaded user and a saved token, and checkMessage saves the token when a REGISTER_EVENT
     * arrives. Server replies are ignored either way.
     */
    private void registerPushToken() {
        if (mUser != null) {
            String user_id = mUser.getUserId();
            String push_token = UserPreferences.getPushToken(this);
            if (user_id != null && push_token != null) {
                RestAPIInterface client = RestClient.getService(this);

                APIGeneralRequest request = new APIGeneralRequest();
                request.setUser_id(user_id);
                request.setToken(push_token);
                request.setOs("android");

                client.setPushTokenForUser(request, new Callback<APIResponse<ArrayList<Object>>>() {
                    @Override
                    public void success(APIResponse<ArrayList<Object>> api, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }
        }
    }

    /**
     * Runs once after the first user load: the token upload, then the dashboard-ready broadcast.
     */
    private void userLoaded() {
        registerPushToken();
        dashboardLoaded();
    }

    /**
     * Marks startup complete, tells registered listeners, and refreshes both drawer lists now that
     * devices and notifications exist.
     */
    private void dashboardLoaded() {
        isDashboardLoaded = true;
        notifySubscribers(CallbackEvent.DASHBOARD_LOADED);
        mNavigationDrawerFragment.notifyAdapterDatasetChanged();
        mNotificationsDrawerFragment.notifyAdapterDatasetChanged();

        Device device = getCurrentDevice();
        if (device  != null) {
            mTitle = device.getName();
            // invalidateOptionsMenu makes the framework rebuild the menu, and onCreateOptionsMenu
            // then calls restoreActionBar with the new title.
            invalidateOptionsMenu();
        }
    }

    private void initMapFragment() {
        // Reuses a map fragment already attached under its tag, for example after the activity is
        // recreated, and adds a new one only when none is found.
        mMapFragment = (MapFragment) getFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mMapFragment == null) {
            mMapFragment = new MapFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, mMapFragment, MAP_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Runs only after dashboardLoaded has set the flag and a map fragment exists; asks the map
     * fragment to wake each dashboard device in turn.
     */
    private void wakeDevicesUp() {
        if (mDashboard != null && isDashboardLoaded && mMapFragment != null) {
            List<Device> devices = mDashboard.getDevices();
            if (devices != null && devices.size() > 0) {
                for (Device device : devices) {
                    mMapFragment.wakeDeviceUp(device);
                }
            }
        }
    }

    private void toggleDeviceSettingsFragment() {
        // Looks up the settings fragment by tag first, so one instance is reused across toggles.
        mDeviceSettingsFragment = (DeviceSettingsFragment) getFragmentManager().findFragmentByTag(DEVICE_SETTINGS_FRAGMENT_TAG);
        if (mDeviceSettingsFragment == null) {
            Log.d(TAG, "Creating a new device settings fragment");
            mDeviceSettingsFragment = new DeviceSettingsFragment();
        }
        if (mDeviceSettingsFragment.isAdded()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
            // Removing it here skips settingsFragmentClosedCallback; only closeSettingsFragment
            // runs that refresh.
            ft.remove(mDeviceSettingsFragment).commit();
        } else {
            // Before the panel opens, any open settings or fence panel is closed so the two never
            // stack.
            closeAllFragments();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
            ft.add(R.id.container, mDeviceSettingsFragment, DEVICE_SETTINGS_FRAGMENT_TAG).commit();
        }
    }

    private void showHistoryDialog() {
        DialogFragment historyDialog = new HistoryDialogFragment();
        historyDialog.show(getFragmentManager(), HISTORY_DIALOG_FRAGMENT_TAG);
    }

    private void showFenceListDialog() {
        Device currentDevice = getCurrentDevice();
        if (currentDevice != null) {
            // The dialog gets the current device's id and fence list; with no current device, a
            // message appears instead of the dialog.
            DialogFragment fenceListDialog = new FenceListDialogFragment(currentDevice.getId(), currentDevice.getFences());
            fenceListDialog.show(getFragmentManager(), FENCE_DIALOG_FRAGMENT_TAG);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.no_device_error_message)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            dialog.show();
        }
    }

    /**
     * Iterates over a copy, so a listener may deregister from inside onCallbackEvent (the map
     * fragment does).
     */
    private void notifySubscribers(CallbackEvent event) {
        for (CallbackListener listener : new ArrayList<CallbackListener>(mSubscribers)) {
            listener.onCallbackEvent(event);
        }
    }

    /* Chain of events when settings fragment is closed */
    private void settingsFragmentClosedCallback() {
        Device device = getCurrentDevice();
        if (mMapFragment != null && device != null) {
            mMapFragment.updateMarker(device);
            mMapFragment.animateToDevice(device);
            if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.notifyAdapterDatasetChanged();
            }
            mTitle = device.getName();
            restoreActionBar();
        }
    }

    public int getMainScreenHeight() {
        // Height of the activity's content area; it reads 0 if called before the first layout
        // pass.
        View mainView = getWindow().getDecorView().findViewById(android.R.id.content);
        return mainView.getHeight();
    }

    public boolean isInForeground() {
        return isInForeground;
    }

    /* Public methods */

    public ArrayList<String> getDeviceNames() {
        // Returns an empty list instead of null while no dashboard is loaded.
        return (mDashboard == null) ? new ArrayList<String>() : mDashboard.getDeviceNames();
    }

    public int getCurrentDeviceIndex() {
        // The navigation drawer owns the selection, so the current device is whichever drawer row
        // is selected.
        return mNavigationDrawerFragment.getCurrentDeviceIndex();
    }

    public Device getCurrentDevice() {
        // Null when no dashboard is loaded or it has no devices; otherwise the device at the
        // drawer's selected index.
        return (mDashboard != null && mDashboard.getDevices().size() > 0) ? mDashboard.getDeviceByIndex(getCurrentDeviceIndex()) : null;
    }

    public List<Device> getDevices() {
        // Returns null, not an empty list, when there are no devices.
        return (mDashboard != null && mDashboard.getDevices().size() > 0)? mDashboard.getDevices() : null;
    }

    public List<Device> getSharedDevices() {
        // This and the lookups below call mDashboard directly, so they need the dashboard to be
        // loaded.
        return mDashboard.getSharedDevices();
    }

    public Device getDeviceByIndex(int index) {
        return mDashboard.getDeviceByIndex(index);
    }

    public Device getDeviceById(String device_id) {
        return mDashboard.getDeviceById(device_id);
    }

    public Integer getDeviceIndexById(String device_id) {
        return mDashboard.getDeviceIndexById(device_id);
    }

    public Settings getSettingsForDevice(String device_id) {
        // A null id means the current device. The result is null when the device is not found.
        Device device = null;
        if (device_id == null) {
            device = getCurrentDevice();
        } else {
            device = getDeviceById(device_id);
        }
        return (device != null) ? device.getSettings() : null;
    }

    public User getSignedInUser() {
        return mUser;
    }

    public Preferences getUserPreferences() {
        return (mUser != null) ? mUser.getPreferences() : null;
    }

    public boolean isMph() {
        if (mUser != null) {
            Preferences prefs = mUser.getPreferences();
            // True only for an exact, case-sensitive match with mph; no user or no preferences
            // gives false.
            if (prefs != null && prefs.getSpeedUnit().equals("mph")) {
                return true;
            }
        }
        return false;
    }

    public List<Notification> getNotifications() {
        // Starts with an empty list so callers get a list, not null, before the dashboard loads.
        List<Notification> notifications = new ArrayList<Notification>();
        if (mDashboard != null) {
            notifications = mDashboard.getNotifications();
        }
        return notifications;
    }

    public GoogleMap getMap() {
        return (mMapFragment != null) ? mMapFragment.getMap() : null;
    }

    public View getMapView() {
        return (mMapFragment != null) ? mMapFragment.getView() : null;
    }

    /**
     * Single refresh point after any change to notifications: it updates the badge count and the
     * map alert overlay.
     */
    public void notificationsDatasetChanged() {
        refreshNotificationsBadge();
        updateMapAlerts();
    }

    /**
     * The badge shows the notification count as text, for example 3 notifications give "3"; zero
     * hides the badge but keeps its layout space (INVISIBLE rather than GONE).
     */
    private void refreshNotificationsBadge() {
        int notifCount = 0;
        if (mDashboard != null) {
            notifCount = mDashboard.getNotifications().size();
        }
        if (mNotificationBadge != null) {
            if (notifCount > 0) {
                mNotificationBadge.setVisibility(View.VISIBLE);
                mNotificationBadge.setText(String.format("%d", notifCount));
            } else {
                mNotificationBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Collects the notifications whose display_alert is 1 and hands them to the map.
     * dismissNotificationsForDevice sets that value to 0, which leaves a notification out of the
     * next pass.
     */
    private void updateMapAlerts() {
        ArrayList<Notification> alerts = new ArrayList<Notification>();
        if (mDashboard != null) {
            List<Notification> notifs = mDashboard.getNotifications();
            if (notifs != null && notifs.size() > 0) {
                for (Notification notif : notifs) {
                    if (notif.getDisplay_alert() == 1) {
                        alerts.add(notif);
                    }
                }
            }
        }
        // The map is updated only while its fragment is visible; the alerts are collected again on
        // the next refresh.
        if (mMapFragment != null && mMapFragment.isVisible()) {
            mMapFragment.updateMapAlerts(alerts);
        }
    }

    public void updateNavDrawerPosition(String device_id) {
        // An unknown id gives a null index, and then neither the drawer nor the action bar
        // changes.
        Integer position = getDeviceIndexById(device_id);
        if (position != null && mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.selectItem(position);
            restoreActionBar();
        }
    }

    /**
     * Marks the device SUCCESS, which through restoreActionBar shows the synced label and
     * schedules the return to DONE. It also reloads the marker's info window and requests a fresh
     * location for the current device.
     */
    public void settingsUpdatedCallback(String device_id) {
        updateDeviceSettingsSyncStatus(device_id, DeviceSettingsSyncStatus.SUCCESS);
        Device device = getCurrentDevice();
        if (device != null) {
            if (mMapFragment != null) {
                mMapFragment.reloadMarkerInfoWindow(device_id);
            }
            // A new name reaches the title and the drawer once the status is DONE again.
            mTitle = device.getName();
            mNavigationDrawerFragment.notifyAdapterDatasetChanged();
            Toast.makeText(this, String.format(getString(R.string.settings_updated), device.getName()), Toast.LENGTH_SHORT).show();
        }
        getDeviceLocationAsync();
    }

    public void settingsUpdateFailedCallback(String device_id) {
        // Marks the device ERROR; restoreActionBar shows the failure label and schedules the
        // return to DONE after 4000 ms.
        updateDeviceSettingsSyncStatus(device_id, DeviceSettingsSyncStatus.ERROR);
        Device device = getCurrentDevice();
        if (device != null) {
            Toast.makeText(this, String.format(getString(R.string.settings_failed_to_update), device.getName()), Toast.LENGTH_SHORT).show();
        }
    }

    public void updateDeviceSettingsSyncStatus(String device_id, DeviceSettingsSyncStatus status) {
        // Each status change redraws the action bar at once, so the title reflects the new state.
        mDevicesSettingsSyncStatus.put(device_id, status);
        restoreActionBar();
    }

    public DeviceSettingsSyncStatus getDeviceSettingsSyncStatus(String device_id) {
        // An id that was never stored counts as DONE.
        DeviceSettingsSyncStatus status = mDevicesSettingsSyncStatus.get(device_id);
        if (status == null) {
            status = DeviceSettingsSyncStatus.DONE;
        }
        return status;
    }

    private void doneDeviceSettingsSync(final String device_id) {
        // The Handler is created on the calling thread's looper; 4000 ms later the status returns
        // to DONE, which redraws the action bar with mTitle.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                updateDeviceSettingsSyncStatus(device_id, DeviceSettingsSyncStatus.DONE);
            }
        }, 4000);
    }

    public void registerCallbackListener(CallbackListener listener) {
        // Adding the same listener twice has no effect, so one listener is not notified twice per
        // event.
        if (!mSubscribers.contains(listener)) {
            mSubscribers.add(listener);
        }
    }

    public void deRegisterCallbackListener(CallbackListener listener) {
        // Removing a listener that is not registered does nothing.
        if (mSubscribers.contains(listener)) {
            mSubscribers.remove(listener);
        }
    }

    public boolean isDashboardLoaded() {
        // Checks only that a dashboard object is held, not the isDashboardLoaded flag, so it is
        // true after the dashboard fetch even before the user has loaded.
        return (mDashboard != null);
    }

    public void setDashboard(Dashboard dashboard) {
        // Replaces the reference without refreshing the drawers or the map; callers must do that
        // themselves.
        mDashboard = dashboard;
    }

    public void setUser(User user) {
        mUser = user;
    }

    public void setUserPreferences(Preferences prefs) {
        // Ignored when no user is loaded.
        if (mUser != null) {
            mUser.setPreferences(prefs);
        }
    }

    /**
     * Changes the speed unit in place on the loaded user's preferences; isMph reads the new value
     * at once.
     */
    public void setSpeedUnitPref(String speedUnit) {
        if (mUser != null) {
            Preferences prefs = mUser.getPreferences();
            if (prefs != null) {
                prefs.setSpeedUnit(speedUnit);
            }
        }
    }

    /**
     * Updates the first device whose id matches and stops; an unknown id or a missing dashboard
     * changes nothing.
     */
    public void setDeviceSettings(String device_id, Settings settings) {
        if (mDashboard != null) {
            for (Device device : mDashboard.getDevices()) {
                if (device.getId().equals(device_id)) {
                    device.setSettings(settings);
                    return;
                }
            }
        }
    }

    /**
     * Same first-match update as setDeviceSettings, applied to the location.
     */
    public void setDeviceLocation(String device_id, Location location) {
        if (mDashboard != null) {
            for (Device device : mDashboard.getDevices()) {
                if (device.getId().equals(device_id)) {
                    device.setLocation(location);
                    return;
                }
            }
        }
    }

    /**
     * Called when the map is ready. A device id parked in mGotoDevice is selected now and then
     * cleared, so it is handled once.
     */
    public void mapDidLoad() {
        isMapLoaded = true;
        if (mGotoDevice != null) {
            selectDevice(mGotoDevice);
            mGotoDevice = null;
        }
    }

    public void selectDevice(String device_id) {
        // Only a device present in the loaded dashboard can be selected: its marker is updated,
        // the camera moves to it, and the drawer selection and title follow.
        if (mDashboard != null && mMapFragment != null && mDashboard.isDeviceExists(device_id)) {
            Device device = getDeviceById(device_id);
            if (device != null) {
                if (mMapFragment != null) {
                    mMapFragment.updateMarker(device);
                    mMapFragment.animateToDevice(device);
                }
                updateNavDrawerPosition(device.getId());
            }
        }
    }

    /**
     * Closes the settings panel, with its refresh callback, and then the fence editor.
     */
    public void closeAllFragments() {
        closeSettingsFragment();
        closeFenceEditFragment();
    }

    public void closeSettingsFragment() {
        // FragmentTransaction.commit() only schedules the removal, so
        // settingsFragmentClosedCallback runs before the fragment is actually gone.
        if (mDeviceSettingsFragment != null && mDeviceSettingsFragment.isAdded()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
            ft.remove(mDeviceSettingsFragment).commit();
            settingsFragmentClosedCallback();
        }
    }

    public void closeFenceEditFragment() {
        // Removes the editor if attached; the search bar is reset to offset 0 either way.
        if (mFenceEditFragment != null && mFenceEditFragment.isAdded()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
            ft.remove(mFenceEditFragment).commit();
        }
        moveSearchBar(0);
    }

    public boolean canAnimateMap() {
        // False while the fence editor is visible or the map is showing history, so
        // device-selection animations don't move the camera away from those views.
        return !(mFenceEditFragment != null && mFenceEditFragment.isVisible()) && !(mMapFragment != null && mMapFragment.isDisplayingHistory());
    }

    private void verifyGooglePlayServices() {
        int checkGooglePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS shows the Google Play services error dialog with request
        // code 1.
        if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
            // Google Play Services is NOT available. Show appropriate error dialog.
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices, this, 1);
            dialog.show();
        }
    }

    @Override
    public void onFenceItemClick(String alarmId) {
        Log.d(TAG, "Fence " + alarmId + " selected");
        if (mFenceEditFragment == null || !mFenceEditFragment.isAdded()) {
            if (mFenceEditFragment == null) {
                mFenceEditFragment = new FenceEditFragment();
            }
            Bundle fragData = new Bundle();
            // The editor receives the alarm id and the current device's id as arguments.
            fragData.putString("alarmId", alarmId);
            fragData.putString("deviceId", getCurrentDevice().getId());
            mFenceEditFragment.setArguments(fragData);
            enterFenceEditMode();
        }
    }

    @Override
    public void onAddFenceClick() {
        if (mFenceEditFragment == null) {
            mFenceEditFragment = new FenceEditFragment();
        }
        Bundle fragData = new Bundle();
        fragData.putString("deviceId", getCurrentDevice().getId());
        mFenceEditFragment.setArguments(fragData);
        enterFenceEditMode();
    }

    /**
     * Removes the fence from the local dashboard model only; no server call is made here.
     */
    public void deleteFenceLocally(String device_id, String fence_id) {
        mDashboard.deleteFence(device_id, fence_id);
    }

    /**
     * Adds the editor on top of the map container instead of replacing the map, and shifts the map
     * search bar by -1; closeFenceEditFragment moves it back to 0.
     */
    private void enterFenceEditMode() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_top);
        ft.add(R.id.container, mFenceEditFragment, FENCE_EDIT_FRAGMENT_TAG).commit();
        moveSearchBar(-1);
    }

    private void moveSearchBar(int offset) {
        // Does nothing until the map fragment is attached.
        if (mMapFragment != null && mMapFragment.isAdded()) {
            mMapFragment.moveSearchBar(offset);
        }
    }

    /**
     * This and the four methods below change or query notification emails in the local dashboard
     * model only; none of them calls the server.
     */
    public void addNewNotificationEmail(String device_id, String email) {
        EmailsForNotification emailForNotification = new EmailsForNotification(email);
        mDashboard.addNewNotificationEmail(device_id, emailForNotification);
    }

    public void removeNotificationEmail(String device_id, String email) {
        mDashboard.removeNotificationEmail(device_id, email);
    }

    public void addEmailForNotification(String device_id, String email, String alarm_id) {
        mDashboard.addEmailForNotification(device_id, email, alarm_id);
    }

    public void removeEmailForNotification(String device_id, String email, String alarm_id) {
        mDashboard.removeEmailForNotification(device_id, email, alarm_id);
    }

    public boolean isEmailInDeviceNotificationList(String device_id, String email) {
        return mDashboard.isEmailInDeviceNotificationList(device_id, email);
    }

    public Boolean isAlarmSetForEmail(String device_id, String email, String alarm_id) {
        return mDashboard.isAlarmSetForEmail(device_id, email, alarm_id);
    }

    public void drawHistory(ArrayList<HistoryMarker> markers, long from_date, long to_date, String device_id) {
        // Passes the history markers and the time range straight to the map fragment.
        if (mMapFragment != null) {
            mMapFragment.drawHistory(markers, from_date, to_date, device_id);
        }
    }

    /* Poller task callbacks */

    public void getDeviceLocationAsync() {
        // Asks the map fragment to fetch the current device's location; without a current device
        // or a map, no request is made.
        Device device = getCurrentDevice();
        if (device != null && mMapFragment != null) {
            mMapFragment.getDeviceLocationAsync(device.getId());
        }
    }

    /**
     * Fetches notifications and replaces the dashboard's list with the result; error responses and
     * failures leave the local list as it is. Unlike the other callbacks, this one does not check
     * isFinishing.
     */
    public void getNotificationAsync() {
        RestAPIInterface client = RestClient.getService(MainActivity.this);
        client.getNotifications(new Callback<APIResponse<ArrayList<Notification>>>() {
            @Override
            public void success(APIResponse<ArrayList<Notification>> api, Response response) {
                if (api == null || api.isError() || api.getModel() == null) {
                    return;
                }
                List<Notification> notifs = api.getModel().getData();
                if (notifs != null) {
                    syncNotifications(notifs);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Fetches a fresh dashboard and merges it into the local one through syncDashboard. Errors,
     * empty responses and failures leave local data untouched.
     */
    public void getDashboardAsync() {
        RestAPIInterface client = RestClient.getService(MainActivity.this);
        client.getDashboard(new Callback<APIResponse<Dashboard>>() {
            @Override
            public void success(APIResponse<Dashboard> api, Response response) {
                if (MainActivity.this.isFinishing()) return;

                if (api == null || api.isError() || api.getModel() == null
                        || api.getModel().getData() == null) {
                    return;
                }

                Dashboard remoteDashboard = api.getModel().getData();
                // Consolidated the same way as the first load, so the merge compares data of the
                // same shape.
                remoteDashboard.consolidateDashboard();
                syncDashboard(remoteDashboard);
            }

            @Override
            public void failure(RetrofitError error) {
                if (MainActivity.this.isFinishing()) return;
            }
        });
    }

    private void syncDashboard(Dashboard remoteDashboard) {
        // Only device membership is merged: devices gone on the server are removed and new ones
        // added, while existing device objects keep their local data.
        syncDevices(remoteDashboard);
    }

    /**
     * Refreshes shared devices and then runs the callable. The callable runs only on a successful
     * response with a model; an error response or failure skips it.
     */
    public void getSharedDevicesAndExecute(final Callable<Void> callable) {
        RestAPIInterface client = RestClient.getService(MainActivity.this);
        client.getSharedDevices(new Callback<APIResponse<ArrayList<Device>>>() {
            @Override
            public void success(APIResponse<ArrayList<Device>> api, Response response) {
                if (MainActivity.this.isFinishing()) return;

                if (api == null || api.isError() || api.getModel() == null) {
                    return;
                }

                ArrayList<Device> remoteSharedDevices = api.getModel().getData();
                syncSharedDevices(remoteSharedDevices);
                try {
                    // Exceptions from the callable are printed and do not reach Retrofit.
                    callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (MainActivity.this.isFinishing()) return;
            }
        });
    }

    /**
     * Local shared devices missing from the server list are removed through
     * removeDeviceFromDashboard, which searches the main device list. Server devices not yet known
     * are appended to that list. Example: local shared A and B with server list B and C removes A
     * and adds C; a null server list removes every local shared device.
     */
    private void syncSharedDevices(List<Device> remoteDevices) {
        List<Device> localSharedDevices = mDashboard.getSharedDevices();

        if (localSharedDevices != null) {
            for (Device sharedDevice : localSharedDevices) {
                if (!isDeviceExists(remoteDevices, sharedDevice.getId())) {
                    removeDeviceFromDashboard(sharedDevice.getId());
                }
            }
        }

        if (remoteDevices != null && remoteDevices.size() > 0) {
            for (Device device : remoteDevices) {
                if (!mDashboard.isDeviceExists(device.getId())) {
                    addDeviceToDashboard(device);
                }
            }
        }

        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.notifyAdapterDatasetChanged();
        }
    }

    private boolean isDeviceExists(List<Device> devices, String device_id) {
        // No list from the server counts as an empty one.
        if (devices == null) return false;
        for (Device d : devices) {
            if (d.getId().equals(device_id))
                return true;
        }
        return false;
    }

    /**
     * Makes the local device list match the remote one by id. With local A, B and remote B, C, A
     * is removed (marker too) and C is appended with a new marker. Nothing happens before the
     * first dashboard has loaded.
     */
    private void syncDevices(Dashboard remoteDashboard) {
        if (mDashboard != null) {
            List<Device> localDevices = mDashboard.getDevices();
            List<Device> remoteDevices = remoteDashboard.getDevices();
            if (localDevices != null) {
                // Iterates a copy, because removeDeviceFromDashboard removes from the list that
                // getDevices returns.
                for (Device device : new ArrayList<Device>(localDevices)) {
                    if (!remoteDashboard.isDeviceExists(device.getId())) {
                        removeDeviceFromDashboard(device.getId());
                    }
                }
            }

            if (remoteDevices != null) {
                for (Device device : remoteDevices) {
                    if (!mDashboard.isDeviceExists(device.getId())) {
                        addDeviceToDashboard(device);
                    }
                }
            }

            if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.notifyAdapterDatasetChanged();
            }
        }
    }

    /**
     * Removes the first device with this id from the dashboard list, together with its map marker,
     * and refreshes the drawer.
     */
    private void removeDeviceFromDashboard(String device_id) {
        if (mDashboard.isDeviceExists(device_id)) {
            Iterator<Device> it = mDashboard.getDevices().iterator();
            while (it.hasNext()) {
                Device device = it.next();
                if (device.getId().equals(device_id)) {
                    it.remove();
                    if (mMapFragment != null) {
                        mMapFragment.removeMarkerFromMap(device_id);
                    }
                    if (mNavigationDrawerFragment != null) {
                        mNavigationDrawerFragment.notifyAdapterDatasetChanged();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Appends the device only if its id is new, draws its marker and refreshes the drawer, so
     * calling it twice with one device adds it once.
     */
    private void addDeviceToDashboard(Device device) {
        if (!mDashboard.isDeviceExists(device.getId())) {
            mDashboard.getDevices().add(device);
            if (mMapFragment != null) {
                mMapFragment.updateMarker(device);
            }
            if (mNavigationDrawerFragment != null) {
                mNavigationDrawerFragment.notifyAdapterDatasetChanged();
            }
        }
    }

    /**
     * Replaces the whole notification list, then refreshes the notifications drawer, the badge and
     * the map alerts. Nothing happens before a dashboard exists.
     */
    private void syncNotifications(List<Notification> notifs) {
        if (mDashboard != null) {
            mDashboard.setNotifications(notifs);
            if (mNotificationsDrawerFragment != null) {
                mNotificationsDrawerFragment.notifyAdapterDatasetChanged();
            }
            notificationsDatasetChanged();
        }
    }

    /* End Poller task callbacks */

    public void deleteSingleNotification(String notif_id) {
        // Removes the first local notification with this id and refreshes the UI before the server
        // call, so it disappears at once; the server reply is ignored.
        if (mDashboard != null) {
            Iterator<Notification> it = mDashboard.getNotifications().iterator();
            while (it.hasNext()) {
                Notification notif = it.next();
                if (notif.getNotificationId().equals(notif_id)) {
                    it.remove();
                    notificationsDatasetChanged();
                    break;
                }
            }
        }

        RestAPIInterface client = RestClient.getService(MainActivity.this);
        APIGeneralRequest request = new APIGeneralRequest();
        request.setNotification_id(notif_id);
        client.deleteNotification(request, new Callback<APIResponse<ArrayList<Object>>>() {
            @Override
            public void success(APIResponse<ArrayList<Object>> api, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Clears local notifications, asks the server to delete them all without waiting for the
     * reply, and closes the notifications drawer if it is showing.
     */
    public void deleteAllNotifications() {
        if (mDashboard != null) {
            mDashboard.getNotifications().clear();
            notificationsDatasetChanged();
        }

        RestAPIInterface client = RestClient.getService(MainActivity.this);
        client.deleteAllNotifications(new Callback<APIResponse<ArrayList<Object>>>() {
            @Override
            public void success(APIResponse<ArrayList<Object>> api, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        if (mNotificationsDrawerFragment.isVisible()) {
            mNotificationsDrawerFragment.close();
        }
    }

    public void dismissNotificationsForDevice(String device_id) {
        // Sets display_alert to 0 on this device's local notifications so the next map alert pass
        // leaves them out, then tells the server.
        if (mDashboard != null && mDashboard.getNotifications().size() > 0) {
            for (Notification notif : mDashboard.getNotifications()) {
                if (notif.getDeviceId().equals(device_id)) {
                    notif.setDisplay_alert(0);
                }
            }
        }

        dismissNotificationAlert(device_id);
    }

    public void dismissNotificationAlert(String device_id) {
        // Sends the dismissal for one device id; the reply is ignored.
        RestAPIInterface client = RestClient.getService(MainActivity.this);
        APIGeneralRequest request = new APIGeneralRequest();
        request.setDevice_id(device_id);
        client.dismissNotificationDisplayAlert(request, new Callback<APIResponse<ArrayList<Object>>>() {
            @Override
            public void success(APIResponse<ArrayList<Object>> api, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Registers the push receivers, starts the push manager and requests registration. A startup
     * exception is swallowed, and registration is still requested after it.
     */
    private void initPushwoosh() {
        // Register receivers for push notifications
        registerPushwooshReceivers();

        // Create and start push manager
        PushManager pushManager = PushManager.getInstance(this);

        // Start push manager
        try {
            pushManager.onStartup(this);
        } catch (Exception e) {
            // startup failures are ignored
        }

        // Register for push!
        pushManager.registerForPushNotifications();
    }

    /**
     * The receivers listen on action names built from the package name, so they only match this
     * app's push actions.
     */
    public void registerPushwooshReceivers() {
        // Register receiver for push notifications
        IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
        registerReceiver(mReceiver, intentFilter);

        // Register receiver for push registration events
        registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
    }

    /**
     * Each unregister has its own try, so a receiver that is not registered does not stop the
     * other from being unregistered.
     */
    public void unregisterPushwooshReceivers() {
        // Unregister receivers on pause
        try
        {
            unregisterReceiver(mReceiver);
        }
        catch (Exception e)
        {
            // receiver was not registered
        }

        try
        {
            unregisterReceiver(mBroadcastReceiver);
        }
        catch (Exception e)
        {
            // receiver was not registered
        }
    }

    /**
     * Passes registration broadcasts to checkMessage, which saves a new push token when one
     * arrives.
     */
    BroadcastReceiver mBroadcastReceiver =  new RegisterBroadcastReceiver()
    {
        @Override
        public void onRegisterActionReceive(Context context, Intent intent)
        {
            checkMessage(intent);
        }
    };

    // Receiver for incoming push messages
    private BroadcastReceiver mReceiver = new BasePushMessageReceiver()
    {
        @Override
        protected void onMessageReceive(Intent intent)
        {
            // A push that arrives while this receiver is registered goes only to showMessage; it
            // is not parsed for a device id like a push delivered through checkMessage.
            showMessage("push message is " + intent.getExtras().getString("pw_data_json_string"));

        }
    };

    /**
     * Handles the first push extra found on the intent: a received push is parsed for a device id,
     * and a registration stores its token for registerPushToken. The other events only produce
     * status messages. resetIntentValues then strips the extra so a later pass over the same
     * intent does not handle it again.
     */
    private void checkMessage(Intent intent)
    {
        if (null != intent)
        {
            if (intent.hasExtra("PUSH_RECEIVE_EVENT"))
            {
                String pushData = intent.getExtras().getString("PUSH_RECEIVE_EVENT");
                showMessage("push message is " + pushData);
                handlePushNotificationData(pushData);
            }
            else if (intent.hasExtra("REGISTER_EVENT"))
            {
                String token = intent.getExtras().getString("REGISTER_EVENT");
                Log.d(TAG, "Push token received");
                showMessage("register");
                UserPreferences.setPushToken(this, token);
            }
            else if (intent.hasExtra("UNREGISTER_EVENT"))
            {
                showMessage("unregister");
            }
            else if (intent.hasExtra("REGISTER_ERROR_EVENT"))
            {
                showMessage("register error");
            }
            else if (intent.hasExtra("UNREGISTER_ERROR_EVENT"))
            {
                showMessage("unregister error");
            }

            resetIntentValues();
        }
    }

    /**
     * Removes only the first matching push extra in this order, because the checks form an else-if
     * chain. That matches checkMessage, which handles only one extra per intent.
     */
    private void resetIntentValues()
    {
        Intent mainAppIntent = getIntent();

        if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT"))
        {
            mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
        }
        else if (mainAppIntent.hasExtra("REGISTER_EVENT"))
        {
            mainAppIntent.removeExtra("REGISTER_EVENT");
        }
        else if (mainAppIntent.hasExtra("UNREGISTER_EVENT"))
        {
            mainAppIntent.removeExtra("UNREGISTER_EVENT");
        }
        else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT"))
        {
            mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
        }
        else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT"))
        {
            mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
        }

        setIntent(mainAppIntent);
    }

    /**
     * The body is empty, so the status text passed by the push handlers is dropped.
     */
    private void showMessage(String message)
    {
    }

    /**
     * Sends a beep request for the current device with fixed beep_period 4 and beep_type 1;
     * nothing is sent without a current device.
     */
    public void sendBeep() {
        Device device = getCurrentDevice();

        if (device != null) {
            RestAPIInterface client = RestClient.getService(mSessionOps.getActivity());

            APIGeneralRequest request = new APIGeneralRequest();
            request.setDevice_id(device.getId());
            request.setBeep_period(4);
            request.setBeep_type(1);

            client.sendBeep(request, new Callback<APIResponse<ArrayList<Object>>>() {
                @Override
                public void success(APIResponse<ArrayList<Object>> api, Response response) {
                    if (api != null && ! api.isError()) {
                        handleBeepResponse(true);
                    } else {
                        handleBeepResponse(false);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    handleBeepResponse(false);
                }
            });
        }
    }

    /**
     * Shows a toast only on failure, and only while the activity is not finishing; success is
     * silent.
     */
    private void handleBeepResponse(Boolean success) {
        if (! isFinishing() && ! success) {
            Toast.makeText(MainActivity.this, R.string.unknown_error_message, Toast.LENGTH_SHORT).show();
        }
    }

}
