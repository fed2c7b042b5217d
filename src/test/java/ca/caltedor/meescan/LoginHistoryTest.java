/*
 * Checks the login history screen and its data. HistoryStore keeps one entry per patron code with
 * the newest first. LoginHistoryAdapter puts a log-in row and, while a patron code is set, a
 * log-out row before the entries. Choosing a row from the opening screen logs in again, starts a
 * new login, or logs out after a confirmation. choose runs a real LoginHistoryActivity and hands
 * its result back to the opening screen by hand, so the activity lifecycle and the result both
 * pass through the app's own code.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ca.caltedor.meescan.c84068422.R;

public class LoginHistoryTest extends JobHarness
{
    /**
     * Opens the history from the opening screen, taps the row and hands the result back, with the
     * lifecycle a device gives the opening screen: under a floating window it is only paused, else
     * it is stopped, then restarted and started before the result. Answers the list as it was shown.
     */
    private static ListView choose(ActivityController<OpeningActivity> opening, int position)
    {
        opening.get().findViewById(R.id.loginHistoryButton).performClick();
        // The started intent is read before the opening screen pauses; the same intent is later
        // passed back with the result.
        Intent intent = nextStarted(opening.get());
        opening.pause();
        LoginHistoryActivity history = Robolectric.buildActivity(LoginHistoryActivity.class, intent).setup().get();
        // Whether the history window floats decides if the opening screen is stopped and
        // restarted, or only paused.
        boolean floating = history.getWindow().isFloating();
        if (!floating) opening.stop();
        ListView list = history.findViewById(R.id.login_history_list);
        // The row's adapter id is passed with the click: -1 and -2 for the two header rows, and 0
        // or higher for entries.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        if (!floating) opening.restart();
        // The result code and intent are those the history screen set in response to the click.
        shadowOf(opening.get()).receiveResult(intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        opening.resume();
        return list;
    }

    private static void add(String code, String name, String displayCode)
    {
        HistoryEntry entry = new HistoryEntry();
        entry.patronCode = code;
        entry.name = name;
        entry.patronDisplayCode = displayCode;
        HistoryStore.getInstance().addEntry(entry);
    }

    /**
     * The row's texts (name, then code when shown) and whether its divider shows.
     */
    private static String row(LoginHistoryAdapter adapter, int position, View reused)
    {
        View row = adapter.getView(position, reused, null);
        TextView code = row.findViewById(R.id.patron_code);
        // For example, a log-out row with a patron set gives "Log out 21000400 ---".
        return ((TextView) row.findViewById(R.id.patron_name)).getText()
                + (code.getVisibility() == View.VISIBLE ? " " + code.getText() : "")
                + (row.findViewById(R.id.divider).getVisibility() == View.VISIBLE ? " ---" : "");
    }

    @Test
    public void logInAgainLogOutOrLogInAsSomeoneNew() throws Exception
    {
        // Two sign-ins fill the history with the later patron first. Positions are then 0 log in,
        // 1 log out, 2 the later patron and 3 the earlier one.
        signIn("RIVERSIDE", "MAIN", "21000300", "3333");
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        ActivityController<OpeningActivity> controller = Robolectric.buildActivity(OpeningActivity.class).setup();
        OpeningActivity opening = controller.get();
        waitFor(() -> opening.patronText.getText().toString().equals("Maya Thompson"));

        ListView list = choose(controller, 3);
        assertEquals("Sofia Lindqvist", ((HistoryEntry) list.getItemAtPosition(3)).name);
        waitFor(() -> opening.patronText.getText().toString().equals("Sofia Lindqvist"));
        assertEquals("21000300", account.getPatronCode());

        choose(controller, 0);
        // Log in starts the login screen and clears the stored code and PIN.
        assertEquals(LoginActivity.class.getName(), nextStarted(opening).getComponent().getClassName());
        assertEquals("", account.getPatronCode());
        assertEquals("", account.getPatronPin());

        choose(controller, 2);
        waitFor(() -> opening.patronText.getText().toString().equals("Maya Thompson"));
        choose(controller, 1);
        // Log out first asks for confirmation; confirming clears the patron and removes that
        // patron's entry from the history, leaving only the other patron.
        AlertDialog dialog = latestDialog();
        assertEquals("Are you sure?", dialogMessage(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not logged in", opening.patronText.getText().toString());
        ArrayList<HistoryEntry> entries = HistoryStore.getInstance().getEntries();
        assertEquals(1, entries.size());
        assertEquals("21000300", entries.get(0).patronCode);
    }

    @Test
    public void adapterListsHeadersThenEntriesWithTheirIds()
    {
        add("21000300", "Sofia Lindqvist", null);
        add("21000100", "Maya Thompson", "MAYA-T");
        account.setPatronCode("21000400");
        LoginHistoryAdapter adapter = new LoginHistoryAdapter(app);
        // Two header rows plus two entries; the entry added last comes first, with id 0.
        assertEquals(4, adapter.getCount());
        long[] ids = { -1, -2, 0, 1 };
        for (int i = 0; i < 4; i++) assertEquals(ids[i], adapter.getItemId(i));
        assertEquals("Log in", row(adapter, 0, null));
        View logOut = adapter.getView(1, null, null);
        // The view from the log-out row is passed back as the reused view for the next rows, so
        // each row must reset the divider and the code visibility itself.
        assertEquals("Log out 21000400 ---", row(adapter, 1, logOut));
        // An entry with a display code shows it in place of the patron code.
        assertEquals("Maya Thompson MAYA-T", row(adapter, 2, logOut));
        assertEquals("Sofia Lindqvist 21000300", row(adapter, 3, null));

        // With no patron code set, the log-out row is left out and the entries' ids start at
        // position 1.
        account.setPatronCode(null);
        adapter = new LoginHistoryAdapter(app);
        assertEquals(3, adapter.getCount());
        assertEquals(0, adapter.getItemId(1));
        // The log-in row shows a divider only when entries follow it; once the history is empty it
        // shows none.
        assertEquals("Log in ---", row(adapter, 0, null));
        HistoryStore.getInstance().removeEntry("21000100");
        HistoryStore.getInstance().removeEntry("21000300");
        assertEquals("Log in", row(new LoginHistoryAdapter(app), 0, null));
    }

    @Test
    public void storeKeepsOneEntryPerPatronNewestFirst()
    {
        add("21000100", "Maya Thompson", null);
        add("21000300", "Sofia Lindqvist", null);
        // Adding an existing patron code again replaces that entry and moves it to the front.
        add("21000100", "Maya T.", null);
        // A new HistoryStore is built instead of using getInstance, so the entries must come from
        // stored data and not only from memory.
        ArrayList<HistoryEntry> entries = new HistoryStore().getEntries();
        assertEquals(2, entries.size());
        assertEquals("Maya T.", entries.get(0).name);
        assertEquals("21000300", entries.get(1).patronCode);
    }
}
