package app.model;

/**
 * Plain holder for one cart line. Values are kept exactly as passed, with no checks.
 */
public class CartLine {
    public String name, unit, description;
    public double amount;
    public String type;
    public boolean enabled;
    public double weight;

    public CartLine(String name, String unit, String description, double amount, String type, boolean enabled, double weight) {
        this.name = name;
        this.unit = unit;
        this.description = description;
        this.amount = amount;
        this.type = type;
        this.enabled = enabled;
        this.weight = weight;
    }
}
