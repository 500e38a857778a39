/*
 * Copies messages from the invoice page's JavaScript console to logcat, with line number and
 * source, when debugging is on. The default WebChromeClient handling still runs afterward.
 */
package app.callbacks;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.lorverex.momocart.activities.ViewInvoiceActivity;

import app.util.AppUtils;

/**
 * Handles the web view's chrome (for example the debug console).
 */
public class InvoiceWebChromeClient extends WebChromeClient {
    public InvoiceWebChromeClient(ViewInvoiceActivity activity) {
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String error = consoleMessage.message() + " From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();
        if (AppUtils.debugEnabled) Log.d("ViewInvoiceActivity", error);
        return super.onConsoleMessage(consoleMessage);
    }
}
