/*
 * Starts CiuBusService on every broadcast it receives, such as the alarm CiuBusScheduleReceiver
 * schedules, so the service rechecks Wi-Fi on each tick.
 */
package com.telnetra.ciubus.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Start the CIUBusService receiver created to start service
 **/
public class StartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent =  new Intent(context, CiuBusService.class);
        context.startService(serviceIntent);

    }
}
