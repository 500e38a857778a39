/*
 * WebView chrome client that formats each JavaScript console message with its line number and
 * source, and logs it only when debug is enabled.
 */
package app.callbacks;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import app.util.AppUtils;

import com.lorverex.momocart.activities.ViewOrderActivity;

public class OrderDetailChromeClient extends WebChromeClient {

    /**
     * The activity argument is not stored.
     */
    public OrderDetailChromeClient(final ViewOrderActivity activity) {
        super();
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        final String input =  consoleMessage.message() + " From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();
        if (AppUtils.debugEnabled) {
            Log.d("OrderDetailActivity", input);
        }
        // Returning the superclass result keeps the default console handling.
        return super.onConsoleMessage(consoleMessage);
    }
}
