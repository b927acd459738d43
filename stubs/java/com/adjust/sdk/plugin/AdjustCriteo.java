// Stand-in for the Adjust Criteo plugin: no such service here. Puts what it is given on the event as
// partner parameters (criteo_p, transaction_id, new_customer), with the partner id and hashed email
// injected before (criteo_partner_id, criteo_email_hash); Adjust keeps the event and sends nothing.
package com.adjust.sdk.plugin;

import com.adjust.sdk.AdjustEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Partner id and hashed email are static and shared: each inject method writes its own parameters,
 * then injectCommon adds whichever of the two is set, so events built before injection lack them.
 */
public class AdjustCriteo {
    private static String partnerId;
    private static String hashedEmail;

    public static synchronized void injectPartnerIdIntoCriteoEvents(String id) {
        partnerId = id;
    }

    public static synchronized void injectHashedEmailIntoCriteoEvents(String email) {
        hashedEmail = email;
    }

    public static void injectViewListingIntoEvent(AdjustEvent event, List<String> productIds) {
        event.addPartnerParameter("criteo_p", new JSONArray(productIds).toString());
        injectCommon(event);
    }

    public static void injectViewProductIntoEvent(AdjustEvent event, String productId) {
        event.addPartnerParameter("criteo_p", productId);
        injectCommon(event);
    }

    public static void injectTransactionConfirmedIntoEvent(AdjustEvent event, List<CriteoProduct> products,
                                                           String transactionId, String newCustomerId) {
        JSONArray items = new JSONArray();
        try {
            for (CriteoProduct product : products) {
                items.put(new JSONObject().put("i", product.productId).put("pr", (double) product.price)
                        .put("q", product.quantity));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        event.addPartnerParameter("criteo_p", items.toString());
        event.addPartnerParameter("transaction_id", transactionId);
        event.addPartnerParameter("new_customer", newCustomerId);
        injectCommon(event);
    }

    private static synchronized void injectCommon(AdjustEvent event) {
        if (partnerId != null) {
            event.addPartnerParameter("criteo_partner_id", partnerId);
        }
        if (hashedEmail != null) {
            event.addPartnerParameter("criteo_email_hash", hashedEmail);
        }
    }
}
