package android.nearby.model;

/**
 * One entry (event 0) or exit (event 1) of a person, with its time and the reader that took it.
 */
public class NotificationItem
{
    private final BlockedPerson person;
    private final int event;
    private final long notificationTimeMillis;
    private final String reader;

    public NotificationItem(BlockedPerson person, int event, long notificationTimeMillis, String reader)
    {
        this.person = person;
        this.event = event;
        this.notificationTimeMillis = notificationTimeMillis;
        this.reader = reader;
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
