/*
 * Shows and edits the alarm and general settings of the device that MainActivity reports as
 * current. onCreateView inflates the layout, binds the widgets and makes each alarm card swipeable
 * to reveal undo and share buttons. It then fetches the device settings and the signed-in user
 * from the REST service, one after the other, behind a modal progress dialog. remoteSyncComplete
 * fills the spinners, wires save and cancel, and copies the cached Device settings into the
 * widgets. Saving compares the widgets with those cached settings, sends only the changed fields
 * in one batch request, and on a good reply writes them back into the shared Device and User
 * objects.
 */
package com.renritia.trackimo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renritia.trackimo.enums.DeviceSettingsSyncStatus;
import com.renritia.trackimo.models.Device;
import com.renritia.trackimo.models.Preferences;
import com.renritia.trackimo.models.Settings;
import com.renritia.trackimo.models.User;
import com.renritia.trackimo.rest.APIGeneralRequest;
import com.renritia.trackimo.rest.APIResponse;
import com.renritia.trackimo.rest.APISettingsRequest;
import com.renritia.trackimo.rest.RestAPIInterface;
import com.renritia.trackimo.rest.RestClient;
import com.renritia.trackimo.tools.SwipeTouchListener;
import com.renritia.trackimo.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fragment showing the alarms and general settings of the current device.
 */
public class DeviceSettingsFragment extends Fragment {

	/**
	 * Log tag for the messages written by the save path.
	 */
	public static final String TAG = "DeviceSettingsFragment";

	/**
	 * REST service created in getRemoteSettings; getCurrentUser and updateRemoteSettings reuse it,
	 * so both rely on getRemoteSettings having run with a current device first.
	 */
	private RestAPIInterface mClient = null;
	/**
	 * Modal spinner shown while settings are fetched; the reply and error handlers dismiss it only
	 * if it is still showing.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Root of the inflated layout; every widget lookup goes through it, so it must be set before
	 * loadViews and the other helpers run.
	 */
	private View mView = null;


	private CheckBox mSpeedLimitAlarmCheckbox = null;
	private CheckBox mLowBatteryAlarmCheckbox = null;
	private CheckBox mMovingStartAlarmCheckbox = null;
	private CheckBox mRightKeyAlarmCheckbox = null;
	private CheckBox mLeftKeyAlarmCheckbox = null;
	private CheckBox mSosAlarmCheckbox = null;
	private EditText mDeviceNameField = null;
	private Spinner mTrackEverySpinner = null;
	private EditText mAlarmSpeedField = null;
	private Spinner mMarkerIconSpinner = null;
	private RadioGroup mSpeedUnitSelector = null;
	/**
	 * Captured once in onCreateView; the share, UI, save and local-update steps read and change
	 * these shared objects directly instead of asking the activity again.
	 */
	private MainActivity mMainActivity = null;
	private Device mDevice = null;
	private User mUser = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


		// Inflate the layout for this fragment
		mView = inflater.inflate(R.layout.device_settings, container, false);


		// disable autofocus on first visible field
		TextView deviceNameAlarms = (TextView) mView.findViewById(R.id.deviceNameAlarms);
		// Moves initial focus onto the section header so the first edit field does not receive it.
		deviceNameAlarms.requestFocus();



		// initialize the titles
		setSectionTitles();

		// hide all the alarms not relevant for this device type
		if (Utils.isTurkcellBuild()) {

			// all the general settings for this build
			View speedUnitWrapper = mView.findViewById(R.id.generalSettingsWrapper);
			// When the build check in Utils returns true, the general settings wrapper is hidden,
			// and so are the right and left key alarm cards.
			speedUnitWrapper.setVisibility(View.GONE);
			// no right and left keys
			View rightKeyWrapper = mView.findViewById(R.id.rightKeyWrapper);
			rightKeyWrapper.setVisibility(View.GONE);
			View leftKeyWrapper = mView.findViewById(R.id.leftKeyWrapper);
			leftKeyWrapper.setVisibility(View.GONE);

		}


		// The host must be MainActivity or this cast throws. These reads come before attachSwipe
		// and getRemoteSettings, whose handlers use mDevice and mMainActivity.
		mMainActivity = (MainActivity)getActivity();
		mDevice = mMainActivity.getCurrentDevice();
		mUser = mMainActivity.getSignedInUser();

