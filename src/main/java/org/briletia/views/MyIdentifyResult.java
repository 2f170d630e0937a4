/*
 * Builds one row of an identification result list, showing a percentage, a species name, an
 * optional morph label, a rarity icon and an optional example image. Callers fill the row through
 * the setters, which store the values the click handlers later read. Tapping the species area puts
 * species id, morph id, probability and country code into the hosting activity's intent as an OK
 * result and finishes that activity. Only the Activity constructor stores that activity, so the
 * species tap can only return a result for rows built that way.
 */
package org.briletia.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.briletia.R;
import org.briletia.classes.Species;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class MyIdentifyResult extends RelativeLayout {

    /**
     * Shared by inflation, theme lookup and the example-photo intent; both constructors set it.
     */
    private final Context ctx;
    private TextView tvPerc;
    private TextView tvMorph;
    private TextView tvSpecies;
    private MyImageTextButton itbExample;
    /**
     * speciesId and probability are read by the click handlers when tapped, so they carry whatever
     * setSpecies and setPercentage stored last.
     */
    private int speciesId;
    /**
     * Sent back as life_stage_id; 0 is also the value that hides the morph label.
     */
    private int morphId;
    private int probability;
    private String countryIso;
    /**
     * Target of setIdentifyResult, which sets its result and finishes it.
     */
    private Activity act;

    public MyIdentifyResult(Context context, AttributeSet attrs){
        super(context, attrs);
        ctx = context;
        initializeViews();
    }

    public MyIdentifyResult(Activity activity){
        super(activity);
        act = activity;
        ctx = activity;
        initializeViews();
    }

    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.identify_result, this);

            // Keeps the row at least 60dp tall even if the inflated content is shorter.
            this.setMinimumHeight(F.dpToPx(ctx, 60));

            //Views
            MyImageTextButton rlSpecies = (MyImageTextButton)findViewById(R.id.rlSpecies);
            tvPerc = (TextView)findViewById(R.id.tvPerc);
            tvMorph = (TextView)findViewById(R.id.tvMorph);
            tvSpecies = (TextView)findViewById(R.id.tvSpecies);
            itbExample = (MyImageTextButton)findViewById(R.id.itbExample);

            //Listeners
            rlSpecies.setOnClickListener(view -> setIdentifyResult(speciesId, probability));
            // Both handlers read speciesId at tap time, not when attached, so setSpecies may run
            // after inflation; the example button opens the species photo file, passing "F" as
            // given.
            itbExample.setOnClickListener(view -> F.startMultimediaIntent(ctx, F.getPhotoFile(ctx, speciesId), "F"));

            //Colors
            if (new Settings(ctx).darkThemeSelected()) {
                // In the dark theme all three labels switch to light grey; the light theme keeps
                // the layout's colours.
                tvPerc.setTextColor(Color.LTGRAY);
                tvMorph.setTextColor(Color.LTGRAY);
                tvSpecies.setTextColor(Color.LTGRAY);
            }
        }
    }

    public void setExample(Uri uriExample){
        // A null Uri hides the example button; any other Uri shows it with the image on its right
        // side.
        int visibility = uriExample == null ? View.GONE : View.VISIBLE;
        itbExample.setVisibility(visibility);
        if (uriExample != null) {
            F.debugLog(ctx, "setExample", uriExample.toString());
            itbExample.setImageRight(uriExample);
        }
    }

    public void setPercentage(double perc){
        // The cast drops the fraction, so 87.9 is stored as 87 and shown as "87%".
        probability = (int) perc;
        String text = probability + "%";
        tvPerc.setText(text);
    }

    public void setSpecies(Species species, String scientificName){
        String commonName = species.getNameLocal();
        speciesId = species.getSpeciesId();
        // An empty local name falls back to the scientific name passed in, e.g. "" becomes the
        // scientific name.
        String text = commonName.isEmpty() ? scientificName : commonName;
        tvSpecies.setText(text);
    }

    public void setMorph(int morphId, String morph){
        this.morphId = morphId;
        // Morph id 0 hides the label; the id is stored either way and later sent with the result.
        if (morphId == 0) {
            findViewById(R.id.tvMorph).setVisibility(View.GONE);
        } else {
            tvMorph.setText(morph);
        }
    }

    public void setRarity(int rarity){
        ImageView ivRarity = (ImageView)findViewById(R.id.ivRarity);
        // Levels 1 to 4 pick the matching icon; any other value hides the view, and nothing here
        // makes it visible again.
        switch (rarity) {
            case 1:
                ivRarity.setImageResource(R.drawable.web_rarity_1);
                break;
            case 2:
                ivRarity.setImageResource(R.drawable.web_rarity_2);
                break;
            case 3:
                ivRarity.setImageResource(R.drawable.web_rarity_3);
                break;
            case 4:
                ivRarity.setImageResource(R.drawable.web_rarity_4);
                break;
            default:
                ivRarity.setVisibility(View.GONE);
                break;
        }
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    private void setIdentifyResult(int speciesId, double probability){
        // Writes the extras into the activity's own launching intent and hands that back as the
        // RESULT_OK data before finishing.
        Intent returnIntent = act.getIntent();
        returnIntent.putExtra("species_id", speciesId);
        returnIntent.putExtra("life_stage_id", morphId);
        // The int field is widened to double on the way in, so this extra is stored as a double.
        returnIntent.putExtra("probability", probability);
        returnIntent.putExtra("country_iso", countryIso);
        act.setResult(Activity.RESULT_OK, returnIntent);
        act.finish();
    }

    public void disable(){
        // Only the species area loses its listener; the example button still opens the photo.
        findViewById(R.id.rlSpecies).setOnClickListener(null);
    }

}
