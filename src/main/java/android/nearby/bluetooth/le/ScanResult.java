/*
 * Immutable holder for one device sighting; it only stores what the caller passes in and does no
 * parsing of its own.
 */
package android.nearby.bluetooth.le;

import android.bluetooth.BluetoothDevice;

/**
 * One scan result: the device, its parsed record, the signal strength and when it was seen.
 */
public final class ScanResult
{
    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;
    /**
     * In milliseconds, on whatever clock the caller used.
     */
    private final long timestampMillis;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi, long timestampMillis)
    {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestampMillis = timestampMillis;
    }

    public ScanRecord getScanRecord()
    {
        return scanRecord;
    }

    public int getRssi()
    {
        return rssi;
    }

    public long getTimestampMillis()
    {
        return timestampMillis;
    }

    @Override
    public String toString()
    {
        // The scan record is left out of the text; the device appears through its own toString.
        return "ScanResult{device=" + device + ", rssi=" + rssi + ", timestampMillis=" + timestampMillis + "}";
    }
}
