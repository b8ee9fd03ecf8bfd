/*
 * Checks the bus tracking path. A connectivity broadcast sets a 30-second repeating alarm, and
 * when it fires it starts CiuBusService. While the active network is Wi-Fi with SSID
 * CIU-TRANSPORT-2, each GPS fix becomes a mapper.php request naming latitude, longitude and bus.
 * On any other network the service stops itself, and a later broadcast stops it from outside.
 */
package com.telnetra.ciubus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.telnetra.ciubus.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);

    @Before
    public void runTasksInPlace() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Both settings are needed. The network type comes from ConnectivityManager and the SSID from
     * WifiManager, and the mobile case below shows the bus SSID alone is not enough.
     */
    private void connect(int type, String ssid) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    private void moveTo(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // The service asks for a fix every 10 s at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void onTheBusWifiEachMoveIsReported() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI, "CIU-TRANSPORT-2");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast before the alarm is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(30000, alarm.getIntervalMs());
        // Sends the alarm's PendingIntent as if the alarm fired, and idling again lets the service
        // start be recorded.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CiuBusService.class.getName(), started.getComponent().getClassName());

        // No check reads the empty body; only the request paths matter.
        try (LocalServer server = new LocalServer("")) {
            ServiceController<CiuBusService> service = Robolectric.buildService(CiuBusService.class, started).create().startCommand(0, 1);
            moveTo(35.2, 33.4);
            // Two fixes on bus Wi-Fi give the two expected requests.
            moveTo(35.3, 33.4);
            // Off the bus Wi-Fi the next tick stops the reports, and so does stopping the service.
            connect(ConnectivityManager.TYPE_WIFI, "CIU-GUEST");
            // This tick on CIU-GUEST ends reporting, so 35.4 is never sent.
            service.startCommand(0, 2);
            moveTo(35.4, 33.4);
            connect(ConnectivityManager.TYPE_WIFI, "CIU-TRANSPORT-2");
            // The network is back on bus Wi-Fi, but destroy ends reporting, so 35.5 is never sent
            // either.
            service.startCommand(0, 3).destroy();
            moveTo(35.5, 33.4);
            assertEquals(Arrays.asList("/mapper.php?lati=35.2&longi=33.4&bus=CIU-TRANSPORT-2",
                    "/mapper.php?lati=35.3&longi=33.4&bus=CIU-TRANSPORT-2"), server.requests);
        }
    }

    @Test
    public void offTheBusWifiTheTrackerStops() throws Exception {
        try (LocalServer server = new LocalServer("")) {
            connect(ConnectivityManager.TYPE_WIFI, "CIU-GUEST");
            // With Wi-Fi type and the guest SSID, the service stops itself during its first start.
            assertTrue(shadowOf(Robolectric.buildService(CiuBusService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
            connect(ConnectivityManager.TYPE_MOBILE, "CIU-TRANSPORT-2");
            // Mobile type fails even with the bus SSID.
            assertTrue(shadowOf(Robolectric.buildService(CiuBusService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
            moveTo(35.2, 33.4);
            assertTrue(server.requests.isEmpty());
        }
        // With the server closed and a mobile network active, a connectivity broadcast leads to
        // CiuBusService being stopped.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CiuBusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
