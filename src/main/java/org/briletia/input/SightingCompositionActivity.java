/*
 * Lets the user split the count of one sighting, identified by the "uuid" extra, over up to nine
 * rows, each with its own number, gender, life stage and activity. onCreate loads the activity and
 * life-stage names of the species group into arrays. initFromDb then fills the rows from the
 * stored composition, and update sums the rows into the header. Ok replaces the stored composition
 * with the visible rows whose number is above zero and returns the summed count as the "number"
 * extra. Rows are found by resource names built from a prefix and a digit from 1 to 9, so the
 * layout must define every one of them.
 */
package org.briletia.input;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.database.SightingsDB;
import org.briletia.database.SpeciesDB;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyEditText;
import org.briletia.views.MySpinner;

/**
 * Biedt scherm om samenstelling van waarneming door te geven.
 */
public class SightingCompositionActivity extends MyActivity {
    /**
     * Indexed by row number 1 to 9; slot 0 is never filled.
     */
    private final MySpinner[] spGenderArray = new MySpinner[10];
    private final MySpinner[] spLifestageArray = new MySpinner[10];
    private final MySpinner[] spActivityArray = new MySpinner[10];
    private String uuid;
    /**
     * The count to be split, read from the "number" extra. It is used only for the over-total
     * warning, the header and the prefill of new rows.
     */
    private int totalNumber;
    /**
     * Sum of all nine number fields, recomputed by update on every edit and returned on Ok.
     */
    private int numberComposed;
    private int speciesgroupId;
    /**
     * Names are kept in cursor order. The spinners receive these same arrays, so on Ok a selected
     * position indexes straight back into them.
     */
    private String[] activities = null;
    private String[] lifestages = null;
    private String defaultGender;
    private int defaultLifestageId, defaultActivityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        F.debugLog(ctx, "onCreate");
        setContentView(R.layout.groepsamenstelling);
        final Bundle bundle = getIntent().getExtras();

