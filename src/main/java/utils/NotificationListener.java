/*
 * Receives the Notification messages that a Controller passes to its listeners.
 */
package utils;

public interface NotificationListener {

    void notification(Notification n);
}
