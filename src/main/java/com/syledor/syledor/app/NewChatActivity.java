/*
 * Runs one ride chat between two users on Firebase Realtime Database. It streams messages into a
 * list and sends new ones with push notifications. It also moves a shared request status through
 * chat acceptance, would-drive or would-ride proposals, confirmation, on-the-way, ongoing,
 * completed, cancelled and failed states. onCreate reads the intent, wires the views and starts
 * the role listener; that listener loads the user's own ride and then attaches the status
 * listener, whose every change is drawn by doAction. The ride action button opens a driver or
 * passenger dialog whose choices write the status through updateRequest. Starting a ride checks
 * balance and distance, charges the passenger and records transactions.
 */
package com.syledor.syledor.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.syledor.adapters.ChatEntry;
import com.syledor.syledor.app.credits.CreditsActivity;
import com.syledor.syledor.app.feed.FeedEntry;
import com.syledor.syledor.data.MyMessage;
import com.syledor.syledor.data.NetworkHandler;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.TransactionRecord;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.UserRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so the activity itself receives position fixes. The newest fix is
 * kept in currentLocation, which the confirmation and proximity checks read.
 */
public class NewChatActivity extends AppCompatActivity implements LocationListener {

    public static final String TAG = "NewChatActivity";
    public final NewChatActivity self = this;
    /**
     * The user's own scheduled ride. When null, the role listener loads it from
     * routes/ridesstorage. timeForRide, the seat fallbacks, the pickup reminder and the
     * transaction records all read it, so those paths need it loaded first.
     */
    ScheduledRide myride;
    DatabaseReference ref;
    User user;
    boolean updated = false;
    TextView chatNicknameTV, chatTimeTV, priceTV;
    CircleImageView userImageView;
    /**
     * role is the ride role (drive, passenger or driverorpassenger) and is refreshed from the
     * userchats role node. chatRole is this user's side of the chat, consumer or provider.
     * chatRole is concatenated into statuses such as consumerwouldride, so
     * status.contains(chatRole) tells whether this side made the current move.
     */
    String rideID, otherUserId, role, chatRole, chatID, domain;
    boolean rideOwner;
    Button updateButton;
    /**
     * Values shared between the nested callbacks that write the two transaction records. They are
     * set just before the passenger ride is read, so the innermost callback finds them filled.
     */
    double transactiondistance;
    String transactionrideID, messageText;
    int cost;
    String now;
    String rideTimeString;
    RatingBar ratingBar;
    String locCountry, locState;
    EditText commentEdit, input;
    /**
     * Pickup reminder time. calculateTimeForPickup sets it to the ride start,
     * EstimateTimeDeparture moves it back by the travel time, and the alarm tasks read it. It
     * stays null until a confirmation computes it, which CancelAlarmRequest checks before sending.
     */
    Calendar reminderRideDate;
    User otherUser;
    DatabaseReference messagesRef;
    Button rideActionButton;
    Button acceptStartButton, rejectStartButton;
    TextView chatStartLockLabel,spacesLeftLabel, originAddressLabel, destinationAddressLabel;
    RelativeLayout chatStartLockView;
    LinearLayout sendMessageLayout;
    ScheduledRide myRideSchedule;
    /**
     * Makes onResume fetch and show the other user's profile only on the first resume of this
     * activity, not on each return to it.
     */
    boolean addedIntroMessage = false;
    FeedEntry rideSuggestion;
    NewChatActivity.MessageListAdapter messageAdapter;
    /**
     * Mirrors routes/ignoreLocation/<request>/<chatRole>. When true, a missing location fix no
     * longer blocks the confirm and start-of-ride paths.
     */
    boolean ignoreLocation = false;
    /**
     * The chat's request. Its status string is the shared state: the status listener copies it
     * from the database, and the dialogs set it locally right before each updateRequest writes it
     * back.
     */
    UserRequest request;
    Dialog rankDialog;
    /**
     * Backing list for MessageListAdapter. The adapter keeps this same list by reference, and
     * listenChat appends to it. Replacing the list after the adapter is built would leave the
     * adapter showing the old one.
     */
    List<NewChatActivity.MessageEntry> messages = new ArrayList<>();
    ListView messageList;
    ScheduledRide passengerRide, driverRide;
    boolean pendingConfirmation;
    ProgressDialog ratingSendDialog;
    /**
     * All amounts are in hundredths of the currency unit; for example, 1250 displays as 12.50.
     * rideCost is set by the role listener and scaled by checkActiveCircle. The others hold the
     * passenger's balance and the driver's earnings before a charge, plus the credited earning,
     * for the transaction records.
     */
    int driverEarningsBeforeTransaction, passengerBalanceBeforeTransaction, rideCost,earning,userEarnings;
    private ChatEntry chatEntry;
    /**
     * True while the rating dialog is on screen: set just before show and cleared on submit.
     */
    boolean showingRating = false;

    //location
    LocationManager locationManager;
    /**
     * Latest fix, from getLastKnownLocation or onLocationChanged. It is null until a provider
     * reports, and while null it blocks the confirm paths unless ignoreLocation is set.
     */
    Location currentLocation;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;

