/*
 * Full-width popup for editing a free-text remark, received and returned as the "INFO" extra. The
 * Remember checkbox decides whether the remark is also kept in settings for later.
 */
package org.briletia.input;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import org.briletia.R;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyEditText;

public class InfoTextActivity extends MyActivity {
	private MyEditText etInfo;
	private CheckBox cbRemember;
	protected Handler taskHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_text);

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(layoutParams);

		etInfo = findViewById(R.id.etInfo);
		etInfo.setText(getIntent().getStringExtra("INFO"));
		// Places the cursor after any text passed in.
		etInfo.setSelection(etInfo.getText().length());
		
		cbRemember = findViewById(R.id.cbRemember);
		// Starts checked when a remark is already stored.
		cbRemember.setChecked(!settings.getRemarks().isEmpty());

		Runnable showKeyboardTask = () -> {
            etInfo.requestFocus();
            F.setKeyboardVisible(act, true);
        };
		// Focus and keyboard are requested 500 ms after onCreate, on the Handler of the creating
		// thread.
		taskHandler.postDelayed(showKeyboardTask, 500);
	}

	public void onClick(View view) {
		if (view.getId() == R.id.btOk) {
			String remark = etInfo.getText().toString();
			// With the box unchecked, an empty string is stored, which clears any remembered
			// remark.
			settings.setRemarks(cbRemember.isChecked() ? remark : "");
			Intent intent = getIntent();
			intent.putExtra("INFO", remark);
			setResult(RESULT_OK, intent);
			F.hideKeyboard(act);
			finish();
		}
		if (view.getId() == R.id.btCancel) {
			F.hideKeyboard(act);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
