// Stand-in for Tencent's location SDK TencentLocation (not served here): one location fix.
package com.tencent.map.geolocation;

public interface TencentLocation {

    String getProvider();

    double getLatitude();

    double getLongitude();
}
