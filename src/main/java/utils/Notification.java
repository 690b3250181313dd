package utils;

/**
 * A message handed to NotificationListeners: its type, a name and any data.
 */
public class Notification {

    public String type;
    public String name;
    public Object data;

    public static Notification notification(String type, String name, Object data) {
        Notification n = new Notification();
        n.type = type;
        n.name = name;
        n.data = data;
        return n;
    }

    public boolean is(String type) {
        return this.type.equals(type);
    }
}
