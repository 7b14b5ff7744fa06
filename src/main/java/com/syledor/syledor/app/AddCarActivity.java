/*
 * A form for one car: make, model, seat count and a color chosen from a spinner. onCreate fills
 * the spinner and, when a "car" extra is present, prefills the fields and keeps the "position"
 * extra. save checks the fields and returns the built car to the caller.
 */
package com.syledor.syledor.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.syledor.syledor.data.Car;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Adds a car (no extras) or edits one ("car" and "position"). The result carries the car in
 * "newCar" and, when editing, the same "position".
 */
public class AddCarActivity extends AppCompatActivity {
    EditText makeEdit;
    EditText modelEdit;
    EditText seatsEdit;
    Spinner colorSpinner;
    List<String> colorValues;
    /**
     * -1 means a new car; a value of 0 or more comes from the "position" extra and is sent back in
     * the result so the caller can replace that entry.
     */
    int position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);

        makeEdit = (EditText) findViewById(R.id.add_car_make);
        modelEdit = (EditText) findViewById(R.id.add_car_model);
        seatsEdit = (EditText) findViewById(R.id.add_car_seats);
        colorSpinner = (Spinner) findViewById(R.id.add_car_color);
        // The names are shown, the parallel "#RRGGBB" values are stored.
        colorValues = Arrays.asList(getResources().getStringArray(R.array.car_color_values));
        ArrayAdapter<CharSequence> colors = ArrayAdapter.createFromResource(this, R.array.car_color_names, android.R.layout.simple_spinner_item);
        colors.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinner.setAdapter(colors);

        Car car = (Car) getIntent().getSerializableExtra("car");
        if (car != null) {
            setTitle(R.string.car_edit_title);
            position = getIntent().getIntExtra("position", -1);
            makeEdit.setText(car.getMake());
            modelEdit.setText(car.getModel());
            seatsEdit.setText(String.valueOf(car.getRoom()));
            // A stored color missing from the values list gives indexOf -1, so Math.max falls back
            // to the first color.
            colorSpinner.setSelection(Math.max(0, colorValues.indexOf(car.getColor())));
        } else {
            setTitle(R.string.car_add_title);
        }

        findViewById(R.id.add_car_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String make = makeEdit.getText().toString().trim();
        String model = modelEdit.getText().toString().trim();
        String seats = seatsEdit.getText().toString().trim();
        // The fields are trimmed first, so text made only of spaces counts as empty.
        if (make.isEmpty() || model.isEmpty() || seats.isEmpty()) {
            Toast.makeText(this, R.string.car_fill_all, Toast.LENGTH_SHORT).show();
            return;
        }
        // The spinner's position indexes the values array, which works only while the names and
        // values arrays have the same length and order.
        Car newCar = new Car(make, model, colorValues.get(colorSpinner.getSelectedItemPosition()), Integer.parseInt(seats));
        Intent result = new Intent();
        result.putExtra("newCar", (Serializable) newCar);
        // "position" is present only when editing, so the caller can tell an edit from an add.
        if (position >= 0) {
            result.putExtra("position", position);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
