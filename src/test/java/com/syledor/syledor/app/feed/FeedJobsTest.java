/*
 * Runs end-to-end tests of the app's start, sign-in and feed, with members and rides made through
 * the app's own screens by FeedFlows. Each test resets app state, runs AsyncTasks inline, shifts
 * the default time zone so local time is noon, and starts the local server; teardown stops the
 * server and restores the zone. Each test taps screens with Robolectric and idles the main looper
 * after every action. It checks the views, the database paths the app wrote, and the pushes and
 * ratings the local server recorded. Two private helpers read the location index and the Agenda
 * week list.
 */
package com.syledor.syledor.app.feed;

import static com.syledor.syledor.AppFlows.idle;
import static com.syledor.syledor.app.feed.FeedFlows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.syledor.stubs.server.LocalServer;
import com.syledor.syledor.AppFlows;
import com.syledor.syledor.app.ConsumerRidingFragment;
import com.syledor.syledor.app.NewChatActivity;
import com.syledor.syledor.app.NewChatListActivity;
import com.syledor.syledor.app.NewMainActivity;
import com.syledor.syledor.app.ProfileActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.app.authentication.IntroLoginActivity;
import com.syledor.syledor.app.scheduleadmin.ScheduleListFragment;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.UserRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.TimeZone;

