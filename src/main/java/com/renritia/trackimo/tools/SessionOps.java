/*
 * Manages the server session for an Activity: restoring stored session cookies into the shared
 * request headers, logging in again with saved credentials when a session expires, logging out,
 * and fetching a session through a token-authenticated GET. Session state lives in two places that
 * the methods keep in step: the static APIHeaders and the values persisted through
 * UserPreferences. Logout chains callbacks: an optional push-token unset, then the logout request,
 * then a local wipe that runs whatever the server replied.
 */
package com.renritia.trackimo.tools;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.renritia.trackimo.LoginActivity;
import com.renritia.trackimo.MainActivity;
import com.renritia.trackimo.rest.APIGeneralRequest;
import com.renritia.trackimo.rest.APIHeaders;
import com.renritia.trackimo.rest.APIResponse;
import com.renritia.trackimo.rest.RestAPIInterface;
import com.renritia.trackimo.rest.RestClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SessionOps {

    public static final String TAG = "SessionOps";

    private Activity mActivity = null;

    /**
     * When the build flag from Utils is set, cookies saved by an earlier session are pushed into
     * APIHeaders; both must be stored, otherwise the headers are left untouched.
     */
    public SessionOps(Activity activity) {
        this.mActivity = activity;
        if (Utils.isTurkcellBuild()) {
            String myJSESSIONID = UserPreferences.getJSESSIONIDCookie(activity);
            String myObSSOCookie = UserPreferences.getObSSOCookie(activity);
            if (myJSESSIONID != null && myObSSOCookie != null) {
                APIHeaders.setTurkcellSessionCookies(myJSESSIONID, myObSSOCookie);
            }
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Runs the callable on the calling thread; any exception is printed and shown as a short
     * Toast, so this belongs on a thread with a Looper, normally the UI thread.
     */
    public void call(Callable<Void> callable) {
        try {
            callable.call();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs in again with the saved username and password. On success it stores the new response
     * headers in APIHeaders before rerunning func, so func sends the fresh session. A login that
     * reports an error or fails, or missing credentials, ends in logout() with a redirect to the
     * login screen. Nothing happens while the activity is finishing.
     */
    public void handleExpiredSession(final Callable<Void> func) {
        String username = UserPreferences.getUsername(mActivity);
        String password = UserPreferences.getPassword(mActivity);
        if (mActivity != null && mActivity.isFinishing() == false) {
            if (username != null && password != null) {
                final RestAPIInterface client = RestClient.getService(mActivity);
                APIGeneralRequest request = new APIGeneralRequest();
                request.setEmail(username);
                request.setPassword(password);
                client.login(request, new Callback<APIResponse<ArrayList<Object>>>() {
                    @Override
                    public void success(APIResponse<ArrayList<Object>> result, Response response) {
                        if (result.isError()) {
                            logout();
                        } else {
                            APIHeaders.setHeaders(response);
                            try {
                                func.call();
                            } catch (Exception e) {
                                // Errors thrown by func are only printed; the caller is not told.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        logout();
                    }
                });
            } else {
                logout();
            }
        }
    }

    public void logout() {
        logout(true);
    }

    /**
     * Starts the logout requests and, when redirectToHome is true, finishes the activity and opens
     * LoginActivity at once, without waiting for the server replies; the callbacks still run
     * afterwards and wipe the stored session.
     */
    public void logout(boolean redirectToHome) {
        final RestAPIInterface client = RestClient.getService(mActivity);
        // Proceed with the logout process
        if (mActivity != null && mActivity instanceof MainActivity) {
            // Only a MainActivity with a stored push token unsets it first; the logout request
            // follows once that call completes, whether it succeeded or failed.
            String token = UserPreferences.getPushToken(mActivity);
            if (token != null) {
                APIGeneralRequest request = new APIGeneralRequest();
                request.setToken(token);
                client.unsetPushToken(request, new Callback<APIResponse<ArrayList<Object>>>() {
                    @Override
                    public void success(APIResponse<ArrayList<Object>> result, Response response) {
                        sendLogoutRequest();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        sendLogoutRequest();
                    }
                });
            } else {
                sendLogoutRequest();
            }
        } else {
            sendLogoutRequest();
        }

        if (redirectToHome) {
            mActivity.finish();
            Intent redirectIntent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivity(redirectIntent);
        }
    }

    /**
     * Both outcomes end in clearSession(), so the local session is wiped even when the server
     * cannot be reached.
     */
    private void sendLogoutRequest() {
        final RestAPIInterface client = RestClient.getService(mActivity);
        client.logout(new Callback<APIResponse<ArrayList<Object>>>() {
            @Override
            public void success(APIResponse<ArrayList<Object>> result, Response response) {
                clearSession();
            }

            @Override
            public void failure(RetrofitError error) {
                clearSession();
            }
        });
    }

    /**
     * Passing null to putString removes the key in SharedPreferences, so the getters return null
     * afterwards and the constructor and handleExpiredSession find no session or credentials. The
     * push token is kept.
     */
    private void clearSession() {
        APIHeaders.clearSession();
        UserPreferences.setJSESSIONIDCookie(mActivity, null);
        UserPreferences.setObSSOCookie(mActivity, null);
        UserPreferences.setUsername(mActivity, null);
        UserPreferences.setPassword(mActivity, null);
    }

    /**
     * Blocking HTTP GET that returns the parsed JSON body, or null on a non-200 status, a missing
     * cookie, unparseable JSON or any exception. It must not run on the main thread, where Android
     * rejects network calls.
     */
    public JSONObject getTurkcellSession(String authToken) {
        JSONObject json = null;
        StringBuilder output = new StringBuilder();

        String url = "https://sdk.example/ttrack/sdk";

        Log.d(TAG, "Sending GET request: " + url);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet getRequest = new HttpGet(url);
            getRequest.setHeader("TCELL-SDK-TOKEN", authToken);
            getRequest.setHeader("Content-Type", "application/json");

            Log.d(TAG, "Setting TCELL header");

            HttpResponse response = httpClient.execute(getRequest);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                Log.e("API", "Status code returned is not 200 (" + statusCode + ")");
            } else {
                String ObSSOCookie = null;
                String JSESSIONID = null;

                // Scans every cookie the client stored from this response; if a name appears more
                // than once, the last value wins.
                List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                if (cookies != null && cookies.size() > 0) {
                    for (Cookie cookie : cookies) {
                        String cookieName = cookie.getName();
                        if (cookieName.equals("ObSSOCookie")) {
                            ObSSOCookie = cookie.getValue();
                        } else if (cookieName.equals("JSESSIONID")) {
                            JSESSIONID = cookie.getValue();
                        }
                    }
                }

                // Both cookies are required; only then are they persisted, set into APIHeaders and
                // the body read. With either missing, the body is left unread and null is
                // returned.
                if (ObSSOCookie != null && JSESSIONID != null) {
                    UserPreferences.setObSSOCookie(mActivity, ObSSOCookie);
                    UserPreferences.setJSESSIONIDCookie(mActivity, JSESSIONID);
                    APIHeaders.setTurkcellSessionCookies(JSESSIONID, ObSSOCookie);

                    InputStream inputStream = response.getEntity().getContent();
                    BufferedReader buffer = new BufferedReader(
                            new InputStreamReader(inputStream));

                    String line = null;
                    while ((line = buffer.readLine()) != null) {
                        output.append(line);
                    }
                    inputStream.close();
                    // Line breaks were dropped while reading, so the parser sees one line;
                    // trimming removes surrounding whitespace before parsing.
                    line = output.toString();
                    line = line.trim();

                    try {
                        json = new JSONObject(line);

                        Log.d("TURK", "Turkcell Response: " + json.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the connection, also when the response was not read.
            httpClient.getConnectionManager().shutdown();
        }

        return json;
    }
}
