package com.renritia.trackimo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Left-hand drawer listing the device names. The checked row is the current device, so its
 * position is the device's index in the dashboard.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	/* The activity, told about every selection */
	private NavigationDrawerCallbacks mCallbacks;
	/* The view rendered in the navigation drawer */
	private ListView mDrawerListView;
	/* Root view for the navigation drawer */
	private View mFragmentContainerView;
	/* The drawer layout */
	private DrawerLayout mDrawerLayout;
	/* Drawer adapter */
	private ArrayAdapter<String> mDeviceAdapter = null;
	/* Position of the selected device, the first one until the user picks another */
	private int mCurrentSelectedPosition = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (NavigationDrawerCallbacks)activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets onOptionsItemSelected see the home button
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mDrawerListView = (ListView)inflater
				.inflate(R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				selectItem(position);
			}
		});
		
		mDeviceAdapter = new ArrayAdapter<String>(
				getActionBar().getThemedContext(),
				android.R.layout.simple_list_item_activated_1,
				android.R.id.text1,
				((MainActivity)getActivity()).getDeviceNames());
		mDrawerListView.setAdapter(mDeviceAdapter);
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		
		return mDrawerListView;
	}
	
	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
	        mFragmentContainerView = getActivity().findViewById(fragmentId);
	        mDrawerLayout = drawerLayout;

	        // The home button opens the drawer
	        ActionBar actionBar = getActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setHomeButtonEnabled(true);

	        // The activity shows its menu only while this drawer is closed
	        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
	        	
	        	@Override
	        	public void onDrawerOpened(View drawerView) {
	        		getActivity().invalidateOptionsMenu();
	        	}
	        	
	        	@Override
	        	public void onDrawerClosed(View drawerView) {
	        		getActivity().invalidateOptionsMenu();
	        	}
	        });
	}
	
	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}
	
	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}
	
	public void open() {
		mDrawerLayout.openDrawer(mFragmentContainerView);
	}
	
	public void close() {
		mDrawerLayout.closeDrawer(mFragmentContainerView);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			open();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks the row, closes the drawer and tells the activity.
	 */
	public void selectItem(int position) {
		mCurrentSelectedPosition = position;
		mDrawerListView.setItemChecked(position, true);
		close();
		mCallbacks.onNavigationDrawerItemSelected(position);
	}
	
	public int getCurrentDeviceIndex() {
		return mCurrentSelectedPosition;
	}

	public void notifyAdapterDatasetChanged() {
		
		MainActivity mainActivity = (MainActivity)getActivity();
		if (mainActivity == null || mainActivity.isFinishing()) {
			return;
		}
		
		mDeviceAdapter.clear();
		mDeviceAdapter.addAll(mainActivity.getDeviceNames());
		mDeviceAdapter.notifyDataSetChanged();
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		
	}
}
