// Stands in for Baidu location's LocationClientOption (com.baidu.location): how to locate.
package com.baidu.location;

public class LocationClientOption {

    public LocationMode locationMode = LocationMode.Hight_Accuracy;
    /** Coordinate system asked for; fixes come in the device's own (WGS84) coordinates here. */
    public String coorType;
    /** Milliseconds between fixes; each start() gives one fix here. */
    public int scanSpan;
    /** Whether the GPS provider may answer. */
    public boolean openGps;

    public void SetIgnoreCacheException(boolean ignore) {
    }

    public void setEnableSimulateGps(boolean enable) {
    }

    public enum LocationMode {
        Hight_Accuracy
    }
}
