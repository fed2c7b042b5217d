package ca.caltedor.meescan;

import android.graphics.Bitmap;

/**
 * The patron barcode image, or null when there is none.
 */
interface BarcodeCallback
{
    void onResult(Bitmap bitmap);
}
