/*
 * Signs in at RIVERSIDE's OFFSITE branch and checks that MainActivity shows the
 * checkout-unavailable message and that its retry button opens OpeningActivity to check the
 * location again.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import ca.caltedor.meescan.c84068422.R;

public class OffsiteTest extends JobHarness
{
    @Test
    public void checkoutUnavailableOffsiteRetriesLocation() throws Exception
    {
        signIn("RIVERSIDE", "OFFSITE", "21000100", "1234");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the message, since MainActivity shows it only once it has found checkout
        // unavailable at this branch.
        waitFor(() -> activity.findViewById(R.id.checkout_not_available_message).getVisibility() == View.VISIBLE);
        assertEquals("Checkout is only available inside the library.", text(activity, R.id.checkout_not_available_text));
        assertEquals("Check my location again", text(activity, R.id.offsite_retry_location));
        activity.findViewById(R.id.offsite_retry_location).performClick();
        assertEquals(OpeningActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
