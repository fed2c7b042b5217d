package ca.caltedor.meescan;

import android.content.DialogInterface;

/**
 * Opens the GPS help page; the startup checks run again when the opening screen comes back.
 */
class GeoHelpListener implements DialogInterface.OnClickListener {

    final GeoCallback geoCallback;

    GeoHelpListener(GeoCallback geoCallback) {
        this.geoCallback = geoCallback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // geoCallback.callback isn't answered here.
        geoCallback.activity.openGpsHelp();
    }
}
