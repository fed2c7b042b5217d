package ca.caltedor.meescan;

/**
 * The result of loading the library profile. downloadUrl names the library's own app, if any.
 */
interface ActivationCallback
{
    void onResult(boolean success, String errorText, String downloadUrl);
}
