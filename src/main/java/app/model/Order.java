/*
 * Holds one order's columns and reads derived values out of its orderDetails JSON on demand. The
 * two constructors share the same leading arguments, and the longer one also parses a merchant
 * profile to fill firmName. itemCount, getCurrency and isPriceHidden each parse a fresh JSONObject
 * and swallow every JSONException, falling back to a default, so callers need no error handling.
 * Nothing is cached, so a change to orderDetails takes effect on the next call.
 */
package app.model;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order row. Most settings (currency, price hiding, items) live in the orderDetails string,
 * which each accessor re-parses on every call.
 */
public class Order {
    /**
     * equals and hashCode are not overridden, so two Order objects with the same orderToken still
     * compare unequal.
     */
    public String orderToken;
    public String orderNumber;
    public String catalogueToken;
    /**
     * Kept as an opaque string, and nothing in this class parses it.
     */
    public String customerDetails;
    /**
     * Stored independently of orderDetails; no accessor here recomputes or checks it against the
     * items.
     */
    public double amount;
    /**
     * JSON text read by the accessors below. It may be null, and each accessor treats null as
     * absent.
     */
    public String orderDetails;
    public String orderState;
    /**
     * These dates are stored as raw long values exactly as passed, and this class never converts
     * or compares them.
     */
    public long orderDate;
    public long acceptedDate;
    public long rejectedDate;
    public long readyDate;
    public long shipDate;
    public long completeDate;
    public long cancelDate;
    public long updateDate;
    public String invoiceToken;
    /**
     * A numeric status kept alongside the textual orderState; this class reads neither of them.
     */
    public int status;
    /**
     * Filled only from the merchantProfile argument of the longer constructor.
     */
    public String firmName;
    public String email;
    public String telephone;

    /**
     * Counts entries of the "items" array in orderDetails. Returns 0 when orderDetails is null,
     * unparseable or has no "items" array, because the outer catch returns whatever count was
     * reached.
     */
    public double itemCount()
    {
        // Kept as a double, so the count is returned as a double even though it only ever rises in
        // steps of one.
        double c = 0;
        if(orderDetails!=null) {
            try {
                // A new JSONObject is parsed on every call.
                JSONObject jsonObject = new JSONObject(orderDetails);
                JSONArray itemsJson = jsonObject.getJSONArray("items");

                for (int ii = 0; ii <=itemsJson.length(); ii++) {
                    // An entry that is not a JSON object throws here, outside the inner try, so
                    // counting stops and the count reached so far is returned.
                    JSONObject pObj = itemsJson.getJSONObject(ii);
                    // A field that is missing, JSON null or of the wrong type is caught here, so
                    // that entry is still counted below.
                    try {
                        String prodToken=null, name=null, unit=null, itemdesc=null, batchNumber=null, expiry=null;
                        double rate = 0;
                        int categoryid=0;
                        boolean isservice=false;
                        JSONObject discount1 = null;
                        JSONArray tax = null;
                        if(!pObj.isNull("producttoken")) {
                            prodToken = pObj.getString("producttoken");
                        }
                        if(!pObj.isNull("name")) {
                            name = pObj.getString("name");
                        }
                        if(!pObj.isNull("rate")) {
                            rate = pObj.getDouble("rate");
                        }

                        discount1 = pObj.isNull("discount1")?null:pObj.getJSONObject("discount1");
                        if(discount1!=null)
                            discount1.toString();

                        if(!pObj.isNull("unit")) {
                            unit = pObj.getString("unit");
                        }

                        tax = pObj.isNull("tax")?null:pObj.getJSONArray("tax");
                        if(tax!=null)
                            tax.toString();
                        if(!pObj.isNull("item_desc")) {
                            itemdesc= pObj.getString("item_desc");
                        }
                        if(!pObj.isNull("is_service")) {
                            isservice = pObj.getBoolean("is_service");
                        }

                        if(!pObj.isNull("batchnumber")) {
                            batchNumber = pObj.getString("batchnumber");
                        }
                        if(!pObj.isNull("expiry")) {
                            expiry = pObj.getString("expiry");
                        }
                        if(!pObj.isNull("categoryid")) {
                            categoryid = pObj.getInt("categoryid");
                        }
                    } catch (JSONException e) {
                        //Ignore
                    }
                    // Example: items [{"name":"a"},{"rate":"x"}] count 2, since the bad rate only
                    // reaches the inner catch.
                    c++;
                }
            } catch (JSONException e) {
            }
        }
        return c;
    }
    /**
     * Short form: firmName, email and telephone stay null.
     */
    public Order(String orderToken, String orderNumber, String catalogueToken, String customerDetails, double amount, String orderDetails,
                     String orderState, long orderDate, long acceptedDate, long rejectedDate,
                     long readyDate, long shipDate, long completeDate, long cancelDate, long updateDate,
                     String invoiceToken, int status){
        // Every value is copied as given, and no field is validated.
        this.orderToken = orderToken;
        this.orderNumber = orderNumber;
        this.catalogueToken = catalogueToken;
        this.customerDetails = customerDetails;
        this.amount = amount;
        this.orderDetails = orderDetails;
        this.orderState = orderState;
        this.orderDate = orderDate;
        this.acceptedDate = acceptedDate;
        this.rejectedDate = rejectedDate;
        this.readyDate = readyDate;
        this.shipDate = shipDate;
        this.completeDate = completeDate;
        this.cancelDate = cancelDate;
        this.updateDate = updateDate;
        this.invoiceToken = invoiceToken;
        this.status = status;
    }

