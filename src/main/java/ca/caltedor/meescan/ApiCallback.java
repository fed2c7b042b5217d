package ca.caltedor.meescan;

import org.json.JSONObject;

/**
 * errorCode is the HTTP status, 0 without a connection, or negative for an unreadable answer.
 */
interface ApiCallback
{
    void onSuccess(JSONObject response);

    /**
     * response is the parsed error body, or null when there was none or it wasn't JSON.
     */
    void onError(int errorCode, String errorMessage, JSONObject response);
}
