/*
 * Unit tests of Ride's route geometry: the nearest route point, the distance counted along the
 * route between the points nearest each end, and the passenger cost built on that distance. rideOf
 * builds a route on longitude 0 with point i at latitude 0.01 * i.
 */
package com.syledor.syledor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The route rules the feed's matching and the chat's price rest on. The route runs north along a
 * meridian in steps of 0.01 degrees, about 1.1117 km each.
 */
public class RideTest {
    /**
     * The length of one 0.01 degree step of latitude; distances are compared in km within 0.001.
     */
    private static final double STEP_KM = 1.1117;

    private static Ride rideOf(int points) {
        List<Point> route = new ArrayList<Point>();
        for (int i = 0; i < points; i++) {
            route.add(new Point(0.01 * i, 0.0));
        }
        return new Ride("r1", route, new Car("Nissan", "Versa", "#FF0000", 4), 3, "2024-01-01", "A", "B");
    }

    @Test
    public void nearestPointIsTheClosestRoutePoint() {
        Ride ride = rideOf(4);
        // 0.021 lies 0.001 degrees past index 2 and 0.009 before index 3, so index 2 wins at about
        // 111 m.
        Point near = new Point(0.021, 0.0);

        assertEquals(2, ride.nearestPointIndex(near).intValue());
        assertEquals(111, ride.nearestPointDistanceInMeters(near));
        assertEquals(0.02, ride.nearestPoint(near).getLat(), 1e-9);
    }

    @Test
    public void anEmptyRouteHasNoNearestPoint() {
        Ride ride = rideOf(0);
        Point anywhere = new Point(1.0, 1.0);

        assertNull(ride.nearestPoint(anywhere));
        // An empty route gives null, 100000000 as the distance, and 0 km between any two points.
        assertEquals(100000000L, ride.nearestPointDistanceInMeters(anywhere));
        assertEquals(0.0, ride.calculateDistance(anywhere, anywhere), 0.0);
    }

    @Test
    public void distanceFollowsTheRouteBetweenTheNearestPoints() {
        Ride ride = rideOf(4);
        List<Point> r = ride.getRoute();

        assertEquals(2 * STEP_KM, ride.calculateDistance(r.get(1), r.get(3)), 1e-3);
        // From index 3 back to 0 is still three steps: swapping the ends does not change the
        // length.
        assertEquals(3 * STEP_KM, ride.calculateDistance(r.get(3), r.get(0)), 1e-3);
        assertEquals(2 * STEP_KM, ride.calculateDistance(r.get(0), r.get(2)), 1e-3);
        // A longer last segment is counted where it lies.
        r.add(new Point(0.05, 0.0));
        // Index 3 is at 0.03 and the added point at 0.05, so this segment is two steps long.
        assertEquals(2 * STEP_KM, ride.calculateDistance(r.get(3), r.get(4)), 1e-3);
        // Both ends nearest to one point: one step is counted.
        assertEquals(STEP_KM, ride.calculateDistance(r.get(2), new Point(0.0201, 0.0)), 1e-3);
    }

    @Test
    public void costIsOnePointEightPerKilometreOfRoute() {
        Ride ride = rideOf(4);
        List<Point> r = ride.getRoute();

        // Three steps are about 3.335 km, and 1.8 times that is about 6.003; points equal the cost
        // for the same ends.
        assertEquals(1.8 * 3 * STEP_KM, ride.calculateCostForPassenger(r.get(3), r.get(0)), 1e-3);
        assertEquals(ride.calculateCostForPassenger(r.get(1), r.get(2)),
                ride.calculatePointsForPassenger(r.get(1), r.get(2)), 0.0);
    }
}
