package app.model;

public class CategoryEntry {
    public String token;
    public int minQuantity, maxQuantity;

    /**
     * Quantities are stored as given; min is not checked against max.
     */
    public CategoryEntry(String token, int minQuantity, int maxQuantity) {
        this.token = token;
        this.minQuantity = minQuantity;
        this.maxQuantity = maxQuantity;
    }
}
