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
 * ProductList built from server item JSON. The total is parsed from a formatted string.
 */
public class ProductList {
    public boolean sortable = false;
    public String cartId = null;
    public String currency;
    public ArrayList<ProductItem> cartItems = new ArrayList<>();
    public boolean taxIncluded=false;
    public double total = 0;
    public NumberFormat amountFormat = NumberFormat.getInstance(Locale.US);

    public ProductList(Context context, boolean sortable, String cartId, JSONArray cartItems, String currency, boolean taxIncluded, String amount){
        ProdImgStatusInfo imgStatusInfo = ProdImgStatusInfo.getInstance(context);

        // Grouping stays enabled here, so amount strings like "1,234.50" parse. The US locale
        // means '.' is the decimal separator.
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);

        this.sortable = sortable;
        this.cartId=cartId;
        this.currency = currency;
        this.taxIncluded = taxIncluded;

        try {
            // An unparseable amount leaves total at 0.
            this.total = amountFormat.parse(amount).doubleValue();
        } catch (ParseException e) {
            if(AppUtils.debugEnabled)
                e.printStackTrace();
        }
        if(cartItems!=null) {
            for (int i = 0; i < cartItems.length(); i++) {
                // An entry that fails to parse is skipped and the rest still load. The image
                // status is saved only for items actually added.
                try {
                    JSONObject itemJson = cartItems.getJSONObject(i);
                    ProductItem productItem = new ProductItem(itemJson);
                    this.cartItems.add(productItem);
                    imgStatusInfo.saveStatus(productItem.productToken, -1);
                } catch (JSONException e) {
                    if(AppUtils.debugEnabled)
                        e.printStackTrace();
                }
            }
        }
    }
}
