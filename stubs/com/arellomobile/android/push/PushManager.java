// Stand-in for the push SDK's PushManager (com.arellomobile.android.push), written for this project (not the library's code).
package com.arellomobile.android.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * A push service without a server: registering answers at once with a new random token, sent
 * as the broadcast "<package>.com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION" with
 * the token in the extra "REGISTER_EVENT". A push that an activity was started with
 * (its extra "PUSH_RECEIVE_EVENT") is handed on at startup through the same broadcast.
 */
public class PushManager {
    private final Context mContext;

    private PushManager(Context context) {
        mContext = context;
    }

    public static PushManager getInstance(Context context) {
        return new PushManager(context);
    }

    public void onStartup(Context context) {
        if (context instanceof Activity) {
            Intent started = ((Activity) context).getIntent();
            if (started != null && started.hasExtra("PUSH_RECEIVE_EVENT")) {
                sendRegisterBroadcast("PUSH_RECEIVE_EVENT", started.getStringExtra("PUSH_RECEIVE_EVENT"));
            }
        }
    }

    public void registerForPushNotifications() {
        sendRegisterBroadcast("REGISTER_EVENT", UUID.randomUUID().toString());
    }

    private void sendRegisterBroadcast(String event, String value) {
        Intent intent = new Intent(mContext.getPackageName()
                + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(event, value);
        mContext.sendBroadcast(intent);
    }
}
