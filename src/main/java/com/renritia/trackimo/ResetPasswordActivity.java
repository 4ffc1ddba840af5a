/*
 * Lets a user request a password reset by email. onCreate hides the action bar, finds the email
 * field and progress bar, and sends taps on the reset button to resetAction. An empty field only
 * produces an error dialog. Otherwise a request containing just the email goes out asynchronously.
 * Both callbacks stop early if the activity is finishing or being recreated; otherwise they hide
 * the progress bar and show either a success dialog, whose OK closes the screen, or a failure
 * dialog through resetFailed.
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

import com.renritia.trackimo.rest.APIGeneralRequest;
import com.renritia.trackimo.rest.APIResponse;
import com.renritia.trackimo.rest.RestAPIInterface;
import com.renritia.trackimo.rest.RestClient;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetPasswordActivity extends Activity {

	/**
	 * Log tag for the early-return messages in the callbacks.
	 */
	public static final String TAG = "ResetPasswordActivity";
	private EditText mEmailField = null;
	private ProgressBar mProgressBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		
		setContentView(R.layout.reset_password);
		
		mEmailField = (EditText)findViewById(R.id.emailField);
		mProgressBar = (ProgressBar)findViewById(R.id.resetProgressBar);
		
		Button resetButton = (Button)findViewById(R.id.resetButton);
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				resetAction(view);
			}
		});
		
	}

	private void resetAction(View view) {
		
		String email = mEmailField.getText().toString();
		
		// Only an empty string is rejected; the address is not trimmed or checked for format
		// before it is sent.
		if (email.length() == 0) {
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setMessage(R.string.reset_password_empty_field)
			.setNegativeButton(R.string.ok, null)
			.create();
			
			dialog.show();
			
		} else {
			
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
			
			RestAPIInterface client = RestClient.getService(this);
			APIGeneralRequest request = new APIGeneralRequest();
			request.setEmail(email);

			final Activity activity = this;
			client.resetPassword(request, new Callback<APIResponse<ArrayList<Object>>>() {
				
				@Override
				public void success(APIResponse<ArrayList<Object>> api, Response response) {
					
					// The response can arrive after the screen is closing or rotating, when a
					// dialog has no live window to attach to, so the result is dropped.
					if (activity.isFinishing() || activity.isChangingConfigurations()) {
						Log.d(TAG, "Activity is finishing");
						return;
					}
					
					if (mProgressBar != null) {
						mProgressBar.setVisibility(View.INVISIBLE);
					}
					
					if (api.isError()) {
						
						// An API-level error is shown with a fixed string; the server's error
						// details are not used.
						String error = getString(R.string.reset_password_request_failed);
						resetFailed(error);
						
					} else {
						
						AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.reset_password_success_title)
						.setMessage(R.string.reset_password_success_message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								if (activity != null) {
									activity.finish();
								}
								
							}
						}).create();
						
						dialog.show();
					}
				}
				
				@Override
				public void failure(RetrofitError error) {
					
					if (activity.isFinishing() || activity.isChangingConfigurations()) {
						Log.d(TAG, "Activity is finishing");
						return;
					}

					if (mProgressBar != null) {
						mProgressBar.setVisibility(View.INVISIBLE);
					}
					
					// The network error message is passed through as given, with no fallback text
					// when it is null.
					resetFailed(error.getLocalizedMessage());
					
				}
			});
			
			
		}
		
	}

	/**
	 * Shared by both failure paths: it shows the given message in a dialog whose OK button only
	 * dismisses it and leaves the screen open for another try.
	 */
	private void resetFailed(String error) {
		
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.reset_password_failed)
		.setMessage(error)
		.setNegativeButton(R.string.ok, null)
		.create();
		
		dialog.show();
		
	}

}
