/*
 * Shows one order: it looks up the order named by the "order_token" extra, fills a header with
 * date, number and amount, colours a five-step progress track from the order state, and renders a
 * receipt page in a WebView from a bundled HTML asset that is fed the order as JSON. refreshViews
 * does all of this drawing; it runs on create and again whenever the order repository reports a
 * change to this order. The options menu opens or fetches the invoice, prints the WebView, dials
 * the merchant or asks the server to cancel, with background tasks reporting back through listener
 * objects that hold this activity. The cancel item's enabled state follows the order state through
 * updateCancelState.
 */
package com.lorverex.momocart.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import app.callbacks.BaseActivity;
import app.callbacks.OrderDetailChromeClient;
import app.callbacks.ReceiptWebViewClient;
import app.callbacks.ViewOrderInvoiceListener;
import app.callbacks.ViewOrderStateListener;
import app.cart.InvoiceFetcher;
import app.cart.SetOrderStateTask;
import app.database.InvoiceDao;
import app.database.MerchantStore;
import app.database.OrdersInfo;
import app.model.Order;
import app.model.Merchant;
import app.util.AppUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorverex.momocart.R;

import common.phone.PhoneUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only onOrderUpdated acts on repository callbacks; the insert, reject and refresh callbacks are
 * left empty.
 */
public class ViewOrderActivity extends BaseActivity implements OrdersInfo.OrderCallback {


    public TextView amountView;
    public TextView openTimeView, acceptRejectTimeView, readyTimeView, shippedTimeView, deliveryTimeView;
    public FloatingActionButton openButton, acceptRejectButton, readyButton, shippedButton, deliveredButton;
    public TextView openLabel, acceptRejectLabel, readyLabel, shippedLabel, deliveredLabel;
    public TextView orderNumberView, orderDateView;
    public WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateCancelState checks it before use.
     */
    public MenuItem cancelMenuItem;

    /**
     * The order on screen, replaced by a fresh copy from the repository on each matching update;
     * everything after the null check in onCreate assumes it is set.
     */
    public Order order;
    public OrdersInfo orderRepository;
    public InvoiceDao invoiceStore;
    /**
     * One spinner shared by the invoice fetch and the cancel task; it is not cancelable, so the
     * screen waits until something dismisses it.
     */
    public ProgressDialog progressDialog;
    /**
     * Uses the device locale and is fixed in onCreate to exactly two decimals with HALF_UP, so in
     * an English locale 7.125 shows as 7.13 and 3 as 3.00.
     */
    public NumberFormat amountFormat = NumberFormat.getInstance(Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_order);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setMaximumFractionDigits(2);
        amountFormat.setRoundingMode(RoundingMode.HALF_UP);

        // The repository is a shared instance; this activity registers with a Handler made on the
        // UI thread's looper and must unregister in onDestroy.
        orderRepository = OrdersInfo.getInstance(this);
        orderRepository.addListener(this, new Handler());

        invoiceStore = InvoiceDao.getInstance(ViewOrderActivity.this);

