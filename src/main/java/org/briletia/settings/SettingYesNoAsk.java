/*
 * onCreate shows the question from text_id, widens the window and gives each button its value.
 * choose writes that value and closes with RESULT_OK.
 */
package org.briletia.settings;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.briletia.R;
import org.briletia.views.MyActivity;

/**
 * Three-state setting: yes, no or ask each time. The choice is stored under settings_key (a string
 * resource id) as true, false or null.
 */
public class SettingYesNoAsk extends MyActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.yes_no_ask_setting);

		// Widens the window to the full screen width.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);

		TextView tv = findViewById(R.id.tvText);
		tv.setText(bundle.getInt("text_id"));

		final int settingsKey = bundle.getInt("settings_key");

		Button btYes = findViewById(R.id.btYes);
		btYes.setOnClickListener(v -> choose(settingsKey, true));
		Button btNo = findViewById(R.id.btNo);
		btNo.setOnClickListener(v -> choose(settingsKey, false));
		Button btAsk = findViewById(R.id.btAsk);
		// null stores "ask each time".
		btAsk.setOnClickListener(v -> choose(settingsKey, null));
	}

	private void choose(final int settingsKey, final Boolean value) {
		settings.setBooleanSetting(settingsKey, value);
		// A back press skips choose, so the setting stays unchanged and the caller gets
		// RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}
}
