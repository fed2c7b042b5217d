/*
 * Submits the feedback form twice from the opening screen, once with the server running and once
 * after it is stopped. In the first run it checks the fields the server received and that the
 * thank-you dialog closes the form. In the second run it checks the error dialog and that the form
 * stays open with its text kept. submit returns the dialog and hands the built FeedbackActivity
 * back through a one-element array, so both runs use the same helper on the same opening screen.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ca.caltedor.meescan.c84068422.R;

public class FeedbackTest extends JobHarness
{
    /**
     * Opens the feedback screen from the opening screen, fills it in, submits it; answers the dialog.
     */
    private static AlertDialog submit(OpeningActivity opening, FeedbackActivity[] screen) throws Exception
    {
        opening.findViewById(R.id.sendFeedback).performClick();
        // The form is built from the intent the opening screen started; nextStarted takes it off
        // the queue, so each call to submit gets its own intent.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(opening)).setup().get();
        screen[0] = feedback;
        EditText comments = feedback.findViewById(R.id.comments);
        comments.setText("More DVDs please");
        ((EditText) feedback.findViewById(R.id.contact)).setText("reader@mail.example");
        ((RadioGroup) feedback.findViewById(R.id.user_type_selector)).getChildAt(1).performClick();
        ViewGroup form = (ViewGroup) comments.getParent();
        // The submit button is reached as the last child of the form that holds the comments
        // field.
        form.getChildAt(form.getChildCount() - 1).performClick();
        // The dialog appears only after the server answers or the connection fails, so the looper
        // is run until one shows.
        waitFor(() -> latestDialog() != null);
        return latestDialog();
    }

    private static String title(AlertDialog dialog)
    {
        // AlertDialog from appcompat keeps its title in appcompat's alertTitle view, not in the
        // platform's view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void feedbackIsSentAndThankedOrTheErrorShown() throws Exception
    {
        // Only the library and branch are set, with no patron signed in; the feedback button shows
        // once the opening screen has loaded the library.
        account.setLibraryCode("RIVERSIDE");
        account.selectBranch("MAIN");
        OpeningActivity opening = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        waitFor(() -> opening.feedbackButton.getVisibility() == View.VISIBLE);
        FeedbackActivity[] feedback = new FeedbackActivity[1];
        AlertDialog dialog = submit(opening, feedback);
        assertEquals("Thank you for your feedback!", title(dialog));
        JSONObject sent = server.feedback().get(0);
        assertEquals("More DVDs please", sent.getString("user_comments"));
        assertEquals("reader@mail.example", sent.getString("user_contact"));
        assertEquals(1, sent.getInt("user_type"));
        assertEquals("RIVERSIDE", sent.getString("library_code"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is run so that the finish requested by the dialog button takes effect before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback[0].isFinishing());

        // With the server stopped, the second submission fails to connect. Dismissing its dialog
        // must leave the form open with the patron's comments still in place.
        server.stop();
        dialog = submit(opening, feedback);
        assertEquals("Feedback could not be sent", title(dialog));
        assertEquals("Could not reach the server. Check your connection.", dialogMessage(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(feedback[0].isFinishing());
        assertEquals("More DVDs please", text(feedback[0], R.id.comments));
    }
}
