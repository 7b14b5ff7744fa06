/*
 * Control starts in onCreateView, which binds the views, builds a FeedManager on this fragment and
 * calls loadUser. When the user record arrives, FeedManager receives the user and domain, and
 * activateSearchRides starts the search. From then on, FeedManager drives the screen through the
 * setters, the show and hide methods and addSuggestion, each wrapped in ui(). The entries list is
 * shared with FeedEntryAdapter and is changed only inside those main-thread runnables. canContact
 * and verifyActiveSession stop while user is null, so nothing is requested or shown before
 * loadUser has finished.
 */
package com.syledor.syledor.app.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.syledor.adapters.ChatEntry;
import com.syledor.syledor.app.NewChatActivity;
import com.syledor.syledor.app.NewChatListActivity;
import com.syledor.syledor.app.NewMainActivity;
import com.syledor.syledor.app.ProfileActivity;
import com.syledor.syledor.app.R;
import com.syledor.syledor.app.rideprocessing.FeedManager;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.RideMatchSuggestion;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.UserRequest;
import com.syledor.syledor.data.WeekDayScheduleData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The feed tab. It loads the signed-in member's users/<uid> record and domain, hands both to
 * NewMainActivity, and runs FeedManager's search for the member's current or next ride, listing
 * the matches. FeedManager calls the public methods below, some from AsyncTask worker threads,
 * so each moves its view work to the main thread. Tapping a match writes a ride request and
 * opens its chat; a long tap opens the match's member profile.
 */
public class FeedFragment extends Fragment {

    /**
     * Request code for openRideDetail; onActivityResult restarts the search only for this code
     * together with RESULT_OK.
     */
    private static final int RIDE_DETAIL = 3;

    /**
     * Set through setMainActivity; the label buttons, loadUser and the no-ride button call it
     * without a null check, so it must be set before they run.
     */
    NewMainActivity mainActivity;
    FeedManager feedManager;
    User user;
    String domain;
    DatabaseReference ref;
    WeekDayScheduleData[] schedule;
    /**
     * Set by FeedManager or showNoRidesFound; while null, the label button does nothing.
     */
    String currentMessageAction;
    /**
     * Weekday of the ride being searched, set by FeedManager; requestRide compares it with
     * today(), so both must use the same 0-based numbering.
     */
    int searchWeekDay;
    /**
     * Mirrors FeedManager's pause state; the pause button flips both together.
     */
    boolean paused = false;

