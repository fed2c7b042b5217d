/*
 * Shows the patron's library account: the library and its website, the selected branch, patron
 * details, checkout and checkin rights, the receipt email, counts of loans, holds, overdue items
 * and recalls, fees with an optional payment link, and the patron barcode. onCreateView binds the
 * views and click handlers once, and populateAccount copies the state of the CirculationManager
 * singleton into them. populateAccount runs when the page is shown and after a swipe refresh whose
 * reload succeeds. The destroyed flag lets a late reload callback skip views that are already
 * gone.
 */
package ca.caltedor.meescan;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.caltedor.meescan.c84068422.R;

public class AccountFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AccountListener
{
    /**
     * Built from the application context when the fragment is constructed, so it does not need an
     * attached activity; populateAccount reads the emailReceipts and emailAddress keys from it.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext());

    private SwipeRefreshLayout refreshLayout;
    private ScrollView contentScroll;
    private TextView libraryNameText;
    private TextView libraryLinkText;
    private TextView branchNameText;
    private TextView branchAddressText;
    private TextView patronNameText;
    private TextView patronMessageText;
    private View emailContainer;
    private TextView emailText;
    private ImageView checkoutIcon;
    private TextView checkoutText;
    private ImageView checkinIcon;
    private TextView checkinText;
    private View patronCheckinContainer;
    private View loansContainer;
    private TextView loansText;
    private View holdsContainer;
    private TextView holdsText;
    private View overdueContainer;
    private TextView overdueText;
    private View recallsContainer;
    private TextView recallsText;
    private View feesContainer;
    private TextView feesText;

    private View patronBarcodeContainer;
    private TextView patronBarcodeLabel;
    private ImageView patronBarcodeImage;

    private ImageView dollarIcon;
    private LinearLayout tapToPayContainer;
    private TextView tapToPayText;

    /**
     * While either flag is true, further taps on that text are ignored, so each text has at most
     * one delayed restore pending.
     */
    private boolean activationCodeShowing = false;
    private boolean patronIdShowing = false;

