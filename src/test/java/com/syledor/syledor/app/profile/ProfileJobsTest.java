/*
 * Drives the profile tab and each screen it opens against a local server, a billing stub and a
 * signed-in member whose record setUp writes. Each test builds its activities with Robolectric,
 * clicks views or menu items, passes started intents and results by hand, and then checks the
 * screen and the stored data through read(). Money is stored in cents and points in hundredths:
 * 5000 shows as "$50.00" and 250 as "2.50". Two tests destroy an activity and then change the
 * data, to check that its listeners no longer react.
 */
package com.syledor.syledor.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.syledor.stubs.billing.BillingClient;
import com.syledor.stubs.server.LocalServer;
import com.syledor.syledor.AppFlows;
import com.syledor.syledor.adapters.CommentModel;
import com.syledor.syledor.app.AddCarActivity;
import com.syledor.syledor.app.CarListActivity;
import com.syledor.syledor.app.EarningsFragment;
import com.syledor.syledor.app.EditProfileActivity;
import com.syledor.syledor.app.NewMainActivity;
import com.syledor.syledor.app.ProfileActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.app.SettingsActivity;
import com.syledor.syledor.app.TransactionHistoryActivity;
import com.syledor.syledor.app.credits.CreditsActivity;
import com.syledor.syledor.data.Car;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.TransactionRecord;
import com.syledor.syledor.data.User;
import com.syledor.syledor.services.FirebaseService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Issue 9's jobs from the member's start: the profile tab and every screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    LocalServer server;
    String uid;

    @Before
    public void setUp() throws Exception {
        AppFlows.reset();
        BillingClient.reset();
        server = LocalServer.start();
        uid = AppFlows.signUp("ana@tec.mx", "secreto1");
        // The record starts with a balance of 5000, 250 points and one car. Those are the values
        // the later assertions compare against.
        FirebaseService.getUser(uid).setValue(new User(uid, 5000, "Ana", 30, "F", "tec",
                new ArrayList<String>(Arrays.asList("ana@tec.mx")), 4.5f, 1, 250, "2024-01-01",
                new ArrayList<Car>(Arrays.asList(new Car("Nissan", "Versa", "#D32F2F", 4)))));
        AppFlows.idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the value at the path once, as Firebase's snapshot gives it: null when the path is
     * empty, Long for whole numbers, and List or Map for nested nodes. The one-element array lets
     * the anonymous listener hand its result back to this method.
     */
    static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseService.getRootRef().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            // On cancellation nothing is stored, so read returns null.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        AppFlows.idle();
        return value[0];
    }

    /**
     * Checks the condition up to 2000 times, running the app's queued work and sleeping 10 ms
     * between checks, which is about 20 seconds before the test fails. It is used where work
     * finishes off the main flow, such as an image load or a server reply.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            AppFlows.idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Only for TextViews. Any other view at that id throws a ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Running idle after creating the activity and again after switching tabs lets the profile
     * fragment load the member before anything is asserted.
     */
    static NewMainActivity openProfileTab() {
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        AppFlows.idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_profile);
        AppFlows.idle();
        return main;
    }

    /** Taps a view of the profile tab and opens the screen it starts. */
    static <T extends Activity> T tapAndOpen(Activity from, int id, Class<T> type) {
        // Fails unless the tap started exactly the expected activity, then builds that activity
        // from the same intent, extras included.
        from.findViewById(id).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    @Test
    public void theProfileTabShowsTheMemberAndStaysCurrent() {
        // 7250 cents should show as "$72.50" without any reload, which shows that the tab keeps
        // listening to the member's record.
        NewMainActivity main = openProfileTab();
        assertEquals("Ana", text(main, R.id.profile_pic_title));
        assertEquals("Mujer, 30 años", text(main, R.id.profile_pic_detail));
        assertEquals("$50.00", text(main, R.id.profile_balance));
        assertEquals("2.50", text(main, R.id.profile_points));
        assertEquals(4.5f, ((RatingBar) main.findViewById(R.id.ratingBar)).getRating(), 0.01);

        FirebaseService.getUser(uid).child("balance").setValue(7250);
        FirebaseService.getUser(uid).child("nickname").setValue("Anita");
        AppFlows.idle();
        assertEquals("$72.50", text(main, R.id.profile_balance));
        assertEquals("Anita", text(main, R.id.profile_pic_title));
    }

    /**
     * The picture comes back as a content Uri whose stream is an 8×8 PNG registered with the
     * shadow resolver. Saving must write the nickname, age and gender fields, upload profile.png
     * to storage and finish with RESULT_OK.
     */
    @Test
    public void editingTheProfileSavesItAndTheProfileReloadsWithThePicture() throws Exception {
        final NewMainActivity main = openProfileTab();
        main.findViewById(R.id.edit_profilebutton).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, request).setup().get();
        assertEquals("Ana", ((EditText) edit.findViewById(R.id.edit_profile_nickname)).getText().toString());

        edit.findViewById(R.id.edit_profile_change_pic).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://media/external/images/1");
        shadowOf(edit.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the picker result to the edit screen, as if the user had chosen the picture.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        ((EditText) edit.findViewById(R.id.edit_profile_nickname)).setText("Beto");
        ((EditText) edit.findViewById(R.id.edit_profile_age)).setText("41");
        edit.findViewById(R.id.edit_profile_male).performClick();
        edit.findViewById(R.id.edit_profile_save).performClick();
        AppFlows.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
        assertEquals("Beto", read("users/" + uid + "/nickname"));
        // The age comes back from the database as 41L, a Long.
        assertEquals(41L, read("users/" + uid + "/edad"));
        assertEquals("M", read("users/" + uid + "/genero"));
        assertTrue(FirebaseStorage.getInstance().getReference().child("user/" + uid + "/profile.png")
                .getBytes(Long.MAX_VALUE).getResult().length > 0);
        // The profile tab shows the new age and gender before it receives the edit screen's
        // result, because its listener on the member's record already fired.
        assertEquals("Hombre, 41 años", text(main, R.id.profile_pic_detail));

        // Only now is the edit screen's result handed to the main screen. waitFor then waits until
        // the profile picture has been loaded into the ImageView.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) main.findViewById(R.id.profile_pic)).getDrawable() != null;
            }
        });
    }

    /**
     * Opens the profile of a member other than the signed-in one, passed as the "user" extra. The
     * test checks the name, gender, rating and a comment's text and rating, and checks that Up
     * starts NewMainActivity.
     */
    @Test
    public void anotherMembersProfileShowsTheCommentsAndUpGoesBack() {
        User other = new User("u2", 0, "Beto", 41, "M", "tec", new ArrayList<String>(Arrays.asList("beto@tec.mx")),
                3.5f, 1, 0, "2024-01-01", null);
        CommentModel comment = new CommentModel();
        comment.setComment("Muy puntual");
        comment.setRating(5f);
        FirebaseService.getComments("u2").push().setValue(comment);
        AppFlows.idle();

        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user", other)).setup();
        ProfileActivity profile = screen.get();
        AppFlows.idle();
        assertEquals("Beto", text(profile, R.id.profile_name));
        assertEquals("Hombre", text(profile, R.id.sex));
        assertEquals(3.5f, ((RatingBar) profile.findViewById(R.id.ratingBar)).getRating(), 0.01);
        ListView comments = (ListView) profile.findViewById(R.id.profile_comments_list);
        assertEquals(1, comments.getAdapter().getCount());
        View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("Muy puntual", ((TextView) row.findViewById(R.id.comment_text)).getText().toString());
        assertEquals(5f, ((RatingBar) row.findViewById(R.id.comment_rating)).getRating(), 0.01);

        shadowOf(profile).clickMenuItem(android.R.id.home);
        assertEquals(NewMainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // A closed profile no longer follows the comments.
        screen.pause().stop().destroy();
        FirebaseService.getComments("u2").push().setValue(comment);
        AppFlows.idle();
        assertEquals(1, comments.getAdapter().getCount());
    }

    @Test
    public void aClosedMainScreenNeitherReloadsTheProfileNorOpensTheSignIn() {
        ActivityController<NewMainActivity> app = Robolectric.buildActivity(NewMainActivity.class).setup();
        NewMainActivity main = app.get();
        AppFlows.idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_profile);
        AppFlows.idle();
        // Sends the main screen the "changed" result by hand so that it takes its reload path once
        // while it is still open.
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("changed", true));
        AppFlows.idle();

        // Clears what was started so far, so that only an activity started after destruction would
        // show up below.
        shadowOf(main).clearNextStartedActivities();
        app.pause().stop().destroy();
        FirebaseService.getUser(uid).child("nickname").setValue("Anita");
        // Neither the nickname change nor the sign-out may start anything once the screen is
        // destroyed. A sign-in screen opened by the auth listener would show up here.
        FirebaseAuth.getInstance().signOut();
        AppFlows.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Opens AddCarActivity from the car list, fills it in and hands its result back. */
    static void saveCar(CarListActivity list, String make, String model, int colour, String seats) {
        // Takes the AddCarActivity intent that the list started for a result and returns that
        // activity's result code and intent to the list.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        AddCarActivity add = Robolectric.buildActivity(AddCarActivity.class, request).setup().get();
        // A null make leaves the field as the screen filled it, which is how editing checks that
        // the make is kept.
        if (make != null) ((EditText) add.findViewById(R.id.add_car_make)).setText(make);
        ((EditText) add.findViewById(R.id.add_car_model)).setText(model);
        ((Spinner) add.findViewById(R.id.add_car_color)).setSelection(colour);
        ((EditText) add.findViewById(R.id.add_car_seats)).setText(seats);
        add.findViewById(R.id.add_car_save).performClick();
        shadowOf(list).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppFlows.idle();
    }

    @Test
    public void carsAreAddedEditedAndDeletedWithTheMember() {
        NewMainActivity main = openProfileTab();
        main.findViewById(R.id.car_list_tab).performClick();
        CarListActivity list = Robolectric.buildActivity(CarListActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ListView cars = (ListView) list.findViewById(R.id.car_list);

        list.findViewById(R.id.add_car).performClick();
        saveCar(list, "Mazda", "3", 5, "4");
        List<?> stored = (List<?>) read("users/" + uid + "/cars");
        assertEquals(2, stored.size());
        assertEquals("Mazda", ((Map<?, ?>) stored.get(1)).get("make"));
        // Spinner position 5 is stored as "#1976D2", and the seat count is stored as the Long
        // "room".
        assertEquals("#1976D2", ((Map<?, ?>) stored.get(1)).get("color"));
        assertEquals(4L, ((Map<?, ?>) stored.get(1)).get("room"));
        assertEquals(2, cars.getAdapter().getCount());

        // Clicking the first row opens the same add screen, prefilled for editing that car.
        cars.performItemClick(cars.getAdapter().getView(0, null, cars), 0, 0);
        saveCar(list, null, "Sentra", 4, "3");
        Map<?, ?> edited = (Map<?, ?>) ((List<?>) read("users/" + uid + "/cars")).get(0);
        assertEquals("Nissan", edited.get("make"));
        assertEquals("Sentra", edited.get("model"));
        assertEquals(3L, edited.get("room"));

        // Changes the balance after the list has loaded the member. The check at the end shows
        // that deleting a car leaves this newer balance as it is.
        FirebaseService.getUser(uid).child("balance").setValue(9100);
        AppFlows.idle();
        shadowOf(list).clickMenuItem(R.id.edit_car_button);
        cars.getAdapter().getView(1, null, cars).findViewById(R.id.del_button).performClick();
        // In this dialog the negative button is the one that confirms the deletion, as the count
        // dropping to 1 shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlows.idle();
        stored = (List<?>) read("users/" + uid + "/cars");
        assertEquals(1, stored.size());
        assertEquals("Sentra", ((Map<?, ?>) stored.get(0)).get("model"));
        assertEquals(9100L, read("users/" + uid + "/balance"));
    }

    @Test
    public void theTransactionHistoryListsNewestFirst() {
        // Both records are pushed in date order, oldest first, so the newest showing at position 0
        // proves the list reverses them.
        Point a = new Point(25.6667, -100.3099);
        Point b = new Point(25.6515, -100.2895);
        FirebaseService.getRootRef().child("transactions").child(uid).push().setValue(new TransactionRecord(
                "2024-03-04T08:15:00", "Macroplaza", "Tec", a, b, 3.2, "r1", "u2", "Beto", 3500, "c", 8500, ""));
        FirebaseService.getRootRef().child("transactions").child(uid).push().setValue(new TransactionRecord(
                "2024-03-05T18:30:00", "Tec", "Macroplaza", b, a, 3.2, "r2", "u3", "Carla", 2450, "p", 5000, ""));
        AppFlows.idle();

        TransactionHistoryActivity history = tapAndOpen(openProfileTab(), R.id.transactions_list_tab, TransactionHistoryActivity.class);
        AppFlows.idle();
        ListView list = (ListView) history.findViewById(R.id.transaction_list);
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("05/03/2024 18:30", ((TextView) newest.findViewById(R.id.transaction_date)).getText().toString());
        assertEquals("Tec → Macroplaza", ((TextView) newest.findViewById(R.id.transaction_route)).getText().toString());
        assertEquals("Con Carla", ((TextView) newest.findViewById(R.id.transaction_other)).getText().toString());
        // The record of type "p" with 2450 shows as an earning, "+$24.50". The record of type "c"
        // with 3500 shows as a payment, "-$35.00".
        assertEquals("+$24.50", ((TextView) newest.findViewById(R.id.transaction_amount)).getText().toString());
        assertEquals("Ganancia de ride", ((TextView) newest.findViewById(R.id.transaction_type)).getText().toString());
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("-$35.00", ((TextView) older.findViewById(R.id.transaction_amount)).getText().toString());
        assertEquals("Pago de ride", ((TextView) older.findViewById(R.id.transaction_type)).getText().toString());
    }

    @Test
    public void buyingCreditsIsAnsweredUnpaidAndTheBalanceStays() {
        // The credits screen shows the stored balance and hosts the EarningsFragment in its
        // earnings container.
        CreditsActivity credits = tapAndOpen(openProfileTab(), R.id.money_tab, CreditsActivity.class);
        AppFlows.idle();
        assertEquals("$50.00", text(credits, R.id.credits_balance));
        assertTrue(credits.getSupportFragmentManager().findFragmentById(R.id.credits_earnings_container) instanceof EarningsFragment);

        credits.findViewById(R.id.credits_buy_button).performClick();
        AppFlows.idle();
        // The buy button sends exactly one request to the billing stub. The stub answers it
        // unpaid, so the screen shows the not-paid toast and the stored and shown balance both
        // stay at 5000.
        assertEquals(1, BillingClient.getRequests().size());
        assertEquals(credits.getString(R.string.credits_not_paid), ShadowToast.getTextOfLatestToast());
        assertEquals(5000L, read("users/" + uid + "/balance"));
        assertEquals("$50.00", text(credits, R.id.credits_balance));
    }

    @Test
    public void aCashOutIsSentAndTheUnpaidRefusalShown() throws Exception {
        // 12345 cents shows as "$123.45" in the fragment.
        FirebaseService.getRootRef().child("earnings").child(uid).setValue(12345);
        AppFlows.idle();
        CreditsActivity credits = tapAndOpen(openProfileTab(), R.id.money_tab, CreditsActivity.class);
        AppFlows.idle();
        Fragment earnings = credits.getSupportFragmentManager().findFragmentById(R.id.credits_earnings_container);
        assertEquals("$123.45", ((TextView) earnings.getView().findViewById(R.id.tv_earnings_amount)).getText().toString());

        ((EditText) earnings.getView().findViewById(R.id.edit_amount)).setText("60");
        earnings.getView().findViewById(R.id.request_button).performClick();
        // A progress dialog shows while the request is out. waitFor keeps going until some other
        // dialog has replaced it as the latest one.
        final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != progress;
            }
        });
        assertFalse(progress.isShowing());
        // The server received one request with the typed amount as text and the member's id. It
        // refused the request, so the screen shows an error dialog and the stored earnings stay at
        // 12345.
        assertEquals(1, server.cashoutRequests().size());
        assertEquals("60", server.cashoutRequests().get(0).get("amount").getAsString());
        assertEquals(uid, server.cashoutRequests().get(0).get("userId").getAsString());
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(credits.getString(R.string.error_word), shadowOf(refusal).getTitle().toString());
        assertTrue(shadowOf(refusal).getMessage().toString().startsWith(
                credits.getString(R.string.the_request_was_not_acepted_verify_your_information)));
        assertEquals(12345L, read("earnings/" + uid));
    }

    @Test
    public void settingsOpensWithItsTitleAndNoSettingNothingReads() {
        NewMainActivity main = openProfileTab();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertNotNull(settings.getActionBar());
        assertEquals(settings.getString(R.string.profile_settings_title), settings.getActionBar().getTitle().toString());
        assertEquals(0, settings.getPreferenceScreen().getPreferenceCount());
    }
}
