/*
 * Popup that shows one of three input sections chosen by the int extra "text_id" (1, 2 or 3), each
 * with its own explanatory text, and returns the user's input in the launching intent. onCreate
 * hides all sections, reveals the chosen one and keeps textId for onClick. A missing or 0 text_id
 * closes the popup at once.
 */
package org.briletia.input;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.briletia.R;
import org.briletia.classes.Activity;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MySpinner;

public class BreedingcodePopupActivity extends MyActivity {
	private MySpinner spActivity;
	private int textId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.breeding_code_popup);

		LinearLayout[] linearLayouts = {
				(LinearLayout) findViewById(R.id.ll_01),
				(LinearLayout) findViewById(R.id.ll_02),
				(LinearLayout) findViewById(R.id.ll_03)
		};
		// All sections start hidden, so only the matched one shows. A text_id other than 0 to 3
		// shows none, sets no text, and OK then returns the intent with no new extra.
		for (LinearLayout linearLayout: linearLayouts) linearLayout.setVisibility(View.GONE);

		// depending on textId, show other popupWindow
		int textId = getIntent().getIntExtra("text_id", 0);
		this.textId = textId;
		String text = "";
		if (textId != 0) {
			if (textId == 1) {
				text = getString(R.string.SPECIAL_BREEDING_SPECIES);
				// The spinner is looked up only in case 1, so spActivity stays null for the other
				// cases. setActivities must run after this lookup.
				spActivity = (MySpinner) findViewById(R.id.spActivity);
				setActivities();
				linearLayouts[0].setVisibility(View.VISIBLE);
			} else if (textId == 2) {
				text = getString(R.string.SPECIAL_PLANTS_1);
				linearLayouts[1].setVisibility(View.VISIBLE);
			} else if (textId == 3) {
				text = getString(R.string.SPECIAL_PLANTS_2);
				linearLayouts[2].setVisibility(View.VISIBLE);
			}
		} else {
			// finish does not end onCreate. Because text stays empty, the text view is simply left
			// alone.
			finish();
		}
		if (text.length() > 0) {
			((TextView) findViewById(R.id.tvText)).setText(text);
		}
	}

	private void setActivities() {
		// Fills the spinner with the non-default bird activities returned for this context.
		spActivity.setData(Activity.getNonDefaultBirdActivities(ctx), null);
	}

	public void onClick(View view) {
		if (view.getId() == R.id.btCancel) {
			setResult(RESULT_CANCELED);
			finish();
		}

		if (view.getId() == R.id.btOk) {
			// Reuses the launching intent, so the caller gets its original extras back along with
			// the new one.
			Intent intent = getIntent();
			// The "number" extra is a raw String for 2 but an int for 3, so the caller must read
			// it by case. Case 1 returns the activity_id of the selected bird activity name.
			switch (textId) {
				case 1:
					intent.putExtra("activity_id", Activity.getActivity(ctx, 1, (String) spActivity.getSelectedItem()).getActivityId());
					break;
				case 2:
					intent.putExtra("number", ((EditText) findViewById(R.id.etNumber_02)).getText().toString());
					break;
				case 3:
					intent.putExtra("number", F.toIntSafe(((EditText) findViewById(R.id.etNumber_03)).getText().toString()));
					break;
			}

			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
