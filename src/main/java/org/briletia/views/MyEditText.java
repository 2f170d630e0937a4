/*
 * An EditText styled from the dark-theme setting when it is built: the dark theme gives the
 * darkgrey background drawable with light grey text, and the light theme gives the lightgrey
 * drawable with dark grey text. The choice is made once, so changing the theme later does not
 * restyle existing fields.
 */
package org.briletia.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import org.briletia.R;
import org.briletia.settings.Settings;

public class MyEditText extends android.widget.EditText  {

    public MyEditText(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        doLayOut(ctx);
    }

    public MyEditText(Context ctx) {
        super(ctx);
        doLayOut(ctx);
    }

    private void doLayOut(Context ctx) {
        Settings settings = new Settings(ctx);
        if (settings.darkThemeSelected()) {
            setBackgroundResource(R.drawable.edittext_darkgrey);
            setTextColor(Color.LTGRAY);
        } else {
            setBackgroundResource(R.drawable.edittext_lightgrey);
            setTextColor(Color.DKGRAY);
        }
    }
}
