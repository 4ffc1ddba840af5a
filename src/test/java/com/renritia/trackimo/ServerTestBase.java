package com.renritia.trackimo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.renritia.trackimo.rest.APIHeaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackingserver.TrackingServer;

/**
 * Starts the tracking-server stand-in with the sample data and points the app's local environment at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    public static final String EMAIL = "demo@example.com";
    public static final String PASSWORD = "demo123";

    protected TrackingServer server;
    /** Route to the body a faulty server answers it with, see {@link #answer}. */
    private final Map<String, String> faults = new ConcurrentHashMap<>();
    private ServerSocket relay;

    @Before
    public void startServer() {
        server = TrackingServer.start(0, Paths.get("stubs/trackingserver/sample-data.json"));
        APIHeaders.clearSession();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_appEnvironment", "local")
                .putString("pref_localServerUrl", "http://127.0.0.1:" + server.getPort() + "/trackimo")
                .commit();
    }

    @After
    public void stopServer() {
        // Pausing the open screens cancels the main screen's Poller, whose timers would run on into later tests.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        server.stop();
        if (relay != null) {
            try {
                relay.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * From now on the route is answered with body (an empty or data-less reply, as a faulty server gives). Requests
     * go through a relay in front of the stand-in, used by clients the app makes after this.
     */
    protected void answer(String route, String body) throws IOException {
        faults.put(route, body);
        if (relay != null) {
            return;
        }
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!relay.isClosed()) {
                try (Socket client = relay.accept()) {
                    InputStream in = client.getInputStream();
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    while (!request.toString("UTF-8").endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) {
                            throw new IOException("connection closed");
                        }
                        request.write(c);
                    }
                    String head = request.toString("UTF-8");
                    Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                    request.write(in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0));
                    String called = head.substring(head.indexOf("rest_api/") + 9, head.indexOf(' ', head.indexOf("rest_api/")));
                    OutputStream out = client.getOutputStream();
                    String fault = faults.get(called);
                    if (fault != null) {
                        byte[] bytes = fault.getBytes(StandardCharsets.UTF_8);
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
                                .getBytes(StandardCharsets.UTF_8));
                        out.write(bytes);
                    } else {
                        try (Socket stand_in = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
                            stand_in.getOutputStream().write(request.toByteArray());
                            stand_in.getInputStream().transferTo(out);
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // the relay was closed, or the client went away
                }
            }
        }, "faulty-relay");
        thread.setDaemon(true);
        thread.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_localServerUrl", "http://127.0.0.1:" + relay.getLocalPort() + "/trackimo")
                .commit();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the credentials and taps the login screen's "Log in" button. */
    static void tapLogin(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailField)).setText(email);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        ViewGroup form = (ViewGroup) login.findViewById(R.id.emailField).getParent();
        for (int i = 0; i < form.getChildCount(); i++) {
            View v = form.getChildAt(i);
            if (v instanceof Button && login.getString(R.string.log_in).equals(((Button) v).getText().toString())) {
                v.performClick();
            }
        }
    }

    /** Logs in with the sample account and returns the intent for the main screen the login screen started. */
    static Intent logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapLogin(login, EMAIL, PASSWORD);
        waitFor(login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in through the login screen and returns the main screen it opens, once its dashboard has loaded. */
    protected MainActivity loginToMain() {
        return openMain(logIn());
    }

    protected MainActivity openMain(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitForLoad(main);
        return main;
    }

    /**
     * Waits until the main screen has loaded: dashboard and user are in, and the title names the current device (the
     * user alone can come first, from the resume's refresh).
     */
    static void waitForLoad(MainActivity main) {
        waitFor(() -> main.getCurrentDevice() != null && main.getSignedInUser() != null
                && main.getCurrentDevice().getName().equals(String.valueOf(main.getActionBar().getTitle())));
    }
}
