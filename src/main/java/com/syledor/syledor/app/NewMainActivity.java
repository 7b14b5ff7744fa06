/*
 * Runs the signed-in home screen, where a bottom navigation bar switches between feed, schedule
 * and profile fragments. Each fragment is added once into R.id.content_main under a tag, and later
 * visits show or hide it instead of replacing it. The ride fragments tagged "ongoing" and "rating"
 * go into the same container through showConsumerRiding. consumerRidingToFeed and
 * terminateConsumerRiding take the "ongoing" one away again and fall back to the feed. The
 * schedule and profile tabs do nothing until setUser has supplied a user, and they receive user
 * and domain as arguments only when first created.
 */
package com.syledor.syledor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.syledor.syledor.app.authentication.IntroLoginActivity;
import com.syledor.syledor.app.feed.FeedFragment;
import com.syledor.syledor.app.scheduleadmin.ScheduleFragment;
import com.syledor.syledor.data.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class NewMainActivity extends AppCompatActivity {

    private static final String TAG = "NewMainActivity";
    BottomNavigationView bottom_navigation;
    FragmentManager fragmentManager;

    User user;
    FirebaseUser userAuthData;
    String domain;
    /**
     * Holds the same object as this; showChildFragment refills it if it is ever null before
     * passing it to a fragment.
     */
    NewMainActivity mainActivitySelf; // To communicate between main and child fragment
    FirebaseAuth.AuthStateListener authStateListener;

    public static Boolean isVisible = false;

    /**
     * Request codes for activities started for a result; onActivityResult reacts only to
     * EDIT_PROFILE (1).
     */
    private final static int CAR_LIST = 0;
    private final static int EDIT_PROFILE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity_main);

        mainActivitySelf = this;

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Firebase also calls this listener once when it is registered, so starting here with no
        // signed-in user goes straight to the intro/login screen and closes this activity. The
        // listener is removed in onDestroy, and an instance that is finishing ignores it.
        auth.addAuthStateListener(authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null && !isFinishing()) {
                    Intent intent = new Intent(NewMainActivity.this, IntroLoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
                    finish();
                }
            }
        });


        // With readAgain false, the defaults from pref_general are written only once, so values
        // the user has already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

        bottom_navigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // No item listener is attached yet, so this only marks the feed item; the same call at the
        // end of onCreate repeats it once the listener exists.
        bottom_navigation.setSelectedItemId(R.id.action_feed);
        fragmentManager = getSupportFragmentManager();

        bottom_navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Returning true lets the bar show the tapped item as selected, even when
                // showChildFragment does nothing because no user is set.
                showChildFragment(item.getItemId());
                return true;
            }
        });

        // Set default selection
        bottom_navigation.setSelectedItemId(R.id.action_feed);
    }


    @Override
    protected void onDestroy() {
        // FirebaseAuth is a process-wide instance, so the listener must be detached here or it
        // would keep calling into a destroyed activity.
        FirebaseAuth.getInstance().removeAuthStateListener(authStateListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A shown, unlocked "ongoing" fragment is hidden and the feed shown. A hidden or locked
        // ride falls through to the tab logic.
        if (fragmentManager.findFragmentByTag("ongoing") != null && !fragmentManager.findFragmentByTag("ongoing").isHidden() && !((ConsumerRidingFragment) fragmentManager.findFragmentByTag("ongoing")).isOngoingLocked()) {
            consumerRidingToFeed();
        } else {
            // From another tab, Back selects the feed through the navigation bar so its highlight
            // and the shown fragment stay in step; only Back on the feed closes the activity.
            if (bottom_navigation.getSelectedItemId() != R.id.action_feed) {
                bottom_navigation.setSelectedItemId(R.id.action_feed);
            } else
                finish();
        }
    }


    /**
     * Maps 0 to feed, 1 to schedule and 2 to profile, and ignores any other value. It calls
     * showChildFragment directly, so the bottom bar's highlighted item does not change.
     */
    public void switchToPage(int page){

        switch (page) {
            case 0:
                showChildFragment(R.id.action_feed);
                break;
            case 1:
                showChildFragment(R.id.action_schedule);
                break;
            case 2:
                showChildFragment(R.id.action_profile);
                break;
        }
    }

    /**
     * Only fragments created after this call see the new user; schedule and profile fragments that
     * already exist keep the arguments they were given.
     */
    public void setUser(User user){
        this.user = user;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {

            // Up hides the ongoing ride whenever one exists and, unlike Back, does not check
            // isOngoingLocked; the event counts as handled even when there is no ride.
            case android.R.id.home:
                if (fragmentManager.findFragmentByTag("ongoing")!= null)
                    consumerRidingToFeed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * For each tab, shows the existing tagged fragment or adds a new one, then hides the other two
     * tabs, each step in its own committed transaction. An existing fragment gets appeared() so it
     * can refresh, while a new one does not. The "ongoing" and "rating" fragments are left as they
     * are, and ids other than the three tabs are ignored.
     */
    private void showChildFragment(int id) {

        switch (id) {
            case R.id.action_feed:
                if (fragmentManager.findFragmentByTag("feed") != null) {
                    fragmentManager.beginTransaction().show(fragmentManager.findFragmentByTag("feed")).commit();
                    if (mainActivitySelf == null)
                        mainActivitySelf = this;
                    ((FeedFragment) fragmentManager.findFragmentByTag("feed")).setMainActivity(mainActivitySelf);
                    ((FeedFragment) fragmentManager.findFragmentByTag("feed")).appeared();
                } else {
                    FeedFragment feedFragment = new FeedFragment();
                    if (mainActivitySelf == null)
                        mainActivitySelf = this;
                    feedFragment.setMainActivity(mainActivitySelf);
                    fragmentManager.beginTransaction().add(R.id.content_main, feedFragment, "feed").commit();
                }

                if (fragmentManager.findFragmentByTag("schedule") != null) {
                    fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag("schedule")).commit();
                }

                if (fragmentManager.findFragmentByTag("profile") != null) {
                    fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag("profile")).commit();
                }

                break;

            case R.id.action_profile:
                // Without a user, neither schedule nor profile is shown, and the current fragment
                // stays visible.
                if (user != null) {
                    if (fragmentManager.findFragmentByTag("profile") != null) {
                        fragmentManager.beginTransaction().show(fragmentManager.findFragmentByTag("profile")).commit();
                        ((ProfileFragment) fragmentManager.findFragmentByTag("profile")).appeared();
                    } else {
                        ProfileFragment profileFragment = new ProfileFragment();
                        profileFragment.setMainActivity(mainActivitySelf);
                        Bundle bundle = new Bundle();
                        // The user and domain travel as fragment arguments, so a ProfileFragment
                        // rebuilt by the framework gets them back from its Bundle.
                        bundle.putSerializable("user", user);
                        bundle.putString("domain", domain);
                        profileFragment.setArguments(bundle);
                        fragmentManager.beginTransaction().add(R.id.content_main, profileFragment, "profile").commit();
                    }

                    if (fragmentManager.findFragmentByTag("feed") != null) {
                        fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag("feed")).commit();
                    }

                    if (fragmentManager.findFragmentByTag("schedule") != null) {
                        fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag("schedule")).commit();
                    }
                }

                break;

            case R.id.action_schedule:
                if (user != null) {
                    if (fragmentManager.findFragmentByTag("schedule") != null) {
                        fragmentManager.beginTransaction().show(fragmentManager.findFragmentByTag("schedule")).commit();
                        ((ScheduleFragment) fragmentManager.findFragmentByTag("schedule")).appeared();
                    } else {
                        ScheduleFragment scheduleFragment = new ScheduleFragment();
                        scheduleFragment.setMainActivity(mainActivitySelf);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user", user);
                        bundle.putString("domain", domain);
                        scheduleFragment.setArguments(bundle);
                        fragmentManager.beginTransaction().add(R.id.content_main, scheduleFragment, "schedule").commit();
                    }

                    if (fragmentManager.findFragmentByTag("feed") != null) {
                        fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag("feed")).commit();
                    }

                    if (fragmentManager.findFragmentByTag("profile") != null) {
                        fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag("profile")).commit();
                    }
                }

                break;
        }

    }

    public void terminateConsumerRiding(){

        // Expects an "ongoing" fragment to exist. Removing it, rather than hiding it, means the
        // next showConsumerRiding(..., false) builds a fresh one from its new Bundle.
        fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag("ongoing")).commit();
        showChildFragment(R.id.action_feed);
    }

    public void consumerRidingToFeed(){

        // Hiding keeps the ride fragment and its state, so a later showConsumerRiding(..., false)
        // shows this same instance and ignores the Bundle passed then.
        fragmentManager.beginTransaction().hide(fragmentManager.findFragmentByTag("ongoing")).commit();
        showChildFragment(R.id.action_feed);
    }

    /**
     * With showRate set, any "rating" fragment is replaced by a new one built from
     * hitchhikerBundle. Otherwise an existing "ongoing" fragment is shown again unchanged, or one
     * is created if none exists. Neither path hides the tab fragments, so the ride fragment is
     * laid over them in the same container.
     */
    public void showConsumerRiding(Bundle hitchhikerBundle, boolean showRate){

        if (showRate){
            if(fragmentManager.findFragmentByTag("rating")!= null){
                // Removing the old one first leaves at most one fragment tagged "rating", so later
                // lookups by that tag find the new one.
                fragmentManager.beginTransaction().remove(fragmentManager.findFragmentByTag("rating")).commit();
                ConsumerRidingFragment consumerRidingFragment = new ConsumerRidingFragment();
                consumerRidingFragment.setArguments(hitchhikerBundle);
                consumerRidingFragment.setMainActivity(mainActivitySelf);
                fragmentManager.beginTransaction().add(R.id.content_main, consumerRidingFragment, "rating").commit();
            }
            else{
                ConsumerRidingFragment consumerRidingFragment = new ConsumerRidingFragment();
                consumerRidingFragment.setArguments(hitchhikerBundle);
                consumerRidingFragment.setMainActivity(mainActivitySelf);
                fragmentManager.beginTransaction().add(R.id.content_main, consumerRidingFragment, "rating").commit();
            }
        }
        else {
            if (fragmentManager.findFragmentByTag("ongoing") != null) {
                fragmentManager.beginTransaction().show(fragmentManager.findFragmentByTag("ongoing")).commit();
            } else {
                ConsumerRidingFragment consumerRidingFragment = new ConsumerRidingFragment();
                consumerRidingFragment.setArguments(hitchhikerBundle);
                consumerRidingFragment.setMainActivity(mainActivitySelf);
                fragmentManager.beginTransaction().add(R.id.content_main, consumerRidingFragment, "ongoing").commit();
            }
        }



    }

    /**
     * Static, so any caller with a Context can show a short toast without a reference to this
     * activity.
     */
    public static void toastNotify(String notificationMessage, Context ctx) {
        Toast.makeText(ctx, notificationMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The result code is not checked; a returned Intent with a "changed" extra is enough
            // to make the profile fragment reload its user. That fragment is expected to exist.
            case EDIT_PROFILE:
                if(data != null && data.hasExtra("changed")){
                    ((ProfileFragment) fragmentManager.findFragmentByTag("profile")).reloadUser();
                }
                break;
        }
    }
}
