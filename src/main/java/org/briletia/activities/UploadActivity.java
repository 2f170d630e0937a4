/*
 * Uploads locally stored observations and transects to two servers from a background thread, and
 * shows the progress on a full-width screen. onCreate reads the upload options from the launch
 * bundle and starts uploadThread. That thread collects the observation ids and, depending on the
 * options, first sends transects and then observations one by one to the observation server as
 * JSON or multipart requests. It then sends the chosen ids to the Sovon portal as one XML file.
 * The worker thread writes shared counters and posts Message codes to a main-looper Handler, which
 * is the only code that touches the views. The static stopUpload flag is shared by the worker and
 * the close button: the first press asks for a stop, and once the flag is set a press closes the
 * screen.
 */
package org.briletia.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import me.drakeet.support.toast.ToastCompat;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.Activity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Counting;
import org.briletia.classes.Gender;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Lookup;
import org.briletia.classes.Method;
import org.briletia.classes.Observation;
import org.briletia.classes.Transect;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.utilities.ObservationsToXML4Sovon;
import org.briletia.utilities.ScalingUtilities;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;

/**
 * bundle, settings, ctx, act, trackDB, observationDB and screenAlwaysOn are used here but not
 * declared in this class, so they come from MyActivity or its ancestors.
 */
public class UploadActivity extends MyActivity {

    private TextView tvTitle;
    private TextView tvProgress;
    private ProgressBar pbProgress;
    private TextView tvNumObsYetToBeUploaded;
    private TextView tvNumObsUploadSucceeded;
    private TextView tvNumObsUploadFailed;
    private TextView tvNumTransectsYetToBeUploaded;
    private TextView tvNumTransectsUploadSucceeded;
    private TextView tvNumTransectsUploadFailed;
    private MyImageTextButton btClose;

    /**
     * Progress counters written by the worker thread and read by the handler. Succeeded plus
     * failed is the number processed so far, and total minus that sum is what remains. Each upload
     * phase resets them, so the Sovon phase reuses the observation counters after the
     * observation-server phase.
     */
    private int totalNumObsToBeUploaded;
    private int numObsUploadsSucceeded;
    private int numObsUploadsFailed;
    private int totalNumTransectsToBeUploaded;
    private int numTransectUploadsSucceeded;
    private int numTransectUploadsFailed;
    /**
     * Upload options taken from the bundle in onCreate and read only by the worker thread
     * afterwards.
     */
    private boolean upload2observation;
    private boolean upload2sovon;
    private boolean uploadUncertain;
    /**
     * 0 uploads every observation the database cursor returns; any other value uploads only the
     * observation with that id.
     */
    private int observationId;

    /**
     * Message.what codes the worker posts to handler; they only need to differ from one another.
     */
    private static final int SHOW_MESSAGE = 995;
    private static final int SHOW_ERROR_DIALOG = 994;
    private static final int SET_TITLE = 996;
    private static final int SHOW_INTERMEDIATE_TRANSECT_UPLOAD_RESULT = 998;
    private static final int SHOW_INTERMEDIATE_OBSERVATION_UPLOAD_RESULT = 999;
    private static final int SHOW_END_RESULT = 997;

