/*
 * Robolectric tests of the activation screen. A padded lower-case code reached from the opening
 * screen's welcome panel activates the library, and the opening screen shows that library after
 * coming back to the front. An unknown code shows the server's error and leaves the start button
 * enabled. A code for a library with its own app offers that app's store page and finishes. The
 * scan button starts ScannerActivity set up for CODE39, and its result fills the code box.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ca.caltedor.meescan.c84068422.R;

public class ActivateTest extends JobHarness
{
    /**
     * A null intent starts the screen as if opened directly; the code is typed and start is tapped
     * before returning.
     */
    private static ActivateActivity activate(Intent intent, String code)
    {
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.box)).setText(code);
        activity.findViewById(R.id.start).performClick();
        return activity;
    }

    @Test
    public void goodCodeFromWelcomePanelLoadsLibrary() throws Exception
    {
        ActivityController<OpeningActivity> controller = Robolectric.buildActivity(OpeningActivity.class).setup();
        OpeningActivity opening = controller.get();
        // The opening screen shows a dialog first; confirming it reveals the welcome panel.
        waitFor(() -> latestDialog() != null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> opening.findViewById(R.id.welcome).getVisibility() == View.VISIBLE);
        ((ViewGroup) opening.findViewById(R.id.welcome)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the activation screen from the intent the opening screen actually started, so it
        // gets the same extras.
        ActivateActivity activity = activate(nextStarted(opening), " riverside ");
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Taking the opening screen through stop and restart lets it reload once activation has
        // finished with RESULT_OK.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> opening.findViewById(R.id.library).getVisibility() == View.VISIBLE);
        assertEquals("Riverside Public Library", text(opening, R.id.library));
    }

    @Test
    public void badCodeOwnAppAndScannedCode() throws Exception
    {
        ActivateActivity activity = activate(null, "NOWHERE");
        waitFor(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        // The message carries the server's status code after the text.
        assertEquals("Unknown library (404)", text(activity, R.id.error));
        assertTrue(activity.findViewById(R.id.start).isEnabled());

        // Confirming this library's dialog starts a view intent for the library's own app and
        // finishes activation.
        ActivateActivity lakeview = activate(null, "LAKEVIEW");
        waitFor(() -> latestDialog() != null);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=org.lakeview.library", nextStarted(lakeview).getDataString());
        assertTrue(lakeview.isFinishing());

        ((ViewGroup) activity.findViewById(R.id.box).getParent()).getChildAt(1).performClick();
        Intent scan = nextStarted(activity);
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("CODE39", scan.getStringExtra("ca.caltedor.meescan.scanner.config"));
        // Applying the scanner's pattern and template to a raw scan of "MS/HILLCREST/" must leave
        // just the code "HILLCREST".
        assertEquals("HILLCREST", Pattern.compile(scan.getStringExtra("ca.caltedor.meescan.scanner.pattern"))
                .matcher("MS/HILLCREST/").replaceAll(scan.getStringExtra("ca.caltedor.meescan.scanner.template")));
        // Feeds back the result a scanner would return, which the screen puts into the code box.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("ca.caltedor.meescan.barcode", "HILLCREST"));
        assertEquals("HILLCREST", text(activity, R.id.box));
    }
}
