/*
 * Collects a time range for the current device and fetches its location history. A spinner picks a
 * preset span or, at position 4, a custom range whose from and to fields share one DatePicker.
 * Focusing a field records which date the picker edits and loads that date into it. onStart
 * replaces the positive button's handler so a search keeps the dialog open. getHistory turns the
 * choice into millisecond bounds and checks them, and getDeviceHistory sends them in seconds
 * through SessionOps.call; results go to MainActivity.drawHistory after this dialog closes.
 */
package com.renritia.trackimo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.renritia.trackimo.models.Device;
import com.renritia.trackimo.models.HistoryMarker;
import com.renritia.trackimo.rest.APIGeneralRequest;
import com.renritia.trackimo.rest.APIResponse;
import com.renritia.trackimo.rest.RestAPIInterface;
import com.renritia.trackimo.rest.RestClient;
import com.renritia.trackimo.tools.SessionOps;
import com.renritia.trackimo.tools.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HistoryDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener {

    private RestAPIInterface mClient = null;
    private SessionOps mSessionOps = null;
    private ProgressDialog mProgressDialog = null;
    private View mDateRangeWrapper = null;
    private EditText mFromDateField = null;
    private EditText mToDateField = null;
    /**
     * Names the field the DatePicker is editing, "from" or "to"; the focus handlers set it and
     * onDateChanged reads it.
     */
    private String mFocusField = "from";
    /**
     * Both dates start at the moment the dialog is built; after that, only the DatePicker listener
     * changes them.
     */
    private Date mFromDate = null;
    private Date mToDate = null;
    private DatePicker mDatePicker = null;
    /**
     * The last spinner position. getHistory maps 1 to 4 to a range, and any other value gives
     * none.
     */
    private int mRangeSpinnerPos = 0;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Created here so they exist before any search can run.
        mClient = RestClient.getService(getActivity());
        mSessionOps = new SessionOps(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.history_dialog, null);

        initHistorySpinnerOptions(view);
        setupFromToFields(view);

        mDateRangeWrapper = view.findViewById(R.id.dateRangeWrapper);
        // Hidden until the spinner picks the custom range at position 4.
        mDateRangeWrapper.setVisibility(View.GONE);


        builder.setView(view)
               .setTitle(R.string.get_history)
               .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                   // Replaced in onStart, so this handler does not run for searches.
                   @Override
                   public void onClick(DialogInterface dialog, int id) {

                   }
               })
               .setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    /**
     * By default, dialogs are dismissed when any button is clicked
     * To prevent the dialog from dismissing when a button is clicked
     * we have to override the onStart method
     */

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null) {
            // getHistory now decides whether the dialog closes: it closes only when history
            // arrives.
            Button positiveBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getHistory();
                }
            });
        }
    }

    private void initHistorySpinnerOptions(View view) {
        Spinner spinner = (Spinner) view.findViewById(R.id.historyOptionsSpinner);
        // The option order in get_history_options must match the positions that onItemSelected and
        // getHistory test.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.get_history_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setOnItemSelectedListener(this);
        spinner.setAdapter(adapter);
    }

    private void setupFromToFields(View view) {
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        mFromDateField = (EditText) view.findViewById(R.id.fromDateField);
        mToDateField = (EditText) view.findViewById(R.id.toDateField);

        // Make Edit-Text read only
        mFromDateField.setInputType(InputType.TYPE_NULL);
        mToDateField.setInputType(InputType.TYPE_NULL);

        // initialize from and to date instances
        mFromDate = mToDate = currentDate;

        mFromDateField.setText(formatDate(mFromDate));
        mToDateField.setText(formatDate(mToDate));

        // Only a gain of focus loads a date, so tapping a field that already has focus does not
        // switch the picker.
        mFromDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    fromDateClicked();
                }
            }
        });

        mToDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    toDateClicked();
                }
            }
        });


        mDatePicker = (DatePicker)view.findViewById(R.id.historyDatePicker);
        // Caps the picker at the moment the dialog opened, so neither bound can be a later day.
        mDatePicker.setMaxDate(currentDate.getTime());
        // Opens on today, taken from the Calendar above.
        mDatePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                // The Calendar starts at the current time, so newDate has the picked date with the
                // time of day when it was picked.
                c.set(year, monthOfYear, dayOfMonth);
                Date newDate = c.getTime();

                EditText focusField = (mFocusField == "from") ? mFromDateField : mToDateField;
                focusField.setText(formatDate(newDate));

                if (mFocusField == "from") {
                    mFromDate = newDate;
                } else {
                    mToDate = newDate;
                }
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        mRangeSpinnerPos = pos;
        // Position 4 is the custom range. Other positions hide the date fields but keep any dates
        // already picked.
        if (pos == 4) {
            mDateRangeWrapper.setVisibility(View.VISIBLE);
        } else {
            mDateRangeWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private void fromDateClicked() {
        mFocusField = "from";
        Calendar c = Calendar.getInstance();
        c.setTime(mFromDate);
        // Points the shared picker at the from date, so later picker changes go to mFromDate and
        // the from field.
        mDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
    }

    private void toDateClicked() {
        mFocusField = "to";
        Calendar c = Calendar.getInstance();
        c.setTime(mToDate);
        // Same as fromDateClicked, but later picker changes go to mToDate and the to field.
        mDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
    }

    private String formatDate(Date date) {
        // Uses the default locale's date-only format, so the time of day held in the Date is not
        // shown.
        DateFormat dateFormat = DateFormat.getDateInstance();
        String output = dateFormat.format(date);
        return output;
    }

    private void getHistory() {
        // Zero means no range: position 0 leaves both at zero and falls through to the
        // invalid-range alert.
        long from_date = 0, to_date = 0;
        // One hour in milliseconds: 60 × 60 × 1000.
        long hour = 3600000;

        switch (mRangeSpinnerPos) {
            case 1: // last hour
                to_date = (new Date()).getTime();
                from_date = to_date - hour;
                break;

            case 2: // last day
                to_date = (new Date()).getTime();
                from_date = to_date - (hour * 24);
                break;

            case 3: // last week
                to_date = (new Date()).getTime();
                // Example: with now = 1,000,000,000 ms, from = 1,000,000,000 − 604,800,000 =
                // 395,200,000.
                from_date = to_date - (hour * 24 * 7);
                break;

            case 4: // custom range
                // Custom bounds come straight from the picked dates, each with the time of day
                // when it was picked.
                to_date = mToDate.getTime();
                from_date = mFromDate.getTime();
                break;
        }

        // The range must have positive length, so equal bounds are rejected.
        if (to_date != 0  && from_date != 0 && from_date < to_date) {
            // Valid- Send Request to get device history
            Device device = ((MainActivity)getActivity()).getCurrentDevice();
            // With no current device, nothing is sent and no message appears.
            if (device != null) {
                getDeviceHistory(device.getId(), from_date, to_date);
            }
        } else {
            // Invalid
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.invalid_time_range))
                .setNegativeButton(getString(R.string.ok), null)
                .create();

            dialog.show();
        }
    }

    private void getDeviceHistory(final String device_id, final long from_date, final long to_date) {
        final APIGeneralRequest request = new APIGeneralRequest();
        request.setDevice_id(device_id);

        // Convert the dates to seconds
        request.setFrom_date(String.valueOf(from_date / 1000));
        request.setTo_date(String.valueOf(to_date / 1000));

        mSessionOps.call(new Callable<Void>() {

            // A self-reference, since inside the Callback below this would mean the Callback; it
            // lets a login error pass this same Callable to handleExpiredSession.
            final Callable<Void> callable = this;

            @Override
            public Void call() throws Exception {

                if (getActivity() != null) {

                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setMessage(getString(R.string.getting_history));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Not cancelable, so the user waits for the answer before using the dialog
                    // again.
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();


                    mClient.getDeviceHistory(request, new Callback<APIResponse<ArrayList<HistoryMarker>>>() {

                        @Override
                        public void success(APIResponse<ArrayList<HistoryMarker>> api, Response response) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            // The screen may have been recreated (rotation) meanwhile.
                            if (!isAdded()) {
                                return;
                            }

                            // Login errors go to handleExpiredSession with this Callable; other
                            // errors show the server's message.
                            if (api.isError()) {

                                if (api.isLoginError()) {
                                    mSessionOps.handleExpiredSession(callable);
                                } else {
                                    handleHistoryError(api.getErrorMsg());
                                }

                            } else {
                                // The markers sit inside the response model's data; they are
                                // passed on with the same millisecond bounds and device id.
                                ArrayList<HistoryMarker> historyMarkers = api.getModel().getData();

                                // A null or empty list leaves this dialog open under a notice, so
                                // another range can be tried.
                                if (historyMarkers == null || historyMarkers.size() == 0) {
                                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                        .setMessage(getString(R.string.no_history_results))
                                        .setNegativeButton(getString(R.string.ok), null)
                                        .create();

                                    dialog.show();
                                } else {
                                    // Dismiss the dialog
                                    if (getDialog() != null) {
                                        getDialog().dismiss();
                                    }

                                    // Draw the history instead
                                    ((MainActivity)getActivity()).drawHistory(historyMarkers, from_date, to_date, device_id);
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            // A failure is shown only while the fragment is attached.
                            if (isAdded()) {
                                Utils.handleRetrofitError(getActivity(), error);
                            }
                        }
                    });

                }

                return null;
            }
        });
    }

    private void handleHistoryError(String message) {
        // A null message falls back to the generic unknown-error text.
        String s = (message != null) ? message : getString(R.string.unknown_error_message);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.error))
                .setMessage(s)
                .create();

        dialog.show();
    }
}
