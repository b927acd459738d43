/*
 * Sends Criteo commerce events through the Adjust SDK. Each tracking method builds an AdjustEvent
 * from a token and sets the partner id with a static AdjustCriteo call chosen by isJobs. It then
 * injects the event payload and only after that calls Adjust.trackEvent. The three track methods
 * catch and drop every exception, so tracking never throws to the caller; injectHashedEmail has no
 * such guard.
 */
package com.ebay.kijiji.utils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.plugin.AdjustCriteo;
import com.adjust.sdk.plugin.CriteoProduct;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class CriteoHelper {
    /**
     * Adjust event tokens; only the view-listing and view-product tokens are used in this class.
     */
    public static final String ADJUST_CRITEO_VIEW_JOB_HOME = "o1hq03";
    public static final String ADJUST_CRITEO_VIEW_LISTING = "absu0p";
    public static final String ADJUST_CRITEO_VIEW_PRODUCT = "ti4yoh";
    public static final String ADJUST_EMAIL_SUCCESS = "ww45xr";
    public static final String ADJUST_PHONE_BEGIN = "k7avsq";
    public static final String ADJUST_POSTAD_FREE_SUCCESS = "hx4gpf";

    public static void trackTransactionConfirm(String eventId, String productPrice,
                                               String productId, String transactionId, boolean isJobs) {
        // Price falls back to 1 when productPrice is null, not a number, or zero: "abc" and "0"
        // both give 1, while "12.5" gives 12.5.
        float price = 1;
        try {
            price = Float.valueOf(productPrice);
            if(price == 0)
                price = 1;
        } catch (Exception e) {
        }
        try {
            // Reports one product with quantity 1 for each confirmed transaction.
            List<CriteoProduct> products = Arrays.asList(new CriteoProduct((float) price, 1, productId));
            AdjustEvent adjust_event = new AdjustEvent(eventId);
            if(isJobs)
            AdjustCriteo.injectPartnerIdIntoCriteoEvents("com.gumtree.sg.android.jobs");
            else
            AdjustCriteo.injectPartnerIdIntoCriteoEvents("com.gumtree.sg.android");
            // A new random UUID is made on every call, so repeated calls with the same
            // transactionId still differ in that argument.
            AdjustCriteo.injectTransactionConfirmedIntoEvent(adjust_event,  products,
                    UUID.randomUUID().toString(), transactionId);
            Adjust.trackEvent(adjust_event);
        } catch (Exception e) {
        }
    }

    public static void trackViewListing(List<String> adsList, String source, boolean isJobs) {
        try {
            AdjustEvent adjust_event = new AdjustEvent(ADJUST_CRITEO_VIEW_LISTING);

            if (isJobs)
                AdjustCriteo.injectPartnerIdIntoCriteoEvents("com.gumtree.sg.android.jobs");
            else
                AdjustCriteo.injectPartnerIdIntoCriteoEvents("com.gumtree.sg.android");

            AdjustCriteo.injectViewListingIntoEvent(adjust_event, adsList);
            Adjust.trackEvent(adjust_event);
        } catch (Exception e) {}
    }

    public static void trackViewProduct(String productId, String source, boolean isJobs) {
        try {
            AdjustEvent adjust_event = new AdjustEvent(ADJUST_CRITEO_VIEW_PRODUCT);

            if(isJobs)
                AdjustCriteo.injectPartnerIdIntoCriteoEvents("com.gumtree.sg.android.jobs");
            else
                AdjustCriteo.injectPartnerIdIntoCriteoEvents("com.gumtree.sg.android");

            AdjustCriteo.injectViewProductIntoEvent(adjust_event, productId);
            Adjust.trackEvent(adjust_event);
        } catch (Exception e) {}
    }


    public static void injectHashedEmail(String email) {
        // A null email is passed on as null; otherwise it is lower-cased and trimmed before
        // hashing, so emails that differ only in case or outer spaces hash the same.
        String hashed_email = email;
        if(hashed_email != null)
            hashed_email = StringUtils.md5(hashed_email.toLowerCase().trim());
        AdjustCriteo.injectHashedEmailIntoCriteoEvents(hashed_email);
    }
}
