/*
 * Lets the user browse downloadable multimedia packages for each species group, tick some of them,
 * download each one as a zip and unpack its media files into per-group media directories. On
 * start, a background thread fetches and parses a JSON list into bronnen, and the main-looper
 * handler then draws the checkbox rows for the current group. The selected entries are queued in
 * teDownloadenBronnen. DownloadFileAsync downloads the first one, its onPostExecute starts
 * unzipThread, and that thread deletes the zip and starts the next download until the queue is
 * empty. Errors from both stages collect in fouten and are shown once at the end. Background
 * threads reach the UI only through the handler or runOnUiThread.
 */
package org.briletia.download;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.activities.MultiResultActivity;
import org.briletia.classes.InternetClass;
import org.briletia.classes.MultiMediaSource;
import org.briletia.classes.Species;
import org.briletia.classes.SpeciesGroup;
import org.briletia.multimedia.DeleteMM;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MyImageTextButton;

public class DownloadMMActivity extends MyActivity implements DialogReturner {

  /**
   * Message codes for handler; DIALOG_DOWNLOAD_PROGRESS is instead the dialog id passed to
   * showDialog, dismissDialog and onCreateDialog.
   */
  private static final int DEL_ZIP = 91;
  private static final int SET_ZIP_PROGRESS = 90;
  private static final int DELETE = 92;
  private static final int DIALOG_DOWNLOAD_PROGRESS = 95;
  private static final int SET_MESSAGE = 96;
  private static final int SET_TITLE = 97;
  private static final int STOP_THREAD = 98;
  private static final int SHOW_ERROR_RESULT = 94;
  private static final int DRAW_LIST = 99;

  /**
   * pdUnzip is first the indeterminate spinner shown while the list loads, and is later replaced
   * by a new horizontal dialog for each package being unzipped; the handler always acts on the
   * current instance.
   */
  private ProgressDialog pdUnzip, pdDownload;
  /**
   * These are static, so they are shared by every instance of this activity: sourceInProgress is
   * the package being downloaded, teDownloadenBronnen holds those still waiting and fouten
   * collects error lines for the final report.
   */
  private static MultiMediaSource sourceInProgress;
  private static ArrayList<MultiMediaSource> bronnen = new ArrayList<>(); // bronnen van het downloaden
  private static final ArrayList<MultiMediaSource> teDownloadenBronnen = new ArrayList<>();
  private static final ArrayList<String> fouten = new ArrayList<>();

