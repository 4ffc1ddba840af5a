/*
 * Initializes crash reporting through Fabric with Crashlytics when the app process starts. It then
 * reads the resource name of the application theme declared in the manifest. For one specific
 * theme name, it sets that theme's bundled font as Calligraphy's default.
 */
package com.renritia.trackimo;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;


public class TrackimoApp extends Application {
    public static final String TAG = "TrackimoApp";

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers Crashlytics before anything else runs in onCreate.
        Fabric.with(this, new Crashlytics());

        String name = getThemeName();
        // The font is set only when the manifest theme's entry name matches this one name.
        if (name.equals("TurkcellTheme")) {
            // Then you will want to set the font
            CalligraphyConfig.initDefault("fonts/Turkcell-Satura-Regular.ttf",
                    R.attr.fontPath);
        }
    }


    /**
     * Reads the application's own package info, takes the theme resource id declared in the
     * manifest and turns it into its entry name, which is the resource name without package or
     * type.
     */
    public String getThemeName() {
        PackageInfo packageInfo;
        String themeName = null;

        try {
            packageInfo = getPackageManager().getPackageInfo(
                getPackageName(), PackageManager.GET_META_DATA);
            int themeResId = packageInfo.applicationInfo.theme;
            themeName = getResources().getResourceEntryName(themeResId);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return themeName;
    }
}
