/*
 * Wraps HTTP access to the app's server through OkHttp. Each request builds a fresh client from
 * getClient, adds Accept-Language and, when a token is wanted, an Authorization header read from
 * Settings. It then runs synchronously through FirebasePerfOkHttpClient.execute, so callers must
 * stay off the main thread. Text requests all go through the five-argument downloadTextFile, whose
 * reply the login, user-info and country lookups parse as JSON; downloadBinaryFile streams a body
 * to disk with progress messages, and getChecksum uses the Etag to ask whether a region list has
 * changed. Most failures are logged and become an empty string, zero, false or a marker value
 * instead of an exception.
 */
package org.briletia.classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.R;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.utilities.TLSSocketFactory;

public class InternetClass {

    /**
     * Context used for every log call and for building Settings; it is held for the object's whole
     * lifetime.
     */
    private final Context ctx;

    public InternetClass(Context context) {
        ctx = context;
    }

    /**
     * Default client: 60 seconds for each read and for the whole call.
     */
    public OkHttpClient getClient() {
        return this.getClient(60);
    }

    /**
     * Connecting gets a fixed 20 seconds and writing 60, while timeout, in seconds, limits both
     * each read and the whole call, so a reply that keeps trickling in still ends after timeout
     * seconds. A new client is built on every call.
     */
    public OkHttpClient getClient(int timeout) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .callTimeout(timeout, TimeUnit.SECONDS);

        // The custom socket factory is installed only when it exposes a trust manager; if that is
        // null or construction throws, the error is logged and the builder keeps OkHttp's default
        // TLS setup.
        try {
            TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
            if (tlsSocketFactory.getTrustManager() != null) {
                builder.sslSocketFactory(tlsSocketFactory, tlsSocketFactory.getTrustManager());
            }
        } catch (Exception e) {
            F.debugLog(ctx, "InternetClass TLSSocketFactory", e);
        }

