package app.util;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {

    /**
     * Thin wrapper that returns a new channel built from id, name and importance, in that order,
     * with no further settings.
     */
    public static NotificationChannel create(String id, CharSequence name,  int importance)
    {
        NotificationChannel channel = new NotificationChannel(id, name, importance);

        return channel;
    }

}