    /**
     * Static, so it is shared by every instance and keeps its value after the screen closes.
     * onCreate does not reset it; uploadThread sets it to false itself after a 2 s wait.
     */
    public static boolean stopUpload = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        screenAlwaysOn = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);
        WindowManager.LayoutParams layoutParams= getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        settings = new Settings(this);

        // Without launch extras there are no upload options, so the screen closes at once, and the
        // return keeps the rest of setup from running.
        if (bundle == null) {
            finish();
            return;
        }

        // Missing extras default to no server upload, uncertain observations included, and every
        // observation rather than a single one.
        upload2observation = bundle.getBoolean("upload2wn", false);
        upload2sovon = bundle.getBoolean("upload2sovon", false);
        uploadUncertain = bundle.getBoolean("upload_uncertain", true);
        observationId = bundle.getInt("observation_id", 0);

        btClose = findViewById(R.id.btClose);
        tvTitle = findViewById(R.id.tvTitle);
        tvProgress = findViewById(R.id.tvProgress);
        pbProgress = findViewById(R.id.pbProgress);
        tvNumTransectsYetToBeUploaded = findViewById(R.id.tvNumTransectsYetToBeUploaded);
        tvNumTransectsUploadSucceeded = findViewById(R.id.tvNumTransectsUploadSucceeded);
        tvNumTransectsUploadFailed = findViewById(R.id.tvNumTransectsUploadFailed);
        tvNumObsYetToBeUploaded = findViewById(R.id.tvNumObsYetToBeUploaded);
        tvNumObsUploadSucceeded = findViewById(R.id.tvNumObsUploadSucceeded);
        tvNumObsUploadFailed = findViewById(R.id.tvNumObsUploadFailed);
        tvTitle.setVisibility(View.INVISIBLE);
        tvProgress.setVisibility(View.INVISIBLE);

        btClose = findViewById(R.id.btClose);
        // Two-step close: while an upload runs, the first press only sets stopUpload, so the
        // worker stops between items. Once the flag is true, either from that press or from the
        // worker at the end, a press finishes the activity.
        btClose.setOnClickListener(v -> {
            if (stopUpload)
                finish();
            else
                stopUpload = true;
        });


        //is er wel iets te uploaden?
        Cursor cursorTransects = trackDB.getTransectsToUpload();
        // The cursor is opened only to count pending transects; the transect rows of the table are
        // hidden when there are none.
        boolean thereAreTransects = cursorTransects.getCount() > 0;
        cursorTransects.close();
        if (!thereAreTransects) {
            findViewById(R.id.trTransect1).setVisibility(View.GONE);
            findViewById(R.id.trTransect2).setVisibility(View.GONE);
            findViewById(R.id.trTransect3).setVisibility(View.GONE);
        }

        // The uploads do network and file I/O, so they run off the main thread; Android does not
        // allow network access on the main thread.
        new Thread(uploadThread).start();
    }

    private final Runnable uploadThread = () -> {
        // For the first 2 s the flag is true, so a press on close finishes the screen before
        // anything is sent. Clearing it afterwards makes the next press a stop request.
        stopUpload = true;
        F.wait(2000);
        stopUpload = false;

        Cursor cursor;
        // The ids are copied into a list and the cursor is closed at once, so later phases work
        // from a fixed set even as upload flags change in the database.
        if (observationId == 0)
            cursor = observationDB.observationsCursor(false, uploadUncertain);
        else
            cursor = observationDB.singleObservationCursor(observationId);

        ArrayList<Integer> uploadedObservations = new ArrayList<>();
        // getColumnIndexOrThrow throws if the cursor has no _id column, which would end this
        // thread.
        while (cursor.moveToNext())
            uploadedObservations.add(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        cursor.close();

        ArrayList<Integer> uploadsToSovon = new ArrayList<>();

        // When the observation server is used, only the ids it accepted with 200 or 201 are passed
        // on to Sovon; an empty result skips the Sovon phase.
        if (upload2observation)
            uploadsToSovon = uploadToObservation(uploadedObservations);

        if (upload2sovon) {
            if (!upload2observation) //als nu direct van de hoofddabase geupload wordt; dan uitgaan hiervan
                uploadsToSovon = uploadedObservations;

            if (uploadsToSovon.size() > 0) //Is zijn er wel obs. die geupload moeten worden?
                uploadToSovon(uploadsToSovon);
        }

        F.cleanBackups(ctx);
    };

    /**
     * Runs on the main looper, so every view update posted by the worker happens on the UI thread.
     * The counters it reads are the worker's fields at the moment the message is handled, not when
     * it was sent.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case SHOW_MESSAGE:
                    ToastCompat.makeText(ctx, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

                case SHOW_ERROR_DIALOG:
                    // arg1 carries a string resource id and obj an optional list of status codes.
                    // The two custom upload error codes are turned into text, and any other code
                    // is shown as a number.
                    String message = getString(msg.arg1);
                    if (msg.obj != null) {
                        ArrayList<String>sl = new ArrayList<>();
                        for (int i: (ArrayList<Integer>) msg.obj) {
                            switch (i) {
                                case Constants.UPLOAD_ERROR_NO_INTERNET: //geen internet
                                    sl.add(getString(R.string.NO_INTERNET));
                                    break;

                                case Constants.UPLOAD_ERROR_UNKNOWN: //onbekende fout
                                    sl.add(getString(R.string.UNKNOWN_ERROR));
                                    break;

                                default:
                                    sl.add(Integer.toString(i));
                            }
                        }
                        // The list's toString adds brackets and commas. For example, the codes 500
                        // and the no-internet code give "<message> [500, <no-internet text>]".
                        message += " " + sl;
                    }
                    errorDialog(message);
                    break;
                case SET_TITLE:
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(msg.obj.toString());
                    break;
                case SHOW_END_RESULT:
                    tvProgress.setVisibility(View.VISIBLE);
                    // The end text reports success only when both the observation and the transect
                    // failure counts are zero.
                    tvProgress.setText(numObsUploadsFailed + numTransectUploadsFailed == 0? R.string.WN_UPLOAD_SUCCEEDED:R.string.UPLOAD_FAILED);
                    btClose.setText(R.string.CLOSE);
                    break;
                case SHOW_INTERMEDIATE_TRANSECT_UPLOAD_RESULT:
                    // Example: with 10 transects, 6 succeeded and 1 failed, the bar shows 7 of 10,
                    // the text reads "7 <of> 10" and 3 remain. The red colour, once set, is not
                    // reset while the screen lives.
                    int numTransectsUploaded = numTransectUploadsSucceeded + numTransectUploadsFailed;
                    pbProgress.setMax(totalNumTransectsToBeUploaded);
                    pbProgress.setProgress(numTransectsUploaded);
                    tvProgress.setVisibility(View.VISIBLE);
                    tvProgress.setText(numTransectsUploaded + " " + getText(R.string.OF) + " " + totalNumTransectsToBeUploaded);
                    tvNumTransectsYetToBeUploaded.setText(Integer.toString(totalNumTransectsToBeUploaded-numTransectsUploaded));
                    tvNumTransectsUploadSucceeded.setText(Integer.toString(numTransectUploadsSucceeded));
                    tvNumTransectsUploadFailed.setText(Integer.toString(numTransectUploadsFailed));
                    if (numTransectUploadsFailed > 0)
                        tvNumTransectsUploadFailed.setTextColor(Color.RED);
                    break;

                case SHOW_INTERMEDIATE_OBSERVATION_UPLOAD_RESULT:
                    int numObsUploaded = numObsUploadsSucceeded + numObsUploadsFailed;
                    pbProgress.setMax(totalNumObsToBeUploaded);
                    pbProgress.setProgress(numObsUploaded);
                    tvProgress.setVisibility(View.VISIBLE);
                    tvProgress.setText(numObsUploaded + " " + getText(R.string.OF) + " " + totalNumObsToBeUploaded);
                    tvNumObsYetToBeUploaded.setText(Integer.toString(totalNumObsToBeUploaded-numObsUploaded));
                    tvNumObsUploadSucceeded.setText(Integer.toString(numObsUploadsSucceeded));
                    tvNumObsUploadFailed.setText(Integer.toString(numObsUploadsFailed));
                    if (numObsUploadsFailed > 0)
                        tvNumObsUploadFailed.setTextColor(Color.RED);
                    break;
            }
        }
    };

    /**
     * Sets the title, uploads transects first and uploads observations only when no transect
     * upload was counted as failed. It returns the ids the server accepted.
     */
    private ArrayList<Integer> uploadToObservation(ArrayList<Integer> uploadedObservations) {
        Message message = new Message();
        message.what = SET_TITLE;
        message.obj = getString(R.string.WAARNEMING_OBSERVATION);
        handler.sendMessage(message);

        ArrayList<Integer>mlUploadedObservations = new ArrayList<>();
        boolean transectsUploaded = uploadTransectsToObservation();
        if (transectsUploaded) { //alees obs uploaden als transects ook geupload zijn...
            mlUploadedObservations = uploadObservationsToObservation(uploadedObservations);
        }

        // Setting the flag after both steps lets the next press on close finish the screen;
        // SHOW_END_RESULT relabels the button.
        stopUpload = true;
        handler.sendEmptyMessage(SHOW_END_RESULT);
        return mlUploadedObservations;
    }

    /**
     * Sends each observation in turn and tallies the result. A 401 or 403 ends the loop after a
     * dialog, other codes are counted as failures and collected for one dialog, and the ids that
     * got 200 or 201 are returned.
     */
    private ArrayList<Integer> uploadObservationsToObservation(ArrayList<Integer> uploadedObservations) {
        boolean stop;

        numObsUploadsFailed = 0;
        numObsUploadsSucceeded = 0;
        totalNumObsToBeUploaded = uploadedObservations.size();
        handler.sendEmptyMessage(SHOW_INTERMEDIATE_OBSERVATION_UPLOAD_RESULT);

        ArrayList<Integer> lResponseCodes = new ArrayList<>();
        ArrayList<Integer> mlUploadedObservations = new ArrayList<>();

        stop = false;

        for (int i: uploadedObservations) {
            // Checked before each observation, so a press on close ends the loop after the
            // observation in flight has finished.
            if (stopUpload)
                break;

            Observation observation = new Observation(ctx, i);
            // Besides HTTP codes this can be 0, Constants.UPLOAD_ERROR_NO_INTERNET or
            // Constants.UPLOAD_ERROR_UNKNOWN. These fall into the default branch and are named by
            // the handler.
            int responseCode = uploadAndSetObservation(observation);

            switch (responseCode) {
                case 200:
                case 201:
                    mlUploadedObservations.add(i);
                    ++numObsUploadsSucceeded;
                    break;

                case 401: //Unauthorized
                    ++numObsUploadsFailed;
                    Message message = new Message();
                    message.what = SHOW_ERROR_DIALOG;
                    message.arg1 = R.string.UPLOAD_FAILED_401;
                    handler.sendMessage(message);
                    stop = true;
                    F.debugLog(ctx, "Upload failed, unauthorized");
                    // The stored token is replaced with an empty string after the server rejects
                    // it.
                    settings.setToken("");
                    break;

                case 403: //Forbidden
                    ++numObsUploadsFailed;
                    Message message403 = new Message();
                    message403.what = SHOW_ERROR_DIALOG;
                    message403.arg1 = R.string.UPLOAD_FAILED_403;
                    handler.sendMessage(message403);
                    F.debugLog(ctx, "Upload failed, Forbidden");
                    stop = true;
                    break;

                default:
                    // Only distinct codes are kept, so many observations failing with the same
                    // code add one entry.
                    if (!lResponseCodes.contains(responseCode))
                        lResponseCodes.add(responseCode);
                    ++numObsUploadsFailed;
                    F.debugLog(ctx, "Upload failed, responseCode", responseCode);
                    break;
            }

            if (!lResponseCodes.isEmpty()) {
                Message messages = new Message();
                messages.what = SHOW_ERROR_DIALOG;
                // A copy is posted because the worker keeps changing lResponseCodes while the
                // handler reads msg.obj later on the main thread.
                messages.obj = new ArrayList<>(lResponseCodes);
                messages.arg1 = R.string.UPLOAD_FAILED_RESPONSE_CODES;
                handler.sendMessage(messages);
            }

            // Stops after a 401 or 403 has been counted, before the progress message for that
            // observation is posted.
            if (stop) //inloggen/authentificatie error
                break;

            handler.sendEmptyMessage(SHOW_INTERMEDIATE_OBSERVATION_UPLOAD_RESULT);
        }
        
        return mlUploadedObservations;
    }

    /**
     * Tries the upload with the observation's transect uuid and, on a 400, once more with an empty
     * uuid so that no transect link is sent. On 200 or 201 it stores the country code from the
     * reply and marks the observation uploaded. It returns the last response code, or 0.
     */
    private int uploadAndSetObservation(Observation observation) {
        F.debugLog(ctx, "uploadAndSetObservation", observation.toStringExtended(ctx, false));

        ArrayList<String> arrayList = new ArrayList<>();
        // The two attempts in order: first the stored transect uuid, then "".
        arrayList.add(observation.getTransectUuid());
        arrayList.add("");
        int responseCode = 0;
        for (String transectUuid: arrayList) {
            try {
                observation.setTransectUuid(transectUuid);
                Response response = uploadObservationToObservationOrg(observation);
                // No response object means no status code, so 0 is returned without a retry.
                if (response == null)
                    return 0;

                responseCode = response.code();
                if (responseCode == 200 || responseCode == 201) {
                    // The body can be read only once, so it is read here and parsed as JSON; the
                    // reply must hold location_detail.country_code, or the catch ends the
                    // attempts.
                    String body = response.body().string();

                    JSONObject jsonObject = new JSONObject(body);
                    JSONObject jsonObjectDetail = jsonObject.getJSONObject("location_detail");
                    String countryIso = jsonObjectDetail.getString("country_code");
                    String locationName = observation.getLocation().getLocationName(ctx);

                    // The observation is saved after setTransectUuid, so after a successful retry
                    // it is saved holding the empty uuid.
                    observation.setCountryISO(countryIso);
                    observation.setLocationName(locationName);
                    observation.setUploaded(true);
                    observation.save(false, false);

                    settings.setLastKnownCountryIso(countryIso);

                    break;
                }

                // Trace: uuid "abc" gets 400, the loop retries with "", and a 201 then saves the
                // observation. If the stored uuid was already empty, a 400 ends the loop with 400.
                // Any other failing code ends it at once.
                if (responseCode != 400 || transectUuid.isEmpty()) { //error...
                    break;
                }

                //400: nogmaals proberen zonder transect-uuid
            } catch (Exception e) {
                F.debugLog(ctx,"uploadAndSetObservation", e);
                break;
            }
        }

        return responseCode;
    }

    /**
     * Uploads each pending transect, marks accepted ones as uploaded and tallies the results. A
     * 401 or 403 ends the loop. The return value decides whether observations are sent at all.
     */
    private boolean uploadTransectsToObservation() {
        Cursor cursor = trackDB.getTransectsToUpload();

        numTransectUploadsFailed = 0;
        numTransectUploadsSucceeded = 0;
        totalNumTransectsToBeUploaded = cursor.getCount();
        handler.sendEmptyMessage(SHOW_INTERMEDIATE_TRANSECT_UPLOAD_RESULT);

        ArrayList<Integer> lResponseCodes = new ArrayList<>();
        boolean stop = false;
        while (!stop && cursor.moveToNext()) {
            Transect transect = new Transect(cursor);
            // Transects without the required number of coordinates are marked uploaded without
            // being sent or counted, so they leave the pending list and processed can stay below
            // the total.
            if (!transect.hasCorrectNumberOfCoordinates(ctx)) {
                trackDB.setTransectUploaded(transect);
                continue;
            }

            int responseCode = uploadTransectToObservationOrg(transect);

            switch(responseCode){
                case 200:
                case 201:
                    ++numTransectUploadsSucceeded;
                    trackDB.setTransectUploaded(transect);
                    break;

                case 401:
                    Message message = new Message();
                    message.what = SHOW_ERROR_DIALOG;
                    message.arg1 = R.string.UPLOAD_FAILED_401;
                    handler.sendMessage(message);
                    stop = true;
                    settings.setToken("");
                    break;

                case 403: //Forbidden
                    Message message403 = new Message();
                    message403.what = SHOW_ERROR_DIALOG;
                    message403.arg1 = R.string.UPLOAD_FAILED_403;
                    handler.sendMessage(message403);
                    stop = true;
                    break;

                default:
                    // Unlike the observation loop, every failing code is added, including repeats.
                    lResponseCodes.add(responseCode);
                    ++numTransectUploadsFailed;
                    break;
            }

            if (!lResponseCodes.isEmpty()) {
                //HashSet removes duplicates: lResponseCodes can contain many duplicate entries...
                Message messages = new Message();
                messages.what = SHOW_ERROR_DIALOG;
                messages.obj = new ArrayList<Integer>(new HashSet<Integer>(lResponseCodes));
                messages.arg1 = R.string.UPLOAD_FAILED_RESPONSE_CODES;
                handler.sendMessage(messages);
            }

            handler.sendEmptyMessage(SHOW_INTERMEDIATE_TRANSECT_UPLOAD_RESULT);
        }

        cursor.close();
        // True when no transect ended up in the failure count.
        return numTransectUploadsFailed == 0;
    }

    /**
     * Builds one JSON document for the transect with one entry per counting and its GeoJSON
     * geometry, and sends it with PUT. It returns the HTTP status, or 0 when there are no
     * countings or anything throws.
     */
    private int uploadTransectToObservationOrg(Transect transect) {
        F.debugLog(ctx, "uploadTransectToObservationOrg", transect.getTransectUuid());

        try {
            ArrayList<Counting> countings = trackDB.getCountings(transect.getTransectUuid());
            // Returning 0 makes the caller count the transect as failed with code 0.
            if (countings.isEmpty()) {
                F.debugLog(ctx, "empty countings", true);
                return 0;
            }

            // One Calendar is reused: start date and time are formatted first, then the same
            // instance is moved to the stop timestamp.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(transect.getStartTimestamp());
            String startDate = Constants.dateFormatDate.format(calendar.getTime());
            String startTime = Constants.dateFormatTimeWithoutSeconds.format(calendar.getTime());
            calendar.setTimeInMillis(transect.getStopTimestamp());
            String stopDate = Constants.dateFormatDate.format(calendar.getTime());
            String stopTime = Constants.dateFormatTimeWithoutSeconds.format(calendar.getTime());

            JSONArray jsonObservationList = new JSONArray();
            for (Counting counting: countings) {
                JSONObject jsonObservation = new JSONObject();
                jsonObservation.put("species_group", counting.getSpeciesGroupId());
                jsonObservation.put("all_species_counted", counting.getAllSpeciesCounted().getState());
                jsonObservation.put("all_individuals_counted", counting.getAllIndividualsCounted().getState());
                if (!counting.getNotes().isEmpty())
                    jsonObservation.put("notes", counting.getNotes());
                // A project id of 0 or less means no project, so the key is left out.
                if (counting.getProjectId() > 0)
                    jsonObservation.put("project", counting.getProjectId());

                jsonObservationList.put(jsonObservation);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", transect.getId());
            jsonObject.put("uuid", transect.getTransectUuid());
            jsonObject.put("start_date", startDate);
            jsonObject.put("start_time", startTime);
            jsonObject.put("end_date", stopDate);
            jsonObject.put("end_time", stopTime);
            jsonObject.put("notes", transect.getNotes());
            jsonObject.put("observation_lists", jsonObservationList);

            ArrayList<Coordinate> coordinates = transect.getCoordinates(ctx);

            // Transect type "P" is sent as "point"; every other value is sent as "transect".
            jsonObject.put("type", transect.getTransectType().equals("P")?"point":"transect");
            String geometry = Coordinate.getGeoJsonGeometry(ctx, coordinates);
            jsonObject.put("geom", geometry);
            F.debugLog(ctx, "transectJson", jsonObject.toString());

            String url = Constants.server(Constants.URL_UPLOAD_TRANSECT);
            F.debugLog(ctx, "url", url);

            MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

            RequestBody body = RequestBody.create(jsonObject.toString(), jsonType);
            // Authorization uses the "Token <token>" scheme, and the app name and version go in
            // headers. The observation upload sends them as query parameters instead.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Token " + settings.getToken())
                    .addHeader("app-name", getString(R.string.APP_NAME))
                    .addHeader("app-version", F.getVersion(ctx))
                    .put(body)
                    .build();

            // A new client with 60 s connect, write and read timeouts is built for each call.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

            int responseCode = response.code();

            // The body is read only to log failures. The response is then closed in both cases;
            // only its code leaves this method.
            if (!isHttpStatusSuccess(responseCode)) {
                F.debugLog(ctx, "uploadTransectToObservationOrg code", response.code(), true);
                F.debugLog(ctx, "uploadTransectToObservationOrg message", response.message(), true);
                F.debugLog(ctx, "uploadTransectToObservationOrg response", response.toString(), true);
                F.debugLog(ctx, "uploadTransectToObservationOrg body", response.body().string(), true);
                F.debugLog(ctx, "uploadTransectToObservationOrg observation", jsonObject.toString(), true);
            }

            response.close();
            return responseCode;
        } catch (Exception e) {
            F.debugLog(ctx, "uploadTransect", e);
        }

        return 0;
    }

    /**
     * Builds a multipart PUT with an "observation" part holding the JSON, one part per photo and
     * one per sound. It returns the server response. An UnknownHostException or any other
     * exception produces a locally built response carrying a custom code instead.
     */
    private Response uploadObservationToObservationOrg(Observation observation) {
        Request request = null;

        try {
            MultipartBody.Builder multipartdBuilder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            JSONObject jsonObservation = new JSONObject();
            jsonObservation.put("species", observation.getSpeciesId());
            jsonObservation.put("date", observation.getDate());
            // Only the first five characters are sent, so "14:35:20" becomes "14:35". A shorter
            // time string throws, and the call ends in the catch with the unknown-error code.
            jsonObservation.put("time", observation.getTime().substring(0, 5));
            jsonObservation.put("point", observation.getLocation().getGeoJson(ctx));
            jsonObservation.put("sex", observation.getGender().getGenderAbbreviation());
            jsonObservation.put("notes", observation.getRemarks());

            // is_certain and is_escape are sent as the strings "true"/"false", while obscurity is
            // sent as "1"/"0".
            jsonObservation.put("is_certain", bool2text(observation.isCertain()));

            jsonObservation.put("is_escape", bool2text(observation.isEscape()));

            jsonObservation.put("obscurity", observation.isObscured()?"1":"0");

            jsonObservation.put("uuid", observation.getUuid());

            int accuracy = F.toIntSafe(observation.getLocation().getAccuracy());
            // An accuracy of 999 is left out of the JSON.
            if (accuracy != 999)
                jsonObservation.put("accuracy", accuracy);
            jsonObservation.put("observer_location", observation.getObserverLocation().getGeoJson(ctx));

            int speciesGroupId = observation.getSpeciesGroupId();
            int activityId = observation.getActivityId();
            int lifeStageId = observation.getLifeStageId();
            int methodId = observation.getMethodId();
            int countMethodId = observation.getCountMethodId();
            // Stored ids that are not valid for the observation's species group are replaced below
            // by that group's defaults, so the server receives valid values.
            boolean activityValid = Activity.isValid(ctx, speciesGroupId, activityId);
            boolean lifeStageValid = LifeStage.isValid(ctx, speciesGroupId, lifeStageId);
            boolean methodValid = Method.isValid(ctx, speciesGroupId, methodId);
            boolean countMethodValid = Lookup.isValid(ctx, 3, countMethodId); //3: telmethode

            //ongeldige waarden vervangen door de standaardwaarden
            if (!activityValid) {
                Activity activity = Activity.getDefaultActivity(ctx, speciesGroupId, true, false, 0);
                activityId = activity.getActivityId();
            }

            if (!lifeStageValid) {
                LifeStage lifeStage = LifeStage.getDefaultLifeStage(ctx, speciesGroupId, true);
                lifeStageId = lifeStage.getLifeStageId();
            }

            if (!methodValid) {
                Method method = Method.getDefaultMethod(ctx, speciesGroupId, true);
                methodId = method.getMethodId();
            }

            if (!countMethodValid) {
                Lookup lookup = Lookup.getDefaultLookup(ctx, 3, speciesGroupId);
                countMethodId = F.toIntSafe(lookup.getId());
            }
            jsonObservation.put("life_stage", lifeStageId);
            jsonObservation.put("activity", activityId);
            jsonObservation.put("method", methodId);
            jsonObservation.put("counting_method", countMethodId);

            String transectUuid = observation.getTransectUuid();
            // Leaving the key out when the uuid is empty is what the retry in
            // uploadAndSetObservation depends on.
            if (!transectUuid.isEmpty())
                jsonObservation.put("transect_uuid", transectUuid);

            if (observation.getHostSpeciesId() > 0)
                jsonObservation.put("related_species", Integer.toString(observation.getHostSpeciesId()));

            if (!observation.getEmbargoDate().isEmpty()) {
                jsonObservation.put("embargo_date", observation.getEmbargoDate());
            }

            Cursor compositionCursor = observationDB.getComposition(observation.getUuid());
            // When composition rows exist for the observation, a details array with number, sex,
            // activity and life stage per row is sent instead of the single number field.
            if (compositionCursor.getCount() > 0) {
                JSONArray jaDetails = new JSONArray();

                while(compositionCursor.moveToNext())
                {
                    JSONObject detailsObj = new JSONObject();
                    detailsObj.put("number", compositionCursor.getInt(compositionCursor.getColumnIndexOrThrow("number")));
                    Gender gender = new Gender(ctx, compositionCursor.getString(compositionCursor.getColumnIndexOrThrow("gender")));
                    detailsObj.put("sex", gender.getGenderAbbreviation());
                    detailsObj.put("activity", compositionCursor.getInt(compositionCursor.getColumnIndexOrThrow("activity_id")));
                    detailsObj.put("life_stage", compositionCursor.getInt(compositionCursor.getColumnIndexOrThrow("life_stage_id")));
                    jaDetails.put(detailsObj);
                }

                jsonObservation.put("details", jaDetails);
            } else {
                jsonObservation.put("number", Integer.toString(observation.getNumber()));
            }

            compositionCursor.close();

            multipartdBuilder.addFormDataPart("observation", jsonObservation.toString());

            JSONArray ja = observation.getPhotos();
            for (int i=0; i < ja.length(); i++) {
                JSONObject obj = ja.getJSONObject(i);
                String folderName = obj.getString("folder_name");
                String fileName = obj.getString("filename");
                // The photo path is the app directory plus the stored folder and file name.
                String filePath = F.getBrileTiaDir(ctx) + folderName + "/" + fileName;

                String dstFilePath = F.getDir(ctx, "temp") + fileName;
                // The resized copy in the temp directory is what gets sent; the parts are named
                // image0.jpg, image1.jpg and so on, whatever the stored file names.
                ScalingUtilities.resizeImage(ctx, filePath, dstFilePath);
                multipartdBuilder.addFormDataPart("upload_photos", "image" + i + ".jpg", RequestBody.create(new File(dstFilePath), MediaType.parse("image/jpeg")));
            }

            JSONArray jaSounds = observation.getSounds();

            for (int i=0; i < jaSounds.length(); i++) {
                JSONObject obj = jaSounds.getJSONObject(i);
                String folderName = obj.getString("folder_name");
                String fileName = obj.getString("filename");
                // The type comes from the last three characters of the file name: "call.mp3" is
                // sent as audio/mpeg, and every other extension, such as "wav", as audio/wave.
                String ext = StringUtils.right(fileName, 3);
                String mediaType = ext.equals("mp3") ? "audio/mpeg" : "audio/wave";

                String filePath = F.getBrileTiaDir(ctx) + folderName + "/" + fileName;
                multipartdBuilder.addFormDataPart("upload_sounds", "sound" + i + "." + ext, RequestBody.create(new File(filePath), MediaType.parse(mediaType)));
            }

            String urlAdd = Constants.server(Constants.URL_UPLOAD_SINGLE_OBSERVATION);
            // App name and version go in the query string, for example <upload
            // url>?app_name=<name>&app_version=<version>.
            String url = urlAdd + "?app_name=" + getString(R.string.APP_NAME);
            url += "&app_version=" + F.getVersion(ctx);

            F.debugLog(ctx,"url", url);
            request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Token " + settings.getToken())
                    .put(multipartdBuilder.build())
                    .build();

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            F.debugLog(ctx, "upload voor request", jsonObservation.toString());

            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            F.debugLog(ctx, "upload na request", response.code());

            // A failure body is read here for logging, so the caller cannot read it again; on
            // success the caller reads the body itself.
            if (!isHttpStatusSuccess(response.code())) {
                F.debugLog(ctx, "uploadObservationToObservationOrg code", response.code(), true);
                F.debugLog(ctx, "uploadObservationToObservationOrg message", response.message(), true);
                F.debugLog(ctx, "uploadObservationToObservationOrg response", response.toString(), true);
                F.debugLog(ctx, "uploadObservationToObservationOrg body", response.body().string(), true);
            }

            return response;
        } catch (UnknownHostException e) { //geen toegang tot internet
            F.debugLog(ctx, "uploadObservationToObservationOrg", e);
            // The custom code lets the caller's switch treat this like a status code, and the
            // handler shows it as the no-internet text.
            return new Response.Builder() //we zullen handmatig een Response samenstellen
                    .request(request)
                    .protocol(Protocol.HTTP_2)
                    .code(Constants.UPLOAD_ERROR_NO_INTERNET) //custom code...
                    .message(getString(R.string.NO_INTERNET))
                    .build();
        } catch (Exception e) {
            F.debugLog(ctx, "uploadObservationToObservationOrg", e);
            return new Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_2)
                    .code(Constants.UPLOAD_ERROR_UNKNOWN) //custom code: onbekende fout
                    .message(e.toString())
                    .build();
        }
    }

    /**
     * Gives the JSON the literal strings "true"/"false" rather than JSON booleans.
     */
    private String bool2text(boolean value) {
        return value? "true":"false";
    }

    /**
     * Shows the message as HTML followed by the contact text, with clickable links, in a dialog
     * that only its OK button can close. Any exception while building it is only logged.
     */
    private void errorDialog(String message) {
        try {
            final TextView tv = new TextView(act);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setPadding(20, 20, 20, 20);
            tv.setTextSize(18);
            tv.setText(Html.fromHtml(message + "<br><br>" + getString(R.string.UPLOAD_FAILED_CONTACT)));

            AlertDialog.Builder adb = new AlertDialog.Builder(act);
            adb.setIcon(R.drawable.alert)
                    .setTitle(R.string.ERROR)
                    .setView(tv)
                    .setPositiveButton(R.string.OK, (dialog, whichButton) -> {

                    })
                    .setCancelable(false)
                    .show();
        } catch (Exception e) {
            F.debugLog(act, "messageDialog", e);
        }
    }

    /**
     * Installs a TLS socket factory built from the platform's default trust store as the
     * process-wide default for HttpsURLConnection, so it affects every such connection opened
     * later in the process.
     */
    public static void trustSovon() {
        try {
            // use the platform's default certificate and host name validation
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports the given observations to one XML file and posts it, which makes the result
     * all-or-nothing: every id counts as succeeded or as failed. Only on success are the
     * observations marked uploaded. A toast reports the outcome.
     */
    private void uploadToSovon(ArrayList<Integer> uploadedObservations) {
        Message message = new Message();
        message.what = SET_TITLE;
        message.obj = getString(R.string.SOVON);
        handler.sendMessage(message);

        totalNumObsToBeUploaded = uploadedObservations.size();
        numObsUploadsFailed = 0;
        numObsUploadsSucceeded = 0;

        handler.sendEmptyMessage(SHOW_INTERMEDIATE_OBSERVATION_UPLOAD_RESULT);
        // An empty string means the XML was written; on an export failure nothing is sent and
        // SHOW_END_RESULT is not posted.
        String errorMessage = exportObservationsToXml4Sovon(uploadedObservations);
        if (errorMessage.length() == 0) {
            errorMessage = uploadXML2Sovon(ctx);
            if (errorMessage.isEmpty())
                numObsUploadsSucceeded = totalNumObsToBeUploaded;
            else
                numObsUploadsFailed = totalNumObsToBeUploaded;

            handler.sendEmptyMessage(SHOW_INTERMEDIATE_OBSERVATION_UPLOAD_RESULT);
            handler.sendEmptyMessage(SHOW_END_RESULT);
        } else
            numObsUploadsFailed = totalNumObsToBeUploaded;

        // Each observation is reloaded by id and saved with the uploaded flag set.
        if (numObsUploadsFailed == 0) {//in ieder geval upload naar Sovon is gelukt!
            //geuploade obs. flaggen
            for (int i: uploadedObservations) {
                Observation observation = new Observation(ctx, i);
                observation.setUploaded(true);
                observation.save(false);
            }
        }

        Message message1 = new Message();
        message1.what = SHOW_MESSAGE;
        // The toast text depends only on the Sovon failure count.
        message1.obj = getString(numObsUploadsFailed == 0? R.string.SOVON_UPLOAD_SUCCEEDED:R.string.SOVON_UPLOAD_FAILED);
        handler.sendMessage(message1);
    }

    /**
     * Writes the Sovon XML for the given ids to the app's private files and a timestamped copy to
     * the backup directory. It returns "" on success or "NOK: " plus the exception.
     */
    private String exportObservationsToXml4Sovon(ArrayList<Integer> uploadedObservations) {
        String errorMsg;

        try {
            String appName =  getString(R.string.APP_NAME);
            String appVersion = F.getVersion(ctx);
            String username = settings.getUsernameSovon();
            String password = settings.getPasswordSovon();

            String exportString = ObservationsToXML4Sovon.parse(ctx, appName, appVersion, username, password, uploadedObservations);
            // uploadXML2Sovon reads this file back by the same name, so the two names must match.
            FileOutputStream out = openFileOutput("upload_waarnemingen.xml", Context.MODE_PRIVATE);
            out.write(exportString.getBytes());
            out.close();

            //ook in backup-folder bewaren
            try {
                // A failing backup copy is only logged and does not turn the export into an error.
                String fileName = Constants.dateFormatDateAndTime.format(F.today()) + "_" + "upload_waarnemingen.xml";
                File dstFile = new File(F.getDir(ctx, "backup"), fileName);
                FileOutputStream out2 = new FileOutputStream(dstFile);
                out2.write(exportString.getBytes());
                out2.close();
            } catch (Exception e) {
                F.debugLog(ctx, getString(R.string.BACKUP_FAILED), e);
            }

            errorMsg = ""; //succesvol gegenereerd
        } catch (Exception e) {
            errorMsg = "NOK: " + e;
        }

        return errorMsg;
    }

    /**
     * Returns "" unless opening the file, sending the body or reading the reply threw, in which
     * case it returns the failure text. The server's reply is read but not inspected.
     */
    private String uploadXML2Sovon(Context ctx) {
        String serverResponseMessage = "";
        FileInputStream fileInputStream = null;
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        // The body is sent as "--*****\r\n", the Content-Disposition line, a blank line, the file
        // bytes, "\r\n" and the closing "--*****--\r\n".
        final String twoHyphens = "--";
        final String boundary = "*****";
        final String crlf = "\r\n";
        final int maxBufferSize = 1000;
        // Runs before every Sovon upload, so the connection below uses the default factory
        // installed there.
        trustSovon();
        try {
            fileInputStream = openFileInput("upload_waarnemingen.xml");
            URL url = new URL(Constants.server(Constants.PORTAL_SOVON_UPLOAD_URL));
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // Opening the output stream connects to the server, so connection and send errors land
            // in the catch below.
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            outputStream.writeBytes("Content-Disposition: post-data; name=bestand;filename=" + "upload_waarnemingen.xml" + crlf);
            outputStream.writeBytes(crlf);

            byte[] buffer = new byte[maxBufferSize];
            while (true) {
                // The file is copied in chunks of at most 1000 bytes; read returns -1 at the end
                // of the file, which ends the loop.
                int bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);
                if (bytesRead <= 0)
                    break;

                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.writeBytes(crlf);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
        } catch (Exception e) {
            serverResponseMessage = e.toString();
            F.debugLog(ctx, "uploadXML2Sovon upload exception", e);
        } finally {
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
                if (outputStream != null) {
                    // Flushing and closing the body happens before the reply is read, so the
                    // request is complete when getInputStream is called.
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException ignored) {        }
        }

        //ophalen server response...
        StringBuilder response = new StringBuilder();
        // The reply is read only when sending succeeded. A failure while reading it is logged and
        // returned as the failure text.
        if (serverResponseMessage.isEmpty() && connection != null) { //response alleen als er geen eerdere error is geweest
            try {
                // HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so an error
                // status also ends up as failure text.
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();
            } catch (Exception e) {
                serverResponseMessage = e.toString();
                F.debugLog(ctx, "uploadXML2Sovon response exception", e);
            }
        }

        if (serverResponseMessage.isEmpty()) {
            return "";
        } else {
            F.debugLog(ctx, "uploadXML2Sovon error: " + serverResponseMessage, true);
            // Failure text is the localized upload-failed string plus the exception text.
            return getString(R.string.UPLOAD_FAILED) + " " + serverResponseMessage;
        }
    }

    /**
     * Only 200 and 201 count as success; any other code, 204 included, is treated as a failure
     * here and in the callers' switches.
     */
    private boolean isHttpStatusSuccess(int httpStatusCode) {
        return httpStatusCode == 200 || httpStatusCode == 201;
    }
}