    /**
     * Takes the same seventeen leading arguments as the short form, followed by email, telephone
     * and the merchant profile JSON from which firmName is taken.
     */
    public Order(String orderToken, String orderNumber, String catalogueToken, String customerDetails, double amount, String orderDetails,
                     String orderState, long orderDate, long acceptedDate, long rejectedDate,
                     long readyDate, long shipDate, long completeDate, long cancelDate, long updateDate,
                     String invoiceToken, int status, String email, String telephone, String merchantProfile){
        this.orderToken = orderToken;
        this.orderNumber = orderNumber;
        this.catalogueToken = catalogueToken;
        this.customerDetails = customerDetails;
        this.amount = amount;
        this.orderDetails = orderDetails;
        this.orderState = orderState;
        this.orderDate = orderDate;
        this.acceptedDate = acceptedDate;
        this.rejectedDate = rejectedDate;
        this.readyDate = readyDate;
        this.shipDate = shipDate;
        this.completeDate = completeDate;
        this.cancelDate = cancelDate;
        this.updateDate = updateDate;
        this.invoiceToken = invoiceToken;
        this.status = status;
        // merchantProfile is a JSON array and only its first element's "firmname" is read. Any parse
        // failure, including an empty array or a missing key, leaves firmName null without
        // stopping construction.
        if(merchantProfile!=null){
            // A null merchantProfile skips this parse entirely, so firmName stays null and nothing
            // is logged.
            try {
                JSONArray jsonArray = new JSONArray(merchantProfile);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                // Example: [{"firmname":"Shop A"}] sets firmName to "Shop A", while [] throws on
                // index 0 and leaves it null.
                this.firmName = jsonObject.getString("firmname");
            } catch (JSONException e) {
                if(AppUtils.debugEnabled)
                    e.printStackTrace();
            }
        }
        // Assigned after the merchantProfile parse, so they are set even when that parse fails.
        this.email = email;
        this.telephone = telephone;
    }

    /**
     * Returns "" when orderDetails is null, unparseable or has no "currency" key, so callers never
     * get null.
     */
    public String getCurrency(){
        if(orderDetails!=null) {
            try {
                JSONObject jsonObject = new JSONObject(orderDetails);
                // getString also converts non-string values, so a numeric currency comes back as
                // its text form.
                return jsonObject.getString("currency");
            } catch (JSONException e) {
            }
        }
        return "";
    }

    /**
     * Defaults to false. A missing or JSON-null key keeps false, and so does a non-boolean value,
     * since getBoolean throws into the empty catch.
     */
    public boolean isPriceHidden(){
        boolean priceHidden = false;
        if(orderDetails!=null){
            try {
                JSONObject jsonObject = new JSONObject(orderDetails);
                if(!jsonObject.isNull("catalogue_hide_price"))
                    priceHidden = jsonObject.getBoolean("catalogue_hide_price");
            }catch (JSONException e){
            }
        }
        return priceHidden;
    }
}
