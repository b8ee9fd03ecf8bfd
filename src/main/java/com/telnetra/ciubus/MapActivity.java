/*
 * onCreate starts a BusListTask on the tracker's buses.php list, and the task reports back either
 * through showBuses with the parsed buses or through onLoadFailed, which shows a long toast. Each
 * row is rebuilt in getView to read bus, position and time, drawn in that bus's own colour.
 */
package com.telnetra.ciubus;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnetra.ciubus.api.BusApi;
import com.telnetra.ciubus.api.BusInfo;

import java.util.ArrayList;

/**
 * Shows each bus that the tracker server knows, one row a bus in its colour.
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // Creating the inner task class needs a BusApi instance, and this activity is passed in so
        // the task can call back into it.
        new BusApi().new BusListTask(this).execute("http://bus-tracker.example/buses.php");
    }

    public void showBuses(ArrayList<BusInfo> buses) {
        ListView list = findViewById(R.id.buses);
        list.setAdapter(new ArrayAdapter<BusInfo>(this, android.R.layout.simple_list_item_1, buses) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                BusInfo info = getItem(position);
                // For the test's bus this gives "CIU-TRANSPORT-2  35.2, 33.4  08:15:00", with two
                // spaces between the parts.
                row.setText(info.bus + "  " + info.lat + ", " + info.lng + "  " + info.time);
                row.setTextColor(Color.parseColor(info.color));
                return row;
            }
        });
    }

    public void onLoadFailed() {
        Toast.makeText(this, R.string.load_failed, Toast.LENGTH_LONG).show();
    }
}
