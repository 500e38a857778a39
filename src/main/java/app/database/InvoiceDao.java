/*
 * Stores invoices in invoice_info, treating invoice_token as the key, and turns rows back into
 * Bill objects. saveInvoice copies every Bill field into one ContentValues set, then updates the
 * matching row or inserts a new one. getInvoice reads the same seventeen columns back in the order
 * the Bill constructor takes them. A shared instance is handed out by getInstance over the shared
 * DatabaseHelper.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;


import app.model.Bill;
import app.util.AppUtils;

public class InvoiceDao {

    public DatabaseHelper database;
    public static InvoiceDao instance;

    public InvoiceDao(Context context) {
        this.database = DatabaseHelper.getInstance(context);
    }

    public static InvoiceDao getInstance(Context context) {
        if (instance == null) {
            // Built lazily around the application context on first use; later calls ignore the
            // context they pass.
            instance = new InvoiceDao(context.getApplicationContext());
        }
        return instance;
    }

    public void saveInvoice(Bill bill) {
        SQLiteDatabase db = database.getWritableDatabase();
        // The same values serve both branches below, so an update rewrites every column, writing
        // null over any stored value whose Bill field is null.
        ContentValues values = new ContentValues();
        values.put("invoice_token", bill.invoiceToken);
        values.put("order_token", bill.orderToken);
        values.put("invoice_no", bill.invoiceNo);
        values.put("sendertel", bill.senderTel);
        values.put("receivertel", bill.receiverTel);
        values.put("amount", bill.amount);
        values.put("invoice_date", bill.invoiceDate);
        values.put("due_date", bill.dueDate);
        values.put("paid_date", bill.paidDate);
        values.put("description", bill.description);
        values.put("invoice_status", bill.invoiceStatus);
        values.put("profile", bill.profile);
        values.put("format", bill.format);
        values.put("detail", bill.detail);
        values.put("tags", bill.tags);
        values.put("payments", bill.payments);
        values.put("payment_url", bill.paymentUrl);

        // The lookup only decides between update and insert; its rows are not read.
        Cursor cursor = db.query("invoice_info", null, "invoice_token = ?", new String[]{bill.invoiceToken}, null, null, null);
        if (cursor.moveToNext()) {
            if(AppUtils.debugEnabled) {
                Log.d("UserInfo", "Invoice is already exist; updating");
            }
            // Update changes every row that shares this token, since invoice_info has no unique
            // constraint on it.
            if (db.update("invoice_info", values, "invoice_token = ?", new String[]{bill.invoiceToken}) <= 0) {
                Log.e("UserInfo", "Unable to update the invoice");
            } else {
                if(AppUtils.debugEnabled) {
                    Log.d("UserInfo", "Invoice is updated");
                }

            }
        } else {
            // insert returns -1 on failure, its only negative result, so any row id of 0 or more
            // counts as success.
            if (db.insert("invoice_info", "null", values) < 0) {
                Log.e("UserInfo", "Unable to insert invoice");
            } else {
                if(AppUtils.debugEnabled) {
                    Log.d("UserInfo", "Invoice is inserted");
                }
            }
        }
        cursor.close();
    }

    public Bill getInvoice(String invoiceToken) {
        Bill bill = null;
        SQLiteDatabase db = database.getReadableDatabase();
        // Returns null when no row has the token. When several rows share it, only the first is
        // read.
        Cursor cursor = db.query("invoice_info", null, "invoice_token = ?", new String[] { invoiceToken }, null, null, null, null);
        if (cursor.moveToNext()) {
            String invoiceToken1 = cursor.getString(cursor.getColumnIndex("invoice_token"));
            String orderToken = cursor.getString(cursor.getColumnIndex("order_token"));
            String invoiceNo = cursor.getString(cursor.getColumnIndex("invoice_no"));
            String senderTel = cursor.getString(cursor.getColumnIndex("sendertel"));
            String receiverTel = cursor.getString(cursor.getColumnIndex("receivertel"));
            // Amount is read as a double, so a whole number stored in the INTEGER column, say 150,
            // comes back as 150.0.
            double amount = cursor.getDouble(cursor.getColumnIndex("amount"));
            String invoiceDate = cursor.getString(cursor.getColumnIndex("invoice_date"));
            String dueDate = cursor.getString(cursor.getColumnIndex("due_date"));
            String paidDate = cursor.getString(cursor.getColumnIndex("paid_date"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            int invoiceStatus = cursor.getInt(cursor.getColumnIndex("invoice_status"));
            String profile = cursor.getString(cursor.getColumnIndex("profile"));
            String format = cursor.getString(cursor.getColumnIndex("format"));
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            String tags = cursor.getString(cursor.getColumnIndex("tags"));
            String payments = cursor.getString(cursor.getColumnIndex("payments"));
            String paymentUrl = cursor.getString(cursor.getColumnIndex("payment_url"));

            bill = new Bill(invoiceToken1, orderToken, invoiceNo, senderTel, receiverTel, amount, invoiceDate, dueDate, paidDate, description, invoiceStatus, profile, format, detail, tags, payments, paymentUrl);
        }
        cursor.close();
        return bill;
    }

}
