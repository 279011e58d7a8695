package app.util;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {

    /**
     * Thin wrapper that returns a new channel built from id, name and injectMe, in that order,
     * with no further settings.
     */
    public static NotificationChannel create(String id, CharSequence name,  int injectMe)
    {
        NotificationChannel channel = new NotificationChannel(id, name, injectMe);

        return channel;
    }

}
