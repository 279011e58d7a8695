package app.callback;

import core.Result;

/**
 * A <tt>ResultErrorListener</tt> is notified of an error together with the result it belongs to.
 */
public interface ResultErrorListener
{

    /**
     * Called when an error has occurred.
     * @param status       The error that occurred.
     * @param information  The result the error belongs to.
     */
    void onError(Exception status, Result information);

}
