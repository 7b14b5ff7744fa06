/*
 * Describes one zone given by an id, a centre and a radius, with cost and points multipliers for
 * consumers and providers, a flag for whether a fee must be charged, and origin and destination
 * requirement texts. It is a plain holder with get and set pairs and no logic. Being Serializable,
 * it can travel whole in an Intent or Bundle.
 */
package com.syledor.syledor.data;

import java.io.Serializable;

/**
 * Every field type here, String, Double and boolean, is serializable, so default Java
 * serialization covers the whole object.
 */
public class CompanyRadius implements Serializable {
    String id;
    /**
     * Boxed Doubles: the empty constructor leaves them null, and unboxing a null getter result
     * into a double throws a NullPointerException.
     */
    Double centerLat, centerLon, consumerCostMultiplier, consumerPointsMultiplier, providerCostMultiplier, providerPointsMultiplier, radius;
    /**
     * False by default, including after the empty constructor.
     */
    boolean mustChargeFee;
    /**
     * Stored as given; nothing here checks or parses these texts.
     */
    String originRequirement, destinationRequirement;

    /**
     * Leaves every field at its default, null or false, for code that fills the object through
     * setters.
     */
    public CompanyRadius(){}

    /**
     * Arguments map one to one onto the fields in declaration order, with the radius after the
     * four multipliers.
     */
    public CompanyRadius(String id, Double centerLat, Double centerLon, Double consumerCostMultiplier, Double consumerPointsMultiplier, Double providerCostMultiplier, Double providerPointsMultiplier, Double radius, boolean mustChargeFee, String originRequirement, String destinationRequirement){
        this.id = id;
        this.centerLat = centerLat;
        this.centerLon = centerLon;
        this.consumerCostMultiplier = consumerCostMultiplier;
        this.consumerPointsMultiplier = consumerPointsMultiplier;
        this.providerCostMultiplier = providerCostMultiplier;
        this.providerPointsMultiplier = providerPointsMultiplier;
        this.radius = radius;
        this.mustChargeFee = mustChargeFee;
        this.originRequirement = originRequirement;
        this.destinationRequirement = destinationRequirement;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Double getCenterLat() {
        return centerLat;
    }

    public void setCenterLat(Double centerLat) {
        this.centerLat = centerLat;
    }

    public Double getCenterLon() {
        return centerLon;
    }

    public void setCenterLon(Double centerLon) {
        this.centerLon = centerLon;
    }

    public Double getConsumerCostMultiplier() {
        return consumerCostMultiplier;
    }

    public void setConsumerCostMultiplier(Double consumerCostMultiplier) {
        this.consumerCostMultiplier = consumerCostMultiplier;
    }

    public Double getConsumerPointsMultiplier() {
        return consumerPointsMultiplier;
    }

    public void setConsumerPointsMultiplier(Double consumerPointsMultiplier) {
        this.consumerPointsMultiplier = consumerPointsMultiplier;
    }

    public Double getProviderCostMultiplier() {
        return providerCostMultiplier;
    }

    public void setProviderCostMultiplier(Double providerCostMultiplier) {
        this.providerCostMultiplier = providerCostMultiplier;
    }

    public Double getProviderPointsMultiplier() {
        return providerPointsMultiplier;
    }

    public void setProviderPointsMultiplier(Double providerPointsMultiplier) {
        this.providerPointsMultiplier = providerPointsMultiplier;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public boolean isMustChargeFee() {
        return mustChargeFee;
    }

    public void setMustChargeFee(boolean mustChargeFee) {
        this.mustChargeFee = mustChargeFee;
    }

    public String getOriginRequirement() {
        return originRequirement;
    }

    public void setOriginRequirement(String originRequirement) {
        this.originRequirement = originRequirement;
    }

    public String getDestinationRequirement() {
        return destinationRequirement;
    }

    public void setDestinationRequirement(String destinationRequirement) {
        this.destinationRequirement = destinationRequirement;
    }
}
