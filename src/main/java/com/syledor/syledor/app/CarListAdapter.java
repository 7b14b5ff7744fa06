/*
 * Draws one row per car, with a color dot, a make and a model. An edit flag shows a delete button
 * on each row. Pressing that button asks for confirmation, then calls the owning CarListActivity
 * to remove the car at that row's position. The list is swapped whole through setCars, which also
 * redraws every row.
 */
package com.syledor.syledor.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.syledor.syledor.data.Car;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

class CarListAdapter  extends BaseAdapter {
    final Context context;
    private List<Car> cars;
    /**
     * When true, each row shows its delete button. toggleEdit flips it.
     */
    private boolean edit = false;
    /**
     * This must be set before any delete is confirmed, since the dialog calls it.
     */
    private CarListActivity carListActivity;

    CarListAdapter(Context context, List<Car> cars) {
        this.context = context;
        this.cars = cars;
    }

    @Override
    public int getCount() {
        return cars.size();
    }

    @Override
    public Car getItem(int position) {
        return cars.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when cars are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.car_entry, parent, false);
        }

        CircleImageView colorView = (CircleImageView) rowView.findViewById(R.id.color_img);
        TextView makerView = (TextView) rowView.findViewById(R.id.maker);
        TextView modelView = (TextView) rowView.findViewById(R.id.model);
        // The del_button id holds the delete control, despite the variable's name.
        Button editButton = (Button) rowView.findViewById(R.id.del_button);


        if(edit){
            editButton.setVisibility(View.VISIBLE);
            // Each listener captures the row's position at draw time. The full redraw in setCars
            // keeps that index current after a removal.
            editButton.setOnClickListener(new CarEntryOnClickListener(position));
        }else{
            editButton.setVisibility(View.GONE);
            // A recycled row must lose its old listener, so that a hidden button cannot delete the
            // wrong car.
            editButton.setOnClickListener(null);
        }

        // fill data
        Car car  = cars.get(position);

        if(car != null) {
            // The color is stored as a string that Color.parseColor reads, such as "#FF0000".
            colorView.setColorFilter(Color.parseColor(car.getColor()));
            makerView.setText(car.getMake());
            modelView.setText(car.getModel());
        }
        return rowView;
    }

    @SuppressWarnings("SameParameterValue")
    public void setEdit(boolean edit){
        this.edit = edit;
        // Every visible row is redrawn, so the buttons appear or vanish at once.
        notifyDataSetChanged();
    }

    public void toggleEdit(){
        setEdit(!edit);
    }

    public void setCarListActivity(CarListActivity carListActivity) {
        this.carListActivity = carListActivity;
    }

    public void setCars(List<Car> cars) {
        this.cars = cars;
        notifyDataSetChanged();
    }

    public class CarEntryOnClickListener implements View.OnClickListener{
        int position;

        public CarEntryOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The positive button cancels and the negative one deletes, so only "delete" changes
            // data.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.delete_the_car_question)
                    .setMessage(R.string.add_a_car_later)
                    .setPositiveButton(R.string.cancel, null)
                    .setNegativeButton(R.string.word_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            carListActivity.removeCarAt(position);

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }
    }
}
