package com.syledor.syledor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A member's car, kept in the list users/<userID>/cars and inside each Ride. color is a string
 * Color.parseColor accepts, such as "#FF0000"; room is the number of seats offered.
 * Parcelable because Ride writes it with writeParcelable; Serializable for the "car"/"newCar"
 * extras and for the Serializable rides that hold it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public class Car implements Parcelable, Serializable {

    private String make;
    private String model;
    private String color;
    private int room;

    /**
     * Jackson needs this no-argument constructor to create the object before it sets the fields.
     */
    public Car() {
    }

    public Car(String make, String model, String color, int room) {
        this.make = make;
        this.model = model;
        this.color = color;
        this.room = room;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected Car(Parcel in) {
        make = in.readString();
        model = in.readString();
        color = in.readString();
        room = in.readInt();
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getRoom() {
        return room;
    }

    public void setRoom(int room) {
        this.room = room;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(color);
        dest.writeInt(room);
    }

    public static final Creator<Car> CREATOR = new Creator<Car>() {
        @Override
        public Car createFromParcel(Parcel in) {
            return new Car(in);
        }

        @Override
        public Car[] newArray(int size) {
            return new Car[size];
        }
    };
}
