/*
 * Lets the user pick a bird region list, then downloads up to one song, one call and one
 * flight-call recording per species from the xeno-canto recordings API into the media directory.
 * onCreate fills the spinner from region sets. download() either starts a worker thread running
 * getSoundsThread or asks it to stop through the volatile stopDownload flag. The worker applies
 * the checkbox filters, skips species already covered by files on disk, and queries quality grades
 * A to C in turn. Counters are plain fields that the worker writes; views change only through the
 * main-looper handler's three message codes.
 */
package org.briletia.download;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.InternetClass;
import org.briletia.classes.RegionList;
import org.briletia.classes.RegionSet;
import org.briletia.classes.Species;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MyImageTextButton;
import org.briletia.views.MySpinner;

public class DownloadSoundsXenoCantoActivity extends MyActivity {
  /**
   * Set on the main thread by download() and cleared when the worker finishes, so it is volatile
   * and also guards against starting a second worker.
   */
  volatile boolean downloading = false;
  volatile boolean stopDownload = false;
  /**
   * Negative msg.what codes that the handler switches on; they only need to be distinct.
   */
  private final static int START_DOWNLOAD = -94;
  private final static int DOWNLOAD_READY = -99;
  private final static int SET_TEXT_PROGRESS = -14;

  private MySpinner spRegionLists;
  private String[] birdRegionLists;
  private RegionList selectedRegionList = null;

  private MyCheckBox cbExotic;

  private MyCheckBox cbHybrids;

  private MyCheckBox cbSubSpecies;

  private MyCheckBox cbRare;

  private MyCheckBox cbResume;

  private MyImageTextButton btDownload;

  private TextView tvSpeciesAlready;
  private TextView tvSoundsAlready;
  private TextView tvSpeciesNew;
  private TextView tvSoundsNew;
  private TextView tvSpeciesNone;

  /**
   * Written by the worker thread, read by the handler on the main thread, and reset to zero by
   * download() before each run.
   */
  private int numSpeciesAlreadyPresent;
  private int numSoundsAlreadyPresent;
  private int numSpeciesNew;
  private int numSoundsNew;
  private int numSpeciesWithoutSounds = 0;

  private Thread myDownloadThread;

