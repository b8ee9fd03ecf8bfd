/*
 * Arms or disarms bus location tracking when it receives a broadcast. On an active Wi-Fi
 * connection it schedules a repeating wake-up alarm that fires StartReceiver, which starts
 * CiuBusService; otherwise it stops that service.
 */
package com.telnetra.ciubus.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Calendar;

public class CiuBusScheduleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnectedOrConnecting()) {

            AlarmManager service = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
            Intent i = new Intent(context, StartReceiver.class);
            // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier PendingIntent, so
            // repeated broadcasts reschedule one alarm rather than stacking several.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, i,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar cal= Calendar.getInstance();
            // First start in 20 seconds, then repeat every 30 seconds
            cal.add(Calendar.SECOND, 20);
            // The repeat is inexact, so the system may shift or batch the ticks.
            service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),30000,pending);

        } else {
            context.stopService(new Intent(context,CiuBusService.class));
        }

    }

}
