package app.model;

/**
 * One class covers three kinds of item, told apart by kind. Kind 1 is a product line, kind 2 is a
 * firmName/total line, and kind 3 carries the pickup and delivery flags. Only the fields of that kind
 * are set.
 */
public class CartItem {
    public String currency;

    //Type 1
    public String name, imageName, productToken, token;
    public double price, mrp, discountPercent, discountAmount, quantity, tax;
    public boolean hidePrice;
    public double minOrderValue;
    public boolean pickup, delivery;
    public int selectedIndex;

    //Type 2
    public String firmName;
    public double total;

    //Global
    public int kind;

    public CartItem(String name, String imageName, double price, double mrp, double discountPercent, double discountAmount, double quantity, double tax, String productToken, String token, String currency, boolean hidePrice, double minOrderValue) {
        // These defaults are then overwritten by the arguments. currency ends up exactly as passed,
        // null included.
        this.currency = "";
        this.selectedIndex = -1;
        this.minOrderValue = 0.00;
        this.pickup = this.delivery = false;

        this.name = name;
        this.imageName = imageName;
        this.price = price;
        this.mrp = mrp;
        this.discountPercent = discountPercent;
        this.discountAmount = discountAmount;
        this.quantity = quantity;
        this.tax = tax;
        this.productToken = productToken;
        this.token = token;
        this.currency = currency;
        this.hidePrice = hidePrice;
        this.minOrderValue = minOrderValue;

        this.kind = 1;
    }

    public CartItem(String token, String firmName, double total, String currency, boolean hidePrice) {
        this.currency = "";
        this.selectedIndex = -1;
        this.minOrderValue = 0.00;
        this.pickup = this.delivery = false;

        this.token = token;
        this.firmName = firmName;
        this.total = total;
        this.currency = currency;
        this.hidePrice = hidePrice;

        this.kind = 2;
    }

    public CartItem(String token, boolean pickup, boolean delivery, String currency, boolean hidePrice, double minOrderValue) {
        this.currency = "";
        this.selectedIndex = -1;
        this.minOrderValue = 0.00;
        this.pickup = this.delivery = false;

        this.token = token;
        this.pickup = pickup;
        this.delivery = delivery;
        this.currency = currency;
        this.hidePrice = hidePrice;
        this.minOrderValue = minOrderValue;
        // A store offering only one option has it chosen, even before its footer is bound.
        if (delivery != pickup) {
            this.selectedIndex = delivery ? 2 : 1;
        }

        this.kind = 3;
    }

    /**
     * An item offering pickup or delivery is editable only after an option is chosen (selectedIndex not -1).
     * Any other item is always editable.
     */
    public boolean isEditable() {
        return !(pickup || delivery) || selectedIndex != -1;
    }
}
