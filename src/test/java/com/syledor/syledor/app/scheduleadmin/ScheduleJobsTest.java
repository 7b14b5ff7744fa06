/*
 * Drives the schedule screens in Robolectric against a LocalServer. The tests cover the week list,
 * saving a weekly ride through the wrapper activity, place search, editing and replacing rides, an
 * express ride filed under a campus, deleting from the list, and the map ride editor. Each test
 * seeds the database through the ScheduleTestSupport helpers (emptyWeek, putMorning, storeWeek,
 * ref), then clicks through the screens. Afterwards it reads back the slot under userrides, the
 * ride under routes/ridesstorage, the agendados index and the map image in Firebase Storage. Saves
 * finish asynchronously, so waitFor polls a condition such as the wrapper activity finishing
 * before anything is asserted.
 */
package com.syledor.syledor.app.scheduleadmin;

import static com.syledor.syledor.app.scheduleadmin.ScheduleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.CompletionInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syledor.stubs.server.LocalServer;
import com.syledor.syledor.app.NewMainActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.app.scheduleadmin.AutoComplete.PlacesAutoCompleteAdapter;
import com.syledor.syledor.data.Car;
import com.syledor.syledor.data.CompanyCampus;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.WeekDayScheduleData;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.FirebaseApp;
import com.google.firebase.storage.FirebaseStorage;

