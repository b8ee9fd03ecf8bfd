/*
 * Each time it is created, it replaces the saved timetable with the times resource. The timetable
 * is serialised by Gson under key "TimerClass" in the preferences of that name, and NotiService is
 * started only after that, so the list is stored before the service starts. The checkbox reads and
 * writes the "notify" flag in the "settings" preferences, and the map button opens MapActivity.
 */
package com.telnetra.ciubus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.gson.Gson;
import com.telnetra.ciubus.service.NotiService;

import java.util.Arrays;

/**
 * The launcher: opens the bus map, switches reminders on and off, and starts NotiService with the
 * shipped timetable.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        BusSchedule schedule = new BusSchedule();
        // currentTime and nextTime stay null, so the saved JSON holds only the list, since Gson
        // leaves out null fields by default.
        schedule.times = Arrays.asList(getResources().getStringArray(R.array.times));
        getSharedPreferences("TimerClass", MODE_PRIVATE).edit()
                .putString("TimerClass", new Gson().toJson(schedule)).apply();
        startService(new Intent(this, NotiService.class));

        final SharedPreferences sp = getSharedPreferences("settings", MODE_PRIVATE);
        CheckBox notify = findViewById(R.id.notify);
        // A fresh install has no stored flag, so reminders start switched on.
        notify.setChecked(sp.getBoolean("notify", true));
        notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                sp.edit().putBoolean("notify", isChecked).apply();
            }
        });

        findViewById(R.id.map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, MapActivity.class));
            }
        });
    }
}
