package ca.caltedor.meescan;

/**
 * The result of ending a session: the address a receipt went to (or null) and the server's text.
 */
interface EndSessionCallback
{
    void onResult(boolean success, String email, String message);
}
