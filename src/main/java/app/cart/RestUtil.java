/*
 * Sends HTTPS requests to the app's backend and parses JSON array responses. postForm URL-encodes
 * a string map as a form body and POSTs it with gzip accepted and 30-second timeouts, returning
 * the parsed JSONArray or null. It uses the platform trust store, unless ServerConfig names a
 * certificate asset at index 2, in which case it trusts only that certificate. fetchStream opens a
 * GET and wraps the raw stream in a Response. Both attach HostChecker, which limits connections to
 * names in the static hosts list that the singleton's constructor fills.
 */
package app.cart;

import android.content.Context;
import android.util.Log;

import com.lorverex.momocart.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;

import app.database.ApiProfileDao;
import app.model.ApiProfileContent;
import app.util.AppUtils;

public class RestUtil {
    /**
     * Lazily created singleton, built from the application context so no Activity context is kept.
     */
    public static RestUtil instance;
    public ServerConfig config = ServerConfig.getInstance();

    public RestUtil(Context context) {
        // hosts stays null until a RestUtil is constructed, so HostChecker depends on getInstance
        // having run at least once.
        hosts = Arrays.asList(context.getResources().getStringArray(R.array.hosts));
    }

    public static List<String> hosts;

    /**
     * synchronized so concurrent background tasks cannot create two instances.
     */
    public static synchronized RestUtil getInstance(Context ctx) {
        if (instance == null) {
            instance = new RestUtil(ctx.getApplicationContext());
        }
        return instance;
    }

    public JSONArray postForm(final Context ctx, String urlStr, Map<String, String> postData) {
        JSONArray response = null;
        // Index 2 of the certificate file list selects the mode. Null leads to the
        // platform-trust-store path below, and a file name leads to the single-certificate path
        // after it.
        boolean isTrusted = config.certificateFiles.get(2) != null;
        if (!isTrusted) {
            if (AppUtils.debugEnabled) {
                // In debug builds the endpoint name from the last slash onward, e.g.
                // "/logoutcart", is recorded through ApiProfileDao.
                String fragment = urlStr.substring(urlStr.lastIndexOf("/"));
                ApiProfileDao.getInstance(ctx).recordApiCall(new ApiProfileContent(fragment, 0));
            }
            try {
                SSLContext sslCtx = SSLContext.getInstance("TLS");
                // Null key and trust managers make the context use the platform defaults, so the
                // server certificate must chain to a system-trusted CA.
                sslCtx.init(null, null, new SecureRandom());
                URL url = new URL(urlStr);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setHostnameVerifier(new HostChecker());
                urlConnection.setSSLSocketFactory(sslCtx.getSocketFactory());
                // Both timeouts are 30 * 1000 = 30000 ms.
                urlConnection.setReadTimeout(30 * 1000);
                urlConnection.setConnectTimeout(30 * 1000);
                urlConnection.setRequestMethod("POST");
                // gzip is requested here, which is why the Content-Encoding header is checked
                // before the body is read.
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                urlConnection.connect();
                OutputStream outputStream = urlConnection.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                BufferedWriter bufWriter = new BufferedWriter(writer);
                // The body is written in UTF-8; encodeForm has already percent-encoded keys and
                // values.
                bufWriter.write(encodeForm(postData));
                bufWriter.flush();
                bufWriter.close();
                outputStream.close();

                if (AppUtils.debugEnabled) {
                    Log.d("HttpsConnection", "response code from server: " + urlConnection.getResponseCode());
                    Log.d("HttpsConnection", "response msg from server: " + urlConnection.getResponseMessage());
                }
                // Any status other than 200, including other 2xx codes, returns null without
                // reading the body.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return response;
                }
                InputStream respStream = urlConnection.getInputStream();
                String ce = urlConnection.getHeaderField("Content-Encoding");
                // The header match is case-insensitive and by substring, so a value such as
                // "x-gzip" also triggers decompression.
                if (ce != null && ce.toLowerCase().contains("gzip")) {
                    try {
                        respStream = new GZIPInputStream(respStream);
                    } catch (ZipException e) {
                        //We told the webserver we are ready to accept gzip encoding,
                        //but it still replied back without any encoding.
                    }
                }
                InputStreamReader reader = new InputStreamReader(respStream, StandardCharsets.UTF_8);
                BufferedReader bufReader = new BufferedReader(reader);
                StringBuilder respBody = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line JSON body is joined into one line
                // before parsing.
                while ((line = bufReader.readLine()) != null) {
                    respBody.append(line);
                }
                // A body of two characters or fewer after trimming, such as "[]" or an empty body,
                // yields null rather than an empty array. A body that is not a JSON array throws
                // and also yields null.
                if (respBody.toString().trim().length() > 2) {
                    response = new JSONArray(respBody.toString());
                }
            } catch (Exception ce) {
                // Every failure, from TLS setup to JSON parsing, ends here and is returned as
                // null.
                if (AppUtils.debugEnabled)
                    ce.printStackTrace();
            }
            return response;
        }

