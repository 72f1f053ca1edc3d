/*
 * Moves one booking place between the server's JSON and the app through plain getters and setters,
 * with one helper that formats the point for directions requests.
 */
package com.mivitra.mapprovider.model;

import java.io.Serializable;

/**
 * A place of a booking (pick-up, destination, saved address). Gson reads and writes it as the
 * socket's JSON, so the field names are the server's keys. geo is [longitude, latitude].
 */
public class BookingLocation implements Serializable {

    private String address;
    private String zipCode;
    private String city;
    private double[] geo;
    /**
     * Has no setter, so only Gson fills it when it reads JSON.
     */
    private String timezone;
    private String vicinity;

    public BookingLocation() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double[] getGeo() {
        return geo;
    }

    public void setGeo(double[] geo) {
        this.geo = geo;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    /**
     * "latitude,longitude", as the directions requests take it.
     */
    public String getLatLngString() {
        // Swaps the stored order: geo {106.7, 10.8} gives "10.8,106.7". geo must hold at least two
        // values, and a null array throws NullPointerException.
        return geo[1] + "," + geo[0];
    }
}
