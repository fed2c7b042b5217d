// Local replacement of the library's circulation server: its data, the state it keeps and the rules of each call, for tests and tries.
package server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the calls from the shipped data and the state the calls change. Items keep their
 * "holder" and "due_date" in the data itself; sessions and pickup requests are kept per patron,
 * under "LIBRARY|patron" where the patron is the full code sent for a demo library and the data's
 * code otherwise. Not thread-safe: CirculationServer calls it under one lock.
 */
class Circulation
{
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    static final String[] PICKUP_TIMES = { "created_at", "in_progress_at", "in_delivery_at", "completed_at", "cancelled_at" };

    /** The HTTP method of each call. */
    static final Map<String, String> CALLS = new HashMap<>();

    static
    {
        for (String name : new String[] { "libraryProfile", "patronInfo", "sessionItems", "sessionTimestamp",
                "libraryCodeForServicePoint", "servicePoints", "activePickupRequest" })
            CALLS.put(name, "GET");
        for (String name : new String[] { "checkOut", "checkIn", "endSession", "feedback", "rating",
                "newPickupRequest", "closeActivePickupRequest" })
            CALLS.put(name, "POST");
    }

    final JSONObject data;
    final List<JSONObject> feedback = new ArrayList<>();
    final List<JSONObject> ratings = new ArrayList<>();
    final List<JSONObject> receipts = new ArrayList<>();
    final List<JSONObject> pickupHistory = new ArrayList<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, JSONObject> pickups = new LinkedHashMap<>();
    private final String apiKey;
    private int lastSessionId = 0;
    private long lastChange = 0;

    /** One visit's items: barcode -> whether the pad has done its tag (deactivated, or reactivated on return). */
    static class Session
    {
        int id;
        boolean itemReturn;
        String timeStamp;
        final LinkedHashMap<String, Boolean> items = new LinkedHashMap<>();
    }

    /** Who is calling, once the common parameters have been checked. */
    private static class Caller
    {
        String libraryCode;
        JSONObject library;
        JSONObject profile;
        JSONObject branch;
        JSONObject patron;
        String id;
        String key;
    }

