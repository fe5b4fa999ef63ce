/*
 * Holds the in-app product IDs for cherry packs and builds a developer payload string for a
 * purchase.
 */
package net.melnetor.elan;

import android.util.Base64;

public class PurchaseUtil {

    public static final String CHERRY_3000_INAPP = "cherry_3000_inapp";
    public static final String CHERRY_5000_INAPP = "cherry_5000_inapp";
    public static final String CHERRY_10000_INAPP = "cherry_10000_sub";
    public static final String CHERRY_30000_INAPP = "cherry_30000_inapp";
    public static final String CHERRY_50000_INAPP = "cherry_50000_inapp";

    public static String getDeveloperPayload(String itemName) {

        String payload = "";

        try {
            // The payload is the item name and ElanUtils' current-day value joined by an
            // underscore, then Base64-encoded without line breaks. Any failure returns an empty
            // string.
            String decodePayload = String.format("%s_%s", itemName, ElanUtils.getCurrentToday());

            payload = Base64.encodeToString(decodePayload.getBytes(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return payload;
    }

}
