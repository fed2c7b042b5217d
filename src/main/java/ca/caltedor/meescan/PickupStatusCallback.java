package ca.caltedor.meescan;

/**
 * The active pickup request, or null with an error message.
 */
interface PickupStatusCallback
{
    /**
     * When result is null, message says why.
     */
    void onResult(PickupRequest result, String message);
}