    /**
     * Set in onDestroy and checked by the refresh callback before it touches any view or the
     * activity.
     */
    private boolean destroyed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment container adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_account, parent, false);
        // When inflation yields null, no views are bound and no listeners are set.
        if (view != null)
        {
            refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
            contentScroll = (ScrollView)view.findViewById(R.id.content);
            libraryNameText = (TextView)view.findViewById(R.id.library_name);
            libraryLinkText = (TextView)view.findViewById(R.id.library_link);
            branchNameText = (TextView)view.findViewById(R.id.branch_name);
            branchAddressText = (TextView)view.findViewById(R.id.branch_address);
            patronNameText = (TextView)view.findViewById(R.id.patron_name);
            patronMessageText = (TextView)view.findViewById(R.id.patron_message);
            emailContainer = view.findViewById(R.id.email_container);
            emailText = (TextView)view.findViewById(R.id.email);
            checkoutIcon = (ImageView)view.findViewById(R.id.checkout_icon);
            checkoutText = (TextView)view.findViewById(R.id.checkout);
            checkinIcon = (ImageView)view.findViewById(R.id.checkin_icon);
            checkinText = (TextView)view.findViewById(R.id.checkin);
            patronCheckinContainer = view.findViewById(R.id.patron_can_checkin_container);
            loansContainer = view.findViewById(R.id.loans_container);
            loansText = (TextView)view.findViewById(R.id.loans);
            holdsContainer = view.findViewById(R.id.holds_container);
            holdsText = (TextView)view.findViewById(R.id.holds);
            overdueContainer = view.findViewById(R.id.overdue_container);
            overdueText = (TextView)view.findViewById(R.id.overdue);
            recallsContainer = view.findViewById(R.id.recalls_container);
            recallsText = (TextView)view.findViewById(R.id.recalls);
            feesContainer = view.findViewById(R.id.fees_container);
            feesText = (TextView)view.findViewById(R.id.fees);

            patronBarcodeContainer = view.findViewById(R.id.patron_barcode_container);
            patronBarcodeLabel = (TextView)view.findViewById(R.id.patron_barcode_label);
            patronBarcodeImage = (ImageView)view.findViewById(R.id.patron_barcode);

            dollarIcon = (ImageView)view.findViewById(R.id.dollar_icon);
            tapToPayContainer = (LinearLayout)view.findViewById(R.id.tap_here_to_pay_container);
            tapToPayText = (TextView)view.findViewById(R.id.tap_here_to_pay);

            // Underlines the layout's own label text across its full length so it reads as a link.
            SpannableString spanString = new SpannableString(tapToPayText.getText());
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            tapToPayText.setText(spanString);

            // Read only here, so a changed website shows only after the view is recreated;
            // populateAccount never updates the link.
            final String website = CirculationManager.getInstance().getLibraryWebsite();
            // A null or empty website clears the text, hides the link and removes its listener, so
            // no stale URL can be opened.
            if (website != null && !website.isEmpty())
            {
                spanString = new SpannableString(website);
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                libraryLinkText.setText(spanString);
                libraryLinkText.setVisibility(View.VISIBLE);
                libraryLinkText.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Open library website
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                        startActivity(browserIntent);
                    }
                });
            }
            else
            {
                libraryLinkText.setText(null);
                libraryLinkText.setVisibility(View.GONE);
                libraryLinkText.setOnClickListener(null);
            }

            libraryNameText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Shows the activation code in place of the library name and restores the name
                    // later.
                    if (!activationCodeShowing)
                    {
                        activationCodeShowing = true;
                        // The resource string is a format pattern that gets the library code as
                        // its argument.
                        libraryNameText.setText(String.format(getResources().getString(R.string.account_activation_code), CirculationManager.getInstance().getLibraryCode()));

                        // The no-argument Handler posts to the looper of the calling thread, which
                        // is the UI thread during a click, so the restore can update the view.
                        // After 2000 ms the name is read again and every literal backslash-n pair
                        // becomes a newline, as in populateAccount: a stored "Main\nBranch" shows
                        // on two lines.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                activationCodeShowing = false;
                                libraryNameText.setText(CirculationManager.getInstance().libraryName.replace("\\n", "\n"));
                            }
                        }, 2000);
                    }
                }
            });

            patronNameText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!patronIdShowing)
                    {
                        patronIdShowing = true;
                        // The patron-id format string gets the patron code as its argument.
                        patronNameText.setText(String.format(getResources().getString(R.string.account_patron_id), CirculationManager.getInstance().getPatronCode()));

                        // The patron id stays up for 4000 ms, twice as long as the activation
                        // code, before the name comes back.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                patronIdShowing = false;
                                patronNameText.setText(CirculationManager.getInstance().getPatronName());
                            }
                        }, 4000);
                    }
                }
            });

            feesContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The balance is read when the fees row is tapped, so the dialog sees the
                    // value from the latest load.
                    new PaymentHelper().showPaymentDialog(getActivity(), CirculationManager.getInstance().patronBalance);
                }
            });

            // Swipe gestures then call onRefresh below.
            refreshLayout.setOnRefreshListener(this);
        }

        return view;
    }

    /**
     * Copies the current CirculationManager state into the bound views without loading anything.
     * Each section sets its visibility in both branches, so calling it again never leaves a row
     * shown from an earlier state.
     */
    private void populateAccount()
    {
        CirculationManager account = CirculationManager.getInstance();

        // Library
        libraryNameText.setText(account.libraryName.replace("\\n", "\n"));

        Branch branch = account.getSelectedBranch();
        if (branch != null)
        {
            branchNameText.setText(branch.getName());
            branchAddressText.setText(branch.getAddress());
        }
        else
        {
            // Empty strings clear a branch shown on an earlier call when none is selected now.
            branchNameText.setText("");
            branchAddressText.setText("");
        }

        // Patron
        patronNameText.setText(account.getPatronName());
        String patronMessage = getResources().getString(R.string.patron_message);
        // A null patron message is formatted as an empty string, so the label's fixed text still
        // shows.
        patronMessage = String.format(patronMessage, account.patronMessage == null ? "" : account.patronMessage);
        patronMessageText.setText(patronMessage);
        checkoutIcon.setImageResource(account.patronCanCheckout ? R.drawable.ok : R.drawable.exclamation);
        checkoutText.setText(account.patronCanCheckout ? R.string.account_checkout_permitted : R.string.account_checkout_not_permitted);

        if (account.patronShowCheckin)
        {
            checkinIcon.setImageResource(account.patronCanCheckin ? R.drawable.ok : R.drawable.exclamation);
            checkinText.setText(account.patronCanCheckin ? R.string.account_checkin_permitted : R.string.account_checkin_not_permitted);
            patronCheckinContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            patronCheckinContainer.setVisibility(View.GONE);
        }

        String emailAddress = null;
        // Receipts default to on when the preference was never set. A saved address takes priority
        // over the patron's account email, which fills in only when the saved one is empty. With
        // receipts off, emailAddress stays null and the row is hidden.
        if (preferences.getBoolean("emailReceipts", true))
        {
            emailAddress = preferences.getString("emailAddress", "");
            if (TextUtils.isEmpty(emailAddress))
            {
                emailAddress = account.patronEmail;
            }
        }

        if (TextUtils.isEmpty(emailAddress))
        {
            emailContainer.setVisibility(View.GONE);
        }
        else
        {
            emailText.setText(emailAddress);
            emailContainer.setVisibility(View.VISIBLE);
        }

        // Loans
        if (account.patronLoanCount >= 0)
        {
            loansText.setText(String.valueOf(account.patronLoanCount));
            loansContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            loansContainer.setVisibility(View.GONE);
        }

        // Holds
        if (account.patronHoldCount > 0 || account.patronUnavailableHoldCount > 0)
        {
            String holdsLabel = String.valueOf(account.patronHoldCount);
            if (account.patronUnavailableHoldCount > 0)
            {
                holdsLabel += String.format(getResources().getString(R.string.account_unavailable_holds), account.patronUnavailableHoldCount);
            }
            holdsText.setText(holdsLabel);
            holdsContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            holdsContainer.setVisibility(View.GONE);
        }

        // Overdue
        if (account.patronOverdueCount > 0)
        {
            overdueText.setText(String.valueOf(account.patronOverdueCount));
            overdueContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            overdueContainer.setVisibility(View.GONE);
        }

        // Recalls
        if (account.patronRecallCount > 0)
        {
            recallsText.setText(String.valueOf(account.patronRecallCount));
            recallsContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            recallsContainer.setVisibility(View.GONE);
        }

        // Fees
        if (TextUtils.isEmpty(account.patronNotice))
        {
            feesContainer.setVisibility(View.GONE);
        }
        else
        {
            feesContainer.setVisibility(View.VISIBLE);

            // The payment cue, a trailing " >" plus the dollar icon and tap-to-pay row, appears
            // only when an ecommerce URL exists and the balance is nonzero. Otherwise the notice
            // is shown plainly and both cues are hidden.
            if (PaymentHelper.hasEcommerceUrl() && CirculationManager.getInstance().patronBalance != 0)
            {
                feesText.setText(account.patronNotice + " >");

                dollarIcon.setVisibility(View.VISIBLE);
                tapToPayContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                feesText.setText(account.patronNotice);

                dollarIcon.setVisibility(View.GONE);
                tapToPayContainer.setVisibility(View.GONE);
            }
        }

        // Barcode
        if (CirculationManager.getInstance().canShowPatronCode())
        {
            patronBarcodeContainer.setVisibility(View.VISIBLE);
            patronBarcodeLabel.setText(CirculationManager.getInstance().getPatronCode());
            // The image loads through a callback. It is scaled to the image view's current pixel
            // size with filtering off, so bars stay sharp-edged. A null bitmap leaves the previous
            // image in place.
            CirculationManager.getInstance().loadPatronCodeImage(new BarcodeCallback()
            {
                @Override
                public void onResult(Bitmap bitmap)
                {
                    if (bitmap != null)
                    {
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, patronBarcodeImage.getWidth(), patronBarcodeImage.getHeight(), false);
                        patronBarcodeImage.setImageBitmap(scaledBitmap);
                    }
                }
            });
        }
        else
        {
            patronBarcodeContainer.setVisibility(View.GONE);
        }

        ((MainActivity)getActivity()).updateAccountBadge();
    }

    /**
     * Called by the SwipeRefreshLayout when the user pulls to refresh.
     */
    @Override
    public void onRefresh()
    {
        // Darken the screen to indicate a refresh is happening.
        AlphaAnimation fadeAlpha = new AlphaAnimation(1.0f, 0.5f);
        fadeAlpha.setFillBefore(true);
        fadeAlpha.setFillAfter(true);
        fadeAlpha.setDuration(100);
        contentScroll.startAnimation(fadeAlpha);

        CirculationManager.getInstance().loadPatronInfo(new AccountLoadCallback()
        {
            @Override
            public void onResult(boolean result, String error, double remainingBalance)
            {
                // Check if the fragment has been destroyed
                if (destroyed)
                {
                    return;
                }

                // Un-darken the screen.
                AlphaAnimation fadeAlpha = new AlphaAnimation(0.5f, 1.0f);
                fadeAlpha.setFillBefore(true);
                fadeAlpha.setFillAfter(true);
                fadeAlpha.setDuration(100);
                contentScroll.startAnimation(fadeAlpha);

                // Stops the spinner on both success and failure.
                refreshLayout.setRefreshing(false);

                // On success the views are rebuilt from the reloaded state. On failure the
                // loader's error text is shown in a dialog and the old values stay on screen.
                if (result)
                {
                    populateAccount();
                }
                else
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.error_title));
                    alert.setMessage(error);
                    alert.setPositiveButton(R.string.error_ok, null);
                    AlertDialog dialog = alert.create();
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onPageShown()
    {
        // Shows the cached state at once, with no network load; only a swipe refresh reloads it.
        populateAccount();
    }

    @Override
    public void onPageHidden()
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Set after the superclass call; any refresh callback that arrives later returns at once.
        destroyed = true;
    }
}
