package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The library-load error's button: runs the startup checks again, or with a URL opens the page
 * to download the library's own app.
 */
class AccountRetryListener implements DialogInterface.OnClickListener {

    final DataLoadCallback dataCallback;
    final String downloadUrl;

    AccountRetryListener(DataLoadCallback dataCallback, String downloadUrl) {
        this.dataCallback = dataCallback;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Without a download URL the button retries, so the startup checks run again from the
        // start.
        if ( downloadUrl == null ) {
            dataCallback.activity.runStartupChecks();
        } else {
            // With one, the URL goes to whichever app handles viewing it.
            dataCallback.activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( downloadUrl ) ) );
        }
    }
}
