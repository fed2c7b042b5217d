/*
 * Runs when an items-received request finishes: it shows the fragment's cancel button again, and
 * the items-received button unless the hide setting is on. On success with askToCheckout set, it
 * switches to page 0 and shows a checkout message.
 */
package ca.caltedor.meescan;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ca.caltedor.meescan.c84068422.R;

class ItemsReceivedCallback implements CurbsidePickupFragment.ResultCallback {
    final ItemsReceivedClickListener clickListener;

    ItemsReceivedCallback(ItemsReceivedClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(boolean success) {
        clickListener.fragment.itemsReceivedButton.setVisibility(clickListener.fragment.isItemsReceivedHidden() ? View.INVISIBLE : View.VISIBLE);
        clickListener.fragment.cancelRequestButton.setVisibility(View.VISIBLE);
        // A failed request, or askToCheckout being false, only restores the buttons.
        if (success && clickListener.askToCheckout) {
            MainActivity activity = (MainActivity)clickListener.fragment.getActivity();
            activity.goToPage(0);

            AlertDialog.Builder builder = new AlertDialog.Builder(clickListener.fragment.getActivity());
            builder.setTitle(clickListener.fragment.getString(R.string.curbside_itemm_received_title));
            builder.setMessage(R.string.curbside_checkout_message);
            builder.setPositiveButton(R.string.error_ok, null);
            builder.create().show();
        }
    }
}
