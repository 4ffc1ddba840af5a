package com.renritia.trackimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renritia.trackimo.tools.UserPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTestBase {

    /** A login stores the credentials, opens the main screen, which loads with the kept session cookie. */
    @Test
    public void loginOpensMainScreen() {
        Intent next = logIn();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = openMain(next);
        assertEquals(EMAIL, UserPreferences.getUsername(main));
        assertEquals(PASSWORD, UserPreferences.getPassword(main));
        assertEquals("Family Car", main.getActionBar().getTitle());
        // one /login only: the dashboard calls went with its session cookie
        assertEquals(1, server.data().getAsJsonObject("sessions").entrySet().size());
    }

    /** Empty field, wrong password (code 35) and an unreachable server each show a toast; nothing stored. */
    @Test
    public void loginErrorsShowToasts() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapLogin(login, EMAIL, "");
        assertEquals(login.getString(R.string.signup_empty_fields), ShadowToast.getTextOfLatestToast());

        tapLogin(login, EMAIL, "wrong");
        waitFor(() -> login.getString(R.string.wrong_username_or_password).equals(ShadowToast.getTextOfLatestToast()));

        server.stop();
        ShadowToast.reset();
        tapLogin(login, EMAIL, PASSWORD);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(UserPreferences.getUsername(login));
    }
}
