/*
 * Drives the settings tab of MainActivity under Robolectric and follows the receipt email address
 * from its preference, through the account tab, to the end of a session, where the server
 * replacement records a receipt sent to that address. rows renders every row of a ListView through
 * its adapter as a "title: summary" line, so a whole screen compares as one string.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ca.caltedor.meescan.c84068422.R;

public class SettingsTest extends JobHarness
{
    private static String rows(ListView list)
    {
        StringBuilder text = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // A null convertView makes the adapter build a fresh row, so the text read is what the
            // adapter produces now.
            View row = adapter.getView(i, null, list);
            text.append(((TextView) row.findViewById(android.R.id.title)).getText()).append(": ")
                    .append(((TextView) row.findViewById(android.R.id.summary)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void settingsShowTheirValuesAndTheReceiptEmailIsUsed() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // For this branch tab 4 is SETTINGS, and tabs 2 and 0 used below are ACCOUNT and CHECKOUT.
        tabs.getTabAt(4).select();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals("Focus assist: Off\nBeep on scan: On\nVibrate on scan: On\nEmail receipts: On\nReceipt email address: \n"
                + "Don't ask for a receipt printer: Off\n", rows(list));

        // Row 4 is the receipt email address; clicking it opens that preference's edit dialog.
        list.performItemClick(null, 4, 4);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which is
        // how the settings page is found here.
        Fragment settings = activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":4");
        ((EditTextPreference) ((PreferenceFragment) settings).findPreference("emailAddress")).getEditText().setText("sam@home.example");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work that the OK click posted, so the summary shows the new value
        // before the list is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Receipt email address: sam@home.example", rows(list).split("\n")[4]);

        tabs.getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sam@home.example", text(activity, R.id.email));

        tabs.getTabAt(0).select();
        activity.findViewById(R.id.fab).performClick();
        // Hands the activity that the fab started a barcode result, as a scanner would.
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK, new Intent().putExtra("ca.caltedor.meescan.barcode", "31000001"));
        waitFor(() -> server.session("RIVERSIDE", "21000100") != null);
        activity.onFinishClick(null);
        AlertDialog print = latestDialog();
        assertEquals("A receipt will be emailed to sam@home.example.\n\nChoose a printer:", ((TextView) print.findViewById(R.id.message)).getText().toString());
        // After the negative button the session still ends, and the server keeps one receipt
        // addressed to the email from the settings.
        print.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> server.receipts().size() == 1);
        assertEquals("sam@home.example", server.receipts().get(0).getString("email"));
    }
}