    Circulation(String baseUrl, String apiKey) throws IOException, JSONException
    {
        this.apiKey = apiKey;
        try (InputStream in = CirculationServer.class.getResourceAsStream("library.json"))
        {
            if (in == null) throw new IOException("library.json not found beside CirculationServer");
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", baseUrl));
        }
        // Loans in the data give their due date relative to the day the server starts.
        for (String code : codes(data.getJSONObject("libraries")))
        {
            JSONArray items = data.getJSONObject("libraries").getJSONObject(code).optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++)
            {
                JSONObject item = items.getJSONObject(i);
                if (item.has("holder") && !item.has("due_date"))
                    item.put("due_date", LocalDateTime.now().plusDays(item.optInt("due_days", item.optInt("loan_days", 21))).format(TIME));
            }
        }
    }

    JSONObject call(String name, Map<String, String> p) throws ApiException, JSONException
    {
        if (!apiKey.equals(p.get("api_key"))) throw new ApiException(401, "Invalid API key");
        switch (name)
        {
            case "libraryProfile":
                return new JSONObject(caller(p, false).profile.toString());
            case "patronInfo":
                return patronInfo(caller(p, true));
            case "sessionItems":
                return sessionItems(caller(p, true));
            case "sessionTimestamp":
                return sessionTimestamp(caller(p, true));
            case "checkOut":
                return checkOut(caller(p, true), p.get("item_code"), "1".equals(p.get("item_return")));
            case "checkIn":
                return checkIn(caller(p, true), p.get("item_code"));
            case "endSession":
                return endSession(caller(p, true), p);
            case "libraryCodeForServicePoint":
                return libraryForServicePoint(p.get("service_point"));
            case "servicePoints":
                return servicePoints(p.get("version"));
            case "feedback":
                return remark(p, feedback);
            case "rating":
                return remark(p, ratings);
            case "activePickupRequest":
                return activePickupRequest(caller(p, true), p);
            case "newPickupRequest":
                return newPickupRequest(caller(p, true), p);
            case "closeActivePickupRequest":
                return closePickupRequest(caller(p, true), "1".equals(p.get("cancel")));
            default:
                throw new ApiException(404, "Unknown call");
        }
    }

    private Caller caller(Map<String, String> p, boolean needPatron) throws ApiException, JSONException
    {
        Caller c = new Caller();
        c.libraryCode = p.get("library_code");
        c.library = library(c.libraryCode);
        c.profile = c.library.getJSONObject("profile");
        String appUrl = c.library.optString("app_url_android", "");
        if (!appUrl.isEmpty()) throw new ApiException(403, "This library has its own app").with("app_url_android", appUrl);
        if (!needPatron) return c;
        c.branch = find(c.profile.optJSONArray("branches"), "code", p.get("branch_code"));
        if (c.branch == null) throw new ApiException(404, "Unknown branch");
        String sent = p.getOrDefault("patron_code", "");
        boolean demo = c.profile.optBoolean("is_demo");
        c.patron = find(c.library.optJSONArray("patrons"), "code", demo ? sent.split("~", 2)[0] : sent);
        if (c.patron == null) throw new ApiException(404, "Unknown patron");
        boolean sso = "1".equals(p.get("using_sso")) && !c.profile.optString("sso_provider", "").isEmpty();
        if (c.profile.optBoolean("pin_required") && !sso && !c.patron.optString("pin").equals(p.get("patron_pin")))
            throw new ApiException(401, "Wrong PIN");
        if (c.patron.optBoolean("blocked"))
            throw new ApiException(403, c.patron.optString("block_message", "Your account is blocked")).with("balance", c.patron.optDouble("balance", 0));
        c.id = demo ? sent : c.patron.getString("code");
        c.key = c.libraryCode + "|" + c.id;
        return c;
    }

    private JSONObject library(String code) throws ApiException, JSONException
    {
        JSONObject library = code == null ? null : data.getJSONObject("libraries").optJSONObject(code);
        if (library == null) throw new ApiException(404, "Unknown library");
        return library;
    }

    private JSONObject patronInfo(Caller c) throws JSONException
    {
        JSONObject patron = c.patron;
        double balance = patron.optDouble("balance", 0);
        int loans = 0;
        int overdue = 0;
        String now = LocalDateTime.now().format(TIME);
        JSONArray items = c.library.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++)
        {
            JSONObject item = items.getJSONObject(i);
            if (!c.id.equals(item.optString("holder"))) continue;
            loans++;
            if (item.optString("due_date").compareTo(now) < 0) overdue++;
        }
        JSONObject answer = new JSONObject();
        for (String key : new String[] { "name", "email", "address", "phone", "message" })
            answer.put(key, patron.optString(key));
        answer.put("balance", balance);
        String currency = c.library.optString("currency_symbol", "$");
        answer.put("notice", balance > 0 ? String.format(Locale.US, "Fees: %s%.2f", currency, balance) : "");
        answer.put("can_checkout", patron.optBoolean("can_checkout", true));
        answer.put("can_checkin", patron.optBoolean("can_checkin", true));
        answer.put("show_checkin", patron.optBoolean("show_checkin", true));
        answer.put("loans", loans);
        answer.put("holds", patron.optInt("holds"));
        answer.put("holds_unavailable", patron.optInt("holds_unavailable"));
        answer.put("overdue", overdue);
        answer.put("recalls", patron.optInt("recalls"));
        JSONObject pickup = pickups.get(c.key);
        answer.put("pickup_status", pickup == null ? -1 : pickup.getInt("status"));
        return withSession(answer, sessions.get(c.key));
    }

    private JSONObject sessionItems(Caller c) throws JSONException
    {
        Session s = sessions.get(c.key);
        return withSession(new JSONObject().put("items", itemViews(c.library, s)), s);
    }

    private JSONObject sessionTimestamp(Caller c) throws JSONException
    {
        Session s = sessions.get(c.key);
        if (s != null && c.profile.optBoolean("simulate_deact")) padDone(s);
        return withSession(new JSONObject(), s);
    }

    private JSONObject checkOut(Caller c, String code, boolean returning) throws ApiException, JSONException
    {
        if (c.branch.optBoolean("offsite")) throw new ApiException(403, "Self-service is not available at this branch");
        JSONObject item = find(c.library.optJSONArray("items"), "barcode", code);
        if (item == null) throw new ApiException(404, "Unknown item");
        Session s = sessions.get(c.key);
        if (s != null && s.itemReturn != returning && !s.items.isEmpty())
            throw new ApiException(409, s.itemReturn ? "Finish your returns first" : "Finish your checkout first");
        if (returning)
        {
            if (!item.has("holder")) throw new ApiException(409, "Item is not checked out");
            if (!c.branch.optBoolean("allow_returns")) throw new ApiException(403, "This branch does not take returns");
            if (!c.patron.optBoolean("can_checkin", true)) throw new ApiException(403, "Returns are not allowed on this account");
            item.remove("holder");
            item.remove("due_date");
        }
        else
        {
            if (item.has("holder")) throw new ApiException(409, "Item already checked out");
            if (!c.patron.optBoolean("can_checkout", true))
                throw new ApiException(403, c.patron.optString("message", "Checkout is not allowed on this account"));
            item.put("holder", c.id);
            item.put("due_date", LocalDateTime.now().plusDays(item.optInt("loan_days", 21)).format(TIME));
        }
        if (s == null)
        {
            s = new Session();
            s.id = ++lastSessionId;
            sessions.put(c.key, s);
        }
        s.itemReturn = returning;
        s.items.put(item.getString("barcode"), false);
        touch(s);
        JSONObject answer = itemView(c.library, item.getString("barcode"), s);
        if (!item.optString("note").isEmpty()) answer.put("notification", item.getString("note"));
        return withSession(answer, s);
    }

    private JSONObject checkIn(Caller c, String code) throws ApiException, JSONException
    {
        if (!c.profile.optBoolean("supports_check_in")) throw new ApiException(403, "This library does not support check-in");
        Session s = sessions.get(c.key);
        JSONObject item = find(c.library.optJSONArray("items"), "barcode", code);
        if (s == null || s.itemReturn || item == null || !Boolean.FALSE.equals(s.items.get(item.getString("barcode"))))
            throw new ApiException(404, "Item is not pending in this session");
        s.items.remove(item.getString("barcode"));
        item.remove("holder");
        item.remove("due_date");
        touch(s);
        return withSession(new JSONObject(), s);
    }

    private JSONObject endSession(Caller c, Map<String, String> p) throws ApiException, JSONException
    {
        String printer = p.getOrDefault("printer_mac", "");
        String printerName = null;
        if (!printer.isEmpty())
        {
            JSONObject printers = c.branch.optJSONObject("printers");
            JSONObject entry = printers == null ? null : printers.optJSONObject(printer);
            if (entry == null) throw new ApiException(404, "Unknown printer");
            printerName = entry.optString("name", printer);
        }
        Session s = sessions.remove(c.key);
        boolean returning = s != null ? s.itemReturn : "1".equals(p.get("item_return"));
        JSONArray items = itemViews(c.library, s);
        String email = p.getOrDefault("email", "");
        String verb = returning ? "returned" : "checked out";
        StringBuilder message = new StringBuilder();
        if (items.length() == 0)
        {
            return new JSONObject().put("message", "Session closed: no items were " + verb + ".").put("receipt_sent", false);
        }
        message.append(items.length() == 1 ? "1 item " : items.length() + " items ").append(verb).append('.');
        if (!email.isEmpty()) message.append(" A receipt was sent to ").append(email).append('.');
        if (printerName != null) message.append(" Your receipt is printing on ").append(printerName).append('.');
        if (!email.isEmpty() || printerName != null)
        {
            JSONObject receipt = new JSONObject().put("patron", c.id).put("library_code", c.libraryCode)
                    .put("branch_code", c.branch.optString("code")).put("item_return", returning).put("items", items)
                    .put("time", LocalDateTime.now().format(TIME));
            if (!email.isEmpty()) receipt.put("email", email);
            if (printerName != null) receipt.put("printer", printer).put("printer_name", printerName);
            receipts.add(receipt);
        }
        return new JSONObject().put("message", message.toString()).put("receipt_sent", !email.isEmpty());
    }

    private JSONObject libraryForServicePoint(String text) throws ApiException, JSONException
    {
        String number = String.valueOf(number(text, -1));
        JSONObject libraries = data.getJSONObject("libraries");
        for (String code : codes(libraries))
        {
            JSONObject points = libraries.getJSONObject(code).optJSONObject("service_points");
            if (points != null && points.has(number)) return new JSONObject().put("library_code", code);
        }
        throw new ApiException(404, "Unknown service point");
    }

    private JSONObject servicePoints(String version) throws ApiException, JSONException
    {
        TreeMap<Integer, String> sorted = new TreeMap<>();
        JSONObject libraries = data.getJSONObject("libraries");
        for (String code : codes(libraries))
        {
            JSONObject points = libraries.getJSONObject(code).optJSONObject("service_points");
            for (String number : points == null ? new ArrayList<String>() : codes(points))
                sorted.put(Integer.valueOf(number), points.getString(number));
        }
        // The version follows the content, so any change to the points gives a new one.
        String current = Integer.toHexString(sorted.toString().hashCode());
        if (current.equals(version)) throw new ApiException(304, null);
        JSONObject points = new JSONObject();
        for (Map.Entry<Integer, String> entry : sorted.entrySet()) points.put(String.valueOf(entry.getKey()), entry.getValue());
        return new JSONObject().put("version", current).put("points", points);
    }

    /** Feedback and ratings: kept with the caller's details. */
    private JSONObject remark(Map<String, String> p, List<JSONObject> into) throws ApiException, JSONException
    {
        String code = p.getOrDefault("library_code", "");
        if (!code.isEmpty())
        {
            JSONObject library = library(code);
            String branch = p.getOrDefault("branch_code", "");
            if (!branch.isEmpty() && find(library.getJSONObject("profile").optJSONArray("branches"), "code", branch) == null)
                throw new ApiException(404, "Unknown branch");
        }
        JSONObject kept = new JSONObject(p);
        kept.remove("api_key");
        kept.remove("patron_pin");
        if (into == ratings)
        {
            int rating = number(p.get("rating"), 0);
            if (rating < 1 || rating > 5) throw new ApiException(400, "Rating must be from 1 to 5");
            kept.put("rating", rating);
        }
        else
        {
            kept.put("user_type", number(p.get("user_type"), -1));
        }
        kept.put("time", LocalDateTime.now().format(TIME));
        into.add(kept);
        return new JSONObject();
    }

    private JSONObject activePickupRequest(Caller c, Map<String, String> p) throws JSONException
    {
        JSONObject pickup = pickups.get(c.key);
        if (pickup == null) return new JSONObject().put("status", -1);
        noteLocation(pickup, p);
        JSONObject answer = new JSONObject().put("status", pickup.getInt("status"));
        for (String key : PICKUP_TIMES)
        {
            if (pickup.has(key)) answer.put(key, pickup.getString(key));
        }
        return answer.put("cancellation_message", pickup.optString("cancellation_message"));
    }

    private JSONObject newPickupRequest(Caller c, Map<String, String> p) throws ApiException, JSONException
    {
        if (!c.branch.optBoolean("curbside_pickup")) throw new ApiException(403, "This branch does not offer curbside pickup");
        if (p.getOrDefault("instructions", "").trim().isEmpty()) throw new ApiException(400, "Please tell us where to find you");
        if (pickups.containsKey(c.key)) throw new ApiException(409, "You already have an active pickup request");
        JSONObject pickup = new JSONObject().put("status", 0).put("created_at", LocalDateTime.now().format(TIME))
                .put("library_code", c.libraryCode).put("branch_code", c.branch.optString("code")).put("patron", c.id);
        for (String key : new String[] { "contact_email", "contact_phone", "instructions" })
            pickup.put(key, p.getOrDefault(key, ""));
        if (!p.getOrDefault("extra_data", "").isEmpty())
        {
            try
            {
                pickup.put("extra_data", new JSONObject(p.get("extra_data")));
            }
            catch (JSONException e)
            {
                throw new ApiException(400, "extra_data is not a JSON object");
            }
        }
        if (p.containsKey("number_of_items")) pickup.put("number_of_items", number(p.get("number_of_items"), 0));
        noteLocation(pickup, p);
        pickups.put(c.key, pickup);
        return new JSONObject();
    }

    private JSONObject closePickupRequest(Caller c, boolean cancel) throws ApiException, JSONException
    {
        JSONObject pickup = pickups.remove(c.key);
        if (pickup == null) throw new ApiException(404, "No active pickup request");
        String now = LocalDateTime.now().format(TIME);
        if (cancel)
        {
            pickup.put("status", 4).put("cancelled_at", now).put("cancellation_message", "Cancelled by patron");
        }
        else if (pickup.getInt("status") != 4)
        {
            // Closed by the patron ("my items arrived"); a cancellation by staff stays as it was.
            pickup.put("status", 3);
            if (!pickup.has("completed_at")) pickup.put("completed_at", now);
        }
        pickupHistory.add(pickup);
        return new JSONObject();
    }

    /** Staff moves a patron's active request on. */
    void setPickupStatus(String key, int status, String cancellationMessage) throws JSONException
    {
        JSONObject pickup = pickups.get(key);
        if (pickup == null) throw new IllegalStateException("No active pickup request for " + key);
        if (status < 0 || status > 4) throw new IllegalArgumentException("Pickup status must be 0..4");
        pickup.put("status", status).put(PICKUP_TIMES[status], LocalDateTime.now().format(TIME));
        if (status == 4) pickup.put("cancellation_message", cancellationMessage == null ? "" : cancellationMessage);
    }

    /** The pad at the exit: every pending tag of every open session is done. */
    void deactivatePending()
    {
        for (Session s : sessions.values()) padDone(s);
    }

    private void padDone(Session s)
    {
        if (!s.items.containsValue(false)) return;
        s.items.replaceAll((barcode, done) -> true);
        touch(s);
    }

    private void touch(Session s)
    {
        s.timeStamp = LocalDateTime.now().format(TIME) + "." + (++lastChange);
    }

    /** An item as a session lists it: PENDING until the pad has done its tag, then CHECKED_OUT. */
    /** The session's items as sessionItems lists them; none without a session. */
    JSONArray itemViews(JSONObject library, Session s) throws JSONException
    {
        JSONArray items = new JSONArray();
        if (s != null)
        {
            for (String barcode : s.items.keySet()) items.put(itemView(library, barcode, s));
        }
        return items;
    }

    JSONObject itemView(JSONObject library, String barcode, Session s) throws JSONException
    {
        JSONObject item = find(library.optJSONArray("items"), "barcode", barcode);
        JSONObject view = new JSONObject().put("barcode", barcode);
        if (item != null)
        {
            view.put("title", item.optString("title")).put("type", item.optString("type", "OTHER"));
            if (!s.itemReturn && item.has("due_date")) view.put("due_date", item.getString("due_date"));
        }
        return view.put("status", s.items.get(barcode) ? "CHECKED_OUT" : "PENDING");
    }

    /** The session fields; counts follow the app's rule, which swaps their roles in return mode. */
    static JSONObject withSession(JSONObject answer, Session s) throws JSONException
    {
        int pending = 0;
        int done = 0;
        if (s != null)
        {
            for (boolean d : s.items.values())
            {
                if (d) done++;
                else pending++;
            }
        }
        boolean returning = s != null && s.itemReturn;
        answer.put("session_id", s == null ? -1 : s.id);
        answer.put("time_stamp", s == null ? "" : s.timeStamp);
        answer.put("item_return", returning);
        answer.put("item_count_not_deactivated", returning ? done : pending);
        answer.put("item_count_deactivated", returning ? pending : done);
        return answer;
    }

    private static void noteLocation(JSONObject pickup, Map<String, String> p) throws JSONException
    {
        if (!p.containsKey("latitude") || !p.containsKey("longitude")) return;
        pickup.put("location", new JSONObject().put("latitude", p.get("latitude")).put("longitude", p.get("longitude"))
                .put("accuracy", p.getOrDefault("accuracy", "")).put("at", LocalDateTime.now().format(TIME)));
    }

    static JSONObject find(JSONArray list, String key, String value) throws JSONException
    {
        for (int i = 0; list != null && value != null && i < list.length(); i++)
        {
            if (list.getJSONObject(i).optString(key).equalsIgnoreCase(value.trim())) return list.getJSONObject(i);
        }
        return null;
    }

    static List<String> codes(JSONObject object)
    {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    private static int number(String text, int fallback)
    {
        try
        {
            return Integer.parseInt(text.trim());
        }
        catch (RuntimeException e)
        {
            return fallback;
        }
    }
}
