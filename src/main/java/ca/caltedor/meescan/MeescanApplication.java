/*
 * Keeps the running application in a static field so static helpers can reach its context, its
 * name and its resources. It reads a raw JSON settings resource the first time decrypt needs it
 * and caches the parsed object. It also holds one shared LocationHolder, which checks runtime
 * permissions and, between startUpdates and stopUpdates, records the latest GPS fix and an error
 * string in static fields. onCreate must run before getAppContext, getAppName or the first decrypt
 * call, since each of these dereferences the instance.
 */
package ca.caltedor.meescan;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import ca.caltedor.meescan.c84068422.R;

/**
 * The application: gives the process-wide context, the app's settings and its location holder.
 */
public class MeescanApplication extends Application
{
    /**
     * Set only in onCreate, so until then getInstance returns null and the context helpers would
     * throw a NullPointerException.
     */
    private static MeescanApplication instance = null;
    /**
     * Parsed once and reused; it stays null after a failed read, so each later decrypt call tries
     * the resource again.
     */
    private static JSONObject settings = null;
    static final LocationHolder locationHolder = new LocationHolder();

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    static MeescanApplication getInstance()
    {
        return instance;
    }

    static Context getAppContext()
    {
        return instance.getApplicationContext();
    }

    static String getAppName()
    {
        return instance.getString(R.string.app_name);
    }

    /**
     * Stand-in: decodes nothing. Each encoded constant is answered with the value that the app's
     * plain settings file (res/raw/server_settings.json) gives for it, or null.
     */
    static String decrypt(String encoded)
    {
        if (settings == null)
        {
            try (InputStream in = instance.getResources().openRawResource(R.raw.server_settings))
            {
                // With the "\\A" delimiter, next() returns the whole stream as one token; an empty
                // resource makes next() throw, which the catch below turns into null.
                settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            }
            catch (Exception e)
            {
                // A read or parse failure caches nothing and answers null for this key only.
                return null;
            }
        }
        // A key missing from the settings gives null, not an empty string.
        return settings.optString(encoded, null);
    }

    /**
     * Stand-in: finds no map key, so no map is fetched.
     */
    static String decodeKey(String encoded)
    {
        return null;
    }

    /**
     * The permissions the opening screen asks for, and the device's location while the curbside
     * tab follows a pickup request.
     */
    static class LocationHolder implements LocationListener
    {
        /**
         * Kept across startUpdates calls: only a non-null last-known fix or a new update replaces
         * it.
         */
        static Location lastLocation = null;
        /**
         * Non-null while the location can't be had.
         */
        static String locationError = null;
        /**
         * Non-null only after startUpdates passes the permission check, and reset by stopUpdates
         * after it unregisters the listener.
         */
        private static LocationManager manager = null;

        private static boolean isGranted(Context context, String permission)
        {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Bluetooth scanning needs a runtime permission only from Android 12.
         */
        boolean hasBluetoothPermission(Context context)
        {
            // Below API 31 this answers true without asking the system.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(context, Manifest.permission.BLUETOOTH_SCAN);
        }

        boolean hasCameraPermission(Context context)
        {
            return isGranted(context, Manifest.permission.CAMERA);
        }

        boolean hasLocationPermission(Context context)
        {
            return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        static void startUpdates(Activity activity)
        {
            // Clears any earlier registration first, so a repeated start does not leave the old
            // manager listening, and a refused permission leaves manager null.
            stopUpdates();
            if (!isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                // No updates are requested in this case, and lastLocation keeps whatever fix it
                // already had.
                locationError = "permission";
                return;
            }
            manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // Updates are still requested below when GPS is off, so onProviderEnabled can clear
            // the error once the user turns it on.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                locationError = "disabled";
            }
            else
            {
                locationError = null;
                Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) lastLocation = last;
            }
            // Asks for fixes at most every 1000 ms with no minimum distance. They go to the one
            // shared listener on the main thread.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationHolder, Looper.getMainLooper());
        }

        static void stopUpdates()
        {
            // When nothing was started this only resets the field.
            if (manager != null) manager.removeUpdates(locationHolder);
            manager = null;
        }

        @Override
        public void onLocationChanged(Location location)
        {
            // Any new fix also clears a "disabled" or "permission" error.
            lastLocation = location;
            locationError = null;
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            locationError = null;
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            // The last fix is kept; only the error string marks that it can't be refreshed.
            locationError = "disabled";
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }
}
