/*
 * onResult receives the Bluetooth permission answer and chains a location permission request.
 * locate then starts a beacon scan, GPS updates and a timeout side by side. The first of these to
 * decide calls finish: a matching beacon, a fix inside a branch, the timeout, or having neither
 * source. The done flag lets finish run only once; it cancels the timeout, stops updates and
 * scanning, and reports to the BranchCallback. On the way it writes distance fields into the
 * shared CirculationManager branches.
 */
package ca.caltedor.meescan;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Locates the device against the profile's branches once Bluetooth permission was asked: asks
 * location permission, then for up to delayMs waits for a GPS fix within a branch's radius
 * (allowing for the fix's accuracy) or a beacon of the profile's beacon_uuid with a branch's
 * beacon id (its minor).
 */
class FetchPatronCallback implements BooleanCallback, LocationListener {

    final Context context;
    final OpeningActivity activity;
    /**
     * How long, in milliseconds, both sources get before no match is reported.
     */
    final int delayMs;
    final BranchCallback callback;

    private final Handler handler = new Handler( Looper.getMainLooper() );
    private LocationManager locationManager = null;
    private BluetoothLeScanner scanner = null;
    private ScanCallback scanCallback = null;
    /**
     * Set only in finish. Every later callback checks it, so the BranchCallback is called once.
     */
    private boolean done = false;

    FetchPatronCallback(Context context, OpeningActivity activity, int delayMs, BranchCallback callback) {
        this.context = context;
        this.activity = activity;
        this.delayMs = delayMs;
        this.callback = callback;
    }

    @Override
    public void onResult(final boolean bluetoothPermitted)
    {
        // Location permission is asked whatever the Bluetooth answer was, and both answers are
        // passed on.
        activity.requestLocationPermission( new BooleanCallback() {
            @Override
            public void onResult(boolean locationPermitted) {
                locate( bluetoothPermitted, locationPermitted );
            }
        });
    }

    private void locate( boolean bluetoothPermitted, boolean locationPermitted )
    {
        final CirculationManager account = CirculationManager.getInstance();

        // The beacon scan needs both the permission and a beacon_uuid in the profile. Otherwise
        // scanner stays null.
        if ( bluetoothPermitted && !TextUtils.isEmpty( account.beaconUuid ) ) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    int[] beacon = GeoLocator.readBeacon( result, account.beaconUuid );
                    // Results for other UUIDs come back null. Results that arrive after finish are
                    // dropped.
                    if ( done || beacon == null ) return;
                    for ( Branch branch : account.branches ) {
                        // A negative beaconId marks a branch with no beacon. beacon[1] is the
                        // minor, so minor 3 matches the branch whose beaconId is 3.
                        if ( branch.beaconId >= 0 && branch.beaconId == beacon[ 1 ] ) {
                            // Located as a fix would be: the beacon's estimate is the distance,
                            // and as uncertain as it is large, so it is the extra radius too.
                            branch.distance = GeoLocator.estimateDistance( beacon[ 2 ], result.getRssi() );
                            branch.extraRadius = branch.distance;
                            // The first matching branch in list order wins.
                            finish( true, branch.code );
                            return;
                        }
                    }
                }
            };
            // startScan returns null when Bluetooth is off or not permitted. The check below
            // relies on that.
            scanner = GeoLocator.startScan( context, scanCallback );
        }

        if ( locationPermitted ) {
            try {
                locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
                // Updates come at most every 1000 ms, with no minimum distance, on the main
                // looper.
                locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper() );
                Location last = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
                if ( last != null ) onLocationChanged( last );
            } catch ( SecurityException | IllegalArgumentException e ) {
                // A missing GPS provider or revoked permission counts as no GPS source.
                locationManager = null;
            }
        }

        // The last known fix above may already have found a branch and finished, so nothing more
        // is started.
        if ( done ) return;
        // With neither a scanner nor GPS, no match is reported at once instead of waiting out the
        // delay.
        if ( scanner == null && locationManager == null ) {
            finish( false, null );
            return;
        }

        // The timeout reports no match. finish removes it if a match comes first.
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                finish( false, null );
            }
        }, delayMs );
    }

    private void finish( boolean matched, String branchCode )
    {
        // Guards against a second decision, such as a beacon match and a fix arriving close
        // together.
        if ( done ) return;
        done = true;
        // A null token removes every pending Runnable of this handler, which is the timeout.
        handler.removeCallbacksAndMessages( null );
        if ( locationManager != null ) locationManager.removeUpdates( this );
        GeoLocator.stopScan( scanner, scanCallback );
        callback.onBranchResult( matched, branchCode );
    }

    /**
     * Fills each located branch's distance and radii (a branch without coordinates stays unknown)
     * and takes the nearest one the fix lies within.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        if ( done ) return;
        Branch nearest = null;
        for ( Branch branch : CirculationManager.getInstance().branches ) {
            // A coordinate of exactly 0 counts as missing, and such a branch keeps its earlier
            // distance.
            if ( branch.latitude == 0 || branch.longitude == 0 ) continue;
            float[] results = new float[ 1 ];
            Location.distanceBetween( location.getLatitude(), location.getLongitude(), branch.latitude, branch.longitude, results );
            branch.distance = (double) results[ 0 ];
            // The fix's accuracy, in metres, widens the branch radius.
            branch.extraRadius = location.getAccuracy();
            branch.cachedLocation = location;
            // For example, distance 120 with baseRadius 100 and accuracy 30 is inside, since 120
            // <= 130. Among the branches that are inside, the smaller distance wins.
            if ( branch.distance <= branch.baseRadius + branch.extraRadius && ( nearest == null || branch.distance < nearest.distance ) ) {
                nearest = branch;
            }
        }
        // A fix inside no branch leaves the wait running for the next update or the timeout.
        if ( nearest != null ) finish( true, nearest.code );
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
