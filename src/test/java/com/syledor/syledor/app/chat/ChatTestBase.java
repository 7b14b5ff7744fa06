/*
 * Sets up shared fixtures for the chat tests. Before each test it resets app state, starts the
 * local server, makes background work run inline, pins the default time zone to UTC, grants
 * location permissions and writes both members. A test then calls anaRequestsBetoRide to write the
 * two rides, the request and both chat rows. It may move the request on with status or confirmed,
 * and drives the screens through openChat, act, pick and close. The static screens map ties each
 * opened chat to its controller so that close can end its lifecycle.
 */
package com.syledor.syledor.app.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.syledor.stubs.server.LocalServer;
import com.syledor.syledor.AppFlows;
import com.syledor.syledor.app.NewChatActivity;
import com.syledor.syledor.app.NewChatListActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.data.NetworkHandler;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.UserRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Two members for the chat tests: Ana, who asks to ride along, and Beto, who drives and owns the
 * ride. The request and both chat rows are written the way FeedFragment.requestRide writes them.
 * The app's background requests (AsyncTask) run at once, against the local server.
 */
abstract class ChatTestBase {
    /**
     * Forms the domain segment of the request paths and is the "domain" extra handed to the chat
     * list.
     */
    static final String DOMAIN = "tecmx";
    /**
     * Ana's start point and the location every opened chat is given; every route here ends at TEC,
     * and Beto's starts at CUMBRES.
     */
    static final Point MACROPLAZA = new Point(25.6667, -100.3099);
    static final Point TEC = new Point(25.6515, -100.2895);
    static final Point CUMBRES = new Point(25.7236, -100.3753);

    LocalServer server;
    User ana, beto;
    ScheduledRide anaRide, betoRide;
    UserRequest request;
    /**
     * Set by anaRequestsBetoRide as yyyy-MM-dd; it prefixes the "date;rideId" keys under userchats
     * and routes/rides, so it must be set before request runs.
     */
    String date;
    /**
     * The default time zone found at setup, kept so stopStandIns can put it back.
     */
    TimeZone zone;
    /**
     * Static, so it is shared by every instance; cleared before each test so controllers from an
     * earlier test are not kept.
     */
    static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @Before
    public void startStandIns() throws Exception {
        AppFlows.reset();
        screens.clear();
        server = LocalServer.start();
        // With Runnable::run as executor, each AsyncTask body runs on the calling thread, so a
        // request the app starts finishes within the same step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        zone = TimeZone.getDefault();
        // From here on, Calendar.getInstance and any SimpleDateFormat without its own zone work in
        // UTC, so date and expectedAlert agree on the day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The members are written only after the server and the inline executor are in place; Ana
        // starts with balance 5000 and Beto with 0.
        ana = member("ana", "Ana", "F", 5000);
        beto = member("beto", "Beto", "M", 0);
    }

    @After
    public void stopStandIns() {
        // The default time zone is process-wide, so it is restored here, or later tests would keep
        // running in UTC.
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Ana asks to join Beto's ride in `days` days (negative: in the past), both leaving at 8:00. */
    void anaRequestsBetoRide(int days, String anaRole) {
        // Example: days = 1 on a Monday gives Tuesday's date; DAY_OF_WEEK for Tuesday is 3, so the
        // request gets day 2 on a scale where 0 is Sunday and 6 is Saturday.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        // Ana's ride has one seat and the role under test; Beto's drives with three seats, which
        // is what confirmed later lowers to 2.
        anaRide = ride("rideAna", ana, anaRole, 1);
        betoRide = ride("rideBeto", beto, "drive", 3);
        request = request(ana, anaRide, beto, betoRide, day.get(Calendar.DAY_OF_WEEK) - 1, now());
    }

    /**
     * Root of the default Firebase database; every fixture write goes through it.
     */
    static DatabaseReference ref() {
        return FirebaseDatabase.getInstance().getReference();
    }

    static void idle() {
        AppFlows.idle();
    }

    /**
     * Each fixture write is followed by an idle before the caller moves on. The request itself is
     * written without one and is carried through by the idle of the next put.
     */
    static void put(String path, Object value) {
        ref().child(path).setValue(value);
        idle();
    }

    static Object read(String path) {
        return AppFlows.snap(path).getValue();
    }

    /**
     * Month/day/two-digit year, 12-hour clock with an English AM/PM marker and a numeric offset,
     * which is +0000 because the formatter is pinned to UTC.
     */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy h:mm a Z", new Locale("en", "US"));
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(Calendar.getInstance().getTime());
    }

