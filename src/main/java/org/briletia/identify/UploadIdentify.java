/*
 * Uploads up to four photos whose paths contain the image uuid, with the coordinate, as a
 * multipart POST to the identify service on a background thread, then reports to the caller's
 * Handler. uploadFiles starts a new thread that runs identifyRunnable, and stop interrupts it. On
 * success and on failure a Message with what 993 is sent: arg1 holds the HTTP status (0 if no
 * response arrived), and obj holds the response body on 200 or an error text otherwise. The
 * finally block releases the client's resources after every run.
 */
package org.briletia.identify;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.Coordinate;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.utilities.TLSSocketFactory;

public class UploadIdentify {
    private final Context ctx;
    private final String uuid;
    private final Handler handler;
    private final Coordinate coordinate;
    private Thread uploadThread;

    public UploadIdentify(Context context, String imageUuid, Coordinate coordinate, Handler handler) {
        this.ctx = context;
        this.uuid = imageUuid;
        this.handler = handler;
        this.coordinate = coordinate;
    }

    public void uploadFiles() {
        // Each call creates and starts a fresh thread and replaces the reference, so stop reaches
        // only the most recent one.
        uploadThread = new Thread(identifyRunnable);
        uploadThread.start();
    }

    public void stop() {
        // uploadThread is assigned only in uploadFiles, so calling stop first throws a
        // NullPointerException.
        uploadThread.interrupt();
    }

    private final Runnable identifyRunnable = new Runnable() {
        @Override
        public void run() {
            // Stays 0 unless a response arrives, so failures before that, such as a connect
            // timeout, report arg1 0.
            int statusCode = 0;
            // Declared outside the try so the finally block can release whichever client was
            // built.
            OkHttpClient client = null;
            try {
                Settings settings = new Settings(ctx);
                List<File> photos = new ArrayList<>();
                int numberOfPhotos = 0;
                File[] files = new File(F.getDir(ctx, "photo")).listFiles();
                if (files != null) {
                    for (File item: files) {
                        // This is a substring test on the whole absolute path. listFiles gives no
                        // defined order, so when more than four files match, which four are sent
                        // is not fixed.
                        if (item.getAbsolutePath().contains(uuid)) {
                            photos.add(item);
                            numberOfPhotos++;
                            if (numberOfPhotos >= 4) break; // max 4 photos
                        }
                    }
                }

                // build multipart form
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                // The coordinate goes as one text field: latitude, a comma, then longitude.
                builder.addFormDataPart("location_coordinates",
                        coordinate.getLatitude() + "," + coordinate.getLongitude());

				int photoNumber = 0;
                for (File photo: photos) {
					// Every photo uses the part name "image" and gets a numbered file name:
					// image0.jpg, image1.jpg and so on. With no matching photos the request is
					// still sent, carrying only the coordinates.
					builder.addFormDataPart("image", "image" + photoNumber + ".jpg",
							RequestBody.create(photo, MediaType.parse("image/jpeg")));
					photoNumber++;
				}
				RequestBody postBodyImage = builder.build();

                // set properties, add headers
                String url = String.format("%s/?app_name=%s&app_version=%s",
                        Constants.server("https://identify.example/api/identify-proxy/v1"),
                        ctx.getString(R.string.APP_NAME),
                        F.getVersion(ctx));
                // The Authorization header has the form "Token " followed by the token stored in
                // Settings.
                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", "Token " + settings.getToken())
                        .post(postBodyImage)
                        .build();

                // The write timeout is three times the others, which gives the photo bodies time
                // to upload.
                client = new OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();

                // If the factory throws or has no trust manager, the client with the 10/30/10
                // second timeouts is kept. The replacement client is built from that client, so
                // it keeps those timeouts.
                try {
                    TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
                    if (tlsSocketFactory.getTrustManager() != null) {
                        client = client.newBuilder()
                                .sslSocketFactory(tlsSocketFactory, tlsSocketFactory.getTrustManager())
                                .build();
                    }
                } catch (Exception e) {
                    F.debugLog(ctx, "identifyRunnable TLSSocketFactory", e);
                }

                // get the responseString
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // Stored before the body is read, so if reading the body fails the error message
                // still carries the status.
                statusCode = response.code();
                String responseString = "";
                responseString = response.body().string();

                // A 403 is reported as the identify limit being reached rather than as a raw
                // status. Both branches throw into the catch below, so the caller gets the error
                // message form.
                if (statusCode == 403) {
                    F.debugLog(ctx, "identifyRunnable statusCode", statusCode);
                    throw new Exception("status code " + ctx.getString(R.string.MAX_IDENTIFY_REACHED));
                } else if (statusCode != 200) {
                    F.debugLog(ctx, "identifyRunnable statusCode", statusCode + ", " + responseString);
                    throw new Exception("status code " + statusCode + ", " + responseString);
                }

                // Success path: arg1 is always 200 here and obj is the raw response body.
                Message message = new Message();
                message.what = 993; // message of identify
                message.arg1 = statusCode;
                message.obj = responseString;
                handler.sendMessage(message);

            } catch (Exception e) {
                // Every failure ends here, including the status exceptions above. For example, a
                // 500 gives arg1 500 and obj holding the server error text, " : ", and the
                // exception's string, which contains the response body.
                F.debugLog(ctx, "identifyRunnable", e);
                Message message = new Message();
                message.what = 993; // message of identify
                message.arg1 = statusCode;
                message.obj = ctx.getString(R.string.IDENTIFY_SERVER_ERROR) + " : " + e;
                handler.sendMessage(message);
            } finally {
                // release the client's threads, connections and cache
                if (client != null) {
                    try {
                        // Shuts down the dispatcher threads, drops pooled connections and closes
                        // any cache. A failure here is only logged, so it cannot replace the
                        // message already sent.
                        client.dispatcher().executorService().shutdown();
                        client.connectionPool().evictAll();
                        if (  client.cache() != null) {
                            client.cache().close();
                        }
                    } catch (Exception e) {
                        F.debugLog(ctx, "identifyRunnable release", e);
                    }
                }
            }
        }
    };
}
