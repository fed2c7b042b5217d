/*
 * Drives LoginActivity under Robolectric against the harness's test server, checking where a login
 * leads, how refusals are shown, and how the code box, scan button, PIN row and sign-on choice
 * follow the library profile. openLogin reaches the screen the way a user does, through
 * OpenActivity's Start button, while loginWith first reloads the profile so that edits made
 * through profile take effect. logIn types the code and PIN, presses Start, waits for the spinner
 * to go and reports the next screen by its short class name through opened. The shared account
 * object carries the library, branch, patron and session state between these helpers and the
 * assertions.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ca.caltedor.meescan.c84068422.R;

public class LoginTest extends JobHarness
{
    /**
     * The login screen as the opening screen's Start button opens it, with the library and branch
     * chosen and no patron.
     */
    private ActivityController<LoginActivity> openLogin(String library, String branch) throws Exception
    {
        account.setLibraryCode(library);
        account.selectBranch(branch);
        account.setPatronCode(null);
        OpeningActivity opening = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        // Waits until Start is shown, as a user would, before clicking it.
        waitFor(() -> opening.startButton.getVisibility() == View.VISIBLE);
        opening.findViewById(R.id.start).performClick();
        // The login screen is built from the very Intent the opening screen started, so any extras
        // it passed reach LoginActivity, and setup takes it through create, start and resume.
        return Robolectric.buildActivity(LoginActivity.class, nextStarted(opening)).setup();
    }

    /**
     * Loads the library's profile as the server has it now and opens the login screen over it.
     */
    private LoginActivity loginWith(String library, String branch) throws Exception
    {
        // A one-element array lets the callback lambda record completion, since a lambda can only
        // capture effectively final locals; the callback's success and error are ignored and only
        // its having run is awaited.
        final boolean[] done = new boolean[1];
        account.setLibraryCode(library);
        // clearSession runs before the load so each call starts from the same session state,
        // whatever an earlier step left.
        account.clearSession();
        account.loadLibraryProfile((success, error, url) -> done[0] = true);
        waitFor(() -> done[0]);
        account.selectBranch(branch);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Answers the live profile object held in the server's data, so put calls on it change what
     * the next loginWith loads; the input-mode and sign-on tests rely on this to change one
     * setting at a time.
     */
    private JSONObject profile(String library) throws Exception
    {
        return server.data().getJSONObject("libraries").getJSONObject(library).getJSONObject("profile");
    }

    /**
     * Types the code and PIN, presses Start and answers the name of the screen opened, if any.
     */
    private static String logIn(LoginActivity login, String code, String pin) throws Exception
    {
        // A null code leaves the box as the scanner result or the sign-on page filled it, which
        // the scan and sign-on tests use; the PIN is always set, even to an empty string.
        if (code != null) ((EditText) login.findViewById(R.id.box_code)).setText(code);
        ((EditText) login.findViewById(R.id.box_pin)).setText(pin);
        login.findViewById(R.id.start).performClick();
        // Waiting until the spinner is hidden gives the login request time to finish before opened
        // looks for a started screen.
        waitFor(() -> login.findViewById(R.id.spinner).getVisibility() != View.VISIBLE);
        return opened(login);
    }

    private static String opened(Activity activity)
    {
        Intent next = nextStarted(activity);
        // Null means nothing was started, as after a refused login; otherwise the package prefix
        // is cut, so ca.caltedor.meescan.MainActivity becomes MainActivity.
        return next == null ? null : next.getComponent().getClassName().replace("ca.caltedor.meescan.", "");
    }

    @Test
    public void loginOpensOperationSelectWhereReturnsAreAllowedElseMain() throws Exception
    {
        // The same patron logs in at two branches of RIVERSIDE: MAIN leads to
        // OperationSelectActivity and EASTGATE to MainActivity, and the name the server returned
        // is kept on account.
        assertEquals("OperationSelectActivity", logIn(openLogin("RIVERSIDE", "MAIN").get(), "21000100", "1234"));
        assertEquals("Maya Thompson", account.getPatronName());
        assertEquals("MainActivity", logIn(openLogin("RIVERSIDE", "EASTGATE").get(), "21000100", "1234"));
    }

    @Test
    public void refusedLoginShowsServerErrorAndOffersPaymentOfAmountOwing() throws Exception
    {
        LoginActivity login = openLogin("RIVERSIDE", "MAIN").get();
        // PIN 9999 is refused: no screen opens, the error line shows the server's message with its
        // status, 401, and no dialog follows.
        assertNull(logIn(login, "21000100", "9999"));
        assertEquals("Login failed: Wrong PIN (401)", text(login, R.id.error));
        assertEquals(View.VISIBLE, login.findViewById(R.id.error).getVisibility());
        assertNull(latestDialog());
        // Patron 21000200 is refused with 403 for unpaid fees; this refusal also raises the
        // payment dialog for the 42.75 dollars owed.
        assertNull(logIn(login, "21000200", "2222"));
        assertEquals("Login failed: Your account is blocked because of unpaid fees. Please see the front desk. (403)", text(login, R.id.error));
        assertEquals("You owe $42.75. Would you like to pay it now?", dialogMessage(latestDialog()));
    }

    @Test
    public void scanButtonStartsScannerWithPatronCodeRulesAndFillsTheBox() throws Exception
    {
        LoginActivity login = openLogin("RIVERSIDE", "MAIN").get();
        login.findViewById(R.id.scan).performClick();
        Intent scan = nextStarted(login);
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The extras carry the profile's patron code rules: the pattern allows an optional A to D
        // letter on each side of a 2 followed by seven digits, and template $1 keeps only that
        // group.
        assertEquals("[A-Da-d]?(2\\d{7})[A-Da-d]?", scan.getStringExtra("ca.caltedor.meescan.scanner.pattern"));
        assertEquals("$1", scan.getStringExtra("ca.caltedor.meescan.scanner.template"));
        assertEquals("CODABAR CODE39 FAST", scan.getStringExtra("ca.caltedor.meescan.scanner.config"));
        // The scanner's answer is delivered to the login screen as an OK result carrying the
        // barcode extra, which fills the code box; the login then runs with that code left as it
        // is.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("ca.caltedor.meescan.barcode", "21000100"));
        assertEquals("21000100", text(login, R.id.box_code));
        assertEquals("OperationSelectActivity", logIn(login, null, "1234"));
    }

    @Test
    public void dualSignOnLibraryOffersMethodChoice() throws Exception
    {
        // HILLCREST at CAMPUS offers both sign-on and barcode login, with the college account
        // method checked first; in that mode the box starts empty, Start stays disabled, and the
        // scan button opens the sign-on page instead of the scanner.
        LoginActivity login = openLogin("HILLCREST", "CAMPUS").get();
        RadioGroup selector = login.findViewById(R.id.login_method_selector);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals(R.id.btn_method_netid, selector.getCheckedRadioButtonId());
        assertEquals("College account", text(login, R.id.btn_method_netid));
        assertEquals("Sign in with your college account", text(login, R.id.code_title));
        assertEquals("", text(login, R.id.box_code));
        assertFalse(login.findViewById(R.id.start).isEnabled());
        login.findViewById(R.id.scan).performClick();
        assertEquals("SSOActivity", opened(login));

        // After switching to barcode, scan opens the scanner, a code with an empty PIN logs in,
        // and the login-provider flag is left off.
        login.findViewById(R.id.btn_method_barcode).performClick();
        login.findViewById(R.id.scan).performClick();
        assertEquals("ScannerActivity", opened(login));
        assertEquals("OperationSelectActivity", logIn(login, "H5002", ""));
        assertFalse(account.isUseLoginProvider());
    }

    @Test
    public void signOnPageHandsBackThePatronCode() throws Exception
    {
        ActivityController<LoginActivity> login = openLogin("HILLCREST", "CAMPUS");
        login.get().findViewById(R.id.scan).performClick();
        // The login screen is paused before the sign-on screen is built from the Intent it
        // started, as when one activity covers another; it is resumed later to pick up the result.
        SSOActivity sso = Robolectric.buildActivity(SSOActivity.class, nextStarted(login.pause().get())).setup().get();
        WebView web = sso.findViewById(R.id.web_view);
        String provider = server.baseUrl() + "/sso";
        // The shadow WebView only records the URL it was asked to load and fetches nothing, so the
        // test posts the sign-in form to the same address itself.
        assertEquals(provider, shadowOf(web).getLastLoadedUrl());

        HttpURLConnection connection = (HttpURLConnection) new URL(provider).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write("username=jmartin&password=reading".getBytes("UTF-8"));
        }
        // The page's answer sits in the div with id json-data; the lazy group stops at the first
        // closing div, so group 1 holds just the JSON.
        Matcher page = Pattern.compile("id=\"json-data\">(.*?)</div>").matcher(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
        assertTrue(page.find());
        // Raises the page-finished event by hand, then passes the extracted JSON to onResult;
        // afterwards the account holds code H5001 with its display name, and the sign-on screen is
        // finishing.
        shadowOf(web).getWebViewClient().onPageFinished(web, provider);
        sso.onResult(page.group(1));
        assertEquals("H5001", account.getPatronCode());
        assertEquals("Jordan Martin", account.getPatronDisplayCode());
        assertTrue(sso.isFinishing());

        login.resume();
        // On resume the code box shows the patron code followed by a tilde and more text, and
        // logging in with it and an empty PIN succeeds.
        assertTrue(text(login.get(), R.id.box_code).startsWith("H5001~"));
        assertEquals("OperationSelectActivity", logIn(login.get(), null, ""));
        assertEquals("Jordan Martin", account.getPatronName());
        // The provider flag is still set after restartManager, so sign-on use outlasts the manager
        // that recorded it.
        restartManager();
        assertTrue(account.isUseLoginProvider());
    }

    /**
     * Checks the code box mode: typing is allowed when the box is focusable in touch mode; also
     * checks its hint text and whether the scan button is VISIBLE or GONE.
     */
    private static void assertCodeField(LoginActivity login, boolean typed, String hint, int scan)
    {
        EditText code = login.findViewById(R.id.box_code);
        assertEquals(typed, code.isFocusableInTouchMode());
        assertEquals(hint, code.getHint().toString());
        assertEquals(scan, login.findViewById(R.id.scan).getVisibility());
    }

    @Test
    public void inputModesFollowSignOnScannerAndPinSettings() throws Exception
    {
        LoginActivity login = loginWith("RIVERSIDE", "MAIN");
        assertCodeField(login, true, "Type or scan your card number", View.VISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.pin_content).getVisibility());
        // Each profile edit below is followed by a reload: scan_only makes the box scan-only; a
        // scanner config of FAST alone keeps no format (ScannerTest shows hasFormats is false for
        // FAST QR), so the scan button goes and the hint is empty; with scan_only off again the
        // box can only be typed.
        profile("RIVERSIDE").put("patron_code_scan_only", true);
        assertCodeField(loginWith("RIVERSIDE", "MAIN"), false, "Scan your card", View.VISIBLE);
        profile("RIVERSIDE").put("patron_code_scanner_config", "FAST");
        assertCodeField(loginWith("RIVERSIDE", "MAIN"), false, "", View.GONE);
        profile("RIVERSIDE").put("patron_code_scan_only", false);
        assertCodeField(loginWith("RIVERSIDE", "MAIN"), true, "Type your card number", View.GONE);

        // With pin_required on and the login provider in use, the box becomes a tap target with
        // the login icon and the PIN row is hidden; choosing barcode brings the PIN row back, and
        // once pin_required is off the row is hidden after a reload.
        profile("HILLCREST").put("pin_required", true);
        account.setUseLoginProvider(true);
        login = loginWith("HILLCREST", "CAMPUS");
        assertCodeField(login, false, "Tap to log in", View.VISIBLE);
        assertEquals(R.drawable.login, shadowOf(((ImageButton) login.findViewById(R.id.scan)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, login.findViewById(R.id.pin_content).getVisibility());
        login.findViewById(R.id.btn_method_barcode).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.pin_content).getVisibility());
        profile("HILLCREST").put("pin_required", false);
        assertEquals(View.GONE, loginWith("HILLCREST", "CAMPUS").findViewById(R.id.pin_content).getVisibility());
    }

    @Test
    public void startButtonNeedsTrimmedCodeAndRequiredPin() throws Exception
    {
        // For RIVERSIDE, Start needs both a code and a PIN that are non-blank after trimming: a
        // PIN of two spaces or a code of one space keeps it disabled.
        LoginActivity login = loginWith("RIVERSIDE", "MAIN");
        EditText code = login.findViewById(R.id.box_code);
        EditText pin = login.findViewById(R.id.box_pin);
        View start = login.findViewById(R.id.start);
        assertFalse(start.isEnabled());
        code.setText("21000100");
        assertFalse(start.isEnabled());
        pin.setText("  ");
        assertFalse(start.isEnabled());
        pin.setText("1234");
        assertTrue(start.isEnabled());
        code.setText(" ");
        assertFalse(start.isEnabled());

        // In HILLCREST's barcode mode a code alone enables Start, with no PIN typed.
        login = loginWith("HILLCREST", "CAMPUS");
        login.findViewById(R.id.btn_method_barcode).performClick();
        ((EditText) login.findViewById(R.id.box_code)).setText("H5001");
        assertTrue(login.findViewById(R.id.start).isEnabled());
    }

    @Test
    public void signOnWaivesThePinOnlyWhileItIsUsed() throws Exception
    {
        // isPinRequired depends on whether sign-on is in use: with the provider on, a code alone
        // makes the patron ready; with it off, pin_required applies, and the patron is ready only
        // once a PIN is set.
        profile("HILLCREST").put("pin_required", true);
        loginWith("HILLCREST", "CAMPUS");
        account.setPatronCode("H5001");
        account.setUseLoginProvider(true);
        assertFalse(account.isPinRequired());
        assertTrue(account.isPatronReady());
        account.setUseLoginProvider(false);
        assertTrue(account.isPinRequired());
        assertFalse(account.isPatronReady());
        account.setPatronPin("9");
        assertTrue(account.isPatronReady());

        // After a reload with sso_dual off, no PIN is required and the patron is ready with no
        // PIN, even though pin_required is still true and the PIN was cleared.
        account.setPatronPin(null);
        profile("HILLCREST").put("sso_dual", false);
        loginWith("HILLCREST", "CAMPUS");
        assertFalse(account.isPinRequired());
        assertTrue(account.isPatronReady());
    }
}