        return builder.build();
    }

    /**
     * Returns true only when the Wi-Fi NetworkInfo is in the CONNECTED state; a missing
     * ConnectivityManager or Wi-Fi NetworkInfo gives false.
     */
    public static boolean isConnectedToWifi(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED);
        }
        return false;
    }

    /**
     * @param regionSet: region to download
     * @return Etag checksum
     */
    public String getChecksum(RegionSet regionSet) {
        String result = "";
        final String DOWNLOADURL = Constants.server(Constants.URL_DOWNLOAD_REGION_LIST_SPECIES);
        try {
            // Every {ID} in the template is replaced by the region list id, e.g. id 12 puts "12"
            // in the path.
            String url = DOWNLOADURL.replace("{ID}", Integer.toString(regionSet.getRegionListId()));
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Accept-Language", regionSet.getLanguageIso());
            // Sending the stored checksum as If-None-Match lets the server answer 304 when the
            // list is unchanged.
            builder.addHeader("If-None-Match", regionSet.getChecksum());
            Request request = builder.url(url).build();

            OkHttpClient client = this.getClient();
            Call call = client.newCall(request);
            try (Response response = FirebasePerfOkHttpClient.execute(call)) {
            if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // If Etag has not changed, return the provided string
                result = regionSet.getChecksum();
            } else {
                // If Etag has changed, get it from the response
                String etag = response.headers().get("Etag");
                // A changed list without an Etag header leaves result empty, the same as a network
                // failure, so an empty return cannot tell the two apart.
                if (etag != null) {
                    result = etag;
                }
            }
            }

        } catch (IOException e) {
            // Only IOException is caught here; other runtime exceptions reach the caller.
            F.debugLog(ctx, "getChecksum", e);
            result = "";
        }
        return result;
    }

    public String retrieveToken(Context context, String username, String password) {
        F.debugLog(context, "retrieveToken username=" + username);
        // The username is HTML-encoded before the comparison and before sending; the password is
        // sent as given.
        username = F.htmlEncode(username);
        // The DUMMY username, with a password equal to F.md5 of that same resource string, returns
        // an empty token without any request.
        if (username.equals(context.getString(R.string.DUMMY)) && password.equals(F.md5(context.getString(R.string.DUMMY)))) {
            return "";
        }

        String result = "";
        String jsonText = "";
        String TOKENURL = Constants.server(Constants.URL_LOGIN);

        try {
            JSONObject params = new JSONObject();
            params.put("username", username);
            params.put("password", password);

            InternetClass internetClass = new InternetClass(context);
            // Sent as form fields with useToken false, so no Authorization header goes out. A
            // transport failure makes downloadTextFile return an empty string, which the
            // JSONObject constructor rejects, so that path ends in the catch below with an empty
            // token.
            jsonText = internetClass.downloadTextFile(TOKENURL, params, false, null);
            JSONObject json = new JSONObject(jsonText);
            // The token is the "key" field; a reply without it also throws JSONException.
            result = json.getString("key");
            F.debugLog(context, "token retrieved");
        } catch (JSONException e) {
            F.debugLog(context, "retrieveToken: " + jsonText, e);
            result = "";
        }
        return result;
    }

    public int retrieveUserId(Context context) {
        JSONObject json = new JSONObject();
        final String USERINFOURL = Constants.server(Constants.URL_USER_INFO);
        try {
            InternetClass internetClass = new InternetClass(context);
            // GET with the stored token; the reply's "id" is returned, and any exception,
            // including an empty or non-JSON reply, gives 0.
            String jsonText = internetClass.downloadTextFile(USERINFOURL, true, null);
            json = new JSONObject(jsonText);
            return json.getInt("id");
        } catch (Exception e) {
            F.debugLog(context, "retrieveUserId: " + json, e);
            return 0;
        }
    }

    /**
     * Downloads a file and returns the content as string
     *
     * @param url URL to download
     * @return The content that was downloaded
     */
    public String downloadTextFile(String url) throws SecurityException {
        return this.downloadTextFile(url, null);
    }

    /**
     * Plain GET without a token.
     */
    public String downloadTextFile(String url, String languageIso) throws SecurityException {
        return this.downloadTextFile(url, false, languageIso);
    }

    /**
     * GET that sends the token only when useToken is true.
     */
    public String downloadTextFile(String url, boolean useToken, String languageIso) throws SecurityException {
        return this.downloadTextFile(url, null, useToken, languageIso);
    }

    /**
     * Unlike the other overloads, this one sends the token.
     */
    public String downloadTextFile(String url, JSONObject postParameters, String languageIso) throws SecurityException {
        return this.downloadTextFile(url, postParameters, true, languageIso);
    }

    /**
     * Runs one request: a POST form when postParameters is non-null, otherwise a GET. The body
     * text is returned whatever the HTTP status. Any exception, including the one thrown below for
     * an invalid token, is logged and turns the result into an empty string.
     */
    public String downloadTextFile(String url, JSONObject postParameters, boolean useToken, String languageIso) throws SecurityException {
        F.debugLog(ctx, "downloading from " + url);

        RequestBody body = null;
        if (postParameters != null) {
            F.debugLog(ctx, "With post parameters");
            FormBody.Builder formBuilder = new FormBody.Builder();
            Iterator<String> iter = postParameters.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    // Each JSON value goes through toString, so a nested object or array is sent
                    // as its JSON text.
                    formBuilder.add(key, postParameters.get(key).toString());
                } catch (JSONException ignored) {
                }
            }
            body = formBuilder.build();
        }

        String result = "";
        try {
            Settings settings = new Settings(ctx);
            Request.Builder builder = new Request.Builder();
            // An explicit languageIso wins; null falls back to the UI language stored in Settings.
            builder.addHeader("Accept-Language", languageIso == null ? settings.getUIlang() : languageIso);

            // Read only when requested: the login call itself (useToken false) must not ask
            // getToken, which fetches an empty token through this very method.
            String token = useToken ? settings.getToken() : "";
            // An empty stored token means no Authorization header at all, not an empty one.
            if (useToken && !token.isEmpty()) builder.addHeader("Authorization", "Token " + token);
            // Without this call the builder stays a GET.
            if (body != null) builder.post(body);
            Request request = builder.url(url).build();

            OkHttpClient client = this.getClient();
            Call call = client.newCall(request);
            try (Response response = FirebasePerfOkHttpClient.execute(call)) {
                ResponseBody responseBody = response.body();
                // string() reads the whole body into memory, so this path suits small text
                // replies; downloadBinaryFile streams instead.
                if (responseBody != null) result = responseBody.string();
            }
            // This is a plain substring test on the body, so any reply containing that phrase
            // takes this path.
            if (result.contains("Invalid token.")) {
                F.debugLog(ctx, "downloadTextFile: invalid token", true);
                throw new SecurityException("Invalid token.");
            }

        } catch (Exception e) {
            F.debugLog(ctx, "downloadTextFile", e);
            result = "";
        }

        return result;
    }

    /**
     * Downloads a file and saves to a local location. Suitable for larger files.
     *
     * @param url     URL to download
     * @param outFile File to save to
     * @return TRUE: downloaded successfully, FALSE: not downloaded
     */
    public boolean downloadBinaryFile(String url, File outFile, String checksum, Handler progressHandler) {
        // The token is read unconditionally here, unlike in downloadTextFile, and no
        // Accept-Language header is sent.
        Settings settings = new Settings(ctx);
        String token = settings.getToken();
        F.debugLog(ctx, "downloading from " + url);
        F.debugLog(ctx, "downloading to " + outFile);
        try {
            Request.Builder builder = new Request.Builder();
            if (!token.isEmpty()) builder.addHeader("Authorization", "Token " + token);
            Request request = builder.url(url).build();

            OkHttpClient client = this.getClient();
            Call call = client.newCall(request);
            try (Response response = FirebasePerfOkHttpClient.execute(call)) {
            int code = response.code();
            // A status of 400 or more is a failed download: its body (an error page) is not
            // written to outFile.
            F.debugLog(ctx, "downloadBinaryFile response code: " + code, code >= 400);
            if (code >= 400) throw new IOException("HTTP " + code);

            ResponseBody body = response.body();
            if (body != null) {
                // contentLength is -1 when the server sends no length, and the integer division
                // below then makes arg2 0.
                long contentLength = body.contentLength();
                BufferedSource source = body.source();

                try (BufferedSink sink = Okio.buffer(Okio.sink(outFile))) {

                // Reading straight into the sink's own buffer and calling emit writes each chunk
                // to outFile without an extra copy, so memory stays near the 8 KiB chunk size.
                Buffer sinkBuffer = sink.getBuffer();
                long totalBytesRead = 0;
                int bufferSize = 8 * 1024;
                // read returns up to bufferSize bytes, or -1 at end of stream.
                for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
                    sink.emit();
                    totalBytesRead += bytesRead;

                    if (progressHandler != null) {
                        Message msg = new Message();
                        msg.what = Constants.WHAT_SET_PROGRESS;
                        msg.obj = checksum;
                        // Progress is in thousands of bytes: after 1,200,000 of 2,500,000 bytes
                        // the handler gets arg1 1200 and arg2 2500, with the checksum argument in
                        // obj.
                        msg.arg1 = (int) (totalBytesRead / 1000);
                        msg.arg2 = (int) (contentLength / 1000);
                        progressHandler.sendMessage(msg);
                    }
                }
                // Pushes any bytes still in the sink's buffer to the file before closing.
                sink.flush();

                sink.close();
                source.close();
                }

            } else {
                // A missing body counts as failure, so true is returned only after a body has been
                // fully copied.
                throw new IOException("No response body");
            }
            }
        } catch (Exception e) {
            F.debugLog(ctx, "downloadBinaryFile", e);
            return false;
        }
        return true;
    }

    public String getCountryIsoByCoordinate(Context ctx, Coordinate coordinate) {
        JSONObject json = new JSONObject();
        String COUNTRYURL = Constants.server(Constants.URL_GET_LOCATION);
        try {
            // Double.toString fills {LAT} and {LNG}, e.g. 50.85 and 4.35.
            String requestUrl = COUNTRYURL.replace("{LAT}", Double.toString(coordinate.getLatitude()))
                    .replace("{LNG}", Double.toString(coordinate.getLongitude()));
            String jsonText = this.downloadTextFile(requestUrl, true, null);
            json = new JSONObject(jsonText);
            JSONArray results = json.getJSONArray("results");
            // Only the first result is used; an empty results array throws JSONException and lands
            // in the catch.
            JSONObject firstResult = results.getJSONObject(0);
            String iso = firstResult.getString("country_code");
            // A JSON null country_code comes back from getString as the text "null" and is
            // returned as null.
            return iso.equals("null") ? null : iso;
        } catch (JSONException e) {
            // The ctx parameter, not the field, is used for logging here. Any parse failure,
            // including the empty reply from a failed download, returns the marker string, which
            // differs from the null given for a found result with no country code.
            F.debugLog(ctx, "getCountryCode: " + json, e);
            return "LOCATION_HAS_NO_ISO";
        }
    }

}
