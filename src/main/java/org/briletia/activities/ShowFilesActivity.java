/*
 * Lists the files and subfolders of the folder passed as "folder_name" and lets the user delete
 * the checked files. A background thread lists the folder, adds one line per entry to the shared
 * lines list and posts SHOW_FILES after each, so the main-thread handler appends the new lines to
 * llMain. Subfolder lines open another instance of this screen. The first two children of llMain
 * are fixed views, so every loop over the lines starts at index 2. After confirmation, deletion
 * runs on another thread and then the folder is listed again.
 */
package org.briletia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.utilities.F;
import org.briletia.views.FileLine;
import org.briletia.views.Line;
import org.briletia.views.MyActivity;
import org.briletia.views.SelectLine;

public class ShowFilesActivity extends MyActivity implements DialogReturner {

	public static final int ASK_DELETE_FILES = 98;
	public static final int ASK_DELETE_FILE = 99;
	private LinearLayout llMain;
	private List<Line> lines = new ArrayList<>();
	private String folder;
	private CheckBox cbDeleteAll;
	private List<File> filesToBeDeleted;
	private boolean allFilesDeletedSuccesfully;
	private static final int FILES_READY = 98;
	private static final int SHOW_FILES = 99;
	private static final int FILES_DELETE_READY = 97;
	public static File deleteFile;
	/**
	 * The thread whose listing is current. showFiles replaces it, and an older thread that sees
	 * the mismatch stops adding lines.
	 */
	private volatile Thread listingThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_files);

		folder = bundle.getString("folder_name");

		cbDeleteAll = findViewById(R.id.cbDeleteAll);

		llMain = findViewById(R.id.llMain);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showFiles();
	}

	private final Handler handler = new Handler(Looper.getMainLooper()) {
	@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case SHOW_FILES:
					synchronized (ShowFilesActivity.this) {
						// The children after the first two are the lines already shown, so
						// starting at the child count minus 2 appends only the lines added since
						// the last message. For example, 2 fixed views and 3 shown lines make 5
						// children, so adding starts at lines index 3.
						for (int i = llMain.getChildCount() - 2; i < lines.size(); ++i) {
							llMain.addView((View) lines.get(i));
						}
					}
					break;
				case FILES_READY:
					findViewById(R.id.pbWait).setVisibility(View.GONE);
					break;
				case FILES_DELETE_READY:
					findViewById(R.id.pbWait).setVisibility(View.GONE);
					if (allFilesDeletedSuccesfully) ToastCompat.makeText(ctx, R.string.DELETE_SUCCEEDED, Toast.LENGTH_SHORT).show();
					else ToastCompat.makeText(ctx, R.string.DELETE_FAILED, Toast.LENGTH_SHORT).show();
					showFiles();
					break;
			}
		}
	};

	private final Runnable showFilesRunnable = () -> {
		// listFiles returns null when the path cannot be listed, and the screen then shows no
		// entries.
		File[] files = new File(folder).listFiles();
		if (files != null) {
			for (File file: files) {
				// Stops as soon as showFiles has started a newer listing, so an old thread does
				// not keep measuring folders.
				if (listingThread != Thread.currentThread()) return;
				showFile(file);
			}
		}
		handler.sendEmptyMessage(FILES_READY);
	};

	private void showFiles() {
		Thread thread = new Thread(showFilesRunnable);
		// Replacing lines and listingThread together under the lock, while addLine checks the
		// thread under the same lock, keeps an old thread's lines out of the new list.
		synchronized (this) {
			lines = new ArrayList<>();
			listingThread = thread;
		}
		// Removes the previous lines but keeps the two fixed views.
		while (llMain.getChildCount() > 2)
			llMain.removeViewAt(2);
		findViewById(R.id.pbWait).setVisibility(View.VISIBLE);
		thread.start();
	}

	private synchronized void addLine(Line line) {
		if (listingThread != Thread.currentThread()) return;
		lines.add(line);
	}

	private void showFile(File file) {
		if (file.isDirectory()) {
			// The folder size is computed on the listing thread, so the walk through the folder
			// stays off the main thread.
			long size = F.dirSize(file);
			SelectLine selectLine = new SelectLine(ctx);
			selectLine.setTitle(file.getName()  + " (" + F.fileSize(size) + ")");
			selectLine.setTag(file.getAbsolutePath());
			selectLine.setOnClickListener(v -> {
				String sFolder = v.getTag().toString();
				Intent intent = new Intent(ctx, ShowFilesActivity.class);
				intent.putExtra("folder_name", sFolder);
				startActivity(intent);
			});
			addLine(selectLine);
		} else {
			FileLine line = new FileLine(ctx, file);
			line.setTag(file.getAbsolutePath());
			addLine(line);
		}
		handler.sendEmptyMessage(SHOW_FILES);
	}

	@Override
	public void onConfirmDialog(int dialog, int returnValue) {
		switch(dialog) {
			case ASK_DELETE_FILES:
				if (returnValue == Activity.RESULT_OK) {
					findViewById(R.id.pbWait).setVisibility(View.VISIBLE);
					filesToBeDeleted = new ArrayList<>();
					for (int i = 2; i < llMain.getChildCount(); ++i) {
						View line = llMain.getChildAt(i);
						if (line instanceof FileLine) {
							if (((FileLine) line).isChecked())
								filesToBeDeleted.add(((FileLine) line).getFile());
						}
					}
					Runnable deleteFiles = () -> {
						allFilesDeletedSuccesfully = true;
						for (File file : filesToBeDeleted)
							allFilesDeletedSuccesfully = allFilesDeletedSuccesfully & file.delete();
						handler.sendEmptyMessage(FILES_DELETE_READY);
					};
					new Thread(deleteFiles).start();
				}
			break;
			case ASK_DELETE_FILE:
				if (returnValue == Activity.RESULT_OK) {
					if (deleteFile.delete())
						ToastCompat.makeText(ctx, R.string.DELETE_SUCCEEDED, Toast.LENGTH_SHORT).show();
					else
						ToastCompat.makeText(ctx, R.string.DELETE_FAILED, Toast.LENGTH_SHORT).show();
					showFiles();
				}
				break;
		}
	}

	public void onClick(View view) {

		if (view.getId() == R.id.cbDeleteAll) {
			// Copies the state of the delete-all box to every file line; folder lines are skipped.
			for (int i = 2; i < llMain.getChildCount(); ++i) {
				View view1 = llMain.getChildAt(i);
				if (view1 instanceof FileLine) ((FileLine) view1).setChecked(cbDeleteAll.isChecked());
			}
		}
		if (view.getId() == R.id.ivDelete) {
			int count = 0;
			for (int i = 2; i < llMain.getChildCount(); ++i) {
				View line = llMain.getChildAt(i);
				if (line instanceof FileLine && ((FileLine) line).isChecked()) ++count;
			}

			// The number of checked file lines replaces %1 in the question. The deletion itself
			// happens in onConfirmDialog.
			String question = ctx.getString(R.string.SURE_DELETE_FILES).replace("%1", Integer.toString(count));
			Dialogs.confirmDialog((DialogReturner)ctx, ASK_DELETE_FILES, R.string.QUESTION, question);
		}
	}
}
