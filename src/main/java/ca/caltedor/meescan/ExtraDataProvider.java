package ca.caltedor.meescan;

import android.app.Activity;

/**
 * A library's own curbside form, found by class name (see CurbsidePickupFragment).
 */
interface ExtraDataProvider
{
    void show(Activity activity, ExtraDataCallback callback);
}
