package co.lanrinia.googleplaceautocomplete.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import com.syledor.syledor.data.NetworkHandler;

import co.lanrinia.googleplaceautocomplete.R;
import co.lanrinia.googleplaceautocomplete.interfaces.GooglePlacesInterface;
import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A text field that suggests places while the user types. After the typing pauses for "delay"
 * milliseconds it asks the Google Places Autocomplete service (through GooglePlacesInterface) for
 * the text, and lists the predictions' descriptions. Picking one sets googlePlace before the item
 * click listener runs. While there is text, a remove icon at the right end clears it and calls the
 * OnClearListener.
 * The attributes key, type (the "types" filter), sensor and delay come from the googleplaces
 * styleable. The service is reached at the base named by the system property "syledor.baseUrl"
 * (the setting NetworkHandler reads) when it is set, otherwise at Google's host.
 */
public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    private static final String TAG = "CustomAutoCompleteTV";
    private static final String GOOGLE_ENDPOINT = "https://maps.googleapis.com/maps/api";

    public interface OnClearListener {
        void onClear();
    }

    /**
     * The suggestion picked last; null until one is picked and again once the text changes.
     */
    public GooglePlace googlePlace;

    private String key;
    private String types;
    private String sensor;
    private int delay;
    private Drawable clearIcon;
    private OnClearListener onClearListener;
    private PlacesAdapter placesAdapter;
    private GooglePlacesInterface placesService;

    private final Runnable search = new Runnable() {
        @Override
        public void run() {
            listPlaces(getText().toString());
        }
    };

    public CustomAutoCompleteTextView(Context context) {
        super(context);
        init(context, null);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.googleplaces);
        key = a.getString(R.styleable.googleplaces_key);
        types = a.getString(R.styleable.googleplaces_type);
        sensor = a.getString(R.styleable.googleplaces_sensor);
        if (sensor == null) {
            sensor = "false";
        }
        delay = a.getInt(R.styleable.googleplaces_delay, 500);
        a.recycle();

        clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_action_remove);
        int size = clearIcon.getIntrinsicWidth() > 0 ? clearIcon.getIntrinsicWidth() : getLineHeight();
        clearIcon.setBounds(0, 0, size, size);

        placesAdapter = new PlacesAdapter(context);
        setAdapter(placesAdapter);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showClearIcon(s.length() > 0);
                removeCallbacks(search);
                // The text a picked suggestion writes into the field starts no new search.
                if (googlePlace != null && s.toString().equals(googlePlace.getDescription())) {
                    return;
                }
                googlePlace = null;
                if (s.length() >= getThreshold()) {
                    postDelayed(search, delay);
                }
            }
        });
    }

    public void setOnClearListener(OnClearListener onClearListener) {
        this.onClearListener = onClearListener;
    }

    /**
     * Called with the picked suggestion right before the item click listener runs.
     */
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        if (selectedItem instanceof GooglePlace) {
            googlePlace = (GooglePlace) selectedItem;
        }
        return super.convertSelectionToString(selectedItem);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable right = getCompoundDrawables()[2];
        if (right != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
            setText("");
            if (onClearListener != null) {
                onClearListener.onClear();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void showClearIcon(boolean show) {
        Drawable[] d = getCompoundDrawables();
        setCompoundDrawables(d[0], d[1], show ? clearIcon : null, d[3]);
    }

    private void listPlaces(final String input) {
        if (placesService == null) {
            String base = System.getProperty(NetworkHandler.BASE_URL_PROPERTY);
            String endpoint = (base == null || base.isEmpty()) ? GOOGLE_ENDPOINT : base + "/maps/api";
            placesService = new RestAdapter.Builder().setEndpoint(endpoint).build().create(GooglePlacesInterface.class);
        }
        placesService.listPlaces("json", input, types, sensor, key, null, "es", new Callback<JsonElement>() {
            @Override
            public void success(JsonElement json, Response response) {
                // An answer for text the user has changed since is dropped.
                if (!input.equals(getText().toString())) {
                    return;
                }
                List<GooglePlace> found = new ArrayList<GooglePlace>();
                JsonArray predictions = json.getAsJsonObject().getAsJsonArray("predictions");
                if (predictions != null) {
                    for (JsonElement p : predictions) {
                        JsonObject prediction = p.getAsJsonObject();
                        found.add(new GooglePlace(prediction.get("description").getAsString()));
                    }
                }
                placesAdapter.setPlaces(found);
                performFiltering(getText(), 0);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Place search failed: " + error.getMessage());
            }
        });
    }

    /**
     * Holds the service's latest predictions. They are already matched to the text, so its filter
     * passes them all through.
     */
    private static class PlacesAdapter extends ArrayAdapter<GooglePlace> {
        private final List<GooglePlace> places = new ArrayList<GooglePlace>();

        PlacesAdapter(Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line);
        }

        void setPlaces(List<GooglePlace> found) {
            synchronized (places) {
                places.clear();
                places.addAll(found);
            }
            clear();
            addAll(found);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    synchronized (places) {
                        results.values = new ArrayList<GooglePlace>(places);
                        results.count = places.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }
}
