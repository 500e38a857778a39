/*
 * Shows one stored invoice as an HTML page in a WebView and offers pay, print and share buttons.
 * onCreate looks up the bill by the "token" extra and finishes at once if none is found. It then
 * turns the bill's JSON fields (format, profile, detail, payments) into single-quoted JavaScript
 * string literals and builds a QR image from the payment URL. It hands all these strings to an
 * InvoiceWebViewClient, then loads an HTML template from the assets chosen by the "formattype" key
 * of the format JSON. Printing and sharing both read whatever the same WebView has rendered, and
 * every click listener relies on the bill field set in onCreate.
 */
package com.lorverex.momocart.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.callbacks.BaseActivity;
import app.callbacks.InvoiceWebChromeClient;
import app.callbacks.InvoiceWebViewClient;
import app.database.InvoiceDao;
import app.model.Bill;
import app.util.AppUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorverex.momocart.R;

import common.phone.PhoneUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewInvoiceActivity extends BaseActivity {
    /**
     * Spinner shown near the end of onCreate before the template loads; it is public, so code
     * outside this class can reach it.
     */
    public ProgressDialog progressDialog;
    /**
     * File name of the logo inside the app's image folder under internal files, taken from the
     * "image_path" extra; null makes the company JSON carry a JSON null "logouri" instead of a
     * file URI.
     */
    public String imagePath = null;
    public WebView billView;
    /**
     * Set once in onCreate from InvoiceDao; onCreate returns before any listener is attached when
     * it stays null, so the listeners and shareBill read it without a null check.
     */
    public Bill bill;
    public FloatingActionButton paymentFab;
    public FloatingActionButton printFab;
    public FloatingActionButton shareFab;
    /**
     * Uses the device locale's separators; onCreate fixes it to exactly two decimals with HALF_UP,
     * so 3 gives 3.00 and 7.125 gives 7.13.
     */
    public NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets capturePicture record the whole page for sharing, not only the part on screen.
        WebView.enableSlowWholeDocumentDraw();
        setContentView(R.layout.activity_view_invoice);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Setting both minimum and maximum to 2 pads short values and rounds long ones, rather
        // than only doing one of the two.
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        // Indeterminate spinner with no progress value; setCancelable(false) keeps the back key
        // from dismissing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        billView = (WebView) findViewById(R.id.bill_view);
        paymentFab = findViewById(R.id.fab_payment);
        printFab = findViewById(R.id.fab_print);
        shareFab = findViewById(R.id.fab_share);

        // WebView debugging is a process-wide switch, so enabling it here affects every WebView in
        // the app, and only when the app's debug flag is on.
        if(AppUtils.debugEnabled){
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // JavaScript must be on because the bill terms below are a javascript: call the page has
        // to run; overview mode fits the page to the screen width, pinch zoom works without
        // on-screen buttons, and the page opens at 150 percent.
        billView.getSettings().setLoadWithOverviewMode(true);
        billView.getSettings().setJavaScriptEnabled(true);
        billView.getSettings().setDomStorageEnabled(true);
        billView.getSettings().setBuiltInZoomControls(true);
        billView.getSettings().setDisplayZoomControls(false);
        billView.setInitialScale(150);

        InvoiceDao invoiceDao = InvoiceDao.getInstance(this);

        // With no extras at all, bill stays null and the activity closes just below.
        Bundle billData = getIntent().getExtras();
        if (billData != null) {
            String billToken = billData.getString("token");
            imagePath = billData.getString("image_path", null);
            bill = invoiceDao.getInvoice(billToken);
        }

        // Returning right after finish stops the rest of onCreate, which reads bill fields on
        // almost every line.
        if(bill == null){
            finish();
            return;
        }

        setTitle(getString(R.string.txt_invoice_activity_title, bill.invoiceNo));

        // Does nothing when paymentUrl is null; ACTION_VIEW lets whichever installed app handles
        // the link's scheme open it, and a toast replaces the crash when none does.
        paymentFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bill.paymentUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(bill.paymentUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(ViewInvoiceActivity.this, "No app can open this payment link", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        printFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printBill();
            }
        });

        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareBill();
            }
        });

        // Shown before the WebView work starts; the isShowing check avoids showing the same dialog
        // twice.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        billView.setWebChromeClient(new InvoiceWebChromeClient(this));

        String vPayerDetails;
        String vExtraDetails;
        String vSellerBillDetails;
        // Default terms call setUPIPaymentURL with two empty strings; they are replaced further
        // down only when both a payment URL and its QR image exist.
        String vBillTerms = "javascript:setUPIPaymentURL('', '', true)";

        // Put the logo uri into the first item of the company details
        JSONObject billObj1 = null;
        // If the format text is not valid JSON or lacks an "items" array, the catch leaves
        // billString as the raw stored format with no "logouri" added.
        String billString = bill.format;
        try {

            Object imageuri;
            billObj1 = new JSONObject(billString);
            JSONArray item = billObj1.getJSONArray("items");
            JSONObject detail = item.getJSONObject(0);

            if(imagePath != null){
                String fileUri = String.valueOf(getFilesDir().getAbsoluteFile());
                imageuri = "file://"+fileUri+ File.separator+ getString(R.string.img_dir) + File.separator + imagePath;
            }else{
                imageuri = JSONObject.NULL;
            }

            detail.put("logouri",imageuri);
            // detail is the same object the array already holds, so these puts store the same
            // references back; the key edit happened in the put just above.
            item.put(0,detail);
            billObj1.put("items", item);
            billString = billObj1.toString();
        } catch (JSONException e) {
            if (AppUtils.debugEnabled) e.printStackTrace();
        }
        // Backslashes are doubled before each single quote gets a backslash, then the text is
        // wrapped in single quotes: It's a\b becomes 'It\'s a\\b'. Reversing the order would
        // double the backslash added before the quote, giving It\\'s, which ends the JavaScript
        // string early.
        String vCompanyDetails = "'" + escapeBackslashes(billString).replaceAll("'", "\\\\'") + "'";

        //extracting seller data from bill object
        JSONObject seller_data = new JSONObject();
        JSONArray seller_data_array = new JSONArray();
        JSONArray purchaser_data_array = new JSONArray();
        JSONObject data = new JSONObject();
        JSONObject Purchaser_data = new JSONObject();
        try {
            JSONObject billObj;
            String billstr = bill.profile;
            billObj = new JSONObject(billstr);
            JSONArray items = billObj.getJSONArray("items");
            JSONObject item = items.getJSONObject(0);

            // Only the first profile item is copied. isNull is true for both missing and JSON-null
            // keys, and putting a Java null removes the mapping, so such fields never appear in
            // the output; numbers are turned into strings by getString.
            try {
                data.put("firmname", item.isNull("firmname") ? null : item.getString("firmname"));
                data.put("address1", item.isNull("address1") ? null : item.getString("address1"));
                data.put("address2", item.isNull("address2") ? null : item.getString("address2"));
                data.put("city", item.isNull("city") ? null : item.getString("city"));
                data.put("state", item.isNull("state") ? null : item.getString("state"));
                data.put("pincode", item.isNull("pincode") ? null : item.getString("pincode"));
                data.put("tin", item.isNull("tin") ? null : item.getString("tin"));
                data.put("state_code", item.isNull("state_code") ? null : item.getString("state_code"));
                data.put("email", item.isNull("email") ? null : item.getString("email"));
                data.put("phone2", item.isNull("phone2") ? null : item.getString("phone2"));
                data.put("header", item.isNull("header") ? null : item.getString("header"));
                data.put("footer", item.isNull("footer") ? null : item.getString("footer"));
                seller_data_array.put(data);
                seller_data.put("seller_data", seller_data_array);

            } catch (JSONException e) {
                if (AppUtils.debugEnabled) e.printStackTrace();
            }
        } catch (JSONException e) {
            if (AppUtils.debugEnabled) e.printStackTrace();
        }

        // Uses only the first entry of detail's "payerdetails"; a missing, null or empty array
        // leaves purchaser_data out. addr1 and addr2 are renamed address1 and address2, while pin
        // keeps its name.
        try {
            JSONObject billObj;
            String billstr = bill.detail;
            billObj = new JSONObject(billstr);
            if (!billObj.isNull("payerdetails")) {
                JSONArray items = billObj.getJSONArray("payerdetails");
                if (items.length() > 0) {
                    JSONObject item = items.getJSONObject(0);
                    String name = item.isNull("name") ? null : item.getString("name");
                    String addr1 = item.isNull("addr1") ? null : item.getString("addr1");
                    String addr2 = item.isNull("addr2") ? null : item.getString("addr2");
                    String city = item.isNull("city") ? null : item.getString("city");
                    String state = item.isNull("state") ? null : item.getString("state");
                    String pin = item.isNull("pin") ? null : item.getString("pin");
                    String email = item.isNull("email") ? null : item.getString("email");
                    String tin = item.isNull("tin") ? null : item.getString("tin");
                    String state_code = item.isNull("state_code") ? null : item.getString("state_code");
                    String phone = item.isNull("phone") ? null : item.getString("phone");
                    Purchaser_data.put("name", name);
                    Purchaser_data.put("address1", addr1);
                    Purchaser_data.put("address2", addr2);
                    Purchaser_data.put("city", city);
                    Purchaser_data.put("state", state);
                    Purchaser_data.put("pin", pin);
                    Purchaser_data.put("email", email);
                    Purchaser_data.put("tin", tin);
                    Purchaser_data.put("state_code", state_code);
                    Purchaser_data.put("phone", phone);
                    purchaser_data_array.put(Purchaser_data);
                    seller_data.put("purchaser_data", purchaser_data_array);
                }
            }
        } catch (JSONException e) {
            if (AppUtils.debugEnabled) e.printStackTrace();

        }

        // Seller and purchaser data together
        vSellerBillDetails = "'" + escapeBackslashes(seller_data.toString()).replaceAll("'", "\\\\'") + "'";

        //to get billdetails
        vPayerDetails = "'" + escapeBackslashes(bill.detail).replaceAll("'", "\\\\'") + "'";

        //to get extradetails
        String extra = bill.payments;
        // With no payments the client receives a Java null rather than a quoted literal.
        if(extra != null) {
            vExtraDetails = "'" + escapeBackslashes(extra).replaceAll("'", "\\\\'") + "'";
        } else {
            vExtraDetails = null;
        }

        String vLayoutDetails;
        // generating layout details from bill object
        JSONObject layout_data = new JSONObject();
        try {
            JSONObject billObj;
            String billstr = bill.detail;
            billObj = new JSONObject(billstr);


            JSONArray items = null;
            if(!billObj.isNull("layoutdata")) {
                items = billObj.getJSONArray("layoutdata");
            }

            String title = null;
            String tin_prefix = null;
            if(items != null) {
                JSONObject item = items.getJSONObject(0);
                title = item.isNull("bill_title") ? null: item.getString("bill_title");
                tin_prefix = item.isNull("tin_prefix") ? null: item.getString("tin_prefix");
            }

            layout_data.put("version", 1);
            layout_data.put("title", (title != null ? title : "INVOICE"));
            // tin_prefix is added only when present, so the page must cope with the key being
            // absent.
            if(tin_prefix != null) {
                layout_data.put("tin_prefix", tin_prefix);
            }
        } catch (Exception e) {
            if (AppUtils.debugEnabled) e.printStackTrace();

        }

        // Updating layout details fom bill object
        vLayoutDetails = "'" + escapeBackslashes(layout_data.toString()).replaceAll("'", "\\\\'") + "'";

        // create bill details object from class
        JSONObject billdetails = new JSONObject();;
        try{
            billdetails.put("bill_no", bill.invoiceNo);
            //to parse date
            String billDate = bill.invoiceDate;
            if (billDate != null) {

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                try {
                    Date date = simpleDateFormat.parse(billDate);
                    TimeZone tz = TimeZone.getDefault();
                    int offset = tz.getRawOffset();
                    simpleDateFormat.setTimeZone(tz);
                    date.setTime(date.getTime() + offset);
                    simpleDateFormat.format(date);
                } catch (ParseException e) {
                    if (AppUtils.debugEnabled) e.printStackTrace();
                }
            }
            // bill_date is the stored text as is; total and status are sent as strings, not
            // numbers.
            billdetails.put("bill_date",bill.invoiceDate);
            billdetails.put("bill_total",String.valueOf(bill.amount));
            billdetails.put("bill_description",bill.description);
            billdetails.put("bill_status",String.valueOf(bill.invoiceStatus));
            billdetails.put("bill_type","1");
            billdetails.put("is_owned",false);

            // Status 1 or 2 adds the due date and bill_paid "0"; status 3 adds the paid date and
            // bill_paid "1"; any other status adds neither key.
            switch (bill.invoiceStatus) {
                case 1:
                case 2:
                    billdetails.put("bill_duedate", bill.dueDate);
                    billdetails.put("bill_paid", "0");
                    break;
                case 3:
                    billdetails.put("bill_paiddate", bill.paidDate);
                    billdetails.put("bill_paid", "1");
                    break;
            }

        } catch (Exception e){
            if (AppUtils.debugEnabled) e.printStackTrace();
        }

        String vBillDetails = "'" + escapeBackslashes(billdetails.toString()).replaceAll("'", "\\\\'") + "'";

        String upiLink = bill.paymentUrl;

        // An empty URL is treated like a missing one, greying out the pay button.
        if(upiLink != null && !upiLink.isEmpty()){
            QRCodeWriter writer = new QRCodeWriter();
            Bitmap qrImage = null;
            try {
                // Asks ZXing for a 512 by 512 code; the loop then reads the real size back from
                // the matrix and paints each module black or white into an RGB_565 bitmap.
                BitMatrix bitMatrix = writer.encode(upiLink, BarcodeFormat.QR_CODE, 512, 512);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();

                qrImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        qrImage.setPixel(x, y, bitMatrix.get(x, y)?Color.BLACK:Color.WHITE);
                    }
                }
            } catch (WriterException e) {
                if(AppUtils.debugEnabled) e.printStackTrace();
            }

            String upiqrString = null;
            String finalUPIURLS = "'" + escapeBackslashes(upiLink).replaceAll("'", "\\\\'") + "'";

            // The bitmap is stored as lossless PNG and embedded as a base64 data URI, so the page
            // needs no file for the QR image.
            if(qrImage != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                qrImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imgBytes = baos.toByteArray();
                upiqrString = "'" + "data:image/png;base64," + escapeBackslashes(Base64.encodeToString(imgBytes, Base64.DEFAULT)).replaceAll("'", "\\\\'") + "'";
            }

            // Only the QR image can be missing at this point; then the default terms stay and the
            // pay button is greyed and made unclickable.
            if(upiqrString != null && finalUPIURLS != null){
                vBillTerms = "javascript:setUPIPaymentURL(" + finalUPIURLS + "," + upiqrString + ",true" + ")";
                paymentFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)));
                paymentFab.setClickable(true);
            } else {
                paymentFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray)));
                paymentFab.setClickable(false);
            }

        } else{
            paymentFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.gray)));
            paymentFab.setClickable(false);
        }

        // Attached before the load below, so the client is in place for the template page with all
        // seven strings.
        billView.setWebViewClient(new InvoiceWebViewClient(this, vLayoutDetails, vCompanyDetails, vPayerDetails, vSellerBillDetails, vBillDetails, vExtraDetails, vBillTerms));

        //to switch between different templates
        Bill invoice = bill;
        java.util.Objects.requireNonNull(invoice);
        String formatType;
        // A format without "formattype", or one that fails to parse, falls back to Template_5; the
        // name is lowercased to fill the template path resource, so Template_5 becomes template_5.
        try {
            JSONObject jsonObject = new JSONObject(invoice.format);
            formatType =  jsonObject.getString("formattype");
        } catch (JSONException e) {
            if (AppUtils.debugEnabled) e.printStackTrace();

            // default template when no format type is stored
            formatType =  "Template_5";
        }

        String html = null;
        StringBuilder buf = new StringBuilder();
        try {
            // readLine drops line endings and the lines are appended with nothing between them, so
            // the template arrives as one long line; a read error leaves whatever was read so far,
            // possibly nothing.
            InputStream json = this.getAssets().open(getString(R.string.invoice_template_path, formatType.toLowerCase()));
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            while ((str=in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
        } catch (IOException e) {
            if (AppUtils.debugEnabled) e.printStackTrace();
        }

        html = buf.toString();
        html = html.replaceAll("\n", "");
        html = html.replaceAll("\r", "");

        // Relative scripts, styles and images in the template resolve against the app's assets
        // folder.
        String baseUrl = "file:///android_asset/";

        // load the template with the asset folder as base url
        billView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    /**
     * The regex matches one backslash and the replacement writes two, so a\b becomes a\\b; null in
     * gives null out.
     */
    public final String escapeBackslashes(String str) {
        String escapedStr = null;
        if(str != null){
            escapedStr = str.replaceAll("\\\\", "\\\\\\\\");
        }
        return  escapedStr;
    }

    /**
     * Prints what the WebView has rendered at the moment of the tap, through the system print
     * dialog with A4 preselected; the job name is the app name plus " Document".
     */
    private void printBill() {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = billView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " Document";
        android.print.PrintAttributes printAttributes = new android.print.PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        printManager.print(jobName, printAdapter, printAttributes);
    }

    /**
     * Draws the whole page, not only the visible part, into an ARGB bitmap of the page's size and
     * writes it as PNG to a new temp file in the cache folder. The file is then offered through a
     * chooser. Any exception while writing or sharing ends with the toast below, while a
     * successful start returns before it.
     */
    private void shareBill() {
        Picture picture = billView.capturePicture();
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        String errorMessage;
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            picture.draw(canvas);
            errorMessage = "Unable to share this bill";
            try {
                FileOutputStream fos;
                File imageFile = File.createTempFile("bill_", ".png", getCacheDir());
                fos= new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG,100,fos);
                fos.close();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                // Holds only the digits of the receiver's phone as PhoneUtils returns them, or an
                // empty string when that is null.
                String address = PhoneUtils.getPhoneDigits(bill.receiverTel);
                shareIntent.putExtra("address", (address != null ? address : ""));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Invoice No: " + bill.invoiceNo);
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_share_text));
                // FileProvider turns the cache file into a content URI so the receiving app can
                // read it; the authority must match a provider declared for the app, and its path
                // setup must cover the cache folder.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.lorverex.momocart.fileprovider", imageFile));
                startActivity(Intent.createChooser(shareIntent, "Share Bill"));
                return;
            } catch (Exception ignored) {
            }
        } else {
            errorMessage = getString(R.string.txt_toast_share_err);
        }

        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }
}