  /**
   * Bound to the main looper so messages posted from the worker touch views on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case DOWNLOAD_READY:
          // Both a user stop and the end of a run release the lock, so isHeld keeps it from being
          // released twice.
          if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
          }
          downloading = false;
          break;

        case START_DOWNLOAD:
          btDownload.setText(R.string.START_DOWNLOAD);
          break;


        case SET_TEXT_PROGRESS:
          String s = (String) msg.obj;
          TextView tvProgress = findViewById(R.id.tvProgress);
          tvProgress.setText(s);
          // Every progress message also redraws all five counters, so they show the values the
          // worker had written when the message was handled.
          tvSpeciesAlready.setText(Integer.toString(numSpeciesAlreadyPresent));
          tvSpeciesNew.setText(Integer.toString(numSpeciesNew));
          tvSoundsAlready.setText(Integer.toString(numSoundsAlreadyPresent));
          tvSoundsNew.setText(Integer.toString(numSoundsNew));
          tvSpeciesNone.setText(Integer.toString(numSpeciesWithoutSounds));
          break;
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.download_sounds_xc);

    // Collects the distinct extended names of region lists from region sets whose id is 1, in
    // first-seen order; contains() drops duplicates.
    ArrayList<String> tempRegionLists = new ArrayList<>();
    for (RegionSet regionSet : RegionSet.getRegionSets(ctx)) {
      if (regionSet.getSpeciesGroupOrRegionListId() == 1) {
        RegionList regionList = regionSet.getRegionList();
        String extendedName = regionList.extendedName(ctx, true);
        if (!tempRegionLists.contains(extendedName)) {
          tempRegionLists.add(extendedName);
        }
      }
    }

    // With no list to offer, the activity closes before any views are looked up.
    if (tempRegionLists.size() == 0) {
      ToastCompat.makeText(ctx, R.string.NO_BIRDS, Toast.LENGTH_LONG)
          .show();
      finish();
      return;
    }
    else {
      birdRegionLists = new String[tempRegionLists.size()];
      for (int i = 0; i < tempRegionLists.size(); i++) {
        birdRegionLists[i] = tempRegionLists.get(i);
      }
    }

    btDownload = findViewById(R.id.btDownload);
    btDownload.setOnClickListener(view -> download());

    spRegionLists = findViewById(R.id.spRegionLists);
    cbExotic = findViewById(R.id.cbExotic);
    cbHybrids = findViewById(R.id.cbHybrids);
    cbSubSpecies = findViewById(R.id.cbSubSpecies);
    cbRare = findViewById(R.id.cbRare);
    cbResume = findViewById(R.id.cbResume);
    tvSpeciesAlready = findViewById(R.id.tvSpeciesAlready);
    tvSpeciesNew = findViewById(R.id.tvSpeciesNew);
    tvSoundsAlready = findViewById(R.id.tvSoundsAlready);
    tvSoundsNew = findViewById(R.id.tvSoundsNew);
    tvSpeciesNone = findViewById(R.id.tvSpeciesNone);

    // The views must be found first, because setBirdGroups uses spRegionLists.
    setBirdGroups();
    checkIsOnline();
  }


  private void setBirdGroups() {
    spRegionLists.setData(birdRegionLists, null);
    spRegionLists.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The worker reads selectedRegionList; it is resolved here by looking the chosen display
        // name back up.
        selectedRegionList = RegionList.getRegionListByExtendedName(ctx,
            spRegionLists.getSelectedItem().toString());
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }



  private void getSoundList() {
    // Each call creates a fresh thread; download() only calls this while no run is active.
    myDownloadThread = new Thread(getSoundsThread);
    myDownloadThread.start();
  }

  private final Runnable getSoundsThread = new Runnable() {
    public void run() {
      InternetClass intClass = new InternetClass(ctx);
      // Checkbox states are read once, from the worker thread, so changes during a run have no
      // effect.
      boolean downloadExotic = cbExotic.isChecked();
      boolean downloadHybrids = cbHybrids.isChecked();
      boolean downloadSubSpecies = cbSubSpecies.isChecked();
      boolean downloadRare = cbRare.isChecked();
      boolean resumeDownload = cbResume.isChecked();
      int qStart = 65; // A
      int qEnd = 67; // C
      String directory = F.getMediaDir(ctx, 1);
      File path = new File(directory);
      // Lists the directory once before the loop; files saved during this run are tracked through
      // the hasSong, hasCall and hasFlightCall flags, not this array.
      File[] files = path.listFiles();

      ArrayList<Species> species = selectedRegionList.getRegionListSpecies(ctx);
      Species.sort(species, 1);
      for (Species mySpecies : species) {
        // Type M is always skipped; the other filters depend on the checkboxes.
        if (mySpecies.getSpeciesType().equals("M")) continue;

        if (!downloadExotic && mySpecies.isExotic()) continue;
        if (!downloadHybrids && mySpecies.getSpeciesType().equals("H")) continue;
        if (!downloadSubSpecies && mySpecies.getSpeciesType().equals("I")) continue;
        if (!downloadRare && mySpecies.getRarity() == 4) continue;
        int speciesId = mySpecies.getSpeciesId();
        String commonName = mySpecies.getNameLocal();
        setText(commonName, "");
        // Example: a species with song and call files but no flight call adds 2 to
        // numSoundsAlreadyPresent. With resume checked it is counted as present and skipped;
        // otherwise the loop below looks for a flight call.
        boolean hasSong = alreadyExists(files, speciesId, "song");
        boolean hasCall = alreadyExists(files, speciesId, "call");
        boolean hasFlightCall = alreadyExists(files, speciesId, "flight call");
        if (hasCall) numSoundsAlreadyPresent++;
        if (hasFlightCall) numSoundsAlreadyPresent++;
        if (hasSong) numSoundsAlreadyPresent++;
        boolean alreadyExists = hasCall || hasFlightCall || hasSong;
        if ((hasCall && hasFlightCall && hasSong) || (resumeDownload && alreadyExists)) {
          numSpeciesAlreadyPresent++;
          continue;
        }
        // Tries grades A, B and C in order, leaving early once all three types are present or a
        // stop is requested.
        for (char quality = (char) qStart; quality <= (char) qEnd; quality++) {
          try {
            String scienceName = mySpecies.getNameScientific();
            // The query is the scientific name followed by " q:" and the grade letter.
            String str = Constants.server("http://www.xeno-canto.org/api/2/recordings?query=") + scienceName
                + " q:" + quality;
            String result = intClass.downloadTextFile(str, "en");
            JSONObject jsonObject = new JSONObject(result);
            JSONArray recordings = jsonObject.getJSONArray("recordings");
            for (int i = 0; i < recordings.length(); i++) {
              JSONObject jRecording = recordings.getJSONObject(i);
              String type = jRecording.getString("type"); //song, call, flight call
              // Recordings of a type the species already has are ignored.
              if ((type.equals("song") && hasSong)
                  || (type.equals("call") && hasCall)
                  || (type.equals("flight call") && hasFlightCall)) {
                // do nothing
              }
              else {
                String recorder = jRecording.getString("rec");
                String lic  = jRecording.getString("lic");
                String url = jRecording.getString("file");
                // URLs given without a scheme get an https: prefix.
                if (!url.startsWith("http")) {
                  url = "https:" + url;
                }
                // licence code and version: the last two parts of the licence url
                String[] licParts = lic.split("/");
                // Java's split drops trailing empty strings, so a URL ending
                // ".../licenses/by-nc/4.0/" yields "by-nc 4.0". With fewer than two parts this
                // throws, and the catch below ends this species.
                lic = licParts[licParts.length - 2] + " " + licParts[licParts.length - 1];
                // The name holds the species id, recorder, licence and type; alreadyExists later
                // matches on the id and type parts.
                String fileName = directory
                    + F.paddedZeros(speciesId, 8)
                    + "+Xeno-Canto+" + recorder + " (" + lic + ")+"
                    + type + ".mp3";
                File file = new File(fileName);
                // Recorder names come from the response, so this canonical-path check skips any
                // name that resolves outside the media directory. Its IOException is also caught
                // below.
                if (!isInsideDirectory(path, file)) {
                  continue;
                }
                // An exact-name match is counted but leaves the type flag unchanged, so a later
                // recording of the same type can still be fetched.
                if (file.exists()) {
                  numSoundsAlreadyPresent++;
                }
                else {
                  // Only the first successful download per type sets the flag; a failed download
                  // leaves it false, so the next recording of that type is tried.
                  if (type.equals("song") && !hasSong) {
                    boolean result2 = intClass.downloadBinaryFile(url, file, "", null);
                    if (result2) {
                      numSoundsNew++;
                      hasSong = true;
                    }
                  }
                  if (type.equals("flight call") && !hasFlightCall) {
                    boolean result2 = intClass.downloadBinaryFile(url, file, "", null);
                    if (result2) {
                      numSoundsNew++;
                      hasFlightCall = true;
                    }
                  }
                  if (type.equals("call") && !hasCall) {
                    boolean result2 = intClass.downloadBinaryFile(url, file, "", null);
                    if (result2) {
                      numSoundsNew++;
                      hasCall = true;
                    }
                  }
                }
                setText(commonName, jRecording.getString("type"));
                // Checked after each recording, so a stop waits for the current download to
                // finish.
                if (stopDownload || (hasCall && hasSong && hasFlightCall)) {
                  break;
                }
                setText(commonName, jRecording.getString("type"));
              }
            }
            // The same exit check applied to the quality-grade loop.
            if (stopDownload || (hasCall && hasSong && hasFlightCall)) {
              break;
            }
            setText(commonName, "");
          }
          catch (Exception e) {
            // Any network, JSON or file error ends this species' grade loop; the species loop
            // continues.
            F.debugLog(ctx, "getSoundsThread", e);
            break;
          }
        }
        if (!hasCall && !hasFlightCall && !hasSong) {
          numSpeciesWithoutSounds++;
        }
        // A species counts as new only if it had no files at start and gained at least one here.
        if (alreadyExists) {
          numSpeciesAlreadyPresent++;
        }
        else if (hasCall || hasFlightCall || hasSong) {
          numSpeciesNew++;
        }
        setText(commonName, "");
        if (stopDownload) {
          break;
        }
      }
      // The end-of-run messages release the wake lock, show the finished text and restore the
      // button label.
      handler.sendEmptyMessage(DOWNLOAD_READY);
      downloading = false;
      stopDownload = false;
      setText("", "");
      handler.sendEmptyMessage(START_DOWNLOAD);
    }
  };

  /**
   * An empty commonName produces the finished message; otherwise the text is the DOWNLOADING
   * string, ": ", the name and, if given, ", " and the type.
   */
  private void setText(String commonName, String typeName) {
    String myText;
    if (commonName.isEmpty()) {
      myText = getString(R.string.DOWNLOADED);
    }
    else {
      myText = getString(R.string.DOWNLOADING) + ": " + commonName;
      if (!typeName.isEmpty()) {
        myText += ", " + typeName;
      }
    }
    // A new Message for each call carries the text to the handler on the main thread.
    Message message = new Message();
    message.obj = myText;
    message.what = SET_TEXT_PROGRESS;
    handler.sendMessage(message);
  }

