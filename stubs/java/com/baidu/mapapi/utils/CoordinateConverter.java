// Stand-in for the Baidu map SDK's com.baidu.mapapi.utils.CoordinateConverter: the SDK is not
// served by any reachable registry. convert() does the real COMMON (GCJ-02) -> BD-09 conversion.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType {
        COMMON
    }

    private LatLng source;

    public CoordinateConverter() {
    }

    /**
     * The type is ignored here; the Baidu SDK converts according to it.
     */
    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        source = latLng;
        return this;
    }

    // GCJ-02 -> BD-09
    public LatLng convert() {
        double x = source.longitude, y = source.latitude;
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * xPi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * xPi);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }
}
