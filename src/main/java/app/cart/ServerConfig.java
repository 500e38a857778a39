package app.cart;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the server table and decides which entry the cart URL uses.
 */
public class ServerConfig {
    private static ServerConfig instance = null;
    final static Map<Integer, String> certificateFiles = new HashMap<>();
    static {
        certificateFiles.put(0, "dev_virtualbox_apache.crt");
        certificateFiles.put(1, "certificate_ssl.crt");
        certificateFiles.put(2, "apache_cart.crt");
        certificateFiles.put(3, "apache_test.crt");
    }


    final static Map<Integer, String> serverUrls = new HashMap<>();
    static {
        //keys for serverUrls
        serverUrls.put(0, "https://192.168.1.6/");
        serverUrls.put(1, "https://192.168.1.6/");
        // The system property cart.server (read once, e.g. "https://127.0.0.1:8443/") points the app at another server
        serverUrls.put(2, System.getProperty("cart.server", "https://203.0.113.1/"));
        serverUrls.put(3, "https://203.0.113.2/");
        serverUrls.put(4, "https://www.shop.example/");
    }

    //returns default instance of ServerConfig class
    public static ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    //returns the cart index URL of the active server
    public String getCartIndexUrl() {
        StringBuilder serverIndexName = new StringBuilder();
        // Always key 2. Every ENDPOINT constant copies this once at class load, so switching
        // servers means changing this key and restarting the process.
        serverIndexName.append(serverUrls.get(2));
        // Appended with no separator, so every serverUrls entry must end in "/".
        serverIndexName.append("cart/v2/cartindex.php");
        return serverIndexName.toString();
    }

}
