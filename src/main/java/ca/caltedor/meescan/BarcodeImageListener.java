/*
 * Gets the outcome of a BarcodeImageLoader fetch, on the main thread.
 */
package ca.caltedor.meescan;

import android.graphics.Bitmap;

interface BarcodeImageListener
{
    void onError();

    void onLoaded(Bitmap bitmap);
}
