package org.briletia.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.briletia.R;
import org.briletia.views.MyActivity;

/**
 * Folder browser. Starts in start_dir, a tap on ".." goes up and a tap on a name goes into that
 * folder. The button returns the shown folder as "selected".
 */
public class SelectFolder extends MyActivity {

	private File currentDir;
	private final ArrayList<String> names = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	private TextView tvText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_folder);

		tvText = findViewById(R.id.tvText);
		ListView listView = findViewById(R.id.listView);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			String name = names.get(position);
			if (name.equals("..")) {
				showDir(currentDir.getParentFile());
			} else {
				showDir(new File(currentDir, name));
			}
		});

		String startDir = bundle == null ? null : bundle.getString("start_dir");
		File dir = startDir == null ? null : new File(startDir);
		// A start folder that does not exist (yet) opens at its nearest existing parent.
		while (dir != null && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}
		showDir(dir == null ? new File("/") : dir);

		Button btSelectFolder = findViewById(R.id.btSelectFolder);
		btSelectFolder.setOnClickListener(v -> {
			String path = currentDir.getAbsolutePath();
			// The other folder settings end in a separator, so file names can be appended.
			if (!path.endsWith("/")) path += "/";
			Intent intent = new Intent();
			intent.putExtra("selected", path);
			setResult(RESULT_OK, intent);
			finish();
		});
	}

	private void showDir(File dir) {
		if (dir == null) return;
		currentDir = dir;
		tvText.setText(dir.getAbsolutePath());
		names.clear();
		if (dir.getParentFile() != null) names.add("..");
		ArrayList<String> subDirs = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory() && !f.isHidden()) subDirs.add(f.getName());
			}
		}
		String[] sorted = subDirs.toArray(new String[0]);
		Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
		names.addAll(Arrays.asList(sorted));
		adapter.notifyDataSetChanged();
	}
}
