/*
 * Runs ScannerActivity on a shadow back camera and feeds it synthetic preview frames through the
 * preview callback it registered, checking which reads are accepted, the manual entry box, the
 * flash and the multi-scan switch. start builds a scanner from an Intent and gives the preview a
 * surface; frame draws a Code 128 or Codabar pattern into the strip the scanner reads; show
 * delivers the frame. controller and scanner hold the current activity, which stopScanner pauses
 * after each test and also before start builds the next one.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import ca.caltedor.meescan.c84068422.R;

public class ScannerTest extends JobHarness
{
    /**
     * Prefix of every scanner extra key, such as config, pattern and template.
     */
    private static final String EXTRA = "ca.caltedor.meescan.scanner.";
    /**
     * Preview size the camera offers and the frames are built for; barcodes are encoded HEIGHT
     * pixels wide because each frame column holds the code down its rows.
     */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 600;
    private ActivityController<ScannerActivity> controller;
    private ScannerActivity scanner;

    @Before
    public void addBackCamera()
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation 90 is the sensor rotation that frame assumes when it puts the code in
        // columns.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        // 800 by 600 is offered as a preview size, the same size start reports for the surface.
        shadowOf(camera.getParameters()).addSupportedPreviewSize(WIDTH, HEIGHT);
        camera.release();
    }

    @After
    public void stopScanner()
    {
        // Also called by start, so a scanner from earlier in the same test is paused before the
        // next is built; a scanner that finished on its own is not paused.
        if (controller != null && !scanner.isFinishing()) controller.pause();
    }

    @Test
    public void scansItemCodeFromCameraFrame() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.fab) != null);
        main.findViewById(R.id.fab).performClick();
        // The floating button's Intent carries RIVERSIDE's item settings, and a frame showing item
        // code 31000004 comes back as OK with no multi_scan extra.
        start(nextStarted(main));
        show(frame(code128("31000004")));
        waitFor(() -> scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("31000004", result.getStringExtra("ca.caltedor.meescan.barcode"));
        assertFalse(result.hasExtra("ca.caltedor.meescan.multi_scan"));
    }

    @Test
    public void framesAreAcceptedOnlyInAllowedFormatByThreeQuartersAndNotRepeated() throws Exception
    {
        Intent intent = itemScanner();
        // Recording 31000004 as scanned just now sets up the repeat check below.
        intent.putExtra(EXTRA + "last_scan_barcode", "31000004");
        intent.putExtra(EXTRA + "last_scan_time", SystemClock.elapsedRealtime());
        start(intent);
        View wrong = scanner.findViewById(R.id.wrong_barcode);
        // Codabar is decoded but not allowed here, although its text matches the pattern.
        show(frame(new CodaBarWriter().encode("A31000001A", BarcodeFormat.CODABAR, HEIGHT, 1)));
        // The wait also ends if the scanner finishes, so a wrongly accepted code fails the next
        // assertion instead of timing out.
        waitFor(() -> wrong.getVisibility() == View.VISIBLE || scanner.isFinishing());
        assertFalse(scanner.isFinishing());
        assertEquals(R.drawable.scanner_window_wrong_code, shadowOf(scanner.findViewById(R.id.scanner_window).getBackground()).getCreatedFromResId());
        // Only two quarters of the strip read the code: no code.
        show(frame(code128("31000001"), 0, 1));
        waitFor(() -> wrong.getVisibility() == View.INVISIBLE || scanner.isFinishing());
        assertFalse(scanner.isFinishing());
        // The last scan again within 5 s is ignored: the next frame, a code the pattern doesn't
        // match as a whole, is read after it and flagged.
        show(frame(code128("31000004")));
        byte[] tooLong = frame(code128("310000012"));
        // The lambda keeps showing the nine-digit code until the warning appears; pattern (3\d{7})
        // must match the whole text, so 310000012 is one digit too long and is flagged.
        waitFor(() ->
        {
            if (wrong.getVisibility() == View.VISIBLE || scanner.isFinishing()) return true;
            show(tooLong);
            return false;
        });
        assertFalse(scanner.isFinishing());
        // After five seconds on the main looper the same code counts again; with only quarter 2
        // blanked, three quarters still read it and the scanner finishes with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        show(frame(code128("31000004"), 2));
        waitFor(() -> scanner.isFinishing());
        assertEquals("31000004", shadowOf(scanner).getResultIntent().getStringExtra("ca.caltedor.meescan.barcode"));
    }

    @Test
    public void typedEntryIsCheckedAgainstPatternAndTemplate() throws Exception
    {
        // Without a pattern, every code is wrong.
        start(new Intent(app, ScannerActivity.class).putExtra(EXTRA + "config", "CODE128"));
        // type answers the resource of the box's text colour: with no pattern the colour is the
        // warning one, and done then keeps the scanner open with the wrong-code notice.
        assertEquals(R.color.colorScannerWarning, type("21000100"));
        done();
        assertTrue(scanner.findViewById(R.id.wrong_barcode).getVisibility() == View.VISIBLE && !scanner.isFinishing());

        start(new Intent(app, ScannerActivity.class).putExtra(EXTRA + "config", "CODABAR")
                .putExtra(EXTRA + "pattern", "[A-Da-d]?(2\\d{7})[A-Da-d]?").putExtra(EXTRA + "template", "#$1"));
        // The whole code must match.
        assertEquals(R.color.colorScannerWarning, type("21000100x"));
        done();
        assertTrue(scanner.findViewById(R.id.wrong_barcode).getVisibility() == View.VISIBLE && !scanner.isFinishing());
        // a21000100b matches as a whole, optional letters included; group 1 is 21000100 and
        // template #$1 makes the result #21000100.
        assertEquals(R.color.colorScannerGood, type("a21000100b"));
        done();
        assertTrue(scanner.isFinishing());
        assertEquals("#21000100", shadowOf(scanner).getResultIntent().getStringExtra("ca.caltedor.meescan.barcode"));
    }

    @Test
    public void flashTogglesTorchAndIcon() throws Exception
    {
        // The flash button relies on the package manager reporting the camera flash feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start(itemScanner());
        ImageButton flash = scanner.findViewById(R.id.flash);
        // The scanner's camera is read from its private field named camera; each click switches
        // between torch and off and swaps the icon.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_filled, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash, shadowOf(flash.getDrawable()).getCreatedFromResId());
        // The preview runs again after each change.
        show(frame(code128("31000002")));
        waitFor(() -> scanner.isFinishing());
    }

    @Test
    public void multiScanSwitchIsReturnedWithTheCode() throws Exception
    {
        // With multi_scan_enabled the switch is shown, and turning it on reveals Done; the scanned
        // code then comes back with multi_scan true, while without the extra the switch stays
        // invisible.
        start(itemScanner().putExtra(EXTRA + "multi_scan_enabled", true));
        Switch multiScan = scanner.findViewById(R.id.enable_multi_scan);
        assertEquals(View.VISIBLE, multiScan.getVisibility());
        assertEquals(View.INVISIBLE, scanner.findViewById(R.id.done_scanning).getVisibility());
        multiScan.performClick();
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.done_scanning).getVisibility());
        show(frame(code128("31000002")));
        waitFor(() -> scanner.isFinishing());
        assertTrue(shadowOf(scanner).getResultIntent().getBooleanExtra("ca.caltedor.meescan.multi_scan", false));

        start(itemScanner());
        assertEquals(View.INVISIBLE, scanner.findViewById(R.id.enable_multi_scan).getVisibility());
    }

    @Test
    public void formatNamesSkipUnknownTokensAndFast()
    {
        // Tokens are split on runs of spaces; QR and FAST add no format and I2OF5 maps to ITF.
        // hasFormats answers true for FAST UPCE, which keeps a format, and false for FAST QR and
        // the empty string, which keep none.
        assertEquals(Arrays.asList(BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.ITF),
                ScannerActivity.parseFormats("CODABAR  CODE39 QR FAST I2OF5"));
        assertTrue(ScannerActivity.hasFormats("FAST UPCE"));
        assertFalse(ScannerActivity.hasFormats("FAST QR"));
        assertFalse(ScannerActivity.hasFormats(""));
    }

    /**
     * RIVERSIDE's item code settings, as the checkout tab passes them.
     */
    private Intent itemScanner()
    {
        return new Intent(app, ScannerActivity.class).putExtra(EXTRA + "config", "CODE128 CODE39 EAN13")
                .putExtra(EXTRA + "pattern", "(3\\d{7})").putExtra(EXTRA + "template", "$1");
    }

    private void start(Intent intent) throws Exception
    {
        stopScanner();
        controller = Robolectric.buildActivity(ScannerActivity.class, intent).setup();
        scanner = controller.get();
        TextureView preview = scanner.findViewById(R.id.preview);
        // Once the preview is shown it is given a surface and its listener is told the surface is
        // available at WIDTH by HEIGHT; Robolectric draws nothing, so it would never raise that
        // event itself.
        waitFor(() -> preview.getVisibility() == View.VISIBLE);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, WIDTH, HEIGHT);
    }

    /**
     * Opens the manual entry box, types the text and answers the colour resource it shows.
     */
    private int type(String text)
    {
        scanner.findViewById(R.id.manual_entry).performClick();
        EditText box = scanner.findViewById(R.id.manual_entry_box);
        box.setText(text);
        int colour = box.getCurrentTextColor();
        // Colours are compared as resolved values and mapped back to their resources; any other
        // colour is returned raw, which fails the test's resource comparison.
        return colour == scanner.getColor(R.color.colorScannerGood) ? R.color.colorScannerGood
                : colour == scanner.getColor(R.color.colorScannerWarning) ? R.color.colorScannerWarning : colour;
    }

    /**
     * Sends the Done action to the manual entry box, the step that submits the typed code.
     */
    private void done()
    {
        ((EditText) scanner.findViewById(R.id.manual_entry_box)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static BitMatrix code128(String code)
    {
        // Encodes the code as a one-row matrix HEIGHT pixels wide, so each bar spans whole rows
        // down a 600-row frame column.
        return new Code128Writer().encode(code, BarcodeFormat.CODE_128, HEIGHT, 1);
    }

    /**
     * A preview frame, white but for the bars across the strip the scanner reads: with the sensor
     * at 90 degrees that strip is the middle 100 sensor columns, each read top to bottom. The
     * columns of each blanked quarter (0 to 3) stay white.
     */
    private static byte[] frame(BitMatrix bars, Integer... blankQuarters)
    {
        // WIDTH * HEIGHT * 3 / 2 bytes is the size of an NV21 frame; the first WIDTH * HEIGHT
        // bytes are luminance, the only bytes the loop writes, and every byte starts at 255,
        // white.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int x = 350; x < 450; x++)
        {
            // The quarter of column x is (x - 350) / 25, so x = 380 falls in quarter 1 and is
            // skipped when 1 is blanked.
            if (Arrays.asList(blankQuarters).contains((x - 350) / 25)) continue;
            // Row y of the frame takes the matrix's column y, and a bar sets that luminance byte
            // to 0, black.
            for (int y = 0; y < HEIGHT; y++) if (bars.get(y, 0)) frame[WIDTH * y + x] = 0;
        }
        return frame;
    }

    /**
     * The camera hands the frame to the callback the scanner registered.
     */
    private void show(byte[] frame)
    {
        // The camera field is read on each call because start replaces the scanner.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
