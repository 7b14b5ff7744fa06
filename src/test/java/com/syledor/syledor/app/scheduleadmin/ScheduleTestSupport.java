/*
 * Static helpers the schedule tests share. Most of them write to or read from the Firebase
 * database and then call idle, so queued main-looper work finishes before the caller looks at the
 * result. signIn supplies the uid that later paths need. ride, emptyWeek, putMorning and
 * putAfternoon build week data that storeWeek writes and openNewRide passes to
 * ScheduleRideWrapperActivity. pickPlace and chooseRoute drive the place search through waitFor,
 * which keeps idling while background requests run.
 */
package com.syledor.syledor.app.scheduleadmin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.syledor.syledor.app.NewMainActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.data.Car;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.WeekDayScheduleData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.syledor.syledor.AppFlows;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * What the schedule tests share: a signed-in member with a car, database reads, waiting for the
 * app's background requests to the local server, and a ScheduleRide opened through its wrapper.
 */
final class ScheduleTestSupport {
    /**
     * Sent as the domain extra and used in the userscampus, companycampus and agendados paths.
     */
    static final String DOMAIN = "tecmx";

    /**
     * Only static members; no instances are made.
     */
    private ScheduleTestSupport() {
    }

    static DatabaseReference ref() {
        return FirebaseDatabase.getInstance().getReference();
    }

    static void idle() {
        // Runs the tasks queued on the main looper so far, then returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates and signs in an account and its users/<uid> record; returns the record. */
    static User signIn(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secreto1");
        // Without this idle the account creation may not have finished, and getCurrentUser could
        // return null on the next line.
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The record carries one car and the given email in its email list.
        User user = new User(uid, 5000, "Ana", 30, "F", "tec", new ArrayList<String>(Arrays.asList(email)),
                4.5f, 1, 0, "2024-01-01", new ArrayList<Car>(Arrays.asList(new Car("Nissan", "Versa", "#FF0000", 4))));
        ref().child("users").child(uid).setValue(user);
        idle();
        return user;
    }

    static Object read(String path) {
        // AppFlows.snap reads the value stored at path in the database.
        return AppFlows.snap(path).getValue();
    }

    /** Idles the main looper until the condition holds, while background requests run. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 2000 rounds of idle, check and a 10 ms sleep, so a condition that never holds
        // fails after at least 20 seconds; an exception from the condition ends the wait at once.
        for (int i = 0; i < 2000; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static ScheduledRide ride(String id, String userId, int fromHour, int toHour) {
        // The same two points that prepare in ScheduleRulesTest sets, so seeded and new rides
        // share their start cell.
        ArrayList<Point> route = new ArrayList<Point>(Arrays.asList(new Point(25.6667, -100.3099), new Point(25.6515, -100.2895)));
        return new ScheduledRide(id, userId, route, null, 3, null, null, "Ana", "tec", 30, "F", 1,
                "Macroplaza", "Tec", fromHour, toHour, 1000, "drive");
    }

    static WeekDayScheduleData[] emptyWeek() {
        // Seven days, indexes 0 to 6, each an empty object, so no null element reaches storeWeek
        // or the intent.
        WeekDayScheduleData[] week = new WeekDayScheduleData[7];
        for (int i = 0; i < 7; i++) week[i] = new WeekDayScheduleData();
        return week;
    }

    /** A morning ride on day d with its index fields, as the schedule stores it. */
    static void putMorning(WeekDayScheduleData[] week, int d, ScheduledRide ride) {
        // Sets the ride together with its regions, a SyledorGeneral campus list and one location
        // cell, the fields a saved slot has, so code that frees or overwrites the slot finds them.
        week[d].setMorningRide(ride);
        week[d].setMorningRideOrigLocCountry("MX");
        week[d].setMorningRideOrigLocState("Nuevo_Leon");
        week[d].setMorningRideDestLocCountry("MX");
        week[d].setMorningRideDestLocState("Nuevo_Leon");
        week[d].setMorningRideCampus(new ArrayList<String>(Arrays.asList("SyledorGeneral")));
        week[d].setMorningRideLocationIndexes(new ArrayList<String>(Arrays.asList("25,67;-100,31")));
    }

    /** The same for an afternoon ride. */
    static void putAfternoon(WeekDayScheduleData[] week, int d, ScheduledRide ride) {
        week[d].setAfternoonRide(ride);
        week[d].setAfternoonRideOrigLocCountry("MX");
        week[d].setAfternoonRideOrigLocState("Nuevo_Leon");
        week[d].setAfternoonRideDestLocCountry("MX");
        week[d].setAfternoonRideDestLocState("Nuevo_Leon");
        week[d].setAfternoonRideCampus(new ArrayList<String>(Arrays.asList("SyledorGeneral")));
        week[d].setAfternoonRideLocationIndexes(new ArrayList<String>(Arrays.asList("25,67;-100,31")));
    }

    static void storeWeek(String uid, WeekDayScheduleData[] week) {
        // Each day is written whole under key _<index>, replacing what was there; one idle follows
        // all seven writes.
        for (int i = 0; i < 7; i++)
            ref().child("userrides").child(uid).child("scheduledrides").child("_" + i).setValue(week[i]);
        idle();
    }

    /** Starts the app and opens the schedule tab, as a member does from the bottom bar. */
    static NewMainActivity openScheduleTab() {
        // setup runs the activity through create, start and resume; the idles let the first screen
        // and then the schedule tab's fragment settle.
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_schedule);
        idle();
        return main;
    }

