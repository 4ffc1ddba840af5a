/*
 * Drives three repeating background refreshes for a MainActivity: location, notifications and
 * dashboard. Each kind owns its own java.util.Timer, so each one runs on its own timer thread.
 * Each kind can be started or cancelled on its own, or all together through the bulk start and
 * cancel methods. A tick does no work itself; it only calls the activity's matching async method,
 * so those methods are entered from a timer thread rather than the UI thread.
 */
package com.renritia.trackimo.tools;

import android.util.Log;

import com.renritia.trackimo.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Poller {

    public static final String TAG = "Poller";

    /**
     * Periods in milliseconds: 20, 30 and 60 seconds. Each is used as both the initial delay and
     * the repeat period, so the first refresh happens one full period after starting, not at once.
     */
    public static final long NOTIFICATION_UPDATE_TIMEOUT = 20000;
    public static final long LOCATION_UPDATE_TIMEOUT = 30000;
    public static final long DASHBOARD_UPDATE_TIMEOUT = 60000;

    private MainActivity mMainActivity = null;
    /**
     * Each Timer field is null while its polling is stopped; the stop methods cancel only the
     * Timer currently held here.
     */
    private Timer mLocationUpdateTimer = null;
    private Timer mNotificationUpdateTimer = null;
    private Timer mDashboardUpdateTimer = null;

    public Poller(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    public void startAllTasks() {
        startLocationUpdateTimer();
        startNotificationUpdateTimer();
        startDashboardUpdateTimer();
    }

    public void cancelAllTasks() {
        stopLocationUpdateTimer();
        stopNotificationUpdateTimer();
        stopDashboardUpdateTimer();
    }


    public void startLocationUpdateTimer() {
        Log.d(TAG, "Starting location periodic updates");
        // A new Timer is created on every start and replaces the field, so a start should be
        // paired with a stop before it is called again.
        mLocationUpdateTimer = new Timer();
        mLocationUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runLocationUpdate();
            }
        }, LOCATION_UPDATE_TIMEOUT, LOCATION_UPDATE_TIMEOUT);
    }

    public void stopLocationUpdateTimer() {
        Log.d(TAG, "Stopping location periodic updates");
        if (mLocationUpdateTimer != null) {
            // cancel() ends the timer thread and drops pending ticks, though a tick already
            // running finishes; nulling the field makes a repeated stop a no-op.
            mLocationUpdateTimer.cancel();
            mLocationUpdateTimer = null;
        }
    }

    public void startNotificationUpdateTimer() {
        Log.d(TAG, "Starting notification periodic updates");
        mNotificationUpdateTimer = new Timer();
        mNotificationUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runNotificationUpdate();
            }
        }, NOTIFICATION_UPDATE_TIMEOUT, NOTIFICATION_UPDATE_TIMEOUT);
    }

    public void stopNotificationUpdateTimer() {
        Log.d(TAG, "Stopping notification periodic updates");
        if (mNotificationUpdateTimer != null) {
            mNotificationUpdateTimer.cancel();
            mNotificationUpdateTimer = null;
        }
    }

    public void startDashboardUpdateTimer() {
        Log.d(TAG, "Starting dashboard periodic updates");
        mDashboardUpdateTimer = new Timer();
        mDashboardUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runDashboardUpdate();
            }
        }, DASHBOARD_UPDATE_TIMEOUT, DASHBOARD_UPDATE_TIMEOUT);
    }

    public void stopDashboardUpdateTimer() {
        Log.d(TAG, "Stopping dashboard periodic updates");
        if (mDashboardUpdateTimer != null) {
            mDashboardUpdateTimer.cancel();
            mDashboardUpdateTimer = null;
        }
    }

    private void runLocationUpdate() {
        Log.d(TAG, "Running location update");
        if (mMainActivity != null) {
            mMainActivity.getDeviceLocationAsync();
        }
    }

    private void runDashboardUpdate() {
        Log.d(TAG, "Running dashboard update");
        if (mMainActivity != null) {
            mMainActivity.getDashboardAsync();
        }
    }

    private void runNotificationUpdate() {
        Log.d(TAG, "Running notification update");
        if (mMainActivity != null) {
            mMainActivity.getNotificationAsync();
        }
    }
}
