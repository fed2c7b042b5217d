// Local replacement of the library's circulation server, for tests and tries: HTTP front, sign-on page, barcode images and the Java API for tests.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's calls at baseUrl()/name, the sign-on page at baseUrl()/sso and patron barcode
 * images at baseUrl()/SYMBOLOGY/CODE, on 127.0.0.1 only. Port 0 picks a free port. All calls and
 * all methods for tests run under one lock, so tests may read the state while the app calls.
 */
public class CirculationServer
{
    private final HttpServer http;
    private final String baseUrl;
    private final Circulation circulation;
    private final List<JSONObject> requests = new ArrayList<>();

    public CirculationServer(int port, String apiKey)
    {
        try
        {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
            circulation = new Circulation(baseUrl, apiKey);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException("library.json is not valid: " + e.getMessage(), e);
        }
        http.createContext("/", this::handle);
    }

    /** A server where the app's settings (res/raw/server_settings.json) point: the port of its URL, and its API key. */
    public static CirculationServer forAppSettings(InputStream settings) throws IOException, JSONException
    {
        JSONObject values = new JSONObject(new String(settings.readAllBytes(), StandardCharsets.UTF_8));
        int port = 0;
        String apiKey = null;
        for (java.util.Iterator<String> names = values.keys(); names.hasNext(); )
        {
            String value = values.getString(names.next());
            if (value.startsWith("http")) port = Integer.parseInt(value.substring(value.lastIndexOf(':') + 1));
            else apiKey = value;
        }
        return new CirculationServer(port, apiKey);
    }

