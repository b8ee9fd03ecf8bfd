/*
 * Checks MapActivity against a LocalServer body. A normal list gives one coloured row, and the
 * body "empty" changes nothing. An incomplete entry or an unreachable server shows the failure
 * toast.
 */
package com.telnetra.ciubus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Before
    public void runTasksInPlace() {
        // AsyncTasks run on the calling thread, so the request and its callback have finished by
        // the time setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void homeOpensTheMapWithARowPerBus() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clicking the map button only records the MapActivity intent, and the activity is then
        // built from that intent below.
        home.findViewById(R.id.map).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());

        try (LocalServer server = new LocalServer("[{\"ID\":\"1\",\"BUS\":\"CIU-TRANSPORT-2\",\"LAT\":\"35.2\","
                + "\"LONG\":\"33.4\",\"TIME\":\"08:15:00\",\"COLOR\":\"#FF0000\"}]")) {
            MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
            // The server records only the path and query, never the host.
            assertEquals("/buses.php", server.requests.get(0));
            ListView list = map.findViewById(R.id.buses);
            assertEquals(1, list.getAdapter().getCount());
            TextView row = (TextView) list.getAdapter().getView(0, null, list);
            assertEquals("CIU-TRANSPORT-2  35.2, 33.4  08:15:00", row.getText().toString());
            // "#FF0000" parses to the same int as Color.RED.
            assertEquals(Color.RED, row.getCurrentTextColor());
        }
    }

    @Test
    public void aBodyThatIsNotAListShowsTheFailureAndEmptyChangesNothing() throws Exception {
        try (LocalServer server = new LocalServer("empty")) {
            MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
            assertEquals(1, server.requests.size());
            // With the body "empty" the task neither shows the toast nor sets an adapter.
            assertNull(ShadowToast.getLatestToast());
            assertNull(((ListView) map.findViewById(R.id.buses)).getAdapter());
        }
        try (LocalServer server = new LocalServer("[{\"ID\":\"1\",\"BUS\":\"CIU-TRANSPORT-2\"}]")) {
            MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
            // An entry that lacks LAT, LONG, TIME and COLOR is reported as a load failure.
            assertEquals(map.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
        }
        // Clears the toast from the block above, so the next assertion can only pass on a new one.
        ShadowToast.reset();
        // The server is down.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertEquals(map.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
    }
}
