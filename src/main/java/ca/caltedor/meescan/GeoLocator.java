package ca.caltedor.meescan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Geo-activation: finds the library the device is in from the beacons of a nearby service point.
 * A library's beacons broadcast (as iBeacons) its service point number as their major and the
 * branch's beacon id as their minor.
 */
class GeoLocator
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner = null;
    private ScanCallback scanCallback = null;
    /**
     * Never cleared, so a GeoLocator serves a single locate call.
     */
    private boolean done = false;

    /**
     * maxDistance bounds, in metres, how far a beacon may be, as estimated from its signal
     * strength: farther beacons are ignored.
     */
    void locate(final OpeningActivity activity, final int delayMs, final double maxDistance, final BooleanCallback callback)
    {
        final CirculationManager account = CirculationManager.getInstance();
        // Service points are loaded first because they decide which beacon majors count.
        account.loadServicePoints(new ServicePointsCallback()
        {
            @Override
            public void onDone()
            {
                scanCallback = new ScanCallback()
                {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result)
                    {
                        // No uuid filter: any iBeacon qualifies if its major is a known service
                        // point.
                        int[] beacon = readBeacon(result, null);
                        if (done || beacon == null || !account.servicePoints.containsKey(beacon[0])) return;
                        if (estimateDistance(beacon[2], result.getRssi()) > maxDistance) return;
                        // Stops at the first qualifying beacon, so only one library lookup is
                        // made; later results see done.
                        finish();
                        account.lookupLibraryCode(beacon[0], new ActionCallback()
                        {
                            @Override
                            public void onResult(boolean success, String libraryCode)
                            {
                                boolean matched = success && !TextUtils.isEmpty(libraryCode);
                                if (matched) account.setLibraryCode(libraryCode);
                                // The answer comes from the lookup, not the scan, so a failed
                                // lookup or an empty code is no match.
                                callback.onResult(matched);
                            }
                        });
                    }
                };
                // With no service points or no usable Bluetooth, the answer is no at once rather
                // than after delayMs.
                scanner = account.servicePoints.isEmpty() ? null : startScan(activity, scanCallback);
                if (scanner == null)
                {
                    finish();
                    callback.onResult(false);
                    return;
                }
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // finish() leaves this timer posted; done keeps it from answering after a
                        // beacon already did.
                        if (done) return;
                        finish();
                        callback.onResult(false);
                    }
                }, delayMs);
            }
        });
    }

    private void finish()
    {
        done = true;
        stopScan(scanner, scanCallback);
    }

    /**
     * Returns the scanner, or null when Bluetooth is off, missing or not permitted.
     */
    static BluetoothLeScanner startScan(Context context, ScanCallback callback)
    {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService may give null on a device without Bluetooth.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) return null;
        try
        {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // getBluetoothLeScanner is null while Bluetooth is off.
            if (scanner != null) scanner.startScan(callback);
            return scanner;
        }
        catch (SecurityException e)
        {
            // A missing scan permission counts the same as no Bluetooth.
            return null;
        }
    }

    static void stopScan(BluetoothLeScanner scanner, ScanCallback callback)
    {
        try
        {
            // Stopping must not fail the caller if Bluetooth went off or the permission was
            // withdrawn meanwhile.
            if (scanner != null) scanner.stopScan(callback);
        }
        catch (SecurityException | IllegalStateException ignored)
        {
        }
    }

    /**
     * An iBeacon advertisement as { major, minor, measured power }, or null when the result is
     * none or, with a uuid, another one's.
     */
    static int[] readBeacon(ScanResult result, String uuid)
    {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(0x004C);
        // After the two prefix bytes come a 16-byte UUID, a 2-byte major, a 2-byte minor and a
        // 1-byte power, so 2 + 21 = 23 bytes.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) return null;
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        UUID beaconUuid = new UUID(buffer.getLong(), buffer.getLong());
        // UUID.toString is lowercase with hyphens, so the profile's uuid must be hyphenated but
        // may be in any case.
        if (uuid != null && !beaconUuid.toString().equalsIgnoreCase(uuid)) return null;
        // Major and minor are unsigned (0 to 65535); the power byte stays signed, so a negative
        // dBm value reads as negative.
        return new int[] { buffer.getShort() & 0xffff, buffer.getShort() & 0xffff, buffer.get() };
    }

    /**
     * Free-space estimate from the power measured at 1 m.
     */
    static double estimateDistance(int measuredPower, int rssi)
    {
        // Example: power -59 and signal -79 give 10^(20/20) = 10 m; a signal equal to the power
        // gives 1 m.
        return Math.pow(10.0, (measuredPower - rssi) / 20.0);
    }
}
