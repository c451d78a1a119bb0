package com.jalvolix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Part of the phone: delivers a broadcast as Android does. A receiver registered twice gets one
 * delivery a filter, and one that has unregistered itself in an earlier delivery of the same
 * broadcast gets no more (Android's receiver dispatcher drops them), where plain Robolectric
 * still calls it.
 */
@Implements(BroadcastReceiver.class)
public class ReceiverDelivery extends ShadowBroadcastReceiver {
    @RealObject
    private BroadcastReceiver realReceiver;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        // Delivers only while this receiver is still registered. The return makes sure a receiver
        // listed twice is called once for each delivery made to it.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == realReceiver) {
                super.onReceive(context, intent, abort);
                return;
            }
        }
    }
}
