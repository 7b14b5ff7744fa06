/*
 * Matches a user's scheduled or express ride against a shared Firebase Realtime Database index and
 * keeps the user's own index entries current. activateSearchRides tries userrides/<user>/express
 * first; otherwise initScheduledSearch and calculateRides pick today's or tomorrow's morning or
 * afternoon ride. The search methods expand that ride into campus, 15-minute interval and location
 * index keys. checkIndexProcessing and processIndex read the keys one at a time, checkMatches
 * queues the ride ids found, and processRide compares each route and passes matches to the
 * FeedFragment. fetchDeleteAndPublishTasks separately drains pendingToDelete and pendingToIndex
 * records, with boolean flags cleared in Firebase callbacks keeping each queue to one operation at
 * a time.
 */
package com.syledor.syledor.app.rideprocessing;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.syledor.syledor.app.R;
import com.syledor.syledor.app.feed.FeedFragment;
import com.syledor.syledor.data.IndexControlComponent;
import com.syledor.syledor.data.NetworkHandler;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.RideMatchSuggestion;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.SearchIndexQueueComponent;
import com.syledor.syledor.data.SearchRememberElem;
import com.syledor.syledor.data.SingleScheduleData;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.WeekDayScheduleData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/*Centraliza la logica de publicacion ,eliminacion y busqueda
*de rides de un usuario en el indice de agendado.
*El indice de agendado se organiza por dominio, pais y estado, seguido del id del campus, el dia de la semana, el intervalo de 15 minutos (en segundos desde la medianoche) y el indice de ubicacion.
*El indice es bidireccional, es decir, el ride se publica en el pais y estado tanto del punto de origen como del punto destino. Al eliminar el ride se recorre el indice en ambos.
*Dentro de cada nodo se guardan los ids de los rides con el user-id del usuario como valor.
*/
public class FeedManager {
    /**
     * Root reference of the default database. Every read and write below is a child path built
     * from it, under userrides, agendados, routes, users, bigdata, notifiedOthersFound and
     * notifIds.
     */
    DatabaseReference ref;
    /**
     * The ride currently being searched. Each search method compares its id with the candidate
     * ride and does nothing when they match, so a repeated calculateRides on the same ride keeps
     * the running queue. restart sets it to null to force a fresh search.
     */
    ScheduledRide myCurrentRide = null;
    /**
     * FIFO of ride ids read from index nodes, each paired with the index key where it was found.
     * checkMatches appends, checkRideProcessing takes the head, and each search method replaces
     * the list so ids from an older search are dropped.
     */
    ArrayList<SearchRememberElem> pendingSearches;
    /**
     * Today's weekday as 0..6 with Sunday = 0. timeForRide compares it with searchWeekDay to
     * decide whether the searched ride falls today or tomorrow.
     */
    int currentDayOfWeek;
    ScheduledRide currentProcessingRide;
    /**
     * Must be set before activateSearchRides. Nearly every database path includes
     * user.getUserID(), and index entries store it as their value.
     */
    User user;
    /**
     * First path segment under agendados and bigdata, so it must be set before any search,
     * publication or deletion.
     */
    String domain;
    FeedFragment feedFragment;
    /**
     * Cap on driverAltSuggestions. Both processing loops stop taking new work once that list
     * reaches it, and augmentLimit raises it by 5 each time the cap is hit.
     */
    int resultLimit = 5;
    /**
     * One slot per weekday, 0..6 with Sunday = 0, to match Calendar.DAY_OF_WEEK - 1. The
     * constructor fills every slot so lookups never meet null, and initScheduledSearch overwrites
     * slots from the database.
     */
    WeekDayScheduleData[] scheduledRides;
    /**
     * Single-slot lock for processRide. It is set when a ride read starts and cleared only when
     * rideProcessingRemaining falls below 1 or the ride is skipped, so checkRideProcessing never
     * runs two rides at once.
     */
    boolean isProcessingRides = false;
    /**
     * Outstanding checks for the ride in processRide: 1 for passenger and driverorpassenger, 2 for
     * drive. Each finished check, whether it matched or not, decrements it.
     */
    int rideProcessingRemaining = 0;
    /**
     * The express schedule being searched. It is read instead of scheduledRides whenever
     * myCurrentRideType is "express".
     */
    SingleScheduleData myCurrentSingleSchedule;
    /**
     * "morning" or "afternoon" for a scheduled search, set by searchMorning and searchAfternoon.
     * It is null until then, and processIndex, deleteExpiredIndex and quickPublishPendingIndex
     * return early for a scheduled search while it is null.
     */
    String myCurrentRideTime;
    /**
     * "express" or "scheduled". It chooses whether region, campus and location index data come
     * from myCurrentSingleSchedule or from scheduledRides[searchWeekDay].
     */
    String myCurrentRideType;
    /**
     * Index keys still to read for the current search, in campus, then interval, then location
     * index order. checkIndexProcessing removes them from the head.
     */
    ArrayList<SearchIndexQueueComponent> remainingIndexes = new ArrayList<>();
    /**
     * Key of the origin-region read in flight. The read callback uses this field rather than a
     * captured local.
     */
    SearchIndexQueueComponent currentSearchComponent;
    /**
     * Key of the destination-region read in flight, used by processAltindex's callback.
     */
    SearchIndexQueueComponent currentAltSearchComponent;
    /**
     * Weekday shown to the user as the search day. It is set to today, or to the express ride's
     * day when that day is tomorrow.
     */
    int currentWeekDay;
    /**
     * Single-slot lock for processIndex. It is set when a read starts and cleared in the callbacks
     * before the next key is scheduled.
     */
    boolean isProcessingIndexes = false;
    /**
     * Weekday of the index being searched, written into every agendados path. It stays -1 until
     * the first search, or until fetchDeleteAndPublishTasks fills in today.
     */
    int searchWeekDay = -1;
    /**
     * calculateRides starts a search only while this is false, and sets it before choosing a ride.
     * The search methods and the no-ride branches set it back to false.
     */
    boolean alreadySearching = false;
    /**
     * Ride ids already seen in index nodes during this search. checkMatches skips them, so a ride
     * listed under several intervals or location indexes is queued once.
     */
    Set<String> alreadySearchedRides;
    /**
     * Ride ids already passed to the route comparison, which processRide skips. The set is kept
     * across restart so suggestions are not shown twice.
     */
    Set<String> alreadyDisplayedRides;
    /**
     * Origin and destination regions (country, state) of the current search. processIndex sets
     * them, and its callback compares them to decide whether a second region must be read.
     */
    String currSearchOrigLocCountry;
    String currSearchOrigLocState;
    String currSearchDestLocCountry;
    String currSearchDestLocState;
    /**
     * Origin region of the ride shown to the user, exposed through getters.
     */
    String myCurrentLocCountry;
    String myCurrentLocState;
    /**
     * Progress denominator: the number of distinct 15-minute intervals across all campuses of the
     * current search.
     */
    int foundtimeIndexes = 0;
    /**
     * Progress numerator. It increases each time the head of remainingIndexes has a different
     * interval from lastSearchedIndex.
     */
    int searchedtimeIndexes = 0;
    /**
     * Interval in seconds of the last key taken. It starts at -1 so the first key always counts.
     */
    int lastSearchedIndex = -1;
    /**
     * Both processing loops check this before taking new work. Reads already in flight still
     * finish.
     */
    boolean userPaused = false;
    /**
     * Roles the found ride can play for the user in driverorpassenger mode: "", "passenger",
     * "driver" or "passengerdriver". It is a field so the user lookup callback can read it.
     */
    String icanbe;
    /**
     * Suggestions from the passenger and driverorpassenger checks and from the
     * drive-versus-their-endpoints check. suggestionsCount reports its size.
     */
    List<RideMatchSuggestion> foundRideSuggestions=new ArrayList<>();
    /**
     * Suggestions from the drive-versus-drive check. This is the list compared with resultLimit.
     */
    List<RideMatchSuggestion> driverAltSuggestions=new ArrayList<>();
    /**
     * Campus list of the ride being published, used as the outer loop bound in
     * quickPublishPendingIndex.
     */
    List<String> currentCampusIDs=new ArrayList<>();
    /**
     * "editcurrent" while a ride is being searched, "newsearch" when no ride exists for today or
     * tomorrow. The value is mirrored to the fragment.
     */
    String currentMessageAction;

    /**
     * Single-slot lock for deleteIndex, cleared when the destination removal completes.
     */
    boolean isDeleting = false;
    /**
     * Id and weekday of the pendingToDelete record being drained. Together they name the record
     * that is removed once deletingIndexes empties.
     */
    String currentDeletingRideId;
    int currentDeletingDayOfWeek;
    /**
     * Region, campus, interval range and location indexes of the ride being deleted, read from the
     * pendingToDelete record.
     */
    IndexControlComponent currentDeletingElement;
    /**
     * Index keys left to remove for the current deletion. deleteIndex takes them one at a time.
     */
    ArrayList<SearchIndexQueueComponent> deletingIndexes=new ArrayList<>();

    /**
     * Single-slot lock for addIndex, cleared when the destination write completes.
     */
    boolean isIndexing = false;
    ArrayList<IndexControlComponent> ridesToIndex=new ArrayList<>();
    /**
     * Index keys left to write for the pendingToIndex ride being published.
     */
    ArrayList<SearchIndexQueueComponent> currentIndexingComponents=new ArrayList<>();
    /**
     * Id of the pendingToIndex record being drained. Its weekday field is -1 when no task is
     * active, and addIndex then writes nothing.
     */
    String currentIndexingRideId;
    int currentIndexingDayOfWeek;
    /**
     * Ride data for the publication, built from scheduledRides rather than from the pending
     * record.
     */
    IndexControlComponent currentIndexingElement;
    /**
     * Lets the quick publication triggered by the pendingToIndex fetch happen at most once per
     * FeedManager.
     */
    boolean quickPublishDone=false;

    /**
     * Empty at construction. A newly built deletion queue is started on the same fetch only when
     * this holds "WiFi", while a later fetch resumes a queue that still has keys either way.
     */
    String currentNetwork="";
    /**
     * Throttle for augmentLimit's toasts. It is set when a toast shows and cleared by a Handler
     * 2000 ms later.
     */
    boolean tableViewToasting=false;

