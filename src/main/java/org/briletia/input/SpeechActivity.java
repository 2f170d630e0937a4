/*
 * Lets the user record an observation by voice. A tap on the speech button, or the headset key,
 * captures the location, date and time, mutes the audio streams and starts the platform recognizer
 * with partial results. Listener callbacks end the session through stopListening, and
 * handleSpeechResults passes the hypotheses to the app's own matcher. No match shows an error, one
 * match is saved by saveWaarneming, and several matches open a choice list whose reply comes back
 * in onActivityResult. saveWaarneming may first go through a breeding-code popup, then reports the
 * outcome with the chosen alert and later shows the plus-one, edit and delete buttons;
 * foundSighting, the captured coordinate and time, resultsArray and isListening are the state
 * these steps share.
 */
package org.briletia.input;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Sighting;
import org.briletia.database.LangDB;
import org.briletia.database.SightingsDB;
import org.briletia.database.SpeciesDB;
import org.briletia.location.MapActivity;
import org.briletia.settings.Settings;
import org.briletia.sightingsoverview.SightingsOverviewActivity;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.transects.StopTransectActivity;
import org.briletia.utilities.F;
import org.briletia.views.GpsActivity;
import org.briletia.views.MyImageTextButton;

/**
 * Scherm om waarneming in te voeren m.b.v. stem-invoer
 **/
