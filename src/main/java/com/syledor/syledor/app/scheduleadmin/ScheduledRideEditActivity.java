/*
 * Lets the signed-in member lay out a scheduled ride on a map. The first network location fix
 * becomes the origin, and a place picked from the autocomplete field and geocoded becomes the
 * destination. A weekday, a departure time and one of the member's cars, read once from the
 * database, complete the ride. onCreate wires the views, starts location updates and asks for the
 * map; onMapReady stores the map, and onLocationChanged, which relies on it, sets origin and
 * destination once, stops updates and starts a country and state lookup. sendRide waits for that
 * lookup, then getRoute asks GetDirectionsAsyncTask for a driving route, and cancelRide rewinds
 * the step counter and the map.
 */
package com.syledor.syledor.app.scheduleadmin;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.lanrinia.googleplaceautocomplete.lib.CustomAutoCompleteTextView;

import com.syledor.syledor.adapters.CarSpinnerAdapter;
import com.syledor.syledor.adapters.TextSpinnerAdapter;
import com.syledor.syledor.app.R;
import com.syledor.syledor.data.Car;
import com.syledor.syledor.data.GetDirectionsAsyncTask;
import com.syledor.syledor.data.NetworkHandler;
import com.syledor.syledor.data.Point;
import com.syledor.syledor.data.ScheduledRide;
import com.syledor.syledor.data.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives network location fixes as the LocationListener and the map as the OnMapReadyCallback;
 * both callbacks write the location and map fields that the route methods later read.
 */
public class ScheduledRideEditActivity extends AppCompatActivity implements LocationListener, OnMapReadyCallback {

    /**
     * True until onLocationChanged has handled one fix; that first fix alone sets the origin,
     * seeds the destination, moves the camera and removes the updates.
     */
    private boolean firstLocation = true;
    CustomAutoCompleteTextView customAutoCompleteTextView;

    TextView dateTextView;
    TextView detailTextView;
    MenuItem eraseItem;

    Button ridesLeavesButton;
    /**
     * Set by getRoute and cleared by cancelRide; while true, onLocationChanged ignores every fix,
     * so the drawn route keeps its endpoints.
     */
    boolean rideSet = false;
    /**
     * Starts as "notset" and becomes the send_word string when sendRide goes ahead to request a
     * route.
     */
    String rideStatus = "notset";
    TextView conceptTextView;
    ImageView cashFlowIcon;

    TextView amountTextView;
    private GoogleMap googleMap;
    private MapFragment mMapFragment;
    private LocationManager locationManager;
    /**
     * Country short name and state long name from GetCountryAndState. sendRide refuses to route
     * while either is null, and onLocationChanged starts a new lookup for each accepted fix until
     * both are set.
     */
    String locCountry;
    String locState;
    Context appContext;
    /**
     * Sent as the key parameter of every reverse-geocoding URL built by the two lookup tasks
     * below.
     */
    String googlePlacesApiKey = "YOUR_GOOGLE_PLACES_API_KEY";
    /**
     * The departure moment and the moment it was last set; both are rebuilt by onCreate and by
     * handleRideTime, and timeRideDate carries the chosen hour and minute on today's date.
     */
    Date timeRideDate;
    Date today;
    Context context;
    Activity activity;
    /**
     * Stage of the create flow, with 0 being origin selection; cancelRide steps it back by one,
     * and onBackPressed closes the screen only at 0.
     */
    int step = 0;
    /**
     * Zero-based position chosen in the weekday spinner, 0 to 6, as listed by the days built in
     * onCreate.
     */
    int rideDay = 0;
    Intent currentIntent;

    /**
     * Departure as year;month;day;hour;minute;second with a one-based month and no padding, so
     * 9:05:02 on the 7th of month 3 yields ";3;7;9;5;2" after the year.
     */
    String timeRide;
    /**
     * Same departure as a zero-padded year-month-dayThh:mm:ss string followed by the local zone
     * offset, rebuilt in onCreate and handleRideTime.
     */
    String timeRideServer;
    /**
     * Camera listener with an empty body; onMapReady and cancelRide install it, and getRoute
     * detaches it by passing null.
     */
    GoogleMap.OnCameraChangeListener myOnCameraChangeListener;
    Spinner dayOfWeekSpinner;
    Spinner carSpinner;

