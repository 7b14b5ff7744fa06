package com.syledor.syledor.data;

import android.os.AsyncTask;
import android.util.Log;

import com.syledor.syledor.app.scheduleadmin.ScheduledRideEditActivity;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the Google Directions service for the route between the two points in the map (keys
 * user_current_lat, user_current_long, destination_lat, destination_long and directions_mode) and
 * hands the route's points, in order, to handleGetDirectionsResult. A failed request, an answer
 * without a route or a route without points gives null.
 */
public class GetDirectionsAsyncTask extends AsyncTask<Map<String, String>, Void, ArrayList<LatLng>> {
    private ScheduledRideEditActivity activity;

    public GetDirectionsAsyncTask(ScheduledRideEditActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ArrayList<LatLng> doInBackground(Map<String, String>... params) {
        Map<String, String> map = params[0];
        String url = "https://maps.googleapis.com/maps/api/directions/json?"
                + "origin=" + map.get("user_current_lat") + "," + map.get("user_current_long")
                + "&destination=" + map.get("destination_lat") + "," + map.get("destination_long")
                + "&mode=" + map.get("directions_mode")
                + "&key=YOUR_MAPS_API_KEY";
        try {
            String result = new NetworkHandler().downloadUrl(url, false, null, false);
            return readRoute(new JSONObject(result));
        } catch (IOException | JSONException e) {
            Log.e("GetDirections", "No route: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<LatLng> result) {
        activity.handleGetDirectionsResult(result);
    }

    /**
     * Joins the step polylines of every leg of the first route. A step starts where the one before
     * it ends, so that shared point is kept once.
     */
    private static ArrayList<LatLng> readRoute(JSONObject answer) throws JSONException {
        JSONArray legs = answer.getJSONArray("routes").getJSONObject(0).getJSONArray("legs");
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        for (int i = 0; i < legs.length(); i++) {
            JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
            for (int j = 0; j < steps.length(); j++) {
                String encoded = steps.getJSONObject(j).getJSONObject("polyline").getString("points");
                for (LatLng point : decodePolyline(encoded)) {
                    if (points.isEmpty() || !points.get(points.size() - 1).equals(point)) {
                        points.add(point);
                    }
                }
            }
        }
        return points.isEmpty() ? null : points;
    }

    /**
     * Decodes Google's encoded polyline format: each coordinate is the difference from the one
     * before, in units of 1e-5 degrees, zig-zag signed and written in 5-bit chunks offset by 63.
     */
    public static ArrayList<LatLng> decodePolyline(String encoded) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int value = 0;
                int chunk;
                do {
                    chunk = encoded.charAt(index++) - 63;
                    value |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                delta[k] = (value & 1) != 0 ? ~(value >> 1) : (value >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
