package app.callback;

import core.Result;

/**
 * A <tt>ResultErrorListener</tt> is notified of an error together with the result it belongs to.
 */
public interface ResultErrorListener
{

    /**
     * Called when an error has occurred.
     * @param error   The error that occurred.
     * @param result  The result the error belongs to.
     */
    void onError(Exception error, Result result);

}
