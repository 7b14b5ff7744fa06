/*
 * Shows the ride the member joined and handles its end. onCreateView reads the arguments and loads
 * the ride once from routes/ridesstorage to show its date, time and addresses and to find the
 * other member. Outside the rating mode it also reads the request's status once to set
 * ongoingLocked. The tag picks what the two buttons do: in the rating mode both Send and Skip end
 * in closeRating, otherwise they call back into mainActivity, which must be set through
 * setMainActivity before any click.
 */
package com.syledor.syledor.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syledor.syledor.data.NetworkHandler;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The member's confirmed ride over the current tab (routes/sessions/<uid>, written by the chat on
 * confirm). Under tag "ongoing" it shows the ride and its request status, and either returns to
 * the feed or ends the ride; under tag "rating" it asks for a rating of the ride's owner and then
 * clears the session. Arguments: "ride" ("<date>;<rideId>"), "reqId" (may be null), "user",
 * "domain". While the request is "ongoing" the screen is locked, so Back does not hide it.
 */
public class ConsumerRidingFragment extends Fragment {

    NewMainActivity mainActivity;
    /**
     * Stays false until the status read arrives with exactly "ongoing"; the activity reads it
     * through isOngoingLocked.
     */
    boolean ongoingLocked = false;
    DatabaseReference ref;
    User user;
    /**
     * The ride's owner when that is not the signed-in member; it stays null until the ride loads,
     * or for the member's own ride, and then Send stores no rating.
     */
    String otherUserId;

    public ConsumerRidingFragment() {
    }

    public void setMainActivity(NewMainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public boolean isOngoingLocked() {
        return ongoingLocked;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_consumer_riding, container, false);
        ref = FirebaseDatabase.getInstance().getReference();
        final boolean rating = "rating".equals(getTag());
        user = (User) getArguments().getSerializable("user");
        // session[0] is the date shown as it is, and session[1] is the ride id that keys
        // routes/ridesstorage.
        String[] session = getArguments().getString("ride").split(";");
        final String date = session[0];
        String reqId = getArguments().getString("reqId");

        ((TextView) view.findViewById(R.id.riding_title)).setText(rating ? R.string.feed_riding_rate : R.string.feed_riding_ongoing);
        final TextView rideText = (TextView) view.findViewById(R.id.riding_ride_text);
        final TextView statusText = (TextView) view.findViewById(R.id.riding_status);
        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.riding_rating_bar);
        final Button primary = (Button) view.findViewById(R.id.riding_primary);
        Button secondary = (Button) view.findViewById(R.id.riding_secondary);

        ref.child("routes").child("ridesstorage").child(session[1]).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The read can finish after the fragment is removed, and the isAdded check skips
                // the view update in that case.
                if (!dataSnapshot.exists() || !isAdded()) return;
                ScheduledRide ride = dataSnapshot.getValue(ScheduledRide.class);
                Calendar from = Calendar.getInstance();
                from.set(Calendar.HOUR_OF_DAY, 0);
                from.set(Calendar.MINUTE, 0);
                from.set(Calendar.SECOND, 0);
                // fromHour counts seconds after midnight: the calendar is set to today's midnight
                // and that many seconds are added, so 27000 shows as 7:30 AM.
                from.add(Calendar.SECOND, ride.getFromHour());
                rideText.setText(date + " " + new SimpleDateFormat("h:mm a", new Locale("en", "US")).format(from.getTime())
                        + "\n" + ride.getDireccionOrigen() + "\n" + ride.getDireccionDestino());
                // The session names the driver's ride: its owner is the other member unless it is mine.
                if (!ride.getUserId().equals(user.getUserID())) {
                    otherUserId = ride.getUserId();
                    ratingBar.setVisibility(rating ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Without a request id no status is read, so ongoingLocked stays false and no status text
        // is shown.
        if (!rating && reqId != null) {
            ref.child("routes").child("requests").child(getArguments().getString("domain")).child(reqId).child("status").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.exists() || !isAdded()) return;
                    String status = (String) dataSnapshot.getValue();
                    ongoingLocked = "ongoing".equals(status);
                    statusText.setText(getString(R.string.feed_riding_status, status));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

        if (rating) {
            primary.setText(R.string.feed_riding_send);
            primary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sending needs a known other member and at least some stars; otherwise the
                    // click only closes the screen, the same as Skip.
                    if (otherUserId != null && ratingBar.getRating() > 0) {
                        // The rating is sent to the rating service in the background and is also
                        // stored as a comment with empty text under a new push key in
                        // comments/<otherUserId>, and the member's pending comment for that user
                        // is cleared.
                        new RatingSendRequest().execute("https://ratings.carpool.example/api/data/updaterating/?id=" + otherUserId, "" + ratingBar.getRating());
                        DatabaseReference comment = ref.child("comments").child(otherUserId).push();
                        comment.child("comment").setValue("");
                        comment.child("rating").setValue(ratingBar.getRating());
                        ref.child("pendingcomments").child(user.getUserID()).child(otherUserId).setValue(null);
                    }
                    closeRating();
                }
            });
            secondary.setText(R.string.feed_riding_skip);
            secondary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeRating();
                }
            });
        } else {
            primary.setText(R.string.feed_riding_to_feed);
            primary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.consumerRidingToFeed();
                }
            });
            secondary.setText(R.string.feed_riding_finish);
            secondary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arguments are read before terminateConsumerRiding, and the same session
                    // Bundle is then passed to showConsumerRiding with true.
                    Bundle session = getArguments();
                    mainActivity.terminateConsumerRiding();
                    mainActivity.showConsumerRiding(session, true);
                }
            });
        }
        return view;
    }

    /**
     * Sends a rating to the rating service in the background, as the chat's rating does.
     */
    private static class RatingSendRequest extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                // params[0] is the address carrying the rated member's id and params[1] the rating
                // as text, as built in the Send click; a failure is only printed, and the screen
                // is not told.
                new NetworkHandler().downloadUrl(params[0], true, params[1], false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The ride is over: its session is cleared and this screen removed.
     */
    private void closeRating() {
        // Runs for both Send and Skip, so skipping also clears routes/sessions/<userID> before
        // this fragment is removed.
        ref.child("routes").child("sessions").child(user.getUserID()).removeValue();
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
