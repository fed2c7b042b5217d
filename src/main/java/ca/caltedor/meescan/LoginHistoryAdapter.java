/*
 * Feeds a login menu list: one or two action rows first, then the saved history entries from
 * HistoryStore. Row 0 is always log in, and a log-out row follows it only when a patron code is
 * set. Positions below headerCount map to action rows with no item; the rest map to history by
 * subtracting headerCount.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.caltedor.meescan.c84068422.R;

import java.util.ArrayList;

class LoginHistoryAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private Context context;
    private final ArrayList<HistoryEntry> history;
    /**
     * Number of action rows before the history, 1 or 2; it is set once, so a later login or logout
     * needs a new adapter before the count changes.
     */
    private int headerCount = 0;

    LoginHistoryAdapter(Context context) {
        this.history = HistoryStore.getInstance().getEntries();
        this.inflater = LayoutInflater.from(context);
        this.context = context;

        headerCount = 1; // Log in
        if (!TextUtils.isEmpty(CirculationManager.getInstance().getPatronCode())) {
            ++headerCount; // Log out
        }
    }

    @Override
    public HistoryEntry getItem(int position) {
        // With two action rows, position 3 gives history index 1; action rows return null.
        return (position >= headerCount) ? history.get(position - headerCount) : null;
    }

    @Override
    public int getCount() {
        return headerCount + history.size();
    }

    @Override
    public long getItemId(int position) {
        // Action rows get negative ids, -1 for row 0 and -2 for row 1, so they never collide with
        // history ids, which start at 0.
        return (position >= headerCount) ? position - headerCount : -1 - position;
    }

    @Override
    public View getView(int position, View result, ViewGroup parent) {
        // Recycled rows keep their old state, so every path below sets the code and divider
        // visibility each time.
        if (result == null) {
            result = inflater.inflate(R.layout.login_history_item, parent, false);
        }

        TextView patronName = (TextView)result.findViewById(R.id.patron_name);
        TextView patronCode = (TextView)result.findViewById(R.id.patron_code);
        ImageView userIcon = (ImageView)result.findViewById(R.id.user_icon);
        View divider = result.findViewById(R.id.divider);

        HistoryEntry entry = getItem(position);
        if (entry != null) {
            patronName.setText(entry.name);

            // An empty display code falls back to the raw patron code.
            String displayCode = entry.patronDisplayCode;
            if (TextUtils.isEmpty(displayCode)) {
                displayCode = entry.patronCode;
            }

            patronCode.setText(displayCode);
            patronCode.setVisibility(View.VISIBLE);

            userIcon.setImageResource(R.drawable.user_75);
        } else {
            Resources resources = context.getResources();

            // The log-out label names the patron by name, else by display code, else by patron
            // code.
            String currentPatronName = CirculationManager.getInstance().getPatronName();
            if (TextUtils.isEmpty(currentPatronName)) {
                currentPatronName = CirculationManager.getInstance().getPatronDisplayCode();
                if (TextUtils.isEmpty(currentPatronName)) {
                    currentPatronName = CirculationManager.getInstance().getPatronCode();
                }
            }

            patronName.setText((position == 0) ? resources.getString(R.string.log_in) : resources.getString(R.string.log_out, currentPatronName));
            patronCode.setVisibility(View.GONE);

            userIcon.setImageResource((position == 0) ? R.drawable.log_in_75 : R.drawable.log_out_75);

            // A divider goes under the last action row only when history rows follow it.
            if ((position == headerCount - 1) && history.size() > 0) {
                divider.setVisibility(View.VISIBLE);
                return result;
            }
        }

        divider.setVisibility(View.GONE);

        return result;
    }
}
