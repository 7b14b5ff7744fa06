/*
 * Exercises the chat features through the real screens under Robolectric. Each test first calls
 * anaRequestsBetoRide, then opens chat screens as Ana or Beto, presses their buttons and checks
 * what lands in the database, the local server's pushes, reminders and ratings, the started
 * intents and the dialogs. The steps at the bottom are shared helpers; ChatRulesTest imports only,
 * receipts and text from them.
 */
package com.syledor.syledor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.syledor.syledor.app.NewChatActivity;
import com.syledor.syledor.app.NewChatListActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.app.ReceiptActivity;
import com.syledor.syledor.app.ReportActivity;
import com.syledor.syledor.app.credits.CreditsActivity;
import com.syledor.syledor.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The chat's jobs, each from the chat list as the two members use them. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends ChatTestBase {

    @Test
    public void chatListPutsTheLatestActivityFirstAndOpensTheChat() {
        anaRequestsBetoRide(3, "passenger");
        // Carla asks too; then Ana writes a message (rows written as NewChatActivity's send does).
        User carla = member("carla", "Carla", "F", 5000);
        request(carla, ride("rideCarla", carla, "passenger", 1), beto, betoRide, 1, now());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewChatListActivity.class);
        intent.putExtra("user", beto);
        intent.putExtra("domain", DOMAIN);
        ActivityController<NewChatListActivity> screen = Robolectric.buildActivity(NewChatListActivity.class, intent).setup();
        NewChatListActivity list = screen.get();
        idle();
        // These writes come after the list screen is set up, so the list has to pick them up while
        // it is open, not on its first load.
        put(requestPath() + "/lastActivityMessageForRideUser", "¿Sales a las 8?");
        put(requestPath() + "/lastActivityDate", later());
        // Beto's row for Ana's chat is keyed by the date and Ana's ride id. Its lastActivity, a
        // minute ahead of now, is expected to put Ana's row above Carla's.
        put("userchats/beto/" + date + ";rideAna/lastActivity", later());

        ListView rows = (ListView) list.findViewById(R.id.chat_list);
        // Two rows: Carla's request was written before the screen opened, and Ana's came from
        // anaRequestsBetoRide.
        assertEquals(2, rows.getAdapter().getCount());
        View top = rows.getAdapter().getView(0, null, rows);
        assertEquals("Ana", text(top, R.id.chat_name));
        assertEquals("¿Sales a las 8?", text(top, R.id.chat_preview));
        // A bold name marks a row Beto has not seen yet.
        assertEquals(Typeface.BOLD, ((TextView) top.findViewById(R.id.chat_name)).getTypeface().getStyle());
        assertEquals("Carla", text(rows.getAdapter().getView(1, null, rows), R.id.chat_name));

        // A null view with position 0 clicks the first row, Ana's.
        rows.performItemClick(null, 0, 0);
        idle();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(NewChatActivity.class.getName(), open.getComponent().getClassName());
        // Beto owns the ride, so his side opens with the provider role and Ana as the other
        // member.
        assertEquals("provider", open.getStringExtra("chatRole"));
        assertEquals("ana", open.getStringExtra("otherUserId"));
        assertEquals(request.getId(), open.getStringExtra("chatID"));
        assertEquals("rideBeto", open.getStringExtra("rideID"));
        assertEquals(DOMAIN, open.getStringExtra("domain"));
        // The suggestion extra wraps Ana's own ride in a FeedEntry.
        assertEquals("rideAna", ((com.syledor.syledor.app.feed.FeedEntry) open.getSerializableExtra("rideSuggestion")).getRide().getId());

        // Beto reads Carla's chat: it comes first, and Ana's bold row drawn again for it is plain.
        put("userchats/beto/" + date + ";rideCarla/seen", true);
        // Passing the old row as the convertView means the bold typeface set for Ana must be
        // cleared when the row is redrawn for Carla.
        top = rows.getAdapter().getView(0, top, rows);
        assertEquals("Carla", text(top, R.id.chat_name));
        Typeface plain = ((TextView) top.findViewById(R.id.chat_name)).getTypeface();
        // A null typeface also counts as plain.
        assertTrue(plain == null || plain.getStyle() == Typeface.NORMAL);

        // A closed list takes no more chats.
        screen.pause().stop().destroy();
        User dani = member("dani", "Dani", "F", 5000);
        request(dani, ride("rideDani", dani, "passenger", 1), beto, betoRide, 1, now());
        idle();
        // Dani's request arrives after the list is destroyed, and the count must stay at two.
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void messagesGoBothWaysAndMarkTheChat() {
        anaRequestsBetoRide(3, "passenger");
        // Writing the status directly starts the chat as already accepted, skipping the accept
        // step.
        status("provideracceptedchat");
        NewChatActivity anaChat = openChat(ana);
        send(anaChat, "¿Sales a las 8?");
        String betoRow = "userchats/beto/" + date + ";rideAna";
        // Ana's message leaves Beto's row for the chat unseen.
        assertEquals(false, read(betoRow + "/seen"));
        // The first push the server received goes to Beto's token, with Ana's name in front of the
        // text.
        JsonObject push = server.pushes().get(0);
        assertEquals("token-beto", push.get("to_user_token").getAsString());
        assertEquals("Ana: ¿Sales a las 8?", push.get("message").getAsString());

        NewChatActivity betoChat = openChat(beto);
        // Opening the chat as Beto marks his row seen.
        assertEquals(true, read(betoRow + "/seen"));
        send(betoChat, "Sí, paso por ti");
        // Each member sees their own message on the right and the other's on the left. lastSide
        // decides the side by whether the row has a right_arrow view.
        assertEquals(Collections.singletonMap("Sí, paso por ti", "right"), lastSide(betoChat));
        assertEquals(Collections.singletonMap("Sí, paso por ti", "left"), lastSide(anaChat));
        // Stored under the domain, Beto's ride and the request id: exactly the two messages, each
        // stamped with its author's name.
        Map<String, Object> stored = (Map<String, Object>) read("routes/chats/" + DOMAIN + "/rideBeto/" + request.getId());
        assertEquals(2, stored.size());
        for (Object message : stored.values()) {
            Map<String, Object> m = (Map<String, Object>) message;
            assertEquals(m.get("message").equals("¿Sales a las 8?") ? "Ana" : "Beto", m.get("authorDisplayName"));
        }
        // Beto's reply goes to lastActivityMessageForUser; the list test wrote Ana's text to
        // lastActivityMessageForRideUser.
        assertEquals("Sí, paso por ti", read(requestPath() + "/lastActivityMessageForUser"));
    }

    @Test
    public void ownerAcceptsTheChat() {
        anaRequestsBetoRide(3, "passenger");
        NewChatActivity anaChat = openChat(ana);
        NewChatActivity betoChat = openChat(beto);
        // Until the owner accepts, Ana sees a lock and no accept button, while Beto is asked
        // whether to accept.
        assertEquals(View.VISIBLE, anaChat.findViewById(R.id.acceptchat_lockview).getVisibility());
        assertEquals(View.GONE, anaChat.findViewById(R.id.acceptchat_button).getVisibility());
        assertEquals(betoChat.getString(R.string.you_want_to_accept_the_chat_from) + " Ana?", text(betoChat.getWindow().getDecorView(), R.id.acceptchat_tv));

        betoChat.findViewById(R.id.acceptchat_button).performClick();
        idle();
        assertEquals("provideracceptedchat", read(requestPath() + "/status"));
        // Ana's screen was already open and unlocks without being reopened.
        assertEquals(View.GONE, anaChat.findViewById(R.id.acceptchat_lockview).getVisibility());
        assertEquals(View.VISIBLE, anaChat.findViewById(R.id.sendmessage_layout).getVisibility());
        assertEquals("Beto " + betoChat.getString(R.string.he_accept_the_chat), server.pushes().get(0).get("message").getAsString());
    }

    @Test
    public void negotiationConfirmsAndCancelsTheRide() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+10:00")); // the base restores the zone after each test
        anaRequestsBetoRide(3, "passenger");
        status("provideracceptedchat");
        NewChatActivity anaChat = openChat(ana);
        NewChatActivity betoChat = openChat(beto);
        String rideNode = "routes/rides/" + date + ";rideBeto";

        // Ana's first action moves the status to consumerwouldride; Beto's first action then
        // confirms it.
        act(anaChat, 1);
        assertEquals("consumerwouldride", read(requestPath() + "/status"));
        act(betoChat, 1);
        assertEquals("confirmed", read(requestPath() + "/status"));
        // Confirming takes one seat, 3 to 2, and the cancel below brings it back to 3. Ana is
        // recorded under passengers with the request id as the value.
        assertEquals(2L, read(rideNode + "/availableSpaces"));
        assertEquals(request.getId(), read(rideNode + "/passengers/ana"));
        assertEquals("passenger", read("userchats/ana/" + date + ";rideBeto/role"));
        // The reminder is keyed by request id and names the driver, the passenger and the alert
        // time.
        JsonObject reminder = server.reminders().get(request.getId());
        assertEquals("beto", reminder.get("driverId").getAsString());
        assertEquals("ana", reminder.get("passengerId").getAsString());
        assertEquals(expectedAlert(), reminder.get("alertBy").getAsString());

        // Pushes are counted first so that only the ones the cancel sends are checked.
        int sent = server.pushes().size();
        act(betoChat, 3);
        assertEquals("cancelledbyprovider", read(requestPath() + "/status"));
        assertEquals(3L, read(rideNode + "/availableSpaces"));
        // Ana was the only passenger, so the whole passengers node is removed, and the reminder
        // goes with it.
        assertNull(read(rideNode + "/passengers"));
        assertFalse(server.reminders().containsKey(request.getId()));
        List<JsonObject> cancelPushes = server.pushes().subList(sent, server.pushes().size());
        assertEquals(1, cancelPushes.size());
        assertEquals("Beto " + betoChat.getString(R.string.he_cancel_the_ride), cancelPushes.get(0).get("message").getAsString());
    }

    @Test
    public void tooLittleBalanceOffersToAddCredit() {
        // Written before the request, a balance of 100 is expected to fall short of the ride's
        // cost.
        put("users/ana/balance", 100);
        anaRequestsBetoRide(3, "passenger");
        status("provideracceptedchat");
        NewChatActivity anaChat = openChat(ana);
        anaChat.findViewById(R.id.reserve_button).performClick();
        idle();
        android.app.AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(anaChat.getString(R.string.insufficient_balance), shadowOf(refused).getTitle().toString());
        // The positive button opens CreditsActivity for Ana. The request's status stays unchanged.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent credits = started(CreditsActivity.class);
        assertEquals("ana", credits.getStringExtra("userID"));
        assertEquals("provideracceptedchat", read(requestPath() + "/status"));
    }

    @Test
    public void rideStartChargesThePassengerAndPaysTheDriver() {
        anaRequestsBetoRide(3, "passenger");
        confirmed();
        NewChatActivity anaChat = openChat(ana);
        openChat(beto);
        // Cost is in cents: the receipt expects cost / 100.0 as rideCost.
        int cost = request.getCostForPassenger();

        act(anaChat, 1);
        // The status waits at driverconfirmongoing until the latest dialog's positive button is
        // pressed.
        assertEquals("driverconfirmongoing", read(requestPath() + "/status"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("ongoing", read(requestPath() + "/status"));
        // No company fee applies here, so Ana pays the full cost and Beto earns all of it. For
        // example, a cost of 1500 leaves Ana 3500 and gives Beto 1500.
        assertEquals((long) (5000 - cost), read("users/ana/balance"));
        assertEquals((long) cost, read("earnings/beto"));
        // only asserts exactly one transaction per member: type c for Ana's charge, recording her
        // 5000 before it, and type p for Beto.
        Map<String, Object> paid = only("transactions/ana");
        assertEquals("c", paid.get("transactionType"));
        assertEquals((long) cost, paid.get("amount"));
        assertEquals(5000L, paid.get("balanceBeforeTransaction"));
        Map<String, Object> earned = only("transactions/beto");
        assertEquals("p", earned.get("transactionType"));
        assertEquals((long) cost, earned.get("amount"));
        List<Intent> receipts = receipts();
        assertEquals(2, receipts.size());
        for (Intent receipt : receipts) {
            boolean driver = receipt.getBooleanExtra("isDriver", false);
            assertEquals(cost / 100.0, receipt.getDoubleExtra("rideCost", 0), 1e-9);
            // The driver's receipt shows a balance equal to cost, so Beto's earnings start from
            // zero. The passenger's shows 5000 - cost.
            assertEquals(driver ? cost : 5000 - cost, receipt.getIntExtra("userBalance", -1));
            // No fee-charging company is attached, so no receipt asks for fees.
            assertFalse(receipt.getBooleanExtra("mustChargeFees", true));
        }
    }

    /** Each member opens and closes the chat twice on the way; only the open screens act. */
    @Test
    public void closedChatScreensStopActing() {
        put("users/ana/balance", 100);
        anaRequestsBetoRide(3, "passenger");
        confirmed();
        close(openChat(beto)); // this screen read Ana's 100 credits
        NewChatActivity anaChat = openChat(ana);
        // The ride time ends with the word for "and" followed by 9:00 AM, the end of the shown
        // span in 12-hour format.
        assertTrue(text(anaChat.getWindow().getDecorView(), R.id.ride_time).endsWith(" " + anaChat.getString(R.string.and_word) + " 9:00 AM"));
        ((EditText) anaChat.findViewById(R.id.message_input)).setText("");
        // An empty input disables the send button.
        assertFalse(anaChat.findViewById(R.id.send_button).isEnabled());
        // Beto's screen here is closed, so his row must still be marked unseen by Ana's message.
        send(anaChat, "Ya compré créditos");
        assertEquals(false, read("userchats/beto/" + date + ";rideAna/seen"));
        // The balance is raised while every screen is closed. The screens opened next must see
        // 5000, not the 100 read earlier.
        put("users/ana/balance", 5000);
        close(anaChat);
        close(openChat(beto));
        close(openChat(ana));

        anaChat = openChat(ana);
        openChat(beto);
        act(anaChat, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The start goes through with exactly two receipts, so the closed screens neither refuse
        // it nor add receipts.
        assertEquals("ongoing", read(requestPath() + "/status"));
        assertEquals(2, receipts().size());
        // No push may carry the ride-rejected text, which would mean some screen turned the start
        // down.
        for (JsonObject push : server.pushes()) {
            assertFalse(push.get("message").getAsString().contains(anaChat.getString(R.string.he_rejected_the_ride)));
        }
    }

    @Test
    public void ratingGoesToTheServerAndTheComments() {
        // With -3 rather than 3, Ana's action 2 opens a dialog holding a rating bar.
        anaRequestsBetoRide(-3, "passenger");
        confirmed();
        NewChatActivity anaChat = openChat(ana);
        act(anaChat, 2);
        Dialog rank = ShadowDialog.getLatestDialog();
        ((RatingBar) rank.findViewById(R.id.ratingBar)).setRating(4f);
        ((EditText) rank.findViewById(R.id.commentEditText)).setText("Puntual");

        // The same chat opened again (from a push, say) can't rate Beto while the first dialog is open.
        act(openChat(ana), 2);
        // rankDialogs counts the shown dialogs that have a rating bar. One means the second screen
        // opened none.
        assertEquals(1, rankDialogs());

        rank.findViewById(R.id.rank_dialog_button).performClick();
        idle();
        // The server records 4.0 for Beto, and the comment stores the rating as the whole number
        // 4.
        assertEquals(Collections.singletonList(4.0), server.ratings("beto"));
        Map<String, Object> comment = only("comments/beto");
        assertEquals("Puntual", comment.get("comment"));
        assertEquals(4L, comment.get("rating"));
    }

    @Test
    public void reportIsStoredOnlyWithSubjectAndComment() {
        anaRequestsBetoRide(-3, "passenger");
        confirmed();
        // Here action 1 starts ReportActivity, and its intent is reused to build the screen.
        act(openChat(ana), 1);
        Intent intent = started(ReportActivity.class);
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        idle();
        assertEquals(report.getString(R.string.reporting) + " Beto", text(report.getWindow().getDecorView(), R.id.tv_report_title));

        ((EditText) report.findViewById(R.id.editText_comment)).setText("No llegó");
        // sendButton takes the last child of the comment field's parent.
        Button send = sendButton(report);
        send.performClick();
        // With no subject picked, sending only shows a toast, and the reports node stays empty.
        assertEquals(report.getString(R.string.please_fill_all_the_data), ShadowToast.getTextOfLatestToast());
        assertNull(read("reports"));

        ((Spinner) report.findViewById(R.id.spinner_subject)).setSelection(1);
        idle();
        send.performClick();
        idle();
        Map<String, Object> stored = only("reports");
        assertEquals("ana", stored.get("userId"));
        assertEquals("beto", stored.get("otherUserId"));
        assertEquals("rideBeto", stored.get("rideId"));
        assertEquals(report.getString(R.string.report_user), stored.get("subject"));
        assertEquals("No llegó", stored.get("message"));

        // Sent before Beto's record is read, the report still names him.
        ReportActivity early = Robolectric.buildActivity(ReportActivity.class, intent).create().start().resume().get();
        ((EditText) early.findViewById(R.id.editText_comment)).setText("Otra vez");
        ((Spinner) early.findViewById(R.id.spinner_subject)).setSelection(1);
        sendButton(early).performClick();
        // Both stored reports, including the one sent before Beto's record was read, must name
        // beto.
        for (Object r : ((Map<String, Object>) read("reports")).values()) assertEquals("beto", ((Map<?, ?>) r).get("otherUserId"));
    }

    // ---- steps ----

    static void send(NewChatActivity chat, String message) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(message);
        // Drained so that the database writes and pushes from the send are done before the caller
        // checks them.
        chat.findViewById(R.id.send_button).performClick();
        idle();
    }

    /** The last message of a chat and the side it is drawn on. */
    static Map<String, String> lastSide(NewChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.message_list);
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(adapter.getCount() - 1, null, list);
        // A row with a right_arrow view counts as right, and any other row as left.
        return Collections.singletonMap(text(row, R.id.message_text), row.findViewById(R.id.right_arrow) != null ? "right" : "left");
    }

    /** A minute after now, in the app's activity format. */
    static String later() {
        // The US locale with h:mm a Z in UTC gives text such as "4:05 PM +0000" after the date.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("MM/dd/yy h:mm a Z", new java.util.Locale("en", "US"));
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // 60000 ms puts the time one minute after the current moment.
        return format.format(new java.util.Date(System.currentTimeMillis() + 60000));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Map<String, Object> only(String path) {
        // Reads the node as a map of children keyed by their ids.
        Map<String, Object> children = (Map<String, Object>) read(path);
        assertEquals(1, children.size());
        // The key is ignored, and the single child's fields are returned.
        return (Map<String, Object>) children.values().iterator().next();
    }

    static List<Intent> receipts() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : started()) {
            // Keeps only the started intents aimed at ReceiptActivity, compared by class name.
            if (i.getComponent().getClassName().equals(ReceiptActivity.class.getName())) out.add(i);
        }
        return out;
    }

    static int rankDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // A dialog counts as a rating dialog when it holds a ratingBar view.
            if (d.findViewById(R.id.ratingBar) != null) n++;
        }
        return n;
    }

    static Button sendButton(ReportActivity report) {
        ViewGroup root = (ViewGroup) report.findViewById(R.id.editText_comment).getParent();
        // The send button is taken as the last child of that parent.
        return (Button) root.getChildAt(root.getChildCount() - 1);
    }
}
