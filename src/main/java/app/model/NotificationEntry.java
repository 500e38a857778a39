package app.model;

public class NotificationEntry {
    public String token;
    public String name;
    public String code;
    public long timestamp;
    public int count;
    public String path;
    public int level;

    /**
     * Plain holder; every value, including count and level, is stored as given without checks.
     */
    public NotificationEntry(String token, String name, String code, long timestamp, int count, String path, int level) {
        this.token = token;
        this.name = name;
        this.code= code;
        this.timestamp = timestamp;
        this.count = count;
        this.path = path;
        this.level = level;
    }
}
