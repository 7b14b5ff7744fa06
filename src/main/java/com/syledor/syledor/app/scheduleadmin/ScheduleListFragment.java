/*
 * Shows a seven-row weekly schedule, one row per day from Sunday to Saturday, each with a morning
 * and an afternoon button, and routes taps to creating, editing or deleting a scheduled ride.
 * onCreateView builds the rows and adapter, then calls loadSchedule, which first calls loadUser if
 * no user was passed. loadSchedule attaches a database listener that fills the shared
 * scheduledRides array and redraws the list. The adapter's getView reads that array by row
 * position, and EntryOnClickListener reads it to choose between a new-ride screen and an options
 * dialog. The chosen day and part of day are kept in fields, so the dialog and the background
 * delete task act on the same slot.
 */
package com.syledor.syledor.app.scheduleadmin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syledor.syledor.app.R;
import com.syledor.syledor.app.rideprocessing.ScheduleDeleteProcedures;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.WeekDayScheduleData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScheduleListFragment extends Fragment {

    private static final String TAG = "ScheduleListFragment";
    /**
     * String resources in Sunday-first order, so index i is the title for dayOfWeek i and for
     * scheduledRides[i].
     */
    final int[] week = {R.string.sunday, R.string.monday, R.string.tuesday,
            R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday};
    ScheduleEntryAdapter adapter;
    ListView listView;
    ScheduleListFragment listFragmentSelf;
    DatabaseReference ref;
    User user;
    String domain;
    /**
     * One entry per day, with index 0 for Sunday through 6 for Saturday. getView reads it by row
     * position, so it must always hold seven non-null entries.
     */
    WeekDayScheduleData[] scheduledRides;
    /**
     * Day and part of day of the last tapped existing ride. The options dialog and
     * ScheduleListDelete read these fields rather than their own arguments.
     */
    int selectedEditIndex;
    String selectedEditPartOfDay;
    List<ScheduleEntry> list;
    final ScheduleListFragment self = this;
    /**
     * Stays false until the first snapshot arrives, and until then every button tap only shows the
     * connection error toast.
     */
    boolean scheduleLoaded = false;
    Query scheduleQuery;
    ValueEventListener scheduleListener;

    /**
     * Reads the "user" and "domain" arguments, so the fragment must be created with an arguments
     * bundle. A null user is allowed and leads loadSchedule to call loadUser.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ref = FirebaseDatabase.getInstance().getReference();
        user = (User) getArguments().getSerializable("user");
        domain = getArguments().getString("domain");
        listFragmentSelf = this;

        View view = inflater.inflate(R.layout.fragment_schedule_week, container, false);

        Log.d(TAG, "onCreateView() - populating list");

        // Empty placeholders let getView draw all seven rows as unscheduled before any data
        // arrives.
        scheduledRides = new WeekDayScheduleData[]{new WeekDayScheduleData(),
                new WeekDayScheduleData(), new WeekDayScheduleData(), new WeekDayScheduleData(),
                new WeekDayScheduleData(), new WeekDayScheduleData(), new WeekDayScheduleData()};

        // The inflated layout root is itself the ListView, hence the direct cast.
        listView = (ListView) view;
        list = new ArrayList<>(7);
        // Each row gets two listeners bound to its index, so a tap knows its day and part of day
        // without looking up the row.
        for (int i = 0; i < week.length; i++)
            list.add(new ScheduleEntry(getString(week[i]), new EntryOnClickListener(i, "morning"),
                    new EntryOnClickListener(i, "afternoon"), i));

        adapter = new ScheduleEntryAdapter(view.getContext(), list);
        listView.setAdapter(adapter);

        setHasOptionsMenu(true);

        loadSchedule();

        return view;
    }

    /**
     * Needs a user ID for the query path. Without a user it fetches one first, and loadUser calls
     * back here once the record is read.
     */
    private void loadSchedule(){

        if(user == null)
            loadUser();
        else {
            scheduleQuery = ref.child("userrides").child(user.getUserID()).child
                    ("scheduledrides");

            // This listener stays attached until the view is destroyed, so every later change
            // under scheduledrides redraws the list again.
            scheduleListener = scheduleQuery.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each snapshot is the whole week: a day it lacks is empty.
                    for (int i = 0; i < scheduledRides.length; i++)
                        scheduledRides[i] = new WeekDayScheduleData();
                    if (!dataSnapshot.exists()){
                        scheduleLoaded = true;
                    }
                    else {
                        for (DataSnapshot day : dataSnapshot.getChildren()) {
                            // Underscores are stripped from the day key before parsing, so a key
                            // "_3" becomes index 3, which is Wednesday. A key that is not a
                            // number, or a number outside 0 to 6, throws.
                            int intDay = Integer.parseInt(day.getKey().replace("_", ""));
                            WeekDayScheduleData weekDayData = day.getValue(WeekDayScheduleData.class);
                            scheduledRides[intDay] = weekDayData;
                        }
                        scheduleLoaded = true;
                    }
                    // Redraws every row from the refreshed array, including rows for days that
                    // were emptied above.
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view adds its own listener in loadSchedule.
        if (scheduleListener != null)
            scheduleQuery.removeEventListener(scheduleListener);
    }

    /**
     * Does nothing further if no one is signed in or the users record does not exist. In that case
     * user stays null, no schedule listener is added and scheduleLoaded stays false.
     */
    private void loadUser(){
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null){
            ref.child("users").child(currentUser.getUid()).addListenerForSingleValueEvent(
                    new ValueEventListener(){
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()){
                        user = dataSnapshot.getValue(User.class);
                        loadSchedule();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Replaces the whole array and redraws. The new array must also have seven entries, because
     * getView indexes it by row position 0 to 6.
     */
    public void setScheduledRides(WeekDayScheduleData[] scheduledRides){
        this.scheduledRides = scheduledRides;
        adapter.notifyDataSetChanged();
    }

    /**
     * onCreateView overwrites user with the "user" argument, so a value set here before the view
     * is created does not last.
     */
    public void setUser(User user){
        this.user = user;
    }

    /**
     * One instance per button. dayOfWeek and partOfDay ("morning" or "afternoon") are fixed when
     * the row is built.
     */
    public class EntryOnClickListener implements View.OnClickListener {

        int dayOfWeek;
        String partOfDay;

        public EntryOnClickListener(int dayOfWeek, String partOfDay) {
            this.dayOfWeek = dayOfWeek;
            this.partOfDay = partOfDay;
        }

        @Override
        public void onClick(View v) {

            // Before loading finishes, scheduledRides holds only placeholders, so a tap could not
            // tell an empty slot from a scheduled one.
            if (!scheduleLoaded)
                Toast.makeText(getContext(), getString(R.string.connection_error), Toast
                        .LENGTH_SHORT).show();
            else if (partOfDay.equals("morning") && scheduledRides[dayOfWeek].getMorningRide() !=
                    null) {
                // Stored before the dialog opens, because the dialog's callbacks run later and
                // read these fields.
                selectedEditPartOfDay = "morning";
                selectedEditIndex = dayOfWeek;
                showExistingRideOptions(dayOfWeek, "morning");
            }
            else if (partOfDay.equals("afternoon") && scheduledRides[dayOfWeek].getAfternoonRide()
                    != null) {
                selectedEditPartOfDay = "afternoon";
                selectedEditIndex = dayOfWeek;
                showExistingRideOptions(dayOfWeek, "afternoon");
            }
            else {
                // No ride is in this slot, so this opens the wrapper activity to create one,
                // starting at this day and part of day. No scheduledRide extra is sent, so that
                // activity receives null for it.
                Intent i = new Intent(self.getContext(), ScheduleRideWrapperActivity.class);
                i.putExtra("currType", "scheduled");
                i.putExtra("user", user);
                i.putExtra("domain", domain);
                i.putExtra("initialDayOfWeek", dayOfWeek);
                i.putExtra("partOfDay", partOfDay);
                startActivity(i);
            }
        }
    }

    /**
     * The option indexes are 0 for edit, 1 for delete and 2 for cancel. Cancel has no case, so
     * choosing it only closes the dialog. The slot acted on comes from selectedEditIndex and
     * selectedEditPartOfDay, not from the parameters.
     */
    private void showExistingRideOptions(int dayOfWeek, String partOfDay) {

        final CharSequence[] options = {getString(R.string.edit_ride), getString(R.string
                .delete_ride),
                getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.existingride));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Edit passes the stored ride, its role, its origin and destination
                        // regions and its campus IDs, plus the whole week, so the next screen can
                        // prefill its form.
                        Intent i = new Intent(self.getContext(), ScheduleRideWrapperActivity
                                .class);
                        i.putExtra("user", user);
                        i.putExtra("domain", domain);
                        i.putExtra("initialDayOfWeek", selectedEditIndex);
                        i.putExtra("partOfDay", selectedEditPartOfDay);
                        i.putExtra("editPartOfDay", selectedEditPartOfDay);
                        // Any value other than "morning" is treated as afternoon.
                        if (selectedEditPartOfDay.equals("morning")) {
                            // The casts require the stored ride to be Parcelable and the campus
                            // list to be an ArrayList; otherwise they throw ClassCastException.
                            i.putExtra("scheduledRide", (Parcelable) scheduledRides[selectedEditIndex]
                                    .getMorningRide());
                            i.putExtra("chosenRole", scheduledRides[selectedEditIndex]
                                    .getMorningRide().getRole());
                            i.putExtra("origLocCountry", scheduledRides[selectedEditIndex]
                                    .getMorningRideOrigLocCountry());
                            i.putExtra("origLocState", scheduledRides[selectedEditIndex]
                                    .getMorningRideOrigLocState());
                            i.putExtra("destLocCountry", scheduledRides[selectedEditIndex]
                                    .getMorningRideDestLocCountry());
                            i.putExtra("destLocState", scheduledRides[selectedEditIndex]
                                    .getMorningRideDestLocState());
                            i.putStringArrayListExtra("currentCampusIDs", (ArrayList<String>)
                                    scheduledRides[selectedEditIndex].getMorningRideCampus());
                        } else {
                            i.putExtra("scheduledRide", (Parcelable) scheduledRides[selectedEditIndex]
                                    .getAfternoonRide());
                            i.putExtra("chosenRole", scheduledRides[selectedEditIndex]
                                    .getAfternoonRide().getRole());
                            i.putExtra("origLocCountry", scheduledRides[selectedEditIndex]
                                    .getAfternoonRideOrigLocCountry());
                            i.putExtra("origLocState", scheduledRides[selectedEditIndex]
                                    .getAfternoonRideOrigLocState());
                            i.putExtra("destLocCountry", scheduledRides[selectedEditIndex]
                                    .getAfternoonRideDestLocCountry());
                            i.putExtra("destLocState", scheduledRides[selectedEditIndex]
                                    .getAfternoonRideDestLocState());
                            i.putStringArrayListExtra("currentCampusIDs", (ArrayList<String>)
                                    scheduledRides[selectedEditIndex].getAfternoonRideCampus());
                        }
                        i.putExtra("currType", "scheduled");
                        // Copies the array into an ArrayList because the extra needs that type.
                        // The elements are the same objects.
                        ArrayList<WeekDayScheduleData> schedule = new ArrayList<>(Arrays.asList(
                                scheduledRides));
                        i.putParcelableArrayListExtra("scheduledRides", schedule);
                        startActivity(i);
                        break;
                    case 1:
                        // Delete asks for confirmation in a second dialog. Only index 0 acts, and
                        // cancel just closes it.
                        final CharSequence[] options = {getString(R.string.word_delete), getString
                                (R.string.cancel)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getString(R.string
                                .are_you_sure_you_want_to_delete_this_ride));
                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // Sets the user's "changed" flag under userrides and then
                                        // starts the background delete. The flag write does not
                                        // wait for the task or depend on its outcome.
                                        ref.child("userrides").child(user.getUserID()).child
                                                ("changed").setValue(true);
                                        new ScheduleListDelete().execute();
                                        break;
                                }
                            }
                        });
                        builder.show();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Runs the ScheduleDeleteProcedures constructor off the main thread, passing this fragment,
     * the current week array and the selected slot.
     */
    private class ScheduleListDelete extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            // Reads the selection fields when the task runs, so they must still hold the slot
            // chosen in the dialog.
            new ScheduleDeleteProcedures(listFragmentSelf, scheduledRides, selectedEditIndex,
                    selectedEditPartOfDay, user, domain);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Class for each entry (for each day of the week)
     */
    private class ScheduleEntry {

        /**
         * Entry title
         */
        private String title;

        /**
         * OnClickListener for "IDA" button
         */
        private EntryOnClickListener idaListener;

        /**
         * OnClickListener for "REGRESO" button
         */
        private EntryOnClickListener regresoListener;

        /**
         * Day of the week: 0 corresponds to Sunday, 1 to Monday, ..., 6 to Saturday
         */
        private int dayOfWeek;

        /**
         * Initializes the values of the entry
         *
         * @param title  New value to set for title
         * @param idaListener  New value to set for idaListener
         * @param regresoListener  New value to set for regresoListener
         * @param dayOfWeek      Day of the week (see dayOfWeek instance variable above).
         */
        public ScheduleEntry(String title, EntryOnClickListener idaListener,
        EntryOnClickListener regresoListener, int dayOfWeek) {
            this.title = title;
            this.idaListener = idaListener;
            this.regresoListener = regresoListener;
            this.dayOfWeek = dayOfWeek;
        }

        /**
         * Gets title
         * @return title
         */
        public String getTitle() {
            return title;
        }
        /**
         * Gets idaListener
         * @return idaListener
         */
        public EntryOnClickListener getIdaListener() {
            return idaListener;
        }

        /**
         * Gets regresoListener
         * @return regresoListener
         */
        public EntryOnClickListener getRegresoListener() {
            return regresoListener;
        }

        /**
         * Gets value of dayOfWeek
         * @return dayOfWeek
         */
        public int getDayOfWeek() {
            return dayOfWeek;
        }

        /**
         * Sets value of dayOfWeek
         *
         * @param dayOfWeek  New value to set for dayOfWeek
         */
        public void setDayOfWeek(int dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }
    }

    /**
     * Adapter class for scrolling for each item
     */
    private class ScheduleEntryAdapter extends BaseAdapter {

        /**
         * Used only to get the layout inflater for new rows.
         */
        final Context context;

        /**
         * The seven ScheduleEntry rows. A row's position in this list is also its index into
         * scheduledRides.
         */
        private List<ScheduleEntry> list;

        public ScheduleEntryAdapter(Context context, List<ScheduleEntry> list) {
            this.context = context;
            this.list = list;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public void setList(List<ScheduleEntry> list) {
            this.list = list;

            notifyDataSetChanged();
        }

        /**
         * Reuses convertView when one is given, then fills the row from scheduledRides[position].
         * Each button's text and color depend on whether a morning or afternoon ride exists, and
         * today's row is highlighted.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            Calendar calendar = Calendar.getInstance();
            // Calendar numbers Sunday as 1, so subtracting 1 matches the Sunday-first indexes. On
            // a Wednesday DAY_OF_WEEK is 4, so row 3 is today.
            int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                        .LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.schedule_entry, parent, false);
            }

            TextView dayText = (TextView) rowView.findViewById(R.id.day_text);
            Button ida = (Button) rowView.findViewById(R.id.ida_button);
            Button regreso = (Button) rowView.findViewById(R.id.regreso_button);

            // Get data
            ScheduleEntry entry = list.get(position);
            WeekDayScheduleData scheduleData = scheduledRides[position];

            // A fixed US locale keeps the "h:mm a" output in the same form whatever the device
            // language.
            SimpleDateFormat formatter = new SimpleDateFormat("h:mm a", new Locale("en", "US"));
            // Midnight today, cloned as the base for both times of each ride.
            Calendar startOfDay = Calendar.getInstance();
            startOfDay.set(Calendar.HOUR_OF_DAY, 0);
            startOfDay.set(Calendar.MINUTE, 0);
            startOfDay.set(Calendar.SECOND, 0);
            startOfDay.set(Calendar.MILLISECOND, 0);

            if (scheduleData.getMorningRide() != null) {
                ScheduledRide morning = scheduleData.getMorningRide();
                Calendar startTime = (Calendar) startOfDay.clone();
                // fromHour and toHour are offsets in seconds from midnight. For example, 27000
                // shows as 7:30 AM and 63000 as 5:30 PM.
                startTime.add(Calendar.SECOND, morning.getFromHour());
                Calendar endTime = (Calendar) startOfDay.clone();
                endTime.add(Calendar.SECOND, morning.getToHour());
                ida.setText(getString(R.string.idaagendadoentre) + " " + formatter.format
                        (startTime.getTime()) + " " + getString(R.string.and) + " "
                        + formatter.format(endTime.getTime()));
                // Scheduled and unscheduled buttons use two different fixed colors.
                ida.setBackgroundColor(0xFF3BCCBB);
            }
            else {
                ida.setText(getString(R.string.idasinagendar));
                ida.setBackgroundColor(0xFF7A7A7A);
            }

            if (position == 6){
                if (position==6){
                    Log.i("Sabado","sabado");
                }
                Log.i("Sabado","sabado");
            }

            if (scheduleData.getAfternoonRide() != null) {
                ScheduledRide afternoon = scheduleData.getAfternoonRide();
                Calendar startTime = (Calendar) startOfDay.clone();
                startTime.add(Calendar.SECOND, afternoon.getFromHour());
                Calendar endTime = (Calendar) startOfDay.clone();
                endTime.add(Calendar.SECOND, afternoon.getToHour());
                regreso.setText(getString(R.string.regresoagendadoentre) + " " + formatter
                        .format(startTime.getTime()) + " " + getString(R.string.and) + " "
                        + formatter.format(endTime.getTime()));
                regreso.setBackgroundColor(0xFF3BCCBB);
            }
            else {
                regreso.setText(getString(R.string.regresosinagendar));
                regreso.setBackgroundColor(0xFF7A7A7A);
            }

            // Only one row can match today, and every other row is reset to the plain background
            // because rows are reused.
            if (weekDay == position) { // Highlight current day of week
                rowView.setBackgroundColor(0xFFACE2FF);
                // Scrolls the list to today's row each time that row is drawn.
                listView.setSelection(weekDay);
                dayText.setText(entry.getTitle() + " (" + getString(R.string.today_word) + ")");
            }
            else {
                rowView.setBackgroundColor(0xFFFFFFFF);
                dayText.setText(entry.getTitle());
            }

            // Assign click listeners
            ida.setOnClickListener(entry.getIdaListener());
            regreso.setOnClickListener(entry.getRegresoListener());

            return rowView;
        }
    }
}
