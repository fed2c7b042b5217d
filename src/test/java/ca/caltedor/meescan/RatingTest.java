/*
 * Signs in, opens RatingActivity and presses its four buttons in turn, each returning to
 * OpeningActivity; the server must then hold exactly three ratings, 1, 3 and 5, all for branch
 * MAIN, from three rating requests, so No thanks sends nothing.
 */
package ca.caltedor.meescan;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ca.caltedor.meescan.c84068422.R;

public class RatingTest extends JobHarness
{
    @Test
    public void ratingIsSentAndCloseSendsNothing() throws Exception
    {
        signIn("RIVERSIDE", "MAIN", "21000100", "1234");
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
        assertEquals(View.GONE, rating.findViewById(R.id.rating_email).getVisibility());
        // Buttons are found by position in the layout: the fifth child of the root is No thanks,
        // and the row at index 3 holds Poor, OK and Great, as the collected labels confirm.
        ViewGroup root = (ViewGroup) ((ViewGroup) rating.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup row = (ViewGroup) root.getChildAt(3);
        String labels = "";
        for (View button : new View[] { root.getChildAt(4), row.getChildAt(0), row.getChildAt(1), row.getChildAt(2) })
        {
            labels += ((TextView) button).getText() + "|";
            button.performClick();
            assertEquals(OpeningActivity.class.getName(), nextStarted(rating).getComponent().getClassName());
        }
        assertEquals("No thanks|Poor|OK|Great|", labels);
        // The test waits for all three ratings, then sorts the values so the comparison does not
        // depend on the order they arrived in.
        waitFor(() -> server.ratings().size() == 3);
        List<Integer> sent = new ArrayList<>();
        for (JSONObject kept : server.ratings())
        {
            sent.add(kept.getInt("rating"));
            assertEquals("MAIN", kept.getString("branch_code"));
        }
        Collections.sort(sent);
        assertEquals(List.of(1, 3, 5), sent);
        int calls = 0;
        for (JSONObject request : server.requests())
            if (request.getString("endpoint").equals("rating")) calls++;
        assertEquals(3, calls);
    }
}
