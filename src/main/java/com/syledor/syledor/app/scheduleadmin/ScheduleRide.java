/*
 * Builds a ride from a form. The origin and destination are picked from a places autocomplete
 * list, and each chosen place is reverse-geocoded to a country and state. Once both ends are
 * known, a driving route is fetched and drawn on the map. onCreateView reads the arguments and
 * fills the form from an edited ride or from default hours; it also starts reading the member's
 * week, the member's campuses and the organisation's campuses from the Firebase database. save()
 * builds a ScheduledRide and hands it, with the week, to ScheduleRideFragmentManager. The two
 * background tasks check that their place is still the chosen one before they write, so answers
 * for replaced places are dropped.
 */
package com.syledor.syledor.app.scheduleadmin;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.syledor.syledor.adapters.CarSpinnerAdapter;
import com.syledor.syledor.app.R;
import com.syledor.syledor.app.rideprocessing.ScheduleRideFragmentManager;
import com.syledor.syledor.app.scheduleadmin.AutoComplete.PlacesAutoCompleteAdapter;
import com.syledor.syledor.data.Car;
import com.syledor.syledor.data.CompanyCampus;
import com.syledor.syledor.data.NetworkHandler;
import com.syledor.syledor.data.GetDirectionsAsyncTask;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.syledor.syledor.data.WeekDayScheduleData;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Creates or edits a weekly ("scheduled") ride, or, on the Express tab, a one-off ("express") ride
 * for today or tomorrow. The member searches the origin and the destination, the route comes from
 * the directions service and is drawn on the map, and the hours, days, role and seats are chosen
 * here. Saving hands the ride to ScheduleRideFragmentManager, which reads the rest through the
 * public members below and calls back updateProgress, closeProgressCauseError and end.
 */
public class ScheduleRide extends Fragment implements OnMapReadyCallback {

    /**
     * Role values as the feed and the chat compare them, in the order of R.array.schedule_roles.
     */
    static final String[] ROLES = {"drive", "passenger", "driverorpassenger"};
    /**
     * Meters around a route within which another member's start and end count as on the way.
     */
    static final int RIDE_RADIUS = 1000;
    /**
     * Passed to each new PlacesAutoCompleteAdapter together with the point from searchCenter().
     */
    static final int PLACES_RADIUS = 50000;
    /**
     * Sent as the key parameter of the autocomplete, geocoding and directions requests.
     */
    String googlePlacesApiKey = "YOUR_GOOGLE_PLACES_API_KEY";

    /**
     * One per week day, index 0 is Sunday, as in the week list and mySchedule.
     */
    public CompoundButton[] weekSwitches = new CompoundButton[7];

    /**
     * Set only when a wrapper activity hosts this fragment. With it set, end() finishes the
     * wrapper; without it, end() empties the form.
     */
    ScheduleRideWrapperActivity scheduleRideWrapperActivity;
    DatabaseReference ref;
    User user;
    String domain;
    /**
     * Compared only with "express" in isExpress(); any other value means a weekly ride.
     */
    String currType;
    /**
     * The day index, 0 to 6, whose box starts checked, or -1 for none. A weekly ride is saved with
     * this day.
     */
    int initialDayOfWeek;
    String partOfDay;
    String editPartOfDay;
    String chosenRole;
    /**
     * Each of these stays null until GetCountryAndState answers for the current place, and save()
     * refuses while any of them is null. Choosing a new place clears the pair for that end.
     */
    String origLocCountry, origLocState, destLocCountry, destLocState;
    /**
     * Filled from the arguments when they carry the list, and otherwise appended to by
     * loadCurrentCampus() when its read returns.
     */
    ArrayList<String> currentCampusIDs = new ArrayList<>();
    List<CompanyCampus> foundCampus = new ArrayList<>();
    /**
     * Seven slots with index 0 as Sunday. They are filled from the arguments or the database, and
     * left empty for an express ride.
     */
    WeekDayScheduleData[] mySchedule;
    /**
     * save() refuses until this is true. It is set at once when the week is passed in or the ride
     * is express, and otherwise after loadSchedule's read returns.
     */
    boolean scheduleLoaded = false;

