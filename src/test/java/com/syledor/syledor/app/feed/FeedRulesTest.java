/*
 * Checks the ride search end to end on a local server. Rides and their quarter-hour index cells
 * are written straight into the database, and the member's weekly or express slot is written the
 * way the schedule's save writes it. A fresh feed is then opened or refreshed, and the test
 * asserts the listed ride ids with their role, the subtitle, the overlays, and what the feed
 * deletes, rewrites or pushes. Each test builds all of its data after setUp resets the app flows
 * and starts the server, so no test depends on another. A later slot() overwrites the same day's
 * node, which lets a test switch the member's role or times between searches.
 */
package com.syledor.syledor.app.feed;

import static com.syledor.syledor.AppFlows.idle;
import static com.syledor.syledor.app.feed.FeedFlows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syledor.stubs.server.LocalServer;
import com.syledor.syledor.AppFlows;
import com.syledor.syledor.app.R;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.SingleScheduleData;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.WeekDayScheduleData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rules the search rests on, on rides written as the schedule writes them and indexed as
 * FeedManager publishes them: matching by role, direction and radius, the time filter, today and
 * tomorrow for weekly and express rides, and the owner's one notification a day. Local time is noon.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
    /**
     * MACROPLAZA, MIDWAY and TEC lie in a line: MIDWAY is their exact midpoint, for example
     * (25.6694 + 25.6514) / 2 = 25.6604. A route through all three, or through any two of them,
     * runs in one direction along the same line.
     */
    static final Point MACROPLAZA = new Point(25.6694, -100.3099);
    static final Point MIDWAY = new Point(25.6604, -100.2997);
    static final Point TEC = new Point(25.6514, -100.2895);
    /**
     * ZOCALO and CU lie near latitude 19.4, about six degrees south of the other three points, so
     * a route through them is outside any radius of the member's route.
     */
    static final Point ZOCALO = new Point(19.4326, -99.1332);
    static final Point CU = new Point(19.3320, -99.1870);
    /**
     * Every ride in these tests is indexed under this one cell, and the member's slots list it as
     * their location index. Matching therefore never depends on the cell and is decided only by
     * role, direction, radius and time.
     */
    static final String CELL = "25,66;-100,30";
    /**
     * The local server also records the push requests that the notification test reads back.
     */
    LocalServer server;
    /**
     * Holds what atNoon() returned, so that tearDown can set it back as the default time zone.
     */
    TimeZone zone;
    User me;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread here, so a search started by the feed finishes
        // before the call that started it returns.
        AppFlows.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        zone = atNoon();
        server = LocalServer.start();
        me = member("ana@tec.mx");
    }

    /**
     * Stops the server and sets the default time zone back, so that a later test class does not
     * run at noon by accident.
     */
    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Returns a mutable list, because the data setters and Firebase serialisation take ArrayLists.
     */
    private static List<String> list(String... items) {
        return new ArrayList<String>(Arrays.asList(items));
    }

    /**
     * Every ride built here has the same fixed fields; only the id, owner, role, weekday, start
     * and end in seconds from midnight, and route vary. For example, 25200–28800 is 7:00–8:00,
     * which the subtitle assertions show as "7:00 AM y 8:00 AM".
     */
    private static ScheduledRide ride(String id, String uid, String role, int day, int from, int to, Point... route) {
        return new ScheduledRide(id, uid, new ArrayList<Point>(Arrays.asList(route)), null, 3, "Macroplaza", "Tec",
                day, from, to, 1000, role);
    }

    /** Another member's ride in ridesstorage and in the index cells of the given hours, with its owner's record. */
    private static void publish(ScheduledRide ride, int day, int from, int to) {
        // The ride body goes under routes/ridesstorage, where the feed loads a listed ride's real
        // times and route.
        ref().child("routes/ridesstorage/" + ride.getId()).setValue(ride);
        // Writes one index cell per quarter hour from `from` up to but not including `to`. For
        // 25200–28800 that gives 25200, 26100, 27000 and 27900, four cells, each holding the
        // owner's id. These hours can differ from the ride's own times, as in the ended-ride case.
        for (int k = from; k < to; k += 900)
            ref().child("agendados/" + DOMAIN + "/MX/Nuevo_Leon/SyledorGeneral/" + day + "/" + k + "/" + CELL + "/" + ride.getId()).setValue(ride.getUserId());
        // Gives the owner a user record, so a listed ride has someone to show and to notify.
        ref().child("users/" + ride.getUserId()).setValue(new User(ride.getUserId(), 0, "syledor", 0, "", "",
                list(ride.getUserId() + "@tec.mx"), 0f, 1, 0, "2024-01-01", null));
        idle();
    }

    /** The member's weekly slot as the schedule's save writes it; a null ride empties the day. */
    private void slot(int day, ScheduledRide morning, ScheduledRide afternoon) {
        // Only the parts given are set. A null part leaves that half of the day absent, so writing
        // the whole node also clears whatever an earlier slot put there.
        WeekDayScheduleData data = new WeekDayScheduleData();
        if (morning != null) {
            data.setMorningRide(morning);
            data.setMorningRideOrigLocCountry("MX");
            data.setMorningRideOrigLocState("Nuevo_Leon");
            data.setMorningRideDestLocCountry("MX");
            data.setMorningRideDestLocState("Nuevo_Leon");
            data.setMorningRideCampus(list("SyledorGeneral"));
            data.setMorningRideLocationIndexes(list(CELL));
        }
        if (afternoon != null) {
            data.setAfternoonRide(afternoon);
            data.setAfternoonRideOrigLocCountry("MX");
            data.setAfternoonRideOrigLocState("Nuevo_Leon");
            data.setAfternoonRideDestLocCountry("MX");
            data.setAfternoonRideDestLocState("Nuevo_Leon");
            data.setAfternoonRideCampus(list("SyledorGeneral"));
            data.setAfternoonRideLocationIndexes(list(CELL));
        }
        // Slots are keyed "_" plus the weekday, the same key the pending-index paths use, for
        // example "_0".
        ref().child("userrides/" + me.getUserID() + "/scheduledrides/_" + day).setValue(data);
        idle();
    }

    /**
     * Formats each entry as "id:role". A null role comes out as the text "null" through string
     * concatenation, so "driver:null" means the ride matched with no role shown.
     */
    private static List<String> listed(FeedFragment feed) {
        List<String> ids = new ArrayList<String>();
        for (FeedEntry entry : feed.entries) ids.add(entry.getRide().getId() + ":" + entry.getIcanbe());
        return ids;
    }

    /**
     * Refreshes the same fragment instead of opening a new one, so the subtitle assertions read
     * the view as it stands after the new search.
     */
    private static void refresh(FeedFragment feed) {
        shadowOf(feed.getActivity()).clickMenuItem(R.id.action_feed_refresh);
        idle();
    }

    /**
     * Of the four published rides, "back" runs the route backwards and "far" lies in another
     * region, so neither may ever be listed. The three slots below only change the member's role
     * on the same route.
     */
    @Test
    public void matchesFollowMyRoleTheDirectionAndMyRadius() {
        int day = tomorrow();
        publish(ride("driver", "u1", "drive", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), day, 25200, 28800);
        publish(ride("half", "u2", "passenger", day, 25200, 28800, MIDWAY, TEC), day, 25200, 28800);
        publish(ride("back", "u3", "drive", day, 25200, 28800, TEC, MIDWAY, MACROPLAZA), day, 25200, 28800);
        publish(ride("far", "u4", "drive", day, 25200, 28800, ZOCALO, CU), day, 25200, 28800);

        // A passenger needs both ends near a ride that is not a passenger's, in the same direction.
        slot(day, ride("mine1", me.getUserID(), "passenger", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), null);
        // Only "driver" is listed. "half" is excluded because it is a passenger's ride, even
        // though both of its ends lie on the member's route.
        assertEquals(list("driver:null"), listed(openFeed()));

        // Either role: as passenger on the whole trip, as driver for the half whose ends lie on my route.
        slot(day, ride("mine2", me.getUserID(), "driverorpassenger", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), null);
        // The order is the order in which the rides were published. "driver" gets
        // "passengerdriver" because it fits either way, and "half" gets "driver" because the
        // member could only drive it.
        assertEquals(list("driver:passengerdriver", "half:driver"), listed(openFeed()));

        // A driver takes those whose ends lie on the route.
        slot(day, ride("mine3", me.getUserID(), "drive", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), null);
        // As a driver, both rides on the route match and no role label is set.
        assertEquals(list("driver:null", "half:null"), listed(openFeed()));
    }

    /**
     * Rebuilds the index so that each ride can be found in only one state. The search must
     * therefore look in both the origin state and the destination state to list both rides.
     */
    @Test
    public void aRideEndingInAnotherStateIsSearchedInBothStates() {
        int day = tomorrow();
        publish(ride("origin", "u1", "drive", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), day, 25200, 28800);
        publish(ride("dest", "u2", "drive", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), day, 25200, 28800);
        // "dest" is indexed only in the destination state, at its last cell.
        ref().child("agendados/" + DOMAIN + "/MX/Nuevo_Leon/SyledorGeneral/" + day).setValue(null);
        for (int k = 25200; k < 28800; k += 900)
            ref().child("agendados/" + DOMAIN + "/MX/Nuevo_Leon/SyledorGeneral/" + day + "/" + k + "/" + CELL + "/origin").setValue("u1");
        // 27900 is the last quarter-hour cell of 7:00–8:00 (28800 − 900), the one for the ride's
        // end.
        ref().child("agendados/" + DOMAIN + "/MX/Coahuila/SyledorGeneral/" + day + "/27900/" + CELL + "/dest").setValue("u2");
        slot(day, ride("mine", me.getUserID(), "passenger", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), null);
        // Only the destination state changes after the slot is saved, so the origin is still
        // searched in Nuevo_Leon and the destination in Coahuila.
        ref().child("userrides/" + me.getUserID() + "/scheduledrides/_" + day + "/morningRideDestLocState").setValue("Coahuila");
        idle();
        assertEquals(list("origin:null", "dest:null"), listed(openFeed()));
    }

    /**
     * At noon, today's morning ride (7:00–8:00) has already started, so the 13:00–14:00 afternoon
     * ride is the one searched. Each following step removes or moves a ride to force a search for
     * tomorrow, and finally to leave nothing to search.
     */
    @Test
    public void todaysRideIsSearchedUntilItStartsThenTomorrowsAndRidesThatEndedAreSkipped() {
        int today = today();
        int tomorrow = tomorrow();
        publish(ride("soon", "u1", "drive", today, 46800, 50400, MACROPLAZA, MIDWAY, TEC), today, 46800, 50400);
        // Moved to 9:00–10:00, its old 13:00 cells still list it.
        publish(ride("ended", "u2", "drive", today, 32400, 36000, MACROPLAZA, MIDWAY, TEC), today, 46800, 50400);
        ScheduledRide morning = ride("m", me.getUserID(), "passenger", today, 25200, 28800, MACROPLAZA, MIDWAY, TEC);
        slot(today, morning, ride("a", me.getUserID(), "passenger", today, 46800, 50400, MACROPLAZA, MIDWAY, TEC));
        // A slot three weekdays ahead, wrapped modulo 7, which is neither today nor tomorrow and
        // must not be searched.
        slot((today + 3) % 7, morning, null);
        FeedFragment feed = openFeed();
        View view = feed.getView();
        assertEquals(list("soon:null"), listed(feed));
        assertTrue(text(view, R.id.feed_label_subtitle).endsWith(feed.getString(R.string.searching_for_a_ride_for_today_between) + " 1:00 PM y 2:00 PM"));

        // With the afternoon ride gone, today has nothing left that has not started, so tomorrow's
        // 17:00–18:00 ride (61200–64800) is the one searched.
        slot(today, morning, null);
        slot(tomorrow, null, ride("t", me.getUserID(), "passenger", tomorrow, 61200, 64800, MACROPLAZA, MIDWAY, TEC));
        refresh(feed);
        assertTrue(text(view, R.id.feed_label_subtitle).endsWith(feed.getString(R.string.searching_for_a_ride_for_tomorrow_between) + " 5:00 PM y 6:00 PM"));
        // Today's afternoon ride has started too: tomorrow's morning ride is searched as tomorrow's.
        slot(today, morning, ride("a2", me.getUserID(), "passenger", today, 39600, 43200, MACROPLAZA, MIDWAY, TEC));
        slot(tomorrow, ride("t2", me.getUserID(), "passenger", tomorrow, 25200, 28800, MACROPLAZA, MIDWAY, TEC), null);
        refresh(feed);
        assertTrue(text(view, R.id.feed_label_subtitle).endsWith(feed.getString(R.string.searching_for_a_ride_for_tomorrow_between) + " 7:00 AM y 8:00 AM"));

        // Clearing tomorrow leaves only today's morning ride, which has started, so the subtitle
        // gives the no-ride text and the no-ride overlay shows.
        slot(tomorrow, null, null);
        refresh(feed);
        assertEquals(feed.getString(R.string.you_havent_schedule_a_ride_for_today_or_tomorrow), text(view, R.id.feed_label_subtitle));
        assertEquals(View.VISIBLE, view.findViewById(R.id.feed_noride_overlay).getVisibility());
    }

    /** An express ride on the day offset from today, with its index cells, as the schedule's save writes them. */
    private String express(int offset) {
        // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives the 0–6
        // weekday keys used in the index and slot paths. The express date is formatted in the
        // default zone, which the test has set to noon.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, offset);
        int weekDay = date.get(Calendar.DAY_OF_WEEK) - 1;
        ScheduledRide ride = ride("x" + offset, me.getUserID(), "passenger", weekDay, 25200, 28800, MACROPLAZA, MIDWAY, TEC);
        ref().child("userrides/" + me.getUserID() + "/express").setValue(new SingleScheduleData(ride, "MX", "Nuevo_Leon", "MX", "Nuevo_Leon",
                list("SyledorGeneral"), weekDay, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime()), list(CELL)));
        String cells = "agendados/" + DOMAIN + "/MX/Nuevo_Leon/SyledorGeneral/" + weekDay;
        for (int k = 25200; k < 28800; k += 900)
            ref().child(cells + "/" + k + "/" + CELL + "/" + ride.getId()).setValue(me.getUserID());
        idle();
        // Returns the first cell's path, so that a test can check the cleanup by reading that one
        // cell.
        return cells + "/25200/" + CELL + "/" + ride.getId();
    }

    /**
     * The express ride for yesterday must be removed, together with its index cell, when the feed
     * opens. The one for tomorrow is searched and shown with the express subtitle, and deleting it
     * from its detail screen removes both the node and its cells.
     */
    @Test
    public void anExpressRideIsSearchedOnItsDayRemovedOnceItEndedAndDeletedFromItsDetail() {
        int tomorrow = tomorrow();
        publish(ride("driver", "u1", "drive", tomorrow, 25200, 28800, MACROPLAZA, MIDWAY, TEC), tomorrow, 25200, 28800);
        String yesterdaysCell = express(-1);
        FeedFragment feed = openFeed();
        View view = feed.getView();
        assertNull(read("userrides/" + me.getUserID() + "/express"));
        assertNull(read(yesterdaysCell));
        // With the expired express ride removed and no weekly slot, the subtitle says there is no
        // schedule at all.
        assertEquals(feed.getString(R.string.feed_no_schedule), text(view, R.id.feed_label_subtitle));

        String tomorrowsCell = express(1);
        refresh(feed);
        assertEquals(list("driver:null"), listed(feed));
        assertTrue(text(view, R.id.feed_label_subtitle).endsWith(feed.getString(R.string.search_singleocation_ride) + " "
                + feed.getString(R.string.tomorrow_word) + " entre 7:00 AM y 8:00 AM"));

        // Its detail screen deletes it.
        view.findViewById(R.id.feed_label_button).performClick();
        RideDetailActivity detail = Robolectric.buildActivity(RideDetailActivity.class,
                shadowOf(feed.getActivity()).getNextStartedActivityForResult().intent).setup().get();
        // The detail screen was opened from the feed's label button with the feed's own intent, so
        // this checks that it recognised the ride as an express ride.
        assertTrue(text(detail.getWindow().getDecorView(), R.id.ride_detail_type).startsWith("Ride express del "));
        detail.findViewById(R.id.ride_detail_delete).performClick();
        // Deletion happens only after the confirmation, after which the screen finishes and the
        // node and cell are gone.
        confirm();
        assertTrue(detail.isFinishing());
        assertNull(read("userrides/" + me.getUserID() + "/express"));
        assertNull(read(tomorrowsCell));
    }

    /**
     * With verified set to 0, a match is still listed, but the row shows a placeholder instead of
     * the owner. Tapping the row only shows a toast, and no request is written under
     * routes/requests.
     */
    @Test
    public void aMemberNotYetVerifiedSeesMatchesWithoutWhoAndCannotRequestThem() {
        int day = tomorrow();
        publish(ride("driver", "u1", "drive", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), day, 25200, 28800);
        slot(day, ride("mine", me.getUserID(), "passenger", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), null);
        ref().child("users/" + me.getUserID() + "/verified").setValue(0);
        FeedFragment feed = openFeed();
        assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.feed_notverified_overlay).getVisibility());
        ListView list = (ListView) feed.getView().findViewById(R.id.feed_list);
        // Builds the first row directly from the adapter, so the row's text can be read without a
        // layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(feed.getString(R.string.user_found), text(row, R.id.entry_user_name));
        list.performItemClick(row, 0, 0);
        idle();
        assertEquals(feed.getString(R.string.verify_email_to_contact), ShadowToast.getTextOfLatestToast());
        assertNull(read("routes/requests"));
    }

    /**
     * Both matched owners would get a push, but u1 already has an entry for today's UTC date, so
     * only u2 is notified. The date is taken from a UTC calendar, so the day boundary follows UTC
     * and not the noon local zone.
     */
    @Test
    public void aMatchedRidesOwnerIsNotifiedOnceAUtcDay() {
        int day = tomorrow();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        String todayUtc = utc.format(date.getTime());
        // Moves the calendar back one day to build u2's older entry. todayUtc was formatted before
        // this change.
        date.add(Calendar.DAY_OF_MONTH, -1);
        publish(ride("notified", "u1", "drive", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), day, 25200, 28800);
        publish(ride("waiting", "u2", "drive", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), day, 25200, 28800);
        ref().child("notifiedOthersFound/u1/" + todayUtc).setValue("notified");
        ref().child("notifiedOthersFound/u2/" + utc.format(date.getTime())).setValue("notified");
        ref().child("notifIds/u2").setValue("token-u2");
        slot(day, ride("mine", me.getUserID(), "passenger", day, 25200, 28800, MACROPLAZA, MIDWAY, TEC), null);

        assertEquals(2, openFeed().entries.size());
        // Exactly one push, addressed to u2 with its stored token and sent from the member.
        assertEquals(1, server.pushes().size());
        assertEquals("u2", server.pushes().get(0).get("to_user").getAsString());
        assertEquals("token-u2", server.pushes().get(0).get("to_user_token").getAsString());
        assertEquals(me.getUserID(), server.pushes().get(0).get("from_user").getAsString());
        // u2's node holds only today's entry afterwards, so the feed replaces the old date instead
        // of adding a new one beside it.
        assertEquals(java.util.Collections.singletonMap(todayUtc, "notified"), read("notifiedOthersFound/u2"));
    }

    /**
     * Two slots wait to be indexed. The first one is deleted through its detail screen before the
     * feed has indexed it. When the feed opens, the deleted task must not block the other one: the
     * whole pending node empties, and "kept" ends up in its day-6 cell.
     */
    @Test
    public void aRideDeletedBeforeItWasIndexedLeavesNoTaskHoldingBackTheNextOnes() {
        ScheduledRide gone = ride("gone", me.getUserID(), "passenger", 0, 25200, 28800, MACROPLAZA, MIDWAY, TEC);
        slot(0, gone, null);
        slot(6, ride("kept", me.getUserID(), "passenger", 6, 25200, 28800, MACROPLAZA, MIDWAY, TEC), null);
        String pending = "userrides/" + me.getUserID() + "/pendingToIndex";
        ref().child(pending + "/_0/gone").setValue(true);
        ref().child(pending + "/_6/kept").setValue(true);
        // The detail screen is started with the same extras the feed would pass: user, domain,
        // weekday, part of the day and the ride.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RideDetailActivity.class);
        open.putExtra("user", me);
        open.putExtra("domain", DOMAIN);
        open.putExtra("dayOfWeek", 0);
        open.putExtra("partOfDay", "morning");
        open.putExtra("ride", (java.io.Serializable) gone);
        Robolectric.buildActivity(RideDetailActivity.class, open).setup().get().findViewById(R.id.ride_detail_delete).performClick();
        confirm();

        openFeed();
        assertNull(read(pending));
        assertEquals(me.getUserID(), read("agendados/" + DOMAIN + "/MX/Nuevo_Leon/SyledorGeneral/6/25200/" + CELL + "/kept"));
    }
}
