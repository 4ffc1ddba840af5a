/*
 * Signs up a new account from an email and password form. If either field is empty, an alert is
 * shown. Otherwise a progress bar appears and a signupBare request is sent. Both callbacks first
 * return early if the activity is finishing or being recreated, then hide the progress bar. They
 * either report the error through signupFailed or show a success dialog whose OK button closes the
 * activity.
 */
package com.renritia.trackimo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.renritia.trackimo.rest.APIError;
import com.renritia.trackimo.rest.APIGeneralRequest;
import com.renritia.trackimo.rest.APIResponse;
import com.renritia.trackimo.rest.RestAPIInterface;
import com.renritia.trackimo.rest.RestClient;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupActivity extends Activity {
    /**
     * Member variables
     */
    public static final String TAG = "SignupActivity";

    private EditText mEmailField = null;
    private EditText mPasswordField = null;
    /**
     * Null-checked before each use, so a layout without this view still works.
     */
    private ProgressBar mProgressBar = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to run before setContentView, or Android rejects it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        setContentView(R.layout.signup);
        mEmailField = (EditText) findViewById(R.id.emailField);
        mPasswordField = (EditText) findViewById(R.id.passwordField);
        mProgressBar = (ProgressBar) findViewById(R.id.signupProgressBar);

        Button signupButton = (Button) findViewById(R.id.signupButton);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signupAction(v);
            }
        });
    }

    /**
     * Called by the button listener set in onCreate.
     */
    public void signupAction(View v) {
        final String email = mEmailField.getText().toString();
        String pass = mPasswordField.getText().toString();
        // Only zero length is rejected; a value of spaces passes to the server.
        if ((email.length() == 0) || (pass.length() == 0)) {
            // Show alert informing that some fields are empty
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.signup_empty_fields)
                    .setNegativeButton(R.string.ok, null).create();
            dialog.show();
        } else {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            // Make a signup request
            RestAPIInterface client = RestClient.getService(this);
            APIGeneralRequest request = new APIGeneralRequest();
            request.setEmail(email);
            request.setPassword(pass);
            // Kept as a variable because inside the anonymous callbacks "this" means the callback,
            // not the activity.
            final Activity activity = this;
            client.signupBare(request, new Callback<APIResponse<ArrayList<Object>>>() {
                @Override
                public void success(APIResponse<ArrayList<Object>> api, Response response) {

                    // First ensure that the activity is still running and not being recreated
                    if (activity.isFinishing() || activity.isChangingConfigurations()) {
                        Log.d(TAG, "Activity is finishing");
                        return;
                    }

                    // Dismiss the progress indicator
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }

                    // Check to see if it is an error
                    if (api.isError()) {
                        String msg;
                        // Falls back to a generic message when the server sends no text.
                        if (api.getErrorMsg() != null) {
                            msg = api.getErrorMsg();
                        } else {
                            msg = getString(R.string.unknown_error_message);
                        }
                        // Code 37 and INVALID_EMAIL (32) both replace whatever message the server
                        // sent with the same text.
                        if (api.getErrorCode().equals(37)) {
                            msg = getString(R.string.user_already_exists);
                        } else if (api.getErrorCode().equals(APIError.INVALID_EMAIL.getCode())) {
                            msg = getString(R.string.user_already_exists);
                        }
                        // Shows the chosen message in the failure alert.
                        signupFailed(msg);
                    } else {
                        // Show success dialog
                        AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.signup_success_title)
                                .setMessage(R.string.signup_success_message)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // We must close the activity
                                        if (activity != null) {
                                            // Finishing closes the signup screen once the user
                                            // acknowledges success.
                                            activity.finish();
                                        }
                                    }
                                }).create();
                        dialog.show();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // First ensure that the activity is still running and not being recreated
                    if (activity.isFinishing() || activity.isChangingConfigurations()) {
                        Log.d(TAG, "Activity is finishing");
                        return;
                    }

                    // Dismiss the progress indicator
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                    // Transport or HTTP failures show Retrofit's localized message.
                    signupFailed(error.getLocalizedMessage());
                }
            });
        }
    }


    /**
     * Builds a modal alert with the failure title and the given message; OK only dismisses it.
     */
    private void signupFailed(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.signup_request_failed)
                .setMessage(message)
                .setNegativeButton(R.string.ok, null).create();
        dialog.show();
    }

}
