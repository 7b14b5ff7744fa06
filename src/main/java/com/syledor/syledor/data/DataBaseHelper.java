/*
 * Keeps local reservations and the signed-in user in a SQLite database through SQLiteOpenHelper,
 * which creates both tables on first open and calls onUpgrade when the version rises. Reservations
 * get an autoincrement integer id and are read back as strings, either as one separator-joined
 * line or as a list of small arrays. The user table has no key and is treated as holding one row:
 * saveNewUser inserts, updateUser changes matching rows and getUser reads the first row. Every
 * method opens the database with getWritableDatabase, which the helper caches, and each cursor is
 * closed before returning.
 */
package com.syledor.syledor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * DataBase Helper that facilitates the Usage of a SQLite DDBB. It has methods that are used to perform straight forward
 * queries in an easy manner.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Database name
     */
    private static final String DATABASE_NAME = "userManager";
    /**
     * Database version
     */
    private static final int DATABASE_VERSION = 5;
    /*********************************************************************************************************************************/
    /***** Tables in the DB *********************************************************************************************************/
    /*********************************************************************************************************************************/

    /**
     * Reservation table name
     */
    private static final String TABLE_RESERVATION = "reservation";
    /**
     * User Table name
     */
    private static final String TABLE_USER = "user";
    /*********************************************************************************************************************************/
    /***** KEYS FOR THE TABLE USED IN APP ********************************************************************************************/
    /*********************************************************************************************************************************/
    /**
     * Field names for the RESERVATION table
     */
    private static final String KEY_ID = "id";
    /**
     * Column names of the reservation table; KEY_ID is the integer row id that findReservation and
     * delReservation match.
     */
    private static final String KEY_RESERVATION_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PEOPLE_NUM = "peoplenum";
    private static final String KEY_SPECIAL_REQUEST = "specialrequest";
    private static final String KEY_DATE = "date";
    private static final String KEY_TIME = "time";
    private static final String KEY_PLACE = "placeName";
    private static final String KEY_RESERVATION_CODE = "code";

    /**
     * Tag used in log output
     */
    private static final String LOG = "DataBaseHelper";
    /*********************************************************************************************************************************/
    /***** QUERIES FOR CREATING THE TABLES IN THE APP ********************************************************************************/
    /*********************************************************************************************************************************/
    /**
     * Create table RESERVATION query
     */
    private static final String CREATE_TABLE_RESERVATION = "CREATE TABLE "
            + TABLE_RESERVATION + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + KEY_RESERVATION_NAME + " TEXT,"
            + KEY_EMAIL + " TEXT,"
            + KEY_PEOPLE_NUM + " INTEGER,"
            + KEY_SPECIAL_REQUEST + " TEXT,"
            + KEY_DATE + " DATE,"
            + KEY_TIME + " TIME,"
            + KEY_PLACE + " TEXT,"
            + KEY_RESERVATION_CODE + " TEXT" + ")";
    /**
     * Same column name as KEY_ID, but in the user table it is TEXT with no key or uniqueness, so
     * the same id can be stored twice.
     */
    private static final String USER_ID = "id";
    /**
     * Field names for the USER table
     */
    private static final String USER_NAME = "uName";
    private static final String USER_MAIL = "mail";
    private static final String USER_PHONE = "phone";
    private static final String USER_FB = "fbID";
    /**
     * Create table user query.
     */
    private static final String CREATE_TABLE_USER = "CREATE TABLE "
            + TABLE_USER + "(" + USER_ID + " TEXT,"
            + USER_NAME + " TEXT,"
            + USER_MAIL + " TEXT,"
            + USER_PHONE + " TEXT,"
            + USER_FB + " TEXT" + ")";

    /**
     * Database Helper constructor
     *
     * @param context Context where it will be used
     */
    public DataBaseHelper(Context context) {
        // Raising the version from 5 makes SQLiteOpenHelper run onUpgrade on the next open, which
        // empties the reservation table.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet; an existing database gets table changes
     * only through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_RESERVATION);
        db.execSQL(CREATE_TABLE_USER);
    }

    /**
     * Reservation rows do not survive a version increase, because the table is dropped and
     * recreated empty. The user table and its rows are kept.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop the reservation table
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RESERVATION);
        // create it again
        db.execSQL(CREATE_TABLE_RESERVATION);
    }

    /**
     * Returns eight fields joined by ".,-" in the order name, email, date, time, people count,
     * special request, code and place, or an empty string when no row has that id. A null column
     * becomes the text "null" in the joined line, because string concatenation prints null that
     * way.
     */
    public String findReservation(String idReservation) {
        String WHERECLAUSE = KEY_ID + " = ?"; //Where clause to locate reservation ID
        String[] Args = {idReservation}; //The reservation passed in
        String reservation = ""; //The return value
        SQLiteDatabase db = this.getWritableDatabase(); //Create the reference to the DB
        Cursor c = db.query(TABLE_RESERVATION, null, WHERECLAUSE, Args, null, null, null); //Perform the query
        if (c.moveToFirst()) {
            reservation = c.getString(c.getColumnIndex(KEY_RESERVATION_NAME))
                    + ".,-" + c.getString(c.getColumnIndex(KEY_EMAIL))
                    + ".,-" + c.getString(c.getColumnIndex(KEY_DATE))
                    + ".,-" + c.getString(c.getColumnIndex(KEY_TIME))
                    + ".,-" + c.getString(c.getColumnIndex(KEY_PEOPLE_NUM))
                    + ".,-" + c.getString(c.getColumnIndex(KEY_SPECIAL_REQUEST))
                    + ".,-" + c.getString(c.getColumnIndex(KEY_RESERVATION_CODE))
                    + ".,-" + c.getString(c.getColumnIndex(KEY_PLACE));
        }
        c.close();
        return reservation;
    }

    public boolean delReservation(String indexReservation) {
        SQLiteDatabase db = this.getWritableDatabase();
        // True when at least one row was deleted; an id that matches no row gives false.
        return db.delete(TABLE_RESERVATION, KEY_ID + " = ?", new String[]{String.valueOf(indexReservation)}) > 0;
    }

    public ArrayList<String[]> getReservations() {
        ArrayList<String[]> reservationslist = new ArrayList<>();
        // The date column is declared DATE, but SQLite keeps the text as written, so the
        // descending order is text order and matches date order only for a year-month-day format.
        String selectQuery = "select * from " + TABLE_RESERVATION + " order by " + KEY_DATE + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // Each entry is {id, code, place, date, time}, a subset of the row.
                String[] reservation = {cursor.getString(cursor.getColumnIndex(KEY_ID)),
                        cursor.getString(cursor.getColumnIndex(KEY_RESERVATION_CODE)),
                        cursor.getString(cursor.getColumnIndex(KEY_PLACE)),
                        cursor.getString(cursor.getColumnIndex(KEY_DATE)),
                        cursor.getString(cursor.getColumnIndex(KEY_TIME))};

                reservationslist.add(reservation);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return reservationslist;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the insert; the id column is filled by
     * AUTOINCREMENT.
     */
    public long saveReservationRecord(String name, String mail, int numpeople, String specRequest, String date, String time, String place, String code) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_RESERVATION_NAME, name);
        cv.put(KEY_EMAIL, mail);
        cv.put(KEY_PEOPLE_NUM, numpeople);
        cv.put(KEY_SPECIAL_REQUEST, specRequest);
        cv.put(KEY_DATE, date);
        cv.put(KEY_TIME, time);
        cv.put(KEY_PLACE, place);
        cv.put(KEY_RESERVATION_CODE, code);
        return this.getWritableDatabase().insert(TABLE_RESERVATION, null, cv);
    }

    /**
     * Adds a row on every call with no check for an existing user, while getUser only ever returns
     * the first row.
     */
    public long saveNewUser(String name, String mail, String phone, String id, String fbid) {
        ContentValues cv = new ContentValues();
        cv.put(USER_ID, id);
        cv.put(USER_NAME, name);
        cv.put(USER_MAIL, mail);
        cv.put(USER_PHONE, phone);
        cv.put(USER_FB, fbid);
        return this.getWritableDatabase().insert(TABLE_USER, null, cv);
    }

    /**
     * Updates name, mail and phone of the rows whose id matches, leaving fbID as it was; it
     * returns 1 whether or not any row matched.
     */
    public long updateUser(String id, String name, String mail, String phone) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("update " + TABLE_USER + " set " + USER_NAME + " = ?, " + USER_MAIL + " = ?, " + USER_PHONE + " = ? where " + USER_ID + " = ?", new Object[]{name, mail, phone, id});
        return 1;
    }

    /**
     * Returns the first stored user, or {"error"} if there is none.
     */
    public String[] getUser() {
        String selectQuery = "select * from " + TABLE_USER;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // The one-element array tells a missing user apart from the five-element result by its
        // length.
        String[] user = {"error"};
        if (cursor.moveToFirst()) {
            // The five values come in the order id, name, mail, phone, fbID.
            user = new String[]{cursor.getString(cursor.getColumnIndex(USER_ID)),
                    cursor.getString(cursor.getColumnIndex(USER_NAME)),
                    cursor.getString(cursor.getColumnIndex(USER_MAIL)),
                    cursor.getString(cursor.getColumnIndex(USER_PHONE)),
                    cursor.getString(cursor.getColumnIndex(USER_FB))};
        }
        cursor.close();
        return user;
    }

}
