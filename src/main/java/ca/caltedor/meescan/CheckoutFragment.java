/*
 * Shows a patron's self-checkout or return session: a list of scanned items split into a pending
 * section and a checked-out section, a finish bar, a floating action button, and messages for
 * offsite or blocked states. onCreateView wires the views, starts session polling once, and defers
 * refreshState until the first layout so view heights are known. Barcode submission, long-press
 * check-in and swipe refresh call CirculationManager asynchronously; each of those callbacks
 * returns early once onDestroy has set destroyed. The adapter reads the shared CirculationManager
 * checkedItems list directly, so refreshList only needs to notify it. promptPrint optionally picks
 * a receipt printer before performCheckout ends the session, and isLoading freezes list updates
 * while that request runs.
 */
package ca.caltedor.meescan;

import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.caltedor.meescan.c84068422.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * While its page is shown, the fragment registers itself as CirculationManager's changeListener,
 * so state changes reach it through refreshList and refreshState.
 */
public class CheckoutFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ScreenListener, AdapterView.OnItemLongClickListener, AccountListener {
    private ListView listView;
    private Handler handler;
    /**
     * Identity token for the current poll chain. A running poll continues only while it is still
     * this exact object, and it is null while the page is hidden.
     */
    private Runnable pollRunnable = null;
    /**
     * Computed once in onCreateView. It controls both the check-in footer row in the adapter and
     * whether a long press on a pending item offers check-in.
     */
    private boolean canCheckIn = false;
    private ItemAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True while endSession is in flight. It suppresses adapter notifications and the finish-bar
     * logic in refreshState. It is cleared only on failure, because on success the activity moves
     * on to the rating screen.
     */
    private boolean isLoading = false;
    private View rootView;
    private View notAvailableMessage;
    private View finishView;
    private View warningWrapper;
    /**
     * Set by the one-shot layout listener. Until then finishView.getHeight() is 0, and the
     * finish-bar animations would have no distance to travel.
     */
    private boolean laidOut = false;
    private ImageView tapHereImage;
    private View overlay;
    private View spinner;
    private View parentView;
    private FloatingActionButton fab;
    private TextView warningText;
    /**
     * Context captured in onCreateView, used for resources, the print dialog and the bounce
     * interpolator.
     */
    private Context activity;
    private TextView notAvailableText;
    private Button retryButton;
    private boolean destroyed = false;
    /**
     * Built from the application context, so it is available at construction, before the fragment
     * is attached. It stores the "dontPrintReceipts" flag.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext());

    /**
     * The hosting activity is cast to this in onCreateView, so it must implement it or a
     * ClassCastException is thrown. It receives the checkedItems size after each allowed adapter
     * notification.
     */
    public interface CountListener {
        void onCountChanged(int total);
    }

