package ca.caltedor.meescan;

/**
 * The result of loading the patron's account, with the amount owing.
 */
interface AccountLoadCallback
{
    void onResult(boolean success, String message, double amountOwing);
}
