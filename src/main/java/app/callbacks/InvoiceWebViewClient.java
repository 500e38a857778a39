/*
 * Fills the invoice page after it loads. The bill data strings are captured at construction. When
 * loading finishes, each one is passed to a set function in the page's JavaScript. The page is
 * then asked to set its language, an optional script URL is loaded and the progress dialog is
 * closed. The page must define every function called here.
 */
package app.callbacks;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorverex.momocart.activities.ViewInvoiceActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves the invoice web view.
 */
public class InvoiceWebViewClient extends WebViewClient {
    public final ViewInvoiceActivity activity;
    public final String billLayout;
    public final String billFormat;
    public final String billDetail;
    public final String sellerPurchaser;
    public final String billMetaData;
    public final String paymentDetail;
    public final String script;

    public InvoiceWebViewClient(ViewInvoiceActivity activity, String billLayout, String billFormat, String billDetail, String sellerPurchaser, String billMetaData, String paymentDetail, String script) {
        this.activity = activity;
        this.billLayout = billLayout;
        this.billFormat = billFormat;
        this.billDetail = billDetail;
        this.sellerPurchaser = sellerPurchaser;
        this.billMetaData = billMetaData;
        this.paymentDetail = paymentDetail;
        this.script = script;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Posting to billView queues the calls on that view's thread after the current work
        // instead of running them inside this callback.
        activity.billView.post(new Runnable() {
            @Override
            public void run() {
                // Data is pushed in this fixed order and setLanguage runs only after all of it is
                // set.
                String billLayoutJS = "setBillLayout(" + jsonLiteral(billLayout) + ")";
                activity.billView.evaluateJavascript(billLayoutJS, null);
                String billFormat2JS = "setBillFormat2(" + jsonLiteral(billFormat) + ")";
                activity.billView.evaluateJavascript(billFormat2JS, null);
                String billDetailJS = "setBillDetail(" + jsonLiteral(billDetail) + ")";
                activity.billView.evaluateJavascript(billDetailJS, null);
                String sellerPurchaserDetailJS = "setSellerPurchaserDetail(" + jsonLiteral(sellerPurchaser) + ")";
                activity.billView.evaluateJavascript(sellerPurchaserDetailJS, null);
                String billMetaDataJS = "setBillMetaData(" + jsonLiteral(billMetaData) + ")";
                activity.billView.evaluateJavascript(billMetaDataJS, null);
                String paymentDetailJS = "setPaymentDetail(" + jsonLiteral(paymentDetail) + ")";
                activity.billView.evaluateJavascript(paymentDetailJS, null);
                activity.billView.evaluateJavascript("setLanguage()", null);
                // A null script skips this step; otherwise it is loaded as a URL after the data
                // calls.
                if (script != null) activity.billView.loadUrl(script);
                // Closing the dialog last keeps it up until every call has been queued.
                if (activity.progressDialog.isShowing()) activity.progressDialog.dismiss();
            }
        });
    }

    /**
     * Turns a stored value into JavaScript source for one argument. A value the tokener reads as
     * JSON keeps its type: {"a":1} stays an object and 12 stays a number. A value read as a
     * string, such as the bare word abc, is re-quoted as "abc". null gives the literal null. Input
     * the tokener rejects is quoted whole, and JSONObject.quote escapes quotes and backslashes so
     * the result stays one string argument.
     */
    private static String jsonLiteral(String value) {
        if (value == null) return "null";
        try {
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed instanceof String) return JSONObject.quote((String) parsed);
            if (parsed instanceof Number) return JSONObject.numberToString((Number) parsed);
            return String.valueOf(parsed);
        } catch (JSONException e) {
            return JSONObject.quote(value);
        }
    }
}
