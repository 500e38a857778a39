/*
 * Data holder for one notification. The constructor copies each argument into a public mutable
 * field, and docToken is kept as an opaque string.
 */
package app.model;

public class NotificationEntry {
    public String token;
    public String title;
    public String subtitle;
    public long timestamp;
    public int type;
    public String docToken;
    public int status;

    /**
     * Plain holder; every value, including type and status, is stored as given without checks.
     */
    public NotificationEntry(String token, String title, String subtitle, long timestamp, int type, String docToken, int status) {
        this.token = token;
        this.title = title;
        this.subtitle= subtitle;
        this.timestamp = timestamp;
        this.type = type;
        this.docToken = docToken;
        this.status = status;
    }
}
