/*
 * Shows the scientific name of a species and a table of its other names, each with a language
 * flag. The first entry from SpeciesDB.speciesNames is the scientific name. Each later entry is
 * split on ";" into a name and a language id, which LangDB turns into an ISO code and
 * F.getFlagResId into a flag image.
 */
package org.briletia.input;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.briletia.R;
import org.briletia.database.LangDB;
import org.briletia.database.SpeciesDB;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

/**
 * Toont overzicht van alle namen van soort
 */
public class SpeciesNamesActivity extends MyActivity {
   
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.speciesnames);
    final int speciesId = getIntent().getIntExtra("species_id", 0);
    SpeciesDB db = new SpeciesDB (ctx).open();
    String[] species = db.speciesNames(speciesId);
    db.close();
    LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);    
    // The table is built in code and appended to llMain, with one row for each name after the
    // scientific one.
    final TableLayout tbl = new TableLayout(ctx);
    llMain.addView(tbl);
    TextView tvScientific = (TextView) findViewById(R.id.tvScientific);
    tvScientific.setText(species[0]);
    LangDB langDB = new LangDB(ctx).open();
    for (int i = 1; i < species.length; i++) {
      String[] parts = species[i].split(";");
      String name = parts[0];
      int langId = F.toIntSafe(parts[1]);
      String iso = langDB.getIsoById(langId);
      TableRow row = new TableRow(ctx);
      ImageView flag = new ImageView(ctx);                                            
      flag.setImageResource(F.getFlagResId(ctx, iso));
      flag.setPadding(0, 0, 0, 0);
      // The flag size is given in pixels, 64 wide by 44 high, so it does not scale with screen
      // density.
      TableRow.LayoutParams params = new TableRow.LayoutParams(64, 44);
      flag.setLayoutParams(params);
      row.addView(flag);
      TextView tv1 = new TextView(ctx);
      tv1.setText(name);
      tv1.setTextSize(18);
      tv1.setPadding(5, 0, 5, 5);
      row.addView(tv1);
      tbl.addView(row);  
    }
    langDB.close();
  }

}
