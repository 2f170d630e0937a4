/*
 * Deletes media files of one species group on a worker thread started by the OK button, with three
 * checkboxes choosing which kinds of file to delete. A progress bar advances as it goes. Each file
 * visited posts SHOW_PROGRESS to the main-thread handler, and READY ends the activity with
 * RESULT_OK.
 */
package org.briletia.multimedia;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.classes.SpeciesGroup;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;

public class DeleteMM extends MyActivity {

  private static final int READY = 97;
  private static final int SHOW_PROGRESS = 98;
  private static final int INIT_PROGRESSBAR = 99;
  private ProgressBar pbProgress;
  private SpeciesGroup speciesGroup;
  private Context ctx;
  private int progress;
  private int progressMax;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.delete_mm);
    ctx = this;
    // The group id is read from bundle under species_group_id, defaulting to 0; the group's name
    // replaces the % placeholder in the question text.
    speciesGroup = SpeciesGroup.getSpeciesGroup(this, bundle.getInt("species_group_id", 0));
    TextView tvCont = findViewById(R.id.tvCont);
    tvCont.setText(getString(R.string.DELETE_SPECIESGROUP_MM_QUESTION).replace("%", speciesGroup.toString()));

    pbProgress = findViewById(R.id.progressBar2);
    pbProgress.setScaleY(3);
  }

  Runnable deleteRunnable = new Runnable() {
    @Override
    public void run() {
      boolean allFilesActuallyDeleted = true;
      MyCheckBox cbPictures = findViewById(R.id.cbPictures);
      MyCheckBox cbSounds = findViewById(R.id.cbSounds);
      MyCheckBox cbInfo = findViewById(R.id.cbInfo);

      final File directory = new File(F.getMediaDir(ctx, speciesGroup.getSpeciesGroupId()));
      final File[] files = directory.listFiles();
      // When the directory cannot be listed, no file is visited, but READY is still sent and the
      // activity finishes with RESULT_OK.
      if (files != null) {
        progressMax = files.length;
        handler.sendEmptyMessage(INIT_PROGRESSBAR);
        progress = 0;
        for (final File file : files) {
          handler.sendEmptyMessage(SHOW_PROGRESS);
          String filename = file.getName();
          // Extensions map to checkboxes: .mp3 to sounds, .jpg to pictures, and .gif, .png and
          // .html to info; any other file is left in place. One failed delete is enough for the
          // toast to show once after the loop.
          if (filename.endsWith(".mp3")) {
            if (cbSounds.isChecked()) {
              if (!file.delete()) {
                allFilesActuallyDeleted = false;
              }
            }
          } else if (filename.endsWith(".jpg")) {
            if (cbPictures.isChecked()) {
              if (!file.delete()) {
                allFilesActuallyDeleted = false;
              }
            }
          } else if (filename.endsWith(".gif") || filename.endsWith(".png") || filename.endsWith(".html")) {
            if (cbInfo.isChecked()) {
              if (!file.delete()) {
                allFilesActuallyDeleted = false;
              }
            }
          }
        }
        if (!allFilesActuallyDeleted) {
          // a toast needs a looper, so show it on the main thread
          runOnUiThread(() -> ToastCompat.makeText(ctx, R.string.NOT_ALL_FILES_DELETED, Toast.LENGTH_SHORT).show());
        }
      }
      handler.sendEmptyMessage(READY);
    }
  };

  private final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {

      switch (msg.what) {
        case READY:
          setResult(RESULT_OK);
          finish();
          break;

        case SHOW_PROGRESS:
          progress++;
          // The bar only moves on every tenth file: with 25 files it is set at 10 and 20, and
          // still shows 20 when READY finishes the activity.
          if (progress % 10 == 0) {
            pbProgress.setProgress(progress);
          }
          break;

        case INIT_PROGRESSBAR:
          pbProgress.setMax(progressMax);
          break;
      }
    }
  };

  /**
   * process button clicks
   */
  public void onClick(View v) {
    if (v.getId() == R.id.btOk) {
      pbProgress.setVisibility(View.VISIBLE);
      Thread t = new Thread(deleteRunnable);
      t.start();
    }
  }

}
