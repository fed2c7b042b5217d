/*
 * Drives the curbside pickup page through three panels: a start panel, a request form and a status
 * timeline, moving between them with a sideways slide. Submitting the form sends a new pickup
 * request through CirculationManager. While a request is active, the page polls it on a Handler
 * every refreshInterval seconds and redraws the timeline through setStatus each time. Cancel and
 * close end the request through cancelOrCloseRequest, which stops polling and slides back to the
 * start panel. onCreateView has to run before the other methods, because it binds the view fields
 * and creates the poll Handler; onPageShown then starts the first status load.
 */
package ca.caltedor.meescan;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.caltedor.meescan.c84068422.R;

import java.util.Hashtable;

public class CurbsidePickupFragment extends Fragment implements AccountListener {
    /**
     * Set in onDestroy; refreshStatus checks it so that a status reply arriving after destruction
     * touches no views.
     */
    private boolean destroyed = false;
    /**
     * Created fresh in onCreateView on the thread that runs it, so poll tasks run on that thread;
     * it is null before then, which is why each use checks it.
     */
    private Handler pollHandler;
    /**
     * The one poll task that may still act; an earlier Runnable that fires later compares itself
     * with this field and returns. Null when polling is stopped.
     */
    private Runnable pollTask = null;
    private View startView;
    private View requestView;
    private View statusView;
    private TextView introText;
    private ProgressBar loadingProgressBar;
    private Button getStartedButton;
    private EditText emailEdit;
    private EditText phoneEdit;
    private TextView instructionsTitle;
    private EditText instructionsEdit;
    private Button requestPickupButton;
    private ProgressBar submitProgressBar;
    private TextView statusReceivedTitle;
    private TextView statusReceivedDescription;
    private TextView statusInProgressTitle;
    private TextView statusInProgressDescription;
    private TextView statusInDeliveryTitle;
    private TextView statusInDeliveryDescription;
    private TextView statusCompletedTitle;
    private TextView statusCompletedDescription;
    private TimelineView timeline;
    /**
     * Package-visible, like cancelRequestButton, so ItemsReceivedCallback can show both buttons
     * again after an items-received request.
     */
    Button itemsReceivedButton;
    Button cancelRequestButton;
    private ProgressBar cancelProgressBar;
    private TextView locationWarning;
    private Button closeRequestButton;
    /**
     * Last values passed to setStatus; -1 leaves the timeline empty, 0 to 3 light successive
     * stages, and 4 shows the cancelled state with statusMessage.
     */
    private int status;
    private String statusMessage;

    /**
     * A nonzero curbside_pickup_hide_my_items_are_here setting hides the items-received button,
     * and the default 0 shows it. The setting is read on every call, so a change applies at the
     * next redraw.
     */
    final boolean isItemsReceivedHidden() {
        return CirculationManager.getInstance().getIntSetting("curbside_pickup_hide_my_items_are_here", 0) != 0;
    }

