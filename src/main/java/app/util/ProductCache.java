/*
 * An empty int-keyed SparseArray of CategoryNode; construction only calls CategoryDao.getInstance
 * and discards the result.
 */
package app.util;

import android.content.Context;
import android.util.SparseArray;

import app.database.CategoryDao;
import app.model.CategoryNode;

public class ProductCache extends SparseArray<CategoryNode> {

    public ProductCache(Context context) {
        CategoryDao.getInstance(context);
    }
}
