package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.view.View;

/**
 * Cancelling the library-load error leaves the opening screen with its try-again button.
 */
class AccountDismissListener implements DialogInterface.OnCancelListener {

    final DataLoadCallback dataCallback;

    AccountDismissListener(DataLoadCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    /**
     * Only reveals the button; nothing is retried until the patron taps it.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        dataCallback.activity.tryAgainButton.setVisibility( View.VISIBLE );
    }
}
