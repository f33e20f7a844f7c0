package pelleto.core.localNotificationsHack;

/**
 * The kinds of local notification. getValue() is each type's position in values(), and the
 * notification id is that value plus 10000 (see LocalNotificationHelper).
 */
public enum LocalNotificationType
{
    Unknown(0),
    Life(1),
    Day1(2),
    Day3(3),
    Day5(4),
    Day15(5);

    private final int value;

    LocalNotificationType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
