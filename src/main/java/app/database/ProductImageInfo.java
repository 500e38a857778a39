/*
 * Read-only lookups on the product_image_info table, which links a product token, an image name
 * and an image index. Each lookup binds its arguments to a simple query and maps the matching rows
 * to a String or a StringTriple list.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.StringTriple;

import java.util.ArrayList;

/**
 * * @Description:
 * 1. provides methods to manage the mapping between product-token, image-name, and image-id
 */
public class ProductImageInfo {

    /**
     * Created lazily on the first getInstance call and then shared by every later caller.
     */
    public static ProductImageInfo instance = null;
    public DatabaseHelper dbHelper;

    public ProductImageInfo(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public static ProductImageInfo getInstance(Context context) {
        if (instance == null) {
            instance = new ProductImageInfo(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the token of the first row with this image name, or null when there is none; if the
     * name appears under several products, which row comes first is not defined.
     */
    public String getProductToken(String imgName) {
        Cursor cursor = dbHelper.getReadableDatabase().query("product_image_info",
                null,
                "image_name = ?",
                new String[] {imgName},
                null, null, null);
        String prodId = null;
        if (cursor.moveToNext()) {
            prodId = cursor.getString(cursor.getColumnIndex("product_token"));
        }
        cursor.close();
        return prodId;
    }

    /**
     * imgId is already a String, so String.valueOf keeps it unchanged, except that a null imgId
     * becomes the text "null".
     */
    public String getImageName(String prodToken, String imgId) {
        Cursor cursor = dbHelper.getReadableDatabase().query("product_image_info",
                null,
                "product_token = ? AND image_index = ?",
                new String[] {prodToken, String.valueOf(imgId)},
                null, null, null);
        String imgName = null;
        if (cursor.moveToNext()) {
            imgName = cursor.getString(cursor.getColumnIndex("image_name"));
        }
        cursor.close();
        return imgName;
    }

    /**
     * Returns every image row for the token, in no set order, or an empty list when none exists.
     */
    public ArrayList<StringTriple> getImages(String prodToken) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        ArrayList<StringTriple> images = new ArrayList<>();
        Cursor cursor = database.query("product_image_info",
            null,
            "product_token = ?",
                new String[] {prodToken},
            null, null, null);
        while (cursor.moveToNext()) {
            String productToken = cursor.getString(cursor.getColumnIndex("product_token"));
            String imgName = cursor.getString(cursor.getColumnIndex("image_name"));
            String id = cursor.getString(cursor.getColumnIndex("image_index"));
            // The triple holds product token, image name and image index, in that order.
            StringTriple tuple = new StringTriple(productToken, imgName, id);
            images.add(tuple);
        }
        cursor.close();
        return images;
    }


}
