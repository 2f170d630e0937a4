/*
 * Edits the filters for counting observations (date range, inclusion checkboxes, country, species
 * group and sort order), loading them from settings in onCreate and writing them back when OK
 * opens CountObservationsActivity. The date buttons open date pickers that start from the stored
 * dates, and their listeners save each change at once while keeping from no later than till. On
 * opening, the screen counts observations without a valid country and asks whether to resolve
 * them. If the user agrees, a background runnable looks up each country by coordinate and reports
 * progress, completion and failures as messages to a main-looper Handler, which updates the
 * progress panel and shows a toast.
 */
package org.briletia.count;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.classes.InternetClass;
import org.briletia.classes.Observation;
import org.briletia.classes.Region;
import org.briletia.classes.SpeciesGroup;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MyImageTextButton;
import org.briletia.views.MySpinner;

/**
 * Implements DialogReturner so that onConfirmDialog gets the answer to the question identified by
 * OBSERVATIONS_WITHOUT_COUNTRY.
 */
public class CountSettingsActivity extends MyActivity implements DialogReturner {
    /**
     * Message codes sent by setCountriesThread to handler; the values only need to differ from
     * each other.
     */
    private static final int SHOW_MESSAGE = 996;
    private static final int CLOSE_PROGRESS = 997;
    private static final int SET_PROGRESS = 998;
    /**
     * Built with no looper argument, so it is tied to the thread that creates the activity; it is
     * used only to post the delayed keyboard hide.
     */
    private final Handler taskHandler = new Handler();
    /**
     * Dialog ids shared by showDialog, onCreateDialog and removeDialog; the listeners use them to
     * discard the other picker's cached dialog.
     */
    private static final int DIALOG_DATUM_VAN = 1;
    private static final int DIALOG_DATUM_TM = 2;
    private static final int OBSERVATIONS_WITHOUT_COUNTRY = 999;
    private LinearLayout llProgress;
    private TextView tvProgress;
    private ProgressBar progressBar;
    private MyImageTextButton btFrom, btTill;
    private MyCheckBox cbUncertain, cbHybrids, cbMultiSpecies, cbSubspecies, cbSynonyms, cbVariants;
    private MySpinner spCountries, spSpeciesGroups;
    private EditText etDays;
    private RadioButton rbAlpha, rbFam;
    /**
     * Working copies of the date range, shown on the two buttons, in the Constants.dateFormatDate
     * form that onCreateDialog parses by character position.
     */
    String dateFrom, dateTill;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.count_observations_settings);
        llProgress = findViewById(R.id.llProgress);
        // The progress panel stays hidden until the user agrees to compute missing countries.
        llProgress.setVisibility(View.GONE);
        tvProgress = findViewById(R.id.tvProgress);
        progressBar = findViewById(R.id.progressBar);
        btFrom = findViewById(R.id.btDateFrom);
        btTill = findViewById(R.id.btDateTill);
        cbUncertain = findViewById(R.id.cbUncertain);
        cbHybrids = findViewById(R.id.cbHybrids);
        cbMultiSpecies = findViewById(R.id.cbMultiSpecies);
        cbSubspecies = findViewById(R.id.cbSubSpecies);
        cbSynonyms = findViewById(R.id.cbSynonyms);
        cbVariants = findViewById(R.id.cbVariants);
        spCountries = findViewById(R.id.spCountries);
        spSpeciesGroups = findViewById(R.id.spSpeciesGroup);

        dateFrom = settings.getCountDateFrom();
        dateTill = settings.getCountDateTill();
        cbUncertain.setChecked(settings.getCountUncertain());
        cbHybrids.setChecked(settings.getCountHybrid());
        cbMultiSpecies.setChecked(settings.getCountMultiSpecies());
        cbSubspecies.setChecked(settings.getCountSubSpecies());
        cbSynonyms.setChecked(settings.getCountSynonym());
        cbVariants.setChecked(settings.getCountVariant());
        etDays = findViewById(R.id.etDays);
        rbAlpha = findViewById(R.id.rbAlpha);
        rbFam = findViewById(R.id.rbFam);
        btFrom.setText(dateFrom);
        btTill.setText(dateTill);
        findViewById(R.id.llSetDates).setBackgroundResource(settings.darkThemeSelected() ? R.drawable.button_darkgrey : R.drawable.button_lightgrey);

        setScreen();
        setSorting();
        setCountrySpinner();
        setSpeciesGroupSpinner();
        // Runs after the spinners are filled, so the question appears over a fully set-up screen.
        checkForObservationsWithoutCountry();
        delayedHideKeyboard();
    }

    private void checkForObservationsWithoutCountry(){
        // bij het openen van het scherm worden observaties zonder geldig land gezocht. Als die er zijn wordt
        // gevraagd of ze naar een land moeten worden omgezet.
        Cursor cu = observationDB.getObservationsWithoutValidCountry();
        // The cursor is used only for its row count and is closed straight away; the actual rows
        // are read again by setCountriesThread.
        int num = cu.getCount();
        cu.close();
        F.debugLog(ctx, "num", num);
        if (num > 0) {
            String text = getString(R.string.OBSERVATIONS_WITHOUT_COUNTRY_QUESTION).replace("{num}", Integer.toString(num));
            Dialogs.confirmDialog(this, OBSERVATIONS_WITHOUT_COUNTRY, R.string.QUESTION, text);
        }
    }

    private void setSorting() {
        // Comparing against the literal means any stored value other than "family", including
        // "alfa" or null, selects alphabetical order without throwing.
        boolean byFamily = "family".equals(settings.getCountSort());
        rbFam.setChecked(byFamily);
        rbAlpha.setChecked(!byFamily);
    }

    private void setCountrySpinner() {
        String[] countryNames = Region.getCountryNames(ctx, true, false, true);
        // An empty stored ISO code means no country was chosen, so the first name in the list
        // becomes the default selection.
        String defaultCountry = settings.getCountCountryIso().isEmpty()
                ? countryNames[0]
                : Region.getRegionByIsoCode(ctx, settings.getCountCountryIso()).getName();
        spCountries.setData(countryNames, defaultCountry);
    }

    private void setSpeciesGroupSpinner() {
        // eerst in de lijst opzoeken wat er staat
        String stand = settings.getCountSpeciesGroupId() == 0
                ? getString(R.string.ALL_SPECIES_GROUPS)
                : SpeciesGroup.getSpeciesGroup(ctx, settings.getCountSpeciesGroupId()).toString();

        // lijst met namen genereren en 'Alle soortgroepen' vooraan toevoegen
        ArrayList<String> distinctSpecies = SpeciesGroup.getSpeciesGroupNames(ctx, true);
        // The "all groups" label is put first so it is both the top choice and the exact string
        // that onClick maps back to id 0.
        distinctSpecies.add(0, getString(R.string.ALL_SPECIES_GROUPS));

        // Spinner vullen
        String[] strNamen = F.list2Array(distinctSpecies);
        spSpeciesGroups.setData(strNamen, stand);
    }

    /**
     * Android builds a managed dialog once per id and reuses it, so a picker starts from the date
     * stored when it was first shown. It is rebuilt only after removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String datum;
        DatePickerDialog dpd;
        int yy, mm, dd;

        switch (id) {
            case DIALOG_DATUM_VAN:
                datum = settings.getCountDateFrom();
                // Year, month and day are read from characters 0–3, 5–6 and 8–9. The month is
                // reduced by one because DatePickerDialog counts months from zero, so March
                // becomes 2.
                yy = F.toIntSafe(datum.substring(0, 4));
                mm = F.toIntSafe(datum.substring(5, 7)) - 1;
                dd = F.toIntSafe(datum.substring(8, 10));
                dpd = new DatePickerDialog(this, dateSetListenerVan, yy, mm, dd);
                return dpd;

            case DIALOG_DATUM_TM:
                datum = settings.getCountDateTill();
                yy = F.toIntSafe(datum.substring(0, 4));
                mm = F.toIntSafe(datum.substring(5, 7)) - 1;
                dd = F.toIntSafe(datum.substring(8, 10));
                dpd = new DatePickerDialog(this, dateSetListenerTm, yy, mm, dd);
                return dpd;

        }
        // Ids other than the two date dialogs get no dialog.
        return null;
    }

    /**
     * Each branch tests the clicked view's id on its own, so exactly one of them acts for a given
     * view.
     */
    public void onClick(View v) {

        // soortering
        if (v.getId() == R.id.rbAlpha) {
            // The sort order is saved as soon as a radio button is clicked and saved again from
            // the checked state on OK.
            settings.setCountSort("alfa");
            setSorting();
        }

        if (v.getId() == R.id.rbFam) {
            settings.setCountSort("family");
            setSorting();
        }

        // Datum van
        if (v.getId() == R.id.btDateFrom) {
            showDialog(DIALOG_DATUM_VAN);
        }

        // Datum tm
        if (v.getId() == R.id.btDateTill) {
            showDialog(DIALOG_DATUM_TM);
        }

        // Set dates
        if (v.getId() == R.id.btDates) {
            // Today
            Date nu = new Date();
            // Till is set to today. From is then set to today minus the number typed in etDays;
            // for example, 7 puts from seven days before till. Both are saved at once.
            dateTill = Constants.dateFormatDate.format(nu);
            btTill.setText(dateTill);
            settings.setCountDateTill(dateTill);

            Calendar c = Calendar.getInstance();
            int numDays = F.toIntSafe(etDays.getText().toString());
            // Subtracting through Calendar handles month and year boundaries that plain day
            // arithmetic would not.
            c.add(Calendar.DATE, -numDays);
            dateFrom = Constants.dateFormatDate.format(c.getTime());
            btFrom.setText(dateFrom);
            settings.setCountDateFrom(dateFrom);
        }

        // OK stores every filter from the current widget state, even the dates that the pickers
        // and the days button already saved.
        if (v.getId() == R.id.btOk) {
            settings.setCountDateFrom(dateFrom);
            settings.setCountDateTill(dateTill);
            settings.setCountUncertain(cbUncertain.isChecked());
            settings.setCountHybrid(cbHybrids.isChecked());
            settings.setCountMultiSpecies(cbMultiSpecies.isChecked());
            settings.setCountSubSpecies(cbSubspecies.isChecked());
            settings.setCountSynonym(cbSynonyms.isChecked());
            settings.setCountVariant(cbVariants.isChecked());
            if (rbAlpha.isChecked()) {
                settings.setCountSort("alfa");
            }
            if (rbFam.isChecked()) {
                settings.setCountSort("family");
            }

            // land
            String countryName = spCountries.getSelectedItem().toString();
            // The spinner holds display names, so the ISO code is found by looking the region up
            // again by name.
            String isoCode = Region.getRegionByName(ctx, countryName).getCountryIsoCode();
            settings.setCountCountryIso(isoCode);

            // soortgroep
            if (spSpeciesGroups.getSelectedItem() != null) {
                String species_group_name = spSpeciesGroups.getSelectedItem().toString();
                // The "all groups" label maps to id 0, the same value setSpeciesGroupSpinner reads
                // as meaning every group.
                int species_group_id = species_group_name.equals(getString(R.string.ALL_SPECIES_GROUPS))
                        ? 0
                        : SpeciesGroup.getSpeciesGroup(ctx, species_group_name).getSpeciesGroupId();
                settings.setCountSpeciesGroupId(species_group_id);
            }

            // The activity does not finish, so going back from the count screen returns here.
            Intent intent = new Intent(ctx, CountObservationsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Posts the keyboard hide 500 ms later rather than hiding it now. onConfirmDialog also calls
     * this after the question closes.
     */
    public void delayedHideKeyboard() {
        Runnable task = () -> F.setKeyboardVisible(act, false);
        taskHandler.postDelayed(task, 500);
    }

    // LISTENERS
    private final DatePickerDialog.OnDateSetListener dateSetListenerVan = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            java.util.Date datum = F.newDate(year, month, day);
            dateFrom = Constants.dateFormatDate.format(datum);
            btFrom.setText(dateFrom);
            // Keeps from no later than the stored till, and shows the moved till (its dialog is
            // built anew). Comparing strings only follows date order with the fixed-width
            // year-month-day format that onCreateDialog parses.
            if (dateFrom.compareTo(settings.getCountDateTill()) > 0) {
                dateTill = dateFrom;
                btTill.setText(dateTill);
                settings.setCountDateTill(dateTill);
                removeDialog(DIALOG_DATUM_TM);
            }
            // The new from is written only when it differs from the stored value.
            if (!dateFrom.equals(settings.getCountDateFrom())) {
                settings.setCountDateFrom(dateFrom);
            }
        }
    };

    private final DatePickerDialog.OnDateSetListener dateSetListenerTm = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            java.util.Date datum = F.newDate(year, month, day);
            dateTill = Constants.dateFormatDate.format(datum);
            btTill.setText(dateTill);
            // Mirrors the from listener: a till earlier than the stored from pulls from back to
            // the same day and discards the from picker so it reopens on the new date.
            if (dateTill.compareTo(settings.getCountDateFrom()) < 0) {
                dateFrom = dateTill;
                btFrom.setText(dateFrom);
                settings.setCountDateFrom(dateFrom);
                removeDialog(DIALOG_DATUM_VAN);
            }
            if (!dateTill.equals(settings.getCountDateTill())) {
                settings.setCountDateTill(dateTill);
            }
        }
    };

    private void setScreen() {
        if (settings.darkThemeSelected()) {
            findViewById(R.id.rgSort).setBackgroundResource(R.drawable.button_darkgrey);
            rbAlpha.setTextColor(getResources().getColor(R.color.lightgrey));
            rbFam.setTextColor(getResources().getColor(R.color.lightgrey));
        } else {
            findViewById(R.id.rgSort).setBackgroundResource(R.drawable.button_lightgrey);
            rbAlpha.setTextColor(getResources().getColor(R.color.darkgrey));
            rbFam.setTextColor(getResources().getColor(R.color.darkgrey));
        }
    }

    /**
     * Bound to the main looper, so the worker thread changes views only through these messages,
     * which are handled in the order they were sent.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_PROGRESS:
                    // arg1 is the running step index. For 10 rows with 3 lookups failing, the
                    // maximum is 20, the lookup loop sends 0–9 and the update loop sends 10–16
                    // before the panel closes.
                    progressBar.setProgress(msg.arg1);
                    break;
                case CLOSE_PROGRESS:
                    llProgress.setVisibility(View.GONE);
                    break;
                case SHOW_MESSAGE:
                    String text = (String) msg.obj;
                    ToastCompat.makeText(ctx, text, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    // Bepaalt het land van observaties zonder geldig land en slaat dat op
    private final Runnable setCountriesThread = () -> {
        Cursor cu = observationDB.getObservationsWithoutValidCountry();
        // Each row can advance the bar twice, once in the lookup loop and once in the update loop,
        // so the maximum is twice the row count.
        progressBar.setMax(cu.getCount() * 2);
        Map<Integer, String> map = new HashMap<Integer, String>();
        Observation observation;

        // Counts observations whose location produced no ISO code; these keep their invalid
        // country.
        int fout = 0;
        int index = 0;
        while (cu.moveToNext()) {
            observation = new Observation(ctx, cu);
            String iso = new InternetClass(ctx).getCountryIsoByCoordinate(ctx, observation.getLocation());
            // A null result means no country was found for the coordinate; the observation is left
            // unsaved and counted as a failure.
            if (iso != null) {
                map.put(observation.getId(), iso);
                observation.setCountryISO(iso);
                observation.save(false);
            } else {
                fout++;
            }
            Message msg = new Message();
            msg.what = SET_PROGRESS;
            msg.arg1 = index;
            handler.sendMessage(msg);
            index++;
        }
        cu.close();

        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            String iso = entry.getValue();
            ContentValues values = new ContentValues();
            values.put("country_iso", iso);
            // The where clause is built by appending the integer id, so each update touches only
            // the row with that _id.
            observationDB.getDb().update("observation", values, "_id=" + entry.getKey(), null);
            Message msg = new Message();
            msg.what = SET_PROGRESS;
            msg.arg1 = index;
            handler.sendMessage(msg);
            index++;
        }

        // The close message is queued before the failure toast, so the panel disappears first.
        handler.sendEmptyMessage(CLOSE_PROGRESS);
        if (fout > 0) {
            Message msg = new Message();
            msg.what = SHOW_MESSAGE;
            // The placeholder here is {NUM} in capitals, unlike the {num} in the question text.
            String text = getString(R.string.SOME_COUNTRIES_WITHOUT_ISO).replace("{NUM}", Integer.toString(fout));
            msg.obj = text;
            handler.sendMessage(msg);
        }
    };

    @Override
    public void onConfirmDialog(int id, int button) {
        if (id == OBSERVATIONS_WITHOUT_COUNTRY) {
            delayedHideKeyboard();
            // Only the positive button starts the work. The bar is reset and the panel shown
            // before the thread starts, so the first progress message reaches a visible bar
            // starting at 0.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                tvProgress.setText(R.string.CALCULATING_COUNTRIES);
                progressBar.setProgress(0);
                llProgress.setVisibility(View.VISIBLE);
                new Thread(setCountriesThread).start();
            }
        }
    }
}