    Location sourceLocation;
    Location destinationLocation;
    String direccionOrigen;
    String direccionDestino;
    /**
     * Becomes null whenever either end changes and stays null until GetRoute answers. Its first
     * point is the origin and its last is the destination.
     */
    ArrayList<Point> route;
    /**
     * fromHour and toHour are seconds after midnight, so 7:00 AM is 25200.
     */
    int fromHour;
    int toHour;

    GoogleMap map;
    ProgressDialog progressDialog;
    EditText originEdit;
    EditText destinationEdit;
    EditText seatsEdit;
    RecyclerView placesList;
    PlacesAutoCompleteAdapter placesAdapter;
    /**
     * Tells choosePlace which field the open suggestion list belongs to; the last PlaceWatcher
     * that started a search sets it.
     */
    boolean searchingOrigin = true;
    /**
     * True while code, not the member, sets a field's text, so that PlaceWatcher starts no search
     * for it.
     */
    boolean settingPlaceText = false;
    /**
     * While editing, the spinner's first selection keeps the ride's stored seats.
     */
    boolean keepSeats = false;
    Button fromButton;
    Button toButton;
    RadioButton tomorrowRadio;
    Spinner roleSpinner;
    Spinner carSpinner;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * everything else comes from getArguments().
     */
    public ScheduleRide() {
    }