    List<FeedEntry> entries = new ArrayList<>();
    FeedEntryAdapter adapter;
    /**
     * Main-looper handler that ui() uses to post view work from worker threads.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    Toolbar toolbar;
    View label;
    TextView labelTitle;
    TextView labelSubtitle;
    Button labelButton;
    Button pauseButton;
    ProgressBar progressCircle;
    ProgressBar progressBar;
    View noRideOverlay;
    TextView noRideText;
    View notVerifiedOverlay;
    ListView list;

    public FeedFragment() {
    }

    public void setMainActivity(NewMainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        // The views are bound before FeedManager is created and loadUser is called, since their
        // callbacks write to these views.
        ref = FirebaseDatabase.getInstance().getReference();

        toolbar = (Toolbar) view.findViewById(R.id.feed_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        setHasOptionsMenu(true);

        label = view.findViewById(R.id.feed_label);
        labelTitle = (TextView) view.findViewById(R.id.feed_label_title);
        labelSubtitle = (TextView) view.findViewById(R.id.feed_label_subtitle);
        labelButton = (Button) view.findViewById(R.id.feed_label_button);
        pauseButton = (Button) view.findViewById(R.id.feed_pause_button);
        progressCircle = (ProgressBar) view.findViewById(R.id.feed_progress_circle);
        progressBar = (ProgressBar) view.findViewById(R.id.feed_progress_bar);
        noRideOverlay = view.findViewById(R.id.feed_noride_overlay);
        noRideText = (TextView) view.findViewById(R.id.feed_noride_text);
        notVerifiedOverlay = view.findViewById(R.id.feed_notverified_overlay);
        list = (ListView) view.findViewById(R.id.feed_list);

        // user is still null here; loadUser hands it to the adapter later through setUser.
        adapter = new FeedEntryAdapter(getActivity(), entries, user);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes entries directly, because the adapter shows that same list.
                requestRide(entries.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                if (canContact()) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    intent.putExtra("user", entries.get(position).getUser());
                    startActivity(intent);
                }
                // Returning true consumes the long tap, so it does not also count as a normal tap.
                return true;
            }
        });

        labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comparing from the constant side lets a null action fall through and do nothing.
                if ("newsearch".equals(currentMessageAction)) {
                    mainActivity.switchToPage(1);
                } else if ("editcurrent".equals(currentMessageAction)) {
                    openRideDetail();
                }
            }
        });
        view.findViewById(R.id.feed_noride_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.switchToPage(1);
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local flag and FeedManager are toggled together so the label and the search
                // stay in step.
                paused = !paused;
                feedManager.togglePause();
                pauseButton.setText(paused ? R.string.feed_resume : R.string.feed_pause);
                if (paused) {
                    labelTitle.setText(R.string.feed_paused);
                    progressCircle.setVisibility(View.GONE);
                } else if (feedManager.getRemainingIndexSize() > 0) {
                    progressCircle.setVisibility(View.VISIBLE);
                }
            }
        });

        // FeedManager must exist before loadUser, because the load callback passes it the user and
        // starts its search.
        feedManager = new FeedManager(this);
        loadUser();
        return view;
    }

    /**
     * Reads users/<uid> of the signed-in member; the domain is the e-mail's part after "@" with its
     * dots removed. Nothing happens while nobody is signed in (NewMainActivity then opens the login).
     */
    private void loadUser() {
        FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();
        if (authUser == null) return;
        ref.child("users").child(authUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // isAdded stops the update when the fragment was detached while the read was
                // pending.
                if (!snapshot.exists() || !isAdded()) return;
                user = snapshot.getValue(User.class);
                // Only the first e-mail counts; for example, a part after "@" of a.b.c gives the
                // domain abc.
                domain = user.getEmails().get(0).split("@")[1].replace(".", "");
                mainActivity.setUser(user);
                mainActivity.setDomain(domain);
                adapter.setUser(user);
                feedManager.setUser(user);
                feedManager.setDomain(domain);
                // The search starts only here, once both the user and the domain are set.
                feedManager.activateSearchRides();
                // The onResume call made before this load returned early, so the session check
                // runs again now that user is known.
                verifyActiveSession();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Puts this fragment's toolbar back as the action bar when the feed tab is shown again, and
     * searches again when a save or delete has set userrides/<uid>/changed since.
     */
    public void appeared() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Before loadUser finishes there is no uid to check.
        if (user == null) return;
        final DatabaseReference changed = ref.child("userrides").child(user.getUserID()).child("changed");
        changed.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (Boolean.TRUE.equals(dataSnapshot.getValue())) {
                    // The flag is cleared before the restart, so the next appearance does not
                    // search again for the same change.
                    changed.setValue(false);
                    feedManager.restart();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The chat may have confirmed or started a ride while the main screen was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        verifyActiveSession();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feed_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The chat list needs the loaded user; until then the item falls through to super.
        if (item.getItemId() == R.id.action_feed_chats && user != null) {
            Intent intent = new Intent(getActivity(), NewChatListActivity.class);
            intent.putExtra("user", user);
            intent.putExtra("domain", domain);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_feed_refresh) {
            feedManager.restart();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The ride was deleted: search again for the member's next ride.
        if (requestCode == RIDE_DETAIL && resultCode == Activity.RESULT_OK) {
            feedManager.restart();
        }
    }

    private void openRideDetail() {
        Intent intent = new Intent(getActivity(), RideDetailActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("domain", domain);
        // An express ride passes its single schedule. A weekly ride needs the current ride with
        // its weekday and time of day, and nothing opens without one.
        if ("express".equals(feedManager.getMyCurrentRideType())) {
            intent.putExtra("singleSchedule", feedManager.getMyCurrentSingleSchedule());
        } else {
            if (feedManager.getMyCurrentRide() == null) return;
            intent.putExtra("dayOfWeek", feedManager.getSearchWeekDay());
            intent.putExtra("partOfDay", feedManager.getMyCurrentRideTime());
            intent.putExtra("ride", (Serializable) feedManager.getMyCurrentRide());
        }
        startActivityForResult(intent, RIDE_DETAIL);
    }

    /**
     * Only verified members see who a match is (FeedEntryAdapter), so only they can contact one.
     */
    private boolean canContact() {
        if (user == null || user.getVerified() != 1) {
            Toast.makeText(getActivity(), getString(R.string.verify_email_to_contact), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Asks to join a listed ride as the consumer: writes routes/requests/<domain>/<id> with status
     * "new" and both members' userchats rows, keyed "<date>;<the other member's ride id>", then
     * opens the chat with the extras NewChatListActivity passes. A row already there for that ride
     * and date opens its existing request instead.
     */
    private void requestRide(final FeedEntry entry) {
        final ScheduledRide myRide = feedManager.getMyCurrentRide();
        // A member who can't contact gets the toast from canContact; a missing current ride ends
        // the call silently.
        if (!canContact() || myRide == null) return;

        final ScheduledRide otherRide = entry.getRide();
        final User otherUser = entry.getUser();
        final String date;
        if ("express".equals(feedManager.getMyCurrentRideType())) {
            date = feedManager.getMyCurrentSingleSchedule().getRideDate();
        } else {
            Calendar day = Calendar.getInstance();
            // For example, today Monday (1) and searchWeekDay 2 give tomorrow's date, and equal
            // weekdays give today's; any other mismatch also gives tomorrow, since only one day is
            // added.
            if (searchWeekDay != today()) day.add(Calendar.DAY_OF_MONTH, 1);
            date = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US")).format(day.getTime());
        }
        final String locCountry = feedManager.getMyCurrentLocCountry();
        final String locState = feedManager.getMyCurrentLocState();
        // The key ties this member's chat to the other member's ride on that date, so a second tap
        // finds the same row.
        final String myKey = date + ";" + otherRide.getId();
        final DatabaseReference myRow = ref.child("userchats").child(user.getUserID()).child(myKey);

        myRow.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An existing row with a request id reopens that request instead of writing a new
                // one; if the request itself is gone, nothing opens.
                if (dataSnapshot.exists() && dataSnapshot.hasChild("reqID")) {
                    ref.child("routes").child("requests").child(domain).child((String) dataSnapshot.child("reqID").getValue()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot requestSnapshot) {
                            if (requestSnapshot.exists()) {
                                openChat(entry, requestSnapshot.getValue(UserRequest.class), myKey, locCountry, locState, myRide.getRole());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                    return;
                }

                // The last-activity time is written in UTC with an en-US pattern, so both chat
                // rows get the same text whatever each device's settings are.
                SimpleDateFormat activityFormat = new SimpleDateFormat("MM/dd/yy h:mm a Z", new Locale("en", "US"));
                activityFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String now = activityFormat.format(Calendar.getInstance().getTime());

                // The first and last route points price the whole route for the passenger.
                Point origin = otherRide.getRoute().get(0);
                Point destination = otherRide.getRoute().get(otherRide.getRoute().size() - 1);
                // The price becomes cents by truncation: 3.456 becomes 345.
                int cost = (int) (otherRide.calculateCostForPassenger(origin, destination) * 100);

                // push() creates the request key on the client, so it is known before the write
                // completes and goes into the request and both chat rows.
                DatabaseReference requestRef = ref.child("routes").child("requests").child(domain).push();
                UserRequest request = new UserRequest(requestRef.getKey(), user.getUserID(), user.getNickname(), myRide.getId(),
                        otherUser.getUserID(), otherUser.getNickname(), otherRide.getId(), searchWeekDay, date, cost, cost, now,
                        getString(R.string.feed_request_sent), user.getNickname() + " " + getString(R.string.feed_request_received));
                requestRef.setValue(request);

                // This member's row is marked seen and keyed by the other ride. The other member's
                // row is unseen, keyed by this member's ride and carries that member's ride role.
                myRow.setValue(chatRow(request.getId(), locCountry, locState, myRide.getRole(), true, now));
                ref.child("userchats").child(otherUser.getUserID()).child(date + ";" + myRide.getId())
                        .setValue(chatRow(request.getId(), locCountry, locState, otherRide.getRole(), false, now));

                // The chat opens at once, without waiting for the writes to complete.
                openChat(entry, request, myKey, locCountry, locState, myRide.getRole());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private Map<String, Object> chatRow(String reqId, String locCountry, String locState, String role, boolean seen, String lastActivity) {
        Map<String, Object> row = new HashMap<>();
        row.put("reqID", reqId);
        row.put("locCountry", locCountry);
        row.put("locState", locState);
        row.put("role", role);
        row.put("seen", seen);
        row.put("lastActivity", lastActivity);
        return row;
    }

    private void openChat(FeedEntry entry, UserRequest request, String rowKey, String locCountry, String locState, String role) {
        // The callers run from database callbacks, which may arrive after the fragment is detached
        // and getActivity() has no activity.
        if (!isAdded()) return;
        Intent intent = new Intent(getActivity(), NewChatActivity.class);
        intent.putExtra("chatEntry", new ChatEntry(rowKey, request, locCountry, locState, role, true));
        intent.putExtra("rideOwner", false);
        intent.putExtra("rideID", request.getRideId());
        intent.putExtra("otherUserId", request.getRideUserId());
        intent.putExtra("role", role);
        intent.putExtra("chatRole", "consumer");
        intent.putExtra("request", request);
        intent.putExtra("chatID", request.getId());
        intent.putExtra("locCountry", locCountry);
        intent.putExtra("locState", locState);
        intent.putExtra("user", user);
        intent.putExtra("pendingConfirmation", false);
        intent.putExtra("domain", domain);
        // putExtra takes the FeedEntry itself here, so it travels as a Serializable or Parcelable
        // extra.
        intent.putExtra("rideSuggestion", entry);
        startActivity(intent);
    }

    private static int today() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives 0 for Sunday up to 6 for
        // Saturday.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    private void ui(Runnable work) {
        // On the main thread the work runs at once, keeping view updates in call order; from any
        // other thread it is posted to the main queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            mainHandler.post(work);
        }
    }

    // Members FeedManager calls.

    public User getUser() {
        return user;
    }

    public void setSearchWeekDay(final int weekDay) {
        searchWeekDay = weekDay;
        ui(new Runnable() {
            @Override
            public void run() {
                // today() is read on each call, so the adapter's current day is right even after
                // midnight.
                adapter.setCurrentDayOfWeek(today());
                adapter.setSearchDayOfWeek(weekDay);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * "editcurrent" makes the label button open the current ride; "newsearch" sends the member
     * to the schedule tab.
     */
    public void setCurrentMessageAction(String action) {
        currentMessageAction = action;
    }

    public void setLabelBackground(final int color) {
        ui(new Runnable() {
            @Override
            public void run() {
                label.setBackgroundColor(color);
            }
        });
    }

    public void setLabelTitleText(final String text) {
        ui(new Runnable() {
            @Override
            public void run() {
                labelTitle.setText(text);
            }
        });
    }

    public void setInfoColors(final int color) {
        ui(new Runnable() {
            @Override
            public void run() {
                labelTitle.setTextColor(color);
                labelSubtitle.setTextColor(color);
            }
        });
    }

    /**
     * A null argument leaves that part of the label unchanged.
     */
    public void setSearchInfo(final String buttonText, final String title, final String subtitle) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (buttonText != null) {
                    labelButton.setText(buttonText);
                    labelButton.setVisibility(View.VISIBLE);
                }
                if (title != null) labelTitle.setText(title);
                if (subtitle != null) labelSubtitle.setText(subtitle);
            }
        });
    }

    /**
     * "notverified" shows the banner above the list; "noride" covers the list.
     */
    public void showNoRideOverlay(final String kind) {
        ui(new Runnable() {
            @Override
            public void run() {
                // Unlike the no-ride case, the not-verified banner leaves the list and progress
                // indicators as they are.
                if ("notverified".equals(kind)) {
                    notVerifiedOverlay.setVisibility(View.VISIBLE);
                } else {
                    noRideText.setText(R.string.feed_no_ride);
                    noRideOverlay.setVisibility(View.VISIBLE);
                    progressCircle.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public void hideNoRideOverlay() {
        ui(new Runnable() {
            @Override
            public void run() {
                noRideOverlay.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The member has no weekly schedule at all.
     */
    public void showNoRidesFound() {
        // Set outside the runnable, so the label button acts as a new search even before the
        // posted view work runs.
        currentMessageAction = "newsearch";
        ui(new Runnable() {
            @Override
            public void run() {
                // The button text puts its two words on separate lines.
                labelButton.setText(getString(R.string.searc_word) + "\n" + getString(R.string.new_word));
                labelButton.setVisibility(View.VISIBLE);
                labelSubtitle.setText(R.string.feed_no_schedule);
                noRideText.setText(R.string.feed_no_schedule);
                noRideOverlay.setVisibility(View.VISIBLE);
                progressCircle.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void setSchedule(WeekDayScheduleData[] schedule) {
        this.schedule = schedule;
    }

    /**
     * Runs the express check again: a ride still ahead keeps its search, an expired or deleted
     * one gives way to the weekly schedule.
     */
    public void verifyExpressIsAlive() {
        feedManager.activateSearchRides();
    }

    /**
     * A ride the chat confirmed is kept at routes/sessions/<uid> ({ride: "<date>;<rideId>",
     * reqId}); while it exists the ongoing-ride screen is shown over the feed.
     */
    public void verifyActiveSession() {
        if (user == null) return;
        ref.child("routes").child("sessions").child(user.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The fragment must still be attached and linked to its activity, because the read
                // can complete after either has gone.
                if (dataSnapshot.exists() && dataSnapshot.hasChild("ride") && isAdded() && mainActivity != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ride", (String) dataSnapshot.child("ride").getValue());
                    bundle.putString("reqId", (String) dataSnapshot.child("reqId").getValue());
                    bundle.putSerializable("user", user);
                    bundle.putString("domain", domain);
                    mainActivity.showConsumerRiding(bundle, false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void showProgressCircle() {
        ui(new Runnable() {
            @Override
            public void run() {
                progressCircle.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideProgressCircle() {
        ui(new Runnable() {
            @Override
            public void run() {
                progressCircle.setVisibility(View.GONE);
            }
        });
    }

    public void showProgressBar() {
        ui(new Runnable() {
            @Override
            public void run() {
                // Resets to 0 so a new search does not start from the previous one's progress.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideProgressBar() {
        ui(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void showLabelButton() {
        ui(new Runnable() {
            @Override
            public void run() {
                labelButton.setVisibility(View.VISIBLE);
            }
        });
    }

    public void resetSuggestions() {
        ui(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread like addSuggestion, so entries is only ever changed
                // where the adapter reads it.
                entries.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void addSuggestion(final RideMatchSuggestion suggestion) {
        ui(new Runnable() {
            @Override
            public void run() {
                // A driver's ride can match both of FeedManager's driver checks; it is listed once.
                for (FeedEntry entry : entries) if (entry.getRide().getId().equals(suggestion.getRide().getId())) return;
                entries.add(new FeedEntry(suggestion));
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * percent runs 0..100 over the 15-minute intervals searched; at 100 the last interval is
     * being read.
     */
    public void updateProgress(final Double percent) {
        ui(new Runnable() {
            @Override
            public void run() {
                // intValue truncates: 99.7 sets the bar to 99.
                progressBar.setProgress(percent.intValue());
                // At 100 or more the search counts as finished: both indicators hide and the done
                // title replaces the label.
                if (percent >= 100) {
                    progressCircle.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    labelTitle.setText(R.string.feed_search_done);
                }
            }
        });
    }

    public void showPaused() {
        ui(new Runnable() {
            @Override
            public void run() {
                // Only the spinner hides; the progress bar keeps its position while paused.
                progressCircle.setVisibility(View.GONE);
                labelTitle.setText(R.string.feed_paused);
            }
        });
    }

    public void showLimitReached() {
        ui(new Runnable() {
            @Override
            public void run() {
                progressCircle.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                labelTitle.setText(R.string.feed_limit_reached);
            }
        });
    }
}
