/*
 * Holds one parsed beacon sighting. Equality and hashing use only the formatted proximity UUID,
 * major and minor, so repeated sightings of the same beacon match regardless of name, MAC address
 * or signal. compareTo orders sightings by RSSI alone, strongest first.
 */
package com.midaza.positionsdk.positioning.scan.beacon;

import android.support.annotation.NonNull;

import com.midaza.positionsdk.positioning.beacon.IBeaconParser;

/**
 * A single Beacon detected by the system.
 * <p>It describes a physical beacon sending ID and signal information.
 */
public class Beacon implements Comparable {

    private final String proximityUuid;

    private final String name;

    private final String macAddress;

    private final int major;

    private final int minor;

    private final int measuredPower;

    private int rssi;

    public Beacon(String proximityUuid, String name, String macAddress, int major,  int minor, int measuredPower, int rssi) {
        // The UUID is stored in the form IBeaconParser.formatUuid returns, so equals and hashCode
        // compare that formatted value rather than the raw argument.
        this.proximityUuid = IBeaconParser.formatUuid(proximityUuid);
        this.name = name;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public int compareRssi(@NonNull Beacon beacon) {
        // Positive when the argument is stronger, so sorting puts higher RSSI first; for example
        // this -80 and argument -60 gives -60 - (-80) = 20, placing this after the argument.
        return beacon.rssi - this.rssi;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        // The cast means comparing with anything other than a Beacon throws ClassCastException.
        return compareRssi((Beacon) o);
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Beacon beacon = (Beacon) o;
        return major == beacon.major && minor == beacon.minor && proximityUuid.equals( beacon.proximityUuid);
    }

    @Override
    public int hashCode() {
        int result = proximityUuid.hashCode();
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    @Override
    public String toString() {
        return "Beacon [proximityUUID=" + proximityUuid + ", name=" + name + ", macAddress=" + macAddress + ", major=" + major + ", minor=" + minor
                + ", measuredPower=" + measuredPower + ", rssi=" + rssi + "]";
    }
}