    /** A member's users/<uid> record and the push token of the member's phone. */
    static User member(String uid, String nickname, String genero, int balance) {
        // Every member gets the same fixed profile values; only the uid, nickname, gender, balance
        // and the single address uid + "@tec.mx" differ.
        User user = new User(uid, balance, nickname, 30, genero, "tec", new ArrayList<String>(Arrays.asList(uid + "@tec.mx")),
                4.5f, 1, 0, "2024-01-01", null);
        put("users/" + uid, user);
        put("notifIds/" + uid, "token-" + uid);
        return user;
    }

    /**
     * The origin depends on the owner id alone: "beto" starts at CUMBRES and anyone else at
     * MACROPLAZA. 8 * 3600 and 9 * 3600 are seconds after midnight, so 8:00 and 9:00.
     */
    static ScheduledRide ride(String id, User owner, String role, int seats) {
        Point origin = owner.getUserID().equals("beto") ? CUMBRES : MACROPLAZA;
        ScheduledRide ride = new ScheduledRide(id, owner.getUserID(), new ArrayList<Point>(Arrays.asList(origin, TEC)), null, seats,
                "Macroplaza", "Tec", 1, 8 * 3600, 9 * 3600, 1000, role);
        put("routes/ridesstorage/" + id, ride);
        return ride;
    }

    /** What FeedFragment.requestRide writes: the request with status "new" and both members' rows. */
    UserRequest request(User requester, ScheduledRide myRide, User owner, ScheduledRide ride, int dayOfWeek, String now) {
        // The cost runs from the first to the last point of the owner's route, in units times 100,
        // truncated; for example 12.345 becomes 1234. The same number is stored as the passenger's
        // cost and the driver's earning.
        Context app = RuntimeEnvironment.getApplication();
        int cost = (int) (ride.calculateCostForPassenger(ride.getRoute().get(0), ride.getRoute().get(ride.getRoute().size() - 1)) * 100);
        // push() makes a new key locally; that key becomes the request id used by requestPath.
        DatabaseReference requestRef = ref().child("routes").child("requests").child(DOMAIN).push();
        UserRequest request = new UserRequest(requestRef.getKey(), requester.getUserID(), requester.getNickname(), myRide.getId(),
                owner.getUserID(), owner.getNickname(), ride.getId(), dayOfWeek, date, cost, cost, now,
                app.getString(R.string.feed_request_sent), requester.getNickname() + " " + app.getString(R.string.feed_request_received));
        requestRef.setValue(request);
        // Each member's row is keyed by the other member's ride. The requester's row carries the
        // requester's own role and is marked seen; the owner's row carries the owner's ride role
        // and is unseen.
        put("userchats/" + requester.getUserID() + "/" + date + ";" + ride.getId(), chatRow(request.getId(), myRide.getRole(), true, now));
        put("userchats/" + owner.getUserID() + "/" + date + ";" + myRide.getId(), chatRow(request.getId(), ride.getRole(), false, now));
        return request;
    }

    /**
     * The country and state are fixed, so every row points at the same MX / Nuevo_Leon location.
     */
    static Map<String, Object> chatRow(String reqId, String role, boolean seen, String lastActivity) {
        Map<String, Object> row = new HashMap<>();
        row.put("reqID", reqId);
        row.put("locCountry", "MX");
        row.put("locState", "Nuevo_Leon");
        row.put("role", role);
        row.put("seen", seen);
        row.put("lastActivity", lastActivity);
        return row;
    }

    String requestPath() {
        return "routes/requests/" + DOMAIN + "/" + request.getId();
    }

