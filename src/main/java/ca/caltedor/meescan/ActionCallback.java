package ca.caltedor.meescan;

/**
 * The result of a server call: on failure, message is the text to show.
 */
interface ActionCallback
{
    /**
     * GeoLocator's library-code lookup passes the code itself as message on success.
     */
    void onResult(boolean success, String message);
}
