/*
 * Holds one located access point, or a virtual AP that stands for several merged ones, as a
 * Location plus its MAC, group size, spread, RSSI and scan timestamp. The MAC and scan time are
 * fixed at construction. Group size, spread, RSSI and the inherited position can be rewritten,
 * which lets WpsLocationEstimator collapse a group into its head entry in place.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.spi.wifi.MacAddressed;

/**
 * A located AP (or a group of nearby APs) with its group size, spread,
 * signal strength and scan time.
 *
 */
class ClusteredAp extends Location implements Timed, MacAddressed
{
    private final MacAddress ap;
    /**
     * Also serves as the weight when the positions of merged APs are averaged.
     */
    private int groupSize;
    private double spread;
    private int rssi;
    private final Timestamp scanTime;

    ClusteredAp
        (MacAddress mac_, double lat_, double lon_,
         int group_size_, double spread_, int rssi_, Timestamp scanTime_)
    {
        super(lat_, lon_);
        ap = mac_;
        groupSize = group_size_;
        spread = spread_;
        rssi = rssi_;
        scanTime = scanTime_;
    }

    public Timestamp getTimestamp()
    {
        return scanTime;
    }

    void setSpread(double spread_)
    {
        spread = spread_;
    }

    void setGroupSize(int group_size_)
    {
        groupSize = group_size_;
    }

    public MacAddress getCell()
    {
        return ap;
    }

    void setRssi(int rssi_)
    {
        rssi = rssi_;
    }

    int getGroupSize()
    {
        return groupSize;
    }

    double getSpread()
    {
        return spread;
    }

    int getRssi()
    {
        return rssi;
    }

    public String toString()
    {
        return ("(" + ap + "," + super.toString() + "," + groupSize + 
                "," + spread + "," + rssi + ")");
    }
}
