package com.syledor.syledor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps scheduled rides in one local SQLite table, one row per ride. Rows are addressed by the
 * autoincrement id column, which callers pass back as a string.
 */
public class ScheduledRidesDatabase extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "scheduledRideManager";

    // Rides table name
    private static final String TABLE_SCHEDULED_RIDE = "scheduledride";

    // Rides table column names
    private static final String KEY_ID = "id";
    private static final String KEY_DAY_OF_WEEK = "dayOfWeek";
    private static final String KEY_RIDE_ID = "rideid";
    private static final String KEY_USER_ID = "userid";
    private static final String KEY_ROUTE = "route";
    private static final String KEY_TYPE = "type";
    private static final String KEY_AVAILABLE_SPACES = "availablespaces";
    private static final String KEY_DATE = "date";
    private static final String KEY_DATESTR = "datestr";
    private static final String KEY_DRIVER_RATING = "driverating";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_ORG = "org";
    private static final String KEY_EDAD = "edad";
    private static final String KEY_GENERO = "genero";
    private static final String KEY_DIRECCION_ORIGEN = "direccionOrigen";
    private static final String KEY_DIRECCION_DESTINO = "direccionDestino";

    // Table Create Statements

    // Rides table create statement
    private static final String CREATE_TABLE_RIDE = "CREATE TABLE "
            + TABLE_SCHEDULED_RIDE + "("
            + KEY_ID  + " INTEGER PRIMARY KEY AUTOINCREMENT," //Integer auto increment
            + KEY_DAY_OF_WEEK + " INT,"   //Day of the week
            + KEY_RIDE_ID + " TEXT,"
            + KEY_USER_ID + " TEXT,"
            + KEY_ROUTE + " TEXT," // Json string with the route of the ride, stored under "uniqueArrays"
            + KEY_TYPE + " INT," //Type of the ride
            + KEY_AVAILABLE_SPACES + " INT," // Available spaces for the ride
            + KEY_DATE + " TEXT," // date string
            + KEY_DATESTR + " TEXT,"
            + KEY_DRIVER_RATING + " FLOAT," //driver rating
            + KEY_NICKNAME + " TEXT," // nickname of the user
            + KEY_ORG + " TEXT,"
            + KEY_EDAD + " INT,"
            + KEY_GENERO + " TEXT,"
            + KEY_DIRECCION_ORIGEN + " TEXT,"
            + KEY_DIRECCION_DESTINO + " TEXT"
            + ")";
    private static final String LOG = "ScheduledRidesDatabase";

    public ScheduledRidesDatabase(Context context) {
        // A null factory makes SQLiteOpenHelper use its default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_RIDE);
    }

    /**
     * There is no migration. Any version change drops the table and rebuilds it empty, whatever
     * oldVersion was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULED_RIDE);

        // create new tables
        onCreate(db);
    }

    /**
     * Find a single ride with its id
     * @param id local row id of the ride
     * @return ride details joined with ".,-", or an empty string if not found
     */
    public String findScheduledRide(String id){
        // The id is bound as a query argument rather than pasted into the SQL text.
        String selectQuery = KEY_ID + " = ?";
        String[] selectionArgs = { id };
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_SCHEDULED_RIDE, null, selectQuery, selectionArgs, null, null, null);
        String scheduledride = "";
        // The id is the primary key, so at most one row can match. With no match the result stays
        // the empty string.
        if(c.moveToFirst()){
            // The fields follow column order, leave out the id, and are joined with ".,-". A NULL
            // column becomes the text "null". For example, day 3 and ride id "r7" start the string
            // as "3.,-r7.,-". A reader splitting on ".,-" gets extra pieces if any value contains
            // that sequence.
            scheduledride = c.getString(c.getColumnIndex(KEY_DAY_OF_WEEK)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_RIDE_ID)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_USER_ID)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_ROUTE)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_TYPE)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_AVAILABLE_SPACES)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_DATE)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_DATESTR)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_DRIVER_RATING)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_NICKNAME)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_ORG)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_EDAD)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_GENERO)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_DIRECCION_ORIGEN)) + ".,-"
                    + c.getString(c.getColumnIndex(KEY_DIRECCION_DESTINO));
        }
        c.close();
        return scheduledride;
    }

    /**
     * Delete a single scheduled ride form the list in local DB
     * @param id local row id of the ride
     * @return boolean flag to indicate if ride deletion was successful
     */
    public boolean delScheduledRide(String id) {
        // Instance of a database that is able to delete
        SQLiteDatabase db = getWritableDatabase();
        // True if at least one row was deleted
        return db.delete(TABLE_SCHEDULED_RIDE, KEY_ID + " = ?", new String[]{ id }) > 0 ;
    }

    /**
     * Get scheduled rides saved in local database
     * @return the list of scheduled rides from database
     */
    public ArrayList<String[]> getScheduledRides(){
        ArrayList<String[]> rides = new ArrayList<String[]>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Rows come back ordered by dayOfWeek from highest to lowest. Rows with the same day have
        // no set order. Only constants are concatenated into this SQL.
        Cursor cursor = db.rawQuery("select * from " + TABLE_SCHEDULED_RIDE + " order by " + KEY_DAY_OF_WEEK + " DESC", null);
        // An empty table gives an empty list, never null.
        if(cursor.moveToFirst()){
            while(!cursor.isAfterLast()){
                // Each array has 16 entries. Index 0 is the row id, and indexes 1 to 15 follow the
                // same order as findScheduledRide. A NULL column stays null here rather than
                // becoming "null".
                String[] ride = {cursor.getString(cursor.getColumnIndex(KEY_ID))
                        , cursor.getString(cursor.getColumnIndex(KEY_DAY_OF_WEEK))
                        , cursor.getString(cursor.getColumnIndex(KEY_RIDE_ID))
                        , cursor.getString(cursor.getColumnIndex(KEY_USER_ID))
                        , cursor.getString(cursor.getColumnIndex(KEY_ROUTE))
                        , cursor.getString(cursor.getColumnIndex(KEY_TYPE))
                        , cursor.getString(cursor.getColumnIndex(KEY_AVAILABLE_SPACES))
                        , cursor.getString(cursor.getColumnIndex(KEY_DATE))
                        , cursor.getString(cursor.getColumnIndex(KEY_DATESTR))
                        , cursor.getString(cursor.getColumnIndex(KEY_DRIVER_RATING))
                        , cursor.getString(cursor.getColumnIndex(KEY_NICKNAME))
                        , cursor.getString(cursor.getColumnIndex(KEY_ORG))
                        , cursor.getString(cursor.getColumnIndex(KEY_EDAD))
                        , cursor.getString(cursor.getColumnIndex(KEY_GENERO))
                        , cursor.getString(cursor.getColumnIndex(KEY_DIRECCION_ORIGEN))
                        , cursor.getString(cursor.getColumnIndex(KEY_DIRECCION_DESTINO)) };
                rides.add(ride);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return rides;
    }

    /**
     * Save scheduled ride in local database
     * @param ride ride to save
     * @return the new row id, or -1 on failure
     */
    public long saveScheduledRide(ScheduledRide ride){
        try {
            ContentValues cv = new ContentValues();
            cv.put(KEY_DAY_OF_WEEK, ride.getDayOfWeek());
            cv.put(KEY_RIDE_ID, ride.getId());
            cv.put(KEY_USER_ID, ride.getUserId());
            JSONObject json = new JSONObject();
            // The route is stored as {"uniqueArrays": [...]}, and readers of the route column
            // expect that key. If getRouteString is not JSON array text, JSONException skips the
            // insert and -1 is returned.
            json.put("uniqueArrays", new JSONArray(ride.getRouteString()));
            String route = json.toString();
            cv.put(KEY_ROUTE, route); // Json string with the route of the ride
            // Type is always written as 0, both here and in updateScheduledRide.
            cv.put(KEY_TYPE, 0);
            cv.put(KEY_AVAILABLE_SPACES, ride.getAvailableSpaces());
            cv.put(KEY_DATE, ride.getDate());
            cv.put(KEY_DATESTR, ride.getDatestr());
            cv.put(KEY_DRIVER_RATING, ride.getDriverRating());
            cv.put(KEY_NICKNAME, ride.getNickname());
            cv.put(KEY_ORG, ride.getOrg());
            cv.put(KEY_EDAD, ride.getEdad());
            cv.put(KEY_GENERO, ride.getGenero());
            cv.put(KEY_DIRECCION_ORIGEN, ride.getDireccionOrigen());
            cv.put(KEY_DIRECCION_DESTINO, ride.getDireccionDestino());
            // insert row
            // insert also returns -1 when SQLite rejects the row, so -1 covers both kinds of
            // failure.
            return this.getWritableDatabase().insert(TABLE_SCHEDULED_RIDE, null, cv);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Update scheduled ride in local database
     * @param id local row id of the ride
     * @param ride new ride data
     * @return 1 on success, -1 if the route could not be serialized
     */
    public long updateScheduledRide(String id, ScheduledRide ride){
        ContentValues cv = new ContentValues();
        SQLiteDatabase dba = this.getWritableDatabase();
        try {
            JSONObject json = new JSONObject();
            // If building the array throws JSONException, no update runs and -1 comes back.
            json.put("uniqueArrays", new JSONArray(ride.getRouteString()));
            String route = json.toString();
            cv.put(KEY_DAY_OF_WEEK, ride.getDayOfWeek());
            cv.put(KEY_RIDE_ID, ride.getId());
            cv.put(KEY_USER_ID, ride.getUserId());
            cv.put(KEY_ROUTE, route); // Json string with the route of the ride
            cv.put(KEY_TYPE, 0);
            cv.put(KEY_AVAILABLE_SPACES, ride.getAvailableSpaces());
            cv.put(KEY_DATE, ride.getDate());
            cv.put(KEY_DATESTR, ride.getDatestr());
            cv.put(KEY_DRIVER_RATING, ride.getDriverRating());
            cv.put(KEY_NICKNAME, ride.getNickname());
            cv.put(KEY_ORG, ride.getOrg());
            cv.put(KEY_EDAD, ride.getEdad());
            cv.put(KEY_GENERO, ride.getGenero());
            cv.put(KEY_DIRECCION_ORIGEN, ride.getDireccionOrigen());
            cv.put(KEY_DIRECCION_DESTINO, ride.getDireccionDestino());
            // The row count from update is not checked, so 1 is returned even when no row has this
            // id.
            dba.update(TABLE_SCHEDULED_RIDE, cv, KEY_ID + " = ?", new String[]{ id });
            return 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
