/*
 * Reports the device position to a tracking server while the device is on one of a fixed set of
 * Wi-Fi networks, using the network name as the bus identifier. Each start, usually from
 * StartReceiver's repeating alarm, seeds latitude and longitude from the last known location and
 * checks the network. It then either registers locationListener, or removes it and stops the
 * service. Whenever a fix differs from the stored one, the listener sends a GET with the
 * coordinates and currentSsid through a fire-and-forget UrlFetchTask. latitude, longitude and
 * currentSsid are shared between onStartCommand and the listener.
 */
package com.telnetra.ciubus.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.telnetra.ciubus.api.BusApi;

import java.util.Arrays;
import java.util.List;

public class CiuBusService extends Service {

    /**
     * Matching is exact and case-sensitive after quotes are stripped; a name outside this list
     * stops the service.
     */
    List<String> allowedSsids = Arrays.asList(
            "CIU-TRANSPORT", "CIU-TRANSPORT-1", "CIU-TRANSPORT-2", "CIU-TRANSPORT-3", "CIU-TRANSPORT-4", "CIU-TRANSPORT-5", "CIU-TRANSPORT-6"
    );

    String currentSsid = "nowifi";
    double longitude = 00.000000;
    double latitude = 00.000000;

    /** One listener for the service's life, so each tick replaces its request and removal finds it. */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            double newlat = location.getLatitude();
            double newlng = location.getLongitude();

            // A move along either axis is reported. The first fix is reported unless it
            // is exactly 0, 0.
            if (latitude != newlat || longitude != newlng) {
                // POST TO LOCATION SERVER HERE
                latitude = newlat;
                longitude = newlng;

                // Doubles are appended in Java's default form, so a fix at 41.2, 29.05 is sent as
                // lati=41.2&longi=29.05.
                String SERVER_ADDRESS =
                        "http://bus-tracker.example/mapper.php?lati=" +
                                latitude +
                                "&longi=" +
                                longitude +
                                "&bus=" +
                                currentSsid
                        ;

                BusApi api = new BusApi();
                // The response is ignored; the task only runs the request off the main thread.
                api.new UrlFetchTask().execute(SERVER_ADDRESS);

                Log.d("CIU SERVICE","POSTING LOCATION VIA SERVICE");
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        Log.d("CIUBUS Service", "FirstService destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

            String mprovider = null;
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            LocationManager locationManager = null;
            try {

                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                // enabledOnly is false, so the chosen provider need not be enabled.
                mprovider = locationManager.getBestProvider(criteria, false);

                // This can return null. The resulting NullPointerException is caught below, but
                // mprovider and locationManager are already set by then, so updates can still be
                // requested.
                Location location = locationManager.getLastKnownLocation(mprovider);
                // Because the stored position is seeded from the last known fix, a first update
                // equal to that fix is not sent.
                latitude = location.getLatitude();
                longitude = location.getLongitude();

            } catch (Exception ex) {
                Log.i("CIUBUS Service", "LOCATION SERVICE ERROR IN CIU SERVICE");
            }

            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                // getSSID() quotes the name since Android 4.2.
                currentSsid = wifiInfo.getSSID().replace("\"", "");

                if(allowedSsids.contains(currentSsid)) {
                    try {
                        // At most one update every 10 s, with no minimum distance. If the location
                        // lookup above failed before assignment, locationManager is null and the
                        // exception is logged here.
                        locationManager.requestLocationUpdates(mprovider, 10000, 00000, locationListener);
                        Log.d("CIUBUS Service", "Continuing service");
                    } catch (Exception e) {
                        Log.e("CIUBUS Service", "LOCATION UPDATES NOT REQUESTED", e);
                    }
                } else {
                    try {
                        // Stops reporting when the phone joins a network outside the list; the
                        // catch covers a null locationManager.
                        locationManager.removeUpdates(locationListener);
                    } catch (Exception ex) {
                        // oh well
                    }
                    this.stopSelf();
                }

            }else{
                try{
                    locationManager.removeUpdates(locationListener);
                } catch (Exception ex){
                    // oh well
                }
                this.stopSelf();
            }
        // Not sticky: if the system kills the service it is not recreated, and the next alarm tick
        // starts it again.
        return START_NOT_STICKY;
    }

}
