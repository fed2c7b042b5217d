/*
 * Handles the result of loading the library profile for OpeningActivity's account panel. On
 * failure it shows an error dialog whose retry or download action leads to the next step. On
 * success it applies any pending deep-link patron, fills the library row and starts branch lookup,
 * which continues in BranchLoadCallback.
 */
package ca.caltedor.meescan;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ca.caltedor.meescan.c84068422.R;

class DataLoadCallback implements ActivationCallback {

    final OpeningActivity activity;
    final CirculationManager account;

    DataLoadCallback(OpeningActivity activity, CirculationManager account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void onResult(boolean success, final String errorText, final String downloadUrl)
    {
        // The load can finish after the activity is gone; touching its views then is skipped.
        if ( activity.destroyed )
        {
            return;
        }

        activity.libraryProgress.setVisibility( View.INVISIBLE );

        if ( !success )
        {
            // Re-arms runStartupChecks so a retry from the dialog can run the startup sequence
            // again.
            activity.startupPending = true;

            AlertDialog.Builder builder = new AlertDialog.Builder( activity.context );
            builder.setMessage( errorText );
            builder.setOnCancelListener(new AccountDismissListener( this ));
            // A non-null downloadUrl switches the dialog title and button from error and retry to
            // a download prompt.
            builder.setTitle( activity.getString(
                    downloadUrl == null ?  R.string.error_title : R.string.download_custom_app_title ) );
            builder.setPositiveButton( activity.getString( downloadUrl == null ? R.string.error_retry : R.string.download_now ),
                    new AccountRetryListener( this, downloadUrl ) );
            builder.show();
            // A failed load discards the deep-link patron, so it is not applied on a later
            // successful load.
            activity.clearDeepLink();
        }
        else
        {
            // if a deep-link was given override the patron info
            if ( activity.hasDeepLink() ) {
                // Deep-link values replace the stored patron. The name is cleared because the link
                // carries none, and the link is cleared so it is applied only once.
                account.setPatronCode( activity.deepLinkPatronCode );
                account.setPatronDisplayCode( activity.deepLinkDisplayCode );
                account.setPatronName( null );
                account.setPatronPin( activity.deepLinkPin );
                account.setUseLoginProvider( activity.deepLinkSso );
                activity.clearDeepLink();
            }

            // Turns each literal backslash-n pair in the library name into a real line break.
            activity.libraryText.setText( account.libraryName.replace( "\\n", "\n" ) );
            activity.libraryText.setVisibility( View.VISIBLE );
            activity.libraryTitle.setVisibility( View.VISIBLE );

            // The feedback button stays hidden only when the "hide_feedback" setting is nonzero;
            // the default is 0.
            if ( CirculationManager.getInstance().getIntSetting( "hide_feedback", 0 ) == 0 ) {
                activity.feedbackButton.setVisibility( View.VISIBLE );
            }

            if ( account.enableLocation ) {
                // Clears any earlier selection so the branch found by location decides.
                // BranchLoadCallback hides this spinner.
                account.selectBranch( null );
                activity.branchProgress.setVisibility( View.VISIBLE );
            }

            // locationTimeout is in seconds and locateBranch takes milliseconds, e.g. 8 becomes
            // 8000.
            activity.locateBranch( account.locationTimeout * 1000, new BranchLoadCallback( this ) );
        }
    }
}
