/*
 * Walks the raw advertisement bytes once and maps each service data UUID to the bytes that follow
 * it; later lookups read only that map.
 */
package android.nearby.bluetooth.le;

import android.nearby.bluetooth.UuidUtils;
import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The advertisement data of a scan: its raw bytes and the service data found in them.
 */
public final class ScanRecord
{
    /**
     * Standard advertising data type values for service data carrying a 16-, 32- and 128-bit UUID.
     */
    private static final int SERVICE_DATA_16_BIT = 0x16;
    private static final int SERVICE_DATA_32_BIT = 0x20;
    private static final int SERVICE_DATA_128_BIT = 0x21;

    private final byte[] bytes;

    private final Map<ParcelUuid, byte[]> serviceData;

    private ScanRecord(byte[] bytes, Map<ParcelUuid, byte[]> serviceData)
    {
        this.bytes = bytes;
        this.serviceData = serviceData;
    }

    /**
     * Reads the length-type-value structures of an advertisement; a structure that runs past the
     * end stops the reading.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord)
    {
        if (scanRecord == null) {
            return null;
        }
        Map<ParcelUuid, byte[]> serviceData = new HashMap<ParcelUuid, byte[]>();
        int position = 0;
        while (position < scanRecord.length) {
            // The length byte counts the type byte plus its data. Example: 05 16 0D 18 AA BB reads
            // length 5, type 0x16, UUID bytes 0D 18 and data AA BB, and ends at position 6.
            int length = scanRecord[position++] & 0xFF;
            // A zero length, such as padding after the last structure, also stops the walk.
            if (length == 0 || position + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[position] & 0xFF;
            int uuidLength = type == SERVICE_DATA_16_BIT ? 2 : type == SERVICE_DATA_32_BIT ? 4
                    : type == SERVICE_DATA_128_BIT ? 16 : -1;
            // Other types, and service data too short to hold its UUID, are skipped.
            if (uuidLength > 0 && length - 1 >= uuidLength) {
                int from = position + 1;
                // A later structure with the same UUID replaces the earlier one's data.
                serviceData.put(UuidUtils.parseUuid(Arrays.copyOfRange(scanRecord, from, from + uuidLength)),
                        Arrays.copyOfRange(scanRecord, from + uuidLength, position + length));
            }
            position += length;
        }
        // The given array is kept, not copied, and getBytes returns that same array.
        return new ScanRecord(scanRecord, serviceData);
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public byte[] getServiceData(ParcelUuid serviceDataUuid)
    {
        // Returns null for a null UUID or for one the record does not carry.
        return serviceDataUuid == null ? null : serviceData.get(serviceDataUuid);
    }
}
