package ca.caltedor.meescan;

import android.content.DialogInterface;

/**
 * Goes on without geo-activation, so the library code is entered by hand.
 */
class GeoManualListener implements DialogInterface.OnClickListener {

    final GeoCallback geoCallback;
    final boolean matched;

    GeoManualListener(GeoCallback geoCallback, boolean matched) {
        this.geoCallback = geoCallback;
        this.matched = matched;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Passes on the matched value it was built with, without running geo-activation again.
        geoCallback.callback.onResult( matched );
    }
}
