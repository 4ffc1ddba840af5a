/*
 * Shows MainActivity's notifications as a list inside a drawer that opens from the end edge.
 * onCreateView builds the ListView and a NotificationAdapter over the list from
 * MainActivity.getNotifications. setUp must run before open or close, because those calls use the
 * drawer layout and container view it stores. Tapping a row offers to delete that notification or,
 * after a confirmation, all of them. MainActivity performs each deletion, then
 * notifyAdapterDatasetChanged reloads the adapter and reports back to MainActivity. The host
 * activity must be a MainActivity, since it is cast to that type throughout.
 */
package com.renritia.trackimo;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renritia.trackimo.models.Device;
import com.renritia.trackimo.models.Notification;
import com.renritia.trackimo.tools.Utils;

import java.util.List;

public class NotificationsDrawerFragment extends Fragment {

	/* The view rendered in the navigation drawer */
	private ListView mDrawerListView;
	/* Root view for the navigation drawer */
	private View mFragmentContainerView;
	/* The drawer layout */
	private DrawerLayout mDrawerLayout;
	/* Drawer adapter */
	private ArrayAdapter<Notification> mNotifAdapter = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mDrawerListView = (ListView)inflater
				.inflate(R.layout.fragment_notifications_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
		
		// Rows are inflated with the action bar's themed context, which getView reaches through
		// getContext.
		mNotifAdapter =	new NotificationAdapter(
				getActionBar().getThemedContext(),
				R.layout.notification_item, 
				R.id.notificationMessage,
				((MainActivity)getActivity()).getNotifications());
		mDrawerListView.setAdapter(mNotifAdapter);
		
		return mDrawerListView;
	}
	
	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
	        // open and close depend on the container view and layout stored here, so they fail
	        // until setUp has run.
	        mFragmentContainerView = getActivity().findViewById(fragmentId);
	        mDrawerLayout = drawerLayout;

	        // set a custom shadow that overlays the main content when the drawer opens
	        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_reverse, Gravity.END);
	        
	}
	
	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}
	
	public void open() {
		mDrawerLayout.openDrawer(mFragmentContainerView);
	}
	
	public void close() {
		// closeDrawers closes every drawer in the layout, not only this one.
		mDrawerLayout.closeDrawers();	
	}

	public void notifyAdapterDatasetChanged() {
		
		MainActivity mainActivity = (MainActivity)getActivity();
		// getActivity is null once the fragment is detached; in that case, or while the activity
		// is finishing, there is nothing to refresh.
		if (mainActivity == null || mainActivity.isFinishing()) {
			return;
		}
		
		List<Notification> notifs = mainActivity.getNotifications();
		if (notifs == null || mNotifAdapter == null) {
			return;
		}
		
		// Clearing first and then adding every current item makes the adapter match MainActivity's
		// list exactly, with no stale rows left behind.
		mNotifAdapter.clear();

		if (notifs.size() > 0) {
			for (Notification notif : notifs) {
				mNotifAdapter.add(notif);
			}
		}
		mNotifAdapter.notifyDataSetChanged();
		
		// MainActivity is told only after the adapter holds the new data.
		mainActivity.notificationsDatasetChanged();
		
	}
	
	private void deleteSingleNotification(String notif_id) {

		((MainActivity)getActivity()).deleteSingleNotification(notif_id);
		notifyAdapterDatasetChanged();
		
	}
	
	private void deleteAllNotifications() {
		
		((MainActivity)getActivity()).deleteAllNotifications();
		notifyAdapterDatasetChanged();
		
	}
	
	/**
	 * Renders each notification with its device's icon and name. It keeps its own reference to the
	 * list so getView can read items by position, and it keeps the context for the delete dialogs.
	 */
	public class NotificationAdapter extends ArrayAdapter<Notification> {

		List<Notification> mValues;
		Context mContext;
		
		public NotificationAdapter(Context context, int resource,
				int textViewResourceId, List<Notification> values) {
			super(context, resource, textViewResourceId, values);

			mValues = values;
			mContext = context;
			
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater =
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View v = convertView;
			// A recycled row is reused as it is; a new row is inflated only when none is passed
			// in.
			if (v == null) {
				v = inflater.inflate(R.layout.notification_item, parent, false);
			}
			
			final Notification notif = mValues.get(position);
			// The device can be missing from MainActivity, in which case this is null and the
			// fallbacks below apply.
			Device device = ((MainActivity)getActivity()).getDeviceById(notif.getDeviceId());
			
			View.OnClickListener deleteNotificationClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					AlertDialog dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.notification)
					.setItems(R.array.notification_options, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface confirmDialog, int buttonIndex) {
							
							// The index follows the order of R.array.notification_options: 0
							// deletes this row's notification, and 1 asks for confirmation before
							// deleting all of them. Any other index does nothing.
							if (buttonIndex == 0) {
								deleteSingleNotification(notif.getNotificationId());
							} else if (buttonIndex == 1) {
								
								AlertDialog sureDialog = new AlertDialog.Builder(mContext)
								.setTitle(R.string.delete_all_notifications)
								.setMessage(R.string.delete_all_notifications_confirmation)
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										deleteAllNotifications();

									}
								}).create();
								
								sureDialog.show();
							}
						}
					}).create();
					
					dialog.show();
					
				}
			};
			
			// The listener is set on every call, so a recycled row always acts on the notification
			// it currently shows.
			v.setOnClickListener(deleteNotificationClickListener);
			
			// Fallbacks for a missing device: a "not available" name and icon id "1".
			String deviceName = getString(R.string.n_a);
			String iconId = "1";
			
			if (device != null) {
				deviceName = device.getName();
				iconId = device.getIconId();
			}
			
			ImageView notifIcon = (ImageView)v.findViewById(R.id.notificationDeviceIcon);
			TextView message = (TextView)v.findViewById(R.id.notificationMessage);
			TextView notifDate = (TextView)v.findViewById(R.id.notificationDate);
			
			// The drawable is looked up by name; for icon id "3" the name ends in "marker_icon_3".
			// getIdentifier returns 0 if no drawable in the app package has that name.
			String iconName = Utils.getMarkerIconPrefix(getActivity()) + "marker_icon_" + iconId;
			int iconResId = getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());
			
			notifIcon.setImageDrawable(getResources().getDrawable(iconResId));
			// The row text takes the form "device name: message".
			message.setText(deviceName + ": " + notif.getMessage());
			notifDate.setText(notif.getFormattedDate());
			
			return v;
		}
	}
}
