package com.syledor.syledor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.syledor.stubs.server.LocalServer;
import com.syledor.syledor.AppFlows;
import com.syledor.syledor.app.scheduleadmin.ScheduledRideEditActivity;
import com.syledor.syledor.data.GetDirectionsAsyncTask;

import co.lanrinia.googleplaceautocomplete.lib.CustomAutoCompleteTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The directions task and the place search view, each asking the local server through the base
 * URL setting. The map editor's own route and place pick are in ScheduleJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsAndPlaceSearchTest {
    LocalServer server;

    /** The editor as the task sees it, keeping what handleGetDirectionsResult receives. */
    static class RouteEditor extends ScheduledRideEditActivity {
        boolean answered;
        ArrayList<LatLng> points;

        @Override
        public void handleGetDirectionsResult(ArrayList<LatLng> directionPoints) {
            answered = true;
            points = directionPoints;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppFlows.reset();
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            AppFlows.idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static RouteEditor askRoute(Map<String, String> map) throws Exception {
        final RouteEditor editor = new RouteEditor();
        new GetDirectionsAsyncTask(editor).execute(map);
        waitFor(() -> editor.answered);
        return editor;
    }

    @Test
    public void theRouteArrivesDecodedInOrderFromOriginToDestination() throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_current_lat", "25.6515");
        map.put("user_current_long", "-100.2895");
        map.put("destination_lat", "25.6694");
        map.put("destination_long", "-100.3099");
        map.put("directions_mode", "driving");
        ArrayList<LatLng> points = askRoute(map).points;

        // About 2.9 km as the crow flies: more points than the two ends, on the straight line.
        assertTrue(points.size() > 2);
        assertEquals(25.6515, points.get(0).latitude, 1e-5);
        assertEquals(-100.2895, points.get(0).longitude, 1e-5);
        assertEquals(25.6694, points.get(points.size() - 1).latitude, 1e-5);
        assertEquals(-100.3099, points.get(points.size() - 1).longitude, 1e-5);
        for (int i = 1; i < points.size(); i++) {
            LatLng p = points.get(i), before = points.get(i - 1);
            assertTrue(p.latitude > before.latitude && p.longitude < before.longitude);
            double f = (p.latitude - 25.6515) / (25.6694 - 25.6515);
            assertEquals(-100.2895 + f * (-100.3099 + 100.2895), p.longitude, 2e-5);
        }
    }

    @Test
    public void aRequestTheServiceRefusesGivesNull() throws Exception {
        // Without a destination the service answers 400.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_current_lat", "25.6515");
        map.put("user_current_long", "-100.2895");
        map.put("directions_mode", "driving");
        assertNull(askRoute(map).points);
    }

    @Test
    public void editingAPickedPlaceDropsItAndSearchesAgain() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final CustomAutoCompleteTextView search = new CustomAutoCompleteTextView(screen);
        screen.setContentView(search);
        search.setText("Macroplaza");
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return search.getAdapter().getCount() > 0;
        });
        search.showDropDown();
        search.setListSelection(0);
        search.performCompletion();
        assertEquals("Macroplaza, Centro, Monterrey, Nuevo León, México", search.googlePlace.getDescription());

        search.setText("Zocalo");
        assertNull(search.googlePlace);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return search.getAdapter().getCount() > 0 && !search.getAdapter().getItem(0).toString().startsWith("Macroplaza");
        });
        assertEquals(1, search.getAdapter().getCount());
        assertTrue(search.getAdapter().getItem(0).toString().startsWith("Zócalo"));
    }
}
