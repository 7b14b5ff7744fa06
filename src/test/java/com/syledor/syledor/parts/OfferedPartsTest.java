/*
 * Robolectric tests that call helper classes directly with a fresh Activity as context: the SQLite
 * stores for reservations, the user and scheduled rides, the map image URL builder, the date
 * parser, a web view client, the font text view, the Firebase-backed chat list and the spinner
 * adapters. Each store test saves rows, reads them back in the store's joined string and row
 * formats, updates, deletes and then calls onUpgrade.
 */
package com.syledor.syledor.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;

import com.syledor.syledor.AppFlows;
import com.syledor.syledor.R;
import com.syledor.syledor.adapters.CarSpinnerAdapter;
import com.syledor.syledor.adapters.ChatListAdapter;
import com.syledor.syledor.adapters.ImagesWebViewClient;
import com.syledor.syledor.adapters.StringSpinnerAdapter;
import com.syledor.syledor.adapters.TextSpinnerAdapter;
import com.syledor.syledor.data.Car;
import com.syledor.syledor.data.DataBaseHelper;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.ScheduledRidesDatabase;
import com.syledor.syledor.other.LatoTextView;
import com.syledor.syledor.services.BingMapsImageryService;
import com.syledor.syledor.services.DateParser;
import com.syledor.syledor.services.FirebaseService;
import com.google.firebase.database.DatabaseReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 10's parts offered to callers, each called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class OfferedPartsTest {
    Activity activity;

    @Before
    public void setUp() {
        // Shared app state is reset before the activity each test uses is built.
        AppFlows.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void theReservationStoreKeepsFindsListsUpdatesAndDeletesRows() {
        DataBaseHelper db = new DataBaseHelper(activity);
        long first = db.saveReservationRecord("Ana", "ana@tec.mx", 2, "ventana", "2024-03-04", "08:00", "Tec", "A1");
        long second = db.saveReservationRecord("Beto", "beto@tec.mx", 1, "", "2024-03-05", "09:00", "Macroplaza", "B2");
        // findReservation joins fields with ".,-" in an order other than the save call: date and
        // time come before the count and note, and the last two save arguments come out swapped.
        assertEquals("Ana.,-ana@tec.mx.,-2024-03-04.,-08:00.,-2.,-ventana.,-A1.,-Tec", db.findReservation(String.valueOf(first)));
        List<String[]> all = db.getReservations();
        // getReservations lists the newer row first, with five columns: the id, the eighth and
        // seventh save arguments, the date and the time.
        assertEquals(Arrays.asList(String.valueOf(second), "B2", "Macroplaza", "2024-03-05", "09:00"), Arrays.asList(all.get(0)));
        assertEquals(String.valueOf(first), all.get(1)[0]);
        assertTrue(db.delReservation(String.valueOf(first)));
        // Deleting returns true once and false for a missing row; finding a missing row gives an
        // empty string.
        assertFalse(db.delReservation(String.valueOf(first)));
        assertEquals("", db.findReservation(String.valueOf(first)));

        // Without a stored user, getUser's first element is "error".
        assertEquals("error", db.getUser()[0]);
        db.saveNewUser("Ana", "ana@tec.mx", "555", "u1", "fb1");
        db.updateUser("u1", "Ana María", "anam@tec.mx", "556");
        // updateUser is keyed by the user id and leaves the last field as saved.
        assertEquals(Arrays.asList("u1", "Ana María", "anam@tec.mx", "556", "fb1"), Arrays.asList(db.getUser()));

        // Upgrading from 5 to 6 empties the reservations but keeps the user row.
        db.onUpgrade(db.getWritableDatabase(), 5, 6);
        assertTrue(db.getReservations().isEmpty());
        assertEquals("Ana María", db.getUser()[1]);
    }

    static ScheduledRide ride(String nickname, int day) {
        ArrayList<Point> route = new ArrayList<Point>(Arrays.asList(new Point(25.6667, -100.3099), new Point(25.6515, -100.2895)));
        // The day argument goes into both the id and the day field; the rating is set separately.
        ScheduledRide ride = new ScheduledRide("r" + day, "u1", route, null, 3, "2024-03-04", "lunes", nickname, "tec", 30, "F",
                "Macroplaza", "Tec", day, 7 * 3600, 8 * 3600, 1000, "drive");
        ride.setDriverRating(4.5f);
        return ride;
    }

    @Test
    public void theScheduledRideStoreKeepsFindsListsUpdatesAndDeletesRows() {
        ScheduledRidesDatabase db = new ScheduledRidesDatabase(activity);
        String monday = String.valueOf(db.saveScheduledRide(ride("Ana", 1)));
        String friday = String.valueOf(db.saveScheduledRide(ride("Ana", 5)));
        String route = "{\"uniqueArrays\":[\"25.6667,-100.3099\",\"25.6515,-100.2895\"]}";
        // The joined row starts with the day and the id, the route is stored as JSON with one
        // "lat,lon" string per point, and the rating appears as 4.5.
        assertEquals("1.,-r1.,-u1.,-" + route + ".,-0.,-3.,-2024-03-04.,-lunes.,-4.5.,-Ana.,-tec.,-30.,-F.,-Macroplaza.,-Tec",
                db.findScheduledRide(monday));
        List<String[]> all = db.getScheduledRides();
        // Newer rows come first; each row has 16 columns.
        assertEquals(friday, all.get(0)[0]);
        assertEquals(monday, all.get(1)[0]);
        assertEquals(16, all.get(1).length);

        // One row changes, and the update rewrites the day and id as well as the nickname.
        assertEquals(1, db.updateScheduledRide(monday, ride("Anita", 2)));
        String updated = db.findScheduledRide(monday);
        assertTrue(updated, updated.startsWith("2.,-r2.,-u1.,-" + route + ".,-"));
        assertTrue(updated.contains(".,-Anita.,-"));

        assertTrue(db.delScheduledRide(friday));
        assertEquals("", db.findScheduledRide(friday));
        // Upgrading from 2 to 3 leaves no rows.
        db.onUpgrade(db.getWritableDatabase(), 2, 3);
        assertTrue(db.getScheduledRides().isEmpty());
    }

    @Test
    public void bingUrlsListTheWaypointsWithoutBraces() {
        // Waypoint coordinates come out rounded to four decimals, so 25.66671 becomes 25.6667 and
        // -100.30989 becomes -100.3099, each as wp.<index>.
        String url = new BingMapsImageryService("KEY").getUrl(Arrays.asList(new Point(25.66671, -100.30989), new Point(25.6515, -100.2895)));
        assertEquals("https://dev.virtualearth.net/REST/v1/Imagery/Map/Road/Routes/Driving?ms=640,190&dpi=Large"
                + "&wp.0=25.6667,-100.3099&wp.1=25.6515,-100.2895&key=KEY&clientApi=AndroidToolkit", url);
    }

    @Test
    public void dateParserReadsTheTransactionFormatAndRefusesOthers() {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, so MARCH is 2; another format returns null rather than
        // throwing.
        c.setTime(DateParser.GetDate("2024-03-05T18:30:15"));
        assertEquals(Arrays.asList(2024, Calendar.MARCH, 5, 18, 30, 15), Arrays.asList(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
        assertNull(DateParser.GetDate("05/03/2024 18:30"));
    }

    @Test
    public void theWebViewClientFollowsOnlyLinksOnThePageWithTheSearchedElement() {
        WebView web = new WebView(activity);
        ImagesWebViewClient client = new ImagesWebViewClient("https://images.example/gallery", "car");
        // A link off the client's base URL returns true with nothing loaded; a link under it
        // returns true and is loaded into the web view.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/car.png"));
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://images.example/gallery/car.png"));
        assertEquals("https://images.example/gallery/car.png", shadowOf(web).getLastLoadedUrl());
    }

    static String latoFont(Activity activity, String style) {
        // Without a style no attribute is added; the family name comes from Robolectric's shadow
        // of the resulting typeface.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (style != null) attrs.addAttribute(android.R.attr.textStyle, style);
        Typeface typeface = new LatoTextView(activity, attrs.build()).getTypeface();
        return shadowOf(typeface).getFontDescription().getFamilyName();
    }

    /**
     * Legacy graphics mode is set for the shadow typeface's font description that latoFont reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void latoTextViewTakesTheFontOfItsTextStyle() {
        assertEquals("fonts/Lato-Regular.ttf", latoFont(activity, null));
        assertEquals("fonts/Lato-Bold.ttf", latoFont(activity, "bold"));
        assertEquals("fonts/Lato-Italic.ttf", latoFont(activity, "italic"));
        assertEquals("fonts/Lato-BoldItalic.ttf", latoFont(activity, "bold|italic"));
    }

    static Map<String, Object> chat(String author, String message) {
        Map<String, Object> chat = new HashMap<String, Object>();
        chat.put("author", author);
        chat.put("message", message);
        return chat;
    }

    @Test
    public void theChatListMirrorsTheMessagesAndPutsMineOnTheRight() {
        DatabaseReference room = FirebaseService.getRootRef().child("chats").child("room1");
        // Both messages are written before the adapter exists, so they must reach it through its
        // own listener; AppFlows.idle delivers them.
        room.push().setValue(chat("ana", "Hola"));
        DatabaseReference second = room.push();
        second.setValue(chat("beto", "Paso a las 8"));
        // The last argument names the current author, whose messages are drawn on the right in one
        // colour and others' on the left in another.
        ChatListAdapter adapter = new ChatListAdapter(room, activity, R.layout.chat_message_entry, "ana");
        AppFlows.idle();
        FrameLayout parent = new FrameLayout(activity);
        assertEquals(2, adapter.getCount());
        View mine = adapter.getView(0, null, parent);
        assertEquals("ana: ", ((TextView) mine.findViewById(R.id.author)).getText().toString());
        // The mask keeps only the horizontal gravity bits, so vertical gravity does not affect the
        // comparison.
        assertEquals(Gravity.RIGHT, ((LinearLayout) mine.findViewById(R.id.message_layout)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Color.parseColor("#FF6032"), ((TextView) mine.findViewById(R.id.author)).getCurrentTextColor());
        View theirs = adapter.getView(1, null, parent);
        assertEquals("Paso a las 8", ((TextView) theirs.findViewById(R.id.message)).getText().toString());
        assertEquals(Gravity.LEFT, ((LinearLayout) theirs.findViewById(R.id.message_layout)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Color.parseColor("#499BC7"), ((TextView) theirs.findViewById(R.id.author)).getCurrentTextColor());

        // Changing a message updates the row at the same position, and removing it drops the count
        // to 1.
        second.child("message").setValue("Paso a las 9");
        AppFlows.idle();
        assertEquals("Paso a las 9", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.message)).getText().toString());
        second.removeValue();
        AppFlows.idle();
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void theSpinnerAdaptersShowDayNamesTextsAndTheCarIcon() {
        FrameLayout parent = new FrameLayout(activity);
        // Day numbers map to Spanish names: 3 to Wednesday and 6 to Saturday.
        TextSpinnerAdapter days = new TextSpinnerAdapter(activity, Arrays.asList(3, 6, 0));
        assertEquals("Miércoles", ((TextView) days.getView(0, null, parent).findViewById(R.id.status_title_tv)).getText().toString());
        assertEquals("Sábado", ((TextView) days.getView(1, null, parent).findViewById(R.id.status_title_tv)).getText().toString());
        StringSpinnerAdapter texts = new StringSpinnerAdapter(activity, Arrays.asList("Selecciona", "Reportar"));
        View row = texts.getView(1, null, parent);
        // Passing the row back as convertView checks the reuse path too.
        assertEquals("Reportar", ((TextView) texts.getView(1, row, parent).findViewById(R.id.status_title_tv)).getText().toString());
        CarSpinnerAdapter cars = new CarSpinnerAdapter(activity, Arrays.asList(new Car("Kia", "Rio", "#000000", 3)));
        assertEquals(1, cars.getCount());
        // The car row must show an icon drawable.
        assertNotNull(((ImageView) cars.getView(0, null, parent).findViewById(R.id.car_spinnerImage)).getDrawable());
    }
}
