package com.syledor.syledor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The week and the express ride are written and read back under userrides/<uid> as the schedule
 * and the feed do; what the feed matches on must survive the trip.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDataRoundTripTest {

    private static ScheduledRide ride(String id, int dayOfWeek) {
        ArrayList<Point> route = new ArrayList<Point>(Arrays.asList(new Point(19.43, -99.13), new Point(19.44, -99.14)));
        ScheduledRide ride = new ScheduledRide(id, "u1", route, new Car("Nissan", "Versa", "#FF0000", 4), 3, null, "",
                "syledor", "", 0, "", dayOfWeek, "Origen 1", "Destino 2", 8, 9, 500, "drive");
        ride.setRole("drive");
        ride.setFromHour(8);
        ride.setToHour(9);
        ride.setRadius(500);
        return ride;
    }

    private static <T> T readBack(DatabaseReference ref, final Class<T> type) {
        final Object[] read = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                read[0] = dataSnapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(read[0]);
    }

    private static void assertRide(ScheduledRide r, String id, int dayOfWeek) {
        assertEquals(id, r.getId());
        assertEquals("u1", r.getUserId());
        assertEquals(dayOfWeek, r.getDayOfWeek());
        assertEquals("drive", r.getRole());
        assertEquals(8, r.getFromHour());
        assertEquals(500, r.getRadius());
        assertEquals(19.44, r.getRoute().get(1).getLat(), 1e-9);
        assertEquals(-99.14, r.getRoute().get(1).getLon(), 1e-9);
        assertEquals(4, r.getCar().getRoom());
        assertEquals("Destino 2", r.getDireccionDestino());
    }

    @Test
    public void aWeekDayComesBackWithItsMorningRide() {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                .child("userrides").child("u1").child("scheduledrides").child("1");
        ref.setValue(new WeekDayScheduleData(ride("m1", 1), "Mexico", "CDMX", "Mexico", "CDMX",
                Arrays.asList("SyledorGeneral"), Arrays.asList("19.43;-99.13", "19.44;-99.14"),
                null, null, null, null, null, null, null));

        WeekDayScheduleData day = readBack(ref, WeekDayScheduleData.class);

        assertRide(day.getMorningRide(), "m1", 1);
        assertEquals("CDMX", day.getMorningRideDestLocState());
        assertEquals(Arrays.asList("19.43;-99.13", "19.44;-99.14"), day.getMorningRideLocationIndexes());
        assertNull(day.getAfternoonRide());
    }

    @Test
    public void anExpressRideComesBackWithItsDate() {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                .child("userrides").child("u1").child("express");
        ref.setValue(new SingleScheduleData(ride("e1", 3), "Mexico", "CDMX", "Mexico", "Jalisco",
                new String[]{"SyledorGeneral"}, 3, "2024-05-08", new String[]{"19.43;-99.13"}));

        SingleScheduleData express = readBack(ref, SingleScheduleData.class);

        assertRide(express.getRide(), "e1", 3);
        assertEquals(3, express.getWeekDay());
        assertEquals("2024-05-08", express.getRideDate());
        assertEquals("Jalisco", express.getDestLocState());
        assertEquals(Arrays.asList("SyledorGeneral"), express.getCampus());
    }
}
