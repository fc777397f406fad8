package android.nearby;

import android.content.Context;
import android.nearby.bluetooth.le.ScanRecord;
import android.nearby.model.Advertiser;
import android.util.Base64;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Native interface.
 */
public class Native {

    /**
     * Cache for service identifiers.
     */
    private static final Map<String, Integer> idCache = new WeakHashMap<>();

    /**
     * Cache for service UUIDs.
     */
    private static final Map<Boolean, String> uuidCache = new WeakHashMap<>();

    /**
     * Cache for toggled MAC addresses.
     */
    private static final Map<String, String> macCache = new WeakHashMap<>();

    /**
     * Cache for encoded advertisers, keyed by their content, which toString lists in full.
     */
    private static final Map<String, String> encodedCache = new WeakHashMap<>();

    /**
     * Cache for decoded advertisers; left empty, since callers change the advertisers they get.
     */
    private static final Map<String, Advertiser> advertiserCache = new WeakHashMap<>();

    private static native int getServiceByScanRecord(Context context, ScanRecord scanRecord);

    private static native int getServiceByByteArray(Context context, byte[] bytes);

    /**
     * Returns the service identifier of a scan record.
     *
     *
     * @param context The context.
     * @param scanRecord The scan record.
     *
     * @return The service identifier of the scan record.
     */
    public static int getServiceId(Context context, ScanRecord scanRecord) {
        int serviceId;

        String key = Base64.encodeToString(scanRecord.getBytes(), Base64.DEFAULT);

        synchronized (idCache) {
            Integer cachedId = idCache.get(key);

            if (cachedId == null) {
                serviceId = getServiceByScanRecord(context, scanRecord);

                idCache.put(key, serviceId);
            } else {
                serviceId = cachedId;
            }
        }

        return serviceId;
    }

    /**
     * Returns the service identifier of a byte array.
     *
     *
     * @param context The context.
     * @param bytes The bytes.
     *
     * @return The service identifier of the byte array.
     */
    public static int getServiceId(Context context, byte[] bytes) {
        int serviceId;

        String key = Base64.encodeToString(bytes, Base64.DEFAULT);

        synchronized (idCache) {
            Integer cachedId = idCache.get(key);

            if (cachedId == null) {
                serviceId = getServiceByByteArray(context, bytes);

                idCache.put(key, serviceId);
            } else {
                serviceId = cachedId;
            }
        }

        return serviceId;
    }

    private static native String toggleMacAddress(Context context, String macAddress);

    /**
     * Toggles a MAC address.
     *
     *
     * @param macAddress The MAC address.
     *
     * @return The toggled MAC address.
     */
    public static String getMac(Context context, String macAddress) {
        String toggledMacAddress;

        synchronized (macCache) {
            String cachedMac = macCache.get(macAddress);

            if (cachedMac == null) {
                toggledMacAddress = toggleMacAddress(context, macAddress);

                macCache.put(macAddress, toggledMacAddress);
            } else {
                toggledMacAddress = cachedMac;
            }
        }

        return toggledMacAddress;
    }

    private static native String getServiceUuid(boolean android);

    public static String getCachedServiceUuid(boolean android) {
        String serviceUuid;

        synchronized (uuidCache) {
            String cachedUuid = uuidCache.get(android);

            if (cachedUuid == null) {
                serviceUuid = getServiceUuid(android);

                uuidCache.put(android, serviceUuid);
            } else {
                serviceUuid = cachedUuid;
            }
        }

        return serviceUuid;
    }

    private static native byte[] encode(Context context, Advertiser advertiser, boolean skipCompression);

    /**
     * Encodes an advertiser.
     *
     *
     * @param context The context.
     * @param advertiser The advertiser.
     *
     * @return The encoded advertiser.
     */
    public static byte[] encodeAdvertiser(Context context, Advertiser advertiser, boolean skipCompression) {
        byte[] bytes;

        synchronized (encodedCache) {
            if (skipCompression) {
                bytes = encode(context, advertiser, true);
            } else {
                String key = advertiser.toString();

                String cachedBytes = encodedCache.get(key);

                if (cachedBytes == null) {
                    bytes = encode(context, advertiser, false);

                    encodedCache.put(key, Base64.encodeToString(bytes, Base64.DEFAULT));
                } else {
                    bytes = Base64.decode(cachedBytes, Base64.DEFAULT);
                }
            }
        }

        return bytes;
    }

    private static native Advertiser decode(Context context, byte[] advertiser);

    /**
     * Decodes an advertiser data.
     *
     *
     * @param advertiser The advertiser data.
     *
     * @return The decoded advertiser.
     */
    public static Advertiser decodeAdvertiser(Context context, byte[] advertiser) {
        Advertiser decodedAdvertiser;

        String key = Base64.encodeToString(advertiser, Base64.DEFAULT);

        synchronized (advertiserCache) {
            Advertiser cachedAdvertiser = advertiserCache.get(key);

            if (cachedAdvertiser == null) {
                decodedAdvertiser = decode(context, advertiser);
            } else {
                decodedAdvertiser = cachedAdvertiser;
            }
        }

        return decodedAdvertiser;
    }

    static {
        System.loadLibrary("nearby");
    }
}
