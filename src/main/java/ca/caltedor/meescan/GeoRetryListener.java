package ca.caltedor.meescan;

import android.content.DialogInterface;

class GeoRetryListener implements DialogInterface.OnClickListener {

    final GeoCallback geoCallback;

    GeoRetryListener(GeoCallback geoCallback) {
        this.geoCallback = geoCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Uses the same callback again, so the retry's answer goes to the original waiter.
        geoCallback.activity.verifyGeoActivation( geoCallback.callback );
    }
}
