/*
 * Turns a JSON object string into two flags, each true when its key holds a non-null object. The
 * flags are set only after both reads succeed, so any parse failure, including a key holding a
 * non-object, leaves both false.
 */
package app.model;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryOptions {
    public boolean delivery, pickup;

    public DeliveryOptions(String json) {
        delivery = pickup = false;

        if(json != null) {
            try {
                JSONObject fields = new JSONObject(json);
                JSONObject deliveryOpt = fields.isNull("delivery") ? null : fields.getJSONObject("delivery");
                JSONObject pickupOpt = fields.isNull("pickup") ? null : fields.getJSONObject("pickup");

                delivery = deliveryOpt != null;
                pickup = pickupOpt != null;

            } catch (JSONException e) {
                if(AppUtils.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
    }
}
