/*
 * Sits between geo-activation and the caller of verifyGeoActivation. If a library code is present
 * after the check, it passes the match flag straight on. Otherwise it blocks the user with a
 * dialog offering manual entry, retry or help, each handled by its own listener.
 */
package ca.caltedor.meescan;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import ca.caltedor.meescan.c84068422.R;

class GeoCallback implements BooleanCallback {

    final OpeningActivity activity;
    final BooleanCallback callback;
    final Context context;

    GeoCallback(OpeningActivity activity, BooleanCallback callback, Context context) {
        this.activity = activity;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public void onResult(boolean matched)
    {
        final CirculationManager account = CirculationManager.getInstance();
        // A stored library code means activation succeeded by some route, so the caller continues
        // with no dialog.
        if ( account.hasLibraryCode() ) {
            this.callback.onResult( matched );
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( this.context );
        // The dialog cannot be cancelled, so the user must pick one of the three buttons to go on.
        builder.setCancelable( false );
        builder.setTitle( activity.getString( R.string.geoactivation_failed_title ) );
        builder.setMessage( activity.getString( R.string.geoactivation_failed_text ) );
        builder.setPositiveButton( R.string.geoactivation_failed_manual, new GeoManualListener( this, matched ) );
        builder.setNegativeButton( R.string.geoactivation_failed_retry, new GeoRetryListener( this ) );
        builder.setNeutralButton( R.string.geoactivation_help, new GeoHelpListener( this ) );
        builder.show();
    }
}
