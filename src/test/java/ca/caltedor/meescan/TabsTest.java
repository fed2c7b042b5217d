/*
 * Checks which tabs MainActivity builds for a branch, and that polling runs only for the shown
 * checkout page of a resumed activity. tabs signs in afresh and lists each tab title with its page
 * class, after the pager's page count; polled moves the main looper on three seconds and then
 * checks the exact total of sessionTimestamp calls so far.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ca.caltedor.meescan.c84068422.R;

public class TabsTest extends JobHarness
{
    private String tabs(String branch) throws Exception
    {
        // Clearing the stored library first lets each call of tabs start from no library, so one
        // test can call it several times.
        account.setLibraryCode(null);
        signIn("RIVERSIDE", branch, "21000100", "1234");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.container)).getAdapter();
        StringBuilder text = new StringBuilder(pages.getCount() + ":");
        for (int i = 0; i < tabs.getTabCount(); i++)
        {
            text.append(' ').append(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.title)).getText())
                    .append('=').append(pages.getItem(i).getClass().getSimpleName().replace("Fragment", ""));
        }
        return text.toString();
    }

    private long calls(String endpoint)
    {
        return server.requests().stream().filter(r -> r.optString("endpoint").equals(endpoint)).count();
    }

    private void polled(long times) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> calls("sessionTimestamp") >= times);
        // A short pause lets any extra request arrive, so a second poll in the window fails the
        // exact count below.
        Thread.sleep(100);
        assertEquals(times, calls("sessionTimestamp"));
    }

    @Test
    public void tabsFollowCurbsideAndTheLibraryPage() throws Exception
    {
        // MAIN has a PICKUP tab and page that EASTGATE lacks.
        assertEquals("5: CHECKOUT=Checkout PICKUP=CurbsidePickup ACCOUNT=Account MY LIBRARY=MyLibrary SETTINGS=Settings", tabs("MAIN"));
        assertEquals("4: CHECKOUT=Checkout ACCOUNT=Account MY LIBRARY=MyLibrary SETTINGS=Settings", tabs("EASTGATE"));
        // Without my_library_url the MY LIBRARY tab and its page are gone, for either branch.
        server.data().getJSONObject("libraries").getJSONObject("RIVERSIDE").getJSONObject("profile").getJSONObject("library_parameters").remove("my_library_url");
        assertEquals("4: CHECKOUT=Checkout PICKUP=CurbsidePickup ACCOUNT=Account SETTINGS=Settings", tabs("MAIN"));
        assertEquals("3: CHECKOUT=Checkout ACCOUNT=Account SETTINGS=Settings", tabs("EASTGATE"));
    }

    @Test
    public void onlyTheShownPageIsAtWork() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        polled(1);
        // For MAIN, tab 1 is PICKUP: it asks activePickupRequest once, and while it is shown the
        // timestamp count stays at 1.
        tabs.getTabAt(1).select();
        waitFor(() -> calls("activePickupRequest") == 1);
        polled(1);
        polled(1);
        // Back on the checkout tab, polling starts again.
        tabs.getTabAt(0).select();
        polled(2);
        // While paused the activity polls no more, and resuming starts it again.
        controller.pause();
        polled(2);
        polled(2);
        controller.resume();
        polled(3);
    }
}
