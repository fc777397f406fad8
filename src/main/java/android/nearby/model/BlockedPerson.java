/*
 * Immutable snapshot of one person row, built by BlockedPeopleFragment from a cursor and passed
 * whole to the profile screen as a Serializable extra. It keeps the values as they were read, so a
 * changed row needs a new query and new objects. It does not override equals, so two instances
 * compare by identity.
 */
package android.nearby.model;

import java.io.Serializable;

/**
 * A person row as the screens show it: the Base64 MAC address, the alias, the decoded profile,
 * the last signal strength and time, and the person's flags.
 */
public class BlockedPerson implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Base64 text, not a readable address; the list decodes it only for display.
     */
    private final String macAddress;
    private final String alias;
    /**
     * Serialized along with this object, so Advertiser must stay Serializable.
     */
    private final Advertiser advertiser;
    private final int rssi;
    private final long currentTimeMillis;
    private final boolean favorite;
    /**
     * True for every object the blocked list builds, because its query selects blocked rows only.
     */
    private final boolean block;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;

    public BlockedPerson(String macAddress, String alias, Advertiser advertiser, int rssi, long currentTimeMillis,
            boolean favorite, boolean block, boolean notifyOnEntry, boolean notifyOnExit)
    {
        this.macAddress = macAddress;
        this.alias = alias;
        this.advertiser = advertiser;
        this.rssi = rssi;
        this.currentTimeMillis = currentTimeMillis;
        this.favorite = favorite;
        this.block = block;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public String getAlias()
    {
        return alias;
    }

    public Advertiser getAdvertiser()
    {
        return advertiser;
    }

    public int getRssi()
    {
        return rssi;
    }

    public long getCurrentTimeMillis()
    {
        return currentTimeMillis;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public boolean isBlock()
    {
        return block;
    }

    public boolean isNotifyOnEntry()
    {
        return notifyOnEntry;
    }

    public boolean isNotifyOnExit()
    {
        return notifyOnExit;
    }
}
