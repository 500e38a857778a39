package app.model;

public class ImageEntry {
    public String name, email, phone;
    public boolean active;
    /**
     * gender and dob are accepted but not kept.
     */
    public ImageEntry(String name, boolean active, String email, String gender, String phone, long dob) {
        this.name = name;
        this.active = active;
        this.email = email;
        this.phone = phone;
    }
}
