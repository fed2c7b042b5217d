package ca.caltedor.meescan;

/**
 * A yes/no answer, from a permission request, a geo-activation or a submitted barcode.
 */
interface BooleanCallback
{
    void onResult(boolean success);
}
