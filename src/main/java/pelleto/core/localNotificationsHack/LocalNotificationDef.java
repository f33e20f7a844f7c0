/*
 * One parsed notification definition, filled by LocalNotificationHelper.ParseDefs, with Id derived
 * from Type.
 */
package pelleto.core.localNotificationsHack;

public class LocalNotificationDef
{
    public LocalNotificationType Type;
    public int DelayInSeconds;
    public String Title;
    public String Message;
    public int Id;
    public int Debug;
}
