/*
 * Updates the branch and patron rows of OpeningActivity once branch lookup finishes, reaching the
 * activity and CirculationManager through the DataLoadCallback that created it. It settles which
 * branch is selected, shows it or a dimmed placeholder, and then either stops or moves on to
 * loading the patron through PatronLoadCallback. When location is enforced and no branch could be
 * chosen, the chain stops here and the retry and help buttons are offered instead.
 */
package ca.caltedor.meescan;

import android.view.View;

import ca.caltedor.meescan.c84068422.R;

class BranchLoadCallback implements BranchCallback {

    /**
     * Supplies both the activity whose views are written here and the account whose branch and
     * patron state is read and changed.
     */
    final DataLoadCallback dataCallback;

    BranchLoadCallback( DataLoadCallback dataCallback )
    {
        this.dataCallback = dataCallback;
    }

    @Override
    public void onBranchResult(Boolean gpsMatched, String forceBranch)
    {
        // DataLoadCallback showed this spinner when location is enabled; it is hidden before any
        // early return below.
        dataCallback.activity.branchProgress.setVisibility( View.INVISIBLE );

        // A forced code wins over the location rule. With location disabled, locateBranch passes
        // the only branch's code when exactly one exists, and null otherwise.
        if ( forceBranch != null )
        {
            dataCallback.account.selectBranch( forceBranch );
        }
        else if ( dataCallback.account.enableLocation &&
                  dataCallback.account.enforceLocation &&
                  !gpsMatched &&
                  dataCallback.account.hasBranch("OFFSITE") )
        {
            // Example: location enabled and enforced, gpsMatched false, no forced code, and an
            // "OFFSITE" branch configured gives that branch, so its name is shown and patron
            // loading continues. Without an "OFFSITE" branch, the selection is left as it was.
            dataCallback.account.selectBranch( "OFFSITE" );
        }

        // A branch is shown at full opacity; a missing one is shown dimmed to 0.4.
        Branch branch = dataCallback.account.getSelectedBranch();
        if ( branch != null ) {
            dataCallback.activity.branchText.setText( branch.getDisplayName() );
            dataCallback.activity.branchText.setVisibility( View.VISIBLE );
            dataCallback.activity.branchTitle.setVisibility( View.VISIBLE );
            dataCallback.activity.branchText.setAlpha( 1.0f );
            dataCallback.activity.branchTitle.setAlpha( 1.0f );
        } else {
            dataCallback.activity.branchText.setVisibility( View.VISIBLE );
            dataCallback.activity.branchTitle.setVisibility( View.VISIBLE );
            dataCallback.activity.branchText.setAlpha( 0.4f );
            dataCallback.activity.branchTitle.setAlpha( 0.4f );

            // A missing branch only blocks the flow when location is enforced and the device did
            // not match a branch. Otherwise the user is simply told that no branch is chosen.
            if ( !dataCallback.account.enforceLocation || gpsMatched ) {
                dataCallback.activity.branchText.setText( dataCallback.activity.getString( R.string.branch_not_selected ) );
            } else {
                dataCallback.activity.branchText.setText( dataCallback.activity.getString( R.string.not_at_branch ) );
                dataCallback.activity.tryAgainButton.setVisibility( View.VISIBLE );
                dataCallback.activity.gpsHelpButton.setVisibility( View.VISIBLE );
                // Returns before branchInfo is hidden and before any patron step, so the user can
                // only retry or open GPS help.
                return;
            }
        }

        // hideAllViews made branchInfo visible; it is removed from the layout once a branch
        // outcome that allows continuing is known.
        dataCallback.activity.branchInfo.setVisibility( View.GONE );

        boolean ready = dataCallback.account.isPatronReady();
        // With no patron ready, the start and login history buttons are offered without calling
        // the server.
        if ( !ready ) {
            dataCallback.activity.patronText.setText( dataCallback.activity.getString( R.string.patron_not_logged_in ) );
            dataCallback.activity.patronText.setVisibility( View.VISIBLE );
            dataCallback.activity.patronTitle.setVisibility( View.VISIBLE );
            dataCallback.activity.patronText.setAlpha( 0.4f );
            dataCallback.activity.patronTitle.setAlpha( 0.4f );
            dataCallback.activity.loginHistoryButton.setVisibility( View.VISIBLE );
            dataCallback.activity.startButton.setVisibility( View.VISIBLE );
        } else {
            // The spinner is only needed when the session must be re-established;
            // PatronLoadCallback hides it again.
            if ( !dataCallback.account.sessionValid ) {
                dataCallback.activity.patronProgress.setVisibility( View.VISIBLE );
            }

            // The chain keeps going through this instance, so PatronLoadCallback can reach the
            // activity and account via dataCallback.
            dataCallback.account.requirePatronInfo( new PatronLoadCallback( this ) );
        }
    }
}
