/*
 * Keeps the login history as one JSON array string under the key loginHistory. Every read parses
 * it again, and every change reads the whole list, edits it and writes it all back. getInstance
 * returns a shared, lazily created instance that holds no state of its own.
 */
package ca.caltedor.meescan;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login history, newest first, kept in the default shared preferences across restarts.
 */
class HistoryStore
{
    /**
     * The store has no fields; the history lives only in the preferences.
     */
    private static HistoryStore instance = null;

    static HistoryStore getInstance()
    {
        if (instance == null) instance = new HistoryStore();
        return instance;
    }

    ArrayList<HistoryEntry> getEntries()
    {
        ArrayList<HistoryEntry> entries = new ArrayList<>();
        try
        {
            // A missing key reads as "[]", so a fresh install starts with an empty history.
            JSONArray stored = new JSONArray(preferences().getString("loginHistory", "[]"));
            for (int i = 0; i < stored.length(); i++)
            {
                JSONObject json = stored.getJSONObject(i);
                HistoryEntry entry = new HistoryEntry();
                entry.name = json.optString("name", null);
                // patronCode is required: getString throws when it is absent.
                entry.patronCode = json.getString("patronCode");
                entry.patronDisplayCode = json.optString("patronDisplayCode", null);
                entry.patronPin = json.optString("patronPin", null);
                entry.useLoginProvider = json.optBoolean("useLoginProvider", false);
                entry.curbsideEmail = json.optString("curbsideEmail", null);
                entry.curbsidePhone = json.optString("curbsidePhone", null);
                entries.add(entry);
            }
        }
        catch (JSONException e)
        {
            // One bad entry, or unreadable JSON, discards the whole history, and callers get an
            // empty list.
            entries.clear();
        }
        return entries;
    }

    /**
     * An earlier entry for the same patron code is replaced, and the new one goes first.
     */
    void addEntry(HistoryEntry entry)
    {
        ArrayList<HistoryEntry> entries = getEntries();
        // Matching is by exact patron code. For example, history [B, A] plus a new A gives [A, B].
        removeFrom(entries, entry.patronCode);
        entries.add(0, entry);
        save(entries);
    }

    void removeEntry(String patronCode)
    {
        ArrayList<HistoryEntry> entries = getEntries();
        removeFrom(entries, patronCode);
        save(entries);
    }

    private static void removeFrom(ArrayList<HistoryEntry> entries, String patronCode)
    {
        // Walking backwards keeps the indexes still to be visited from shifting, and removes every
        // match, duplicates included.
        for (int i = entries.size() - 1; i >= 0; i--)
        {
            if (entries.get(i).patronCode.equals(patronCode)) entries.remove(i);
        }
    }

    private void save(ArrayList<HistoryEntry> entries)
    {
        JSONArray stored = new JSONArray();
        try
        {
            for (HistoryEntry entry : entries)
            {
                JSONObject json = new JSONObject();
                // Putting a null value leaves the key out. optString then reads it back as null.
                json.put("name", entry.name);
                json.put("patronCode", entry.patronCode);
                json.put("patronDisplayCode", entry.patronDisplayCode);
                json.put("patronPin", entry.patronPin);
                json.put("useLoginProvider", entry.useLoginProvider);
                json.put("curbsideEmail", entry.curbsideEmail);
                json.put("curbsidePhone", entry.curbsidePhone);
                stored.put(json);
            }
        }
        catch (JSONException e)
        {
            // On failure nothing is written, and the previously saved history stays.
            return;
        }
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next getEntries already sees the update.
        preferences().edit().putString("loginHistory", stored.toString()).apply();
    }

    private static SharedPreferences preferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext());
    }
}
