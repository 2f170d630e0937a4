/*
 * Text view that draws its text in the Roboto Regular font from the app's assets; the typeface is
 * loaded once and shared by all instances through the static field.
 */
package org.briletia.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewRobotoRegular extends AppCompatTextView {

	protected static Typeface tf = null;
	
	public TextViewRobotoRegular(Context context) {
		super(context);
		init();
	}

	public TextViewRobotoRegular(Context ctx, AttributeSet attrs){
		super(ctx, attrs);
		init();
	}

	public TextViewRobotoRegular(Context ctx, AttributeSet attrs, int defStyle){
		super(ctx, attrs, defStyle);
		init();
	}

	public void init(){
		// Only the first view built reads the font file; later views reuse the loaded typeface.
		if (tf == null)
			tf = Typeface.createFromAsset(getContext().getAssets(), "font/Roboto-Regular.ttf");
		setTypeface(tf);
	}
}
