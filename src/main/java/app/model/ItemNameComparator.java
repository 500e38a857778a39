/*
 * Orders ProductItem objects by their name field using case-sensitive String.compareTo; a null
 * name or non-ProductItem argument throws.
 */
package app.model;

import java.util.Comparator;

public class ItemNameComparator implements Comparator {
  @Override
  public int compare(Object obj1, Object obj2) {
    ProductItem productItem1 = (ProductItem)obj1;
    ProductItem productItem2 = (ProductItem)obj2;
    return productItem1.name.compareTo(productItem2.name);
  }

  public ItemNameComparator(ProductList cart) {
  }
}
