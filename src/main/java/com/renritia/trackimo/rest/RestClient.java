/*
 * Builds the Retrofit service for RestAPIInterface. The server is chosen from the environment
 * saved in default shared preferences, and APIHeaders is attached to every request. Each
 * getService call makes a new OkHttp client and adapter; only the cookie state in APIHeaders is
 * shared between them. getRetrofitErrorMessage turns a failed call into text for display.
 */
package com.renritia.trackimo.rest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renritia.trackimo.Config;
import com.renritia.trackimo.R;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

/*
 * this class is our RESTful api client
 */
public class RestClient {

	/**
	 * Both timeouts are in seconds: 30 s to connect, 90 s to read.
	 */
	public final static long RETROFIT_CONNECTION_TIMEOUT = 30;
	public final static long RETROFIT_READ_TIMEOUT = 90;
	
	public static RestAPIInterface getService(Context context) {
		OkHttpClient ok = new OkHttpClient();
		ok.setConnectTimeout(RETROFIT_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
		ok.setReadTimeout(RETROFIT_READ_TIMEOUT, TimeUnit.SECONDS);
		RestAPIInterface service = new RestAdapter.Builder()
			.setEndpoint(getRestAPIUrl(context))
			.setLogLevel(RestAdapter.LogLevel.BASIC)
			.setRequestInterceptor(new APIHeaders()) 
			.setClient(new OkClient(ok))
			.build()
		    .create(RestAPIInterface.class);
		return service;
	}
	
	/**
	 * A preference value that matches none of the four environments leaves base_url empty, giving
	 * the relative endpoint "/index.php/rest_api". The Config build flag overrides every
	 * preference choice with one fixed URL.
	 */
	private static String getRestAPIUrl(Context context) {
		String base_url = "";
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String appEnv = settings.getString("pref_appEnvironment", "production");
		if (appEnv.equals("local")) {
			// Only the local environment reads its host from another preference, with a default
			// address used if that preference is not set.
			base_url = settings.getString("pref_localServerUrl", "http://10.0.3.2/trackimo");
		} else if (appEnv.equals("development")) {
			base_url = "http://dev.tracker.example";
		} else if (appEnv.equals("staging")) {
			base_url = "http://staging.tracker.example";
		} else if (appEnv.equals("production")) {
			base_url = "https://app.tracker.example";
		}
		String url = String.format("%s/index.php/rest_api", base_url);
		if (Config.TURKCELL_BUILD) {
			url = "https://api.carrier.example/ttrack/tracking/mobile/api/";
		}
		
		return url;
	}
	
	/**
	 * The network-error text is chosen only when Retrofit's localized message is null and the
	 * failure is a network one. Otherwise a null message gives the unknown-error text.
	 */
	public static String getRetrofitErrorMessage(RetrofitError error, Context context) {
		String message = context.getString(R.string.unknown_error);
		if (error.getLocalizedMessage() != null) {
			message = error.getLocalizedMessage();
		} else if (error.isNetworkError()) {
			message = context.getString(R.string.network_error);
		}
		
		return message;
	}
}
