/*
 * Holds one immutable access-point sighting: a MacAddress, two ints, a millisecond time, a
 * Timestamp and an SSID. Ordering, equality and hashing are keyed on the MAC and then the
 * Timestamp. compareRecords supplies that key, and compareTo and equals both rest on it. As a
 * result, records that differ only in SSID, the ints or the millisecond time count as equal.
 */
package com.fenbetia.spi.wifi;

import com.fenbetia.spi.Timed;
import com.fenbetia.spi.Timestamp;

public class AccessPointRecord implements Timed, MacAddressed, Comparable {
    private final MacAddress mac;
    private final int channel;
    private final long timestamp;
    private final Timestamp signal;
    private final String ssid;
    private final int flags;

    public AccessPointRecord(MacAddress mac, int channel, long timestamp, Timestamp signal, String ssid) {
        this(mac, channel, timestamp, signal, ssid, 0);
    }
    
    public AccessPointRecord(MacAddress mac, int channel, long timestamp, Timestamp signal, String ssid, int flags) {
        this.mac = mac;        
        this.channel = channel;
        this.timestamp = timestamp;
        this.signal = signal;
        // An SSID longer than 32 characters is stored as null, the same as a missing one, so a
        // 33-character name makes getSsid return null.
        this.ssid = (ssid == null || ssid.length() > 32) ? null : ssid;
        this.flags = flags;
    }

    public int compareRecords(AccessPointRecord o) {
        // A null argument sorts this record after it, which also makes equals return false for
        // null.
        if (o == null) {
            return 1;
        }
        
        int c = this.mac.compareWith(o.mac);
        if (c != 0) return c;

        return this.signal.compareTimestamp(o.signal);
    }
    
    @Override
    public Timestamp getTimestamp() {
        return signal;
    }

    @Override
    public MacAddress getCell() {
        return mac;
    }

    public int getChannel() {
        return channel;
    }

    // The names callers use: the MAC, the signal strength in dBm (held in channel) and the
    // frequency in MHz (held in flags).
    public MacAddress getMac() {
        return mac;
    }

    public MacAddress getMacAddress() {
        return mac;
    }

    public int getRssi() {
        return channel;
    }

    public int getSignalStrength() {
        return channel;
    }

    public int getFrequency() {
        return flags;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for an argument that is not an AccessPointRecord.
        return compareRecords((AccessPointRecord)o);
    }

    public long getTimeMillis() {
        return timestamp;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public boolean equals(Object o) {
        try {
            // Unlike compareTo, a non-record argument gives false here rather than an exception.
            return (compareRecords((AccessPointRecord)o) == 0);
        } catch (ClassCastException e) {
            return false;
        }
    }
    
    public int getFlags() {
        return flags;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that compareRecords compares, so equal records get equal
        // hashes.
        int hash = 17;
        hash = hash * 37 + this.mac.hashCode();
        hash = hash * 37 + (this.signal == null ? 0 : this.signal.hashCode());
        return hash;
    }

    @Override
    public String toString() {
        return "[" + this.mac + ' ' + this.ssid + ' ' + this.channel + ' ' + this.timestamp + "ms]";
    }
}
