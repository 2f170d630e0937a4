/*
 * Runs an online identification of the photos stored under the uuid from the launching intent and
 * shows the ranked results. onCreate reads the uuid and coordinate, shows a spinner and calls
 * checkIsOnline. onIsOnlineResult either finishes with a toast or starts a country lookup thread
 * and opens a consent screen. If the user agrees, UploadIdentify posts the server reply to
 * handler, and handleNiaResult parses the JSON into life stage, species and identification lists
 * that showResults renders as rows. Warnings pile up in one shared message list shown in a
 * tap-to-dismiss panel.
 */
package org.briletia.identify;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.briletia.R;
import org.briletia.activities.AskForInternetUseActivity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.InternetClass;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Species;
import org.briletia.classes.SpeciesGroup;
import org.briletia.utilities.F;
import org.briletia.utilities.JSONutils;
import org.briletia.views.MyActivity;
import org.briletia.views.MyIdentifyResult;

@SuppressLint("HandlerLeak")
@SuppressWarnings("deprecation")
public class IdentifyActivity extends MyActivity {

    /**
     * Compared against percentages: a prediction probability of 0.3 becomes 30 and is kept, 0.2
     * becomes 20 and is skipped.
     */
    private static final int THRESHOLD_UNCERTAIN = 25; // 25%
    /**
     * Rebuilt on each parsed response and searched by getLifeStage and getSpecies, so both must be
     * filled before fetchIdentifications runs.
     */
    private ArrayList<LifeStageClass> lifeStageList = new ArrayList<>();
    private ArrayList<SpeciesClass> speciesList = new ArrayList<>();
    /**
     * Only ever appended to, so warnings from earlier responses stay visible; only the
     * unknown-species note is checked for duplicates.
     */
    private final ArrayList<String> messages = new ArrayList<>();
    /**
     * Null until the first successful parse; showResults iterates it.
     */
    private ArrayList<IdentificationClass> identificationList;
    RelativeLayout rlMessages;
    private static final int NIA_RECOGNITION = 992;
    private static final int GET_NIA_RECOGNITION = 994;
    /**
     * A location confidence below this, for example 0.6, adds a one-time warning to the message
     * panel.
     */
    private static final double NIA_MIN_LOCATION_CONFIDENCE = 0.75;
    private Coordinate coordinate;
    /**
     * Keeps the location warning from being added again on later responses, and lets showMessages
     * recognise when it is the only message.
     */
    boolean locationConfidenceAlreadyShownPreviously = false;
    /**
     * Names the photo set: the upload sends it and showImages uses it to find the matching files.
     */
    private String uuid = "";
    /**
     * Stays empty until the background lookup thread assigns it; showResults passes whatever value
     * it holds at that moment.
     */
    private String countryIso = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.identify_results);
        rlMessages = findViewById(R.id.rlMessages);
        rlMessages.setVisibility(View.GONE);
        rlMessages.setOnClickListener(v -> rlMessages.setVisibility(View.GONE));

        uuid = getIntent().getStringExtra("uuid");
        // Missing extras default to 0, giving a coordinate of 0,0.
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        coordinate = new Coordinate(latitude, longitude);

        findViewById(R.id.pbWait).setVisibility(View.VISIBLE);

        // The answer arrives later in onIsOnlineResult; the spinner stays up until a server reply
        // is handled.
        checkIsOnline();
    }


    @Override
    public void onIsOnlineResult(int isOnlineResult) {
        // 3 proceeds online, 2 and 1 finish with the matching toast; any other value does nothing
        // and leaves the spinner showing.
        switch (isOnlineResult) {
            case 3:
                // Started before the consent screen opens, so the country lookup runs while the
                // user decides.
                new Thread(getCountryRunnable).start();
                Intent intent = new Intent(ctx, AskForInternetUseActivity.class);
                intent.putExtra("action", "ONLINE_IDENTIFY");
                startActivityForResult(intent, GET_NIA_RECOGNITION);
                break;
            case 2:
                ToastCompat.makeText(ctx, R.string.NO_INTERNET, Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 1:
                ToastCompat.makeText(ctx, R.string.NO_NETWORK, Toast.LENGTH_SHORT).show();
                finish();
                break;
        }
    }

    /**
     * Runs on its own thread and writes countryIso without touching views.
     */
    private final Runnable getCountryRunnable = new Runnable() {
        public void run() {
            InternetClass ic = new InternetClass(ctx);
            countryIso = ic.getCountryIsoByCoordinate(ctx, coordinate);
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Consent granted starts the upload, whose reply comes back through handler; declining
            // closes the activity.
            case GET_NIA_RECOGNITION: {
                if (resultCode == RESULT_OK) {
                    new UploadIdentify(ctx, uuid, coordinate, handler).uploadFiles();
                } else {
                    finish();
                }
                break;
            }
            // Copies species_id and probability onto this activity's own intent and hands it to
            // its caller; missing extras default to 0.
            case NIA_RECOGNITION: {
                if (resultCode == RESULT_OK && data != null) {
                    int speciesId = data.getIntExtra("species_id", 0);
                    int probability = data.getIntExtra("probability", 0);
                    Intent intent = getIntent();
                    intent.putExtra("species_id", speciesId);
                    intent.putExtra("probability", probability);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();
            }

        }

    }


    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(@NonNull Message message) {

            // 993: upload of the identification finished
            if (message.what == 993) {
                handleNiaResult((String) message.obj, message.arg1);
            }

        }

    };

    /**
     * Hides the spinner and shows the photos whatever the status, then handles the body on 200 or
     * 201 and shows a message otherwise.
     */
    private void handleNiaResult(String res, int responseCode) {

        findViewById(R.id.pbWait).setVisibility(View.GONE);

        showImages();

        switch (responseCode) {
            case 200:
                handleNiaResponseBody(res);
                break;
            case 201:
                handleNiaResponseBody(res);
                break;
            case 401:
                messages.add(getString(R.string.INVALID_LOGIN));
                showMessages();
                break;
            // Chooses the quota message when no username is stored, otherwise the login message.
            case 403:
                if (settings.getUsernameWn().isEmpty()) {
                    messages.add(getString(R.string.TOO_MANY_IDENTIFICATIONS));
                } else {
                    messages.add(getString(R.string.INVALID_LOGIN));
                }
                showMessages();
                break;
            default:
                // Any other status shows the raw body after the generic error text.
                messages.add(getString(R.string.UNKNOWN_ERROR) + ": " + res);
                showMessages();
                break;
        }


    }

    /**
     * Any failure, including a missing required key or malformed JSON, lands in the catch, which
     * logs the body, shows it in a toast and finishes.
     */
    private void handleNiaResponseBody(String res) {
        try {
            if (res == null || res.isEmpty())
                throw new Exception("No response");
            JSONObject jObject = new JSONObject(res);

            JSONObject identification = jObject.getJSONObject("identification");

            double locationConfidence = identification.getJSONObject("location").getDouble("confidence");
            // With 0.6 the warning is added on the first response only; 0.8 adds nothing.
            if (locationConfidence < NIA_MIN_LOCATION_CONFIDENCE && !locationConfidenceAlreadyShownPreviously) {
                messages.add(getString(R.string.NIA_LOCATION_CONFIDENCE_WARNING));
                locationConfidenceAlreadyShownPreviously = true;
            }

            String confidence = identification.getJSONObject("image").getString("confidence");
            // unknown shows its message at once, uncertain is only queued for the later
            // showMessages, and any other value adds nothing; parsing continues in all cases.
            switch (confidence) {
                case "unknown":
                    messages.add(getString(R.string.IDENTIFICATION_NONE) + "\n" + getString(R.string.NIA_ADD_MORE_PHOTOS));
                    showMessages();
                    break;
                case "uncertain":
                    messages.add(getString(R.string.IDENTIFICATION_UNCERTAIN) + "\n" + getString(R.string.NIA_ADD_MORE_PHOTOS));
                    break;
            }


            // Life stages and species go first because fetchIdentifications looks entries up in
            // both lists.
            fetchLifeStagesFromResponse(jObject);
            fetchSpeciesFromResponse(jObject);

            fetchIdentifications(jObject);

            showMessages();

            showResults();

        } catch (Exception e) {
            F.debugLog(ctx, "IdentifyResultsActivity response: " + res, true);
            F.debugLog(ctx, "IdentifyResultsActivity", e);
            ToastCompat.makeText(ctx, getString(R.string.RECOGNITION_FAILED) + ": " + res, Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * The species array is optional here: when absent the list is left empty and getSpecies falls
     * back to blank entries.
     */
    private void fetchSpeciesFromResponse(JSONObject jObject) {
        speciesList = new ArrayList<>();
        JSONArray speciesJSONArray = JSONutils.getJSONArray(jObject, "species");
        if (speciesJSONArray != null) {
            for (int i = 0; i < speciesJSONArray.length(); i++) {
                JSONObject lifeStageJSONObject = JSONutils.getJSONObject(speciesJSONArray, i);
                speciesList.add(new SpeciesClass(JSONutils.getJSONInt(lifeStageJSONObject, "id"),
                        JSONutils.getJSONString(lifeStageJSONObject, "scientific_name"),
                        JSONutils.getJSONString(lifeStageJSONObject, "name"),
                        JSONutils.getJSONInt(lifeStageJSONObject, "group")));
            }
        }
    }

    /**
     * The life_stages array is optional; when absent getLifeStage always builds fallback entries.
     */
    private void fetchLifeStagesFromResponse(JSONObject jObject) {
        lifeStageList = new ArrayList<>();
        JSONArray lifeStageJSONArray = JSONutils.getJSONArray(jObject, "life_stages");
        if (lifeStageJSONArray != null) {
            for (int i = 0; i < lifeStageJSONArray.length(); i++) {
                JSONObject lifeStageJSONObject = JSONutils.getJSONObject(lifeStageJSONArray, i);
                lifeStageList.add(new LifeStageClass(JSONutils.getJSONInt(lifeStageJSONObject, "species_id"),
                        JSONutils.getJSONInt(lifeStageJSONObject, "id"),
                        JSONutils.getJSONString(lifeStageJSONObject, "text")));
            }
        }
    }

    /**
     * Unlike the other fetch methods, predictions and species are required here and a missing one
     * throws to handleNiaResponseBody.
     */
    private void fetchIdentifications(JSONObject jObject) throws JSONException {
        identificationList = new ArrayList<>();
        JSONArray predictionJSONArray = jObject.getJSONArray("predictions");
        JSONArray speciesJSONArray = jObject.getJSONArray("species");
        for (int i = 0; i < predictionJSONArray.length(); i++) {
            JSONObject predictionJSONObject = predictionJSONArray.getJSONObject(i);
            // Scaled to a percentage so it can be compared with THRESHOLD_UNCERTAIN.
            double speciesProbability = predictionJSONObject.getDouble("probability") * 100;
            if (speciesProbability < THRESHOLD_UNCERTAIN) continue;

            JSONObject taxon = predictionJSONObject.getJSONObject("taxon");
            String speciesIdString = taxon.getString("id");
            // An id such as 123@WRN becomes 123 before parsing.
            speciesIdString = speciesIdString.replace("@WRN", "");
            String speciesNameFromServer = taxon.getString("name");
            int speciesId = F.toIntSafe(speciesIdString);
            // Returns the object held in speciesList when found, so the changes below alter that
            // shared entry.
            SpeciesClass species = getSpecies(speciesId);
            species.name = speciesNameFromServer; //TODO regionnames ? translate?
            // Species missing from local data are still listed but marked with a trailing
            // asterisk, get a one-time group note, and their rows are disabled later.
            species.regionSetAvailable = Species.speciesExists(ctx, speciesId);
            if (!species.regionSetAvailable) {
                // get species group of species:
                int groupId = JSONutils.getFromJsonArray(ctx, speciesJSONArray, "id", speciesId, "group");
                String group = SpeciesGroup.getSpeciesGroup(ctx, groupId).toString();
                String unknownSpecies = "*) " + getString(R.string.UNKNOWN_SPECIES).replace("{SG}", group);
                if (!messages.contains(unknownSpecies))
                    messages.add(unknownSpecies);
                species.name += " *";
            }
            JSONArray morphJSONArray = JSONutils.getJSONArray(predictionJSONObject, "morphs");
            if (morphJSONArray != null) {
                for (int j = 0; j < morphJSONArray.length(); j++) {
                    JSONObject morphJSONObject = morphJSONArray.getJSONObject(j);
                    double lifeStageProbability = morphJSONObject.getDouble("probability");
                    // A fraction times a percentage gives a percentage: species 0.8 (80) with
                    // morph 0.5 gives 40 and is kept, morph 0.2 gives 16 and the next morph is
                    // tried.
                    double totalProbability = lifeStageProbability * speciesProbability;
                    if (totalProbability < THRESHOLD_UNCERTAIN) continue;
                    String lifeStageToken = morphJSONObject.getString("token");
                    //TODO regionnames ? translate?
                    LifeStageClass lsc = getLifeStage(lifeStageToken.toString());//TODO should be (speciesId, lifeStageToken)
                    identificationList.add(new IdentificationClass(species, speciesProbability, lsc, lifeStageProbability));
                    // Only the first morph that passes is used, so each prediction yields at most
                    // one row, and none if no morph passes.
                    break;
                }
            } else {
                // Without morph data the row gets an empty life stage with id 0 and a life stage
                // probability of 1.0.
                identificationList.add(new IdentificationClass(species, speciesProbability, new LifeStageClass(), 1.0));
            }
        }
    }

    /**
     * Matches ignore case; when nothing matches, a token like adult becomes a fallback entry ADULT
     * with species and life stage ids 0, which is not added to the list.
     */
    private LifeStageClass getLifeStage(String lifeStageToken) {
        String lifeStageText = lifeStageToken.toUpperCase();
        for (LifeStageClass lsc : lifeStageList) {
            if (lsc.text.equalsIgnoreCase(lifeStageText)) {
                return lsc;
            }
        }
        return new LifeStageClass(0, 0, lifeStageText);
    }


    /**
     * Unknown ids get a fresh blank entry with group 0 that is not stored, so later changes to it
     * stay with that one identification.
     */
    private SpeciesClass getSpecies(int speciesId) {
        for (SpeciesClass sc : speciesList) {
            if (sc.speciesId == speciesId) {
                return sc;
            }
        }
        return new SpeciesClass(speciesId, "", "", 0);
    }

    private void showMessages() {
        if (messages.isEmpty()) {
            rlMessages.setVisibility(View.GONE);
        } else {
            rlMessages.setVisibility(View.VISIBLE);
            TextView tvMessages = findViewById(R.id.tvMessages);
            // Messages are separated by a blank line.
            String message = TextUtils.join("\n\n", messages);
            tvMessages.setText(message);
        }

        // When the location warning is the only message it hides itself after two seconds; any
        // other message keeps the panel open until tapped.
        if (locationConfidenceAlreadyShownPreviously &&
                messages.size() == 1 &&
                messages.get(0).equals(getString(R.string.NIA_LOCATION_CONFIDENCE_WARNING))) {
            new Handler().postDelayed(this::hideMessages, 2000);
        }
    }

    private void hideMessages() {
        rlMessages.setVisibility(View.GONE);
    }

    /**
     * Adds one row per identification in list order, taking names and rarity from local data and
     * the displayed name from the server.
     */
    private void showResults() {
        LinearLayout llResults = findViewById(R.id.llResults);
        for (IdentificationClass id : identificationList) {
            String lifeStageText = LifeStage.getLifeStageById(ctx, id.lifeStage.lifeStageId).getName();
            Species sp = Species.getSingleSpecies(ctx, id.species.speciesId);
            MyIdentifyResult mr = new MyIdentifyResult(act);
            mr.setPercentage(id.speciesProbability);
            mr.setSpecies(sp, id.species.name);
            String lifeStage = F.capitalizeWords(lifeStageText);
            mr.setMorph(id.lifeStage.lifeStageId, lifeStage);
            mr.setExample(F.getPhotoFile(ctx, id.species.speciesId));
            mr.setRarity(sp.getRarity());
            mr.setCountryIso(countryIso);
            llResults.addView(mr);
            // Disabled after being added, so rows for species missing from local data stay visible
            // but inactive.
            if (!id.species.regionSetAvailable) {
                mr.disable();
            }
        }
    }

    private void showImages() {
        LinearLayout llPhoto = findViewById(R.id.llPhotos);
        // Cleared first so a second call does not duplicate the thumbnails.
        llPhoto.removeAllViews();
        ArrayList<String> dirs = new ArrayList<>();
        dirs.add(F.getDir(ctx, "photo"));
        dirs.add(F.getDir(ctx, "archive"));
        for (File file : F.getMMfiles(dirs, uuid, "F")) {
            ImageView iv = new ImageView(ctx);
            String filePath = file.getAbsolutePath();
            iv.setTag(filePath);
            Bitmap bm = BitmapFactory.decodeFile(filePath);
            // Files that fail to decode are deleted and logged instead of shown.
            if (bm == null) {
                F.fileDelete(ctx, file);
                F.debugLog(ctx, "showImages failed:" + filePath);
            } else {
                llPhoto.addView(iv);
                // Each thumbnail is a 100dp square with a 5dp margin on every side.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(F.dpToPx(ctx, 100), F.dpToPx(ctx, 100));
                lp.setMargins(F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5));
                iv.setScaleType(ScaleType.FIT_CENTER);
                iv.setLayoutParams(lp);
                iv.setBackgroundResource(R.drawable.darkblue);
                iv.setImageBitmap(bm);
                // The path kept in the tag opens the full image when tapped.
                iv.setOnClickListener(view -> {
                    String file1 = view.getTag().toString();
                    F.startImageIntent(ctx, new File(file1));
                });
            }
        }
    }

    private static class SpeciesClass {
        int speciesId;
        String scientificName;
        String name;
        int speciesGroupId;
        /**
         * False until fetchIdentifications checks local data.
         */
        boolean regionSetAvailable;

        SpeciesClass(int speciesId, String scientificName, String name, int speciesGroupId) {
            this.speciesId = speciesId;
            this.scientificName = scientificName;
            this.name = name;
            this.speciesGroupId = speciesGroupId;
            this.regionSetAvailable = false;
        }
    }

    /**
     * The no-argument form, with ids 0 and empty text, stands for a prediction that has no morph
     * data.
     */
    private static class LifeStageClass {
        int speciesId;
        int lifeStageId;
        String text;

        LifeStageClass() {
            this.speciesId = 0;
            this.lifeStageId = 0;
            this.text = "";
        }

        LifeStageClass(int speciesId, int lifeStageId, String text) {
            this.speciesId = speciesId;
            this.lifeStageId = lifeStageId;
            this.text = text;
        }
    }

    private static class IdentificationClass {
        SpeciesClass species;
        /**
         * A percentage from 0 to 100, while lifeStageProbability stays a fraction from 0 to 1.
         */
        double speciesProbability;

        LifeStageClass lifeStage;
        double lifeStageProbability;

        IdentificationClass(SpeciesClass species, double speciesProbability, LifeStageClass lifeStage, double lifeStageProbability) {
            this.species = species;
            this.speciesProbability = speciesProbability;
            this.lifeStage = lifeStage;
            this.lifeStageProbability = lifeStageProbability;
        }
    }
}