    private void onCancelRequest() {
        // Asks for confirmation first; the No button has no listener, so declining only closes the
        // dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.are_you_sure));
        builder.setMessage(R.string.curbside_cancel_confirmation_message);
        builder.setNegativeButton(R.string.curbside_cancel_confirmation_no, null);
        builder.setPositiveButton(R.string.curbside_cancel_confirmation_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both action buttons stay hidden while the request runs, so they can't be pressed
                // twice; the callback shows them again whether the request succeeded or not.
                cancelRequestButton.setVisibility(View.INVISIBLE);
                itemsReceivedButton.setVisibility(View.INVISIBLE);
                cancelOrCloseRequest(true, true, new ResultCallback() {
                    @Override
                    public void onResult(boolean success) {
                        cancelRequestButton.setVisibility(View.VISIBLE);
                        itemsReceivedButton.setVisibility(isItemsReceivedHidden() ? View.INVISIBLE : View.VISIBLE);
                    }
                });
            }
        });
        builder.create().show();
    }

    private void onCloseRequest() {
        // Hidden while the close request runs and shown again by the callback on either outcome.
        closeRequestButton.setVisibility(View.INVISIBLE);
        cancelOrCloseRequest(false, true, new ResultCallback() {
            @Override
            public void onResult(boolean success) {
                closeRequestButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void onGetStarted() {
        // Resets the status panel to its empty state (-1) before the form slides in from the
        // right.
        setStatus(-1, null);
        slideViews(startView, requestView, false, null);
    }

    private void onItemsReceived() {
        // Read at click time and handed to the listener together with this fragment.
        final boolean askToCheckout = CirculationManager.getInstance().getIntSetting("curbside_pickup_ask_patrons_to_checkout", 0) != 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.curbside_itemm_received_title));
        builder.setMessage(R.string.curbside_itemm_received_message);
        builder.setNegativeButton(R.string.curbside_itemm_received_no, null);
        builder.setPositiveButton(R.string.curbside_itemm_received_yes, new ItemsReceivedClickListener(this, askToCheckout));
        builder.create().show();
    }

    private void onSubmitRequest() {
        Activity activity = getActivity();
        // Hides the soft keyboard from whichever view has focus; with no focused view there is no
        // window token, so the step is skipped.
        final View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        final String email = emailEdit.getText().toString();
        final String phone = phoneEdit.getText().toString();
        final String instructions = instructionsEdit.getText().toString();
        // The email and phone are stored before submission, even if it later fails, so
        // onCreateView prefills them next time instead of falling back to the receipt email and
        // patron phone.
        CirculationManager.getInstance().setPatronCurbsideEmail(email);
        CirculationManager.getInstance().setPatronCurbsidePhone(phone);

        collectExtraData(new ExtraDataCallback() {
            @Override
            public void onExtraData(boolean success, Hashtable<String, String> extraData) {
                // When the extra-data step reports failure, nothing is sent and the form stays as
                // it is, with no message.
                if (success) {
                    // The spinner takes the submit button's place while the request is in flight.
                    submitProgressBar.setVisibility(View.VISIBLE);
                    requestPickupButton.setVisibility(View.INVISIBLE);

                    CirculationManager.getInstance().newPickupRequest(email, phone, instructions, extraData, new ActionCallback() {
                        @Override
                        public void onResult(boolean success, String message) {
                            submitProgressBar.setVisibility(View.INVISIBLE);
                            ((MainActivity)getActivity()).updateCurbsideBadge();

                            // On success the button is shown again only after the slide ends,
                            // while the form is off-screen, and polling starts from that point; on
                            // failure the button comes back at once and the returned message
                            // appears in a dialog.
                            if (success) {
                                setStatus(0, null);
                                slideViews(requestView, statusView, false, new CompletionCallback() {
                                    @Override
                                    public void onComplete() {
                                        requestPickupButton.setVisibility(View.VISIBLE);
                                        startPolling();
                                    }
                                });
                            } else {
                                requestPickupButton.setVisibility(View.VISIBLE);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.error_title));
                                builder.setMessage(message);
                                builder.setPositiveButton(R.string.error_ok, null);
                                builder.create().show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Looks up an optional per-library form by class name. For example, a library code "X" gives
     * "ca.caltedor.meescan.CurbsidePopupX". That class needs a public no-argument constructor and
     * must implement ExtraDataProvider. Any failure to find, build or show it falls through to
     * submitting without extra data.
     */
    private void collectExtraData(final ExtraDataCallback callback) {
        // Off by default; a nonzero allow_extra_data_in_curbside_pickup turns the lookup on, and a
        // null library code still skips it.
        boolean useExtraData = CirculationManager.getInstance().getIntSetting("allow_extra_data_in_curbside_pickup", 0) != 0;
        if (useExtraData) {
            String libraryCode = CirculationManager.getInstance().getLibraryCode();
            if (libraryCode != null) {
                String className = "ca.caltedor.meescan.CurbsidePopup" + libraryCode;
                try {
                    ExtraDataProvider provider = (ExtraDataProvider)Class.forName(className).getConstructor().newInstance();
                    // Once shown, the provider owns the callback; this method neither calls it nor
                    // waits.
                    provider.show(getActivity(), callback);
                    return;
                } catch (Exception e) {
                    // Fall back to submitting without extra data
                }
            }
        }
        // Without a provider the request goes ahead at once with a null extra-data table.
        callback.onExtraData(true, null);
    }

    /**
     * Slides fromView out and toView in over 200 ms by animating the x property. Going forward
     * with a width of 1080, fromView moves from 0 to -1080 and toView from 1080 to 0, so the new
     * panel enters from the right; reverse flips the signs so it enters from the left. Both panels
     * travel fromView's width.
     */
    private void slideViews(final View fromView, final View toView, boolean reverse, final CompletionCallback completion) {
        AnimatorSet animatorSet = new AnimatorSet();

        // Both panels must be visible for the move to be seen; the end listener then hides the
        // outgoing one.
        fromView.setVisibility(View.VISIBLE);
        toView.setVisibility(View.VISIBLE);

        final float fromStart = 0;
        final float fromDistance = fromView.getWidth();
        final float fromEnd = reverse ? fromDistance : -fromDistance;
        final float toStart = reverse ? -fromDistance : fromDistance;
        final float toEnd = 0;
        ObjectAnimator fromViewAnimation = ObjectAnimator.ofFloat(fromView, "x", fromStart, fromEnd);
        ObjectAnimator toViewAnimation = ObjectAnimator.ofFloat(toView, "x", toStart, toEnd);

        animatorSet.playTogether(fromViewAnimation, toViewAnimation);
        animatorSet.setDuration(200);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After the slide the outgoing panel is hidden and both go back to x 0, so the
                // next slide starts from the layout position.
                fromView.setVisibility(View.INVISIBLE);
                toView.setVisibility(View.VISIBLE);
                fromView.setX(fromStart);
                toView.setX(toEnd);
                if (completion != null) {
                    completion.onComplete();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled slide keeps the outgoing panel shown and the incoming one hidden,
                // but it still calls completion, so callers continue either way.
                fromView.setVisibility(View.VISIBLE);
                toView.setVisibility(View.INVISIBLE);
                fromView.setX(fromStart);
                toView.setX(toEnd);
                if (completion != null) {
                    completion.onComplete();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });
        animatorSet.start();
    }

    private void setStatus(int status, String statusMessage) {
        // Every label is reset to gray, the completed row to its default texts, the three action
        // buttons to hidden and the error ending to off; the switch then lights what the status
        // needs. A status outside -1 to 4 leaves everything gray and hidden, and the timeline
        // keeps its previous progress because no case sets it.
        int grayColor = getResources().getColor(R.color.colorCurbsidePickupProgressBarBackground);
        int whiteColor = getResources().getColor(R.color.colorCurbsideText);
        int redColor = getResources().getColor(R.color.colorCurbsidePickupProgressBarError);

        this.status = status;
        this.statusMessage = statusMessage;
        statusReceivedTitle.setTextColor(grayColor);
        statusReceivedDescription.setTextColor(grayColor);
        statusInProgressTitle.setTextColor(grayColor);
        statusInProgressDescription.setTextColor(grayColor);
        statusInDeliveryTitle.setTextColor(grayColor);
        statusInDeliveryDescription.setTextColor(grayColor);
        statusCompletedTitle.setTextColor(grayColor);
        statusCompletedDescription.setTextColor(grayColor);
        // The completed row's texts are restored here because case 4 overwrites them with the
        // cancelled title and message.
        statusCompletedTitle.setText(getResources().getString(R.string.curbside_status_completed));
        statusCompletedDescription.setText(getResources().getString(R.string.curbside_status_completed_description));
        cancelRequestButton.setVisibility(View.INVISIBLE);
        closeRequestButton.setVisibility(View.INVISIBLE);
        itemsReceivedButton.setVisibility(View.INVISIBLE);
        timeline.setErrorEnding(false);

        switch (status) {
            case -1:
                // Progress for statuses 0 to 2 is the status plus 0.25, so status 2 gives 2.25;
                // statuses 3 and 4 both sit at the end, 3.
                timeline.setProgress(0f);
                break;

            case 0:
                timeline.setProgress(0.25f);
                statusReceivedTitle.setTextColor(whiteColor);
                statusReceivedDescription.setTextColor(whiteColor);
                cancelRequestButton.setVisibility(View.VISIBLE);
                // Cancel and items-received are offered through statuses 0 to 2; at 3 and 4 only
                // close is offered.
                itemsReceivedButton.setVisibility(isItemsReceivedHidden() ? View.INVISIBLE : View.VISIBLE);
                break;

            case 1:
                timeline.setProgress(1.25f);
                statusReceivedTitle.setTextColor(whiteColor);
                statusReceivedDescription.setTextColor(whiteColor);
                statusInProgressTitle.setTextColor(whiteColor);
                statusInProgressDescription.setTextColor(whiteColor);
                cancelRequestButton.setVisibility(View.VISIBLE);
                itemsReceivedButton.setVisibility(isItemsReceivedHidden() ? View.INVISIBLE : View.VISIBLE);
                break;

            case 2:
                timeline.setProgress(2.25f);
                statusReceivedTitle.setTextColor(whiteColor);
                statusReceivedDescription.setTextColor(whiteColor);
                statusInProgressTitle.setTextColor(whiteColor);
                statusInProgressDescription.setTextColor(whiteColor);
                statusInDeliveryTitle.setTextColor(whiteColor);
                statusInDeliveryDescription.setTextColor(whiteColor);
                cancelRequestButton.setVisibility(View.VISIBLE);
                itemsReceivedButton.setVisibility(isItemsReceivedHidden() ? View.INVISIBLE : View.VISIBLE);
                break;

            case 3:
                timeline.setProgress(3f);
                statusReceivedTitle.setTextColor(whiteColor);
                statusReceivedDescription.setTextColor(whiteColor);
                statusInProgressTitle.setTextColor(whiteColor);
                statusInProgressDescription.setTextColor(whiteColor);
                statusInDeliveryTitle.setTextColor(whiteColor);
                statusInDeliveryDescription.setTextColor(whiteColor);
                statusCompletedTitle.setTextColor(whiteColor);
                statusCompletedDescription.setTextColor(whiteColor);
                closeRequestButton.setVisibility(View.VISIBLE);
                break;

            case 4:
                timeline.setProgress(3f);
                // Cancelled: the full timeline with an error ending, the earlier rows left gray,
                // and the completed row in red showing statusMessage, which may be null.
                timeline.setErrorEnding(true);
                statusCompletedTitle.setTextColor(redColor);
                statusCompletedDescription.setTextColor(redColor);
                statusCompletedTitle.setText(R.string.curbside_status_cancelled);
                statusCompletedDescription.setText(statusMessage);
                closeRequestButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Passes cancel on to closePickupRequest and calls callback once per outcome. On success it
     * does so with true after the slide back, or at once when animate is false; on failure it does
     * so with false when the error dialog's OK is pressed.
     */
    final void cancelOrCloseRequest(final boolean cancel, final boolean animate, final ResultCallback callback) {
        cancelProgressBar.setVisibility(View.VISIBLE);
        CirculationManager.getInstance().closePickupRequest(cancel, new ActionCallback() {
            @Override
            public void onResult(boolean success, String message) {
                cancelProgressBar.setVisibility(View.INVISIBLE);
                ((MainActivity)getActivity()).updateCurbsideBadge();

                if (success) {
                    // Polling stops before the reset, so a queued poll task can't redraw the old
                    // status afterwards.
                    stopPolling();
                    setStatus(-1, null);

                    if (animate) {
                        slideViews(statusView, startView, true, new CompletionCallback() {
                            @Override
                            public void onComplete() {
                                callback.onResult(true);
                            }
                        });
                    } else {
                        callback.onResult(true);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.error_title));
                    builder.setMessage(message);
                    // The dialog can't be cancelled, so its OK button is the way out and the
                    // callback that restores the caller's buttons runs.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.error_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onResult(false);
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Drops the pending task, starts location updates and schedules a new task refreshInterval
     * seconds ahead, so a value of 30 gives 30000 ms. Each task calls refreshStatus once, and
     * refreshStatus calls startPolling again while a request stays active, which keeps the loop
     * going.
     */
    private void startPolling() {
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollTask);
        }

        MeescanApplication.LocationHolder.startUpdates(getActivity());

        // A new Runnable is made each time so the identity check below can tell the current task
        // from stale ones.
        pollTask = new Runnable() {
            @Override
            public void run() {
                // Ignore tasks that were replaced or stopped
                if (this != pollTask) {
                    return;
                }

                // The warning shows whenever the shared location holder reports an error.
                locationWarning.setVisibility(MeescanApplication.LocationHolder.locationError != null ? View.VISIBLE : View.GONE);
                refreshStatus();
            }
        };
        // With no Handler yet, location updates start but no poll is scheduled.
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollTask);
            pollHandler.postDelayed(pollTask, CirculationManager.getInstance().refreshInterval * 1000);
        }
    }

    /**
     * Nulling pollTask also makes any earlier task that still fires return at its identity check.
     */
    private void stopPolling() {
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollTask);
        }
        pollTask = null;

        MeescanApplication.LocationHolder.stopUpdates();
    }

    /**
     * Loads the active request and picks the panel from it. A status other than -1 shows the
     * status panel and schedules the next poll, and -1 shows the start panel and stops polling. A
     * null result shows the start panel and leaves the status and polling as they were.
     */
    private void refreshStatus() {
        CirculationManager.getInstance().loadActivePickupRequest(new PickupStatusCallback() {
            @Override
            public void onResult(PickupRequest result, String message) {
                // The reply may arrive after onDestroy; the flag keeps it from touching views
                // then.
                if (destroyed) {
                    return;
                }

                loadingProgressBar.setVisibility(View.INVISIBLE);
                ((MainActivity)getActivity()).updateCurbsideBadge();
                if (result != null) {
                    setStatus(result.status, result.cancellationMessage);
                    if (result.status != -1) {
                        startView.setVisibility(View.INVISIBLE);
                        requestView.setVisibility(View.INVISIBLE);
                        statusView.setVisibility(View.VISIBLE);
                        startPolling();
                    } else {
                        startView.setVisibility(View.VISIBLE);
                        requestView.setVisibility(View.INVISIBLE);
                        statusView.setVisibility(View.INVISIBLE);
                        stopPolling();
                    }
                } else {
                    startView.setVisibility(View.VISIBLE);
                    requestView.setVisibility(View.INVISIBLE);
                    statusView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Stops polling and location updates when the page leaves the screen; onPageShown restarts
     * them through refreshStatus.
     */
    @Override
    public void onPageHidden() {
        stopPolling();
    }

    /**
     * Hides all three panels behind the loading spinner and resets the submit controls, leaving
     * refreshStatus to choose the panel when the reply arrives.
     */
    @Override
    public void onPageShown() {
        startView.setVisibility(View.INVISIBLE);
        requestView.setVisibility(View.INVISIBLE);
        statusView.setVisibility(View.INVISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        submitProgressBar.setVisibility(View.INVISIBLE);
        requestPickupButton.setVisibility(View.VISIBLE);
        refreshStatus();
    }

    /**
     * Binds the views, prefills the form and wires the buttons; all panels start hidden until
     * onPageShown loads the status.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_curbside_pickup, container, false);
        if (result != null) {
            startView = result.findViewById(R.id.startView);
            requestView = result.findViewById(R.id.requestView);
            statusView = result.findViewById(R.id.statusView);
            introText = (TextView)result.findViewById(R.id.introText);
            loadingProgressBar = (ProgressBar)result.findViewById(R.id.loadingActivityProgressBar);
            getStartedButton = (Button)result.findViewById(R.id.getStarted);
            emailEdit = (EditText)result.findViewById(R.id.emailEdit);
            phoneEdit = (EditText)result.findViewById(R.id.phoneEdit);
            instructionsTitle = (TextView)result.findViewById(R.id.instructionsTitle);
            instructionsEdit = (EditText)result.findViewById(R.id.instructionsEdit);
            requestPickupButton = (Button)result.findViewById(R.id.requestPickup);
            submitProgressBar = (ProgressBar)result.findViewById(R.id.submitProgressBar);
            statusReceivedTitle = (TextView)result.findViewById(R.id.statusReceivedTitle);
            statusReceivedDescription = (TextView)result.findViewById(R.id.statusReceivedDescription);
            statusInProgressTitle = (TextView)result.findViewById(R.id.statusInProgressTitle);
            statusInProgressDescription = (TextView)result.findViewById(R.id.statusInProgressDescription);
            statusInDeliveryTitle = (TextView)result.findViewById(R.id.statusInDeliveryTitle);
            statusInDeliveryDescription = (TextView)result.findViewById(R.id.statusInDeliveryDescription);
            statusCompletedTitle = (TextView)result.findViewById(R.id.statusCompletedTitle);
            statusCompletedDescription = (TextView)result.findViewById(R.id.statusCompletedDescription);
            timeline = (TimelineView)result.findViewById(R.id.timeline);
            itemsReceivedButton = (Button)result.findViewById(R.id.itemsReceived);
            cancelRequestButton = (Button)result.findViewById(R.id.cancelRequest);
            closeRequestButton = (Button)result.findViewById(R.id.closeRequest);
            cancelProgressBar = (ProgressBar)result.findViewById(R.id.cancelProgressBar);
            locationWarning = (TextView)result.findViewById(R.id.locationWarning);
        }

        startView.setVisibility(View.INVISIBLE);
        requestView.setVisibility(View.INVISIBLE);
        statusView.setVisibility(View.INVISIBLE);

        // A saved curbside email wins, otherwise the receipt email is used; the phone below
        // follows the same order with patronPhone.
        String patronCurbsideEmail = CirculationManager.getInstance().getPatronCurbsideEmail();
        if (patronCurbsideEmail == null) {
            patronCurbsideEmail = CirculationManager.getInstance().getReceiptEmail();
        }
        emailEdit.setText(patronCurbsideEmail);

        String patronCurbsidePhone = CirculationManager.getInstance().getPatronCurbsidePhone();
        if (patronCurbsidePhone == null) {
            patronCurbsidePhone = CirculationManager.getInstance().patronPhone;
        }
        phoneEdit.setText(patronCurbsidePhone);

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetStarted();
            }
        });

        requestPickupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitRequest();
            }
        });

        closeRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequest();
            }
        });

        cancelRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelRequest();
            }
        });

        itemsReceivedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemsReceived();
            }
        });

        // Disabled until the instructions field has text; the watcher below checks again on every
        // edit, so clearing the field disables the button again.
        requestPickupButton.setEnabled(false);

        // Each text from CirculationManager replaces the layout default only when present; null
        // keeps the default.
        String text = CirculationManager.getInstance().getText("kiosk_curbside_intro");
        if (text != null) {
            introText.setText(text);
        }

        text = CirculationManager.getInstance().getText("kiosk_curbside_location_title");
        if (text != null) {
            instructionsTitle.setText(text);
        }

        text = CirculationManager.getInstance().getText("kiosk_curbside_location_example");
        if (text != null) {
            instructionsEdit.setHint(text);
        }

        instructionsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                requestPickupButton.setEnabled(!instructionsEdit.getText().toString().isEmpty());
            }
        });

        // A recreated view drops any task still queued on the old Handler before a new Handler is
        // made on the current thread.
        if (pollHandler != null) {
            pollHandler.removeCallbacks(pollTask);
        }
        pollTask = null;
        pollHandler = new Handler();

        return result;
    }

    /**
     * Stops location updates and sets destroyed, so late status replies are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MeescanApplication.LocationHolder.stopUpdates();
        destroyed = true;
    }

    /**
     * Reports whether a cancel or close request succeeded.
     */
    interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Runs after a slide ends or is cancelled.
     */
    interface CompletionCallback {
        void onComplete();
    }
}
