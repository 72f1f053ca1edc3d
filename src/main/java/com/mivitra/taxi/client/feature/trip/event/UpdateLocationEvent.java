/*
 * Plain bean with a no-argument constructor and setters, so Gson can build it and fill the fields
 * by name.
 */
package com.mivitra.taxi.client.feature.trip.event;

/**
 * A driver's position. Gson reads it from the "f3" push, so the field names are its keys:
 * {"userId": ..., "lat": ..., "lon": ...}. focusDirection is set on the client only.
 */
public class UpdateLocationEvent {
	private String userId;
	/**
	 * Latitude and longitude as sent; a missing key leaves 0.0, because Gson keeps the field
	 * defaults.
	 */
	private double lat;
	private double lon;
	/**
	 * Absent from the push, so after parsing it stays false until client code sets it.
	 */
	private boolean focusDirection;

	public UpdateLocationEvent() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public boolean isFocusDirection() {
		return focusDirection;
	}

	public void setFocusDirection(boolean focusDirection) {
		this.focusDirection = focusDirection;
	}
}
