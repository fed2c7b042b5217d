/*
 * Robolectric tests of the checkout and return tab of MainActivity, opened through the operation
 * screen. Helpers feed barcodes back as scanner results, then let the test server deactivate
 * pending tags and advance 3 s for the tab's poll. They flatten list rows into text and view types
 * for assertions. The tests cover pending and done sections, the tab badge, item notes,
 * duplicates, cancelling by long-press, the finish bar, receipt and printer choices, and patrons
 * who may not check out.
 */
package ca.caltedor.meescan;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ca.caltedor.meescan.c84068422.R;

public class CheckoutTest extends JobHarness
{
    /**
     * Patron code used by most tests; the others sign in other patrons directly.
     */
    private static final String MAYA = "21000100";

    /**
     * Opens the main screen through the operation screen's checkout or return button.
     */
    private static ActivityController<MainActivity> open(boolean returns)
    {
        // The operation screen's button decides the mode; the started intent is passed on so
        // MainActivity gets its extras.
        OperationSelectActivity select = Robolectric.buildActivity(OperationSelectActivity.class).setup().get();
        select.findViewById(returns ? R.id.button_return : R.id.button_checkout).performClick();
        Intent intent = nextStarted(select);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Taps the FAB and hands back the result ScannerActivity gives for the barcode.
     */
    private static Intent scan(MainActivity main, String barcode, boolean multiScan)
    {
        main.findViewById(R.id.fab).performClick();
        Intent scanner = nextStarted(main);
        Intent result = new Intent().putExtra("ca.caltedor.meescan.barcode", barcode);
        // The multi_scan extra marks the result as coming from continuous scanning.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, multiScan ? result.putExtra("ca.caltedor.meescan.multi_scan", true) : result);
        return scanner;
    }

    /**
     * The security pad does every pending tag, then the checkout tab's poll runs
     * (refresh_interval: 3 s).
     */
    private void padThenPoll()
    {
        // The server marks every pending tag done, then 3 s of main-looper time lets one poll pick
        // up the change.
        server.deactivatePending();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static String texts(View view)
    {
        // TextViews are collected depth-first, each followed by "|", so a row with a title and a
        // barcode gives "Title|31000001|".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        String all = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all += texts(((ViewGroup) view).getChildAt(i));
        return all;
    }

    private static String rows(MainActivity main)
    {
        return texts(main.findViewById(R.id.list));
    }

    private static String tab(MainActivity main, int id)
    {
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab 0's custom view holds both the mode title and the count badge.
        return ((TextView) tabs.getTabAt(0).getCustomView().findViewById(id)).getText().toString();
    }

    /**
     * Each row of the checkout list as its view type and barcode ("-" for headers and footers).
     */
    private static String describe(MainActivity main)
    {
        ListView list = main.findViewById(R.id.list);
        String all = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Item item = (Item) list.getAdapter().getItem(i);
            // The types seen in these tests are 0 pending header, 1 pending item, 2 hint footer, 3
            // done header and 4 done item, so "0:- 1:31000001 2:- " is one pending item.
            all += list.getAdapter().getItemViewType(i) + ":" + (item == null ? "-" : item.barcode) + " ";
        }
        return all;
    }

    private static int finishBar(MainActivity main)
    {
        return main.findViewById(R.id.finish).getVisibility();
    }

    private static boolean dialogSays(String message)
    {
        // False while no dialog exists, so it can be polled with waitFor.
        return latestDialog() != null && message.equals(dialogMessage(latestDialog()));
    }

    @Test
    public void operationScreenOpensCheckoutOrReturns() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", MAYA, "1234");
        assertEquals("RETURN", tab(open(true).get(), R.id.title));
        assertEquals("CHECKOUT", tab(open(false).get(), R.id.title));
    }

