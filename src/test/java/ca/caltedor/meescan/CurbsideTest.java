/*
 * Drives the curbside pickup tab of the main screen against the server replacement that JobHarness
 * starts. The patron side acts through clicks: making a request, cancelling it, marking items
 * received or closing it. The staff side acts through staffMoves, which sets a status on the
 * server and then waits until the app's status check has copied it into account.pickupStatus.
 * Every helper reads the activity field, so openPickupTab must run first in each test. Checks read
 * the timeline's private fields by reflection and count the step titles by their resolved text
 * colour.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import ca.caltedor.meescan.c84068422.R;

public class CurbsideTest extends JobHarness
{
    /**
     * The four timeline step titles in display order; litSteps counts how many of them currently
     * carry a given colour.
     */
    private static final int[] STEPS = { R.id.statusReceivedTitle, R.id.statusInProgressTitle, R.id.statusInDeliveryTitle, R.id.statusCompletedTitle };

    private MainActivity activity;

    private void openPickupTab() throws Exception
    {
        // The patron is signed in before the activity is built, so the screen starts with a loaded
        // account.
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Tab index 1 is the pickup tab, and its start view appears once the tab has loaded.
        waitFor(() -> shown(R.id.startView));
    }

    private boolean shown(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void pass(long millis)
    {
        // Advances the main looper's clock by the given time and runs any posts that fall due
        // within it, such as delayed view changes and the periodic status check, without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void request(String instructions) throws Exception
    {
        activity.findViewById(R.id.getStarted).performClick();
        // The 300 ms passes let the switch from the start view to the form settle before the
        // form's fields are used.
        pass(300);
        ((EditText) activity.findViewById(R.id.instructionsEdit)).setText(instructions);
        activity.findViewById(R.id.requestPickup).performClick();
        waitFor(() -> shown(R.id.statusView));
        pass(300);
    }

    private void staffMoves(int status, String message) throws Exception
    {
        // A non-null message becomes the description of the last step when the request is
        // cancelled, as panelsFollowTheStatus checks.
        server.setPickupStatus("RIVERSIDE", "21000100", status, message);
        // Three simulated seconds let the app's timed status check run; waitFor then also covers
        // the network round trip.
        pass(3000);
        waitFor(() -> account.pickupStatus == status);
    }

    private void backToStart() throws Exception
    {
        waitFor(() -> shown(R.id.startView));
        pass(300);
    }

    private void confirm()
    {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private int litSteps(int color)
    {
        int lit = 0;
        // Resolved colour ints are compared, so a title counts only when its colour equals that
        // resource exactly; after status 2 the first three titles match the normal colour.
        for (int step : STEPS) lit += ((TextView) activity.findViewById(step)).getCurrentTextColor() == ContextCompat.getColor(activity, color) ? 1 : 0;
        return lit;
    }

    private boolean badge()
    {
        // The badge sits in the pickup tab's custom view and is visible only while a request is
        // open.
        return ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).getCustomView().findViewById(R.id.badge).getVisibility() == View.VISIBLE;
    }

    @Test
    public void patronRequestsFollowsCancelsAndClosesPickups() throws Exception
    {
        openPickupTab();
        request("Blue car by the door");
        JSONObject pickup = server.activePickupRequest("RIVERSIDE", "21000100");
        // Joining four fields into one string lets a single assertion show them all; the contact
        // details come from the signed-in patron's account, and the item count is 1.
        assertEquals("Blue car by the door maya.thompson@mail.example +1 613 555 0101 1", pickup.getString("instructions") + " "
                + pickup.getString("contact_email") + " " + pickup.getString("contact_phone") + " " + pickup.getInt("number_of_items"));
        assertEquals(true, badge());
        staffMoves(2, null);
        assertEquals(3, litSteps(R.color.colorCurbsideText));

        activity.findViewById(R.id.cancelRequest).performClick();
        assertEquals("Your pickup request will be cancelled.", dialogMessage(latestDialog()));
        confirm();
        backToStart();
        // Cancelling leaves the request in the server history with status 4, the same value the
        // timeline shows as cancelled.
        assertEquals(4, server.pickupHistory().get(0).getInt("status"));
        assertEquals(false, badge());

        request("Same spot");
        // Marking items received closes the request with status 3, switches the pager to the first
        // tab and prompts the patron to check out the items.
        activity.findViewById(R.id.itemsReceived).performClick();
        confirm();
        backToStart();
        assertEquals(3, server.pickupHistory().get(1).getInt("status"));
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        assertEquals("Please check out your items now.", dialogMessage(latestDialog()));
        confirm();

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor(() -> shown(R.id.startView));
        request("Back again");
        staffMoves(3, null);
        // Once the status is 3, the close button takes the place of cancel and received, and
        // closing leaves no active request on the server.
        activity.findViewById(R.id.closeRequest).performClick();
        backToStart();
        assertEquals(3, server.pickupHistory().get(2).getInt("status"));
        assertNull(server.activePickupRequest("RIVERSIDE", "21000100"));
    }

    @Test
    public void panelsFollowTheStatus() throws Exception
    {
        openPickupTab();
        TimelineView timeline = activity.findViewById(R.id.timeline);
        request("Lot B");
        // progress and lit are indexed by status, not by loop position. For example, status 1
        // expects progress 1.25 with two titles lit, and status 4 expects progress 3 with no title
        // in the normal colour and one in the error colour.
        float[] progress = { 0.25f, 1.25f, 2.25f, 3f, 3f };
        int[] lit = { 1, 2, 3, 4, 0 };
        // Status 4 is visited before status 3, which checks that a cancelled ending can still
        // change to completed.
        for (int status : new int[] { 0, 1, 2, 4, 3 })
        {
            // Status 0 is the state straight after the request, so the server changes only the
            // later statuses.
            if (status > 0) staffMoves(status, "No holds were found");
            assertEquals(progress[status], (float) ReflectionHelpers.getField(timeline, "progress"), 0f);
            assertEquals(status == 4, ReflectionHelpers.getField(timeline, "errorEnding"));
            assertEquals(lit[status], litSteps(R.color.colorCurbsideText));
            assertEquals(status == 4 ? 1 : 0, litSteps(R.color.colorCurbsidePickupProgressBarError));
            // Only status 4 turns the last step into the cancelled label with the server's
            // message; every other status shows the completed text.
            assertEquals(status == 4 ? "Cancelled: No holds were found" : "Completed: Your items have been handed over.",
                    text(activity, R.id.statusCompletedTitle) + ": " + text(activity, R.id.statusCompletedDescription));
            assertEquals(status < 3, shown(R.id.cancelRequest));
            assertEquals(status < 3, shown(R.id.itemsReceived));
            assertEquals(status >= 3, shown(R.id.closeRequest));
            assertEquals(status < 3, badge());
        }
        activity.findViewById(R.id.closeRequest).performClick();
        backToStart();
        activity.findViewById(R.id.getStarted).performClick();
        // Starting again after a close resets the timeline to zero progress with no step lit and
        // hides all three action buttons.
        assertEquals(0f, (float) ReflectionHelpers.getField(timeline, "progress"), 0f);
        assertEquals(0, litSteps(R.color.colorCurbsideText));
        assertEquals(false, shown(R.id.cancelRequest) || shown(R.id.closeRequest) || shown(R.id.itemsReceived));
    }
}
