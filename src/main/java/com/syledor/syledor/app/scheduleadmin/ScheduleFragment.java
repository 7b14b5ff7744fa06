/*
 * Builds the schedule screen as a tabbed pager. Setup puts the week list in the first tab and,
 * when a user was passed, adds an "Express" ScheduleRide tab after it. appeared() does a one-time
 * read of a "tomain" flag for the user. When that flag exists, it switches the main activity to
 * page 0 and deletes the flag.
 */
package com.syledor.syledor.app.scheduleadmin;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.syledor.syledor.adapters.TabPagerAdapter;
import com.syledor.syledor.app.NewMainActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.data.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ScheduleFragment extends Fragment {
    public static final String TAG = "ScheduleFragment";

    TabLayout tabLayout;
    ViewPager viewPager;
    private User user;
    private String domain;
    boolean expressCreated = false;

    TabPagerAdapter adapter;
    private DatabaseReference ref;
    NewMainActivity mainActivity;

    ScheduleListFragment scheduleListFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry "user" and "domain"; both are forwarded to the child fragments.
        user = (User) getArguments().getSerializable("user");
        domain = getArguments().getString("domain");

        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.schedule_pager);
        tabLayout = (TabLayout) view.findViewById(R.id.schedule_tabs);

        // setupViewPager creates the adapter field, which the Express tab below needs.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(0xffffffff);

        setHasOptionsMenu(true);

        // ref is only set here, so appeared() must not run before onCreateView.
        ref = FirebaseDatabase.getInstance().getReference();

        // Without a user, only the week tab is shown.
        if (user != null) {
            Bundle bundle = new Bundle();

            bundle.putSerializable("user", user);
            // The Express tab gets -1 as day and an empty part of day instead of a concrete slot.
            bundle.putInt("initialDayOfWeek", -1);
            bundle.putString("partOfDay", "");
            bundle.putString("domain", domain);

            ScheduleRide expressFragment = new ScheduleRide();
            expressFragment.setArguments(bundle);
            adapter.addFragment(expressFragment, "Express", null);
            // The adapter is set again and the tabs are relinked so the newly added tab appears.
            viewPager.setAdapter(adapter);
            tabLayout.setupWithViewPager(viewPager);
        }

        return view;
    }

    /**
     * Must be called before appeared()'s read completes, because the callback uses mainActivity.
     */
    public void setMainActivity(NewMainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.schedule_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private TabPagerAdapter setupViewPager(ViewPager viewPager) {
        adapter = new TabPagerAdapter(getChildFragmentManager());

        scheduleListFragment = new ScheduleListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        bundle.putString("domain",domain);
        scheduleListFragment.setArguments(bundle);
        // Added first, so the week list is tab 0.
        adapter.addFragment(scheduleListFragment, getString(R.string.week),null);
        viewPager.setAdapter(adapter);
        return adapter;
    }

    /**
     * Reads the flag once. Removing it after switching makes the redirect happen a single time,
     * and a cancelled read is ignored.
     */
    public void appeared() {
        if (user != null) {
            ref.child("tomain").child(user.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        mainActivity.switchToPage(0);
                        // Deleted only after the switch, so a missing or absent flag never moves
                        // the user.
                        ref.child("tomain").child(user.getUserID()).removeValue();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }
}
