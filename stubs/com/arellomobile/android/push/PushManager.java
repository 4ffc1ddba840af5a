// Stand-in for the push SDK's PushManager (com.arellomobile.android.push), written for this project (not the library's code).
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * A push service without a server: registering answers at once with a new random token, sent
 * as the broadcast "<package>.com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION" with
 * the token in the extra "REGISTER_EVENT".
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
    }

    public void registerForPushNotifications() {
        Intent intent = new Intent(mContext.getPackageName()
                + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("REGISTER_EVENT", UUID.randomUUID().toString());
        mContext.sendBroadcast(intent);
    }
}
