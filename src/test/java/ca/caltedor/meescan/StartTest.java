/*
 * Checks what OpeningActivity shows at start for a returning patron, a first start, a library with
 * a single branch, a library that fails to load and a library with its own app. Each test first
 * sets the account's stored codes or the server replacement's data, then builds the activity and
 * waits for the view or dialog that the asynchronous profile load brings up, before it reads any
 * text.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ca.caltedor.meescan.c84068422.R;

public class StartTest extends JobHarness
{
    @Test
    public void returningPatronSeesLibraryBranchAndName() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        OpeningActivity activity = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        // Waiting until the patron view is visible lets the load finish before the texts are read.
        waitFor(() -> activity.findViewById(R.id.patron).getVisibility() == View.VISIBLE);
        assertEquals("Riverside Public Library", text(activity, R.id.library));
        assertEquals("Main Library", text(activity, R.id.branch));
        assertEquals("Maya Thompson", text(activity, R.id.patron));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendFeedback).getVisibility());
    }

    @Test
    public void firstStartShowsWelcomePanelAfterEnterCode() throws Exception
    {
        OpeningActivity activity = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        // With no account data the first dialog comes up by itself, and its positive button leads
        // to the welcome panel while the account panel stays invisible.
        waitFor(() -> latestDialog() != null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.welcome).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.account).getVisibility());
    }

    @Test
    public void hideFeedbackAndOnlyBranch() throws Exception
    {
        // Only a library code is stored; the library's single branch is named even though no
        // patron is signed in.
        account.setLibraryCode("HILLCREST");
        OpeningActivity activity = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.start).getVisibility() == View.VISIBLE);
        assertEquals("Campus Library", text(activity, R.id.branch));
        assertEquals(View.GONE, activity.findViewById(R.id.sendFeedback).getVisibility());
    }

    @Test
    public void libraryLoadErrorCancelAndRetry() throws Exception
    {
        JSONObject libraries = server.data().getJSONObject("libraries");
        // Removing the library makes the profile load fail with 404; the removed object is kept so
        // it can be put back for the retry.
        Object riverside = libraries.remove("RIVERSIDE");
        account.setLibraryCode("RIVERSIDE");
        OpeningActivity activity = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        waitFor(() -> latestDialog() != null);
        assertEquals("Unknown library (404)", dialogMessage(latestDialog()));
        // Cancelling the error dialog, rather than confirming it, leaves the try-again button on
        // screen.
        latestDialog().cancel();
        waitFor(() -> activity.findViewById(R.id.try_again).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.try_again).performClick();
        waitFor(() -> latestDialog() != null);
        // The library is put back before the dialog is confirmed, so the load this confirmation
        // starts finds it again.
        libraries.put("RIVERSIDE", riverside);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.library).getVisibility() == View.VISIBLE);
        assertEquals("Riverside Public Library", text(activity, R.id.library));
    }

    @Test
    public void libraryWithOwnAppOffersDownload() throws Exception
    {
        account.setLibraryCode("LAKEVIEW");
        OpeningActivity activity = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        waitFor(() -> latestDialog() != null);
        AlertDialog dialog = latestDialog();
        assertEquals("Download now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run, so the view intent has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.lakeview.library", intent.getDataString());
    }
}