        // Without extras, or with a token the repository does not know, order stays null and the
        // activity closes before any view is bound; the return keeps refreshViews from
        // dereferencing it.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            String orderToken = extras.getString("order_token");
            order = orderRepository.getOrder(orderToken);
        }

        if(order == null) {
            finish();
            return;
        }

        setTitle(order.orderNumber);

        orderDateView = (TextView)findViewById(R.id.order_date);
        orderNumberView = (TextView)findViewById(R.id.order_number);
        amountView = (TextView) findViewById(R.id.total_amount);

        openButton = (FloatingActionButton)findViewById(R.id.open);
        acceptRejectButton = (FloatingActionButton)findViewById(R.id.accepted_rejected);
        readyButton = (FloatingActionButton)findViewById(R.id.ready);
        shippedButton = (FloatingActionButton)findViewById(R.id.shipped);
        deliveredButton = (FloatingActionButton)findViewById(R.id.delivered);

        openTimeView = (TextView) findViewById(R.id.open_time);
        acceptRejectTimeView = (TextView)findViewById(R.id.accept_reject_time);
        readyTimeView = (TextView)findViewById(R.id.ready_time);
        shippedTimeView = (TextView)findViewById(R.id.shipped_time);
        deliveryTimeView = (TextView)findViewById(R.id.delivery_time);

        acceptRejectLabel = (TextView)findViewById(R.id.text_accept_reject);
        webView = (WebView)findViewById(R.id.webview);
        openLabel = (TextView)findViewById(R.id.text_open);
        readyLabel = (TextView)findViewById(R.id.text_ready);
        shippedLabel = (TextView)findViewById(R.id.text_shipped);
        deliveredLabel = (TextView)findViewById(R.id.text_delivered);

        TextView callButton = (TextView)findViewById(R.id.call);
        TextView chatButton = (TextView)findViewById(R.id.chat);

        // JavaScript and DOM storage are turned on for the receipt page; wide viewport with
        // overview mode fits the page to the screen width, and pinch zoom works without on-screen
        // zoom buttons.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // Remote inspection of WebView content is turned on only when AppUtils.debugEnabled is
        // set.
        if(AppUtils.debugEnabled)
            WebView.setWebContentsDebuggingEnabled(true);

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMerchant();
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(order != null){
                    // The chat link puts the fixed prefix 91 before the digits from PhoneUtils; a
                    // null result means no usable number and gives a short toast instead.
                    String phoneNumber = PhoneUtils.getPhoneDigits(order.telephone);
                    if(phoneNumber != null){
                        String url = "https://api.whatsapp.com/send?phone=91" + phoneNumber;
                        Intent chatIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(chatIntent);
                    }
                    else {
                        Toast.makeText(ViewOrderActivity.this, getString(R.string.txt_no_telephone_msg), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // First draw; later draws come from onOrderUpdated.
        refreshViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_order, menu);

        MenuItem invoiceButton = menu.findItem(R.id.action_invoice);
        cancelMenuItem = menu.findItem(R.id.action_cancel);

        // Until the order is known, both items keep their menu defaults. Invoice needs the
        // invoice token. This is also where cancelMenuItem gets set,
        // which updateCancelState relies on.
        if(order != null) {
            invoiceButton.setEnabled(order.invoiceToken != null);
            updateCancelState();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // A locally stored invoice opens at once. Otherwise it is fetched with the order token and the
        // invoice token, and the listener carries on from there.
        if(id == R.id.action_invoice){
            // With a null invoice token nothing happens here, and the item is disabled in that
            // case anyway.
            String invoiceToken = order.invoiceToken;
            String orderToken = order.orderToken;
            if(invoiceToken != null){
                if (invoiceStore.getInvoice(invoiceToken) != null) {
                    openInvoice(invoiceToken);
                }
                else {
                    // The isShowing check keeps a repeated tap from calling show again while a
                    // fetch is still running.
                    if(!progressDialog.isShowing())
                        progressDialog.show();

                    // InvoiceFetcher gets the order token first, then the invoice token;
                    // ViewOrderInvoiceListener holds this activity to finish the flow.
                    InvoiceFetcher task = new InvoiceFetcher(this,
                            new ViewOrderInvoiceListener(this));
                    task.execute(orderToken, invoiceToken);
                }
            }
        }

        if(id == R.id.action_print){
            // Prints whatever the WebView currently shows, on A4 paper, under a job name made of
            // the app name plus " Document".
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printDocumentAdapter = webView.createPrintDocumentAdapter();
            String jobName = getString(R.string.app_name) + " Document";

            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            printManager.print(jobName, printDocumentAdapter, builder.build());
        }

        if(id == R.id.action_call){
            callMerchant();
        }

        if(id == R.id.action_cancel){
            // Cancelling goes through the server, so the network is checked first; offline, only a
            // long toast appears and the order stays as it is. Online, the literal CANCELLED is
            // sent with the order token and the result goes to ViewOrderStateListener.
            if(AppUtils.isNetworkAvailable(this)) {
                if (!progressDialog.isShowing())
                    progressDialog.show();

                SetOrderStateTask task = new SetOrderStateTask(this, new ViewOrderStateListener(this));
                task.execute(order.orderToken, "CANCELLED");
            }
            else {
                Toast.makeText(this, getString(R.string.txt_network_err_1), Toast.LENGTH_LONG).show();
            }
        }

        // Every branch falls through to here, so the result is always the superclass's answer,
        // even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up in the action bar behaves like Back.
        onBackPressed();
        return true;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so the user still places the
     * call and no call permission is needed. Unlike the chat button, an empty number also counts
     * as missing.
     */
    public final void callMerchant(){
        if(order != null){
            String phoneNumber = PhoneUtils.getDialNumber(order.telephone, this);
            if(phoneNumber != null && !phoneNumber.isEmpty()){
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
            }
            else {
                Toast.makeText(ViewOrderActivity.this, getString(R.string.txt_no_telephone_msg),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The image_path extra is filled from the merchant's image name. It is left out when the
     * merchant or that field is null, so the receiving screen has to cope with it missing.
     */
    public final void openInvoice(String invoiceToken){
        Intent intent = new Intent(this, ViewInvoiceActivity.class);
        intent.putExtra("token", invoiceToken);

        String imageName = null;
        MerchantStore merchantStore = MerchantStore.getInstance(this);
        // The merchant is looked up by the order's catalogue token.
        Merchant merchant = merchantStore.getMerchant(order.catalogueToken);
        if(merchant != null)
            imageName = merchant.imageName;

        if(imageName != null)
            intent.putExtra("image_path", imageName);

        startActivity(intent);
    }

    /**
     * Cancel stays enabled for every state except CANCELLED, SHIPPED and DELIVERED, including
     * states not listed here. This requires a non-null description. Before the menu is inflated
     * there is no item to set; onCreateOptionsMenu sets it then.
     */
    public final void updateCancelState(){
        String orderState = order.orderState;
        // For example SHIPPED gives false, while OPEN or PREPARED give true.
        boolean canCancel = !(orderState.equals("CANCELLED") ||
                orderState.equals("SHIPPED") ||
                    orderState.equals("DELIVERED"));
        if (cancelMenuItem != null)
            cancelMenuItem.setEnabled(canCancel);
    }

    /**
     * Left empty: a newly inserted order does not change the one shown here.
     */
    @Override
    public void onOrderInserted(String orderToken) {

    }

    @Override
    public void onOrderUpdated(String orderToken) {
        // A sync batch reports every order it saved; this screen follows only its own.
        if(order == null || !order.orderToken.equals(orderToken))
            return;
        // Re-reading by token picks up the stored state and dates before the menu item and the
        // views are redrawn.
        order = orderRepository.getOrder(orderToken);
        updateCancelState();
        refreshViews();
    }

    @Override
    public void onOrderRejected(String orderToken) {

    }

    @Override
    public void onRefresh() {

    }

    /**
     * Leaves the view untouched unless the time is after the epoch, so steps the order never
     * reached keep their layout look. The same-day test compares yyyyMMdd in the device time zone;
     * a later day shows day, month and time such as 04, Mar and 09:05PM, with English month and
     * AM/PM from Locale.US.
     */
    public final void showTime(TextView textView, Calendar calendar){
        if(calendar.getTimeInMillis() > 0){
            String orderToday = new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime());
            String orderDate = new SimpleDateFormat("dd", Locale.US).format(calendar.getTime());
            String orderMonth = new SimpleDateFormat("MMM", Locale.US).format(calendar.getTime());
            String orderTime = new SimpleDateFormat("hh:mma", Locale.US).format(calendar.getTime());
            String timeText;

            // On the same calendar day as today, the short form with only the time is used.
            if(orderToday.equals(new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime())))
                timeText = getString(R.string.txt_order_time_2, orderTime);
            else
                timeText = getString(R.string.txt_order_time_1, orderDate, orderMonth, orderTime);

            textView.setText(timeText);
            textView.setTextColor(getResources().getColor(R.color.black));
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accent tint plus enabled marks a reached step; disableButtons undoes both with dim gray.
     */
    public final void enableButtons(FloatingActionButton ...buttons){
        for(FloatingActionButton button : buttons){
            button.setEnabled(true);
            button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        }
    }

    public final void disableButtons(FloatingActionButton ...buttons){
        for(FloatingActionButton button : buttons){
            button.setEnabled(false);
            button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.dim_gray)));
        }
    }

    public final void refreshViews(){
        Calendar openCalendar = AppUtils.toCalendar(order.orderDate);
        // The order-date string takes the day, month and year in that order.
        String year = new SimpleDateFormat("yyyy", Locale.US).format(openCalendar.getTime());
        String day = new SimpleDateFormat("dd", Locale.US).format(openCalendar.getTime());
        String month = new SimpleDateFormat("MMM", Locale.US).format(openCalendar.getTime());

        // The item count is formatted with two decimals like the amount, so 3 items read 3.00.
        double quantity = order.itemCount();
        double rate = order.amount;
        String currency = order.getCurrency();
        String orderState = order.orderState;
        boolean priceHidden = order.isPriceHidden();

        Calendar acceptedCalendar = AppUtils.toCalendar(order.acceptedDate);
        Calendar rejectedCalendar = AppUtils.toCalendar(order.rejectedDate);
        Calendar preparedCalendar = AppUtils.toCalendar(order.readyDate);
        Calendar shippedCalendar = AppUtils.toCalendar(order.shipDate);
        Calendar deliveredCalendar = AppUtils.toCalendar(order.completeDate);
        Calendar cancelledCalendar = AppUtils.toCalendar(order.cancelDate);

        String orderDate = getString(R.string.txt_order_date, day, month, year);
        orderDateView.setText(orderDate);
        orderNumberView.setText(order.orderNumber);
        String amountText;

        // Hidden prices show only the count; otherwise currency, amount and count are shown. Only
        // a count above 1 picks the plural string, so 1 or 0 uses the singular one; a count of 2
        // with amount 7.125 gives txt_order_amount_2 with 7.13 and 2.00.
        if(priceHidden){
            if(quantity > 1)
                amountText = getString(R.string.txt_order_amount_4, amountFormat.format(quantity));
            else
                amountText = getString(R.string.txt_order_amount_3, amountFormat.format(quantity));
        }
        else {
            if(quantity > 1){
                amountText = getString(R.string.txt_order_amount_2, currency,
                        amountFormat.format(rate), amountFormat.format(quantity));
            }
            else {
                amountText = getString(R.string.txt_order_amount_1, currency,
                        amountFormat.format(rate), amountFormat.format(quantity));
            }
        }

        amountView.setText(amountText);

        // Each state enables the buttons of every step reached so far and darkens their labels; a
        // string matching no case leaves the track as the layout or an earlier draw set it.
        // orderState must be non-null, because a switch on a null String throws.
        switch (orderState) {
            case "DELIVERED":
                enableButtons(openButton, acceptRejectButton, readyButton, shippedButton, deliveredButton);
                openLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setTextColor(getResources().getColor(R.color.black));
                readyLabel.setTextColor(getResources().getColor(R.color.black));
                shippedLabel.setTextColor(getResources().getColor(R.color.black));
                deliveredLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setText(R.string.txt_accepted);

                showTime(openTimeView, openCalendar);
                showTime(acceptRejectTimeView, acceptedCalendar);
                showTime(readyTimeView, preparedCalendar);
                showTime(shippedTimeView, shippedCalendar);
                showTime(deliveryTimeView, deliveredCalendar);
                break;

            case "OPEN":
                enableButtons(openButton);
                disableButtons(acceptRejectButton, readyButton, shippedButton, deliveredButton);
                openLabel.setTextColor(getResources().getColor(R.color.black));

                showTime(openTimeView, openCalendar);
                break;

            case "ACCEPTED":
                enableButtons(openButton, acceptRejectButton);
                disableButtons(readyButton, shippedButton, deliveredButton);
                openLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setText(R.string.txt_accepted);
                acceptRejectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.check_all_white));

                showTime(openTimeView, openCalendar);
                showTime(acceptRejectTimeView, acceptedCalendar);
                break;

            case "REJECTED":
                enableButtons(openButton, acceptRejectButton);
                disableButtons(readyButton, shippedButton, deliveredButton);
                // The red tint has to follow enableButtons, which would otherwise replace it with
                // the accent colour.
                acceptRejectButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.indian_red)));
                openLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setText(getString(R.string.txt_state_rejected));
                acceptRejectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_white_24dp));

                showTime(openTimeView, openCalendar);
                // For a rejection the second step shows the rejection time instead of the
                // acceptance time; CANCELLED does the same with the cancel time.
                showTime(acceptRejectTimeView, rejectedCalendar);
                break;

            case "CANCELLED":
                enableButtons(openButton, acceptRejectButton);
                disableButtons(readyButton, shippedButton, deliveredButton);
                acceptRejectButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.indian_red)));
                openLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setText(getString(R.string.txt_state_cancelled));
                acceptRejectButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_close_white_24dp));

                showTime(openTimeView, openCalendar);
                showTime(acceptRejectTimeView, cancelledCalendar);
                break;

            case "PREPARED":
                enableButtons(openButton, acceptRejectButton, readyButton);
                disableButtons(shippedButton, deliveredButton);
                openLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setTextColor(getResources().getColor(R.color.black));
                readyLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setText(R.string.txt_accepted);

                showTime(openTimeView, openCalendar);
                showTime(acceptRejectTimeView, acceptedCalendar);
                showTime(readyTimeView, preparedCalendar);
                break;

            case "SHIPPED":
                enableButtons(openButton, acceptRejectButton, readyButton, shippedButton);
                disableButtons(deliveredButton);
                openLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setTextColor(getResources().getColor(R.color.black));
                readyLabel.setTextColor(getResources().getColor(R.color.black));
                shippedLabel.setTextColor(getResources().getColor(R.color.black));
                acceptRejectLabel.setText(R.string.txt_accepted);

                showTime(openTimeView, openCalendar);
                showTime(acceptRejectTimeView, acceptedCalendar);
                showTime(readyTimeView, preparedCalendar);
                showTime(shippedTimeView, shippedCalendar);
                break;
        }

        if(AppUtils.debugEnabled)
            WebView.setWebContentsDebuggingEnabled(true);

        // A new chrome client is set on each redraw.
        WebChromeClient webChromeClient = new OrderDetailChromeClient(this);
        webView.setWebChromeClient(webChromeClient);

        String jsonString;
        JSONObject jsonObject = new JSONObject();

        // An orderDetails or customerDetails that fails to parse leaves null, and org.json's put with a
        // null value removes the key, so orderdetail or customerdetail is simply absent. Any other
        // failure keeps the fields added so far, and the page still loads.
        try {
            JSONObject orderDetailObject = null;
            try {
                orderDetailObject = new JSONObject(order.orderDetails);
            } catch (JSONException e) {
                if(AppUtils.debugEnabled)
                    e.printStackTrace();
            }
            jsonObject.put("orderdetail", orderDetailObject);

            JSONObject customerJSONDetail = null;
            try {
                customerJSONDetail = new JSONObject(order.customerDetails);

            } catch (JSONException e) {
                if(AppUtils.debugEnabled)
                    e.printStackTrace();
            }
            jsonObject.put("customerdetail", customerJSONDetail);

            // The dates go into the JSON as their stored strings, not as the parsed calendars.
            jsonObject.put("orderstate", order.orderState);
            jsonObject.put("ordernumber", order.orderNumber);
            jsonObject.put("orderplaceddate", order.orderDate);
            jsonObject.put("orderaccepteddate", order.acceptedDate);
            jsonObject.put("orderrejecteddate", order.rejectedDate);
            jsonObject.put("orderreadydate", order.readyDate);
            jsonObject.put("ordershippeddate", order.shipDate);
            jsonObject.put("ordercompleteddate", order.completeDate);
            jsonObject.put("ordercancelleddate", order.cancelDate);

        } catch (Exception ex) {
            if(AppUtils.debugEnabled)
                ex.printStackTrace();
        }

        // The JSON becomes a single-quoted JavaScript string literal for ReceiptWebViewClient.
        // Backslashes are doubled before quotes are escaped, because the other order would double
        // the backslashes just added for the quotes. For example it's becomes it\'s, and a JSON \n
        // becomes \\n, so JavaScript's own unescaping gives back the JSON intact.
        jsonString = jsonObject.toString();
        jsonString = jsonString != null ? jsonString.replaceAll("\\\\", "\\\\\\\\") : null;
        jsonString = jsonString.replaceAll("'", "\\\\'");
        jsonString = "'" + jsonString + "'";
        WebViewClient webViewClient = new ReceiptWebViewClient(this, jsonString);
        webView.setWebViewClient(webViewClient);
        String htmlString;
        StringBuilder builder = new StringBuilder();

        try {
            // The asset path comes from a string resource and the file is read as UTF-8. readLine
            // drops line ends and the lines are joined with nothing between them, so the page's
            // scripts must not rely on line breaks such as // comments. If reading fails, whatever
            // was read so far, possibly nothing, is loaded.
            InputStream inputStream = getAssets().open(getString(R.string.order_receipt_path));
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            while((htmlString = in.readLine()) != null) {
                builder.append(htmlString);
            }

            in.close();

        } catch (IOException e) {
            if(AppUtils.debugEnabled)
                e.printStackTrace();
        }

        htmlString = builder.toString();
        htmlString = htmlString.replaceAll("\n", "");
        htmlString = htmlString.replaceAll("\r", "");
        // The asset base URL lets relative references in the page, such as scripts or images,
        // resolve from the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the shared repository stops calling back into a destroyed activity; this
        // also runs when onCreate finished early, since the listener was added before the order
        // check.
        orderRepository.removeListener(this);
    }
}
