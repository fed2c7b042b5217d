package ca.caltedor.meescan;

import android.location.Location;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A branch of the library profile. distance, baseRadius and extraRadius are filled when the
 * device is located (see FetchPatronCallback).
 */
class Branch
{
    String code;
    String name;
    String address1;
    String address2;
    String city;
    String state;
    String postalCode;
    String country;
    String phoneNumber;
    double latitude;
    double longitude;
    Double baseRadius;
    /**
     * A branch with a negative beaconId is never matched by a beacon.
     */
    int beaconId;
    boolean curbsidePickup;
    /**
     * Null until a fix or a beacon locates the device, and in metres once set.
     */
    Double distance;
    double extraRadius;
    Location cachedLocation;
    JSONObject parameters;
    JSONObject printers;
    boolean allowReturns;
    boolean offsite;

    String getName()
    {
        return name;
    }

    /**
     * Names hold a literal backslash-n pair for line breaks, like library names.
     */
    String getDisplayName()
    {
        // The two characters backslash and n become one newline, so "A\nB" shows on two lines.
        return name.replace("\\n", "\n");
    }

    String getBarcode()
    {
        return code;
    }

    /**
     * The address lines that are present, one a line, with city, state and postal code on one.
     */
    String getAddress()
    {
        StringBuilder result = new StringBuilder();
        // Example: city A, state B and postal code C give "A, B C"; without the state they give "A
        // C".
        for (String line : new String[] { address1, address2, join(join(city, state, ", "), postalCode, " "), country })
        {
            if (TextUtils.isEmpty(line)) continue;
            if (result.length() > 0) result.append('\n');
            result.append(line);
        }
        return result.toString();
    }

    private static String join(String a, String b, String separator)
    {
        if (TextUtils.isEmpty(a)) return b;
        if (TextUtils.isEmpty(b)) return a;
        return a + separator + b;
    }
}
