package app.callback;

import core.Channel;
import core.Event;

/**
 * <tt>ActionCallback</tt>s handle an {@link Event} together with its {@link Channel}.
 */
public interface ActionCallback
{

    /**
     * Handles an {@link Event}.
     *
     * @param  event    The event to be handled.
     * @param  channel  The channel belonging to the event.
     */
    public void handle(final Event event, final Channel channel);

    /**
     * Simple {@link ActionCallback} implementation that only releases the channel.
     */
    public static class DefaultActionCallback
        implements ActionCallback
    {

        /**
         * Stateless, so one instance can be shared among many callers.
         */
        public DefaultActionCallback()
        {
            /* Default constructor, nothing to assign */
        }

        @Override
        public void handle(Event event, Channel channel)
        {
            // This is the only step taken; any other handling of the event has to be done by a
            // custom callback.
            channel.release();
        }

    }

}
