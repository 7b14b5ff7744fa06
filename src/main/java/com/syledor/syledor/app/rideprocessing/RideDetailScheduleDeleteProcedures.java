/*
 * Removes one scheduled ride from the shared index in the Firebase Realtime Database and from the
 * user's own records, then calls detailActivity.end(). The first constructor reads the user's week
 * schedule asynchronously into scheduledRides and then deletes the morning or afternoon slot of
 * dayOfWeek, clearing that slot and writing all seven days back. The second constructor deletes an
 * express ride at once from a SingleScheduleData. Index entries are removed under the origin
 * region and also under the destination region when the two differ. For weekly slots, the map
 * image is deleted only if no other slot still holds the same ride ID.
 */
package com.syledor.syledor.app.rideprocessing;

import android.widget.Toast;

import com.syledor.syledor.app.R;
import com.syledor.syledor.app.feed.RideDetailActivity;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.SingleScheduleData;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.WeekDayScheduleData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.List;

public class RideDetailScheduleDeleteProcedures {

    String domain;
    String partOfDay;
    /**
     * Holds one entry per weekday, 0 to 6, matching the "_0" to "_6" keys. Days missing from the
     * database keep an empty WeekDayScheduleData.
     */
    WeekDayScheduleData [] scheduledRides;
    int dayOfWeek;

    User user;

    RideDetailActivity detailActivity;

    /**
     * Field initializers run before the constructor body, so ref is ready when the constructors
     * call loadSchedule or deleteExpress.
     */
    DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
    /**
     * Returns before any deletion happens, because the work continues in the loadSchedule
     * callback.
     */
    public RideDetailScheduleDeleteProcedures(RideDetailActivity detailActivity, int dayOfWeek, String partOfDay, User user, String domain) {
        this.dayOfWeek = dayOfWeek;
        this.partOfDay = partOfDay;

        this.user = user;
        this.detailActivity = detailActivity;
        this.domain = domain;

        this.scheduledRides = new WeekDayScheduleData[] { new WeekDayScheduleData(), new WeekDayScheduleData(), new WeekDayScheduleData(), new WeekDayScheduleData(), new WeekDayScheduleData(), new WeekDayScheduleData(), new WeekDayScheduleData()};

        loadSchedule();
    }

    /**
     * Leaves scheduledRides, dayOfWeek and partOfDay unset, so only the express path may run on
     * objects built this way.
     */
    public RideDetailScheduleDeleteProcedures(RideDetailActivity detailActivity, SingleScheduleData singleScheduleData, String domain, User user) {
        this.detailActivity = detailActivity;
        this.domain = domain;

        this.user = user;

        deleteExpress(singleScheduleData);
    }

    /**
     * If the slot, its origin country or the domain is missing, it ends without touching the
     * database. The destination country and state must be non-null here, because they are compared
     * with equals.
     */
    private void deleteMorning() {
        if(scheduledRides[dayOfWeek].getMorningRide() == null ||
                scheduledRides[dayOfWeek].getMorningRideOrigLocCountry() == null ||
                domain == null) {
            detailActivity.end();
        } else {

            ScheduledRide morningRide = scheduledRides[dayOfWeek].getMorningRide();
            DatabaseReference indexRef =
                    ref.child("agendados").child(domain).child(scheduledRides[dayOfWeek].getMorningRideOrigLocCountry()).child(scheduledRides[dayOfWeek].getMorningRideOrigLocState());


            DatabaseReference difCountryIndexRef = null;

            // A ride crossing a country or state border is indexed under both regions, so the copy
            // under the destination must be removed too.
            if ( !scheduledRides[dayOfWeek].getMorningRideDestLocCountry().equals(scheduledRides[dayOfWeek].getMorningRideOrigLocCountry()) ||
                    !scheduledRides[dayOfWeek].getMorningRideDestLocState().equals(scheduledRides[dayOfWeek].getMorningRideOrigLocState()) ) {
                difCountryIndexRef = ref.child("agendados").child(domain).child(scheduledRides[dayOfWeek].getMorningRideDestLocCountry()).child(scheduledRides[dayOfWeek].getMorningRideDestLocState());
            }

            List<String> campus = scheduledRides[dayOfWeek].getMorningRideCampus();
            List<String> locationIndexes = scheduledRides[dayOfWeek].getMorningRideLocationIndexes();

            int limit =  morningRide.getToHour();

            // Index entries are kept per 15-minute slot, in seconds
            for (int i = 0; i < campus.size(); i++) {
                // toHour is excluded. For example, from 27000 to 28800 visits slots 27000 and
                // 27900, so one campus with two location indexes issues four removals per region.
                for (int interval = morningRide.getFromHour(); interval < limit; interval += 900) {
                    for (int j = 0; j < locationIndexes.size(); j++) {

                        DatabaseReference campusRef = indexRef.child(campus.get(i)).child(dayOfWeek + "").child("" + interval).child(locationIndexes.get(j)).child(morningRide.getId());
                        campusRef.removeValue();

                        if (difCountryIndexRef != null) {
                            DatabaseReference otherCampusRef = difCountryIndexRef.child(campus.get(i)).child(dayOfWeek + "").child("" + interval).child(locationIndexes.get(j)).child(morningRide.getId());
                            otherCampusRef.removeValue();
                        }

                    }
                }
            }

            // A ride deleted before FeedManager indexed it must not stay pending.
            ref.child("userrides").child(user.getUserID()).child("pendingToIndex").child("_" + dayOfWeek).child(morningRide.getId()).removeValue();
            // The slot is cleared before rideIsGone runs, so the ride being deleted no longer
            // counts itself as still in use.
            scheduledRides[dayOfWeek].setMorningRide(null);

            scheduledRides[dayOfWeek].setMorningRideOrigLocCountry(null);
            scheduledRides[dayOfWeek].setMorningRideOrigLocState(null);
            scheduledRides[dayOfWeek].setMorningRideDestLocCountry(null);
            scheduledRides[dayOfWeek].setMorningRideDestLocState(null);
            scheduledRides[dayOfWeek].setMorningRideCampus(null);
            scheduledRides[dayOfWeek].setMorningRideLocationIndexes(null);

            if(rideIsGone(morningRide)) {
                deleteImagesOfRide(morningRide);
            }

            saveUserWeekSchedule();
        }
    }

