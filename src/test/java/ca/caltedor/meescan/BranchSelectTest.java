/*
 * Robolectric tests of branch selection. A library with no chosen branch leads from the opening
 * screen's start button to the branch list, and picking a branch saves its code and moves on to
 * login. With location enabled and enforced in the library profile, the list holds only branches
 * whose reach covers a simulated GPS fix. Whether a branch counts as in reach depends on the fix's
 * accuracy.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

import ca.caltedor.meescan.c84068422.R;

public class BranchSelectTest extends JobHarness
{
    /**
     * Builds the branch screen from the intent another screen started and returns its list.
     */
    static ListView list(Intent intent)
    {
        BranchSelectActivity activity = Robolectric.buildActivity(BranchSelectActivity.class, intent).setup().get();
        return activity.findViewById(R.id.list);
    }

    static List<String> names(ListView list)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
        {
            // The list adapter's items are Branch objects, read in display order.
            names.add(((Branch) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    @Test
    public void startWithoutBranchChoosesOneThenLogin() throws Exception
    {
        // Only the library is set, so the opening screen reports that no branch is selected.
        account.setLibraryCode("RIVERSIDE");
        OpeningActivity opening = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        waitFor(() -> opening.findViewById(R.id.start).getVisibility() == View.VISIBLE);
        assertEquals("No branch selected", text(opening, R.id.branch));
        opening.findViewById(R.id.start).performClick();
        ListView list = list(nextStarted(opening));
        assertEquals(List.of("Main Library", "Eastgate Branch", "Bookmobile and pop-up events"), names(list));

        // Tapping position 1 picks the second branch, stored as "EASTGATE" under branchCode.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(LoginActivity.class.getName(), nextStarted((Activity) list.getContext()).getComponent().getClassName());
        assertEquals("EASTGATE", PreferenceManager.getDefaultSharedPreferences(app).getString("branchCode", null));
    }

    @Test
    public void enforcedLocationListsBranchesInRange() throws Exception
    {
        JSONObject profile = server.data().getJSONObject("libraries").getJSONObject("RIVERSIDE").getJSONObject("profile");
        // Both flags are set so the branch list is filtered by distance from the device.
        profile.put("enable_location", true).put("enforce_location", true);
        account.setLibraryCode("RIVERSIDE");
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With accuracy 5 the fix is 160 - 5 = 155 m out, beyond the 150 m radius, so nothing is
        // listed. With accuracy 20 it is 160 - 20 = 140 m out, so the main branch is listed.
        for (float accuracy : new float[] { 5, 20 })
        {
            OpeningActivity opening = Robolectric.buildActivity(OpeningActivity.class).setup().get();
            // simulateLocation reaches only registered listeners, so the test waits until the
            // opening screen has asked for updates.
            waitFor(() -> !gps.getLocationUpdateListeners().isEmpty());
            // 160 m north of MAIN (radius 150): within reach only with the fix's accuracy added
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(44.89994);
            fix.setLongitude(-76.0238);
            fix.setAccuracy(accuracy);
            gps.simulateLocation(fix);
            // Advances 10 s of main-looper time so the fix is delivered and handled before the
            // start button is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            waitFor(() -> opening.findViewById(R.id.start).getVisibility() == View.VISIBLE);
            ((View) opening.findViewById(R.id.branch_title).getParent()).performClick();
            List<String> expected = accuracy == 20 ? List.of("Main Library") : List.of();
            assertEquals(expected, names(list(nextStarted(opening))));
        }
    }
}
