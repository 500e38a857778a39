/*
 * Assembles a product list for display. The constructor records the server's success flag, error,
 * currency and hide-price setting, and parses the minimum order amount with a US-format
 * NumberFormat. It then turns each JSON item into a ProductItem and registers that product's image
 * status with ProdImgStatusInfo.
 */
package app.model;

import android.content.Context;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.ProdImgStatusInfo;
import app.util.AppUtils;

/**
 * ProductList built from server item JSON. The minimum order value is parsed from a formatted string.
 */
public class ProductList {
    public boolean success = false;
    public String error = null;
    public String currency;
    public ArrayList<ProductItem> products = new ArrayList<>();
    public boolean hidePrice=false;
    public double minOrderValue = 0;
    /**
     * The constructor sets it to exactly two decimals with HALF_UP rounding, so formatting 2.5
     * gives "2.50" and 1234.5 gives "1,234.50".
     */
    public NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);

    public ProductList(Context context, boolean success, String error, JSONArray products, String currency, boolean hidePrice, String amount){
        ProdImgStatusInfo imgStatusInfo = ProdImgStatusInfo.getInstance(context);

        // Grouping stays enabled here, so amount strings like "1,234.50" parse. The US locale
        // means '.' is the decimal separator.
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);

        this.success = success;
        this.error=error;
        this.currency = currency;
        this.hidePrice = hidePrice;

        // parse reads only a leading number, so "1,234.50" gives 1234.5 and "12abc" gives 12. A
        // null amount throws NullPointerException, which this catch does not handle.
        try {
            // An unparseable amount leaves minOrderValue at 0.
            this.minOrderValue = amountFormat.parse(amount).doubleValue();
        } catch (ParseException e) {
            if(AppUtils.debugEnabled)
                e.printStackTrace();
        }
        // A null products array leaves the list empty, and added items keep the server's order.
        if(products!=null) {
            for (int i = 0; i < products.length(); i++) {
                // An entry that fails to parse is skipped and the rest still load. The image
                // status is saved only for items actually added.
                try {
                    JSONObject itemJson = products.getJSONObject(i);
                    ProductItem productItem = new ProductItem(itemJson);
                    this.products.add(productItem);
                    // -1 is written as the initial status for each added product token.
                    imgStatusInfo.saveStatus(productItem.productToken, -1);
                } catch (JSONException e) {
                    if(AppUtils.debugEnabled)
                        e.printStackTrace();
                }
            }
        }
    }
}
