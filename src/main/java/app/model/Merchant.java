package app.model;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;

public class Merchant {
    public String token;
    public String profile;
    public boolean favorite;
    public String telephone, email, imageName;
    public long latitude;
    public long timestamp;
    public int status;
    public long longitude;
    public String deliveryOptions;
    public String rating;
    public String url;

    /**
     * Argument order puts timestamp before latitude, unlike the field order. Values are stored
     * as passed.
     */
    public Merchant(String token, String profile, boolean favorite, String telephone, String email, String imageName, long timestamp, long latitude, long longitude, String deliveryOptions, String rating, String url, int status) {
        this.token = token;
        this.profile = profile;
        this.favorite = favorite;
        this.telephone = telephone;
        this.email = email;
        this.imageName = imageName;
        this.timestamp = timestamp;
        this.status = status;
        this.latitude = latitude;
        this.longitude = longitude;
        this.deliveryOptions = deliveryOptions;
        this.rating = rating;
        this.url = url;
    }

    /**
     * profile must be a JSON array whose first object may hold firmname. Returns null when profile
     * is null, not an array, empty, or the key is missing or null.
     */
    public String getFirmName() {
        String name = null;
        if(profile != null) {
            try {
                JSONArray arr = new JSONArray(profile);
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
