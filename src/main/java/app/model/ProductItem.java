/*
 * Wraps one product read from a JSON object and derives discount, tax and price figures from it.
 * The constructor copies plain fields and keeps the discount1 object and tax array as JSON
 * strings, which the getters parse again on every call. Discounts are scaled by packSize, which
 * defaults to 1 and is not read from the JSON. JSON and number-parse errors are caught inside each
 * method rather than thrown.
 */
package app.model;

import app.util.AppUtils;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductItem {
    public String productToken;
    public String name;
    public double rate,packSize=1;
    public int categoryId;

    public String discountJson;
    public String batchNumber;
    public String expiry;
    public boolean service;
    public String description;
    public String taxJson;
    public String unit;

    /**
     * With discount_type 1 the stored discount is already a percent. Any other type turns the
     * discount_value string into a percent of rate times packSize: 15.00 with rate 50 and packSize
     * 1 gives 30. A rate of 0 or below, a missing discount_type and rate, or any parse error gives
     * 0.
     */
    public double discountPercent() {
        if(discountJson != null) {
            try {
                JSONObject json = new JSONObject(discountJson);
                if(!json.isNull("discount_type")) {
                    int type = json.getInt("discount_type");
                    if(type == 1) {
                        return json.getDouble("discount");
                    } else {
                        NumberFormat nf = NumberFormat.getInstance(Locale.US);
                        nf.setMaximumFractionDigits(2);
                        nf.setMinimumFractionDigits(2);
                        nf.setGroupingUsed(false);
                        nf.setRoundingMode(RoundingMode.HALF_UP);

                        double dc_amt = nf.parse(json.getString("discount_value")).doubleValue();
                        if(rate > 0.00) {
                            return (dc_amt / (rate * packSize)) * 100.00;
                        }
                    }
                } else if(!json.isNull("rate")) {
                    // Without discount_type, a rate key inside the discount object is taken as the
                    // percent.
                    return json.getDouble("rate");
                }
            } catch (JSONException | ParseException ignored) {

            }
        }

        return 0.00;
    }

    public double discountAmount() {
        if(discountJson != null) {
            try {
                JSONObject json = new JSONObject(discountJson);
                // discount_type is not consulted here: a missing or null discount_value falls back
                // to value, and a missing value throws and yields 0.
                if(json.isNull("discount_value")) {
                    return json.getDouble("value");
                }
                else {
                    NumberFormat nf = NumberFormat.getInstance(Locale.US);
                    nf.setMaximumFractionDigits(2);
                    nf.setMinimumFractionDigits(2);
                    nf.setGroupingUsed(false);
                    nf.setRoundingMode(RoundingMode.HALF_UP);

                    double dc_amt = nf.parse(json.getString("discount_value")).doubleValue();
                    // Per unit: 10.00 with packSize 2 gives 5.
                    return dc_amt / packSize;
                }
            } catch (JSONException | ParseException ignored) {

            }
        }

        return 0.00;
    }

    /**
     * Returns null when no tax array was stored or it fails to parse.
     */
    public JSONArray getTaxes() {
        if(taxJson != null) {
            try {
                return new JSONArray(taxJson);
            } catch (JSONException ignored) {

            }
        }

        return null;
    }

    /**
     * Returns the discounted rate with type-0 tax percents added. For example,
     * rate 100, discount 10 and one type-0 tax of 5 give 90 + 4.5 = 94.5. A negative rate gives 0.
     */
    public double discountedPriceWithTax() {
        // The discount is subtracted before the sign check. That check tests rate, not the
        // discounted total, so rate 5 with discount amount 10 yields -5 before tax.
        double total=rate*1,dc_amount=discountAmount();
        total-=dc_amount;

        if(rate >= 0) {
            double tax_amount=0.00;
            if(taxJson != null) {
                try {
                    // One try wraps the whole loop, so an entry without percent or type stops it;
                    // percents summed before that entry are still applied.
                    JSONArray taxes=new JSONArray(taxJson);
                    for(int i=0;i<taxes.length();i++){
                        JSONObject tax = taxes.getJSONObject(i);

                        double percent = tax.getDouble("percent");
                        int percent_type = tax.getInt("type");

                        if(percent_type == 0)
                            tax_amount += percent;
                    }
                } catch (JSONException e) {
                    if(AppUtils.debugEnabled) {
                        e.printStackTrace();
                    }
                }
           }
            total+=((tax_amount/100.00)*total);
        } else {
            total = 0.00;
        }
        return total;
    }

    /**
     * Sums the percent of every entry, whatever its type, unlike discountedPriceWithTax and priceWithTax. An
     * entry that fails to parse is skipped and the rest still count.
     */
    public double taxPercent() {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);

        JSONArray taxes = getTaxes();
        double percent = 0.00;

        if(taxes != null) {
            for (int i = 0; i < taxes.length(); i++) {
                try {
                    JSONObject tax = taxes.getJSONObject(i);
                    percent += nf.parse(tax.getString("percent")).doubleValue();
                } catch (JSONException | ParseException e) {
                    if (AppUtils.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return percent;
    }

    public double priceWithTax() {
        double total = rate;

        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        nf.setGroupingUsed(false);
        nf.setRoundingMode(RoundingMode.HALF_UP);

        JSONArray taxes = getTaxes();
        // A missing or empty tax array leaves rate unchanged.
        if(taxes != null && taxes.length() > 0) {
            double tax_amount=0.00;
            // Each entry has its own try, so a bad entry is skipped while the rest still count.
            for(int i=0;i<taxes.length();i++){
                try {
                    JSONObject tax = taxes.getJSONObject(i);
                    double percent = tax.getDouble("percent");
                    int percent_type = tax.getInt("type");

                    if(percent_type == 0)
                        tax_amount += percent;
                } catch (JSONException e) {
                    if(AppUtils.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            // Applies the summed type-0 percents as a factor: rate 200 with type-0 taxes of 5 and
            // 12 gives 200 × 1.17 = 234.
            total *= tax_amount/100.00 + 1.00;
        }

        return total;
    }

    public ProductItem(JSONObject json) {
        // Set before the try so it is 0 if reading stops early. Each read uses isNull, so a
        // missing or null key leaves null or 0. A wrong-typed value throws and leaves every later
        // field at its default.
        categoryId = 0;
        try {
            productToken = json.isNull("producttoken") ? null : json.getString("producttoken");
            name = json.isNull("name") ? null : json.getString("name");
            rate = json.isNull("rate") ? 0.00 : json.getDouble("rate");

            JSONObject discount = json.isNull("discount1") ? null : json.getJSONObject("discount1");
            discountJson = discount != null ? discount.toString() : null;

            unit = json.isNull("unit") ? null : json.getString("unit");

            JSONArray taxes = json.isNull("tax") ? null : json.getJSONArray("tax");
            taxJson = taxes != null ? taxes.toString() : null;

            description = json.isNull("item_desc") ? null : json.getString("item_desc");
            // True only when the key is present, non-null and read as true by getBoolean.
            service = !json.isNull("is_service") && json.getBoolean("is_service");
            batchNumber = json.isNull("batchnumber") ? null : json.getString("batchnumber");
            expiry = json.isNull("expiry") ? null : json.getString("expiry");
            categoryId = json.isNull("categoryid") ? 0 : json.getInt("categoryid");
        } catch (JSONException ignored) {

        }
    }
}
