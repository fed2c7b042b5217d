/*
 * Holds the app-wide circulation state in one eagerly created singleton: the library profile, the
 * selected branch, the patron's credentials and account figures, and the items handled in the
 * current self-service session. Screens call its methods. Each networked method builds an
 * ApiRequest against baseUrl, usually adding the shared fields from addCommonParams, and reports
 * through a callback interface. The library profile must be loaded before patron info. Session
 * item, check-out, check-in and end-session calls are refused while sessionValid is false, and
 * loadPatronInfo clears that flag before its request. Server responses that carry a session id,
 * timestamp and item counts flow into updateSession, which decides whether the local item list
 * must be re-fetched and notifies the registered screen listener.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ca.caltedor.meescan.c84068422.R;

public class CirculationManager
{
    String patronName = null;
    String patronEmail = null;
    String patronAddress = null;
    String patronPhone = null;
    double patronBalance;
    boolean patronCanCheckout = false;
    boolean patronCanCheckin = false;
    boolean patronShowCheckin = false;
    String patronMessage = null;
    /**
     * A value of -1 means the count is not known yet. loadPatronInfo resets these counts to -1
     * before every request, and newPickupRequest only sends an item number when patronHoldCount is
     * positive.
     */
    int patronLoanCount = -1;
    int patronHoldCount = -1;
    int patronUnavailableHoldCount = -1;
    int patronOverdueCount = -1;
    int patronRecallCount = -1;
    String patronNotice = null;
    /**
     * This is the single screen listener. notifyChanged calls its refreshList whenever
     * updateSession empties or re-syncs checkedItems. While it is null, nobody is told.
     */
    ScreenListener changeListener = null;
    /**
     * These are the items handled in the current session, shared by every screen through the
     * singleton. updateSession empties the list whenever the session id or timestamp is dropped,
     * and loadSessionItems refills it from the server.
     */
    final CheckedItems checkedItems = new CheckedItems();
    String libraryName = null;
    boolean supportsCheckIn = false;
    /**
     * This flag stops loadLibraryProfile from fetching again. It is reset only by clearSession,
     * which setLibraryCode calls when the library changes.
     */
    boolean profileLoaded = false;
    /**
     * This flag gates loadSessionItems, refreshSessionTimestamp, checkOut, checkIn, endSession and
     * requirePatronInfo. loadPatronInfo sets it to false, as does every setter that changes the
     * patron's code, PIN, login method or branch.
     */
    boolean sessionValid = false;
    private boolean pinRequired = false;
    /**
     * Chooses between checking out and returning. updateSession overwrites it from each server
     * response that carries a session, and checkOut and endSession send it as item_return "1" or
     * "0".
     */
    public boolean itemReturnMode = false;
    boolean pinAcceptsAlpha = false;
    boolean patronCodeAcceptsAlpha = false;
    private String patronCodeScannerConfig = null;
    private String patronCodePattern = null;
    private String patronCodeTemplate = null;
    private boolean patronCodeScanOnly = false;
    private String itemCodeScannerConfig = null;
    private String itemCodePattern = null;
    private String itemCodeTemplate = null;
    private boolean itemCodeScanOnly = false;
    boolean enableLocation = false;
    boolean enforceLocation = false;
    int locationTimeout = 5;
    /**
     * clearSession resets this to 0.
     */
    private int sessionTimeout = 0;
    int refreshInterval = 5;
    String beaconUuid = null;
    /**
     * When set, getPatronCodeForRequests sends a per-device variant of the patron code.
     */
    private boolean isDemo = false;
    private boolean simulateDeact = false;
    final ArrayList<Branch> branches = new ArrayList<>();
    /**
     * Stays -1 until activePickupRequest answers, and returns to -1 after a failed load.
     * newPickupRequest sets it to 0, and closePickupRequest sets it to 3 or 4 locally without
     * reloading.
     */
    int pickupStatus = -1;
    String patronCurbsideEmail = null;
    String patronCurbsidePhone = null;
    /**
     * Keyed by the integer parsed from each key of the server's points object.
     */
    HashMap<Integer, ServicePoint> servicePoints = new HashMap<>();

    /**
     * Created when the class loads, so the application context must already exist. Both the
     * preferences field and the constructor read it at once.
     */
    private static final CirculationManager instance = new CirculationManager();
    private Context context;
    private String libraryCode = null;
    private String branchCode = null;
    /**
     * Holds the version of the last service point list received. It is sent back so the server can
     * answer 304 when nothing changed, and is reset to null whenever the list is discarded.
     */
    private String servicePointsVersion = null;
    String patronCode = null;
    String patronDisplayCode = null;
    private String baseUrl = null;
    private String apiKey = null;
    private String apiKeyPublic = null;
    private String ssoProvider = null;
    private boolean ssoDual = false;
    /**
     * Together with timeStamp, this identifies the server session last seen. updateSession
     * compares incoming values with this pair, where -1 and null mean there is no session.
     */
    private int sessionId = -1;
    private boolean useLoginProvider = false;
    private String timeStamp = null;
    /**
     * Holds the library-wide settings from the profile. A branch's parameters take precedence over
     * these in getIntSetting and getStringSetting.
     */
    private JSONObject libraryParameters = null;
    /**
     * Initialised before the constructor body runs, so the constructor can restore stored values
     * from it.
     */
    private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext());
    String patronPin = null;

    public static CirculationManager getInstance() {
        return instance;
    }

    /**
     * Restores the library, branch and patron details from preferences and sets up the server
     * address and keys.
     */
    private CirculationManager() {
        context = MeescanApplication.getAppContext();
        try
        {
            context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The server address and both API keys are produced at start-up by the application
            // class's decrypt method.
            baseUrl = MeescanApplication.decrypt("q1aIl9I4cdojsbscEAfGd1tJIE+4J4gc");
            apiKey = MeescanApplication.decrypt("SRQbzPBblqb0njIjvlYxVgQVTcqPiGhkIAi4fRLdangKIwIICau49O==");
            apiKeyPublic = MeescanApplication.decrypt("SRQbzPBblqb0njIjvlYxVgQVTcqPiGhkIAi4fRLdangKIwIICau49O==");

            // A library_code string resource marks a build tied to one library, and when present
            // it wins over any stored code. The same resource check recurs in loadServicePoints
            // and addCommonParams.
            int libraryCodeId = context.getResources().getIdentifier("library_code", "string", context.getPackageName());
            if (libraryCodeId != 0) libraryCode = context.getResources().getString(libraryCodeId);
            else libraryCode = preferences.getString("libraryCode", null);

            branchCode = preferences.getString("branchCode", null);
            patronCode = preferences.getString("patronCode", null);
            patronDisplayCode = preferences.getString("patronDisplayCode", null);
            patronPin = preferences.getString("patronPin", null);
            // The login-provider choice is only restored when a patron code is stored. Without a
            // stored code it starts as false.
            if (TextUtils.isEmpty(patronCode))
                useLoginProvider = false;
            else
                useLoginProvider = preferences.getBoolean("patronUseLoginProvider", false);
            patronCurbsideEmail = preferences.getString("patronCurbsideEmail", null);
            patronCurbsidePhone = preferences.getString("patronCurbsidePhone", null);
        }
        catch (Exception e)
        {
            // Any failure during set-up becomes an unchecked exception that carries only the
            // original message, so the singleton cannot be created at all.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Fetches the library profile once, and later calls succeed at once until clearSession resets
     * profileLoaded. Before fetching it drops the current session, which empties checkedItems. On
     * success it copies every profile flag, scanner setting and branch into fields, and the
     * callback receives success, an error text and an optional store URL.
     */
    void loadLibraryProfile(final ActivationCallback callback)
    {
        if (profileLoaded)
        {
            callback.onResult(true, null, null);
            return;
        }

        sessionValid = false;
        updateSession(-1, null, false, -1, -1, true);

        // Without a library code there is nothing to ask for. The callback gets failure with no
        // message and no URL.
        if (!hasLibraryCode())
        {
            callback.onResult(false, null, null);
            return;
        }

        ApiRequest request = new ApiRequest("GET", baseUrl, "libraryProfile");
        addCommonParams(request);

        request.send(new ApiCallback()
        {
            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                // Even on error, the response body may carry app_url_android, which is passed
                // through as the third callback argument. It is null when there is no body or no
                // such key.
                String appStoreUrl = null;
                if (response != null) appStoreUrl = response.optString("app_url_android", null);
                callback.onResult(false, describeError(errorCode, errorMessage), appStoreUrl);
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                try
                {
                    // A null body is thrown into the catch below, so it ends in the same generic
                    // failure as malformed JSON.
                    if (response == null) throw new Exception("Null JSON data");
                    libraryName = response.optString("name", null);
                    supportsCheckIn = response.optBoolean("supports_check_in", false);
                    pinRequired = response.optBoolean("pin_required", false);
                    patronCodeScannerConfig = response.optString("patron_code_scanner_config", null);
                    patronCodePattern = response.optString("patron_code_pattern", null);
                    patronCodeTemplate = response.optString("patron_code_template", null);
                    patronCodeScanOnly = response.optBoolean("patron_code_scan_only", false);
                    patronCodeAcceptsAlpha = response.optBoolean("patron_code_accepts_alpha", false);
                    itemCodeScannerConfig = response.optString("item_code_scanner_config", null);
                    itemCodePattern = response.optString("item_code_pattern", null);
                    itemCodeTemplate = response.optString("item_code_template", null);
                    itemCodeScanOnly = response.optBoolean("item_code_scan_only", false);
                    pinAcceptsAlpha = response.optBoolean("pin_accepts_alpha", false);
                    // This is optBoolean without an explicit fallback, which yields false when the
                    // key is absent.
                    enableLocation = response.optBoolean("enable_location");
                    enforceLocation = response.optBoolean("enforce_location", false);
                    locationTimeout = response.optInt("location_timeout", 5);
                    sessionTimeout = response.optInt("session_timeout", 0);
                    refreshInterval = response.optInt("refresh_interval", 5);
                    ssoProvider = response.optString("sso_provider", null);
                    ssoDual = response.optBoolean("sso_dual", false);
                    beaconUuid = response.optString("beacon_uuid", null);
                    isDemo = response.optBoolean("is_demo", false);
                    simulateDeact = response.optBoolean("simulate_deact", false);

                    // Branches are rebuilt from scratch on each successful load.
                    branches.clear();
                    final JSONArray branchData = response.has("branches") ? response.getJSONArray("branches") : null;
                    if (branchData != null)
                    {
                        for (int i = 0; i < branchData.length(); i++)
                        {
                            final JSONObject brObj = branchData.getJSONObject(i);
                            Branch brRecord = new Branch();
                            brRecord.code = brObj.optString("code", "");
                            brRecord.name = brObj.optString("name", "");
                            brRecord.address1 = brObj.optString("address1", null);
                            brRecord.address2 = brObj.optString("address2", null);
                            brRecord.city = brObj.optString("city", null);
                            brRecord.state = brObj.optString("state", null);
                            brRecord.postalCode = brObj.optString("postal_code", null);
                            brRecord.country = brObj.optString("country", null);
                            brRecord.phoneNumber = brObj.optString("phone_number", null);
                            brRecord.latitude = brObj.optDouble("latitude", 0.0);
                            brRecord.longitude = brObj.optDouble("longitude", 0.0);
                            brRecord.baseRadius = brObj.optDouble("radius", 0.0);
                            brRecord.beaconId = brObj.optInt("beacon_id", -1);
                            brRecord.curbsidePickup = brObj.optBoolean("curbside_pickup", false);
                            // A branch without a code or name fails the whole load. The callback
                            // gets the bad-response text with " (-1)" appended, profileLoaded
                            // stays false, and branches keeps the entries added before this one.
                            if (brRecord.code.isEmpty() || brRecord.name.isEmpty())
                            {
                                callback.onResult(false, describeError(-1, null), null);
                                return;
                            }
                            // Distance and cached location start empty for every branch.
                            brRecord.distance = null;
                            brRecord.cachedLocation = null;
                            brRecord.parameters = brObj.optJSONObject("branch_parameters");
                            brRecord.printers = brObj.optJSONObject("printers");
                            brRecord.allowReturns = brObj.optBoolean("allow_returns", false);
                            brRecord.offsite = brObj.optBoolean("offsite", false);
                            // For offsite branches, the two address lines come from app resources
                            // instead of the server values.
                            if (brRecord.offsite)
                            {
                                brRecord.address1 = context.getResources().getString(R.string.offsite_address_1);
                                brRecord.address2 = context.getResources().getString(R.string.offsite_address_2);
                            }
                            branches.add(brRecord);
                        }
                    }

                    libraryParameters = response.optJSONObject("library_parameters");
                    // profileLoaded is set before the callback, so a caller that calls
                    // loadLibraryProfile again from inside the callback gets an immediate success.
                    profileLoaded = true;
                    callback.onResult(true, null, null);
                    // The session reset runs after the callback. It empties checkedItems and
                    // notifies the listener only if items were present.
                    updateSession(-1, null, false, -1, -1, true);
                    return;
                }
                catch (Exception e) {}
                // Reached by any exception above, including a missing or malformed branches array
                // or branch entry.
                callback.onResult(false, describeError(-1, null), null);
            }
        });
    }

    /**
     * Public entry for changing branch. It goes through setBranchCode, which does nothing unless
     * the code differs.
     */
    void selectBranch(String branchCode)
    {
        setBranchCode(branchCode);
    }

    /**
     * Clears every patron field first, so a refused or failed load leaves no figures from an
     * earlier patron. It then asks the server for patron info, and PatronInfoApiCallback, which is
     * given this manager and the caller's callback, handles the answer.
     */
    void loadPatronInfo(final AccountLoadCallback callback)
    {
        // setPatronName also removes the stored name from preferences when it changes to null.
        setPatronName(null);
        patronEmail = null;
        patronAddress = null;
        patronCanCheckout = false;
        patronCanCheckin = false;
        sessionValid = false;
        patronMessage = null;
        patronLoanCount = -1;
        patronHoldCount = -1;
        patronUnavailableHoldCount = -1;
        patronOverdueCount = -1;
        patronRecallCount = -1;
        patronNotice = null;
        patronBalance = 0.0;
        pickupStatus = -1;
        // Refused without a request when the profile, branch, patron code or a needed PIN is
        // missing. The callback then gets failure, no message and a balance of 0.0.
        if (!isPatronReady())
        {
            callback.onResult(false, null, 0.0);
            return;
        }

        ApiRequest request = new ApiRequest("GET", baseUrl, "patronInfo");
        addCommonParams(request);

        request.send(new PatronInfoApiCallback(this, callback));
    }

    /**
     * Returns false when no branch is selected or the selected code is not among the loaded
     * branches.
     */
    boolean allowsReturns()
    {
        final Branch branch = getSelectedBranch();
        if (branch != null) return branch.allowReturns;
        return false;
    }

    /**
     * Checks, in order, that the profile is loaded, a branch is chosen and a patron code is
     * present. A PIN is checked only when isPinRequired says so. For example, with pin_required
     * true but SSO enabled, isPinRequired is false, so an empty PIN still passes.
     */
    boolean isPatronReady()
    {
        if (!profileLoaded) return false;
        if (TextUtils.isEmpty(branchCode)) return false;
        if (TextUtils.isEmpty(patronCode)) return false;
        if (!isPinRequired()) return true;
        if (TextUtils.isEmpty(patronPin)) return false;
        return true;
    }

    /**
     * Answers from memory with the current balance while the session is valid. Otherwise it
     * reloads patron info, which resets all patron fields first.
     */
    void requirePatronInfo(final AccountLoadCallback callback)
    {
        if (sessionValid) callback.onResult(true, null, patronBalance);
        else loadPatronInfo(callback);
    }

    /**
     * Replaces checkedItems with the server's list for the current session.
     */
    final void loadSessionItems(final ActionCallback callback)
    {
        if (!sessionValid)
        {
            callback.onResult(false, context.getString(R.string.error_session_interrupted));
            return;
        }
        if (TextUtils.isEmpty(branchCode))
        {
            callback.onResult(false, context.getString(R.string.error_no_branch));
            return;
        }
        // Offsite branches report success without contacting the server, and checkedItems is left
        // as it was.
        if (isOffsite())
        {
            callback.onResult(true, null);
            return;
        }

        ApiRequest request = new ApiRequest("GET", baseUrl, "sessionItems");
        addCommonParams(request);

        request.send(new ApiCallback()
        {
            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                callback.onResult(false, describeError(errorCode, errorMessage));
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                // The list is emptied before parsing, so the server's list fully replaces the
                // local one.
                checkedItems.clear();
                try
                {
                    if (response.has("items"))
                    {
                        final JSONArray items = response.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++)
                        {
                            final Item item = new Item(items.getJSONObject(i));
                            checkedItems.add(item, false);
                        }
                    }
                }
                catch (JSONException e)
                {
                    // A JSON or date parsing error leaves the list empty rather than half filled,
                    // and updateSession is not reached.
                    checkedItems.clear();
                    callback.onResult(false, context.getString(R.string.error_bad_api_response));
                    return;
                }
                catch (ParseException e)
                {
                    checkedItems.clear();
                    callback.onResult(false, context.getString(R.string.error_bad_api_response));
                    return;
                }
                // The callback runs before updateSession. forceSync is false here, so this update
                // only records the session and never starts another loadSessionItems, which keeps
                // the two methods from calling each other in a loop.
                callback.onResult(true, null);
                updateSession(
                        response.optInt("session_id", -1),
                        response.optString("time_stamp", null),
                        response.optBoolean("item_return", false),
                        response.optInt("item_count_not_deactivated", -1),
                        response.optInt("item_count_deactivated", -1),
                        false);

            }
        });
    }

    /**
     * Polls the server's session state, and every refused or failed case reports false with no
     * message. Success passes forceSync true, so a new session id, a new timestamp or mismatched
     * item counts trigger a full reload of session items.
     */
    void refreshSessionTimestamp(final ActionCallback callback)
    {
        if (!sessionValid)
        {
            callback.onResult(false, null);
            return;
        }
        if (TextUtils.isEmpty(branchCode))
        {
            callback.onResult(false, null);
            return;
        }
        if (isOffsite())
        {
            callback.onResult(false, null);
            return;
        }

        ApiRequest request = new ApiRequest("GET", baseUrl, "sessionTimestamp");
        addCommonParams(request);

        request.send(new ApiCallback()
        {
            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                callback.onResult(false, null);
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                updateSession(
                        response.optInt("session_id", -1),
                        response.optString("time_stamp", null),
                        response.optBoolean("item_return", false),
                        response.optInt("item_count_not_deactivated", -1),
                        response.optInt("item_count_deactivated", -1),
                        true);
                callback.onResult(true, null);
            }
        });
    }

    /**
     * Uses one endpoint for both checking out and returning, and itemReturnMode decides which by
     * sending item_return "1" or "0".
     */
    void checkOut(final String itemCode, final ActionCallback callback)
    {
        if (!sessionValid)
        {
            callback.onResult(false, context.getString(R.string.error_session_interrupted));
            return;
        }
        // A code already in checkedItems is rejected locally before any request. The message
        // depends on the current mode.
        if (checkedItems.contains(itemCode))
        {
            callback.onResult(false, context.getString(itemReturnMode ? R.string.error_already_returned : R.string.error_already_checked_out));
            return;
        }

        ApiRequest request = new ApiRequest("POST", baseUrl, "checkOut");
        addCommonParams(request);
        request.put("item_code", itemCode);
        request.put("item_return", itemReturnMode ? "1" : "0");

        request.send(new ApiCallback()
        {
            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                callback.onResult(false, describeError(errorCode, errorMessage));
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                try
                {
                    // The item is built from the whole response. A notification string, if
                    // present, becomes the success message.
                    final Item item = new Item(response);
                    final String note = response.has("notification") ? response.getString("notification") : null;
                    checkedItems.add(item, true);
                    callback.onResult(true, note);
                    updateSession(
                            response.optInt("session_id", -1),
                            response.optString("time_stamp", null),
                            response.optBoolean("item_return", false),
                            response.optInt("item_count_not_deactivated", -1),
                            response.optInt("item_count_deactivated", -1),
                            true);
                    return;
                }
                catch (JSONException e) {}
                catch (ParseException e) {}
                // Reached when building the item or reading the notification throws. In that case
                // neither checkedItems nor the session is updated.
                callback.onResult(false, context.getString(R.string.error_bad_api_response));
            }
        });
    }

    /**
     * Needs a valid session, and also the profile's supports_check_in flag, before any request is
     * sent.
     */
    void checkIn(final String itemCode, final ActionCallback callback)
    {
        if (!sessionValid)
        {
            callback.onResult(false, context.getString(R.string.error_session_interrupted));
            return;
        }
        if (!supportsCheckIn)
        {
            callback.onResult(false, context.getString(R.string.error_not_supported));
            return;
        }

        ApiRequest request = new ApiRequest("POST", baseUrl, "checkIn");
        addCommonParams(request);
        request.put("item_code", itemCode);

        request.send(new ApiCallback()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                // The item is removed locally by its code once the server accepts, before the
                // callback runs.
                checkedItems.remove(itemCode);
                callback.onResult(true, null);
                updateSession(
                        response.optInt("session_id", -1),
                        response.optString("time_stamp", null),
                        response.optBoolean("item_return", false),
                        response.optInt("item_count_not_deactivated", -1),
                        response.optInt("item_count_deactivated", -1),
                        true);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                callback.onResult(false, describeError(errorCode, errorMessage));
            }
        });
    }

    /**
     * Closes the server session. printerMac is sent only when it is non-null, and the current mode
     * goes along as item_return.
     */
    void endSession(final String printerMac, final EndSessionCallback callback)
    {
        if (!sessionValid)
        {
            callback.onResult(false, null, context.getString(R.string.error_session_interrupted));
            return;
        }

        ApiRequest request = new ApiRequest("POST", baseUrl, "endSession");
        addCommonParams(request);
        if (printerMac != null) request.put("printer_mac", printerMac);
        request.put("item_return", itemReturnMode ? "1" : "0");

        request.send(new ApiCallback()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                final String message = response.optString("message");
                // The address given to the caller comes from getReceiptEmail, and only when the
                // server reports receipt_sent. Otherwise it is null. optString with no fallback
                // yields "" for a missing message.
                final String email = response.optBoolean("receipt_sent", false) ? getReceiptEmail() : null;
                callback.onResult(true, email, message);
                // After success the session id and timestamp are dropped, which empties
                // checkedItems and notifies the listener.
                updateSession(-1, null, false, -1, -1, true);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                callback.onResult(false, null, describeError(errorCode, errorMessage));
            }
        });
    }

    /**
     * Uses an exact, case-sensitive match against loaded branch codes. It returns false before a
     * profile is loaded.
     */
    boolean hasBranch(String branchCode)
    {
        for (Branch branch : branches)
        {
            if (branch.code.equals(branchCode)) return true;
        }
        return false;
    }

    /**
     * Sends only the public key and the service point, without the common parameters, so no
     * library, branch or patron data is needed.
     */
    void lookupLibraryCode(final int servicePoint, final ActionCallback callback)
    {
        ApiRequest request = new ApiRequest("GET", baseUrl, "libraryCodeForServicePoint");
        request.put("api_key", apiKeyPublic);
        request.put("service_point", String.valueOf(servicePoint));

        request.send(new ApiCallback()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                // optString returns "" when library_code is missing, so a success can carry an
                // empty code.
                callback.onResult(true, response.optString("library_code"));
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                callback.onResult(false, describeError(errorCode, errorMessage));
            }
        });
    }

    /**
     * Fetches the service point list and keeps it until a later fetch replaces or clears it.
     * onDone is called in every path, including the early return.
     */
    void loadServicePoints(final ServicePointsCallback callback)
    {
        // a branded app has a fixed library, so service points aren't needed
        int libraryCodeId = context.getResources().getIdentifier("library_code", "string", context.getPackageName());
        if (libraryCodeId != 0)
        {
            callback.onDone();
            return;
        }

        ApiRequest request = new ApiRequest("GET", baseUrl, "servicePoints");
        request.put("api_key", apiKeyPublic);
        // The version is sent only after one has been received.
        if (servicePointsVersion != null) request.put("version", servicePointsVersion);

        request.send(new ApiCallback()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                try
                {
                    // The version is stored before the list is rebuilt. If parsing then fails, the
                    // catch clears both, so the next call fetches the full list.
                    servicePointsVersion = response.getString("version");

                    servicePoints.clear();
                    JSONObject points = response.getJSONObject("points");
                    Iterator<String> keys = points.keys();
                    while (keys.hasNext())
                    {
                        String numKey = keys.next();
                        String sName = points.getString(numKey);
                        // Keys are numeric strings, so "12" becomes the key 12, and each value is
                        // a name wrapped in a ServicePoint.
                        servicePoints.put(Integer.valueOf(numKey), new ServicePoint(sName));
                    }
                }
                catch (JSONException exc)
                {
                    servicePointsVersion = null;
                    servicePoints.clear();
                }
                callback.onDone();
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                // if we get a 304, we already have an up-to-date list
                if (errorCode != HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    // Any other error discards both the list and its version.
                    servicePointsVersion = null;
                    servicePoints.clear();
                }
                callback.onDone();
            }
        });
    }

    /**
     * Both strings must be non-null, since isEmpty is called on them. Empty ones are left out of
     * the request, while userType is always sent.
     */
    void sendFeedback(String userComments, String userContact, int userType, final ActionCallback callback)
    {
        ApiRequest request = new ApiRequest("POST", baseUrl, "feedback");
        addCommonParams(request);
        if (!userComments.isEmpty()) request.put("user_comments", userComments);
        if (!userContact.isEmpty()) request.put("user_contact", userContact);
        request.put("user_type", String.valueOf(userType));

        request.send(new ApiCallback()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                callback.onResult(true, null);
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                callback.onResult(false, describeError(errorCode, errorMessage));
            }
        });
    }

    /**
     * A fire-and-forget call. It sends only the key, codes, rating, comment and device details,
     * ignores both outcomes, and never tells the caller whether the rating arrived.
     */
    void submitRating(int rating, String comments)
    {
        ApiRequest request = new ApiRequest("POST", baseUrl, "rating");
        request.put("api_key", apiKey);
        request.put("library_code", libraryCode);
        request.put("branch_code", branchCode);
        request.put("rating", String.valueOf(rating));
        request.put("comment", comments);
        // The device model is formatted as manufacturer, a space, the model, then the build
        // display id in parentheses.
        request.put("device_model", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DISPLAY + ")");
        request.put("device_os", "Android");
        request.put("device_os_version", Build.VERSION.RELEASE);
        request.put("app_version", String.format(Locale.getDefault(), "%s (%d)", "4.2.5", 40205));

        request.send(new ApiCallback()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
            }
        });
    }

    /**
     * Loads the patron's current curbside pickup request into a PickupRequest and mirrors its
     * status in pickupStatus.
     */
    void loadActivePickupRequest(final PickupStatusCallback callback)
    {
        pickupStatus = -1;
        ApiRequest request = new ApiRequest("GET", baseUrl, "activePickupRequest");
        addCommonParams(request);
        // The last known location is attached when there is one. Without it the request goes out
        // without coordinates.
        Location here = MeescanApplication.locationHolder.lastLocation;
        if (here != null)
        {
            request.put("latitude", String.valueOf(here.getLatitude()));
            request.put("longitude", String.valueOf(here.getLongitude()));
            request.put("accuracy", String.valueOf(here.getAccuracy()));
        }

        request.send(new ApiCallback()
        {
            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                callback.onResult(null, describeError(errorCode, errorMessage));
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                try
                {
                    // getInt throws when status is missing, which leads to the internal-error
                    // path.
                    pickupStatus = response.getInt("status");

                    PickupRequest result = new PickupRequest(pickupStatus);
                    // Timestamps must match yyyy-MM-dd HH:mm:ss. optString returns "" for missing
                    // keys, so absent times leave their fields unset, while a malformed one throws
                    // ParseException.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String dateRaw = response.optString("created_at");
                    if (!dateRaw.isEmpty()) result.createdAt = sdf.parse(dateRaw);
                    dateRaw = response.optString("completed_at");
                    if (!dateRaw.isEmpty()) result.completedAt = sdf.parse(dateRaw);
                    dateRaw = response.optString("in_progress_at");
                    if (!dateRaw.isEmpty()) result.inProgressAt = sdf.parse(dateRaw);
                    dateRaw = response.optString("in_delivery_at");
                    if (!dateRaw.isEmpty()) result.inDeliveryAt = sdf.parse(dateRaw);
                    dateRaw = response.optString("cancelled_at");
                    if (!dateRaw.isEmpty()) result.cancelledAt = sdf.parse(dateRaw);
                    // This is "" rather than null when the server sends no message.
                    result.cancellationMessage = response.optString("cancellation_message");

                    callback.onResult(result, null);
                    return;
                }
                catch (Exception e) {}
                // Any failure, including a bad date, resets pickupStatus to -1 and reports a fixed
                // text instead of describeError.
                pickupStatus = -1;
                callback.onResult(null, "Internal error");
            }
        });
    }

    /**
     * Creates a curbside pickup request with the given contact details and instructions, plus the
     * location when it is known.
     */
    void newPickupRequest(String email, String phone, String instructions, Hashtable<String, String> attributes, final ActionCallback callback)
    {
        ApiRequest request = new ApiRequest("POST", baseUrl, "newPickupRequest");
        addCommonParams(request);
        Location here = MeescanApplication.locationHolder.lastLocation;
        if (here != null)
        {
            request.put("latitude", String.valueOf(here.getLatitude()));
            request.put("longitude", String.valueOf(here.getLongitude()));
            request.put("accuracy", String.valueOf(here.getAccuracy()));
        }
        request.put("contact_email", email);
        request.put("contact_phone", phone);
        request.put("instructions", instructions);
        // Extra attributes go as one JSON object string, so a table with car mapped to blue sends
        // {"car":"blue"}. A null or empty table is skipped.
        if (attributes != null && !attributes.isEmpty()) request.put("extra_data", new JSONObject(attributes).toString());
        // Only sent when the total is known and positive. Unavailable holds are subtracted, with an
        // unknown (-1) count treated as 0: 5 holds with -1 unavailable sends 5, and 5 with 2
        // unavailable sends 3.
        if (patronHoldCount > 0)
            request.put("number_of_items", String.valueOf(patronHoldCount - Math.max(patronUnavailableHoldCount, 0)));

        request.send(new ApiCallback()
        {
            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                callback.onResult(false, describeError(errorCode, errorMessage));
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                // On success the status is set to 0 locally, and no reload follows.
                pickupStatus = 0;
                callback.onResult(true, null);
            }
        });
    }

    void closePickupRequest(final boolean cancel, final ActionCallback callback)
    {
        ApiRequest request = new ApiRequest("POST", baseUrl, "closeActivePickupRequest");
        addCommonParams(request);
        request.put("cancel", cancel ? "1" : "0");

        request.send(new ApiCallback()
        {
            @Override
            public void onError(int errorCode, String errorMessage, JSONObject response)
            {
                callback.onResult(false, describeError(errorCode, errorMessage));
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                // The local status becomes 4 after a cancel and 3 after a normal close.
                pickupStatus = cancel ? 4 : 3;
                callback.onResult(true, null);
            }
        });
    }

    /**
     * This is where server session data meets local state. A missing id or empty timestamp means
     * there is no session: both are dropped, and checkedItems is emptied, notifying the listener
     * only if it held entries. Otherwise the server's item counts are checked against the local
     * ones, the new session is recorded, and with forceSync the item list is reloaded.
     */
    void updateSession(int sessionId, String timeStamp, boolean itemReturnMode, int notDeacCount, int deacCount, boolean forceSync)
    {
        if (sessionId < 0 || TextUtils.isEmpty(timeStamp))
        {
            this.sessionId = -1;
            this.timeStamp = null;
            if (checkedItems.size() > 0)
            {
                checkedItems.clear();
                notifyChanged();
            }
            return;
        }

        // Which server count must match which local status depends on the mode. When checking out,
        // not-deactivated must equal PENDING and deactivated must equal CHECKED_OUT, and in return
        // mode the pairs swap. A count of -1 is skipped. For example, checking out with
        // notDeacCount 2 and deacCount 3 against 2 pending and 2 checked out sets needsSync from
        // the second test.
        int counter = itemReturnMode ? deacCount : notDeacCount;
        boolean needsSync = false;
        if (counter >= 0 && counter != checkedItems.countOf(Item.ItemStatus.PENDING))
            needsSync = true;

        counter = itemReturnMode ? notDeacCount : deacCount;
        if (counter >= 0 && counter != checkedItems.countOf(Item.ItemStatus.CHECKED_OUT))
            needsSync = true;

        // The mode is taken from the server even when nothing else changes.
        this.itemReturnMode = itemReturnMode;
        // Nothing more happens when the id and timestamp match and both counts agree.
        if (sessionId == this.sessionId && timeStamp.equals(this.timeStamp) && !needsSync) return;

        this.sessionId = sessionId;
        this.timeStamp = timeStamp;
        // Without forceSync, the new id and timestamp are only recorded. loadSessionItems relies
        // on this path so that it does not start itself again.
        if (!forceSync) return;

        // need to sync session items from server:
        loadSessionItems(new ActionCallback()
        {
            @Override
            public void onResult(boolean success, String message)
            {
                // Notified whether the reload succeeded or failed.
                notifyChanged();
            }
        });
    }

    /**
     * Needs a non-empty symbology setting and a patron code. Otherwise the callback gets null
     * without any request.
     */
    void loadPatronCodeImage(final BarcodeCallback callback)
    {
        final String symbology = getStringSetting("patron_code_display_symbology");
        if (symbology == null)
        {
            callback.onResult(null);
            return;
        }
        if (TextUtils.isEmpty(symbology))
        {
            callback.onResult(null);
            return;
        }
        if (TextUtils.isEmpty(patronCode))
        {
            callback.onResult(null);
            return;
        }

        try
        {
            // The URL is baseUrl, then the URL-encoded symbology, then the URL-encoded patron
            // code. For example, symbology code128 and patron A 1 give baseUrl/code128/A+1,
            // because URLEncoder turns spaces into plus signs. The raw patronCode is used here,
            // not the demo form.
            final String url = baseUrl + "/" + URLEncoder.encode(symbology, "utf-8") + "/" + URLEncoder.encode(patronCode, "utf-8");
            BarcodeImageLoader loader = new BarcodeImageLoader(url);
            loader.load(new BarcodeImageListener()
            {
                @Override
                public void onError()
                {
                    callback.onResult(null);
                }

                @Override
                public void onLoaded(Bitmap bitmap)
                {
                    callback.onResult(bitmap);
                }
            });
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java runtime must support, but the checked exception still
            // has to be caught. It reports null.
            e.printStackTrace();
            callback.onResult(null);
        }
    }

    String getLibraryIcon()
    {
        // This getter and the four string getters that follow read through getStringSetting, so a
        // branch value wins over the library value. null means neither defines the setting.
        return getStringSetting("my_library_icon");
    }

    String getLibraryWebsite()
    {
        return getStringSetting("library_url");
    }

    String getLibraryUrl()
    {
        return getStringSetting("my_library_url");
    }

    int getAutofillDelay(int defaultValue)
    {
        // This reads through getIntSetting, so the caller's default is used only when neither the
        // library nor the branch sets a value.
        return getIntSetting("my_library_autofill_delay", defaultValue);
    }

    String getAutofillPinSelector()
    {
        return getStringSetting("my_library_autofill_pin_selector");
    }

    String getAutofillPatronCodeSelector()
    {
        return getStringSetting("my_library_autofill_patron_code_selector");
    }

    String getAutofillUrlPattern()
    {
        return getStringSetting("my_library_autofill_url_pattern");
    }

    private void notifyChanged()
    {
        // Does nothing while no listener is registered.
        if (changeListener != null) changeListener.refreshList();
    }

    boolean hasLibraryCode()
    {
        return !TextUtils.isEmpty(libraryCode);
    }

    public boolean isOffsite()
    {
        // Returns false when no branch is selected or the selected code is not among the loaded
        // branches.
        final Branch branch = getSelectedBranch();
        if (branch != null) return branch.offsite;
        return false;
    }

    boolean canShowPatronCode()
    {
        // Applies the same conditions loadPatronCodeImage checks before building its URL.
        final String symbology = getStringSetting("patron_code_display_symbology");
        if (symbology == null) return false;
        if (TextUtils.isEmpty(symbology)) return false;
        return !TextUtils.isEmpty(patronCode);
    }

    boolean isSsoEnabled()
    {
        // True when a provider is named and either the library is not dual-mode or the patron
        // chose the login provider. For example, a named provider with ssoDual true and
        // useLoginProvider false gives false, so the PIN path applies.
        return !TextUtils.isEmpty(ssoProvider) && (!ssoDual || useLoginProvider);
    }

    boolean isSsoDual()
    {
        if (ssoProvider != null && ssoProvider.equals("void")) return false; // the backend can deactivate SSO with "void"
        if (!TextUtils.isEmpty(ssoProvider)) return ssoDual;
        return false;
    }

    boolean isPinRequired()
    {
        // A PIN is only required when the profile asks for one and SSO is not in use for this
        // patron.
        return pinRequired && !isSsoEnabled();
    }

    String getSsoProvider()
    {
        return ssoProvider;
    }

    String getPatronDisplayCode()
    {
        return patronDisplayCode;
    }

    String getPatronPin()
    {
        // These getters turn a null field into an empty string, so callers can skip null checks.
        return patronPin == null ? "" : patronPin;
    }

    String getLibraryCode()
    {
        return libraryCode == null ? "" : libraryCode;
    }

    String getBranchCode()
    {
        return branchCode == null ? "" : branchCode;
    }

    String getPatronCode()
    {
        return patronCode == null ? "" : patronCode;
    }

    /**
     * Changing the library clears the profile flag and the session, so the next loadLibraryProfile
     * fetches again. A null code removes the stored value.
     */
    void setLibraryCode(String libraryCode)
    {
        if (!TextUtils.equals(this.libraryCode, libraryCode))
        {
            this.libraryCode = libraryCode;
            clearSession(); // clear all state stuff
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (libraryCode == null) preferencesEditor.remove("libraryCode");
            else preferencesEditor.putString("libraryCode", libraryCode);
            // apply writes the preferences in the background, and the field above is already
            // updated.
            preferencesEditor.apply();
        }
    }

    /**
     * A new patron code invalidates the session. It also wipes the stored display code and both
     * curbside contacts, each through its own setter. A null code removes the stored value.
     */
    void setPatronCode(String patronCode)
    {
        if (!TextUtils.equals(this.patronCode, patronCode))
        {
            this.patronCode = patronCode;
            sessionValid = false;
            updateSession(-1, null, false, -1, -1, true);
            setPatronDisplayCode(null);
            setPatronCurbsideEmail(null);
            setPatronCurbsidePhone(null);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (patronCode == null) preferencesEditor.remove("patronCode");
            else preferencesEditor.putString("patronCode", patronCode);
            preferencesEditor.apply();
        }
    }

    /**
     * Persists the value only when it changes, and a null value removes the stored key. The phone
     * and display-code setters below follow the same pattern.
     */
    void setPatronCurbsideEmail(String patronCurbsideEmail)
    {
        if (!TextUtils.equals(this.patronCurbsideEmail, patronCurbsideEmail))
        {
            this.patronCurbsideEmail = patronCurbsideEmail;
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (patronCurbsideEmail == null) preferencesEditor.remove("patronCurbsideEmail");
            else preferencesEditor.putString("patronCurbsideEmail", patronCurbsideEmail);
            preferencesEditor.apply();
        }
    }

    void setPatronCurbsidePhone(String patronCurbsidePhone)
    {
        if (!TextUtils.equals(this.patronCurbsidePhone, patronCurbsidePhone))
        {
            this.patronCurbsidePhone = patronCurbsidePhone;
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (patronCurbsidePhone == null) preferencesEditor.remove("patronCurbsidePhone");
            else preferencesEditor.putString("patronCurbsidePhone", patronCurbsidePhone);
            preferencesEditor.apply();
        }
    }

    void setPatronDisplayCode(String patronDisplayCode)
    {
        if (!TextUtils.equals(this.patronDisplayCode, patronDisplayCode))
        {
            this.patronDisplayCode = patronDisplayCode;
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (patronDisplayCode == null) preferencesEditor.remove("patronDisplayCode");
            else preferencesEditor.putString("patronDisplayCode", patronDisplayCode);
            preferencesEditor.apply();
        }
    }

    /**
     * Switching login method invalidates the session. The value is stored even when false, which
     * is what hasLoginMethodPreference detects.
     */
    void setUseLoginProvider(boolean use)
    {
        if (useLoginProvider != use)
        {
            useLoginProvider = use;
            sessionValid = false;
            updateSession(-1, null, false, -1, -1, true);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("patronUseLoginProvider", useLoginProvider);
            preferencesEditor.apply();
        }
    }

    /**
     * Unlike the code and PIN setters, a new name leaves the session valid.
     */
    void setPatronName(String patronName)
    {
        if (!TextUtils.equals(this.patronName, patronName))
        {
            this.patronName = patronName;
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (patronName == null) preferencesEditor.remove("patronName");
            else preferencesEditor.putString("patronName", patronName);
            preferencesEditor.apply();
        }
    }

    /**
     * Like the code and branch setters, a changed PIN invalidates the session before it is stored.
     */
    void setPatronPin(String patronPin)
    {
        if (!TextUtils.equals(this.patronPin, patronPin))
        {
            this.patronPin = patronPin;
            sessionValid = false;
            updateSession(-1, null, false, -1, -1, true);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (patronPin == null) preferencesEditor.remove("patronPin");
            else preferencesEditor.putString("patronPin", patronPin);
            preferencesEditor.apply();
        }
    }

    /**
     * Reached only through selectBranch. A changed branch invalidates the session, and the new
     * code is persisted.
     */
    private void setBranchCode(String branchCode)
    {
        if (!TextUtils.equals(this.branchCode, branchCode))
        {
            this.branchCode = branchCode;
            sessionValid = false;
            updateSession(-1, null, false, -1, -1, true);
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (branchCode == null) preferencesEditor.remove("branchCode");
            else preferencesEditor.putString("branchCode", branchCode);
            preferencesEditor.apply();
        }
    }

    /**
     * Uses a linear search. It returns null when branchCode is null, no profile is loaded, or the
     * code is not among the branches. Settings lookups depend on it, so without a branch they fall
     * back to library values.
     */
    Branch getSelectedBranch()
    {
        for (Branch branch : branches)
        {
            if (branch.code.equals(branchCode))
            {
                return branch;
            }
        }
        return null;
    }

    /**
     * printers is an object keyed by printer id, and each entry has a name field. An unknown id
     * throws, which is logged, and the method returns null. It also returns null when there is no
     * branch or printer data.
     */
    String getPrinterName(String printerId)
    {
        final Branch branch = getSelectedBranch();
        if (branch != null && branch.printers != null)
        {
            try
            {
                JSONObject p = branch.printers.getJSONObject(printerId);
                return p.optString("name", null);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the keys of the printers object, which are the ids getPrinterName accepts, in the
     * JSON object's iteration order. The list is empty when there is no branch or printer data.
     */
    List<String> getPrinterNames()
    {
        final Branch branch = getSelectedBranch();
        List<String> names = new ArrayList<>();
        if (branch != null && branch.printers != null)
        {
            Iterator<String> keys = branch.printers.keys();
            while (keys.hasNext()) names.add(keys.next());
        }
        return names;
    }

    boolean isBarcodeByDefault()
    {
        // Any non-zero value turns this on, and when nothing is set it is off.
        return getIntSetting("use_barcode_by_default", 0) != 0;
    }

    String getText(String name)
    {
        // Looks up text_<name>_<language>, so the name welcome under an English locale reads
        // text_welcome_en. Each literal backslash followed by n becomes a real line break.
        String value = getStringSetting("text_" + name + "_" + Locale.getDefault().getLanguage().substring(0, 2));
        if (value != null) value = value.replace("\\n", "\n");
        return value;
    }

    boolean isPatronCodeScanOnly()
    {
        // A setting can override the profile flag. The profile value becomes the 1 or 0 default,
        // and any non-zero result turns scan-only on. For example, profile false with override 1
        // gives true.
        return getIntSetting("override_patron_code_scan_only", patronCodeScanOnly ? 1 : 0) != 0;
    }

    boolean isItemCodeScanOnly()
    {
        return getIntSetting("override_item_code_scan_only", itemCodeScanOnly ? 1 : 0) != 0;
    }

    String getPatronCodePattern()
    {
        // An override setting wins over the profile value whenever it exists, even as an empty
        // string. Only a missing key falls back. The getters below work the same way.
        String value = getStringSetting("override_patron_code_pattern");
        if (value != null) return value;
        else return patronCodePattern;
    }

    String getItemCodePattern()
    {
        String value = getStringSetting("override_item_code_pattern");
        if (value != null) return value;
        else return itemCodePattern;
    }

    String getPatronCodeTemplate()
    {
        String value = getStringSetting("override_patron_code_template");
        if (value != null) return value;
        else return patronCodeTemplate;
    }

    String getItemCodeTemplate()
    {
        String value = getStringSetting("override_item_code_template");
        if (value != null) return value;
        else return itemCodeTemplate;
    }

    String getPatronCodeScannerConfig()
    {
        String value = getStringSetting("override_patron_code_scanner_config");
        if (value != null) return value;
        else return patronCodeScannerConfig;
    }

    String getItemCodeScannerConfig()
    {
        String value = getStringSetting("override_item_code_scanner_config");
        if (value != null) return value;
        else return itemCodeScannerConfig;
    }

    /**
     * Returns null when receipts are switched off, and they are on by default. Otherwise a stored
     * address wins, and an empty one falls back to patronEmail, which may itself be null.
     */
    String getReceiptEmail()
    {
        String value = null;
        if (preferences.getBoolean("emailReceipts", true))
        {
            value = preferences.getString("emailAddress", "");
            if (TextUtils.isEmpty(value)) value = patronEmail;
        }
        return value;
    }

    String getPatronCurbsideEmail()
    {
        return patronCurbsideEmail;
    }

    String getPatronCurbsidePhone()
    {
        return patronCurbsidePhone;
    }

    String getPatronName()
    {
        return patronName;
    }

    boolean isUseLoginProvider()
    {
        return useLoginProvider;
    }

    /**
     * True once a login method was chosen and stored (see setUseLoginProvider).
     */
    boolean hasLoginMethodPreference()
    {
        return preferences.contains("patronUseLoginProvider");
    }

    /**
     * Forgets the profile and session, so both must be loaded again before session calls are
     * accepted. It also empties checkedItems.
     */
    void clearSession()
    {
        profileLoaded = false;
        sessionValid = false;
        sessionTimeout = 0;
        updateSession(-1, null, false, -1, -1, true);
    }

    /**
     * Resolves in three layers: the default, then library parameters, then branch parameters. For
     * example, default 0, library 2 and branch 5 give 5. With no branch entry the result is 2, and
     * with neither it is 0.
     */
    int getIntSetting(String name, int defaultValue)
    {
        int currentValue = defaultValue;
        if (libraryParameters != null) currentValue = libraryParameters.optInt(name, defaultValue);
        final Branch branch = getSelectedBranch();
        if (branch != null && branch.parameters != null) currentValue = branch.parameters.optInt(name, currentValue);
        return currentValue;
    }

    /**
     * Looks in the branch first, then the library, and returns null when neither has the name.
     */
    String getStringSetting(String name)
    {
        final Branch branch = getSelectedBranch();
        if (branch != null && branch.parameters != null)
        {
            final String result = branch.parameters.optString(name, null);
            if (result != null) return result;
        }
        if (libraryParameters != null) return libraryParameters.optString(name, null);
        return null;
    }

    /**
     * Adds the fields that every patron-facing request shares.
     */
    private void addCommonParams(ApiRequest request)
    {
        request.put("api_key", apiKey);
        // Codes are sent in upper case, so a stored branch code main goes as MAIN. A null code is
        // left out.
        if (libraryCode != null) request.put("library_code", libraryCode.toUpperCase());
        if (branchCode != null) request.put("branch_code", branchCode.toUpperCase());
        request.put("patron_code", getPatronCodeForRequests());
        // The PIN goes along only when it is required and set. Under SSO it is never sent, and
        // using_sso is set instead.
        if (isPinRequired() && patronPin != null) request.put("patron_pin", patronPin);
        request.put("language_code", Locale.getDefault().getLanguage());
        if (isSsoEnabled()) request.put("using_sso", "1");
        request.put("device_model", Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DISPLAY + ")");
        request.put("device_os", "Android");
        request.put("device_os_version", Build.VERSION.RELEASE);
        request.put("app_version", String.format(Locale.getDefault(), "%s (%d)", "4.2.5", 40205));
        // The context is fetched again here before the branded-build check.
        context = MeescanApplication.getAppContext();
        int libraryCodeId = context.getResources().getIdentifier("library_code", "string", context.getPackageName());
        if (libraryCodeId != 0) request.put("branded_app", "1");
        request.put("name", patronName); // may be null
        String email = getReceiptEmail();
        // Sent only when receipts are enabled and an address was found.
        if (email != null) request.put("email", email);
    }

    /**
     * In demo mode, a random UUID is appended after a tilde, so patron 1234 goes as 1234~ followed
     * by the UUID. The UUID is made once, stored as demoUUID, and reused on later launches.
     * Outside demo mode, or with no code, the stored code goes unchanged and may be null.
     */
    String getPatronCodeForRequests()
    {
        if (isDemo && !TextUtils.isEmpty(patronCode))
        {
            String uuid = preferences.getString("demoUUID", "");
            if (uuid.isEmpty())
            {
                uuid = UUID.randomUUID().toString();
                final SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putString("demoUUID", uuid);
                preferencesEditor.apply();
            }
            return patronCode + "~" + uuid;
        }
        return patronCode;
    }

    /**
     * Builds the text shown for a failed call. For example, (404, "Not found") gives "Not found
     * (404)", and (0, null) gives the network-error text alone. A negative code always gives the
     * bad-response text with the code appended, such as " (-1)".
     */
    final String describeError(int errorCode, String errorMessage)
    {
        if (errorCode < 0) errorMessage = context.getString(R.string.error_bad_api_response);
        if (errorMessage == null) errorMessage = context.getString(R.string.error_network);
        if (errorCode != 0) errorMessage += " (" + errorCode + ")";
        return errorMessage;
    }
}
