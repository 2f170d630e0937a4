/*
 * Lets the user pick one of their Sovon count lists from the server and fetch its species. After
 * MyActivity's online check reports result 3, a background thread downloads the list names into
 * speciesListArray, and the main-thread handler then swaps the progress view for a spinner.
 * Choosing any entry past the prompt enables OK, which starts a second thread that calls
 * DownloadDatabase for the chosen name. The handler closes the screen on DOWNLOAD_LIST_READY or
 * shows the spinner again on DOWNLOAD_LISTS_READY. Background threads pass progress text through
 * the shared message field plus a SET_MESSAGE message, because only the main thread may touch
 * views.
 */
package org.briletia.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.InternetClass;
import org.briletia.download.DownloadDatabase;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;
import org.briletia.views.MySpinner;

public class CountListSovonActivity extends MyActivity {

    private MyImageTextButton btOk;
    private MySpinner spList;
    private TextView tvText;
    private ProgressBar progressbar;
    private String message = "";
    /**
     * Handler message codes; each thread posts one of these, and handleMessage runs them on the
     * main looper.
     */
    private static final int SET_MESSAGE = 97;
    private static final int DOWNLOAD_LIST_READY = 98;
    private static final int DOWNLOAD_LISTS_READY = 99;
    /**
     * Each thread field is filled only while null, so a repeated start call does nothing;
     * myDownloadListsThread is never cleared here, so the lists are fetched at most once per
     * activity instance.
     */
    private Thread myDownloadListsThread;
    private Thread myDownloadListThread;
    /**
     * Index into speciesListArray, where 0 is the prompt entry.
     */
    private int selectedListId;
    private String selectedListName;
    JSONArray speciesListsJsonArray;
    /**
     * Set by the OK click and cleared in initScreen, so extra taps while a species download runs
     * start nothing.
     */
    boolean clicked = false;
    /**
     * Holds the prompt at index 0 followed by the list names; while it is null, initScreen gives
     * the spinner no adapter.
     */
    String[] speciesListArray = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        screenAlwaysOn = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.count_lists_sovon);

        settings = new Settings(this);

        btOk = findViewById(R.id.ok);
        spList = findViewById(R.id.kiesLijst);
        tvText = findViewById(R.id.text);
        progressbar = findViewById(R.id.progress);

        // set width
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(layoutParams);

        // always on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // waiting screen
        setScreen(true);
        // OK stays disabled until a real list is chosen in the spinner.
        btOk.setEnabled(false);

        checkIsOnline();
    }

    @Override
    public void onIsOnlineResult(int result) {
        // Results 1 and 2 show a toast and close the screen; only 3 starts the list download.
        switch (result) {
            case 1:
                ToastCompat.makeText(ctx, R.string.NO_NETWORK, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 2:
                ToastCompat.makeText(ctx, R.string.NO_INTERNET, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 3:
                startDownloadListsThread();
                break;
        }
    }

    final private Runnable downloadListsThread = new Runnable() {
        @Override
        public void run() {
            downloadTellijsten();
            // Sent even when downloadTellijsten failed, so the waiting screen is always replaced.
            handler.sendEmptyMessage(DOWNLOAD_LISTS_READY);
        }
    };

    final private Runnable downloadListThread = new Runnable() {
        @Override
        public void run() {

            // A true result closes the activity; false brings the spinner back so the user can try
            // again.
            if (addCountList()) {
                handler.sendEmptyMessage(DOWNLOAD_LIST_READY);
            } else {
                handler.sendEmptyMessage(DOWNLOAD_LISTS_READY);
            }
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case DOWNLOAD_LISTS_READY:

                    initScreen();
                    break;

                case DOWNLOAD_LIST_READY:

                    finish();
                    break;

                case SET_MESSAGE:
                    tvText.setText(message);
                    break;
            }
        }
    };

    private void initScreen() {

        setScreen(false);

        // Allow another species download after a failed one.
        clicked = false;
        // Frees the thread slot so startDownloadListThread can start a new thread.
        myDownloadListThread = null;

        if (speciesListArray != null) {
            ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_dropdown_item_1line,
                    speciesListArray);

            spList.setAdapter(stringArrayAdapter);
        }

        listenForSelectedListItem();
    }

    private void setScreen(boolean waiting) {

        if (waiting) {
            tvText.setVisibility(View.VISIBLE);
            tvText.setText(R.string.DOWNLOADING);
            btOk.setVisibility(View.GONE);
            spList.setVisibility(View.GONE);
            progressbar.setVisibility(View.VISIBLE);
        } else {
            tvText.setVisibility(View.GONE);
            btOk.setVisibility(View.VISIBLE);
            spList.setVisibility(View.VISIBLE);
            progressbar.setVisibility(View.GONE);
        }
    }


    private void listenForSelectedListItem() {

        spList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // Maps the shown text back to its index, and with duplicate names the first
                    // match wins. Example: for [prompt, "A", "B"], picking "B" gives 2 and enables
                    // OK.
                    String actQuestionair = spList.getSelectedItem().toString();

                    for (int i = 0; i < speciesListArray.length; i++) {
                        if (speciesListArray[i].equals(actQuestionair)) {

                            selectedListId = i;
                            selectedListName = actQuestionair;

                            // the first entry is the "select list" prompt
                            btOk.setEnabled(selectedListId > 0);

                            break;
                        }
                    }
                }
                catch (Exception e) {
                    F.debugLog(ctx, "Lijst", e.toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    public synchronized void startDownloadListsThread() {
        if (myDownloadListsThread == null) {
            myDownloadListsThread = new Thread(downloadListsThread);
            myDownloadListsThread.start();
        }
    }

    public void onClick(View v) {

        if (v instanceof MyImageTextButton && v.getId() == R.id.ok) {

            if (clicked) {
                return;
            }

            clicked = true;

            setScreen(true);

            startDownloadListThread();
        }
    }

    public synchronized void startDownloadListThread() {
        if (myDownloadListThread == null) {
            myDownloadListThread = new Thread(downloadListThread);
            myDownloadListThread.start();
        }
    }


    private void downloadTellijsten() {

        try {
            String gebruiker = settings.getUsernameSovon();

            // With no username a notice is shown for two seconds, and then the request is still
            // sent with an empty user value.
            if (gebruiker.length() == 0) {

                message = getString(R.string.NO_SOVON_ACCOUNT);
                handler.sendEmptyMessage(SET_MESSAGE);
                F.wait(2000);
            }

            // The username is URL-encoded as UTF-8 so spaces and symbols survive in the query
            // string.
            String urlstr = Constants.server(Constants.URL_download_countlists_sovon) + "?user=" + URLEncoder.encode(gebruiker, "UTF-8");

            InternetClass si = new InternetClass(ctx);

            String jsonString = si.downloadTextFile(urlstr);

            speciesListsJsonArray = new JSONArray(jsonString);

            final int nrSpeciesLists = speciesListsJsonArray.length();

            // Holds one slot more than the JSON array, for the prompt. Example: two list objects
            // give a three-entry array, with names taken from each object's "naam" field.
            speciesListArray = new String[nrSpeciesLists + 1];
            speciesListArray[0] = getString(R.string.SELECT_LIST);

            for (int i = 0; i < nrSpeciesLists; i++) {

                JSONObject jsonTeller = speciesListsJsonArray.getJSONObject(i);

                speciesListArray[i + 1] = jsonTeller.getString("naam");
            }

        } catch (Exception e) {
            // Any failure is only logged; the thread still posts DOWNLOAD_LISTS_READY afterwards.
            F.debugLog(ctx, "downloadTellijsten", e);
        }
    }

    private boolean addCountList() {
        try {

            // Shows the chosen list name as the progress text while the species download runs.
            message = selectedListName;
            handler.sendEmptyMessage(SET_MESSAGE);

            // get species
            String jsonSpecies = DownloadDatabase.downloadSovonSpeciesList(ctx, settings.getUsernameSovon(), selectedListName);

            // True only when the downloaded text is empty; a non-empty reply or an exception
            // returns false and brings back the list screen.
            return jsonSpecies.isEmpty();

        } catch (Exception e2) {
            F.debugLog(ctx, "download sovonlijst", e2);
        }

        return false;
    }

}
