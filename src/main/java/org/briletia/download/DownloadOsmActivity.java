/*
 * Lets the user pick an offline map from a server-supplied list and downloads it into the app's
 * maps directory. onIsOnlineResult with code 3 starts a background thread that refills the shared
 * static osmFileList from a JSON array and posts DOWNLOAD_LISTS_READY to a main-looper handler,
 * which either closes the screen or draws one button per map. A button tap stores the map URL,
 * checks free space and runs DownloadFileAsync, which streams the file while feeding percentages
 * to the progress dialog. On completion it records the map path in settings when no error was set,
 * then posts SHOW_ERROR_RESULT. The error field and the selected name and URL are shared between
 * these steps and the worker threads.
 */
package org.briletia.download;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.classes.InternetClass;
import org.briletia.location.OSMfile;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;

public class DownloadOsmActivity extends MyActivity {

    /**
     * Ids for the legacy dialog callbacks and handler messages; they only need to differ from each
     * other within their own use.
     */
    private final static int DIALOG_DOWNLOAD_PROGRESS = 95;
    private final static int SHOW_ERROR_RESULT = 96;
    private final static int DOWNLOAD_LISTS_READY = 99;

    private ProgressDialog pdDownload;
    private String selectedOsmNaam, selectedOsmUrl, error;
    /**
     * Static, so one list is shared by every instance; downloadOsmList fills it on a worker thread
     * and the handler and drawScreen read it on the main thread.
     */
    private static final ArrayList<OSMfile> osmFileList = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView tvText, tvTextOsm;
    private RelativeLayout rlTextOsm;
    /**
     * Set once and never cleared, so this activity instance fetches the list at most once.
     */
    private Thread myDownloadListsThread;

