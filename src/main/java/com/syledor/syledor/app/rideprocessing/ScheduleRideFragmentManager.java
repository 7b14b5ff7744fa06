/*
 * Saves a new or edited ride for the current user to Firebase Realtime Database and Storage,
 * starting as soon as the manager is constructed. An express ride is first checked against the
 * user's one stored express ride, and the user is asked before it is replaced. Other types are
 * tested against the morning and afternoon slots of every checked weekday in mySchedule, and the
 * user is asked before overlapping slots are emptied. Every accepted path ends in saveRide, which
 * builds grid-cell route keys, settles the campus list, writes the weekly slots or the express
 * index, and uploads a map snapshot. A successful upload cleans up displaced rides and calls the
 * fragment's end().
 */
package com.syledor.syledor.app.rideprocessing;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.syledor.syledor.app.R;
import com.syledor.syledor.app.scheduleadmin.ScheduleRide;
import com.syledor.syledor.data.CompanyCampus;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.SingleScheduleData;
import com.syledor.syledor.data.WeekDayScheduleData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the state of one save: the ride, the user's week, the fragment that supplies form values
 * and UI, and the IDs of rides displaced during the save. Only the constructor is public, so each
 * instance runs the flow once. All later work happens in database, dialog and upload callbacks
 * that read these fields.
 */
public class ScheduleRideFragmentManager {

    /**
     * The ride being saved. Its ID keys the ridesstorage node, the map image path and every index
     * entry.
     */
    ScheduledRide scheduledRide;
    /**
     * Root reference of the Realtime Database; every path in this class is built from it.
     */
    DatabaseReference ref;
    /**
     * Supplies form values, week switches, user, domain and map, and receives the progress, error
     * and end calls.
     */
    ScheduleRide scheduleRideFragment;
    /**
     * One entry per weekday; index i matches weekSwitches[i], pickerDayOfWeekData[i] and the "_i"
     * database keys. Entries must be non-null, because they are dereferenced without checks. Slots
     * are edited in place and then written back whole by saveUserWeekSchedule.
     */
    WeekDayScheduleData[] mySchedule;
    /**
     * Localized weekday names, from index 0 Sunday to 6 Saturday, used to name the conflicting
     * days in the overwrite dialog.
     */
    String[] pickerDayOfWeekData = new String[7];
    /**
     * Conflicting weekdays found by verifyOverlapping, kept as a field so the dialog's overwrite
     * button can pass them to overWriteDays.
     */
    ArrayList<ConflictScheduleItem> overlappingDays;
    /**
     * Dialog text built up with one line per conflicting day.
     */
    String foundOverlappingDetail;
    /**
     * Express ride already stored for the user, kept so the overwrite choice can remove its index
     * entries.
     */
    SingleScheduleData foundExpress;
    /**
     * Last upload percentage, kept in a field so the Runnable posted to the UI thread can read it.
     */
    double globprogress;
    ProgressDialog pd;
    /**
     * IDs of rides taken out of a slot during this save. After upload, a ride's stored data and
     * map image are removed only if its ID no longer appears anywhere in mySchedule. The list is
     * null until a method first records into it.
     */
    ArrayList<String> rideimagesToDelete;

    /**
     * Construction starts the whole save as a side effect; callers have nothing else to call.
     */
    public ScheduleRideFragmentManager(ScheduledRide scheduledRide, WeekDayScheduleData[] mySchedule, ScheduleRide scheduleRideFragment) {
        this.scheduledRide = scheduledRide;
        this.mySchedule = mySchedule;
        this.scheduleRideFragment = scheduleRideFragment;
        ref = FirebaseDatabase.getInstance().getReference();
        // Must run before verifyOverlapping, because the conflict text looks up day names in
        // pickerDayOfWeekData.
        initDayArray();
        verifyOverlapping();
    }

    /**
     * Fills the seven labels from string resources, so the fragment must be attached, since
     * Fragment.getString needs a context.
     */
    private void initDayArray() {
        pickerDayOfWeekData[0] = scheduleRideFragment.getString(R.string.sunday);
        pickerDayOfWeekData[1] = scheduleRideFragment.getString(R.string.monday);
        pickerDayOfWeekData[2] = scheduleRideFragment.getString(R.string.tuesday);
        pickerDayOfWeekData[3] = scheduleRideFragment.getString(R.string.wednesday);
        pickerDayOfWeekData[4] = scheduleRideFragment.getString(R.string.thursday);
        pickerDayOfWeekData[5] = scheduleRideFragment.getString(R.string.friday);
        pickerDayOfWeekData[6] = scheduleRideFragment.getString(R.string.saturday);
    }

