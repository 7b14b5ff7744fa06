/*
 * Models one offered ride: an ordered route of Points, the car, the free seats, two date strings,
 * the driver's profile fields, and the origin and destination addresses. It moves between Android
 * components through Parcelable, so the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. It can also be Java-serialized or bound by Jackson, which skips
 * unknown JSON properties. The route methods build on one another: the three nearest-point lookups
 * scan every route point with the haversine helper distanceInKM, calculateDistance finds both ends
 * with nearestPointIndex and sums the route segments between them, and cost and points are that
 * distance times 1.8.
 */
package com.syledor.syledor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
* Ride is use to save individual rides
*
*/
@JsonIgnoreProperties(ignoreUnknown = true)

public class Ride implements Parcelable, Serializable {

    private String id;
    private String userId;
    /**
     * Ordered route points. The list constructors and setRoute store the caller's list itself, so
     * later changes the caller makes to it show up here; every distance method needs it to be
     * non-null.
     */
    private List<Point> route;
    private Car car;
    private int availableSpaces;
    /**
     * Several constructors put their date argument into datestr and leave this null; only the
     * constructors taking both date and datestr, the setter and the parcel fill it.
     */
    private String date;
    private String datestr;
    /**
     * No constructor sets this; it stays 0.0 until setDriverRating or a parcel supplies it.
     */
    private float driverRating;
    private String nickname = null;
    private String org = null;
    private int edad = 0;
    private String genero = null;
    private String direccionOrigen = null;
    private String direccionDestino = null;

    /**
     * Every field keeps its default and route stays null, so setRoute must come before any
     * distance method; Jackson can create instances through this constructor and fill them with
     * setters.
     */
    public Ride(){
        //DO NOTHING
    }

    /**
     * The date argument is stored as datestr, while date and userId stay null.
     */
    public Ride(String id, List<Point> route, Car car, int availableSpaces, String date, String direccionOrigen, String direccionDestino) {
        this.id = id;
        this.route = route;
        this.car = car;
        this.availableSpaces = availableSpaces;
        this.datestr = date;
        this.date = null;
        this.direccionOrigen = direccionOrigen;
        this.direccionDestino = direccionDestino;
    }

    /**
     * As in the constructor above, the date argument goes to datestr and date stays null; this one
     * also sets userId.
     */
    public Ride(String id, String userId, List<Point> route, Car car, int availableSpaces, String date, String direccionOrigen, String direccionDestino) {
        this.id = id;
        this.userId = userId;
        this.route = route;
        this.car = car;
        this.availableSpaces = availableSpaces;
        this.datestr = date;
        this.date = null;
        this.direccionOrigen = direccionOrigen;
        this.direccionDestino = direccionDestino;
    }

    /**
     * Fills the profile fields, but userId stays null and the date argument is again stored in
     * datestr.
     */
    public Ride(String id, List<Point> route, Car car, int availableSpaces, String date, String nickname, String org, int edad, String genero, String direccionOrigen, String direccionDestino) {
        this.id = id;
        this.route = route;
        this.car = car;
        this.availableSpaces = availableSpaces;
        this.datestr = date;
        this.date = null;
        this.nickname = nickname;
        this.org = org;
        this.edad = edad;
        this.genero = genero;
        this.direccionOrigen = direccionOrigen;
        this.direccionDestino = direccionDestino;
    }

    /**
     * Keeps date and datestr as separate values; userId, the profile fields and driverRating keep
     * their defaults.
     */
    public Ride(String id, List<Point> route, Car car, int availableSpaces, String date, String datestr, String direccionOrigen, String direccionDestino) {
        this.id = id;
        this.route = route;
        this.car = car;
        this.availableSpaces = availableSpaces;
        this.date = date;
        this.datestr = datestr;
        this.direccionOrigen = direccionOrigen;
        this.direccionDestino = direccionDestino;
    }

    public Ride(String id, String userId, List<Point> route, Car car, int availableSpaces, String date, String datestr, String nickname, String org, int edad, String genero, String direccionOrigen, String direccionDestino) {
        this.id = id;
        this.userId = userId;
        this.route = route;
        this.car = car;
        this.availableSpaces = availableSpaces;
        this.date = date;
        this.datestr = datestr;
        this.nickname = nickname;
        this.org = org;
        this.edad = edad;
        this.genero = genero;
        this.direccionOrigen = direccionOrigen;
        this.direccionDestino = direccionDestino;
    }

