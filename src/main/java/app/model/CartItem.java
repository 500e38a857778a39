package app.model;

/**
 * One class covers three kinds of item, told apart by kind. Kind 1 is a product line, kind 2 is a
 * label/value line, and kind 3 carries the tax-exempt and free flags. Only the fields of that kind
 * are set.
 */
public class CartItem {
    public String remark;

    //Type 1
    public String code, barcode, unit, token;
    public double price, quantity, cost, mrp, weight, stock;
    public boolean active;
    public double discount;
    public boolean taxExempt, isFree;
    public int selectedIndex;

    //Type 2
    public String label;
    public double value;

    //Global
    public int kind;

    public CartItem(String code, String barcode, double price, double quantity, double cost, double mrp, double weight, double stock, String unit, String token, String remark, boolean active, double discount) {
        // These defaults are then overwritten by the arguments. remark ends up exactly as passed,
        // null included.
        this.remark = "";
        this.selectedIndex = -1;
        this.discount = 0.00;
        this.taxExempt = this.isFree = false;

        this.code = code;
        this.barcode = barcode;
        this.price = price;
        this.quantity = quantity;
        this.cost = cost;
        this.mrp = mrp;
        this.weight = weight;
        this.stock = stock;
        this.unit = unit;
        this.token = token;
        this.remark = remark;
        this.active = active;
        this.discount = discount;

        this.kind = 1;
    }

    public CartItem(String token, String label, double value, String remark, boolean active) {
        this.remark = "";
        this.selectedIndex = -1;
        this.discount = 0.00;
        this.taxExempt = this.isFree = false;

        this.token = token;
        this.label = label;
        this.value = value;
        this.remark = remark;
        this.active = active;

        this.kind = 2;
    }

    public CartItem(String token, boolean isTaxExempt, boolean isFree, String remark, boolean active, double discount) {
        this.remark = "";
        this.selectedIndex = -1;
        this.discount = 0.00;
        this.taxExempt = this.isFree = false;

        this.token = token;
        this.taxExempt = isTaxExempt;
        this.isFree = isFree;
        this.remark = remark;
        this.active = active;
        this.discount = discount;
        // A store offering only one option has it chosen, even before its footer is bound.
        if (isFree != isTaxExempt) {
            this.selectedIndex = isFree ? 2 : 1;
        }

        this.kind = 3;
    }

    /**
     * A tax-exempt or free item is editable only after an option is chosen (selectedIndex not -1).
     * Any other item is always editable.
     */
    public boolean isEditable() {
        return !(taxExempt || isFree) || selectedIndex != -1;
    }
}
