/*
 * Turns the UUID bytes found in a BLE advertisement into a ParcelUuid; ScanRecord calls parseUuid
 * once for each service data structure.
 */
package android.nearby.bluetooth;

import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Reads UUIDs as BLE advertisements carry them: 16- and 32-bit values stand on the Bluetooth base
 * UUID, 128-bit values are written whole; all are little-endian.
 */
public final class UuidUtils
{
    /**
     * This field and the next hold the two halves of the Bluetooth base UUID
     * 00000000-0000-1000-8000-00805F9B34FB. A short UUID is ORed into bits 32 to 63 of the high
     * half.
     */
    private static final long BASE_MOST_SIGNIFICANT_BITS = 0x0000000000001000L;

    private static final long BASE_LEAST_SIGNIFICANT_BITS = 0x800000805F9B34FBL;

    private UuidUtils()
    {
    }

    /**
     * The last byte ends up most significant. For example, {0x0D, 0x18} with length 2 gives
     * 0x180D.
     */
    private static long readLittleEndian(byte[] bytes, int from, int length)
    {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[from + i] & 0xFF);
        }
        return value;
    }

    /**
     * Parses a 16-, 32- or 128-bit UUID; shorter forms (an empty array is the value 0) stand on
     * the base UUID.
     */
    public static ParcelUuid parseUuid(byte[] bytes)
    {
        // Lengths 0 to 4 and 16 pass this check.
        if (bytes == null || bytes.length != 16 && bytes.length > 4) {
            throw new IllegalArgumentException("uuid length must be 2, 4 or 16 bytes");
        }
        if (bytes.length == 16) {
            // Bytes 8 to 15 form the most significant half and bytes 0 to 7 the least.
            return new ParcelUuid(new UUID(readLittleEndian(bytes, 8, 8), readLittleEndian(bytes, 0, 8)));
        }
        long value = readLittleEndian(bytes, 0, bytes.length);
        // Example: 0x180D shifted left 32 and ORed with the base gives
        // 0000180D-0000-1000-8000-00805F9B34FB.
        return new ParcelUuid(new UUID(BASE_MOST_SIGNIFICANT_BITS | (value << 32), BASE_LEAST_SIGNIFICANT_BITS));
    }
}
