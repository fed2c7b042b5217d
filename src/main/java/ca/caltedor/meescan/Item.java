package ca.caltedor.meescan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the session, as the server sends it. PENDING items still wait for their security tag
 * (deactivated on checkout, reactivated on return).
 */
class Item
{
    enum ItemStatus { PENDING, CHECKED_OUT }

    enum ItemType { BOOK, MAGAZINE, JOURNAL, CD, DVD, OTHER }

    final String barcode;
    final String title;
    final Date dueDate;
    final ItemStatus status;
    final ItemType type;

    /**
     * The due date is read as "yyyy-MM-dd HH:mm:ss"; an unknown type is OTHER, an unknown status a
     * bad answer.
     */
    Item(JSONObject json) throws JSONException, ParseException
    {
        barcode = json.getString("barcode");
        title = json.optString("title", "");
        String due = json.optString("due_date", "");
        // A missing or empty due_date gives null. Parsing uses the device's time zone, and
        // Locale.US keeps the digits independent of the device language.
        dueDate = due.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(due);
        try
        {
            // The status must be exactly PENDING or CHECKED_OUT, and a missing status throws
            // JSONException as well.
            status = ItemStatus.valueOf(json.getString("status"));
        }
        catch (IllegalArgumentException e)
        {
            throw new JSONException("Unknown item status");
        }
        ItemType itemType = ItemType.OTHER;
        for (ItemType value : ItemType.values())
        {
            // Case is ignored; a missing type compares as "" and stays OTHER.
            if (value.name().equalsIgnoreCase(json.optString("type"))) itemType = value;
        }
        type = itemType;
    }
}