    /**
     * Mirrors deleteMorning exactly, using the afternoon fields of the same day.
     */
    private void deleteAfternoon() {
        if(scheduledRides[dayOfWeek].getAfternoonRide() == null ||
                scheduledRides[dayOfWeek].getAfternoonRideOrigLocCountry() == null ||
                domain == null) {
            detailActivity.end();
        } else {

            ScheduledRide afternoonRide = scheduledRides[dayOfWeek].getAfternoonRide();
            DatabaseReference indexRef =
                    ref.child("agendados").child(domain).child(scheduledRides[dayOfWeek].getAfternoonRideOrigLocCountry()).child(scheduledRides[dayOfWeek].getAfternoonRideOrigLocState());

            DatabaseReference difCountryIndexRef = null;

            if ( !scheduledRides[dayOfWeek].getAfternoonRideDestLocCountry().equals(scheduledRides[dayOfWeek].getAfternoonRideOrigLocCountry()) ||
                    !scheduledRides[dayOfWeek].getAfternoonRideDestLocState().equals(scheduledRides[dayOfWeek].getAfternoonRideOrigLocState()) ) {
                difCountryIndexRef = ref.child("agendados").child(domain).child(scheduledRides[dayOfWeek].getAfternoonRideDestLocCountry()).child(scheduledRides[dayOfWeek].getAfternoonRideDestLocState());
            }

            List<String> campus = scheduledRides[dayOfWeek].getAfternoonRideCampus();
            List<String> locationIndexes = scheduledRides[dayOfWeek].getAfternoonRideLocationIndexes();

            int limit =  afternoonRide.getToHour();

            for (int i = 0; i < campus.size(); i++) {
                for (int interval = afternoonRide.getFromHour(); interval < limit; interval += 900) {
                    for (int j = 0; j < locationIndexes.size(); j++) {

                        DatabaseReference campusRef = indexRef.child(campus.get(i)).child(dayOfWeek + "").child("" + interval).child(locationIndexes.get(j)).child(afternoonRide.getId());
                        campusRef.removeValue();

                        if (difCountryIndexRef != null) {
                            DatabaseReference otherCampusRef = difCountryIndexRef.child(campus.get(i)).child(dayOfWeek + "").child("" + interval).child(locationIndexes.get(j)).child(afternoonRide.getId());
                            otherCampusRef.removeValue();
                        }

                    }
                }
            }

            // A ride deleted before FeedManager indexed it must not stay pending.
            ref.child("userrides").child(user.getUserID()).child("pendingToIndex").child("_" + dayOfWeek).child(afternoonRide.getId()).removeValue();
            scheduledRides[dayOfWeek].setAfternoonRide(null);

            scheduledRides[dayOfWeek].setAfternoonRideOrigLocCountry(null);
            scheduledRides[dayOfWeek].setAfternoonRideOrigLocState(null);
            scheduledRides[dayOfWeek].setAfternoonRideDestLocCountry(null);
            scheduledRides[dayOfWeek].setAfternoonRideDestLocState(null);
            scheduledRides[dayOfWeek].setAfternoonRideCampus(null);
            scheduledRides[dayOfWeek].setAfternoonRideLocationIndexes(null);

            if(rideIsGone(afternoonRide)) {
                deleteImagesOfRide(afternoonRide);
            }

            saveUserWeekSchedule();
        }
    }

