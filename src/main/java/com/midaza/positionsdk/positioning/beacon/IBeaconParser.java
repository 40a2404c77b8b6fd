package com.midaza.positionsdk.positioning.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

import com.midaza.positionsdk.positioning.scan.beacon.Beacon;
import com.midaza.positionsdk.positioning.scan.beacon.Preconditions;

/**
 * Parses iBeacon advertisements from BLE scan records.
 */
@SuppressLint("NewApi")
public class IBeaconParser {
    public static final String TAG = IBeaconParser.class.getSimpleName();

    /**
     * Used to cast bytes to unsigned ints.
     */
    private static int toUnsigned(byte b) {
        return (0x000000FF & b);
    }

    /**
     * Walks the scan record as length-prefixed AD structures and returns a Beacon only for the
     * first manufacturer-specific field (type 0xff); null for empty input, a malformed record or a
     * non-iBeacon manufacturer field.
     */
    public static Beacon parseIBeacon(BluetoothDevice device, int rssi, byte[] scanData) {
        if (scanData == null || scanData.length == 0) {
            return null;
        }
        // The whole record as lower-case hex, two characters per byte, so hex offset 2 * n is byte n.
        String deviceBytes = ByteHashCode.fromBytes(scanData).toString();
        int i = 0;
        int fieldLength, fieldType;
        while (i < scanData.length) {
            // A zero length byte marks the end of the significant data, so the walk stops there.
            fieldLength = toUnsigned(scanData[i]);
            if (fieldLength == 0) break;
            // exit loop if there is no room left for the field type
            if (i + 1 >= scanData.length) break;
            // try to find iBeacon prefix in any field, not just the first one
            fieldType = toUnsigned(scanData[i + 1]);
            // Only the first manufacturer field is examined; if it is not an iBeacon the method
            // returns null instead of scanning further fields.
            if (fieldType == 0xff) {
                // the iBeacon payload must fit completely in the scan record
                if (i + 26 >= scanData.length || deviceBytes.length() < 38 + 12) {
                    return null;
                }
                // next two bytes 0x004c - Manufacturer, then 0x02 0x15 - iBeacon
                if (toUnsigned(scanData[i + 2]) != 0x4c || toUnsigned(scanData[i + 3]) != 0x00
                        || toUnsigned(scanData[i + 4]) != 0x02 || toUnsigned(scanData[i + 5]) != 0x15) {
                    return null;
                }
                // ok this looks like an iBeacon

                // the UUID is bytes i + 6 to i + 22 of the same field
                int uuidStart = 2 * (i + 6);
                String uuidString = String.format(
                        "%s-%s-%s-%s-%s",
                        deviceBytes.substring(uuidStart, uuidStart + 8),
                        deviceBytes.substring(uuidStart + 8, uuidStart + 12),
                        deviceBytes.substring(uuidStart + 12, uuidStart + 16),
                        deviceBytes.substring(uuidStart + 16, uuidStart + 20),
                        deviceBytes.substring(uuidStart + 20, uuidStart + 32)
                );
                // Major and minor are big-endian 16-bit values, e.g. bytes 0x01 0x02 give 0x0102 =
                // 258.
                int major = toUnsigned(scanData[i + 22]) * 0x100 +
                        toUnsigned(scanData[i + 23]);
                int minor = toUnsigned(scanData[i + 24]) * 0x100 +
                        toUnsigned(scanData[i + 25]);
                // Kept signed: the calibrated power byte is a negative dBm value, e.g. 0xC5 reads
                // as -59.
                byte txPower = scanData[i + 26];

                return new Beacon(
                        uuidString,
                        device.getName(),
                        device.getAddress(),
                        major,
                        minor,
                        txPower,
                        rssi
                );
            }
            // Skip the length byte plus the field body; e.g. a field of length 2 at i=0 moves the
            // cursor to 3.
            i += fieldLength + 1;
        }
        return null;
    }


    /**
     * Normalizes a proximity UUID to the lower-case form with dashes.
     */
    public static String formatUuid(String proximityUuid) {
        // Accepts input with or without dashes and in any case; anything that is not 32 characters
        // after stripping dashes fails the precondition.
        proximityUuid = proximityUuid.replace("-", "").toLowerCase();
        Preconditions.checkArgument(proximityUuid.length() == 32,
                "Proximity UUID must be 32 characters without dashes");
        return String.format("%s-%s-%s-%s-%s",
                proximityUuid.substring(0, 8),
                proximityUuid.substring(8, 12),
                proximityUuid.substring(12, 16),
                proximityUuid.substring(16, 20),
                proximityUuid.substring(20, 32));
    }
}
