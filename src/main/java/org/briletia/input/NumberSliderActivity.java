/*
 * Full-width popup for choosing a count, using a text field linked to a SeekBar on a logarithmic
 * scale. Typing moves the bar through num2Seek, and moving the bar writes seek2Num back into the
 * field. The plus and minus buttons change the count by 1, and a long press multiplies or divides
 * it by 10; these button paths keep the value between 1 and 1000. OK returns the field's text as
 * the String extra "number".
 */
package org.briletia.input;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.briletia.R;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyEditText;
import org.briletia.views.MyImageTextButton;

public class NumberSliderActivity extends MyActivity {
	private SeekBar seekBar;
	private MyEditText etNumber;
	/**
	 * Is false while a text edit moves the bar. Otherwise onProgressChanged would overwrite the
	 * typed number with its rounded form.
	 */
	private boolean setNumber = true;
	protected Handler taskHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.number_slider);

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(layoutParams);

		seekBar = (SeekBar) findViewById(R.id.sbNumber);
		etNumber = findViewById(R.id.btNumber);
		etNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setNumber = false;
				seekBar.setProgress(num2Seek(s.toString()));
				setNumber = true;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});

		MyImageTextButton btPlus = findViewById(R.id.btPlus);
		MyImageTextButton btMin = findViewById(R.id.btMinus);
		
		// Returning true consumes the long press, so the plain click handler does not also fire.
		btPlus.setOnLongClickListener(v -> {changeNumber(4); return true;}); // 10 X
		btMin.setOnLongClickListener(v -> {changeNumber(5); return true;}); // reduce 10 X
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (setNumber) {
					String number = Integer.toString(seek2Num(progress));
					etNumber.setText(number);
				}
			}
		});

		// The text field is filled through onProgressChanged, so it shows the rounded value. For
		// example, an incoming 34 appears as 30. A bar already at that position calls no listener,
		// so the field is filled here then.
		int progress = num2Seek(getIntent().getStringExtra("number"));
		if (seekBar.getProgress() == progress) etNumber.setText(Integer.toString(seek2Num(progress)));
		seekBar.setProgress(progress);

		Runnable showKeyboardTask = () -> {
			F.setKeyboardVisible(act, true);
			etNumber.setSelection(0, etNumber.getText().length());
		};
		// After the delay, selects all of the text so that typing replaces the shown number.
		taskHandler.postDelayed(showKeyboardTask, 500);
	}
	
	private int seek2Num(int progress) {
		int number;
		// The progress divided by 100 is used as a power of 10, and the result is rounded by
		// adding half a step and truncating. For example, 153 gives 10^1.53 ≈ 33.9, which becomes
		// 33, then 38, then 30. Progress 250 gives 316, which becomes 366, then 300. Values 1 to
		// 10 and exact powers of ten pass through unchanged.
		double x = progress / 100.0;
		number = (int) Math.pow(10, x);
		if (10 < number && number < 100) {
			number += 5;
			number = (number / 10) * 10;
		}
		if (100 < number && number < 1000) {
			number += 50;
			number = (number / 100) * 100;
		}
		return number;
	}
	
	private int num2Seek(String number) {
		int intNumber = F.toIntSafe(number);
		// Starts near the inverse and walks until seek2Num no longer exceeds the number. For
		// example, 34 starts at 153 (value 30) and climbs to 155 (value 40). It then steps back to
		// 154 (value 30), so 34 maps to a position showing 30.
		int s = (int) (Math.log10(intNumber) * 100);
		while (  seek2Num(s) < intNumber  ) s++;
		while (  seek2Num(s) > intNumber  ) s--;
		return s;
	}
	
	public void onClick(View view) {
		if (view.getId() == R.id.btPlus) {
			changeNumber(0);
		}
		if (view.getId() == R.id.btMinus) {
			changeNumber(1);
		}
		if (view.getId() == R.id.btOk) {
			Intent intent = getIntent();
			intent.putExtra("number", etNumber.getText().toString());
			setResult(RESULT_OK, intent);
			F.hideKeyboard(act);
			finish();
		}
		if (view.getId() == R.id.btCancel) {
			setResult(RESULT_CANCELED);
			F.hideKeyboard(act);
			finish();
		}
	}
	
	private void changeNumber(int down_up) {
		// Replacing empty text with "0" lets the arithmetic start from zero. This setText also
		// fires the TextWatcher.
		if (etNumber.getText().length() == 0) etNumber.setText("0"); // empty set to zero
		int number = F.toIntSafe(etNumber.getText().toString());
		switch (down_up) {
			case 0: // up
				number++;
				break;
			case 1: // down
				if (  number > 0  ) number--;
				break;
			case 4: // multiply with 10
				number *= 10;
				break;
			case 5: // divide with 10
				number /= 10;
				break;
		}
		// The limits apply after every change. For example, minus at 1 gives 0, which is raised
		// back to 1. A long-press multiply at 200 gives 2000, which is capped at 1000.
		number = (Math.max(number, 1)); // minimum 1
		number = Math.min(number, 1000); // maximum 1000
		String numberStr = Integer.toString(number);
		etNumber.setText(numberStr);
		seekBar.setProgress(num2Seek(numberStr));
	}
}