    /**
     * Uses the schedule's own weekday for the index path, not the dayOfWeek field, and does not
     * check domain for null.
     */
    private void deleteExpress(SingleScheduleData singleSchedule) {
        DatabaseReference indexRef =
                ref.child("agendados").child(domain).child(singleSchedule.getOrigLocCountry()).child(singleSchedule.getOrigLocState());

        DatabaseReference difCountryIndexRef = null;

        if ( !singleSchedule.getDestLocCountry().equals(singleSchedule.getOrigLocCountry()) ||
                !singleSchedule.getDestLocState().equals(singleSchedule.getOrigLocState()) ) {
            difCountryIndexRef = ref.child("agendados").child(domain).child(singleSchedule.getDestLocCountry()).child(singleSchedule.getDestLocState());
        }

        List<String> campus = singleSchedule.getCampus();
        List<String> locationIndexes = singleSchedule.getLocationIndexes();

        int limit =  singleSchedule.getRide().getToHour();

        for (int i = 0; i < campus.size(); i++) {
            for (int interval = singleSchedule.getRide().getFromHour(); interval < limit; interval += 900) {
                for (int j = 0; j < locationIndexes.size(); j++) {

                    DatabaseReference campusRef = indexRef.child(campus.get(i)).child(singleSchedule.getWeekDay() + "").child(interval + "").child(locationIndexes.get(j)).child(singleSchedule.getRide().getId());
                    campusRef.removeValue();

                    if (difCountryIndexRef != null) {
                        DatabaseReference otherCampusRef = difCountryIndexRef.child(campus.get(i)).child(singleSchedule.getWeekDay() + "").child(interval + "").child(locationIndexes.get(j)).child(singleSchedule.getRide().getId());
                        otherCampusRef.removeValue();
                    }

                }
            }
        }

        // Unlike the weekly path, the image is always deleted here, with no check for other uses
        // of the ride.
        deleteImagesOfRide(singleSchedule.getRide());

        // Falls back to the signed-in Firebase user when none was passed. If no one is signed in,
        // the express node is left in place.
        if(user != null) {
            ref.child("userrides").child(user.getUserID()).child("express").removeValue();
        } else {
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser != null) {
                ref.child("userrides").child(currentUser.getUid()).child("express").removeValue();
            }
        }

        // The removals are only issued and not awaited, so end() can run before the server
        // confirms them.
        detailActivity.end();

    }

    /**
     * Removes the ride's routes/ridesstorage record and its maproute.png from the default storage
     * bucket.
     */
    private void deleteImagesOfRide(ScheduledRide ride) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        ref.child("routes").child("ridesstorage").child(ride.getId()).removeValue();
        StorageReference rideMapImagesRef = storageRef.child("rides/" + ride.getId() + "/maproute.png");
        rideMapImagesRef.delete();
    }

    /**
     * Scans all seven days and returns false on the first morning or afternoon slot with the same
     * ride ID. An empty week gives true.
     */
    private boolean rideIsGone(ScheduledRide ride) {
        boolean gone = true;
        for (WeekDayScheduleData day : scheduledRides) {
            if(day.getMorningRide() != null && day.getMorningRide().getId().equals(ride.getId())) {
                gone = false;
                break;
            } else if( day.getAfternoonRide() != null && day.getAfternoonRide().getId().equals(ride.getId())) {
                gone = false;
                break;
            }
        }

        return gone;
    }

    /**
     * Rewrites every day, changed or not, under "_i" keys, so loadSchedule can parse them back to
     * the same indices.
     */
    private void saveUserWeekSchedule() {
        for (int i = 0; i < scheduledRides.length; i++) {
            ref.child("userrides").child(user.getUserID()).child("scheduledrides").child("_" + i).setValue(scheduledRides[i]);
        }

        detailActivity.end();
    }

    /**
     * If the node does not exist, or partOfDay is neither "morning" nor "afternoon", nothing is
     * deleted and end() is not called. A failed read closes the screen with an error.
     */
    private void loadSchedule() {
        // Reads the node once, and the deletion runs only after this data arrives.
        ref.child("userrides").child(user.getUserID()).child("scheduledrides").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists()) {
                    for (DataSnapshot day : dataSnapshot.getChildren()) {
                        // Keys must be "_" followed by a number from 0 to 6. Any other key throws,
                        // either when parsed or when used as an array index.
                        int intDay = Integer.parseInt(day.getKey().replace("_",""));
                        scheduledRides[intDay] = day.getValue(WeekDayScheduleData.class);
                    }

                    if(partOfDay.equals("morning")) {
                        deleteMorning();
                    } else if (partOfDay.equals("afternoon")) {
                        deleteAfternoon();
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Nothing was deleted: the screen closes without the success result.
                Toast.makeText(detailActivity, R.string.connection_error, Toast.LENGTH_SHORT).show();
                detailActivity.finish();
            }
        });

    }

}