    /**
     * Picks the check by the fragment's current type: "express" checks the stored express ride,
     * and any other value takes the weekly slot check. Each branch either shows a dialog whose
     * choice leads on or goes straight to saveRide.
     */
    private void verifyOverlapping() {
        // An express ride is compared with the single stored express ride, not with the weekly
        // slots.
        if (scheduleRideFragment.getCurrType().equals("express")) {
            //verify if there is a pending express ride
            ref.child("userrides").
                    child(scheduleRideFragment.getUser().getUserID()).
                    child("express").
                    addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Only one express ride is kept, at userrides/<uid>/express, so an
                            // existing node means the new ride can only replace it.
                            if (dataSnapshot.exists()) {
                                // Kept in a field so the dialog's click listener can hand it to
                                // deleteExpress.
                                foundExpress = dataSnapshot.getValue(SingleScheduleData.class);
                                CharSequence[] items = {scheduleRideFragment.getString(R.string.overwrite), scheduleRideFragment.getString(R.string.cancel)};
                                AlertDialog.Builder builder = new AlertDialog.Builder(scheduleRideFragment.getContext());
                                builder.setTitle(scheduleRideFragment.getString(R.string.existing_express_ride));
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the list position: 0 is overwrite and 1 is
                                        // cancel, in the order of the items array.
                                        switch (which) {
                                            // Overwrite removes the old ride's index entries and
                                            // then, because overwriting is true, calls saveRide.
                                            case 0:
                                                //delete found ride
                                                deleteExpress(foundExpress, true);
                                                break;
                                            // Cancel saves nothing and only calls
                                            // closeProgressCauseError.
                                            case 1:
                                                scheduleRideFragment.closeProgressCauseError();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                                // The list dialog has no separate button; dismissing it another
                                // way triggers neither item, and nothing is saved.
                                builder.show();
                            } else {
                                //there is no existing express ride
                                saveRide();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed or denied read saves nothing: the fragment's progress is
                            // closed as an error and the user is asked to check the connection.
                            scheduleRideFragment.closeProgressCauseError();
                            Toast.makeText(scheduleRideFragment.getContext(), scheduleRideFragment.getString(R.string.you_ride_fail_check_internet_connection), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            //verify time and day overlapping
            overlappingDays = new ArrayList<>();
            //check for every day than the user seek to schedule
            for (int i = 0; i < mySchedule.length; i++) {
                // Only weekdays the user switched on are tested. The loop runs to
                // mySchedule.length, so weekSwitches needs at least that many entries.
                if (scheduleRideFragment.weekSwitches[i].isChecked()) {
                    ConflictScheduleItem foundConflict = scheduleCheck(mySchedule[i], scheduledRide, i);
                    if (foundConflict != null) {
                        // A day is kept only if at least one of its slots overlaps the new ride.
                        if (foundConflict.conflictAfternoon || foundConflict.conflictMorning) {
                            overlappingDays.add(foundConflict);
                        }
                    }
                }
            }

            if (overlappingDays.size() > 0) {
                //There is some days that are overlapping with the new proposal
                //let the user choose what rides overwrite
                foundOverlappingDetail = "";
                // Builds one line per day. Morning only gives the one-way text; afternoon only
                // gives the comeback text; both give the one-way text, a space and the "and" word.
                // Each line then gets " <from-day word> <day label>" and a newline, e.g. the
                // Monday label for day index 1.
                for (ConflictScheduleItem overlap : overlappingDays) {
                    boolean conflictsMorning = overlap.isConflictMorning();
                    if (conflictsMorning) {
                        foundOverlappingDetail += scheduleRideFragment.getString(R.string.conflict_with_one_way_ride);
                    }
                    boolean conflictsAfternoon = overlap.isConflictAfternoon();
                    if (conflictsAfternoon) {
                        if (conflictsMorning) {
                            foundOverlappingDetail += " " + scheduleRideFragment.getString(R.string.and_late_word);
                        } else {
                            foundOverlappingDetail += scheduleRideFragment.getString(R.string.conflict_with_comeback_ride);
                        }
                    }
                    if (conflictsMorning || conflictsAfternoon) {
                        foundOverlappingDetail += " " + scheduleRideFragment.getString(R.string.from_day_word) + " " + pickerDayOfWeekData[overlap.getDayOfWeek()] + "\n";
                    }
                }
                // A blank line separates the day list from the closing text in the dialog message.
                foundOverlappingDetail += "\n";

                // runOnUiThread runs the block at once when already on the main thread and
                // otherwise queues it there; the AlertDialog must be built on the main thread.
                scheduleRideFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //will overwrite days
                        CharSequence[] items = {scheduleRideFragment.getString(R.string.overwrite), scheduleRideFragment.getString(R.string.cancel)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(scheduleRideFragment.getContext());
                        builder.setTitle(scheduleRideFragment.getString(R.string.existing_express_ride));
                        builder.setMessage(scheduleRideFragment.getString(R.string.the_ride_that_you_want_to_make_has_a_problem)
                                + "\n\n" +
                                foundOverlappingDetail
                                + "\n" +
                                scheduleRideFragment.getString(R.string.conditional_of_new_ride));
                        // Cancel keeps every existing slot and saves nothing.
                        builder.setNegativeButton(scheduleRideFragment.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                scheduleRideFragment.closeProgressCauseError();
                            }
                        });
                        // Overwrite empties the conflicting slots, frees the edited slot and then
                        // saves.
                        builder.setPositiveButton(scheduleRideFragment.getString(R.string.overwrite), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                overWriteDays(overlappingDays);
                            }
                        });
                        builder.show();
                    }
                });

            } else {
                // Even without conflicts, the edited ride's old slot is freed first; otherwise the
                // ride would also stay in its old slot when it lands in the other one.
                removeOldEditScheduledRide();
                saveRide();
            }
        }
    }

    /**
     * When editing, frees the slot the ride was edited from: the morning slot if the edit part is
     * "morning" and that slot is filled, the afternoon slot if the edit part is "afternoon" and that
     * slot is filled. The ID is recorded so its image can be deleted later.
     */
    private void removeOldEditScheduledRide() {
        // Created only when missing, so IDs that overWriteDays recorded just before this call are
        // kept.
        if (rideimagesToDelete == null)
            rideimagesToDelete = new ArrayList<>();
        // getInitialDayOfWeek indexes mySchedule only when an edit part is set, so it must then be
        // a valid weekday index.
        if (scheduleRideFragment.getEditPartOfDay() != null) {
            if (scheduleRideFragment.getEditPartOfDay().equals("morning")
                    && mySchedule[scheduleRideFragment.getInitialDayOfWeek()].getMorningRide() != null) {
                rideimagesToDelete.add(mySchedule[scheduleRideFragment.getInitialDayOfWeek()].getMorningRide().getId());
                deleteMorning(scheduleRideFragment.getInitialDayOfWeek(), true);
            } else if (scheduleRideFragment.getEditPartOfDay().equals("afternoon")
                    && mySchedule[scheduleRideFragment.getInitialDayOfWeek()].getAfternoonRide() != null) {
                rideimagesToDelete.add(mySchedule[scheduleRideFragment.getInitialDayOfWeek()].getAfternoonRide().getId());
                deleteAfternoon(scheduleRideFragment.getInitialDayOfWeek(), true);
            }
        }
    }

    /**
     * Moves a morning slot into the database cleanup queue. The pendingToIndex marker is removed,
     * a pendingToDelete record is written with everything needed to find the ride's index entries,
     * and then the local slot is emptied. None of the writes are awaited.
     */
    private void deleteMorning(int dayOfWeek, boolean edit) {
        //delete old morning index and data
        ScheduledRide morningRide = mySchedule[dayOfWeek].getMorningRide();
        if (morningRide != null) {
            // A slot without a destination country is left untouched, both locally and in the
            // database. Its ID then still appears in mySchedule, so rideIsGone keeps its data and
            // image.
            if (mySchedule[dayOfWeek].getMorningRideDestLocCountry() != null) {
                //delete indexes
                DatabaseReference saveindexRef = ref.child("userrides").
                        child(scheduleRideFragment.getUser().getUserID()).
                        child("pendingToIndex").
                        child("_" + dayOfWeek).
                        child(morningRide.getId());

                // Removes the marker that saveRide wrote for this ride and weekday.
                saveindexRef.removeValue();

                // Path userrides/<uid>/pendingToDelete/_<day>/<rideId>; day index 3, for example,
                // gives the key "_3".
                DatabaseReference indexRef = ref.child("userrides").
                        child(scheduleRideFragment.getUser().getUserID()).
                        child("pendingToDelete").
                        child("_" + dayOfWeek).
                        child(morningRide.getId());

                //obtain index data
                String origLocCountry = mySchedule[dayOfWeek].getMorningRideOrigLocCountry();
                String origLocState = mySchedule[dayOfWeek].getMorningRideOrigLocState();
                String destLocCountry = mySchedule[dayOfWeek].getMorningRideDestLocCountry();
                String destLocState = mySchedule[dayOfWeek].getMorningRideDestLocState();
                List<String> campusIds = mySchedule[dayOfWeek].getMorningRideCampus();
                List<String> locationIndexes = mySchedule[dayOfWeek].getMorningRideLocationIndexes();

                // Each child is a separate write. All values were read above, before the slot is
                // set to null at the end, which is why reading must come first.
                indexRef.child("partOfDay").setValue("morning");
                indexRef.child("ride").setValue(morningRide);
                indexRef.child("origLocCountry").setValue(origLocCountry);
                indexRef.child("origLocState").setValue(origLocState);
                indexRef.child("destLocCountry").setValue(destLocCountry);
                indexRef.child("destLocState").setValue(destLocState);
                indexRef.child("campus").setValue(campusIds);
                indexRef.child("locationIndexes").setValue(locationIndexes);

                // Clears only the in-memory slot; the stored week changes only when
                // saveUserWeekSchedule writes mySchedule.
                mySchedule[dayOfWeek].setMorningRide(null);
                mySchedule[dayOfWeek].setMorningRideOrigLocCountry(null);
                mySchedule[dayOfWeek].setMorningRideOrigLocState(null);
                mySchedule[dayOfWeek].setMorningRideDestLocCountry(null);
                mySchedule[dayOfWeek].setMorningRideDestLocState(null);
                mySchedule[dayOfWeek].setMorningRideCampus(null);
                mySchedule[dayOfWeek].setMorningRideLocationIndexes(null);
            }
        }
    }

    /**
     * Afternoon counterpart of deleteMorning, with the same paths, the same destination-country
     * guard and the same write order.
     */
    private void deleteAfternoon(int dayOfWeek, boolean edit) {
        //delete old afternoon index and data
        ScheduledRide afternoonRide = mySchedule[dayOfWeek].getAfternoonRide();
        if (afternoonRide != null) {
            if (mySchedule[dayOfWeek].getAfternoonRideDestLocCountry() != null) {
                //delete indexes
                DatabaseReference saveindexRef = ref.child("userrides").
                        child(scheduleRideFragment.getUser().getUserID()).
                        child("pendingToIndex").
                        child("_" + dayOfWeek).
                        child(afternoonRide.getId());

                saveindexRef.removeValue();

                DatabaseReference indexRef = ref.child("userrides").
                        child(scheduleRideFragment.getUser().getUserID()).
                        child("pendingToDelete").
                        child("_" + dayOfWeek).
                        child(afternoonRide.getId());

                //obtain index data
                String origLocCountry = mySchedule[dayOfWeek].getAfternoonRideOrigLocCountry();
                String origLocState = mySchedule[dayOfWeek].getAfternoonRideOrigLocState();
                String destLocCountry = mySchedule[dayOfWeek].getAfternoonRideDestLocCountry();
                String destLocState = mySchedule[dayOfWeek].getAfternoonRideDestLocState();
                List<String> campusIds = mySchedule[dayOfWeek].getAfternoonRideCampus();
                List<String> locationIndexes = mySchedule[dayOfWeek].getAfternoonRideLocationIndexes();

                // Same record layout as deleteMorning; only partOfDay differs.
                indexRef.child("partOfDay").setValue("afternoon");
                indexRef.child("ride").setValue(afternoonRide);
                indexRef.child("origLocCountry").setValue(origLocCountry);
                indexRef.child("origLocState").setValue(origLocState);
                indexRef.child("destLocCountry").setValue(destLocCountry);
                indexRef.child("destLocState").setValue(destLocState);
                indexRef.child("campus").setValue(campusIds);
                indexRef.child("locationIndexes").setValue(locationIndexes);

                mySchedule[dayOfWeek].setAfternoonRide(null);
                mySchedule[dayOfWeek].setAfternoonRideOrigLocCountry(null);
                mySchedule[dayOfWeek].setAfternoonRideOrigLocState(null);
                mySchedule[dayOfWeek].setAfternoonRideDestLocCountry(null);
                mySchedule[dayOfWeek].setAfternoonRideDestLocState(null);
                mySchedule[dayOfWeek].setAfternoonRideCampus(null);
                mySchedule[dayOfWeek].setAfternoonRideLocationIndexes(null);
            }
        }
    }

    /**
     * Removes every index entry an express ride wrote by rebuilding, from the stored
     * SingleScheduleData, the keys that saveRide's express branch used. The user's express node is
     * not removed here; with overwriting true, saveRide runs next and saveUserSingleSchedule
     * replaces that node.
     */
    private void deleteExpress(SingleScheduleData singleSchedule, boolean overwriting) {
        //Delete all indexs of express ride
        DatabaseReference indexRef = ref.child("agendados").
                child(scheduleRideFragment.getDomain()).
                child(singleSchedule.getOrigLocCountry()).
                child(singleSchedule.getOrigLocState());

        DatabaseReference difCountryIndexRef = null;
        // A second tree is used when the destination country or state differs from the origin, the
        // same way saveRide chose where to write. An origin and destination in the same country
        // and state use one tree only.
        if (!singleSchedule.getDestLocCountry().equals(singleSchedule.getOrigLocCountry()) ||
                !singleSchedule.getDestLocState().equals(singleSchedule.getOrigLocState())) {
            //the ride ends in a different country or state
            difCountryIndexRef = ref.child("agendados").
                    child(scheduleRideFragment.getDomain()).
                    child(singleSchedule.getDestLocCountry()).
                    child(singleSchedule.getDestLocState());
        }


        //the ride book the whole itinerary for every campus
        int limit = singleSchedule.getRide().getToHour();
        // Removals number campuses × 15-minute steps × location keys, doubled when there is a
        // second tree. Example: fromHour 28800 and toHour 30600 give steps 28800 and 29700 (30600
        // is excluded), so 2 campuses and 40 keys mean 160 removals.
        for (String campus : singleSchedule.getCampus()) {
            //the ride uses every 15 minute interval to book the itinerary
            for (int interval = singleSchedule.getRide().getFromHour(); interval < limit; interval += 900) {
                for (String indexPoint : singleSchedule.getLocationIndexes()) {
                    //remove the index entry
                    DatabaseReference campusRef = indexRef.
                            child(campus).
                            child(singleSchedule.getWeekDay() + "").
                            child(interval + "").
                            child(indexPoint).
                            child(singleSchedule.getRide().getId());
                    campusRef.removeValue();

                    if (difCountryIndexRef != null) {
                        DatabaseReference otherCampusRef = difCountryIndexRef.
                                child(campus).
                                child(singleSchedule.getWeekDay() + "").
                                child(interval + "").
                                child(indexPoint).
                                child(singleSchedule.getRide().getId());
                        otherCampusRef.removeValue();
                    }
                }
            }
        }


        // With overwriting false, only the index entries are removed.
        if(overwriting){
            saveRide();
        }
    }

    /**
     * For each recorded ID that is no longer in any slot of mySchedule, removes the ride's
     * ridesstorage node and its maproute.png in Storage. Expects rideimagesToDelete to be
     * non-null.
     */
    private void deleteImagesOfRemovedRide(SingleScheduleData singleSchedule) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        //verify all images because the user may have deleted rides
        for (String elem : rideimagesToDelete) {
            if (rideIsGone(elem)) {
                ref.child("routes").
                        child("ridesstorage").
                        child(elem).removeValue();
                //reference to the map image of the ride
                StorageReference rideMapImagesRef = storageRef.child("rides/" + elem + "/maproute.png");
                rideMapImagesRef.delete();
            }
        }
    }

    /**
     * Scans every day and returns false as soon as either slot holds a ride with this ID, true
     * otherwise, including for an empty schedule. It reads the current mySchedule, so a ride that
     * was only moved to the other slot during this save counts as present.
     */
    private boolean rideIsGone(String rideId) {
        for (WeekDayScheduleData day : mySchedule) {
            if ((day.getAfternoonRide() != null && day.getAfternoonRide().getId().equals(rideId))
                    ||
                    (day.getMorningRide() != null && day.getMorningRide().getId().equals(rideId))
                    )
                return false;
        }
        return true;
    }

    /**
     * Sets userrides/<uid>/changed; the value written is always true.
     */
    private void setRefreshNotice(){
        ref.child("userrides").
                child(scheduleRideFragment.getUser().getUserID()).
                child("changed").
                setValue(true);
    }

    /**
     * Replaces the whole express node with the new ride, then sets the change flag.
     */
    private void saveUserSingleSchedule(SingleScheduleData schedule) {
        ref.child("userrides").
                child(scheduleRideFragment.getUser().getUserID()).
                child("express").
                setValue(schedule);

        setRefreshNotice();
    }

    /**
     * Runs after the user accepts the overwrite dialog. It empties each conflicting slot and
     * records the ride's ID for later cleanup, then frees the edited slot and saves. The list is
     * created fresh here, so only the rides displaced by this save are considered.
     */
    private void overWriteDays(ArrayList<ConflictScheduleItem> overlappingDays) {
        rideimagesToDelete = new ArrayList<>();
        for (int i = 0; i < overlappingDays.size(); i++) {
            ConflictScheduleItem item = overlappingDays.get(i);
            //anulate the rides for the specified weekday
            if (item.isConflictMorning()) {
                // scheduleCheck set this flag only when this same day object held a non-null
                // morning ride.
                rideimagesToDelete.add(mySchedule[item.getDayOfWeek()].getMorningRide().getId());
                deleteMorning(item.getDayOfWeek(), false);
            }
            if (item.isConflictAfternoon()) {
                rideimagesToDelete.add(mySchedule[item.getDayOfWeek()].getAfternoonRide().getId());
                deleteAfternoon(item.getDayOfWeek(), false);
            }
            // Only the conflicting slots are emptied; the day's other slot stays. saveRide then
            // fills the slot fields for every checked day.
        }
        // Runs after the loop and appends to the list created above. scheduleCheck skipped the
        // edited slot, so that slot is freed only here, not twice.
        removeOldEditScheduledRide();
        saveRide();
    }

    /**
     * Every path reaches this method. It derives route keys and campuses, writes either the weekly
     * slots or the express index, stores the ride and uploads the map snapshot, whose success
     * callback finishes the flow.
     */
    private void saveRide() {
        // A null route stops the save here with only a toast.
        if (scheduledRide.getRoute() == null) {
            //the user did not choose a start point and destination
            scheduleRideFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(scheduleRideFragment.getContext(), scheduleRideFragment.getString(R.string.choose_start_point_and_destination), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            //compute the hash itinerary
            HashSet<String> routeIndexes = new HashSet<>();
            // Each route point adds its own 0.01-degree cell plus the eight cells around it, a 3×3
            // block. The HashSet drops repeats: the diagonals added twice below and the cells
            // shared by nearby points. Example: (-23.5505, -46.6333) gives the centre
            // "-23.55;-46.63" and neighbours with latitude -23.54 or -23.56 and longitude -46.62
            // or -46.64.
            for (Point point : scheduledRide.getRoute()) {

                // String.format without a Locale uses the default locale, which may already write
                // the decimal separator as a comma.
                routeIndexes.add(String.format("%.2f", point.getLat()) + ";" + String.format("%.2f", point.getLon()));

                //add a section of surrounding points around every point
                routeIndexes.add(String.format("%.2f", point.getLat() + 0.01) + ";" + String.format("%.2f", point.getLon()));
                routeIndexes.add(String.format("%.2f", point.getLat() - 0.01) + ";" + String.format("%.2f", point.getLon()));

                routeIndexes.add(String.format("%.2f", point.getLat()) + ";" + String.format("%.2f", point.getLon() + 0.01));
                routeIndexes.add(String.format("%.2f", point.getLat()) + ";" + String.format("%.2f", point.getLon() - 0.01));

                //the surrounding tiles
                routeIndexes.add(String.format("%.2f", point.getLat() + 0.01) + ";" + String.format("%.2f", point.getLon() + 0.01));
                routeIndexes.add(String.format("%.2f", point.getLat() - 0.01) + ";" + String.format("%.2f", point.getLon() - 0.01));
                routeIndexes.add(String.format("%.2f", point.getLat() - 0.01) + ";" + String.format("%.2f", point.getLon() + 0.01));
                routeIndexes.add(String.format("%.2f", point.getLat() - 0.01) + ";" + String.format("%.2f", point.getLon() + 0.01));
                routeIndexes.add(String.format("%.2f", point.getLat() + 0.01) + ";" + String.format("%.2f", point.getLon() - 0.01));
                routeIndexes.add(String.format("%.2f", point.getLat() + 0.01) + ";" + String.format("%.2f", point.getLon() - 0.01));
            }

            // Realtime Database keys may not contain '.', so every dot becomes a comma:
            // "-23.55;-46.63" is stored as "-23,55;-46,63".
            ArrayList<String> routeIndexesArray = new ArrayList<>();
            for (String indexElem : routeIndexes) {
                routeIndexesArray.add(indexElem.replace(".", ","));
            }

            //verify which campuses apply for the new proposal
            scheduleRideFragment.getCurrentCampusIDs().removeAll(Collections.singleton("SyledorGeneral"));
            // The "SyledorGeneral" placeholder was just removed, so it never sits beside real
            // campuses; it is added back below only when no campus applies.
            for (CompanyCampus campus : scheduleRideFragment.getFoundCampus()) {
                // The empty provider name only makes a coordinate holder. distanceTo returns
                // metres, so the campus radius is compared as metres.
                Location campusCenter = new Location("");
                campusCenter.setLatitude(campus.getCenterLat());
                campusCenter.setLongitude(campus.getCenterLon());
                //ride that start at the campus
                if ((campusCenter.distanceTo(scheduleRideFragment.getSourceLocation()) < campus.getRadius()
                        ||
                        //ride  that end at campus
                        campusCenter.distanceTo(scheduleRideFragment.getDestinationLocation()) < campus.getRadius())
                        &&
                        !scheduleRideFragment.getCurrentCampusIDs().contains(campus.getId())) {
                    //this campus currently apply to the ride
                    ArrayList<String> holdCampus = scheduleRideFragment.getCurrentCampusIDs();
                    holdCampus.add(campus.getId());
                    scheduleRideFragment.setCurrentCampusIDs(holdCampus);
                }
            }

            // A non-empty list replaces the user's stored campus list outright.
            if (scheduleRideFragment.getCurrentCampusIDs().size() > 0) {
                //add campus for this ride
                ref.child("userscampus").
                        child(scheduleRideFragment.getDomain()).
                        child(scheduleRideFragment.getUser().getUserID()).
                        setValue(scheduleRideFragment.getCurrentCampusIDs());
            } else if (scheduleRideFragment.getCurrentCampusIDs().size() == 0) {
                //The current user have no rides for a defined campus , let describe the ride as general
                scheduleRideFragment.getCurrentCampusIDs().add("SyledorGeneral");
                ref.child("userscampus").
                        child(scheduleRideFragment.getDomain()).
                        child(scheduleRideFragment.getUser().getUserID()).
                        addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // When no campus applies, the user's stored campus list is kept if
                                // it has entries. Only an absent, null or empty list is replaced
                                // with the "SyledorGeneral" placeholder, so the node never ends up
                                // empty. This callback runs asynchronously, after saveRide has
                                // already moved on.
                                ArrayList<String> campusArr;
                                if (dataSnapshot.exists()) {
                                    // getValue returns a generic list here; the cast assumes the
                                    // node was stored as a list of strings, which is how this
                                    // class writes it.
                                    campusArr = (ArrayList<String>) dataSnapshot.getValue();
                                }else{
                                    campusArr = new ArrayList<>();
                                }
                                if (campusArr == null) {
                                    campusArr = new ArrayList<>();
                                    campusArr.add("SyledorGeneral");

                                } else {
                                    if (campusArr.size() == 0) {
                                        //Organization doesnt know any campus but we need to save something
                                        campusArr.add("SyledorGeneral");
                                    }
                                }
                                ref.child("userscampus").
                                        child(scheduleRideFragment.getDomain()).
                                        child(scheduleRideFragment.getUser().getUserID()).
                                        setValue(campusArr);
                            }

                            // A failed read leaves the stored campus list unchanged.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
            }


            //user is scheduling a ride
            if (scheduleRideFragment.getCurrType().equals("scheduled")) {
                // An empty part of day is taken from the end time in seconds: above 43200 (12:00)
                // is afternoon, anything else is morning. Example: toHour 30600 (08:30) gives
                // morning, exactly 43200 also gives morning, and 43260 gives afternoon.
                if (scheduleRideFragment.getPartOfDay().equals("")) {
                    scheduleRideFragment.setPartOfDay(scheduledRide.getToHour() > 43200 ? "afternoon" : "morning");
                }
                //the ride is not express
                for (int i = 0; i < scheduleRideFragment.weekSwitches.length; i++) {
                    if (scheduleRideFragment.weekSwitches[i].isChecked()) {
                        // A morning edit takes this branch even when partOfDay says afternoon,
                        // because this test comes first.
                        if (scheduleRideFragment.getPartOfDay().equals("morning") || "morning".equals(scheduleRideFragment.getEditPartOfDay())) {
                            //User decide that this is a morning ride
                            //there may be a pending afternoon ride that conflicts with this morning ride
                            if (mySchedule[i].getAfternoonRide() != null) {
                                //There is a pending afternoon ride that will be invalidated becuse of this new morning ride
                                if (mySchedule[i].getAfternoonRide().getToHour() < scheduledRide.getFromHour()) {
                                    //Afternoon ride will conflict with morning ride , let convert the previous ride to morning again
                                    mySchedule[i].setMorningRide(mySchedule[i].getAfternoonRide());
                                    // If an existing afternoon ride ends strictly before the new
                                    // ride starts, it becomes the morning ride and the new ride
                                    // takes the afternoon slot, so the morning slot holds the
                                    // earlier ride. Example: existing 25200–27000 (07:00–07:30)
                                    // and new ride from 28800: 27000 < 28800, so they swap.
                                    mySchedule[i].setMorningRideOrigLocCountry(mySchedule[i].getAfternoonRideOrigLocCountry());
                                    mySchedule[i].setMorningRideOrigLocState(mySchedule[i].getAfternoonRideOrigLocState());
                                    mySchedule[i].setMorningRideDestLocCountry(mySchedule[i].getAfternoonRideDestLocCountry());
                                    mySchedule[i].setMorningRideDestLocState(mySchedule[i].getAfternoonRideDestLocState());
                                    mySchedule[i].setMorningRideCampus(mySchedule[i].getAfternoonRideCampus());
                                    mySchedule[i].setMorningRideLocationIndexes(mySchedule[i].getAfternoonRideLocationIndexes());

                                    // The new ride's slot fields come from the fragment's form
                                    // values, the campus list and the keys computed above.
                                    mySchedule[i].setAfternoonRide(scheduledRide);
                                    mySchedule[i].setAfternoonRideOrigLocCountry(scheduleRideFragment.getOrigLocCountry());
                                    mySchedule[i].setAfternoonRideOrigLocState(scheduleRideFragment.getOrigLocState());
                                    mySchedule[i].setAfternoonRideDestLocCountry(scheduleRideFragment.getDestLocCountry());
                                    mySchedule[i].setAfternoonRideDestLocState(scheduleRideFragment.getDestLocState());
                                    mySchedule[i].setAfternoonRideCampus(scheduleRideFragment.getCurrentCampusIDs());
                                    mySchedule[i].setAfternoonRideLocationIndexes(routeIndexesArray);
                                } else {
                                    //There is no conflict your ride will be morning , let do normal morning
                                    mySchedule[i].setMorningRide(scheduledRide);
                                    mySchedule[i].setMorningRideOrigLocCountry(scheduleRideFragment.getOrigLocCountry());
                                    mySchedule[i].setMorningRideOrigLocState(scheduleRideFragment.getOrigLocState());
                                    mySchedule[i].setMorningRideDestLocCountry(scheduleRideFragment.getDestLocCountry());
                                    mySchedule[i].setMorningRideDestLocState(scheduleRideFragment.getDestLocState());
                                    mySchedule[i].setMorningRideCampus(scheduleRideFragment.getCurrentCampusIDs());
                                    mySchedule[i].setMorningRideLocationIndexes(routeIndexesArray);
                                }
                            } else {
                                //There is no afternoon ride , simple morning ride
                                mySchedule[i].setMorningRide(scheduledRide);
                                mySchedule[i].setMorningRideOrigLocCountry(scheduleRideFragment.getOrigLocCountry());
                                mySchedule[i].setMorningRideOrigLocState(scheduleRideFragment.getOrigLocState());
                                mySchedule[i].setMorningRideDestLocCountry(scheduleRideFragment.getDestLocCountry());
                                mySchedule[i].setMorningRideDestLocState(scheduleRideFragment.getDestLocState());
                                mySchedule[i].setMorningRideCampus(scheduleRideFragment.getCurrentCampusIDs());
                                mySchedule[i].setMorningRideLocationIndexes(routeIndexesArray);
                            }
                        } else if (scheduleRideFragment.getPartOfDay().equals("afternoon") || "afternoon".equals(scheduleRideFragment.getEditPartOfDay())) {
                            //User decide that this is a afternoon ride
                            //there may be a pending morning ride that conflicts with this afternoon ride
                            if (mySchedule[i].getMorningRide() != null) {
                                //There is a pending morning ride that will be invalidated because of this new afternoon ride
                                ScheduledRide daymorningRide = mySchedule[i].getMorningRide();
                                // If an existing morning ride starts at or after the new ride
                                // ends, it moves to the afternoon slot and the new ride becomes
                                // morning. The test is inclusive, unlike the strict one in the
                                // morning branch. Example: an existing ride starting at 61200 and
                                // a new ride ending at 61200 swap, since 61200 >= 61200.
                                if (daymorningRide.getFromHour() >= scheduledRide.getToHour()) {
                                    //morning ride will conflict with afternoon ride , let convert the previous ride to afternoon
                                    mySchedule[i].setAfternoonRide(daymorningRide);
                                    mySchedule[i].setAfternoonRideOrigLocCountry(mySchedule[i].getMorningRideOrigLocCountry());
                                    mySchedule[i].setAfternoonRideOrigLocState(mySchedule[i].getMorningRideOrigLocState());
                                    mySchedule[i].setAfternoonRideDestLocCountry(mySchedule[i].getMorningRideDestLocCountry());
                                    mySchedule[i].setAfternoonRideDestLocState(mySchedule[i].getMorningRideDestLocState());
                                    mySchedule[i].setAfternoonRideCampus(mySchedule[i].getMorningRideCampus());
                                    mySchedule[i].setAfternoonRideLocationIndexes(mySchedule[i].getMorningRideLocationIndexes());

                                    mySchedule[i].setMorningRide(scheduledRide);
                                    mySchedule[i].setMorningRideOrigLocCountry(scheduleRideFragment.getOrigLocCountry());
                                    mySchedule[i].setMorningRideOrigLocState(scheduleRideFragment.getOrigLocState());
                                    mySchedule[i].setMorningRideDestLocCountry(scheduleRideFragment.getDestLocCountry());
                                    mySchedule[i].setMorningRideDestLocState(scheduleRideFragment.getDestLocState());
                                    mySchedule[i].setMorningRideCampus(scheduleRideFragment.getCurrentCampusIDs());
                                    mySchedule[i].setMorningRideLocationIndexes(routeIndexesArray);
                                } else {
                                    //There is no conflict your ride will be afternoon , let do normal afternoon
                                    mySchedule[i].setAfternoonRide(scheduledRide);
                                    mySchedule[i].setAfternoonRideOrigLocCountry(scheduleRideFragment.getOrigLocCountry());
                                    mySchedule[i].setAfternoonRideOrigLocState(scheduleRideFragment.getOrigLocState());
                                    mySchedule[i].setAfternoonRideDestLocCountry(scheduleRideFragment.getDestLocCountry());
                                    mySchedule[i].setAfternoonRideDestLocState(scheduleRideFragment.getDestLocState());
                                    mySchedule[i].setAfternoonRideCampus(scheduleRideFragment.getCurrentCampusIDs());
                                    mySchedule[i].setAfternoonRideLocationIndexes(routeIndexesArray);
                                }
                            } else {
                                //There is no morning ride , simple afternoon ride
                                mySchedule[i].setAfternoonRide(scheduledRide);
                                mySchedule[i].setAfternoonRideOrigLocCountry(scheduleRideFragment.getOrigLocCountry());
                                mySchedule[i].setAfternoonRideOrigLocState(scheduleRideFragment.getOrigLocState());
                                mySchedule[i].setAfternoonRideDestLocCountry(scheduleRideFragment.getDestLocCountry());
                                mySchedule[i].setAfternoonRideDestLocState(scheduleRideFragment.getDestLocState());
                                mySchedule[i].setAfternoonRideCampus(scheduleRideFragment.getCurrentCampusIDs());
                                mySchedule[i].setAfternoonRideLocationIndexes(routeIndexesArray);
                            }
                        }

                        //mark this weekday of the ride as pending to index
                        DatabaseReference indexRef = ref.child("userrides").
                                child(scheduleRideFragment.getUser().getUserID()).
                                child("pendingToIndex").
                                child("_" + i).
                                child(scheduledRide.getId());
                        // Written for every checked day, even when partOfDay matched neither
                        // branch and no slot was filled. deleteMorning and deleteAfternoon remove
                        // this same path.
                        indexRef.setValue(true);
                    }
                }
                // The fragment gets the updated week before it is written to the database.
                scheduleRideFragment.setScheduleRides(mySchedule);
                saveUserWeekSchedule();
            } else {
                //the ride is express
                SingleScheduleData singleSchedule = new SingleScheduleData(scheduledRide,
                        scheduleRideFragment.getOrigLocCountry(),
                        scheduleRideFragment.getOrigLocState(),
                        scheduleRideFragment.getDestLocCountry(),
                        scheduleRideFragment.getDestLocState(),
                        scheduleRideFragment.getCurrentCampusIDs(),
                        scheduleRideFragment.getSingleActiveWeekday(),
                        scheduleRideFragment.getExpressRideDate(),
                        routeIndexesArray);

                //save user single schedule to fast retrieve in the future
                saveUserSingleSchedule(singleSchedule);


                // Express index layout:
                // agendados/<domain>/<origCountry>/<origState>/<campus>/<weekday>/<interval>/<cell
                // key>/<rideId>, holding the user ID. deleteExpress rebuilds exactly these keys
                // from the stored SingleScheduleData, so any change here must be made there as
                // well.
                DatabaseReference indexRef = ref.child("agendados").
                        child(scheduleRideFragment.getDomain()).
                        child(scheduleRideFragment.getOrigLocCountry()).
                        child(scheduleRideFragment.getOrigLocState());

                DatabaseReference difCountryIndexRef = null;
                if (!scheduleRideFragment.getDestLocCountry().equals(scheduleRideFragment.getOrigLocCountry()) ||
                        !scheduleRideFragment.getDestLocState().equals(scheduleRideFragment.getOrigLocState())) {
                    //the ride ends in a different country or state
                    difCountryIndexRef = ref.child("agendados").
                            child(scheduleRideFragment.getDomain()).
                            child(scheduleRideFragment.getDestLocCountry()).
                            child(scheduleRideFragment.getDestLocState());
                }


                //the ride book the whole itinerary for every campus
                int limit = scheduleRideFragment.getToHour();
                // One entry per campus, per 15-minute step from fromHour up to but not including
                // toHour, and per cell key. A ride whose toHour is not above fromHour writes none;
                // one lasting 1 to 900 seconds writes a single step.
                for (String campus : scheduleRideFragment.getCurrentCampusIDs()) {
                    //the ride uses every 15 minute interval to book the itinerary
                    for (int interval = scheduleRideFragment.getFromHour(); interval < limit; interval += 900) {
                        for (String indexPoint : routeIndexesArray) {
                            //this is the loop that will set the data
                            DatabaseReference campusRef = indexRef.
                                    child(campus).
                                    child(scheduleRideFragment.getSingleActiveWeekday() + "").
                                    child(interval + "").
                                    child(indexPoint).
                                    child(scheduledRide.getId());
                            // The entry's value is the owner's user ID, written under each ride
                            // ID.
                            campusRef.setValue(scheduleRideFragment.getUser().getUserID());

                            if (difCountryIndexRef != null) {
                                DatabaseReference otherCampusRef = difCountryIndexRef.
                                        child(campus).
                                        child(scheduleRideFragment.getSingleActiveWeekday() + "").
                                        child(interval + "").
                                        child(indexPoint).
                                        child(scheduledRide.getId());
                                otherCampusRef.setValue(scheduleRideFragment.getUser().getUserID());
                            }
                        }
                    }
                }
            }

            // The ride itself, which the feed and the chat read by its ID.
            ref.child("routes").child("ridesstorage").child(scheduledRide.getId()).setValue(scheduledRide);

            //Take a screenshot of the google maps
            scheduleRideFragment.getMap().snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    // Runs when the map image is ready. The upload path rides/<id>/maproute.png is
                    // the same one the cleanup methods delete.
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    StorageReference storageRef = storage.getReference();
                    StorageReference rideImagesRef = storageRef.child("rides/" + scheduledRide.getId() + "/maproute.png");

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] data = baos.toByteArray();

                    UploadTask uploadTask = rideImagesRef.putBytes(data);
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // Handle unsuccessful uploads
                            scheduleRideFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scheduleRideFragment.closeProgressCauseError();
                                    Toast.makeText(scheduleRideFragment.getContext(), scheduleRideFragment.getString(R.string.you_ride_fail_check_internet_connection), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            taskSnapshot.getDownloadUrl();
                            scheduleRideFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(scheduleRideFragment.getContext(), scheduleRideFragment.getString(R.string.scheduled_ride), Toast.LENGTH_SHORT).show();
                                    // Cleanup runs only after a successful upload, when mySchedule
                                    // already holds the final week. A displaced ride that still
                                    // sits in another slot keeps its data and image.
                                    deleteImagesOfRemovedRides();
                                    setRefreshNotice();
                                    // The tomain flag is set for every type other than
                                    // "scheduled".
                                    if (!scheduleRideFragment.getCurrType().equals("scheduled")) {
                                        ref.child("tomain").
                                                child(scheduleRideFragment.getUser().getUserID()).
                                                setValue(true);
                                    }
                                    // end() is reached only on upload success; on failure the
                                    // fragment's progress is closed as an error instead.
                                    scheduleRideFragment.end();
                                }
                            });
                        }
                    }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            // Percentage as a double: 51200 of 204800 bytes gives 25.0. The int
                            // cast below truncates, so 99.9 shows as 99.
                            globprogress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            scheduleRideFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scheduleRideFragment.updateProgress((int) globprogress);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Writes each day under scheduledrides/_0 onward, one per mySchedule entry, replacing every
     * day's node and not only the checked ones.
     */
    private void saveUserWeekSchedule() {
        for (int i = 0; i < mySchedule.length; i++) {
            ref.child("userrides").
                    child(scheduleRideFragment.getUser().getUserID()).
                    child("scheduledrides").
                    child("_" + i).
                    setValue(mySchedule[i]);
        }
    }

    /**
     * Removes one ride's stored data and map image without the presence check that
     * deleteImagesOfRemovedRides applies.
     */
    private void deleteImagesOfRide(ScheduledRide ride) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        // Create a storage reference from our app
        StorageReference storageRef = storage.getReference();

        ref.child("routes").
                child("ridesstorage").
                child(ride.getId()).removeValue();
        //reference to the map image of the ride
        StorageReference rideMapImagesRef = storageRef.child("rides/" + ride.getId() + "/maproute.png");
        rideMapImagesRef.delete();
    }

    /**
     * Called from the upload success callback. For express saves the list stays null, because only
     * the weekly paths record IDs, so nothing is removed.
     */
    private void deleteImagesOfRemovedRides() {
        //verify all images because the user may have deleted rides
        if (rideimagesToDelete != null) {
            FirebaseStorage storage = FirebaseStorage.getInstance();
            // Create a storage reference from our app
            StorageReference storageRef = storage.getReference();
            for (String elem : rideimagesToDelete) {
                if (rideIsGone(elem)) {
                    ref.child("routes").
                            child("ridesstorage").
                            child(elem).removeValue();
                    //reference to the map image of the ride
                    StorageReference rideMapImagesRef = storageRef.child("rides/" + elem + "/maproute.png");
                    rideMapImagesRef.delete();
                }
            }
        }
    }

    /**
     * Tests the new ride against each filled slot of one day with an inclusive overlap test:
     * existing [X1, X2] and new [Y1, Y2] overlap when X1 <= Y2 and Y1 <= X2. Touching ends count,
     * so existing 28800–32400 and new 32400–36000 overlap. An item is always returned; only its
     * day data is null when no slot overlaps.
     */
    private ConflictScheduleItem scheduleCheck(WeekDayScheduleData day, ScheduledRide conflictsWith, int dayOfWeek) {
        /**
         * If the day is free , the proposal of the returned item is null
         * else, it will determine the rides that conflict with the proposal
         */
        boolean conflictMorning = false;
        boolean conflictAfternoon = false;
        // Holds the new ride in each overlapping slot; it is set to null below when neither slot
        // overlaps.
        WeekDayScheduleData newProposal = new WeekDayScheduleData();
        // The slot being edited is freed by removeOldEditScheduledRide, so it is no conflict.
        boolean editedDay = dayOfWeek == scheduleRideFragment.getInitialDayOfWeek();
        if (day.getMorningRide() != null && !(editedDay && "morning".equals(scheduleRideFragment.getEditPartOfDay()))) {
            ScheduledRide morningRide = day.getMorningRide();
            int morningX1 = morningRide.getFromHour();
            int morningX2 = morningRide.getToHour();
            int morningY1 = conflictsWith.getFromHour();
            int morningY2 = conflictsWith.getToHour();
            if (morningX1 <= morningY2 && morningY1 <= morningX2) {
                //There is an overlapping
                conflictMorning = true;
                newProposal.setMorningRide(conflictsWith);
            }
        }
        if (day.getAfternoonRide() != null && !(editedDay && "afternoon".equals(scheduleRideFragment.getEditPartOfDay()))) {
            ScheduledRide afternoon = day.getAfternoonRide();
            int afternoonX1 = afternoon.getFromHour();
            int afternoonX2 = afternoon.getToHour();
            int afternoonY1 = conflictsWith.getFromHour();
            int afternoonY2 = conflictsWith.getToHour();
            if (afternoonX1 <= afternoonY2 && afternoonY1 <= afternoonX2) {
                //There is an overlapping
                conflictAfternoon = true;
                newProposal.setAfternoonRide(conflictsWith);
            }
        }

        if (newProposal.getMorningRide() == null && newProposal.getAfternoonRide() == null)
            newProposal = null;
        return new ConflictScheduleItem(newProposal, conflictMorning, conflictAfternoon, dayOfWeek);
    }


    /**
     * One weekday's conflict result: which slots overlap, and a day holding the new ride in each
     * overlapping slot.
     */
    private class ConflictScheduleItem {

        /**
         * Null when neither flag is set. scheduleCheck sets each flag together with its slot here,
         * so the two always agree.
         */
        WeekDayScheduleData dayScheduleData;
        boolean conflictMorning;
        boolean conflictAfternoon;
        /**
         * Index into mySchedule and pickerDayOfWeekData.
         */
        int dayOfWeek;

        public ConflictScheduleItem(WeekDayScheduleData dayScheduleData, boolean conflictMorning, boolean conflictAfternoon, int dayOfWeek) {
            this.dayScheduleData = dayScheduleData;
            this.conflictMorning = conflictMorning;
            this.conflictAfternoon = conflictAfternoon;
            this.dayOfWeek = dayOfWeek;
        }

        public WeekDayScheduleData getDayScheduleData() {
            return dayScheduleData;
        }

        public void setDayScheduleData(WeekDayScheduleData dayScheduleData) {
            this.dayScheduleData = dayScheduleData;
        }

        public boolean isConflictMorning() {
            return conflictMorning;
        }

        public void setConflictMorning(boolean conflictMorning) {
            this.conflictMorning = conflictMorning;
        }

        public boolean isConflictAfternoon() {
            return conflictAfternoon;
        }

        public void setConflictAfternoon(boolean conflictAfternoon) {
            this.conflictAfternoon = conflictAfternoon;
        }

        public int getDayOfWeek() {
            return dayOfWeek;
        }

        public void setDayOfWeek(int dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }
    }
}
