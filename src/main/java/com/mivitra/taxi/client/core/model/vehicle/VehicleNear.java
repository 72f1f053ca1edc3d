/*
 * Represents one vehicle type from a reply. It is mostly filled by parsing, with setters for the
 * fields the client changes. Children are attached with setChild, forming a tree, and isMulti
 * tells whether an entry has any. Equality and hashing both use vehicleType alone, so lists and
 * sets treat two entries with the same type as one even when their other fields differ.
 */
package com.mivitra.taxi.client.core.model.vehicle;

import java.io.Serializable;
import java.util.List;

/**
 * One vehicle type of the nearby-vehicle reply. A type with a parentVehicleType is shown under
 * that parent; child is filled on the client only. Two entries are equal when their vehicleType
 * is.
 */
public class VehicleNear implements Serializable {
	private String vehicleType;
	private String parentVehicleType;
	private String displayName;
	private String icon;
	private String icMap;
	private String is;
	/**
	 * Starts at -1 when the object is built through the constructor, since field initializers run
	 * there.
	 */
	private int no = -1;
	private boolean pk;
	private List<VehicleNear> child;

	public VehicleNear(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public String getParentVehicleType() {
		return parentVehicleType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcMap() {
		return icMap;
	}

	public String getIs() {
		return is;
	}

	public void setIs(String is) {
		this.is = is;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public boolean isPk() {
		return pk;
	}

	public List<VehicleNear> getChild() {
		return child;
	}

	public void setChild(List<VehicleNear> child) {
		this.child = child;
	}

	/**
	 * True when the type has a row of children to pick from.
	 */
	public boolean isMulti() {
		return child != null && !child.isEmpty();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof VehicleNear)) return false;
		VehicleNear other = (VehicleNear) o;
		// A null vehicleType equals only another null vehicleType. hashCode gives 0 in that case,
		// which keeps it consistent with this rule.
		return vehicleType != null ? vehicleType.equals(other.vehicleType) : other.vehicleType == null;
	}

	@Override
	public int hashCode() {
		return vehicleType != null ? vehicleType.hashCode() : 0;
	}
}