    Context context;
    /**
     * activeRideRef and the two session refs are assigned when a ride is confirmed or cancelled.
     * activeRideRefUI is the ride node behind the seat label listener.
     */
    DatabaseReference activeRideRef, userSessionRef, otheruserSessionRef, activeRideRefUI;
    /**
     * Kept so stopListeners can detach each continuous listener. statusListener and
     * activeRideRefUIEventListener stay null until their rides have loaded.
     */
    ValueEventListener activeRideRefUIEventListener, ignoreLocationListener, balanceListener, roleListener, statusListener;
    ChildEventListener messagesListener;
    DatabaseReference newTransactionDriverRef, newTransactionPassengerRef;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_chat);

        context = getApplicationContext();
        // Root reference. Every read and write in the activity builds its path from here.
        ref = FirebaseDatabase.getInstance().getReference();
        // The chat list entry that opened this screen. doAction and cancelCommitment compare its
        // request's user id with the current user's to tell which side of the request this user
        // is.
        chatEntry = (ChatEntry) getIntent().getSerializableExtra("chatEntry");
        setUpToolbar();

        // The extras below define the chat. request, user, rideSuggestion and domain are
        // dereferenced later without checks, so every caller must supply them.
        rideOwner = getIntent().getBooleanExtra("rideOwner",false);
        myRideSchedule = (ScheduledRide) getIntent().getParcelableExtra("myride");
        rideID = getIntent().getStringExtra("rideID");
        otherUserId = getIntent().getStringExtra("otherUserId");
        role = getIntent().getStringExtra("role");
        chatRole = getIntent().getStringExtra("chatRole");
        request = (UserRequest) getIntent().getSerializableExtra("request");
        chatID = getIntent().getStringExtra("chatID");
        locCountry = getIntent().getStringExtra("locCountry");
        locState = getIntent().getStringExtra("locState");
        user = (User) getIntent().getSerializableExtra("user");
        pendingConfirmation = getIntent().getBooleanExtra("pendingConfirmation", false);
        rideSuggestion = (FeedEntry) getIntent().getSerializableExtra("rideSuggestion");
        domain = getIntent().getStringExtra("domain");
        priceTV = (TextView) findViewById(R.id.price);
        // First price, from the request's passenger cost in hundredths: 1250 becomes 12.50 in the
        // price_short format. The role listener overwrites it once the rides have loaded.
        priceTV.setText(String.format(getString(R.string.price_short), request.getCostForPassenger() / 100.0));
        chatStartLockView = (RelativeLayout) findViewById(R.id.acceptchat_lockview);
        sendMessageLayout =  (LinearLayout) findViewById(R.id.sendmessage_layout);
        // Input and ride buttons start hidden. doAction reveals them when the first status
        // arrives, so nothing can be sent or acted on before that status is known.
        sendMessageLayout.setVisibility(View.INVISIBLE);
        //ride actions btns
        chatStartLockLabel = (TextView) findViewById(R.id.acceptchat_tv);
        chatStartLockLabel.setText("");
        acceptStartButton = (Button) findViewById(R.id.acceptchat_button);
        acceptStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptRideStart();
            }
        });
        rejectStartButton = (Button) findViewById(R.id.rejectchat_button);
        rejectStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectRideStart();
            }
        });
        // Accept and reject stay hidden until doAction sees status new with this user on the
        // provider side.
        acceptStartButton.setVisibility(View.INVISIBLE);
        rejectStartButton.setVisibility(View.INVISIBLE);

        // One button serves every stage. Its label comes from doAction, and its click opens the
        // dialog for the current status.
        rideActionButton = (Button) findViewById(R.id.reserve_button);
        rideActionButton.setVisibility(View.INVISIBLE);
        rideActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRideAction();
            }
        });

        //labels
        spacesLeftLabel = (TextView) findViewById(R.id.available_seats);
        originAddressLabel = (TextView) findViewById(R.id.from_text);
        destinationAddressLabel = (TextView) findViewById(R.id.to_text);

        final ImageButton sendButton = (ImageButton) findViewById(R.id.send_button);
        // Starts disabled; the text watcher enables it once the field holds text, so an empty
        // message cannot be sent.
        sendButton.setEnabled(false);
        input = (EditText) findViewById(R.id.message_input);
        messageList = (ListView) findViewById(R.id.message_list);
        // A fresh list is bound to the adapter here. listenChat, called at the end of onCreate,
        // fills it.
        messages = new ArrayList<>();
        messageAdapter = new MessageListAdapter(this, messages);
        messageList.setAdapter(messageAdapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send the EditText's text as a message and then clear the EditText
                messageText = input.getText().toString();
                //get new node key
                DatabaseReference newMessRef = messagesRef.push();

                // The timestamp uses US English with AM/PM and a +0000 zone suffix, in UTC. The
                // same string goes on the message and into the request's lastActivityDate.
                SimpleDateFormat dateformatter = new SimpleDateFormat("MM/dd/yy h:mm a Z", new java.util.Locale("en" ,"US"));
                dateformatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String now = dateformatter.format(Calendar.getInstance().getTime());
                // The message stores text, author id, nickname and date. listenChat uses the
                // author to pick the bubble side and skips any child without a date.
                MyMessage mess = new MyMessage(messageText,
                        user.getUserID(),
                        user.getNickname(),
                        now);
                // push() creates a new unique child key under the chat, and the message is written
                // there.
                newMessRef.setValue(mess);

                // Both last-activity texts receive the raw message, so each side's chat list
                // preview shows it no matter who sent it.
                DatabaseReference requestRef = ref.child("routes").child("requests").child(domain).child(chatID);
                requestRef.child("lastActivityMessageForRideUser").setValue(messageText);
                requestRef.child("lastActivityMessageForUser").setValue(messageText);
                requestRef.child("lastActivityDate").setValue(now);

                //get other user push notification id
                ref.child("notifIds").child(otherUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The recipient's push token is read once per send. It goes to
                        // SendNotification with the text; for ordinary text, that task's switch
                        // matches no case and sends "nickname: text".
                        String token = (String) dataSnapshot.getValue();
                        new SendNotification().execute(otherUserId, messageText, token);
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // A consumer writes into the provider's chat list entry (rideUserId, keyed
                // date;requestingRideID), and a provider writes into the consumer's entry (userId,
                // keyed date;rideId). listenChat marks these same keys as seen from the reading
                // side.
                if (chatRole.equals("consumer")) {
                    //update unread flag for user in chatlist
                    DatabaseReference otherUserChatRef = ref.child("userchats").child(request.getRideUserId()).child(request.getDate() + ";" +request.getRequestingRideID());
                    otherUserChatRef.child("seen").setValue(false);
                    otherUserChatRef.child("lastActivity").setValue(now);
                    // Per-recipient message total for this request: a missing node becomes 1,
                    // otherwise the read value plus one, so 4 becomes 5.
                    ref.child("messagestotalcounter").child(request.getRideUserId()).child(request.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (!dataSnapshot.exists()) {
                                ref.child("messagestotalcounter").child(request.getRideUserId()).child(request.getId()).setValue(1);
                            } else {
                                int currTotal = ((Number) dataSnapshot.getValue()).intValue();
                                currTotal++;
                                ref.child("messagestotalcounter").child(request.getRideUserId()).child(request.getId()).setValue(currTotal);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    //update unread flag for user in chatlist
                    DatabaseReference otherUserChatRef = ref.child("userchats").child(request.getUserId()).child(request.getDate() + ";" +request.getRideId());
                    otherUserChatRef.child("seen").setValue(false);
                    otherUserChatRef.child("lastActivity").setValue(now);
                    ref.child("messagestotalcounter").child(request.getUserId()).child(request.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (!dataSnapshot.exists()) {
                                ref.child("messagestotalcounter").child(request.getUserId()).child(request.getId()).setValue(1);
                            } else {
                                int currTotal = ((Number) dataSnapshot.getValue()).intValue();
                                currTotal++;
                                ref.child("messagestotalcounter").child(request.getUserId()).child(request.getId()).setValue(currTotal);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
                // Clearing the field fires the text watcher with empty text, which disables the
                // send button and turns it grey again.
                input.setText("");
            }
        });

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enabling and the accent tint happen once, when text first appears. Empty text
                // disables the button and applies the grey tint.
                if (s != null && !s.toString().equals("")) {
                    if (!sendButton.isEnabled()) {
                        sendButton.setEnabled(true);
                        sendButton.setImageTintList(ResourcesCompat.getColorStateList(getResources(), R.color.accent, getTheme()));
                    }
                } else {
                    sendButton.setEnabled(false);
                    sendButton.setImageTintList(ResourcesCompat.getColorStateList(getResources(), R.color.gray_separator, getTheme()));
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Location
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With both permissions granted, the activity registers for network updates when that
            // provider exists, and otherwise for GPS. Zero interval and zero distance deliver
            // every fix. The last known fix seeds currentLocation and may be null.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED &&
                    canAccessLocation()) {
                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                    currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                } else if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Asks for both permissions at once. The answer arrives in
                // onRequestPermissionsResult, which repeats the provider setup.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }

        // Starts the role listener. It loads this user's ride and only then attaches the status
        // listener that drives doAction.
        listenRequestStatus();

        // A continuous listener, removed in stopListeners. Only an existing value overwrites the
        // flag, so a missing node leaves ignoreLocation false.
        ignoreLocationListener = ref.child("routes").child("ignoreLocation").child(request.getId()).child(chatRole)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            ignoreLocation = (boolean) dataSnapshot.getValue();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        // The seat label loads here only if a ride is already held. Otherwise listenRequestStatus
        // calls loadAvailableSpaces after loading the ride.
        if (myride != null) {
            loadAvailableSpaces();
        }

        //dates

        Calendar currentDate = Calendar.getInstance();
        // Midnight today. Ride hours are stored as seconds from midnight, so adding them gives
        // clock times: 28800 gives 8:00 AM.
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7; subtracting one gives 0 to 6, the scale
        // request.getDayOfWeek is compared against.
        int currentDayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK) - 1;

        //start and end time to strings
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", new java.util.Locale("en", "US"));

        Calendar startTime = (Calendar) startOfDay.clone();
        startTime.add(Calendar.SECOND, rideSuggestion.getRide().getFromHour());

        Calendar endTime = (Calendar) startOfDay.clone();
        endTime.add(Calendar.SECOND, rideSuggestion.getRide().getToHour());

        String rideDayString = getString(R.string.today_word);

        //ride day is the next day, or another day of the week: then its date
        if ( ((currentDayOfWeek + 1) % 7) == request.getDayOfWeek() ) {
            rideDayString = getString(R.string.tomorrow_word);
        } else if (currentDayOfWeek != request.getDayOfWeek()) {
            rideDayString = request.getDate();
        }

        // The request date is parsed as yyyy-MM-dd and moved to the suggested ride's end hour. If
        // that moment has passed, the label uses the raw date; otherwise it uses the today,
        // tomorrow or date word. Either way the start-to-end window follows.
        SimpleDateFormat reqdateformatter = new SimpleDateFormat("yyyy-MM-dd",new java.util.Locale("en" ,"US"));
        Calendar rideDate =  Calendar.getInstance();
        try {
            rideDate.setTime(reqdateformatter.parse(request.getDate()));
            rideDate.set(Calendar.HOUR_OF_DAY, 0);
            rideDate.set(Calendar.MINUTE, 0);
            rideDate.set(Calendar.SECOND, 0);
            rideDate.set(Calendar.MILLISECOND, 0);
            rideDate.add(Calendar.SECOND,rideSuggestion.getRide().getToHour());
            if (rideDate.before(currentDate)) {
                rideTimeString = request.getDate() + " " + getString(R.string.between_word) + " " + sdf.format(startTime.getTime()) + " " + getString(R.string.and_word) + " " + sdf.format(endTime.getTime());
            } else {
                rideTimeString = rideDayString + " " + getString(R.string.between_word) + " " + sdf.format(startTime.getTime()) + " " + getString(R.string.and_word) + " " + sdf.format(endTime.getTime());
            }

            // chatTimeTV was found in the toolbar by setUpToolbar, which runs earlier in onCreate.
            chatTimeTV.setText(rideTimeString);

            if (user != null) {
                // A continuous listener keeps the user's balance current, so the action dialogs
                // compare costs against the live value in hundredths.
                balanceListener = ref.child("users").child(user.getUserID()).child("balance").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (user != null && dataSnapshot.exists()) {
                            user.setBalance(((Number) dataSnapshot.getValue()).intValue());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
            //labels
            originAddressLabel.setText(rideSuggestion.getRide().getDireccionOrigen());
            destinationAddressLabel.setText(rideSuggestion.getRide().getDireccionDestino());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        listenChat();
    }

    /**
     * Clears this side's unread badge, then streams the chat's messages into the list.
     * messagesRef, which the send button pushes into, is assigned at the end.
     */
    private void listenChat() {
        //when entering chat, we reset the alerts count for the chatRole that we are
        ref.child("routes").child("chats").child(domain).child(rideID).child(chatID + "count").child(chatRole).setValue(0);

        // onChildAdded fires for every stored message first and then for each new one, so history
        // and live messages take the same path. Edits, removals and moves are ignored.
        messagesListener = ref.child("routes").child("chats").child(domain).child(rideID).child(chatID).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                String message = (String) dataSnapshot.child("message").getValue();
                String author = (String) dataSnapshot.child("author").getValue();
                String strDate = (String) dataSnapshot.child("date").getValue();
                // A child without a date is skipped entirely. Otherwise the author decides the
                // side: RIGHT for the current user, LEFT for anyone else.
                if (strDate != null) {
                    if (message != null) {
                        if (author.equals(user.getUserID())) {
                            messages.add(new NewChatActivity.MessageEntry(message, NewChatActivity.MessageEntry.Side.RIGHT));
                        } else {
                            messages.add(new NewChatActivity.MessageEntry(message, NewChatActivity.MessageEntry.Side.LEFT));
                        }
                        messageAdapter.update();
                        // Keeps the newest message in view after each append.
                        scrollMyListViewToBottom();
                    }

                    //mark chat as read
                    if (chatRole.equals("consumer")) {
                        // Each received message marks the reader's own chat list entry seen. This
                        // mirrors the unseen flag that the sender sets on the same entry.
                        ref.child("userchats").child(request.getUserId()).child(request.getDate() + ";" + request.getRideId()).child("seen").setValue(true);
                    } else {
                        ref.child("userchats").child(request.getRideUserId()).child(request.getDate() + ";" + request.getRequestingRideID()).child("seen").setValue(true);
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Same path as the listener above. Sends write here, and the listener then shows the sent
        // message like any other child.
        messagesRef = ref.child("routes").child("chats").child(domain).child(rideID).child(chatID);
    }

    /**
     * Both location permissions must be granted. The fine and coarse checks are combined with a
     * logical and.
     */
    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    /**
     * Marked for API 23 because Activity.checkSelfPermission exists only from that level. The
     * caller reaches it only inside the SDK_INT check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED==checkSelfPermission(perm));
    }


    /**
     * Chooses which ride's seats to show. It uses the user's own ride when driving or when the
     * suggestion is a passenger ride, and the suggested ride otherwise. It then keeps the label in
     * step with routes/rides/<date;id>.
     */
    private void loadAvailableSpaces() {
        String spacesrideID;
        // Example: role passenger with a suggested ride of role drive takes the else branch and
        // shows the suggested driver's seats.
        if (role.equals("drive") || rideSuggestion.getRide().getRole().equals("passenger")) {
            spacesrideID = myride.getId();
        } else {
            spacesrideID = rideSuggestion.getRide().getId();
        }
        activeRideRefUI = ref.child("routes").child("rides").child(request.getDate() + ";" + spacesrideID);
        activeRideRefUIEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int spacesLeft;
                // When the node or its availableSpaces child is missing, the count falls back to
                // the loaded ride: myride when iAmDriver is true, else the suggestion's ride.
                if (dataSnapshot.exists()) {
                    if (dataSnapshot.hasChild("availableSpaces")) {
                        spacesLeft = ((Number)dataSnapshot.child("availableSpaces").getValue()).intValue();
                    } else {
                        if (iAmDriver()) {
                            spacesLeft = myride.getAvailableSpaces();
                        } else {
                            spacesLeft = rideSuggestion.getRide().getAvailableSpaces();
                        }
                    }
                } else {
                    if (iAmDriver()) {
                        spacesLeft = myride.getAvailableSpaces();
                    } else {
                        spacesLeft = rideSuggestion.getRide().getAvailableSpaces();
                    }
                }
                spacesLeftLabel.setText( spacesLeft + " " + getString(R.string.available_seats_word));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // A continuous listener. stopListeners removes it through the same reference.
        activeRideRefUI.addValueEventListener(activeRideRefUIEventListener);
    }

    /**
     * For a request tied to a company radius, scales rideCost by the radius's consumer multiplier,
     * truncating. For example, 1000 at 0.8 gives 800, shown as $8.00. It also toasts that radius's
     * greeting, picking lines by the suggested ride's role.
     */
    private void checkActiveCircle() {
        if (request.getCompanyRadius() != null) {
            rideCost = (int)(rideCost * request.getCompanyRadius().getConsumerCostMultiplier());
            priceTV.setText(String.format("$%.2f", rideCost / 100.0));
            ref.child("companyradiusgreetings").child(domain).child(request.getCompanyRadius().getId()).child("es").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String providerGreeting = (String) dataSnapshot.child("provider").getValue();
                    String consumerGreeting = (String) dataSnapshot.child("consumer").getValue();
                    String greeting = "";
                    // A role outside the three cases leaves greeting empty, and the toast is still
                    // shown.
                    switch (rideSuggestion.getRide().getRole()) {
                        case "drive":
                            greeting = getString(R.string.driver_word)  + ": " + providerGreeting;
                            break;
                        case "passenger":
                            greeting = getString(R.string.passenger_word)  + ": " + consumerGreeting;
                            break;
                        case "driverorpassenger":
                            greeting = getString(R.string.driver_word) + ": " + providerGreeting + "\n" + getString(R.string.passenger_word)  + ": " + consumerGreeting;

                            break;
                    }
                    Toast.makeText(NewChatActivity.this, greeting, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

        }
    }



    /**
     * Fetches the other user once; the guard flag stops later resumes from fetching again. The
     * profile loaded here is the otherUser that balance checks, dialogs, rating and transactions
     * read.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updated = false;

        ref.child("users").child(otherUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!addedIntroMessage) {
                    addedIntroMessage = true;
                    otherUser = dataSnapshot.getValue(User.class);
                    chatNicknameTV.setText(otherUser.getNickname());
                    // The picture loads from storage by user id. It needs no data from the
                    // profile, so it could run before the profile arrives.
                    loadUserImage(otherUserId);
                    if (otherUser == null) {
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


    /**
     * Finds the toolbar's time, name and picture views. onCreate and onResume fill them later, so
     * this must run before the time label is set.
     */
    private void setUpToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.chat_toolbar);

        chatTimeTV = (TextView) mToolbar.findViewById(R.id.ride_time);
        chatNicknameTV = (TextView) mToolbar.findViewById(R.id.chat_name);
        userImageView = (CircleImageView) mToolbar.findViewById(R.id.profile_pic);

        if (userImageView != null) {
            userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        // The toolbar becomes the action bar only when the layout holds the info view. Otherwise
        // getSupportActionBar can be null, and the try block below swallows the resulting
        // exception.
        if (mToolbar.findViewById(R.id.chat_info) != null) {
            mToolbar.findViewById(R.id.chat_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            setSupportActionBar(mToolbar);

        }

        try {
            assert getSupportActionBar() != null;
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {

        }
    }

    /**
     * The toolbar's up arrow closes the chat. Any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    /*
    LOCATION
     */
    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the previous one. requestConfirmOngoing and isNearCounterPart read
        // currentLocation at the moment they run.
        currentLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Posted to the list's queue so the selection runs after the list has taken in the adapter
     * change.
     */
    private void scrollMyListViewToBottom() {
        messageList.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view
                messageList.setSelection(messages.size() - 1);
            }
        });
    }

    /**
     * Detaches every continuous listener. Each removal rebuilds the same path used when the
     * listener was added, so a path changed in one place must be changed here too.
     */
    private void stopListeners() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        ref.child("routes").child("ignoreLocation").child(request.getId()).child(chatRole).removeEventListener(ignoreLocationListener);
        ref.child("users").child(user.getUserID()).child("balance").removeEventListener(balanceListener);
        messagesRef.removeEventListener(messagesListener);
        if (activeRideRefUIEventListener != null) {
            activeRideRefUI.removeEventListener(activeRideRefUIEventListener);
        }
        // This path depends on the suggested ride's id, exactly as in listenRequestStatus.
        ref.child("userchats").child(user.getUserID()).child(request.getDate() + ";" + rideSuggestion.getRide().getId()).child("role").removeEventListener(roleListener);
        if (statusListener != null) {
            ref.child("routes").child("requests").child(domain).child(request.getId()).child("status").removeEventListener(statusListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before the activity is torn down, so no callback runs against a
        // destroyed activity.
        stopListeners();
        super.onDestroy();
    }

    /*
    DB
     */

    private void listenRequestStatus() {
        // Follows this user's chat list role for the suggested ride. Each change stores the role
        // and reprices. The first change also loads the user's own ride, the seat label and the
        // status listener.
        roleListener = ref.child("userchats").child(user.getUserID()).child(request.getDate() + ";" + rideSuggestion.getRide().getId()).child("role").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    role = (String) dataSnapshot.getValue();

                    // Only while myride is still null does an event load the ride. Later events
                    // take the else branch and reprice from the suggested route.
                    if (myride == null) {
                        String myRideId;
                        // The user who created the request owns requestingRideID, and the other
                        // side owns rideId.
                        if (user.getUserID().equals(request.getUserId())) {
                            myRideId = request.getRequestingRideID();
                        } else {
                            myRideId = request.getRideId();
                        }
                        ref.child("routes").child("ridesstorage").child(myRideId).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    myride = dataSnapshot.getValue(ScheduledRide.class);
                                    // Seats can be shown now that myride exists for the iAmDriver
                                    // fallback.
                                    loadAvailableSpaces();
                                    double cost = request.getCostForPassenger() / 100.0;

                                    priceTV.setText(String.format("$%.2f", cost));

                                    // rideCost starts from the request's passenger cost.
                                    // checkActiveCircle may then scale it for a company radius.
                                    rideCost = request.getCostForPassenger();
                                    checkActiveCircle();

                                    // The status listener is attached only after myride exists,
                                    // because doAction calls timeForRide, which reads myride's
                                    // start hour. Every status change updates the request and
                                    // redraws the screen.
                                    statusListener = ref.child("routes").child("requests").child(domain).child(request.getId()).child("status").addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.exists()) {
                                                String status = (String) dataSnapshot.getValue();
                                                request.setStatus(status);
                                                doAction(status);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    } else {
                        // Price from the suggested ride's first and last route points. The result
                        // is turned into hundredths and truncated: 12.345 gives 1234, shown as
                        // 12.34.
                        Point originPoint = rideSuggestion.getRide().getRoute().get(0);
                        Point destPoint = rideSuggestion.getRide().getRoute().get(rideSuggestion.getRide().getRoute().size() - 1);
                        double cost = (int) (rideSuggestion.getRide().calculateCostForPassenger(originPoint, destPoint) * 100);
                        priceTV.setText(String.format(getString(R.string.price_short), cost / 100.0));
                        rideCost = (int) cost;
                        // rideCost is assigned afresh just before, so the radius multiplier
                        // applies once per event instead of compounding.
                        checkActiveCircle();
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /*
    CONTROLLER
     */
    private void doAction(String action) {
        // Draws one request status. It first shows the action button and input and hides the lock
        // view, then each status branch adjusts visibility, button text and toasts. isSelf tells
        // whether the current user created the request, which selects the other user's nickname
        // from chatEntry.
        boolean isSelf = user.getUserID().equals(chatEntry.getRequest().getUserId());
        String otherNickname;
        if (isSelf) {
            otherNickname = chatEntry.getRequest().getRideUserNickname();
        } else {
            otherNickname = chatEntry.getRequest().getUserNickname();
        }
        Log.i("action", action);
        // The time bucket (early, abouttohappen, ridetime or gone) is computed once. Every branch
        // and the final grey-out use it.
        String currtimeForRide = timeForRide();
        rideActionButton.setVisibility(View.VISIBLE);
        sendMessageLayout.setVisibility(View.VISIBLE);
        chatStartLockView.setVisibility(View.GONE);
        // For status new, only the provider gets accept and reject buttons. The consumer sees a
        // waiting label, and both buttons are removed from the layout.
        if (action.equals("new")) {
            rideActionButton.setVisibility(View.INVISIBLE);
            sendMessageLayout.setVisibility(View.INVISIBLE);
            chatStartLockView.setVisibility(View.VISIBLE);
            acceptStartButton.setVisibility(View.VISIBLE);
            rejectStartButton.setVisibility(View.VISIBLE);
            rideActionButton.setBackgroundColor(Color.DKGRAY);
            if (chatRole.contains("provider")) {
                chatStartLockLabel.setText(getString(R.string.you_want_to_accept_the_chat_from) + " "  + rideSuggestion.getUser().getNickname() + "?");
            } else {
                chatStartLockLabel.setText(getString(R.string.waiting_for) + " " +  rideSuggestion.getUser().getNickname() + " " + getString(R.string.accept_the_ride));
                acceptStartButton.setVisibility(View.GONE);
                rejectStartButton.setVisibility(View.GONE);
            }
        } else if (action.equals("provideracceptedchat")) {
            rideActionButton.setBackgroundColor(Color.parseColor("#3BCCBB"));
            rideActionButton.setBackgroundColor(Color.parseColor("#3BCCBB"));
            chatStartLockView.setVisibility(View.GONE);
            rideActionButton.setVisibility(View.VISIBLE);
            sendMessageLayout.setVisibility(View.VISIBLE);
        } else if (action.equals("providerrejectedchat")) {
            // A rejected chat stays locked. The provider gets the accept button back to reverse
            // the rejection, while the consumer sees only a label.
            rideActionButton.setBackgroundColor(Color.DKGRAY);
            rideActionButton.setVisibility(View.INVISIBLE);
            sendMessageLayout.setVisibility(View.INVISIBLE);
            chatStartLockView.setVisibility(View.VISIBLE);
            acceptStartButton.setVisibility(View.GONE);
            rejectStartButton.setVisibility(View.GONE);
            if (chatRole.equals("provider")) {
                chatStartLockLabel.setText(getString(R.string.you_deny_the_chat));
                acceptStartButton.setVisibility(View.VISIBLE);
            } else {
                chatStartLockLabel.setText(rideSuggestion.getUser().getNickname() + " " + getString(R.string.chat_deny));
            }
        } else if (action.equals("consumerwoulddrive") ||
                action.equals("providerwoulddrive") ||
                action.equals("consumerwouldride") ||
                action.equals("providerwouldride")
                ) {

            // In proposal states, a status containing chatRole means this side proposed and waits,
            // so the button shows pending_confirmation; otherwise it invites confirmation. For
            // example, consumerwouldride shows pending to the consumer and confirm to the
            // provider.
            if (currtimeForRide.equals("early")) {
                if (!request.getStatus().contains(chatRole)) {
                    String roleString;
                    if (iAmDriver()) {
                        roleString = getString(R.string.driver_word);
                    } else {
                        roleString = getString(R.string.passenger_word);
                    }
                    rideActionButton.setText(getString(R.string.word_confirm) + " (" + roleString + ")");
                    Toast.makeText(getApplicationContext(), "¡" + otherNickname + getString(R.string.waiting_for_confirmation) + "!", Toast.LENGTH_LONG).show();
                } else {
                    rideActionButton.setText(getString(R.string.pending_confirmation));

                }
            } else if (currtimeForRide.equals("abouttohappen") || currtimeForRide.equals("ridetime")) {
                if (!request.getStatus().contains(chatRole)) {
                    rideActionButton.setText(getString(R.string.word_confirm));
                    Toast.makeText(getApplicationContext(), "¡" + otherNickname + getString(R.string.waiting_for_confirmation) + "!", Toast.LENGTH_LONG).show();
                } else {
                    rideActionButton.setText(getString(R.string.pending_confirmation));
                }
            } else if (currtimeForRide.equals("gone")) {
                // Past the gone threshold a proposal can no longer be confirmed. The button turns
                // grey and the seat label is cleared.
                rideActionButton.setText(getString(R.string.ride_already_started));
                rideActionButton.setBackgroundColor(Color.DKGRAY);
                spacesLeftLabel.setText("");
            }
        } else if (action.equals("cancelledbyprovider")) {
            if (request.getStatus().contains(chatRole)) {
                rideActionButton.setText(getString(R.string.not_accepted));

            } else {
                rideActionButton.setText(getString(R.string.not_accepted));
            }
        } else if (action.equals("cancelledbyconsumer")) {
            if (request.getStatus().contains(chatRole)) {
                rideActionButton.setText(getString(R.string.not_accepted));
            } else {
                rideActionButton.setText(getString(R.string.not_accepted));
            }
        } else if (action.equals("confirmed") || action.equals("passengerrejectedongoing") || action.equals("driverrejectedongoing")) {
            // After confirmation the text depends on the ride role. Once past the gone threshold
            // it reports the missed pickup, with a pronoun chosen from the other user's genero
            // field.
            if (role.equals("drive")) {
                rideActionButton.setText(getString(R.string.confirmed_you_will_be_the_driver));
                if (currtimeForRide.equals("gone")) {
                    String othergenderText;
                    if (rideSuggestion.getUser().getGenero().equals("M")) {
                        othergenderText = getString(R.string.him_word);
                    } else {
                        othergenderText = getString(R.string.her_word);
                    }
                    rideActionButton.setText(getString(R.string.incomplete_you_didnt_pick) + " " + othergenderText);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.start_trip) + "!", Toast.LENGTH_LONG).show();

                }

            } else if (role.equals("passenger")) {

                rideActionButton.setText(getString(R.string.confirmed_you_will_be_passenger));
                if ( currtimeForRide.equals("gone")) {
                    rideActionButton.setText(getString(R.string.incomplete_he_didnt_pick_you));
                } else {
                    Toast.makeText(getApplicationContext(), "¡" + getString(R.string.start_trip) + "!", Toast.LENGTH_LONG).show();
                }
            }
        } else if (action.equals("driveronway")) {
            if (role.equals("drive")) {
                rideActionButton.setText(getString(R.string.you_are_going));
            } else if (role.equals("passenger")) {
                rideActionButton.setText(getString(R.string.driver_is_going));
            }
        } else if (action.equals("failedbyconsumer")) {
            if (request.getStatus().contains(chatRole)) {
                rideActionButton.setText(getString(R.string.you_fail_the_ride));
            } else {
                rideActionButton.setText(getString(R.string.he_fail_the_ride));

            }
        } else if (action.equals("failedbyprovider")) {
            if (request.getStatus().contains(chatRole)) {
                rideActionButton.setText(getString(R.string.you_fail_the_ride));
            } else {
                rideActionButton.setText(getString(R.string.he_fail_the_ride));
            }

        } else if (action.equals("ongoing")) {
            if (role.equals("drive")) {
                rideActionButton.setText(getString(R.string.ride_started));
            } else {
                rideActionButton.setText(getString(R.string.i_arrive_to_my_destination));
            }
            // showReceipt opens the receipt only once per request and side, so repeated ongoing
            // events do not reopen it.
            showReceipt();
        } else if (action.equals("passengerarrived")) {
            if (role.equals("passenger")) {
                rideActionButton.setText(getString(R.string.you_arrive_to_your_destination));
            } else {
                rideActionButton.setText(getString(R.string.he_arrive_to_his_destination));
            }
        } else if (action.equals("completed")) {
            rideActionButton.setText(getString(R.string.succesfull_ride) + "!");
        } else if (action.equals("drivernotfound")) {
            if (role.equals("drive")) {
                rideActionButton.setText(getString(R.string.you_didnt_tell_the_passenger_that_you_will_go));
            } else {
                rideActionButton.setText(getString(R.string.driver_didnt_tell_if_he_is_coming));
            }
        } else if (action.equals("driverconfirmongoing") || action.equals("passengerconfirmongoing")) {
            // Confirm-ongoing statuses name the side asked to confirm. driverconfirmongoing
            // contains drive, so only the driver's device runs isNearCounterPart, while the
            // requester just waits.
            if (action.contains(role)) {
                isNearCounterPart();
            }
        } else if (action.equals("drivernotnear")) {
            String roleText = "";
            // The alert appears on the device whose role the status names, such as drivernotnear
            // with role drive. roleText is the driver word when the status contains driver.
            if (request.getStatus().contains(role)) {
                if (request.getStatus().contains("driver")) {
                    roleText = getString(R.string.driver_word);
                } else {
                    roleText = getString(R.string.passenger_word);
                }
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_word))
                        .setMessage(getString(R.string.you_are_not_near_to) + " " + roleText)
                        .setPositiveButton(getString(R.string.ok_word), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
            // After the alert, the confirmed-state button texts and toasts are restored, because
            // the ride can still be started again.
            if (role.equals("drive")) {
                rideActionButton.setText(getString(R.string.confirmed_you_will_be_the_driver));
                if (currtimeForRide.equals("gone")) {
                    String genero;
                    if (rideSuggestion.getUser().getGenero().equals("M")) {
                        genero = "him";
                    } else {
                        genero = "her";
                    }
                    rideActionButton.setText(getString(R.string.incomplete_you_didnt_pick) + " " + genero);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.start_trip) + "!", Toast.LENGTH_LONG).show();
                }
            } else if (role.equals("passenger")) {
                rideActionButton.setText(getString(R.string.confirmed_you_will_be_passenger));
                if (currtimeForRide.equals("gone")) {
                    rideActionButton.setText(getString(R.string.incomplete_he_didnt_pick_you));
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.start_trip) + "!", Toast.LENGTH_LONG).show();
                }
            }
        } else if (action.equals("passengernotnear")) {
            String roleText = "";
            if (request.getStatus().contains(role)) {
                if (request.getStatus().contains("driver")) {
                    roleText = getString(R.string.driver_word);
                } else {
                    roleText = getString(R.string.passenger_word);
                }
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.error_word))
                        .setMessage(getString(R.string.you_are_not_near_to) + " " + roleText)
                        .setPositiveButton(getString(R.string.ok_word), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
            if (role.equals("drive")) {
                rideActionButton.setText(getString(R.string.confirmed_you_will_be_the_driver));
                if (currtimeForRide.equals("gone")) {
                    String genero;
                    if (rideSuggestion.getUser().getGenero().equals("M")) {
                        genero = "him";
                    } else {
                        genero = "her";
                    }
                    rideActionButton.setText(getString(R.string.incomplete_you_didnt_pick) + " " + genero);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.start_trip) + "!", Toast.LENGTH_LONG).show();

                }
            } else if (role.equals("passenger")) {
                rideActionButton.setText(getString(R.string.confirmed_you_will_be_passenger));
                if (currtimeForRide.equals("gone")) {
                    rideActionButton.setText(getString(R.string.incomplete_he_didnt_pick_you));
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.start_trip) + "!", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Applies to every status: once gone, the button turns grey and the seat label is cleared,
        // overriding any colour set above.
        if (currtimeForRide.equals("gone")) {
            rideActionButton.setBackgroundColor(Color.DKGRAY);
            spacesLeftLabel.setText("");
        }
    }

    private void dismissCtrl() {
    }

    /*
    ACTIONS
     */
    private void performRideAction() {
        // When the intent lacked otherUserId, it is read from the chat's metadata sibling node.
        // The ride owner's counterpart is the consumer; otherwise it is the provider. The action
        // runs only once an id is known.
        if (otherUserId == null) {
            ref.child("routes").child("chats").child(domain).child(rideID).child(chatID + "metadata").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        if (rideOwner) {
                            otherUserId = (String) dataSnapshot.child("consumer").getValue();
                        } else {
                            otherUserId = (String) dataSnapshot.child("provider").getValue();
                        }
                        if (otherUserId != null) {
                            performRequestAction();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } else {
            performRequestAction();
        }
    }

    private void rejectRideStart() {
        // Sets the status locally, then writes it and notifies. The status listener then redraws
        // the screen through doAction.
        request.setStatus("providerrejectedchat");
        chatStartLockLabel.setText(getString(R.string.chat_request_rejected));
        updateRequest(true);
    }

    private void acceptRideStart() {
        // Hides the lock right away rather than waiting for the listener to echo the new status
        // back.
        request.setStatus("provideracceptedchat");
        chatStartLockView.setVisibility(View.GONE);
        updateRequest(true);
    }


    /**
     * Reads the badge counter at chatID + "count" / chatRole and writes it back plus one, starting
     * at 1 when the node is absent.
     */
    private void updateBadgeCount() {
        ref.child("routes").child("chats").child(domain).child(rideID).child(chatID + "count").child(chatRole)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        int badgeCountVal = 1;
                        if (dataSnapshot.exists()) {
                            badgeCountVal = ((Number) dataSnapshot.getValue()).intValue();
                            badgeCountVal++;
                        }

                        ref.child("routes").child("chats").child(domain).child(rideID).child(chatID + "count").child(chatRole)
                                .setValue(badgeCountVal);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /*
    USER IMAGE
     */
    private void loadUserImage(String foruser) {
        downloadUserProfileImage(foruser);
    }

    private void downloadUserProfileImage (final String foruser) {
        // Builds a storage reference from the default app's bucket and loads
        // user/<id>/profile.png.
        FirebaseStorage storage = FirebaseStorage.getInstance();

        FirebaseOptions opts = FirebaseApp.getInstance().getOptions();
        Log.i("FirebaseStorage", "Bucket = " + opts.getStorageBucket());

        StorageReference storageRef = storage.getReferenceFromUrl("gs://" + opts.getStorageBucket());
        StorageReference userProfileRef = storageRef.child("user/" + foruser + "/profile.png");

        // Both the disk and memory caches are skipped, so a changed picture shows on the next load
        // instead of a stale copy.
        Glide.with(this /* context */)
                .using(new FirebaseImageLoader())
                .load(userProfileRef)
                .diskCacheStrategy(DiskCacheStrategy.NONE )
                .skipMemoryCache( true  )
                .into(userImageView);
    }


    /*
    LIFECYCLE UTILS
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only grantResults[0], the fine permission, is tested. The providers are then set up as
        // in onCreate, with permissions re-checked because requestLocationUpdates requires them.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                        currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } else if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                    }

                }
                return;
            }
        }
    }


    private void performRequestAction() {
        // Status new is handled by the accept and reject buttons, so the action button does
        // nothing then. Otherwise the choice follows the ride role: a driver acts toward a
        // passenger and a passenger toward a driver. A flexible role defers to the suggested
        // ride's role, and two flexible roles go to showJokerOptions.
        if (request.getStatus().equals("new")) {
            return;
        }
        switch (this.role) {
            case "drive":
                performDriverToPassengerAction();
                break;
            case "passenger":
                performPassengerToDriverAction();
                break;
            case "driverorpassenger":
                switch(rideSuggestion.getRide().getRole()) {
                    case "passenger":
                        performDriverToPassengerAction();
                        break;
                    case "drive":
                        performPassengerToDriverAction();
                        break;
                    case "driverorpassenger":
                        showJokerOptions();
                        break;
                }
                break;
        }


    }

    private void showJokerOptions() {
        // For two flexible users, lets this user pick a side once the chat is open or a proposal
        // was cancelled. After a proposal, it follows whoever proposed. Status new does nothing.
        if (request.getStatus().equals("new")) {
        } else if (request.getStatus().equals("provideracceptedchat")
                || request.getStatus().equals("cancelledbyprovider")
                || request.getStatus().equals("cancelledbyconsumer")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.how_you_want_to_start_the_ride) + "?");
            // Index 0 is cancel and has no case, so choosing it just closes the dialog.
            String[] actions = {getString(R.string.cancel), getString(R.string.be_passenger), getString(R.string.be_driver)};
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // 'which' is the index of the selected item
                    switch (which) {
                        case 1:
                            // Becoming the passenger needs this user's balance to cover rideCost.
                            // For example, 800 against 1000 shows the shortfall dialog, which
                            // offers to add credit.
                            if (user.getBalance() < rideCost) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(NewChatActivity.this);
                                builder.setTitle(getString(R.string.insufficient_balance));
                                builder.setMessage(getString(R.string.you_cannot_be_the_passenger) + "\n\n" + getString(R.string.ride_cost) + ": $" + String.format(Locale.getDefault(), "%.2f", (rideCost/100.00)) + "\n" + getString(R.string.balance_word)  + ": $" +String.format(Locale.getDefault(), "%.2f",(user.getBalance()/100.00)));
                                String[] actions = {getString(R.string.cancel), getString(R.string.be_passenger), getString(R.string.be_driver)};
                                builder.setItems(actions, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.setPositiveButton(getString((R.string.add_credit)), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        addCredit();
                                    }
                                });
                                builder.show();
                            } else {
                                performPassengerToDriverAction();
                            }
                            break;
                        case 2:
                            // Becoming the driver needs the other user's balance to cover
                            // rideCost, since that user would pay.
                            if (otherUser.getBalance() < rideCost) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(NewChatActivity.this);
                                builder.setTitle(getString(R.string.insufficient_balance));
                                builder.setMessage(getString(R.string.the_passenger_doesnt_have_enough_credits));
                                builder.setPositiveButton(getString(R.string.ok), null);
                                builder.show();
                            } else {
                                performDriverToPassengerAction();
                            }
                            break;
                    }
                }
            });
            builder.show();
        } else if (request.getStatus().equals("consumerwouldride") ||
                request.getStatus().equals("providerwoulddrive") ||
                request.getStatus().equals("consumerwoulddrive") ||
                request.getStatus().equals("providerwouldride")
                ) {
            // After a proposal, the direction follows who proposed. An own proposal containing
            // drive keeps this user as driver, and so does the other side's ride proposal. For
            // example, providerwouldride seen by the consumer opens the driver dialog.
            if (request.getStatus().contains(chatRole)) {
                if (request.getStatus().contains("drive")) {
                    performDriverToPassengerAction();
                } else {
                    performPassengerToDriverAction();
                }
            } else {
                if (request.getStatus().contains("ride")) {
                    performDriverToPassengerAction();
                } else {
                    performPassengerToDriverAction();
                }
            }
        }
    }

    /**
     * Builds the passenger's dialog for the current status and time bucket. Each branch fills
     * actions and an item listener; the item at index 0, back or ok, has no case. When a branch
     * leaves actions empty, the closing block calls updateRequest, which rewrites the same status
     * and notifies the driver again.
     */
    private void performPassengerToDriverAction() {
        //which kind of alert will show to the passenger
        String alertTitle = getString(R.string.what_you_want_to_do) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] actions = {};
        String timeForRide = timeForRide();
        String commitmentText;
        String canceltitle;
        if (request.getStatus().equals("new")) {
            if (request.getStatus().equals("new")) {
                return;
            }
        } else if (request.getStatus().equals("providerrejectedchat")) {
            //only who rejected the chat can change opinion about the start of the chat
            if (!chatRole.equals("provider")) {
                return;
            }
            alertTitle = getString(R.string.rejected_request);
            actions = new String[]{getString(R.string.back_word),getString(R.string.accept_request)};
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 1:
                            request.setStatus("provideracceptedchat");
                            updateRequest(true);
                            break;
                    }
                }
            });
        } else if (request.getStatus().equals("provideracceptedchat")) {
            // Before proposing, the user's own balance must cover the passenger cost. A short
            // balance gets a dialog with an add-credit button, and the flow stops.
            if (user.getBalance() < request.getCostForPassenger()) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle(getString(R.string.insufficient_balance))
                        .setMessage(getString(R.string.ride_cost) + ": $" + String.format(Locale.getDefault(), "%.2f", (request.getCostForPassenger()/100.00)) + "\n" + getString(R.string.balance_word)  + ": $" + String.format(Locale.getDefault(), "%.2f", (user.getBalance()/100.00)))
                        .setPositiveButton(getString(R.string.add_credit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addCredit();
                            }
                        })
                        .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
            }
            alertTitle = getString(R.string.ask_for_confirmation) + "?";
            commitmentText = getString(R.string.this_represent_a_commitment);
            actions = new String[]{getString(R.string.back_word), getString(R.string.request_confirmation)};
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 1:
                            // The status becomes consumerwouldride or providerwouldride, which
                            // doAction and the other side's dialogs read as this side's proposal.
                            request.setStatus(chatRole + "wouldride");
                            updateRequest(true);
                            break;
                    }
                }
            });
        } else if (request.getStatus().equals("consumerwoulddrive") ||
                request.getStatus().equals("providerwoulddrive") ||
                request.getStatus().equals("consumerwouldride") ||
                request.getStatus().equals("providerwouldride")
                ) {
            // Outside early, abouttohappen and ridetime, gone only sets a title and leaves actions
            // empty. Any other value, such as the empty string timeForRide returns on a parse
            // error, offers cancellation.
            if (!timeForRide.equals("early") && !timeForRide.equals("abouttohappen") && !timeForRide.equals("ridetime")) {
                if (timeForRide.equals("gone")) {
                    alertTitle = getString(R.string.ride_has_not_performed);

                } else {
                    actions = new String[]{getString(R.string.back_word), getString(R.string.cancel_the_ride)};
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 1:
                                    request.setStatus((chatRole.equals("consumer")) ? "cancelledbyconsumer" : "cancelledbyprovider");
                                    updateRequest(true);
                                    break;
                            }
                        }
                    });
                }
            } else {
                commitmentText = "";
                alertTitle = getString(R.string.confirm_that_you_will_be_the_passenger) + " " + otherUser.getNickname() + "?";
                commitmentText = getString(R.string.passenger_commitment);
                // Only the side that did not propose can confirm. The proposer gets no items and
                // falls through to the resend at the end.
                if (!request.getStatus().contains(chatRole)) {

                    canceltitle = getString(R.string.not_yet);

                    if (!request.getStatus().contains(chatRole)) {
                        canceltitle = getString(R.string.cancel_the_ride);
                    }
                    // The item order here is back, cancel, confirm. The driver dialog uses back,
                    // confirm, cancel instead, so the case numbers differ between the two.
                    actions = new String[]{getString(R.string.back_word), canceltitle, getString(R.string.word_confirm)};
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 1:
                                    request.setStatus((chatRole.equals("consumer")) ? "cancelledbyconsumer" : "cancelledbyprovider");
                                    updateRequest(true);
                                    break;
                                case 2:
                                    String driverRideId;
                                    // The driver's ride id. When this user drives it is their own
                                    // ride (requestingRideID if they created the request, else
                                    // rideId); otherwise it is the other user's ride.
                                    if (iAmDriver()) {
                                            if (user.getUserID().equals(request.getUserId())) {
                                                driverRideId = request.getRequestingRideID();
                                            } else {
                                                driverRideId = request.getRideId();
                                            }

                                    } else {
                                            if (user.getUserID().equals(request.getUserId())) {
                                                driverRideId = request.getRideId();
                                            } else {
                                                driverRideId = request.getRequestingRideID();
                                            }

                                    }

                                    activeRideRef = ref.child("routes").child("rides").child(request.getDate() + ";" + driverRideId);
                                    // Both sessions point at the driver's ride for the date. The
                                    // passenger's session, here this user's, also holds the
                                    // request id, and the driver's has it cleared.
                                    userSessionRef =ref.child("routes").child("sessions").child(user.getUserID());
                                    userSessionRef.child("ride").setValue(request.getDate() + ";" +  driverRideId);
                                    userSessionRef.child("reqId").setValue(request.getId());

                                    otheruserSessionRef = ref.child("routes").child("sessions").child(rideSuggestion.getUser().getUserID());
                                    otheruserSessionRef.child("ride").setValue(request.getDate() + ";" +  driverRideId);
                                    otheruserSessionRef.child("reqId").setValue(null);

                                    // The passenger is entered on the driver's ride before the
                                    // seat count is read.
                                    activeRideRef.child("passengers").child(user.getUserID()).setValue(request.getId());

                                    activeRideRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            int spacesLeft;
                                            if (dataSnapshot.exists()) {
                                                if (dataSnapshot.hasChild("availableSpaces")) {
                                                    spacesLeft = ((Number)dataSnapshot.child("availableSpaces").getValue()).intValue();
                                                } else {
                                                    if (iAmDriver()) {
                                                        spacesLeft = myride.getAvailableSpaces();
                                                    } else {
                                                        spacesLeft = rideSuggestion.getRide().getAvailableSpaces();
                                                    }
                                                }
                                            } else {
                                                if (iAmDriver()) {
                                                    spacesLeft = myride.getAvailableSpaces();
                                                } else {
                                                    spacesLeft = rideSuggestion.getRide().getAvailableSpaces();
                                                }
                                            }

                                            // The count is written back before the check, so a
                                            // missing node is first filled from the ride. With
                                            // seats left it is decremented and written again, so 3
                                            // becomes 2. At 0 the confirmation stops with a
                                            // no-seats alert.
                                            activeRideRef.child("availableSpaces").setValue(spacesLeft);

                                            if (spacesLeft > 0) {
                                                spacesLeft--;
                                                activeRideRef.child("availableSpaces").setValue(spacesLeft);
                                                // Both chat list entries get fixed roles: drive for
                                                // whoever iAmDriver says drives and passenger for
                                                // the other. The role listeners on both devices pick
                                                // these up.
                                                if (chatRole.equals("consumer")) {
                                                    DatabaseReference myChatRef = ref.child("userchats").child(request.getUserId()).child(request.getDate() + ";" + request.getRideId());
                                                    DatabaseReference otherUserChatRef = ref.child("userchats").child(request.getRideUserId()).child(request.getDate() + ";" + request.getRequestingRideID());
                                                    if (iAmDriver()) {
                                                        myChatRef.child("role").setValue("drive");
                                                        otherUserChatRef.child("role").setValue("passenger");
                                                    } else {
                                                        myChatRef.child("role").setValue("passenger");
                                                        otherUserChatRef.child("role").setValue("drive");
                                                    }
                                                } else {
                                                    DatabaseReference myChatRef = ref.child("userchats").child(request.getRideUserId()).child(request.getDate() + ";" + request.getRequestingRideID());
                                                    DatabaseReference otherUserChatRef = ref.child("userchats").child(request.getUserId()).child(request.getDate() + ";" + request.getRideId());
                                                    if (iAmDriver()) {
                                                        myChatRef.child("role").setValue("drive");
                                                        otherUserChatRef.child("role").setValue("passenger");
                                                    } else {
                                                        myChatRef.child("role").setValue("passenger");
                                                        otherUserChatRef.child("role").setValue("drive");
                                                    }
                                                }
                                                // Confirmation sets the shared status, notifies, and
                                                // schedules the pickup reminder.
                                                request.setStatus("confirmed");
                                                updateRequest(true);
                                                calculateTimeForPickup();
                                            } else {
                                                new AlertDialog.Builder(NewChatActivity.this)
                                                        .setTitle(getString(R.string.error_word))
                                                        .setMessage(getString(R.string.the_trip_doesnt_have_available_seats))
                                                        .setPositiveButton(getString(R.string.ok), null).show();

                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });

                                    break;
                            }
                        }
                    });
                }
            }
        } else if (request.getStatus().equals("cancelledbyprovider") ||
                request.getStatus().equals("cancelledbyconsumer")) {
            // For a cancelled request past the ride window, gone shows an acknowledgement only.
            // Within the window, the side that cancelled may reactivate.
            if (!timeForRide.equals("early") && !timeForRide.equals("abouttohappen") && !timeForRide.equals("ridetime")) {
                if (timeForRide.equals("gone")) {
                    alertTitle = getString(R.string.the_ride_didnt_happen);

                    actions = new String[]{getString(R.string.ok)};
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                }
            } else if (request.getStatus().contains(chatRole)) {
                // This side cancelled, so it may reactivate by proposing to ride again under its
                // own chatRole.
                alertTitle = getString(R.string.you_didnt_accept_the_ride_but_you_can_reactivate);
                actions = new String[]{getString(R.string.back_word), getString(R.string.ride_request)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                request.setStatus(chatRole + "wouldride");
                                updateRequest(true);
                                break;
                        }
                    }
                });
            } else {
                String genero = "";
                if (user.getGenero().equals("M")) {
                    genero = getString(R.string.him_word);
                } else {
                    genero = getString(R.string.her_word);
                }
                // The other side cancelled. This side can only acknowledge, because reactivation
                // is left to whoever cancelled.
                alertTitle = otherUser.getNickname() + " " + getString(R.string.he_didint_accept_the_ride);
                commitmentText = getString(R.string.ask_to_reactivate_the_ride);
                actions = new String[]{getString(R.string.ok)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        } else if (request.getStatus().equals("confirmed") || request.getStatus().equals("passengerrejectedongoing") || request.getStatus().equals("driverrejectedongoing")
                || request.getStatus().equals("drivernotnear") || request.getStatus().equals("passengernotnear")) {
            // Confirmed and its retry states need a location fix unless location is ignored.
            // Without one, the location-settings alert replaces the dialog.
            if (!ignoreLocation && currentLocation == null) {
                alertLocationError();
                return;
            }
            // Near ride time the passenger can board, nudge the driver or cancel. Early omits the
            // nudge, gone offers report and rating, and any other value offers marking the ride
            // failed.
            if (timeForRide.equals("abouttohappen") || timeForRide.equals("ridetime")) {

                alertTitle = getString(R.string.confirm_the_ride_it_will_cost) + " $" + String.format(Locale.getDefault(), "%.2f ", (rideCost/100.00));
                actions = new String[]{getString(R.string.back_word), getString(R.string.im_on_board), getString(R.string.alert_the_driver) + "!",  getString(R.string.cancel_the_trip)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                // Asks the driver to confirm boarding. The status becomes
                                // driverconfirmongoing, and the driver's device then runs
                                // isNearCounterPart.
                                requestConfirmOngoing("passenger");
                                break;
                            case 2:
                                requestUpdateToCounterpart();
                                break;
                            case 3:
                                cancelCommitment();
                                break;
                        }
                    }
                });
            } else if (timeForRide.equals("early")) {
                alertTitle = getString(R.string.confirm_the_ride_it_will_cost) + " $" + String.format(Locale.getDefault(), "%.2f ", (rideCost/100.00));
                actions = new String[]{getString(R.string.back_word), getString(R.string.im_on_board), getString(R.string.cancel_the_trip)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                requestConfirmOngoing("passenger");
                                break;
                            case 2:
                                cancelCommitment();
                                break;
                        }
                    }
                });
            } else if (timeForRide.equals("gone")) {
                alertTitle = "No sucedió el ride";

                actions = new String[]{getString(R.string.back_word), getString(R.string.report_the_user), getString(R.string.rate_user_message)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                reportCounterpart();
                                break;
                            case 2:
                                rateCounterpart();
                                break;

                        }
                    }
                });

            } else {
                actions = new String[]{getString(R.string.back_word), getString(R.string.cancel_the_trip)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                // Marks the ride failed by this side's chatRole rather than
                                // cancelled, since the ride window has been left.
                                request.setStatus((chatRole.equals("consumer")) ? "failedbyconsumer" : "failedbyprovider");
                                updateRequest(true);
                                break;
                        }
                    }
                });
            }
        } else if (request.getStatus().equals("driveronway")) {
            // While the driver is on the way, the passenger can nudge for a location update or
            // withdraw through cancelCommitment.
            actions = new String[]{getString(R.string.back_word), getString(R.string.request_location), getString(R.string.cancel_the_trip)};
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 1:
                            requestUpdateToCounterpart();
                            break;
                        case 2:
                            cancelCommitment();
                            break;
                    }
                }
            });

        } else if (request.getStatus().equals("failedbyconsumer") || request.getStatus().equals("failedbyprovider")) {
            commitmentText = getString(R.string.unfortunately_your_trip_could_not_be_completed);
            if (request.getStatus().contains(chatRole)) {
                commitmentText = getString(R.string.you_fail_your_commitment);
                if (!request.getStatus().contains(chatRole)) {
                    actions = new String[]{getString(R.string.ok)};
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            } else {
                // The other side failed the ride, so this side may report or rate that user.
                commitmentText = otherUser.getNickname() + " " + getString(R.string.has_cancel_the_commitment_or_he_didnt_response);
                if (!request.getStatus().contains(chatRole)) {
                    actions = new String[]{getString(R.string.back_word), otherUser.getNickname() + " " + getString(R.string.he_broke_the_commitment), getString(R.string.rate_to_user) + " " + otherUser.getNickname()};
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 1:
                                    reportCounterpart();
                                    break;
                                case 2:
                                    rateCounterpart();
                                    break;
                            }
                        }
                    });
                }
            }
        } else if (request.getStatus().equals("ongoing")) {
            // While the trip is ongoing, the passenger's button shows only a toast and writes
            // nothing.
            passengerArrive();
            return;
        } else if (request.getStatus().equals("passengerarrived")) {
            return;
        } else if (request.getStatus().equals("completed")) {
            // After completion the passenger may rate the driver. The rating dialog itself keeps a
            // user from being rated twice at once.
            actions = new String[]{getString(R.string.back_word), getString(R.string.rate_to_user) + " " + otherUser.getNickname()};
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 1:
                            rateCounterpart();
                            break;
                    }
                }
            });
        }


        // Items mean a dialog to show. No items means the current status is written again and the
        // other side notified again.
        if (actions.length > 0) {
            builder.setTitle(alertTitle);
            builder.show();
        } else {
            updateRequest(true);
        }

    }


    /**
     * The driver-side counterpart of performPassengerToDriverAction, with the same structure and
     * closing block. It checks the passenger's (other user's) balance instead of its own, offers
     * on-my-way and passenger-on-board actions, and leaves ending an ongoing trip to the
     * passenger.
     */
    private void performDriverToPassengerAction() {
        //which kind of alert will show to the driver
        String alertTitle = getString(R.string.what_you_want_to_do) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] actions = {};
        String timeForRide = timeForRide();
        String commitmentText;
        String canceltitle;

        if (request.getStatus().equals("new")) {
            return;
        } else if (request.getStatus().equals("providerrejectedchat")) {
            if (!chatRole.equals("provider")) {
                return;
            }
            alertTitle = getString(R.string.rejected_request);
            actions = new String[]{getString(R.string.back_word),getString(R.string.accept_request)};
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 1:
                            request.setStatus("provideracceptedchat");
                            updateRequest(true);
                            break;
                    }
                }
            });
        } else if (request.getStatus().equals("provideracceptedchat")) {
            // The passenger here is the other user. A short balance blocks the proposal, and no
            // add-credit option is offered since the driver cannot top up for them.
            if (otherUser.getBalance() < request.getCostForPassenger()) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle(getString(R.string.insufficient_balance))
                        .setMessage(getString(R.string.the_passenger_doesnt_have_enough_credits))
                        .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
            }
            alertTitle = getString(R.string.request_confirmation) + "?";
            commitmentText = getString(R.string.this_represent_a_commitment_from_your_part);
            actions = new String[]{getString(R.string.back_word), getString(R.string.request_confirmation)};
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 1:
                            // The status becomes consumerwoulddrive or providerwoulddrive, which
                            // the passenger side reads as this side's offer to drive.
                            request.setStatus(chatRole + "woulddrive");
                            updateRequest(true);
                            break;
                    }
                }
            });
        } else if (request.getStatus().equals("consumerwoulddrive") ||
                request.getStatus().equals("providerwoulddrive") ||
                request.getStatus().equals("consumerwouldride") ||
                request.getStatus().equals("providerwouldride")
                ) {
            // Within the ride window, the non-proposer gets back, confirm and cancel. The proposer
            // gets back plus a cancel item in the branch below.
            if (timeForRide.equals("early") || timeForRide.equals("abouttohappen") || timeForRide.equals("ridetime")) {
                commitmentText = "";
                alertTitle = getString(R.string.confirm_you_will_take) +  otherUser.getNickname() + "?";
                commitmentText = getString(R.string.you_will_make_the_commitment_to_be_the_driver);
                if (!request.getStatus().contains(chatRole)) {
                    canceltitle = getString(R.string.not_yet);
                    if (!request.getStatus().contains(chatRole)) {
                        canceltitle = getString(R.string.cancel_the_ride);
                    }
                    actions = new String[]{getString(R.string.back_word), getString(R.string.word_confirm), canceltitle};

                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 1:
                                    String driverRideId;
                                    if (iAmDriver()) {
                                        if (user.getUserID().equals(request.getUserId())) {
                                            driverRideId = request.getRequestingRideID();
                                        } else {
                                            driverRideId = request.getRideId();
                                        }
                                    } else {
                                        if (user.getUserID().equals(request.getUserId())) {
                                            driverRideId = request.getRideId();
                                        } else {
                                            driverRideId = request.getRequestingRideID();
                                        }
                                    }

                                    // Sessions mirror the passenger dialog with the sides swapped.
                                    // This driver's session has reqId cleared, the other user's
                                    // holds the request id, and the passenger entry on the ride
                                    // uses the other user's id.
                                    activeRideRef = ref.child("routes").child("rides").child(request.getDate() + ";" + driverRideId);
                                    userSessionRef =ref.child("routes").child("sessions").child(user.getUserID());
                                    userSessionRef.child("ride").setValue(request.getDate() + ";" + driverRideId);
                                    userSessionRef.child("reqId").setValue(null);

                                    otheruserSessionRef = ref.child("routes").child("sessions").child(rideSuggestion.getUser().getUserID());
                                    otheruserSessionRef.child("ride").setValue(request.getDate() + ";" + driverRideId);
                                    otheruserSessionRef.child("reqId").setValue(request.getId());

                                    activeRideRef.child("passengers").child(rideSuggestion.getUser().getUserID()).setValue(request.getId());

                                    activeRideRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            int spacesLeft;
                                            if (dataSnapshot.exists()) {
                                                if (dataSnapshot.hasChild("availableSpaces")) {
                                                    spacesLeft = ((Number)dataSnapshot.child("availableSpaces").getValue()).intValue();
                                                } else {
                                                    if (iAmDriver()) {
                                                        spacesLeft = myride.getAvailableSpaces();
                                                    } else {
                                                        spacesLeft = rideSuggestion.getRide().getAvailableSpaces();
                                                    }
                                                }
                                            } else {
                                                if (iAmDriver()) {
                                                    spacesLeft = myride.getAvailableSpaces();
                                                } else {
                                                    spacesLeft = rideSuggestion.getRide().getAvailableSpaces();
                                                }
                                            }

                                            // Same seat rule as the passenger dialog: write back,
                                            // then decrement when above zero, or alert that no
                                            // seats are left.
                                            activeRideRef.child("availableSpaces").setValue(spacesLeft);

                                            if (spacesLeft > 0) {
                                                spacesLeft--;
                                                activeRideRef.child("availableSpaces").setValue(spacesLeft);
                                                if (chatRole.equals("consumer")) {
                                                    DatabaseReference myChatRef = ref.child("userchats").child(request.getUserId()).child(request.getDate() + ";" + request.getRideId());
                                                    DatabaseReference otherUserChatRef = ref.child("userchats").child(request.getRideUserId()).child(request.getDate() + ";" + request.getRequestingRideID());
                                                    if (iAmDriver()) {
                                                        myChatRef.child("role").setValue("drive");
                                                        otherUserChatRef.child("role").setValue("passenger");
                                                    } else {
                                                        myChatRef.child("role").setValue("passenger");
                                                        otherUserChatRef.child("role").setValue("drive");
                                                    }
                                                } else {
                                                    DatabaseReference myChatRef = ref.child("userchats").child(request.getRideUserId()).child(request.getDate() + ";" + request.getRequestingRideID());
                                                    DatabaseReference otherUserChatRef = ref.child("userchats").child(request.getUserId()).child(request.getDate() + ";" + request.getRideId());
                                                    if (iAmDriver()) {
                                                        myChatRef.child("role").setValue("drive");
                                                        otherUserChatRef.child("role").setValue("passenger");
                                                    } else {
                                                        myChatRef.child("role").setValue("passenger");
                                                        otherUserChatRef.child("role").setValue("drive");
                                                    }
                                                }
                                                request.setStatus("confirmed");
                                                updateRequest(true);
                                                calculateTimeForPickup();
                                            } else {
                                                new AlertDialog.Builder(NewChatActivity.this)
                                                        .setTitle(getString(R.string.error_word))
                                                        .setMessage(getString(R.string.you_dont_have_avaliable_seats))
                                                        .setPositiveButton(getString(android.R.string.ok), null).show();
                                            }
                                        }
                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                    break;
                                case 2:
                                    request.setStatus((chatRole.equals("consumer")) ? "cancelledbyconsumer" : "cancelledbyprovider");
                                    updateRequest(true);
                                    break;
                            }
                        }
                    });
                } else {
                    // canceltitle becomes cancel_the_ride when this side proposed. Either way,
                    // item 1 cancels by chatRole.
                    canceltitle = getString(R.string.not_yet);
                    if (request.getStatus().contains(chatRole)) {
                        canceltitle = getString(R.string.cancel_the_ride);
                    }
                    actions = new String[]{getString(R.string.back_word), canceltitle};
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 1:
                                    request.setStatus((chatRole.equals("consumer")) ? "cancelledbyconsumer" : "cancelledbyprovider");
                                    updateRequest(true);
                                    break;
                            }
                        }
                    });
                }
            } else if (timeForRide.equals("gone")) {
                // Past the window a proposal can no longer be confirmed; the dialog only
                // acknowledges.
                alertTitle = getString(R.string.the_ride_didnt_happen);
                actions = new String[]{getString(R.string.ok)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            } else {
                actions = new String[]{getString(R.string.back_word), getString(R.string.cancel_the_ride)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                request.setStatus((chatRole.equals("consumer")) ? "cancelledbyconsumer" : "cancelledbyprovider");
                                updateRequest(true);
                                break;
                        }
                    }
                });
            }
        } else if (request.getStatus().equals("cancelledbyprovider")
                || request.getStatus().equals("cancelledbyconsumer")) {

            // Inside the window, the side that cancelled may reactivate by offering to drive
            // again, and the other side only acknowledges. Past it, the non-cancelling side may
            // report the user who cancelled.
            if (timeForRide.equals("early") || timeForRide.equals("abouttohappen") || timeForRide.equals("ridetime")) {
                if (request.getStatus().contains(chatRole)) {
                    alertTitle = getString(R.string.you_didnt_accept_the_ride_but_you_can_reactivate);
                    actions = new String[]{getString(R.string.back_word), getString(R.string.offer_the_ride)};
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 1:
                                    request.setStatus(chatRole + "woulddrive");
                                    updateRequest(true);
                                    break;
                            }
                        }
                    });
                } else {
                    alertTitle = otherUser.getNickname() + " " + getString(R.string.he_didint_accept_the_ride);
                    commitmentText = getString(R.string.ask_to_reactivate_the_ride);
                    actions = new String[]{getString(android.R.string.ok)};
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            } else if (!request.getStatus().contains(chatRole)) {
                actions = new String[]{getString(R.string.back_word), getString(R.string.report_to) + " " + otherUser.getNickname()};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                reportCounterpart();
                                break;
                        }
                    }
                });
            }
        } else if (request.getStatus().equals("confirmed") || request.getStatus().equals("passengerrejectedongoing") || request.getStatus().equals("driverrejectedongoing")
                || request.getStatus().equals("drivernotnear") || request.getStatus().equals("passengernotnear")) {
            // Same location gate as the passenger dialog: no fix and location not ignored means
            // the settings alert instead of a dialog.
            if (!ignoreLocation && currentLocation == null) {
                alertLocationError();
                return;
            }
            // Near ride time the driver can mark on the way, confirm the passenger is on board
            // (which asks the passenger), send a nudge, or cancel.
            if (timeForRide.equals("abouttohappen") || timeForRide.equals("ridetime")) {
                alertTitle = getString(R.string.is_time_for_the_ride);
                String genero = "";
                if (rideSuggestion.getUser().getGenero().equals("M")) {
                    genero = getString(R.string.him_word);
                } else {
                    genero = getString(R.string.her_word);
                }
                actions = new String[]{getString(R.string.back_word), getString(R.string.im_on_my_way), getString(R.string.passenger_on_board), "¡" + getString(R.string.please_answer) + "!", getString(R.string.cancel_the_trip)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                // driveronway is written and announced without any location check.
                                request.setStatus("driveronway");
                                updateRequest(true);
                                break;
                            case 2:
                                // The status becomes passengerconfirmongoing, so the passenger's
                                // device runs isNearCounterPart.
                                requestConfirmOngoing("driver");
                                break;
                            case 3:
                                requestUpdateToCounterpart();
                                break;
                            case 4:
                                cancelCommitment();
                                break;
                        }
                    }
                });
            } else if (timeForRide.equals("early")) {
                alertTitle = getString(R.string.its_not_time_yet);
                commitmentText = getString(R.string.penalty_commitment);
                if (rideSuggestion.getUser().getGenero().equals("M")) {
                }
                actions = new String[]{getString(R.string.back_word), getString(R.string.im_on_my_way), getString(R.string.passenger_on_board), getString(R.string.cancel_the_trip)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                request.setStatus("driveronway");
                                updateRequest(true);
                                break;
                            case 2:
                                requestConfirmOngoing("driver");
                                break;
                            case 3:
                                cancelCommitment();
                                break;
                        }
                    }
                });
            } else if (timeForRide.equals("gone")) {
                // When gone, the driver may report or rate the passenger.
                alertTitle = getString(R.string.the_ride_has_not_been_made);
                commitmentText = getString(R.string.you_have_not_been_gone_for_the_passenger);


                actions = new String[]{getString(R.string.back_word),  getString(R.string.report_the_user),  getString(R.string.rate_user_message)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                reportCounterpart();
                                break;
                            case 2:
                                rateCounterpart();
                                break;

                        }
                    }
                });
            } else {
                // Any other time value offers only cancellation by chatRole.
                actions = new String[]{getString(R.string.back_word), getString(R.string.cancel_the_ride)};
                builder.setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                request.setStatus((chatRole.equals("consumer")) ? "cancelledbyconsumer" : "cancelledbyprovider");
                                updateRequest(true);
                                break;
                        }
                    }
                });
            }
        } else if (request.getStatus().equals("driveronway")) {
            // While on the way, the driver can confirm boarding, ask for a location update, or
            // withdraw.
            actions = new String[]{getString(R.string.back_word), getString(R.string.passenger_on_board), getString(R.string.request_location), getString(R.string.cancel_the_ride)};
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 1:
                            requestConfirmOngoing("driver");
                            break;
                        case 2:
                            requestUpdateToCounterpart();
                            break;
                        case 3:
                            cancelCommitment();
                            break;
                    }
                }
            });
        } else if (request.getStatus().equals("ongoing")) {
            // The driver cannot end an ongoing trip from here; only a toast is shown.
            Toast.makeText(this, getString(R.string.only_the_passenger_can_end_the_ride), Toast.LENGTH_SHORT).show();
            return;
        } else if (request.getStatus().equals("passengerarrived")) {
            return;
        } else if (request.getStatus().equals("completed")) {
            // After completion the driver may rate the passenger.
            alertTitle = getString(R.string.succesfull_ride) + "!";
            actions = new String[]{getString(R.string.back_word), getString(R.string.rate_to_user) + " " + otherUser.getNickname()};
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 1:
                            rateCounterpart();
                            break;
                    }
                }
            });
        } else if (request.getStatus().equals("failedbyconsumer") || request.getStatus().equals("failedbyprovider")) {
            commitmentText = getString(R.string.the_ride_was_not_made);
            if (request.getStatus().contains(chatRole)) {
                commitmentText = getString(R.string.you_fail_your_commit);
                if (!request.getStatus().contains(chatRole)) {
                    actions = new String[]{getString(android.R.string.ok)};
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            } else {
                // The other side failed the ride, so this side may report or rate that user.
                commitmentText = otherUser.getNickname() + " " + getString(R.string.he_cancel_the_commitment_passenger);
                if (!request.getStatus().contains(chatRole)) {
                    actions = new String[]{getString(R.string.back_word), otherUser.getNickname() + " " + getString(R.string.he_broke_the_commitment), getString(R.string.rate_to_user) + " " + otherUser.getNickname()};
                    builder.setItems(actions, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 1:
                                    reportCounterpart();
                                    break;
                                case 2:
                                    rateCounterpart();
                                    break;
                            }
                        }
                    });
                }
            }
        }


        // Same closing rule as the passenger dialog: show the items, or write and notify the
        // current status again.
        if (actions.length > 0) {
            builder.setTitle(alertTitle);
            builder.show();
        } else {
            updateRequest(true);
        }


    }

    private void alertLocationError() {
        // Offers to open the system location settings. The other button only closes the alert.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.location_error))
                .setMessage(getString(R.string.location_needs_to_be_active))
                .setPositiveButton(getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Stores this device's position for the request so the other side's isNearCounterPart can
     * measure distance. It then sets the status that asks the other role to confirm. Writing null
     * removes any stored point.
     */
    private void requestConfirmOngoing(String byrole) {
        if (!ignoreLocation && currentLocation == null) {
            alertLocationError();
        } else {
            // A side that ignores its location may have no fix: it leaves no point to measure from.
            Point confirmationPoint = (currentLocation == null) ? null : new Point(currentLocation.getLatitude(), currentLocation.getLongitude());
            ref.child("routes").child("confirmLocation").child(domain).child(request.getId()).setValue(confirmationPoint);

            // A passenger's request yields driverconfirmongoing, and a driver's request yields
            // passengerconfirmongoing; each names the side asked to answer.
            if (byrole.equals("passenger")) {
                request.setStatus("driverconfirmongoing");
            } else if (byrole.equals("driver")) {
                request.setStatus("passengerconfirmongoing");
            }
            updateRequest(true);
            // Both roles see the same toast text after the request is sent.
            Toast.makeText(this, getString(R.string.confirmation_asked_to_passenger), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the request status first. For proposal, cancel, confirm, on-way, confirm-ongoing,
     * reject-ongoing and ongoing statuses it also writes two chat list summaries, one for the
     * request's creator and one for the other user. Any other status changes only the status node.
     */
    private void updateRequest(boolean notify) {
        DatabaseReference requestRef = ref.child("routes").child("requests").child(domain).child(request.getId());
        requestRef.child("status").setValue(request.getStatus());

        // The pronoun comes from the acting user's genero field: M selects him_word, and any other
        // value selects her_word.
        String genderText;
        if (user.getGenero().equals("M")) {
            genderText = getString(R.string.him_word);
        } else {
            genderText = getString(R.string.her_word);
        }

        // Example: when the creator sets consumerwoulddrive, lastActivityMessageForUser gets the
        // first-person text and lastActivityMessageForRideUser gets the actor's nickname plus the
        // request text. A non-creator writes the same two texts into the swapped fields.
        if (request.getStatus().equals("consumerwoulddrive")) {
            if (request.getUserId().equals(user.getUserID())) {
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.confirm_that_it_will_be_in_your_ride));
                requestRef.child("lastActivityMessageForRideUser").setValue(user.getNickname() + " " + getString(R.string.wants_to_confirm_that_you_will_be_in_the_ride));
            } else {
                //myself
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.confirm_that_it_will_be_in_your_ride));
                //other user
                requestRef.child("lastActivityMessageForUser").setValue(user.getNickname() + " " + getString(R.string.wants_to_confirm_that_you_will_be_in_the_ride));
            }
        } else if ( request.getStatus().equals("providerwoulddrive")) {
            if (request.getUserId().equals(user.getUserID())) {
                //myself
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.confirm_that_it_will_be_in_your_ride));
                //other user
                requestRef.child("lastActivityMessageForRideUser").setValue(user.getNickname() + " " + getString(R.string.wants_to_confirm_that_you_will_be_in_the_ride));
            } else {
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.confirm_that_it_will_be_in_your_ride));
                requestRef.child("lastActivityMessageForUser").setValue(user.getNickname() + " " + getString(R.string.wants_to_confirm_that_you_will_be_in_the_ride));
            }
        } else if (request.getStatus().equals("consumerwouldride")) {
            if (request.getUserId().equals(user.getUserID())) {
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.you_want_to_confirm_that_he_is_going_to_take_you));
                requestRef.child("lastActivityMessageForRideUser").setValue(user.getNickname() + " " + getString(R.string.you_want_to_confirm_that_you_will_take) + " " + genderText);
            } else {
                //myself
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.you_want_to_confirm_that_he_is_going_to_take_you));
                //other user
                requestRef.child("lastActivityMessageForUser").setValue(user.getNickname() + " " + getString(R.string.wants_to_confirm_that_you_will_be_in_the_ride));
            }

        } else if ( request.getStatus().equals("providerwouldride")) {
            if (request.getUserId().equals(user.getUserID())) {
                //myself
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.you_want_to_confirm_that_he_is_going_to_take_you));
                //other user
                requestRef.child("lastActivityMessageForRideUser").setValue(user.getNickname() + " " + getString(R.string.you_want_to_confirm_that_you_will_take) + " " + genderText);
            } else {
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.you_want_to_confirm_that_he_is_going_to_take_you));
                requestRef.child("lastActivityMessageForUser").setValue(user.getNickname() + " " + getString(R.string.wants_to_confirm_that_you_will_be_in_the_ride));
            }
        } else if ( request.getStatus().equals("cancelledbyprovider") || request.getStatus().equals("cancelledbyconsumer")) {
            if (request.getUserId().equals(user.getUserID())) {
                //myself
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.you_has_cancel_the_ride));
                //other user
                requestRef.child("lastActivityMessageForRideUser").setValue(user.getNickname() + " " + getString(R.string.he_cancel_the_ride));
            } else {
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.you_has_cancel_the_ride));
                requestRef.child("lastActivityMessageForUser").setValue(user.getNickname() + " " + getString(R.string.he_cancel_the_ride));
            }
        } else if ( request.getStatus().equals("confirmed")) {
            if (request.getUserId().equals(user.getUserID())) {
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.you_has_accepted_the_ride));
                requestRef.child("lastActivityMessageForRideUser").setValue(user.getNickname() + " " + getString(R.string.he_has_accepted_the_ride));
            } else {
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.you_has_accepted_the_ride));
                requestRef.child("lastActivityMessageForUser").setValue(user.getNickname() + " " + getString(R.string.he_has_accepted_the_ride));
            }
        } else if ( request.getStatus().equals("driveronway")) {
            if (request.getUserId().equals(user.getUserID())) {
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.you_mark_that_you_are_going));
                requestRef.child("lastActivityMessageForRideUser").setValue(user.getNickname() + " " + getString(R.string.he_is_on_his_way));
            } else {
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.you_mark_that_you_are_going));
                requestRef.child("lastActivityMessageForUser").setValue(user.getNickname() + " " + getString(R.string.he_is_on_his_way));
            }
        } else if ( request.getStatus().equals("passengerconfirmongoing")) {
            if (request.getUserId().equals(user.getUserID())) {
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.you_request_to_start_the_ride));
                requestRef.child("lastActivityMessageForRideUser").setValue(user.getNickname() + " " + getString(R.string.he_wants_to_start_the_ride));
            } else {
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.you_request_to_start_the_ride));
                requestRef.child("lastActivityMessageForUser").setValue(user.getNickname() + " " + getString(R.string.he_wants_to_start_the_ride));
            }
        } else if ( request.getStatus().equals("driverconfirmongoing")) {
            if (request.getUserId().equals(user.getUserID())) {
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.you_request_to_start_the_ride));
                requestRef.child("lastActivityMessageForRideUser").setValue(user.getNickname() + " " + getString(R.string.he_wants_to_start_the_ride));
            } else {
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.you_request_to_start_the_ride));
                requestRef.child("lastActivityMessageForUser").setValue(user.getNickname() + " " + getString(R.string.he_wants_to_start_the_ride));
            }
        } else if ( request.getStatus().equals("driverrejectedongoing")) {
            if (request.getUserId().equals(user.getUserID())) {
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.you_rejected_to_start_the_ride));
                requestRef.child("lastActivityMessageForRideUser").setValue(user.getNickname() + " " + getString(R.string.he_rejected_to_start_the_ride));
            } else {
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.you_rejected_to_start_the_ride));
                requestRef.child("lastActivityMessageForUser").setValue(user.getNickname() + " " + getString(R.string.he_rejected_to_start_the_ride));
            }
        } else if ( request.getStatus().equals("passengerrejectedongoing")) {
            if (request.getUserId().equals(user.getUserID())) {
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.you_rejected_to_start_the_ride));
                requestRef.child("lastActivityMessageForRideUser").setValue(user.getNickname() + " " + getString(R.string.he_rejected_to_start_the_ride));
            } else {
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.you_rejected_to_start_the_ride));
                requestRef.child("lastActivityMessageForUser").setValue(user.getNickname() + " " + getString(R.string.he_rejected_to_start_the_ride));
            }
        } else if ( request.getStatus().equals("ongoing")) {
            // For ongoing, both fields get the same text, so the branch on who acted makes no
            // difference.
            if (request.getUserId().equals(user.getUserID())) {
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.the_trip_has_started));
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.the_trip_has_started));
            } else {
                requestRef.child("lastActivityMessageForRideUser").setValue(getString(R.string.the_trip_has_started));
                requestRef.child("lastActivityMessageForUser").setValue(getString(R.string.the_trip_has_started));
            }

        }

        // The status string itself is sent as the message type, and SendNotification turns it into
        // a sentence.
        if (notify)  {
            //notify the counterpart
            ref.child("notifIds").child(otherUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String token = (String) dataSnapshot.getValue();
                    new SendNotification().execute(otherUserId, request.getStatus(), token);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }


    /**
     * True when this user drives. Example: consumerwoulddrive with chatRole consumer holds because
     * this side offered to drive. providerwouldride with chatRole consumer also holds, because the
     * other side wants a ride. Any status holds when the suggested ride's role is passenger.
     */
    private boolean iAmDriver() {
        return (request.getStatus().contains("drive") && request.getStatus().contains(chatRole)  )
                || ( request.getStatus().contains("ride") && !request.getStatus().contains(chatRole) )
                || rideSuggestion.getRide().getRole().equals("passenger");
    }

    /**
     * Puts the current time into a bucket relative to departure, taken as the earlier start hour
     * of the two rides on the request date.
     */
    private String timeForRide() {
        Calendar currentDate = Calendar.getInstance();
        SimpleDateFormat reqdateformatter = new SimpleDateFormat("yyyy-MM-dd",new java.util.Locale("en" ,"US"));
        Calendar rideDate =  Calendar.getInstance();
        try {
            rideDate.setTime(reqdateformatter.parse(request.getDate()));
            rideDate.set(Calendar.HOUR_OF_DAY, 0);
            rideDate.set(Calendar.MINUTE, 0);
            rideDate.set(Calendar.SECOND, 0);
            rideDate.set(Calendar.MILLISECOND, 0);
            // departure is the earlier of both rides' start hours
            if (myride.getFromHour() < rideSuggestion.getRide().getFromHour()) {
                rideDate.add(Calendar.SECOND,myride.getFromHour());
            } else {
                rideDate.add(Calendar.SECOND,rideSuggestion.getRide().getFromHour());
            }

            // Seconds until departure: positive before it, negative after.
            long anticipation = (rideDate.getTimeInMillis() - currentDate.getTimeInMillis()) / 1000;
            // Over 5400 s (90 min) is early. Under -1800 s is gone. From -1800 to 0, exclusive, is
            // ridetime. Everything else, from 0 to 5400 and exactly -1800, is abouttohappen.
            // Example: 8:00 start checked at 7:00 gives 3600, so abouttohappen.
            if (anticipation > 5400) {
                return "early";
            } else if (anticipation < -1800) {
                return "gone";
            } else if ((anticipation >  -1800) && (anticipation < 0)) {
                return "ridetime";
            } else {
                return "abouttohappen";
            }
        } catch (ParseException e) {
            // A bad date returns an empty string, which matches none of the buckets the callers
            // compare against.
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Withdraws from a confirmed ride. It clears sessions, removes the passenger from the driver's
     * ride, returns a seat, restores each chat's original role, cancels the reminder and notifies.
     */
    private void cancelCommitment() {
        // More than 90 minutes out, withdrawing counts as a cancellation; inside the window it
        // counts as a failure. When gone, the status is left as it was and still rewritten by
        // updateRequest. Each timeForRide call reads the clock again.
        if (timeForRide().equals("early")) {
            request.setStatus((chatRole.equals("consumer")) ? "cancelledbyconsumer" : "cancelledbyprovider");
        } else if (timeForRide().equals("abouttohappen") || timeForRide().equals("ridetime") ){
            request.setStatus((chatRole.equals("consumer")) ? "failedbyconsumer" : "failedbyprovider");
        }


        boolean isSelf = user.getUserID().equals(chatEntry.getRequest().getUserId());
        String driverUserId,passengerUserId;
        String driverRideId;
        // The driver and passenger user ids and the driver's ride id come from iAmDriver together
        // with which side created the request.
        if (iAmDriver()) {
            driverUserId = user.getUserID();
            if (isSelf) {
                passengerUserId = chatEntry.getRequest().getRideUserId();
            } else {
                passengerUserId = chatEntry.getRequest().getUserId();
            }


            if (user.getUserID().equals(request.getUserId())) {
                driverRideId = request.getRequestingRideID();
            } else {
                driverRideId = request.getRideId();
            }

        } else {
            passengerUserId = user.getUserID();
            if (isSelf) {
                driverUserId = chatEntry.getRequest().getRideUserId();
            } else {
                driverUserId = chatEntry.getRequest().getUserId();
            }

            if (user.getUserID().equals(request.getUserId())) {
                driverRideId = request.getRideId();
            } else {
                driverRideId = request.getRequestingRideID();
            }
        }


        DatabaseReference  passengerSessionRef = ref.child("routes").child("sessions").child(passengerUserId);
        // The passenger's whole session node is deleted. The driver keeps theirs and loses only
        // this passenger's entry.
        passengerSessionRef.removeValue();
        ref.child("routes").child("sessions").child(driverUserId).child("passengers").child(passengerUserId).removeValue();
        activeRideRef = ref.child("routes").child("rides").child(request.getDate() + ";" + driverRideId);



        activeRideRef.child("passengers").child(passengerUserId).removeValue();
        activeRideRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    int spacesLeft;
                    // An existing count gets the seat back, so 1 becomes 2. Without the node, the
                    // ride's stored count is written unchanged.
                    if (dataSnapshot.hasChild("availableSpaces")) {
                        spacesLeft = ((Number)dataSnapshot.child("availableSpaces").getValue()).intValue();
                        spacesLeft++;
                    } else {
                        if (iAmDriver()) {
                            spacesLeft = myride.getAvailableSpaces();
                        } else {
                            spacesLeft = rideSuggestion.getRide().getAvailableSpaces();
                        }
                    }

                    activeRideRef.child("availableSpaces").setValue(spacesLeft);

                    // With at least one seat, both chat entries return to the roles of their
                    // original rides, and the reminder cancellation is sent.
                    if (spacesLeft > 0) {
                        if (chatRole.equals("consumer")) {
                            DatabaseReference myChatRef = ref.child("userchats").child(request.getUserId()).child(request.getDate() + ";" + request.getRideId());
                            DatabaseReference otherUserChatRef = ref.child("userchats").child(request.getRideUserId()).child(request.getDate() + ";" + request.getRequestingRideID());
                            myChatRef.child("role").setValue(myride.getRole());
                            otherUserChatRef.child("role").setValue(rideSuggestion.getRide().getRole());
                        } else {
                            DatabaseReference myChatRef = ref.child("userchats").child(request.getRideUserId()).child(request.getDate() + ";" + request.getRequestingRideID());
                            DatabaseReference otherUserChatRef = ref.child("userchats").child(request.getUserId()).child(request.getDate() + ";" + request.getRideId());
                            myChatRef.child("role").setValue(myride.getRole());
                            otherUserChatRef.child("role").setValue(rideSuggestion.getRide().getRole());
                        }
                        cancelTimeForPickup();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Runs before the seat callback fires, so the status write and notification do not wait
        // for the ride read.
        updateRequest(true);
    }

    /**
     * Sends a nudge. Its text matches no status case, so SendNotification prefixes it with the
     * nickname, giving "nick: nick" plus needs_confirmation and "!".
     */
    private void requestUpdateToCounterpart() {
        ref.child("notifIds").child(otherUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String token = (String) dataSnapshot.getValue();
                new SendNotification().execute(otherUserId,user.getNickname() + getString(R.string.needs_confirmation) + "!" , token);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shows a full-screen rating dialog for the other user. On submit it sends the stars in the
     * background, stores a comment under the other user, clears the pending comment, and shows a
     * progress dialog until the send completes.
     */
    private void rateCounterpart() {
        rankDialog = new Dialog(NewChatActivity.this, R.style.AppTheme);
        rankDialog.setContentView(R.layout.rank_dialog);
        rankDialog.setCancelable(true);
        ratingBar = (RatingBar) rankDialog.findViewById(R.id.ratingBar);
        commentEdit = (EditText)  rankDialog.findViewById(R.id.commentEditText);

        TextView text = (TextView) rankDialog.findViewById(R.id.rank_dialog_text1);
        text.setText(getString(R.string.rate_user_message) + " " + otherUser.getNickname());

        final Application mApp = ((Application)getApplication());
        // The application object's alreadyRatingUser decides whether to proceed for this nickname.
        // The nickname is registered with addRatingUser and released with removeRatedUser after
        // submission.
        boolean shouldRate = !mApp.alreadyRatingUser(otherUser.getNickname());
        if (shouldRate) {
            mApp.addRatingUser(otherUser.getNickname());

            updateButton = (Button) rankDialog.findViewById(R.id.rank_dialog_button);
            // Submit stays disabled until the rating bar reports a change.
            updateButton.setEnabled(false);

            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    updateButton.setEnabled(true);
                }
            });

            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String rideUrl = "https://ratings.carpool.example/api/data/updaterating/?id=" + otherUser.getUserID();
                    // The rating goes to the ratings endpoint, with the other user's id in the
                    // query and the star value as the second argument. The thank-you toast appears
                    // before the request finishes.
                    Toast.makeText(NewChatActivity.this, getString(R.string.thanks_for_using_syledor) + "!", Toast.LENGTH_SHORT).show();
                    //send the rating in background
                    new RatingSendRequest().execute(rideUrl, "" + ratingBar.getRating());

                    //comment and rating for the other user
                    DatabaseReference newComment = ref.child("comments").child(otherUser.getUserID()).push();
                    // A new pushed node holds the comment text and the star value under the other
                    // user's comments.
                    newComment.child("comment").setValue(commentEdit.getText().toString());
                    newComment.child("rating").setValue(ratingBar.getRating());
                    //set the user comment as done
                    DatabaseReference newPendingComment = ref.child("pendingcomments").child(user.getUserID()).child(otherUser.getUserID());
                    // Setting null deletes this user's pending-comment entry for the other user.
                    newPendingComment.setValue(null);

                    mApp.removeRatedUser(otherUser.getNickname());
                    showingRating = false;
                    if (!isFinishing()) {
                        rankDialog.dismiss();
                    }
                    // Shown after the task starts. onPostExecute runs on the main thread after
                    // this handler returns, so the dialog exists by the time it is dismissed.
                    ratingSendDialog = ProgressDialog.show(NewChatActivity.this, "", getString(R.string.sending_please_wait), true);

                }
            });
            // The later call wins, so the dialog ends up not cancelable and can be closed only by
            // submitting.
            rankDialog.setCancelable(false);
            try {
                showingRating = true;
                rankDialog.show();
            } catch (Exception e) {

            }
        }
    }

    private void reportCounterpart() {
        // Opens the report screen for the ride: the user's own ride when role is drive, else the
        // suggested ride.
        Intent i = new Intent(this,ReportActivity.class);
        i.putExtra("rideID", (role.equals("drive")) ? myride.getId(): rideSuggestion.getRide().getId());
        i.putExtra("otherUserId", otherUserId);
        i.putExtra("user", user);
        i.putExtra("currentReportType", "ride");
        startActivity(i);
    }

    private void appealFailure() {
        Intent i = new Intent(this,ReportActivity.class);
        i.putExtra("rideID", (role.equals("drive")) ? myride.getId(): rideSuggestion.getRide().getId());
        i.putExtra("otherUserId", otherUserId);
        i.putExtra("user", user);
        i.putExtra("currentReportType", "appeal");
        startActivity(i);
    }

    private void addCredit() {
        // Opens the credits screen for this user so they can top up after a shortfall alert.
        Intent i = new Intent(this, CreditsActivity.class);
        i.putExtra("userID", user.getUserID());
        startActivity(i);
    }

    /*
    PRIVATE CLASSES
     */
    private class RatingSendRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // urls[0] is the endpoint and urls[1] the rating text. An IOException becomes a fixed
            // message, so onPostExecute always receives a string.
            String result = "";
            NetworkHandler networkHandler = new NetworkHandler();
            try {
                result = networkHandler.downloadUrl(urls[0], true, urls[1], false);
            } catch (IOException e) {
                e.printStackTrace();
                result = "Unable to retrieve web page. URL may be invalid.";
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            // Only the result is logged. The progress dialog is dismissed unless the activity is
            // finishing.
            Log.i("Rating Result:", result);
            //dismiss dialog
            if (!isFinishing()) {
                ratingSendDialog.dismiss();
            }
        }
    }

    private class  SendNotification extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // params hold the recipient id, the message type and the push token in that order. The
            // sender and request are read from the activity's fields on the background thread.
            String result = "";
            String notificationUrl = "https://api.carpool.example/api/notifs/send";
            String recipientID = params[0];
            String messageType = params[1];
            String reqID  = request.getId();
            String token = params[2];
            NetworkHandler notificationSender = new NetworkHandler();
            try {
                // Default text for chat messages and nudges: the sender's nickname, a colon, then
                // the type string as given.
                String message = user.getNickname() + ": " + messageType;
                String genderText;
                if (user.getGenero().equals("M")) {
                    genderText = getString(R.string.him_word);
                } else {
                    genderText = getString(R.string.her_word);
                }
                // Status types map to localized sentences. Those past the chat and proposal stages
                // append _alert to the request id, so abc becomes abc_alert, while chat
                // acceptance, proposals and plain messages keep the bare id.
                switch (messageType) {
                    case "provideracceptedchat":
                        message = user.getNickname() + " " + getString(R.string.he_accept_the_chat);
                        break;
                    case "providerrejectedchat":
                        message = user.getNickname() + " " + getString(R.string.he_rejected_the_chat);
                        break;
                    case "consumerwoulddrive":
                        message = user.getNickname() + " " + getString(R.string.wants_to_confirm_that_you_are_going_with) + " " + genderText;
                        break;
                    case "providerwoulddrive":
                        message = user.getNickname() + " " + getString(R.string.wants_to_confirm_that_you_are_going_with) + " " + genderText;
                        break;
                    case "consumerwouldride":
                        message = user.getNickname() + " " + getString(R.string.wants_to_confirm_that_you_will_take);
                        break;
                    case "providerwouldride":
                        message = user.getNickname() + " " + getString(R.string.wants_to_confirm_that_you_will_take);
                        break;
                    case "cancelledbyprovider":
                        reqID += "_alert";
                        message = user.getNickname() + " " + getString(R.string.he_cancel_the_ride);
                        break;
                    case "cancelledbyconsumer":
                        reqID += "_alert";
                        message = user.getNickname() + " " + getString(R.string.he_cancel_the_ride);
                        break;
                    case "confirmed":
                        reqID += "_alert";
                        message = user.getNickname() + " " + getString(R.string.he_has_confirm_the_ride);
                        break;
                    case "driveronway":
                        reqID += "_alert";
                        message = user.getNickname() + " " + getString(R.string.he_is_on_his_way_two);
                        break;
                    case "passengerconfirmongoing":
                        reqID += "_alert";
                        message = user.getNickname() + " " + getString(R.string.he_wants_to_start_the_ride);
                        break;
                    case "driverconfirmongoing":
                        reqID += "_alert";
                        message = user.getNickname() + " " + getString(R.string.he_wants_to_start_the_ride);
                        break;
                    case "drivernotnear":
                        reqID += "_alert";
                        message = getString(R.string.you_are_not_close_to) + " " + user.getNickname();
                        break;
                    case "passengernotnear":
                        reqID += "_alert";
                        message = getString(R.string.you_are_not_close_to) + " " + user.getNickname();
                        break;
                    case "driverrejectedongoing":
                        reqID += "_alert";
                        message = user.getNickname() + " " + getString(R.string.he_rejected_the_ride);
                        break;
                    case "passengerrejectedongoing":
                        reqID += "_alert";
                        message = user.getNickname() + " " + getString(R.string.he_rejected_the_ride);
                        break;
                    case "ongoing":
                        reqID += "_alert";
                        message = user.getNickname() + " " + getString(R.string.the_ride_started);
                        break;
                }

                // The payload carries the message, request id, sender id and nickname, recipient
                // token and id, and a fixed mode value.
                JSONObject messageInfo = new JSONObject();
                messageInfo.put("message", message);
                messageInfo.put("reqId", reqID);
                messageInfo.put("from_user", user.getUserID());
                messageInfo.put("from_usernickname", user.getNickname());
                messageInfo.put("to_user_token", token);
                messageInfo.put("to_user", recipientID);
                messageInfo.put("mode", "production");

                // Posted as the body text. Failures become fixed strings that are only logged.
                result = notificationSender.downloadUrl(notificationUrl,true, messageInfo.toString(), true);
            } catch (IOException e) {
                e.printStackTrace();
                result = "Unable to retrieve web page. URL may be invalid.";
            } catch (JSONException e) {
                e.printStackTrace();
                result = "Bad formed JSON";
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            Log.e("Notif send result", result);
        }
    }

    /**
     * Adapter over the activity's message list, shared by reference. update just calls
     * notifyDataSetChanged after listenChat appends a message.
     */
    private static class MessageListAdapter extends BaseAdapter {

        final List<NewChatActivity.MessageEntry> messages;
        final Context context;

        public MessageListAdapter(Context context, List<NewChatActivity.MessageEntry> messages) {
            this.context = context;
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, which works because messages are only appended.
            return position;
        }

        /**
         * Inflates a new row each time instead of reusing convertView, because left and right
         * messages use different layouts and a recycled row could belong to the other side.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            NewChatActivity.MessageEntry message = messages.get(position);

            switch (message.getSide()) {
                case LEFT:
                    rowView = inflater.inflate(R.layout.message_left, parent, false);
                    ImageView leftArrowImageView = (ImageView) rowView.findViewById(R.id.left_arrow);
                    // The bubble arrow is tinted to match its side's message colour.
                    leftArrowImageView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.message_left, context.getTheme()));
                    break;
                case RIGHT:
                    rowView = inflater.inflate(R.layout.message_right, parent, false);
                    ImageView rightArrowImageView = (ImageView) rowView.findViewById(R.id.right_arrow);
                    rightArrowImageView.setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.message_right, context.getTheme()));
                    break;
            }

            TextView chatText = (TextView) rowView.findViewById(R.id.message_text);
            chatText.setText(message.getText());

            return rowView;
        }

        public void update() {
            notifyDataSetChanged();
        }

    }

    /**
     * One chat bubble: its text and the side it is drawn on, fixed at creation.
     */
    private static class MessageEntry {
        enum Side { LEFT, RIGHT }
        private String text;
        private NewChatActivity.MessageEntry.Side side;

        public MessageEntry(String text, NewChatActivity.MessageEntry.Side side) {
            this.text = text;
            this.side = side;
        }

        public String getText() {
            return text;
        }

        public NewChatActivity.MessageEntry.Side getSide() {
            return side;
        }
    }

    /*
    PICKUP REMINDER
     */
    private void calculateTimeForPickup() {
        // Works out when the driver should leave: the ride start on the request date minus driving
        // time from the driver's origin to the passenger's origin. The time is fetched from the
        // Directions API, and the result feeds the reminder tasks.
        Point originPointA, originPointB;
        if (role.equals("drive")) {
            originPointA = rideSuggestion.getRide().getRoute().get(0);
            originPointB = myride.getRoute().get(0);
        } else {
            originPointA = rideSuggestion.getRide().getRoute().get(0);
            originPointB = myride.getRoute().get(0);
        }

        SimpleDateFormat reqdateformatter = new SimpleDateFormat("yyyy-MM-dd",new java.util.Locale("en" ,"US"));
        Calendar rideDate = Calendar.getInstance();
        try {
            rideDate.setTime(reqdateformatter.parse(request.getDate()));
            rideDate.set(Calendar.HOUR_OF_DAY, 0);
            rideDate.set(Calendar.MINUTE, 0);
            rideDate.set(Calendar.SECOND, 0);
            rideDate.set(Calendar.MILLISECOND, 0);
            // The start hour comes from the user's own ride when role is passenger, otherwise from
            // the suggested ride.
            if (role.equals("passenger")) {
                rideDate.add(Calendar.SECOND,myride.getFromHour());
            } else {
                rideDate.add(Calendar.SECOND,rideSuggestion.getRide().getFromHour());
            }

            // Milliseconds for the ride start. The query below divides by 1000 to send epoch
            // seconds.
            long timeForPickup = rideDate.getTimeInMillis();

            // A: passenger origin, B: driver origin
            if (role.equals("drive")) {
                originPointA = rideSuggestion.getRide().getRoute().get(0);
                originPointB = myride.getRoute().get(0);
            } else {
                originPointB = rideSuggestion.getRide().getRoute().get(0);
                originPointA = myride.getRoute().get(0);
            }

            // The route runs from the driver's origin to the passenger's origin by car, with
            // arrival_time set to the ride start.
            String url = "https://maps.googleapis.com/maps/api/directions/json?";
            url += "origin=" + originPointB.getLat() + "," + originPointB.getLon();
            url += "&destination=" + originPointA.getLat() + "," + originPointA.getLon();
            url += "&mode=driving";
            url += "&arrival_time=" + timeForPickup / 1000;
            url += "&key=YOUR_MAPS_API_KEY";

            // The calendar is shared, not copied. EstimateTimeDeparture later moves this same
            // instance back by the travel time.
            reminderRideDate = rideDate;
            new EstimateTimeDeparture().execute(url);
            Log.i("directionsurl", url);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void cancelTimeForPickup() {
        // Runs in the background; nothing waits for its result.
        new CancelAlarmRequest().execute();
    }

    private class EstimateTimeDeparture extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String result = "";
            NetworkHandler networkHandler = new NetworkHandler();
            try {
                // Plain request with an empty body. A failure becomes a fixed message, which then
                // fails JSON parsing in onPostExecute.
                result = networkHandler.downloadUrl(urls[0], true, "", false);
            } catch (IOException e) {
                e.printStackTrace();
                result = "Unable to retrieve web page. URL may be invalid.";
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            Log.i("Estimate time result:", result);
            try {
                // Reads routes[0].legs[0].duration.value in seconds and moves the reminder back by
                // that amount, so an 8:00 start with 1200 s gives 7:40, then schedules the alarm.
                // A missing route raises JSONException, which leaves the reminder unscheduled.
                JSONObject jsonResponse = new JSONObject(result);
                JSONArray routes = jsonResponse.getJSONArray("routes");
                JSONObject route = routes.getJSONObject(0);
                JSONArray legs = route.getJSONArray("legs");
                JSONObject legs0 = legs.getJSONObject(0);
                double secondsDuration = legs0.getJSONObject("duration").getDouble("value");
                //move the reminder back by the travel time
                reminderRideDate.add(Calendar.SECOND, (int)-secondsDuration);
                new ScheduleAlarmRequest().execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class ScheduleAlarmRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            NetworkHandler networkHandler = new NetworkHandler();
            // The alert goes 30 minutes before the adjusted time, so 7:40 gives 7:10. It is
            // formatted in UTC with the same pattern as message timestamps.
            Calendar firstAlarm30minbefore = (Calendar) reminderRideDate.clone();
            firstAlarm30minbefore.add(Calendar.MINUTE, -30);

            SimpleDateFormat dateformatter = new SimpleDateFormat("MM/dd/yy h:mm a Z", new java.util.Locale("en" ,"US"));
            dateformatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String alertBy = dateformatter.format(firstAlarm30minbefore.getTime());

            String alarmUrl = "https://api.carpool.example/api/notifs/addreminder";

            JSONObject messageInfo = new JSONObject();
            try {
                // Driver and passenger fields come from user and otherUser by role. role drive
                // takes this user's own ride id, and any other role takes the suggested ride's id.
                if (role.equals("drive")) {
                    messageInfo.put("rideId", myride.getId());
                    messageInfo.put("driverId", user.getUserID());
                    messageInfo.put("driverNickname", user.getNickname());
                    messageInfo.put("passengerId", otherUser.getUserID());
                    messageInfo.put("passengerNickname", otherUser.getNickname());
                } else {
                    messageInfo.put("rideId", rideSuggestion.getRide().getId());
                    messageInfo.put("driverId", otherUser.getUserID());
                    messageInfo.put("driverNickname", otherUser.getNickname());
                    messageInfo.put("passengerId",  user.getUserID());
                    messageInfo.put("passengerNickname", user.getNickname());
                }

                messageInfo.put("org", domain);
                messageInfo.put("reqId", request.getId());
                messageInfo.put("alertBy", alertBy);
                messageInfo.put("mode", "production");

                result = networkHandler.downloadUrl(alarmUrl,true, messageInfo.toString(), true);
            } catch (IOException e) {
                e.printStackTrace();
                result = "Unable to retrieve web page. URL may be invalid.";
            } catch (JSONException e) {
                e.printStackTrace();
                result = "Bad formed JSON";
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            Log.e("schedulereminder result", result);
        }
    }

    private class CancelAlarmRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "", alarmUrl;
            NetworkHandler networkHandler = new NetworkHandler();
            // No reminder was computed in this activity, so nothing is sent and the result stays
            // empty.
            if (reminderRideDate == null) {
                result = "";
            } else {
                alarmUrl = "https://api.carpool.example/api/notifs/addreminder";
                Calendar firstAlarm30minbefore = (Calendar) reminderRideDate.clone();
                firstAlarm30minbefore.add(Calendar.MINUTE, -30);

                SimpleDateFormat dateformatter = new SimpleDateFormat("MM/dd/yy h:mm a Z", new java.util.Locale("en" ,"US"));
                dateformatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String alertBy = dateformatter.format(firstAlarm30minbefore.getTime());

                // Same identifying fields as ScheduleAlarmRequest, posted to the same endpoint,
                // with no alertBy key in the payload.
                JSONObject messageInfo = new JSONObject();

                try {
                    if (role.equals("drive")) {
                        messageInfo.put("rideId", myride.getId());
                        messageInfo.put("driverId", user.getUserID());
                        messageInfo.put("driverNickname", user.getNickname());
                        messageInfo.put("passengerId", otherUser.getUserID());
                        messageInfo.put("passengerNickname", otherUser.getNickname());
                    } else {
                        messageInfo.put("rideId", rideSuggestion.getRide().getId());
                        messageInfo.put("driverId", otherUser.getUserID());
                        messageInfo.put("driverNickname", otherUser.getNickname());
                        messageInfo.put("passengerId",  user.getUserID());
                        messageInfo.put("passengerNickname", user.getNickname());
                    }
                    messageInfo.put("org", domain);
                    messageInfo.put("reqId", request.getId());
                    messageInfo.put("mode", "production");

                    result = networkHandler.downloadUrl(alarmUrl,true, messageInfo.toString(), true);
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "Unable to retrieve web page. URL may be invalid.";
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "Bad formed JSON";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("schedulereminder result", result);
        }
    }

    private void passengerArrive() {
        // Only a toast while the trip is ongoing; no status is written.
        Toast.makeText(this, getString(R.string.go_to_the_beginning_to_close_the_trip), Toast.LENGTH_SHORT).show();
    }

    /*
    PAYMENT TRANSACTIONS
     */

    private void loadOtherUserForTransactions() {
        // Fetches the other user, then retries isNearCounterPart once the profile exists. A
        // missing node ends the attempt without any message.
        DatabaseReference userRef = ref.child("users").child(otherUserId);

        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if ( dataSnapshot.exists() ) {
                    otherUser = dataSnapshot.getValue(User.class);
                    isNearCounterPart();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Runs on the device asked to confirm boarding. It checks that the paying side can afford the
     * ride, compares this position with the one the other side stored, and either marks the pair
     * not near or asks for confirmation. Confirming starts the ride and charges it.
     */
    private void isNearCounterPart() {
        if (otherUser == null) {
            loadOtherUserForTransactions();
            return;
        }

        // A role containing drive means the other user pays, so their balance must cover the cost;
        // 900 against 1200 fails. driverorpassenger also contains drive and takes this branch, and
        // its rejection status is passengerrejectedongoing.
        if (role.contains("drive") ) {
            if (otherUser.getBalance() < request.getCostForPassenger()) {
                String roleString;
                if (role.equals("drive")) {
                    roleString = "driver";
                } else {
                    roleString = "passenger";
                }

                roleString += "rejectedongoing";
                request.setStatus(roleString);
                updateRequest(true);

                new android.app.AlertDialog.Builder(NewChatActivity.this)
                        .setTitle(getString(R.string.insufficient_balance))
                        .setMessage(getString(R.string.the_passenger_doesnt_have_enough_credits))
                        .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
            }
        } else {
            // Here this user pays. A short balance sets the rejection status, notifies, and offers
            // to add credit.
            if (user.getBalance() < request.getCostForPassenger()) {
                String roleString = (role.equals("drive")) ? "driver" : "passenger";
                roleString += "rejectedongoing";
                request.setStatus(roleString);
                updateRequest(true);

                new android.app.AlertDialog.Builder(NewChatActivity.this)
                        .setTitle(getString(R.string.insufficient_balance))
                        .setMessage(getString(R.string.cost_of_the_ride)+ ": $" + String.format(Locale.getDefault(), "%.2f", (request.getCostForPassenger()/100.00)) + "\n" + getString(R.string.balance_word) + ": $" + String.format(Locale.getDefault(), "%.2f", (user.getBalance()/100.00)))
                        .setPositiveButton(getString(R.string.add_credit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addCredit();
                            }
                        })
                        .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
            }
        }

        //compare with the location stored by the counterpart
        DatabaseReference confirmLocationRef = ref.child("routes").child("confirmLocation").child(domain).child(request.getId());
        confirmLocationRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Point providerPoint = dataSnapshot.getValue(Point.class);
                // If the other side stored a point but this device has no fix and location is not
                // ignored, the check stops with the settings alert.
                if (providerPoint != null && !ignoreLocation && currentLocation == null) {
                    alertLocationError();
                } else {
                    //distance between both locations, none when a side that ignores its location has no fix
                    float distanceInMeters = 0;
                    if (providerPoint != null && currentLocation != null) {
                        Location providerCoordinate = new Location("");
                        providerCoordinate.setLatitude(providerPoint.getLat());
                        providerCoordinate.setLongitude(providerPoint.getLon());
                        distanceInMeters = providerCoordinate.distanceTo(currentLocation);
                    }
                    // More than 150 m apart gives a notnear status named after the driver or
                    // passenger word in the current status, so driverconfirmongoing becomes
                    // drivernotnear. A missing point on either side counts as 0 m and continues.
                    if ( distanceInMeters > 150) {
                        String roleString = (request.getStatus().contains("driver")) ? "driver" : "passenger";
                        roleString += "notnear";
                        request.setStatus(roleString);
                        updateRequest(true);
                    } else {
                        // The passenger's title shows the cost in hundredths divided by 100. The
                        // driver's title and message ask about the passenger and mention that
                        // confirming starts the ride.
                        String title = getString(R.string.are_you_in_the_car_with) + rideSuggestion.getUser().getNickname() + "?";
                        title += "\n" + getString(R.string.if_you_confirm_it_will_cost_you) + " $" + String.format(Locale.getDefault(), "%.2f ", rideCost / 100.0);

                        if (role.equals("drive")) {
                            title = getString(R.string.is_in) + " " + rideSuggestion.getUser().getNickname() +" " + getString(R.string.in_the_car_with_you) + "?";
                        }
                        String message = rideSuggestion.getUser().getNickname()+ " " + getString(R.string.you_want_to_confirm_the_trip);
                        if (role.equals("drive")) {
                            message += getString(R.string.this_will_start_the_ride);
                        } else {
                            message += "\n" + getString(R.string.cost_title)+ " $" + String.format(Locale.getDefault(), "%.2f ", rideCost / 100.0);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(NewChatActivity.this);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setPositiveButton(getString(R.string.word_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Confirming sets ongoing and records the start time under
                                // rideStartTime/<domain>/<request>/left in UTC, formatted as
                                // yyyy-MM-dd'T'HH:mm:ss.
                                request.setStatus("ongoing");
                                updateRequest(true);

                                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new java.util.Locale("en" ,"US"));
                                dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                String dateStr = dateFormatter.format(Calendar.getInstance().getTime());
                                Log.i("date", dateStr);

                                DatabaseReference rideStartTimeRef = ref.child("routes").child("rideStartTime").child(domain).child(request.getId()).child("left");
                                rideStartTimeRef.setValue(dateStr);

                                // The passenger ride is the user's own when role is passenger, and
                                // the driver ride is the other one.
                                passengerRide = (role.equals("passenger")) ? myride : rideSuggestion.getRide();
                                driverRide = (role.equals("passenger")) ? rideSuggestion.getRide() : myride;

                                //charge the passenger and save the transactions
                                if (role.equals("drive")) {
                                    // On the driver's device the other user is charged from the
                                    // loaded profile, so 3000 minus 1200 gives 1800. Then the
                                    // driver's own earnings are read and increased.
                                    passengerBalanceBeforeTransaction = otherUser.getBalance();
                                    int currBalance = otherUser.getBalance() - request.getCostForPassenger();
                                    ref.child("users").child(otherUserId).child("balance").setValue(currBalance);

                                    ref.child("earnings").child(user.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            int usercurrEarnings = 0;
                                            if (dataSnapshot.exists()) {
                                                usercurrEarnings = ((Number)dataSnapshot.getValue()).intValue();
                                            }
                                            driverEarningsBeforeTransaction = usercurrEarnings;
                                            // When the company radius must charge a fee, the
                                            // driver keeps 70 percent, truncated: 1000 becomes
                                            // 700.
                                            earning = request.getEarningForDriver();
                                            if (request.getCompanyRadius() != null && request.getCompanyRadius().isMustChargeFee()) {
                                                earning = (int) (0.7 * earning);
                                            }

                                            usercurrEarnings = usercurrEarnings + earning;
                                            userEarnings = usercurrEarnings;

                                            ref.child("earnings").child(user.getUserID()).setValue(usercurrEarnings);

                                            // push() gives each user a new transaction node. The
                                            // records are written once the passenger ride has been
                                            // read.
                                            newTransactionDriverRef = ref.child("transactions").child(user.getUserID()).push();
                                            newTransactionPassengerRef = ref.child("transactions").child(otherUserId).push();
                                            SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new java.util.Locale("en" ,"US"));
                                            // This timestamp uses the device's default time zone,
                                            // unlike the UTC start time above.
                                            now = dateformatter.format(Calendar.getInstance().getTime());
                                            // Derived as cost times 1.8, so 1000 gives 1800.0.
                                            transactiondistance = request.getCostForPassenger() * 1.8;
                                            cost = request.getCostForPassenger();
                                            transactionrideID = driverRide.getId();


                                            //load ride
                                                DatabaseReference passengerRideRef = ref.child("routes").child("ridesstorage").child(passengerRide.getId());
                                                // The addresses and end points come from the stored
                                                // passenger ride. If that node is missing, neither
                                                // transaction is written.
                                                passengerRideRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        if (dataSnapshot.exists()) {
                                                            ScheduledRide storedPassengerRide = dataSnapshot.getValue(ScheduledRide.class);
                                                            Point originPoint = storedPassengerRide.getRoute().get(0);
                                                            String originAddress = storedPassengerRide.getDireccionOrigen();
                                                            Point destPoint = storedPassengerRide.getRoute().get(storedPassengerRide.getRoute().size() - 1);
                                                            String destAddress = storedPassengerRide.getDireccionDestino();
                                                            // Each record names the counterpart: the passenger's
                                                            // record carries the driver's id and nickname, and
                                                            // the driver's record the passenger's. They differ
                                                            // in amount, type code (c or p) and prior balance.
                                                            TransactionRecord passengerTransaction = new TransactionRecord(now, originAddress, destAddress, originPoint, destPoint, transactiondistance, rideID, user.getUserID(), user.getNickname(), cost, "c", passengerBalanceBeforeTransaction, "");
                                                            TransactionRecord driverTransaction = new TransactionRecord(now, originAddress, destAddress, originPoint, destPoint, transactiondistance, rideID, otherUser.getUserID(), otherUser.getNickname(), earning, "p",driverEarningsBeforeTransaction, "");
                                                            newTransactionPassengerRef.setValue(passengerTransaction);
                                                            newTransactionDriverRef.setValue(driverTransaction);
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {

                                                    }
                                                });


                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                } else {
                                    // On the passenger's device this user is charged, and the
                                    // other user's earnings are read and credited.
                                    passengerBalanceBeforeTransaction = user.getBalance();
                                    int currBalance = user.getBalance() - request.getCostForPassenger();
                                    ref.child("users").child(user.getUserID()).child("balance").setValue(currBalance);

                                    ref.child("earnings").child(otherUserId).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            int otherUsercurrEarnings = 0;
                                            if (dataSnapshot.exists()) {

                                                otherUsercurrEarnings = ((Number)dataSnapshot.getValue()).intValue();
                                            }

                                            driverEarningsBeforeTransaction = otherUsercurrEarnings;

                                            // Same 70 percent rule for radius fees as on the
                                            // driver's device.
                                            earning = request.getEarningForDriver();
                                            if (request.getCompanyRadius() != null && request.getCompanyRadius().isMustChargeFee()) {
                                                earning = (int) (0.7 * earning);
                                            }

                                            otherUsercurrEarnings = otherUsercurrEarnings + earning;
                                            ref.child("earnings").child(otherUserId).setValue(otherUsercurrEarnings);

                                            newTransactionDriverRef = ref.child("transactions").child(otherUserId).push();
                                            newTransactionPassengerRef = ref.child("transactions").child(user.getUserID()).push();
                                            SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new java.util.Locale("en" ,"US"));
                                            now = dateformatter.format(Calendar.getInstance().getTime());
                                            transactiondistance = request.getCostForPassenger() * 1.8;
                                            cost = request.getCostForPassenger();
                                            transactionrideID = driverRide.getId();
                                            //load ride
                                            DatabaseReference passengerRideRef = ref.child("routes").child("ridesstorage").child(passengerRide.getId());
                                            passengerRideRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    if (dataSnapshot.exists()) {
                                                        ScheduledRide storedPassengerRide = dataSnapshot.getValue(ScheduledRide.class);
                                                        Point originPoint = storedPassengerRide.getRoute().get(0);
                                                        String originAddress = storedPassengerRide.getDireccionOrigen();
                                                        Point destPoint = storedPassengerRide.getRoute().get(storedPassengerRide.getRoute().size() - 1);
                                                        String destAddress = storedPassengerRide.getDireccionDestino();
                                                        // As on the driver's device, each record names the
                                                        // counterpart. Here that is the other user for the
                                                        // passenger record and this user for the driver
                                                        // record.
                                                        TransactionRecord passengerTransaction = new TransactionRecord(now, originAddress, destAddress, originPoint, destPoint, transactiondistance, rideID, otherUserId, otherUser.getNickname(), cost, "c", passengerBalanceBeforeTransaction, "");
                                                        TransactionRecord driverTransaction = new TransactionRecord(now, originAddress, destAddress, originPoint, destPoint, transactiondistance,  rideID, user.getUserID(), user.getNickname(), earning, "p",driverEarningsBeforeTransaction, "");
                                                        newTransactionPassengerRef.setValue(passengerTransaction);
                                                        newTransactionDriverRef.setValue(driverTransaction);
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });


                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                }
                            }
                        });

                        // No flips the side: a driverconfirmongoing refused here becomes
                        // passengerrejectedongoing, naming the side that refused.
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String roleString = request.getStatus().contains("driver") ? "passenger" : "driver";
                                roleString += "rejectedongoing";
                                request.setStatus(roleString);
                                updateRequest(true);
                            }
                        });

                        // The dialog is built inside a database callback, so it is shown only if
                        // the activity is not finishing by then.
                        if (!isFinishing()) {
                            builder.show();
                        }

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Opens the receipt at most once per request and chat side. The receiptShown flag is checked
     * and set before the earnings read, so repeated ongoing events skip it.
     */
    private void showReceipt() {
        ref.child("routes").child("receiptShown").child(domain).child(request.getId()).child(chatRole).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    DatabaseReference receiptShownRef = ref.child("routes").child("receiptShown").child(domain).child(request.getId()).child(chatRole);
                    receiptShownRef.setValue(true);
                    ref.child("earnings").child(user.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            int usercurrEarnings = 0;
                            if (dataSnapshot.exists()) {
                                usercurrEarnings = ((Number)dataSnapshot.getValue()).intValue();
                            }

                            Intent i = new Intent(NewChatActivity.this, ReceiptActivity.class);
                            // Drivers get their driver earning and current earnings total.
                            // Passengers get their cost and balance. The cost is divided by 100
                            // for display, while the balance stays in hundredths.
                            i.putExtra("isDriver", role.equals("drive"));
                            if (request.getCompanyRadius() != null) {
                                i.putExtra("mustChargeFees", request.getCompanyRadius().isMustChargeFee());
                            } else {
                                i.putExtra("mustChargeFees", false);
                            }
                            i.putExtra("isSummary", false);
                            if (role.equals("drive")) {
                                i.putExtra("rideCost", request.getEarningForDriver() / 100.00);
                                i.putExtra("userBalance", usercurrEarnings);
                            } else {
                                i.putExtra("rideCost", request.getCostForPassenger() / 100.00);
                                i.putExtra("userBalance", user.getBalance());
                            }
                            i.putExtra("user", user);
                            startActivity(i);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }


}
