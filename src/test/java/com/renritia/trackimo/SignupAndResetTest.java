package com.renritia.trackimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignupAndResetTest extends ServerTestBase {

    /** Opens the screen behind a link of the login screen. */
    private static <T extends Activity> T openFromLogin(int link, Class<T> screen) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(link).performClick();
        return Robolectric.buildActivity(screen, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Fills the screen's fields (email, then password if there is one) and taps its button. */
    private static void submit(Activity screen, int button, String... fields) {
        ((EditText) screen.findViewById(R.id.emailField)).setText(fields[0]);
        if (fields.length > 1) {
            ((EditText) screen.findViewById(R.id.passwordField)).setText(fields[1]);
        }
        screen.findViewById(button).performClick();
    }

    /** Waits until the latest dialog shows the message; returns that dialog. */
    static AlertDialog waitForDialog(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private JsonElement account(String email) {
        for (JsonElement a : server.data().getAsJsonArray("accounts")) {
            if (email.equals(a.getAsJsonObject().get("email").getAsString())) {
                return a;
            }
        }
        return null;
    }

    /** Sign up from the login screen's link -> success dialog, OK closes the screen; the server holds the account. */
    @Test
    public void signupCreatesAccount() {
        SignupActivity signup = openFromLogin(R.id.signupButton, SignupActivity.class);
        submit(signup, R.id.signupButton, "new@example.com", "secret");
        AlertDialog done = waitForDialog(signup.getString(R.string.signup_success_message));
        assertNotNull(account("new@example.com"));
        assertFalse(signup.isFinishing());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(signup::isFinishing);
    }

    /** A sign-up answered after the screen was recreated (rotated) shows no dialog on the old screen. */
    @Test
    public void signupAnsweredAfterRotation() {
        ActivityController<SignupActivity> signup = Robolectric.buildActivity(SignupActivity.class).setup();
        synchronized (server) { // the stand-in answers once the screen is recreated
            submit(signup.get(), R.id.signupButton, "new@example.com", "secret");
            signup.recreate();
        }
        waitFor(() -> account("new@example.com") != null);
        MainScreenTest.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** An empty field and an existing user (code 37) show failure dialogs; the screen stays. */
    @Test
    public void signupErrors() {
        SignupActivity signup = openFromLogin(R.id.signupButton, SignupActivity.class);
        submit(signup, R.id.signupButton, "new@example.com", "");
        waitForDialog(signup.getString(R.string.signup_empty_fields));
        submit(signup, R.id.signupButton, EMAIL, "other");
        waitForDialog(signup.getString(R.string.user_already_exists));
        assertFalse(signup.isFinishing());
        assertEquals(2, server.data().getAsJsonArray("accounts").size());
    }

    /** Reset password from the login screen's link: empty field and unknown email dialogs, then success closes on OK. */
    @Test
    public void resetPassword() {
        ResetPasswordActivity reset = openFromLogin(R.id.resetPasswordButton, ResetPasswordActivity.class);
        submit(reset, R.id.resetButton, "");
        waitForDialog(reset.getString(R.string.reset_password_empty_field));
        submit(reset, R.id.resetButton, "nobody@example.com");
        waitForDialog(reset.getString(R.string.reset_password_request_failed));
        submit(reset, R.id.resetButton, EMAIL);
        AlertDialog done = waitForDialog(reset.getString(R.string.reset_password_success_message));
        assertFalse(reset.isFinishing());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(reset::isFinishing);
    }
}