    /**
     * Overwrites only the request's status child; the rest of the request stays as written.
     */
    void status(String status) {
        put(requestPath() + "/status", status);
    }

    /** What a confirm leaves behind: a seat taken, the roles set and status "confirmed". */
    void confirmed() {
        // Two seats are left, which is Beto's three less Ana. Ana's row role changes from anaRole
        // to "passenger", and the status is written last.
        put("routes/rides/" + date + ";" + betoRide.getId() + "/availableSpaces", 2);
        put("routes/rides/" + date + ";" + betoRide.getId() + "/passengers/ana", request.getId());
        put("userchats/ana/" + date + ";" + betoRide.getId() + "/role", "passenger");
        put("userchats/beto/" + date + ";" + anaRide.getId() + "/role", "drive");
        status("confirmed");
    }

    /**
     * The reminder's "alertBy" for this request: 30 minutes before Ana's 8:00 pickup (local time) less
     * the drive from Beto's start to hers, as the directions service times it.
     */
    String expectedAlert() throws Exception {
        // The directions answer is read as routes[0].legs[0].duration.value, in seconds; the
        // assert stops a zero or negative drive from giving a false expected value.
        String answer = new NetworkHandler().downloadUrl("https://maps.googleapis.com/maps/api/directions/json?origin="
                + CUMBRES.getLat() + "," + CUMBRES.getLon() + "&destination=" + MACROPLAZA.getLat() + "," + MACROPLAZA.getLon(), false, null, false);
        long drive = new JSONObject(answer).getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0)
                .getJSONObject("duration").getLong("value");
        assertTrue(drive > 0);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The day is parsed in the default zone, which is UTC here. Example: a 1200-second drive
        // gives 28800 − 1200 − 1800 = 25800 seconds, so 7:10 AM on that day.
        long alert = day.parse(date).getTime() + (8 * 3600 - drive - 30 * 60) * 1000L;
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy h:mm a Z", new Locale("en", "US"));
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(alert));
    }

    /** Opens the member's chat list and taps the first chat, as the member does. */
    static NewChatActivity openChat(User member) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewChatListActivity.class);
        intent.putExtra("user", member);
        intent.putExtra("domain", DOMAIN);
        // The list gets the member and DOMAIN as extras; only its first row is tapped, so the
        // member needs at least one chat row.
        NewChatListActivity list = Robolectric.buildActivity(NewChatListActivity.class, intent).setup().get();
        idle();
        ((ListView) list.findViewById(R.id.chat_list)).performItemClick(null, 0, 0);
        idle();
        // The chat is built from the intent the list started; getNextStartedActivity also removes
        // that intent from the list's record.
        ActivityController<NewChatActivity> screen = Robolectric.buildActivity(NewChatActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        NewChatActivity chat = screen.get();
        screens.put(chat, screen);
        idle();
        // Whichever member opens it, each chat is given Ana's start point as the phone's location.
        locate(chat, MACROPLAZA);
        return chat;
    }

    /** The member leaves the chat: the screen is paused, stopped and destroyed. */
    static void close(Activity chat) {
        // Only activities opened by openChat are in screens; for any other activity remove returns
        // null and the call fails.
        screens.remove(chat).pause().stop().destroy();
        idle();
    }

    static void locate(Activity activity, Point at) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(at.getLat());
        here.setLongitude(at.getLon());
        // The network-provider fix is pushed through Robolectric's LocationManager shadow, then
        // the looper is idled so the screen handles it.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
    }

    /** Taps the chat's action button and picks an item of the list it shows. */
    static void act(Activity chat, int item) {
        chat.findViewById(R.id.reserve_button).performClick();
        idle();
        pick(item);
    }

    static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /** The activities started so far, taken from Robolectric's record. */
    static java.util.List<Intent> started() {
        java.util.List<Intent> all = new ArrayList<>();
        Intent next;
        // Drains the application's record of started activities, so a later call returns only
        // those started after this one.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            all.add(next);
        }
        return all;
    }

    static Intent started(Class<?> type) {
        // Drains the whole record and returns the first intent aimed at the given class, or null.
        // Intents that don't match are dropped too.
        for (Intent i : started()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }
}