  /**
   * Both describe the current package and are overwritten when the next one starts.
   */
  private String downloadUrl = "";
  private String targetZipFile = "";
  /**
   * Written by the unzip thread and read on the main thread when the handler gets SET_MESSAGE,
   * SET_TITLE or SET_ZIP_PROGRESS.
   */
  String pdMessageText = "";
  String dialogMessageText = "";
  int pdProgress = 0;
  private MyImageTextButton btOk;
  /**
   * Counts the checked rows in the visible list and decides whether btOk is enabled.
   */
  private int aantalGeselecteerd = 0;
  /**
   * Kept in the range 1 to 20 by the arrow handling in onClick.
   */
  private int speciesGroupId = 1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    screenAlwaysOn = true;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.download_mm);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    btOk = findViewById(R.id.btOk);
    if (settings.darkThemeSelected()) {
      ((ImageView) findViewById(R.id.ivRight)).setColorFilter(ctx.getResources().getColor(R.color.grey_b));
      ((ImageView) findViewById(R.id.ivLeft)).setColorFilter(ctx.getResources().getColor(R.color.grey_b));

    }
    // Not cancelable; it stays up until downloadRootXmlThread finishes and the handler receives
    // STOP_THREAD.
    pdUnzip = ProgressDialog.show(this, getString(R.string.WORKING), "", true, false);
    new Thread(downloadRootXmlThread).start();
  }

  /**
   * Refreshes the header with the group name and the number of files already in that group's media
   * directory, then rebuilds the list. It is called from onResume, DRAW_LIST, delete confirmation
   * and the final error report.
   */
  private void setSpeciesGroup(){
    ((TextView) findViewById(R.id.tvSpeciesGroup)).setText(SpeciesGroup.getSpeciesGroup(ctx, speciesGroupId).toString());
    ((TextView) findViewById(R.id.tvNumMM)).setText(getString(R.string.NUM_MM) + " " + numMM());
    showList();
  }

  private void showList(){
    LinearLayout ll = findViewById(R.id.llMain);
    ll.removeAllViews();
    // LL1 : LinearLayout met verticale orientatie, dat name en size gaat bevatten
    // LL2 : LinearLayout met horizontale orientatie, dat checkbox + LL1 gaat bevatten
    // Resultaat : LL2 inhoud LL1 + CheckBox

    aantalGeselecteerd = 0;
    // Every bron is unselected on each redraw, including those of other groups, so switching
    // groups drops earlier picks, aantalGeselecteerd ends at 0 and btOk starts disabled.
    for (MultiMediaSource bron: bronnen){
      bron.setSelected(false);
      if (bron.getSpeciesGroupId() == speciesGroupId) { //filter
        LinearLayout ll2 = new LinearLayout(ctx);
        ll.addView(ll2);
        ll2.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout ll1 = new LinearLayout(ctx);
        ll1.setOrientation(LinearLayout.VERTICAL);
        ll2.addView(ll1);

        // ll1 was just added to a LinearLayout, so the cast holds; weight 1 lets the text column
        // take the spare width and pushes the checkbox to the right edge.
        LayoutParams params = (LayoutParams) ll1.getLayoutParams();
        params.height = F.dpToPx(ctx, 60);
        params.weight = 1.0f;
        int margin = F.dpToPx(ctx, 10);
        // With 10 dp as the margin, the right margin is 30 dp, leaving a gap before the checkbox.
        params.setMargins(margin, margin, margin * 3, margin);
        ll1.setLayoutParams(params);

        TextView tv1 = new TextView(ctx);
        ll1.addView(tv1);
        tv1.setText(bron.getName());
        tv1.setTextSize(20);
        tv1.setTypeface(Typeface.DEFAULT_BOLD);

        TextView tv2 = new TextView(ctx);
        ll1.addView(tv2);
        tv2.setText(F.fileSize(bron.getSize()));
        tv2.setTextSize(16);
        tv2.setTextColor(Color.GRAY);

        MyCheckBox ch = new MyCheckBox(ctx);
        ll2.addView(ch);
        ch.setChecked(bron.isSelected());
        if (bron.isSelected()) aantalGeselecteerd++;
        // The key is the group id followed by the name, for example group 3 and name "Images"
        // gives "3Images"; the listener looks up the first bron with the same key.
        ch.setTag(bron.getSpeciesGroupId() + bron.getName());
        ch.setOnClickListener(v -> {
          // The count follows the box's new checked state, and isSelected is flipped instead of
          // copied, which keeps the two in step because both start unchecked.
          aantalGeselecteerd = aantalGeselecteerd + (ch.isChecked() ? 1 : -1);
          String tag = v.getTag().toString();
          for (MultiMediaSource bron1 : bronnen) {
            if ((bron1.getSpeciesGroupId() + bron1.getName()).equals(tag)) {
              bron1.setSelected(!bron1.isSelected()); break;
            }
          }
          btOk.setEnabled(!(aantalGeselecteerd <= 0));
        });

        // The margins are changed on the params object the checkbox already holds.
        LayoutParams params2 = (LayoutParams) ch.getLayoutParams();
        params2.setMargins(0, F.dpToPx(ctx, 20), F.dpToPx(ctx, 20), 0);

        LinearLayout llSep = new LinearLayout(ctx);
        ll.addView(llSep);
        llSep.setBackgroundResource(R.color.donker_grijs);
        // A full-width separator two pixels high between rows.
        llSep.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
      }

    }

    btOk.setEnabled(!(aantalGeselecteerd <= 0));

  }

  @Override
  protected void onResume() {
    super.onResume();
    setSpeciesGroup();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Each time the activity stops, the launching intent is handed back with RESULT_OK.
    setResult(Activity.RESULT_OK, getIntent());
  }

  @Override
  public void onConfirmDialog(int requestKey, int returnValue) {
    if (requestKey == DELETE){
      if (returnValue == DialogInterface.BUTTON_POSITIVE) {
        // Deletes first, then redraws so the file count shown is the new one.
        delete();
        setSpeciesGroup();
      }
    }
  }

  /**
   * Deletes every entry listed directly in the group's media directory. If the directory cannot be
   * listed, both counts stay 0 and the toast reports 0 files; "#1" in the text is replaced by the
   * deleted count.
   */
  private void delete(){

    File [] mediaFiles = new File(F.getMediaDir(ctx, speciesGroupId)).listFiles();
    int deleted = 0;
    int notDeleted = 0;
    if (mediaFiles != null) for (File mediaFile: mediaFiles) {
      if (mediaFile.delete()) deleted++;
      else notDeleted++;
    }
    ToastCompat.makeText(ctx, getString(R.string.FILES_DELETED).replace("#1", Integer.toString(deleted)), Toast.LENGTH_SHORT).show();
    if (notDeleted > 0) ToastCompat.makeText(ctx, R.string.NOT_ALL_FILES_DELETED, Toast.LENGTH_SHORT).show();
  }

  /**
   * Counts every entry in the media directory, files and subdirectories alike, and gives 0 when
   * the directory cannot be listed.
   */
  private int numMM(){

    File [] mediaFiles = new File(F.getMediaDir(ctx, speciesGroupId)).listFiles();
    return mediaFiles == null ? 0 : mediaFiles.length;
  }

  public void onClick(View view) {

    if (view.getId() == R.id.ivLeft) {
      //speciesgroup
      speciesGroupId = speciesGroupId - 1;
      // Wraps around, so going left from group 1 gives group 20 and, below, going right from 20
      // gives 1.
      if (speciesGroupId < 1) speciesGroupId = 20;
      setSpeciesGroup();
    }
    if (view.getId() == R.id.ivRight) {
      //speciesgroup
      speciesGroupId = speciesGroupId + 1;
      if (speciesGroupId > 20) speciesGroupId = 1;
      setSpeciesGroup();
    }
    if (view.getId() == R.id.btOk){
      if (aantalGeselecteerd > 0) {
        startDownloadMedia();
      }
    }
    if (view.getId() == R.id.btDelete) {
      // Deleting is handed to DeleteMM together with the current group id.
      startActivity(new Intent(ctx, DeleteMM.class).putExtra("species_group_id", speciesGroupId));
    }

  }

  private final Runnable downloadRootXmlThread = new Runnable() {
    public void run() {
      // getDownloadBronnen also assigns the field itself; DRAW_LIST is queued before STOP_THREAD,
      // so the list is drawn before the spinner closes.
      bronnen = getDownloadBronnen();

      handler.sendEmptyMessage(DRAW_LIST);
      // opruiming
      runOnUiThread(() -> handler.sendEmptyMessage(STOP_THREAD));
    }
  };
  private final Runnable unzipThread = new Runnable() {
    public void run() {
      // Copied first because the main-thread block below deletes this zip and then overwrites
      // targetZipFile for the next package.
      String _zipFile = targetZipFile;
      unzip(_zipFile);
      runOnUiThread(() -> {
        F.fileDelete(ctx, new File(_zipFile));
        handler.sendEmptyMessage(STOP_THREAD);
        // Packages are processed one at a time: the next download starts only after the previous
        // unzip has ended, and an empty queue ends the chain with the report.
        if (teDownloadenBronnen.size() > 0) {
          sourceInProgress = teDownloadenBronnen.get(0);
          // onPreExecute recomputes dialogMessageText with the group name added.
          dialogMessageText = sourceInProgress.getName();
          teDownloadenBronnen.remove(0);
          // Spaces become '+', so "a b.zip" is requested as "a+b.zip".
          downloadUrl = sourceInProgress.getUrl().replace(" ", "+");
          // For a URL ending in "/img_3.zip" this gives the temp dir, "/img_3" and ".zip".
          targetZipFile = F.getDir(ctx, "temp") + "/" + filenameFromUrlMedia(downloadUrl) + ".zip";
          new DownloadFileAsync().execute(new String[]{downloadUrl});
        } else { //afsluiting
          handler.sendEmptyMessage(SHOW_ERROR_RESULT);
        }
      });
    }
  };
  /**
   * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends the
   * message.
   */
  private final Handler handler = new Handler(Looper.getMainLooper()) {

    public void handleMessage(Message msg) {
      switch (msg.what) {
        case DRAW_LIST:
          setSpeciesGroup();
          break;
        case STOP_THREAD:
          try {
            // Errors while dismissing are ignored.
            pdUnzip.dismiss();
          } catch (Exception ignore) {
          }
          break;
        case SET_ZIP_PROGRESS:
          pdUnzip.setProgress(pdProgress);
          break;
        case DEL_ZIP:
          F.fileDelete(ctx, new File(targetZipFile));
          break;
        case SET_MESSAGE:
          pdUnzip.setMessage(pdMessageText);
          break;
        case SET_TITLE:
          pdUnzip.setTitle(pdMessageText);
          break;
        case SHOW_ERROR_RESULT:
          toonFouten();
          break;
      }
    }
  };


  /**
   * If the downloaded text does not parse as a JSON array, an empty array is used and the list
   * comes out empty.
   */
  private ArrayList<MultiMediaSource> getDownloadBronnen() {
    InternetClass ic = new InternetClass(ctx);
    String url = Constants.server("https://assets.example/multimedia.v3.json");
    String s = ic.downloadTextFile(url);

    JSONArray array;
    try {
      array = new JSONArray(s);
    } catch (Exception e) {
      F.debugLog(ctx, "getDownloadBronnen", e);
      array = new JSONArray();
    }

    bronnen = parseBronnen(array);

    return bronnen;
  }

  /**
   * Each object needs url, speciesgroup, type, size and desc. The name is the localized category
   * for a known desc, otherwise the localized type, otherwise UNKNOWN; for example type "SND" with
   * an unknown desc is named SOUNDS. An exception in any element ends the loop: earlier entries
   * are kept and later ones are dropped.
   */
  public ArrayList<MultiMediaSource> parseBronnen(JSONArray array) {
    ArrayList<MultiMediaSource> bronnen = new ArrayList<>();
    try {
      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.getJSONObject(i);
        String url = obj.getString("url");
        int speciesGroupId = obj.getInt("speciesgroup");
        String typeIn = obj.getString("type");
        int size = obj.getInt("size");
        String desc = obj.getString("desc");

        String type = getString(R.string.UNKNOWN);
        switch (typeIn) {
          case "CHT":
            type = ctx.getString(R.string.STATISTICS);
            break;
          case "IMG":
            type = ctx.getString(R.string.IMAGES);
            break;
          case "SND":
            type = ctx.getString(R.string.SOUNDS);
            break;
          case "MAP":
            type = ctx.getString(R.string.MAPS);
            break;
        }

        String cat = "";
        switch (desc) {
          case "DESCRIPTION":
            cat = ctx.getString(R.string.DESCRIPTIONS);
            break;
          case "INVENTORYRULES":
            cat = ctx.getString(R.string.INVENTORY_RULES);
            break;
        }

        String name = cat;
        if (cat.equals("")) name = type;

        MultiMediaSource bron = new MultiMediaSource(url, speciesGroupId, size, name, false);
        bronnen.add(bron);

      }
    } catch (Exception e) {
      F.debugLog(ctx, "parseBronnen", e);
    }
    return bronnen;
  }

  /**
   * Queues the selected bronnen and checks space before starting. The need is the sum of all sizes
   * plus the largest single size, so sizes 100 and 300 require 700, in the units of
   * getFreeSpaceInBytes. This leaves room for one zip lying in temp while its contents are
   * written.
   */
  private void startDownloadMedia() {
    teDownloadenBronnen.clear();
    fouten.clear();
    for (MultiMediaSource bron: bronnen)
      if (bron.isSelected())
        teDownloadenBronnen.add(bron);

    if (teDownloadenBronnen.size() > 0){

      long size = 0;
      for (MultiMediaSource bron: teDownloadenBronnen)
        size += bron.getSize();

      int maxZiseZipFile = 0;
      for (MultiMediaSource bron: teDownloadenBronnen)
        if (bron.getSize() > maxZiseZipFile) maxZiseZipFile = bron.getSize();

      if (size + maxZiseZipFile > F.getFreeSpaceInBytes(ctx)) ToastCompat.makeText(this, R.string.NOT_ENOUGH_SPACE, Toast.LENGTH_LONG).show();
      else {
        // Only the first package is started here; the rest follow through unzipThread.
        sourceInProgress = teDownloadenBronnen.get(0);
        dialogMessageText = sourceInProgress.getName() + " " + SpeciesGroup.getSpeciesGroup(ctx, sourceInProgress.getSpeciesGroupId());
        teDownloadenBronnen.remove(0);

        downloadUrl = sourceInProgress.getUrl().replace(" ", "+");
        targetZipFile = F.getDir(ctx, "temp") + filenameFromUrlMedia(downloadUrl) + ".zip";
        new DownloadFileAsync().execute(new String[]{downloadUrl});
      }
    }
  }

  /**
   * Managed dialogs are created only on the first showDialog for an id and are reused afterwards,
   * so pdDownload keeps that first instance.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_DOWNLOAD_PROGRESS: {
        pdDownload = new ProgressDialog(this);
        pdDownload.setTitle(getString(R.string.DOWNLOADING));
        pdDownload.setMessage(dialogMessageText);
        pdDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdDownload.setCancelable(false);
        pdDownload.setProgress(0);
        pdDownload.show();
        return pdDownload;
      }
      default: { return null; }
    }
  }

  class DownloadFileAsync extends AsyncTask<String, String, String> {

    @Override
    protected void onPreExecute() {

      super.onPreExecute();
      // sourceInProgress must already be set before execute is called.
      F.debugLog(ctx, "download", sourceInProgress.getName());
      dialogMessageText = sourceInProgress.getName() + " " + SpeciesGroup.getSpeciesGroup(ctx, sourceInProgress.getSpeciesGroupId());
      showDialog(DIALOG_DOWNLOAD_PROGRESS);
      // Needed because a reused dialog would otherwise keep the previous package's message.
      pdDownload.setMessage(dialogMessageText);
    }

    @SuppressWarnings("unused")
    @Override
    protected String doInBackground(String... aurl) {
      try
      {
        URL url = new URL(aurl[0]);
        // This connection reads the content length and also supplies the data stream below.
        URLConnection conexion = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
        conexion.connect();

        // Gives -1 when the server sends no length; progress is then not published.
        int lenghtOfFile = conexion.getContentLength();

        try (InputStream input = new BufferedInputStream(conexion.getInputStream(), 512*1024);
             OutputStream output = new FileOutputStream(targetZipFile)) {

          byte data[] = new byte[512*1024];

          long total = 0;
          int count;
          while((count = input.read(data)) != -1)
          {
            total += count;
            // publishing the progress....
            if (lenghtOfFile > 0) publishProgress(""+(int)((total*100)/lenghtOfFile));
            output.write(data, 0, count);
          }
          output.flush();
          output.close();
          input.close();
        }

        return null;
      }
      catch (Exception e)
      {
        // onPostExecute runs either way, so an unzip of the target file is still attempted after a
        // failed download.
        fouten.add("Download error. Url=" + aurl[0] + " Error=" + e.toString());
        F.debugLog(ctx, "download error", e);
      }
      return null;
    }

    protected void onProgressUpdate(String... progress) {
      pdDownload.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String unused) {
      try {
        dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
      } catch (Exception ignore) {}
      pdUnzip = new ProgressDialog(ctx);
      pdUnzip.setTitle(getString(R.string.UNZIPPING));
      pdUnzip.setMessage(dialogMessageText);
      pdUnzip.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      pdUnzip.setCancelable(false);
      pdUnzip.setProgress(0);
      pdUnzip.show();
      new Thread(unzipThread).start();
    }
  }

  /**
   * Returns the last path segment without its final extension, for example ".../x/birds_img.zip"
   * gives "birds_img".
   */
  private String filenameFromUrlMedia(String urlFileName) {
    String name = urlFileName.substring(urlFileName.lastIndexOf('/') + 1);
    name = name.substring(0, name.lastIndexOf('.'));
    return name;
  }

  @SuppressWarnings("ResultOfMethodCallIgnored")
  private void _dirChecker(String dir) {
    File f = new File(dir);
    if (!f.exists()) {
      if (!f.mkdirs())
      F.debugLog(ctx, "_dirChecker: Error mkdirs " + dir, false);
    }
  }

  @SuppressWarnings("ResultOfMethodCallIgnored")
  private void unzip(String _zipFile) {
    F.debugLog(ctx, "unzip", _zipFile);
    try (ZipFile zFile = new ZipFile(_zipFile);
         FileInputStream fin = new FileInputStream(_zipFile);
         ZipInputStream zin = new ZipInputStream(fin)) {
      long num = zFile.size();

      ZipEntry ze;
      long i = 0;
      while ((ze = zin.getNextEntry()) != null) {
        i++;
        pdProgress = (int)(((double)i / (double)num) * 100 );
        handler.sendEmptyMessage(SET_ZIP_PROGRESS);

        if (!ze.isDirectory()) {
          String filename = ze.getName();
          // Any folder path inside the archive is dropped, so files land directly in the media
          // directory.
          if (filename.contains("/")) {
            int p = filename.lastIndexOf("/");
            filename = filename.substring(p + 1);
          }
          int countPlus = 0;
          for (int ii = 0; ii < filename.length(); ii++) {
            if (filename.charAt(ii) == '+') countPlus++;
          }
          if (countPlus == 3) { // only names with exactly three '+' are media files
            pdMessageText = filename.substring(0, 8); // the first 8 characters are the species id
            handler.sendEmptyMessage(SET_MESSAGE);
            try {
              int speciesId = F.toIntSafe(filename.substring(0, 8));
              Species species = Species.getSingleSpecies(ctx, null, speciesId);
              // The target directory comes from the species' own group, not from the package's
              // group.
              int id = species.getSpeciesGroupId();
              if (id > 0) {
                String ppath = F.getMediaDir(ctx, id);
                _dirChecker(ppath);
                // The directory path and the file name are joined directly.
                try (FileOutputStream fout = new FileOutputStream(ppath + filename)) {
                  byte[] buffer = new byte[8192];
                  int count;
                  // read returns -1 at the end of the current entry, which ends this copy.
                  while ((count = zin.read(buffer)) > 0) {
                    fout.write(buffer, 0, count);
                  }
                  zin.closeEntry();
                  fout.close();
                }
              }
            } catch (Exception e) {
              // A failure on one entry is logged and the loop goes on with the next.
              F.debugLog(ctx, "" + filename, e);
            }
          } else F.debugLog(ctx, "invalid name", filename);
        }
      }
      zin.close();
      zFile.close();
    } catch (Exception e) {
      F.debugLog(ctx, "unzip", e);

      // Any error here abandons the rest of the archive; the line names the species prefix shown
      // last.
      fouten.add("Unzip error. File=" + pdMessageText);
    }
  }

  /**
   * Shows a plain dialog when there are no errors, a dialog with the single error when there is
   * one, and MultiResultActivity with the whole list when there are more, then refreshes the
   * counts.
   */
  private void toonFouten() {
    if (fouten.size() == 0) {
      Dialogs.messageDialog(act, R.string.DOWNLOADING, R.string.OK);
    } else if (fouten.size() == 1) {
      Dialogs.messageDialog(act, R.string.DOWNLOADING, getString(R.string.ERROR) + ": " + fouten.get(0));
    } else {
      Intent i = new Intent(getBaseContext(), MultiResultActivity.class);
      i.putExtra("title", getString(R.string.ERROR_SEE_MESSAGE_BELOW));
      i.putExtra("results", fouten);
      startActivity(i);
    }
    setSpeciesGroup();
  }
}
