/*
 * Robolectric tests that drive a ride schedule screen through its save and then read the Firebase
 * database to check the outcome. setUp resets Firebase and signs in a member, whose uid every path
 * helper uses. Each test seeds a week with storeWeek and putMorning or by direct writes, opens the
 * screen with openNewRide or a hand-built intent, and fills route, places and hours with prepare
 * instead of the place search. It then calls save, idles the main looper, answers any dialog and
 * idles again. Assertions read the day slots, the pendingToDelete and pendingToIndex queues,
 * routes/ridesstorage and the campus lists.
 */
package com.syledor.syledor.app.scheduleadmin;

import static com.syledor.syledor.app.scheduleadmin.ScheduleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.syledor.syledor.app.R;
import com.syledor.syledor.data.CompanyCampus;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.SingleScheduleData;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.WeekDayScheduleData;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The rules a save rests on (ScheduleRide with ScheduleRideFragmentManager): slot conflicts and
 * overwriting, the morning/afternoon order, freeing the edited slot, the campus choice, the
 * location cells and the day numbering. The route is set directly; the jobs test the place search.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
    /**
     * Set in setUp for each test; uid keys every userrides and userscampus path read below.
     */
    User user;
    String uid;

    @Before
    public void setUp() {
        // Reset comes first, so the signIn below starts from a reset Firebase app in every test.
        FirebaseApp.resetForTests();
        user = signIn("ana@tec.mx");
        uid = user.getUserID();
    }

    /** Macroplaza to the Tec in Monterrey, both in Nuevo León, on the given days. */
    private static void prepare(ScheduleRide f, int from, int to, int... days) {
        // The first and last points match sourceLocation and destinationLocation below, so save
        // finds a complete route and both regions without any place lookup.
        f.route = new ArrayList<Point>(Arrays.asList(new Point(25.6667, -100.3099), new Point(25.6515, -100.2895)));
        f.sourceLocation = location(25.6667, -100.3099);
        f.destinationLocation = location(25.6515, -100.2895);
        f.origLocCountry = "MX";
        f.destLocCountry = "MX";
        f.origLocState = "Nuevo_Leon";
        f.destLocState = "Nuevo_Leon";
        // Hours are seconds after midnight: 7 * 3600 + 1800 = 27000 is 7:30.
        f.fromHour = from;
        f.toHour = to;
        // Every switch is cleared first, so only the listed day indexes end up checked; passing no
        // days, as the express test does, leaves all of them off.
        for (CompoundButton day : f.weekSwitches) day.setChecked(false);
        for (int d : days) f.weekSwitches[d].setChecked(true);
    }

    private static Location location(double lat, double lon) {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /**
     * Reads the ride id stored under scheduledrides/_<day>/<part>Ride/id, where part is "morning"
     * or "afternoon"; the tests expect null for an empty slot.
     */
    private String slot(int day, String part) {
        Object id = read("userrides/" + uid + "/scheduledrides/_" + day + "/" + part + "Ride/id");
        return (String) id;
    }

    private String onlyRideId(String path) {
        // Takes the first key of the map at path; a missing value makes keySet fail with
        // NullPointerException, and an empty map makes next fail.
        return (String) ((Map<?, ?>) read(path)).keySet().iterator().next();
    }

    @Test
    public void overwritingAConflictReplacesTheSlotAndQueuesTheOldRideForDeletion() {
        WeekDayScheduleData[] week = emptyWeek();
        // r1 fills day 1's morning from 7:00 to 8:00 and is also written to ridesstorage, so its
        // removal can be checked.
        putMorning(week, 1, ride("r1", uid, 7 * 3600, 8 * 3600));
        storeWeek(uid, week);
        ref().child("routes").child("ridesstorage").child("r1").setValue(week[1].getMorningRide());
        ScheduleRide f = openNewRide(user, 1, "morning", week);

        // 7:30 to 8:30 overlaps r1's 7:00 to 8:00, so save asks first; the positive button chooses
        // to overwrite.
        prepare(f, 7 * 3600 + 1800, 8 * 3600 + 1800, 1);
        f.save();
        // The dialog exists only once the looper has run the save's work, so idle comes before
        // getLatestDialog.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        String newId = slot(1, "morning");
        // The slot gets a new id, r1 is queued for deletion with its part of day, the new id is
        // queued for indexing under day 1, and the stored copy moves from r1 to the new id.
        assertFalse("r1".equals(newId));
        assertEquals("morning", read("userrides/" + uid + "/pendingToDelete/_1/r1/partOfDay"));
        assertEquals(Boolean.TRUE, read("userrides/" + uid + "/pendingToIndex/_1/" + newId));
        assertNull(read("routes/ridesstorage/r1"));
        assertNotNull(read("routes/ridesstorage/" + newId));
    }

    @Test
    public void touchingHoursConflictAndCancelKeepsTheWeekWithSaturdayNamed() {
        WeekDayScheduleData[] week = emptyWeek();
        putMorning(week, 6, ride("r6", uid, 8 * 3600, 9 * 3600));
        storeWeek(uid, week);
        ScheduleRide f = openNewRide(user, 6, "morning", week);

        // The new ride starts at 9:00, exactly when r6 ends, and the test expects that to count as
        // a conflict too.
        prepare(f, 9 * 3600, 10 * 3600, 6);
        f.save();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Day index 6 must appear in the message as the Saturday string and not as the Sunday one.
        assertTrue(message.contains(f.getString(R.string.saturday)));
        assertFalse(message.contains(f.getString(R.string.sunday)));
        // Cancelling leaves r6 in place and writes nothing to pendingToIndex.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("r6", slot(6, "morning"));
        assertNull(read("userrides/" + uid + "/pendingToIndex"));
    }

    @Test
    public void aNewAfternoonRideTakesTheAfternoonSlot() {
        ScheduleRide f = openNewRide(user, 2, "afternoon", emptyWeek());

        // 17:00 to 18:00 on day 2, opened for the afternoon slot; the morning slot must stay
        // empty.
        prepare(f, 17 * 3600, 18 * 3600, 2);
        f.save();
        idle();

        assertNotNull(slot(2, "afternoon"));
        assertNull(slot(2, "morning"));
    }

    @Test
    public void theEarlierRideIsAlwaysTheMorningOne() {
        WeekDayScheduleData[] week = emptyWeek();
        ScheduledRide early = ride("early", uid, 6 * 3600, 7 * 3600);
        // The 6:00 to 7:00 ride sits in the afternoon slot before save.
        week[3].setAfternoonRide(early);
        week[3].setAfternoonRideDestLocCountry("MX");
        storeWeek(uid, week);
        ScheduleRide f = openNewRide(user, 3, "morning", week);

        // The new ride runs 9:00 to 10:00 although the screen was opened for the morning slot;
        // after save the earlier of the two holds the morning slot and the new one the afternoon.
        prepare(f, 9 * 3600, 10 * 3600, 3);
        f.save();
        idle();

        assertEquals("early", slot(3, "morning"));
        // mySchedule is the screen's in-memory week, so its afternoon id must match what was
        // written.
        assertEquals(f.mySchedule[3].getAfternoonRide().getId(), slot(3, "afternoon"));
    }

    @Test
    public void editingFreesOnlyTheEditedSlot() {
        WeekDayScheduleData[] week = emptyWeek();
        putMorning(week, 1, ride("m1", uid, 7 * 3600, 8 * 3600));
        week[1].setAfternoonRide(ride("a1", uid, 17 * 3600, 18 * 3600));
        week[1].setAfternoonRideDestLocCountry("MX");
        storeWeek(uid, week);
        // Builds the intent the edit flow sends: editPartOfDay and scheduledRide name the ride
        // being changed, alongside its regions, campus list and the whole week.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScheduleRideWrapperActivity.class);
        i.putExtra("user", user);
        i.putExtra("domain", DOMAIN);
        i.putExtra("initialDayOfWeek", 1);
        i.putExtra("partOfDay", "morning");
        i.putExtra("editPartOfDay", "morning");
        i.putExtra("scheduledRide", (android.os.Parcelable) week[1].getMorningRide());
        i.putExtra("chosenRole", "drive");
        i.putExtra("origLocCountry", "MX");
        i.putExtra("origLocState", "Nuevo_Leon");
        i.putExtra("destLocCountry", "MX");
        i.putExtra("destLocState", "Nuevo_Leon");
        i.putStringArrayListExtra("currentCampusIDs", new ArrayList<String>(Arrays.asList("SyledorGeneral")));
        i.putExtra("currType", "scheduled");
        i.putParcelableArrayListExtra("scheduledRides", new ArrayList<WeekDayScheduleData>(Arrays.asList(week)));
        ScheduleRide f = wrapped(Robolectric.buildActivity(ScheduleRideWrapperActivity.class, i).setup().get());
        // The origin field is filled from the edited ride's origin name, which ride() sets.
        assertEquals("Macroplaza", f.originEdit.getText().toString());
        assertEquals(DOMAIN, f.getDomain());

        // 6:00 to 6:45; 2700 seconds is 45 minutes.
        f.fromHour = 6 * 3600;
        f.toHour = 6 * 3600 + 2700;
        f.save();
        idle();

        String newId = slot(1, "morning");
        assertFalse("m1".equals(newId));
        // The edit is saved under a new id whose stored copy keeps 3 available spaces.
        assertEquals(3L, read("routes/ridesstorage/" + newId + "/availableSpaces"));
        assertEquals("a1", slot(1, "afternoon"));
        // Only the edited morning ride m1 is queued for deletion; the afternoon a1 stays in its
        // slot and out of the queue.
        assertNotNull(read("userrides/" + uid + "/pendingToDelete/_1/m1"));
        assertNull(read("userrides/" + uid + "/pendingToDelete/_1/a1"));
    }

    @Test
    public void aCampusNearTheStartIsChosen() {
        // tec-centro lies about 0.0003 degrees of latitude from the route start at 25.6667,
        // -100.3099, while tec-sur is about 0.17 degrees south, near 18 km; only the first is
        // expected to be chosen.
        ref().child("companycampus").child(DOMAIN).child("tec-centro")
                .setValue(new CompanyCampus("tec-centro", 25.667, -100.31, 0.0, 0.0, 14, 1500.0));
        ref().child("companycampus").child(DOMAIN).child("tec-sur")
                .setValue(new CompanyCampus("tec-sur", 25.5, -100.2, 0.0, 0.0, 14, 1500.0));
        ScheduleRide f = openNewRide(user, 4, "morning", emptyWeek());

        prepare(f, 7 * 3600, 8 * 3600, 4);
        f.save();
        idle();

        // The chosen campus list is written both into the slot's morningRideCampus and into
        // userscampus for the member.
        assertEquals(Arrays.asList("tec-centro"), read("userrides/" + uid + "/scheduledrides/_4/morningRideCampus"));
        assertEquals(Arrays.asList("tec-centro"), read("userscampus/" + DOMAIN + "/" + uid));
    }

    @Test
    public void aWeekendRideWithoutACampusIsGeneralAndEachPointIndexesItsCellAndTheEightAround() {
        ScheduleRide f = openNewRide(user, 6, "morning", emptyWeek());
        // Days 6 and 0 are both switched on, and the route is cut to the start point alone.
        prepare(f, 9 * 3600, 10 * 3600, 6, 0);
        f.route = new ArrayList<Point>(Arrays.asList(new Point(25.6667, -100.3099)));

        f.save();
        idle();

        String id = slot(6, "morning");
        // One ride id fills the morning slot of both days and is queued for indexing under each,
        // while its stored copy carries dayOfWeek 6.
        assertEquals(id, slot(0, "morning"));
        assertEquals(Boolean.TRUE, read("userrides/" + uid + "/pendingToIndex/_0/" + id));
        assertEquals(Boolean.TRUE, read("userrides/" + uid + "/pendingToIndex/_6/" + id));
        assertEquals(6L, read("routes/ridesstorage/" + id + "/dayOfWeek"));
        // With no campus stored for the domain, the ride and the member fall back to
        // SyledorGeneral.
        assertEquals(Arrays.asList("SyledorGeneral"), read("userrides/" + uid + "/scheduledrides/_6/morningRideCampus"));
        assertEquals(Arrays.asList("SyledorGeneral"), read("userscampus/" + DOMAIN + "/" + uid));
        List<?> cells = (List<?>) read("userrides/" + uid + "/scheduledrides/_6/morningRideLocationIndexes");
        // A cell key rounds latitude and longitude to two decimals with a comma and joins them
        // with a semicolon, so 25.6667 and -100.3099 give 25,67;-100,31. The eight neighbours step
        // 0.01 either way, 25,66 to 25,68 by -100,30 to -100,32, making nine keys; the assert
        // checks the centre and four corners.
        assertEquals(9, cells.size());
        assertTrue(cells.containsAll(Arrays.asList("25,67;-100,31", "25,68;-100,32", "25,66;-100,30", "25,66;-100,32", "25,68;-100,30")));
    }

    @Test
    public void overwritingAnExpressRideRemovesItsIndexEntries() {
        // x1 runs from 8:00 to 8:15, 900 seconds.
        ScheduledRide old = ride("x1", uid, 8 * 3600, 8 * 3600 + 900);
        ref().child("userrides").child(uid).child("express").setValue(new SingleScheduleData(old, "MX", "Nuevo_Leon", "MX", "Nuevo_Leon",
                Arrays.asList("SyledorGeneral"), 2, "2030-01-01", Arrays.asList("25,67;-100,31")));
        // An index entry's path is domain, origin country and state, campus, day, start second,
        // cell and ride id, with the uid as value; 28800 is 8 * 3600, and day 2 is the one stored
        // with x1.
        String oldEntry = "agendados/" + DOMAIN + "/MX/Nuevo_Leon/SyledorGeneral/2/28800/25,67;-100,31/x1";
        ref().child(oldEntry).setValue(uid);
        ScheduleRide f = expressTab();

        // No days are passed, so every weekday switch is off for the express ride.
        prepare(f, 9 * 3600, 10 * 3600);
        f.save();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        // The dialog here is a list, and clicking item 0 leads to the outcome checked below.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        idle();

        // The old entry is gone, the express record holds the 9:00 start, and a new entry is keyed
        // by 32400, which is 9 * 3600, under the day getSingleActiveWeekday reports.
        assertNull(read(oldEntry));
        Map<?, ?> express = (Map<?, ?>) read("userrides/" + uid + "/express");
        assertEquals(9L * 3600, ((Map<?, ?>) express.get("ride")).get("fromHour"));
        assertEquals(uid, read("agendados/" + DOMAIN + "/MX/Nuevo_Leon/SyledorGeneral/" + f.getSingleActiveWeekday()
                + "/32400/25,67;-100,31/" + ((Map<?, ?>) express.get("ride")).get("id")));
    }

    /** The Express tab's fragment, as the schedule tab shows it. */
    private static ScheduleRide expressTab() {
        // Opens the main activity on the schedule tab, moves its pager to page 1 and idles so the
        // page is attached before the adapter's item 1 is returned.
        ScheduleFragment tab = scheduleFragment(openScheduleTab());
        ((ViewPager) tab.getView().findViewById(R.id.schedule_pager)).setCurrentItem(1);
        idle();
        return (ScheduleRide) tab.adapter.getItem(1);
    }
}
