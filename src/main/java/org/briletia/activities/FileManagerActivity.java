/*
 * Lists a fixed set of app folders, each as a tappable line with the folder name and its total
 * size, and opens ShowFilesActivity for the folder that is tapped. The list is rebuilt in
 * onResume, so the sizes are worked out again each time the screen comes back to the front, for
 * example after files were deleted in the opened folder.
 */
package org.briletia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.io.File;

import org.briletia.R;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.SelectLine;

public class FileManagerActivity extends MyActivity {

	private LinearLayout llMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_folders);

		llMain = findViewById(R.id.llMain);

	}

	@Override
	protected void onResume() {
		super.onResume();
		showFolders();
	}

	private void showFolders() {
		// Clears the old lines first, because each resume would otherwise append a second copy of
		// every folder.
		llMain.removeAllViews();
		showFolder(F.getDir(ctx, "archive"));
		showFolder(F.getDir(ctx, "backup"));
		showFolder(F.getDir(ctx, "export"));
		showFolder(F.getDir(ctx, "log"));
		showFolder(F.getDir(ctx, "maps"));
		showFolder(F.getDir(ctx, "media"));
		showFolder(F.getDir(ctx, "photo"));
		showFolder(F.getDir(ctx, "poi"));
		showFolder(F.getDir(ctx, "sound"));
	}

	private void showFolder(String folder) {
		long size = F.dirSize(new File(folder));
		SelectLine selectLine = new SelectLine(ctx);
		selectLine.setTitle(new File(folder).getName() + " (" + F.fileSize(size) + ")");
		// The path travels in the view tag, so the click listener reads it back from the clicked
		// view.
		selectLine.setTag(folder);
		llMain.addView(selectLine);
		selectLine.setOnClickListener(v -> {
			Intent intent = new Intent(ctx, ShowFilesActivity.class);
			intent.putExtra("folder_name", v.getTag().toString());
			startActivity(intent);
		});
	}

}