    /**
     * Ride passed in the "ride" extra when editing; otherwise a new empty ScheduledRide, with edit
     * then false.
     */
    ScheduledRide currentRide;
    EditText carSpaceEdit;
    ImageView mapMarkerImage;
    DatabaseReference ref;
    /**
     * Decides whether the delete item in the options menu is shown.
     */
    boolean edit;
    boolean sending;

    FirebaseUser userAuthData;
    ImageView walletImgView;

    /**
     * Chooses which location GetAddressForRoute reverse-geocodes and which address field its
     * result fills: true means the destination, false means the current location and the origin
     * address.
     */
    boolean addressSearchDestination = false;
    User user;
    SearchView searchView;
    /**
     * Latest accepted fix, seeded with the network provider's last known location, which can be
     * null; GetCountryAndState and GetAddressForRoute read it off the UI thread.
     */
    Location currentLocation;
    /**
     * Copy of the first fix, taken as the start of the ride; getRoute and cancelRide read it, so
     * both need that first fix to have arrived.
     */
    Location originLocation;
    /**
     * Ride end: the first fix, unless a place was picked earlier; after that it is moved by each
     * place picked from the autocomplete list.
     */
    Location destinationLocation;
    String direccionOrigen;
    String direccionDestino;
    /**
     * Route as Point objects, rebuilt from scratch on every non-null directions result.
     */
    ArrayList<Point> ridePoints;

