/*
 * A CheckBox whose background drawable and text grey follow the dark-theme setting, applied once
 * in each constructor. The text grey also depends on isEnabled at that moment: the dark theme uses
 * grey_c when enabled and grey_7 when disabled, the light theme grey_4 and grey_9. Enabling or
 * disabling it later does not change the colour.
 */
package org.briletia.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import org.briletia.R;
import org.briletia.settings.Settings;

public class MyCheckBox extends android.widget.CheckBox {
    private final Context ctx;

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        setColors();
    }

    public MyCheckBox(Context context) {
        super(context);
        ctx = context;
        setColors();
    }

    private void setColors() {
        Settings settings = new Settings(ctx);
        if (settings.darkThemeSelected()) {
            setBackgroundResource(R.drawable.button_darkgrey);
            this.setTextColor(ResourcesCompat.getColor(getResources(), isEnabled() ? R.color.grey_c : R.color.grey_7, null));
        } else {
            setBackgroundResource(R.drawable.button_lightgrey);
            this.setTextColor(ResourcesCompat.getColor(getResources(), isEnabled() ? R.color.grey_4 : R.color.grey_9, null));
        }
    }
}
