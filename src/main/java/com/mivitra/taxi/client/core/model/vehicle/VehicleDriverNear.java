/*
 * Holds the nearby-vehicle response: raw JSON for drivers, info and affiliation settings, a flat
 * list of vehicle types, and cross-zone and additional-service values. getVehicleType and
 * getVehicleTypeHourly turn the flat list into a two-level tree. They group entries that name a
 * parent type under a synthesized parent entry and sort both levels by number through
 * CustomComparator. The lookup methods search the flat list instead, first by exact vehicle type
 * and then by parent name, and their hourly variants consider only isPk entries. getVehicleType
 * sorts the stored list in place, so later lookups see it in number order.
 */
package com.mivitra.taxi.client.core.model.vehicle;

import android.text.TextUtils;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.mivitra.taxi.client.core.model.fleet.FleetInfo;
import com.mivitra.taxi.library.util.IterableUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VehicleDriverNear implements Serializable {
	private JsonElement drivers;
    private JsonElement info;
    /**
     * Gson fills this from either the vehicleType or the carTypeAffiliate key.
     */
    @SerializedName(value = "vehicleType", alternate = "carTypeAffiliate")
    private List<VehicleNear> vehicleType;
    private JsonElement affiliationSetting;
    private boolean crossZone;
    private FleetInfo.AdditionalService additionalService;

    public VehicleDriverNear() {
    }

    public JsonElement getDrivers() {
        return drivers;
    }

    public void setDrivers(JsonElement drivers) {
        this.drivers = drivers;
    }

    /**
     * Returns a new list on each call, but the leaf entries placed in it are the stored
     * VehicleNear objects themselves, not copies.
     */
    public List<VehicleNear> getVehicleType() {
        List<VehicleNear> vehicles = new ArrayList<>();
        // Sorting first means children are visited in ascending number. A new parent therefore
        // takes its number from its lowest-numbered child, while its icon and is value come from
        // the highest, since each later child overwrites them. For example, B(no 1, parent Van),
        // C(no 2) and A(no 3, parent Van) give Van numbered 1, with children B and A and A's icon,
        // followed by C.
        Collections.sort(vehicleType, new CustomComparator());
        for (VehicleNear vehicle: vehicleType) {
            //child
            if (!TextUtils.isEmpty(vehicle.getParentVehicleType())) {
                // indexOf compares against a throwaway VehicleNear built from the parent name, so
                // grouping depends on how VehicleNear defines equality.
                int index = vehicles.indexOf(new VehicleNear(vehicle.getParentVehicleType()));
				if (index > -1) {
                    //exist
                    if (vehicles.get(index).getChild() == null)
                        vehicles.get(index).setChild(new ArrayList<>());
                    vehicles.get(index).getChild().add(vehicle);
                    vehicles.get(index).setIcon(vehicle.getIcon());
                    vehicles.get(index).setIs(vehicle.getIs());
                } else {
                    //create parent
                    VehicleNear vehicleNear = new VehicleNear(vehicle.getParentVehicleType());
                    vehicleNear.setChild(new ArrayList<>());
                    vehicleNear.getChild().add(vehicle);
                    vehicleNear.setIcon(vehicle.getIcon());
                    vehicleNear.setIs(vehicle.getIs());
                    vehicleNear.setDisplayName(vehicle.getParentVehicleType());
                    // A parent keeps any number it already has; only -1 is replaced by the child's
                    // number.
                    if (vehicleNear.getNo() == -1)
                        vehicleNear.setNo(vehicle.getNo());
                    vehicles.add(vehicleNear);
                }
            } else {
                //dont have parent
                vehicles.add(vehicle);
            }
        }

        //sort for parent
        Collections.sort(vehicles, new CustomComparator());

        //sort for child
        for (VehicleNear vehicle: vehicles) {
            // Child lists are sorted after the parents so each group also runs in ascending
            // number.
            if (vehicle.getChild() != null) {
                Collections.sort(vehicle.getChild(), new CustomComparator());
            }
        }

		return vehicles;
	}

    /**
     * Same grouping as getVehicleType, restricted to isPk entries. The stored list is not sorted
     * first, so a new parent's number, icon and is value follow input order rather than number
     * order.
     */
    public List<VehicleNear> getVehicleTypeHourly() {
        List<VehicleNear> vehicles = new ArrayList<>();
        for (VehicleNear vehicle: vehicleType) {
            if (vehicle.isPk()) {
                //child
                if (!TextUtils.isEmpty(vehicle.getParentVehicleType())) {
                    int index = vehicles.indexOf(new VehicleNear(vehicle.getParentVehicleType()));
                    if (index > -1) {
                        //exist
                        if (vehicles.get(index).getChild() == null)
                            vehicles.get(index).setChild(new ArrayList<>());
                        vehicles.get(index).getChild().add(vehicle);
                        vehicles.get(index).setIcon(vehicle.getIcon());
                        vehicles.get(index).setIs(vehicle.getIs());
                    } else {
                        //create parent
                        VehicleNear vehicleNear = new VehicleNear(vehicle.getParentVehicleType());
                        vehicleNear.setChild(new ArrayList<>());
                        vehicleNear.getChild().add(vehicle);
                        vehicleNear.setIcon(vehicle.getIcon());
                        vehicleNear.setIs(vehicle.getIs());
                        vehicleNear.setDisplayName(vehicle.getParentVehicleType());
                        if (vehicleNear.getNo() == -1)
                            vehicleNear.setNo(vehicle.getNo());
                        vehicles.add(vehicleNear);
                    }
                } else {
                    //dont have parent
                    vehicles.add(vehicle);
                }
            }
        }

        //sort for parent
        Collections.sort(vehicles, new CustomComparator());

        //sort for child
        for (VehicleNear vehicle: vehicles) {
            if (vehicle.getChild() != null) {
                Collections.sort(vehicle.getChild(), new CustomComparator());
            }
        }

        return vehicles;
    }

    public JsonElement getInfo() {
        return info;
    }

    public void setInfo(JsonElement info) {
        this.info = info;
    }

    /**
     * Tries an exact vehicleType match first, then falls back to the first entry whose parent name
     * equals type, and returns null if neither exists. The search runs over the stored list in its
     * current order.
     */
    public VehicleNear getVehicleNearByType(String type) {
		VehicleNear vehicleNear = getVehicle(vehicleType, type);
        if (vehicleNear == null) {
            vehicleNear = getVehicleTypeParent(vehicleType, type);
        }
        return vehicleNear;
	}
    
    /**
     * Returns 0 when affiliationSetting is absent, is not a JSON object, or lacks a non-null
     * maximumBookAhead.
     */
    public long getMaximumBookAhead() {
    	long maximumBookAhead = 0;
    	if ((affiliationSetting != null) && affiliationSetting.isJsonObject()) {
    		JsonObject setting = affiliationSetting.getAsJsonObject();
            if (setting.has("maximumBookAhead") && !setting.get("maximumBookAhead").isJsonNull())
            	maximumBookAhead = setting.get("maximumBookAhead").getAsLong();
    	}
    	return maximumBookAhead;
    }

    public VehicleNear getVehicleNearByTypeHourly(String type) {
        VehicleNear vehicleNear = getVehicleHourly(vehicleType, type);
        if (vehicleNear == null) {
            vehicleNear = getVehicleTypeParentHourly(vehicleType, type);
        }
        return vehicleNear;
    }

	/**
	 * Expects vehicle to resolve to an entry or a parent name, since the lookup result is used
	 * directly.
	 */
	public String getUrl(String vehicle) {
        VehicleNear vehicleNear = getVehicleNearByType(vehicle);
        return vehicleNear.getIcMap();
	}

    private VehicleNear getVehicle(List<VehicleNear> list, final String vehicleType) {
        final Predicate<VehicleNear> predicate = new Predicate<VehicleNear>() {
            @Override
            public boolean apply(VehicleNear vehicle) {
                // Entries with an empty vehicle type never match.
                return !TextUtils.isEmpty(vehicle.getVehicleType()) && vehicle.getVehicleType().equals(vehicleType);
            }
        };
        Optional<VehicleNear> optional = IterableUtil.tryFind(list, predicate);
        return optional.orNull();
    }

    private VehicleNear getVehicleTypeParent(List<VehicleNear> list, final String vehicleType) {
        final Predicate<VehicleNear> parentPredicate = new Predicate<VehicleNear>() {
            @Override
            public boolean apply(VehicleNear vehicle) {
                return !TextUtils.isEmpty(vehicle.getParentVehicleType()) && vehicle.getParentVehicleType().equals(vehicleType);
            }
        };
        Optional<VehicleNear> optionalVehicleParent = IterableUtil.tryFind(list, parentPredicate);
        return optionalVehicleParent.orNull();
    }

    /**
     * Only isPk entries are candidates; the first whose vehicleType equals the argument is
     * returned.
     */
    private VehicleNear getVehicleHourly(List<VehicleNear> list, final String vehicleType) {
        final Predicate<VehicleNear> predicate = new Predicate<VehicleNear>() {
            @Override
            public boolean apply(VehicleNear vehicle) {
                return vehicle.isPk() && vehicle.getVehicleType().equals(vehicleType);
            }
        };
        Optional<VehicleNear> optional = IterableUtil.tryFind(list, predicate);
        return optional.orNull();
    }

    /**
     * As getVehicleTypeParent, but only among isPk() entries; one without a parent name never
     * matches.
     */
    private VehicleNear getVehicleTypeParentHourly(List<VehicleNear> list, final String vehicleType) {
        final Predicate<VehicleNear> parentPredicate = new Predicate<VehicleNear>() {
            @Override
            public boolean apply(VehicleNear vehicle) {
                return vehicle.isPk() && !TextUtils.isEmpty(vehicle.getParentVehicleType()) && vehicle.getParentVehicleType().equals(vehicleType);
            }
        };
        Optional<VehicleNear> optionalVehicleParent = IterableUtil.tryFind(list, parentPredicate);
        return optionalVehicleParent.orNull();
    }

    public FleetInfo.AdditionalService getAdditionalService() {
        return additionalService;
    }

    public boolean isCrossZone() {
        return crossZone;
    }

    /**
     * Orders VehicleNear ascending by getNo, by subtracting the two numbers.
     */
    public class CustomComparator implements Comparator<VehicleNear> {
        @Override
        public int compare(VehicleNear o1, VehicleNear o2) {
            return o1.getNo()-o2.getNo();
        }
    }
}
