/*
 * Groups products under a numeric category id; the list starts empty while totalProducts starts at
 * 1, and nothing here keeps them in step.
 */
package app.model;

import java.util.ArrayList;

public class CategoryNode {
    public int id;
    public ArrayList<ProductItem> products;
    public int totalProducts;

    public CategoryNode(int id) {
        products=new ArrayList<>();
        totalProducts=1;
        this.id=id;
    }

    @Override
    public String toString() {
        return "CategoryNodeContent{" +
                "id=" + id +
                ", products=" + products +
                ", totalProducts=" + totalProducts +
                '}';
    }
}
