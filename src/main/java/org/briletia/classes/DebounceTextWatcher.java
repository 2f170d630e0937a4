/*
 * Reports an edit text's contents only after typing has paused for 500 ms. Every change cancels
 * the pending report and schedules it again.
 */
package org.briletia.classes;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DebounceTextWatcher implements TextWatcher {
	private static final long DEBOUNCE_DELAY_MS = 500;

	/**
	 * The no-argument `Handler` binds to the constructing thread's `Looper`, so the watcher must
	 * be created on a looper thread. The listener then runs there.
	 */
	private final Handler handler = new Handler();
	private final Runnable debounceRunnable;

	public DebounceTextWatcher(EditText editText, OnTextChangedListener listener) {
		// Reads the field's text when the delay ends, so the listener gets the latest text.
		debounceRunnable = () -> {
			String text = editText.getText().toString();
			listener.onTextChanged(text);
		};
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		handler.removeCallbacks(debounceRunnable);
		handler.postDelayed(debounceRunnable, DEBOUNCE_DELAY_MS);
	}

	public interface OnTextChangedListener {
		void onTextChanged(String text);
	}
}
