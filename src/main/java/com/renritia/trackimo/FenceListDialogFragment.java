/*
 * Shows a device's fences in a dialog list where each row has share and delete buttons, plus an
 * add button; fence picks and add clicks go to the host activity through FenceListDialogListener
 * after the dialog closes. The device id and fence list come from the two-argument constructor,
 * and onAttach binds the listener, REST client and SessionOps, then resolves the Device through
 * MainActivity. A delete runs through SessionOps.call with a Callable that shows a spinner and
 * calls deleteFence on the REST client. On success it asks MainActivity to drop the fence locally
 * and then refreshes the adapter.
 */
package com.renritia.trackimo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renritia.trackimo.models.Device;
import com.renritia.trackimo.models.Fence;
import com.renritia.trackimo.rest.APIFenceRequest;
import com.renritia.trackimo.rest.APIResponse;
import com.renritia.trackimo.rest.RestAPIInterface;
import com.renritia.trackimo.rest.RestClient;
import com.renritia.trackimo.tools.SessionOps;
import com.renritia.trackimo.tools.Utils;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FenceListDialogFragment extends DialogFragment {

    private RestAPIInterface mClient = null;
    private SessionOps mSessionOps = null;
    /**
     * Spinner shown while a delete runs; each delete replaces it, and both network callbacks close
     * it if it is still showing.
     */
    private ProgressDialog mProgressDialog = null;
    private String mDeviceId = null;
    /**
     * Resolved in onAttach from mDeviceId; share and delete both read its id.
     */
    private Device mDevice = null;
    /**
     * The adapter is built on this same list object, so a row position indexes it directly.
     */
    private ArrayList<Fence> mFences = null;
    private ListView mFenceList = null;
    private ArrayAdapter<Fence> mAdapter = null;

    /**
     * Leaves the device id and fence list null. Only the two-argument constructor sets them, and
     * the list and device lookups depend on both; onAttach closes a dialog made this way.
     */
    public FenceListDialogFragment() {

    }

    /**
     * The normal entry point: it supplies what onAttach and initListView read, and it keeps the
     * list as given.
     */
    public FenceListDialogFragment(String device_id, ArrayList<Fence> fences) {
        this.mDeviceId = device_id;
        this.mFences = fences;
    }

    /**
     * Implemented by the host activity, which onAttach casts to. Both callbacks fire after this
     * dialog has been dismissed.
     */
    public interface FenceListDialogListener {
        public void onFenceItemClick(String alarm_id);
        public void onAddFenceClick();
    }

    /**
     * Set in onAttach; null until then.
     */
    FenceListDialogListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FenceListDialogListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity named, so a host without the interface fails at attach
            // time and not at the first click.
            throw new ClassCastException(activity.toString() + " must implement FenceListDialogListener");
        }

        mClient = RestClient.getService(activity);
        mSessionOps = new SessionOps(activity);

        // Recreated through the empty constructor (rotation, process restore), it has no device
        // or fences to list, so it closes instead of showing.
        if (mFences == null) {
            // Turning off dialog mode before dismissing means onCreateDialog, which would hand the
            // null list to the adapter, is not reached.
            setShowsDialog(false);
            dismiss();
            return;
        }

        // Get the current device instance
        mDevice = ((MainActivity)getActivity()).getDeviceById(mDeviceId);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the AlertDialog supplies the container; this is also why
        // the InflateParams lint check is suppressed.
        View view = inflater.inflate(R.layout.fence_list_dialog, null);

        // The list and the add button are wired before the builder takes the view, so both work as
        // soon as it shows.
        initListView(view);
        setButtonListeners(view);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view).setTitle(R.string.fence).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Empty handler: the negative button only closes the dialog, which AlertDialog does
            // after the click.
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        return builder.create();
    }

    private void initListView(View view) {
        mFenceList = (ListView)view.findViewById(R.id.fenceList);
        // FenceListAdapter gets the row layout and the name TextView id; it fills the label and
        // wires share and delete for each row.
        mAdapter = new FenceListAdapter(getActivity(), R.layout.fence_list_item, R.id.fenceListNameLabel, mFences);
        mFenceList.setAdapter(mAdapter);
        mFenceList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closes first, then reports the fence's alarm id, not its position, to the host.
                FenceListDialogFragment.this.dismiss();
                Fence selectedFence = mFences.get(position);
                mListener.onFenceItemClick(selectedFence.getAlarmId());
            }
        });
    }

    private void setButtonListeners(View view) {
        Button addButton = (Button)view.findViewById(R.id.addNewFenceButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FenceListDialogFragment.this.dismiss();
                mListener.onAddFenceClick();
            }
        });
    }

    /**
     * Relies on mDevice set in onAttach; if MainActivity has no index for the device, nothing
     * opens. Example: a fence with alarm id 12 named Home gives alarmName fence_12 and the title
     * Home.
     */
    private void shareFence(int position) {
        // Share box
        ShareDialogFragment contactsDialog = new ShareDialogFragment();

        // We need pass the current device index to the ShareDialogFragment
        MainActivity mainActivity = (MainActivity)getActivity();
        Integer currentDeviceIndex = mainActivity.getDeviceIndexById(mDevice.getId());
        if (currentDeviceIndex != null) {
            Fence fence = mFences.get(position);

            String alarmName = "fence_"+fence.getAlarmId();
            String dialogTitle = fence.getName();

            Bundle args = new Bundle();
            args.putInt("currentDeviceIndex", currentDeviceIndex.intValue());
            args.putString("alarmName", alarmName);
            args.putString("dialogTitle", dialogTitle);
            contactsDialog.setArguments(args);
            contactsDialog.show(mainActivity.getFragmentManager(), "fence_contacts");
        }
    }

    /**
     * The request is built up front with the fence's alarm id and the device id. The network work
     * runs inside SessionOps.call, and on a login error its Callable is passed to
     * handleExpiredSession.
     */
    private void deleteFence(int position) {
        Fence fence = mFences.get(position);
        final String alarmId = fence.getAlarmId();
        final APIFenceRequest request = new APIFenceRequest();
        request.setAlarm_id(alarmId);
        request.setDevice_id(mDevice.getId());

        mSessionOps.call(new Callable<Void>() {

            // A self-reference, since inside the anonymous Callback below this would mean the
            // Callback; it lets the handler pass this same Callable to handleExpiredSession.
            final Callable<Void> callable = this;

            @Override
            public Void call() throws Exception {

                // When the fragment is no longer attached, nothing is shown or sent and the call
                // just returns null.
                if (getActivity() != null) {
                    // Kept for the answer, which can arrive after the dialog is closed.
                    final MainActivity mainActivity = (MainActivity) getActivity();
                    // Needs the live activity, so it is made per call; the field then points at
                    // the newest spinner.
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setMessage(getString(R.string.deleting_fence));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.show();

                    mClient.deleteFence(request, new Callback<APIResponse<ArrayList<Object>>>() {

                        @Override
                        public void success(APIResponse<ArrayList<Object>> api, Response response) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }

                            // A null body is reported as an unknown error.
                            if (api != null) {

                                if (api.isError()) {

                                    if (api.isLoginError()) {
                                        mSessionOps.handleExpiredSession(callable);
                                    } else {
                                        handleFenceError(api.getErrorMsg());
                                    }
                                } else {

                                    // Delete the fence locally and then update the UI
                                    mainActivity.deleteFenceLocally(mDevice.getId(), alarmId);
                                    // Redraws the rows from the adapter's list after MainActivity
                                    // has updated its copy.
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // Null
                                handleFenceError(null);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            // Reporting needs an attached activity; once the dialog is gone, the
                            // failure is dropped.
                            if(isAdded()) {
                                Utils.handleRetrofitError(getActivity(), error);
                            }

                        }
                    });
                }
                return null;
            }
        });
    }

    /**
     * Gets null when the body was missing, which shows the generic unknown-error text.
     */
    private void handleFenceError(String message) {
        // Nothing is shown once the dialog is closed.
        if (!isAdded()) {
            return;
        }
        String s = (message != null) ? message : getString(R.string.unknown_error_message);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.error))
                .setMessage(s)
                .create();

        dialog.show();
    }

    /**
     * Keeps the resource ids and the list because getView inflates rows itself and reads each
     * fence's name by position.
     */
    private class FenceListAdapter extends ArrayAdapter<Fence>{

        private ArrayList<Fence> mObject;
        private int mResource;
        private Context mContext;
        private int mTextViewResourceId;

        public FenceListAdapter(Context context,
                                int resource,
                                int textViewResourceId,
                                ArrayList<Fence> objects) {
            super(context, resource, textViewResourceId, objects);
            mContext = context;
            mResource = resource;
            mTextViewResourceId = textViewResourceId;
            mObject = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as it is; only a missing row is inflated.
            View row=convertView;

            if(convertView == null)
            {
                //inflate
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();

                row = inflater.inflate(mResource, null);


                // to record which position of current row item.
                row.setTag(position);
            }

            TextView fenceNameLabel = (TextView)row.findViewById(mTextViewResourceId);
            // The label is reset on every call because a recycled row still holds a previous
            // fence's name.
            fenceNameLabel.setText(mObject.get(position).getName());

            Button shareButton = (Button) row.findViewById(R.id.fenceListShareButton);

            Button deleteButton = (Button) row.findViewById(R.id.fenceListDeleteButton);

            if (Utils.isTurkcellBuild()) {
                // INVISIBLE rather than GONE keeps the row's layout spacing; the share listener
                // below is still attached.
                shareButton.setVisibility(View.INVISIBLE);
            }

            // Listeners are set again on each bind, so a recycled row acts on the position it now
            // shows.
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FenceListDialogFragment.this.shareFence(position);
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation first. Only the positive button reaches deleteFence,
                    // and cancel passes a null listener that just closes the prompt.
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.delete_fence_dialog_message))
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FenceListDialogFragment.this.deleteFence(position);
                                }
                            }).create();
                    dialog.show();
                }
            });
            return row;
        }
    }
}