    public void setScheduleRideWrapperActivity(ScheduleRideWrapperActivity scheduleRideWrapperActivity) {
        this.scheduleRideWrapperActivity = scheduleRideWrapperActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        user = (User) args.getSerializable("user");
        domain = args.getString("domain");
        // The Express tab passes no type.
        currType = args.getString("currType", "express");
        initialDayOfWeek = args.getInt("initialDayOfWeek", -1);
        partOfDay = args.getString("partOfDay", "");
        // Null for a new ride.
        editPartOfDay = args.getString("editPartOfDay");
        chosenRole = args.getString("chosenRole", "");
        origLocCountry = args.getString("origLocCountry");
        origLocState = args.getString("origLocState");
        destLocCountry = args.getString("destLocCountry");
        destLocState = args.getString("destLocState");
        // Null for a new ride. When present, its route, addresses, hours, seats and car fill the
        // form below.
        ScheduledRide editedRide = args.getParcelable("scheduledRide");
        ref = FirebaseDatabase.getInstance().getReference();

        View view = inflater.inflate(R.layout.fragment_schedule_ride, container, false);
        originEdit = (EditText) view.findViewById(R.id.schedule_origin_edit);
        destinationEdit = (EditText) view.findViewById(R.id.schedule_destination_edit);
        placesList = (RecyclerView) view.findViewById(R.id.schedule_places_list);
        fromButton = (Button) view.findViewById(R.id.schedule_from_button);
        toButton = (Button) view.findViewById(R.id.schedule_to_button);
        tomorrowRadio = (RadioButton) view.findViewById(R.id.schedule_tomorrow);
        roleSpinner = (Spinner) view.findViewById(R.id.schedule_role_spinner);
        carSpinner = (Spinner) view.findViewById(R.id.schedule_car_spinner);
        seatsEdit = (EditText) view.findViewById(R.id.schedule_seats_edit);

        SupportMapFragment mapFragment = new SupportMapFragment();
        // The map arrives later through onMapReady. drawRoute needs both the map and the route,
        // and it runs from both places, so whichever of the two comes last draws the route.
        getChildFragmentManager().beginTransaction().replace(R.id.schedule_map, mapFragment).commit();
        mapFragment.getMapAsync(this);

        placesList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Row click listeners are attached as rows appear, because the adapter is replaced on
        // every search. The position is read at click time, and NO_POSITION, which a row that is
        // being removed reports, is ignored.
        placesList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View row) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = placesList.getChildAdapterPosition(row);
                        if (position != RecyclerView.NO_POSITION)
                            choosePlace(placesAdapter.getItem(position));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View row) {
            }
        });
        originEdit.addTextChangedListener(new PlaceWatcher(true));
        destinationEdit.addTextChangedListener(new PlaceWatcher(false));

        // Days for a weekly ride, today or tomorrow for an express one.
        LinearLayout days = (LinearLayout) view.findViewById(R.id.schedule_days);
        String[] initials = getResources().getStringArray(R.array.schedule_day_initials);
        // Builds seven checkboxes with equal widths. Only initialDayOfWeek starts checked, so none
        // is checked when it is -1.
        for (int i = 0; i < weekSwitches.length; i++) {
            CheckBox day = new CheckBox(getContext());
            day.setText(initials[i]);
            day.setChecked(i == initialDayOfWeek);
            days.addView(day, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            weekSwitches[i] = day;
        }
        days.setVisibility(isExpress() ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.schedule_express_days).setVisibility(isExpress() ? View.VISIBLE : View.GONE);

        ArrayAdapter<CharSequence> roles = ArrayAdapter.createFromResource(getContext(), R.array.schedule_roles, android.R.layout.simple_spinner_item);
        roles.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        roleSpinner.setAdapter(roles);
        // Selects the entry whose role matches chosenRole; if none matches, the spinner stays on
        // its first entry.
        for (int i = 0; i < ROLES.length; i++) {
            if (ROLES[i].equals(chosenRole))
                roleSpinner.setSelection(i);
        }

        carSpinner.setAdapter(new CarSpinnerAdapter(getContext(), user.getCars()));
        carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The first selection after filling from an edited ride is skipped so that the
                // stored seats stay. Every later selection copies the chosen car's room into the
                // seats field.
                if (keepSeats) {
                    keepSeats = false;
                    return;
                }
                seatsEdit.setText(String.format(Locale.getDefault(), "%d", user.getCars().get(position).getRoom()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (editedRide != null) {
            // Editing: the stored ride fills the form.
            route = new ArrayList<>(editedRide.getRoute());
            // Both ends are rebuilt from the first and last points of the stored route.
            // setPlaceText keeps the watchers from starting a search for the stored addresses.
            sourceLocation = toLocation(route.get(0).getLat(), route.get(0).getLon());
            destinationLocation = toLocation(route.get(route.size() - 1).getLat(), route.get(route.size() - 1).getLon());
            direccionOrigen = editedRide.getDireccionOrigen();
            direccionDestino = editedRide.getDireccionDestino();
            setPlaceText(originEdit, direccionOrigen);
            setPlaceText(destinationEdit, direccionDestino);
            fromHour = editedRide.getFromHour();
            toHour = editedRide.getToHour();
            seatsEdit.setText(String.format(Locale.getDefault(), "%d", editedRide.getAvailableSpaces()));
            keepSeats = true;
            // The spinner starts at the ride's car, so saving keeps it.
            Car car = editedRide.getCar();
            // A car counts as the same when its make, model and color are equal; if several of the
            // member's cars match, the last one is selected.
            for (int i = 0; car != null && user.getCars() != null && i < user.getCars().size(); i++) {
                Car own = user.getCars().get(i);
                if (car.getMake().equals(own.getMake()) && car.getModel().equals(own.getModel()) && car.getColor().equals(own.getColor()))
                    carSpinner.setSelection(i);
            }
        } else if (isExpress()) {
            // The next quarter hour, for one hour.
            Calendar now = Calendar.getInstance();
            int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60;
            // Rounds up to the next quarter hour. At 14:07 the count is 50820 seconds; 50820 / 900
            // is 56, and (56 + 1) * 900 is 51300, which is 2:15 PM. Exactly 14:00 also gives 2:15
            // PM. The cap of 82800 keeps toHour at or below 86400.
            fromHour = Math.min((seconds / 900 + 1) * 900, 82800);
            toHour = fromHour + 3600;
        } else if (partOfDay.equals("afternoon")) {
            // An afternoon ride defaults to 5:00 PM until 6:00 PM.
            fromHour = 61200;
            toHour = 64800;
        } else {
            // Any other part of day defaults to 7:00 AM until 8:00 AM.
            fromHour = 25200;
            toHour = 28800;
        }
        showHours();
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickHour(true);
            }
        });
        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickHour(false);
            }
        });
        view.findViewById(R.id.schedule_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Each day starts with an empty WeekDayScheduleData, so days absent from the passed or
        // stored week are never null.
        mySchedule = new WeekDayScheduleData[]{new WeekDayScheduleData(), new WeekDayScheduleData(),
                new WeekDayScheduleData(), new WeekDayScheduleData(), new WeekDayScheduleData(),
                new WeekDayScheduleData(), new WeekDayScheduleData()};
        // The passed list is copied in order: entry i fills slot i.
        ArrayList<WeekDayScheduleData> week = args.getParcelableArrayList("scheduledRides");
        if (week != null) {
            for (int i = 0; i < week.size(); i++)
                mySchedule[i] = week.get(i);
            scheduleLoaded = true;
        } else if (isExpress()) {
            scheduleLoaded = true;
        } else {
            loadSchedule();
        }
        // A list passed in the arguments saves a database read; without one, the IDs are loaded
        // asynchronously.
        if (args.getStringArrayList("currentCampusIDs") != null)
            currentCampusIDs = new ArrayList<>(args.getStringArrayList("currentCampusIDs"));
        else
            loadCurrentCampus();
        loadCampus();

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        drawRoute();
    }

    /**
     * The week as stored, so conflicts are checked against every slot.
     */
    private void loadSchedule() {
        // Each key has its underscores removed and is parsed as the day index, so a key such as
        // "_3" fills slot 3. If the read is cancelled, scheduleLoaded stays false and save() keeps
        // showing the connection error.
        ref.child("userrides").child(user.getUserID()).child("scheduledrides").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot day : dataSnapshot.getChildren()) {
                    mySchedule[Integer.parseInt(day.getKey().replace("_", ""))] = day.getValue(WeekDayScheduleData.class);
                }
                scheduleLoaded = true;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The member's campuses, as ScheduleRideFragmentManager keeps them.
     */
    private void loadCurrentCampus() {
        ref.child("userscampus").child(domain).child(user.getUserID()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot campus : dataSnapshot.getChildren()) {
                    // Each stored value is appended to the list that setCurrentCampusIDs or the
                    // arguments may already have set.
                    currentCampusIDs.add((String) campus.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * The organisation's campuses, kept at companycampus/<domain>/<campusId>.
     */
    private void loadCampus() {
        ref.child("companycampus").child(domain).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot campus : dataSnapshot.getChildren()) {
                    // Appended as read; once this list is not empty, searchCenter() uses the first
                    // campus as its center.
                    foundCampus.add(campus.getValue(CompanyCampus.class));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private class PlaceWatcher implements TextWatcher {
        boolean origin;

        PlaceWatcher(boolean origin) {
            this.origin = origin;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A search needs at least three typed characters, and text set through setPlaceText
            // starts none.
            if (settingPlaceText || s.length() < 3)
                return;
            searchingOrigin = origin;
            // A new adapter per search, so late answers of an earlier search stay out of the list.
            placesAdapter = new PlacesAutoCompleteAdapter(getContext(), R.layout.schedule_place_row, searchCenter(), PLACES_RADIUS, googlePlacesApiKey);
            placesList.setAdapter(placesAdapter);
            placesList.setVisibility(View.VISIBLE);
            placesAdapter.getAutocomplete(s.toString());
        }
    }

    /**
     * Searches around the chosen origin first, then around the first loaded campus, and otherwise
     * around latitude 0, longitude 0.
     */
    private LatLng searchCenter() {
        if (sourceLocation != null)
            return new LatLng(sourceLocation.getLatitude(), sourceLocation.getLongitude());
        if (!foundCampus.isEmpty())
            return new LatLng(foundCampus.get(0).getCenterLat(), foundCampus.get(0).getCenterLon());
        return new LatLng(0, 0);
    }

    /**
     * Clearing this end's country and state makes save() wait for the new geocoding answer.
     * Setting route to null makes it wait for the new route as well.
     */
    void choosePlace(PlacesAutoCompleteAdapter.PlaceResult place) {
        placesList.setVisibility(View.GONE);
        Location location = toLocation(place.getLat(), place.getLon());
        if (searchingOrigin) {
            sourceLocation = location;
            direccionOrigen = place.getPlaceTitle();
            origLocCountry = null;
            origLocState = null;
            setPlaceText(originEdit, direccionOrigen);
        } else {
            destinationLocation = location;
            direccionDestino = place.getPlaceTitle();
            destLocCountry = null;
            destLocState = null;
            setPlaceText(destinationEdit, direccionDestino);
        }
        // Every chosen place is geocoded, but a route is requested only once both ends are known.
        new GetCountryAndState(searchingOrigin, location).execute();
        route = null;
        if (sourceLocation != null && destinationLocation != null)
            new GetRoute().execute();
    }

    private void setPlaceText(EditText edit, String text) {
        // The flag is set around setText because the TextWatcher runs synchronously inside
        // setText.
        settingPlaceText = true;
        edit.setText(text);
        settingPlaceText = false;
    }

    private static Location toLocation(double lat, double lon) {
        // The provider name is empty; only the latitude and longitude are used.
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private void drawRoute() {
        // Runs from both onMapReady and GetRoute and does nothing until both the map and the route
        // exist.
        if (map == null || route == null)
            return;
        // Clearing removes the previous route and markers before the new ones are drawn. The
        // camera then fits every route point inside a padding of 50 pixels.
        map.clear();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        PolylineOptions line = new PolylineOptions().width(6).color(Color.parseColor("#2B84B3"));
        for (Point point : route) {
            LatLng latLng = new LatLng(point.getLat(), point.getLon());
            line.add(latLng);
            bounds.include(latLng);
        }
        map.addPolyline(line);
        map.addMarker(new MarkerOptions()
                .position(new LatLng(route.get(0).getLat(), route.get(0).getLon()))
                .title(getString(R.string.orig_position)));
        map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                .position(new LatLng(route.get(route.size() - 1).getLat(), route.get(route.size() - 1).getLon()))
                .title(getString(R.string.dest_position)));
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
    }

    private void pickHour(final boolean from) {
        // The dialog opens at the current value, so 61200 shows as hour 17, minute 0; the last
        // argument false selects a 12-hour picker.
        int seconds = from ? fromHour : toHour;
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The picked time is stored as seconds after midnight, so 5:30 PM becomes 63000.
                if (from)
                    fromHour = hourOfDay * 3600 + minute * 60;
                else
                    toHour = hourOfDay * 3600 + minute * 60;
                showHours();
            }
        }, seconds / 3600, (seconds % 3600) / 60, false).show();
    }

    private void showHours() {
        fromButton.setText(formatHour(fromHour));
        toButton.setText(formatHour(toHour));
    }

    /**
     * Seconds after midnight as "h:mm a", like the week list.
     */
    private static String formatHour(int seconds) {
        // Adds the seconds to today's midnight and formats the result, so 61200 gives "5:00 PM".
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.add(Calendar.SECOND, seconds);
        return new SimpleDateFormat("h:mm a", new Locale("en", "US")).format(time.getTime());
    }

    private boolean isExpress() {
        return currType.equals("express");
    }

    void save() {
        // The checks run in order, and the first one that fails shows its message and stops the
        // save.
        if (!scheduleLoaded) {
            Toast.makeText(getContext(), getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The country and state also stay null when the geocoding answer cannot be parsed, so such
        // a place cannot be saved.
        if (route == null || origLocCountry == null || origLocState == null || destLocCountry == null || destLocState == null) {
            Toast.makeText(getContext(), getString(R.string.choose_start_point_and_destination), Toast.LENGTH_SHORT).show();
            return;
        }
        // The end must come strictly after the start, so a range that crosses midnight or has zero
        // length is refused.
        if (toHour <= fromHour) {
            Toast.makeText(getContext(), getString(R.string.schedule_hours_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean anyDay = false;
        // The boxes are read even for an express ride, but only a weekly ride needs at least one
        // to be checked.
        for (CompoundButton day : weekSwitches)
            anyDay |= day.isChecked();
        if (!isExpress() && !anyDay) {
            Toast.makeText(getContext(), getString(R.string.schedule_choose_days), Toast.LENGTH_SHORT).show();
            return;
        }
        Car car = null;
        // There is no car when the member has no cars or when the spinner has no selection (a
        // position of -1).
        if (user.getCars() != null && carSpinner.getSelectedItemPosition() >= 0)
            car = user.getCars().get(carSpinner.getSelectedItemPosition());
        // An empty seats field counts as 0 seats.
        int spaces = seatsEdit.getText().length() > 0 ? Integer.parseInt(seatsEdit.getText().toString()) : 0;
        // An express ride gets its date; a weekly ride gets null. The same value is passed for
        // both date arguments.
        String rideDate = isExpress() ? getExpressRideDate() : null;
        // Every save is a new ride; ScheduleRideFragmentManager removes the replaced one.
        ScheduledRide ride = new ScheduledRide(ref.child("routes").child("ridesstorage").push().getKey(),
                user.getUserID(), route, car, spaces, rideDate, rideDate, user.getNickname(), user.getOrg(),
                user.getEdad(), user.getGenero(), isExpress() ? getSingleActiveWeekday() : initialDayOfWeek,
                direccionOrigen, direccionDestino, fromHour, toHour, RIDE_RADIUS,
                ROLES[roleSpinner.getSelectedItemPosition()]);
        // The ride's ID came from push() on routes/ridesstorage, which creates a unique key on the
        // device without writing anything.
        ride.setDriverRating(user.getRating());
        // Nothing here waits for the manager; its progress and outcome come back through
        // updateProgress, closeProgressCauseError and end.
        new ScheduleRideFragmentManager(ride, mySchedule, this);
    }

    public String getCurrType() {
        return currType;
    }

    public User getUser() {
        return user;
    }

    public String getDomain() {
        return domain;
    }

    public String getEditPartOfDay() {
        return editPartOfDay;
    }

    public int getInitialDayOfWeek() {
        return initialDayOfWeek;
    }

    public String getPartOfDay() {
        return partOfDay;
    }

    public void setPartOfDay(String partOfDay) {
        this.partOfDay = partOfDay;
    }

    public ArrayList<String> getCurrentCampusIDs() {
        return currentCampusIDs;
    }

    public void setCurrentCampusIDs(ArrayList<String> currentCampusIDs) {
        this.currentCampusIDs = currentCampusIDs;
    }

    public List<CompanyCampus> getFoundCampus() {
        return foundCampus;
    }

    public Location getSourceLocation() {
        return sourceLocation;
    }

    public Location getDestinationLocation() {
        return destinationLocation;
    }

    public String getOrigLocCountry() {
        return origLocCountry;
    }

    public String getOrigLocState() {
        return origLocState;
    }

    public String getDestLocCountry() {
        return destLocCountry;
    }

    public String getDestLocState() {
        return destLocState;
    }

    /**
     * Replaces the week that the manager checks for conflicts.
     */
    public void setScheduleRides(WeekDayScheduleData[] mySchedule) {
        this.mySchedule = mySchedule;
    }

    /**
     * Reads the radio button at the moment of the call. The weekday and the date getters each call
     * this method separately.
     */
    private Calendar expressDay() {
        Calendar day = Calendar.getInstance();
        if (tomorrowRadio.isChecked())
            day.add(Calendar.DAY_OF_MONTH, 1);
        return day;
    }

    /**
     * The express ride's day, 0 to 6 with Sunday as 0, like the week.
     */
    public int getSingleActiveWeekday() {
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the
        // range 0 to 6.
        return expressDay().get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * The express ride's date, "yyyy-MM-dd", as the feed reads it.
     */
    public String getExpressRideDate() {
        // The fixed US locale keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US")).format(expressDay().getTime());
    }

    public int getFromHour() {
        return fromHour;
    }

    public int getToHour() {
        return toHour;
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Shown from the first upload progress on, so the conflict dialogs come first.
     */
    public void updateProgress(int percent) {
        // The dialog is created on the first call and reused after that; percent is expected to be
        // between 0 and 100.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.schedule_saving));
            progressDialog.setMax(100);
            progressDialog.show();
        }
        progressDialog.setProgress(percent);
    }

    public void closeProgressCauseError() {
        // Resetting the field to null lets a later save create a new dialog through
        // updateProgress.
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * The ride is saved: the wrapper closes; the Express tab empties its form.
     */
    public void end() {
        closeProgressCauseError();
        if (scheduleRideWrapperActivity != null) {
            scheduleRideWrapperActivity.finish();
            return;
        }
        // On the Express tab the form stays open, so the route, both ends and both fields are
        // emptied for the next ride. setPlaceText keeps this from starting searches.
        route = null;
        sourceLocation = null;
        destinationLocation = null;
        direccionOrigen = null;
        direccionDestino = null;
        setPlaceText(originEdit, "");
        setPlaceText(destinationEdit, "");
        if (map != null)
            map.clear();
    }

    /**
     * Country (short name) and state (long name without accents, spaces as "_") of a place, by
     * reverse geocoding, as ScheduledRideEditActivity reads them.
     */
    private class GetCountryAndState extends AsyncTask<Void, Void, String> {
        boolean origin;
        Location location;

        GetCountryAndState(boolean origin, Location location) {
            this.origin = origin;
            this.location = location;
        }

        @Override
        protected String doInBackground(Void... params) {
            // result_type asks only for first-level administrative areas, and language=en fixes
            // the language of the names.
            String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() +
                    "&key=" + googlePlacesApiKey + "&language=en&result_type=administrative_area_level_1";
            try {
                // A network error returns "", which fails to parse below, so both values stay
                // null.
                return new NetworkHandler().downloadUrl(url, false, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            String country = null;
            String state = null;
            try {
                // Only the first result is read, and for each component only its first type is
                // compared. The state is the long name with the listed accented vowels replaced
                // and spaces turned into "_", so "San José" becomes "San_Jose".
                JSONArray components = new JSONObject(result).getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                for (int i = 0; i < components.length(); i++) {
                    switch (components.getJSONObject(i).getJSONArray("types").getString(0)) {
                        case "administrative_area_level_1":
                            state = components.getJSONObject(i).getString("long_name")
                                    .replace("é", "e").replace("í", "i").replace("ó", "o").replace("ú", "u").replace(" ", "_");
                            break;
                        case "country":
                            country = components.getJSONObject(i).getString("short_name");
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only if this place is still the chosen one.
            if (origin && location == sourceLocation) {
                origLocCountry = country;
                origLocState = state;
            } else if (!origin && location == destinationLocation) {
                destLocCountry = country;
                destLocState = state;
            }
        }
    }

    /**
     * The driving route from origin to destination, from the directions service's overview
     * polyline.
     */
    private class GetRoute extends AsyncTask<Void, Void, String> {
        /**
         * Both ends are captured when the task is created, so the request and the staleness check
         * below use the ends as they were when the task started.
         */
        Location source = sourceLocation;
        Location destination = destinationLocation;

        @Override
        protected String doInBackground(Void... params) {
            String url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + source.getLatitude() + "," + source.getLongitude() +
                    "&destination=" + destination.getLatitude() + "," + destination.getLongitude() + "&mode=driving&key=" + googlePlacesApiKey;
            try {
                return new NetworkHandler().downloadUrl(url, false, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The answer is dropped if either end has changed since the start, or if the fragment
            // is no longer attached and has no context for drawing or messages.
            if (source != sourceLocation || destination != destinationLocation || !isAdded())
                return;
            try {
                String encoded = new JSONObject(result).getJSONArray("routes").getJSONObject(0)
                        .getJSONObject("overview_polyline").getString("points");
                route = new ArrayList<>();
                // The decoded points of the overview polyline become the route; drawRoute uses its
                // first and last points as the markers.
                for (LatLng point : GetDirectionsAsyncTask.decodePolyline(encoded))
                    route.add(new Point(point.latitude, point.longitude));
                drawRoute();
            } catch (JSONException e) {
                e.printStackTrace();
                // On a parse failure the route stays null, so save() keeps asking for a start
                // point and a destination.
                Toast.makeText(getContext(), getString(R.string.schedule_route_not_found), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
