/*
 * Opens the opening screen with a login deep link while another patron is already signed in. It
 * checks that the link's patron code, display code and name replace the stored patron. It then
 * picks a patron from the login history and checks that this choice replaces the linked patron in
 * turn. The history screen is not run here: the intent the opening screen started is answered by
 * hand through its shadow with a result.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import ca.caltedor.meescan.c84068422.R;

public class DeepLinkTest extends JobHarness
{
    @Test
    public void linksPatronReplacesTheStoredOneUntilAnotherIsChosen() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        // The link carries the patron code, PIN and display code as query parameters of the login
        // URI.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("selfcheckout://login?patron_code=21000300&patron_pin=3333&patron_display_code=SOFIA-L"));
        OpeningActivity opening = Robolectric.buildActivity(OpeningActivity.class, link).setup().get();
        waitFor(() -> opening.patronText.getText().toString().equals("Sofia Lindqvist"));
        assertEquals("21000300", account.getPatronCode());
        assertEquals("SOFIA-L", account.getPatronDisplayCode());

        // Maya, the second entry of the login history, chosen there
        opening.findViewById(R.id.loginHistoryButton).performClick();
        // The extra's key must match the one the opening screen reads for a history result. Its
        // value is a long, like the item ids LoginHistoryAdapter gives to entries.
        Intent chosen = new Intent().putExtra("ca.caltedor.meescan.login_history_result", 1L);
        shadowOf(opening).receiveResult(nextStarted(opening), Activity.RESULT_OK, chosen);
        waitFor(() -> opening.patronText.getText().toString().equals("Maya Thompson"));
    }
}
