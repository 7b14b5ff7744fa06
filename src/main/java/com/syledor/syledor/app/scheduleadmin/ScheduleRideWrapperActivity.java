/*
 * Hosts the ScheduleRide fragment for creating or editing one scheduled ride. onCreate reads the
 * extras sent by the schedule list and gives the fragment a reference back to this activity. It
 * then copies every extra into the fragment's arguments and places the fragment in the layout's
 * container before setting up the toolbar.
 */
package com.syledor.syledor.app.scheduleadmin;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.syledor.syledor.app.R;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;

public class ScheduleRideWrapperActivity extends AppCompatActivity {

    User user;
    ScheduledRide scheduledRide;
    String currType;
    String domain;
    int initialDayOfWeek;
    String partOfDay;
    String editPartOfDay;
    String chosenRole;

    ScheduleRide scheduleRideFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras() must not be null. ScheduleListFragment always sends at least user, domain,
        // currType, initialDayOfWeek and partOfDay.
        user = (User) getIntent().getExtras().getSerializable("user");
        // For a new ride no scheduledRide extra is sent, so this is null, and so is editPartOfDay
        // below.
        scheduledRide = (ScheduledRide) getIntent().getExtras().getParcelable("scheduledRide");
        // Defaults apply when a key is absent: currType becomes "scheduled" and chosenRole the
        // empty string. A missing initialDayOfWeek reads as 0, which is Sunday.
        currType = getIntent().getExtras().getString("currType", "scheduled");
        chosenRole = getIntent().getExtras().getString("chosenRole", "");
        domain = getIntent().getExtras().getString("domain");
        initialDayOfWeek = getIntent().getExtras().getInt("initialDayOfWeek");
        partOfDay = getIntent().getExtras().getString("partOfDay");
        editPartOfDay = getIntent().getExtras().getString("editPartOfDay");

        setContentView(R.layout.activity_schedule_ride_wrapper);

        scheduleRideFragment = new ScheduleRide();
        // The fragment gets this reference before it is committed.
        scheduleRideFragment.setScheduleRideWrapperActivity(this);

        // Every extra goes along (the domain and, for an edit, the stored regions, campus IDs and
        // week); the values read above are then put over them.
        Bundle bundle = new Bundle(getIntent().getExtras());
        bundle.putSerializable("user", user);
        bundle.putParcelable("scheduledRide", scheduledRide);
        bundle.putInt("initialDayOfWeek", initialDayOfWeek);
        bundle.putString("partOfDay", partOfDay);
        bundle.putString("currType", currType);
        bundle.putString("editPartOfDay", editPartOfDay);
        bundle.putString("chosenRole", chosenRole);
        scheduleRideFragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment fills the layout's area below the toolbar.
        fragmentTransaction.replace(R.id.schedule_ride_container, scheduleRideFragment);
        fragmentTransaction.commit();

        setupActionBar();
    }

    /**
     * Makes the layout's toolbar the action bar, shown with an up arrow and no title.
     */
    private void setupActionBar() {
        Toolbar mToolbar;
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar bar = getSupportActionBar();
        assert bar != null;
        // Get the ActionBar here to configure the way it behaves.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
    }
}
