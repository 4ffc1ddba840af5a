// Stand-in for the push SDK's BasePushMessageReceiver (com.arellomobile.android.push), written for this project (not the library's code).
package com.arellomobile.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands every received push broadcast on to onMessageReceive. */
public abstract class BasePushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onMessageReceive(intent);
    }

    protected abstract void onMessageReceive(Intent intent);
}