    public static void main(String[] args)
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        String apiKey = args.length > 1 ? args[1] : "local-test-key";
        CirculationServer server = new CirculationServer(port, apiKey);
        server.start();
        System.out.println("Circulation server at " + server.baseUrl() + " with API key " + apiKey + " (Ctrl-C stops it)");
    }

    public void start()
    {
        http.start();
    }

    public void stop()
    {
        http.stop(0);
    }

    public String baseUrl()
    {
        return baseUrl;
    }

    /** The loaded data, live: changes (a library's flags, a patron's balance...) apply to the next call. */
    public JSONObject data()
    {
        return circulation.data;
    }

    /** The pad at the library: every pending tag of every open session is flipped, and those sessions get a new time stamp. */
    public synchronized void deactivatePending()
    {
        circulation.deactivatePending();
    }

    /** Staff moves the active pickup request of a patron (for a demo library, the full code sent, "code~uuid"). */
    public synchronized void setPickupStatus(String libraryCode, String patronCode, int status, String cancellationMessage)
    {
        try
        {
            circulation.setPickupStatus(libraryCode + "|" + patronCode, status, cancellationMessage);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Each call received, in order: {"method", "endpoint", "params"}. */
    public synchronized List<JSONObject> requests()
    {
        return copies(requests);
    }

    public synchronized List<JSONObject> feedback()
    {
        return copies(circulation.feedback);
    }

    public synchronized List<JSONObject> ratings()
    {
        return copies(circulation.ratings);
    }

    /** Receipts sent or printed: patron, library_code, branch_code, item_return, items, time, email and/or printer and printer_name. */
    public synchronized List<JSONObject> receipts()
    {
        return copies(circulation.receipts);
    }

    /** Pickup requests closed by their patron, with their final status. */
    public synchronized List<JSONObject> pickupHistory()
    {
        return copies(circulation.pickupHistory);
    }

    /** The patron's active pickup request (all it holds: status, times, contact, instructions...), or null. */
    public synchronized JSONObject activePickupRequest(String libraryCode, String patronCode)
    {
        JSONObject pickup = circulation.pickups.get(libraryCode + "|" + patronCode);
        return pickup == null ? null : copy(pickup);
    }

    /** The patron's open session as sessionItems answers it (session fields and "items"), or null when none is open. */
    public synchronized JSONObject session(String libraryCode, String patronCode)
    {
        Circulation.Session s = circulation.sessions.get(libraryCode + "|" + patronCode);
        if (s == null) return null;
        try
        {
            JSONArray items = circulation.itemViews(circulation.data.getJSONObject("libraries").getJSONObject(libraryCode), s);
            return Circulation.withSession(new JSONObject().put("items", items), s);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the item's data, with "holder" and "due_date" while it is out; null when unknown. */
    public synchronized JSONObject item(String libraryCode, String barcode)
    {
        try
        {
            JSONObject library = circulation.data.getJSONObject("libraries").optJSONObject(libraryCode);
            JSONObject item = library == null ? null : Circulation.find(library.optJSONArray("items"), "barcode", barcode);
            return item == null ? null : copy(item);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Who has the item out, or null when it is in the library (or unknown). */
    public String itemHolder(String libraryCode, String barcode)
    {
        JSONObject item = item(libraryCode, barcode);
        return item == null || !item.has("holder") ? null : item.optString("holder");
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/", -1);
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            if (method.equals("POST"))
                params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.length == 2)
            {
                String symbology = decode(path[0]);
                String code = decode(path[1]);
                record(method, "barcode", Map.of("symbology", symbology, "code", code));
                if (!method.equals("GET")) throw new ApiException(405, "Use GET");
                send(exchange, 200, "image/png", barcodePng(symbology, code));
                return;
            }
            String name = path[0];
            record(method, name, params);
            if (path.length == 1 && name.equals("sso") && (method.equals("GET") || method.equals("POST")))
            {
                send(exchange, 200, "text/html; charset=utf-8", signOnPage(method.equals("POST") ? params : null).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String expected = path.length == 1 ? Circulation.CALLS.get(name) : null;
            if (expected == null) throw new ApiException(404, "Not found");
            if (!expected.equals(method))
            {
                exchange.getResponseHeaders().set("Allow", expected);
                throw new ApiException(405, "Use " + expected);
            }
            JSONObject answer;
            synchronized (this)
            {
                answer = circulation.call(name, params);
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (ApiException e)
        {
            if (e.status == 304) send(exchange, 304, null, null);
            else send(exchange, e.status, "application/json; charset=utf-8", e.body.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (IllegalArgumentException e)
        {
            String text = JSONObject.quote("Bad request: " + e.getMessage());
            send(exchange, 400, "application/json; charset=utf-8", ("{\"message\":" + text + "}").getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            String text = JSONObject.quote("Internal error: " + e);
            send(exchange, 500, "application/json; charset=utf-8", ("{\"message\":" + text + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
        exchange.close();
    }

    private synchronized void record(String method, String endpoint, Map<String, String> params) throws JSONException
    {
        requests.add(new JSONObject().put("method", method).put("endpoint", endpoint).put("params", new JSONObject(params))
                .put("time", LocalDateTime.now().format(Circulation.TIME)));
    }

    /** The patron code drawn in the symbology named as ZXing names it (CODE_128, QR_CODE...). */
    private static byte[] barcodePng(String symbology, String code) throws ApiException, IOException, JSONException
    {
        BarcodeFormat format;
        try
        {
            format = BarcodeFormat.valueOf(symbology);
        }
        catch (IllegalArgumentException e)
        {
            throw new ApiException(404, "Unknown symbology");
        }
        boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX || format == BarcodeFormat.AZTEC;
        try
        {
            BitMatrix matrix = new MultiFormatWriter().encode(code, format, square ? 300 : 600, square ? 300 : 160, Map.of(EncodeHintType.MARGIN, 2));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(matrix, "PNG", out);
            return out.toByteArray();
        }
        catch (WriterException | IllegalArgumentException e)
        {
            if (String.valueOf(e.getMessage()).startsWith("No encoder")) throw new ApiException(404, "Unknown symbology");
            throw new ApiException(400, "Cannot draw \"" + code + "\" as " + symbology + ": " + e.getMessage());
        }
    }

    /** The sign-on provider's page: a login form, or after a right login the result the app reads from #json-data. */
    private synchronized String signOnPage(Map<String, String> login) throws JSONException
    {
        String error = "";
        if (login != null)
        {
            String user = login.getOrDefault("username", "").trim();
            JSONObject libraries = circulation.data.getJSONObject("libraries");
            for (String code : Circulation.codes(libraries))
            {
                JSONArray patrons = libraries.getJSONObject(code).optJSONArray("patrons");
                JSONObject patron = Circulation.find(patrons, "sso_user", user.isEmpty() ? null : user);
                if (patron != null && patron.optString("sso_password").equals(login.get("password")))
                {
                    // Escaped so the element's innerHTML gives back exactly this JSON text.
                    String json = new JSONObject().put("barcode", patron.getString("code")).put("name", patron.optString("name")).toString()
                            .replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026");
                    return page("Signed in", "<p>Signed in as " + html(patron.optString("name")) + ".</p>\n<div id=\"json-data\">" + json + "</div>");
                }
            }
            error = "<p class=\"error\">Wrong username or password.</p>\n";
        }
        return page("Sign in", error + "<form method=\"post\" action=\"" + baseUrl + "/sso\">\n"
                + "<label>Username <input name=\"username\" autocomplete=\"username\"></label><br>\n"
                + "<label>Password <input name=\"password\" type=\"password\" autocomplete=\"current-password\"></label><br>\n"
                + "<button type=\"submit\">Sign in</button>\n</form>\n<div id=\"json-data\"></div>");
    }

    private static String page(String title, String body)
    {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title><style>body{font-family:sans-serif;margin:2em}.error{color:#b00}</style></head>\n"
                + "<body><h1>" + title + "</h1>\n" + body + "\n</body></html>\n";
    }

    private static String html(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> form(String raw)
    {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&"))
        {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String text)
    {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static List<JSONObject> copies(List<JSONObject> list)
    {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject object : list) result.add(copy(object));
        return result;
    }

    private static JSONObject copy(JSONObject object)
    {
        try
        {
            return new JSONObject(object.toString());
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