    /**
     * Plain one-button error dialog. Nothing runs after it is dismissed.
     */
    private void showError(String error)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error_title));
        builder.setMessage(error);
        builder.setPositiveButton(R.string.error_ok, null);
        builder.create().show();
    }

    /**
     * Hides the button when offsite, or when the patron lacks the permission for the current mode:
     * patronCanCheckin in return mode, patronCanCheckout otherwise.
     */
    private void updateFabVisibility()
    {
        if (CirculationManager.getInstance().isOffsite() || (CirculationManager.getInstance().itemReturnMode ? !CirculationManager.getInstance().patronCanCheckin : !CirculationManager.getInstance().patronCanCheckout))
            fab.hide();
        else
            fab.show();
    }

    /**
     * A null error runs the callback at once. Otherwise the callback runs after the dialog is
     * closed, either by OK or by cancelling it with back or an outside tap. It always receives
     * true.
     */
    private void showErrorThen(String error, final BooleanCallback callback)
    {
        if (error == null)
            callback.onResult(true);
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(error);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    callback.onResult(true);
                }
            });
            builder.setPositiveButton(R.string.error_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            callback.onResult(true);
                        }
                    }
            );
            builder.create().show();
        }
    }

    private void hideOverlay()
    {
        overlay.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
    }

    /**
     * bringToFront is needed so the overlay, and the spinner above it, draw over the list and the
     * finish bar. Without a spin flag only the dimming overlay is shown.
     */
    private void showOverlay(boolean spin)
    {
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
        if (spin) {
            spinner.setVisibility(View.VISIBLE);
            spinner.bringToFront();
        }
    }
    
    /**
     * printerName is passed straight to endSession. It is null when no printer was offered or the
     * user declined printing.
     */
    private void performCheckout(String printerName)
    {
        showOverlay(true);
        // isLoading is raised before the request, so list refreshes and finish-bar animations stay
        // frozen until the result arrives.
        isLoading = true;
        CirculationManager.getInstance().endSession(printerName, new EndSessionCallback() {
            @Override
            public void onResult(boolean success, String email, String error) {
                if (destroyed)
                    return;

                // On success the overlay and isLoading stay set, leaving the screen blocked while
                // MainActivity opens the rating screen with the returned email.
                if (success)
                    ((MainActivity) getActivity()).openRating(email);
                else {
                    hideOverlay();
                    // isLoading is cleared before refreshList, because the adapter ignores
                    // notifications while it is still true.
                    isLoading = false;
                    refreshList();
                    showError(error);
                }
            }
        });
    }

    private void hideFab()
    {
        fab.hide();
    }

    private void schedulePoll()
    {
        // Does nothing before onCreateView creates the handler or after onPageHidden.
        // removeCallbacks first means repeated calls never stack up several pending polls.
        if (pollRunnable != null && handler != null) {
            handler.removeCallbacks(pollRunnable);
            // refreshInterval is taken as seconds. For example, 30 gives a delay of 30000 ms.
            handler.postDelayed(pollRunnable, CirculationManager.getInstance().refreshInterval * 1000);
        }
    }

    /**
     * Chooses one of three states: offsite, allowed for the current mode, or blocked. The
     * finish-bar animation runs only in the allowed state, after first layout and while no
     * checkout is ending.
     */
    public void refreshState() {
        if (CirculationManager.getInstance().isOffsite()) {
            notAvailableMessage.setVisibility(View.VISIBLE);
            tapHereImage.setVisibility(View.INVISIBLE);
            hideFab();
            notAvailableText.setText(CirculationManager.getInstance().itemReturnMode ? R.string.offsite_return_unavailable_text : R.string.offsite_checkout_unavailable_text);
            retryButton.setText(R.string.offsite_checkout_unavailable_retry);
        }
        else if (CirculationManager.getInstance().itemReturnMode ? CirculationManager.getInstance().patronCanCheckin : CirculationManager.getInstance().patronCanCheckout) {

            notAvailableMessage.setVisibility(View.GONE);

            if (!isLoading && laidOut) {

                if (tapHereImage != null)
                    tapHereImage.setVisibility(CirculationManager.getInstance().checkedItems.size() <= 0 ? View.VISIBLE : View.GONE);

                // show the finish button when nothing is pending, and push the list down to make room for it
                int nPending = CirculationManager.getInstance().checkedItems.countOf(Item.ItemStatus.PENDING);
                int nCheckedOut = CirculationManager.getInstance().checkedItems.countOf(Item.ItemStatus.CHECKED_OUT);

                final float finishHeight = finishView.getHeight();

                // The finish bar appears only when nothing is pending and at least one item is
                // checked out. For example, 0 pending and 2 checked out shows it, while 1 pending
                // and 3 checked out hides it.
                if (nPending == 0 && nCheckedOut > 0) {
                    // The visibility check keeps repeated refreshState calls from replaying the
                    // bounce each time.
                    if (finishView.getVisibility() != View.VISIBLE) {
                        // Drops the bar from one bar-height above its place down to its place,
                        // bouncing over 1000 ms after a 500 ms start delay.
                        TranslateAnimation anim = new TranslateAnimation(0, 0, -finishHeight, 0);
                        anim.setInterpolator(this.activity, android.R.anim.bounce_interpolator);
                        anim.setDuration(1000);
                        anim.setStartOffset(500);
                        finishView.startAnimation(anim);
                        finishView.setVisibility(View.VISIBLE);
                    }
                    // After 400 ms, the list's top margin grows from 0 to the bar height over 200
                    // ms so the list sits below the bar. The topMargin == 0 test skips this when
                    // the list is already pushed down.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                            if (params.topMargin == 0) {
                                ValueAnimator va = ValueAnimator.ofInt(0, (int) finishHeight);
                                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                                        layoutParams.topMargin = (int) animation.getAnimatedValue();
                                        refreshLayout.setLayoutParams(layoutParams);
                                    }
                                });
                                va.setDuration(200);
                                va.start();
                            }
                        }
                    }, 400);

                } else {
                    // Reverses the show path: the bar slides up out of view and is made INVISIBLE,
                    // then any top margin on the list animates back to 0. For example, a margin of
                    // 120 animates 120 down to 0.
                    if (finishView.getVisibility() == View.VISIBLE) {
                        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -finishHeight);
                        anim.setDuration(200);
                        finishView.startAnimation(anim);
                        finishView.setVisibility(View.INVISIBLE);
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                    int topMargin = params.topMargin;
                    if (topMargin > 0) {
                        ValueAnimator va = ValueAnimator.ofInt(topMargin, 0);
                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                                layoutParams.topMargin = (int) animation.getAnimatedValue();
                                refreshLayout.setLayoutParams(layoutParams);
                            }
                        });
                        va.setDuration(200);
                        va.start();
                    }
                }
            }
        } else {
            // Blocked state: the text is the account_blocked string plus ": " and patronMessage
            // when that message is non-empty.
            notAvailableMessage.setVisibility(View.VISIBLE);
            tapHereImage.setVisibility(View.INVISIBLE);
            hideFab();
            String message = getResources().getString(R.string.account_blocked);
            if (CirculationManager.getInstance().patronMessage != null && !CirculationManager.getInstance().patronMessage.isEmpty())
                message += (": " + CirculationManager.getInstance().patronMessage);
            notAvailableText.setText(message);
            retryButton.setText(R.string.account_blocked_retry);
        }
    }

    @Override
    public void onPageHidden() {
        CirculationManager.getInstance().changeListener = null;
        if (handler != null)
            handler.removeCallbacks(pollRunnable);
        pollRunnable = null;
    }

    @Override
    public void refreshList()
    {
        // adapter is null until onCreateView has run, so calls before that are ignored.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onPageShown() {
        CirculationManager.getInstance().changeListener = this;
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // A replaced runnable still posted on the handler, or one left over after
                // onPageHidden cleared pollRunnable, ends here without rescheduling. This keeps
                // only one poll chain alive.
                if (this != pollRunnable)
                    return;

                // Inside the anonymous ActionCallback, this would mean the callback, so the
                // runnable is kept in self for the comparison.
                final Runnable self = this;
                CirculationManager.getInstance().refreshSessionTimestamp(new ActionCallback() {
                    @Override
                    public void onResult(boolean success, String error) {
                        if (destroyed)
                            return;
                        // The page may have been hidden, or hidden and shown again, while the
                        // request was in flight; either way this chain must end.
                        if (self != pollRunnable)
                            return;

                        schedulePoll();
                    }
                });
            }
        };
        schedulePoll();
    }

    @Override
    public void onRefresh() {
        // The overlay is shown without a spinner, since the swipe layout draws its own indicator.
        // The amount reported by loadPatronInfo is not used here.
        showOverlay(false);
        CirculationManager.getInstance().loadPatronInfo(new AccountLoadCallback() {
            @Override
            public void onResult(boolean success, String error, double amount) {
                if (destroyed)
                    return;

                hideOverlay();
                // The refresh indicator is cleared whether the load succeeded or failed.
                refreshLayout.setRefreshing(false);
                if (!success)
                    showError(error);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();

        rootView = inflater.inflate(R.layout.fragment_checkout, container, false);

        parentView = rootView.findViewById(R.id.parent);

        fab = (FloatingActionButton)rootView.findViewById(R.id.fab);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);

        listView = (ListView) rootView.findViewById(R.id.list);
        // The adapter holds no copy of the items; every count and row is read live from
        // CirculationManager's checkedItems.
        adapter = new ItemAdapter((CountListener)activity);
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(this);

        notAvailableMessage = rootView.findViewById(R.id.checkout_not_available_message);
        notAvailableText = (TextView)rootView.findViewById(R.id.checkout_not_available_text);
        retryButton = (Button)rootView.findViewById(R.id.offsite_retry_location);
        // Early default text for return mode. refreshState sets the final text once layout has
        // happened.
        if (CirculationManager.getInstance().itemReturnMode)
            notAvailableText.setText(R.string.offsite_return_unavailable_text);

        // One branding colour tints both the tap-here arrow and the not-available title. SRC_IN
        // keeps each drawable's shape and alpha but replaces its colour.
        int color = activity.getResources().getColor(R.color.colorBrandingTapHereToBeginArrow);
        Drawable arrow = activity.getResources().getDrawable(CirculationManager.getInstance().itemReturnMode ? R.drawable.return_tap_here : R.drawable.tap_here);
        arrow.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        tapHereImage = (ImageView) rootView.findViewById(R.id.tap_here_to_begin);
        tapHereImage.setImageDrawable(arrow);

        Drawable title = activity.getResources().getDrawable(CirculationManager.getInstance().itemReturnMode ? R.drawable.return_not_available : R.drawable.checkout_not_available);
        title.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        ((ImageView) rootView.findViewById(R.id.checkout_not_available_title)).setImageDrawable(title);

        overlay = rootView.findViewById(R.id.overlay);
        spinner = rootView.findViewById(R.id.spinner);

        finishView = rootView.findViewById(R.id.finish);
        // INVISIBLE rather than GONE keeps the bar measured, so refreshState can read its height
        // for the slide and margin animations.
        finishView.setVisibility(View.INVISIBLE);

        // Check-in from this screen needs server support, patron permission and checkout mode.
        canCheckIn = CirculationManager.getInstance().supportsCheckIn && CirculationManager.getInstance().patronCanCheckin && !CirculationManager.getInstance().itemReturnMode;

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, so refreshState is not
                // rerun on every later layout.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                laidOut = true;
                refreshState();
            }
        });

        warningWrapper = rootView.findViewById(R.id.warning_wrapper);
        warningText = (TextView)rootView.findViewById(R.id.warning_text);
        // The warning key depends on the mode. A null or empty text hides the whole warning strip.
        String text = CirculationManager.getInstance().getText(CirculationManager.getInstance().itemReturnMode ? "return_warning" : "checkout_warning");
        if (text == null || text.isEmpty())
            warningWrapper.setVisibility(View.GONE);
        else
            warningText.setText(text);

        // handler is null only on the first view creation of this fragment instance, so polling
        // starts just once here. Later onCreateView calls leave the handler and poll state as they
        // are.
        if (handler == null) {
            handler = new Handler();
            onPageShown();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Async callbacks that complete after this point see the flag and skip touching the views.
        destroyed = true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (adapterView == listView) {
            final Item item = (Item)adapter.getItem(i);
            if (item != null && item.status == Item.ItemStatus.PENDING && canCheckIn && !CirculationManager.getInstance().itemReturnMode) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.checkin_question_title));
                builder.setMessage(item.title);

                builder.setNegativeButton(R.string.checkin_question_no, null);
                builder.setPositiveButton(R.string.checkin_question_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showOverlay(true);
                                // item.barcode is captured from the row at press time, so later
                                // list changes while the dialog is open do not alter which item is
                                // checked in.
                                CirculationManager.getInstance().checkIn(item.barcode, new ActionCallback() {
                                    @Override
                                    public void onResult(boolean success, String error) {
                                        if (destroyed)
                                            return;

                                        hideOverlay();
                                        if (success)
                                            refreshList();
                                        else
                                            showError(error);
                                    }
                                });
                            }
                        }
                );

                builder.create().show();
            }
        }
        return false;
    }

    public void promptPrint() {
        // A dialog appears only when at least one printer exists and the user has not chosen
        // "don't ask again"; otherwise checkout proceeds without a printer. The neutral button
        // stores the opt-out and then checks out without printing.
        final List<String> printers = CirculationManager.getInstance().getPrinterNames();
        boolean dontPrint = prefs.getBoolean("dontPrintReceipts", false);
        if (printers.size() > 0 && !dontPrint) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(getString(R.string.print_question_title));

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.print_dialog, null);

            TextView text = (TextView)dialogView.findViewById(R.id.message);

            // The prompt starts with the receipt email line and a blank line when an address
            // exists, followed by the select-printer text.
            String prompt = "";
            String emailAddress = CirculationManager.getInstance().getReceiptEmail();
            if (emailAddress != null) {
                prompt += getString(R.string.print_email_address, emailAddress);
                prompt += "\n\n";
            }
            prompt += getString(R.string.print_select_printer);

            ListView printerList = (ListView)dialogView.findViewById(R.id.list);
            printerList.setVisibility(View.VISIBLE);
            List<String> items = new ArrayList<String>();
            // Each label is the display name from getPrinterName, while performCheckout receives
            // the raw entry from printers at the same index.
            for (int i = 0; i < printers.size(); i++)
                items.add(getString(R.string.print_on, CirculationManager.getInstance().getPrinterName(printers.get(i))));

            printerList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, items));
            // The first printer is preselected, matching the initial value in selected.
            printerList.setItemChecked(0, true);

            // A one-element array lets the click listener update the choice, because an anonymous
            // class can only read final locals.
            final int[] selected = new int[] { 0 };

            printerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selected[0] = i;
                }
            });

            builder.setView(dialogView);
            text.setText(prompt);

            builder.setPositiveButton(R.string.print_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            performCheckout(printers.get(selected[0]));
                        }
                    }
            );

            builder.setNeutralButton(R.string.print_dont_ask_again,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putBoolean("dontPrintReceipts", true);
                            ed.apply();
                            dlg.dismiss();
                            performCheckout(null);
                        }
                    }
            );

            builder.setNegativeButton(R.string.print_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            performCheckout(null);
                        }
                    }
            );

            builder.create().show();
        } else
            performCheckout(null);
    }

    /**
     * Checks out one barcode. On success, any warning text is shown first and the list is
     * refreshed after it is closed; on failure the text is shown as an error. If the fragment is
     * destroyed first, callback is never invoked.
     */
    public void submitBarcode(String barcode, final BooleanCallback callback)
    {
        showOverlay(true);
        CirculationManager.getInstance().checkOut(barcode, new ActionCallback() {
            @Override
            public void onResult(boolean success, String warning) {
                if (destroyed)
                    return;

                hideOverlay();
                if (success) {
                    showErrorThen(warning, new BooleanCallback() {
                        @Override
                        public void onResult(boolean success) {
                            refreshList();
                        }
                    });
                } else
                    showError(warning);
                // callback runs right after any dialog is shown, without waiting for the user to
                // close it.
                callback.onResult(success);
            }
        });
    }

    public void handleTouch(MotionEvent event) {
        // While a finger is down and items exist, the button is hidden. On release or cancel,
        // updateFabVisibility restores it according to mode and permissions.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (CirculationManager.getInstance().checkedItems.size() > 0)
                    hideFab();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                updateFabVisibility();
                break;
        }
    }

    /**
     * Flattens checkedItems into rows. When anything is pending: a pending header, the pending
     * items, then a check-in footer if canCheckIn. When anything is checked out: a checked-out
     * header, then those items. getCount, getItem and getItemViewType each walk this same layout
     * and must be changed together.
     */
    private class ItemAdapter extends BaseAdapter
    {
        /**
         * Fetched from getActivity at construction, which works because the adapter is built in
         * onCreateView while the fragment is attached.
         */
        final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CountListener countListener = null;

        ItemAdapter(CountListener listener)
        {
            countListener = listener;
        }
        @Override
        public int getCount() {
            int nPending = CirculationManager.getInstance().checkedItems.countOf(Item.ItemStatus.PENDING);
            int nCheckedOut = CirculationManager.getInstance().checkedItems.countOf(Item.ItemStatus.CHECKED_OUT);

            int n = 0;

            if (nPending > 0) {
                n++; // header
                n += nPending;
                if (canCheckIn)
                    n++;
            }

            if (nCheckedOut > 0) {
                n++;
                n += nCheckedOut;
            }

            return n;
        }

        @Override
        public Object getItem(int position) {
            int n = position;

            int nPending = CirculationManager.getInstance().checkedItems.countOf(Item.ItemStatus.PENDING);

            if (nPending > 0) {
                if (n == 0)
                    return null;
                n--;
                if (n < nPending)
                    return CirculationManager.getInstance().checkedItems.get(Item.ItemStatus.PENDING, n);
                n -= nPending;
                if (canCheckIn) {
                    if (n == 0)
                        return null;
                    n--;
                }
            }

            if (n == 0)
                return null;
            else
                return CirculationManager.getInstance().checkedItems.get(Item.ItemStatus.CHECKED_OUT, n - 1);

        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * getViewTypeCount returns TYPE_ITEM_CHECKED_OUT + 1, which is 5. These values must stay 0
         * to 4 with TYPE_ITEM_CHECKED_OUT as the largest.
         */
        private static final int TYPE_HEADER_PENDING = 0;
        private static final int TYPE_ITEM_PENDING = 1;
        private static final int TYPE_FOOTER_CHECKIN = 2;
        private static final int TYPE_HEADER_CHECKED_OUT = 3;
        private static final int TYPE_ITEM_CHECKED_OUT = 4;

        @Override
        public int getItemViewType(int position) {
            int n = position;

            int nPending = CirculationManager.getInstance().checkedItems.countOf(Item.ItemStatus.PENDING);

            if (nPending > 0) {
                if (n == 0)
                    return TYPE_HEADER_PENDING;
                n--;
                if (n < nPending)
                    return TYPE_ITEM_PENDING;
                n -= nPending;
                if (canCheckIn) {
                    if (n == 0)
                        return TYPE_FOOTER_CHECKIN;
                    n--;
                }
            }

            if (n == 0)
                return TYPE_HEADER_CHECKED_OUT;

            return TYPE_ITEM_CHECKED_OUT;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_ITEM_CHECKED_OUT + 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            View view = convertView;

            if (view == null) {
                if (type == TYPE_HEADER_PENDING) {
                    view = inflater.inflate(R.layout.book_list_header_pending, parent, false);

                    if (CirculationManager.getInstance().itemReturnMode) {
                        ((TextView)view.findViewById(R.id.items_to_deactivate)).setText(R.string.booklist_return_items_pending);
                        ((TextView)view.findViewById(R.id.deactivate_reminder)).setText(R.string.booklist_reactivate_items);
                    }
                    // A non-null server text, even an empty one, replaces the reminder set just
                    // above.
                    String text = CirculationManager.getInstance().getText(CirculationManager.getInstance().itemReturnMode ? "return_reactivate_reminder" : "checkout_deactivate_reminder");
                    if (text != null)
                        ((TextView)view.findViewById(R.id.deactivate_reminder)).setText(text);
                } else if (type == TYPE_ITEM_PENDING)
                    view = inflater.inflate(R.layout.book_list_item, parent, false);
                else if (type == TYPE_FOOTER_CHECKIN) {
                    view = inflater.inflate(R.layout.book_list_footer_pending, parent, false);
                } else if (type == TYPE_HEADER_CHECKED_OUT)
                {
                    view = inflater.inflate(R.layout.book_list_header_checked_out, parent, false);
                    if (CirculationManager.getInstance().itemReturnMode)
                        ((TextView)view.findViewById(R.id.items_on_loan)).setText(R.string.booklist_items_returned);
                } else if (type == TYPE_ITEM_CHECKED_OUT)
                    view = inflater.inflate(R.layout.book_list_item, parent, false);
            }

            if (type == TYPE_ITEM_PENDING || type == TYPE_ITEM_CHECKED_OUT) {
                Item item = (Item) getItem(position);

                ((TextView) view.findViewById(R.id.title)).setText(item.title);
                ((TextView) view.findViewById(R.id.barcode)).setText(item.barcode);

                String dueDate = "";
                if (item.dueDate != null) {
                    // A non-zero display_due_time setting shows a short date and time; otherwise
                    // only a medium-length date is shown.
                    DateFormat fmt = CirculationManager.getInstance().getIntSetting("display_due_time", 0) != 0 ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.MEDIUM);

                    // book_due acts as a format string that receives the formatted date.
                    dueDate = String.format(getResources().getString(R.string.book_due), fmt.format(item.dueDate));
                }
                ((TextView) view.findViewById(R.id.due)).setText(dueDate);

                // Item types not matched by the switch keep the "other" label and icon.
                int typeString = R.string.book_type_other;
                int typeIcon = R.drawable.icon_other;

                switch (item.type)
                {
                    case BOOK:
                        typeString = R.string.book_type_book;
                        typeIcon = R.drawable.icon_book;
                        break;
                    case MAGAZINE:
                        typeString = R.string.book_type_magazine;
                        typeIcon = R.drawable.icon_magazine;
                        break;
                    case JOURNAL:
                        typeString = R.string.book_type_journal;
                        typeIcon = R.drawable.icon_journal;
                        break;
                    case CD:
                        typeString = R.string.book_type_cd;
                        typeIcon = R.drawable.icon_cd;
                        break;
                    case DVD:
                        typeString = R.string.book_type_dvd;
                        typeIcon = R.drawable.icon_dvd;
                        break;
                }

                ((TextView) view.findViewById(R.id.type)).setText(typeString);
                ((ImageView) view.findViewById(R.id.type_icon)).setImageResource(typeIcon);
            }

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            if (!isLoading) {
                super.notifyDataSetChanged();
                if (countListener != null)
                    countListener.onCountChanged(CirculationManager.getInstance().checkedItems.size());
            }
        }
    }
}
