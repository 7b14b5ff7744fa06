/*
 * Shows place suggestions in a RecyclerView by chaining two Google Places web calls.
 * getAutocomplete starts a search task that replaces the shared result list with an empty one,
 * reads up to six predictions and starts one details request per place id. Each details request
 * turns its answer into a name and coordinates and appends it to the list, but only while that
 * list is still the one its search created, so a newer search drops late answers. Rows follow
 * mResultList, so they appear one by one in the order the answers arrive, not in prediction order.
 */
package com.syledor.syledor.app.scheduleadmin.AutoComplete;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syledor.syledor.app.R;
import com.syledor.syledor.data.NetworkHandler;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutoCompleteAdapter extends RecyclerView.Adapter<PlacesAutoCompleteAdapter.PredictionHolder> implements Filterable{
    private static final String TAG = "PlacesAutoCompleteAdapter";
    private int layout;
    private Context mContext;
    private AutocompleteFilter mPlaceFilter;
    /**
     * Shared by the adapter and both tasks: null until the first search answers, then replaced by
     * a new empty list for each search and grown by details requests. The tasks change it only in
     * onPostExecute, which runs on the main thread.
     */
    private ArrayList<PlaceResult> mResultList;
    /**
     * Sent as the location and radius parameters of every autocomplete query.
     */
    LatLng location;
    int radius;
    String apiKey;
    String term;
    /**
     * Holds one search's predictions only between parsing the answer and starting their details
     * requests; it is reset to an empty list right after.
     */
    ArrayList<PlaceHolder> placesBuffer;

    /**
     * The resource is the row layout inflated for each suggestion; it must contain the address and
     * predictedRow ids that PredictionHolder looks up.
     */
    public PlacesAutoCompleteAdapter(Context context, int resource, LatLng location, int radius, String apikey) {
        this.mContext = context;
        this.layout = resource;
        this.location = location;
        this.radius = radius;
        this.apiKey = apikey;
    }

    @Override
    public Filter getFilter() {
        // Nothing is matched against the constraint: for a non-null constraint the whole current
        // list is returned, and a redraw happens only when it has at least one entry, so a null or
        // empty list redraws nothing.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null && mResultList != null) {
                    results.values = mResultList;
                    results.count = mResultList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Starts a search for the typed text; constraint must not be null. Each call runs its own
     * task, and the list that task creates replaces the shown one, so rows for an earlier term
     * vanish once a later search answers.
     */
    public void getAutocomplete(CharSequence constraint) {
        Log.i("", "Starting autocomplete query for: " + constraint);
        term = constraint.toString();
        new SearchPlaces().execute(term);
    }

    @Override
    public PredictionHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = layoutInflater.inflate(layout, viewGroup, false);
        return new PredictionHolder(convertView);
    }

    @Override
    public void onBindViewHolder(PredictionHolder holder, int position) {
        // Shows the name from the details answer, not the longer prediction description.
        holder.mPrediction.setText(mResultList.get(position).getPlaceTitle());
    }

    @Override
    public int getItemCount() {
        return mResultList != null ? mResultList.size() : 0;
    }

    /**
     * Valid only after a search has created the list, for positions from zero to getItemCount()
     * minus one.
     */
    public PlaceResult getItem(int position) {
        return mResultList.get(position);
    }

    public class PredictionHolder extends RecyclerView.ViewHolder {
        private TextView mPrediction;
        private RelativeLayout mRow;

        public PredictionHolder(View itemView) {
            super(itemView);
            mPrediction = (TextView) itemView.findViewById(R.id.address);
            mRow = (RelativeLayout) itemView.findViewById(R.id.predictedRow);
        }
    }

    /**
     * One suggestion: the details answer's name with its latitude and longitude.
     */
    public class PlaceResult {
        private String placeTitle;
        private double lat, lon;
        public PlaceResult(String placeTitle, double lat, double lon){
            this.placeTitle = placeTitle;
            this.lat = lat;
            this.lon = lon;
        }

        public String getPlaceTitle() {
            return placeTitle;
        }

        public void setPlaceTitle(String placeTitle) {
            this.placeTitle = placeTitle;
        }

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLon() {
            return lon;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }
    }

    /**
     * Pairs a prediction's description with its place id; only the id is read afterwards, to start
     * the details request.
     */
    private class PlaceHolder {
        private String placeTitle;
        private String placeId;

        public PlaceHolder(String placeTitle, String placeId){
            this.placeTitle = placeTitle;
            this.placeId = placeId;
        }

        public String getPlaceTitle() {
            return placeTitle;
        }

        public void setPlaceTitle(String placeTitle) {
            this.placeTitle = placeTitle;
        }

        public String getPlaceId() {
            return placeId;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }
    }

    private class SearchPlaces extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... searchTerm) {
            // With no term the task returns an empty string, which onPostExecute skips without
            // touching the list.
            if (searchTerm.length == 0)
                return "";
            NetworkHandler networkHandler = new NetworkHandler();
            // The term is URL-encoded, so "&", "#" or accents reach the service as typed. Results
            // come back in Spanish.
            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?location=" + location.latitude + "," + location.longitude + "&types=" + "&radius=" + radius + "&input=" + Uri.encode(searchTerm[0]) + "&sensor=false&key=" + apiKey + "&language=es";
            // Uri.encode already turned the term's spaces into %20, so this only changes spaces in
            // the other parts of the URL.
            url = url.replace(" ", "%20");

            String data = "";
            try {
                data = networkHandler.downloadUrl(url, false, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                // This text is returned in place of JSON; parsing it in onPostExecute throws a
                // JSONException, which is caught, so the list stays empty.
                data = "Unable to retrieve web page. URL may be invalid.";
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            if(!result.equals("")) {
                try {
                    // The new empty list is shown before parsing, so old rows vanish even if the
                    // answer cannot be parsed.
                    placesBuffer = new ArrayList<PlaceHolder>();
                    mResultList = new ArrayList<>();
                    notifyDataSetChanged();

                    JSONObject jsonObject = new JSONObject(result);

                    JSONArray placeresults = jsonObject.getJSONArray("predictions");

                    // At most six predictions are kept: with ten returned, i stops after 5 and six
                    // details requests follow.
                    for (int i = 0; i < placeresults.length() && i < 6; i++) {
                        JSONObject placeObj = placeresults.getJSONObject(i);
                        placesBuffer.add(new PlaceHolder(placeObj.getString("description"), placeObj.getString("place_id")));
                    }

                    // The list is still empty here; rows appear only as each details request adds
                    // its place.
                    notifyDataSetChanged();

                    for(int i = 0; i < placesBuffer.size(); i++){
                        // Each request captures mResultList when it is constructed, which is the
                        // list created above for this search.
                        new GooglePlaceDetailsRequest().execute(placesBuffer.get(i).getPlaceId());
                    }

                    placesBuffer = new ArrayList<PlaceHolder>();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class GooglePlaceDetailsRequest extends AsyncTask<String, Void, String> {
        // The list of the search that started this request.
        private final ArrayList<PlaceResult> searchResults = mResultList;

        @Override
        protected String doInBackground(String... placeId) {
            if (placeId.length == 0)
                return "";
            NetworkHandler networkHandler = new NetworkHandler();
            String url = "https://maps.googleapis.com/maps/api/place/details/json?placeid=" + placeId[0] + "&key=" + apiKey + "&language=es";

            String data = "";
            try {
                data = networkHandler.downloadUrl(url, false, null, false);
            } catch (IOException e) {
                e.printStackTrace();
                data = "Unable to retrieve web page. URL may be invalid.";
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            // An error text from doInBackground fails in the JSON parser and is dropped through
            // the caught JSONException, so that prediction gets no row.
            if(!result.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    jsonObject = jsonObject.getJSONObject("result");

                    // Coordinates come from result.geometry.location as lat and lng; a missing key
                    // throws JSONException and the place is skipped.
                    JSONObject placeresultsLocationObj = jsonObject.getJSONObject("geometry").getJSONObject("location");
                    String name = jsonObject.getString("name");
                    double lat = placeresultsLocationObj.getDouble("lat");
                    double lon = placeresultsLocationObj.getDouble("lng");

                    PlaceResult place = new PlaceResult(name, lat, lon);

                    // A later search has replaced the list, so this place is not one of its own.
                    if (searchResults != mResultList)
                        return;
                    // Appended in answer order, which need not match prediction order.
                    mResultList.add(place);

                    notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }
}