    /**
     * Builds the screen in a fixed order: views and the incoming ride, location updates, the map
     * request, search field handlers, departure defaults from the current clock, the weekday
     * spinner, and last the member record that fills the car spinner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_ride_edit);

        this.context = this;
        appContext = getApplicationContext();
        activity = this;
        dateTextView = (TextView) findViewById(R.id.tv_date);
        detailTextView = (TextView) findViewById(R.id.tv_detail);

        ridesLeavesButton = (Button) findViewById(R.id.ride_leaves_button);

        carSpaceEdit = (EditText) findViewById(R.id.ridespaces_edit);

        currentIntent = getIntent();
        currentRide = (ScheduledRide)currentIntent.getSerializableExtra("ride");

        edit = true;
        // Without a ride extra the screen creates a new ride, and onCreateOptionsMenu then hides
        // the delete item.
        if(currentRide == null){
            currentRide = new ScheduledRide();
            edit = false;
        }

        mMapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);

        mapMarkerImage = (ImageView)findViewById(R.id.place_icon);
        // Half-transparent pin overlay drawn over the map; getRoute hides it, and cancelRide shows
        // it again when returning to destination selection.
        mapMarkerImage.setAlpha(0.5F);

        // From API 23, updates start only if both location permissions are already granted;
        // otherwise locationManager stays null, no fix arrives and originLocation stays unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION)
                            ==PackageManager.PERMISSION_GRANTED)){
                if (canAccessLocation()) {
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // Only the network provider is used, and with zero minimum time and distance
                    // every fix it reports is delivered. The last known fix may be null, which
                    // leaves currentLocation null until a new fix arrives.
                    if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)){
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                        currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
            }
        }else{
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)){
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        // Empty listener, kept in a field so getRoute can detach it and cancelRide or onMapReady
        // can put the same one back.
        myOnCameraChangeListener = new GoogleMap.OnCameraChangeListener(){
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }
        };
        // Title matches step 0, origin selection.
        setTitle(getString(R.string.select_origin));
        // The map is used only once onMapReady has handed it over.
        initializeMap();
        customAutoCompleteTextView = (CustomAutoCompleteTextView) findViewById(R.id.atv_places);
        // Tapping the field focuses it and raises the keyboard; clearing it empties the text,
        // drops focus and hides the keyboard, both through toggleSearch.
        customAutoCompleteTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleSearch(false);
            }
        });
        customAutoCompleteTextView.setOnClearListener(new CustomAutoCompleteTextView.OnClearListener() {

            @Override
            public void onClear() {
                toggleSearch(true);
            }
        });
        customAutoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The condition has no body and false is always returned, so every editor action
                // falls through to the default handling.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {}
                return false;
            }
        });
        // Picking a suggestion hides the keyboard and geocodes the place description synchronously
        // with Geocoder on the UI thread, then moves destinationLocation and the camera there; an
        // empty match list leaves both unchanged.
        customAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(customAutoCompleteTextView.getWindowToken(), 0);
                Geocoder coder = new Geocoder(appContext, Locale.ENGLISH);
                List<Address> address;
                try {
                    // Up to 5 matches are requested and only the first is used; a lookup failure
                    // is only logged.
                    address = coder.getFromLocationName(customAutoCompleteTextView.googlePlace.getDescription(), 5);
                    if (address.size() > 0) {
                        Double lat = address.get(0).getLatitude();
                        Double lon = address.get(0).getLongitude();
                        // Before a first location fix there is no destination to move yet.
                        if (destinationLocation == null)
                            destinationLocation = new Location("");
                        destinationLocation.setLatitude(lat);
                        destinationLocation.setLongitude(lon);
                        Log.d("lat-long", lat + "......." + lon);
                        LatLng foundloc = new LatLng(lat, lon);
                        // Clearing removes every marker and polyline, including a route already
                        // drawn.
                        googleMap.clear();
                        // Jumps to zoom 15 at once, then animates to zoom 16 over 500 ms.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(foundloc, 15));
                        googleMap.animateCamera(CameraUpdateFactory.zoomTo(16), 500, null);

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Defaults the departure to now, in the device's zone.
        Calendar c = Calendar.getInstance();
        timeRide =  c.get(Calendar.YEAR) + ";" + (c.get(Calendar.MONTH)+1)+";"+c.get(Calendar.DAY_OF_MONTH)+";" +
                c.get(Calendar.HOUR_OF_DAY)+";"+c.get(Calendar.MINUTE)+";"+c.get(Calendar.SECOND);

        String montho = "" + (c.get(Calendar.MONTH) + 1);
        String dayo = "" + c.get(Calendar.DAY_OF_MONTH);
        String houro = "" + c.get(Calendar.HOUR_OF_DAY);
        String mino = "" + c.get(Calendar.MINUTE);
        String sec = "" + c.get(Calendar.SECOND);
        if((c.get(Calendar.MONTH) + 1) < 10){
            montho = "0" + montho;
        }
        if(c.get(Calendar.DAY_OF_MONTH) < 10){
            dayo = "0" + dayo;
        }
        if(c.get(Calendar.HOUR_OF_DAY) < 10){
            houro = "0" + houro;
        }
        if(c.get(Calendar.MINUTE) < 10){
            mino = "0" + mino;
        }
        if(c.get(Calendar.SECOND) < 10){
            sec = "0" + sec;
        }

        // Every field is zero-padded to two digits and the local zone's offset follows; month 3,
        // day 7 at 9:05:02 six hours behind UTC gives "-03-07T09:05:02-0600" after the year.
        timeRideServer = c.get(Calendar.YEAR) + "-" + montho+"-"+dayo+"T" + houro+":"+mino+":"+sec+new SimpleDateFormat("Z", Locale.US).format(c.getTime());

        // Builds the label in 12-hour form. Calendar.HOUR runs 0 to 11, so 13:05 gives HOUR 1 and
        // "01:05 PM", while 12:30 gives HOUR 0 in the PM half, which is turned into "12:30 PM".
        String ampm = "AM";
        String hour;
        if(c.get(Calendar.HOUR) <= 9){
            hour  = "0"+ c.get(Calendar.HOUR);
        }else{
            hour = "" + c.get(Calendar.HOUR);
        }
        String minute;
        if(c.get(Calendar.MINUTE) <= 9){
            minute  = "0"+ c.get(Calendar.MINUTE);
        }else{
            minute = "" + c.get(Calendar.MINUTE);
        }
        if(c.get(Calendar.AM_PM) == Calendar.AM){
            ampm = "AM";
        }else if(c.get(Calendar.AM_PM) == Calendar.PM){
            ampm = "PM";
            if(c.get(Calendar.HOUR) == 0){
                hour  = "12";
            }
        }

        ridesLeavesButton.setText(hour+":"+minute+" "+ampm);
        // Date takes the year less 1900 and a zero-based month.
        timeRideDate = new Date(c.get(Calendar.YEAR)-1900,c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY)
                ,c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
        // today is built from the same fields as timeRideDate, so both start equal.
        today = new Date(c.get(Calendar.YEAR)-1900,c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));

        // Weekday positions 0 to 6 are fed to the adapter, and the selected position becomes
        // rideDay.
        final ArrayList<Integer> days = new ArrayList<>();
        for(int i = 0; i<7;i++){
            days.add(i);
        }

        dayOfWeekSpinner = (Spinner) findViewById(R.id.dayofweek_spinner);
        TextSpinnerAdapter daysAdapter = new TextSpinnerAdapter(appContext,days);
        dayOfWeekSpinner.setAdapter(daysAdapter);
        dayOfWeekSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                rideDay = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The member record at users/<uid> is read once; with no signed-in member the screen
        // closes at once.
        ref = FirebaseDatabase.getInstance().getReference();
        userAuthData = FirebaseAuth.getInstance().getCurrentUser();
        if(userAuthData != null) {
            ref.child("users").child(userAuthData.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // On a first visit, a default User with the uid, a one-entry email list and a
                    // UTC registration date formatted yyyy-MM-dd is written to users/<uid> and
                    // used locally.
                    if(!snapshot.exists()){
                        DatabaseReference userRef = ref.child("users").child(userAuthData.getUid());

                        List<String> mails = new ArrayList<>();
                        mails.add(userAuthData.getEmail());
                        SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy-MM-dd", new Locale("en", "US"));
                        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        String regdate = dateformatter.format(date.getTime());
                        User newuser = new User(userAuthData.getUid(), 0, "syledor", 0, "", "",
                                mails, 0f, 0, 0, regdate, null);
                        Log.e("HO", "HO");
                        userRef.setValue(newuser);
                        user = newuser;
                        String unAppData = "";

                        // The domain is the part after the @ with its dots removed, so a domain
                        // a.b.c gives "abc".
                        String email = user.getEmails().get(0);
                        String domain = email.split("@")[1];
                        unAppData = domain.replace(".","");
                    }else {
                        // A record that exists but reads back null ends the session with an error
                        // toast, a sign-out and finish.
                        if(snapshot.getValue() == null){
                            Toast.makeText(ScheduledRideEditActivity.this,getString(R.string.connection_error),Toast.LENGTH_LONG).show();
                            FirebaseAuth.getInstance().signOut();
                            finish();
                        }else{
                            Log.d("USER IS", snapshot.toString());
                            user = snapshot.getValue(User.class);
                        }
                    }
                    NumberFormat nf = NumberFormat.getCurrencyInstance();
                    DecimalFormat df = (DecimalFormat)nf;
                    DecimalFormatSymbols ds = df.getDecimalFormatSymbols();
                    ds.setCurrencySymbol("$");
                    df.setDecimalFormatSymbols(ds);

                    // The car spinner is set up only after the member is known, because it lists
                    // user.getCars(); choosing a car copies that car's room count into the spaces
                    // field as a plain decimal.
                    carSpinner = (Spinner) findViewById(R.id.car_spinner);
                    CarSpinnerAdapter adapter = new CarSpinnerAdapter(appContext, user.getCars());
                    carSpinner.setAdapter(adapter);

                    carSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            carSpaceEdit.setText(String.format(Locale.getDefault(), "%d",user.getCars().get(position).getRoom()));
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                // A cancelled read is only logged, and the car spinner is then never filled.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Error", databaseError.getMessage());
                }
            });
        }else{
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates stop at the first fix; a screen closed before it stops them here.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    public void showTimePickerDialog(View v) {
    }

    /**
     * True only when an active network exists and reports itself connected; a null network means
     * none.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Requests the map asynchronously, and onMapReady receives it; once googleMap is set, the call
     * does nothing.
     */
    private void initializeMap() {
        if (googleMap == null) {
            MapFragment mapFrag = (MapFragment) getFragmentManager()
                    .findFragmentById(R.id.map);

            mapFrag.getMapAsync(this);
        }
    }

