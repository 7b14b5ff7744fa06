/*
 * Turns a timestamp string such as 2018-03-05T14:30:00 into a Date, read in the device's default
 * time zone.
 */
package com.syledor.syledor.services;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parse a string according to 'yyyy-MM-dd'T'HH:mm:ss' format and return a date object
 */

public class DateParser {
    private static SimpleDateFormat fmtOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", new Locale("en", "US"));

    public static Date GetDate(String strTime){
        Date date = null;
        // Reset on every call, so a change of the device time zone applies to the next parse.
        fmtOut.setTimeZone(TimeZone.getDefault());

        try {
            date = fmtOut.parse(strTime);
        }
        catch (ParseException e){
            // On a parse failure the null date is returned, so callers must check for null.
            Log.wtf("DateParser", "Wrong format");
        }
        return date;
    }
}
