/*
 * Checks the rules behind the chat's actions, each test starting from the same Ana-and-Beto
 * request as ChatJobsTest. It covers a rejected chat that stays locked, a full ride, short credit
 * on either side, distance and ignored location when the ride starts, a role change that keeps the
 * price and charges once, and a fee-charging company keeping 30 percent. The last test builds
 * ReceiptActivity straight from hand-made extras to check the amounts it prints.
 */
package com.syledor.syledor.app.chat;

import static com.syledor.syledor.app.chat.ChatJobsTest.only;
import static com.syledor.syledor.app.chat.ChatJobsTest.receipts;
import static com.syledor.syledor.app.chat.ChatJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.syledor.syledor.app.NewChatActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.app.ReceiptActivity;
import com.syledor.syledor.data.CompanyRadius;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The rules the chat's jobs rest on: status changes, seats, balance checks, the charge, the fee and the receipt. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest extends ChatTestBase {

    @Test
    public void aRejectedChatStaysLockedUntilTheOwnerAccepts() {
        anaRequestsBetoRide(3, "passenger");
        NewChatActivity anaChat = openChat(ana);
        NewChatActivity betoChat = openChat(beto);
        betoChat.findViewById(R.id.rejectchat_button).performClick();
        idle();
        assertEquals("providerrejectedchat", read(requestPath() + "/status"));
        // Ana sees Beto's name followed by the denial text, and her send bar becomes INVISIBLE.
        assertEquals("Beto " + anaChat.getString(R.string.chat_deny), text(anaChat.findViewById(android.R.id.content), R.id.acceptchat_tv));
        assertEquals(View.INVISIBLE, anaChat.findViewById(R.id.sendmessage_layout).getVisibility());
        // Beto keeps the accept button, so he can still accept after rejecting.
        assertEquals(View.VISIBLE, betoChat.findViewById(R.id.acceptchat_button).getVisibility());

        betoChat.findViewById(R.id.acceptchat_button).performClick();
        idle();
        // Accepting later shows Ana's send bar again on the already open screen.
        assertEquals(View.VISIBLE, anaChat.findViewById(R.id.sendmessage_layout).getVisibility());
    }

    @Test
    public void aFullRideCannotBeConfirmed() {
        anaRequestsBetoRide(3, "passenger");
        status("consumerwouldride");
        // consumerwouldride means Ana has already asked; zero seats forces Beto's confirm to be
        // refused.
        put("routes/rides/" + date + ";rideBeto/availableSpaces", 0);
        NewChatActivity betoChat = openChat(beto);
        act(betoChat, 1);
        assertEquals(betoChat.getString(R.string.you_dont_have_avaliable_seats),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("consumerwouldride", read(requestPath() + "/status"));
        assertEquals(0L, read("routes/rides/" + date + ";rideBeto/availableSpaces"));
        // Status, seats and Beto's drive role all stay as they were.
        assertEquals("drive", read("userchats/beto/" + date + ";rideAna/role"));
    }

    @Test
    public void theDriverCannotAskAPassengerWithoutCredit() {
        put("users/ana/balance", 100);
        anaRequestsBetoRide(3, "passenger");
        status("provideracceptedchat");
        NewChatActivity betoChat = openChat(beto);
        // Beto's reserve button checks Ana's balance too and shows the same refusal.
        betoChat.findViewById(R.id.reserve_button).performClick();
        idle();
        assertEquals(betoChat.getString(R.string.insufficient_balance), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("provideracceptedchat", read(requestPath() + "/status"));
    }

    @Test
    public void theRideDoesNotStartFartherThan150Metres() {
        anaRequestsBetoRide(3, "passenger");
        confirmed();
        NewChatActivity anaChat = openChat(ana);
        NewChatActivity betoChat = openChat(beto);
        anaChat.findViewById(R.id.reserve_button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // With Beto located at CUMBRES, the status becomes drivernotnear, and no charge or
        // transaction is written.
        locate(betoChat, CUMBRES);
        assertEquals("drivernotnear", read(requestPath() + "/status"));
        assertEquals(5000L, read("users/ana/balance"));
        assertNull(read("transactions"));
    }

    /** Ana ignores her location and has no fix: she asks, Beto turns it down; Beto asks and Ana starts the ride. */
    @Test
    public void aSideThatIgnoresItsLocationStartsTheRideWithoutAFix() {
        anaRequestsBetoRide(3, "passenger");
        confirmed();
        // The consumer side of this request, Ana's, is flagged to ignore location.
        put("routes/ignoreLocation/" + request.getId() + "/consumer", true);
        // Permissions are denied only while Ana's screen is built, then granted again so Beto's
        // screen has them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NewChatActivity anaChat = openChat(ana);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        NewChatActivity betoChat = openChat(beto);
        act(anaChat, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button on the latest dialog leaves passengerrejectedongoing.
        assertEquals("passengerrejectedongoing", read(requestPath() + "/status"));
        act(betoChat, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The start succeeds even though Ana's screen never had a location fix.
        assertEquals("ongoing", read(requestPath() + "/status"));
    }

    @Test
    public void theRideDoesNotStartWhenThePassengerLacksCredit() {
        put("users/ana/balance", 100);
        anaRequestsBetoRide(3, "passenger");
        confirmed();
        NewChatActivity anaChat = openChat(ana);
        openChat(beto);
        act(anaChat, 1);
        // Ana's start is refused at once with driverrejectedongoing, and her balance, Beto's
        // earnings and the transactions stay untouched.
        assertEquals("driverrejectedongoing", read(requestPath() + "/status"));
        assertEquals(100L, read("users/ana/balance"));
        assertNull(read("earnings/beto"));
        assertNull(read("transactions"));
    }

    @Test
    public void aRoleChangeKeepsThePriceAndThePassengerPaysOnce() {
        // driverorpassenger leaves Ana's role open. After both first actions she is the passenger,
        // at the same price.
        anaRequestsBetoRide(3, "driverorpassenger");
        status("provideracceptedchat");
        NewChatActivity anaChat = openChat(ana);
        NewChatActivity betoChat = openChat(beto);
        int cost = request.getCostForPassenger();
        // price_short takes cost in currency units: a cost of 1500 formats as 15.0.
        String price = String.format(anaChat.getString(R.string.price_short), cost / 100.0);
        act(anaChat, 1);
        act(betoChat, 1);
        assertEquals("passenger", read("userchats/ana/" + date + ";rideBeto/role"));
        assertEquals(price, text(anaChat.findViewById(android.R.id.content), R.id.price));

        act(betoChat, 2);
        assertEquals("passengerconfirmongoing", read(requestPath() + "/status"));
        int asked = 0;
        AlertDialog start = null;
        // Scans every shown dialog for the cost prompt carrying this price. Exactly one means Ana
        // was asked only once.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView title = (TextView) d.findViewById(R.id.alertTitle);
            if (title != null && title.getText().toString().contains(anaChat.getString(R.string.if_you_confirm_it_will_cost_you) + " " + price)) {
                asked++;
                start = (AlertDialog) d;
            }
        }
        assertEquals(1, asked);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // One charge, one transaction and two receipts: Ana pays once.
        assertEquals((long) (5000 - cost), read("users/ana/balance"));
        assertEquals(1, ((java.util.Map<?, ?>) read("transactions/ana")).size());
        assertEquals(2, receipts().size());
    }

    @Test
    public void aCompanyThatChargesTheFeeKeepsThirtyPercentAndTheReceiptSaysSo() {
        anaRequestsBetoRide(3, "passenger");
        // The company record attached to the request makes the fee apply to this ride.
        put(requestPath() + "/companyRadius", new CompanyRadius("tec", 25.65, -100.29, 1.0, 1.0, 1.0, 1.0, 5000.0, true, "", ""));
        confirmed();
        NewChatActivity anaChat = openChat(ana);
        openChat(beto);
        int cost = request.getCostForPassenger();
        act(anaChat, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The cast truncates: a cost of 1555 gives 0.7 × 1555 = 1088.5, recorded as 1088.
        int earning = (int) (0.7 * cost);
        assertEquals((long) earning, read("earnings/beto"));
        assertEquals((long) earning, only("transactions/beto").get("amount"));

        Intent driverReceipt = null;
        for (Intent i : receipts()) if (i.getBooleanExtra("isDriver", false)) driverReceipt = i;
        ReceiptActivity receipt = Robolectric.buildActivity(ReceiptActivity.class, driverReceipt).setup().get();
        View screen = receipt.findViewById(android.R.id.content);
        assertEquals(String.format("+$%.2f", earning / 100.0), text(screen, R.id.tv_ride_cost_number));
        assertEquals(String.format("$%.2f", earning / 100.0), text(screen, R.id.tv_new_balance_number));
        // The previous balance is the new balance minus the earning, here $0.00.
        assertEquals("$0.00", text(screen, R.id.tv_balance_number));
    }

    @Test
    public void theReceiptShowsWhatWasReallyPaid() {
        // A balance of 3750 cents after paying 12.50 shows $50.00 before. The fee line stays
        // hidden for a passenger, even with mustChargeFees true.
        View passenger = receipt(false, true, 12.5, 3750);
        assertEquals("$50.00", text(passenger, R.id.tv_balance_number));
        assertEquals("-$12.50", text(passenger, R.id.tv_ride_cost_number));
        assertEquals("$37.50", text(passenger, R.id.tv_new_balance_number));
        assertEquals(View.GONE, passenger.findViewById(R.id.tv_fee_number).getVisibility());

        // A driver without fee goes to 2250 cents after earning 12.50, so $10.00 is shown as the
        // balance before.
        View driverWithoutFee = receipt(true, false, 12.5, 2250);
        assertEquals("+$12.50", text(driverWithoutFee, R.id.tv_ride_cost_number));
        assertEquals("$10.00", text(driverWithoutFee, R.id.tv_balance_number));
        assertEquals("$22.50", text(driverWithoutFee, R.id.tv_new_balance_number));
    }

    private static View receipt(boolean driver, boolean fees, double cost, int balance) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class);
        i.putExtra("isDriver", driver);
        i.putExtra("mustChargeFees", fees);
        i.putExtra("isSummary", false);
        // rideCost is a double in currency units, while userBalance is an int in cents.
        i.putExtra("rideCost", cost);
        i.putExtra("userBalance", balance);
        return Robolectric.buildActivity(ReceiptActivity.class, i).setup().get().findViewById(android.R.id.content);
    }
}