        // Without extras there is nothing to edit, so the screen closes before any view is filled.
        if (bundle == null) {
            finish();
        } else {
            uuid = bundle.getString("uuid");
            totalNumber = bundle.getInt("number");
            speciesgroupId = bundle.getInt("soortgroup_id");
            totalNumber = bundle.getInt("number");
            defaultActivityId = bundle.getInt("activity_id");
            defaultLifestageId = bundle.getInt("plumage_id");
            defaultGender = bundle.getString("gender");
            SpeciesDB speciesDB = new SpeciesDB(ctx).open();
            Cursor cursor = speciesDB.selectActivities(speciesgroupId, settings.useBmp());
            activities = new String[cursor.getCount()];
            int index = 0;

            while (cursor.moveToNext()) {
                activities[index] = cursor.getString(cursor.getColumnIndex("name"));
                index++;
            }
            cursor.close();

            cursor = speciesDB.selectLifestages(speciesgroupId);
            lifestages = new String[cursor.getCount()];
            index = 0;

            while (cursor.moveToNext()) {
                lifestages[index] = cursor.getString(cursor.getColumnIndex("name"));
                index++;
            }
            cursor.close();
            speciesDB.close();
            // initFromDb must run before update, because update reads the nine number fields that
            // initFromDb fills.
            initFromDb();
            update();
        }
    }

    /**
     * Kopieer velden uit database naar actuele scherm
     */
    private void initFromDb() {
        numberComposed = 0;
        SightingsDB db = new SightingsDB(ctx).open();
        Cursor cursor = db.getComposition(uuid);

        // Stored entries fill the rows in cursor order. Once the cursor runs out, the remaining
        // rows get the default gender, life stage and activity with number 0 and stay hidden,
        // while row 1 is always shown.
        for (int i = 1; i <= 9; i++) {
            int number = 0;
            String gender = defaultGender;
            int plumageId = defaultLifestageId;
            int activityId = defaultActivityId;
            int visibility = View.GONE;

            if (i == 1) {
                visibility = View.VISIBLE;
            }

            if (cursor.moveToNext()) {
                number = cursor.getInt(cursor.getColumnIndex("aantal"));
                gender = cursor.getString(cursor.getColumnIndex("geslacht"));
                plumageId = cursor.getInt(cursor.getColumnIndex("kleedid"));
                activityId = cursor.getInt(cursor.getColumnIndex("activiteitid"));
                visibility = View.VISIBLE;
            }
            TableLayout tlAantal = (TableLayout) findViewById(ctx.getResources().getIdentifier("tlAantal0" + i, "id", this.
                    getPackageName()));
            tlAantal.setVisibility(visibility);
            MyEditText etNumber = (MyEditText) findViewById(ctx.getResources().getIdentifier("etAantal0" + i, "id",
                    this.getPackageName()));

            // The first row never starts at 0, so a new composition begins with one individual.
            if ((i == 1) && (number == 0)) {
                number = 1;
            }
            etNumber.setText(Integer.toString(number));
            // The watcher is added after the initial setText, so filling the rows does not call
            // update; onCreate calls it once afterwards. Each later edit calls update twice, from
            // onTextChanged and from afterTextChanged.
            etNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    update();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    update();
                }
            });
            numberComposed += number;
            spGenderArray[i] = (MySpinner) findViewById(ctx.getResources().getIdentifier("spGender0" + i, "id", this.getPackageName()));
            setGenders(spGenderArray[i], gender);
            spLifestageArray[i] = (MySpinner) findViewById(ctx.getResources().getIdentifier("spLifestage0" + i, "id", this.
                    getPackageName()));
            setLifestages(spLifestageArray[i], plumageId);
            spActivityArray[i] = (MySpinner) findViewById(ctx.getResources().getIdentifier("spActivity0" + i, "id", this.
                    getPackageName()));
            setActivities(spActivityArray[i], activityId);
        }
        cursor.close();
        db.close();
    }

    public void onClick(View view) {
        // btPlus klik : voeg aantal toe, maximum is 9 velden 
        if (view.getId() == R.id.btPlus) {
            boolean isAdded = false;

            // Row 1 is never added here. The first hidden row among 2 to 9 is shown, and the loop
            // stops.
            for (int i = 2; i <= 9; i++) {
                TableLayout tlAantal = (TableLayout) findViewById(ctx.getResources().getIdentifier("tlAantal0" + i, "id",
                        this.getPackageName()));

                if (tlAantal.getVisibility() == View.GONE) {
                    tlAantal.setVisibility(View.VISIBLE);
                    scrollToElement(tlAantal);
                    MyEditText number = (MyEditText) findViewById(ctx.getResources().getIdentifier("etAantal0" + i, "id",
                            this.getPackageName()));
                    // Prefills the remaining count, with a minimum of 1. With 10 in total and 7
                    // composed the new row gets 3; with 12 composed it gets 1. The setText
                    // triggers update.
                    number.setText(String.format(Locale.ENGLISH, "%d", Math.max(1, totalNumber - numberComposed)));
                    isAdded = true;
                    break;
                }
            }

            if (!isAdded) {
                ToastCompat.makeText(ctx, R.string.GROEPSAMENSTELLING_MAX, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Ok klik : schrijf gegevens naar database, geef resultaat terug, sluit dit scherm
        if (view.getId() == R.id.btOk) {
            SightingsDB dbAdapter = new SightingsDB(ctx).open();
            // The old entries are deleted first, so rows removed on screen also disappear from the
            // database.
            dbAdapter.deleteComposition(uuid);
            int toSort = 0;

            for (int i = 1; i <= 9; i++) {
                TableLayout tlAantal = (TableLayout) findViewById(ctx.getResources().getIdentifier("tlAantal0" + i, "id",
                        this.getPackageName()));
                // zorg dat we alleen de zichtbare velden opslaan 
                if (tlAantal.getVisibility() == View.VISIBLE) {
                    MyEditText etNumber = (MyEditText) findViewById(ctx.getResources().getIdentifier("etAantal0" + i, "id",
                            this.getPackageName()));
                    int number = F.toIntSafe(etNumber.getText().toString());
                    // Rows whose number is not above zero are skipped and do not take a sort
                    // position.
                    if (number > 0) {
                        // The spinner shows localized labels, so the choice is compared with the
                        // male and female strings and stored as the fixed values "man", "vrouw" or
                        // "onbekend". Any other label becomes "onbekend".
                        String ord_geslacht = spGenderArray[i].getSelectedItem().toString().toLowerCase();
                        String gender;
                        if (ord_geslacht.equals(getString(R.string.gender_male).toLowerCase())) {
                            gender = "man";
                        } else if (ord_geslacht.equals(getString(R.string.gender_female).toLowerCase())) {
                            gender = "vrouw";
                        } else {
                            gender = "onbekend";
                        }
                        SpeciesDB speciesDB = new SpeciesDB(ctx).open();
                        int activityPos = spActivityArray[i].getSelectedItemPosition();
                        int lifestagePos = spLifestageArray[i].getSelectedItemPosition();
                        // The selected positions index the name arrays loaded in onCreate, and
                        // each name is looked up again as an id within the species group.
                        int activityId = speciesDB.getActivityId(activities[activityPos], speciesgroupId);
                        int lifestageId = speciesDB.getLifestageId(lifestages[lifestagePos], speciesgroupId);
                        speciesDB.close();
                        // toSort counts only saved rows, so the sort positions run 0, 1, 2 without
                        // gaps even when hidden or empty rows lie between them.
                        dbAdapter.insertComposition(uuid, number, gender, activityId, lifestageId, toSort++);
                    }
                }
            }
            dbAdapter.close();
            Intent intent = getIntent();
            // Returns the sum computed by the last update call.
            intent.putExtra("number", numberComposed);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        // verwijderknop: aantal op 0 zetten en rij verbergen
        String name = getResources().getResourceEntryName(view.getId());
        // laatste teken van de naam is het rijnummer
        if (name.startsWith("btDelete")) {
            // For an id named btDelete3 this takes "3" and addresses etAantal03 and tlAantal03, so
            // the scheme only works for single-digit row numbers.
            String aantal = name.substring(name.length() - 1);
            MyEditText etNumber = (MyEditText) findViewById(ctx.getResources().getIdentifier("etAantal0" + aantal, "id", this
                    .getPackageName()));
            // The field is zeroed before the row is hidden, because update sums hidden rows too;
            // this drops the row's count from the total.
            etNumber.setText("0");
            TableLayout tlAantal = (TableLayout) findViewById(ctx.getResources().getIdentifier(
                    "tlAantal0" + aantal, "id", this.getPackageName()));
            tlAantal.setVisibility(View.GONE);
        }
    }

    private void scrollToElement(final TableLayout toView) {
        // Posted so that the scroll runs after this click has been handled, which gives the newly
        // shown row a chance to be laid out before its bottom is read.
        new Handler().post(() -> {
            ScrollView scrollView = (ScrollView) findViewById(R.id.svMain);
            scrollView.scrollTo(0, toView.getBottom());
        });
    }

    /**
     * Tel de ingevulde aantallen op en werk de kop bij
     */
    private void update() {
        // Sums all nine fields, hidden ones included; hidden rows hold 0 and add nothing. A total
        // above the count to be split only shows a warning and is not blocked.
        int number = 0;
        for (int i = 1; i <= 9; i++) {
            MyEditText etNumber = (MyEditText) findViewById(ctx.getResources().getIdentifier("etAantal0" + i, "id",
                    this.getPackageName()));
            int aantal = F.toIntSafe(etNumber.getText().toString());
            number += aantal;
        }
        numberComposed = number;
        if (number > totalNumber) {
            ToastCompat.makeText(ctx, R.string.GROEPSAMENSTELLING_TE_GROOT, Toast.LENGTH_SHORT).show();
        }

        TextView header1 = (TextView) findViewById(R.id.tvKop);
        // The header reads like "<title> (7 <of> 10)", with the digits formatted in the English
        // locale.
        String text = getString(R.string.GROEPSAMENSTELLING) + " (" + String.format(Locale.ENGLISH, "%d", numberComposed) + " " + 
                getString(R.string.OF) + " " + String.format(Locale.ENGLISH, "%d", totalNumber) + ")";
        header1.setText(text);
    }

    /**
     * Geef lijst van geslachten door aan spinner, met het vertaalde standaardgeslacht
     */
    private void setGenders(MySpinner spinner, String item) {
        String[] gender = getResources().getStringArray(R.array.gender);
        // The stored gender value is translated before it is passed as the item to preselect.
        spinner.setData(gender, F.translateGender(ctx, item));
    }

    /**
     * Geef lijst van lifestages door aan spinner
     *
     * @param spinner spinner
     * @param item standaard lifestage id
     */
    private void setLifestages(MySpinner spinner, int item) {
        // Each call opens and closes its own SpeciesDB to look up the name of the default id. On
        // any exception the error is only logged, and the spinner does not get its data.
        try {
            SpeciesDB db = new SpeciesDB(ctx).open();
            String lifestage = db.getLifestageById(item);
            spinner.setData(lifestages, lifestage);
            db.close();
        } catch (Exception e) {
            F.debugLog(ctx, "setLifestages", e);
        }
    }

    /**
     * Geef lijst van activiteiten door aan spinner
     *
     * @param spinner spinner
     * @param item standaard activiteit id
     */
    private void setActivities(MySpinner spinner, int item) {
        // Follows the same pattern as setLifestages, for the activity names.
        try {
            SpeciesDB db = new SpeciesDB(ctx).open();
            String actitivity = db.getActivityById(item);
            spinner.setData(activities, actitivity);
            db.close();
        } catch (Exception e) {
            F.debugLog(ctx, "setActivities", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; Dialogs shows a prompt first. The database is
        // written only on Ok.
        Dialogs.notifyDialogWithFinish(act, R.string.CLOSE_WINDOW, R.string.CLOSE_WINDOW_SURE);
    }
}
