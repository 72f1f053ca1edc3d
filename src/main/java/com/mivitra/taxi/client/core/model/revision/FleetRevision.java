/*
 * Keeps one counter for each part of a fleet's settings, tied to that fleet by fleetId, so a
 * stored copy can be compared part by part with a fresh one. Every counter starts at 0 and changes
 * only through its setter. All fields are Strings or ints, so the whole object can be written out
 * with Java serialization.
 */
package com.mivitra.taxi.client.core.model.revision;

import java.io.Serializable;

/**
 * The revision numbers of one fleet's settings. A changed number means that part must be fetched
 * again.
 */
public class FleetRevision implements Serializable {
	/**
	 * equals is not overridden, so two revisions compare by identity. Comparing them means
	 * checking each getter in turn.
	 */
	private String fleetId;
	private int fleetInfo;
	private int fareFlat;
	private int fareLocation;
	private int fareNormal;
	private int fleetFare;
	private int vehicleType;

	public FleetRevision() {
	}

	public String getFleetId() {
		return fleetId;
	}

	public void setFleetId(String fleetId) {
		this.fleetId = fleetId;
	}

	public int getFleetInfo() {
		return fleetInfo;
	}

	public void setFleetInfo(int fleetInfo) {
		this.fleetInfo = fleetInfo;
	}

	public int getFareFlat() {
		return fareFlat;
	}

	public void setFareFlat(int fareFlat) {
		this.fareFlat = fareFlat;
	}

	public int getFareLocation() {
		return fareLocation;
	}

	public void setFareLocation(int fareLocation) {
		this.fareLocation = fareLocation;
	}

	public int getFareNormal() {
		return fareNormal;
	}

	public void setFareNormal(int fareNormal) {
		this.fareNormal = fareNormal;
	}

	public int getFleetFare() {
		return fleetFare;
	}

	public void setFleetFare(int fleetFare) {
		this.fleetFare = fleetFare;
	}

	public int getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(int vehicleType) {
		this.vehicleType = vehicleType;
	}
}
