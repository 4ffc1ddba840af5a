// Stand-in for the push SDK's RegisterBroadcastReceiver (com.arellomobile.android.push), written for this project (not the library's code).
package com.arellomobile.android.push.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands every received registration broadcast on to onRegisterActionReceive. */
public abstract class RegisterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onRegisterActionReceive(context, intent);
    }

    public abstract void onRegisterActionReceive(Context context, Intent intent);
}
