/*
 * Callback contract: an implementer receives each MainActivity.CallbackEvent through its single
 * method.
 */
package com.renritia.trackimo.interfaces;

import com.renritia.trackimo.MainActivity;

public interface CallbackListener {
    void onCallbackEvent(MainActivity.CallbackEvent callbackEvent);
}