  private static boolean isInsideDirectory(File directory, File file) throws IOException {
    // Canonical paths resolve ".." and links, so the check compares real parent directories; a
    // file with no parent counts as outside.
    File parent = file.getCanonicalFile().getParentFile();
    return parent != null && parent.equals(directory.getCanonicalFile());
  }

  private boolean alreadyExists(File[] files, int speciesId, String typeName) {
    boolean exists = false;
    if (files != null) {
      for (File file : files) {
        String f = file.toString();
        // The "+" before the type keeps "call" from matching "+flight call.mp3", because that name
        // has a space before "call". A null array, as from an unreadable directory, gives false.
        if (f.contains("/" + F.paddedZeros(speciesId, 8) + "+") && f.endsWith("+" + typeName + ".mp3")) {
          exists = true;
          break;
        }
      }
    }
    return exists;
  }

  @Override
  public void onDestroy() {
    // Signals the worker to stop before the activity is torn down.
    stopDownloadThread();
    super.onDestroy();
  }

  /**
   * Acts as a toggle: it starts a run when idle and requests a stop while a run is active.
   */
  public void download() {
    if (!downloading) {
      PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
      if (powerManager != null) {
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BrileTia:MyWakelockTag");
        // The one-hour timeout releases the lock even if the run never reports DOWNLOAD_READY.
        wakeLock.acquire(60 * 60 * 1000L /*60 minutes*/);
      }

      downloading = true;
      stopDownload = false;
      numSpeciesAlreadyPresent = 0;
      numSoundsAlreadyPresent = 0;
      numSpeciesNew = 0;
      numSoundsNew = 0;
      numSpeciesWithoutSounds = 0;
      getSoundList();
      btDownload.setText(R.string.STOP_DOWNLOAD);
    }
    else {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
      // Only sets the flag; the worker sees it between recordings and species, then sends
      // DOWNLOAD_READY itself.
      stopDownload = true;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Synchronized so concurrent callers stop the thread only once; it clears the reference, sets
   * the stop flag and interrupts the worker.
   */
  public synchronized void stopDownloadThread() {
    if (myDownloadThread != null) {
      Thread moribund = myDownloadThread;
      myDownloadThread = null;
      stopDownload = true;
      moribund.interrupt();
    }
  }
}
