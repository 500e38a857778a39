package app.model;

public class Product {
    public int id;
    public String code, name, barcode, category, description, brand;
    public double price, cost;
    public double mrp, taxRate;
    public double discountRate = 0.00;
    public int quantity, stock;

    /**
     * taxExempt and discount are accepted but not stored. name, quantity and stock keep their
     * defaults.
     */
    public Product(int id, String code, String category, double price, double cost, double mrp, double taxRate,
                   boolean taxExempt, double discount, String brand, String barcode, double discountRate, String description) {
        this.id = id;
        this.code = code;
        this.category = category;
        this.price = price;
        this.cost = cost;
        this.mrp = mrp;
        this.taxRate = taxRate;
        this.brand = brand;
        this.barcode = barcode;
        this.discountRate = discountRate;
        this.description = description;
    }

    /**
     * Short form holding only id, name and counts. The price fields stay 0.
     */
    public Product(int id, String name, int quantity, int stock) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
        this.stock = stock;
    }
}
