/*
 * Checks, against the local server replacement, how the account's server calls report failures,
 * reuse cached service points and library profiles, and tag a demo library's patron code. Each
 * test starts an asynchronous account call, waits on a flag that its callback sets, then inspects
 * the account's state or the requests the server recorded, which the requests helper filters by
 * endpoint. Tests edit server.data() in place between calls, so within a test the order of the
 * steps matters.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import ca.caltedor.meescan.c84068422.R;

public class ServerCallTest extends JobHarness
{
    @Test
    public void errorsAreDescribedWithTheirStatus() throws Exception
    {
        // This is the text expected once the server is stopped: a failure with no HTTP answer gets
        // no status suffix, unlike the 404 just above.
        String network = app.getString(R.string.error_network);
        account.setLibraryCode("NOWHERE");
        assertEquals("Unknown library (404)", loadProfile());
        server.stop();
        assertEquals(network, loadProfile());
        // No message with a status (no call of the server replacement answers so).
        assertEquals(network + " (500)", account.describeError(500, null));
    }

    @Test
    public void servicePointsAreKeptWhenUnchangedAndClearedOnError() throws Exception
    {
        loadServicePoints();
        assertEquals("Riverside Public Library - Eastgate", account.servicePoints.get(4102).name);
        assertEquals(4, account.servicePoints.size());
        // On this second load the account sends the version it got from the first, and the count
        // staying at 4 shows that the unchanged answer keeps the list.
        loadServicePoints();
        // The server answers 304 to the version sent.
        assertTrue(requests("servicePoints").get(1).getJSONObject("params").has("version"));
        assertEquals(4, account.servicePoints.size());
        // A point number that is no number makes the server answer 400.
        server.data().getJSONObject("libraries").getJSONObject("LAKEVIEW").getJSONObject("service_points").put("none", "Nowhere");
        // A failed load, here a 400, leaves the list empty rather than keeping the last good one.
        loadServicePoints();
        assertTrue(account.servicePoints.isEmpty());
    }

    @Test
    public void profileIsCachedAndRejectedForBranchWithoutCodeOrName() throws Exception
    {
        account.setLibraryCode("RIVERSIDE");
        assertNull(loadProfile());
        JSONObject profile = server.data().getJSONObject("libraries").getJSONObject("RIVERSIDE").getJSONObject("profile");
        profile.put("name", "Renamed");
        // A null answer means success; the old name and a single libraryProfile request show that
        // this second load used the cached profile and ignored the rename.
        assertNull(loadProfile());
        assertEquals("Riverside Public Library", account.libraryName);
        assertEquals(1, requests("libraryProfile").size());

        // A bad response replaces any message and keeps its code.
        String bad = app.getString(R.string.error_bad_api_response) + " (-1)";
        // Index 1 is the second branch in the data; first an empty name and then a missing code
        // each make the profile be rejected.
        JSONObject eastgate = profile.getJSONArray("branches").getJSONObject(1);
        eastgate.put("name", "");
        // Clearing the session is what makes the next load reach the server again; without it the
        // cached profile would be answered.
        account.clearSession();
        assertEquals(bad, loadProfile());
        eastgate.put("name", "Eastgate").remove("code");
        assertEquals(bad, loadProfile());
        assertFalse(account.profileLoaded);
    }

    @Test
    public void demoLibrarySendsPatronCodeWithInstallId() throws Exception
    {
        signIn("HILLCREST", "CAMPUS", "H5001", null);
        final boolean[] done = new boolean[1];
        account.loadSessionItems((success, message) -> done[0] = success);
        waitFor(() -> done[0]);
        List<JSONObject> calls = requests("patronInfo");
        calls.addAll(requests("sessionItems"));
        String sent = calls.get(0).getJSONObject("params").getString("patron_code");
        // The code is sent as the patron code, a tilde and a lowercase 8-4-4-4-12 hex UUID.
        assertTrue(sent, sent.matches("H5001~[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // These are the patronInfo and sessionItems requests together; each one must carry the
        // exact same tagged code, so the suffix stays the same from one call to the next.
        assertTrue(calls.size() >= 2);
        for (JSONObject call : calls) assertEquals(sent, call.getJSONObject("params").getString("patron_code"));
    }

    /**
     * Loads the profile through the app's call and answers its error text (null on success).
     */
    private String loadProfile() throws Exception
    {
        // Slot 0 marks that the callback has run, because the error text in slot 1 is null on
        // success and cannot signal completion by itself.
        final String[] result = new String[2];
        account.loadLibraryProfile((success, errorText, downloadUrl) ->
        {
            result[0] = "done";
            result[1] = errorText;
        });
        waitFor(() -> result[0] != null);
        return result[1];
    }

    private void loadServicePoints() throws Exception
    {
        final boolean[] done = new boolean[1];
        account.loadServicePoints(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /**
     * Keeps only the recorded requests whose endpoint field matches, in the order
     * server.requests() gives them.
     */
    private List<JSONObject> requests(String endpoint) throws Exception
    {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject request : server.requests())
        {
            if (request.getString("endpoint").equals(endpoint)) found.add(request);
        }
        return found;
    }
}
