package app.model;

public class Product {
    public int type;
    public String itemName, name, imageName, itemDesc, unit, productToken;
    public double price, mrp;
    public double discountPercent, discountAmount;
    public double cartQuantity = 0.00;
    public int productCount, categoryId;

    /**
     * service and taxPercent are accepted but not stored. name, productCount and categoryId keep their
     * defaults.
     */
    public Product(int type, String itemName, String itemDesc, double price, double mrp, double discountPercent, double discountAmount,
                   boolean service, double taxPercent, String productToken, String imageName, double cartQuantity, String unit) {
        this.type = type;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.price = price;
        this.mrp = mrp;
        this.discountPercent = discountPercent;
        this.discountAmount = discountAmount;
        this.productToken = productToken;
        this.imageName = imageName;
        this.cartQuantity = cartQuantity;
        this.unit = unit;
    }

    /**
     * Short form holding only type, name and counts. The price fields stay 0.
     */
    public Product(int type, String name, int productCount, int categoryId) {
        this.type = type;
        this.name = name;
        this.productCount = productCount;
        this.categoryId = categoryId;
    }
}
