package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import ca.caltedor.meescan.c84068422.R;

public class StartTest extends JobHarness
{
    @Test
    public void returningPatronSeesLibraryBranchAndName() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        OpeningActivity activity = Robolectric.buildActivity(OpeningActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.patron).getVisibility() == View.VISIBLE);
        assertEquals("Riverside Public Library", text(activity, R.id.library));
        assertEquals("Main Library", text(activity, R.id.branch));
        assertEquals("Maya Thompson", text(activity, R.id.patron));
    }
}