        // Else check for trusted certificate
        if (AppUtils.debugEnabled) {
            String fragment = urlStr.substring(urlStr.lastIndexOf("/"));
            ApiProfileDao.getInstance(ctx).recordApiCall(new ApiProfileContent(fragment, 0));
        }
        try {
            InputStream caInput;
            Certificate ca;

            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The asset named at index 2 is read as a single X.509 certificate;
            // generateCertificate takes only the first certificate in the file.
            caInput = ctx.getAssets().open(config.certificateFiles.get(2));
            try {
                ca = cf.generateCertificate(caInput);
                if (AppUtils.debugEnabled)
                    System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty key store so the entry can be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslCtx = SSLContext.getInstance("TLS");
            // This context trusts only chains that end at that one certificate, not the system
            // CAs.
            sslCtx.init(null, tmf.getTrustManagers(), null);

            URL url = new URL(urlStr);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setHostnameVerifier(new HostChecker());
            urlConnection.setSSLSocketFactory(sslCtx.getSocketFactory());
            urlConnection.setReadTimeout(30 * 1000);
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            urlConnection.connect();
            OutputStream outputStream = urlConnection.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
            BufferedWriter bufWriter = new BufferedWriter(writer);
            bufWriter.write(encodeForm(postData));
            bufWriter.flush();
            bufWriter.close();
            outputStream.close();

            if (AppUtils.debugEnabled) {
                Log.d("HttpsConnection", "response code from server: " + urlConnection.getResponseCode());
                Log.d("HttpsConnection", "response msg from server: " + urlConnection.getResponseMessage());
            }
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return response;
            }
            InputStream respStream = urlConnection.getInputStream();
            String ce = urlConnection.getHeaderField("Content-Encoding");
            if (ce != null && ce.toLowerCase().contains("gzip")) {
                try {
                    respStream = new GZIPInputStream(respStream);
                } catch (ZipException e) {
                    //We told the webserver we are ready to accept gzip encoding,
                    //but it still replied back without any encoding.
                }
            }
            InputStreamReader reader = new InputStreamReader(respStream, StandardCharsets.UTF_8);
            BufferedReader bufReader = new BufferedReader(reader);
            StringBuilder respBody = new StringBuilder();
            String line;
            while ((line = bufReader.readLine()) != null) {
                respBody.append(line);
            }
            if (respBody.toString().trim().length() > 2) {
                response = new JSONArray(respBody.toString());
            }
        } catch (Exception ce) {
            if (AppUtils.debugEnabled)
                ce.printStackTrace();
        }
        return response;
    }

    /**
     * Returns the connection's input stream for a GET. ok is false only when an exception other
     * than FileNotFoundException occurs. HttpURLConnection throws FileNotFoundException for 404
     * and similar statuses, which yields ok true with a null stream, so both fields need checking.
     */
    public Response fetchStream(String urlStr) {
        InputStream response = null;
        Response result;
        boolean proceed = true;
        try {
            SSLContext sslCtx = SSLContext.getInstance("TLS");
            sslCtx.init(null, null, new SecureRandom());
            URL url = new URL(urlStr);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setHostnameVerifier(new HostChecker());
            urlConnection.setSSLSocketFactory(sslCtx.getSocketFactory());
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            urlConnection.connect();

            response = urlConnection.getInputStream();
        } catch (FileNotFoundException fnfe) {
            proceed = true;
        } catch (Exception ce) {
            if (AppUtils.debugEnabled)
                ce.printStackTrace();
            proceed = false;
        }
        result = new Response(response, proceed);
        return result;
    }

    /**
     * Joins entries as key=value pairs separated by &, percent-encoding both in UTF-8 (spaces
     * become +). The order of pairs follows the map's iteration order, which for a HashMap is not
     * insertion order.
     */
    public final String encodeForm(Map<String, String> formData) {
        StringBuilder form = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : formData.entrySet()) {
            if (first)
                first = false;
            else
                form.append("&");
            try {
                if (entry.getValue() != null) {
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    form.append("=");
                    form.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                if (AppUtils.debugEnabled)
                    e.printStackTrace();
            }
        }
        return form.toString();
    }

    /**
     * Accepts a TLS session only when the requested host name appears in R.array.hosts, matched
     * exactly and case-sensitively, and the platform's verifier finds the certificate issued for it.
     */
    public static class HostChecker implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            boolean result;
            //Verify that the host name is an expected host name
            result = hostname != null && hosts.contains(hostname)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            if (AppUtils.debugEnabled) {
                Log.i("RestUtilImpl", "Checking certificate for " + hostname + ": " + result);
            }
            return result;
        }
    }

    /**
     * Pairs the stream from fetchStream with its ok flag; whoever receives it is left to close the
     * stream.
     */
    public static class Response {
        public InputStream stream;
        /**
         * ok reports that no unexpected exception occurred; it does not mean stream is non-null.
         */
        public boolean ok;

        public Response(InputStream strm, boolean isOk) {
            stream = strm;
            ok = isOk;
        }
    }
}
