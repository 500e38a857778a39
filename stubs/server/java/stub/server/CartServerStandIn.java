// Stands in for the shop's backend server, which cannot be had here: its cart API
// (POST <server>/cart/v2/cartindex.php/<endpoint> and <server>/cart/v2/index.php/getproductcategories,
// form-encoded UTF-8, answered by [{"last_error": N}, {"<endpoint>": payload}]) and the images whose URLs it
// hands out. HTTPS on 127.0.0.1 with the certificate the app pins (src/main/assets/apache_cart.crt).
// Shops, products, images, categories, the sample invoice and the version settings come from data/shops.json;
// users, sessions, orders, favourites, ratings, addresses, preferences and feedback are kept in memory.
// The seller's side (a shop changing an order's state, linking an invoice) is reached by form POSTs on
// /standin/seller/orderstate and /standin/seller/linkinvoice; /standin/version changes the version settings.
// For runs and tests on this machine only.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartServerStandIn {
    /** Password of standin-server.p12 (the server's key) and standin-truststore.p12 (its certificate). */
    public static final String PASSWORD = "standin";
    /** The sign-in stand-in's ID token is exactly this prefix followed by the phone number. */
    public static final String ID_TOKEN_PREFIX = "stand-in-id-token:";
    public static final int OK = 0, BAD_SESSION = 1001, BAD_REQUEST = 1002, WRONG_TIME = 1009, VERSION_EXPIRED = 1010;

    private static final String CART_PATH = "/cart/v2/cartindex.php/";
    private static final String CATEGORIES_PATH = "/cart/v2/index.php/getproductcategories";
    private static final String IMAGE_PATH = "/images/";
    private static final List<String> ORDER_STATES = Arrays.asList("OPEN", "ACCEPTED", "REJECTED", "PREPARED", "SHIPPED", "DELIVERED", "CANCELLED");

    private final HttpsServer server;
    private final File dataDir;
    private final JSONObject version;
    private final JSONArray categories;
    private final Map<String, JSONObject> shops = new LinkedHashMap<>();              // cataloguetoken -> shop
    private final Map<String, JSONObject> invoices = new LinkedHashMap<>();           // invoicetoken -> invoice
    private final Set<String> imageFiles = new LinkedHashSet<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();              // pubtoken -> user
    private final Map<String, String> sessions = new HashMap<>();                     // session token -> pubtoken
    private final Map<String, Set<String>> favourites = new HashMap<>();              // pubtoken -> cataloguetokens
    private final Map<String, List<JSONObject>> reviews = new HashMap<>();            // cataloguetoken -> reviews
    private final Map<String, Map<String, JSONObject>> addresses = new HashMap<>();   // pubtoken -> addresstoken -> address
    private final Map<String, Map<String, JSONObject>> prefs = new HashMap<>();       // pubtoken -> prefname -> pref
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts the stand-in on the port (0 = a free one), reading stubs/server under the working directory. */
    public static CartServerStandIn start(int port) throws Exception {
        return start(port, new File("stubs/server"));
    }

    /** dir holds standin-server.p12 and data/shops.json with the images. */
    public static CartServerStandIn start(int port, File dir) throws Exception {
        return new CartServerStandIn(port, dir);
    }

    /** Run with: port [stand-in folder], e.g. 8443 stubs/server */
    public static void main(String[] args) throws Exception {
        CartServerStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("Shop server stand-in listening at " + standIn.baseUrl());
    }

    private CartServerStandIn(int port, File dir) throws Exception {
        dataDir = new File(dir, "data");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "shops.json").toPath()), StandardCharsets.UTF_8));
        version = data.getJSONObject("version");
        categories = data.getJSONArray("categories");
        JSONArray shopList = data.getJSONArray("shops");
        for (int i = 0; i < shopList.length(); i++) {
            JSONObject shop = shopList.getJSONObject(i);
            String token = shop.getString("cataloguetoken");
            shops.put(token, shop);
            imageFiles.add(shop.getString("logo"));
            List<JSONObject> shopReviews = new ArrayList<>();
            for (JSONObject review : objects(shop.getJSONArray("reviews"))) {
                shopReviews.add(review);
            }
            reviews.put(token, shopReviews);
            for (JSONObject product : objects(shop.getJSONArray("products"))) {
                for (JSONObject image : objects(product.getJSONArray("images"))) {
                    imageFiles.add(image.getString("file"));
                }
            }
        }
        for (JSONObject invoice : objects(data.getJSONArray("invoices"))) {
            // The app reads these four as text holding JSON
            for (String key : new String[]{"profiledetail", "formatdetail", "detail", "payments"}) {
                invoice.put(key, invoice.get(key).toString());
            }
            invoices.put(invoice.getString("invoicetoken"), invoice);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "standin-server.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        // No provider named: inside Robolectric Conscrypt comes first, and naming SunJSSE there breaks TLS
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's cart.server setting, e.g. https://127.0.0.1:8443/ */
    public String baseUrl() {
        return "https://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.startsWith(IMAGE_PATH) && imageFiles.contains(path.substring(IMAGE_PATH.length()))) {
                send(exchange, 200, "image/png", Files.readAllBytes(new File(dataDir, path.substring(IMAGE_PATH.length())).toPath()));
                return;
            }
            JSONArray answer = null;
            if (method.equals("POST")) {
                Map<String, String> form = readForm(exchange);
                synchronized (this) {
                    try {
                        if (path.startsWith(CART_PATH)) {
                            answer = cart(path.substring(CART_PATH.length()), form);
                        } else if (path.equals(CATEGORIES_PATH)) {
                            answer = reply("getproductcategories", categories);
                        } else if (path.startsWith("/standin/")) {
                            answer = standIn(path.substring("/standin/".length()), form);
                        }
                    } catch (JSONException | RuntimeException e) {
                        answer = status(BAD_REQUEST);
                    }
                }
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JSONArray cart(String endpoint, Map<String, String> form) throws JSONException {
        switch (endpoint) {
            case "signinwithfirebase":
                return signIn(form.get("firebasetoken"));
            case "getcartversionexpiry":
                return versionExpiry(Long.parseLong(form.get("time")), form.get("major_version") + "." + form.get("minor_version"));
        }
        String session = form.get("token");
        JSONObject user = session == null ? null : users.get(sessions.get(session));
        if (user == null) {
            return status(BAD_SESSION);
        }
        String me = user.getString("pubtoken");
        JSONObject shop = form.get("cataloguetoken") == null ? null : shops.get(form.get("cataloguetoken"));
        switch (endpoint) {
            case "logoutcart":
                if ("1".equals(form.get("alldevices"))) {
                    sessions.values().removeIf(me::equals);
                } else {
                    sessions.remove(session);
                }
                return status(OK);
            case "updatecartgcmtoken":
                user.put("gcmtoken", form.get("gcmtoken"));
                return status(OK);
            case "getcartuserdata":
                return reply(endpoint, userData(user));
            case "updateuserdata":
                if (form.containsKey("email") && !form.get("email").equals(user.optString("email"))) {
                    user.put("emailverified", 0);
                }
                for (String key : new String[]{"name", "city", "email", "areacode", "state", "country"}) {
                    if (form.containsKey(key)) {
                        user.put(key, form.get(key));
                    }
                }
                return status(OK);
            case "updatetelephone": {
                // The new number is read from the same unsigned prefixed token that signIn
                // accepts, not from a Firebase ID token that would have to be checked first.
                String phone = phoneOf(form.get("firebasetoken"));
                JSONObject owner = phone == null ? null : userByPhone(phone);
                if (phone == null || (owner != null && owner != user)) {
                    return status(BAD_REQUEST);
                }
                user.put("telephone", phone);
                return reply(endpoint, new JSONArray().put(new JSONObject().put("telephone", phone)));
            }
            case "searchmerchants":
                return reply(endpoint, search(new JSONObject(form.get("searchparams"))));
            case "getmerchantprofile": {
                // Every listed shop is sent whatever the updatedate, so ratings stay current
                JSONArray profiles = new JSONArray();
                for (String token : strings(new JSONArray(form.get("merchantlist")))) {
                    if (shops.containsKey(token)) {
                        profiles.put(profile(shops.get(token), me));
                    }
                }
                return reply(endpoint, profiles);
            }
            case "getmerchantproductlist":
                return reply(endpoint, productList(shop));
            case "getproductimagetokenlist": {
                JSONArray images = new JSONArray();
                List<String> wanted = strings(new JSONArray(form.get("producttokenlist")));
                for (JSONObject product : shop == null ? new ArrayList<JSONObject>() : objects(shop.getJSONArray("products"))) {
                    if (wanted.contains(product.getString("producttoken"))) {
                        for (JSONObject image : objects(product.getJSONArray("images"))) {
                            images.put(new JSONObject().put("producttoken", product.getString("producttoken"))
                                    .put("productimagetoken", image.getString("token")));
                        }
                    }
                }
                return reply(endpoint, images);
            }
            case "getproductimageurl": {
                JSONArray urls = new JSONArray();
                for (JSONObject asked : objects(new JSONArray(form.get("productimagetokenlist")))) {
                    JSONObject image = image(shop, asked.getString("producttoken"), asked.getString("productimagetoken"));
                    if (image != null) {
                        urls.put(new JSONObject(asked.toString()).put("downloadurl", baseUrl() + IMAGE_PATH.substring(1) + image.getString("file")));
                    }
                }
                return reply(endpoint, urls);
            }
            case "addfavmerchant":
            case "deletefavmerchant": {
                if (shop == null) {
                    return status(BAD_REQUEST);
                }
                Set<String> mine = favourites.computeIfAbsent(me, k -> new LinkedHashSet<>());
                if (endpoint.equals("addfavmerchant")) {
                    mine.add(shop.getString("cataloguetoken"));
                } else {
                    mine.remove(shop.getString("cataloguetoken"));
                }
                return status(OK);
            }
            case "getfavmerchants":
                return reply(endpoint, new JSONArray(favourites.getOrDefault(me, new LinkedHashSet<>())));
            case "ratemerchant": {
                int rating = Integer.parseInt(form.get("rating"));
                if (shop == null || rating < 1 || rating > 5) {
                    return status(BAD_REQUEST);
                }
                List<JSONObject> shopReviews = reviews.get(shop.getString("cataloguetoken"));
                shopReviews.removeIf(review -> me.equals(review.optString("user")));
                shopReviews.add(new JSONObject().put("user", me).put("name", user.optString("name", "Customer"))
                        .put("rating", rating).put("review", orNull(form.get("review"))).put("updatedate", now()));
                return status(OK);
            }
            case "getcartmerchantratings": {
                if (shop == null) {
                    return status(BAD_REQUEST);
                }
                JSONArray list = new JSONArray();
                List<JSONObject> shopReviews = reviews.get(shop.getString("cataloguetoken"));
                for (int i = shopReviews.size() - 1; i >= 0; i--) {
                    JSONObject review = shopReviews.get(i);
                    list.put(new JSONObject().put("name", review.getString("name")).put("rating", review.getInt("rating"))
                            .put("review", review.opt("review")).put("updatedate", review.getLong("updatedate")));
                }
                return reply(endpoint, list);
            }
            case "sendcartfeedback":
                feedback.add(new JSONObject().put("user", me).put("subject", orNull(form.get("subject")))
                        .put("message", orNull(form.get("message"))).put("date", now()));
                return status(OK);
            case "getcartuserprefs":
                return reply(endpoint, changedSince(prefs.getOrDefault(me, new LinkedHashMap<>()), form.get("updatedate"), "prefname", "prefvalue"));
            case "setcartuserprefs":
                for (JSONObject pref : objects(new JSONArray(form.get("prefarray")))) {
                    prefs.computeIfAbsent(me, k -> new LinkedHashMap<>()).put(pref.getString("prefname"),
                            new JSONObject().put("prefname", pref.getString("prefname")).put("prefvalue", pref.getString("prefvalue")).put("updatedate", now()));
                }
                return status(OK);
            case "createaddress":
                if (form.get("addresstoken") == null || form.get("addressdetail") == null) {
                    return status(BAD_REQUEST);
                }
                addresses.computeIfAbsent(me, k -> new LinkedHashMap<>()).put(form.get("addresstoken"),
                        new JSONObject().put("addresstoken", form.get("addresstoken")).put("addresstype", form.getOrDefault("addresstype", ""))
                                .put("addressdetail", form.get("addressdetail")).put("updatedate", now()));
                return status(OK);
            case "getselfaddress": {
                Map<String, JSONObject> mineAddresses = addresses.getOrDefault(me, new LinkedHashMap<>());
                return reply(endpoint, changedSince(mineAddresses, form.get("updatedate"), "addresstoken", "addresstype", "addressdetail"));
            }
            case "deleteselfaddress":
                addresses.getOrDefault(me, new LinkedHashMap<>()).remove(form.get("addresstoken"));
                return status(OK);
            case "placecartorder":
                return reply(endpoint, new JSONArray().put(placeOrder(user, shop, form)));
            case "getcartuserorders": {
                JSONArray list = new JSONArray();
                long since = Long.parseLong(form.getOrDefault("updatedate", "0"));
                int start = Integer.parseInt(form.getOrDefault("startindex", "0"));
                int count = Integer.parseInt(form.getOrDefault("numorders", "150"));
                int index = 0;
                for (JSONObject order : orders) {
                    if (order.getString("owner").equals(me) && order.getLong("orderupdatedate") >= since) {
                        if (index >= start && index < start + count) {
                            list.put(orderOut(order));
                        }
                        index++;
                    }
                }
                return reply(endpoint, list);
            }
            case "setcartorderstate": {
                // The customer can only cancel, and only before the order is shipped
                JSONObject order = order(me, form.get("ordertoken"));
                if (order == null || !"CANCELLED".equals(form.get("orderstate"))
                        || Arrays.asList("CANCELLED", "SHIPPED", "DELIVERED").contains(order.getString("orderstate"))) {
                    return status(BAD_REQUEST);
                }
                setOrderState(order, "CANCELLED");
                return status(OK);
            }
            case "getcartuserinvoice": {
                JSONObject order = order(me, form.get("ordertoken"));
                JSONObject invoice = order == null || order.isNull("billtoken") ? null : invoices.get(order.getString("billtoken"));
                if (invoice == null) {
                    return status(BAD_REQUEST);
                }
                JSONObject out = new JSONObject(invoice.toString());
                out.remove("invoicetoken");
                return reply(endpoint, out);
            }
        }
        return null;
    }

    /** The seller's side and the stand-in's settings, for runs and tests. */
    private JSONArray standIn(String name, Map<String, String> form) throws JSONException {
        switch (name) {
            case "seller/orderstate": {
                JSONObject order = order(null, form.get("ordertoken"));
                if (order == null || !ORDER_STATES.contains(form.get("orderstate"))) {
                    return status(BAD_REQUEST);
                }
                setOrderState(order, form.get("orderstate"));
                return status(OK);
            }
            case "seller/linkinvoice": {
                JSONObject order = order(null, form.get("ordertoken"));
                String invoiceToken = form.getOrDefault("invoicetoken", invoices.keySet().iterator().next());
                if (order == null || !invoices.containsKey(invoiceToken)) {
                    return status(BAD_REQUEST);
                }
                order.put("billtoken", invoiceToken);
                order.put("orderupdatedate", now());
                return status(OK);
            }
            case "version":
                for (String key : new String[]{"current", "supported", "expiry"}) {
                    if (form.containsKey(key)) {
                        version.put(key, form.get(key));
                    }
                }
                return status(OK);
        }
        return null;
    }

    /**
     * Any token of the form ID_TOKEN_PREFIX followed by a phone number signs in as that number,
     * and the first sign-in creates the user. Nothing is checked beyond that prefix, whereas a
     * Firebase ID token is a signed JWT that a server checks with Firebase before trusting the
     * phone number in it.
     */
    private JSONArray signIn(String idToken) throws JSONException {
        String phone = phoneOf(idToken);
        if (phone == null) {
            return status(BAD_SESSION);
        }
        JSONObject user = userByPhone(phone);
        if (user == null) {
            user = new JSONObject().put("pubtoken", newToken(16)).put("telephone", phone).put("createddate", now()).put("emailverified", 0);
            users.put(user.getString("pubtoken"), user);
        }
        String session = newToken(32);
        sessions.put(session, user.getString("pubtoken"));
        return reply("signinwithfirebase", new JSONArray().put(userData(user).put("token", session)));
    }

    private JSONArray versionExpiry(long deviceTime, String sentVersion) throws JSONException {
        if (Math.abs(deviceTime - now()) > version.getLong("time_tolerance_seconds")) {
            return status(WRONG_TIME);
        }
        if (compareVersions(sentVersion, version.getString("supported")) < 0) {
            return status(VERSION_EXPIRED);
        }
        JSONObject answer = new JSONObject().put("new_version", compareVersions(sentVersion, version.getString("current")) < 0 ? "1" : "0")
                .put("expiry", version.getString("expiry"));
        return reply("getcartversionexpiry", new JSONArray().put(answer));
    }

    /** searchmerchants: city hits are the shops in the asked cities (and pincodes) that fit the terms and categories. */
    private JSONObject search(JSONObject params) throws JSONException {
        List<String> terms = strings(params.optJSONArray("searchterms"));
        List<String> wanted = strings(params.optJSONArray("categories"));
        List<String> pincodes = strings(params.optJSONArray("areacodes"));
        List<String> cities = new ArrayList<>();
        for (JSONObject city : objects(params.optJSONArray("cities"))) {
            cities.add(city.optString("name").toLowerCase());
        }
        JSONArray city = new JSONArray(), alias = new JSONArray(), telephone = new JSONArray();
        JSONArray category = new JSONArray(), firmname = new JSONArray(), product = new JSONArray();
        for (JSONObject shop : shops.values()) {
            JSONObject hit = new JSONObject().put("cataloguetoken", shop.getString("cataloguetoken"));
            boolean byAlias = false, byPhone = false, byCategory = false, byName = false, byProduct = false, inCategories = wanted.isEmpty();
            for (String shopCategory : strings(shop.getJSONArray("categories"))) {
                for (String term : terms) {
                    byCategory |= shopCategory.equalsIgnoreCase(term);
                }
                for (String asked : wanted) {
                    inCategories |= shopCategory.equalsIgnoreCase(asked);
                }
            }
            for (String term : terms) {
                String lower = term.toLowerCase();
                byAlias |= term.equalsIgnoreCase(shop.getString("alias"));
                byPhone |= samePhone(term, shop.getString("telephone"));
                byName |= shop.getString("firmname").toLowerCase().contains(lower);
                for (JSONObject item : objects(shop.getJSONArray("products"))) {
                    byProduct |= item.getString("name").toLowerCase().contains(lower);
                }
            }
            if (byAlias) {
                alias.put(hit);
            } else if (byPhone) {
                telephone.put(hit);
            } else if ((!cities.isEmpty() || !pincodes.isEmpty())
                    && (cities.isEmpty() || cities.contains(shop.getString("city").toLowerCase()))
                    && (pincodes.isEmpty() || pincodes.contains(shop.getString("pincode")))
                    && inCategories && (terms.isEmpty() || byCategory || byName || byProduct)) {
                city.put(hit);
                if (!wanted.isEmpty() || byCategory) {
                    category.put(hit);
                }
                if (byName) {
                    firmname.put(hit);
                }
                if (byProduct) {
                    product.put(hit);
                }
            }
        }
        return new JSONObject().put("city", city).put("alias", alias).put("telephone", telephone)
                .put("category", category).put("firmname", firmname).put("product", product);
    }

    private JSONObject profile(JSONObject shop, String me) throws JSONException {
        JSONObject address = new JSONObject();
        for (String key : new String[]{"firmname", "address1", "address2", "city", "state", "pincode"}) {
            address.put(key, shop.getString(key));
        }
        JSONObject logo = new JSONObject().put("imagetype", "png").put("encoding", "binary")
                .put("downloadurl", baseUrl() + IMAGE_PATH.substring(1) + shop.getString("logo"));
        // Degrees times 1e7, as integers
        JSONObject location = new JSONObject().put("latitude", Math.round(shop.getDouble("latitude") * 1e7))
                .put("longitude", Math.round(shop.getDouble("longitude") * 1e7));
        List<JSONObject> shopReviews = reviews.get(shop.getString("cataloguetoken"));
        double sum = 0;
        JSONObject ratings = new JSONObject().put("count", shopReviews.size());
        for (JSONObject review : shopReviews) {
            sum += review.getInt("rating");
            if (me.equals(review.optString("user"))) {
                ratings.put("rating", review.getInt("rating")).put("review", review.opt("review"));
            }
        }
        ratings.put("average", shopReviews.isEmpty() ? 0 : Math.round(sum * 10 / shopReviews.size()) / 10.0);
        return new JSONObject().put("cataloguetoken", shop.getString("cataloguetoken")).put("telephone", shop.getString("telephone"))
                .put("email", shop.getString("email")).put("profile", new JSONArray().put(address).toString()).put("logouri", logo)
                .put("location", location).put("deliveryoptions", shop.getJSONObject("deliveryoptions").toString())
                .put("ratings", ratings).put("URI", shop.getString("url"));
    }

    private JSONObject productList(JSONObject shop) throws JSONException {
        if (shop == null) {
            return new JSONObject().put("success", false).put("error", "No such catalogue").put("catalogue_hide_price", false);
        }
        JSONArray products = new JSONArray();
        for (JSONObject product : objects(shop.getJSONArray("products"))) {
            JSONObject out = new JSONObject(product.toString());
            out.remove("images");
            products.put(out);
        }
        return new JSONObject().put("success", true).put("error", JSONObject.NULL).put("currency", shop.getString("currency"))
                .put("min_order_value", shop.getString("min_order_value")).put("catalogue_hide_price", shop.getBoolean("catalogue_hide_price"))
                .put("products", products);
    }

    private JSONObject placeOrder(JSONObject user, JSONObject shop, Map<String, String> form) throws JSONException {
        String problem = null;
        JSONObject detail = new JSONObject(form.getOrDefault("orderdetail", "{}"));
        JSONArray items = detail.optJSONArray("items");
        double amount = Double.parseDouble(form.getOrDefault("amount", "0"));
        JSONObject delivery = detail.optJSONObject("deliveryoptions");
        if (shop == null) {
            problem = "No such catalogue";
        } else if (items == null || items.length() == 0) {
            problem = "The order has no items";
        } else if (!shop.getBoolean("catalogue_hide_price") && amount < Double.parseDouble(shop.getString("min_order_value"))) {
            problem = "The order is below the minimum order value of " + shop.getString("min_order_value");
        } else if (delivery != null && delivery.has("delivery") && shop.getJSONObject("deliveryoptions").isNull("delivery")) {
            problem = "This shop does not deliver";
        } else if (delivery != null && delivery.has("pickup") && shop.getJSONObject("deliveryoptions").isNull("pickup")) {
            problem = "This shop has no pickup";
        } else {
            for (JSONObject item : objects(items)) {
                if (product(shop, item.optString("itemtoken")) == null) {
                    problem = "No such item: " + item.optString("itemtoken");
                }
            }
        }
        if (problem != null) {
            return new JSONObject().put("result", false).put("errormsg", problem).put("ordernumber", "").put("ordertoken", "")
                    .put("customerdetails", new JSONObject()).put("orderstate", "").put("orderplaceddate", 0);
        }
        int shopOrders = 0;
        for (JSONObject order : orders) {
            if (order.getString("cataloguetoken").equals(shop.getString("cataloguetoken"))) {
                shopOrders++;
            }
        }
        JSONObject customer = new JSONObject().put("name", orNull(user.opt("name"))).put("telephone", user.getString("telephone"))
                .put("address", orNull(form.get("address")));
        JSONObject order = new JSONObject().put("owner", user.getString("pubtoken")).put("amount", amount).put("ordertoken", newToken(16))
                .put("ordernumber", String.format("%05d", shopOrders + 1)).put("cataloguetoken", shop.getString("cataloguetoken"))
                .put("orderdetail", form.get("orderdetail")).put("customerdetails", customer).put("orderstate", "OPEN")
                .put("orderplaceddate", now()).put("billtoken", JSONObject.NULL);
        for (String key : new String[]{"orderaccepteddate", "orderrejecteddate", "orderreadydate", "ordershippeddate", "ordercompleteddate", "ordercancelleddate"}) {
            order.put(key, 0);
        }
        order.put("orderupdatedate", now());
        orders.add(order);
        return new JSONObject().put("result", true).put("errormsg", "").put("ordernumber", order.getString("ordernumber"))
                .put("ordertoken", order.getString("ordertoken")).put("customerdetails", customer).put("orderstate", "OPEN")
                .put("orderplaceddate", order.getLong("orderplaceddate"));
    }

    private void setOrderState(JSONObject order, String state) throws JSONException {
        String[] dates = {null, "orderaccepteddate", "orderrejecteddate", "orderreadydate", "ordershippeddate", "ordercompleteddate", "ordercancelleddate"};
        String dateKey = dates[ORDER_STATES.indexOf(state)];
        order.put("orderstate", state);
        if (dateKey != null) {
            order.put(dateKey, now());
        }
        order.put("orderupdatedate", now());
    }

    /** The order with this token, of this user (any user when owner is null). */
    private JSONObject order(String owner, String orderToken) throws JSONException {
        for (JSONObject order : orders) {
            if (order.getString("ordertoken").equals(orderToken) && (owner == null || order.getString("owner").equals(owner))) {
                return order;
            }
        }
        return null;
    }

    private JSONObject orderOut(JSONObject order) throws JSONException {
        JSONObject out = new JSONObject(order.toString());
        out.remove("owner");
        out.put("customerdetails", order.getJSONObject("customerdetails").toString());
        return out;
    }

    private JSONObject product(JSONObject shop, String productToken) throws JSONException {
        for (JSONObject product : objects(shop.getJSONArray("products"))) {
            if (product.getString("producttoken").equals(productToken)) {
                return product;
            }
        }
        return null;
    }

    private JSONObject image(JSONObject shop, String productToken, String imageToken) throws JSONException {
        JSONObject product = shop == null ? null : product(shop, productToken);
        for (JSONObject image : product == null ? new ArrayList<JSONObject>() : objects(product.getJSONArray("images"))) {
            if (image.getString("token").equals(imageToken)) {
                return image;
            }
        }
        return null;
    }

    private JSONObject userData(JSONObject user) throws JSONException {
        JSONObject data = new JSONObject();
        for (String key : new String[]{"pubtoken", "name", "telephone", "createddate", "email", "emailverified", "areacode", "city", "state", "country"}) {
            data.put(key, orNull(user.opt(key)));
        }
        return data;
    }

    private JSONObject userByPhone(String phone) throws JSONException {
        for (JSONObject user : users.values()) {
            if (phone.equals(user.getString("telephone"))) {
                return user;
            }
        }
        return null;
    }

    /** The phone number in a sign-in stand-in ID token, or null. */
    private static String phoneOf(String idToken) {
        if (idToken == null || !idToken.startsWith(ID_TOKEN_PREFIX) || idToken.length() == ID_TOKEN_PREFIX.length()) {
            return null;
        }
        return idToken.substring(ID_TOKEN_PREFIX.length());
    }

    /** The records changed at or after updatedate (all when it is absent), with only the given keys. */
    private static JSONArray changedSince(Map<String, JSONObject> records, String updateDate, String... keys) throws JSONException {
        long since = updateDate == null ? 0 : Long.parseLong(updateDate);
        JSONArray list = new JSONArray();
        for (JSONObject record : records.values()) {
            if (record.getLong("updatedate") >= since) {
                JSONObject out = new JSONObject();
                for (String key : keys) {
                    out.put(key, record.get(key));
                }
                list.put(out);
            }
        }
        return list;
    }

    private static boolean samePhone(String term, String phone) {
        String a = term.replaceAll("[^0-9]", ""), b = phone.replaceAll("[^0-9]", "");
        if (a.length() >= 10 && b.length() >= 10) {
            return a.substring(a.length() - 10).equals(b.substring(b.length() - 10));
        }
        return !a.isEmpty() && a.equals(b);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int left = i < x.length ? Integer.parseInt(x[i]) : 0, right = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (left != right) {
                return Integer.compare(left, right);
            }
        }
        return 0;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String newToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }

    private static JSONArray status(int lastError) throws JSONException {
        return new JSONArray().put(new JSONObject().put("last_error", lastError));
    }

    private static JSONArray reply(String endpoint, Object payload) throws JSONException {
        return status(OK).put(new JSONObject().put(endpoint, payload));
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The app writes "&" even for the pairs it leaves out, so empty pieces are skipped
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
