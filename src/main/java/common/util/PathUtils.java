/*
 * Assembles request URLs in a StringBuilder the caller owns: appendBaseUrl first, then
 * appendAndBuild with the endpoint.
 */
package common.util;

import app.cart.ServerConfig;

/**
 * Builds endpoint URLs from the cart index URL and joins strings.
 */
public class PathUtils {

    //appends the cart index URL of the active server
    public static void appendBaseUrl(StringBuilder builder) {
        // Reads ServerConfig on every call, so a URL follows whichever server is active when it is
        // built.
        builder.append(ServerConfig.getInstance().getCartIndexUrl());
    }

    //appends the separator and the endpoint name and returns the whole URL
    public static String appendAndBuild(StringBuilder builder, String separator, String name) {
        builder.append(separator);
        builder.append(name);
        // The builder keeps what was appended, so reusing it would put a second endpoint after the
        // first.
        return builder.toString();
    }

    //joins the parts in order
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    //returns the text as a string ("null" for null)
    public static String wrap(String text) {
        return String.valueOf(text);
    }
}
