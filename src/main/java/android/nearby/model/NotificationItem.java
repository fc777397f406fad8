/*
 * Plain immutable holder pairing a BlockedPerson with one entry or exit event and the time it
 * happened.
 */
package android.nearby.model;

/**
 * One entry (event 0) or exit (event 1) of a person, with its time; the screens show no reader.
 */
public class NotificationItem
{
    private final BlockedPerson person;
    /**
     * Stored as given; nothing here limits it to 0 or 1.
     */
    private final int event;
    private final long notificationTimeMillis;

    public NotificationItem(BlockedPerson person, int event, long notificationTimeMillis, String reader)
    {
        this.person = person;
        this.event = event;
        this.notificationTimeMillis = notificationTimeMillis;
    }

    public BlockedPerson getPerson()
    {
        return person;
    }

    public int getEvent()
    {
        return event;
    }

    public long getNotificationTimeMillis()
    {
        return notificationTimeMillis;
    }
}
