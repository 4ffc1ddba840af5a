/*
 * Static helpers for the UI layer: turning Retrofit errors into short Toasts, formatting
 * timestamps, speeds and the version line, and reading the build flag and the application theme
 * from the package. The helpers are independent and hold no state.
 */
package com.renritia.trackimo.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.renritia.trackimo.Config;
import com.renritia.trackimo.R;

import java.text.DateFormat;
import java.util.Date;

import retrofit.RetrofitError;

public class Utils {

    public static final double KMH_TO_MPH_RATIO = 0.621371;
    public static final double MPH_TO_KMH_RATIO = 1.60934;

    /**
     * Network failures show the localized network_error string; any other error shows Retrofit's
     * own message.
     */
    public static void handleRetrofitError(Context context, RetrofitError error) {
        String msg = error.getMessage();
        if (error.isNetworkError()) {
            msg = context.getString(R.string.network_error);
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static String getFormattedDate(long timestamp) {
        // Accepts seconds or milliseconds and tells them apart by digit count. For example,
        // 1400000000 has 10 digits, is taken as seconds and becomes 1400000000000 ms, while a
        // 13-digit value is used as is. Anything under 12 digits counts as seconds; a negative
        // value gives log10 NaN, which casts to 0, so it is also multiplied.
        int digits = 0;
        if (timestamp == 0)
            digits = 1;
        else
            digits = (int) (Math.log10(timestamp) + 1);

        if (digits < 12) {
            // Means timestamp value is in seconds
            timestamp *= 1000;
        }

        Date date = new Date(timestamp);
        // Formats in the device's default locale and time zone.
        DateFormat format = DateFormat.getDateTimeInstance();

        return format.format(date);
    }

    public static String getFormattedSpeed(Context context, String speed, boolean imperial) {
        // speed must be an integer string, or parseInt throws NumberFormatException. With imperial
        // set, 100 becomes round(62.1371) = 62 and is shown with the mph unit text.
        int speedVal = Integer.parseInt(speed);
        String output = null;
        String unitText = context.getString(R.string.kmh);
        if (imperial) {
            unitText = context.getString(R.string.mph);
            speedVal = (int) Math.round(speedVal * KMH_TO_MPH_RATIO);
        }

        output = String.format("%d %s", speedVal, unitText);
        return output;
    }

    public static String getVersionInfoLine(Context context) {
        return getVersionInfoLine(context, false);
    }

    public static String getVersionInfoLine(Context context, boolean justVersion) {
        String output = "";
        try {
            // The version name and code come from two lookups and are joined with a dot, so name
            // 2.1 and code 7 give 2.1.7 with justVersion. If a lookup fails, its part is left out
            // and the other is still added.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (justVersion) {
                output += String.format("%s", versionName);
            } else
                output += String.format("%s: %s", context.getString(R.string.version_), versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            output += "." + versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return output;
    }

    public static boolean isTurkcellBuild() {
        return Config.TURKCELL_BUILD;
    }

    public static String getThemeName(Context context) {
        String themeName = null;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int resId = pi.applicationInfo.theme;
            themeName = context.getResources().getResourceEntryName(resId);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return themeName;
    }

    public static String getMarkerIconPrefix(Context context) {
        String themeName = Utils.getThemeName(context);
        return themeName.equals("DLinkTheme") ? "dlink_" : "";
    }

}
