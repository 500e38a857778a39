package app.model;

/**
 * Note entry: name, quantity, unit and timestamp, stored as given.
 */
public class Note {

    public String name;
    public int quantity;
    public String unit;
    public long timestamp;

    public Note(String name,int quentity, String unit,long timestamp){
        this.name = name;
        this.quantity = quentity;
        this.unit = unit;
        this.timestamp = timestamp;
    }
}
