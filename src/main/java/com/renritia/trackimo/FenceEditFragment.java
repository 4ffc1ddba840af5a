package com.renritia.trackimo;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renritia.trackimo.models.Bound;
import com.renritia.trackimo.models.Device;
import com.renritia.trackimo.models.Fence;
import com.renritia.trackimo.models.Location;
import com.renritia.trackimo.rest.APIError;
import com.renritia.trackimo.rest.APIFenceRequest;
import com.renritia.trackimo.rest.APIFenceResponse;
import com.renritia.trackimo.rest.APIResponse;
import com.renritia.trackimo.rest.RestAPIInterface;
import com.renritia.trackimo.rest.RestClient;
import com.renritia.trackimo.tools.SessionOps;
import com.renritia.trackimo.tools.SphericalUtil;
import com.renritia.trackimo.tools.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FenceEditFragment extends Fragment {
	public static final String TAG = "FenceEditFragment";
	
	public static final Integer EDIT_MODE_PADDING = 40;
	public static final float KM_TO_MILES_RATIO = 0.621371f;			// Conversion coefficient: kilometer to miles

	private RestAPIInterface mClient = null;							// API interface client

	private SessionOps mSessionOps = null;								// Session operations object
	private ProgressDialog mProgressDialog = null;						// Progress dialog
	private GoogleMap mMap= null;										// Map object reference

	private LatLng mNewNELatLng = null;									// Bounding box NE corner geo-location
	private LatLng mNewSWLatLng = null;									// Bounding box SW corner geo-location

	private Device mDevice = null;										// Device owning the fence
	private Fence mFence = null;										// Original fence being edited
	private String mAlarmId = null;										// Alarm ID of the fence
	private String mFenceName = null;									// Name of the fence

	private boolean isNewFence = false;									// Toggles whether we're editing an existing fence (false) or adding a new one (true)
	private boolean isMetric = true;									// User's distance units preferences (true==metric)

	private EditText mFenceNameField = null;
	private SeekBar mFenceWidthSlider = null;							// Width adjustment slider
	private SeekBar mFenceHeightSlider = null;							// Height adjustment slider
	private TextView mFenceWidthValue = null;							// Width value
	private TextView mFenceHeightValue = null;							// Height value

	private Integer mFenceControlBoxHeight = 0;							// Vertical real estate ocupied by the fence configuration panel
	private boolean isMapResized = false;								// Flag for remembering if the map has been resized to accommodate the fence box

	private View mFenceBox = null;										// The UI elements that mirrors the wireframe shown on the map
	private boolean isEnterAnimationDone = false;						// Set once the slide-in has ended and shown the box

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mClient = RestClient.getService(getActivity());			// Get the API

		mSessionOps = new SessionOps(getActivity());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		String alarmId = args.getString("alarmId", null);
		String deviceId = args.getString("deviceId", null);
		// A missing alarmId means a new fence is being created.
		if (alarmId == null) {
			isNewFence = true;
		}
		else {
			isNewFence = false;
			mAlarmId = alarmId;
		}

		// Figure out what device we're dealing with
		mDevice = ((MainActivity) getActivity()).getDeviceById(deviceId);

		if (!isNewFence)	// Editing existent fence
			mFence = mDevice.getFenceById(alarmId);
		else {
			// A device with no location still gets a fence, built around a default Location.
			Location location = mDevice.getLocation();
			if (location == null) {
				location = new Location();
			}
			mFence = new Fence(location.getPosition());		// New fence
		}

		// Keep a local copy of the NE and SW corners
		mNewNELatLng = new LatLng(mFence.getNELatLng().latitude, mFence.getNELatLng().longitude);
		// The edits work on these copies. mFence is changed only after a successful save, so
		// cancelling leaves it untouched.
		mNewSWLatLng = new LatLng(mFence.getSWLatLng().latitude, mFence.getSWLatLng().longitude);

		View view = inflater.inflate(R.layout.fence_edit, container, false);
		return view;
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Only the enter animation gets a listener. The box becomes visible, and the sliders and
		// camera listener are wired, only after the slide-in ends.
		int animatorId = (enter) ? R.anim.slide_in_top : R.anim.slide_out_top;
		Animator anim;

		if (!enter) {
			anim = super.onCreateAnimator(transit, enter, nextAnim);
		}
		else {
			anim = AnimatorInflater.loadAnimator(getActivity(), animatorId);
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					Log.d(TAG, "Animation end");
					isEnterAnimationDone = true;
					mFenceBox.setVisibility(View.VISIBLE);
					onAnimationComplete();
				}
			});
		}
		return anim;													// Pass on the animation
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "Entering fence edit mode");

		// Initialize the fence editor
		initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "Exiting fence edit mode");

		// Undoes what initViews set up: the tilt lock, the visible box and the map padding.
		setMapTiltLock(false);
		mFenceBox.setVisibility(View.INVISIBLE);
		restoreMapSize();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A new view slides in again before its box shows.
		isEnterAnimationDone = false;
		// The map outlives the editor: its camera no longer moves this box.
		if (mMap != null) {
			mMap.setOnCameraChangeListener(null);
		}
	}

	private void setMapTiltLock(boolean lock) {
		if (mMap != null) {
			mMap.getUiSettings().setTiltGesturesEnabled(!lock);
		}
	}
	
	private void initViews() {
		// Get static UI element references
		View view = getView();

		// Initial setting of box attributes
		mFenceBox = view.findViewById(R.id.fenceBox);
		// The box stays hidden until the enter animation finishes; a later resume shows it at once.
		mFenceBox.setVisibility(isEnterAnimationDone ? View.VISIBLE : View.INVISIBLE);

		// Set up name field
		mFenceNameField = (EditText) view.findViewById(R.id.fenceNameFIeld);
		if (!isNewFence) {
			String fenceName = mFence.getName();
			mFenceNameField.setText(fenceName);
			// The cursor is placed at the end of the existing name.
			mFenceNameField.setSelection(fenceName.length());
		}
		else {
			mFenceNameField.setText("");
			mFenceNameField.setSelection(0);
		}

		// Set up reference to the map object
		mMap = ((MainActivity) getActivity()).getMap();

		// Lock map tilt while in fence edit mode
		setMapTiltLock(true);

		// Set up reference to the sliders
		mFenceWidthSlider = (SeekBar) view.findViewById(R.id.fenceWidthSlider);
		mFenceHeightSlider = (SeekBar) view.findViewById(R.id.fenceHeightSlider);

		// Set up cancel button
		Button cancelButton = (Button) view.findViewById(R.id.fenceEditCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).closeFenceEditFragment();
			}
		});

		// Set up save button
		Button saveButton = (Button) view.findViewById(R.id.fenceEditSaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFence();
			}
		});

		//Fit map view to accommodate the fence box
		fitMapView(view);
	}

	//==============================================================================================
	// saveFence
	//----------------------------------------------------------------------------------------------
	/**
	 * Validates user input and executes save operation.
	 */
	//==============================================================================================
	private void saveFence() {
		// Validate fence name
		mFenceName = mFenceNameField.getText().toString();
		if (mFenceName.isEmpty()) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.please_enter_fence_name))
					.setNegativeButton(getString(R.string.ok), null)
					.create();
			dialog.show();
			return;
		}

		// Validate fence dimensions
		if ((mFenceHeightSlider.getProgress() == 0) || (mFenceWidthSlider.getProgress() == 0)) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(getString(R.string.invalid_fence))
					.setNegativeButton(getString(R.string.ok), null)
					.create();
			dialog.show();
			return;
		}

		// Create API request object
		final APIFenceRequest request = new APIFenceRequest();
		request.setDevice_id(mDevice.getId());
		// New fences use direction 2. Existing fences keep their own direction below.
		request.setDirection(2);
		// The SW corner is sent as point 1 and the NE corner as point 2.
		request.setLat1(Double.toString(mNewSWLatLng.latitude));
		request.setLong1(Double.toString(mNewSWLatLng.longitude));
		request.setLat2(Double.toString(mNewNELatLng.latitude));
		request.setLong2(Double.toString(mNewNELatLng.longitude));
		request.setName(mFenceName);

		if (!isNewFence) {
			request.setAlarm_id(mAlarmId);
			request.setDirection(mFence.getDirection());
		}

		mSessionOps.call(new Callable<Void>() {
			// The callable keeps a reference to itself so expired-session handling is given this
			// same save call.
			final Callable<Void> callable = this;
			@Override
			public Void call() throws Exception {
				// If the fragment has lost its activity, nothing is shown and no request is sent.
				if (getActivity() != null) {
					mProgressDialog = new ProgressDialog(getActivity());
					mProgressDialog.setMessage(getString(R.string.saving));
					mProgressDialog.show();

					if (isNewFence) {
						mClient.createFence(request, new Callback<APIResponse<APIFenceResponse>>() {
							@Override
							public void success(APIResponse<APIFenceResponse> api, Response response) {
								fenceSuccess(api, response, callable);
							}

							@Override
							public void failure(RetrofitError error) {
								fenceFailure(error);
							}
						});
					} else {
						mClient.editFence(request, new Callback<APIResponse<APIFenceResponse>>() {
							@Override
							public void success(APIResponse<APIFenceResponse> api, Response response) {
								fenceSuccess(api, response, callable);
							}

							@Override
							public void failure(RetrofitError error) {
								fenceFailure(error);
							}
						});
					}
				}
				return null;
			}
		});
	}

	/**
	 * Implements REST call success handler.
	 * @param api Returned object.
	 * @param response Response metadata.
	 * @param callable Callable reference.
	 */
	private void fenceSuccess(APIResponse<APIFenceResponse> api, Response response, Callable<Void> callable) {
		// The progress dialog is dismissed even if the fragment has since been detached.
		if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
			mProgressDialog.dismiss();
		}
		if (!isAdded()) {						// Check if fragment is still attached to context
			return;
		}

		if (api != null) {
			if (api.isError()) {                                    // API call completed with an error
				// NO_AVAILABLE_ALARM_NUMBER_OF_THIS_TYPE (5) is reported as the fence limit being
				// reached. Other errors show the server message.
				if (api.isLoginError()) {
					mSessionOps.handleExpiredSession(callable);
				} else if (api.getErrorCode() == APIError.NO_AVAILABLE_ALARM_NUMBER_OF_THIS_TYPE.getCode()) {
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setMessage(getString(R.string.maximum_geofence_limit_reached))
							.setNegativeButton(getString(R.string.ok), null)
							.create();
					dialog.show();
				} else {
					handleFenceError(api.getErrorMsg());
				}
			} else {                                        // API call completed with no errors
				APIFenceResponse data = api.getModel().getData();		// Fence response data

				// Update original device fence object
				mFence.setAlarmId(data.getAlarm_id().toString());
				// For an existing fence, mFence is the device's own fence object, so these updates
				// are seen by the device's fence list.
				mFence.setName(mFenceName);
				Bound sw = new Bound(mNewSWLatLng.latitude, mNewSWLatLng.longitude);
				Bound ne = new Bound(mNewNELatLng.latitude, mNewNELatLng.longitude);
				List<Bound> bounds = new ArrayList<>();
				bounds.add(sw);
				bounds.add(ne);
				mFence.setBounds(bounds);

				// Only a new fence is appended, so an edited fence is never added twice.
				if (isNewFence) {										// Add new fence to the device fences collection
					mDevice.getFences().add(mFence);
				}

				// Close the fence editing panel
				((MainActivity) getActivity()).closeFenceEditFragment();
			}
		} else {
			handleFenceError(null);
		}
	}

	/**
	 * Handle REST call failure.
	 * @param error Error detail.
	 */
	private void fenceFailure(RetrofitError error) {
		if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
			mProgressDialog.dismiss();
		}
		if (!isAdded()) {								// Check if fragment is still attached to context
			return;
		}

		Utils.handleRetrofitError(getActivity(), error);
	}

	/**
	 * Fence operation error handler function.
	 * @param message Error message.
	 */
	private void handleFenceError(String message) {
		String s = (message != null) ? message : getString(R.string.unknown_error_message);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.error))
				.setMessage(s)
				.create();
		dialog.show();
	}

	private void fitMapView(final View view) {
		// Add a global layout listener so we can make all the necessary adjustments when layout completes
		ViewTreeObserver vto = view.getViewTreeObserver();
		// The panel height is only known after layout. The listener removes itself on its first
		// call, so the padding and initial box are applied once per initViews call.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = view.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}

				// Resize the map to accommodate for the fence editing panel
				LinearLayout fenceEditWrapper = (LinearLayout) view.findViewById(R.id.fenceEditWrapper);
				// The map's top padding leaves room for the panel plus EDIT_MODE_PADDING.
				// isMapResized lets restoreMapSize undo this only if it was applied.
				mFenceControlBoxHeight = fenceEditWrapper.getHeight();
				// Set the map's padding
				mMap.setPadding(0, mFenceControlBoxHeight + EDIT_MODE_PADDING, 0, 0);

				isMapResized = true;
				onMapViewResized();
			}
		});
	}

	private void restoreMapSize() {
		if (isMapResized) {
			mMap.setPadding(0, 0, 0, 0);
			isMapResized = false;
		}
	}

	/**
	 * This event is called once we know the map size has been changed. It is another
	 * opportunity to initialize the UI.
	 */
	private void onMapViewResized() {

		drawFenceBox();
	}

	private void onAnimationComplete() {

		initSeekBars();
		// The box stays fixed on screen while the map moves, so every camera change re-reads it
		// into new fence corners.
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				applyBoxToMap();
			}
		});
	}

	private void drawFenceBox() {
		// Get bounds
		LatLng ne = mFence.getNELatLng();
		LatLng sw = mFence.getSWLatLng();

		addMarker(ne, "NE");
		addMarker(sw, "SW");

		// NE and SW corners may not be sufficient to properly understand orientation.
		// Thus, we'll use a try block and swap N/S latitudes if an exception is thrown.
		LatLngBounds bounds;
		// LatLngBounds rejects a southwest corner whose latitude is above the northeast one. In
		// that case the two latitudes are swapped below so the bounds can still be built, and the
		// swapped corners are used for the screen box too.
		try {
			bounds = new LatLngBounds(sw, ne);
		} catch (IllegalArgumentException e) {
			// Swapping SW and NE corners...
			LatLng naturalSW = new LatLng(ne.latitude, sw.longitude);
			LatLng naturalNE = new LatLng(sw.latitude, ne.longitude);
			sw = naturalSW;
			ne = naturalNE;
			bounds = new LatLngBounds(sw, ne);
		}
		// Create new camera update object
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
		// The camera is fitted to the fence with 50 px padding before projecting, so the corner
		// pixels below match what is on screen.
		mMap.moveCamera(cameraUpdate);

		Projection projection = mMap.getProjection();
		Point nePoint = projection.toScreenLocation(ne);
		Point swPoint = projection.toScreenLocation(sw);

		// Screen y grows downward, so the height is SW.y minus NE.y. For example, NE at (700, 300)
		// and SW at (200, 900) give a 500 x 600 box placed at left 200, top 300.
		int w = nePoint.x - swPoint.x;
		int h = swPoint.y - nePoint.y;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFenceBox.getLayoutParams();
		params.width = w;
		params.height = h;
		params.leftMargin = swPoint.x;
		params.topMargin = nePoint.y;
		mFenceBox.setLayoutParams(params);
	}

	private void initSeekBars() {
		View view = getView();

		int widthPos = getWidthSliderPos();
		int heightPos = getHeightSliderPos();

		// Set up reference to the sliders
		mFenceWidthSlider = (SeekBar) view.findViewById(R.id.fenceWidthSlider);
		mFenceHeightSlider = (SeekBar) view.findViewById(R.id.fenceHeightSlider);
		// The sliders are set from the current box size before the listener is attached below, so
		// these initial values don't resize the box.
		mFenceWidthSlider.setProgress(widthPos);
		mFenceHeightSlider.setProgress(heightPos);

		mFenceWidthValue = (TextView) view.findViewById(R.id.fenceWidthValue);
		mFenceHeightValue = (TextView) view.findViewById(R.id.fenceHeightValue);

		refreshLabels();

		SeekBar.OnSeekBarChangeListener seekbarListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// One listener serves both sliders, and they are told apart by identity.
				boolean isWidthSlider = (seekBar == mFenceWidthSlider);
				if (isWidthSlider) {
					updateBoxWidth(progress);
				} else {
					updateBoxHeight(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Geo corners and labels are recomputed only on release. While dragging, only the
				// box itself is resized.
				applyBoxToMap();
			}
		};

		mFenceWidthSlider.setOnSeekBarChangeListener(seekbarListener);
		mFenceHeightSlider.setOnSeekBarChangeListener(seekbarListener);
	}

	private void applyBoxToMap() {
		Projection projection = mMap.getProjection();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFenceBox.getLayoutParams();
		// The on-screen box is turned back into geo corners. NE is the top-right pixel (left +
		// width, top) and SW is the bottom-left pixel (left, top + height).
		int neX = params.width + params.leftMargin;
		int neY = params.topMargin;
		int swX = params.leftMargin;
		int swY = neY + params.height;

		Point ne = new Point(neX, neY);
		Point sw = new Point(swX, swY);

		mNewNELatLng = projection.fromScreenLocation(ne);
		mNewSWLatLng = projection.fromScreenLocation(sw);

		addMarker(mNewNELatLng, "NE");
		addMarker(mNewSWLatLng, "SW");

		refreshLabels();
	}

	private void updateBoxWidth(int progress) {

		double screenWidth = getView().getWidth();
		// The slider value is a percentage of the view width, and the box stays horizontally
		// centred. For example, a 1080 px view at 50 gives a 540 px box with a 270 px left margin.
		// A value of 0 gives a zero-width box, which saveFence rejects.
		double ratio = progress / 100.0;
		double newBoxWidth = (progress > 0) ? (screenWidth * ratio) : 0;

		// Re-center the box
		double leftMargin = (screenWidth - newBoxWidth) / 2.0;

		// Apply new box parameters
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFenceBox.getLayoutParams();
		params.width = (int) Math.round(newBoxWidth);
		params.leftMargin = (int) Math.round(leftMargin);
		mFenceBox.setLayoutParams(params);
	}

	private void updateBoxHeight(int progress) {

		double screenHeight = ((MainActivity) getActivity()).getMainScreenHeight();
		// The height percentage applies only to the space below the editing panel, and the top
		// margin is shifted down by the panel height. For example, a screen height of 1920 with a
		// 400 px panel at 50 gives a 760 px box at top 380 + 400 = 780.
		double adjustedScreenHeight = (screenHeight - mFenceControlBoxHeight);		// Fence editing panel reduces vertical space
		double ratio = progress / 100.0;
		double newBoxHeight = (progress > 0) ? (adjustedScreenHeight * ratio) : 0;

		// Re-center the box
		double topMargin = (adjustedScreenHeight - newBoxHeight) / 2.0 + mFenceControlBoxHeight;

		// Apply new box parameters
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFenceBox.getLayoutParams();
		params.height = (int) Math.round(newBoxHeight);
		params.topMargin = (int) Math.round(topMargin);
		Log.d(TAG, "New height: " + params.height + "px");
		Log.d(TAG, "New top margin: " + params.topMargin + "px");
		mFenceBox.setLayoutParams(params);
	}

	private void refreshLabels() {
		// The labels exist only after initSeekBars has run. Until then, refreshes are ignored.
		if ((mFenceWidthValue == null) || (mFenceHeightValue == null)) {
			return;
		}
		String widthStr, heightStr;
		if ((mNewNELatLng == null) || (mNewSWLatLng == null)) {
			widthStr = heightStr = getString(R.string.n_a);
		} else {
			widthStr = getDistanceString(getBoxGeoWidth());
			heightStr = getDistanceString(getBoxGeoHeight());
		}
		mFenceWidthValue.setText(widthStr);
		mFenceHeightValue.setText(heightStr);
	}

	private double getBoxGeoWidth() {
		// The width is measured along the northern edge, from NW to NE.
		LatLng nw = new LatLng(mNewNELatLng.latitude, mNewSWLatLng.longitude);		// Find the NW corner
		return SphericalUtil.computeDistanceBetween(nw, mNewNELatLng);
	}

	private double getBoxGeoHeight() {
		// The height is measured along the eastern edge, from SE to NE.
		LatLng se = new LatLng(mNewSWLatLng.latitude, mNewNELatLng.longitude);		// Find the SE corner
		return SphericalUtil.computeDistanceBetween(se, mNewNELatLng);
	}

	@SuppressLint("DefaultLocale")
	private String getDistanceString(double distance) {
		// The distance is in metres. For example, 2500 m shows as "2.50 km", or as "1.55 miles"
		// (2.5 x 0.621371). The default locale picks the decimal separator.
		double km = distance / 1000;
		String output;
		if (isMetric) {
			output = String.format("%.2f km", km);
		} else {
			double miles = km * KM_TO_MILES_RATIO;
			output = String.format("%.2f miles", miles);
		}
		return output;
	}

	private int getWidthSliderPos() {
		// Falls back to the midpoint when there is no box yet.
		if (mFenceBox == null)
			return 50;

		double screenWidth = getView().getWidth();
		double fenceBoxWidth = mFenceBox.getWidth();
		// This is the inverse of updateBoxWidth: a 540 px box in a 1080 px view maps to 50.
		double ratio = fenceBoxWidth / screenWidth;

		return (int) Math.round(ratio * 100);
	}

	private int getHeightSliderPos() {
		if (mFenceBox == null)
			return 50;

		MainActivity mainActivity = (MainActivity) getActivity();
		// Falls back to the midpoint when the fragment is detached.
		if (mainActivity == null) {
			return 50;
		}

		double screenHeight = mainActivity.getMainScreenHeight();
		double adjustedScreenHeight = screenHeight - mFenceControlBoxHeight;
		double fenceBoxHeight = mFenceBox.getHeight();
		// This is the inverse of updateBoxHeight and uses the same panel-reduced height.
		double ratio = fenceBoxHeight / adjustedScreenHeight;

		return (int) Math.round(ratio * 100);
	}

	private void addMarker(LatLng position, String title) {
		// Corner markers are drawn only when Config.DEBUG_FENCE is set.
		if (Config.DEBUG_FENCE) {
			mMap.addMarker(new MarkerOptions().position(position).title(title));
		}
	}
}
