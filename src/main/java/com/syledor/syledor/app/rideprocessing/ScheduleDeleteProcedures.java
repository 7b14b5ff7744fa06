/*
 * Deletes the morning or afternoon ride of one weekday as soon as it is constructed. Every ride
 * index entry is removed under "agendados" for the origin country and state, and also for the
 * destination when either differs. The method then drops the ride's pending entry and clears that
 * slot in the shared weekday array. Route data and the map image are deleted only when no other
 * slot still holds the ride. Last, the fragment's view thread gets the array back and the whole
 * week is rewritten under "userrides".
 */
package com.syledor.syledor.app.rideprocessing;

import com.syledor.syledor.app.scheduleadmin.ScheduleListFragment;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.WeekDayScheduleData;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.List;

public class ScheduleDeleteProcedures {

    /**
     * Root of the realtime database; every path below is built from it.
     */
    DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
    /**
     * Indexed by dayOfWeek and changed in place; the same array object is handed back to the list
     * fragment and saved.
     */
    WeekDayScheduleData[] scheduledRides;
    int dayOfWeek;
    String partOfDay, domain;
    User user;
    ScheduleListFragment listFragment;

    public ScheduleDeleteProcedures(ScheduleListFragment listFragment, WeekDayScheduleData[] scheduledRides, int dayOfWeek, String partOfDay,
                                    User user,String domain) {
        this.scheduledRides = scheduledRides;
        this.dayOfWeek = dayOfWeek;
        this.partOfDay = partOfDay;
        this.user = user;
        this.listFragment = listFragment;
        this.domain = domain;

        // All the work happens during construction. partOfDay must be non-null, and any value
        // other than these two deletes nothing.
        if (this.partOfDay.equals("morning")) deleteMorning();
        else if (this.partOfDay.equals("afternoon")) deleteAfternoon();
    }

    private void deleteMorning() {
        ScheduledRide morningRide = scheduledRides[dayOfWeek].getMorningRide();

        // Index entries are grouped by the origin's country and state, so the origin fields must
        // be non-null here.
        DatabaseReference indexRef = ref.child("agendados").child(domain).
                child(scheduledRides[dayOfWeek].getMorningRideOrigLocCountry()).
                child(scheduledRides[dayOfWeek].getMorningRideOrigLocState());

        DatabaseReference difCountryIndexRef = null;
        // Either a different country or a different state triggers the second index. For example,
        // same country but another state still sets difCountryIndexRef.
        if (!scheduledRides[dayOfWeek].getMorningRideDestLocCountry().equals(scheduledRides[dayOfWeek].getMorningRideOrigLocCountry())
                || !scheduledRides[dayOfWeek].getMorningRideDestLocState().equals(scheduledRides[dayOfWeek].getMorningRideOrigLocState())) {
            difCountryIndexRef = ref.child("agendados").child(domain).
                    child(scheduledRides[dayOfWeek].getMorningRideDestLocCountry()).
                    child(scheduledRides[dayOfWeek].getMorningRideDestLocState());
        }

        List<String> campus = scheduledRides[dayOfWeek].getMorningRideCampus();
        List<String> locationIndexes = scheduledRides[dayOfWeek].getMorningRideLocationIndexes();

        // Intervals run from fromHour up to toHour, excluding toHour, in steps of 900. For
        // fromHour 28800 and toHour 30600, that gives 28800 and 29700. If toHour is at or below
        // fromHour, nothing is removed.
        int limit = morningRide.getToHour();
        // Every campus × interval × location index combination is removed, since the ride was
        // indexed under each of them.
        for (int i = 0; i < campus.size(); i++) {
            for (int interval = morningRide.getFromHour(); interval < limit; interval += 900) {
                for (int j = 0; j < locationIndexes.size(); j++) {
                    // Path: country/state/campus/day/interval/locationIndex/rideId.
                    DatabaseReference campusRef = indexRef.child(campus.get(i)).
                            child("" + dayOfWeek).
                            child("" + interval).
                            child(locationIndexes.get(j)).
                            child(morningRide.getId());
                    campusRef.removeValue();

                    if (difCountryIndexRef != null) {
                        DatabaseReference otherCampusRef = difCountryIndexRef.child(campus.get(i)).
                                child("" + dayOfWeek).
                                child("" + interval).
                                child(locationIndexes.get(j)).
                                child(morningRide.getId());
                        otherCampusRef.removeValue();
                    }
                }
            }
        }

        // A ride deleted before FeedManager indexed it must not stay pending.
        ref.child("userrides").child(user.getUserID()).child("pendingToIndex").child("_" + dayOfWeek).child(morningRide.getId()).removeValue();
        // The slot must be cleared before rideIsGone runs; otherwise the check would find this
        // very slot and never delete the images.
        scheduledRides[dayOfWeek].setMorningRide(null);
        scheduledRides[dayOfWeek].setMorningRideOrigLocCountry(null);
        scheduledRides[dayOfWeek].setMorningRideOrigLocState(null);
        scheduledRides[dayOfWeek].setMorningRideDestLocCountry(null);
        scheduledRides[dayOfWeek].setMorningRideDestLocState(null);
        scheduledRides[dayOfWeek].setMorningRideCampus(null);
        scheduledRides[dayOfWeek].setMorningRideLocationIndexes(null);

        // One ride can fill several slots of the week, so shared data is kept while any slot still
        // refers to it.
        if (rideIsGone(morningRide))
            deleteImagesOfRide(morningRide);

        // Requires the fragment's view to exist. The list refresh and the save run later on the
        // view's thread, after the removals above have only been issued, not confirmed.
        listFragment.getView().post(new Runnable() {
            @Override
            public void run() {
                listFragment.setScheduledRides(scheduledRides);
                saveUserWeekSchedule();
            }
        });
    }

