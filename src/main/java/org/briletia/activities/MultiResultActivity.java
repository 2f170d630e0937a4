/*
 * Shows the strings from the "results" extra as a filterable list, one row per string, under the
 * title from the "title" extra.
 */
package org.briletia.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.briletia.R;
import org.briletia.views.MyActivity;

public class MultiResultActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);

		ListView lv = findViewById(R.id.listview);
		lv.setTextFilterEnabled(true);

		this.setTitle(getIntent().getStringExtra("title"));

		ArrayList<String> results = getIntent().getStringArrayListExtra("results");
		// Without a results list there is nothing to show, so the activity closes at once.
		if (results == null)  finish();
		else {
			String[] temp = new String[results.size()];
			for (int i = 0; i < results.size(); ++i) {
				temp[i] = results.get(i);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.multiresult, temp);
			lv.setAdapter(adapter);
		}
	}
}
