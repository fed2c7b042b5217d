/*
 * Collects URL-encoded parameters through put, then send runs the whole HTTP exchange on a shared
 * worker pool and posts the outcome to the main thread. Parameters build up in the instance, so
 * every put must come before send. call turns each outcome into a Runnable for the ApiCallback. A
 * failed connection is reported as 0, a 2xx body that isn't JSON as -1, and any other non-2xx
 * status goes to onError with whatever JSON it carried.
 */
package ca.caltedor.meescan;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the circulation server at baseUrl/endpoint: GET sends the parameters in the query,
 * POST as a form. It runs off the main thread and answers on it.
 */
class ApiRequest
{
    /**
     * One cached pool serves every request. It creates threads as needed and reuses idle ones, so
     * concurrent requests do not wait for each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final String method;
    private final String url;
    private final StringBuilder params = new StringBuilder();

    ApiRequest(String method, String baseUrl, String endpoint)
    {
        this.method = method;
        this.url = baseUrl + "/" + endpoint;
    }

    /**
     * A null value is left out.
     */
    void put(String name, String value)
    {
        if (value == null) return;
        try
        {
            // The '&' goes only between pairs. For example, put("a", "1") then put("b", "x y")
            // gives "a=1&b=x+y", because URLEncoder turns spaces into '+'.
            if (params.length() > 0) params.append('&');
            params.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        catch (IOException e)
        {
            // URLEncoder declares UnsupportedEncodingException, an IOException. UTF-8 is always
            // available on Java platforms, so the exception is rethrown unchecked instead of being
            // declared.
            throw new IllegalStateException(e);
        }
    }

    void send(final ApiCallback callback)
    {
        // The handler is bound to the main looper, not to the caller's thread, so the callback
        // runs on the main thread whichever thread called send.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The network work and the parsing both run on the pool thread. Only the Runnable
                // that call returns runs on the main thread.
                handler.post(call(callback));
            }
        });
    }

    /**
     * An error status gives that status, the server's message and the parsed body; no connection
     * gives 0; a body that isn't JSON gives -1 (or the error status with no message).
     */
    private Runnable call(final ApiCallback callback)
    {
        final int status;
        final String body;
        try
        {
            boolean post = method.equals("POST");
            // A GET adds the query only when there are parameters. A POST keeps the URL bare and
            // writes the parameters into the body below.
            HttpURLConnection connection = (HttpURLConnection) new URL(post || params.length() == 0 ? url : url + "?" + params).openConnection();
            connection.setRequestMethod(method);
            // Waits are capped at 15 s to connect and 30 s for data. A timeout throws
            // SocketTimeoutException, an IOException, so it is reported as code 0.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (post)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(params.toString().getBytes("UTF-8"));
                }
            }
            status = connection.getResponseCode();
            // getInputStream throws for statuses of 400 and above, so the error stream is read
            // instead. That stream can be null, which gives an empty body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = in == null ? "" : read(in);
            connection.disconnect();
        }
        catch (IOException e)
        {
            // Every I/O failure ends here with code 0 and no message or body: unreachable host,
            // timeout, or a failed write or read.
            return error(callback, 0, null, null);
        }

        JSONObject json = null;
        try
        {
            // A body that is not a JSON object throws. This includes an empty body and a JSON
            // array.
            json = new JSONObject(body);
        }
        catch (JSONException e)
        {
            // For example, a 200 with an HTML page, or a 204 with no body, gives -1. A 500 with
            // HTML falls through with json still null.
            if (status / 100 == 2) return error(callback, -1, null, null);
        }
        // The status is grouped by hundreds, so 201 counts as success and 302 or 404 as an error.
        // A 404 with {"message":"Not found"} gives onError(404, "Not found", json). With no
        // message key the message is null.
        if (status / 100 != 2) return error(callback, status, json == null ? null : json.optString("message", null), json);
        final JSONObject response = json;
        return new Runnable()
        {
            @Override
            public void run()
            {
                callback.onSuccess(response);
            }
        };
    }

    /**
     * The status, message and body are captured in the Runnable so that they reach the callback on
     * the main thread.
     */
    private static Runnable error(final ApiCallback callback, final int status, final String message, final JSONObject response)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                callback.onError(status, message, response);
            }
        };
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        // The bytes are decoded as UTF-8 whatever charset the server declares.
        in.close();
        return out.toString("UTF-8");
    }
}
