/*
 * Robolectric tests of MainActivity's account tab, at tab index 2, after signing a patron in. The
 * first test edits the test server's data, then checks the displayed texts, the visible rows, the
 * barcode image request, the tab badge, the fees dialog, the library link and the tap-to-reveal
 * codes. It then changes the server data and checks a pull-to-refresh. The second test checks that
 * rows are hidden when a value is unknown or switched off, including after the account fields are
 * changed directly.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import ca.caltedor.meescan.c84068422.R;

public class AccountTest extends JobHarness
{
    /**
     * The order here fixes the positions in rows(), so "01110000" means only the check-in, loans
     * and holds rows are shown.
     */
    private static final int[] ROWS = { R.id.email_container, R.id.patron_can_checkin_container, R.id.loans_container, R.id.holds_container,
            R.id.overdue_container, R.id.recalls_container, R.id.fees_container, R.id.tap_here_to_pay_container };

    private MainActivity activity;

    /**
     * Signs in before the activity is built, so MainActivity starts with the session. Idling the
     * main looper lets the tab switch take effect before any assertion.
     */
    private void openAccountTab(String patron, String pin) throws Exception
    {
        signIn("RIVERSIDE", "MAIN", patron, pin);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String texts(int... ids)
    {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) texts.append(text(activity, id)).append('|');
        return texts.toString();
    }

    /** Which of ROWS are shown, as 1s and 0s. */
    private String rows()
    {
        StringBuilder shown = new StringBuilder();
        // isShown is true only when the view and every ancestor are visible, so rows on an
        // unselected page read as 0.
        for (int id : ROWS) shown.append(activity.findViewById(id).isShown() ? 1 : 0);
        return shown.toString();
    }

    private View badge()
    {
        return ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).getCustomView().findViewById(R.id.badge);
    }

    @Test
    public void accountTabShowsThePatronsAccount() throws Exception
    {
        JSONObject riverside = server.data().getJSONObject("libraries").getJSONObject("RIVERSIDE");
        // Before sign-in, makes patron 21000300 the holder of the item at index 8 and gives them
        // one recall, so the tab shows the edited data.
        riverside.getJSONArray("items").getJSONObject(8).put("holder", "21000300");
        JSONObject sofia = riverside.getJSONArray("patrons").getJSONObject(2).put("recalls", 1);
        openAccountTab("21000300", "3333");
        // The barcode image arrives asynchronously, so the texts are read only after the ImageView
        // has a drawable.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.patron_barcode)).getDrawable() != null);
        assertEquals("Riverside Public Library|Main Library|401 Water Street\nGround floor\nRiverside, ON K7A 2B4\nCanada|Sofia Lindqvist|"
                + "You cannot check out items|You can return items|1|1|1|1|Fees: $2.50 >|sofia.l@mail.example|21000300|",
                texts(R.id.library_name, R.id.branch_name, R.id.branch_address, R.id.patron_name, R.id.checkout, R.id.checkin, R.id.loans,
                        R.id.holds, R.id.overdue, R.id.recalls, R.id.fees, R.id.email, R.id.patron_barcode_label));
        // All eight rows show because each count, the fees and the email are known for this
        // patron.
        assertEquals("11111111", rows());
        // Passes only if one of the recorded requests asked the barcode endpoint for a CODE_128
        // image of the patron code.
        assertTrue(server.requests().stream().map(r -> r.optString("endpoint") + " " + r.optJSONObject("params").optString("symbology") + " "
                + r.optJSONObject("params").optString("code")).anyMatch("barcode CODE_128 21000300"::equals));
        // The badge shows while the patron has a recall and a balance; after both are zeroed
        // below, it is gone.
        assertEquals(View.VISIBLE, badge().getVisibility());

        activity.findViewById(R.id.fees_container).performClick();
        AlertDialog payment = latestDialog();
        assertEquals("You owe $2.50. Would you like to pay it now?", dialogMessage(payment));
        // Declining the payment closes the dialog so the next click reaches the library link.
        payment.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.findViewById(R.id.library_link).performClick();
        Intent site = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW + " https://riverside-library.example", site.getAction() + " " + site.getDataString());

        // Each tap swaps a label for a code: the library name reverts within 2 s, but the patron
        // name only after 4 s.
        activity.findViewById(R.id.library_name).performClick();
        activity.findViewById(R.id.patron_name).performClick();
        assertEquals("Activation code: RIVERSIDE|Patron ID: 21000300|", texts(R.id.library_name, R.id.patron_name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Riverside Public Library|Patron ID: 21000300|", texts(R.id.library_name, R.id.patron_name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Sofia Lindqvist", text(activity, R.id.patron_name));

        sofia.put("balance", 0).put("recalls", 0);
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so this finds the account page's view.
        View page = activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":2").getView();
        // Calls the private listener of the SwipeRefreshLayout directly, as a pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(page.findViewById(R.id.refresh), "mListener").onRefresh();
        // With the balance at 0 the fees and pay rows go, and with recalls at 0 the recalls row
        // goes, leaving "11111000".
        waitFor(() -> rows().equals("11111000"));
        assertEquals(View.GONE, badge().getVisibility());
    }

    @Test
    public void rowsShowOnlyWhatIsKnown() throws Exception
    {
        // Turning off emailed receipts hides the email row, the first digit of rows().
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("emailReceipts", false).commit();
        openAccountTab("21000100", "1234");
        assertEquals("You can check out items|0|2 (1 not yet available)|", texts(R.id.checkout, R.id.loans, R.id.holds));
        // Loans show at 0, while overdue, recalls and fees stay hidden for this patron.
        assertEquals("01110000", rows());

        // The fields are changed on the account object, then the tab is switched away and back, so
        // the page redraws from the object without a server call.
        account.patronLoanCount = account.patronOverdueCount = account.patronRecallCount = -1;
        account.patronHoldCount = 0;
        account.patronUnavailableHoldCount = 2;
        account.patronShowCheckin = false;
        account.patronNotice = "Fees: $1.00";
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        assertEquals("0 (2 not yet available)|Fees: $1.00|", texts(R.id.holds, R.id.fees));
        // Loans are hidden at -1 and check-in by showCheckin being false; holds show at 0 because
        // of the 2 unavailable ones, and the fees row shows the notice.
        assertEquals("00010010", rows());
    }
}
