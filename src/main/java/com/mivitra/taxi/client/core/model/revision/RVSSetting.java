package com.mivitra.taxi.client.core.model.revision;

import java.io.Serializable;
import java.util.List;

import com.mivitra.taxi.BuildConfig;

public class RVSSetting implements Serializable {

    private String version = BuildConfig.VERSION_NAME;
    private int userInfo;
    private int operation;
    private int inbox;
    private int maskedPhoneNumber;
    private List<FleetRevision> fleetInfo;

    public RVSSetting() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(int userInfo) {
        this.userInfo = userInfo;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public int getInbox() {
        return inbox;
    }

    public void setInbox(int inbox) {
        this.inbox = inbox;
    }

    public List<FleetRevision> getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(List<FleetRevision> fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    public int getMaskedPhoneNumber() {
        return maskedPhoneNumber;
    }

    public void setMaskedPhoneNumber(int maskedPhoneNumber) {
        this.maskedPhoneNumber = maskedPhoneNumber;
    }

    /**
     * Walks this object's fleetInfo and looks up each fleetId in otherFleetInfo. The first fleetId
     * found in both lists decides the result, and later fleets are not checked. Fleets present in
     * only one list never count as a change, so empty or disjoint lists give false. Both lists
     * must be non-null.
     */
    private boolean isFleetInfoChanged(List<FleetRevision> otherFleetInfo) {
        for (FleetRevision fleetRvs : fleetInfo) {
            //find fleetId match -> check data changes in fleet; the first match decides the result
            for (FleetRevision fleetRvsNew : otherFleetInfo) {
                if (fleetRvs.getFleetId().equals(fleetRvsNew.getFleetId())) {
                    //fleetInfo, fareFlat, fareLocation, fareNormal, fleetFare, vehicleType
                    if (fleetRvs.getFleetInfo() != fleetRvsNew.getFleetInfo()
                            || fleetRvs.getFareFlat() != fleetRvsNew.getFareFlat()
                            || fleetRvs.getFareLocation() != fleetRvsNew.getFareLocation()
                            ||fleetRvs.getFareNormal() != fleetRvsNew.getFareNormal()
                            || fleetRvs.getFleetFare() != fleetRvsNew.getFleetFare()
                            || fleetRvs.getVehicleType() != fleetRvsNew.getVehicleType())
                        //not match -> changes
                        return true;
                    else
                        return false;
                }
            }
        }
        return false;
    }

    /**
     * Only userInfo, version, fleetInfo, operation and maskedPhoneNumber are compared. A
     * difference in inbox alone returns false. The argument's fleetInfo list drives the outer loop
     * of isFleetInfoChanged.
     */
    public boolean isChanged(RVSSetting rvsSetting) {
        boolean userInfoChanged = rvsSetting.getUserInfo() != userInfo;
        // The argument's version must be non-null. An instance built with the no-arg constructor
        // starts with "4.6.0".
        boolean versionChanged = !rvsSetting.getVersion().equals(version);
        boolean fleetInfoChanged = rvsSetting.isFleetInfoChanged(fleetInfo);
        boolean operationChanged = rvsSetting.getOperation() != operation;
        boolean maskedPhoneNumberChanged = rvsSetting.getMaskedPhoneNumber() != maskedPhoneNumber;

        return userInfoChanged || versionChanged || fleetInfoChanged  || operationChanged || maskedPhoneNumberChanged;
    }
}
