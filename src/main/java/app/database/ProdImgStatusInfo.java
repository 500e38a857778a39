/*
 * Keeps one integer image status per product token in prod_img_status_info. saveStatus upserts by
 * token and logs the outcome, and getStatus reads the value back or returns -1 when the token has
 * no row. Nothing here notifies listeners.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.util.AppUtils;

/**
 * * @Description:
 * 1. provides methods to manage the image status of each product
 */
public class ProdImgStatusInfo {

    /**
     * Created lazily on the first getInstance call and then shared by every later caller.
     */
    public static ProdImgStatusInfo instance = null;
    public DatabaseHelper dbHelper;

    public ProdImgStatusInfo(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public static ProdImgStatusInfo getInstance(Context context) {
        if (instance == null) {
            instance = new ProdImgStatusInfo(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Looks up the token first to choose between update and insert. No transaction joins the two
     * steps, and no result is returned; failures are only logged.
     */
    public void saveStatus(String productToken, int status) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("product_token", productToken);
        values.put("status", status);
        Cursor cursor = database.query("prod_img_status_info",
                null,
                "product_token = ?",
                new String[] {productToken},
                null, null, null);
        if (cursor.moveToFirst()) {
            int cnt = database.update("prod_img_status_info",
                    values,
                    "product_token = ?",
                    new String[] {productToken});
            if (cnt > 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("ProdImgStatusInfo", "Updated product image status");
                }
            } else {
                Log.e("ProdImgStatusInfo", "Unable to update the product image status");
            }
        } else {
            // insert returns the row id or -1, so any value from 0 up counts as inserted.
            long inserted = database.insert("prod_img_status_info", "null",  values);
            if (inserted >= 0) {
                if (AppUtils.debugEnabled) {
                    Log.d("ProdImgStatusInfo", "Product image status is inserted");
                }
            } else {
                Log.e("ProdImgStatusInfo", "Unable to insert the product image status");
            }
        }
        cursor.close();
    }

    public int getStatus(String productToken) {
        Cursor cursor = dbHelper.getReadableDatabase().query("prod_img_status_info",
                null,
                "product_token = ?",
                new String[] {productToken},
                null, null, null);
        // -1 is returned when no row has this token, so a caller cannot tell a missing token from
        // a stored status of -1.
        int status = -1;
        if (cursor.moveToNext()) {
            status = cursor.getInt(cursor.getColumnIndex("status"));
        }
        cursor.close();
        return status;
    }

}
