/*
 * Shows one species: its scientific name, its local names in each language from the region
 * database, and a card for each photo, info or sound item in its multimedia list. Tapping a card
 * maps the card's tag back to a list index. The item then opens in an image viewer,
 * ShowHtmlActivity or PlaySound, but only if its file exists. redrawList sets the content view
 * afresh and rebuilds all views from the species and multiMediaList loaded in onCreate.
 */
package org.briletia.multimedia;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.briletia.R;
import org.briletia.classes.Language;
import org.briletia.classes.MultiMedia;
import org.briletia.classes.Species;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

/**
 * show multimedia for a species
 */
public class MultiMediaListActivity extends MyActivity {

  private ArrayList<MultiMedia> multiMediaList;
  private Species species;

  /**
   * Collects the entries of directory that the filters accept; an entry is added once for each
   * filter that accepts it, so two accepting filters give two copies. A directory that cannot be
   * listed gives an empty collection.
   */
  public Collection<File> listFiles(File directory, FilenameFilter[] filter) {
    Vector<File> files = new Vector<>();
    File[] entries = directory.listFiles();
    if (entries != null) {
      for (File entry : entries) {
        for (FilenameFilter filefilter : filter) {
          if (filefilter.accept(directory, entry.getName())) {
            files.add(entry);
          }
        }
      }
    }
    return files;
  }

  @Override
  public void onCreate(Bundle icicle) {
    multiMediaList = null;
    super.onCreate(icicle);
    Intent intent = getIntent();
    int speciesId = intent.getIntExtra("species_id", 0);
    species = Species.getSingleSpecies(ctx, speciesId);
    // Card tags index into this list, so it has to stay unchanged while the cards are shown.
    multiMediaList = F.soortMultimediaLijst(ctx, species.getSpeciesGroupId(), speciesId, "A");
    this.setTitle(species.getNameLocal());

    redrawList();
  }

