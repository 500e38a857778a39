/*
 * A saved user address that can be built from a stored JSON blob or from individual fields, and
 * turned back into JSON with toJson. The JSON constructor and toJson use the same eight keys.
 * toJson omits null fields, which the constructor reads back as null, so a round trip keeps every
 * value. formatAddress gives a short locality line for display. Because equality uses addressKey
 * alone, sets and maps merge two entries that share a key even when their details differ.
 */
package app.model;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Address row. Identity is addressKey alone, and only city, state, country and pincode appear in
 * formatAddress().
 */
public class UserAddress {
    public String addressName;
    /**
     * The identity used by equals and hashCode; addressName is separate and plays no part in
     * equality.
     */
    public String addressKey;
    public String addr1;
    public String addr2;
    public String city;
    public String state;
    public String country;
    public String pincode;
    public String telephone;
    public String name;
    /**
     * Both constructors store it as given, and it appears neither in the JSON nor in equality.
     */
    public int status;

    /**
     * Missing or JSON-null keys become null. If addressJson cannot be parsed at all, every parsed
     * field stays null, yet addressName, addressKey and status are still set.
     */
    public UserAddress(String addressName, String addressKey, String addressJson, int status){
        this.addressName = addressName;
        this.addressKey = addressKey;
        //Parsing addressJson
        try {
            JSONObject jsonObject = new JSONObject(addressJson);
            // A non-string value is returned as text by getString, so a numeric pincode 500001
            // becomes "500001".
            this.name = jsonObject.isNull("name")?null:jsonObject.getString("name");
            this.addr1 = jsonObject.isNull("addr1")?null:jsonObject.getString("addr1");
            this.addr2 = jsonObject.isNull("addr2")?null:jsonObject.getString("addr2");
            this.city = jsonObject.isNull("city")?null:jsonObject.getString("city");
            this.state = jsonObject.isNull("state")?null:jsonObject.getString("state");
            this.country = jsonObject.isNull("country")?null:jsonObject.getString("country");
            this.pincode = jsonObject.isNull("pincode")?null:jsonObject.getString("pincode");
            this.telephone = jsonObject.isNull("telephone")?null:jsonObject.getString("telephone");
        } catch (JSONException e) {
            if(AppUtils.debugEnabled)
                e.printStackTrace();
        }
        this.status = status;
    }

    /**
     * Argument order is addressKey then addressName, the reverse of the JSON constructor; swapping them
     * silently mixes the two ids.
     */
    public UserAddress(String addressKey, String addressName,
                    String addr1, String addr2, String city, String state, String country,
                    String pincode, String telephone, String name, int status){
        // Fields are copied directly, with no trimming or validation, so empty strings stay empty
        // strings.
        this.addressName = addressName;
        this.addressKey = addressKey;
        this.addr1 = addr1;
        this.addr2 = addr2;
        this.city = city;
        this.state = state;
        this.country = country;
        this.pincode = pincode;
        this.telephone = telephone;
        this.name = name;
        this.status = status;
    }

    /**
     * Joins city, state, country and pincode, skipping null or empty parts along with their
     * separator. The street lines, name and telephone are left out. Example: "City, State,
     * Country-PIN", or "City-PIN".
     */
    public String formatAddress(){
        //Formatting address string
        StringBuilder sb = new StringBuilder();
        // Example: city "Town", state "", country "Land" and pincode "99" give "Town, Land-99".
        if(city!=null&&!city.isEmpty()) {
            sb.append(city);
        }
        if(state!=null&&!state.isEmpty()) {
            if(sb.length() > 0){
                sb.append(", ");
            }
            sb.append(state);
        }
        if(country!=null&&!country.isEmpty()) {
            if(sb.length() > 0){
                sb.append(", ");
            }
            sb.append(country);
        }
        if(pincode!=null&&!pincode.isEmpty()) {
            if(sb.length() > 0){
                // The pincode is joined with a bare "-", unlike the ", " between the other parts.
                sb.append("-");
            }
            sb.append(pincode);
        }

        // With all four parts null or empty, the result is an empty string.
        return sb.toString();
    }

    /**
     * Null fields are omitted. The keys match those the JSON constructor reads, so output parses
     * back into the same fields.
     */
    public JSONObject toJson(){
        // A fresh object is built on every call, so callers may change it without affecting this
        // address.
        JSONObject json = new JSONObject();

        try {
            if(name!=null)
                json.put("name",name);
            if(addr1!=null)
                json.put("addr1",addr1);
            if(addr2!=null)
                json.put("addr2",addr2);
            if(city!=null)
                json.put("city",city);
            if(state!=null)
                json.put("state",state);
            if(country!=null)
                json.put("country",country);
            if(pincode!=null)
                json.put("pincode",pincode);
            if(telephone!=null)
                json.put("telephone",telephone);
        } catch (JSONException e) {
            // Any exception is only printed when debugging, and keys put before it stay in the
            // returned object.
            if(AppUtils.debugEnabled)
                e.printStackTrace();
        }

        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The class must match exactly, so a subclass instance never equals a UserAddress.
        if ((obj == null) || (obj.getClass() != UserAddress.class))
            return false;

        UserAddress address = (UserAddress) obj;

        // Two addresses with null keys compare equal.
        return Objects.equals(this.addressKey, address.addressKey);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null key, which agrees with two null keys comparing
        // equal.
        return Objects.hashCode(addressKey);
    }
}