    static ScheduleFragment scheduleFragment(NewMainActivity main) {
        // Returns null if the schedule tab has not been opened.
        return (ScheduleFragment) main.getSupportFragmentManager().findFragmentByTag("schedule");
    }

    /** Opens the wrapper as the week list does for a new ride in the given slot. */
    static ScheduleRide openNewRide(User user, int day, String partOfDay, WeekDayScheduleData[] week) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScheduleRideWrapperActivity.class);
        i.putExtra("currType", "scheduled");
        i.putExtra("user", user);
        i.putExtra("domain", DOMAIN);
        i.putExtra("initialDayOfWeek", day);
        i.putExtra("partOfDay", partOfDay);
        // A null week leaves out the scheduledRides extra.
        if (week != null) i.putParcelableArrayListExtra("scheduledRides", new ArrayList<WeekDayScheduleData>(Arrays.asList(week)));
        return wrapped(Robolectric.buildActivity(ScheduleRideWrapperActivity.class, i).setup().get());
    }

    static ScheduleRide wrapped(ScheduleRideWrapperActivity wrapper) {
        // The idle lets the wrapper's fragment attach before it is looked up in its container.
        idle();
        return (ScheduleRide) wrapper.getSupportFragmentManager().findFragmentById(R.id.schedule_ride_container);
    }

    /** Types into a place field and taps the first suggestion, as a member does. */
    static void pickPlace(final ScheduleRide fragment, EditText field, String text) throws Exception {
        // Setting the text starts the search; the wait ends once the suggestion adapter has items.
        field.setText(text);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.placesAdapter.getItemCount() > 0;
            }
        });
        RecyclerView list = fragment.placesList;
        // RecyclerView creates child views only when laid out, so it is measured at 480 by up to
        // 800 pixels and laid out before its first child can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        list.getChildAt(0).performClick();
    }

    /** Picks origin and destination and waits for the route and both regions. */
    static void chooseRoute(final ScheduleRide fragment, String origin, String destination) throws Exception {
        pickPlace(fragment, fragment.originEdit, origin);
        pickPlace(fragment, fragment.destinationEdit, destination);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both picks must come first; the wait ends when the route and both state fields
                // are set.
                return fragment.route != null && fragment.origLocState != null && fragment.destLocState != null;
            }
        });
    }
}
