/*
 * Pairs a ride id with a SearchIndexQueueComponent; the component is kept by reference, not
 * copied, so changes made through its setters are seen by every holder of the same object.
 */
package com.syledor.syledor.data;

public class SearchRememberElem {

    private String rideId;
    private SearchIndexQueueComponent indexComponent;

    public SearchRememberElem(String rideId, SearchIndexQueueComponent indexComponent){
        this.rideId = rideId;
        this.indexComponent = indexComponent;
    }

    public String getRideId() {
        return rideId;
    }

    public void setRideId(String rideId) {
        this.rideId = rideId;
    }

    public SearchIndexQueueComponent getIndexComponent() {
        return indexComponent;
    }

    public void setIndexComponent(SearchIndexQueueComponent indexComponent) {
        this.indexComponent = indexComponent;
    }

}
