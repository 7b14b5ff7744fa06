/*
 * Shows one of the member's rides, express or weekly, as passed in the launching intent, and lets
 * the member delete it. onCreate takes the ride from the express extra when that is present, and
 * otherwise from the "ride" extra. It then fills in the type, the hour range, the role and both
 * addresses. Confirming a delete disables the button, shows progress and starts
 * RideDetailScheduleDeleteProcedures with the identifiers that fit the ride's kind. That object
 * later calls end(), which reports RESULT_OK to the caller and closes the screen.
 */
package com.syledor.syledor.app.feed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syledor.syledor.app.R;
import com.syledor.syledor.app.rideprocessing.RideDetailScheduleDeleteProcedures;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.SingleScheduleData;
import com.syledor.syledor.data.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The member's current ride, opened from the feed's label button. Extras: "user" (User),
 * "domain" (String), and either "singleSchedule" (SingleScheduleData) for an express ride, or
 * "dayOfWeek" (int, 0..6 with Sunday = 0), "partOfDay" ("morning"/"afternoon") and "ride"
 * (ScheduledRide) for a weekly one. Deleting goes through RideDetailScheduleDeleteProcedures,
 * which calls end() when it is done.
 */
public class RideDetailActivity extends AppCompatActivity {

    /**
     * These fields keep the intent extras after onCreate, because deleteRide reads them later from
     * the confirm dialog's callback.
     */
    User user;
    String domain;
    SingleScheduleData singleSchedule;
    ScheduledRide ride;
    int dayOfWeek;
    String partOfDay;

    Button deleteButton;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.feed_detail_title);
        }

        user = (User) getIntent().getSerializableExtra("user");
        domain = getIntent().getStringExtra("domain");
        singleSchedule = (SingleScheduleData) getIntent().getSerializableExtra("singleSchedule");
        // The default is -1 when the extra is absent, as it is for an express ride; deleteRide
        // passes dayOfWeek only on the weekly branch.
        dayOfWeek = getIntent().getIntExtra("dayOfWeek", -1);
        partOfDay = getIntent().getStringExtra("partOfDay");

        TextView type = (TextView) findViewById(R.id.ride_detail_type);
        // The express extra alone decides the kind; when it is present the ride comes from inside
        // it and the "ride" extra is never read.
        if (singleSchedule != null) {
            ride = singleSchedule.getRide();
            type.setText(getString(R.string.feed_detail_express, singleSchedule.getRideDate()));
        } else {
            ride = (ScheduledRide) getIntent().getSerializableExtra("ride");
            type.setText(R.string.feed_detail_weekly);
        }

        // fromHour and toHour are seconds after midnight.
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", new Locale("en", "US"));
        // Both times are added to today's midnight, so a fromHour of 27000 shows as 7:30 AM. The
        // fixed US locale keeps "AM"/"PM" the same whatever the device language is.
        Calendar from = midnight();
        from.add(Calendar.SECOND, ride.getFromHour());
        Calendar to = midnight();
        to.add(Calendar.SECOND, ride.getToHour());
        ((TextView) findViewById(R.id.ride_detail_times)).setText(getString(R.string.feed_detail_times, formatter.format(from.getTime()), formatter.format(to.getTime())));

        // Any role other than "drive" or "passenger", null included, shows the driver-or-passenger
        // label.
        int role = "drive".equals(ride.getRole()) ? R.string.feed_role_drive
                : "passenger".equals(ride.getRole()) ? R.string.feed_role_passenger : R.string.feed_role_driverorpassenger;
        ((TextView) findViewById(R.id.ride_detail_role)).setText(role);
        ((TextView) findViewById(R.id.ride_detail_from)).setText(getString(R.string.feed_detail_from, ride.getDireccionOrigen()));
        ((TextView) findViewById(R.id.ride_detail_to)).setText(getString(R.string.feed_detail_to, ride.getDireccionDestino()));

        progress = (ProgressBar) findViewById(R.id.ride_detail_progress);
        deleteButton = (Button) findViewById(R.id.ride_detail_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting needs confirmation; the "no" button has a null listener, so it only
                // closes the dialog.
                new AlertDialog.Builder(RideDetailActivity.this)
                        .setMessage(R.string.feed_detail_delete_confirm)
                        .setPositiveButton(R.string.feed_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteRide();
                            }
                        })
                        .setNegativeButton(R.string.feed_no, null)
                        .show();
            }
        });
    }

    /**
     * Returns a new Calendar at 00:00:00.000 today in the default time zone. Each call gives a
     * separate instance, so the from and to times do not share state.
     */
    private static Calendar midnight() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private void deleteRide() {
        // Disabling the button stops a second tap from starting a second delete while the first is
        // still running; no code here enables it again.
        deleteButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        // This is the same test as in onCreate: an express ride is deleted through its schedule
        // object, and a weekly one by day and part of day.
        if (singleSchedule != null) {
            new RideDetailScheduleDeleteProcedures(this, singleSchedule, domain, user);
        } else {
            new RideDetailScheduleDeleteProcedures(this, dayOfWeek, partOfDay, user, domain);
        }
    }

    /**
     * Called once the ride is deleted; the feed then searches again.
     */
    public void end() {
        // The result is set before finish() so that the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
