/*
 * Supplies spinner rows that all show the same car image, one row per Car in the held list.
 * getView reuses a passed-in row or inflates car_spinner_row, then decodes the drawable into the
 * row's ImageView. The Car objects themselves only set the row count.
 */
package com.syledor.syledor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.syledor.syledor.R;
import com.syledor.syledor.data.Car;

import java.util.ArrayList;
import java.util.List;

public class CarSpinnerAdapter extends BaseAdapter {

    Context context;
    List<Car> cars;
    LayoutInflater mInflater;
    ImageView imageView;

    public CarSpinnerAdapter() {
        this.context = null;
        this.cars = new ArrayList<Car>();
    }

    public CarSpinnerAdapter(Context applicationContext) {
        this.context = applicationContext;
        this.cars = new ArrayList<Car>();
    }

    /**
     * A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
     */
    public CarSpinnerAdapter(Context context, List<Car> cars) {
        this.context = context;
        if (cars == null)
            this.cars = new ArrayList<Car>();
        else
            this.cars = cars;
    }

    @Override
    public int getCount() {
        return this.cars.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // getView needs a non-null context; the no-argument constructor leaves it null.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both branches below replace this View.
        View gridView = new View(context);

        if (view == null) {
            gridView = inflater.inflate(R.layout.car_spinner_row, viewGroup, false);
        } else {
            gridView = view;
        }

        int imageResourceId = R.drawable.car_vehicle_white;
        imageView = (ImageView) gridView.findViewById(R.id.car_spinnerImage);
        // The bitmap is decoded again on every call, including for recycled rows.
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), imageResourceId);
        imageView.setImageBitmap(b);

        return gridView;
    }
}
