package app.model;

/**
 * Review entry: name, quantity, unit and timestamp, stored as given.
 */
public class Review {

    public String name;
    public int quantity;
    public String unit;
    public long timestamp;

    public Review(String name,int quentity, String unit,long timestamp){
        this.name = name;
        this.quantity = quentity;
        this.unit = unit;
        this.timestamp = timestamp;
    }
}
