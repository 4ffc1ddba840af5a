/*
 * Shows the sign-in screen and logs the user in against the REST service. onCreate hides the
 * action bar and wires the logo, sign-up, reset-password and hidden developer-settings controls.
 * loginAction reads the two fields and hands them to login, which checks that both are filled and
 * then sends an asynchronous request. On success it stores the credentials, passes the HTTP
 * response to APIHeaders, closes this screen and opens MainActivity; on any failure the progress
 * bar is hidden and a toast is shown.
 */
package com.renritia.trackimo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renritia.trackimo.rest.APIError;
import com.renritia.trackimo.rest.APIGeneralRequest;
import com.renritia.trackimo.rest.APIHeaders;
import com.renritia.trackimo.rest.APIResponse;
import com.renritia.trackimo.rest.RestAPIInterface;
import com.renritia.trackimo.rest.RestClient;
import com.renritia.trackimo.tools.UserPreferences;
import com.renritia.trackimo.tools.Utils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends Activity {

	/**
	 * Taps on the developer button since the settings screen last opened; reset to 0 each time it
	 * opens.
	 */
	private int developerClicks = 0;
	/**
	 * Kept as a field so the asynchronous login callbacks can hide it; stays null until the first
	 * login attempt with both fields filled.
	 */
	private ProgressBar progressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action-bar feature must be requested before setContentView, and it makes
		// getActionBar non-null for the hide call below.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();

		setContentView(R.layout.login);
		
		final TextView versionInfo = (TextView)findViewById(R.id.versionInfo);
		versionInfo.setText(Utils.getVersionInfoLine(this));
		
		ImageView logo = (ImageView)findViewById(R.id.logoImageView);
		logo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				versionInfo.setVisibility(View.VISIBLE);
				
			}
		});
		
		createDeveloperModeButton();
		
		// Inside the anonymous listeners "this" is the listener, so the activity is captured here
		// to build the Intents.
		final Activity activity = this;
		TextView signupText = (TextView)findViewById(R.id.signupButton);
		signupText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, SignupActivity.class);
				startActivity(intent);
				
			}
		});
		
		TextView resetText = (TextView)findViewById(R.id.resetPasswordButton);
		resetText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(activity, ResetPasswordActivity.class);
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Takes the clicked view but never uses it; all input comes from the two text fields.
	 */
	public void loginAction(View loginButton) {
		
		EditText emailField = (EditText)findViewById(R.id.emailField);
		EditText passwordField = (EditText)findViewById(R.id.passwordField);
		
		String username = emailField.getText().toString();
		String password = passwordField.getText().toString();
		
		login(username, password, this);
	}

	private void login(final String username, final String password, final Activity activity) {
		
		// Only empty strings are rejected; the input is not trimmed, so a field holding just
		// spaces still goes to the server.
		if (username.length() == 0 || password.length() == 0) {
			
			String message = getString(R.string.signup_empty_fields);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			return;
		}
		
		progressBar = (ProgressBar)findViewById(R.id.loginProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		RestAPIInterface restClient = RestClient.getService(this);
		APIGeneralRequest request = new APIGeneralRequest();
		request.setEmail(username);
		request.setPassword(password);
		restClient.login(request, new Callback<APIResponse<ArrayList<Object>>>() {

			@Override
			public void failure(RetrofitError error) {
				
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				
				// getLocalizedMessage can be null, so a generic string is used in its place and
				// the toast always has text.
				String message = error.getLocalizedMessage();
				if (message == null) {
					message = getString(R.string.unknown_error);
				}
				
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				
			}

			@Override
			public void success(APIResponse<ArrayList<Object>> api, Response http) {
				
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				
				if (api.isError()) {
					
					String message = getString(R.string.login_failed_try_again_);
					// Only the wrong-credentials code gets its own message; every other error code
					// keeps the generic "try again" text.
					if (api.getErrorCode().equals(APIError.WRONG_USERNAME_OR_PASSWORD.getCode())) {
						message = getString(R.string.wrong_username_or_password);
					}
					
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					
				} else {
					
					UserPreferences.setUsername(activity, username);
					UserPreferences.setPassword(activity, password);
					APIHeaders.setHeaders(http);
					
					// Finishing before starting MainActivity keeps the login screen out of the
					// back stack.
					activity.finish();
					
					Intent mainIntent = new Intent(activity, MainActivity.class);
					// The boolean extra "login" marks that MainActivity was opened right after a
					// successful sign-in.
					mainIntent.putExtra("login", true);
					activity.startActivity(mainIntent);
				}
				
			}
		});

		
	}
	
	private void createDeveloperModeButton() {
		
		Button developerModeButton = (Button)findViewById(R.id.developerModeButton);
		final Activity activity = this;
		
		developerModeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Taps 1 to 9 only raise the counter to 9; the tenth tap sees 9, opens the
				// settings and starts the count again.
				if (developerClicks >= 9) {
					
					developerClicks = 0;
					
					Intent intent = 
							new Intent(activity, DeveloperSettingsActivity.class);
					activity.startActivity(intent);
					
				} else {
					
					developerClicks++;
					Log.d("DEVELOPER", String.format("Developer clicks: %d", developerClicks));
				}
				
			}
		});
	}
}
