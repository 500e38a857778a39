/*
 * Opens and versions the single SQLite file shared by every DAO, whose name comes from a string
 * resource. getInstance builds the helper once around the application context. The framework then
 * calls onCreate for a new file, which makes all tables in their current shape, or onUpgrade when
 * the stored version is below the one passed to the constructor. A new file gets only onCreate and
 * an existing one gets only onUpgrade, so a schema change needs the same shape in both places plus
 * a higher version number.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorverex.momocart.R;

import app.util.AppUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static DatabaseHelper instance;

    public DatabaseHelper(Context context, String databaseName) {
        // Version 7 matches the last step in onUpgrade. Files already at 7 skip onUpgrade
        // entirely.
        super(context, databaseName, null, 7);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {

            // The resource is read with the context passed in, but the helper keeps the
            // application context, so the long-lived singleton holds no reference to the caller's
            // context.
            String database_name=context.getString(R.string.primary_db_filename);
            if(AppUtils.debugEnabled) {
                Log.d("DatabaseHelper", "Database Name: " + database_name);
            }
            instance = new DatabaseHelper(context.getApplicationContext(),database_name);
        }
        return instance;
    }

    /**
     * Builds the schema at version 7 in one pass, so onUpgrade never runs on a file made here.
     * Column types are SQLite affinities: cart_info quantity is INTEGER, so a stored 2.0 comes
     * back as 2 while 2.5 stays a real value.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //api call profile info
        db.execSQL("CREATE TABLE apiprofile (api_name TEXT  PRIMARY KEY ,api_count INTEGER  DEFAULT 1  );");
        //preference info
        db.execSQL("CREATE TABLE preference_info (key TEXT  PRIMARY KEY ,value TEXT ,status INTEGER  DEFAULT 0 );");
        //user info
        db.execSQL("CREATE TABLE user_info (pubtoken TEXT ,name TEXT ,telephone TEXT ,createdate INTEGER ,email TEXT ,emailverified INTEGER ,areacode TEXT ,city TEXT ,state TEXT ,country TEXT ,token TEXT ,loggedin INTEGER ,latitude INTEGER  DEFAULT -999 ,longitude INTEGER  DEFAULT -999 ,subareas TEXT  );");
        //user addresses info
        db.execSQL("CREATE TABLE user_address_info (addresstype TEXT ,addresstoken TEXT ,addressdetail TEXT ,status INTEGER  DEFAULT 10 );");
        //merchant info
        db.execSQL("CREATE TABLE merchant_info (cataloguetoken TEXT ,profile TEXT ,telephone TEXT ,email TEXT ,favorite INTEGER  DEFAULT 0 ,image_name TEXT ,timestamp INTEGER ,latitude INTEGER  DEFAULT -999 ,longitude INTEGER  DEFAULT -999 ,delivery_options,rating TEXT ,url TEXT ,merchant_status INTEGER  DEFAULT 0 );");
        //order info
        db.execSQL("CREATE TABLE orders_info (ordertoken TEXT  PRIMARY KEY ,order_number TEXT ,cataloguetoken TEXT ,customer_details TEXT ,order_amount TEXT ,order_details TEXT ,order_state TEXT ,order_date INTEGER ,ready_date INTEGER ,ship_date INTEGER ,complete_date INTEGER ,cancel_date INTEGER ,update_date INTEGER ,order_status INTEGER ,accepted_date INTEGER ,rejected_date INTEGER ,invoice_token TEXT  );");
        // search result info
        db.execSQL("CREATE TABLE searchresult_info (cataloguetoken TEXT ,city INTEGER ,category INTEGER ,firmname INTEGER ,product INTEGER ,alias INTEGER ,telephone INTEGER  );");
        // image info
        db.execSQL("CREATE TABLE image_info (image_name TEXT ,downloaded INTEGER  DEFAULT 0,type TEXT ,encoding TEXT ,url TEXT ,timestamp INTEGER  );");
        // category info
        db.execSQL("CREATE TABLE category_info (id INTEGER  PRIMARY KEY ,name TEXT ,pid INTEGER  );");
        // product image info
        db.execSQL("CREATE TABLE product_image_info (product_token TEXT ,image_name TEXT ,image_index TEXT  );");
        // product image status info
        db.execSQL("CREATE TABLE prod_img_status_info (product_token TEXT ,status INTEGER  DEFAULT -1 );");
        // cart info
        db.execSQL("CREATE TABLE cart_info (catalogue_token TEXT ,product_token TEXT ,product_details TEXT ,quantity INTEGER ,currency TEXT ,hide_price INTEGER ,minimum_order_value INTEGER  );");
        //invoice_info
        db.execSQL("CREATE TABLE invoice_info (invoice_token TEXT ,order_token TEXT ,invoice_no TEXT ,sendertel TEXT ,receivertel TEXT ,amount INTEGER ,invoice_date TEXT ,due_date TEXT ,paid_date TEXT ,description TEXT ,invoice_status INTEGER ,profile TEXT ,format TEXT ,detail TEXT ,tags TEXT ,payments TEXT ,payment_url TEXT  );");
        //notification info
        db.execSQL("CREATE TABLE notification_info (token TEXT ,title TEXT ,subtitle TEXT ,timestamp INTEGER ,type INTEGER  DEFAULT -1 ,doc_token TEXT ,status INTEGER  );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Steps are separate if blocks rather than a switch. A file at version 1 runs all six
        // steps in order, while one at version 4 runs only steps 5, 6 and 7.
        if (oldVersion < newVersion) {

            // Each step swallows SQLiteException, so a failing statement ends only its own step.
            // For example, a failed first ALTER here skips adding doc_token, but the later steps
            // and the version change still go ahead.
            if (oldVersion < 2) {
                // type INTEGER, doc_token TEXT to notification_info
                try {
                    db.execSQL("ALTER TABLE notification_info ADD COLUMN type INTEGER  DEFAULT -1");
                    db.execSQL("ALTER TABLE notification_info ADD COLUMN doc_token TEXT ");
                } catch (SQLiteException se) {
                }
            }

            if (oldVersion < 3) {
                // alias INTEGER, telephone INTEGER to searchresult_info table
                try {
                    db.execSQL("ALTER TABLE searchresult_info ADD COLUMN alias INTEGER  DEFAULT 0");
                    db.execSQL("ALTER TABLE searchresult_info ADD COLUMN telephone INTEGER  DEFAULT 0");
                } catch (SQLiteException se) {
                }
            }

            if (oldVersion < 4) {
                // add rating TEXT to merchant_info table
                try {
                    db.execSQL("ALTER TABLE merchant_info ADD COLUMN rating TEXT ");
                } catch (SQLiteException se) {
                }
            }

            if (oldVersion < 5) {
                // add url TEXT to merchant_info table
                try {
                    db.execSQL("ALTER TABLE merchant_info ADD COLUMN url TEXT ");
                } catch (SQLiteException se) {
                }
            }

            if(oldVersion < 6){
                // recreate product_image_info with TEXT columns, copying the existing rows
                try {
                    // The old rows are moved aside by renaming, copied into the recreated table by
                    // column name, and only then dropped. Dropping before the copy would lose
                    // them.
                    db.execSQL("ALTER TABLE product_image_info RENAME TO tmp_product_image_info");
                    db.execSQL("CREATE TABLE product_image_info (product_token TEXT ,image_name TEXT ,image_index TEXT  );");
                    db.execSQL("INSERT INTO product_image_info(product_token,image_name,image_index) SELECT product_token,image_name,image_index FROM tmp_product_image_info");
                    db.execSQL("DROP TABLE tmp_product_image_info");
                } catch (SQLiteException se) {
                }
            }

            if(oldVersion<7){
                // add minimum_order_value INTEGER  DEFAULT 0 to cart_info table
                try {
                    // Existing cart rows get 0 for minimum_order_value through the default.
                    db.execSQL("ALTER TABLE cart_info ADD COLUMN minimum_order_value INTEGER  DEFAULT 0");
                } catch (SQLiteException se) {
                }
            }

            // Logged after any upgrade, regardless of the debug flag and whether a step failed.
            Log.i("DatabaseHelper","App database is upgraded");
        }
    }

}
