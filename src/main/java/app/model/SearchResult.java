/*
 * The constructor takes the six match flags in a fixed order, alias through product, next to
 * catalogueToken. All of the flags are booleans, so a swapped pair compiles without error, and
 * several can be true at once.
 */
package app.model;

/**
 * One merchant matched by a search, with flags for the fields the search matched.
 */
public class SearchResult {
    public String catalogueToken;
    public boolean alias;
    public boolean telephone;
    public boolean city;
    public boolean category;
    public boolean firmName;
    public boolean product;
    public SearchResult(String catalogueToken, boolean alias, boolean telephone, boolean city, boolean category, boolean firmName, boolean product){
        this.catalogueToken = catalogueToken;
        this.alias = alias;
        this.telephone = telephone;
        this.city = city;
        this.category = category;
        this.firmName = firmName;
        this.product = product;
    }
}