import co.lanrinia.googleplaceautocomplete.lib.CustomAutoCompleteTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The schedule's jobs from the member's start: the week list, a new weekly ride, an express ride,
 * deleting from the list and the map ride editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {
    LocalServer server;
    User user;

    @Before
    public void setUp() throws Exception {
        // Firebase apps are reset before the server starts, and user is the signed-in member whose
        // id keys every path below.
        FirebaseApp.resetForTests();
        server = LocalServer.start();
        user = signIn("ana@tec.mx");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The schedule list fragment's view is the ListView itself. day is the adapter position, and
     * with the DAY_OF_WEEK-minus-one rule used below, Sunday is 0 and Monday is 1. Passing a null
     * convertView builds a fresh row, so it reflects the current data.
     */
    private static View row(NewMainActivity main, int day) {
        ListView list = (ListView) scheduleFragment(main).scheduleListFragment.getView();
        return list.getAdapter().getView(day, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theWeekListShowsTheStoredSlotsAndMarksToday() {
        WeekDayScheduleData[] week = emptyWeek();
        // Times are seconds from midnight: 7*3600 = 25200 and 8*3600+1800 = 30600. The Monday row
        // shows them as 7:00 AM and 8:30 AM.
        putMorning(week, 1, ride("r1", user.getUserID(), 7 * 3600, 8 * 3600 + 1800));
        storeWeek(user.getUserID(), week);

        NewMainActivity main = openScheduleTab();

        View monday = row(main, 1);
        assertEquals("Ida agendada entre 7:00 AM y 8:30 AM", text(monday, R.id.ida_button));
        // Monday's afternoon slot was left empty, so the return button shows the unscheduled text.
        assertEquals(main.getString(R.string.regresosinagendar), text(monday, R.id.regreso_button));
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives today's row
        // position.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        assertTrue(text(row(main, today), R.id.day_text).contains(main.getString(R.string.today_word)));
    }

    @Test
    public void aNewWeeklyRideIsSavedAndListed() throws Exception {
        NewMainActivity main = openScheduleTab();
        // Tapping Monday's empty morning button starts ScheduleRideWrapperActivity, and the
        // captured intent builds it.
        row(main, 1).findViewById(R.id.ida_button).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        final ScheduleRideWrapperActivity wrapper = Robolectric.buildActivity(ScheduleRideWrapperActivity.class, opened).setup().get();
        ScheduleRide fragment = wrapped(wrapper);

        // Only the route is chosen before saving, and the hours shown afterwards are 7:00 to 8:00.
        // The wrapper finishes once the save completes, which waitFor polls for.
        chooseRoute(fragment, "Macroplaza", "Campus Monterrey");
        fragment.getView().findViewById(R.id.schedule_save_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wrapper.isFinishing();
            }
        });

        // The slot at scheduledrides/_1/morningRide holds the new ride id. That id keys the stored
        // ride, its pendingToIndex flag and its map image, read with a limit of 1 << 20 = 1048576
        // bytes.
        Map<?, ?> slot = (Map<?, ?>) read("userrides/" + user.getUserID() + "/scheduledrides/_1/morningRide");
        String rideId = (String) slot.get("id");
        assertEquals("Ida agendada entre 7:00 AM y 8:00 AM", text(row(main, 1), R.id.ida_button));
        Map<?, ?> stored = (Map<?, ?>) read("routes/ridesstorage/" + rideId);
        assertEquals("Macroplaza", stored.get("direccionOrigen"));
        assertEquals("drive", stored.get("role"));
        assertTrue(((List<?>) stored.get("route")).size() > 2);
        assertEquals(Boolean.TRUE, read("userrides/" + user.getUserID() + "/pendingToIndex/_1/" + rideId));
        assertEquals("Nuevo_Leon", read("userrides/" + user.getUserID() + "/scheduledrides/_1/morningRideOrigLocState"));
        assertTrue(FirebaseStorage.getInstance().getReference().child("rides/" + rideId + "/maproute.png").getBytes(1 << 20).isSuccessful());
    }

    @Test
    public void thePlaceSearchSendsTheWholeTermAndListsOnlyTheLatestSearchPlaces() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        PlacesAutoCompleteAdapter places = new PlacesAutoCompleteAdapter(RuntimeEnvironment.getApplication(),
                R.layout.schedule_place_row, new LatLng(25.6667, -100.3099), 50000, "key");
        places.getAutocomplete("Campus");
        background.runAll();
        // The member types on before the first search's places are fetched.
        places.getAutocomplete("#18a");
        for (int i = 0; i < 3; i++) {
            idle();
            background.runAll();
        }
        idle();
        assertEquals(1, places.getItemCount());
        assertEquals("Universidad de los Andes", places.getItem(0).getPlaceTitle());
    }

    @Test
    public void anEditThatOverlapsOnlyItsOldVersionSavesWithoutConflictAndKeepsItsCar() throws Exception {
        // The Mazda is added to the member's cars and saved, and Monday's stored morning ride
        // carries it.
        Car mazda = new Car("Mazda", "3", "#0000FF", 2);
        user.getCars().add(mazda);
        ref().child("users").child(user.getUserID()).setValue(user);
        WeekDayScheduleData[] week = emptyWeek();
        ScheduledRide morning = ride("m1", user.getUserID(), 7 * 3600, 8 * 3600);
        morning.setCar(mazda);
        putMorning(week, 1, morning);
        storeWeek(user.getUserID(), week);
        NewMainActivity main = openScheduleTab();

        // The slot button opens a dialog of options. Item 0 starts the wrapper activity that edits
        // the existing ride.
        row(main, 1).findViewById(R.id.ida_button).performClick();
        tapItem(0);
        final ScheduleRideWrapperActivity wrapper = Robolectric.buildActivity(ScheduleRideWrapperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ScheduleRide fragment = wrapped(wrapper);
        // The new span of 7:30 to 8:30 overlaps only the ride's own old span of 7:00 to 8:00.
        // Saving must therefore raise no conflict AlertDialog.
        pickHour(fragment, R.id.schedule_from_button, 7, 30);
        pickHour(fragment, R.id.schedule_to_button, 8, 30);
        fragment.getView().findViewById(R.id.schedule_save_button).performClick();
        // No conflict dialog: the latest one is still the time picker.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wrapper.isFinishing();
            }
        });

        // The row shows the new hours, and the slot's stored car is still the Mazda.
        assertEquals("Ida agendada entre 7:30 AM y 8:30 AM", text(row(main, 1), R.id.ida_button));
        Map<?, ?> car = (Map<?, ?>) read("userrides/" + user.getUserID() + "/scheduledrides/_1/morningRide/car");
        assertEquals("Mazda", car.get("make"));
    }

    @Test
    public void replacingTheMorningRideKeepsTheDaysAfternoonRide() throws Exception {
        String uid = user.getUserID();
        WeekDayScheduleData[] week = emptyWeek();
        // Monday holds morning m1 (7:00 to 8:00) and afternoon a1 (64800 = 18*3600 to 68400
        // seconds). a1 is also copied to ridesstorage and given an index entry whose path carries
        // the weekday 1, its start second 64800, a cell key and its id.
        putMorning(week, 1, ride("m1", uid, 7 * 3600, 8 * 3600));
        putAfternoon(week, 1, ride("a1", uid, 18 * 3600, 19 * 3600 + 1800));
        storeWeek(uid, week);
        ref().child("routes").child("ridesstorage").child("a1").setValue(week[1].getAfternoonRide());
        String a1Index = "agendados/" + DOMAIN + "/MX/Nuevo_Leon/SyledorGeneral/1/64800/25,67;-100,31/a1";
        ref().child(a1Index).setValue(uid);
        NewMainActivity main = openScheduleTab();

        // A new ride from Tuesday's empty slot, also on Monday at the morning ride's hours.
        row(main, 2).findViewById(R.id.ida_button).performClick();
        final ScheduleRideWrapperActivity wrapper = Robolectric.buildActivity(ScheduleRideWrapperActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ScheduleRide fragment = wrapped(wrapper);
        // Switching Monday on extends the new ride to that day, where its 7:00 to 8:00 hours
        // collide with m1. The save therefore shows a conflict AlertDialog, whose positive button
        // accepts the replacement.
        fragment.weekSwitches[1].setChecked(true);
        chooseRoute(fragment, "Macroplaza", "Campus Monterrey");
        fragment.getView().findViewById(R.id.schedule_save_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wrapper.isFinishing();
            }
        });

        // Only the morning slot is replaced. a1 stays in Monday's afternoon slot, ridesstorage and
        // the index, and gets no pendingToDelete mark.
        assertFalse("m1".equals(read("userrides/" + uid + "/scheduledrides/_1/morningRide/id")));
        assertEquals("Regreso agendado entre 6:00 PM y 7:30 PM", text(row(main, 1), R.id.regreso_button));
        assertEquals("a1", read("userrides/" + uid + "/scheduledrides/_1/afternoonRide/id"));
        assertNotNull(read("routes/ridesstorage/a1"));
        assertEquals(uid, read(a1Index));
        assertNull(read("userrides/" + uid + "/pendingToDelete/_1/a1"));
    }

    @Test
    public void anExpressRideToACampusIsSavedAndIndexedUnderIt() throws Exception {
        // A campus record is stored under the company domain before the tab opens, so the express
        // save can match it.
        ref().child("companycampus").child(DOMAIN).child("tec-mty")
                .setValue(new CompanyCampus("tec-mty", 25.6514, -100.2895, 0.0, 0.0, 14, 1500.0));
        NewMainActivity main = openScheduleTab();
        // Page 1 of the schedule pager is the express form. Idling lets the page settle before the
        // adapter's item 1 is taken as that fragment.
        ViewPager pager = (ViewPager) scheduleFragment(main).getView().findViewById(R.id.schedule_pager);
        pager.setCurrentItem(1);
        idle();
        final ScheduleRide express = (ScheduleRide) scheduleFragment(main).adapter.getItem(1);
        assertEquals("express", express.getCurrType());

        chooseRoute(express, "Macroplaza", "Campus Monterrey");
        // schedule_tomorrow picks the next day for the ride. The test takes the write to
        // tomain/uid as the sign that the save has finished.
        express.getView().findViewById(R.id.schedule_tomorrow).performClick();
        express.getView().findViewById(R.id.schedule_save_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return read("tomain/" + user.getUserID()) != null;
            }
        });

        Map<?, ?> stored = (Map<?, ?>) read("userrides/" + user.getUserID() + "/express");
        // weekDay is tomorrow's DAY_OF_WEEK minus one; for example, on a Saturday tomorrow is
        // Sunday, giving 0. It is a long because the database returns whole numbers as Long.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        long weekDay = tomorrow.get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(weekDay, stored.get("weekDay"));
        assertEquals(express.getExpressRideDate(), stored.get("rideDate"));
        String rideId = (String) ((Map<?, ?>) stored.get("ride")).get("id");
        assertNotNull(read("routes/ridesstorage/" + rideId));
        // It ends within the campus's radius, so it is filed under the campus.
        assertEquals(Arrays.asList("tec-mty"), stored.get("campus"));
        // The campus index is keyed by country, state, campus id, weekday and the form's start
        // hour, and it lists the ride's cell key.
        Map<?, ?> cells = (Map<?, ?>) read("agendados/" + DOMAIN + "/MX/Nuevo_Leon/tec-mty/" + weekDay + "/" + express.getFromHour());
        assertTrue(cells.containsKey("25,67;-100,31"));
        // The form is empty again for the next ride.
        assertNull(express.route);
    }

    @Test
    public void deletingFromTheListEmptiesTheSlotAndRemovesTheRide() throws Exception {
        WeekDayScheduleData[] week = emptyWeek();
        // Tuesday (position 2) holds morning ride r2. It is copied to ridesstorage and given a map
        // image, and idling lets the upload finish before the tab opens.
        putMorning(week, 2, ride("r2", user.getUserID(), 7 * 3600, 8 * 3600));
        storeWeek(user.getUserID(), week);
        ref().child("routes").child("ridesstorage").child("r2").setValue(week[2].getMorningRide());
        FirebaseStorage.getInstance().getReference().child("rides/r2/maproute.png").putBytes(new byte[]{1, 2});
        idle();
        NewMainActivity main = openScheduleTab();

        // Item 1 of the slot's dialog, then item 0 of whichever dialog is latest, lead to the
        // deletion checked below.
        row(main, 2).findViewById(R.id.ida_button).performClick();
        tapItem(1);
        tapItem(0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The week is saved from a posted task, after the stored ride is gone.
                return read("routes/ridesstorage/r2") == null
                        && read("userrides/" + user.getUserID() + "/scheduledrides/_2/morningRide") == null;
            }
        });

        // The morning button is back to its unscheduled text, and fetching r2's map image no
        // longer succeeds.
        assertEquals(main.getString(R.string.idasinagendar), text(row(main, 2), R.id.ida_button));
        assertFalse(FirebaseStorage.getInstance().getReference().child("rides/r2/maproute.png").getBytes(1 << 20).isSuccessful());
    }

    /** Sets an hour through its button's time picker, as a member does. */
    private static void pickHour(ScheduleRide fragment, int button, int hour, int minute) {
        // The click must open a TimePickerDialog as the latest dialog, or the cast fails. The
        // positive button applies the time set through updateTime, and idling runs the posted work
        // before the caller's next step.
        fragment.getView().findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void tapItem(int position) {
        // Clicks an item in the latest dialog's list, which must be an AlertDialog. The row view
        // is built fresh by the adapter, and the position doubles as the item id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
    }

    /** Robolectric has no geocoder behind the framework's; this one knows the place the test picks. */
    @Implements(Geocoder.class)
    public static class CampusGeocoder {
        /**
         * getFromLocation returns no addresses for any coordinate. getFromLocationName returns one
         * address at 25.6515, -100.2895, but only for names that start with the campus's full
         * name; any other name gets an empty list.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return new ArrayList<Address>();
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address campus = new Address(Locale.ENGLISH);
            campus.setLatitude(25.6515);
            campus.setLongitude(-100.2895);
            return name.startsWith("Tecnológico de Monterrey, Campus Monterrey") ? Arrays.asList(campus) : new ArrayList<Address>();
        }
    }

    @Test
    @Config(shadows = CampusGeocoder.class)
    public void theMapEditorOpensFindsAPlaceAndDrawsTheRoute() throws Exception {
        // Both location permissions are granted before the editor is built, so it can ask for
        // location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final ScheduledRideEditActivity editor = Robolectric.buildActivity(ScheduledRideEditActivity.class).setup().get();
        idle();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.6667);
        here.setLongitude(-100.3099);
        // The simulated location at 25.6667, -100.3099 lets the editor resolve its country and
        // build the car spinner. waitFor polls until both are done, after which the state, the one
        // car and the seven-day spinner are checked.
        shadowOf((LocationManager) editor.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "MX".equals(editor.locCountry) && editor.carSpinner != null;
            }
        });
        assertEquals("Nuevo_Leon", editor.locState);
        assertEquals(1, editor.carSpinner.getCount());
        assertEquals(7, ((Spinner) editor.findViewById(R.id.dayofweek_spinner)).getCount());

        pickCampus(editor);

        // sendRide is called with a null button. waitFor then polls until ridePoints is set; the
        // route must start at the simulated latitude and end at the campus longitude, within 1e-4.
        editor.sendRide((Button) null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.ridePoints != null;
            }
        });
        assertEquals(25.6667, editor.ridePoints.get(0).getLat(), 1e-4);
        assertEquals(-100.2895, editor.ridePoints.get(editor.ridePoints.size() - 1).getLon(), 1e-4);
    }

    @Test
    @Config(shadows = CampusGeocoder.class)
    public void aPlacePickedInTheMapEditorBeforeTheFirstFixIsKept() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ScheduledRideEditActivity editor = Robolectric.buildActivity(ScheduledRideEditActivity.class).setup().get();
        idle();
        // Here the campus is picked before any location reading arrives. The later reading must
        // set the origin to 25.6667 without replacing the destination at 25.6515.
        pickCampus(editor);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.6667);
        here.setLongitude(-100.3099);
        shadowOf((LocationManager) editor.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        assertEquals(25.6515, editor.destinationLocation.getLatitude(), 1e-9);
        assertEquals(25.6667, editor.originLocation.getLatitude(), 1e-9);
    }

    /** Searches the campus in the map editor and commits the first suggestion. */
    private static void pickCampus(ScheduledRideEditActivity editor) throws Exception {
        // waitFor polls while moving the main looper 100 ms further on each check, so delayed
        // main-thread work such as filtering can run until the adapter has suggestions.
        final CustomAutoCompleteTextView search = (CustomAutoCompleteTextView) editor.findViewById(R.id.atv_places);
        search.setText("Campus Monterrey");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                return search.getAdapter().getCount() > 0;
            }
        });
        // The keyboard's suggestion strip commits the first place, as a tap on the list does.
        search.showDropDown();
        search.onCommitCompletion(new CompletionInfo(0, 0, null));
        // The committed place's description starts with the campus name, and the destination
        // latitude equals the shadow geocoder's 25.6515. This shows the point came from
        // getFromLocationName.
        assertTrue(search.googlePlace.getDescription().startsWith("Tecnológico de Monterrey, Campus Monterrey"));
        assertEquals(25.6515, editor.destinationLocation.getLatitude(), 1e-9);
    }
}
