/*
 * Shows the photo file named by the "filename" extra and lets the user rotate or delete it, and
 * closes at once if the file cannot be decoded. Rotating reads the file again, turns it 90 degrees
 * and writes it back as JPEG at quality 90 to the same path, so every turn re-encodes the image.
 * Deleting first asks for confirmation through Dialogs, which reports back to onConfirmDialog with
 * the DELETE id.
 */
package org.briletia.input;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class ShowPhotoActivity extends MyActivity implements DialogReturner {
  /**
   * Dialog id that onConfirmDialog checks to recognise the delete confirmation.
   */
  private static final int DELETE = 99;
  String filename = "";
  private ImageView imageView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.show_photo);

    Intent i = this.getIntent();
    filename = i.getStringExtra("filename");
    Bitmap b = BitmapFactory.decodeFile(filename);
    if (b != null) {
      imageView = (ImageView) findViewById(R.id.ivPhoto);
      imageView.setImageBitmap(b);  
    } else {
      finish();
    }
  }

  public void onClick(View view) {
    if (view.getId()== R.id.ivRotate) {
      // Decodes from disk rather than reusing the displayed bitmap, so each rotation builds on the
      // last saved file.
      Bitmap bitmap = BitmapFactory.decodeFile(filename);
      if (bitmap != null) {
        Bitmap rotatedBitmap = F.rotate(bitmap, 90);
        try (FileOutputStream out = new FileOutputStream(filename)) {
          rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
          imageView.setImageBitmap(rotatedBitmap);
        } catch (Exception e) {
          F.debugLog(ctx, "bitmap save", e);  
        }
      } else {
        ToastCompat.makeText(ctx, R.string.NOT_VALID_IMAGE, Toast.LENGTH_SHORT).show();
      }
    }
    if (view.getId()== R.id.ivDelete) {
      Dialogs.confirmDialog(this, DELETE, R.string.DELETE, R.string.ARE_YOU_SURE);
    }
  }

  @Override
  public void onConfirmDialog(int dialogId, int confirmed) {
    if (dialogId == DELETE && confirmed == RESULT_OK) {
      File file = new File(filename);  
      // A failed delete is only logged; the screen closes either way.
      if (!file.delete()) {
        F.debugLog(ctx, "ShowPhotoActivity file delete failed", true);  
      }
      finish();
    }
  }
}
