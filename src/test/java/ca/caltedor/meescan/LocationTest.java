/*
 * Feeds simulated Bluetooth beacon advertisements and GPS fixes to the opening screen. The tests
 * cover activating a library from a service point beacon, failing and retrying that activation,
 * and choosing a branch from location when the profile enables it. advertise and fix each wait
 * until the app has registered a scan callback or a location listener, so they can be called
 * straight after the screen opens or after a retry. profile edits the server data in place, so
 * every change must be made before the screen loads the library.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ca.caltedor.meescan.c84068422.R;

/**
 * Geo-activation from service point beacons, and the branch found from GPS or beacons at start.
 */
public class LocationTest extends JobHarness
{
    /**
     * The proximity UUID that the server data ties to the library's beacons; advertisements with
     * any other UUID do not choose a branch, as beaconOfProfileUuidChoosesBranch checks.
     */
    private static final String BEACONS = "5A4BCFCE-174E-4BAC-A814-092E77F6B7E5";

    private static OpeningActivity open()
    {
        return Robolectric.buildActivity(OpeningActivity.class).setup().get();
    }

    private static void idleSeconds(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void bluetoothOn()
    {
        // Tests that use beacons turn the adapter on before opening the screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * An iBeacon advertisement (measured power -59 at 1 m) heard by the scans running now.
     */
    private static void advertise(String uuid, int major, int minor, int rssi) throws Exception
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        UUID id = UUID.fromString(uuid);
        // 27 bytes in total: six fixed header bytes, the 16-byte UUID, a 2-byte major, a 2-byte
        // minor and one measured power byte.
        ByteBuffer data = ByteBuffer.allocate(27).put(new byte[] { 26, (byte) 0xFF, 0x4C, 0, 2, 0x15 })
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        // ScanRecord.parseFromBytes is hidden from app code, so it is called through reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, data.array()));
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0);
        // The list of callbacks is copied because a callback may stop its scan and change the
        // scanner's list while the loop runs.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks()))
        {
            callback.onScanResult(1, result);
        }
    }

    /**
     * A GPS fix sent once the app listens for one.
     */
    private void fix(double latitude, double longitude) throws Exception
    {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The fix is only sent once the app has registered for location updates; a fix sent
        // earlier would reach no listener.
        waitFor(() -> !gps.getLocationUpdateListeners().isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // 10 m accuracy.
        location.setAccuracy(10);
        gps.simulateLocation(location);
    }

    private JSONObject profile() throws Exception
    {
        return server.data().getJSONObject("libraries").getJSONObject("RIVERSIDE").getJSONObject("profile");
    }

    @Test
    public void servicePointBeaconActivatesLibrary() throws Exception
    {
        bluetoothOn();
        OpeningActivity activity = open();
        advertise(BEACONS, 4101, 1, -70);
        waitFor(() -> activity.findViewById(R.id.library).getVisibility() == View.VISIBLE);
        assertEquals("Riverside Public Library", text(activity, R.id.library));
        assertEquals("RIVERSIDE", account.getLibraryCode());
    }

    @Test
    public void geoActivationFailureRetryAndHelp() throws Exception
    {
        bluetoothOn();
        OpeningActivity activity = open();
        // -120 dBm: about 1 km away, beyond geo-activation's 500 m
        advertise(BEACONS, 4101, 1, -120);
        // Ten simulated seconds let geo-activation give up and show its failure dialog.
        idleSeconds(10);
        AlertDialog failed = latestDialog();
        assertEquals(app.getString(R.string.geoactivation_failed_text), dialogMessage(failed));

        // The negative button starts a new scan, which hears another distant advertisement and
        // fails a second time.
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advertise(BEACONS, 4102, 2, -120); // heard by the new scan
        idleSeconds(10);
        AlertDialog again = latestDialog();
        // A new dialog instance shows that the retry produced its own failure instead of reusing
        // the first one.
        assertNotSame(failed, again);
        // The neutral button opens the GPS help page in a viewing intent.
        again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.scanner-help.example/android-gps.html", nextStarted(activity).getDataString());
    }

    @Test
    public void gpsFixAtMainChoosesMain() throws Exception
    {
        // enable_location must be set in the profile before the screen loads it, so that a fix is
        // used to choose the branch; the test expects this fix to resolve to the main branch.
        profile().put("enable_location", true);
        account.setLibraryCode("RIVERSIDE");
        OpeningActivity activity = open();
        fix(44.8985, -76.0238);
        waitFor(() -> activity.findViewById(R.id.branch).getVisibility() == View.VISIBLE);
        assertEquals("Main Library", text(activity, R.id.branch));
    }

    @Test
    public void beaconOfProfileUuidChoosesBranch() throws Exception
    {
        profile().put("enable_location", true).put("enforce_location", true);
        account.setLibraryCode("RIVERSIDE");
        bluetoothOn();
        OpeningActivity activity = open();
        // The first matching advertisement only starts the branch search, and the search is still
        // running after an advertisement with a random UUID. A second advertisement with the
        // profile's UUID settles it.
        advertise(BEACONS, 4102, 2, -70);
        waitFor(() -> activity.findViewById(R.id.progress_branch).getVisibility() == View.VISIBLE);
        advertise(UUID.randomUUID().toString(), 4102, 2, -70);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_branch).getVisibility());
        advertise(BEACONS, 4102, 2, -70);
        waitFor(() -> activity.findViewById(R.id.branch).getVisibility() == View.VISIBLE);
        assertEquals("Eastgate Branch", text(activity, R.id.branch));
        ((View) activity.findViewById(R.id.branch_title).getParent()).performClick();
        assertEquals(List.of("Eastgate Branch"), BranchSelectTest.names(BranchSelectTest.list(nextStarted(activity))));
    }

    @Test
    public void awayFromBranchesOffsiteElseNotAtBranch() throws Exception
    {
        profile().put("enable_location", true).put("enforce_location", true);
        account.setLibraryCode("RIVERSIDE");
        OpeningActivity offsite = open();
        fix(45.2, -75.7);
        idleSeconds(10);
        waitFor(() -> offsite.findViewById(R.id.branch).getVisibility() == View.VISIBLE);
        // With no branch nearby, the profile's third branch entry is chosen as the off-site
        // choice.
        assertEquals("Bookmobile and pop-up events", text(offsite, R.id.branch));

        // After the third branch entry is removed, the same fix gives the not-at-a-branch state,
        // with help and try-again controls.
        profile().getJSONArray("branches").remove(2);
        OpeningActivity activity = open();
        fix(45.2, -75.7);
        idleSeconds(10);
        waitFor(() -> activity.findViewById(R.id.try_again).getVisibility() == View.VISIBLE);
        assertEquals("You are not at a library branch", text(activity, R.id.branch));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gps_help).getVisibility());
        activity.findViewById(R.id.gps_help).performClick();
        assertEquals("https://www.scanner-help.example/android-gps.html", nextStarted(activity).getDataString());

        // Try again registers a new location listener, so the next fix at the main branch chooses
        // it.
        activity.findViewById(R.id.try_again).performClick();
        fix(44.8985, -76.0238);
        waitFor(() -> "Main Library".equals(text(activity, R.id.branch)));
    }
}
