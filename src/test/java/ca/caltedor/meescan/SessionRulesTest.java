/*
 * Checks the account's session rules against the server replacement: when updateSession judges the
 * local list stale and reloads it, and which barcodes checkOut refuses. reloads counts
 * changeListener calls and calls counts recorded requests per endpoint, so a test can show both
 * that a reload happened and that no request was sent.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SessionRulesTest extends JobHarness
{
    private int reloads;

    private int calls(String endpoint) throws Exception
    {
        int count = 0;
        for (JSONObject request : server.requests())
            if (request.getString("endpoint").equals(endpoint)) count++;
        return count;
    }

    private String checkOut(String barcode) throws Exception
    {
        String[] answer = new String[1];
        // The answer joins success and message, so "true null" means success with no message.
        account.checkOut(barcode, (success, message) -> answer[0] = success + " " + message);
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void updateSessionReloadsWhenTheSessionChanged() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        account.changeListener = () -> reloads++;
        checkOut("31000001");
        // The check-out itself causes the first reload.
        waitFor(() -> reloads == 1);
        JSONObject session = server.session("RIVERSIDE", "21000100");
        int id = session.getInt("session_id");
        String stamp = session.getString("time_stamp");
        // This is the baseline, so that only the sessionItems loads started by the updateSession
        // calls below are counted.
        int before = calls("sessionItems");
        // One pending item: counts that agree, counts not sent, and return mode's swapped counts.
        account.updateSession(id, stamp, false, 1, 0, true);
        account.updateSession(id, stamp, false, -1, -1, true);
        account.updateSession(id, stamp, true, 0, 1, true);
        assertTrue(account.itemReturnMode);
        // A pending or checked-out count that disagrees, in either mode, or a new time stamp reloads.
        account.updateSession(id, stamp, false, 0, 0, true);
        waitFor(() -> reloads == 2);
        account.updateSession(id, stamp, false, 1, 1, true);
        waitFor(() -> reloads == 3);
        account.updateSession(id, stamp, true, 1, 0, true);
        waitFor(() -> reloads == 4);
        account.updateSession(id, stamp + "1", false, 1, 0, true);
        waitFor(() -> reloads == 5);
        // A poll answered after them all: the first three calls started no reload.
        boolean[] polled = { false };
        account.refreshSessionTimestamp((success, message) -> polled[0] = success);
        waitFor(() -> polled[0]);
        assertEquals(5, reloads);
        // There were four reloads from the four differing updates, each one sessionItems request;
        // the three agreeing updates sent nothing.
        assertEquals(4, calls("sessionItems") - before);
    }

    @Test
    public void checkOutRefusesAListedItem() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        assertEquals("true null", checkOut("31000001"));
        // This refusal comes from the app side: the final checkOut count of 2 shows that only the
        // first check-out and the 409 reached the server.
        assertEquals("false This item is already in your list.", checkOut("31000001"));
        assertEquals("false Item already checked out (409)", checkOut("31000009"));
        account.itemReturnMode = true;
        // In return mode the same listed barcode is refused with a different text, again without a
        // server call.
        assertEquals("false This item has already been returned.", checkOut("31000001"));
        assertEquals(2, calls("checkOut"));
    }
}
