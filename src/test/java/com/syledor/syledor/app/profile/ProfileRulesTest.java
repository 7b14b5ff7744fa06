/*
 * Drives the profile screens in Robolectric against a LocalServer started fresh for each test,
 * then reads the stored tree back to check what reached the database. The credits screen must
 * refuse four kinds of bad cash-out amount. It must send a request only once the balance has
 * arrived, even with the user record deleted. The car list must store a complete first car. An
 * incomplete form, a cancelled result and a confirmed delete on the only car must each leave the
 * stored cars unchanged. AppFlows.idle follows each action before anything is asserted, so posted
 * work has run by then.
 */
package com.syledor.syledor.app.profile;

import static com.syledor.syledor.app.profile.ProfileJobsTest.read;
import static com.syledor.syledor.app.profile.ProfileJobsTest.saveCar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syledor.stubs.server.LocalServer;
import com.syledor.syledor.AppFlows;
import com.syledor.syledor.app.AddCarActivity;
import com.syledor.syledor.app.CarListActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.app.credits.CreditsActivity;
import com.syledor.syledor.data.User;
import com.syledor.syledor.services.FirebaseService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The rules under issue 9's jobs: the cash-out limits and the car list's results. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {
    LocalServer server;
    String uid;

    @Before
    public void setUp() throws Exception {
        // AppFlows is reset before the server starts and a member signs up; the returned uid keys
        // every database path the tests read.
        AppFlows.reset();
        server = LocalServer.start();
        uid = AppFlows.signUp("ana@tec.mx", "secreto1");
    }

    @After
    public void tearDown() {
        // Stops the server that setUp started for this test.
        server.stop();
    }

    @Test
    public void anEmptyTooLargeOrUnder50AmountIsRefusedAndNothingSent() {
        // A balance of 10000 is stored before the screen opens, so every amount below is checked
        // against an existing balance.
        FirebaseService.getRootRef().child("earnings").child(uid).setValue(10000);
        AppFlows.idle();
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreditsActivity.class).putExtra("userID", uid)).setup().get();
        AppFlows.idle();
        View earnings = credits.getSupportFragmentManager().findFragmentById(R.id.credits_earnings_container).getView();
        // Inputs pair with refusals by index. A blank and a lone dot both get the amount-needed
        // message, 100.01 gets the too-large message, and 49.99 gets the minimum message with "
        // $50.00 MXN" appended.
        String[] amounts = {" ", ".", "100.01", "49.99"};
        String[] refusals = {credits.getString(R.string.determines_the_amount_to_Be_withdrawn),
                credits.getString(R.string.determines_the_amount_to_Be_withdrawn),
                credits.getString(R.string.the_amount_is_to_big),
                credits.getString(R.string.the_minimum_amount_is) + " $50.00 MXN"};
        for (int i = 0; i < amounts.length; i++) {
            ((EditText) earnings.findViewById(R.id.edit_amount)).setText(amounts[i]);
            earnings.findViewById(R.id.request_button).performClick();
            AppFlows.idle();
            assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
        }
        // After all four refusals no dialog has been shown and the server holds no cash-out
        // request.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(server.cashoutRequests().isEmpty());
    }

    @Test
    public void aCashOutWaitsForTheBalanceNeedsNoUserRecordAndALeftScreenShowsNoAnswer() {
        // The user record is removed while the balance stays, so the request below must not depend
        // on that record.
        FirebaseService.getUser(uid).removeValue();
        FirebaseService.getRootRef().child("earnings").child(uid).setValue(10000);
        // AsyncTask work now runs inline on the calling thread instead of on a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The lifecycle is stepped by hand with no idle, unlike setup(). Posted work is still
        // pending, so the first click below comes before the balance is delivered.
        ActivityController<CreditsActivity> app = Robolectric.buildActivity(CreditsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreditsActivity.class).putExtra("userID", uid)).create().start().resume();
        View earnings = app.get().getSupportFragmentManager().findFragmentById(R.id.credits_earnings_container).getView();
        ((EditText) earnings.findViewById(R.id.edit_amount)).setText("60");
        earnings.findViewById(R.id.request_button).performClick();
        // That early click opens no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
        AppFlows.idle();
        // After idling, the second click sends the request, and the first request recorded by the
        // server must carry this uid as userId.
        earnings.findViewById(R.id.request_button).performClick();
        assertEquals(uid, server.cashoutRequests().get(0).get("userId").getAsString());
        // The screen is paused, stopped and destroyed before the queue drains, so any answer
        // arrives with no screen left. The test only needs this to finish without an exception.
        app.pause().stop().destroy();
        AppFlows.idle();
    }

    @Test
    public void aFirstCarIsKeptWhileAnIncompleteOneIsRefusedAndCancelsChangeNothing() {
        // A freshly signed-up member's record has no car list at all, not an empty one.
        User user = readUser();
        assertNull(user.getCars());
        CarListActivity list = Robolectric.buildActivity(CarListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CarListActivity.class).putExtra("user", user)).setup().get();

        // add_car starts AddCarActivity for a result, and the captured intent is used to build
        // that form.
        list.findViewById(R.id.add_car).performClick();
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        AddCarActivity add = Robolectric.buildActivity(AddCarActivity.class, request).setup().get();
        ((EditText) add.findViewById(R.id.add_car_make)).setText("Kia");
        add.findViewById(R.id.add_car_save).performClick();
        assertEquals(add.getString(R.string.car_fill_all), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // Handing a cancelled result back to the list writes nothing, and users/uid/cars stays
        // absent.
        shadowOf(list).receiveResult(request, Activity.RESULT_CANCELED, null);
        AppFlows.idle();
        assertNull(read("users/" + uid + "/cars"));

        list.findViewById(R.id.add_car).performClick();
        // ProfileJobsTest.saveCar fills and saves a whole car. No color is passed in, yet the
        // single stored car has "#000000".
        saveCar(list, "Kia", "Rio", 1, "3");
        List<?> cars = (List<?>) read("users/" + uid + "/cars");
        assertEquals(1, cars.size());
        assertEquals("#000000", ((Map<?, ?>) cars.get(0)).get("color"));

        ListView rows = (ListView) list.findViewById(R.id.car_list);
        // The menu item switches the list into edit mode. The first row is built fresh to reach
        // its delete button, and the confirmation's positive button is pressed; one car must still
        // be stored afterwards.
        shadowOf(list).clickMenuItem(R.id.edit_car_button);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.del_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlows.idle();
        assertEquals(1, ((List<?>) read("users/" + uid + "/cars")).size());
    }

    /**
     * Reads the user record once through a single-value listener, idling so the callback runs
     * before returning. The result sits in a one-element array because the anonymous listener
     * cannot assign a local variable. It returns null if no data arrives, since onCancelled does
     * nothing.
     */
    private User readUser() {
        final User[] user = new User[1];
        FirebaseService.getUser(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                user[0] = snapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        AppFlows.idle();
        return user[0];
    }
}
