package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.view.View;

/**
 * The patron confirmed that the items arrived: the request is closed, with the buttons hidden
 * until ItemsReceivedCallback restores them.
 */
class ItemsReceivedClickListener implements DialogInterface.OnClickListener {
    final CurbsidePickupFragment fragment;
    final boolean askToCheckout;

    ItemsReceivedClickListener(CurbsidePickupFragment fragment, boolean askToCheckout) {
        this.fragment = fragment;
        this.askToCheckout = askToCheckout;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // INVISIBLE hides both buttons while keeping the layout in place, so neither can be tapped
        // again during the request.
        fragment.itemsReceivedButton.setVisibility(View.INVISIBLE);
        fragment.cancelRequestButton.setVisibility(View.INVISIBLE);
        // The callback is given this listener, whose fragment and askToCheckout fields it can
        // read.
        fragment.cancelOrCloseRequest(false, true, new ItemsReceivedCallback(this));
    }
}
