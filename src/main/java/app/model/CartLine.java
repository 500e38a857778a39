/*
 * Plain value holder tying a product token to its catalogue, with a quantity and the store's
 * pricing settings; the constructor stores every argument as passed, unchecked.
 */
package app.model;

public class CartLine {
    public String catalogueToken, productToken, productDetails;
    public double quantity;
    public String currency;
    public boolean hidePrice;
    public double minOrderValue;

    public CartLine(String catalogueToken, String productToken, String productDetails, double quantity, String currency, boolean hidePrice, double minOrderValue) {
        this.catalogueToken = catalogueToken;
        this.productToken = productToken;
        this.productDetails = productDetails;
        this.quantity = quantity;
        this.currency = currency;
        this.hidePrice = hidePrice;
        this.minOrderValue = minOrderValue;
    }
}
