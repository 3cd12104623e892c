/*
 * Sends JSON requests to the server on a background thread and hands the parsed response to a
 * callback on the main thread. The constructor must run before any request: it stores the
 * application context that execute() reads the base URL and token from, and builds a TLS socket
 * factory from a bundled certificate, both in static fields shared by every request. The static
 * factories only build an ApiRequest; nothing is sent until send() starts a thread that runs
 * execute(), wraps status and body in an ApiResponse, and posts it to the callback, or posts null
 * after an IOException.
 */
package com.welmeto.sigtrax.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.util.SigTraxLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTP client of the TraxTeam server. The URLs in the code name placeholder hosts; only their path
 * is kept and sent to the base URL of the setting "server_url" (preference in
 * com.sigtrax.preferences, else the string resource of that name).
 * A flag of 1 sends a request without the stored auth_token, 0 sends it along.
 */
public class ApiClient {

    private static final String TAG = SigTraxLog.classTag(ApiClient.class);
    /**
     * Static and set by the constructor; execute() dereferences it, so a request sent before any
     * ApiClient exists throws a NullPointerException on its thread.
     */
    private static Context appContext;
    /**
     * Null when the certificate failed to load, and then HTTPS connections keep the platform's
     * default factory. A later ApiClient replaces it for all requests.
     */
    private static SSLSocketFactory socketFactory;

    /**
     * Builds a key store holding only the asset's certificate, so the trust managers made from it
     * accept only server chains that lead to that certificate.
     */
    public ApiClient(Context context, String certificateAsset) {
        appContext = context.getApplicationContext();
        try (InputStream in = context.getAssets().open(certificateAsset)) {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, into which the single entry is then put.
            store.load(null, null);
            store.setCertificateEntry("traxteam", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            socketFactory = ssl.getSocketFactory();
        } catch (Exception e) {
            // Without the certificate the platform's trusted authorities apply.
            SigTraxLog.logException(TAG, "Certificate " + certificateAsset + " not loaded", e);
        }
    }

    /**
     * A flag of 0 adds the bearer token when one is stored; any other value sends none.
     */
    public static ApiRequest get(String url, int flag, ResponseCallback callback) {
        return new ApiRequest("GET", url, null, flag, callback);
    }

    public static ApiRequest post(String url, JSONObject body, int flag, ResponseCallback callback) {
        return new ApiRequest("POST", url, body, flag, callback);
    }

    public static ApiRequest put(String url, JSONObject body, int flag, ResponseCallback callback) {
        return new ApiRequest("PUT", url, body, flag, callback);
    }

    /**
     * DELETE always uses flag 0 and never carries a body.
     */
    public static ApiRequest delete(String url, ResponseCallback callback) {
        return new ApiRequest("DELETE", url, null, 0, callback);
    }

    /**
     * Another name for get().
     */
    public static ApiRequest newRequest(String url, int flag, ResponseCallback callback) {
        return get(url, flag, callback);
    }

    /**
     * Another name for post().
     */
    public static ApiRequest newJsonRequest(String url, JSONObject body, int flag, ResponseCallback callback) {
        return post(url, body, flag, callback);
    }

    /** Called once on the main thread; a null response means the request failed. */
    public interface ResponseCallback {
        void onResponse(ApiResponse response);
    }

    public static class ApiResponse {
        private final int statusCode;
        private final JSONObject body;

        /**
         * An empty or whitespace-only body leaves {}, text starting with [ is wrapped as {"array":
         * [...]}, and anything else must parse as an object. On a parse failure the text is logged
         * and the body stays {}, e.g. the text "[1,2]" gives {"array":[1,2]} and "oops" gives {}.
         */
        ApiResponse(int statusCode, String text) {
            this.statusCode = statusCode;
            JSONObject json = new JSONObject();
            try {
                text = text.trim();
                if (text.startsWith("[")) {
                    json.put("array", new JSONArray(text));
                } else if (!text.isEmpty()) {
                    json = new JSONObject(text);
                }
            } catch (JSONException e) {
                SigTraxLog.logDebug(TAG, "Body is not JSON: " + text);
            }
            body = json;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /** Never null: {} for an empty body, a top-level array under "array". */
        public JSONObject getBody() {
            return body;
        }
    }

    public static class ApiRequest implements Runnable {
        private final String method;
        private final String url;
        private final JSONObject body;
        private final int flag;
        private final ResponseCallback callback;

        ApiRequest(String method, String url, JSONObject body, int flag, ResponseCallback callback) {
            this.method = method;
            this.url = url;
            this.body = body;
            this.flag = flag;
            this.callback = callback;
        }

        /**
         * Each call starts a fresh thread, so calling send twice sends the request twice and calls
         * the callback twice.
         */
        public void send() {
            new Thread(this).start();
        }

        @Override
        public void run() {
            // Stays null when execute throws an IOException, which the callback sees as the
            // failure signal.
            ApiResponse response = null;
            try {
                response = execute();
            } catch (IOException e) {
                SigTraxLog.logException(TAG, method + " " + url + " failed", e);
            }
            final ApiResponse result = response;
            // The callback runs on the main looper, after the request, whether it succeeded or
            // not.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(result);
                }
            });
        }

        private ApiResponse execute() throws IOException {
            SharedPreferences prefs = appContext.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
            // The stored preference overrides the value from the string resource.
            String base = prefs.getString("server_url", appContext.getString(R.string.server_url));
            // Only the path and query of the given URL are used: trailing slashes are stripped
            // from the base, then getFile() is appended, e.g. a base ending in /api/ and a URL
            // whose file is /v1/items?id=2 give .../api/v1/items?id=2.
            HttpURLConnection connection = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + new URL(url).getFile()).openConnection();
            // The certificate's factory applies only to HTTPS connections; a plain HTTP base URL
            // ignores it.
            if (socketFactory != null && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }
            try {
                // 15 s for connecting and for each read; a timeout raises an IOException, so the
                // callback gets null.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                String token = prefs.getString("auth_token", null);
                // With flag 0 but no stored token the request goes without an Authorization
                // header.
                if (flag == 0 && token != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                }
                // Only post and put pass a body; it is written as UTF-8 JSON, which also makes the
                // connection send output.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // From status 400 up the error stream is read, so the server's error body still
                // reaches the ApiResponse; getErrorStream may return null, which leaves the body
                // empty.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buffer = new byte[4096];
                        // Copies in 4096-byte chunks until read returns -1 at the end of the
                        // stream.
                        for (int n; (n = stream.read(buffer)) > 0; ) {
                            text.write(buffer, 0, n);
                        }
                    }
                }
                // The bytes are decoded as UTF-8 regardless of the response's declared charset.
                return new ApiResponse(status, text.toString("UTF-8"));
            } finally {
                // Runs on success and on every exception, so the connection is always released.
                connection.disconnect();
            }
        }
    }
}