    /**
     * Set by restart so the next search keeps found suggestions and seen rides. Each search method
     * clears it once it has used it.
     */
    boolean refreshing=false;
    public void setUser(User user) {
        this.user = user;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Fills all seven weekday slots with empty schedules. This lets calculateRides and the index
     * methods call getters on any day before data arrives.
     */
    public FeedManager(FeedFragment ff) {
        feedFragment=ff;
        ref=FirebaseDatabase.getInstance().getReference();
        pendingSearches=new ArrayList<>();
        alreadySearchedRides=new HashSet<>();
        alreadyDisplayedRides=new HashSet<>();
        scheduledRides=new WeekDayScheduleData[7];
        scheduledRides[0]=new WeekDayScheduleData();
        scheduledRides[1]=new WeekDayScheduleData();
        scheduledRides[2]=new WeekDayScheduleData();
        scheduledRides[3]=new WeekDayScheduleData();
        scheduledRides[4]=new WeekDayScheduleData();
        scheduledRides[5]=new WeekDayScheduleData();
        scheduledRides[6]=new WeekDayScheduleData();
    }

    /**
     * Entry point. An express ride under userrides/<user>/express takes precedence. If it has
     * ended it is deleted and the weekly schedule is searched instead, and with no express ride
     * the weekly schedule is searched directly. Returns without reading when no user is set or the
     * fragment is detached.
     */
    public void activateSearchRides(){
        if(user==null || !feedFragment.isAdded()) return;
        // Read once rather than watched, so a later change to the express ride needs another call.
        DatabaseReference ridesCharRef=ref.child("userrides").child(user.getUserID()).child("express");
        ridesCharRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    SingleScheduleData singleSchedule=dataSnapshot.getValue(SingleScheduleData.class);
                    myCurrentRideType="express";
                    // The US locale keeps digits and AM/PM markers fixed whatever the device
                    // language. The date is parsed at 00:00 in the device time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",new Locale("en", "US"));
                    try {
                        Date rideDate = sdf.parse(singleSchedule.getRideDate());
                        Calendar now = Calendar.getInstance();
                        Calendar ridecalendar = Calendar.getInstance();
                        ridecalendar.setTime(rideDate);
                        // The ride ends at its date plus toHour seconds. For example, toHour 30600
                        // puts the end at 08:30 on that date; once that moment passes, the express
                        // ride is removed.
                        ridecalendar.add(Calendar.SECOND, singleSchedule.getRide().getToHour());

                        if (ridecalendar.before(now)) {
                            deleteExpress(singleSchedule);
                        } else {
                            // searchrideDate is the same object as now, so the tomorrow adjustment
                            // below also moves now.
                            Calendar searchrideDate = now;
                            Calendar midnight = Calendar.getInstance();
                            midnight.set(Calendar.HOUR_OF_DAY, 0);
                            midnight.set(Calendar.MINUTE, 0);
                            midnight.set(Calendar.SECOND, 0);
                            midnight.set(Calendar.MILLISECOND, 0);
                            SimpleDateFormat formatter = new SimpleDateFormat("h:mm a",new Locale("en", "US"));
                            // Both times are built on today's midnight purely for h:mm a
                            // formatting. So fromHour 27000 prints as 7:30 AM whichever day the
                            // ride is on.
                            Calendar ridefrom = (Calendar) midnight.clone();
                            ridefrom.add(Calendar.SECOND, singleSchedule.getRide().getFromHour());
                            Calendar rideTo = (Calendar) midnight.clone();
                            rideTo.add(Calendar.SECOND, singleSchedule.getRide().getToHour());
                            // 0..6, with Sunday = 0, like the index and scheduledRides.
                            int weekday = now.get(Calendar.DAY_OF_WEEK) - 1;
                            searchWeekDay = weekday;
                            currentWeekDay = searchWeekDay;
                            currentDayOfWeek = weekday;
                            feedFragment.setSearchWeekDay(searchWeekDay);
                            String label = feedFragment.getString(R.string.today_word);
                            // The express day counts as tomorrow when it equals today plus one
                            // modulo 7, so a Saturday (6) search sees Sunday (0) as tomorrow. Any
                            // other day keeps the today label.
                            if (singleSchedule.getWeekDay() == ((weekday + 1) % 7)) {
                                currentWeekDay = singleSchedule.getWeekDay();
                                label = feedFragment.getString(R.string.tomorrow_word);
                                searchrideDate.add(Calendar.DAY_OF_MONTH, 1);
                            }

                            currentMessageAction = "editcurrent";

                            feedFragment.setCurrentMessageAction(currentMessageAction);

                            feedFragment.setLabelBackground(0xFFFFB155);

                            String tableViewLabelSubtitle = feedFragment.getString(R.string.scheduled_word) + ": " + feedFragment.getString(R.string.search_singleocation_ride) + " " + label + " " + feedFragment.getString(R.string.between_word) + " " + formatter.format(ridefrom.getTime()) + " "+feedFragment.getString(R.string.and_word)+" " + formatter.format(rideTo.getTime());

                            feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);

                            myCurrentLocCountry=singleSchedule.getOrigLocCountry();
                            myCurrentLocState=singleSchedule.getOrigLocState();
                            myCurrentSingleSchedule=singleSchedule;
                            // searchSingle does nothing if this ride id is already the current
                            // ride, so a repeated call leaves the running search intact.
                            searchSingle(singleSchedule);

                            // Marks the user as having a schedule under bigdata.
                            // initScheduledSearch writes 0 there when no schedule exists.
                            DatabaseReference haschedRespRef=ref.child("bigdata").child(domain).child("users").child("verified").child(user.getUserID());
                            haschedRespRef.child("hasSchedule").setValue(1);

                            feedFragment.hideNoRideOverlay();
                        }
                    } catch (ParseException e) {
                        // An unparseable ride date leaves the search unstarted and the express
                        // record in place.
                        e.printStackTrace();
                    }
                } else {
                    // No express record exists, so the weekly schedule decides what to search.
                    initScheduledSearch();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Removes the express ride id from every index node it was published under: each campus, each
     * 15-minute interval from fromHour up to but excluding toHour, and each location index. With
     * fromHour 28800 and toHour 32400 the intervals are 28800, 29700, 30600 and 31500, so 2
     * campuses and 3 location indexes give 24 removals per region. The removals are not awaited
     * before the express record is deleted and the weekly search starts.
     */
    public void deleteExpress(SingleScheduleData singleSchedule){
        DatabaseReference generalref = ref.child("agendados").child(domain).child(singleSchedule.getOrigLocCountry()).child(singleSchedule.getOrigLocState());
        DatabaseReference destgeneralref =null;
        // A second region is walked only when origin and destination differ in country or state,
        // which matches how quickPublishPendingIndex wrote the entries.
        if(!singleSchedule.getDestLocCountry().equals(singleSchedule.getOrigLocCountry())||!singleSchedule.getDestLocState().equals( singleSchedule.getOrigLocState())) {
            destgeneralref=ref.child("agendados").child(domain).child(singleSchedule.getDestLocCountry()).child(singleSchedule.getDestLocState());
        }


        // Assumes the campus and location index lists are ArrayLists; the casts are unchecked.
        ArrayList<String> campusIds = (ArrayList) singleSchedule.getCampus();
        int to = singleSchedule.getRide().getToHour();
        String rideID=singleSchedule.getRide().getId();
        for (int i = 0; i < campusIds.size(); i++) {
            // A toHour equal to or below fromHour gives no intervals, so nothing is removed.
            for (int k = singleSchedule.getRide().getFromHour(); k < to; k +=900) {
                ArrayList<String> indexes = (ArrayList) singleSchedule.getLocationIndexes();
                for (int j = 0; j < indexes.size(); j++) {
                    DatabaseReference reference = generalref.child(campusIds.get(i)).child("" + singleSchedule.getWeekDay()).child("" + k).child(indexes.get(j)).child(rideID);
                    reference.removeValue();

                    if(destgeneralref!=null){
                        DatabaseReference destReference = destgeneralref.child(campusIds.get(i)).child("" + singleSchedule.getWeekDay()).child("" + k).child(indexes.get(j)).child(rideID);
                        destReference.removeValue();
                    }
                }
            }
        }

        ref.child("userrides").child(user.getUserID()).child("express").removeValue();
        initScheduledSearch();
    }

    /**
     * Loads the weekly schedule from userrides/<user>/scheduledrides, whose children are named
     * "_0" to "_6", into scheduledRides. It then records whether a schedule exists, drains pending
     * index tasks and picks the ride to search. With no schedule at all it shows the no-rides
     * state and stops.
     */
    public void initScheduledSearch(){

        myCurrentRideType="scheduled";
        feedFragment.setLabelBackground(0xFFACE2FF);

        DatabaseReference ridesCharRef=ref.child("userrides").child(user.getUserID()).child("scheduledrides");

        ridesCharRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(!dataSnapshot.exists()){
                    feedFragment.showNoRidesFound();
                    DatabaseReference haschedRespRef=ref.child("bigdata").child(domain).child("users").child("verified").child(user.getUserID());
                    haschedRespRef.child("hasSchedule").setValue(0);
                } else {
                    // A day emptied since the last load is absent here and starts empty; a day with a
                    // ride is replaced below, so a search running meanwhile never sees it empty.
                    for (int i = 0; i < 7; i++) if (!dataSnapshot.hasChild("_" + i)) scheduledRides[i] = new WeekDayScheduleData();
                    for (DataSnapshot snapshot: dataSnapshot.getChildren()) {
                        // A key such as "_3" becomes slot 3. Keys must be "_" followed by 0..6, or
                        // the array index fails.
                        Integer intDay=Integer.parseInt(snapshot.getKey().replace("_",""));
                        scheduledRides[intDay]=snapshot.getValue(WeekDayScheduleData.class);
                    }

                    // The fragment receives the same array object, so later changes made here are
                    // visible to it.
                    feedFragment.setSchedule(scheduledRides);
                    DatabaseReference haschedRespRef=ref.child("bigdata").child(domain).child("users").child("verified").child(user.getUserID());
                    haschedRespRef.child("hasSchedule").setValue(1);
                    // Pending deletions and publications start before calculateRides, so the
                    // user's own entries are being cleaned or written while the search runs.
                    fetchDeleteAndPublishTasks();
                    calculateRides();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Flips the pause flag. Pausing takes effect when the next key or ride would be taken, since
     * both loops check the flag first. Resuming restarts the index loop, which in turn refills the
     * ride loop.
     */
    public void togglePause(){
        userPaused=!userPaused;
        if(!userPaused) {
            new CheckRideIndexProcessingAsync().execute();
            clearUnusedIndexes();
        }
    }

    /**
     * Chooses which ride to search. Today's morning ride wins if its start has not passed;
     * otherwise today's afternoon ride if its start has not passed; otherwise tomorrow's morning
     * ride, then tomorrow's afternoon ride. With none, the user is offered a new search. At 10:00
     * (36000 s), a morning ride from 27000 and an afternoon ride from 61200 give today's afternoon
     * search. Only a start still ahead counts, so a ride already under way is passed over.
     */
    public void calculateRides(){
        //Primero se verifica el tipo de ride
        if(!feedFragment.isAdded()) return;

        feedFragment.hideNoRideOverlay();


        // myCurrentRideType must be set before this call. An express ride is not searched here;
        // the fragment only checks that it is still active.
        if(myCurrentRideType.equals("express")) {
            //Se verifica que este siga activo.
            feedFragment.verifyExpressIsAlive();
        } else {
            if(!alreadySearching){

                feedFragment.showProgressCircle();
                feedFragment.showProgressBar();
                feedFragment.showLabelButton();

                alreadySearching=true;

                Calendar now=Calendar.getInstance();
                // 0..6 with Sunday = 0, matching the slots of scheduledRides.
                int weekday=now.get(Calendar.DAY_OF_WEEK)-1;

                Calendar midnight=Calendar.getInstance();
                midnight.set(Calendar.HOUR_OF_DAY,0);
                midnight.set(Calendar.MINUTE,0);
                midnight.set(Calendar.SECOND,0);
                midnight.set(Calendar.MILLISECOND,0);

                // Seconds since local midnight. At 7:45:30 this is 27930, which is compared with
                // each ride's fromHour.
                long secondsSince=(now.getTimeInMillis()-midnight.getTimeInMillis())/1000;

                currentDayOfWeek=weekday;
                Calendar searchrideDate=Calendar.getInstance();

                final SimpleDateFormat formatter = new SimpleDateFormat( "h:mm a",new Locale("en", "US"));
                Calendar ridefrom;
                Calendar rideTo;

                String tableViewLabelSubtitle;
                if(scheduledRides[weekday].getMorningRide()!=null){
                    ScheduledRide morningRide=scheduledRides[weekday].getMorningRide();
                    // Equality still counts as upcoming, so a search at exactly fromHour stays on
                    // today's morning ride.
                    if(secondsSince<=morningRide.getFromHour()){
                        ridefrom=(Calendar)midnight.clone();
                        ridefrom.add(Calendar.SECOND,morningRide.getFromHour());
                        rideTo=(Calendar)midnight.clone();
                        rideTo.add(Calendar.SECOND,morningRide.getToHour());

                        tableViewLabelSubtitle = feedFragment.getString(R.string.scheduled_word) + ": " + feedFragment.getString(R.string.searching_for_a_ride_for_today_between) + " " + formatter.format(ridefrom.getTime()) + " " + feedFragment.getString(R.string.and_word) + " " + formatter.format(rideTo.getTime());
                        feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);
                        feedFragment.setCurrentMessageAction("editcurrent");
                        myCurrentLocCountry=scheduledRides[weekday].getMorningRideOrigLocCountry();
                        myCurrentLocState=scheduledRides[weekday].getMorningRideOrigLocState();
                        searchMorning(weekday,scheduledRides[weekday]);

                    } else if(scheduledRides[weekday].getAfternoonRide()!=null) {
                        ScheduledRide afternoonRide=scheduledRides[weekday].getAfternoonRide();
                        if(secondsSince<=afternoonRide.getFromHour()){

                            ridefrom=(Calendar)midnight.clone();
                            ridefrom.add(Calendar.SECOND,afternoonRide.getFromHour());
                            rideTo=(Calendar)midnight.clone();
                            rideTo.add(Calendar.SECOND,afternoonRide.getToHour());

                            currentMessageAction="editcurrent";
                            feedFragment.setCurrentMessageAction(currentMessageAction);

                            tableViewLabelSubtitle = feedFragment.getString(R.string.scheduled_word) + ": " + feedFragment.getString(R.string.searching_for_a_ride_for_today_between) + " " + formatter.format(ridefrom.getTime()) + " " + feedFragment.getString(R.string.and_word) + " " + formatter.format(rideTo.getTime());
                            feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);
                            myCurrentLocCountry=scheduledRides[weekday].getAfternoonRideOrigLocCountry();
                            myCurrentLocState=scheduledRides[weekday].getAfternoonRideOrigLocState();
                            searchAfternoon(weekday,scheduledRides[weekday]);
                        } else {
                            // Moves to tomorrow, wrapping Saturday (6) to Sunday (0).
                            weekday=(weekday+1)%7;
                            searchrideDate.add(Calendar.DAY_OF_MONTH,1);
                            if(scheduledRides[weekday].getMorningRide()!=null){
                                ScheduledRide myMorningRide=scheduledRides[weekday].getMorningRide();
                                ridefrom=(Calendar)midnight.clone();
                                ridefrom.add(Calendar.SECOND,myMorningRide.getFromHour());
                                rideTo=(Calendar)midnight.clone();
                                rideTo.add(Calendar.SECOND,myMorningRide.getToHour());

                                currentMessageAction="editcurrent";
                                feedFragment.setCurrentMessageAction(currentMessageAction);

                                tableViewLabelSubtitle = feedFragment.getString(R.string.scheduled_word) + ": " + feedFragment.getString(R.string.searching_for_a_ride_for_tomorrow_between) + " " + formatter.format(ridefrom.getTime()) + " " + feedFragment.getString(R.string.and_word) + " " + formatter.format(rideTo.getTime());
                                feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);
                                myCurrentLocCountry=scheduledRides[weekday].getMorningRideOrigLocCountry();
                                myCurrentLocState=scheduledRides[weekday].getMorningRideOrigLocState();
                                searchMorning(weekday,scheduledRides[weekday]);
                            } else if(scheduledRides[weekday].getAfternoonRide()!=null) {
                                ScheduledRide myAfternoonRide=scheduledRides[weekday].getAfternoonRide();
                                ridefrom=(Calendar)midnight.clone();
                                ridefrom.add(Calendar.SECOND,myAfternoonRide.getFromHour());
                                rideTo=(Calendar)midnight.clone();
                                rideTo.add(Calendar.SECOND,myAfternoonRide.getToHour());

                                currentMessageAction="editcurrent";
                                feedFragment.setCurrentMessageAction(currentMessageAction);

                                tableViewLabelSubtitle = "Agendado: Buscando ride para mañana entre " + formatter.format(ridefrom.getTime()) + " " + feedFragment.getString(R.string.and_word) + " " + formatter.format(rideTo.getTime());
                                feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);
                                myCurrentLocCountry=scheduledRides[weekday].getAfternoonRideOrigLocCountry();
                                myCurrentLocState=scheduledRides[weekday].getAfternoonRideOrigLocState();
                                searchAfternoon(weekday,scheduledRides[weekday]);
                            } else {
                                // Neither today nor tomorrow has a usable ride, so the fragment
                                // switches to offering a new search.
                                currentMessageAction="newsearch";
                                feedFragment.setCurrentMessageAction(currentMessageAction);

                                String tableViewLabelButton = feedFragment.getString(R.string.searc_word)+ "\n" + feedFragment.getString(R.string.new_word);
                                String tableViewLabelSubtitle2 = feedFragment.getString(R.string.you_havent_schedule_a_ride_for_today_or_tomorrow);
                                feedFragment.setSearchInfo(tableViewLabelButton, null, tableViewLabelSubtitle2);

                                feedFragment.showNoRideOverlay("noride");

                                // Cleared here because no search method runs on this path to clear
                                // it.
                                alreadySearching=false;
                            }
                        }
                    } else {
                        weekday=(weekday+1)%7;
                        searchrideDate.add(Calendar.DAY_OF_MONTH,1);
                        if(scheduledRides[weekday].getMorningRide()!=null){
                            morningRide=scheduledRides[weekday].getMorningRide();
                            ridefrom=(Calendar)midnight.clone();
                            ridefrom.add(Calendar.SECOND,morningRide.getFromHour());
                            rideTo=(Calendar)midnight.clone();
                            rideTo.add(Calendar.SECOND,morningRide.getToHour());

                            currentMessageAction="editcurrent";
                            feedFragment.setCurrentMessageAction(currentMessageAction);

                            tableViewLabelSubtitle = feedFragment.getString(R.string.scheduled_word) + ": " + feedFragment.getString(R.string.searching_for_a_ride_for_tomorrow_between) + " " + formatter.format(ridefrom.getTime()) + " " + feedFragment.getString(R.string.and_word) + " " + formatter.format(rideTo.getTime());
                            feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);
                            myCurrentLocCountry=scheduledRides[weekday].getMorningRideOrigLocCountry();
                            myCurrentLocState=scheduledRides[weekday].getMorningRideOrigLocState();
                            searchMorning(weekday,scheduledRides[weekday]);
                        } else if(scheduledRides[weekday].getAfternoonRide()!=null) {
                            morningRide=scheduledRides[weekday].getAfternoonRide();
                            ridefrom=(Calendar)midnight.clone();
                            ridefrom.add(Calendar.SECOND,morningRide.getFromHour());
                            rideTo=(Calendar)midnight.clone();
                            rideTo.add(Calendar.SECOND,morningRide.getToHour());

                            currentMessageAction="editcurrent";
                            feedFragment.setCurrentMessageAction(currentMessageAction);

                            tableViewLabelSubtitle = feedFragment.getString(R.string.scheduled_word) + ": " + feedFragment.getString(R.string.searching_for_a_ride_for_tomorrow_between) + " " + formatter.format(ridefrom.getTime()) + " " + feedFragment.getString(R.string.and_word) + " " + formatter.format(rideTo.getTime());
                            feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);
                            myCurrentLocCountry=scheduledRides[weekday].getAfternoonRideOrigLocCountry();
                            myCurrentLocState=scheduledRides[weekday].getAfternoonRideOrigLocState();
                            searchAfternoon(weekday,scheduledRides[weekday]);
                        } else {
                            currentMessageAction="newsearch";
                            feedFragment.setCurrentMessageAction(currentMessageAction);

                            String tableViewLabelButton = feedFragment.getString(R.string.searc_word) + "\n" + feedFragment.getString(R.string.new_word);
                            String tableViewLabelSubtitle2 = feedFragment.getString(R.string.you_havent_schedule_a_ride_for_today_or_tomorrow);
                            feedFragment.setSearchInfo(tableViewLabelButton, null, tableViewLabelSubtitle2);

                            alreadySearching=false;

                            feedFragment.hideProgressCircle();
                            feedFragment.hideProgressBar();
                            feedFragment.showNoRideOverlay("noride");
                        }
                    }
                } else if(scheduledRides[weekday].getAfternoonRide()!=null){
                    ScheduledRide afternoonRide=scheduledRides[weekday].getAfternoonRide();
                    if(secondsSince<=afternoonRide.getFromHour()){
                        ridefrom=(Calendar)midnight.clone();
                        ridefrom.add(Calendar.SECOND,afternoonRide.getFromHour());
                        rideTo=(Calendar)midnight.clone();
                        rideTo.add(Calendar.SECOND,afternoonRide.getToHour());

                        currentMessageAction="editcurrent";
                        feedFragment.setCurrentMessageAction(currentMessageAction);

                        tableViewLabelSubtitle = feedFragment.getString(R.string.scheduled_word) + ": " + feedFragment.getString(R.string.searching_for_a_ride_for_today_between) + " " + formatter.format(ridefrom.getTime()) + " " + feedFragment.getString(R.string.and_word) + " " + formatter.format(rideTo.getTime());
                        feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);
                        myCurrentLocCountry=scheduledRides[weekday].getAfternoonRideOrigLocCountry();
                        myCurrentLocState=scheduledRides[weekday].getAfternoonRideOrigLocState();
                        searchAfternoon(weekday,scheduledRides[weekday]);
                    } else {
                        weekday=(weekday+1)%7;
                        searchrideDate.add(Calendar.DAY_OF_MONTH,1);
                        if(scheduledRides[weekday].getMorningRide()!=null){
                            ScheduledRide morningRide=scheduledRides[weekday].getMorningRide();
                            ridefrom=(Calendar)midnight.clone();
                            ridefrom.add(Calendar.SECOND,morningRide.getFromHour());
                            rideTo=(Calendar)midnight.clone();
                            rideTo.add(Calendar.SECOND,morningRide.getToHour());

                            currentMessageAction="editcurrent";
                            feedFragment.setCurrentMessageAction(currentMessageAction);

                            tableViewLabelSubtitle = feedFragment.getString(R.string.scheduled_word) + ": " +feedFragment.getString(R.string.searching_for_a_ride_for_tomorrow_between) + " " + formatter.format(ridefrom.getTime()) + " " + feedFragment.getString(R.string.and_word) + " " + formatter.format(rideTo.getTime());
                            feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);
                            myCurrentLocCountry=scheduledRides[weekday].getMorningRideOrigLocCountry();
                            myCurrentLocState=scheduledRides[weekday].getMorningRideOrigLocState();
                            searchMorning(weekday,scheduledRides[weekday]);
                        } else if(scheduledRides[weekday].getAfternoonRide()!=null) {
                            ScheduledRide morningRide=scheduledRides[weekday].getAfternoonRide();
                            ridefrom=(Calendar)midnight.clone();
                            ridefrom.add(Calendar.SECOND,morningRide.getFromHour());
                            rideTo=(Calendar)midnight.clone();
                            rideTo.add(Calendar.SECOND,morningRide.getToHour());

                            currentMessageAction="editcurrent";
                            feedFragment.setCurrentMessageAction(currentMessageAction);

                            tableViewLabelSubtitle = feedFragment.getString(R.string.scheduled_word) + ": " + feedFragment.getString(R.string.searching_for_a_ride_for_tomorrow_between) + " " + formatter.format(ridefrom.getTime()) + " " + feedFragment.getString(R.string.and_word) + " " + formatter.format(rideTo.getTime());
                            feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);
                            myCurrentLocCountry=scheduledRides[weekday].getAfternoonRideOrigLocCountry();
                            myCurrentLocState=scheduledRides[weekday].getAfternoonRideOrigLocState();
                            searchAfternoon(weekday,scheduledRides[weekday]);
                        } else {
                            currentMessageAction="newsearch";
                            feedFragment.setCurrentMessageAction(currentMessageAction);

                            String tableViewLabelButton = feedFragment.getString(R.string.searc_word) + "\n" + feedFragment.getString(R.string.new_word);
                            String tableViewLabelSubtitle2 = feedFragment.getString(R.string.you_havent_schedule_a_ride_for_today_or_tomorrow);
                            feedFragment.setSearchInfo(tableViewLabelButton, null, tableViewLabelSubtitle2);

                            alreadySearching=false;
                            feedFragment.hideProgressCircle();
                            feedFragment.hideProgressBar();
                            feedFragment.showNoRideOverlay("noride");
                        }
                    }
                } else {

                    // Today has no ride at all, so only tomorrow is considered.
                    weekday=(weekday+1)%7;
                    searchrideDate.add(Calendar.DAY_OF_MONTH,1);
                    if(scheduledRides[weekday].getMorningRide()!=null){
                        ScheduledRide morningRide=scheduledRides[weekday].getMorningRide();
                        ridefrom=(Calendar)midnight.clone();
                        ridefrom.add(Calendar.SECOND,morningRide.getFromHour());
                        rideTo=(Calendar)midnight.clone();
                        rideTo.add(Calendar.SECOND,morningRide.getToHour());

                        currentMessageAction="editcurrent";
                        feedFragment.setCurrentMessageAction(currentMessageAction);

                        tableViewLabelSubtitle = feedFragment.getString(R.string.scheduled_word) + ": " + feedFragment.getString(R.string.searching_for_a_ride_for_tomorrow_between) + " " + formatter.format(ridefrom.getTime()) + " " + feedFragment.getString(R.string.and_word) + " " + formatter.format(rideTo.getTime());
                        feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);
                        myCurrentLocCountry=scheduledRides[weekday].getMorningRideOrigLocCountry();
                        myCurrentLocState=scheduledRides[weekday].getMorningRideOrigLocState();
                        searchMorning(weekday,scheduledRides[weekday]);
                    } else if(scheduledRides[weekday].getAfternoonRide()!=null) {
                        ScheduledRide morningRide=scheduledRides[weekday].getAfternoonRide();
                        ridefrom=(Calendar)midnight.clone();
                        ridefrom.add(Calendar.SECOND,morningRide.getFromHour());
                        rideTo=(Calendar)midnight.clone();
                        rideTo.add(Calendar.SECOND,morningRide.getToHour());

                        currentMessageAction="editcurrent";
                        feedFragment.setCurrentMessageAction(currentMessageAction);

                        tableViewLabelSubtitle = "Agendado: Buscando ride para mañana entre " + formatter.format(ridefrom.getTime()) + " " + feedFragment.getString(R.string.and_word) + " " + formatter.format(rideTo.getTime());
                        feedFragment.setSearchInfo(feedFragment.getString(R.string.view_notification_button), null, tableViewLabelSubtitle);
                        myCurrentLocCountry=scheduledRides[weekday].getAfternoonRideOrigLocCountry();
                        myCurrentLocState=scheduledRides[weekday].getAfternoonRideOrigLocState();
                        searchAfternoon(weekday,scheduledRides[weekday]);
                    } else {
                        currentMessageAction="newsearch";
                        feedFragment.setCurrentMessageAction(currentMessageAction);

                        String tableViewLabelButton = feedFragment.getString(R.string.searc_word) + "\n" + feedFragment.getString(R.string.new_word);
                        String tableViewLabelSubtitle2 = feedFragment.getString(R.string.you_havent_schedule_a_ride_for_today_or_tomorrow);
                        feedFragment.setSearchInfo(tableViewLabelButton, null, tableViewLabelSubtitle2);

                        alreadySearching=false;
                        feedFragment.hideProgressCircle();
                        feedFragment.hideProgressBar();
                        feedFragment.showNoRideOverlay("noride");
                    }
                }
            } else {
                //Ya hay una busqueda en curso: solo se compara el ride actual con el agendado, sin efecto
                if(myCurrentRideTime.equals("afternoon")){
                    if(scheduledRides[searchWeekDay].getAfternoonRide()!=null && myCurrentRide.getId().equals(scheduledRides[searchWeekDay].getAfternoonRide().getId())){
                    }
                } else if(myCurrentRideTime.equals("morning") && scheduledRides[searchWeekDay].getMorningRide()!=null && myCurrentRide.getId().equals(scheduledRides[searchWeekDay].getMorningRide().getId())){
                }
            }
        }
    }

    /**
     * Rebuilds the search for an express ride. Unless refreshing, earlier suggestions and seen
     * sets are cleared. Queues and progress counters are reset, the weekday comes from the
     * schedule, and every (campus, interval, location index) key is queued before the index loop
     * starts on a background task.
     */
    private void searchSingle(SingleScheduleData searchingSchedule){
        if(myCurrentRide==null || !myCurrentRide.getId().equals(searchingSchedule.getRide().getId()) ){

            // restart sets refreshing, so a refresh keeps what the user already sees and only
            // re-reads the index.
            if(!refreshing) {
                foundRideSuggestions = new ArrayList<>();
                feedFragment.resetSuggestions();
                alreadySearchedRides = new HashSet<>();
                alreadyDisplayedRides = new HashSet<>();
            }
            // An unverified user sees an overlay, but the queue is still built and searched.
            if(feedFragment.getUser().getVerified()==0){
                feedFragment.showNoRideOverlay("notverified");
            }
            refreshing=false;

            alreadySearching=false;
            remainingIndexes = new ArrayList<>();
            pendingSearches=new ArrayList<>();
            foundtimeIndexes=0;
            searchedtimeIndexes=0;
            lastSearchedIndex=-1;
            searchWeekDay=searchingSchedule.getWeekDay();
            feedFragment.setSearchWeekDay(searchWeekDay);

            // Pending deletions and publications run alongside the search.
            fetchDeleteAndPublishTasks();

            // Set before the queue is built, so later calls with the same ride id return at the
            // guard above.
            myCurrentRide=searchingSchedule.getRide();
            myCurrentSingleSchedule=searchingSchedule;

            alreadySearchedRides=new HashSet<>();

            foundtimeIndexes=0;
            // The interval count comes from the first campus, because every campus walks the same
            // intervals, and is taken once per campus, as checkIndexProcessing counts them. For
            // example, 2 campuses, 4 intervals and 3 location indexes queue 24 entries and give
            // foundtimeIndexes = 8.
            boolean countintervals=true;
            int foundTimeIntervals=0;
            String tableViewLabelTitle = feedFragment.getString(R.string.searching_begin);

            feedFragment.setSearchInfo(null, tableViewLabelTitle, null);

            List<String> alts=searchingSchedule.getCampus();
            List<String> indexes=searchingSchedule.getLocationIndexes();
            // Missing campus or location index data stops here, after the reset, leaving an empty
            // queue and no progress.
            if(alts==null || indexes==null) return;
            int limit=searchingSchedule.getRide().getToHour();

            for (int i = 0; i < alts.size(); i++) {
                for (int k = searchingSchedule.getRide().getFromHour(); k < limit; k+=900) {
                    for (int j = 0; j < indexes.size(); j++) {
                        remainingIndexes.add(new SearchIndexQueueComponent(alts.get(i),k,indexes.get(j)));
                    }
                    if(countintervals) foundTimeIntervals++;
                }
                countintervals=false;
            }


            foundtimeIndexes=foundTimeIntervals*alts.size();

            // checkIndexProcessing runs inside doInBackground, which takes the first key of the
            // new queue.
            new CheckRideIndexProcessingAsync().execute();
            clearUnusedIndexes();
        }
    }

    /**
     * Same reset and queue building as searchSingle, for the day's afternoon ride. It also
     * publishes the user's own ride for that day before reading the index. Returns after
     * publishing if any region, campus or location index field is missing.
     */
    private void searchAfternoon(int weekDay,WeekDayScheduleData dailySchedule){
        if(myCurrentRide==null || !myCurrentRide.getId().equals(dailySchedule.getAfternoonRide().getId()) ){

            if(!refreshing) {
                foundRideSuggestions = new ArrayList<>();
                feedFragment.resetSuggestions();
                alreadySearchedRides = new HashSet<>();
                alreadyDisplayedRides = new HashSet<>();
            }
            if(feedFragment.getUser().getVerified()==0){
                feedFragment.showNoRideOverlay("notverified");
            }
            refreshing=false;

            alreadySearching=false;
            remainingIndexes = new ArrayList<>();
            pendingSearches=new ArrayList<>();
            foundtimeIndexes=0;
            searchedtimeIndexes=0;
            lastSearchedIndex=-1;

            // myCurrentRide, myCurrentRideTime and searchWeekDay must be set before
            // quickPublishPendingIndex, which reads all three to build the paths it writes.
            myCurrentRide=dailySchedule.getAfternoonRide();
            myCurrentRideTime="afternoon";

            searchWeekDay=weekDay;
            feedFragment.setSearchWeekDay(searchWeekDay);

            fetchDeleteAndPublishTasks();

            quickPublishPendingIndex();

            // Checked after publishing. quickPublishPendingIndex makes its own origin check and
            // recalculates the search when the region is missing.
            if(dailySchedule.getAfternoonRide()==null||
                    dailySchedule.getAfternoonRideCampus()==null ||
                    dailySchedule.getAfternoonRideOrigLocState()==null ||
                    dailySchedule.getAfternoonRideOrigLocCountry()==null ||
                    dailySchedule.getAfternoonRideDestLocState()==null ||
                    dailySchedule.getAfternoonRideDestLocCountry()==null ||
                    dailySchedule.getAfternoonRideLocationIndexes()==null
                    ) return;


            alreadySearchedRides=new HashSet<>();

            foundtimeIndexes=0;
            boolean countintervals=true;
            int foundTimeIntervals=0;
            String tableViewLabelTitle = feedFragment.getString(R.string.searching_begin);

            feedFragment.setSearchInfo(null, tableViewLabelTitle, null);

            List<String> alts=dailySchedule.getAfternoonRideCampus();
            List<String> indexes=dailySchedule.getAfternoonRideLocationIndexes();
            int limit=dailySchedule.getAfternoonRide().getToHour();

            for (int i = 0; i < alts.size(); i++) {
                for (int k = dailySchedule.getAfternoonRide().getFromHour(); k < limit; k+=900) {
                    for (int j = 0; j < indexes.size(); j++) {
                        remainingIndexes.add(new SearchIndexQueueComponent(alts.get(i),k,indexes.get(j)));
                    }

                    if(countintervals) foundTimeIntervals++;
                }

            }

            // countintervals is never cleared here, so the count covers every campus and matches
            // searchSingle's total: 2 campuses of 4 intervals give 8.
            foundtimeIndexes=foundTimeIntervals;

            new CheckRideIndexProcessingAsync().execute();
            clearUnusedIndexes();
        }
    }

    /**
     * Counterpart of searchAfternoon for the morning ride, recording "morning" as the ride time.
     */
    private void searchMorning(int weekDay,WeekDayScheduleData dailySchedule){
        if(myCurrentRide==null || !myCurrentRide.getId().equals(dailySchedule.getMorningRide().getId()) ){

            if(!refreshing) {
                foundRideSuggestions = new ArrayList<>();
                feedFragment.resetSuggestions();
                alreadySearchedRides = new HashSet<>();
                alreadyDisplayedRides = new HashSet<>();
            }
            if(feedFragment.getUser().getVerified()==0){
                feedFragment.showNoRideOverlay("notverified");
            }
            refreshing=false;

            alreadySearching=false;
            remainingIndexes = new ArrayList<>();
            pendingSearches=new ArrayList<>();
            foundtimeIndexes=0;
            searchedtimeIndexes=0;
            lastSearchedIndex=-1;

            myCurrentRide=dailySchedule.getMorningRide();
            myCurrentRideTime="morning";

            searchWeekDay=weekDay;
            feedFragment.setSearchWeekDay(searchWeekDay);

            fetchDeleteAndPublishTasks();

            quickPublishPendingIndex();

            if(dailySchedule.getMorningRide()==null||
                    dailySchedule.getMorningRideCampus()==null ||
                    dailySchedule.getMorningRideOrigLocState()==null ||
                    dailySchedule.getMorningRideOrigLocCountry()==null ||
                    dailySchedule.getMorningRideDestLocState()==null ||
                    dailySchedule.getMorningRideDestLocCountry()==null ||
                    dailySchedule.getMorningRideLocationIndexes()==null
                    ) return;


            alreadySearchedRides=new HashSet<>();

            foundtimeIndexes=0;
            boolean countintervals=true;
            int foundTimeIntervals=0;
            String tableViewLabelTitle = feedFragment.getString(R.string.searching_begin);

            feedFragment.setSearchInfo(null, tableViewLabelTitle, null);

            List<String> alts=dailySchedule.getMorningRideCampus();
            List<String> indexes=dailySchedule.getMorningRideLocationIndexes();
            int limit=dailySchedule.getMorningRide().getToHour();

            for (int i = 0; i < alts.size(); i++) {
                for (int k = dailySchedule.getMorningRide().getFromHour(); k < limit; k+=900) {
                    for (int j = 0; j < indexes.size(); j++) {
                        remainingIndexes.add(new SearchIndexQueueComponent(alts.get(i),k,indexes.get(j)));
                    }

                    if(countintervals) foundTimeIntervals++;
                }

            }

            foundtimeIndexes=foundTimeIntervals;

            new CheckRideIndexProcessingAsync().execute();
            clearUnusedIndexes();
        }
    }

    /**
     * Takes the next index key when none is in flight, the drive-versus-drive list is under
     * resultLimit, and the user has not paused. Progress is the share of distinct intervals
     * reached: with foundtimeIndexes 8, the key that starts the third interval gives 3 / 8 =
     * 37.5%. An empty queue with no pause or cap shows nothing here, and the search stops.
     */
    private void checkIndexProcessing(){
        if(remainingIndexes.size()>0 && !isProcessingIndexes && driverAltSuggestions.size() < resultLimit && !userPaused) {
            // A step is counted only when the interval changes from the previous key, so all
            // location indexes of one interval share a single step.
            if(lastSearchedIndex!=remainingIndexes.get(0).getInterval()){
                lastSearchedIndex=remainingIndexes.get(0).getInterval();
                searchedtimeIndexes++;
            }
            // foundtimeIndexes is at least 1 whenever the queue has keys, because every queued key
            // belongs to a counted interval.
            Double percentage=(((double)searchedtimeIndexes/foundtimeIndexes)*100);
            feedFragment.updateProgress(percentage);

            processIndex(remainingIndexes.remove(0));
        } else if(userPaused) {
            feedFragment.showPaused();
        } else if(driverAltSuggestions.size()==resultLimit){
            feedFragment.showLimitReached();
        }
    }

    /**
     * Reads one index node under the search's origin region. Entries found go through
     * checkMatches, which frees the lock and schedules the next key. When origin and destination
     * regions match, an empty node frees the lock directly. When they differ, the same key is also
     * read under the destination region by processAltindex, whose callback then continues the
     * loop.
     */
    private void processIndex(SearchIndexQueueComponent element){
        // Set before any early return so a second key cannot start; the early returns below clear
        // it again.
        isProcessingIndexes=true;
        currentSearchComponent =element;
        WeekDayScheduleData dailySchedule=scheduledRides[searchWeekDay];
        if(myCurrentRideType.equals("express")){
            currSearchOrigLocCountry=myCurrentSingleSchedule.getOrigLocCountry();
            currSearchOrigLocState=myCurrentSingleSchedule.getOrigLocState();
            currSearchDestLocCountry=myCurrentSingleSchedule.getDestLocCountry();
            currSearchDestLocState=myCurrentSingleSchedule.getDestLocState();
        } else if(myCurrentRideTime==null) {
            isProcessingIndexes=false;
            return;
        } else {
            if(myCurrentRideTime.equals("morning")){
                // A missing morning region means the schedule changed under the search, so the
                // ride choice is recalculated. This method still continues and stops at the region
                // check below.
                if(dailySchedule.getMorningRideOrigLocCountry()==null){
                    alreadySearching=false;
                    calculateRides();
                }
                currSearchOrigLocCountry=dailySchedule.getMorningRideOrigLocCountry();
                currSearchOrigLocState=dailySchedule.getMorningRideOrigLocState();
                currSearchDestLocCountry=dailySchedule.getMorningRideDestLocCountry();
                currSearchDestLocState=dailySchedule.getMorningRideDestLocState();
            } else {
                if(dailySchedule.getAfternoonRideOrigLocCountry()==null){
                    alreadySearching=false;
                    calculateRides();
                }
                currSearchOrigLocCountry=dailySchedule.getAfternoonRideOrigLocCountry();
                currSearchOrigLocState=dailySchedule.getAfternoonRideOrigLocState();
                currSearchDestLocCountry=dailySchedule.getAfternoonRideDestLocCountry();
                currSearchDestLocState=dailySchedule.getAfternoonRideDestLocState();
            }
        }

        // Without an origin region no path can be built, so the session is verified and the queue
        // is freed without advancing here.
        if(currSearchOrigLocCountry==null||currSearchOrigLocState==null){
            isProcessingIndexes=false;
            feedFragment.verifyActiveSession();
            return;
        }
        DatabaseReference indexGralRef=ref.child("agendados").child(domain).child(currSearchOrigLocCountry).child(currSearchOrigLocState);
        // The path is agendados/<domain>/<country>/<state>/<campus>/<weekday>/<interval>/<location
        // index>. Each child key there is a ride id whose value is its owner's user id.
        final DatabaseReference indexSpecRef=indexGralRef.child(element.getCampusId()).child(""+searchWeekDay).child(""+element.getInterval()).child(element.getGeoIndex());
        indexSpecRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    checkMatches(dataSnapshot,currentSearchComponent);
                }

                // A shared region means the ride was published once, so a single read covers it.
                if(currSearchDestLocCountry.equals(currSearchOrigLocCountry)&&currSearchDestLocState.equals(currSearchOrigLocState)) {
                    if (!dataSnapshot.exists()) {
                        isProcessingIndexes = false;
                        new CheckRideIndexProcessingAsync().execute();
                    }
                } else {
                    processAltindex(currentSearchComponent);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the key that processIndex just read, under the destination region, because a ride
     * between two regions is published in both. An empty node frees the lock and schedules the
     * next key. An existing one goes through checkMatches, which does the same after queuing its
     * rides.
     */
    private void processAltindex(SearchIndexQueueComponent element){
        currentAltSearchComponent=element;
        WeekDayScheduleData dailySchedule=scheduledRides[searchWeekDay];
        String currsearchOrigLocCountry;
        String currsearchOrigLocState;
        if(myCurrentRideType.equals("express")){
            currsearchOrigLocCountry=myCurrentSingleSchedule.getDestLocCountry();
            currsearchOrigLocState=myCurrentSingleSchedule.getDestLocState();
        } else if(myCurrentRideTime==null) {
            // A scheduled search with no ride time has no region, so nothing is read.
            return;
        } else {
            if(myCurrentRideTime=="morning"){
                currsearchOrigLocCountry=dailySchedule.getMorningRideDestLocCountry();
                currsearchOrigLocState=dailySchedule.getMorningRideDestLocState();
            } else {
                currsearchOrigLocCountry=dailySchedule.getAfternoonRideDestLocCountry();
                currsearchOrigLocState=dailySchedule.getAfternoonRideDestLocState();
            }
        }
        DatabaseReference indexGralRef=ref.child("agendados").child(domain).child(currsearchOrigLocCountry).child(currsearchOrigLocState);
        final DatabaseReference indexSpecRef=indexGralRef.child(element.getCampusId()).child(""+searchWeekDay).child(""+element.getInterval()).child(element.getGeoIndex());
        indexSpecRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    isProcessingIndexes = false;
                    new CheckRideIndexProcessingAsync().execute();
                } else {
                    checkMatches(dataSnapshot,currentAltSearchComponent);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Removes a ride id whose ride record no longer exists from the index node it was listed
     * under. It uses the key remembered in the SearchRememberElem and the current search's origin
     * region. When the scheduled day's region is gone, it recalculates the search instead of
     * deleting.
     */
    private void deleteExpiredIndex(SearchRememberElem element){
        WeekDayScheduleData dailySchedule=scheduledRides[searchWeekDay];
        String currsearchOrigLocCountry;
        String currsearchOrigLocState;
        String currsearchDestLocCountry;
        String currsearchDestLocState;
        if(myCurrentRideType.equals("express")){
            currsearchOrigLocCountry=myCurrentSingleSchedule.getOrigLocCountry();
            currsearchOrigLocState=myCurrentSingleSchedule.getOrigLocState();
            currsearchDestLocCountry=myCurrentSingleSchedule.getDestLocCountry();
            currsearchDestLocState=myCurrentSingleSchedule.getDestLocState();
        } else if(myCurrentRideTime==null) {
            return;
        } else {
            if(myCurrentRideTime.equals("morning")){
                if(dailySchedule.getMorningRideOrigLocCountry()==null){
                    alreadySearching=false;
                    calculateRides();
                    return;
                }
                currsearchOrigLocCountry=dailySchedule.getMorningRideOrigLocCountry();
                currsearchOrigLocState=dailySchedule.getMorningRideOrigLocState();
                currsearchDestLocCountry=dailySchedule.getMorningRideDestLocCountry();
                currsearchDestLocState=dailySchedule.getMorningRideDestLocState();
            } else {
                if(dailySchedule.getAfternoonRideOrigLocCountry()==null){
                    alreadySearching=false;
                    calculateRides();
                    return;
                }
                currsearchOrigLocCountry=dailySchedule.getAfternoonRideOrigLocCountry();
                currsearchOrigLocState=dailySchedule.getAfternoonRideOrigLocState();
                currsearchDestLocCountry=dailySchedule.getAfternoonRideDestLocCountry();
                currsearchDestLocState=dailySchedule.getAfternoonRideDestLocState();
            }
        }

        DatabaseReference indexGralRef=ref.child("agendados").child(domain).child(currsearchOrigLocCountry).child(currsearchOrigLocState);
        final DatabaseReference notExistingRef=indexGralRef.child(element.getIndexComponent().getCampusId()).child(""+searchWeekDay).child(""+element.getIndexComponent().getInterval()).child(element.getIndexComponent().getGeoIndex()).child(element.getRideId());
        // Not awaited; the ride loop continues without waiting for the removal.
        notExistingRef.removeValue();
    }

    /**
     * Classifies a ride relative to now. Start and end are midnight plus fromHour and toHour.
     * Midnight is the given yyyy-MM-dd date or, without one, today or tomorrow depending on
     * searchWeekDay. Returns "" when the date cannot be parsed.
     */
    private String timeForRide(ScheduledRide sug,String rdate){
        final Calendar now=Calendar.getInstance();
        Calendar midnight = Calendar.getInstance();
        try {
            Calendar ridefrom;
            Calendar rideTo;
            if (rdate != null){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US"));
                Date rideDate = sdf.parse(rdate);
                midnight.setTime(rideDate);
                ridefrom=(Calendar)midnight.clone();
                ridefrom.add(Calendar.SECOND, sug.getFromHour());
                rideTo=(Calendar)midnight.clone();
                rideTo.add(Calendar.SECOND,sug.getToHour());
            } else {
                midnight.set(Calendar.HOUR_OF_DAY,0);
                midnight.set(Calendar.MINUTE,0);
                midnight.set(Calendar.SECOND,0);
                midnight.set(Calendar.MILLISECOND,0);
                // Moves to tomorrow when the searched day is later in the week, or is today plus
                // one with wrap-around. For example, current 6 and search 0 gives tomorrow through
                // (6 + 1) % 7 = 0.
                if(currentDayOfWeek<searchWeekDay || (currentDayOfWeek+1)%7 == searchWeekDay) midnight.add(Calendar.DAY_OF_MONTH,1);
                ridefrom=(Calendar)midnight.clone();
                ridefrom.add(Calendar.SECOND, sug.getFromHour());
                rideTo=(Calendar)midnight.clone();
                rideTo.add(Calendar.SECOND,sug.getToHour());
            }

            // At 7:00, a ride from 7:30 to 9:00 is 1800 s before its start and 7200 s before its
            // end: not "early", not "gone", not started, so "abouttohappen". A start at 9:00 gives
            // 7200 > 5400 and "early". A start 45 minutes ago with no end yet gives -2700, outside
            // the ridetime window, so again "abouttohappen".
            long secondsBefore=(ridefrom.getTimeInMillis()-now.getTimeInMillis())/1000;

            long secondsBeforeFromfRideEnd=(rideTo.getTimeInMillis()-now.getTimeInMillis())/1000;

            // 5400 s is 90 minutes and 1800 s is 30 minutes. "gone" means the ride has ended;
            // "ridetime" means the start lies between 30 minutes ago and now.
            return secondsBefore>5400?"early":secondsBeforeFromfRideEnd<0?"gone":secondsBefore>-1800 && secondsBefore<0?"ridetime":"abouttohappen";

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    //Lee el ride en ridesstorage; si ya no existe se borra su entrada del indice, si existe se compara su ruta con la del ride actual
    private void processRide(final SearchRememberElem suggestion){
        // Claims the single ride slot before the asynchronous read. Every path below either
        // releases it through checkRideProcessing or leaves the release to the role-specific
        // counter.
        isProcessingRides = true;
        DatabaseReference rideRef=ref.child("routes").child("ridesstorage").child(suggestion.getRideId());
        rideRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A ride id with no record under routes/ridesstorage is stale, so its index entry
                // is removed and the next ride is taken.
                if(!dataSnapshot.exists()){
                    isProcessingRides = false;
                    deleteExpiredIndex(suggestion);
                    checkRideProcessing();
                } else {
                    final ScheduledRide sug=dataSnapshot.getValue(ScheduledRide.class);
                    // Only the day-of-search timing is used here, with no date, and only "gone"
                    // rides are dropped; early and upcoming rides are still matched.
                    if(sug == null ||alreadyDisplayedRides.contains(sug.getId()) || timeForRide(sug,null).equals("gone")) {
                        isProcessingRides = false;
                        checkRideProcessing();
                        return;
                    }

                    // Marked before matching, so a rejected ride is not compared again even if it
                    // is found under another key.
                    alreadyDisplayedRides.add(sug.getId());

                    // This is a field rather than a local because the nested user lookups read it.
                    // It relies on isProcessingRides allowing only one ride at a time.
                    currentProcessingRide=sug;

                    // The roles handled are "passenger", "drive" and "driverorpassenger".
                    switch (myCurrentRide.getRole()) {
                        // As a passenger, the user only matches rides whose role is not
                        // "passenger".
                        case "passenger": {

                            if (sug.getRole().equals("passenger")) {
                                isProcessingRides = false;
                                checkRideProcessing();
                                break;
                            }

                            rideProcessingRemaining = 1;

                            // The first and last points of my route are projected onto their
                            // route. The distance in meters says how far each point lies from
                            // their nearest route point, and the index gives that point's position
                            // along their route.
                            Point srcCoordinate = new Point(myCurrentRide.getRoute().get(0).getLat(), myCurrentRide.getRoute().get(0).getLon());
                            long nearmySourceDistance = sug.nearestPointDistanceInMeters(srcCoordinate);
                            int nearmySourceIndex = sug.nearestPointIndex(srcCoordinate);
                            Point destCoord = new Point(myCurrentRide.getRoute().get(myCurrentRide.getRoute().size() - 1).getLat(), myCurrentRide.getRoute().get(myCurrentRide.getRoute().size() - 1).getLon());
                            long nearmyDestinationDistance = sug.nearestPointDistanceInMeters(destCoord);
                            int nearmyDestinationIndex = sug.nearestPointIndex(destCoord);

                            // Their route passes my destination before my origin, so they travel
                            // the other way. For example, my origin nearest their point 12 and my
                            // destination nearest their point 5 is rejected.
                            if(nearmyDestinationIndex<nearmySourceIndex){
                                rideProcessingRemaining--;
                                if (rideProcessingRemaining < 1) {
                                    isProcessingRides = false;
                                    checkRideProcessing();
                                }
                                break;
                            }

                            // Both ends must lie within my ride's radius of their route; one end
                            // inside is not enough.
                            if(nearmySourceDistance <= myCurrentRide.getRadius() && nearmyDestinationDistance <=  myCurrentRide.getRadius()){
                                ref.child("users").child(sug.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot2) {
                                        if(!dataSnapshot2.exists()){
                                            rideProcessingRemaining--;
                                            if (rideProcessingRemaining < 1) {
                                                isProcessingRides=false;
                                                checkRideProcessing();
                                            }
                                        } else {
                                            final User scheduleUserInfo = dataSnapshot2.getValue(User.class);
                                            // Sends the other user a push notification, which
                                            // notifyFound limits to one per UTC day.
                                            notifyFound(scheduleUserInfo.getUserID());
                                            foundRideSuggestions.add(new RideMatchSuggestion(currentProcessingRide, scheduleUserInfo));
                                            feedFragment.addSuggestion(new RideMatchSuggestion(currentProcessingRide, scheduleUserInfo));

                                            rideProcessingRemaining--;

                                            if (rideProcessingRemaining < 1) {
                                                isProcessingRides = false;
                                                checkRideProcessing();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                            } else {
                                rideProcessingRemaining--;
                                if (rideProcessingRemaining < 1) {
                                    isProcessingRides = false;
                                    checkRideProcessing();
                                }
                            }
                            break;
                        }
                        case "drive": {
                            // The counter starts at 2, one for each check below: their route as a
                            // second driver, then their endpoints on my route. isProcessingRides
                            // is released only when the counter drops below 1.
                            rideProcessingRemaining=2;

                            // Two drivers: checks whether my route fits along theirs. Matches go
                            // to driverAltSuggestions, with no notification.
                            if(sug.getRole().equals("drive")){
                                Point srcCoordinate0 = new Point(myCurrentRide.getRoute().get(0).getLat(), myCurrentRide.getRoute().get(0).getLon());
                                long nearmySourceDistance0 = sug.nearestPointDistanceInMeters(srcCoordinate0);
                                int nearmySourceIndex0 = sug.nearestPointIndex(srcCoordinate0);

                                Point destCoord0 = new Point(myCurrentRide.getRoute().get(myCurrentRide.getRoute().size() - 1).getLat(), myCurrentRide.getRoute().get(myCurrentRide.getRoute().size() - 1).getLon());
                                long nearmyDestinationDistance0 = sug.nearestPointDistanceInMeters(destCoord0);
                                int nearmyDestinationIndex0 = sug.nearestPointIndex(destCoord0);


                                if(nearmyDestinationIndex0<nearmySourceIndex0) {
                                    rideProcessingRemaining--;
                                    if (rideProcessingRemaining < 1) {
                                        isProcessingRides = false;
                                        checkRideProcessing();
                                    }
                                } else if(nearmySourceDistance0 <= myCurrentRide.getRadius() && nearmyDestinationDistance0 <=  myCurrentRide.getRadius()){
                                    ref.child("users").child(sug.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot2) {
                                            if(!dataSnapshot2.exists()){
                                                rideProcessingRemaining--;
                                                if (rideProcessingRemaining < 1) {
                                                    isProcessingRides=false;
                                                    checkRideProcessing();
                                                }
                                            } else {
                                                final User scheduleUserInfo = dataSnapshot2.getValue(User.class);
                                                driverAltSuggestions.add(new RideMatchSuggestion(currentProcessingRide, scheduleUserInfo));
                                                feedFragment.addSuggestion(new RideMatchSuggestion(currentProcessingRide, scheduleUserInfo));

                                                rideProcessingRemaining--;

                                                if (rideProcessingRemaining < 1) {
                                                    isProcessingRides = false;
                                                    checkRideProcessing();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                } else {
                                    rideProcessingRemaining--;
                                    if (rideProcessingRemaining < 1) {
                                        isProcessingRides = false;
                                        checkRideProcessing();
                                    }
                                }
                            } else {
                                // Their ride is not a driving one, so the first of the two checks
                                // ends with no match.
                                rideProcessingRemaining--;
                                if (rideProcessingRemaining < 1) {
                                    isProcessingRides = false;
                                    checkRideProcessing();
                                }
                            }

                            Point theirsrcCoord = new Point(sug.getRoute().get(0).getLat(), sug.getRoute().get(0).getLon());
                            long theirnearmySourceDistance = myCurrentRide.nearestPointDistanceInMeters(theirsrcCoord);
                            int theirnearmySourceIndex = myCurrentRide.nearestPointIndex(theirsrcCoord);

                            Point theirdestCoord = new Point(sug.getRoute().get(sug.getRoute().size() - 1).getLat(), sug.getRoute().get(sug.getRoute().size() - 1).getLon());
                            long theirnearmyDestinationDistance = myCurrentRide.nearestPointDistanceInMeters(theirdestCoord);
                            int theirnearmyDestinationIndex = myCurrentRide.nearestPointIndex(theirdestCoord);

                            // break leaves the switch after this decrement. If the first check's
                            // user lookup is still pending, its callback releases the slot.
                            if(theirnearmyDestinationIndex<theirnearmySourceIndex) {
                                rideProcessingRemaining--;
                                if (rideProcessingRemaining < 1) {
                                    isProcessingRides = false;
                                    checkRideProcessing();
                                }
                                break;
                            }

                            if(theirnearmySourceDistance <= myCurrentRide.getRadius() && theirnearmyDestinationDistance <=  myCurrentRide.getRadius()){
                                ref.child("users").child(sug.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot2) {
                                        if(!dataSnapshot2.exists()){
                                            rideProcessingRemaining--;
                                            if (rideProcessingRemaining < 1) {
                                                isProcessingRides = false;
                                                checkRideProcessing();
                                            }
                                        } else {
                                            final User scheduleUserInfo = dataSnapshot2.getValue(User.class);
                                            notifyFound(scheduleUserInfo.getUserID());
                                            foundRideSuggestions.add(new RideMatchSuggestion(currentProcessingRide, scheduleUserInfo));
                                            feedFragment.addSuggestion(new RideMatchSuggestion(currentProcessingRide, scheduleUserInfo));

                                            rideProcessingRemaining--;

                                            if (rideProcessingRemaining < 1) {
                                                isProcessingRides = false;
                                                checkRideProcessing();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                            } else {
                                rideProcessingRemaining--;
                                if (rideProcessingRemaining < 1) {
                                    isProcessingRides = false;
                                    checkRideProcessing();
                                }
                            }

                            break;
                        }
                        // The user will either drive or ride, so both directions are tested and a
                        // single user lookup reports which roles fit.
                        case "driverorpassenger": {
                            rideProcessingRemaining=1;

                            boolean canbepassenger=false;
                            boolean canbedriver=false;


                            Point srcCoordinate = new Point(myCurrentRide.getRoute().get(0).getLat(), myCurrentRide.getRoute().get(0).getLon());
                            long nearmySourceDistance = sug.nearestPointDistanceInMeters(srcCoordinate);
                            int nearmySourceIndex = sug.nearestPointIndex(srcCoordinate);

                            Point destCoord = new Point(myCurrentRide.getRoute().get(myCurrentRide.getRoute().size() - 1).getLat(), myCurrentRide.getRoute().get(myCurrentRide.getRoute().size() - 1).getLon());
                            long nearmyDestinationDistance = sug.nearestPointDistanceInMeters(destCoord);
                            int nearmyDestinationIndex = sug.nearestPointIndex(destCoord);
                            // Computed before the direction check below. A passenger fit needs
                            // both of my ends within radius of their route.
                            if(nearmySourceDistance <= myCurrentRide.getRadius() && nearmyDestinationDistance <=  myCurrentRide.getRadius()) canbepassenger=true;

                            // Direction is judged only on their route. A reversed order rejects
                            // the ride even if the driver check would have passed.
                            if(nearmyDestinationIndex<nearmySourceIndex){
                                rideProcessingRemaining--;
                                if (rideProcessingRemaining < 1) {
                                    isProcessingRides = false;
                                    checkRideProcessing();
                                }
                                break;
                            }

                            Point theirsrcCoord = new Point(sug.getRoute().get(0).getLat(), sug.getRoute().get(0).getLon());
                            long theirnearmySourceDistance = myCurrentRide.nearestPointDistanceInMeters(theirsrcCoord);
                            int theirnearmySourceIndex = myCurrentRide.nearestPointIndex(theirsrcCoord);

                            Point theirdestCoord = new Point(sug.getRoute().get(sug.getRoute().size() - 1).getLat(), sug.getRoute().get(sug.getRoute().size() - 1).getLon());
                            long theirnearmyDestinationDistance = myCurrentRide.nearestPointDistanceInMeters(theirdestCoord);
                            int theirnearmyDestinationIndex = myCurrentRide.nearestPointIndex(theirdestCoord);
                            if(theirnearmySourceDistance <= myCurrentRide.getRadius() && theirnearmyDestinationDistance <=  myCurrentRide.getRadius()) canbedriver=true;

                            // Both fits give "passengerdriver"; this string goes into the
                            // RideMatchSuggestion.
                            icanbe="";
                            if(canbepassenger) icanbe+="passenger";
                            if(canbedriver) icanbe+="driver";

                            if(!canbepassenger && !canbedriver) {
                                rideProcessingRemaining--;
                                if (rideProcessingRemaining < 1) {
                                    isProcessingRides = false;
                                    checkRideProcessing();
                                }
                                break;
                            }

                            ref.child("users").child(sug.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot2) {
                                    if(!dataSnapshot2.exists()){
                                        rideProcessingRemaining--;
                                        if (rideProcessingRemaining < 1) {
                                            isProcessingRides = false;
                                            checkRideProcessing();
                                        }
                                    } else {
                                        final User scheduleUserInfo = dataSnapshot2.getValue(User.class);
                                        notifyFound(scheduleUserInfo.getUserID());

                                        foundRideSuggestions.add(new RideMatchSuggestion(currentProcessingRide, scheduleUserInfo, icanbe));
                                        feedFragment.addSuggestion(new RideMatchSuggestion(currentProcessingRide, scheduleUserInfo, icanbe));
                                        rideProcessingRemaining--;
                                        if (rideProcessingRemaining < 1) {
                                            isProcessingRides = false;
                                            checkRideProcessing();
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                            break;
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
     * Each child of an index node maps a ride id to its owner's user id. The user's own rides and
     * ids already seen in this search are skipped. The rest are queued with the key where they
     * were found, and the ride loop is nudged. The index lock is then released and the next key
     * scheduled, whether or not anything was queued.
     */
    private void checkMatches(DataSnapshot dataSnapshot,SearchIndexQueueComponent element){
        for (DataSnapshot rideSnapshot: dataSnapshot.getChildren()) {

            // The stored value is read as the owner's user id, which is compared with the current
            // user to skip their own rides.
            String scanUserID=(String) rideSnapshot.getValue();
            if(alreadySearchedRides.contains(rideSnapshot.getKey()) || scanUserID.equals(user.getUserID())) continue;

            alreadySearchedRides.add(rideSnapshot.getKey());

            pendingSearches.add(new SearchRememberElem(rideSnapshot.getKey(),element));
            // Called per child, but processRide starts only when no ride is in flight, so the
            // extra calls return at once.
            checkRideProcessing();
        }

        isProcessingIndexes=false;
        new CheckRideIndexProcessingAsync().execute();

    }

    /**
     * Starts the next queued ride under the same three conditions as the index loop. When paused,
     * it switches the label to the paused look instead.
     */
    private void checkRideProcessing() {
        if(pendingSearches.size()>0 && !isProcessingRides && driverAltSuggestions.size() < resultLimit && !userPaused) {
            processRide(pendingSearches.remove(0));
        } else if(userPaused) {
            feedFragment.hideProgressCircle();

            feedFragment.setLabelBackground(0xFFACE2FF);
            feedFragment.setLabelTitleText("Pausado por usuario");
            feedFragment.setInfoColors(0xFF499BC7);
        }
    }

    /**
     * Forces a fresh search of the same data. Clearing myCurrentRide lets the search methods pass
     * their same-id guard, refreshing keeps the suggestions already shown, and the ride slot is
     * released before activateSearchRides reads again.
     */
    public void restart(){
        refreshing=true;
        alreadySearching=false;
        myCurrentRide=null;
        isProcessingRides=false;
        activateSearchRides();
    }

    /**
     * When the drive-versus-drive list has reached the cap, raises it by 5 (5 to 10, then 15) and
     * restarts both loops. Otherwise it shows one short toast (still searching, nothing found, or
     * no more rides) and blocks further toasts for 2000 ms.
     */
    private void augmentLimit(){
        if(driverAltSuggestions.size()==resultLimit){
            resultLimit+=5;
            new CheckRideIndexProcessingAsync().execute();
            checkRideProcessing();
        } else if(!tableViewToasting){
            tableViewToasting=true;
            // "Still searching" needs no suggestions yet and work left in either queue.
            if(foundRideSuggestions.size()==0 && (remainingIndexes.size()>0 || pendingSearches.size()>0)) {
                Toast.makeText(feedFragment.getContext(), feedFragment.getString(R.string.searching_word), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tableViewToasting = false;
                    }
                }, 2000);
            } else if(foundRideSuggestions.size()==0) {
                Toast.makeText(feedFragment.getContext(), feedFragment.getString(R.string.we_couldnt_found_a_ride_for_that_request), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tableViewToasting = false;
                    }
                }, 2000);
            } else {
                Toast.makeText(feedFragment.getContext(), feedFragment.getString(R.string.there_are_no_more_rides), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tableViewToasting = false;
                    }
                }, 2000);
            }
        }
    }


    //Procesa las tareas pendientes de eliminacion (pendingToDelete) e indexado (pendingToIndex) del usuario
    public void fetchDeleteAndPublishTasks(){
        // Two independent reads. pendingToDelete children are "_" plus a weekday, each holding
        // ride ids with their index data; pendingToIndex uses the same day and id layout. Each
        // side starts a new task only when its own queue is idle and empty; otherwise a queue that
        // still has keys is resumed. One ride is handled per pass, and the drain step calls this
        // method again to pick the next.
        DatabaseReference pendingDeleteRef = ref.child("userrides").child(user.getUserID()).child("pendingToDelete");
        pendingDeleteRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists() && !isDeleting && !(deletingIndexes.size()>0)) {
                    // searchWeekDay is -1 before any search; today (0..6, Sunday = 0) is used then.
                    if (searchWeekDay < 0) {
                        searchWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                    }
                    // Entries for the searched day are removed at once, without the
                    // one-key-at-a-time queue, so they leave the index before results are read.
                    if (dataSnapshot.hasChild("_" + searchWeekDay)) {
                        quickDeletePendingIndex(searchWeekDay, dataSnapshot.child("_" + searchWeekDay));
                    }

                    // Both breaks stop after the first ride of the first day, so only one pending
                    // deletion is queued per pass.
                    for (DataSnapshot elem : dataSnapshot.getChildren()) {
                        currentDeletingDayOfWeek = Integer.parseInt(elem.getKey().replace("_", ""));

                        for (DataSnapshot rideElem : elem.getChildren()) {
                            currentDeletingRideId = rideElem.getKey();
                            currentDeletingElement = rideElem.getValue(IndexControlComponent.class);
                            break;
                        }
                        break;
                    }
                    deletingIndexes = new ArrayList<>();

                    // The key list comes from the record itself: each campus, each 15-minute
                    // interval from fromHour up to toHour, and each location index, as in the
                    // search methods.
                    List<String> alts = currentDeletingElement.getCampus();
                    List<String> indexes = currentDeletingElement.getLocationIndexes();

                    for (int i = 0; i < alts.size(); i++) {
                        int k = currentDeletingElement.getRide().getFromHour();
                        int limit = currentDeletingElement.getRide().getToHour();
                        for (; k < limit; k += 900) {
                            for (int j = 0; j < indexes.size(); j++) {
                                deletingIndexes.add(new SearchIndexQueueComponent(alts.get(i), k, indexes.get(j)));
                            }
                        }
                    }

                    // The queued deletion starts only when currentNetwork equals "WiFi".
                    if (currentDeletingDayOfWeek >= 0 && currentDeletingElement != null && currentDeletingRideId != null && currentNetwork.equals("WiFi")) {
                        new CheckRideDeleteTasksAsync().execute();
                    }
                } else if(deletingIndexes.size()>0) {
                    new CheckRideDeleteTasksAsync().execute();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        DatabaseReference pendingToPublishRef = ref.child("userrides").child(user.getUserID()).child("pendingToIndex");
        pendingToPublishRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A new publication starts only when no write is in flight and no keys remain from
                // the last one.
                if(dataSnapshot.exists() && !isIndexing && !(currentIndexingComponents.size()>0)) {

                    if (searchWeekDay < 0) {
                        searchWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                    }
                    // Today's pending publication is written at once through
                    // quickPublishPendingIndex, which publishes the current search's ride.
                    if (dataSnapshot.hasChild("_" + searchWeekDay) && !quickPublishDone) {
                        quickPublishDone = true;
                        quickPublishPendingIndex();
                    }

                    int currentDoW = -1;
                    // Same first-day, first-ride selection as for deletions.
                    for (DataSnapshot elem : dataSnapshot.getChildren()) {
                        currentDoW = Integer.parseInt(elem.getKey().replace("_", ""));
                        currentIndexingDayOfWeek = currentDoW;

                        for (DataSnapshot rideElem : elem.getChildren()) {
                            currentIndexingRideId = rideElem.getKey();
                            break;
                        }
                        break;
                    }


                    if (currentDoW >= 0) {
                        ScheduledRide sr = null;
                        String currsearchOrigLocCountry = null;
                        String currsearchOrigLocState = null;
                        String currsearchDestLocCountry = null;
                        String currsearchDestLocState = null;
                        List<String> alts = null;
                        String partOfDay = "";
                        List<String> indexes = null;

                        // The record supplies only the day and id. The ride data come from
                        // scheduledRides, matched by id against that day's morning ride and then
                        // its afternoon ride. An id matching neither leaves sr null, and nothing
                        // is queued.
                        if (scheduledRides[currentDoW].getMorningRide() != null) {
                            if (scheduledRides[currentDoW].getMorningRide().getId().equals(currentIndexingRideId)) {
                                sr = scheduledRides[currentDoW].getMorningRide();
                                currsearchOrigLocCountry = scheduledRides[currentDoW].getMorningRideOrigLocCountry();
                                currsearchOrigLocState = scheduledRides[currentDoW].getMorningRideOrigLocState();
                                currsearchDestLocCountry = scheduledRides[currentDoW].getMorningRideDestLocCountry();
                                currsearchDestLocState = scheduledRides[currentDoW].getMorningRideDestLocState();
                                alts = scheduledRides[currentDoW].getMorningRideCampus();
                                partOfDay = "morning";
                                indexes = scheduledRides[currentDoW].getMorningRideLocationIndexes();
                            } else if (scheduledRides[currentDoW].getAfternoonRide() != null && scheduledRides[currentDoW].getAfternoonRide().getId().equals(currentIndexingRideId)){
                                sr = scheduledRides[currentDoW].getAfternoonRide();
                                currsearchOrigLocCountry = scheduledRides[currentDoW].getAfternoonRideOrigLocCountry();
                                currsearchOrigLocState = scheduledRides[currentDoW].getAfternoonRideOrigLocState();
                                currsearchDestLocCountry = scheduledRides[currentDoW].getAfternoonRideDestLocCountry();
                                currsearchDestLocState = scheduledRides[currentDoW].getAfternoonRideDestLocState();
                                alts = scheduledRides[currentDoW].getAfternoonRideCampus();
                                partOfDay = "afternoon";
                                indexes = scheduledRides[currentDoW].getAfternoonRideLocationIndexes();
                            }

                        } else if (scheduledRides[currentDoW].getAfternoonRide() != null && scheduledRides[currentDoW].getAfternoonRide().getId().equals(currentIndexingRideId)) {
                            sr = scheduledRides[currentDoW].getAfternoonRide();
                            currsearchOrigLocCountry = scheduledRides[currentDoW].getAfternoonRideOrigLocCountry();
                            currsearchOrigLocState = scheduledRides[currentDoW].getAfternoonRideOrigLocState();
                            currsearchDestLocCountry = scheduledRides[currentDoW].getAfternoonRideDestLocCountry();
                            currsearchDestLocState = scheduledRides[currentDoW].getAfternoonRideDestLocState();
                            alts = scheduledRides[currentDoW].getAfternoonRideCampus();
                            partOfDay = "afternoon";
                            indexes = scheduledRides[currentDoW].getAfternoonRideLocationIndexes();
                        }

                        // Skipped when the schedule lacks the ride or its campus or location index
                        // lists.
                        if (sr != null && alts != null && indexes != null) {
                            currentIndexingElement = new IndexControlComponent(sr, currsearchOrigLocCountry, currsearchOrigLocState, currsearchDestLocCountry, currsearchDestLocState, alts, partOfDay, indexes);

                            currentIndexingComponents = new ArrayList<>();

                            alreadySearchedRides = new HashSet<>();

                            for (int i = 0; i < alts.size(); i++) {
                                int k = currentIndexingElement.getRide().getFromHour();
                                int limit = currentIndexingElement.getRide().getToHour();
                                for (; k < limit; k += 900) {
                                    for (int j = 0; j < indexes.size(); j++) {
                                        currentIndexingComponents.add(new SearchIndexQueueComponent(alts.get(i), k, indexes.get(j)));
                                    }
                                }
                            }

                            if (currentIndexingDayOfWeek >= 0 && currentIndexingElement != null && currentIndexingRideId != null) {
                                new CheckRideIndexTasksAsync().execute();
                            }
                        }
                    }
                } else if(currentIndexingComponents.size()>0) {
                    new CheckRideIndexTasksAsync().execute();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Runs checkRideDeleteTasks inside doInBackground; the returned empty string carries nothing.
     */
    private class CheckRideDeleteTasksAsync extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            checkRideDeleteTasks();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {}
    }

    /**
     * Removes the next key when no deletion is in flight. Once the list is empty, it deletes the
     * pendingToDelete record for the finished ride, clears the task state and fetches again, so
     * records are handled one after another.
     */
    private void checkRideDeleteTasks() {
        if(deletingIndexes.size()>0 && !isDeleting) {
            deleteIndex(deletingIndexes.remove(0));
        } else if(deletingIndexes.size()==0 && currentDeletingRideId != null){
            // The record is removed only after every key has been taken from the queue.
            ref.child("userrides").child(user.getUserID()).child("pendingToDelete").child("_"+currentDeletingDayOfWeek).child(currentDeletingRideId).removeValue();
            currentDeletingRideId = null;
            currentDeletingDayOfWeek = -1;
            currentDeletingElement = null;
            isDeleting = false;
            fetchDeleteAndPublishTasks();
        }
    }

    /**
     * Removes the ride id from the key's node under both the origin and destination regions. Only
     * the destination removal reports completion, and that callback releases the lock and
     * schedules the next key. When both regions are equal, the two removals address the same node.
     */
    private void deleteIndex(SearchIndexQueueComponent element){
        // currentDeletingDayOfWeek is -1 after a drain; in that case nothing is removed and
        // isDeleting stays as it was.
        if(currentDeletingDayOfWeek >= 0) {
            isDeleting = true;
            String origLocCountry = currentDeletingElement.getOrigLocCountry();
            String origLocState = currentDeletingElement.getOrigLocState();
            String destLocCountry = currentDeletingElement.getDestLocCountry();
            String destLocState = currentDeletingElement.getDestLocState();

            DatabaseReference indexGralRef = ref.child("agendados").child(domain).child(origLocCountry).child(origLocState);
            DatabaseReference indexSpecRef = indexGralRef.child(element.getCampusId()).child("" + currentDeletingDayOfWeek).child("" + element.getInterval()).child(element.getGeoIndex());
            indexSpecRef.child(currentDeletingRideId).removeValue();

            DatabaseReference destindexGralRef = ref.child("agendados").child(domain).child(destLocCountry).child(destLocState);
            DatabaseReference destindexSpecRef = destindexGralRef.child(element.getCampusId()).child("" + currentDeletingDayOfWeek).child("" + element.getInterval()).child(element.getGeoIndex());
            destindexSpecRef.child(currentDeletingRideId).removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    isDeleting = false;
                    new CheckRideDeleteTasksAsync().execute();
                }
            });
        }
    }


    /**
     * Deletes every pending ride of the given day straight from the snapshot's stored fields. For
     * each campus, interval and location index it removes the id in the origin region and, if
     * different, in the destination region, then removes the pendingToDelete record. Entries
     * without a "ride" child are left alone, and removals are not awaited.
     */
    private void quickDeletePendingIndex(int weekDayToDelete, DataSnapshot pendingToDeleteArray) {
        for (DataSnapshot pendingToDeleteElem : pendingToDeleteArray.getChildren()) {

            String pendingToDeleteRideID = pendingToDeleteElem.getKey();
            ScheduledRide ridetoDeleteElem = pendingToDeleteElem.child("ride").getValue(ScheduledRide.class);
            String origlocCountryElem = (String) pendingToDeleteElem.child("origLocCountry").getValue();
            String origlocStateElem = (String) pendingToDeleteElem.child("origLocState").getValue();
            String destlocCountryElem = (String) pendingToDeleteElem.child("destLocCountry").getValue();
            String destlocStateElem = (String) pendingToDeleteElem.child("destLocState").getValue();

            // Raw getValue returns the stored list; the cast assumes the campus and
            // locationIndexes children are lists of strings.
            List<String> pendingToDeleteCampus = (List<String>) pendingToDeleteElem.child("campus").getValue();
            String pendingToDeletePartOfDay = (String) pendingToDeleteElem.child("partOfDay").getValue();
            List<String> pendingToDeleteLocationIndexes = (List<String>) pendingToDeleteElem.child("locationIndexes").getValue();

            if (ridetoDeleteElem != null) {
                DatabaseReference indexingRef = ref.child("agendados").child(domain).child(origlocCountryElem).child(origlocStateElem);

                DatabaseReference destindexRef = null;
                if (!destlocCountryElem.equals(origlocCountryElem) || !destlocStateElem.equals(origlocStateElem)) {
                    destindexRef = ref.child("agendados").child(domain).child(destlocCountryElem).child(destlocStateElem);
                }

                for (String campusId: pendingToDeleteCampus) {
                    for (int interval = ridetoDeleteElem.getFromHour(); interval < ridetoDeleteElem.getToHour(); interval+=900) {
                        for (String locationIndex : pendingToDeleteLocationIndexes) {

                            DatabaseReference campusRef = indexingRef.child(campusId).child(""+weekDayToDelete).child(""+interval).child(locationIndex).child(pendingToDeleteRideID);
                            campusRef.removeValue();

                            if (destindexRef != null) {
                                DatabaseReference destcampusRef = destindexRef.child(campusId).child(""+weekDayToDelete).child(""+interval).child(locationIndex).child(pendingToDeleteRideID);
                                destcampusRef.removeValue();
                            }
                        }
                    }
                }
                // Removed after issuing the index removals, not after they are confirmed.
                ref.child("userrides").child(user.getUserID()).child("pendingToDelete").child("_"+weekDayToDelete).child(pendingToDeleteRideID).removeValue();
            }
        }
    }

    /**
     * Writes the current search's ride into the index for searchWeekDay: its id, with the user id
     * as value, under every campus, 15-minute interval and location index. It writes in the origin
     * region and, if different, the destination region. Express rides take their data from
     * myCurrentSingleSchedule and scheduled rides from scheduledRides. Writes are not awaited, so
     * the search may read before they land.
     */
    private void quickPublishPendingIndex() {
        WeekDayScheduleData scheduleDay = scheduledRides[searchWeekDay];

        String currsearchOrigLocCountry;
        String currsearchOrigLocState;
        String currsearchDestLocCountry;
        String currsearchDestLocState;
        List<String> alts;

        List<String> indexes;

        if (myCurrentRideType.equals("express")) {
            currsearchOrigLocCountry = myCurrentSingleSchedule.getOrigLocCountry();
            currsearchOrigLocState = myCurrentSingleSchedule.getOrigLocState();
            currsearchDestLocCountry = myCurrentSingleSchedule.getDestLocCountry();
            currsearchDestLocState = myCurrentSingleSchedule.getDestLocState();
            indexes = myCurrentSingleSchedule.getLocationIndexes();
            alts = myCurrentSingleSchedule.getCampus();

            currentCampusIDs=alts;

        } else {
            if (myCurrentRideTime == null) {
                return;
            }
            if (myCurrentRideTime.equals("morning")) {
                // A missing region means the day's ride has gone, so the choice is recalculated
                // instead of publishing.
                if (scheduleDay.getMorningRideOrigLocCountry() == null) {
                    alreadySearching = false;
                    calculateRides();
                    return;
                }
                currsearchOrigLocCountry = scheduleDay.getMorningRideOrigLocCountry();
                currsearchOrigLocState = scheduleDay.getMorningRideOrigLocState();
                currsearchDestLocCountry = scheduleDay.getMorningRideDestLocCountry();
                currsearchDestLocState = scheduleDay.getMorningRideDestLocState();

                indexes = scheduleDay.getMorningRideLocationIndexes();
                alts = scheduleDay.getMorningRideCampus();
                currentCampusIDs=alts;
            } else { //afternoonRide

                if (scheduleDay.getAfternoonRideOrigLocCountry() == null) {
                    alreadySearching = false;
                    calculateRides();
                    return;
                }
                currsearchOrigLocCountry = scheduleDay.getAfternoonRideOrigLocCountry();
                currsearchOrigLocState = scheduleDay.getAfternoonRideOrigLocState();
                currsearchDestLocCountry = scheduleDay.getAfternoonRideDestLocCountry();
                currsearchDestLocState = scheduleDay.getAfternoonRideDestLocState();

                indexes = scheduleDay.getAfternoonRideLocationIndexes();
                alts = scheduleDay.getAfternoonRideCampus();
                currentCampusIDs=alts;
            }
        }

        DatabaseReference indexRef = ref.child("agendados").child(domain).child(currsearchOrigLocCountry).child(currsearchOrigLocState);

        DatabaseReference destindexRef = null;
        if (!currsearchDestLocCountry.equals(currsearchOrigLocCountry) || !currsearchDestLocState.equals(currsearchOrigLocState)) {
            destindexRef = ref.child("agendados").child(domain).child(currsearchDestLocCountry).child(currsearchDestLocState);
        }

        // myCurrentRide supplies the id and hours, so callers must set it first.
        int toHour = myCurrentRide.getToHour();

        for (int i = 0; i <currentCampusIDs.size() ; i++) {
            for (int interval = myCurrentRide.getFromHour(); interval < toHour; interval+=900) {
                for (int j = 0; j < indexes.size(); j++) {

                    DatabaseReference campusRef = indexRef.child(alts.get(i)).child("" + searchWeekDay).child("" + interval).child(indexes.get(j)).child(myCurrentRide.getId());
                    // The value is the owner's user id, which checkMatches compares to skip the
                    // user's own rides.
                    campusRef.setValue(user.getUserID());

                    if (destindexRef != null) {
                        DatabaseReference destcampusRef = destindexRef.child(alts.get(i)).child("" + searchWeekDay).child("" + interval).child(indexes.get(j)).child(myCurrentRide.getId());
                        destcampusRef.setValue(user.getUserID());
                    }
                }
            }
        }
    }

    /**
     * Runs checkRideIndexTasks inside doInBackground.
     */
    private class CheckRideIndexTasksAsync extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            checkRideIndexTasks();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {}
    }

    /**
     * Mirror of checkRideDeleteTasks for publication: one key at a time while the list has keys.
     * Then the pendingToIndex record is removed, the state cleared and the next record fetched.
     */
    private void checkRideIndexTasks() {
        if(currentIndexingComponents.size()>0 && !isIndexing) {
            addIndex(currentIndexingComponents.remove(0));
        } else if(currentIndexingComponents.size()==0 && currentIndexingRideId != null){
            // As with deletions, the record goes only after the last key has been taken.
            ref.child("userrides").child(user.getUserID()).child("pendingToIndex").child("_"+ currentIndexingDayOfWeek).child(currentIndexingRideId).removeValue();
            currentIndexingRideId = null;
            currentIndexingDayOfWeek = -1;
            currentIndexingElement = null;
            isIndexing = false;
            fetchDeleteAndPublishTasks();
        }
    }

    /**
     * Writes the ride id, with the user id as value, under the key in both regions. Only the
     * destination write carries the completion that releases the lock and schedules the next key.
     * Nothing is written when the day is -1.
     */
    private void addIndex(SearchIndexQueueComponent element){
        if(currentIndexingDayOfWeek != -1) {
            isIndexing = true;

            DatabaseReference indexGralRef = ref.child("agendados").child(domain).child(currentIndexingElement.getOrigLocCountry()).child(currentIndexingElement.getOrigLocState());

            DatabaseReference indexSpecRef = indexGralRef.child(element.getCampusId()).child("" + currentIndexingDayOfWeek).child("" + element.getInterval()).child(element.getGeoIndex());
            indexSpecRef.child(currentIndexingRideId).setValue(user.getUserID());

            DatabaseReference destindexGralRef = ref.child("agendados").child(domain).child(currentIndexingElement.getDestLocCountry()).child(currentIndexingElement.getDestLocState());

            DatabaseReference destindexSpecRef = destindexGralRef.child(element.getCampusId()).child("" + currentIndexingDayOfWeek).child("" + element.getInterval()).child(element.getGeoIndex());
            destindexSpecRef.child(currentIndexingRideId).setValue(user.getUserID(), new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    isIndexing = false;
                    new CheckRideIndexTasksAsync().execute();
                }
            });
        }
    }

    /**
     * Runs checkIndexProcessing inside doInBackground, so processIndex issues its read from that
     * call.
     */
    private class CheckRideIndexProcessingAsync extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            checkIndexProcessing();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {}
    }

    private void clearUnusedIndexes(){
        DatabaseReference rideIndexedRidesRef = ref.child("userrides").child(user.getUserID()).child("activeOnIndex");
        rideIndexedRidesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(!dataSnapshot.exists()){
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Withdraws the morning ride of a day. It removes the ride's pendingToIndex record and its
     * entries in the origin and destination index regions, then clears every morning field of that
     * day's schedule.
     */
    private void deleteMorningIndex(int dayOfWeek){
        ScheduledRide morningRide = scheduledRides[dayOfWeek].getMorningRide();
        DatabaseReference saveindexRef = ref.child("userrides").child(user.getUserID()).child("pendingToIndex").child("_" + dayOfWeek).child(morningRide.getId());
        saveindexRef.removeValue();
        if (currentIndexingRideId.equals(morningRide.getId()) && remainingIndexes.size() > 0 && isIndexing && currentIndexingDayOfWeek == dayOfWeek) {
            remainingIndexes = new ArrayList<>();
            currentIndexingDayOfWeek = -1;
            isIndexing = false;
            fetchDeleteAndPublishTasks();
        }
        DatabaseReference indexRef = ref.child("agendados").child(domain).child(scheduledRides[dayOfWeek].getMorningRideOrigLocCountry()).child(scheduledRides[dayOfWeek].getMorningRideOrigLocState());
        DatabaseReference destindexRef = null;
        if (!scheduledRides[dayOfWeek].getMorningRideDestLocCountry().equals(scheduledRides[dayOfWeek].getMorningRideOrigLocCountry()) || !scheduledRides[dayOfWeek].getMorningRideDestLocState().equals(scheduledRides[dayOfWeek].getMorningRideOrigLocState())) {
            destindexRef = ref.child("agendados").child(domain).child(scheduledRides[dayOfWeek].getMorningRideDestLocCountry()).child(scheduledRides[dayOfWeek].getMorningRideDestLocState());
        }
        List<String> alts = scheduledRides[dayOfWeek].getMorningRideCampus();
        ArrayList<String> indexes = (ArrayList<String>) scheduledRides[dayOfWeek].getMorningRideLocationIndexes();
        int limit = morningRide.getToHour();
        for (int i = 0; i < alts.size(); i++) {
            for (int k = morningRide.getFromHour(); k < limit; k += 900) {
                for (int j = 0; j < indexes.size(); j++) {
                    indexRef.child(alts.get(i)).child("" + dayOfWeek).child("" + k).child(indexes.get(j)).child(morningRide.getId()).setValue(null);
                    if (destindexRef != null) {
                        DatabaseReference destcampusRef = destindexRef.child(alts.get(i)).child("" + dayOfWeek).child("" + k).child(indexes.get(j)).child(morningRide.getId());
                        destcampusRef.removeValue();
                    }
                }
            }
        }
        // The fields are cleared only after the removal loop, which reads the region, campus and
        // location index data.
        scheduledRides[dayOfWeek].setMorningRide(null);
        scheduledRides[dayOfWeek].setMorningRideOrigLocCountry(null);
        scheduledRides[dayOfWeek].setMorningRideOrigLocState(null);
        scheduledRides[dayOfWeek].setMorningRideDestLocCountry(null);
        scheduledRides[dayOfWeek].setMorningRideDestLocState(null);
        scheduledRides[dayOfWeek].setMorningRideCampus(null);
        scheduledRides[dayOfWeek].setMorningRideLocationIndexes(null);
    }

    /**
     * Same withdrawal for the afternoon ride of a day.
     */
    private void deleteAfternoonIndex(int dayOfWeek){
        ScheduledRide afternoonRide = scheduledRides[dayOfWeek].getAfternoonRide();
        DatabaseReference saveindexRef = ref.child("userrides").child(user.getUserID()).child("pendingToIndex").child("_" + dayOfWeek).child(afternoonRide.getId());
        saveindexRef.removeValue();
        if (currentIndexingRideId == afternoonRide.getId() && remainingIndexes.size() > 0 && isIndexing && currentIndexingDayOfWeek == dayOfWeek) {
            remainingIndexes = new ArrayList<>();
            currentIndexingDayOfWeek = -1;
            isIndexing = false;
            fetchDeleteAndPublishTasks();
        }
        DatabaseReference indexRef = ref.child("agendados").child(domain).child(scheduledRides[dayOfWeek].getAfternoonRideOrigLocCountry()).child(scheduledRides[dayOfWeek].getAfternoonRideOrigLocState());
        DatabaseReference destindexRef = null;
        if (!scheduledRides[dayOfWeek].getAfternoonRideDestLocCountry().equals(scheduledRides[dayOfWeek].getAfternoonRideOrigLocCountry()) || !scheduledRides[dayOfWeek].getAfternoonRideDestLocState().equals(scheduledRides[dayOfWeek].getAfternoonRideOrigLocState())) {
            destindexRef = ref.child("agendados").child(domain).child(scheduledRides[dayOfWeek].getAfternoonRideDestLocCountry()).child(scheduledRides[dayOfWeek].getAfternoonRideDestLocState());
        }
        List<String> alts = scheduledRides[dayOfWeek].getAfternoonRideCampus();
        ArrayList<String> indexes = (ArrayList<String>) scheduledRides[dayOfWeek].getAfternoonRideLocationIndexes();
        int limit = afternoonRide.getToHour();
        for (int i = 0; i < alts.size(); i++) {
            for (int k = afternoonRide.getFromHour(); k < limit; k += 900) {
                for (int j = 0; j < indexes.size(); j++) {
                    indexRef.child(alts.get(i)).child("" + dayOfWeek).child("" + k).child(indexes.get(j)).child(afternoonRide.getId()).setValue(null);
                    if (destindexRef != null) {
                        destindexRef.child(alts.get(i)).child("" + dayOfWeek).child("" + k).child(indexes.get(j)).child(afternoonRide.getId()).setValue(null);
                    }
                }
            }
        }
        scheduledRides[dayOfWeek].setAfternoonRide(null);
        scheduledRides[dayOfWeek].setAfternoonRideOrigLocCountry(null);
        scheduledRides[dayOfWeek].setAfternoonRideOrigLocState(null);
        scheduledRides[dayOfWeek].setAfternoonRideDestLocCountry(null);
        scheduledRides[dayOfWeek].setAfternoonRideDestLocState(null);
        scheduledRides[dayOfWeek].setAfternoonRideCampus(null);
        scheduledRides[dayOfWeek].setAfternoonRideLocationIndexes(null);
    }

    //Notifica al usuario del ride encontrado como maximo una vez al dia (fecha UTC)
    private void notifyFound(String userId){
        // The date is formatted in UTC, so the once-a-day boundary follows UTC rather than the
        // device's time zone.
        SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US"));
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        ref.child("notifiedOthersFound").child(userId).child(dateformatter.format(date.getTime())).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The id is read back from the snapshot's path: the parent of the date node is the
                // user requested.
                String userId = dataSnapshot.getRef().getParent().getKey();
                if (!dataSnapshot.exists()) {
                    // Removes older dates before writing today's marker, so the node keeps only
                    // the latest notified date.
                    ref.child("notifiedOthersFound").child(userId).removeValue();
                    SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US"));
                    Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    ref.child("notifiedOthersFound").child(userId).child(dateformatter.format(date.getTime())).setValue("notified");
                    // The token stored under notifIds/<user> is passed with the id to
                    // SendNotification.
                    ref.child("notifIds").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // The key of notifIds/<user> is the user id itself.
                            String userId = dataSnapshot.getKey();
                            String token = (String) dataSnapshot.getValue();
                            new SendNotification().execute(userId, "yourridefound", token);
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

    public String getMyCurrentRideType() {
        return myCurrentRideType;
    }

    public void setMyCurrentRideType(String myCurrentRideType) {
        this.myCurrentRideType = myCurrentRideType;
    }

    public int getRemainingIndexSize() {
        return remainingIndexes.size();
    }

    public int getCurrentWeekDay() {
        return currentWeekDay;
    }

    public String getMyCurrentLocCountry() {
        return myCurrentLocCountry;
    }

    public String getMyCurrentLocState() {
        return myCurrentLocState;
    }

    public int getSearchWeekDay() {
        return searchWeekDay;
    }

    public ScheduledRide getMyCurrentRide() {
        return myCurrentRide;
    }

    public String getMyCurrentRideTime() {
        return myCurrentRideTime;
    }

    public SingleScheduleData getMyCurrentSingleSchedule() {
        return myCurrentSingleSchedule;
    }

    /**
     * Counts foundRideSuggestions only; drive-versus-drive matches are not included.
     */
    public int suggestionsCount() {
        return foundRideSuggestions.size();
    }

    /**
     * position is 0..6 with Sunday = 0; outside this range the array index fails.
     */
    public WeekDayScheduleData getDayScheduleAt(int position) {
        return scheduledRides[position];
    }

    /**
     * Sends one push message through an HTTP service. params are the recipient id, message type
     * and device token, in that order.
     */
    private class SendNotification extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String notificationUrl = "https://rides.example/api/notifs/send";
            String recipientID = params[0];
            String messageType = params[1];
            String token = params[2];
            NetworkHandler networkHandler = new NetworkHandler();
            String result;
            try {
                // The default text is the sender's nickname and the type; the "yourridefound" type
                // is replaced by a localized string.
                String message = user.getNickname() + ": " + messageType;
                switch (messageType) {
                    case "yourridefound":
                        message = feedFragment.getString(R.string.someone_foundyourride_in_syledor_exclamation);
                        break;
                    default:
                        break;
                }
                // The JSON body carries the message, the sender's id and nickname, the recipient's
                // token and id, and a fixed mode. Its text is passed to
                // NetworkHandler.downloadUrl.
                JSONObject messageInfo = new JSONObject();
                messageInfo.put("message", message);
                messageInfo.put("from_user", user.getUserID());
                messageInfo.put("from_usernickname", user.getNickname());
                messageInfo.put("to_user_token", token);
                messageInfo.put("to_user", recipientID);
                messageInfo.put("mode", "production");
                result = networkHandler.downloadUrl(notificationUrl, true, messageInfo.toString(), true);
            } catch (IOException e) {
                e.printStackTrace();
                // Errors become a fixed text, so onPostExecute always has a string to log.
                result = "Unable to retrieve web page. URL may be invalid.";
            } catch (JSONException e) {
                e.printStackTrace();
                result = "Bad formed JSON";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs after the request finishes and only logs the outcome.
            Log.e("Notif send result", result);
        }
    }

}
