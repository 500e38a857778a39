package app.model;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;

public class Merchant {
    public String token;
    public String details;
    public boolean verified;
    public String city, alias, telephone;
    public long lastUpdated;
    public long createdAt;
    public int status;
    public long lastSync;
    public String category;
    public String ownerName;
    public String address;

    /**
     * Argument order puts createdAt before lastUpdated, unlike the field order. Values are stored
     * as passed.
     */
    public Merchant(String token, String details, boolean verified, String city, String alias, String telephone, long createdAt, long lastUpdated, long lastSync, String category, String ownerName, String address, int status) {
        this.token = token;
        this.details = details;
        this.verified = verified;
        this.city = city;
        this.alias = alias;
        this.telephone = telephone;
        this.createdAt = createdAt;
        this.status = status;
        this.lastUpdated = lastUpdated;
        this.lastSync = lastSync;
        this.category = category;
        this.ownerName = ownerName;
        this.address = address;
    }

    /**
     * details must be a JSON array whose first object may hold firmname. Returns null when details
     * is null, not an array, empty, or the key is missing or null.
     */
    public String getFirmName() {
        String name = null;
        if(details != null) {
            try {
                JSONArray arr = new JSONArray(details);
                JSONObject obj = arr.getJSONObject(0);
                name = obj.isNull("firmname") ? null : obj.getString("firmname");
            } catch (JSONException e) {
                if(AppUtils.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }

        return name;
    }
}
