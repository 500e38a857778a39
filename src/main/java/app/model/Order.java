package app.model;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order row. Most settings (currency, price hiding, items) live in the settingsJson string,
 * which each accessor re-parses on every call.
 */
public class Order {
    public String firmId;
    public String brandName;
    public String firmCode;
    public String logoUrl;
    public double rate;
    public String settingsJson;
    public String description;
    public long createdAt;
    public long updatedAt;
    public long validFrom;
    public long validTo;
    public long minQty;
    public long maxQty;
    public long sortOrder;
    public long version;
    public String caption;
    public int status;
    public String firmName;
    public String extraA;
    public String extraB;

    /**
     * Counts entries of the "items" array in settingsJson. Returns 0 when settingsJson is null,
     * unparseable or has no "items" array, because the outer catch returns whatever count was
     * reached.
     */
    public double itemCount()
    {
        double c = 0;
        if(settingsJson!=null) {
            try {
                JSONObject jsonObject = new JSONObject(settingsJson);
                JSONArray itemsJson = jsonObject.getJSONArray("items");

                for (int ii = 0; ii <=itemsJson.length(); ii++) {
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
                    c++;
                }
            } catch (JSONException e) {
            }
        }
        return c;
    }
    /**
     * Short form: firmName, extraA and extraB stay null.
     */
    public Order(String firmId, String brandName, String firmCode, String logoUrl, double rate, String settingsJson,
                     String description, long createdAt, long updatedAt, long validFrom,
                     long validTo, long minQty, long maxQty, long sortOrder, long version,
                     String caption, int status){
        this.firmId = firmId;
        this.brandName = brandName;
        this.firmCode = firmCode;
        this.logoUrl = logoUrl;
        this.rate = rate;
        this.settingsJson = settingsJson;
        this.description = description;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.minQty = minQty;
        this.maxQty = maxQty;
        this.sortOrder = sortOrder;
        this.version = version;
        this.caption = caption;
        this.status = status;
    }

    public Order(String firmId, String brandName, String firmCode, String logoUrl, double rate, String settingsJson,
                     String description, long createdAt, long updatedAt, long validFrom,
                     long validTo, long minQty, long maxQty, long sortOrder, long version,
                     String caption, int status, String extraA, String extraB, String firmDetails){
        this.firmId = firmId;
        this.brandName = brandName;
        this.firmCode = firmCode;
        this.logoUrl = logoUrl;
        this.rate = rate;
        this.settingsJson = settingsJson;
        this.description = description;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.minQty = minQty;
        this.maxQty = maxQty;
        this.sortOrder = sortOrder;
        this.version = version;
        this.caption = caption;
        this.status = status;
        // firmDetails is a JSON array and only its first element's "firmname" is read. Any parse
        // failure, including an empty array or a missing key, leaves firmName null without
        // stopping construction.
        if(firmDetails!=null){
            try {
                JSONArray jsonArray = new JSONArray(firmDetails);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                this.firmName = jsonObject.getString("firmname");
            } catch (JSONException e) {
                if(AppUtils.debugEnabled)
                    e.printStackTrace();
            }
        }
        // Assigned after the firmDetails parse, so they are set even when that parse fails.
        this.extraA = extraA;
        this.extraB = extraB;
    }

    /**
     * Returns "" when settingsJson is null, unparseable or has no "currency" key, so callers never
     * get null.
     */
    public String getCurrency(){
        if(settingsJson!=null) {
            try {
                JSONObject jsonObject = new JSONObject(settingsJson);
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
        if(settingsJson!=null){
            try {
                JSONObject jsonObject = new JSONObject(settingsJson);
                if(!jsonObject.isNull("catalogue_hide_price"))
                    priceHidden = jsonObject.getBoolean("catalogue_hide_price");
            }catch (JSONException e){
            }
        }
        return priceHidden;
    }
}