    /**
     * Stores the map before any other use and applies the gesture and my-location settings. It
     * then centers at zoom 15 on the my-location layer's fix if that layer already has one, and
     * installs the empty camera listener.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        setUpMap();
        Location myLocation = googleMap.getMyLocation();
        if (myLocation != null) {
            LatLng myLatLng = new LatLng(myLocation.getLatitude(),
                    myLocation.getLongitude());
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 15));
        }
        googleMap.setOnCameraChangeListener(myOnCameraChangeListener);
    }

    /**
     * The my-location layer is turned on under the same permission test that started location
     * updates, since setMyLocationEnabled needs a granted location permission.
     */
    private void setUpMap() {
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(activity, permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(activity, permission.ACCESS_COARSE_LOCATION)
                            ==PackageManager.PERMISSION_GRANTED)){
                if (canAccessLocation()) {
                    googleMap.setMyLocationEnabled(true);
                }
            }
        }else{
            googleMap.setMyLocationEnabled(true);
        }
    }


    /**
     * The delete item stays hidden and disabled when a new ride is being created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scheduled_ride_edit, menu);
        eraseItem = menu.findItem(R.id.action_delete_scheduled_ride);
        if(!edit){
            eraseItem.setEnabled(false);
            eraseItem.setVisible(false);
        }
        return true;
    }

    /**
     * Returns true for every item, so no selection reaches the default handling; the delete branch
     * has no body.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete_scheduled_ride) {

        }

        return true;
    }

    /**
     * At step 0 the screen finishes, and the cancelRide call that follows returns at once because
     * step is 0. At any later step, back steps one stage without leaving.
     */
    @Override
    public void onBackPressed() {
        if(step == 0){
            finish();
        }
        cancelRide(null);
    }

    /**
     * Takes a View, as a layout click handler must, and ignores it.
     */
    public void sendRide(View v){
        sendRide();
    }

    /*
     * Requests the route once the country and state
     * of the current location are known
     */
    public void sendRide(){
        // Until GetCountryAndState has set both fields, the member gets a toast and map scrolling
        // is re-enabled; googleMap must be ready here.
        if(locCountry == null || locState == null){
            Toast.makeText(getApplicationContext(), getString(R.string.the_address_can_not_be_loaded), Toast.LENGTH_LONG).show();
            googleMap.getUiSettings().setScrollGesturesEnabled(true);
        }else {
            // Records that a send was requested before the route call follows.
            rideStatus = getString(R.string.send_word);
            getRoute(true);
        }
    }


    /**
     * Locks the ride: rideSet stops fix handling, the camera listener is detached and the pin
     * overlay hidden, then a green marker marks the destination. It needs googleMap,
     * destinationLocation and, when isProvider is true, originLocation to be set.
     */
    public void getRoute(boolean isProvider){
        rideSet = true;
        googleMap.setOnCameraChangeListener(null);
        mapMarkerImage.setVisibility(View.INVISIBLE);
        MarkerOptions dest = new MarkerOptions();
        dest.icon(BitmapDescriptorFactory
                .defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        dest.position(new LatLng(
                destinationLocation.getLatitude(),
                destinationLocation.getLongitude()));
        dest.title(
                getResources().getString(R.string.dest_position));
        googleMap.addMarker(dest);

        // Only a provider asks for directions. Both endpoints go as decimal strings, so latitude
        // 19.43 becomes "19.43", under fixed keys together with driving mode.
        if (isProvider) {
            Map<String, String> map;
            map = new HashMap<String, String>();
            map.put("user_current_lat",
                    String.valueOf(originLocation.getLatitude()));
            map.put("user_current_long",
                    String.valueOf(originLocation.getLongitude()));
            map.put("destination_lat",
                    String.valueOf(destinationLocation.getLatitude()));
            map.put("destination_long",
                    String.valueOf(destinationLocation.getLongitude()));
            map.put("directions_mode", "driving");

            // The task is handed this activity; handleGetDirectionsResult is the public method
            // here that takes a route's LatLng list.
            GetDirectionsAsyncTask asyncTask = new GetDirectionsAsyncTask(
                    this);
            asyncTask.execute(map);
        }
    }

    /**
     * With reset true, the field is emptied and unfocused and the keyboard hidden; with false, it
     * is focused and the keyboard shown implicitly.
     */
    protected void toggleSearch(boolean reset) {
        if(reset) {
            customAutoCompleteTextView.setText("");
            customAutoCompleteTextView.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(customAutoCompleteTextView.getWindowToken(), 0);
        } else {
            customAutoCompleteTextView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(customAutoCompleteTextView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Sets the departure to today at hour 0 to 23 and the given minute, keeping the current
     * seconds, and rebuilds every time field and the button label from it.
     */
    public void handleRideTime(int hour, final int minute) {
        Calendar cTest = Calendar.getInstance();
        Date timerideDate = new Date(cTest.get(Calendar.YEAR)-1900,cTest.get(Calendar.MONTH),cTest.get(Calendar.DAY_OF_MONTH),hour,minute,cTest.get(Calendar.SECOND));
        Calendar c = Calendar.getInstance();

        // today is refreshed to the current moment each time a departure is chosen.
        today = new Date(c.get(Calendar.YEAR)-1900,c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY)
                ,c.get(Calendar.MINUTE),c.get(Calendar.SECOND));

        // Hour and minute go in unpadded, so 18 and 5 give "...;18;5;" before the seconds.
        timeRide = c.get(Calendar.YEAR) + ";" + (c.get(Calendar.MONTH)+1)+";"+c.get(Calendar.DAY_OF_MONTH)+";" +
                hour+";"+minute+";"+c.get(Calendar.SECOND);
        timeRideDate = new Date(c.get(Calendar.YEAR)-1900,c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),hour,minute,c.get(Calendar.SECOND));

        String montho = "" + (c.get(Calendar.MONTH) + 1);
        String dayo = "" + c.get(Calendar.DAY_OF_MONTH);
        String houro = "" + hour;
        String mino = "" + minute;
        String sec = "" + c.get(Calendar.SECOND);
        if((c.get(Calendar.MONTH) + 1) < 10){
            montho = "0" + montho;
        }
        if(c.get(Calendar.DAY_OF_MONTH) < 10){
            dayo = "0" + dayo;
        }
        if(hour < 10){
            houro = "0" + hour;
        }else{
            houro = "" + hour;
        }
        if(minute < 10){
            mino = "0" + minute;
        }else{
            mino = "" + minute;
        }
        if(c.get(Calendar.SECOND) < 10){
            sec = "0" + sec;
        }

        // The offset is taken from timeRideDate, so it is the zone offset in force at the chosen
        // time.
        timeRideServer = c.get(Calendar.YEAR) + "-" + montho+"-"+dayo+"T" + houro+":"+mino+":"+sec+new SimpleDateFormat("Z", Locale.US).format(timeRideDate);

        // Converts 24-hour to 12-hour: 0 becomes 12 AM, 1 to 11 stay AM, 12 stays 12 PM and 13 to
        // 23 drop by 12. So 18:05 shows "06:05 PM" and 0:30 shows "12:30 AM".
        String ampm;
        if (hour < 12) {
            ampm = "AM";
            if(hour == 0){
                hour = 12;
            }
        } else {
            ampm = "PM";
            if(hour>12){
                hour = hour%12;
            }
        }
        String hourstring;
        if(hour <= 9){
            hourstring = "0" + hour;
        }else{
            hourstring = "" + hour;
        }
        String minutestring;
        if(minute <= 9){
            minutestring = "0" + minute;
        }else{
            minutestring = "" + minute;
        }
        ridesLeavesButton.setText(hourstring+":"+minutestring+" "+ampm);
    }

    /**
     * A null point list means no route was obtained, and the flow steps back one stage through
     * cancelRide.
     */
    public void handleGetDirectionsResult(
            ArrayList<LatLng> directionPoints) {

        if (directionPoints == null) {
            cancelRide(null);
        }else{
            // Each point goes into ridePoints, the polyline and the bounds; the camera then
            // animates to fit all of them with 50 px padding over 100 ms.
            LatLngBounds.Builder bc = new LatLngBounds.Builder();
            // Route line is 6 px wide in a fixed blue.
            PolylineOptions rectLine = new PolylineOptions().width(6)
                    .color(Color.parseColor("#2B84B3"));
            ridePoints = new ArrayList<Point>();
            for (int i = 0; i < directionPoints.size(); i++) {
                ridePoints.add(new Point(directionPoints.get(i).latitude, directionPoints.get(i).longitude));
                rectLine.add(directionPoints.get(i));
                bc.include(directionPoints.get(i));
            }
            googleMap.addPolyline(rectLine);
            googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(bc.build(), 50), 100,
                    null);
        }
    }

    /*
     * Depending on the current step on the flow,
     * either cancel everything off and reset it,
     * or just return to the previous state
     */
    public void cancelRide(View v) {
        // Does nothing at step 0. Otherwise step drops first and the switch acts on the new value:
        // from 2 to 1 the map is cleared and the green origin marker and pin overlay return, from
        // 1 to 0 the map is only cleared, and reaching 2 only retitles.
        if(step != 0) {
            step--;
            switch (step) {
                case 0:
                    setTitle(getString(R.string.select_origin));
                    googleMap.clear();
                    break;
                case 1:
                    setTitle(getString(R.string.select_destination));
                    // Removes all pins from the Map
                    googleMap.clear();

                    // Rebuilding the origin marker needs originLocation, so this stage relies on
                    // the first fix having arrived.
                    MarkerOptions orig = new MarkerOptions();

                    orig.icon(BitmapDescriptorFactory
                            .defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                    orig.position(new LatLng(originLocation.getLatitude(), originLocation.getLongitude()));
                    orig.title(getString(R.string.orig_position));
                    mapMarkerImage.setVisibility(View.VISIBLE);

                    googleMap.addMarker(orig).showInfoWindow();
                    break;
                case 2:
                    setTitle(getString(R.string.confirm_the_ride));
                    break;
            }
            if (sending) {
                sending = false;
            }
            Log.i("RIDENAV", "" + step);
            // Clearing rideSet lets onLocationChanged accept fixes again, and the camera listener
            // detached by getRoute is restored.
            rideSet = false;
            googleMap.setOnCameraChangeListener(myOnCameraChangeListener);
        }
    }

    /**
     * Accepts a fix when the API is below 23 or either location permission is granted, and only
     * while no route is set.
     */
    @Override
    public void onLocationChanged(Location location) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
            if (!rideSet) {
                currentLocation = location;
                // A lookup starts for each accepted fix while country or state is unknown; the
                // task reads currentLocation, which is non-null at this point.
                if (currentLocation != null && (locCountry == null || locState == null)) {
                    GetCountryAndState task = new GetCountryAndState();
                    task.execute(new String[]{});
                }
                // Sets the destination to the current location if it is first tick
                if (firstLocation) {
                    // Unless a place was picked before this fix, both fields now hold the same
                    // Location object, so a later setLatitude or setLongitude on
                    // destinationLocation (as the place picker does) moves currentLocation too.
                    if (destinationLocation == null)
                        destinationLocation = currentLocation;
                    // The ride starts where the member is; a copy, so picking the destination
                    // leaves it in place.
                    originLocation = new Location(location);
                    // Zooms to 14 on the fix over 500 ms; googleMap must already be set by
                    // onMapReady.
                    googleMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(new LatLng(
                                    location.getLatitude(),
                                    location.getLongitude()), 14), 500, null);
                    firstLocation = false;
                    // Joins up to four address lines of the single nearest match with ", " and
                    // ends with ". ", so lines "A" and "B" give "A, B. ". Any geocoder failure is
                    // caught and printed, so the updates are still removed below.
                    String address = "";
                    try {
                        Geocoder geo = new Geocoder(getApplicationContext(), Locale.ENGLISH);
                        List<Address> addresses = geo.getFromLocation(
                                location.getLatitude(),
                                location.getLongitude(), 1);
                        if (!addresses.isEmpty()) {
                            if (addresses.size() > 0) {
                                int i = 0;
                                if (addresses.get(0).getAddressLine(0) != null) {
                                    address += addresses.get(0).getAddressLine(0);
                                    i++;
                                }
                                if (addresses.get(0).getAddressLine(1) != null) {
                                    if (i > 0) address += ", ";
                                    address += addresses.get(0).getAddressLine(1);
                                    i++;
                                }
                                if (addresses.get(0).getAddressLine(2) != null) {
                                    if (i > 0) address += ", ";
                                    address += addresses.get(0).getAddressLine(2);
                                    i++;
                                }
                                if (addresses.get(0).getAddressLine(3) != null) {
                                    if (i > 0) address += ", ";
                                    address += addresses.get(0).getAddressLine(3);
                                    i++;
                                }
                                address += ". ";
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Stops updates after the first fix, so later movement no longer changes the
                    // origin or destination.
                    locationManager.removeUpdates(this);
                }
            }
        }
    }

    /**
     * When the network provider is switched off and location permission is in place, a cancelable
     * dialog offers the system settings screen or a plain dismissal; it is shown only if the
     * activity is not finishing.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(getString(R.string.the_location_is_not_available));
            builder1.setCancelable(true);
            builder1.setPositiveButton(getString(R.string.go_to_settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            Intent i = new Intent(
                                    Settings.ACTION_SETTINGS);
                            startActivityForResult(i, 0);
                        }
                    });

            builder1.setNegativeButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = builder1.create();
            if (!((Activity) context).isFinishing()) {
                alert11.show();
            }
        }
    }

    /**
     * Shows the same dialog when a provider comes back on, but only on API 23 and above with
     * neither location permission granted, the reverse of the test in onProviderDisabled.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if(!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) &&
                (ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED)) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(getString(R.string.the_location_is_not_available));
            builder1.setCancelable(true);
            builder1.setPositiveButton(getString(R.string.go_to_settings),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            Intent i = new Intent(
                                    Settings.ACTION_SETTINGS);
                            startActivityForResult(i, 0);
                        }
                    });

            builder1.setNegativeButton(getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = builder1.create();
            if (!((Activity) context).isFinishing()) {
                alert11.show();
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int status, Bundle bundle) {
    }

    /**
     * Calls the API 23 permission check directly; every caller reaches it through
     * canAccessLocation, whose call sites sit behind an SDK_INT >= M test.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return(checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Both fine and coarse location must be granted; one alone is not enough.
     */
    private boolean canAccessLocation() {
        return(hasPermission(permission.ACCESS_FINE_LOCATION) && hasPermission(permission.ACCESS_COARSE_LOCATION));
    }

    /**
     * Reverse-geocodes currentLocation to fill locCountry and locState: the download runs in the
     * background, and the JSON is parsed back on the UI thread in onPostExecute.
     */
    private class GetCountryAndState extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String page = "";

            NetworkHandler networkHandler = new NetworkHandler();
            // The result type filter asks only for the first-level administrative area at the
            // coordinates; latitude and longitude are inserted with Java's default double
            // formatting.
            String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+currentLocation.getLatitude()+","+currentLocation.getLongitude()+
                    "&key="+googlePlacesApiKey+"&language=en&result_type=administrative_area_level_1";

            // On a network error the page becomes a plain sentence, which the JSON parse below
            // rejects, leaving both fields as they were.
            try {
                page = networkHandler.downloadUrl(url, false, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                page = "Unable to retrieve web page. URL may be invalid.";
            }

            return page;
        }

        @Override
        protected void onPostExecute(String result) {
            JSONArray placeresults;
            JSONObject j;

            try{
                j = new JSONObject(result);
                // Only the first result is read; a response with no results throws JSONException
                // from getJSONObject(0), which is caught and printed.
                placeresults = j.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                for(int i =0; i<placeresults.length();i++){
                    JSONArray types = placeresults.getJSONObject(i).getJSONArray("types");
                    // Each component is classified by its first type only.
                    String type = types.getString(0);

                    switch (type){
                        case "administrative_area_level_1":
                            // Lowercase é, í, ó and ú lose their accents and spaces become
                            // underscores, so "Nuevo León" becomes "Nuevo_Leon".
                            locState = placeresults.getJSONObject(i).getString("long_name");
                            locState = locState.replace("é","e");
                            locState = locState.replace("í","i");
                            locState = locState.replace("ó","o");
                            locState = locState.replace("ú","u");
                            locState = locState.replace(" ","_");
                            break;
                        case "country":
                            // The country keeps its short name, such as "MX".
                            locCountry = placeresults.getJSONObject(i).getString("short_name");
                            break;
                    }
                }
                Log.e("LocCountry", locCountry);
                Log.e("LocState", locState);
            }catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reverse-geocodes either the destination or the current location and stores the first
     * result's formatted address as direccionDestino or direccionOrigen. addressSearchDestination
     * is read both in the background and in onPostExecute, so changing it while the task runs
     * sends the address to the other field.
     */
    private class GetAddressForRoute extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String page;

            NetworkHandler networkHandler = new NetworkHandler();

            String url;

            if(addressSearchDestination) {
                url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + destinationLocation.getLatitude() + "," + destinationLocation.getLongitude() +
                        "&key=" + googlePlacesApiKey + "&language=en&result_type=administrative_area_level_1";
            }else{
                url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() +
                        "&key=" + googlePlacesApiKey + "&language=en&result_type=administrative_area_level_1";
            }
            try {
                page = networkHandler.downloadUrl(url, false, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                page = "Unable to retrieve web page. URL may be invalid.";
            }

            return page;
        }

        @Override
        protected void onPostExecute(String result) {
            JSONObject j;

            try{
                // A failed download or an empty result list throws JSONException here, which is
                // caught, leaving both address fields unchanged.
                j = new JSONObject(result);
                if(addressSearchDestination) {
                    direccionDestino = j.getJSONArray("results").getJSONObject(0).getString("formatted_address");
                }else{
                    direccionOrigen = j.getJSONArray("results").getJSONObject(0).getString("formatted_address");
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
