/*
 * Carries the times list and the current and next due entries as one object that HomeActivity
 * saves with Gson, and renders an entry in 12-hour form.
 */
package com.telnetra.ciubus;

import java.util.List;

/**
 * The saved timetable that NotiService reads: 24-hour "HH:mm" times with leading zeros.
 */
public final class BusSchedule {
    public List<String> times;
    public String currentTime;
    public String nextTime;

    /** Turns a "HH:mm" entry into the form shown to riders: "07:05" gives "7:05 AM". */
    public static String formatTime(String time) {
        int hour = Integer.parseInt(time.substring(0, 2));
        // "00:10" gives (0 + 11) % 12 + 1 = 12, so "12:10 AM".
        return (hour + 11) % 12 + 1 + time.substring(2) + (hour < 12 ? " AM" : " PM");
    }
}
