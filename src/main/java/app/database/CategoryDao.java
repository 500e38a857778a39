/*
 * Mirrors the category tree in the category_info table, where each row holds an id, a name and a
 * parent id in pid. saveCategories upserts a list by id. The read methods look up one row by id
 * and build a CategoryEntry from it, and getParentCategory chains two such lookups through pid.
 * One instance is shared through getInstance and reaches the database through the shared
 * DatabaseHelper.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import app.model.CategoryEntry;
import app.util.AppUtils;

public class CategoryDao {

    public DatabaseHelper database;
    public static CategoryDao instance;

    public Context context;

    public CategoryDao(Context context) {
        this.context = context;
        this.database = DatabaseHelper.getInstance(context);
    }

    public static CategoryDao getInstance(Context context) {
        if (instance == null) {
            // Built lazily around the application context on first use; later calls ignore the
            // context they pass.
            instance = new CategoryDao(context.getApplicationContext());
        }
        return instance;
    }

    public void saveCategories(ArrayList<CategoryEntry> categories) {

        // Each entry is looked up by id, then updated or inserted. Saving the same id twice keeps
        // one row with the later name and pid, and an empty list writes nothing.
        for(CategoryEntry entry:categories){

            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", entry.id);
            values.put("name", entry.name);
            values.put("pid", entry.parentId);

            Cursor cursor = db.query("category_info", null, "id = ?", new String[]{ String.valueOf(entry.id) }, null, null, null);
            if (cursor.moveToFirst()) {
                // already exists; update it
                if(AppUtils.debugEnabled) {
                    Log.i("CategoryInfo", "category already exists but updating it");
                }
                if(db.update("category_info", values, "id = ?", new String[]{ String.valueOf(entry.id) }) > 0) {
                    if (AppUtils.debugEnabled) {
                        Log.i("CategoryInfo", "category is updated");
                    }
                }else{
                    Log.e("CategoryInfo", "Error in updating category");
                }
            }else {
                // insert returns -1 on failure, and this check treats that as an error along with
                // 0.
                if (db.insert("category_info", "null", values) <= 0) {
                    Log.e("CategoryInfo", "Failed to insert category to local database");
                } else {
                    if(AppUtils.debugEnabled) {
                        Log.i("CategoryInfo", "category is added to local database");
                    }
                }
            }
            cursor.close();
        }

    }

    public String getCategoryName(int categoryId){
        String catName=null;
        // Id 0 yields an empty string without any query, while an id with no row yields null, so
        // callers must handle both.
        if(categoryId==0){
            // not associated to a category
            catName="";
        }else{
            CategoryEntry category=getCategory(categoryId);
            if(category!=null){
                catName=category.name;
            }
        }
        return catName;
    }

    /**
     * Returns null when no row has that id.
     */
    public final CategoryEntry getCategory(int categoryId){
        CategoryEntry category=null;
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query("category_info", null, "id = ?", new String[]{ String.valueOf(categoryId) }, null, null, null);
        if(cursor.moveToNext()){
            int id=cursor.getInt(cursor.getColumnIndex("id"));
            int pid=cursor.getInt(cursor.getColumnIndex("pid"));
            String name=cursor.getString(cursor.getColumnIndex("name"));
            category=new CategoryEntry(name,id,pid);
        }
        cursor.close();
        return category;
    }

    public CategoryEntry getParentCategory(int categoryId){
        CategoryEntry category=null;
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query("category_info", null, "id = ?", new String[]{ String.valueOf(categoryId) }, null, null, null);
        // Only the first row is read. For a row with id 5 and pid 2 this returns category 2. A
        // top-level category whose pid names no stored row, such as 0, returns null, and so does
        // an unknown id.
        while(cursor.moveToNext()){
            int pid=cursor.getInt(cursor.getColumnIndex("pid"));
            category=getCategory(pid);
            break;
        }
        cursor.close();
        return category;
    }

}