    private void deleteAfternoon() {
        ScheduledRide afternoonRide = scheduledRides[dayOfWeek].getAfternoonRide();
        // An empty afternoon slot has nothing to remove.
        if (afternoonRide == null || scheduledRides[dayOfWeek].getAfternoonRideOrigLocCountry() == null) return;

        DatabaseReference indexRef = ref.child("agendados").child(domain).
                child(scheduledRides[dayOfWeek].getAfternoonRideOrigLocCountry()).
                child(scheduledRides[dayOfWeek].getAfternoonRideOrigLocState());

        DatabaseReference difCountryIndexRef = null;
        if (!scheduledRides[dayOfWeek].getAfternoonRideDestLocCountry().equals(scheduledRides[dayOfWeek].getAfternoonRideOrigLocCountry())
                || !scheduledRides[dayOfWeek].getAfternoonRideDestLocState().equals(scheduledRides[dayOfWeek].getAfternoonRideOrigLocState())) {
            difCountryIndexRef = ref.child("agendados").
                    child(domain).
                    child(scheduledRides[dayOfWeek].getAfternoonRideDestLocCountry()).
                    child(scheduledRides[dayOfWeek].getAfternoonRideDestLocState());
        }

        List<String> campus = scheduledRides[dayOfWeek].getAfternoonRideCampus();
        List<String> locationIndexes = scheduledRides[dayOfWeek].getAfternoonRideLocationIndexes();
        // If campus or location indexes are null, the whole deletion is skipped. That includes the
        // pending entry, the slot reset and the save.
        if(campus!=null && locationIndexes!=null && afternoonRide!=null) {
            int limit = afternoonRide.getToHour();
            for (int i = 0; i < campus.size(); i++) {
                for (int interval = afternoonRide.getFromHour(); interval < limit; interval += 900) {
                    for (int j = 0; j < locationIndexes.size(); j++) {
                        DatabaseReference campusRef = indexRef.child(campus.get(i)).
                                child("" + dayOfWeek).
                                child("" + interval).
                                child(locationIndexes.get(j)).
                                child(afternoonRide.getId());
                        campusRef.removeValue();

                        if (difCountryIndexRef != null) {
                            DatabaseReference otherCampusRef = difCountryIndexRef.child(campus.get(i)).
                                    child("" + dayOfWeek).
                                    child("" + interval).
                                    child(locationIndexes.get(j)).
                                    child(afternoonRide.getId());
                            otherCampusRef.removeValue();
                        }
                    }
                }
            }

            // A ride deleted before FeedManager indexed it must not stay pending.
            ref.child("userrides").child(user.getUserID()).child("pendingToIndex").child("_" + dayOfWeek).child(afternoonRide.getId()).removeValue();
            // Cleared before rideIsGone for the same reason as in deleteMorning.
            scheduledRides[dayOfWeek].setAfternoonRide(null);
            scheduledRides[dayOfWeek].setAfternoonRideOrigLocCountry(null);
            scheduledRides[dayOfWeek].setAfternoonRideOrigLocState(null);
            scheduledRides[dayOfWeek].setAfternoonRideDestLocCountry(null);
            scheduledRides[dayOfWeek].setAfternoonRideDestLocState(null);
            scheduledRides[dayOfWeek].setAfternoonRideCampus(null);
            scheduledRides[dayOfWeek].setAfternoonRideLocationIndexes(null);

            if (rideIsGone(afternoonRide))
                deleteImagesOfRide(afternoonRide);

            listFragment.getView().post(new Runnable() {
                @Override
                public void run() {
                    listFragment.setScheduledRides(scheduledRides);
                    saveUserWeekSchedule();
                }
            });
        }
    }

    /**
     * Two fire-and-forget removals with no listeners: the "routes/ridesstorage" node and the map
     * image file in storage. A failure in either is ignored.
     */
    private void deleteImagesOfRide(ScheduledRide ride) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        ref.child("routes").child("ridesstorage").child(ride.getId()).removeValue();

        StorageReference rideMapImagesRef = storageRef.child("rides/" + ride.getId() + "/maproute.png");
        rideMapImagesRef.delete();
    }

    /**
     * Returns true only when no morning or afternoon slot on any day has the same ride id. Every
     * array element must be non-null.
     */
    private boolean rideIsGone(ScheduledRide ride) {
        for (WeekDayScheduleData day : scheduledRides) {
            if ((day.getMorningRide() != null && day.getMorningRide().getId().equals(ride.getId())) ||
                    (day.getAfternoonRide() != null && day.getAfternoonRide().getId().equals(ride.getId())))
                return false;
        }
        return true;
    }

    /**
     * Rewrites every day under keys "_0", "_1", …, not just the changed one, so the stored week
     * mirrors the local array.
     */
    private void saveUserWeekSchedule() {
        for (int i = 0; i < scheduledRides.length; i++)
            ref.child("userrides").child(user.getUserID()).child("scheduledrides").child("_" + i).setValue(scheduledRides[i]);
    }
}
