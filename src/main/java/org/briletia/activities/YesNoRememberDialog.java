/*
 * Shows a yes/no question as a full-width dialog activity. The question's string resource id comes
 * from `text_id` and a settings key from `settings_key`. Either button ends the activity: yes
 * returns -1 (`RESULT_OK`) and no returns 0 (`RESULT_CANCELED`). When the remember box is ticked,
 * the answer is also stored as a boolean setting under that key.
 */
package org.briletia.activities;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.briletia.R;
import org.briletia.views.MyActivity;

public class YesNoRememberDialog extends MyActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.yes_no_remember);

		// The dialog theme would otherwise wrap its content, so the window's layout width is set
		// to match the screen and written back.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);

		final int textId = bundle.getInt("text_id", 0);
		TextView tv = findViewById(R.id.tvText);
		tv.setText(textId);

		final int settingsKey = bundle.getInt("settings_key");

		Button btYes = findViewById(R.id.btYes);
		btYes.setOnClickListener(v -> {
			setSetting(settingsKey, true);
			setResult(-1);
			finish();
		});

		Button btNo = findViewById(R.id.btNo);
		btNo.setOnClickListener(v -> {
			setSetting(settingsKey, false);
			setResult(0);
			finish();
		});
	}

	/**
	 * Writes nothing when the remember box is unticked, so an earlier stored answer stays as it
	 * was.
	 */
	private void setSetting(final int settingsKey, final Boolean checked) {
		CheckBox cb = findViewById(R.id.cbRemember);
		if (cb.isChecked()) {
			settings.setBooleanSetting(settingsKey, checked);
		}
	}
}
