package app.callback;

/**
 * Listener that is notified of an exception.
 */
public interface ExceptionListener
{

    /**
     * Called when an error occurs.
     * @param error  The error that occurred.
     */
    public void onError(final Exception error);

    /**
     * Implementation of the <tt>ExceptionListener</tt> that does nothing with errors.
     */
    public static class NoOpExceptionListener
        implements ExceptionListener
    {

        /**
         * Errors passed here are dropped silently, so this listener fits only callers that have no
         * use for failure details.
         */
        @Override
        public void onError(Exception error)
        {
            /* No-Op */
        }

    }
}
