/*
 * Runs HomeActivity to start NotiService, swaps the saved timetable for minutes around the
 * present, and checks the reminder notification. Its title names the due bus, its text names the
 * next one, and tapping it opens HomeActivity. An unticked box gives no notification, and
 * isTimeScheduled wraps past the last entry to the first.
 */
package com.telnetra.ciubus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.telnetra.ciubus.BusSchedule;
import com.telnetra.ciubus.HomeActivity;
import com.telnetra.ciubus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Formats now plus offset minutes as "HH:mm", so at 23:59 minute(1) gives "00:00". Locale.US
     * keeps the digits ASCII.
     */
    private static String minute(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, offset);
        return new SimpleDateFormat("HH:mm", Locale.US).format(cal.getTime());
    }

    /** Opens HomeActivity, saves a schedule of this minute and the next two, and starts the NotiService it started. */
    private List<String> startReminders(boolean untick) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        if (untick) {
            // The box starts ticked on a fresh preferences store, so one click stores
            // notify=false.
            home.findViewById(R.id.notify).performClick();
        }
        // Robolectric records the start without running the service, which is built by hand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotiService.class.getName(), started.getComponent().getClassName());
        BusSchedule schedule = new Gson().fromJson(
                app.getSharedPreferences("TimerClass", Context.MODE_PRIVATE).getString("TimerClass", ""), BusSchedule.class);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.times)), schedule.times);

        schedule.times = Arrays.asList(minute(0), minute(1), minute(2));
        // commit writes synchronously, so the new list is in place before the service is created.
        app.getSharedPreferences("TimerClass", Context.MODE_PRIVATE).edit().putString("TimerClass", new Gson().toJson(schedule)).commit();
        Robolectric.buildService(NotiService.class, started).create().startCommand(0, 1);
        return schedule.times;
    }

    @Test
    public void homeStartsRemindersOfTheBusAndTheNextOne() throws Exception {
        List<String> times = startReminders(false);
        // Waits at most 100 × 50 ms = 5 s and stops as soon as any notification exists.
        for (int i = 0; i < 100 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
        }
        Notification notification = shadowOf(notifications).getNotification(12345);
        String title = shadowOf(notification).getContentTitle().toString();
        String prefix = app.getString(R.string.noti_title) + " ";
        // Where the minute turned over, the second entry is the one due.
        int due = title.equals(prefix + BusSchedule.formatTime(times.get(0))) ? 0 : 1;
        assertEquals(prefix + BusSchedule.formatTime(times.get(due)), title);
        // The text names the entry after the due one, for example times.get(2) when due is 1.
        assertEquals(app.getString(R.string.noti_text) + " " + BusSchedule.formatTime(times.get(due + 1)),
                shadowOf(notification).getContentText().toString());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anUntickedBoxPostsNothing() throws Exception {
        startReminders(true);
        // A fixed one-second wait gives a reminder time to appear before the check that none did.
        Thread.sleep(1000);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void theBusAfterTheLastIsTheFirst() {
        // Built with new rather than through Robolectric, so no lifecycle runs; only
        // isTimeScheduled and the schedule field are used.
        NotiService service = new NotiService();
        service.schedule = new BusSchedule();
        String first = minute(30);
        service.schedule.times = Arrays.asList(first, minute(0));
        // With times [now+30, now], the "now" entry is due, and because it is last, nextTime wraps
        // to the first entry.
        assertTrue(service.isTimeScheduled());
        assertEquals(first, service.schedule.nextTime);
    }
}
