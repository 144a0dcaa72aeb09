/*
 * Holds one unsent transfer's fields and converts them to and from a JSON object with matching
 * keys. It can also seed a new draft from an earlier record whose keys differ. command turns the
 * fields into the profile's command string.
 */
package com.syvivio.app;

import java.math.BigDecimal;
import java.util.UUID;

import org.json.JSONObject;

// An unsent transfer, stored and restored as JSON.
public final class TransferDraft {
    /**
     * Each new draft gets a fresh id; from() keeps the stored one when present.
     */
    public String requestId = UUID.randomUUID().toString();
    public long profileId;
    public long customerId;
    public String phone = "", code = "", quantity = "", price = "", notes = "";
    public String date = DataStore.date();
    public boolean debt;
    public boolean recordOnly;
    /**
     * Not written by json() nor read by from().
     */
    String repeatSession;

    // Quantity multiplier for a profile: 100 when its command has the
    // *150*...*m*p*p# form, otherwise 1.
    public static BigDecimal scale(JSONObject profile) {
        String value = profile.optString("value");
        return value.startsWith("*150*") && value.endsWith("*m*p*p#")
                ? new BigDecimal("100") : BigDecimal.ONE;
    }

    /**
     * Copies identity, contact, code and notes from the earlier record; id, date, price and
     * recordOnly keep the fresh defaults.
     */
    public static TransferDraft repeat(JSONObject old, JSONObject profile) {
        TransferDraft draft = new TransferDraft();
        draft.profileId = old.optLong("profilename");
        draft.customerId = old.optLong("callid");
        draft.phone = old.optString("phone");
        draft.code = old.optString("code");
        // A stored command quantity wins; otherwise qty is multiplied by scale, so qty 5 on a
        // *150*...*m*p*p# profile gives 500.
        draft.quantity = !old.isNull("command_quantity") && !old.optString("command_quantity").isEmpty()
                ? old.optString("command_quantity")
                : Numbers.text(Numbers.decimal(old.optString("qty", "0")).multiply(scale(profile)));
        draft.notes = old.optString("notes");
        // Only "n" marks debt.
        draft.debt = "n".equals(old.optString("iscash"));
        return draft;
    }

    public String command(JSONObject profile) {
        try {
            return CommandTemplate.expand(profile.optString("value"), phone, code, quantity);
        } catch (ActionError error) {
            // An error about "lines" is replaced by the profile's SIM setup error; others pass
            // through unchanged.
            if ("lines".equals(error.target))
                throw ActionError.simSetup(profile.optString("name"));
            throw error;
        }
    }

    public JSONObject json() {
        return DataStore.object("requestId", requestId, "profileId", profileId,
                "customerId", customerId, "phone", phone, "code", code,
                "quantity", quantity, "price", price, "notes", notes, "date", date,
                "debt", debt, "recordOnly", recordOnly);
    }

    /**
     * Missing keys become empty text, zero or false; requestId and date fall back to the new
     * draft's id and today.
     */
    public static TransferDraft from(JSONObject source) {
        TransferDraft draft = new TransferDraft();
        draft.requestId = source.optString("requestId", draft.requestId);
        draft.profileId = source.optLong("profileId");
        draft.customerId = source.optLong("customerId");
        draft.phone = source.optString("phone");
        draft.code = source.optString("code");
        draft.quantity = source.optString("quantity");
        draft.price = source.optString("price");
        draft.notes = source.optString("notes");
        draft.date = source.optString("date", DataStore.date());
        draft.debt = source.optBoolean("debt");
        draft.recordOnly = source.optBoolean("recordOnly");
        return draft;
    }
}
