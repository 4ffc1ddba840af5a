/*
 * Shows the notification addresses of one device as a checklist for a single alarm. The user can
 * tick or untick addresses, pick new ones from the phone's contacts, or delete rows. Each row's
 * first drawn state is recorded in two maps. Save compares the maps and sends one add or remove
 * request for each address whose state changed. The contact-pick flow runs from
 * startActivityForResult through onActivityResult into a multi-choice dialog that registers the
 * chosen addresses. Every successful server call copies its change into MainActivity, which also
 * supplies each row's initial checkbox state.
 */
package com.renritia.trackimo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renritia.trackimo.models.Device;
import com.renritia.trackimo.rest.APIGeneralRequest;
import com.renritia.trackimo.rest.APIResponse;
import com.renritia.trackimo.rest.RestAPIInterface;
import com.renritia.trackimo.rest.RestClient;
import com.renritia.trackimo.tools.SessionOps;
import com.renritia.trackimo.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShareDialogFragment extends DialogFragment{
    public static final String TAG = "ShareDialogFragment";
    /**
     * Request code given to startActivityForResult for the contact picker; onActivityResult acts
     * only on results carrying this code.
     */
    public static final int REQUEST_SELECT_CONTACT = 1;


    private ListView listView = null;
    private ContactsListAdapter adapter = null;
    private ArrayList<String> mContacts = new ArrayList<String>();
    /**
     * Indexes into the address array of the current pick dialog, in the order they were ticked;
     * replaced by a fresh list on each pick that yields at least one address.
     */
    private ArrayList<Integer> mSelectedAddresses = null;
    /**
     * This map and mNewContactsStatus are always written together in getView, and an address's
     * entries leave both when it is deleted. So every key in mNewContactsStatus also has an entry
     * here, and only rows that have been drawn appear in either map.
     */
    private HashMap<String, Boolean> mOriginalContactsStatus = new HashMap<String, Boolean>();
    /**
     * Checkbox state per address as the user left it, written by each checkbox click; Save
     * compares it with the original map.
     */
    private HashMap<String, Boolean> mNewContactsStatus = new HashMap<String, Boolean>();
    private Device mCurrentDevice = null;
    /**
     * Alarm named in the arguments; it decides each row's first checkbox state and is sent as the
     * notification on Save.
     */
    private String mAlarmName = null;
    private RestAPIInterface mClient = null;
    private SessionOps mSessionOps = null;
    /**
     * Created only by the contact-add flow; the Save callbacks dismiss it just when that flow has
     * left it showing.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Supplies the device and its stored alarms, and receives a copy of every change the server
     * accepts so the next dialog opens with current data.
     */
    private MainActivity mActivity  = null;
    /**
     * Inflated layout; the adapter's getCount looks up the empty-message view inside it, so it
     * must be set before the adapter is attached.
     */
    private View contactsDialog = null;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Integer currentDeviceIndex = args.getInt("currentDeviceIndex");
        mAlarmName = args.getString("alarmName");
        String dialogTitle = args.getString("dialogTitle");

        mActivity = (MainActivity) getActivity();
        mCurrentDevice = mActivity.getDeviceByIndex(currentDeviceIndex);

        mSessionOps = new SessionOps(getActivity());
        mClient = RestClient.getService(getActivity());
        // The adapter is built over this same list object, so the later add and remove calls
        // followed by notifyDataSetChanged change the visible rows.
        mContacts = mCurrentDevice.getEmailsForNotificationList();



        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        contactsDialog = getActivity().getLayoutInflater().inflate(R.layout.share_dialog, null);

        TextView fenceTitle = (TextView) contactsDialog.findViewById(R.id.fenceContactsFenceTitle);
        fenceTitle.setText(dialogTitle);

        Button newContactButton = (Button) contactsDialog.findViewById(R.id.fenceContactsNewContactButton);
        newContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK with the contacts content type opens the system contact picker;
                // calling startActivityForResult on the fragment sends the result to this
                // fragment's onActivityResult.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivityForResult(intent, REQUEST_SELECT_CONTACT);
            }
        });

        listView = (ListView) contactsDialog.findViewById(R.id.fenceContactsList);
        // Created after contactsDialog is inflated, because the empty-message lookup in getCount
        // needs that view.
        adapter = new ContactsListAdapter(getActivity(), R.layout.fence_contact_item,R.id.contactItemText, mContacts);
        listView.setAdapter(adapter);
        // This handler only logs; alarm state changes come from the checkbox listeners set in
        // getView.
        listView.setOnItemClickListener(mContactClickedHandler);

        builder.setView(contactsDialog)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Only rows that have been drawn have entries, so an address never
                        // scrolled into view sends nothing; for example, original true and new
                        // false for an address sends removeNotificationFromEmail for it.
                        for (Iterator <Map.Entry<String, Boolean>> it = mNewContactsStatus.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<String, Boolean> newPair = it.next();
                            String email = newPair.getKey();
                            boolean origState = mOriginalContactsStatus.get(email);
                            boolean newState = newPair.getValue();

                            APIGeneralRequest request = new APIGeneralRequest();
                            request.setDevice_id(mCurrentDevice.getId());
                            request.setEmail(email);
                            request.setNotification(mAlarmName);

                            // Unchanged entries build a request but send none; changed ones are
                            // all sent at once without waiting for earlier replies.
                            if (origState != newState) {
                                if (newState)
                                    mClient.addNotificationToEmail(request, new Callback<APIResponse<ArrayList<Object>>>() {
                                        @Override
                                        public void success(APIResponse<ArrayList<Object>> api, Response response) {

                                            // Dismiss the progress bar
                                            if (mProgressDialog != null) {
                                                // mProgressDialog is not shown by Save, so this only
                                                // hides a dialog left open by the contact-add flow.
                                                if (mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                            }

                                            if (api.isError()) {
                                                handleAPIError(api.getException("in add_notification_to_email"));
                                            } else {
                                                // Mirrors the server change so isAlarmSetForEmail
                                                // returns the new state the next time the row is
                                                // drawn.
                                                mActivity.addEmailForNotification(mCurrentDevice.getId(), email, mAlarmName);
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // Dismiss the progress bar
                                            if (mProgressDialog != null) {
                                                if (mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                            }

                                            // Show error message. Some failed request
                                            Utils.handleRetrofitError(mActivity, error);
                                        }
                                    });
                                else
                                    mClient.removeNotificationFromEmail(request, new Callback<APIResponse<ArrayList<Object>>>() {
                                        @Override
                                        public void success(APIResponse<ArrayList<Object>> api, Response response) {

                                            // Dismiss the progress bar
                                            if (mProgressDialog != null) {
                                                if (mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                            }

                                            if (api.isError()) {
                                                handleAPIError(api.getException("in remove_notification_from_email"));
                                            } else {
                                                // Mirrors the removal in the activity's stored
                                                // alarms for this device and address.
                                                mActivity.removeEmailForNotification(mCurrentDevice.getId(), email, mAlarmName);
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // Dismiss the progress bar
                                            if (mProgressDialog != null) {
                                                if (mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                            }

                                            // Show error message. Some failed request
                                            Utils.handleRetrofitError(mActivity, error);
                                        }
                                    });
                            }
                        }


                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel sends nothing; the toggles recorded in the two maps are simply not
                    // submitted.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
    }

    /**
     * Row clicks are only logged; the checkbox and delete button in each row have their own
     * listeners.
     */
    private AdapterView.OnItemClickListener mContactClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            Log.d(TAG, "List item clicked");
        }
    };



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_SELECT_CONTACT && resultCode == Activity.RESULT_OK) {

            final Uri contactUri = data.getData();

            // The last segment of the returned contact URI is used as the contact_id selection
            // argument.
            final String lastSeg = contactUri.getLastPathSegment();

            Log.d(TAG, "Contact: " + contactUri.toString() + " Last seg: " + lastSeg);

            // Columns are later read by position: 1 is mimetype, 2 is data1 and 5 is data4.
            String[] PROJECTION = new String[] {
                    "_id",
                    "mimetype",
                    "data1",
                    "data2",
                    "data3",
                    "data4",
                    "data5",
                    "data6",
                    "data7",
                    "data8",
                    "data9",
                    "data10",
                    "data11",
                    "data12",
                    "data13",
                    "data14",
                    "data15"
            };

            // Get all the information for this contact
            Cursor cur = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, PROJECTION,
                                                                "contact_id=?",
                                                                    new String[] { lastSeg }, null);
            // An empty cursor shows nothing; either way the cursor is closed after this block.
            if (cur.moveToFirst()) {
                ArrayList<String> contacts = new ArrayList<String>();
                do {
                    String mimetype = cur.getString(1);
                    // For email rows data1 is the address; for phone rows data1 is the number as
                    // entered and data4 is the normalized number, so one phone can add two
                    // entries.
                    if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) ||
                            mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        String value = cur.getString(2);
                        // Values already on the device's notification list are left out, so the
                        // dialog offers only new addresses.
                        if (value != null
                                && !mActivity.isEmailInDeviceNotificationList(mCurrentDevice.getId(), value))
                            contacts.add(cur.getString(2));

                        if (mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)){
                            // Also get the phone number
                            value = cur.getString(5);
                            if (value != null
                                    && !mActivity.isEmailInDeviceNotificationList(mCurrentDevice.getId(), value))
                                contacts.add(value);
                        }
                    }

                } while (cur.moveToNext());

                // If every value was already registered or missing, no dialog appears.
                if (contacts.size() > 0) {
                    // A fresh list each time, so indexes ticked in an earlier pick dialog never
                    // point into this pick's array.
                    mSelectedAddresses = new ArrayList<Integer>();

                    final String[] addresses = contacts.toArray(new String[contacts.size()]);

                    Log.d(TAG, "Breal");

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.add_contacts_to_address_book)
                            .setMultiChoiceItems(addresses,
                                    null,
                                    new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which,
                                                            boolean isChecked) {
                                            // Removing by Integer.valueOf removes by value, not by
                                            // position; for example, with ticks [2, 0], unticking
                                            // 2 leaves [0], whereas remove(2) would look for
                                            // position 2.
                                            if (isChecked) {
                                                // If the user checked the item, add it to the selected items
                                                mSelectedAddresses.add(which);
                                            } else if (mSelectedAddresses.contains(which)) {
                                                // Else, if the item is already in the array, remove it
                                                mSelectedAddresses.remove(Integer.valueOf(which));
                                            }
                                        }
                                    })
                            // Set the action buttons
                            .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK, so register each selected address for notifications

                                    if (mProgressDialog == null) {
                                        mProgressDialog = new ProgressDialog(getActivity());
                                    }

                                    mProgressDialog.setMessage(getActivity().getString(R.string.adding_contacts_to_list));
                                    mProgressDialog.setCancelable(false);

                                    // One request per ticked address, all sent at once; the first
                                    // reply to arrive dismisses the shared progress dialog even if
                                    // others are still pending.
                                    for (final Integer index : mSelectedAddresses) {
                                        // Skips any index outside addresses.
                                        if (addresses.length > index) {
                                            // Show a progress bar
                                            if (mProgressDialog != null) {
                                                // Shown once per batch; later iterations find it
                                                // already showing.
                                                if (!mProgressDialog.isShowing()) {
                                                    mProgressDialog.show();
                                                }
                                            }

                                            final String email = addresses[index];

                                            APIGeneralRequest request = new APIGeneralRequest();
                                            request.setDevice_id(mCurrentDevice.getId());
                                            request.setEmail(email);

                                            mClient.addEmailForNotifications(request, new Callback<APIResponse<ArrayList<Object>>>() {
                                                @Override
                                                public void success(APIResponse<ArrayList<Object>> api, Response response) {

                                                    // Dismiss the progress bar
                                                    if (mProgressDialog != null) {
                                                        if (mProgressDialog.isShowing()) {
                                                            mProgressDialog.dismiss();
                                                        }
                                                    }

                                                    if (api.isError()) {
                                                        handleAPIError(api.getException("in addEmailForNotifications"));
                                                    } else {
                                                        // The new row's checkbox state is read from the
                                                        // activity's stored alarms when it is first drawn.
                                                        mContacts.add(addresses[index]);
                                                        adapter.notifyDataSetChanged();
                                                        // Records the new address on the device's list in
                                                        // the activity, which the duplicate check in this
                                                        // method relies on.
                                                        mActivity.addNewNotificationEmail(mCurrentDevice.getId(), email);
                                                    }

                                                }

                                                @Override
                                                public void failure(RetrofitError error) {
                                                    // Dismiss the progress bar
                                                    if (mProgressDialog != null) {
                                                        if (mProgressDialog.isShowing()) {
                                                            mProgressDialog.dismiss();
                                                        }
                                                    }

                                                    // Show error message. Some failed request
                                                    Utils.handleRetrofitError(mActivity, error);
                                                }
                                            });
                                        }

                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            });

                    // Create the AlertDialog object and show it
                    builder.create().show();
                }
            }
            // Closes the cursor whether or not any rows were found.
            cur.close();


        }
    }


    /**
     * Lists the addresses in mContacts; each row has a checkbox for the alarm, the address text
     * and a delete button that removes the address on the server.
     */
    private class ContactsListAdapter extends ArrayAdapter<String> {

        /**
         * Progress dialog for deletes only, separate from the fragment's add/save dialog.
         */
        private ProgressDialog progressDialog = null;

        public ContactsListAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }


        @Override
        public int getCount() {
            int count = super.getCount();
            TextView emptyView =(TextView)contactsDialog.findViewById(R.id.fenceContactsEmptyMessage);
            if (count == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            return count;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.d(TAG, "getView called");
            // Rows may be recycled, so every listener is set again on each call and captures this
            // position's address.
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.fence_contact_item, null);
            }

            final String email = mContacts.get(position);

            // The checkbox state is read from the activity's stored alarms the first time the row
            // is drawn.
            boolean isAlarmSetForEmail =
                    mActivity.isAlarmSetForEmail(mCurrentDevice.getId(),
                                                    mContacts.get(position), mAlarmName);

            Log.d(TAG, String.format("For device: %s | Email: %s | result is ----> %s",
                                        mCurrentDevice.getId(), email, isAlarmSetForEmail));

            final CheckBox contactCheckbox = (CheckBox) convertView.findViewById(R.id.contactCheckbox);
            // A row drawn again (scrolled back, list refreshed) keeps the state the user gave it.
            if (!mNewContactsStatus.containsKey(email)) {
                mOriginalContactsStatus.put(email, isAlarmSetForEmail);
                mNewContactsStatus.put(email, isAlarmSetForEmail);
            }
            // The checkbox shows the recorded state, not the activity's, so unsaved toggles
            // survive redraws.
            contactCheckbox.setChecked(mNewContactsStatus.get(email));

            // A click listener rather than a checked-change listener, so the setChecked call above
            // never writes back into the map.
            contactCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkbox = (CheckBox) v;
                    mNewContactsStatus.put(email, checkbox.isChecked());
                }
            });

            TextView contactText = (TextView) convertView.findViewById(R.id.contactItemText);

            contactText.setText(email);

            Button deleteContactButton = (Button) convertView.findViewById(R.id.deleteContactButton);

            // Deleting removes the address from the device's notification list on the server, not
            // only the alarm for this row.
            deleteContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show a progress bar
                    if (progressDialog == null) {
                        // Created lazily and reused for later deletes.
                        progressDialog = new ProgressDialog(getActivity());
                    }

                    progressDialog.setMessage(getContext().getString(R.string.removing_contact_from_list));
                    progressDialog.setCancelable(false);
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }

                    APIGeneralRequest request = new APIGeneralRequest();
                    request.setDevice_id(mCurrentDevice.getId());
                    request.setEmail(email);

                    mClient.removeEmailForNotifications(request, new Callback<APIResponse<ArrayList<Object>>>() {
                        @Override
                        public void success(APIResponse<ArrayList<Object>> api, Response response) {

                            // Dismiss the progress bar
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }

                            if (api.isError()) {
                                handleAPIError(api.getException("in removeEmailForNotifications"));
                            } else {
                                // Removes the row at the position captured when this row was
                                // drawn, then drops the address from both maps.
                                mContacts.remove(position);
                                // An address added again is drawn from its stored alarms.
                                mOriginalContactsStatus.remove(email);
                                mNewContactsStatus.remove(email);
                                adapter.notifyDataSetChanged();
                                // Mirrors the deletion so the duplicate check in onActivityResult
                                // offers the address again.
                                mActivity.removeNotificationEmail(mCurrentDevice.getId(), email);
                            }

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Dismiss the progress bar
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }

                            // Show error message. Some failed request
                            Utils.handleRetrofitError(mActivity, error);
                        }
                    });

                }
            });

            return convertView;

        }
    }

    /**
     * Shows the exception's message as a short toast.
     */
    private void handleAPIError(Exception error) {
        // Show error message. Some failed request
        Toast.makeText(mActivity, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

}
