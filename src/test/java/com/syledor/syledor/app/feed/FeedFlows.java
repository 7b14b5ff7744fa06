package com.syledor.syledor.app.feed;

import static com.syledor.syledor.AppFlows.idle;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.syledor.syledor.AppFlows;
import com.syledor.syledor.app.NewMainActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.app.scheduleadmin.ScheduleRide;
import com.syledor.syledor.app.scheduleadmin.ScheduleRideWrapperActivity;
import com.syledor.syledor.data.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Members and rides made through the app's screens: sign-up, the schedule's ride form (places come
 * from the local server), and the feed opened on NewMainActivity. AsyncTasks run inline (set in the
 * tests' @Before), so idling the main looper runs every step.
 */
final class FeedFlows {
    static final String DOMAIN = "tecmx";

    private FeedFlows() {
    }

    static DatabaseReference ref() {
        return FirebaseDatabase.getInstance().getReference();
    }

    static DataSnapshot snap(String path) {
        return AppFlows.snap(path);
    }

    static Object read(String path) {
        return snap(path).getValue();
    }

    /**
     * Makes the local time noon through the default time zone, so that "today" and "tomorrow" and
     * the morning and afternoon slots never depend on when the tests run. Returns the zone to restore.
     */
    static TimeZone atNoon() {
        TimeZone saved = TimeZone.getDefault();
        long offset = ((720 - System.currentTimeMillis() / 60000 % 1440) % 1440 + 1440) % 1440;
        if (offset > 720) offset -= 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        return saved;
    }

    static int today() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    static int tomorrow() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7;
    }

    /** Signs up through IntroLoginActivity; the backend then marks the e-mail verified. */
    static User member(String email) {
        String uid = AppFlows.signUp(email, "secreto1");
        ref().child("users").child(uid).child("verified").setValue(1);
        return snap("users/" + uid).getValue(User.class);
    }

    /**
     * Saves a weekly morning ride Macroplaza → Campus Monterrey (7:00–8:00) on the given day with
     * the given role (index in the form's role list), as the week list opens the form, replacing
     * the ride in that slot when asked; returns its id.
     */
    static String weeklyRide(User user, int day, int role, boolean overwrite) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScheduleRideWrapperActivity.class);
        i.putExtra("currType", "scheduled");
        i.putExtra("user", user);
        i.putExtra("domain", DOMAIN);
        i.putExtra("initialDayOfWeek", day);
        i.putExtra("partOfDay", "morning");
        ScheduleRideWrapperActivity wrapper = Robolectric.buildActivity(ScheduleRideWrapperActivity.class, i).setup().get();
        idle();
        View form = ((ScheduleRide) wrapper.getSupportFragmentManager().findFragmentById(R.id.schedule_ride_container)).getView();
        pickPlace(form, R.id.schedule_origin_edit, "Macroplaza");
        pickPlace(form, R.id.schedule_destination_edit, "Campus Monterrey");
        ((Spinner) form.findViewById(R.id.schedule_role_spinner)).setSelection(role);
        form.findViewById(R.id.schedule_save_button).performClick();
        idle();
        if (overwrite) confirm();
        return (String) read("userrides/" + user.getUserID() + "/scheduledrides/_" + day + "/morningRide/id");
    }

    /** Answers yes to the dialog on screen. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickPlace(View form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
        idle();
        RecyclerView list = (RecyclerView) form.findViewById(R.id.schedule_places_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        list.getChildAt(0).performClick();
        idle();
    }

    /** Starts the app as the signed-in member; returns the feed tab. */
    static FeedFragment openFeed() {
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        idle();
        return (FeedFragment) main.getSupportFragmentManager().findFragmentByTag("feed");
    }

    /**
     * Bea schedules a drive for tomorrow and opens her feed, which publishes it; Ana schedules the
     * same trip as a passenger and opens hers. Returns Ana's feed.
     */
    static FeedFragment anaFindsBea() {
        weeklyRide(member("bea@tec.mx"), tomorrow(), 0, false);
        openFeed();
        weeklyRide(member("ana@tec.mx"), tomorrow(), 1, false);
        return openFeed();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
