/*
 * Counts calls per API name in the apiprofile table of the shared SQLite database. recordApiCall
 * looks up the row for the given name and either adds one to its api_count or inserts a new row.
 * It logs an error line when the write changes nothing. getInstance is synchronized on the class
 * and recordApiCall on the instance, so callers sharing the one instance take turns over the
 * read-then-write step.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.model.ApiProfileContent;
import app.util.AppUtils;

public class ApiProfileDao {

    public DatabaseHelper database;
    public static ApiProfileDao instance;

    public ApiProfileDao(Context context) {
        this.database=DatabaseHelper.getInstance(context);
    }

    public static synchronized ApiProfileDao getInstance(Context context) {
        if (instance == null) {
            instance = new ApiProfileDao(context);
        }
        return instance;
    }

    public synchronized void recordApiCall(ApiProfileContent apiProfileContent){

        String error=null;

        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("api_name", apiProfileContent.APIName);
        if(AppUtils.debugEnabled) {
            Log.d("APIProfileInfo", apiProfileContent.toString());
        }

        // On the first call for a name no row exists, so the insert below relies on the column
        // default to set api_count to 1. The second call reads that 1 and writes 2.
        Cursor cursor = db.query("apiprofile", null, "api_name = ?", new String[]{ apiProfileContent.APIName }, null, null, null);
        if (cursor.moveToFirst()) {
            // already exists; increment the api count
            if(AppUtils.debugEnabled) {
                Log.i("APIProfileInfo", "updating API count");
            }
            int count = cursor.getInt(cursor.getColumnIndex("api_count"));
            count = count + 1;
            values.put("api_count", count);
            if (db.update("apiprofile", values, "api_name = ?", new String[]{ apiProfileContent.APIName }) > 0){
                if(AppUtils.debugEnabled) {
                    Log.i("APIProfileInfo", "API count is updated");
                }
            }else{
                error="Error in updating API count";
            }
        }else{
            // Here values holds only api_name, which is why the table default supplies the
            // starting count.
            if (db.insert("apiprofile", "null", values) > 0){
                if(AppUtils.debugEnabled) {
                    Log.i("APIProfileInfo", "New API count is added");
                }
            }else{
                error="Failed to insert API count";
            }
        }

        if(error!=null){
            Log.e("APIProfileInfo",error);
        }
        cursor.close();

    }
}
