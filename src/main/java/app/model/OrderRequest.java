/*
 * Holds an order's fields and turns them into a versioned JSON object, with the amount written as
 * a fixed two-decimal string. The constructor stores its arguments and configures the amountFormat
 * instance that toJson uses for the amount.
 */
package app.model;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Order payload built by toJson(). deliveryAddress is carried on the object but never serialized.
 */
public class OrderRequest {
    public String catalogueToken;
    public JSONArray items;
    public double amount;
    public String currency;
    public boolean hidePrice;
    public String orderNotes;
    public String deliveryAddress;
    public NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);
    public JSONObject deliveryOptions;

    public OrderRequest(String catalogueToken, JSONArray items, double amount, String currency, boolean hidePrice, String orderNotes, String deliveryAddress, JSONObject deliveryOptions){
        this.catalogueToken = catalogueToken;
        this.items = items;
        this.amount = amount;
        this.currency = currency;
        this.hidePrice = hidePrice;
        this.orderNotes = orderNotes;
        this.deliveryAddress=deliveryAddress;
        this.deliveryOptions = deliveryOptions;
        // US locale, exactly two decimals, half-up rounding and no grouping separators, so an
        // amount of 1234.5 becomes "1234.50" and 0.125 becomes "0.13".
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);
        amountFormat.setGroupingUsed(false);
    }
    public JSONObject toJson(){
        JSONObject pJson = new JSONObject();
        try {
            pJson.put("version", 1);
            pJson.put("items", items);
            pJson.put("amount", amountFormat.format(amount));
            pJson.put("currency",currency);
            // Optional keys are added only when set: ordernotes when non-empty,
            // catalogue_hide_price when true, and deliveryoptions when non-null.
            if(orderNotes!=null && !orderNotes.isEmpty()){
                pJson.put("ordernotes", orderNotes);
            }

            if(hidePrice){pJson.put("catalogue_hide_price", true); }
            if(deliveryOptions!=null){
                pJson.put("deliveryoptions", deliveryOptions);
            }
            //NOTE: deliveryAddress is not part of json
        } catch (JSONException e) {
            // The JSONException is not rethrown, so toJson still returns the object, without the
            // keys from the failing put onward.
            if(AppUtils.debugEnabled) {
                e.printStackTrace();
            }
        }
        return pJson;
    }
}