public class SpeechActivity extends GpsActivity implements TextToSpeech.OnInitListener {
    /**
     * The MENU_* values are menu ids handled in handleMenuClick, while EDIT, EDIT_LOCATION,
     * NOTIFICATION, SPECIES, LANGUAGE, TRANSECT and BREEDING_CODE are request codes matched in
     * onActivityResult; they are read by separate switch statements, so a shared number such as 97
     * for MENU_SIGHTING and EDIT does not mix them up.
     */
    private static final int MENU_HOME = 100;
    private static final int EDIT = 97;
    private static final int MENU_SIGHTING = 97;
    private static final int EDIT_LOCATION = 96;
    private static final int MENU_SIGHTINGS = 96;
    private static final int NOTIFICATION = 95;
    private static final int MENU_ALIAS = 95;
    private static final int MENU_MESSAGE = 98;
    private static final int SPECIES = 98;
    private static final int MENU_LANG = 99;
    private static final int LANGUAGE = 94;
    private static final int TRANSECT = 93;
    private static final int BREEDING_CODE = 92;
    /**
     * Delays in milliseconds before the showEditButtonsPane runnable runs: alert setting 1 and the
     * unrecognised-speech paths use the long one, the sound, vibration, speech and unknown-setting
     * paths use the short one.
     */
    private static final int DELAY_TIME_LONG = 2000;
    private static final int DELAY_TIME_SHORT = 1000;
    /**
     * Location, date and time are taken when listening starts in onClick, not when the result
     * arrives, and saveWaarneming stamps them onto whichever sighting is finally chosen.
     */
    private Coordinate sightingCoordinate = new Coordinate();
    private String sightingDate, sightingTime;
    private Settings settings;
    /**
     * Set in saveWaarneming and read back in the BREEDING_CODE branch of onActivityResult, where
     * 1, 2 and 3 decide whether the popup's reply sets the activity, adds an area remark or sets
     * the count.
     */
    private int specialSpeciesTextId;
    private ProgressBar pbVolume;
    private TextView tvResult, tvPartialResult;
    private TextView tvAbundance, tvSpecies, tvSpeciesgroup, tvGender, tvPlumage, tvActivity, tvMethod, tvCertain;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * The sighting the plus-one, edit, delete and change-location buttons act on; onClick ignores
     * those buttons while its id is 0 or less.
     */
    private Sighting foundSighting;
    private LinearLayout llResult, llPartialresult, llButtons;
    private MyImageTextButton btPlus1, btEdit, btDelete;
    private ImageView ivTransectInd, ivSpeech;
    /**
     * Indien true dan stopt de timer voor transecten.
     **/
    protected boolean stopTransectTimer = true;
    /**
     * Handler voor de transect-timer
     **/
    protected Handler taskHandler = new Handler();
    /**
     * Set when onResults arrives, so an onError that follows in the same session is ignored
     * instead of clearing the results.
     */
    private boolean mSuccess;
    /**
     * Recognition hypotheses of the last session; index 0 is the one displayed. A manual stop in
     * onClick fills it from partialResultsArray instead.
     */
    private ArrayList<String> resultsArray;
    private ArrayList<String> partialResultsArray;
    /**
     * Set by onInit to record whether the text-to-speech engine accepted the device locale.
     */
    boolean ableToSpeak = false;
    private TextToSpeech tts;
    private ArrayList<Sighting> possibleSightings;
    private SpeechRecognizer speechRecognizer = null;
    /**
     * One shared listener that releases each MediaPlayer created for a one-shot alert sound once
     * playback ends, so callers can start the sound and drop the reference.
     */
    private static final MediaPlayer.OnCompletionListener RELEASE_ON_COMPLETION = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };
    /**
     * isListening decides whether a tap on the speech button starts or stops a session and stops a
     * pending showEditButtonsPane runnable from covering a new session; showTransectIcon flips on
     * every timer tick to make the transect indicator blink.
     */
    private boolean isListening = false, showTransectIcon = false;
    /**
     * Start time of the current session, used by onError to tell an immediate ERROR_NO_MATCH
     * (under 500 ms) from a real failed attempt.
     */
    protected long mSpeechRecognizerStartListeningTime = 0L;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        forceGps = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speech);
        // Without a recognition service there is nothing this screen can do, so it shows a message
        // and finishes; on that path none of the views, settings or the timer below are set up.
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            ToastCompat.makeText(ctx, R.string.NO_SPEECH_RECOGNITION, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Settings must exist before the drawer items, refreshLocation and the transect checks
            // below read from it.
            settings = new Settings(this);

            NavDrawer.setActionBarNoSwipe(this);

            navDrawerItems = new ArrayList<>();
            navDrawerItems.add(new NavDrawerItem(MENU_MESSAGE, R.string.INVOER_MELDING, R.drawable.ic_menu_sighting, true));
            navDrawerItems.add(new NavDrawerItem(MENU_LANG, R.string.LANGUAGE, R.drawable.ic_speech2, true));
            // The alias item is added only when F.isTestAndroid(ctx) is true.
            if (F.isTestAndroid(ctx))
                navDrawerItems.add(new NavDrawerItem(MENU_ALIAS, R.string.ALIAS, R.drawable.ic_speech2, true));
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
            NavDrawer.setSlidermenu(this, navDrawerItems, R.string.SPEECH_INPUT);
            mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

            tvAbundance = (TextView) findViewById(R.id.tvNumber);
            tvSpecies = (TextView) findViewById(R.id.tvSpecies);
            tvSpeciesgroup = (TextView) findViewById(R.id.tvSpeciesgroup);
            tvGender = (TextView) findViewById(R.id.tvGender);
            tvPlumage = (TextView) findViewById(R.id.tvPlumage);
            tvActivity = (TextView) findViewById(R.id.tvActivity);
            tvMethod = (TextView) findViewById(R.id.tvMethod);
            tvCertain = (TextView) findViewById(R.id.tvCertain);
            ivSpeech = (ImageView) findViewById(R.id.ivSpeech);
            llButtons = (LinearLayout) findViewById(R.id.llButtons);
            btPlus1 = (MyImageTextButton) findViewById(R.id.btPlus1);
            btEdit = (MyImageTextButton) findViewById(R.id.btEdit);
            btDelete = (MyImageTextButton) findViewById(R.id.btDelete);
            llPartialresult = (LinearLayout) findViewById(R.id.llPartialResult);
            pbVolume = (ProgressBar) findViewById(R.id.pbVolume);
            tvPartialResult = (TextView) findViewById(R.id.tvPartialResult);
            llResult = (LinearLayout) findViewById(R.id.llResult);
            tvResult = (TextView) findViewById(R.id.tvResult);
            tvResult.setTextColor(Color.BLACK);

            // All three panes start hidden; startListening, stopListening, setResultPane and the
            // showEditButtonsPane runnable each later show exactly one of them and hide the other
            // two.
            llButtons.setVisibility(View.GONE);
            llPartialresult.setVisibility(View.GONE);
            llResult.setVisibility(View.GONE);

            ivTransectInd = (ImageView) findViewById(R.id.ivTransectInd);
            // The indicator shows only while a transect or point count is active; tapping it opens
            // the screen that stops the run.
            ivTransectInd.setVisibility(settings.getDoTransect() || settings.getDoPointCount() ? View.VISIBLE : View.GONE);


            // Gives foundSighting a value before any result arrives, since onClick reads its id
            // for each button press.
            foundSighting = new Sighting(ctx, 0, 2);
            refreshLocation();

            findViewById(R.id.rlMain).setKeepScreenOn(true);

            // The engine reports readiness later through onInit on this activity, which only acts
            // when the spoken alert is selected.
            tts = new TextToSpeech(this, this);
            initSpeech();
            tvPartialResult.setTextColor(Color.BLACK);
            // The buttons stay disabled until saveWaarneming stores a sighting or restored state
            // shows a species.
            btPlus1.setEnabled(false);
            btEdit.setEnabled(false);
            btDelete.setEnabled(false);

            // The blinking indicator and the point-count expiry check only start when one of these
            // modes is running on entry.
            if (settings.getDoTransect() || settings.getDoPointCount())    // is transect of puntentelling aan het lopen
                setTransectTimer();

        }
    }

    /**
     * Creates the platform recognizer on first use; stopListening and onDestroy destroy it and set
     * the field to null, so each new session gets a fresh instance from here.
     */
    private SpeechRecognizer getSpeechRecognizer() {
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(ctx);
        }
        return speechRecognizer;
    }

    /**
     * Resets the per-session state and switches the UI to the partial-result pane with the red
     * button; it does not start the recognizer, which onClick does right after calling this.
     */
    private void startListening() {
        // Cleared so an error in the new session is not taken as one that follows a success.
        mSuccess = false;
        mSpeechRecognizerStartListeningTime = System.currentTimeMillis();
        isListening = true;
        llButtons.setVisibility(View.GONE);
        llPartialresult.setVisibility(View.VISIBLE);
        llResult.setVisibility(View.GONE);
        ivSpeech.setBackgroundResource(R.drawable.button_speech_red);
        // A new list, so a manual stop cannot reuse partial text from the previous session.
        partialResultsArray = new ArrayList<>();
        tvPartialResult.setText("");
    }

    /**
     * Ends a session: stops, cancels and destroys the recognizer, shows the result pane with the
     * first hypothesis or a no-results message, and unmutes the streams muted in onClick. It is
     * called from onError, onResults and the manual stop in onClick.
     */
    private void stopListening() {
        if (speechRecognizer != null) {
            try {
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                speechRecognizer.destroy();
                // Nulling the destroyed instance makes getSpeechRecognizer build a new one for the
                // next session.
                speechRecognizer = null;
            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException is caught here; the UI reset below runs in either
                // case.
                F.debugLog(ctx, "stopListening", e);
            }
        }
        isListening = false;
        // Set correct views for paused state
        llButtons.setVisibility(View.GONE);
        llPartialresult.setVisibility(View.GONE);
        llResult.setVisibility(View.VISIBLE);
        // When called from onResults or the manual stop, resultsArray already holds this session's
        // hypotheses, so their first entry is shown.
        if (resultsArray != null && resultsArray.size() > 0) {// Print first result
            tvResult.setText(resultsArray.get(0));
        } else {
            tvResult.setText(getString(R.string.NO_RESULTS));
        }

        ivSpeech.setBackgroundResource(R.drawable.button_speech);
        F.wait(DELAY_TIME_SHORT);

        // Undoes the setMute(true) that onClick made just before listening began.
        setMute(false);
    }

    /**
     * Mutes or unmutes the notification, alarm, music, ring and system streams together. From API
     * 23 it uses adjustStreamVolume with ADJUST_MUTE or ADJUST_UNMUTE and flags 0, so no volume UI
     * appears; older releases use setStreamMute. Any exception is logged and ignored, leaving the
     * streams as they were.
     */
    private void setMute(boolean mute) {
        try {
            AudioManager aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (aManager != null) {

                if (Build.VERSION.SDK_INT >= 23) {
                    int direction = mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
                    aManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, direction, 0);
                    aManager.adjustStreamVolume(AudioManager.STREAM_ALARM, direction, 0);
                    aManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
                    aManager.adjustStreamVolume(AudioManager.STREAM_RING, direction, 0);
                    aManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, direction, 0);
                } else {
                    aManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, mute);
                    aManager.setStreamMute(AudioManager.STREAM_ALARM, mute);
                    aManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
                    aManager.setStreamMute(AudioManager.STREAM_RING, mute);
                    aManager.setStreamMute(AudioManager.STREAM_SYSTEM, mute);
                }
                F.debugLog(ctx, "muted");
            }
        } catch (Exception e) {
            F.debugLog(ctx, "mute", e);
        }
    }

    /**
     * The location may have changed while the screen was paused, so the title is refreshed on
     * every return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshLocation();
    }

    /**
     * Handling van klikken op slidemenu
     */
    private class SlideMenuClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            displayView(position);
        }
    }

    /**
     * Diverse meldingen weergeven mbt spraakinvoer
     */
    class Listener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
            F.debugLog(ctx, "onReadyForSpeech");
        }

        @Override
        public void onBeginningOfSpeech() {
            F.debugLog(ctx, "onBeginningOfSpeech");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            // The level is truncated to an int, so 7.8 dB shows as 7; the ProgressBar clamps
            // values outside its range, such as negative levels, to its limits.
            pbVolume.setProgress((int) rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            F.debugLog(ctx, "onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            F.debugLog(ctx, "onEndofSpeech");
        }

        @Override
        public void onError(int error) {
            F.debugLog(ctx, "onError " + error, true);
            // Stopping comes first so the UI and audio are reset for every error, including the
            // ones ignored below.
            stopListening();
            // An error after onResults belongs to a session that has already been handled.
            if (mSuccess) {
                F.debugLog(ctx, "Already success, ignoring error", true);
                return;
            }
            // Een fout vlak na het starten betekent dat er niet echt geluisterd is
            long listenDurationMs = System.currentTimeMillis() - mSpeechRecognizerStartListeningTime;
            F.debugLog(ctx, "duration " + listenDurationMs);
            // For example, ERROR_NO_MATCH after 300 ms leaves resultsArray as it is, while the
            // same error after 2 seconds, or any other error code at any time, clears it.
            if ((listenDurationMs < 500) && (error == SpeechRecognizer.ERROR_NO_MATCH)) {

                F.debugLog(ctx, "Doesn't seem like the system tried to listen at all. " + "duration = " + listenDurationMs + "ms. " + "This might be a bug with onError and startListening methods of SpeechRecognizer", true);
                F.debugLog(ctx, "Going to ignore the error", true);
            } else {
                // Drops the hypotheses so nothing from this failed session counts as recognised.
                resultsArray = null;
            }
        }

        @Override
        public void onResults(Bundle results) {

            F.debugLog(ctx, "onResults " + results, false);
            // Success is marked before stopListening, so any onError that follows is ignored.
            mSuccess = true;

            // All returned hypotheses are kept, not just the first, because handleSpeechResults
            // hands every one of them to the matcher.
            resultsArray = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            stopListening();

            // A null or empty list leaves only a message; otherwise the first hypothesis is
            // displayed and all of them are matched in handleSpeechResults.
            if (resultsArray == null || resultsArray.size() < 1) {
                tvPartialResult.setText(getString(R.string.NO_RESULTS));

            } else {
                F.debugLog(ctx, "onResults " + resultsArray.get(0));
                tvPartialResult.setText(resultsArray.get(0));
                handleSpeechResults();
            }
        }

        @Override
        public void onPartialResults(Bundle results) {

            F.debugLog(ctx, "onPartialResults");
            // Each callback replaces the stored list; a null list is stored as null, which the
            // manual stop in onClick checks for, and leaves the displayed text unchanged.
            partialResultsArray = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (partialResultsArray != null && partialResultsArray.size() >= 1) {
                F.debugLog(ctx, "onPartialResults " + partialResultsArray.get(0));
                tvPartialResult.setText(partialResultsArray.get(0));
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            F.debugLog(ctx, "onEvent " + eventType);
        }
    }

    /**
     * Scherm openen adhv het slide-menu
     */
    private void displayView(int position) {
        handleMenuClick(navDrawerItems.get(position).getMenuId());
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home toggles the drawer, the two known items map onto drawer ids, and any other item
        // returns false without being handled here.
        int action;
        if (item.getItemId() == android.R.id.home) {    // Het home icon is ingedrukt
            action = MENU_HOME;
        } else if (item.getItemId() == R.id.nieuw) {
            action = MENU_SIGHTING;
        } else if (item.getItemId() == R.id.sighting_list) {
            action = MENU_SIGHTINGS;
        } else {    // Een onbekende menu-optie is geselecteerd. Geef false terug
            return false;
        }
        return handleMenuClick(action);
    }

    /**
     * @param action Id van de geselecteerde menu-optie
     * @return true als het geselecteerde menu-item is verwerkt, anders false
     */
    private boolean handleMenuClick(int action) {
        Intent intent;
        int index;

        switch (action) {
            case MENU_LANG:
                LangDB ldb = new LangDB(ctx).open();
                Cursor c = ldb.getUsedLanguages();
                // The array is sized from the cursor count and filled in cursor order with labels
                // of the form "name (name_en)"; onActivityResult rebuilds the same format to map
                // the chosen label back to its iso code, so the two must stay identical.
                String[] languages = new String[c.getCount()];
                // Stays empty when no used language has the iso code of the current
                // speech-language setting.
                String selectedValue = "";
                index = 0;
                while (c.moveToNext()) {
                    languages[index] = c.getString(c.getColumnIndex("name")) + " (" + c.getString(c.getColumnIndex("name_en")) + ")";
                    if (c.getString(c.getColumnIndex("iso")).equals(settings.getSpeechLanguage()))
                        selectedValue = languages[index];
                    index++;
                }
                c.close();
                ldb.close();
                intent = new Intent(ctx, SelectOptionActivity.class);
                intent.putExtra("title", getString(R.string.LANGUAGE));
                intent.putExtra("options", languages);
                intent.putExtra("selected", selectedValue);
                startActivityForResult(intent, LANGUAGE);
                return true;

            case MENU_SIGHTING:    // Nieuwe waarneming invoeren
                intent = new Intent(this, SightingInputActivity.class);
                startActivity(intent);
                return true;
            case MENU_HOME:    // Home icoon is ingedrukt
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                return true;
            case MENU_SIGHTINGS:
                intent = new Intent(this, SightingsOverviewActivity.class);
                startActivity(intent);
                return true;
            case MENU_MESSAGE:
                // The stored alert is 1-based while the array is 0-based: a stored 2 selects
                // messages[1], and onActivityResult stores position + 1 the other way round.
                int inputAlertId = settings.getInputSpeechAlert();
                TypedArray messages = getResources().obtainTypedArray(R.array.input_message);
                String[] inputAlerts = new String[messages.length()];
                String selectedAlert = "";
                index = 0;
                while (index < messages.length()) {
                    inputAlerts[index] = messages.getString(index);
                    if (inputAlertId == index + 1)
                        selectedAlert = inputAlerts[index];
                    index++;

                }
                // A TypedArray must be recycled once read; the labels have already been copied
                // into inputAlerts.
                messages.recycle();

                intent = new Intent(ctx, SelectOptionActivity.class);
                intent.putExtra("title", getString(R.string.NOTIFICATION));
                intent.putExtra("options", inputAlerts);
                intent.putExtra("selected", selectedAlert);
                startActivityForResult(intent, NOTIFICATION);
                return true;
            default:
                return false;
        }
    }

    /**
     * Verwerkt het klikken op de knoppen van het scherm
     */
    public void onClick(final View v) {

        if (v.getId() == R.id.ivSpeech) {
            // A tap while listening stops the session by hand: the latest partial text becomes the
            // result list and is matched at once, without waiting for onResults.
            if (isListening) {
                resultsArray = new ArrayList<>();
                if (partialResultsArray != null && partialResultsArray.size() > 0)
                    resultsArray.addAll(partialResultsArray);
                stopListening();
                handleSpeechResults();
            } else {
                // In a point count the fixed point-count location replaces the live GPS fix as the
                // sighting's position.
                if (settings.getDoPointCount()) {
                    sightingCoordinate = settings.getDoPointCountLocation();
                } else {
                    sightingCoordinate = getGpsLocation();
                }
                // Date and time are captured now, at the start of listening, and applied later by
                // saveWaarneming.
                sightingDate = Constants.df.format(F.vandaag());
                sightingTime = Constants.tf.format(F.vandaag());
                // With no fix, or an accuracy worse than the configured maximum deviation, the tap
                // does nothing and no session starts; for example accuracy 35 against a maximum of
                // 25 is ignored.
                if (sightingCoordinate == null || sightingCoordinate.getAccuracy() > settings.getMaxDeviation()) {
                    // Niet opslaan als nauwkeurigheid te slecht is
                } else {

                    // The UI and partialResultsArray are reset before the recognizer starts, so
                    // early partial callbacks land in the new list.
                    startListening();
                    String language = settings.getSpeechLanguage();
                    // Muted for the session; stopListening, or onDestroy if the screen closes
                    // mid-session, unmutes.
                    setMute(true);
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "org.briletia");
                    // Partial results drive the live text and the manual stop; up to five
                    // hypotheses are requested and all of them reach the matcher.
                    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                    // Both halves of the tag come from one stored code: a setting of "nl" gives
                    // "nl-NL" and "en" gives "en-EN".
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.toLowerCase(Locale.US) + "-" + language.toUpperCase(Locale.US));
                    // A new Listener per session; getSpeechRecognizer creates a fresh recognizer
                    // if stopListening destroyed the previous one.
                    getSpeechRecognizer().setRecognitionListener(new Listener());
                    getSpeechRecognizer().startListening(intent);
                }
            }
        }
        // Adds one in the database and mirrors it on screen by incrementing the shown count, so
        // "3" becomes "4" without reloading the sighting.
        if (v.getId() == R.id.btPlus1 && foundSighting.getId() > 0) {
            SightingsDB db = new SightingsDB(ctx).open();
            db.addOne(foundSighting.getId());
            db.close();
            int aantal = F.toIntSafe(tvAbundance.getText().toString()) + 1;
            tvAbundance.setText(String.format("%d", aantal));
        }
        // Opens the editor on the stored sighting; the EDIT case of onActivityResult reloads the
        // detail fields from the database whatever the result code.
        if (v.getId() == R.id.btEdit && foundSighting.getId() > 0) {
            Intent intent;
            intent = new Intent(this, SightingInputActivity.class);
            intent.putExtra("sighting_id", foundSighting.getId());
            intent.putExtra("copy", false);
            startActivityForResult(intent, EDIT);
        }
        // After deleting, the id is set to 0 so every id-guarded button becomes inert, and the
        // panel and buttons are cleared to match.
        if (v.getId() == R.id.btDelete && foundSighting.getId() > 0) {
            SightingsDB db = new SightingsDB(ctx).open();
            db.deleteSighting(foundSighting.getId());
            db.close();
            tvAbundance.setText("");
            tvSpecies.setText("");
            tvSpeciesgroup.setText("");
            tvGender.setText("");
            tvPlumage.setText("");
            tvActivity.setText("");
            tvMethod.setText("");
            tvCertain.setText("");
            foundSighting.setId(0);
            btPlus1.setEnabled(false);
            btEdit.setEnabled(false);
            btDelete.setEnabled(false);
        }
        // Opens the map in location-choosing mode centred on the sighting's current position; the
        // chosen coordinates come back in the EDIT_LOCATION case.
        if (v.getId() == R.id.bChangeLocation && foundSighting.getId() > 0) {
            Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra("latitude", foundSighting.getLocation().getLatitude());
            intent.putExtra("longitude", foundSighting.getLocation().getLongitude());
            intent.putExtra("sighting", foundSighting);
            intent.putExtra("MAP_ADD_SIGHTING", false);
            intent.putExtra("MAP_CHOOSE_LOCATION", true);
            intent.putExtra("MAP_SHOW_ENVIRONMENT", false);
            startActivityForResult(intent, EDIT_LOCATION);
        }
        if (v.getId() == R.id.ivTransectInd) {
            Intent intent = new Intent(ctx, StopTransectActivity.class);
            startActivityForResult(intent, TRANSECT);
        }
    }

    /**
     * Verwerk het resultaat t.g.v. het aanroepen van een activity uit onze app.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        int index, number;
        String extra;
        switch (requestCode) {
            case SPECIES:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        index = data.getIntExtra("selected_index", -1);
                        // A missing index (-1) or one outside possibleSightings leaves the screen
                        // unchanged and saves nothing.
                        if (index >= 0 && index < possibleSightings.size()) {
                            // Shows the result pane in black so the chosen sighting replaces any
                            // earlier red error, then saves with the breeding-code check enabled.
                            setResultPane();
                            foundSighting = possibleSightings.get(index);
                            tvResult.setTextColor(Color.BLACK);
                            tvResult.setText(foundSighting.toString());
                            saveWaarneming(true);
                        }
                    }
                }
                break;
            case NOTIFICATION:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String selected = data.getStringExtra("selected");
                        // The returned label is looked up in the same resource array, and position
                        // p is stored as p + 1; a label that matches nothing leaves the setting
                        // unchanged.
                        if (selected != null && selected.length() > 0) {
                            TypedArray messages = getResources().obtainTypedArray(R.array.input_message);
                            index = 0;
                            while (index < messages.length()) {
                                String str = messages.getString(index);
                                if (str != null && str.equals(selected)) {
                                    settings.setInputSpeechAlert(index + 1);
                                    break;
                                }
                                index++;

                            }
                            messages.recycle();
                        }
                    }
                }
                break;
            case LANGUAGE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String selected = data.getStringExtra("selected");
                        // Each row's label is rebuilt in the "name (name_en)" form used in
                        // handleMenuClick; the first row that matches sets the speech language to
                        // its iso code, and no match changes nothing.
                        if (selected != null) {
                            LangDB ldb = new LangDB(ctx).open();
                            Cursor c = ldb.getUsedLanguages();
                            while (c.moveToNext()) {
                                if (selected.equals(c.getString(c.getColumnIndex("name")) + " (" + c.getString(c.getColumnIndex("name_en")) + ")")) {
                                    settings.setSpeechLanguage(c.getString(c.getColumnIndex("iso")));
                                    break;
                                }
                            }
                            c.close();
                            ldb.close();
                        }
                    }
                }
                break;

            // Reloads the panel from the database regardless of the result code; if the row no
            // longer exists, moveToFirst fails and the old text stays.
            case EDIT:
                SightingsDB db1 = new SightingsDB(ctx).open();
                SpeciesDB db2 = new SpeciesDB(ctx).open();
                Cursor cursor = db1.sightingCursor(foundSighting.getId());
                if (cursor.moveToFirst()) {
                    tvAbundance.setText(cursor.getString(cursor.getColumnIndex("aantal")));
                    tvSpecies.setText(F.capitalizeWords(cursor.getString(cursor.getColumnIndex("soortnaam"))));
                    tvSpeciesgroup.setText(db2.getSpeciesgroupName(cursor.getInt(cursor.getColumnIndex("soortgroepid"))));
                    tvGender.setText(F.capitalize(cursor.getString(cursor.getColumnIndex("geslacht"))));
                    tvPlumage.setText(db2.getLifestageById(cursor.getString(cursor.getColumnIndex("kleedid"))));
                    tvActivity.setText(db2.getActivityById(cursor.getString(cursor.getColumnIndex("activiteitid"))));
                    tvMethod.setText(db2.getMethodById(cursor.getString(cursor.getColumnIndex("methodid"))));
                    tvCertain.setText(F.booleanstring2text(cursor.getString(cursor.getColumnIndex("zeker")), ctx));
                }
                cursor.close();
                db1.close();
                db2.close();
                break;
            case EDIT_LOCATION:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        SightingsDB sdb = new SightingsDB(ctx).open();
                        // The sighting is re-read from the database before the new coordinates are
                        // applied, so the saved record keeps any changes made in the editor;
                        // missing extras default to 0, 0.
                        foundSighting = sdb.getSighting(foundSighting.getId());
                        sdb.close();
                        foundSighting.setLocation(new Coordinate(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0)));
                        foundSighting.save(false);
                    }
                }
                break;
            case BREEDING_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    // specialSpeciesTextId, set in saveWaarneming, decides how the popup's reply
                    // is used: 1 sets the activity from activity_id when above 0, 2 appends an
                    // area remark built from the "number" string, and 3 sets the count from the
                    // "number" int when above 0. Any other value changes nothing.
                    switch (specialSpeciesTextId) {
                        case 1:
                            index = data.getIntExtra("activity_id", 0);
                            if (index > 0)
                                foundSighting.setActivityId(index);
                            break;
                        case 2:
                            extra = data.getStringExtra("number");
                            if (extra != null && extra.length() > 0) {
                                foundSighting.addRemark(getString(R.string.AREA) + " " + extra + getString(R.string.M2));
                            }
                            break;
                        case 3:
                            number = data.getIntExtra("number", 0);
                            if (number > 0)
                                foundSighting.setNumber(number);
                            break;
                    }
                }
                // Saves with the check off, so the popup is not shown again for the same sighting.
                saveWaarneming(false);
                break;
        }
    }

    /**
     * Save the observation with location, observer location, date and time
     */
    private void saveWaarneming(boolean checkBreedingCode) {
        F.debugLog(ctx, "save");

        specialSpeciesTextId = F.getSpecialBreedSpeciesText(ctx, sightingCoordinate, foundSighting.getSpeciesId(), foundSighting.getSpeciesgroupId(), foundSighting.getActivityId(), foundSighting.getNumber());
        if (settings.getPopupBreedingcode() && checkBreedingCode && specialSpeciesTextId > 0) {
            Intent intent = new Intent(ctx, BreedingcodePopupActivity.class);
            intent.putExtra("text_id", specialSpeciesTextId);
            startActivityForResult(intent, BREEDING_CODE);
        } else {

            // The sighting's location is always the coordinate captured at the start of listening;
            // the observer location is the point-count spot during a point count and that same
            // coordinate otherwise.
            foundSighting.setLocation(sightingCoordinate);
            if (settings.getDoPointCount())
                foundSighting.setObserverLocation(settings.getDoPointCountLocation());
            else
                foundSighting.setObserverLocation(sightingCoordinate);
            foundSighting.setDate(sightingDate);
            foundSighting.setTime(sightingTime);

            SpeciesDB sdb = new SpeciesDB(ctx).open();
            // A result above 0 means saved; on failure the sighting's id holds the code shown by
            // the switch further down.
            if (foundSighting.save(true) > 0) {
                tvResult.setTextColor(Color.BLACK);
                tvResult.setText(getString(R.string.OBSERVATION_SAVED) + ": " + foundSighting.toStringExtended(ctx));
                F.debugLog(ctx, "notify");
                // Alert setting 1 only shows the buttons after the long delay, 2 plays the ok
                // sound, 3 vibrates twice for 200 ms with a 100 ms pause, and 4 speaks the
                // extended description; an unknown value is logged. Each case then schedules the
                // button pane.
                switch (settings.getInputSpeechAlert()) {
                    case 1:
                        new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_LONG);
                        break;
                    case 2:
                        MediaPlayer mp = MediaPlayer.create(ctx, R.raw.ok);
                        mp.setOnCompletionListener(RELEASE_ON_COMPLETION);
                        mp.start();
                        new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
                        break;
                    case 3:
                        // Get instance of Vibrator from current Context
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null) {
                            v.vibrate(200); // Vibrate for 200 milliseconds
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) { /* NOP */ }
                        if (v != null) {
                            v.vibrate(200); // Vibrate for 200 milliseconds

                        }
                        new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
                        break;
                    case 4:
                        F.debugLog(ctx, "speak", foundSighting.toStringExtended(ctx));
                        // speak returns 0 when the text is queued; QUEUE_FLUSH drops anything
                        // still queued so only the latest sighting is spoken.
                        if (tts.speak(foundSighting.toStringExtended(ctx), TextToSpeech.QUEUE_FLUSH, null, null) != 0)
                            ToastCompat.makeText(ctx, "error speak", Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
                        break;
                    default:
                        F.debugLog(ctx, "Unknown notification: " + settings.getInputSpeechAlert(), true);
                        new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
                        break;
                }


                // Fills the detail panel from the saved sighting and enables the buttons, which
                // act on its id.
                tvAbundance.setText(Integer.toString(foundSighting.getNumber()));
                tvSpecies.setText(F.capitalizeWords(foundSighting.getSpeciesNameLocal()));
                tvSpeciesgroup.setText(sdb.getSpeciesgroupName(sdb.getSpeciesgroupIdBySpeciesId(foundSighting.getSpeciesId())));
                tvGender.setText(F.translateGender(ctx, foundSighting.getGender()));
                tvPlumage.setText(F.capitalize(sdb.getLifestageById(foundSighting.getPlumageId())));
                tvActivity.setText(F.capitalize(sdb.getActivityById(foundSighting.getActivityId())));
                tvMethod.setText(F.capitalize(sdb.getMethodById(foundSighting.getMethodId())));
                tvCertain.setText(F.boolean2text(foundSighting.isCertain(), ctx));
                btPlus1.setEnabled(true);
                btEdit.setEnabled(true);
                btDelete.setEnabled(true);
            } else {
                tvResult.setTextColor(Color.RED);
                // The failure text depends on the code: -101 reports an unknown species, -100 an
                // invalid coordinate, and any other value is shown as a number, for example
                // "(code: -5)".
                switch (foundSighting.getId()) {
                    case -101:    // Species name not found in database
                        tvResult.setText(getString(R.string.NOT_SAVED) + ": " + foundSighting.getSpeciesNameLocal() + "(" + getString(R.string.SPECIES_NOT_FOUND) + ")");
                        break;
                    case -100:    // Coordinate does not have a valid coordinate, therefore observation is not saved
                        tvResult.setText(getString(R.string.NOT_SAVED) + ": " + foundSighting.getSpeciesNameLocal() + "(" + getString(R.string.INVALID_COORD) + ")");
                        break;
                    default:
                        tvResult.setText(getString(R.string.NOT_SAVED) + ": " + foundSighting.getSpeciesNameLocal() + "(code: " + foundSighting.getId() + ")");
                        break;
                }
                // Failure alerts: settings 2 and 4 both play the error sound, 3 vibrates once for
                // 1000 ms, and 1 waits the long delay; any other value schedules no button pane.
                switch (settings.getInputSpeechAlert()) {
                    case 1:
                        new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_LONG);
                        break;
                    case 2:
                    case 4:
                        MediaPlayer mp = MediaPlayer.create(ctx, R.raw.error);
                        mp.setOnCompletionListener(RELEASE_ON_COMPLETION);
                        mp.start();
                        new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
                        break;
                    case 3:
                        // Get instance of Vibrator from current Context
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null) {
                            v.vibrate(1000); // Vibrate for 1000 milliseconds
                        }
                        new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_SHORT);
                        break;
                    default:
                        break;
                }
            }
            sdb.close();
        }
    }

    /**
     * Returns a new runnable; the log line runs when the runnable is built, not when it runs. When
     * it runs, it does nothing if a new session has started, so the listening pane is not
     * replaced.
     */
    private Runnable showEditButtonsPane() {
        F.debugLog(ctx, "showEditButtonsPane" );
        return new Runnable() {
                                   public void run() {
                                       if (!isListening) {
                                           F.debugLog(ctx, "showEditButtonsPane run" );
                                           llButtons.setVisibility(View.VISIBLE);
                                           llPartialresult.setVisibility(View.GONE);
                                           llResult.setVisibility(View.GONE);
                                       }
                                   }
                               };
    }

    /**
     * Shows only the result pane; used before a red failure message or a chosen sighting is
     * displayed.
     */
    private void setResultPane() {
        llButtons.setVisibility(View.GONE);
        llPartialresult.setVisibility(View.GONE);
        llResult.setVisibility(View.VISIBLE);
    }

    /**
     * Toont de huidige locatie in de titelbalk
     */
    private void refreshLocation() {
        // The title has three states: the formatted coordinate for a valid, reliable fix, an
        // uncertain-location text for a valid but unreliable one, and a wait-for-fix text when
        // there is no valid location.
        Coordinate coordinate = settings.getGpsLocation();
        String s;   // De titelbalk
        if (coordinate != null && coordinate.isValid()) {
            if (coordinate.isReliable(ctx)) {    // De fix is voldoende nauwkeurig om op te kunnen slaan
                s = " " + coordinate.toStringForDisplay(this, true);
            } else {
                s = getString(R.string.LOCATION_UNCERTAIN);
            }
        } else {
            s = ctx.getString(R.string.WAIT_FOR_FIX);
        }
        setTitle(s);
    }

    /**
     * @see GpsActivity#handleGpsChanged
     */
    @Override
    public void handleGpsChanged() {

        // Only a valid fix triggers a refresh, so a lost signal keeps the last title instead of
        // switching back to wait-for-fix.
        Coordinate c = getGpsLocation();
        if (c != null && c.isValid()) {    // de coordinaat is geldig
            refreshLocation();
        }
    }

    @Override
    public void onDestroy() {
        // The next timer tick sees this flag and does not repost itself, so the transect loop ends
        // after at most one more run.
        stopTransectTimer = true;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        // A session cut short by closing the screen never reaches stopListening, so the streams
        // are unmuted here.
        if (isListening)
            setMute(false);
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // Alleen van belang als de melding via spraak moet worden gegeven
        if (settings.getInputSpeechAlert() == 4) {
            if (status == TextToSpeech.SUCCESS) {  // TTS is initialized and ready.
                int rc = tts.setLanguage(Locale.getDefault());

                if (rc == TextToSpeech.LANG_MISSING_DATA || rc == TextToSpeech.LANG_NOT_SUPPORTED) {   // Language data or support missing. Notify user.
                    ToastCompat.makeText(ctx, R.string.NO_TTS, Toast.LENGTH_LONG).show();
                    F.debugLog(ctx, "TTS", "Language is not supported");
                    // Start de installatie van de TTS-data
                    Intent intent = new Intent();
                    intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(intent);
                    ableToSpeak = false;
                    settings.setInputSpeechAlert(1);
                    finish();
                } else {
                    ableToSpeak = true;
                }
            } else {  // Initialization failed.
                ToastCompat.makeText(this, "TTS Initilization Failed", Toast.LENGTH_LONG).show();
                F.debugLog(ctx, "TTS", "Initialization Failed");
                ableToSpeak = false;
                settings.setInputSpeechAlert(1);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.speech, menu);
        return true;
    }

    public void initSpeech() {
    }

    /**
     * Timer voor transecten, start na 1 seconde;
     **/
    protected void setTransectTimer() {
        stopTransectTimer = false;
        Runnable taskTransectInterval = new Runnable() {
            public void run() {
                if (!settings.getDoTransect() && !settings.getDoPointCount()) {
                    ivTransectInd.setVisibility(View.GONE);
                } else {
                    ivTransectInd.setVisibility(View.VISIBLE);
                    showTransectIcon = !showTransectIcon;
                    ivTransectInd.setImageResource(showTransectIcon ? R.drawable.ic_nest_3 : R.drawable.transparant);

                }
                if (!stopTransectTimer) {
                    taskHandler.postDelayed(this, 1000);
                }
                // Point-count expiry: with 10 minutes and start time s, the count ends once now -
                // 600000 > s. Negating the minutes makes the value 0 or less so this check stops
                // on later ticks, and the user is told the time is up.
                if (settings.getDoPointCountMinutes() > 0) {
                    F.debugLog(ctx, "Point count SPEECH " + new Date().getTime() + " " + (new Date().getTime() - settings.getDoPointCountMinutes() * 60 * 1000) + " " + settings.getDoPointCountStarttime() + "2000");
                    if (new Date().getTime() - settings.getDoPointCountMinutes() * 60 * 1000 > settings.getDoPointCountStarttime()) {
                        F.debugLog(ctx, "STOP SPEECH");
                        settings.setDoPointCountMinutes(settings.getDoPointCountMinutes() * -1);
                        F.showTransectTimeReady(act);
                    }
                }
            }
        };
        taskHandler.postDelayed(taskTransectInterval, 1000);    // Initiele wachttijd is 1 sec.
    }

    /**
     * Zoek adhv de resultaten uit de spraakherkenning naar de juiste waarneming. Als er 1 waarneming wordt
     * gevonden, wordt deze opgeslagen. Worden er meerdere gevonden, dan volgt een keuzelijst.
     */
    private void handleSpeechResults() {

        if (resultsArray != null && resultsArray.size() > 0) {
            org.briletia.classes.SpeechRecognizer speechRecognizer = new org.briletia.classes.SpeechRecognizer(ctx, resultsArray, getGpsLocation());
            possibleSightings = speechRecognizer.getPossibleSightings();

            // The error shows the first hypothesis, plays the error sound, shows the buttons after
            // the long delay and logs every hypothesis.
            if (possibleSightings.size() == 0) { // Geen success
                setResultPane();
                tvResult.setTextColor(Color.RED);
                tvResult.setText(getString(R.string.NOT_SAVED) + ": " + resultsArray.get(0));
                new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_LONG);
                MediaPlayer mp = MediaPlayer.create(ctx, R.raw.error);
                mp.setOnCompletionListener(RELEASE_ON_COMPLETION);
                mp.start();
                F.debugLog(ctx, "SPEECH FAIL:", true);
                for (String str : resultsArray) {
                    F.debugLog(ctx, str, true);
                }
            } else if (possibleSightings.size() == 1) {
                // 1 resultaat -> sla op
                foundSighting = possibleSightings.get(0);
                saveWaarneming(true);
            } else {
                // meerdere opties -> SelectOptionActivity
                SpeciesDB sdb = new SpeciesDB(ctx).open();
                // Each label is "count name (group)", followed by the activity or plumage when
                // their id is above 0 and the gender unless it equals the lowercased unknown text;
                // with both ids 0 and unknown gender it is just "2 name (group)". Labels are in
                // possibleSightings order, so the returned selected_index picks the matching
                // sighting.
                String[] sightings = new String[possibleSightings.size()];
                int index = 0;
                for (Sighting sighting : possibleSightings) {
                    String str = sighting.getNumber() + " " + sighting.getSpeciesNameLocal() + " (" + sdb.getSpeciesgroupName(sighting.getSpeciesgroupId()) + ")";
                    if (sighting.getActivityId() > 0)
                        str += ", " + sdb.getActivityById(sighting.getActivityId());
                    if (sighting.getPlumageId() > 0)
                        str += ", " + sdb.getLifestageById(sighting.getPlumageId());
                    if (!sighting.getGender().equals(getString(R.string.gender_unknown).toLowerCase(Locale.US)))
                        str += ", " + sighting.getGender();
                    sightings[index++] = str;
                }
                sdb.close();
                Intent intent = new Intent(this, SelectOptionActivity.class);
                intent.putExtra("title", getString(R.string.SPEECH_INPUT));
                intent.putExtra("large_text", true);
                intent.putExtra("options", sightings);
                startActivityForResult(intent, SPECIES);
            }
        } else {
            tvResult.setTextColor(Color.RED);
            tvResult.setText(getString(R.string.NO_DATA));
            new Handler().postDelayed(showEditButtonsPane(), DELAY_TIME_LONG);
            MediaPlayer mp = MediaPlayer.create(ctx, R.raw.error);
            mp.setOnCompletionListener(RELEASE_ON_COMPLETION);
            mp.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The headset key acts as a tap on the speech button, so it starts a session or stops the
        // current one; other keys are logged and passed on.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            onClick(findViewById(R.id.ivSpeech));
            return true;
        }
        F.debugLog(ctx, "KeyCode: " + keyCode, true);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("abundance", tvAbundance.getText().toString());
        outState.putString("species", tvSpecies.getText().toString());
        outState.putString("speciesgroup", tvSpeciesgroup.getText().toString());
        outState.putString("gender", tvGender.getText().toString());
        outState.putString("activity", tvActivity.getText().toString());
        outState.putString("method", tvMethod.getText().toString());
        outState.putString("plumage", tvPlumage.getText().toString());
        outState.putString("certain", tvCertain.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        tvAbundance.setText(savedInstanceState.getString("abundance"));
        tvSpecies.setText(savedInstanceState.getString("species"));
        tvSpeciesgroup.setText(savedInstanceState.getString("speciesgroup"));
        tvGender.setText(savedInstanceState.getString("gender"));
        tvPlumage.setText(savedInstanceState.getString("plumage"));
        tvActivity.setText(savedInstanceState.getString("activity"));
        tvMethod.setText(savedInstanceState.getString("method"));
        tvCertain.setText(savedInstanceState.getString("certain"));
        // A species text longer than one character means a sighting was on screen, so the buttons
        // are enabled again; an empty text after a delete keeps them off.
        if (tvSpecies.getText().toString().length() > 1) {
            btPlus1.setEnabled(true);
            btEdit.setEnabled(true);
            btDelete.setEnabled(true);
        }
    }
}
