/*
 * Installs country data while a non-cancellable progress dialog covers the screen. On creation an
 * AsyncTask downloads localized country names into CountryDB, downloads and unpacks a zip of
 * borders, and turns each line of borders.lst into a bounding-box row in CountryDB plus a JSON
 * point list in the geoms directory, all within one database transaction. The background thread
 * reports percentages through publishProgress, and dialog texts through dialogMessageText followed
 * by a SHOW_MESSAGE to a main-thread Handler. Errors go into the static fouten list, which
 * toonFouten reads once the task posts READY.
 */
package org.briletia.download;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.activities.MultiResultActivity;
import org.briletia.classes.InternetClass;
import org.briletia.database.CountryDB;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class DownloadCountriesActivity extends MyActivity {
    /**
     * DIALOG_DOWNLOAD_PROGRESS is the id passed to showDialog and dismissDialog; the other three
     * are message kinds for the Handler.
     */
    private static final int DIALOG_DOWNLOAD_PROGRESS = 95;
    private static final int READY = 90;
    private static final int SHOW_ERROR_RESULT = 94;
    private static final int SHOW_MESSAGE = 96;

    /**
     * Written on the background thread and read by the handler on SHOW_MESSAGE, and by
     * onCreateDialog when the dialog is first built.
     */
    String dialogMessageText = "";
    /**
     * Static, so one list serves all instances of this activity; startDownloadCountries clears it
     * before each run, and doInBackground adds one entry when a run fails.
     */
    private static final ArrayList<String> fouten = new ArrayList<>();
    private PowerManager.WakeLock wakeLock;
    private ProgressDialog pdDownload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_countries);
        // The result is set to RESULT_OK before any work, so the caller receives it whether or not
        // the download fails; onStop sets it again.
        setResult(Activity.RESULT_OK, getIntent());

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is only created when the power service is available; it keeps the screen
        // on, dimmed, and is acquired in onResume.
        if (powerManager != null)
            this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BrileTia:MyWakeLock");

        startDownloadCountries();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The 10-minute timeout ends the lock even if onPause never runs.
        this.wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timeout may have released the lock already.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        setResult(Activity.RESULT_OK, getIntent());
    }

    private void startDownloadCountries(){
        // Errors from an earlier run are dropped, so toonFouten reports only this one.
        fouten.clear();

        this.dialogMessageText = getString(R.string.COUNTRY_BORDERS);
        DownloadFileAsync downloadFileAsync = new DownloadFileAsync();
        downloadFileAsync.execute("");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_DOWNLOAD_PROGRESS) {
            // Built on the first showDialog call for this id; later showDialog calls reuse it,
            // which is why onPreExecute sets the message again. It cannot be cancelled, and its 0
            // to 100 scale matches the percentages sent through publishProgress.
            this.pdDownload = new ProgressDialog(this);
            this.pdDownload.setTitle(getString(R.string.INSTALLING_COUNTRIES));
            this.pdDownload.setMessage(this.dialogMessageText);
            this.pdDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.pdDownload.setCancelable(false);
            this.pdDownload.setProgress(0);
            this.pdDownload.show();
            return this.pdDownload;
        }
        return null;
    }

    /**
     * Bound to the main looper, so text changes requested from doInBackground reach the dialog on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READY:
                case SHOW_ERROR_RESULT:
                    toonFouten();
                    break;
                case SHOW_MESSAGE:
                    // Copies the text that doInBackground stored just before sending this message.
                    pdDownload.setMessage(dialogMessageText);
                    break;
            }
        }
    };

    private void toonFouten() {
        // No errors closes the activity at once; one error shows a dialog that closes it
        // afterwards; more errors open MultiResultActivity with the whole list.
        if (fouten.size() == 0) {
            finish();
        } else if (fouten.size() == 1) {
            // only one result, show Android dialog
            Dialogs.notifyDialogWithFinish(act, R.string.DOWNLOADING, getString(R.string.ERROR) + ": " + fouten.get(0));
        } else {
            // multiple results, start own Activity
            Intent dlIntent = new Intent(getBaseContext(), MultiResultActivity.class);
            dlIntent.putExtra("title", getString(R.string.ERROR_SEE_MESSAGE_BELOW));
            dlIntent.putExtra("results", fouten);
            startActivity(dlIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed and only answered with a toast, so the user cannot leave while the
        // task runs.
        ToastCompat.makeText(ctx, R.string.IS_DOWNLOADING, Toast.LENGTH_SHORT).show();
    }

    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            F.debugLog(ctx, "DownloadCountriesActivity onPreExecute", false);
            // The text is set before showDialog so a newly built dialog starts with it, and again
            // afterwards for a dialog that already existed.
            DownloadCountriesActivity.this.dialogMessageText = DownloadCountriesActivity.this.getString(R.string.DOWNLOADING_COUNTRIES);
            DownloadCountriesActivity.this.showDialog(DIALOG_DOWNLOAD_PROGRESS);
            DownloadCountriesActivity.this.pdDownload.setMessage(DownloadCountriesActivity.this.dialogMessageText);
        }

        @Override
        protected String doInBackground(String... aurl) {
            F.debugLog(ctx, "start download countries", false);

            // Everything below writes through this one CountryDB instance, which is closed after
            // the transaction ends.
            CountryDB countryDatabase = new CountryDB(ctx).open(true);

            // One transaction covers names and borders. Unzip and border parsing log their errors
            // and pass them on, so the transaction is rolled back when they fail.
            countryDatabase.beginTransaction();
            // landnamen
            try {
                InternetClass internetClass = new InternetClass(ctx);
                String downloadTextFile = internetClass.downloadTextFile("https://observation.org/pda/briletia/get_country_names.php?lang=" + F.apparaatTaalId(ctx));
                // The response must be a JSON array of objects with iso and name_local; a parse
                // failure throws before deleteNames runs.
                JSONArray jsonArray = new JSONArray(downloadTextFile);
                countryDatabase.deleteNames();
                int totalLength = jsonArray.length();
                F.debugLog(ctx, "download countries, found " + totalLength + " countries", false);
                for (int x = 0; x < jsonArray.length(); x++) {
                    F.debugLog(ctx, "download country " + x, false);
                    // Percentage of names handled so far: entry 50 of 200 gives 25.
                    publishProgress("" + ((x * 100) / totalLength));
                    JSONObject jsonObject = jsonArray.getJSONObject(x);
                    String s = jsonObject.getString("iso");
                    String country = jsonObject.getString("name_local");
                    // Only two-letter codes are stored, and XX is skipped as well.
                    if (s.length() != 2 || s.equals("XX")) {
                        continue;
                    }
                    countryDatabase.insertName(s, country);
                }

                // download grenzen
                F.debugLog(ctx, "download borders", false);
                String fileName = "borders";
                DownloadCountriesActivity.this.dialogMessageText = getString(R.string.DOWNLOADING_BORDERS);
                handler.sendEmptyMessage(SHOW_MESSAGE);
                // The zip is saved in the temp directory, where its entries are unpacked below.
                String zipbestand = F.getDir(ctx, "temp") + fileName + ".zip";
                File localFile = new File(zipbestand);
                internetClass.downloadBinaryFile("https://observation.org/download/" + fileName + ".zip", localFile, "", null);
                F.debugLog(ctx, "downloaded borders", false);

                // uitpakken
                DownloadCountriesActivity.this.dialogMessageText = getString(R.string.EXTRACTING_BORDERS);
                handler.sendEmptyMessage(SHOW_MESSAGE);
                int X = 0;
                try (FileInputStream fileInputStream = new FileInputStream(zipbestand);
                     ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                    ZipEntry zipEntry;
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        X++;
                        publishProgress("" + ((X * 100L) / totalLength));
                        F.debugLog(ctx, "unzip border " + X, false);
                        if (!zipEntry.isDirectory()) {
                            String outFileName = zipEntry.getName();
                            // Directory parts of an entry name are dropped, so a/b/borders.lst is
                            // written as borders.lst directly in the temp directory.
                            if (outFileName.contains("/"))
                                outFileName = outFileName.substring(outFileName.lastIndexOf("/") + 1);
                            final String outFile = F.getDir(ctx, "temp") + outFileName;
                            try (final FileOutputStream outputStream = new FileOutputStream(outFile)) {

                            byte[] buffer = new byte[1024*8];     //8kB
                            int count;
                            // read returns -1 at the end of the current entry, which ends the copy
                            // loop; closeEntry then moves the stream on to the next entry.
                            while ((count = zipInputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, count);
                            }
                            zipInputStream.closeEntry();
                            outputStream.close();
                            }
                        }
                    }
                    zipInputStream.close();
                } catch (Exception e) {
                    F.debugLog(ctx, "unzipping", e);
                    // Rethrown after logging, so the outer catch records the error and the
                    // transaction is never marked successful.
                    throw e;
                }

                // opslaan in database
                DownloadCountriesActivity.this.dialogMessageText = getString(R.string.SAVING_BORDERS);
                handler.sendEmptyMessage(SHOW_MESSAGE);
                // Old border rows are removed before the list is read; the rollback brings them
                // back if reading fails.
                countryDatabase.deleteBorders();
                Gson gson = new Gson();
                F.debugLog(ctx, "put in database", false);
                File listFile = new File(F.getDir(ctx, "temp") + "borders.lst");
                try {
                    final int totalListLines = 950;
                    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(listFile))) {
                    String line;
                    int lineCount = 0;
                    while ((line = bufferedReader.readLine()) != null) {
                        lineCount++;
                        publishProgress("" + (lineCount * 100) / totalListLines);
                        F.debugLog(ctx, "put in database: " + lineCount, false);
                        // lijn opdelen
                        String[] lineData = line.split(";");
                        String iso_2chars = lineData[0];
                        String[] latLon = lineData[5].split(",");
                        ArrayList<LatLng> latLngArrayList = new ArrayList<>(latLon.length);
                        // Minimums start at the largest double and maximums at its negative, so
                        // the first point sets all four bounds. Example: points 5 52 and 6 53 give
                        // lonMin 5, lonMax 6, latMin 52 and latMax 53.
                        double lonMin = Double.MAX_VALUE;
                        double lonMax = -Double.MAX_VALUE;
                        double latMin = Double.MAX_VALUE;
                        double latMax = -Double.MAX_VALUE;
                        for (String s : latLon) {
                            String[] dd = s.split(" ");
                            double tmpLon = Double.parseDouble(dd[0]);
                            double tmpLat = Double.parseDouble(dd[1]);
                            if (tmpLon < lonMin) lonMin = tmpLon;
                            if (tmpLon > lonMax) lonMax = tmpLon;
                            if (tmpLat < latMin) latMin = tmpLat;
                            if (tmpLat > latMax) latMax = tmpLat;
                            // LatLng takes latitude first, the reverse of the order in the file.
                            latLngArrayList.add(new LatLng(tmpLat, tmpLon));
                        }
                        // The arguments go in as lonMin, lonMax, latMax, latMin, with the latitude
                        // maximum before the minimum.
                        countryDatabase.insertBorder(iso_2chars, lonMin, lonMax, latMax, latMin);
                        // grenslijn opslaan naar geoms-map
                        File geomFile = new File(F.getDir(ctx, "geoms") + iso_2chars + "_" + lineCount + ".gson");
                        try (BufferedWriter output = new BufferedWriter(new FileWriter(geomFile, false))) {
                        output.append(gson.toJson(latLngArrayList));
                        output.close();
                        }
                    }
                    bufferedReader.close();
                    }
                } catch (Exception e) {
                    F.debugLog(ctx, "put in database", e);
                    throw e;
                }
                // Reached only when names, unzip and border parsing all finished without an
                // exception, so only then are the changes committed.
                countryDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                F.debugLog(ctx, "DownloadCountriesActivity doInBackground", e);
                // The error text is collected for toonFouten; the finally block then ends the
                // transaction, which rolls back every change made in this run.
                fouten.add(e.toString());
            } finally {
                countryDatabase.endTransaction();
            }
            countryDatabase.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread; the value is the percentage string built in doInBackground.
            DownloadCountriesActivity.this.pdDownload.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            try {
                // dismissDialog throws when the dialog was never shown through showDialog, so such
                // a failure is only logged.
                DownloadCountriesActivity.this.dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            } catch (Exception e) {
                F.debugLog(ctx, "DownloadCountriesActivity onPostExecute: " + e.toString(), false);
            }
            // READY makes the handler report the collected errors or finish the activity.
            handler.sendEmptyMessage(READY);
        }
    }
}
