/*
 * Handles the server's answer to a patron-info request. On success it copies the response fields
 * onto the CirculationManager, marks the session valid and updates the session state. It then
 * records a login history entry and loads the session items, and only after those load does it
 * answer the AccountLoadCallback with the patron's balance. On error it answers failure at once,
 * with the account's description of the error and any balance the refusal carried.
 */
package ca.caltedor.meescan;

import org.json.JSONObject;

/**
 * The answer to patronInfo: fills the patron's fields, records the server's session and the login,
 * and loads the session items before answering.
 */
class PatronInfoApiCallback implements ApiCallback
{
    private final CirculationManager account;
    private final AccountLoadCallback callback;

    PatronInfoApiCallback(CirculationManager account, AccountLoadCallback callback)
    {
        this.account = account;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response)
    {
        // The name goes through the setter, and the history entry below reads it back, so the
        // entry records the name just received.
        account.setPatronName(response.optString("name", null));
        account.patronEmail = response.optString("email", null);
        account.patronAddress = response.optString("address", null);
        account.patronPhone = response.optString("phone", null);
        account.patronBalance = response.optDouble("balance", 0.0);
        account.patronMessage = response.optString("message", null);
        account.patronNotice = response.optString("notice", null);
        account.patronCanCheckout = response.optBoolean("can_checkout", false);
        account.patronCanCheckin = response.optBoolean("can_checkin", false);
        account.patronShowCheckin = response.optBoolean("show_checkin", false);
        // Each count defaults to -1 when absent. The account tab hides a row whose count is -1, as
        // AccountTest's second test shows.
        account.patronLoanCount = response.optInt("loans", -1);
        account.patronHoldCount = response.optInt("holds", -1);
        account.patronUnavailableHoldCount = response.optInt("holds_unavailable", -1);
        account.patronOverdueCount = response.optInt("overdue", -1);
        account.patronRecallCount = response.optInt("recalls", -1);
        account.pickupStatus = response.optInt("pickup_status", -1);
        account.sessionValid = true;
        // The session id and both item counts default to -1, and the time stamp to null.
        account.updateSession(
                response.optInt("session_id", -1),
                response.optString("time_stamp", null),
                response.optBoolean("item_return", false),
                response.optInt("item_count_not_deactivated", -1),
                response.optInt("item_count_deactivated", -1),
                false);

        HistoryEntry entry = new HistoryEntry();
        entry.name = account.getPatronName();
        entry.patronCode = account.getPatronCode();
        entry.patronDisplayCode = account.getPatronDisplayCode();
        entry.patronPin = account.patronPin;
        entry.useLoginProvider = account.isUseLoginProvider();
        entry.curbsideEmail = account.getPatronCurbsideEmail();
        entry.curbsidePhone = account.getPatronCurbsidePhone();
        HistoryStore.getInstance().addEntry(entry);

        // The caller hears nothing until the items are loaded, so its refresh and the balance it
        // gets reflect both the patron fields and the item list.
        account.loadSessionItems(new ActionCallback()
        {
            @Override
            public void onResult(boolean success, String message)
            {
                // No screen may be listening, hence the null check before asking for a redraw.
                if (account.changeListener != null) account.changeListener.refreshList();
                callback.onResult(success, message, account.patronBalance);
            }
        });
    }

    /**
     * A refusal may carry the amount owing, which the login screens offer to pay.
     */
    @Override
    public void onError(int errorCode, String errorMessage, JSONObject response)
    {
        // A refusal with no body counts as owing 0.0; a body such as {"balance": 2.5} passes 2.5
        // to the login screen.
        double owing = response == null ? 0.0 : response.optDouble("balance", 0.0);
        callback.onResult(false, account.describeError(errorCode, errorMessage), owing);
    }
}
