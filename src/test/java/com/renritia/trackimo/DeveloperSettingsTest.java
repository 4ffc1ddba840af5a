/*
 * Drives the login screen's developer button, saves an environment in the settings activity it
 * opens, and checks which server the next login reaches. choose returns once the settings activity
 * is finishing, so the test can log in at once. The test replaces the JVM's default ProxySelector
 * so that every host except loopback goes to a local socket that records each connection's first
 * line. A production login can then be observed without any outside network access. The selector
 * is restored afterwards.
 */
package com.renritia.trackimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DeveloperSettingsTest extends ServerTestBase {

    /** Taps the developer button ten times (the first nine open nothing) and saves the chosen environment there. */
    private DeveloperSettingsActivity choose(LoginActivity login, int environment, String localUrl) {
        for (int i = 0; i < 9; i++) {
            login.findViewById(R.id.developerModeButton).performClick();
        }
        // Nine taps must start nothing; only the tenth yields an intent.
        assertNull(shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.developerModeButton).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        // The settings activity is built from the intent the login screen started, so it is
        // created as the app launches it.
        DeveloperSettingsActivity settings = Robolectric.buildActivity(DeveloperSettingsActivity.class, next).setup().get();
        settings.findViewById(environment).performClick();
        ((EditText) settings.findViewById(R.id.localServerUrlField)).setText(localUrl);
        settings.findViewById(R.id.developerSaveButton).performClick();
        // Waiting for finish means Save has already committed the preferences before the next
        // login reads them.
        waitFor(settings::isFinishing);
        return settings;
    }

    /**
     * The environment chosen in the developer settings is the server RestClient uses. Production: the login
     * goes to the production host (seen by a local proxy that answers nothing) and fails with a toast. Local with the
     * stand-in's address: the login succeeds there.
     */
    @Test
    public void chosenEnvironmentIsUsed() throws IOException {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 takes any free port, and the socket listens on loopback only.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread recorder = new Thread(() -> {
            while (true) {
                try (Socket s = proxy.accept()) {
                    // Each connection is closed after its first line is read, which is the request
                    // line; an HTTPS request through an HTTP proxy begins with CONNECT and the
                    // target host and port. The client gets no answer, so the login fails.
                    requests.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                } catch (IOException e) {
                    // Closing the server socket in the finally block makes accept throw, which
                    // ends this daemon thread.
                    return;
                }
            }
        });
        recorder.setDaemon(true);
        recorder.start();
        ProxySelector saved = ProxySelector.getDefault();
        // only the stand-in is reached directly; any other host goes to the recording proxy
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Loopback goes direct, so the local environment reaches the test server; any
                // other host goes through the recording proxy.
                return Collections.singletonList(uri.getHost().equals("127.0.0.1") ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            choose(login, R.id.envProduction, "");
            tapLogin(login, EMAIL, PASSWORD);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The first recorded line shows the production host was tried. The login screen stays
            // open, and the test server holds no session.
            assertEquals("CONNECT app.tracker.example:443 HTTP/1.1", requests.get(0));
            assertFalse(login.isFinishing());
            assertEquals(0, server.data().getAsJsonObject("sessions").entrySet().size());

            // Saving the local environment with the test server's port switches the next login to
            // that server, which then records one session.
            choose(login, R.id.envLocal, "http://127.0.0.1:" + server.getPort() + "/trackimo");
            tapLogin(login, EMAIL, PASSWORD);
            waitFor(login::isFinishing);
            assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            assertEquals(1, server.data().getAsJsonObject("sessions").entrySet().size());
        } finally {
            // Put back the original selector even if an assertion fails, so later tests connect
            // normally.
            ProxySelector.setDefault(saved);
            proxy.close();
        }
    }
}
