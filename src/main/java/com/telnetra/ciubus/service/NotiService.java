/*
 * Posts a bus-time notification whenever the current minute matches an entry in a BusSchedule
 * stored as JSON in shared preferences. onStartCommand loads the schedule and starts a Timer that
 * ticks every 30 seconds on its own thread. On each tick, isTimeScheduled sets currentTime and
 * nextTime on the shared schedule, and the tick then builds the notification from them. The user's
 * notify setting is reread on every tick, so turning it off takes effect without restarting the
 * service.
 */
package com.telnetra.ciubus.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.telnetra.ciubus.HomeActivity;
import com.telnetra.ciubus.R;
import com.telnetra.ciubus.BusSchedule;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NotiService extends Service{
    BusSchedule schedule;
    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        SharedPreferences prefs =
                getSharedPreferences("TimerClass", Context.MODE_PRIVATE);

        // With no saved schedule the string is empty and Gson yields null. isTimeScheduled then
        // catches the NullPointerException and returns false, so nothing is posted.
        schedule = new Gson().fromJson(prefs.getString("TimerClass", ""), BusSchedule.class);

        // One timer at a time: a new start replaces the running one.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
                final boolean notify = sp.getBoolean("notify", true);

                if (isTimeScheduled() && notify) {

                    final String current = BusSchedule.formatTime(schedule.currentTime);
                    final String next = BusSchedule.formatTime(schedule.nextTime);

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(NotiService.this);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        mBuilder.setSmallIcon(R.mipmap.ic_launcher_transparent);
                    } else {
                        mBuilder.setSmallIcon(R.drawable.ic_launcher);
                    }
                    mBuilder.setContentTitle(NotiService.this.getString(R.string.noti_title) + " " + current);
                    mBuilder.setContentText(NotiService.this.getString(R.string.noti_text) + " " + next);
                    mBuilder.mNotification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                    mBuilder.mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    // A matching minute usually gets two ticks; the fixed id 12345 and this flag
                    // make the second post replace the first without sounding again.
                    mBuilder.setOnlyAlertOnce(true);
                    // Tapping opens HomeActivity, and with setAutoCancel below, the tap also
                    // dismisses the notification.
                    PendingIntent pIntent = PendingIntent.getActivity(NotiService.this, 0, new Intent(NotiService.this, HomeActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setContentIntent(pIntent);
                    mBuilder.setAutoCancel(true);
                    NotificationManager NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    NM.notify(12345, mBuilder.build());
                    Log.d("NOTISERVICE", "Notification passed");

                }

            }
        }, 0, 30000);

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks; without this the timer thread would keep posting after the service is
        // destroyed.
        timer.cancel();
    }

    /**
     * Compares the clock as zero-padded 24-hour HH:mm, so entries must match that form exactly.
     * With times ["07:30", "08:00"] at 08:00, i is 1, currentTime becomes "08:00" and nextTime
     * wraps to "07:30". Returns false when no entry matches.
     */
    public final boolean isTimeScheduled() {
        Calendar rightNow = Calendar.getInstance();
        SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm", Locale.US);
        String strDate = mdformat.format(rightNow.getTime());
        try{
            for(int i = 0; i < schedule.times.size(); i++) {
                if (strDate.equals(schedule.times.get(i))) {
                    schedule.currentTime = schedule.times.get(i);
                    // The bus after the day's last one is the first one.
                    schedule.nextTime = schedule.times.get((i + 1) % schedule.times.size());
                    return true;
                }
            }

        }catch(Exception e){
            Log.d("NOTISERVICE","Null Pointer"+e);
        }
        return  false;
    }

}
