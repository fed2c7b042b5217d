/*
 * Finishes OpeningActivity's startup chain once patron info has been requested by
 * BranchLoadCallback. It reaches the activity and account through branchCallback.dataCallback. It
 * reveals the patron row and the start and history buttons, shows the patron name or a dimmed
 * placeholder, and can jump to the main screen or offer payment depending on the result.
 */
package ca.caltedor.meescan;

import android.view.View;

import ca.caltedor.meescan.c84068422.R;

class PatronLoadCallback implements AccountLoadCallback {

    final BranchLoadCallback branchCallback;

    PatronLoadCallback(BranchLoadCallback branchCallback) {
        this.branchCallback = branchCallback;
    }

    @Override
    public void onResult( boolean success, String message, double amountOwing )
    {
        // The request can finish after the activity is destroyed; the views are then left alone.
        if ( branchCallback.dataCallback.activity.destroyed )
        {
            return;
        }

        // Hides the spinner BranchLoadCallback may have shown. The row and both buttons appear
        // whatever the outcome.
        branchCallback.dataCallback.activity.patronProgress.setVisibility( View.INVISIBLE );
        branchCallback.dataCallback.activity.patronText.setVisibility( View.VISIBLE );
        branchCallback.dataCallback.activity.patronTitle.setVisibility( View.VISIBLE );
        branchCallback.dataCallback.activity.loginHistoryButton.setVisibility( View.VISIBLE );
        branchCallback.dataCallback.activity.startButton.setVisibility( View.VISIBLE );

        // Success shows the account's patron name at full opacity; failure dims the row to 0.4
        // like the other placeholders.
        if ( success )
        {
            branchCallback.dataCallback.activity.patronText.setText( branchCallback.dataCallback.account.getPatronName() );
            branchCallback.dataCallback.activity.patronText.setAlpha( 1.0f );
            branchCallback.dataCallback.activity.patronTitle.setAlpha( 1.0f );

            // skip ahead to the main screen when there are already checked items
            if ( CirculationManager.getInstance().checkedItems.size() > 0 )
            {
                branchCallback.dataCallback.activity.openMainActivity();
            }
        }
        else
        {
            branchCallback.dataCallback.activity.patronText.setText( branchCallback.dataCallback.activity.getString(R.string.patron_not_logged_in) );
            branchCallback.dataCallback.activity.patronText.setAlpha( 0.4f );
            branchCallback.dataCallback.activity.patronTitle.setAlpha( 0.4f );

            // look for an amount owing
            if ( amountOwing > 0 )
            {
                // A payment dialog is offered only for a positive balance; zero or negative
                // amounts show nothing more.
                new PaymentHelper().showPaymentDialog( branchCallback.dataCallback.activity.context, amountOwing );
            }
        }
    }
}
