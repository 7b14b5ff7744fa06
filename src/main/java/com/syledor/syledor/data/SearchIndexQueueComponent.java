/*
 * Holds a campus id, an integer interval and a geo index string as one mutable value; the
 * constructor sets all three and each setter replaces one field with no checks, so null strings
 * and any int interval are accepted.
 */
package com.syledor.syledor.data;

public class SearchIndexQueueComponent {

    private String campusId;
    private int interval;
    private String geoIndex;

    public SearchIndexQueueComponent(String campusId, int interval, String geoIndex){
        this.campusId = campusId;
        this.interval = interval;
        this.geoIndex = geoIndex;
    }

    public String getCampusId() {
        return campusId;
    }

    public void setCampusId(String campusId) {
        this.campusId = campusId;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getGeoIndex() {
        return geoIndex;
    }

    public void setGeoIndex(String geoIndex) {
        this.geoIndex = geoIndex;
    }
}
