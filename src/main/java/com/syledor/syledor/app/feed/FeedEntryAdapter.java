/*
 * Binds FeedEntry items to feed_entry rows for a list view. Each row shows the entry user's name,
 * rating and photo, the ride's map and addresses, and a "today" or "tomorrow" time window. Driver
 * and passenger icons follow the ride's role. Only when the viewing user is verified are the real
 * details shown and the images fetched from Firebase Storage; otherwise the row shows placeholder
 * text. Callers set the current and searched weekdays through the setters before rows are drawn,
 * and those values apply to every row.
 */
package com.syledor.syledor.app.feed;

import android.content.Context;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syledor.syledor.app.R;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

class FeedEntryAdapter extends BaseAdapter {

    private static final String TAG = "FeedEntryAdapter";

    /**
     * mapImage and profileImage are overwritten on every getView call, so the download helpers
     * load into the views of the row being bound at that moment and must run after the lookups in
     * the same call.
     */
    private ImageView mapImage;

    /**
     * Both default to 0 until the setters are called, and they decide the day word for all rows
     * alike.
     */
    private int currentDayOfWeek;
    private int searchDayOfWeek;

    private Context context;

    private User user;

    private List<FeedEntry> entries;
    private CircleImageView profileImage;

    FeedEntryAdapter(Context context, List<FeedEntry> entries, User user) {
        this.context = context;
        this.entries = entries;
        this.user = user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getCount() {
        return entries.size();
    }

    public Object getItem(int position) {
        return entries.get(position);
    }

    /**
     * Uses the list position as the id, so ids are only stable while the list is unchanged.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Inflates a new row only when no recycled view is offered; otherwise the old row's views
        // are reused and must be fully reset below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.feed_entry, parent, false);
        }

        profileImage = (CircleImageView)rowView.findViewById(R.id.profile_pic);
        TextView name = (TextView)rowView.findViewById(R.id.entry_user_name);
        AppCompatRatingBar ratingBar = (AppCompatRatingBar)rowView.findViewById(R.id.feed_rating_bar);

        TextView times = (TextView)rowView.findViewById(R.id.feed_entry_times);

        mapImage = (ImageView)rowView.findViewById(R.id.feed_map);

        TextView from = (TextView)rowView.findViewById(R.id.from_text);
        TextView to = (TextView)rowView.findViewById(R.id.to_text);
        ImageView passengerImage = (ImageView)rowView.findViewById(R.id.passenger_image);
        ImageView driverImage = (ImageView)rowView.findViewById(R.id.driver_image);

        // Recycled rows may have had an image hidden by a previous entry
        passengerImage.setVisibility(View.VISIBLE);
        driverImage.setVisibility(View.VISIBLE);

        FeedEntry entry = entries.get(position);

        User entryUser = entry.getUser();
        ScheduledRide ride = entry.getRide();
        // "drive" hides the passenger icon, "passenger" hides the driver icon, and
        // "driverorpassenger" or any other value leaves both visible. The role must not be null,
        // since switching on a null String throws.
        switch (ride.getRole()) {
            case "driverorpassenger":
                break;
            case "drive":
                passengerImage.setVisibility(View.INVISIBLE);
                break;
            case "passenger":
                driverImage.setVisibility(View.INVISIBLE);
                break;
        }

        String rideDayString = context.getString(R.string.today_word);

        // Any searched day later in the same week counts as tomorrow, and the modulo handles the
        // week wrap. For example, current 6 and search 0 gives 7 % 7 = 0, which also yields
        // tomorrow, while equal days keep today.
        if (currentDayOfWeek < searchDayOfWeek) {
            rideDayString = context.getString(R.string.tomorrow_word);
        } else if (((currentDayOfWeek + 1) % 7) == searchDayOfWeek) {
            rideDayString = context.getString(R.string.tomorrow_word);
        }

        // fromHour and toHour are seconds after midnight, added to today's midnight. For example,
        // 27000 seconds formats as 07:30.
        Calendar fromcal = Calendar.getInstance();
        fromcal.set(Calendar.HOUR_OF_DAY, 0);
        fromcal.set(Calendar.MINUTE, 0);
        fromcal.set(Calendar.SECOND, 0);
        fromcal.set(Calendar.MILLISECOND, 0);
        fromcal.add(Calendar.SECOND, ride.getFromHour());

        Calendar tocal = Calendar.getInstance();
        tocal.set(Calendar.HOUR_OF_DAY, 0);
        tocal.set(Calendar.MINUTE, 0);
        tocal.set(Calendar.SECOND, 0);
        tocal.set(Calendar.MILLISECOND, 0);
        tocal.add(Calendar.SECOND, ride.getToHour());
        // A fixed locale makes the HH:mm output independent of the device's locale settings.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", new Locale("en", "US"));
        String fromTimeStr = sdf.format(fromcal.getTime());
        String toTimeStr = sdf.format(tocal.getTime());

        String timesText = rideDayString + " " + String.format(context.getString(R.string.between), fromTimeStr, toTimeStr);

        // The check uses the adapter's user, the viewer, and not the entry's owner. An unverified
        // viewer sees only a prompt, with both role icons hidden.
        if (user.getVerified() == 1) {
            downloadUserImage(entryUser.getUserID());
            downloadMapImage(ride.getId());

            name.setText(entryUser.getNickname());
            ratingBar.setRating(entryUser.getRating());

            times.setText(timesText);

            from.setText(ride.getDireccionOrigen());
            to.setText(ride.getDireccionDestino());

        } else {
            name.setText(context.getString(R.string.user_found));

            from.setText(context.getString(R.string.verify_email_to_contact));
            to.setText("");
            times.setText("");

            passengerImage.setVisibility(View.INVISIBLE);
            driverImage.setVisibility(View.INVISIBLE);
        }

        return rowView;

    }

    /**
     * Resolves user/<id>/profile.png in the default app's storage bucket. Disk and memory caching
     * are turned off, so every bind fetches the current image again.
     */
    private void downloadUserImage(String userID) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        FirebaseOptions opts = FirebaseApp.getInstance().getOptions();
        Log.i("FirebaseStorage", "Bucket = " + opts.getStorageBucket());
        StorageReference storageRef = storage.getReferenceFromUrl("gs://" + opts.getStorageBucket());
        StorageReference userProfileRef = storageRef.child("user/" + userID + "/profile.png");
        Glide.with(context)
                .using(new FirebaseImageLoader())
                .load(userProfileRef)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(profileImage);
    }

    private void downloadMapImage(String rideID) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        FirebaseOptions opts = FirebaseApp.getInstance().getOptions();
        Log.i("FirebaseStorage", "Bucket = " + opts.getStorageBucket());
        StorageReference storageRef = storage.getReferenceFromUrl("gs://" + opts.getStorageBucket());
        StorageReference mapImageRef = storageRef.child("rides/" + rideID + "/maproute.png");
        Glide.with(context)
                .using(new FirebaseImageLoader())
                .load(mapImageRef)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(mapImage);
    }

    public void setCurrentDayOfWeek(int dayOfWeek) {
        this.currentDayOfWeek = dayOfWeek;
    }

    public void setSearchDayOfWeek(int searchDayOfWeek) {
        this.searchDayOfWeek = searchDayOfWeek;
    }

}