    @Test
    public void scannedItemsAreCheckedOutAndFollowTheServer() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", MAYA, "1234");
        MainActivity main = open(false).get();
        // The FAB starts ScannerActivity; the returned intent is the one it started.
        assertEquals(ScannerActivity.class.getName(), scan(main, "31000001", false).getComponent().getClassName());
        waitFor(() -> rows(main).startsWith("Items being checked out|Place your items on the pad by the exit before you leave.|The Left Hand of Darkness|31000001|"));
        // The server names the patron as holder as soon as the scan is sent, before the pad has
        // done the tag.
        assertEquals(MAYA, server.itemHolder("RIVERSIDE", "31000001"));
        assertEquals("1", tab(main, R.id.badge));
        padThenPoll();
        // After the pad and the poll, the item moves from the pending section to the checked-out
        // section.
        waitFor(() -> rows(main).startsWith("Checked out|The Left Hand of Darkness|31000001|"));

        scan(main, "31000007", true);
        // This item's note is shown in a dialog, and scanning is restarted in multi-scan mode
        // while the dialog waits.
        waitFor(() -> dialogSays("Fragile: carry carefully"));
        assertTrue(nextStarted(main).getBooleanExtra("ca.caltedor.meescan.scanner.multi_scan", false));
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(main).startsWith("Items being checked out|Place your items on the pad by the exit before you leave.|Telescope kit|"));
        // The badge counts both the checked-out item and the newly pending one.
        assertEquals("2", tab(main, R.id.badge));

        server.deactivatePending();
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        // Triggers the refresh listener directly instead of waiting for the next poll.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        waitFor(() -> rows(main).startsWith("Checked out|") && rows(main).contains("Telescope kit") && rows(main).contains("31000001"));

        scan(main, "31000001", false);
        // Rescanning an item already in the list is refused, and the badge stays at 2.
        waitFor(() -> dialogSays("This item is already in your list."));
        assertEquals("2", tab(main, R.id.badge));
    }

    @Test
    public void returnedItemsAreListedAndReactivated() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", MAYA, "1234");
        MainActivity main = open(true).get();
        scan(main, "31000009", false);
        waitFor(() -> rows(main).startsWith("Items being returned|Reactivate the security tag of each item.|Beloved|31000009|"));
        // A return clears the holder on the server right away.
        assertNull(server.itemHolder("RIVERSIDE", "31000009"));
        assertEquals("1", tab(main, R.id.badge));
        padThenPoll();
        // After the pad and the poll, only the returned section is left.
        waitFor(() -> rows(main).equals("Returned|Beloved|31000009||Book|"));
        waitFor(() -> finishBar(main) == View.VISIBLE);
        assertEquals("All your items are done.|Finish|", texts(main.findViewById(R.id.finish)));
    }

    @Test
    public void longPressChecksInAPendingItem() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", MAYA, "1234");
        MainActivity main = open(false).get();
        scan(main, "31000002", false);
        waitFor(() -> rows(main).endsWith("Long-press a pending item to cancel it.|"));
        ListView list = main.findViewById(R.id.list);
        // Long-pressing position 1, the first item under the pending header, asks to cancel it by
        // title.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        assertEquals("A Short History of Nearly Everything", dialogMessage(latestDialog()));
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 0);
        assertNull(server.itemHolder("RIVERSIDE", "31000002"));
        // Cancelling removes the item from the server's holder record and from the session's item
        // list.
        assertEquals(0, server.session("RIVERSIDE", MAYA).getJSONArray("items").length());
    }

    @Test
    public void finishSendsTheReceiptWhereChosen() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", MAYA, "1234");
        // The first three rounds press the receipt dialog's positive, negative and neutral
        // buttons. One of these choices stores dontPrintReceipts, so the fourth round, marked 0,
        // expects no dialog at all.
        int[] choices = { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL, 0 };
        for (int i = 0; i < choices.length; i++)
        {
            ActivityController<MainActivity> controller = open(false);
            MainActivity main = controller.get();
            // Each round checks out a fresh item, 31000003 to 31000006, so receipts can be told
            // apart by barcode.
            scan(main, "3100000" + (i + 3), false);
            waitFor(() -> rows(main).contains("Items being checked out"));
            padThenPoll();
            waitFor(() -> finishBar(main) == View.VISIBLE);
            ((ViewGroup) main.findViewById(R.id.finish)).getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = latestDialog();
            if (choices[i] == 0)
                assertNull(dialog);
            else
            {
                assertEquals("A receipt will be emailed to maya.thompson@mail.example.\n\nChoose a printer:", texts(dialog.findViewById(R.id.message)).replace("|", ""));
                ListView printers = dialog.findViewById(R.id.list);
                assertEquals("Print on Front desk printer|Print on Second floor printer|", texts(printers));
                // The first printer is preselected; tapping the second one checks it.
                assertEquals(0, printers.getCheckedItemPosition());
                printers.performItemClick(printers.getChildAt(1), 1, 0);
                assertTrue(((Checkable) printers.getChildAt(1)).isChecked());
                dialog.getButton(choices[i]).performClick();
            }
            waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, nextStarted(main)).setup().get();
            assertEquals("A receipt was sent to maya.thompson@mail.example.", text(rating, R.id.rating_email));
            assertEquals("3100000" + (i + 3), server.receipts().get(i).getJSONArray("items").getJSONObject(0).getString("barcode"));
            // Only the positive button sends a printer name, the one picked in the list; the other
            // rounds send none.
            assertEquals(i == 0 ? "Second floor printer" : null, server.receipts().get(i).optString("printer_name", null));
            // Finishing ends the patron's session on the server.
            assertNull(server.session("RIVERSIDE", MAYA));
            controller.pause();
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("dontPrintReceipts", false));
    }

    @Test
    public void listRowsAndFinishBarFollowTheItems() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", MAYA, "1234");
        ActivityController<MainActivity> controller = open(false);
        MainActivity main = controller.get();
        // An empty session shows no headers or footers.
        assertEquals("", describe(main));
        scan(main, "31000001", false);
        waitFor(() -> describe(main).equals("0:- 1:31000001 2:- "));
        // The finish bar stays invisible while any item is pending.
        assertEquals(View.INVISIBLE, finishBar(main));
        scan(main, "31000002", false);
        waitFor(() -> describe(main).equals("0:- 1:31000001 1:31000002 2:- "));
        padThenPoll();
        waitFor(() -> describe(main).equals("3:- 4:31000001 4:31000002 "));
        assertEquals(View.VISIBLE, finishBar(main));
        scan(main, "31000003", false);
        // A new pending item opens a pending section above the done section and hides the finish
        // bar again.
        waitFor(() -> describe(main).equals("0:- 1:31000003 2:- 3:- 4:31000001 4:31000002 "));
        assertEquals(View.INVISIBLE, finishBar(main));
        controller.pause();

        signIn("RIVERSIDE", "MAIN", "21000400", "4444");
        MainActivity liam = open(false).get();
        scan(liam, "31000004", false);
        // For patron 21000400 the list has no hint footer, and a long-press opens no cancel
        // dialog.
        waitFor(() -> describe(liam).equals("0:- 1:31000004 "));
        ListView list = liam.findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        assertNull(latestDialog());
    }

    @Test
    public void checkoutTabIsUnavailableToPatronsNotPermitted() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", "21000300", "3333");
        MainActivity sofia = open(false).get();
        assertEquals(View.VISIBLE, sofia.findViewById(R.id.checkout_not_available_message).getVisibility());
        // The refusal text appends the server's reason after the fixed message, and the scan
        // button is hidden.
        assertEquals("Checkout is not available for your account: Your library card has expired. Please renew it at the front desk.", text(sofia, R.id.checkout_not_available_text));
        assertEquals("Try again", text(sofia, R.id.offsite_retry_location));
        assertTrue(((FloatingActionButton) sofia.findViewById(R.id.fab)).isOrWillBeHidden());
        MainActivity sofiaReturning = open(true).get();
        // In return mode this patron gets no refusal message and keeps the scan button.
        assertEquals(View.GONE, sofiaReturning.findViewById(R.id.checkout_not_available_message).getVisibility());
        assertFalse(((FloatingActionButton) sofiaReturning.findViewById(R.id.fab)).isOrWillBeHidden());

        signIn("RIVERSIDE", "MAIN", "21000400", "4444");
        MainActivity liam = open(true).get();
        assertEquals(View.VISIBLE, liam.findViewById(R.id.checkout_not_available_message).getVisibility());
        // Patron 21000400 is refused even in return mode, and no reason is appended.
        assertEquals("Checkout is not available for your account", text(liam, R.id.checkout_not_available_text));
    }
}