		// fill the views
		loadViews();

		// attach swipe feature
		attachSwipe();
		// Starts the fetch chain; the spinners and the save and cancel buttons are wired only once
		// remoteSyncComplete runs.
		getRemoteSettings();
		return mView;
	}

	/**
	 * Binds the widget fields from mView; this must happen before remoteSyncComplete, which reads
	 * the checkboxes and spinners.
	 */
	private void loadViews()
	{
		mSpeedLimitAlarmCheckbox = (CheckBox) mView.findViewById(R.id.speedLimitAlarmCheckbox);
		mAlarmSpeedField = (EditText)mView.findViewById(R.id.alarmSpeedField);
		mLowBatteryAlarmCheckbox = (CheckBox) mView.findViewById(R.id.lowBatteryAlarmCheckbox);
		mMovingStartAlarmCheckbox = (CheckBox) mView.findViewById(R.id.movingStartAlarmCheckbox);
		mRightKeyAlarmCheckbox = (CheckBox) mView.findViewById(R.id.rightKeyAlarmCheckbox);
		mLeftKeyAlarmCheckbox = (CheckBox) mView.findViewById(R.id.leftKeyAlarmCheckbox);
		mSosAlarmCheckbox = (CheckBox) mView.findViewById(R.id.sosAlarmCheckbox);
		mDeviceNameField = (EditText) mView.findViewById(R.id.deviceNameField);
		mTrackEverySpinner = (Spinner) mView.findViewById(R.id.trackEverySpinner);
		mMarkerIconSpinner = (Spinner) mView.findViewById(R.id.markerIconSpinner);
		mSpeedUnitSelector = (RadioGroup) mView.findViewById(R.id.speedUnitSelector);
	}


	/**
	 * attaching swipe on the alarm cards to share the alarms with contacts
	 */
	private void attachSwipe()
	{

		// alarm names
		final HashMap<String, String> names = new HashMap<>();
		// These keys match the keys of the views map below, so a swiped card's key finds its
		// dialog title. The same key is passed to ShareDialogFragment as alarmName.
		names.put("speed_limit_alarm", getString(R.string.speed_limit_alarm));
		names.put("low_battery_alarm", getString(R.string.low_battery_alarm));
		names.put("moving_start", getString(R.string.moving_start_alarm));
		names.put("right_key", getString(R.string.right_key_alarm));
		names.put("left_key", getString(R.string.left_key_alarm));
		names.put("sos_key", getString(R.string.sos_key_pressed));

		final HashMap<String, View> views = new HashMap<>();
		views.put("speed_limit_alarm", mView.findViewById(R.id.speedLimitWrapper));
		views.put("low_battery_alarm", mView.findViewById(R.id.lowBatteryWrapper));
		views.put("moving_start", mView.findViewById(R.id.movingStartWrapper));
		views.put("right_key", mView.findViewById(R.id.rightKeyWrapper));
		views.put("left_key", mView.findViewById(R.id.leftKeyWrapper));
		views.put("sos_key", mView.findViewById(R.id.sosKeyWrapper));

		// Each card gets its own swipe listener; alarmName is copied into a final local so the
		// nested listeners can capture the key of their own card.
		Iterator<Map.Entry<String, View>> it = views.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, View> pairs = it.next();

			final String alarmName = pairs.getKey();
			View v = pairs.getValue();

			v.setOnClickListener(null);
			v.setOnTouchListener(new SwipeTouchListener(v, null, new SwipeTouchListener.DismissCallbacks() {
				@Override
				public boolean canDismiss(Object token) {
					// Every card may be swiped.
					return true;
				}

				@Override
				@SuppressLint("InflateParams")
				public void swipeSuccess(final View view, Object token) {

					final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
							(Context.LAYOUT_INFLATER_SERVICE);

					// The card's parent must be a RelativeLayout. The options row is inflated
					// without a parent and appended to that container, so it sits alongside the
					// swiped card.
					final RelativeLayout parent = (RelativeLayout) view.getParent();
					final View options = inflater.inflate(R.layout.alarm_options, null);
					Button undoButton = (Button) options.findViewById(R.id.undoButton);
					Button shareButton = (Button) options.findViewById(R.id.shareButton);

					undoButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Undo slides the card back to its resting place at full opacity over
							// 200 ms and removes the options row. Clearing the animation listener
							// stops a listener left by the swipe from firing again.
							view.animate()
									.translationX(0)
									.alpha(1)
									.setDuration(200)
									.setListener(null);
							parent.removeView(options);

						}
					});

					shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							view.animate()
									.translationX(0)
									.alpha(1)
									.setDuration(200)
									.setListener(null);
							parent.removeView(options);



							// The share dialog takes the index of the current device in
							// MainActivity's list, not its id. If the activity is gone, the device
							// is null or its id is not found, the card is restored and no dialog
							// opens.
							ShareDialogFragment contactsDialog = new ShareDialogFragment();
							MainActivity mainActivity = (MainActivity) getActivity();

							if (mainActivity != null && mDevice != null) {
								Integer currentDeviceIndex = mainActivity.getDeviceIndexById(mDevice.getId());
								if (currentDeviceIndex != null) {

									Bundle args = new Bundle();
									args.putInt("currentDeviceIndex", currentDeviceIndex);
									args.putString("alarmName", alarmName);
									args.putString("dialogTitle", names.get(alarmName));

									contactsDialog.setArguments(args);
									contactsDialog.show(mainActivity.getFragmentManager(), "alarm_contacts");

								}
							}
						}
					});
					parent.addView(options);
				}

				// An abandoned swipe needs no cleanup.
				@Override
				public void swipeCancel(View view, Object token) {

				}
			}));
		}

	}


	/**
	 * remote API is used to get the settings of the currently selected device
	 */
	private void getRemoteSettings()
	{
		// Reads the current device from the activity instead of mDevice, so a retry from the error
		// dialog uses whichever device is current then. With no device, the UI is set up at once
		// and no request is made.
		Device device = ((MainActivity)getActivity()).getCurrentDevice();
		if (device == null) {
			remoteSyncComplete();
		} else {

			final String device_id = device.getId();

			// notify user
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.updating_settings));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Back presses and outside touches cannot close it. The Cancel button opens the error
			// dialog, which offers to close the screen or try again.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					displaySyncErrorDialog();
				}
			});
			mProgressDialog.show();

			// fetch the settings of the current device
			APIGeneralRequest request = new APIGeneralRequest();
			request.setDevice_id(device_id);

			// Kept in mClient so getCurrentUser can send the second request through the same
			// service.
			mClient = RestClient.getService(getActivity());
			mClient.getDeviceSettings(request, new Callback<APIResponse<Settings>>() {
				@Override
				public void success(APIResponse<Settings> api, Response response) {

					// error invalid response or API error
					if (api == null || api.isError()) {
						// A null body or an error flag stops the chain here, and the user is not
						// fetched.
						displaySyncErrorDialog();
						return;
					}


					// got settings, proceed to update
					// success, store new settings locally
					if (api.getModel() != null) {

						// A reply without a model still goes on to the user fetch and leaves the
						// cached settings untouched. The isAdded and activity checks skip the
						// store if the fragment was detached while the request was running.
						Settings settings = api.getModel().getData();

						// update settings
						if (settings != null && isAdded() && getActivity() != null) {
							((MainActivity)getActivity()).setDeviceSettings(device_id, settings);
						}
					}

					// and also get current user
					getCurrentUser();


				}

				@Override
				public void failure(RetrofitError error) {

					// error recieving response from API
					displaySyncErrorDialog();
				}
			});
		}
	}


	/**
	 * get the currently logged in user
	 */
	private void getCurrentUser()
	{
		// Second step of the sync. The progress dialog is dismissed here and not after the
		// settings call, so it stays up across both requests.
		mClient.getCurrentUser(new Callback<APIResponse<User>>() {
			@Override
			public void success(APIResponse<User> api, Response response) {

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// error invalid response or API error
				if (api == null || api.isError()) {
					displaySyncErrorDialog();

				}
				// got user, store it locally
				else if (api.getModel() != null) {
					User user = api.getModel().getData();

					// update user
					if (user != null && isAdded() && getActivity() != null) {
						((MainActivity)getActivity()).setUser(user);
					}
				}

				// Runs after any successful HTTP reply, even one whose body reported an error, so
				// the widgets are filled behind the error dialog.
				remoteSyncComplete();
			}

			@Override
			public void failure(RetrofitError error) {

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				displaySyncErrorDialog();
			}
		});
		// Runs as soon as the request is queued, before any reply, so the widgets are filled from
		// the settings already cached on the Device. A successful reply runs remoteSyncComplete
		// once more.
		remoteSyncComplete();
	}


	/**
	 * Shared error handler for both fetch steps and the Cancel button. It builds the dialog on
	 * mMainActivity and checks isAdded, so a reply that arrives after the fragment has left shows
	 * nothing.
	 */
	private void displaySyncErrorDialog()
	{
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (isAdded() && mMainActivity != null) {
			AlertDialog dialog = new AlertDialog.Builder(mMainActivity)
					.setTitle(mMainActivity.getString(R.string.error))
					.setMessage(mMainActivity.getString(R.string.failed_to_update_settings))
					.setNegativeButton(mMainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// just close settings
							closeSettings();

						}
					})
					.setPositiveButton(mMainActivity.getString(R.string.try_again_button), new DialogInterface.OnClickListener() {
						// Retry restarts from the settings request, which creates a new progress
						// dialog and a new service.
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// retry
							getRemoteSettings();
						}
					})
					.create();

			// show the dialog
			dialog.show();
		}
	}

	/**
	 * called when any required data has been manually synced remotely (including user & settings)
	 */
	private void remoteSyncComplete()
	{
		// init the spinners
		initTrackingModeSpinner();
		// Both spinner adapters must be in place before updateUIFromSettings sets their positions,
		// because a selection needs the adapter's items to exist.
		initMarkerIconSpinner();

		// setup the click listeners
		Button cancelButton = (Button) mView.findViewById(R.id.settingsCancelButton);
		// setOnClickListener replaces the earlier listener, so running this method twice still
		// leaves one handler per button.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeSettings();
			}
		});

		Button saveButton = (Button) mView.findViewById(R.id.settingsSaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCurrentSettings();
			}
		});

		// now populate the ui
		updateUIFromSettings();
	}


	/**
	 * set the device name in section headers
	 */
	@SuppressLint("DefaultLocale")
	private void setSectionTitles()
	{
		// initialize the section titles
		TextView alarmSection = (TextView) mView.findViewById(R.id.deviceNameAlarms);
		TextView generalSection = (TextView) mView.findViewById(R.id.deviceNameSettings);
		TextView generalSettingsTitle = (TextView) mView.findViewById(R.id.generalSettingsTitle);

		// Falls back to the n/a string when no device is selected.
		Device device = ((MainActivity) getActivity()).getCurrentDevice();
		String name;
		if (device != null) {
			name = device.getName();
		} else {
			name = getString(R.string.n_a);
		}

		// alarm section
		String alarmsTitle = String.format("%s %s", name, getString(R.string.alarms));
		// A title is the device name plus the section word; a device named Car gives "CAR ALARMS"
		// if that word is Alarms. toUpperCase uses the default locale.
		alarmsTitle = alarmsTitle.toUpperCase();

		// general settings
		String generalTitle = String.format("%s %s", name, getString(R.string.settings));
		generalTitle = generalTitle.toUpperCase();
		alarmSection.setText(alarmsTitle);
		generalSection.setText(generalTitle);

		// general settings section
		generalSettingsTitle.setText(generalSettingsTitle.getText().toString().toUpperCase());

	}

	private void updateUIFromSettings()
	{

		// if no speed limit is set, hide speed field
		int alarmSpeedFieldVisibility;
		// Visibility is first taken from the checkbox state. The setChecked calls below fire the
		// listener when the state changes, which brings the speed field in line with the stored
		// setting.
		if (mSpeedLimitAlarmCheckbox.isChecked()) {
			alarmSpeedFieldVisibility = View.VISIBLE;
		} else {
			// INVISIBLE keeps the field's space, so the layout does not shift when the alarm is
			// toggled.
			alarmSpeedFieldVisibility = View.INVISIBLE;
		}
		mAlarmSpeedField.setVisibility(alarmSpeedFieldVisibility);

		// also show/hide the speed box whenever pressed
		mSpeedLimitAlarmCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int visibility = isChecked ? View.VISIBLE : View.INVISIBLE;
				mAlarmSpeedField.setVisibility(visibility);
			}
		});


		// get the device settings
		if (mDevice != null) {
			Settings settings = mDevice.getSettings();
			if (settings != null) {

				// update checkboxes
				mSpeedLimitAlarmCheckbox.setChecked(settings.isSpeedLimitAlarm());
				mLowBatteryAlarmCheckbox.setChecked(settings.isLowBatteryAlarm());
				mMovingStartAlarmCheckbox.setChecked(settings.isMovingStart());
				mRightKeyAlarmCheckbox.setChecked(settings.isRightKey());
				mLeftKeyAlarmCheckbox.setChecked(settings.isLeftKey());
				mSosAlarmCheckbox.setChecked(settings.isSosKey());

				// update other fields
				mDeviceNameField.setText(mDevice.getName());
				// The tracking mode is stored as an index into the refresh_intervals array, so the
				// server values and the spinner order must match.
				mTrackEverySpinner.setSelection(settings.getTrackingMode());
				// The stored speed limit value must not be null, since toString is called on it
				// directly.
				mAlarmSpeedField.setText(settings.getSpeedLimitAlarmValue().toString());

				// Icon ids are 1-based strings and spinner positions are 0-based: icon id "2"
				// selects position 1, which shows marker_icon_2. The id must parse as an integer
				// or parseInt throws.
				int iconId = Integer.parseInt(mDevice.getIconId()) - 1;
				mMarkerIconSpinner.setSelection(iconId);

				// The speed unit comes from the activity's user preference, not from the device
				// settings; without an activity it falls back to km/h.
				if (mMainActivity != null && mMainActivity.isMph()) {
					mSpeedUnitSelector.check(R.id.radioButtonMph);
				} else {
					mSpeedUnitSelector.check(R.id.radioButtonKmh);
				}
			}
		}
	}


	private void initTrackingModeSpinner()
	{
		Activity activity = getActivity();
		if (activity != null) {
			// The spinner lists the refresh_intervals strings, and its positions double as the
			// tracking mode values sent to the server.
			Spinner spinner = (Spinner) mView.findViewById(R.id.trackEverySpinner);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
					R.array.refresh_intervals, android.R.layout.simple_spinner_item);
			if (adapter != null) {
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
			}
		}
	}

	private void initMarkerIconSpinner()
	{
		Activity activity = getActivity();
		if (activity != null) {
			Spinner spinner = (Spinner) mView.findViewById(R.id.markerIconSpinner);

			// Uses the image adapter below, so the spinner shows marker pictures and a position
			// maps to an icon id by adding one.
			MarkerIconAdapter adapter = new MarkerIconAdapter(getActivity(), android.R.layout
					.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
	}


	private void saveCurrentSettings()
	{
		if (mDevice == null) {
			Log.e(TAG, "Device object is missing from settings");
			return;
		}
		// Only fields that differ from the cached Settings and Device go into the request. With no
		// cached settings nothing is compared or sent, and the screen just closes.
		Settings settings = mDevice.getSettings();

		APISettingsRequest request = new APISettingsRequest();
		request.setDevice_id(mDevice.getId());
		boolean isSettingsChanged = false;

		if (settings != null) {

			if (settings.isLowBatteryAlarm() != mLowBatteryAlarmCheckbox.isChecked()) {
				request.setLow_battery(mLowBatteryAlarmCheckbox.isChecked());
				isSettingsChanged = true;
			}

			if (settings.isMovingStart() != mMovingStartAlarmCheckbox.isChecked()) {
				request.setMoving_start(mMovingStartAlarmCheckbox.isChecked());
				isSettingsChanged = true;
			}

			// The three key alarms are sent together: if any one changed, all three current values
			// go into the request.
			if (settings.isRightKey() != mRightKeyAlarmCheckbox.isChecked()
					|| settings.isLeftKey() != mLeftKeyAlarmCheckbox.isChecked()
					|| settings.isSosKey() != mSosAlarmCheckbox.isChecked()) {

				// update alarms
				boolean rightKey = mRightKeyAlarmCheckbox.isChecked();
				boolean leftKey = mLeftKeyAlarmCheckbox.isChecked();
				boolean sosKey = mSosAlarmCheckbox.isChecked();

				request.setRight_key(rightKey);
				request.setLeft_key(leftKey);
				request.setSos_key(sosKey);
				isSettingsChanged = true;
			}

			// The typed name is compared with the cached device name and sent exactly as entered.
			if (!mDevice.getName().equals(mDeviceNameField.getText().toString())) {
				request.setDevice_name(mDeviceNameField.getText().toString());
				isSettingsChanged = true;
			}

			// The selected position is sent as a string, so position 2 becomes tracking mode "2".
			if (settings.getTrackingMode() != mTrackEverySpinner.getSelectedItemPosition()) {
				request.setTracking_mode(Integer.toString(mTrackEverySpinner.getSelectedItemPosition()));
				isSettingsChanged = true;
			}

			// Position 0 becomes icon id "1", the reverse of the minus one in
			// updateUIFromSettings.
			String iconId = Integer.toString(mMarkerIconSpinner.getSelectedItemPosition() + 1);
			if (!mDevice.getIconId().equals(iconId)) {
				request.setIcon_id(iconId);
				isSettingsChanged = true;
			}

			String speedUnit;
			// Any state other than the km/h button being checked, including none checked, counts
			// as mph.
			if (mSpeedUnitSelector.getCheckedRadioButtonId() == R.id.radioButtonKmh) {
				speedUnit = "kph";
			} else {
				speedUnit = "mph";
			}

			int speedLimitValue;
			String speedLimitStrValue = mAlarmSpeedField.getText().toString();
			// An empty or non-numeric field becomes 0, so "" or "abc" sends a limit of 0 whenever
			// the speed block is sent.
			try {
				speedLimitValue = Integer.parseInt(speedLimitStrValue);
			} catch (Exception e) {
				e.printStackTrace();
				speedLimitValue = 0;
			}

			// the speed limit should be updated on the server
			if (settings.isSpeedLimitAlarm() != mSpeedLimitAlarmCheckbox.isChecked() ||
					!settings.getSpeedLimitAlarmValue().equals(speedLimitValue)) {
				request.setSpeedLimitAlarm(mSpeedLimitAlarmCheckbox.isChecked());
				request.setSpeedLimitAlarmValue(speedLimitValue);
				request.setSpeedUnit(speedUnit);
				isSettingsChanged = true;
			}

			// check if speed unit has been updated
			String currentSpeedUnit = ((MainActivity) getActivity()).isMph() ? "mph" : "kph";
			if (!speedUnit.equals(currentSpeedUnit)) {
				request.setSpeedLimitAlarm(mSpeedLimitAlarmCheckbox.isChecked());
				request.setSpeedLimitAlarmValue(speedLimitValue);
				request.setSpeedUnit(speedUnit);
				isSettingsChanged = true;
			}
		}

		if (isSettingsChanged) {
			updateRemoteSettings(request);
		}
		// The screen closes at once; the batch request finishes in the background and reports
		// through mMainActivity, which stays set after the fragment is removed.
		closeSettings();
	}


	/**
	 * remote settings need to be updated
	 * @param request
	 */
	private void updateRemoteSettings(final APISettingsRequest request)
	{

		// A request without a device id is dropped without any callback.
		final String device_id = request.getDevice_id();
		if (device_id == null) {
			return;
		}

		if (mMainActivity != null) {
			// Marks the device as syncing before the request. Failures report through
			// settingsUpdateFailedCallback, and a successful local update reports through
			// settingsUpdatedCallback.
			mMainActivity.updateDeviceSettingsSyncStatus(device_id, DeviceSettingsSyncStatus.SYNC);
		}

		mClient.setDeviceSettingsBatch(request, new Callback<APIResponse<ArrayList<Object>>>() {
			@Override
			public void success(APIResponse<ArrayList<Object>> api, Response response) {

				// API error or an empty answer
				if (api == null || api.isError()) {
					remoteSettingsUpdateFailed(device_id);
				} else if (api.getModel() != null) {
					Log.d(TAG, "Settings updated successfully");

					// update settings locally since remote update was successful
					updateLocalSettings(request);

				} else {

					// first 2 cases failed, send error
					remoteSettingsUpdateFailed(device_id);
				}

			}

			@Override
			public void failure(RetrofitError response) {
				remoteSettingsUpdateFailed(device_id);
			}
		});
	}

	private void remoteSettingsUpdateFailed(String device_id)
	{
		// Uses the stored activity reference, which is still set after closeSettings has removed
		// the fragment.
		if (mMainActivity != null) {
			mMainActivity.settingsUpdateFailedCallback(device_id);
		}
	}

	private void updateLocalSettings(APISettingsRequest request)
	{

		// Copies the sent fields into the shared Device and Settings objects so the app sees the
		// new values without fetching them again. It stops if the device is missing or the request
		// was built for another device. Settings is not null here, because a request is sent only
		// when cached settings existed.
		if (mDevice == null || request.getDevice_id() == null
				|| request.getDevice_id() != mDevice.getId()) {
			return;
		}

		Settings settings = mDevice.getSettings();

		// update device fields
		if (request.getDevice_name() != null) {
			 // Fields left null in the request were unchanged and are skipped.
			 mDevice.setName(request.getDevice_name());
		}

		if (request.getIcon_id() != null) {
			mDevice.setIconId(request.getIcon_id());
		}


		// update settings
		if (request.getLeft_key() != null) {
			settings.setLeftKey(request.getLeft_key());
		}
		if (request.getRight_key() != null) {
			settings.setRightKey(request.getRight_key());
		}
		if (request.getSos_key() != null) {
			settings.setSosKey(request.getSos_key());
		}
		if (request.getLow_battery() != null) {
			settings.setLowBatteryAlarm(request.getLow_battery());
		}
		if (request.getMoving_start() != null) {
			settings.setMovingStart(request.getMoving_start());
		}


		// The limit fields are applied only as the full group that saveCurrentSettings always
		// builds.
		if (request.getSpeedLimitAlarm() != null && request.getSpeedLimitAlarmValue() != null
				&& request.getSpeedUnit() != null) {
			settings.setSpeedLimitAlarm(request.getSpeedLimitAlarm());
			settings.setSpeedLimitAlarmValue(request.getSpeedLimitAlarmValue());

			// speed unit
			Preferences prefs = new Preferences(request.getSpeedUnit());
			if (mMainActivity != null && mUser != null) {
				mUser.setPreferences(prefs);
				mMainActivity.setUser(mUser);
			}
		}


		// settings have been updated on the server
		// we need to let mainactivity know about this
		if (mMainActivity != null) {
			// Tells the activity that this device's settings now match the server.
			mMainActivity.settingsUpdatedCallback(mDevice.getId());
		}

	}

	/**
	 * Cancel, save and the error dialog's cancel all leave the screen through here; without an
	 * activity nothing happens.
	 */
	private void closeSettings()
	{
		// close the settings action
		MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null) {
			mainActivity.closeSettingsFragment();
		}
	}

	/**
	 * Spinner adapter whose items are their own positions. getCount comes from mItems, so adding a
	 * drawable adds a choice, whose icon id is its position plus one.
	 */
	private class MarkerIconAdapter extends ArrayAdapter<Integer> {

		private Context mContext = null;

		private int[] mItems = {
				R.drawable.marker_icon_1,
				R.drawable.marker_icon_2,
				R.drawable.marker_icon_3
		};

		public MarkerIconAdapter(Context context, int resource) {
			super(context, resource);

			mContext = context;
		}

		/**
		 * Returns the position itself, because the superclass list is created empty and holds no
		 * items.
		 */
		@Override
		public Integer getItem(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) getImageView(position, convertView, parent);
			// Dropdown rows get 15 px of padding above and below; the closed spinner shows the
			// bare image.
			imageView.setPadding(0, 15, 0, 15);
			return imageView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getImageView(position, convertView, parent);
		}

		private View getImageView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused; the cast expects recycled views to be this adapter's
			// ImageViews.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(mContext);
			}
			// getResources belongs to the enclosing fragment, so the fragment must still be
			// attached when rows are drawn.
			imageView.setImageDrawable(getResources().getDrawable(mItems[position]));
			return imageView;
		}
	}
}