/** Start, sign-in and the feed's jobs, each from the member's start, on members made through the app. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    LocalServer server;
    /**
     * The default zone from before atNoon, restored in tearDown.
     */
    TimeZone zone;

    @Before
    public void setUp() throws Exception {
        AppFlows.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // atNoon keeps today(), tomorrow() and the "mañana" text stable whatever hour the suite
        // runs.
        zone = atNoon();
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        // The default time zone is process-wide, so it is put back here or later test classes
        // would run in the shifted zone.
        server.stop();
        TimeZone.setDefault(zone);
    }

    private static void type(IntroLoginActivity login, String email, String password, int button) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The button decides the action: login_sign_in or login_create_account.
        login.findViewById(button).performClick();
        idle();
    }

    @Test
    public void startSignsUpAndOpensTheTabs() {
        // Bea exists but is signed out, so the main screen starts with no current user and hands
        // over to the login screen.
        AppFlows.signUp("bea@tec.mx", "secreto1");
        FirebaseAuth.getInstance().signOut();
        NewMainActivity first = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        idle();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroLoginActivity.class.getName(), next.getComponent().getClassName());
        IntroLoginActivity login = Robolectric.buildActivity(IntroLoginActivity.class, next).setup().get();

        // An empty e-mail is stopped on the field itself with an error.
        type(login, "", "secreto1", R.id.login_sign_in);
        assertNotNull(((EditText) login.findViewById(R.id.login_email)).getError());
        // A wrong password shows the login_failed toast and leaves nobody signed in.
        type(login, "bea@tec.mx", "otra-clave", R.id.login_sign_in);
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Creating an account signs the new member in; the users record it writes has nickname
        // "syledor" and the typed address as its first e-mail.
        type(login, "ana@tec.mx", "secreto1", R.id.login_create_account);
        User created = snap("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).getValue(User.class);
        assertEquals("syledor", created.getNickname());
        assertEquals("ana@tec.mx", created.getEmails().get(0));
        // After sign-up the login screen finishes and starts NewMainActivity, which is built from
        // that same intent.
        assertTrue(login.isFinishing());
        next = shadowOf(login).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());

        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
        idle();
        BottomNavigationView tabs = (BottomNavigationView) main.findViewById(R.id.bottom_navigation);
        // Three bottom tabs, with the feed already attached under tag "feed".
        assertEquals(3, tabs.getMenu().size());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("feed"));
        tabs.setSelectedItemId(R.id.action_schedule);
        idle();
        // The feed handed the member and the domain over, so the schedule tab opens with them.
        assertEquals(DOMAIN, main.getSupportFragmentManager().findFragmentByTag("schedule").getArguments().getString("domain"));
    }

    @Test
    public void theFeedListsAMatchNotifiesItsOwnerAndPausesResumesAndRefreshes() {
        FeedFragment feed = anaFindsBea();
        View view = feed.getView();
        ListView list = (ListView) view.findViewById(R.id.feed_list);
        // Bea's drive and Ana's passenger ride share the same trip and slot tomorrow, so Ana's
        // feed lists exactly that one match.
        assertEquals(1, list.getAdapter().getCount());
        User bea = feed.entries.get(0).getUser();
        assertEquals("bea@tec.mx", bea.getEmails().get(0));
        View row = list.getAdapter().getView(0, null, list);
        // The text reads tomorrow because atNoon keeps tomorrow() on the next calendar day.
        assertEquals("mañana entre 07:00 y 08:00", text(row, R.id.feed_entry_times));
        assertTrue(text(row, R.id.from_text).startsWith("Macroplaza"));
        assertTrue(text(view, R.id.feed_label_subtitle).contains(feed.getString(R.string.searching_for_a_ride_for_tomorrow_between)));
        // Finding the match sends a single push, to the owner of the matched ride.
        assertEquals(1, server.pushes().size());
        assertEquals(bea.getUserID(), server.pushes().get(0).get("to_user").getAsString());
        assertEquals(feed.getString(R.string.someone_foundyourride_in_syledor_exclamation), server.pushes().get(0).get("message").getAsString());

        // Paused, a refresh reads no index node; resumed, it reads them all and keeps the list.
        Button pause = (Button) view.findViewById(R.id.feed_pause_button);
        // Paused, the refresh leaves index nodes unread. Resuming reads them all, and the same
        // match is kept without a second push.
        pause.performClick();
        shadowOf(feed.getActivity()).clickMenuItem(R.id.action_feed_refresh);
        idle();
        assertEquals(feed.getString(R.string.feed_resume), pause.getText().toString());
        assertEquals(feed.getString(R.string.feed_paused), text(view, R.id.feed_label_title));
        assertTrue(feed.feedManager.getRemainingIndexSize() > 0);
        pause.performClick();
        idle();
        assertEquals(0, feed.feedManager.getRemainingIndexSize());
        assertEquals(feed.getString(R.string.feed_search_done), text(view, R.id.feed_label_title));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, server.pushes().size());

        // Refreshed again while the first interval is still being read, the search still ends.
        shadowOf(feed.getActivity()).clickMenuItem(R.id.action_feed_refresh);
        while (feed.feedManager.getRemainingIndexSize() == 0) shadowOf(Looper.getMainLooper()).runOneTask();
        // The loop runs one task at a time until a refresh has index nodes left to read, then
        // refreshes again mid-read. It depends on that count turning nonzero, and the search must
        // still end with one entry.
        shadowOf(feed.getActivity()).clickMenuItem(R.id.action_feed_refresh);
        idle();
        assertEquals(feed.getString(R.string.feed_search_done), text(view, R.id.feed_label_title));
        assertEquals(1, list.getAdapter().getCount());
    }

    /** How many location cells of the 7:00 interval on that day list the ride. */
    private static int indexed(int day, String rideId) {
        // 25200 is 7 × 3600, the 7:00 interval where the morning ride starts. Each child under it
        // is one location cell, and only cells that contain the ride are counted.
        int n = 0;
        for (DataSnapshot cell : snap("agendados/" + DOMAIN + "/MX/Nuevo_Leon/SyledorGeneral/" + day + "/25200").getChildren())
            if (cell.hasChild(rideId)) n++;
        return n;
    }

    @Test
    public void theFeedPublishesTheMembersRidesAndRunsThePendingTasks() {
        User bea = member("bea@tec.mx");
        // Three days ahead, wrapping the week; for example today 5 (Friday) gives 8 % 7 = 1
        // (Monday).
        int day = (today() + 3) % 7;
        String pending = "userrides/" + bea.getUserID() + "/pendingTo";
        String first = weeklyRide(bea, day, 0, false);
        // Saving only queues the ride under pendingToIndex; opening the feed indexes it into more
        // than five cells and empties that queue.
        assertEquals(Boolean.TRUE, read(pending + "Index/_" + day + "/" + first));
        FeedFragment feed = openFeed();
        assertTrue(indexed(day, first) > 5);
        assertNull(read(pending + "Index"));

        // Saving into the same slot again asks to overwrite; confirming queues the first ride
        // under pendingToDelete.
        String second = weeklyRide(bea, day, 0, true);
        assertNotNull(read(pending + "Delete/_" + day + "/" + first));
        // One refresh runs both queued tasks: the old ride leaves every cell, the new one is
        // indexed, and both queues end empty.
        shadowOf(feed.getActivity()).clickMenuItem(R.id.action_feed_refresh);
        idle();
        assertEquals(0, indexed(day, first));
        assertTrue(indexed(day, second) > 5);
        assertNull(read(pending + "Delete"));
        assertNull(read(pending + "Index"));
    }

    @Test
    public void theRideDetailShowsAndDeletesTheCurrentRideThenTheFeedSendsToTheSchedule() {
        User ana = member("ana@tec.mx");
        int day = tomorrow();
        int later = (today() + 3) % 7;
        FeedFragment feed = openFeed();
        NewMainActivity main = (NewMainActivity) feed.getActivity();
        BottomNavigationView tabs = (BottomNavigationView) main.findViewById(R.id.bottom_navigation);
        // The Agenda tab is opened before saving, so its week list exists when weekRow reads it.
        tabs.setSelectedItemId(R.id.action_schedule);
        idle();
        // A second ride on another day must survive the deletion of tomorrow's ride.
        weeklyRide(ana, later, 1, false);
        String rideId = weeklyRide(ana, day, 1, false);
        String slot = "userrides/" + ana.getUserID() + "/scheduledrides/_" + day;
        // A copy of the slot, written back later to show the deletion does not run twice.
        Object stored = read(slot);
        // Back on Inicio the feed searches for the saved ride without a refresh.
        tabs.setSelectedItemId(R.id.action_feed);
        idle();
        assertTrue(text(feed.getView(), R.id.feed_label_subtitle).contains(feed.getString(R.string.searching_for_a_ride_for_tomorrow_between)));
        assertEquals(View.GONE, feed.getView().findViewById(R.id.feed_noride_overlay).getVisibility());
        Button label = (Button) feed.getView().findViewById(R.id.feed_label_button);
        label.performClick();
        // The label button opens the ride detail for a result, and that intent is reused when the
        // result is delivered later.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        RideDetailActivity detail = Robolectric.buildActivity(RideDetailActivity.class, opened).setup().get();
        View screen = detail.getWindow().getDecorView();
        assertEquals(detail.getString(R.string.feed_detail_weekly), text(screen, R.id.ride_detail_type));
        assertEquals("Entre 7:00 AM y 8:00 AM", text(screen, R.id.ride_detail_times));
        assertEquals(detail.getString(R.string.feed_role_passenger), text(screen, R.id.ride_detail_role));

        // Deleting, then confirming, removes the stored ride, the slot's morningRide and every
        // index cell. The detail finishes with RESULT_OK, and only tomorrow's row in the week list
        // goes back to the unscheduled text.
        detail.findViewById(R.id.ride_detail_delete).performClick();
        confirm();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertNull(read("routes/ridesstorage/" + rideId));
        assertNull(read(slot + "/morningRide"));
        assertEquals(0, indexed(day, rideId));
        assertEquals(main.getString(R.string.idasinagendar), weekRow(main, day));
        assertFalse(main.getString(R.string.idasinagendar).equals(weekRow(main, later)));
        // The deletion is done once: the slot scheduled again stays.
        ref().child(slot).setValue(stored);
        idle();
        assertNotNull(read(slot + "/morningRide"));
        ref().child(slot).removeValue();

        // With no ride for tomorrow left, the label offers a new search, and tapping it hides the
        // feed and shows the schedule tab.
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, null);
        idle();
        assertEquals(feed.getString(R.string.searc_word) + "\n" + feed.getString(R.string.new_word), label.getText().toString());
        label.performClick();
        idle();
        assertTrue(feed.isHidden());
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("schedule").isHidden());
    }

    /** The Agenda tab's morning button for the day, as its week list draws it. */
    private static String weekRow(NewMainActivity main, int day) {
        // Looks for the week list among the schedule tab's child fragments; its root view is the
        // ListView, and a row's position is the day index. Returns null if no such child is found.
        for (Fragment tab : main.getSupportFragmentManager().findFragmentByTag("schedule").getChildFragmentManager().getFragments()) {
            if (tab instanceof ScheduleListFragment) {
                ListView week = (ListView) tab.getView();
                return text(week.getAdapter().getView(day, null, week), R.id.ida_button);
            }
        }
        return null;
    }

    @Test
    public void tappingAMatchWritesTheRequestAndBothChatRowsAndOpensTheChat() {
        // After anaFindsBea the signed-in member is Ana, and the feed's only entry is Bea's drive.
        FeedFragment feed = anaFindsBea();
        NewMainActivity main = (NewMainActivity) feed.getActivity();
        User ana = feed.getUser();
        User bea = feed.entries.get(0).getUser();
        ScheduledRide mine = feed.feedManager.getMyCurrentRide();
        ScheduledRide theirs = feed.entries.get(0).getRide();
        ListView list = (ListView) feed.getView().findViewById(R.id.feed_list);
        View row = list.getAdapter().getView(0, null, list);
        // Tapping the row writes one request with status "new", linking Ana's ride to Bea's.
        list.performItemClick(row, 0, 0);
        idle();

        DataSnapshot requests = snap("routes/requests/" + DOMAIN);
        assertEquals(1, requests.getChildrenCount());
        UserRequest request = requests.getChildren().iterator().next().getValue(UserRequest.class);
        assertEquals("new", request.getStatus());
        assertEquals(ana.getUserID(), request.getUserId());
        assertEquals(mine.getId(), request.getRequestingRideID());
        assertEquals(bea.getUserID(), request.getRideUserId());
        assertEquals(theirs.getId(), request.getRideId());
        // The cost is worked out as the feed does: over the whole of Bea's route, times 100 and
        // truncated. It must be positive and equal both the passenger cost and the driver's
        // earning.
        int cents = (int) (theirs.calculateCostForPassenger(theirs.getRoute().get(0), theirs.getRoute().get(theirs.getRoute().size() - 1)) * 100);
        assertTrue(cents > 0);
        assertEquals(cents, request.getCostForPassenger());
        assertEquals(cents, request.getEarningForDriver());
        // Each member's chat row is keyed by the request date and the other member's ride id.
        // Ana's row is seen and marked passenger; Bea's row is unseen and marked drive.
        DataSnapshot myRow = snap("userchats/" + ana.getUserID() + "/" + request.getDate() + ";" + theirs.getId());
        assertEquals(request.getId(), myRow.child("reqID").getValue());
        assertEquals(true, myRow.child("seen").getValue());
        assertEquals("passenger", myRow.child("role").getValue());
        assertEquals("Nuevo_Leon", myRow.child("locState").getValue());
        DataSnapshot theirRow = snap("userchats/" + bea.getUserID() + "/" + request.getDate() + ";" + mine.getId());
        assertEquals(request.getId(), theirRow.child("reqID").getValue());
        assertEquals(false, theirRow.child("seen").getValue());
        assertEquals("drive", theirRow.child("role").getValue());
        assertNotNull(theirRow.child("lastActivity").getValue());

        // The tap also opens the chat as "consumer" on that request; it is built and idled so its
        // setup runs before the menu is used.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("consumer", chat.getStringExtra("chatRole"));
        assertEquals(request.getId(), chat.getStringExtra("chatID"));
        Robolectric.buildActivity(NewChatActivity.class, chat).setup();
        idle();

        // The chats menu opens the chat list with the domain. A long press on the same row opens
        // Bea's profile.
        shadowOf(main).clickMenuItem(R.id.action_feed_chats);
        Intent chats = shadowOf(main).getNextStartedActivity();
        assertEquals(NewChatListActivity.class.getName(), chats.getComponent().getClassName());
        assertEquals(DOMAIN, chats.getStringExtra("domain"));
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bea.getUserID(), ((User) profile.getSerializableExtra("user")).getUserID());
    }

    @Test
    public void aConfirmedRideIsShownOverTheFeedLockedUntilItEndsThenRated() {
        // Bea's drive is scheduled before Ana is signed up; the session written below belongs to
        // Ana.
        User bea = member("bea@tec.mx");
        String beaRide = weeklyRide(bea, tomorrow(), 0, false);
        User ana = member("ana@tec.mx");
        ActivityController<NewMainActivity> app = Robolectric.buildActivity(NewMainActivity.class).setup();
        idle();
        NewMainActivity main = app.get();
        FragmentManager fragments = main.getSupportFragmentManager();
        // With no session stored, no ongoing screen is attached.
        assertNull(fragments.findFragmentByTag("ongoing"));
        // As the chat writes them on confirm and start, while the main screen is in the background.
        app.pause().stop();
        ref().child("routes/sessions/" + ana.getUserID() + "/ride").setValue("2030-01-07;" + beaRide);
        ref().child("routes/sessions/" + ana.getUserID() + "/reqId").setValue("r1");
        ref().child("routes/requests/" + DOMAIN + "/r1/status").setValue("ongoing");
        ref().child("pendingcomments/" + ana.getUserID() + "/" + bea.getUserID()).setValue(true);
        app.restart().resume();
        idle();
        ConsumerRidingFragment ongoing = (ConsumerRidingFragment) fragments.findFragmentByTag("ongoing");
        assertTrue(text(ongoing.getView(), R.id.riding_ride_text).startsWith("2030-01-07 7:00 AM\nMacroplaza"));
        // While the ride is locked, pressing back does not hide the ongoing screen.
        assertTrue(ongoing.isOngoingLocked());
        main.onBackPressed();
        idle();
        assertFalse(ongoing.isHidden());

        // The secondary button ends the ride and swaps the ongoing screen for the rating screen,
        // with its stars shown.
        ongoing.getView().findViewById(R.id.riding_secondary).performClick();
        idle();
        assertNull(fragments.findFragmentByTag("ongoing"));
        ConsumerRidingFragment rating = (ConsumerRidingFragment) fragments.findFragmentByTag("rating");
        RatingBar stars = (RatingBar) rating.getView().findViewById(R.id.riding_rating_bar);
        assertEquals(View.VISIBLE, stars.getVisibility());
        stars.setRating(4);
        // Sending 4 stars removes the rating screen and Ana's session and stores one comment on
        // Bea rated 4. It also sends 4.0 to the server and clears Ana's pending comments.
        rating.getView().findViewById(R.id.riding_primary).performClick();
        idle();
        assertNull(fragments.findFragmentByTag("rating"));
        assertNull(read("routes/sessions/" + ana.getUserID()));
        assertEquals(4.0, ((Number) snap("comments/" + bea.getUserID()).getChildren().iterator().next().child("rating").getValue()).doubleValue(), 0);
        assertEquals(Collections.singletonList(4.0), server.ratings(bea.getUserID()));
        assertNull(read("pendingcomments/" + ana.getUserID()));
    }
}
