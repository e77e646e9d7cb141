/*
 * Forwards every received broadcast to coversListener as Cover Downloaded; the field must be
 * assigned before any broadcast arrives.
 */
package com.pelriro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverCovers extends BroadcastReceiver {

    CoversListener coversListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        coversListener.callback("Cover Downloaded");
    }

}
