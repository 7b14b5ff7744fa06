/*
 * Lists the user's cars and lets each be added, edited or deleted, while the class comment below
 * gives the save path. Taps open AddCarActivity for a result under one of two request codes, and
 * onActivityResult tells add and edit apart by that code. The activity, the User object and the
 * adapter each take the list after every change, so that the screen and the saved data match. The
 * adapter calls removeCarAt back from its delete dialog, which is why the activity hands itself to
 * the adapter.
 */
package com.syledor.syledor.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syledor.syledor.data.Car;
import com.syledor.syledor.data.User;
import com.syledor.syledor.services.FirebaseService;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the cars of the User passed in the "user" extra. Every add, edit or delete changes the
 * list in memory, then writes the cars back to users/<uid>/cars.
 */
public class CarListActivity extends AppCompatActivity  {
    /**
     * The two request codes let onActivityResult tell a new car from an edited one.
     */
    private static final int REQUEST_ADD_CAR = 0x1;
    private static final int REQUEST_EDIT_CAR = 0x2;
    ListView carList;
    User user;
    List<Car> cars ;
    CarListAdapter carsListAdapter;

    DatabaseReference ref;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_list);

        ref = FirebaseDatabase.getInstance().getReference();
        setupToolbar();

        carList = (ListView) findViewById(R.id.car_list);

        // The extra must hold a User. A user with no cars yet can return null here, and the empty
        // list that replaces it lets the adapter count rows.
        user = (User) getIntent().getSerializableExtra("user");
        cars = user.getCars();
        if(cars == null)
        {
            cars = new ArrayList<>();
        }
        carsListAdapter = new CarListAdapter(CarListActivity.this, cars);
        carsListAdapter.setCarListActivity(this);
        carList.setAdapter(carsListAdapter);

        carList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent i = new Intent(CarListActivity.this, AddCarActivity.class);
                // The index goes along with the car. AddCarActivity is expected to return it in
                // "position", so that updateCarAt replaces the same entry.
                i.putExtra("car", (java.io.Serializable) cars.get(position));
                i.putExtra("position", position);
                CarListActivity.this.startActivityForResult(i, REQUEST_EDIT_CAR);
            }
        });
        FloatingActionButton addCarButton = (FloatingActionButton) findViewById(R.id.add_car);
        addCarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are sent, so AddCarActivity opens empty and returns its car in
                // "newCar".
                CarListActivity.this.startActivityForResult(new Intent(CarListActivity.this, AddCarActivity.class), REQUEST_ADD_CAR);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both branches need RESULT_OK, so a cancelled screen changes nothing.
        if(REQUEST_ADD_CAR == requestCode && resultCode == RESULT_OK )
        {
            Car newCar = (Car) data.getSerializableExtra("newCar");

            // A result without a car leaves both the list and the database untouched.
            if(newCar != null)
            {
                cars.add(newCar);
                carsListAdapter.setCars(cars);
                user.setCars(cars);
                saveUserCars();
            }
        }

        if(REQUEST_EDIT_CAR == requestCode && resultCode == RESULT_OK )
        {
            // The default of -1 makes an edit result without a position do nothing.
            int position = data.getIntExtra("position", -1);
            if(position >= 0) {
                updateCarAt(position, (Car) data.getSerializableExtra("newCar"));
            }
        }

    }

    private void setupToolbar()
    {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.car_list_toolbar);
        setSupportActionBar(mToolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.car_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, including ids matched by neither case.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.edit_car_button:
                carsListAdapter.toggleEdit();
        }
        return true;
    }


    public void removeCarAt(int position) {

        // The position must be a valid index, or List.remove throws IndexOutOfBoundsException.
        // Removing 1 from [A, B, C] leaves [A, C]; the adapter redraws, and the shorter list is
        // saved.
        List<Car> cars = user.getCars();
        cars.remove(position);
        user.setCars(cars);
        this.cars = cars;
        carsListAdapter.setCars(user.getCars());
        saveUserCars();
    }

    /**
     * This works like removeCarAt, but it replaces the car instead. A position outside the list
     * makes List.set throw, and nothing is saved.
     */
    public void updateCarAt(int position, Car car){
        List<Car> cars = user.getCars();
        cars.set(position, car);
        user.setCars(cars);
        this.cars = cars;
        carsListAdapter.setCars(user.getCars());

        saveUserCars();
    }

    /**
     * Writes only the cars (users/<uid>/cars), so the member's other values stay as they are.
     * Nothing is saved when FirebaseService.getUser returns null.
     */
    private void saveUserCars()
    {
        DatabaseReference userRef = FirebaseService.getUser(user.getUserID());
        if (userRef != null)
        {
            userRef.child("cars").setValue(user.getCars());
        }

    }
}
