/*
 * After the order page finishes loading, injects the receipt JSON by calling the page's
 * setOrderReceiptData function, then calls showPrintData(false) and closes the progress dialog.
 */
package app.callbacks;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.util.PathUtils;

import com.lorverex.momocart.activities.ViewOrderActivity;

public class ReceiptWebViewClient extends WebViewClient {

    public final ViewOrderActivity activity;
    public final String receiptJson;

    public ReceiptWebViewClient(final ViewOrderActivity activity, final String receiptJson) {
        this.activity = activity;
        this.receiptJson = receiptJson;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Posting to the WebView's queue runs the script calls on the UI thread after the current
        // callback returns.
        activity.webView.post(new Runnable() {
            @Override
            public void run() {
                // The receipt JSON is placed between the call prefix and a closing parenthesis, so
                // it must form a valid JavaScript argument.
                final String javascript = PathUtils.concat(
                        PathUtils.wrap("javascript:setOrderReceiptData("),
                        receiptJson, ")");
                activity.webView.loadUrl(javascript);
                activity.webView.loadUrl("javascript:showPrintData(false)");
                activity.progressDialog.dismiss();
            }
        });
    }
}
