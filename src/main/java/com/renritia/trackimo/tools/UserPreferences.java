/*
 * Static accessors for credentials, the push token and two session cookies, all kept as strings in
 * one private SharedPreferences file under fixed keys. Every setter writes with commit(), which
 * blocks until the value is on disk, and ignores its boolean result. Every getter returns null
 * when its key is absent.
 */
package com.renritia.trackimo.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPreferences {

    /**
     * Changing the file name or any key makes values saved by earlier installs unreadable, since
     * the getters look them up by these exact strings.
     */
    private static final String CREDENTIAL_PREFERENCE = "CredentialsPrefs";
    private static final String USERNAME_KEY = "UserName";
    private static final String PASSWORD_KEY = "Password";
    private static final String PUSH_TOKEN_KEY = "kPushToken";
    private static final String OBSSO_COOKIE_KEY = "kObSSOCookie";
    private static final String JSESSIONID_KEY = "kJSESSIONID";

    /**
     * A null value removes the key, so the matching getter returns null again; clearSession in
     * SessionOps relies on this.
     */
    public static void setUsername(Context context, String userName) {
        SharedPreferences pref = context.getSharedPreferences(CREDENTIAL_PREFERENCE, Context.MODE_PRIVATE);
        pref.edit().putString(USERNAME_KEY, userName).commit();
    }

    public static void setPassword(Context context, String password) {
        SharedPreferences pref = context.getSharedPreferences(CREDENTIAL_PREFERENCE, Context.MODE_PRIVATE);
        pref.edit().putString(PASSWORD_KEY, password).commit();
    }

    public static String getUsername(Context context) {
    	 SharedPreferences pref = context.getSharedPreferences(CREDENTIAL_PREFERENCE, Context.MODE_PRIVATE);
         return pref.getString(USERNAME_KEY, null);
    }

    public static String getPassword(Context context) {
   	 	// Each call fetches the preferences by name; the platform caches the instance, so repeated
   	 	// lookups do not reread the file.
   	 	SharedPreferences pref = context.getSharedPreferences(CREDENTIAL_PREFERENCE, Context.MODE_PRIVATE);
        return pref.getString(PASSWORD_KEY, null);
    }

    /**
     * Holds the push token that SessionOps unsets on logout; clearSession does not remove it.
     */
    public static void setPushToken(Context context, String token) {
        SharedPreferences pref = context.getSharedPreferences(CREDENTIAL_PREFERENCE, Context.MODE_PRIVATE);
        pref.edit().putString(PUSH_TOKEN_KEY, token).commit();
    }

    public static String getPushToken(Context context) {
   	 	SharedPreferences pref = context.getSharedPreferences(CREDENTIAL_PREFERENCE, Context.MODE_PRIVATE);
        return pref.getString(PUSH_TOKEN_KEY, null);
    }

    public static void setObSSOCookie(Context context, String value) {
        SharedPreferences pref = context.getSharedPreferences(CREDENTIAL_PREFERENCE, Context.MODE_PRIVATE);
        pref.edit().putString(OBSSO_COOKIE_KEY, value).commit();
    }

    public static void setJSESSIONIDCookie(Context context, String value) {
        SharedPreferences pref = context.getSharedPreferences(CREDENTIAL_PREFERENCE, Context.MODE_PRIVATE);
        pref.edit().putString(JSESSIONID_KEY, value).commit();
    }

    public static String getObSSOCookie(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CREDENTIAL_PREFERENCE, Context.MODE_PRIVATE);
        return pref.getString(OBSSO_COOKIE_KEY, null);
    }

    public static String getJSESSIONIDCookie(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CREDENTIAL_PREFERENCE, Context.MODE_PRIVATE);
        return pref.getString(JSESSIONID_KEY, null);
    }

}
