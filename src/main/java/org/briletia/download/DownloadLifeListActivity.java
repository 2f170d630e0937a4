/*
 * Replaces the user's life list in SpeciesDB with a fresh copy from the server while a blocking
 * progress dialog is shown. An AsyncTask started from onCreate downloads three JSON lists for the
 * same user, one for each of the site codes nl, be and xx, and stores every species id with its
 * site code inside one transaction. Errors go into the static fouten list, which toonFouten turns
 * into finishing, an error dialog or MultiResultActivity after the task posts READY.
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

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.activities.MultiResultActivity;
import org.briletia.classes.InternetClass;
import org.briletia.database.SpeciesDB;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class DownloadLifeListActivity extends MyActivity {
    private static final int DIALOG_DOWNLOAD_PROGRESS = 95;
    private static final int READY = 90;
    private static final int SHOW_ERROR_RESULT = 94;

    /**
     * Static, so it is shared by all instances; it is cleared at each start and read by
     * toonFouten.
     */
    private static final ArrayList<String> fouten = new ArrayList<>();

    private String dialogMessageText = "";
    private ProgressDialog pdDownload;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_lifelist);
        // RESULT_OK is set before the download starts, so the caller gets it whatever the outcome.
        setResult(Activity.RESULT_OK, getIntent());

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null)
            this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BrileTia:MyWakeLock");

        startDownloadLifeList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timeout ends the lock after 10 minutes even without onPause.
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

    private void startDownloadLifeList() {
        fouten.clear();
        this.dialogMessageText = getString(R.string.LIFE_LIST_DOWNLOAD);
        DownloadFileAsync downloadFileAsync = new DownloadFileAsync();
        downloadFileAsync.execute("");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_DOWNLOAD_PROGRESS) {
            // Created on the first showDialog call for this id and reused afterwards; it cannot be
            // cancelled, and its 0 to 100 scale matches the percentages from publishProgress.
            this.pdDownload = new ProgressDialog(this);
            this.pdDownload.setTitle(getString(R.string.DOWNLOADING));
            this.pdDownload.setMessage(this.dialogMessageText);
            this.pdDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.pdDownload.setCancelable(false);
            this.pdDownload.setProgress(0);
            this.pdDownload.show();
            return this.pdDownload;
        }
        return null;
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case READY:
                case SHOW_ERROR_RESULT:
                    // Both codes lead to the same error report.
                    toonFouten();
                    break;
            }
        }
    };

    private void toonFouten() {
        // No errors finishes at once, one error shows a dialog that finishes afterwards, and more
        // errors open a list activity.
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

    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DownloadLifeListActivity.this.dialogMessageText = DownloadLifeListActivity.this.getString(R.string.LIFE_LIST);
            DownloadLifeListActivity.this.showDialog(DIALOG_DOWNLOAD_PROGRESS);
            // Set again after showDialog, since a reused dialog keeps the message it was built
            // with.
            DownloadLifeListActivity.this.pdDownload.setMessage(DownloadLifeListActivity.this.dialogMessageText);
        }

        @Override
        protected String doInBackground(String... urls) {
            SpeciesDB speciesDB = new SpeciesDB(ctx).open(true);

            // deleteLifeList runs inside the transaction, so the old list comes back if the
            // transaction is not marked successful.
            speciesDB.beginTransaction();
            speciesDB.deleteLifeList();
            try {
                InternetClass internetClass = new InternetClass(ctx);
                // The username is URL-encoded as UTF-8 so that spaces and special characters
                // survive in the query string.
                String user = URLEncoder.encode(settings.getUsernameWn(), "UTF-8");
                String downloadTextFileNL = internetClass.downloadTextFile("https://observation.org/pda/briletia/user_soortenlijst_json.php?user=" + user + "&site=nl");
                String downloadTextFileBE = internetClass.downloadTextFile("https://observation.org/pda/briletia/user_soortenlijst_json.php?user=" + user + "&site=be");
                String downloadTextFileXX = internetClass.downloadTextFile("https://observation.org/pda/briletia/user_soortenlijst_json.php?user=" + user + "&site=xx");
                // All three responses are parsed before any row is added, so a failure in any of
                // them skips every insert.
                JSONArray jsonArrayNL = new JSONArray(downloadTextFileNL);
                JSONArray jsonArrayBE = new JSONArray(downloadTextFileBE);
                JSONArray jsonArrayXX = new JSONArray(downloadTextFileXX);

                int x;
                int tmp;
                JSONObject jsonObject;
                // Progress counts entries across all three lists: with 10, 20 and 70 entries, the
                // 30th entry reports 30. When all lists are empty no loop runs, so the division is
                // never reached.
                int totalLength = jsonArrayNL.length() + jsonArrayBE.length() + jsonArrayXX.length();
                tmp = 0;
                for (x = 0; x < jsonArrayNL.length(); x++) {
                    tmp++;
                    publishProgress("" + ((tmp * 100) / totalLength));
                    jsonObject = jsonArrayNL.getJSONObject(x);
                    int species_id = jsonObject.getInt("species");
                    // Each species id is stored with the site code of the list it came from.
                    speciesDB.addLifeList(species_id, "nl");
                }
                for (x = 0; x < jsonArrayBE.length(); x++) {
                    tmp++;
                    publishProgress("" + ((tmp * 100) / totalLength));
                    jsonObject = jsonArrayBE.getJSONObject(x);
                    int species_id = jsonObject.getInt("species");
                    speciesDB.addLifeList(species_id, "be");
                }
                for (x = 0; x < jsonArrayXX.length(); x++) {
                    tmp++;
                    publishProgress("" + ((tmp * 100) / totalLength));
                    jsonObject = jsonArrayXX.getJSONObject(x);
                    int species_id = jsonObject.getInt("species");
                    speciesDB.addLifeList(species_id, "xx");
                }

                // Reached only when all downloads, parses and inserts succeeded; otherwise
                // endTransaction rolls everything back, including the deletion.
                speciesDB.setTransactionSuccessful();
            } catch (Exception e) {
                F.debugLog(ctx, "getAreaName life list", e);
                // The exception text is kept for toonFouten.
                fouten.add(e.toString());
            } finally {
                speciesDB.endTransaction();
                DownloadLifeListActivity.this.pdDownload.dismiss();
            }
            speciesDB.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread with the percentage string from doInBackground.
            DownloadLifeListActivity.this.pdDownload.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            try {
                // Any exception from dismissing is ignored, so READY is still sent.
                DownloadLifeListActivity.this.dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            } catch (Exception ignored) {
            }
            // READY makes the handler report errors or finish the activity.
            handler.sendEmptyMessage(READY);
        }
    }
}
