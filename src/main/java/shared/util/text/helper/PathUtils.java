package shared.util.text.helper;

import app.cart.ServerConfig;

/**
 * Builds endpoint URLs from the cart index URL.
 */
public class PathUtils {

    //appends the cart index URL of the active server
    public static void appendBaseUrl(StringBuilder builder) {
        builder.append(ServerConfig.getInstance().getCartIndexUrl());
    }

    //appends the separator and the endpoint name and returns the whole URL
    public static String join(StringBuilder builder, String separator, String name) {
        builder.append(separator);
        builder.append(name);
        return builder.toString();
    }
}
