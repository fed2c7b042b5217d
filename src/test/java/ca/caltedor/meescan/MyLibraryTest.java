/*
 * Checks the My Library tab of MainActivity: the page URL is built from the profile with the
 * patron's details filled in, autofill scripts run only on pages matching the autofill pattern,
 * and Back walks the WebView history first. ScriptWebView replaces WebView's script evaluation for
 * every test in the class so that all scripts can be counted.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import ca.caltedor.meescan.c84068422.R;

@Config(shadows = MyLibraryTest.ScriptWebView.class)
public class MyLibraryTest extends JobHarness
{
    /** Keeps every script the page is given, where ShadowWebView keeps the last one. */
    @Implements(WebView.class)
    public static class ScriptWebView extends ShadowWebView
    {
        /**
         * Static, so it outlasts each WebView and must be cleared at the start of each test;
         * scripts are only recorded, never run, and the callback is never called.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback)
        {
            scripts.add(script);
        }
    }

    @Test
    public void libraryPageIsFilledInAutofilledAndGoesBack() throws Exception
    {
        ScriptWebView.scripts.clear();
        JSONObject parameters = server.data().getJSONObject("libraries").getJSONObject("RIVERSIDE").getJSONObject("profile").getJSONObject("library_parameters");
        // Turns the profile's My Library address into a login page with name, email and PIN
        // placeholders, so the autofill pattern matches it and not the loans page.
        String url = parameters.getString("my_library_url").replace("?", "/login?") + "&name=<patron_name>&email=<patron_email>&pin=<patron_pin>";
        parameters.put("my_library_url", url).put("my_library_autofill_url_pattern", ".*/mylibrary/login\\?.*")
                .put("my_library_autofill_patron_code_selector", "#card").put("my_library_autofill_pin_selector", "input[name=\"pin\"]");
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        WebView web = activity.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        // Placeholders are filled with URL-encoded values: the space in the name becomes %20 and
        // the at sign in the email becomes %40.
        String page = url.replace("<patron_code>", "21000100").replace("<patron_name>", "Maya%20Thompson")
                .replace("<patron_email>", "maya.thompson%40mail.example").replace("<patron_pin>", "1234");
        assertEquals(page, shadow.getLastLoadedUrl());

        shadow.getWebViewClient().onPageFinished(web, page);
        shadow.getWebViewClient().onPageFinished(web, server.baseUrl() + "/mylibrary/loans");
        // Only the login page matches the pattern, so its load gives one script per selector, two
        // in all, and the loans page adds none; the quotes inside the PIN selector arrive escaped.
        assertEquals(2, ScriptWebView.scripts.size());
        assertEquals(true, ScriptWebView.scripts.get(0).contains("querySelectorAll(\"#card\")") && ScriptWebView.scripts.get(0).contains("value=\"21000100\""));
        assertEquals(true, ScriptWebView.scripts.get(1).contains("querySelectorAll(\"input[name=\\\"pin\\\"]\")") && ScriptWebView.scripts.get(1).contains("value=\"1234\""));

        shadow.pushEntryToHistory(page);
        shadow.pushEntryToHistory(server.baseUrl() + "/mylibrary/loans");
        // With two history entries the first Back goes back one page; at the first entry Back
        // calls goBack no more and starts no screen.
        activity.onBackPressed();
        assertEquals(page, web.getUrl());
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertNull(nextStarted(activity));
    }
}