  private void redrawList() {
    Settings settings = new Settings(ctx);
    // Setting the layout again discards any earlier views, so each call builds the names table and
    // the cards from scratch.
    setContentView(R.layout.multimedialist);

    TextView tvScientificName = findViewById(R.id.tvScientificName);
    tvScientificName.setText(species.getNameScientific());
    TableLayout table = findViewById(R.id.tlNames);

    //get list of languages for this species
    // then get local name for this species in all relevant languages
    Cursor languageCursor = regionDB.getNameAndIso(species.getSpeciesId());
    TextView tv;
    // Each cursor row becomes one table row: the language label with ": " appended, then the name,
    // which takes the spare width through weight 1. The cursor is closed once all rows are read.
    while (languageCursor.moveToNext()) {
      String languageIso = languageCursor.getString(languageCursor.getColumnIndexOrThrow("language_iso"));
      Language language = Language.getLanguageByIso(ctx, languageIso);

      String name = languageCursor.getString(languageCursor.getColumnIndexOrThrow("name"));

      TableRow row = new TableRow(ctx);

      // language
      tv = new TextView(ctx);
      tv.setText(language + ": ");
      tv.setTextSize(18);
      tv.setPadding(5, 0, 5, 5);
      row.addView(tv);

      // name in language
      tv = new TextView(ctx);
      row.addView(tv);
      tv.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
      tv.setText(name);
      tv.setTextSize(18);
      tv.setPadding(5, 0, 5, 5);

      table.addView(row);
    }
    languageCursor.close();

    // With an empty multimedia list, llMultiMedia is left as the layout defines it.
    if (multiMediaList.size() > 0) {
      LinearLayout list = findViewById(R.id.llMultiMedia);
      list.removeAllViews();
      list.setPadding(10, 10, 10, 10);

      for (MultiMedia multimedia : multiMediaList) {

        // The tag stores the item's position as found by indexOf; the click listeners parse it
        // back with F.toIntSafe to fetch the same item.
        final String tag = Integer.toString(multiMediaList.indexOf(multimedia));
        switch (multimedia.getMmType()) {
          case "F":
            LinearLayout llPhoto = new LinearLayout(ctx);
            if (settings.darkThemeSelected()) {
              llPhoto.setBackgroundResource(R.drawable.button_darkgrey);
            } else {
              llPhoto.setBackgroundResource(R.drawable.button_lightgrey);
            }
            llPhoto.setPadding(10, 10, 10, 10);
            llPhoto.setTag(tag);
            llPhoto.setOnClickListener(view -> {
              int index = F.toIntSafe(view.getTag().toString());
              startIntent(multiMediaList.get(index));
            });
            list.addView(llPhoto);
            // After addView the params are the LinearLayout params created by list, which makes
            // the cast valid; before it they would be null.
            ViewGroup.LayoutParams params = llPhoto.getLayoutParams();
            ((LinearLayout.LayoutParams) params).setMargins(10, 10, 10, 10);
            llPhoto.setLayoutParams(params);

            llPhoto.setOrientation(LinearLayout.VERTICAL);

            ImageView image = new ImageView(ctx);

            // The photo card shows the decoded file above the text block.
            image.setImageBitmap(BitmapFactory.decodeFile(multimedia.getFullPath()));
            image.setId(View.generateViewId());
            image.setPadding(0, 0, 0, 0);
            llPhoto.addView(image);
            llPhoto.addView(llText(multimedia));
            break;

          case "I":
          case "S":
            RelativeLayout rl = new RelativeLayout(ctx);
            if (settings.darkThemeSelected()) {
              rl.setBackgroundResource(R.drawable.button_darkgrey);
            } else {
              rl.setBackgroundResource(R.drawable.button_lightgrey);
            }
            rl.setPadding(10, 10, 10, 10);
            rl.setTag(tag);
            rl.setOnClickListener(view -> {
              int index = F.toIntSafe(view.getTag().toString());
              startIntent(multiMediaList.get(index));
            });
            list.addView(rl);
            params = rl.getLayoutParams();
            ((LinearLayout.LayoutParams) params).setMargins(10, 10, 10, 10);
            rl.setLayoutParams(params);

            ImageView icon = new ImageView(ctx);
            switch (multimedia.getMmType()) {
              case "I":
                icon.setImageResource(R.drawable.circle_info);
                break;

              case "S":
                icon.setImageResource(R.drawable.button_sound);
                break;
            }
            // A generated id is needed because the text block's RIGHT_OF rule below refers to the
            // icon by id.
            icon.setId(View.generateViewId());
            icon.setPadding(0, 0, 0, 0);
            rl.addView(icon);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            icon.setLayoutParams(params);
            LinearLayout textContainerView = llText(multimedia);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
            textContainerView.setLayoutParams(params);
            rl.addView((textContainerView));
            // These RelativeLayout params replace the LinearLayout ones set above: the icon sits
            // at the left with margins and the text to its right, both centred vertically.
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            ((RelativeLayout.LayoutParams) params).setMargins(10, 0, 30, 0);
            icon.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.RIGHT_OF, icon.getId());
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            textContainerView.setLayoutParams(params);
            break;
        }
      }
    }
  }

  private LinearLayout llText(MultiMedia multimedia) {
    LinearLayout ll = new LinearLayout(ctx);
    ll.setOrientation(LinearLayout.VERTICAL);
    TextView tvSource = new TextView(ctx);
    TextView tvOwner = new TextView(ctx);
    TextView tvText = new TextView(ctx);
    tvSource.setText(getString(R.string.SOURCE) + ": " + multimedia.getSourceDesc());
    if (multimedia.getOwnerName().length() > 0) {
      tvOwner.setText(getString(R.string.COPYRIGHT_SYMBOL) + " " + multimedia.getOwnerName());
    } else {
      tvOwner.setText("");
    }
    tvText.setText(multimedia.getText());

    ll.addView(tvSource);
    ll.addView(tvOwner);
    ll.addView(tvText);

    return ll;
  }

  private void startIntent(MultiMedia multimedia) {
    String fullSoundfile = multimedia.getFullPath();
    File file = new File(fullSoundfile);
    // A missing file makes the tap do nothing.
    if (file.exists()) {
      switch (multimedia.getMmType()) {
        case "S":
          startSoundIntent(multimedia);
          break;

        case "I":
          // Info items open in the image viewer for .png and .gif and in ShowHtmlActivity for
          // .html, and other endings do nothing; photos open in the image viewer whatever their
          // ending.
          if (fullSoundfile.endsWith(".png") || fullSoundfile.endsWith(".gif")) {
            F.startImageIntent(ctx, file);
          }
          if (fullSoundfile.endsWith(".html")) {
            startHtmlIntent(fullSoundfile);
          }
          break;

        case "F":
          F.startImageIntent(ctx, file);
          break;
      }
    }
  }

  private void startHtmlIntent(String mediaFile) {
    Intent i = new Intent(this, ShowHtmlActivity.class);
    // The extra carries the file path, not the page contents.
    i.putExtra("html_data", mediaFile);
    startActivity(i);
  }

  private void startSoundIntent(MultiMedia multimedia) {
    // PlaySound receives the file path together with the owner, text, source and species local
    // name.
    Intent i = new Intent(this, PlaySound.class);
    i.putExtra("owner", multimedia.getOwnerName());
    i.putExtra("text", multimedia.getText());
    i.putExtra("filename", multimedia.getFullPath());
    i.putExtra("source", multimedia.getSourceDesc());
    i.putExtra("species_name_local", species.getNameLocal());
    startActivity(i);
  }
}
