/*
 * Exercises PaymentHelper's dialog, both from the opening screen for a patron who owes money and
 * when called directly with chosen amounts. pay presses the dialog's positive button and answers
 * the URL of the view Intent it started, which carries the amount in dollars and in cents.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentTest extends JobHarness
{
    /**
     * Presses the payment dialog's pay button and answers the page it opened.
     */
    private static String pay(Activity activity)
    {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work the click posted run before the started Intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void payButtonOpensTheLibrarysPaymentPageForTheAmountOwing() throws Exception
    {
        account.setLibraryCode("RIVERSIDE");
        account.selectBranch("MAIN");
        account.setPatronCode("21000200");
        account.setPatronPin("2222");
        OpeningActivity opening = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        waitFor(() -> latestDialog() != null);
        AlertDialog dialog = latestDialog();
        assertEquals("Amount owing: $42.75", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Not logged in", opening.patronText.getText().toString());
        // The patron is still shown as not logged in while the dialog offers payment of the 42.75
        // owed, or 4275 cents.
        assertEquals(server.baseUrl() + "/pay?patron=21000200&amount=42.75&cents=4275", pay(opening));
    }

    @Test
    public void amountsAreFilledInAndNothingIsOfferedWithoutAmountOrPage() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", "21000300", "3333");
        Activity activity = Robolectric.buildActivity(OperationSelectActivity.class).setup().get();
        // Under Canadian French the amount still uses a dot and two decimals, so 12.5 becomes
        // 12.50 and 1250 cents; 0.29 gives 29 cents although 0.29 times 100 is 28.999999999999996
        // in double arithmetic, so the cents are not simply truncated.
        Locale.setDefault(Locale.CANADA_FRENCH);
        new PaymentHelper().showPaymentDialog(activity, 12.5);
        assertEquals(server.baseUrl() + "/pay?patron=21000300&amount=12.50&cents=1250", pay(activity));
        new PaymentHelper().showPaymentDialog(activity, 0.29);
        assertEquals(server.baseUrl() + "/pay?patron=21000300&amount=0.29&cents=29", pay(activity));
        // A zero amount raises no dialog, and neither does any amount at HILLCREST, whose profile
        // has no payment page.
        new PaymentHelper().showPaymentDialog(activity, 0);
        assertNull(latestDialog());

        signIn("HILLCREST", "CAMPUS", "H5002", "");
        assertFalse(PaymentHelper.hasEcommerceUrl());
        new PaymentHelper().showPaymentDialog(activity, 1.25);
        assertNull(latestDialog());
    }
}
