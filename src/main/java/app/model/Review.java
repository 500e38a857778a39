/*
 * Holds one review's author name, rating, text and timestamp. The rating is not range-checked, and
 * the timestamp unit is whatever the caller supplies.
 */
package app.model;

/**
 * Review entry: name, rating, text and timestamp, stored as given.
 */
public class Review {

    public String name;
    public int rating;
    public String text;
    public long timestamp;

    public Review(String name,int rating, String text,long timestamp){
        this.name = name;
        this.rating = rating;
        this.text = text;
        this.timestamp = timestamp;
    }
}
