/*
 * Screen for adding a spoken alias for a species. The species button opens SelectSpeciesActivity
 * for a result whose local name becomes the button's text. OK lowercases both the species name and
 * the typed alias and stores the pair through regionDB unless that alias already exists, then
 * returns RESULT_OK to the caller.
 */
package org.briletia.speech;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.input.SelectSpeciesActivity;
import org.briletia.views.MyActivity;
import org.briletia.views.MyImageTextButton;

public class SpeechAliasAddActivity extends MyActivity {
    /**
     * Request code that onActivityResult matches to recognise the species picker's reply.
     */
    private static final int CHOOSE_SPECIES = 99;
    private MyImageTextButton btSpecies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speech_alias_add);
        btSpecies = (findViewById(R.id.btSpecies));
       
        btSpecies.setOnClickListener(v-> { 
            Intent intent = new Intent(ctx, SelectSpeciesActivity.class);
            intent.putExtra("modus", 3);
            startActivityForResult(intent, CHOOSE_SPECIES);
        });

        final Button btOk = findViewById(R.id.btOk);
        final EditText etAlias = findViewById(R.id.etAlias);
         
        btOk.setOnClickListener(v-> {
            // Both values are lowercased with the root locale, so the stored text does not depend
            // on the device language.
            String speciesName = btSpecies.getText().toLowerCase(Locale.ROOT);
            String alias = etAlias.getText().toString().toLowerCase(Locale.ROOT);
            if (speciesName.isEmpty() || alias.isEmpty()) {
                ToastCompat.makeText(ctx, R.string.SPECIES_ALIAS_MANDATORY, Toast.LENGTH_SHORT).show();
            } else {
                // An existing alias is refused with a toast, yet the screen still returns
                // RESULT_OK and closes, so the caller refreshes in either case.
                if (regionDB.doesAliasExist(alias)) {
                    ToastCompat.makeText(ctx, R.string.NAME_ALIAS_FAILED, Toast.LENGTH_SHORT).show();
                } else {
                    regionDB.addSpeechAlias(speciesName, alias);
                }
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
        // Widens the window to the full screen width.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that carries data updates the button; a cancelled pick keeps the
        // previous species text.
        if (requestCode == CHOOSE_SPECIES) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    btSpecies.setText(data.getStringExtra("species_name_local"));
                }
            }
        }
    }
}
