/*
 * Changes the served library profile before signing in, then checks how the manager looks up
 * settings. A branch parameter wins over the library parameter with the same key, even when the
 * branch value is an empty string. A key found in neither returns the caller's default, or null
 * for strings. Texts are read from keys with a language suffix and follow the default locale.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class LibrarySettingsTest extends JobHarness
{
    @Test
    public void branchSettingsWinOverLibrarySettings() throws Exception
    {
        JSONObject profile = server.data().getJSONObject("libraries").getJSONObject("RIVERSIDE").getJSONObject("profile");
        // The English greeting holds a backslash followed by n, which getText returns as a real
        // line break.
        profile.getJSONObject("library_parameters").put("both", 3).put("library_only", 4).put("name", "library").put("blank", "library")
                .put("text_greeting_en", "Hello\\nthere").put("text_greeting_fr", "Bonjour");
        // Index 0 is the MAIN branch chosen at sign-in; only it receives branch parameters.
        profile.getJSONArray("branches").getJSONObject(0).getJSONObject("branch_parameters").put("both", 7).put("branch_only", 8)
                .put("name", "branch").put("blank", "").put("text_greeting_en", "Hi");
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        assertEquals(7, account.getIntSetting("both", 0));
        assertEquals(4, account.getIntSetting("library_only", 0));
        assertEquals(8, account.getIntSetting("branch_only", 0));
        assertEquals(5, account.getIntSetting("neither", 5));
        assertEquals("branch", account.getStringSetting("name"));
        // The branch's empty string still wins over the library's value, so only a missing key
        // falls through to the library.
        assertEquals("", account.getStringSetting("blank"));
        assertNull(account.getStringSetting("neither"));
        assertEquals("Hi", account.getText("greeting"));

        // EASTGATE has none of these keys, so every lookup falls through to the library or, for
        // branch_only, to the given default 0.
        account.selectBranch("EASTGATE");
        assertEquals(3, account.getIntSetting("both", 0));
        assertEquals(0, account.getIntSetting("branch_only", 0));
        assertEquals("library", account.getStringSetting("blank"));
        assertEquals("Hello\nthere", account.getText("greeting"));
        // With a French default locale, the text is read from the key with the _fr suffix.
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("Bonjour", account.getText("greeting"));
        // A text with no key in any language returns null.
        assertNull(account.getText("welcome"));
    }
}