    public void onCreate(Bundle savedInstanceState) {
        screenAlwaysOn = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.osm_download);
        progressBar = findViewById(R.id.progress);
        tvText = findViewById(R.id.text);
        tvTextOsm = findViewById(R.id.textosm);
        rlTextOsm = findViewById(R.id.rlTextOsm);
        rlTextOsm.setVisibility(View.GONE);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        checkIsOnline();
    }

    /**
     * Codes 1 and 2 show a toast and close the screen, 3 starts the list download, and any other
     * code does nothing.
     */
    public void onIsOnlineResult(int resultCode) {
        switch (resultCode) {
            case 1:
                ToastCompat.makeText(ctx, R.string.NO_NETWORK, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 2:
                ToastCompat.makeText(ctx, R.string.NO_INTERNET, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 3:
                startDownloadOsmListThread();
        }
    }

    /**
     * Runs on a worker thread and posts DOWNLOAD_LISTS_READY once downloadOsmList returns, so the
     * handler decides what to show from the list size.
     */
    private final Runnable downloadOsmListThread = new Runnable() {
        public void run() {
            DownloadOsmActivity.downloadOsmList(ctx);
            handler.sendEmptyMessage(DOWNLOAD_LISTS_READY);
        }
    };

    /**
     * Synchronized together with the null check, so repeated calls start only one list thread.
     */
    public synchronized void startDownloadOsmListThread() {
        if (myDownloadListsThread == null) {
            myDownloadListsThread = new Thread(downloadOsmListThread);
            myDownloadListsThread.start();
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_LISTS_READY:
                    // An empty list, whether the server had no entries or parsing failed, leaves
                    // nothing to choose, so the screen closes.
                    if (osmFileList.size() == 0) {
                        ToastCompat.makeText(ctx, R.string.NO_OSM, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        drawScreen();
                    }
                    break;
                case SHOW_ERROR_RESULT:
                    // error null or empty means the download succeeded, so the dialog appears only
                    // on failure; the list is redrawn in both cases.
                    if ((error != null) && (error.length() > 0)) {
                        Dialogs.notifyDialogWithFinish(act, R.string.DOWNLOADING, getString(R.string.ERROR) + ": " + error);
                    }
                    pdDownload.dismiss();
                    drawScreen();
                    break;
            }

        }
    };

    public void onClick(View v) {
        if (v.getId() == R.id.rlTextOsm) {
                findViewById(R.id.rlTextOsm).setVisibility(View.GONE);
        }
    }

    /**
     * Uses the size of the list entry whose URL matches the tapped button as the space required,
     * and takes its country as the file name. If no entry matches, the required space stays 0.
     * Example: a 300 MB map with 200 MB free shows a toast and starts nothing.
     */
    public synchronized void startDownloadOsmFileThread() {
        long freeSpace = 0L;
        for (int i = 0; i < osmFileList.size(); i++) {
            OSMfile osmFile = osmFileList.get(i);
            if (selectedOsmUrl.equals(osmFile.getUrl())) {
                freeSpace = osmFile.getFilesize();
                selectedOsmNaam = osmFile.getCountry();
                break;
            }
        }

        if (freeSpace > F.getFreeSpaceInBytes(ctx)) {
            ToastCompat.makeText(this, R.string.NOT_ENOUGH_SPACE, Toast.LENGTH_LONG).show();
        } else {
            DownloadFileAsync myDownloadfiles = new DownloadFileAsync();
            myDownloadfiles.execute(selectedOsmUrl);
        }
    }


    /**
     * Legacy callback reached through showDialog; the platform keeps the returned dialog, so it is
     * built once per id.
     */
    protected Dialog onCreateDialog(int id) {
        // Equal to ProgressDialog.STYLE_HORIZONTAL, which gives a bar from 0 to 100.
        final int PROGRESS_STYLE_HORIZONTAL = 1;
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                pdDownload = new ProgressDialog(this);
                pdDownload.setTitle(getString(R.string.DOWNLOADING) + " " + selectedOsmNaam);
                pdDownload.setProgressStyle(PROGRESS_STYLE_HORIZONTAL);
                pdDownload.setCancelable(false);
                pdDownload.setProgress(0);
                pdDownload.show();
                return pdDownload;

            default:
                return null;
        }
    }

    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Creates pdDownload on first use; the title is set again because a kept dialog would
            // still show an earlier map name.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
            pdDownload.setTitle(getString(R.string.DOWNLOADING) + " " + selectedOsmNaam);
        }

        /** The system calls this to perform work in a worker thread and delivers it the parameters given to AsyncTask.execute() */
        @Override
        protected String doInBackground(String... aurl) {
            try {
                // Only the first URL passed to execute is used.
                URL url = new URL(aurl[0]);

                URLConnection conexion = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conexion.connect();
                // Returns -1 when the server sends no length; progress is then never published,
                // but the file is still written.
                long lengthOfFile = conexion.getContentLengthLong();
                try (BufferedInputStream input = new BufferedInputStream(conexion.getInputStream(), 8 * 1024 * 64); // 512k buffer
                     OutputStream output = new FileOutputStream(F.getDir(ctx, "maps") + selectedOsmNaam + ".map")) {
                byte[] buffer = new byte[8 * 1024 * 64]; // 512k buffer
                long total = 0;

                int count;
                // Progress is computed in long: with lengthOfFile 1,000,000 and total 250,000 it
                // publishes "25"; an int product would overflow for files above about 21 MB.
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (total > lengthOfFile) total = lengthOfFile; // keep progress at most 100%
                    // publishing the progress....
                    if (lengthOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    output.write(buffer, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                }

            } catch (Exception e) {
                // The partial map file is deleted so no truncated .map stays behind; error carries
                // the URL and the exception text to the handler.
                error = "Download error. Url=" + aurl[0];
                F.debugLog(ctx, error, e);
                error += " " + e;
                new File(F.getDir(ctx, "maps") + selectedOsmNaam + ".map").delete();
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            // Progress arrives as a decimal string, so it is parsed back to an int.
            pdDownload.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            try {
                // dismissDialog throws when the dialog was never shown through showDialog; that
                // case is ignored.
                dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            } catch (Exception e) {
                // ignore
            }
            // This runs only after a download that did not set error. It stores the path
            // the file was written to.
            if ((error == null) || (error.length() == 0)) {
                settings.setMapName(F.getDir(ctx, "maps") + selectedOsmNaam + ".map");
                settings.setMapUri(F.uriFromFile(ctx, new File(settings.getMapName())));
            }
            // Sent on success as well, so the handler always dismisses the dialog and redraws the
            // list.
            handler.sendEmptyMessage(SHOW_ERROR_RESULT);
        }

    }

    /**
     * Clears the shared list, then adds one OSMfile per JSON object from its link, country and
     * size fields and sorts by OSMfile's natural order. A missing key or malformed JSON throws
     * JSONException, which empties the shared list and returns a new empty list, so callers see
     * all or nothing.
     */
    public static ArrayList<OSMfile> downloadOsmList(Context ctx) {
        osmFileList.clear();
        try {
            String result = new InternetClass(ctx).downloadTextFile(Constants.server(Constants.URL_OSM_MAPS));
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemsObj = jsonArray.getJSONObject(i);
                String url = itemsObj.getString("link");
                String country = itemsObj.getString("country");
                long filesize = itemsObj.getLong("size");
                OSMfile osmMap = new OSMfile(url, country, filesize);
                osmFileList.add(osmMap);
            }

            Collections.sort(osmFileList);
        } catch (JSONException e) {
            F.debugLog(ctx, "downloadOsmLijst", e);
            osmFileList.clear();
            return new ArrayList<>();
        }
        return osmFileList;
    }

    /**
     * Swaps the spinner and loading text for the info panel and rebuilds the button list from
     * osmFileList.
     */
    private void drawScreen() {
        progressBar.setVisibility(View.GONE);
        tvText.setVisibility(View.GONE);
        rlTextOsm.setVisibility(View.VISIBLE);
        // Inserts the app directory in place of "%" in the info text shown on screen.
        String s = tvTextOsm.getText().toString().replace("%", F.getBrileTiaDir(ctx));
        tvTextOsm.setText(s);

        LinearLayout llMain = findViewById(R.id.llMain);
        // Emptied first so the redraw after a download does not add a second set of buttons.
        llMain.removeAllViews();
        for (int i = 0; i < osmFileList.size(); i++) {
            OSMfile osmFile = osmFileList.get(i);
            final MyImageTextButton bn = new MyImageTextButton(this.ctx);
            // Dashes and underscores become spaces before capitalizeWords, so "north_holland" is
            // passed on as "north holland".
            String naam = F.capitalizeWords(osmFile.getCountry().replace("-", " ").replace("_", " "));
            String bestandsgrootte = F.fileSize(osmFile.getFilesize());
            bn.setText(naam + " (" + bestandsgrootte + ")");
            bn.setMaxLines(2);
            llMain.addView(bn);

            // The tag carries the map URL, which the click listener hands to
            // startDownloadOsmFileThread through selectedOsmUrl.
            bn.setTag(osmFile.getUrl());
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                    bn.getLayoutParams();
            // Height of 55 dp converted to pixels: at density 2.0 it is 110 px; the margins are
            // raw pixels.
            params.height = (int) (55 * ctx.getResources().getDisplayMetrics().density);
            params.setMargins(10, 10, 10, 10);
            bn.setLayoutParams(params);

            bn.setOnClickListener(view -> {
                selectedOsmUrl = view.getTag().toString();
                startDownloadOsmFileThread();
            });
        }
    }

}
