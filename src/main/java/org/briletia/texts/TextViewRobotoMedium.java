/*
 * Text view that shows its text in a typeface loaded from a bundled font asset. The typeface is
 * kept in a static field of this class, so the asset is read on the first init call only.
 */
package org.briletia.texts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewRobotoMedium  extends AppCompatTextView {
	protected static Typeface tf;

	public TextViewRobotoMedium(Context context) {
		super(context);
		init();
	}

	public TextViewRobotoMedium(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextViewRobotoMedium(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void init() {
		// This check lets later instances reuse the stored typeface instead of reading the asset
		// file again.
		if (tf == null ) {
			tf = Typeface.createFromAsset(getContext().getAssets(), "font/Roboto-Medium.ttf");
		}
		setTypeface(tf);
	}
}