    /**
     * Copies the array elements into a new ArrayList, so later changes to the caller's array do
     * not reach the route; userId stays null.
     */
    public Ride(String id, Point[] route, Car car, int availableSpaces, String date, String datestr, String direccionOrigen, String direccionDestino) {
        this.id = id;
        this.route = new ArrayList<Point>();
        this.car = car;
        this.availableSpaces = availableSpaces;
        this.date = date;
        this.datestr = datestr;
        this.direccionOrigen = direccionOrigen;
        this.direccionDestino = direccionDestino;
        for (int i = 0; i < route.length; i++) {
            this.route.add(route[i]);
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them; adding, removing or reordering a
     * field in one method without the other shifts every later read. ScheduledRide reads its own
     * fields after this returns.
     */
    protected Ride(Parcel in) {
        id = in.readString();
        userId = in.readString();
        // Passing Point's class loader lets the elements written by writeList be rebuilt as
        // Points.
        route = in.readArrayList(Point.class.getClassLoader());
        car = in.readParcelable(Car.class.getClassLoader());
        availableSpaces = in.readInt();
        date = in.readString();
        datestr = in.readString();
        driverRating = in.readFloat();
        nickname = in.readString();
        org = in.readString();
        edad = in.readInt();
        genero = in.readString();
        direccionOrigen = in.readString();
        direccionDestino = in.readString();
    }



    /**
     * Returns a new Point built from the latitude and longitude of the closest route entry, not
     * the list element itself. Only points under the 100000 km cap count, the strict test keeps
     * the first point on ties, and an empty route returns null.
     */
    public Point nearestPoint(Point coordinate) {

        Double distance = 100000.0;
        Point currentPoint = null;

        for (int i = 0; i < route.size(); i++) {
            if (distanceInKM(coordinate.getLat(), coordinate.getLon(), route.get(i).getLat(), route.get(i).getLon()) < distance) {
                distance = distanceInKM(coordinate.getLat(), coordinate.getLon(), route.get(i).getLat(), route.get(i).getLon());
                currentPoint = new Point(route.get(i).getLat(), route.get(i).getLon());
            }
        }
        return currentPoint;
    }

    /**
     * Same scan as nearestPoint, but returns the smallest distance in meters, truncated by the
     * cast: 0.2497 km gives 249. An empty route returns the starting cap of 100000 km as
     * 100000000.
     */
    public long nearestPointDistanceInMeters(Point coordinate) {

        double distance = 100000.0;

        for (int i = 0; i < route.size(); i++) {
            if (distanceInKM(coordinate.getLat(), coordinate.getLon(), route.get(i).getLat(), route.get(i).getLon()) < distance) {
                distance = distanceInKM(coordinate.getLat(), coordinate.getLon(), route.get(i).getLat(), route.get(i).getLon());
            }
        }
        return (long) (distance * 1000);
    }

    /**
     * Returns the index of the closest route point, the first one on ties. An empty route also
     * returns 0, so that result alone cannot be told apart from a match at the first point.
     */
    public Integer nearestPointIndex(Point coordinate) {

        Double distance = 100000.0;
        Integer currentIndex = 0;

        for (int i = 0; i < route.size(); i++) {
            if (distanceInKM(coordinate.getLat(), coordinate.getLon(), route.get(i).getLat(), route.get(i).getLon()) < distance) {
                distance = distanceInKM(coordinate.getLat(), coordinate.getLon(), route.get(i).getLat(), route.get(i).getLon());
                currentIndex = Integer.valueOf(i);
            }
        }
        return currentIndex;
    }

    /**
     * Scales the route distance in km by 1.8: a trip spanning 5 km of route gives 9.0.
     */
    public Double calculateCostForPassenger(Point source, Point destination) {
        Double distance = calculateDistance(source, destination);
        return distance * 1.8;

    }

    /**
     * Uses the same formula as calculateCostForPassenger, so cost and points are always equal for
     * the same pair of points.
     */
    public Double calculatePointsForPassenger(Point source, Point destination) {
        Double distance = calculateDistance(source, destination);
        return distance * 1.8;

    }

    /**
     * Sums the straight segments of the route between the two nearest points, so swapping source
     * and destination gives the same result. An empty route gives 0.0.
     */
    public Double calculateDistance(Point source, Point destination) {
        Double distance = 0.0;
        if(route.size() >= 1){
            // Worked example on a four-point route: ends nearest indices 0 and 2 become 1 and 3
            // below, no correction or swap applies, and the loop adds segments 0 to 1 and 1 to 2.
            Integer nearSourceIndex = nearestPointIndex(source);
            Integer nearDestinationIndex = nearestPointIndex(destination);
            // The loop sums the segments ending at route[i], so two different ends both move up one.
            if(nearSourceIndex.intValue() != nearDestinationIndex.intValue()) {
                nearSourceIndex += 1;
                nearDestinationIndex += 1;
            }
            // After the increment above, this index can be 0 only when both ends matched point 0.
            if(nearSourceIndex <= 0)
                nearSourceIndex = 1;
            // When both ends matched point 0 on a route of two or more points, source is now 2 and
            // destination 0; the swap and the check below turn these into 1 and 2, so the result
            // is the first segment.
            if(nearDestinationIndex == 0 && route.size() > 1)
                nearSourceIndex = nearSourceIndex + 1;

            int temp = 0;
            // A source nearest point 3 and a destination nearest point 0 arrive here as 4 and 1
            // and leave as 1 and 4, so the loop sums the segments from 0 to 1 through 2 to 3.
            if(nearSourceIndex > nearDestinationIndex) {
                temp = nearSourceIndex;
                nearSourceIndex = nearDestinationIndex;
                nearDestinationIndex = temp;
            }

            //If the source and destination points are the "same" then calculate the distance between
            //the next point that is further up
            if(nearSourceIndex.intValue() == nearDestinationIndex.intValue()) {
                // For example, both ends nearest point 1 give indices 1 and 2, so only the segment
                // from 0 to 1 is added.
                nearDestinationIndex += 1;
            }
            // Index 0 reaches here only when both ends matched point 0. Raising it to 1 keeps
            // route.get(i - 1) in range, and on a one-point route the loop then runs zero times
            // and returns 0.0.
            if(nearSourceIndex <= 0)
                nearSourceIndex = 1;
            for (int i = nearSourceIndex; i < nearDestinationIndex; i++) {
                distance += distanceInKM(route.get(i - 1).getLat(), route.get(i - 1).getLon(), route.get(i).getLat(), route.get(i).getLon());
            }
        }
        return distance;
    }

    /**
     * Haversine great-circle distance. The radius is in miles, so radius times the central angle
     * gives miles; times 1609 meters per mile and divided by 1000, it gives kilometers. Points one
     * degree of latitude apart give about 69.09 miles, 111171 m and 111.17 km.
     */
    private double distanceInKM(double lat_a, double lng_a, double lat_b, double lng_b) {
        double earthRadius = 3958.75;
        double latDiff = Math.toRadians(lat_b - lat_a);
        double lngDiff = Math.toRadians(lng_b - lng_a);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians(lat_b)) *
                        Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = earthRadius * c;

        int meterConversion = 1609;

        // Converting through float keeps only about seven significant digits before the division,
        // so the returned double carries float precision.
        return new Float(distance * meterConversion).floatValue() / 1000;
    }

    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this ride's route.
     */
    public List<Point> getRoute() {
        return route;
    }

    /**
     * Builds a new list holding each point's toString in route order; a null route yields an empty
     * list instead of failing.
     */
    public List<String> getRouteString() {
        List<String> routeString = new ArrayList<String>();
        for(int i = 0; route != null && i < route.size(); i++){
            routeString.add(i,route.get(i).toString());
        }
        return routeString;
    }

    public void setRoute(List<Point> route) {
        this.route = route;
    }

    public Car getCar() {
        return car;
    }

    public void setCar(Car car) {
        this.car = car;
    }

    public int getAvailableSpaces() {
        return availableSpaces;
    }

    public void setAvailableSpaces(int availableSpaces) {
        this.availableSpaces = availableSpaces;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDatestr() {
        return datestr;
    }

    public void setDatestr(String datestr) {
        this.datestr = datestr;
    }

    public float getDriverRating() {
        return driverRating;
    }

    public void setDriverRating(float driverRating) {
        this.driverRating = driverRating;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public int getEdad() {
        return edad;
    }

    public void setEdad(int edad) {
        this.edad = edad;
    }

    public String getGenero() {
        return genero;
    }

    public void setGenero(String genero) {
        this.genero = genero;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDireccionOrigen(){return direccionOrigen;}

    public void setDireccionOrigen(String direccionOrigen){this.direccionOrigen = direccionOrigen;}

    public String getDireccionDestino(){return direccionDestino;}

    public void setDirecionDestino(String direcionDestino){this.direccionDestino = direcionDestino;}

    @Override
    public String toString() {
        return "Ride{" +
                "id='" + id + '\'' +
                ", userId='" + userId + '\'' +
                ", route=" + route +
                ", car=" + car +
                ", availableSpaces=" + availableSpaces +
                ", date='" + date + '\'' +
                ", datestr='" + datestr + '\'' +
                ", driverRating=" + driverRating +
                ", nickname='" + nickname + '\'' +
                ", org='" + org + '\'' +
                ", edad=" + edad +
                ", genero='" + genero + '\'' +
                ", direccionOrigen='"+ direccionOrigen+'\'' +
                ", direcionDestino='"+ direccionDestino+'\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format read back by Ride(Parcel), and ScheduledRide appends its
        // own fields directly after these, so any change here must be matched in both readers.
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeList(route);
        dest.writeParcelable(car, flags);
        dest.writeInt(availableSpaces);
        dest.writeString(date);
        dest.writeString(datestr);
        dest.writeFloat(driverRating);
        dest.writeString(nickname);
        dest.writeString(org);
        dest.writeInt(edad);
        dest.writeString(genero);
        dest.writeString(direccionOrigen);
        dest.writeString(direccionDestino);
    }

    /**
     * Android rebuilds a Ride from a parcel through this static field; ScheduledRide declares its
     * own, which is used for that subclass.
     */
    public static final Creator<Ride> CREATOR = new Creator<Ride>() {
        @Override
        public Ride createFromParcel(Parcel in) {
            return new Ride(in);
        }

        @Override
        public Ride[] newArray(int size) {
            return new Ride[size];
        }
    };
}
