/*
 * Carries one signed-in user's profile between the user_info table and the app's requests as a
 * plain holder with public, mutable fields, so callers such as Host.saveNameAndCity change a field
 * in place and send the same object back.
 */
package app.model;

/**
 * One user_info row: the signed-in user's profile, session token and location.
 */
public class UserInfo {
    public String name, telephone, pubToken;
    public long createDate;
    public String email;
    public boolean emailVerified;
    public String areaCode, city, state, country, token;
    public boolean loggedIn;
    public double latitude, longitude;
    public String subareas;

    /**
     * Takes every column in field order and keeps each value as given, with no checks or defaults.
     */
    public UserInfo(String name, String telephone, String pubToken, long createDate, String email, boolean emailVerified, String areaCode, String city, String state, String country, String token, boolean loggedIn, double latitude, double longitude, String subareas) {
        this.name = name;
        this.telephone = telephone;
        this.pubToken = pubToken;
        this.createDate = createDate;
        this.email = email;
        this.emailVerified = emailVerified;
        this.areaCode = areaCode;
        this.city = city;
        this.state = state;
        this.country = country;
        this.token = token;
        this.loggedIn = loggedIn;
        this.latitude = latitude;
        this.longitude = longitude;
        this.subareas = subareas;
    }
}
