// Local replacement of the library's circulation server: an error answer (HTTP status and JSON body), for tests and tries.
package server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thrown by a call to refuse it. The body holds "message" and any extra fields; a status of 304
 * is sent with no body at all.
 */
class ApiException extends Exception
{
    private static final long serialVersionUID = 1L;
    final int status;
    final JSONObject body = new JSONObject();

    ApiException(int status, String message) throws JSONException
    {
        super(message);
        this.status = status;
        if (message != null) body.put("message", message);
    }

    ApiException with(String key, Object value) throws JSONException
    {
        body.put(key, value);
        return this;
    }
}
