/*
 * Abstract base for the app's row views: it keeps the Context, marks the row as changed when it is
 * clicked, and applies theme colours to a child with id rl. setColor paints rl grey_3 or grey_e by
 * theme and recolours the direct TextView children of rl. Subclasses call it after inflating a
 * layout that contains rl.
 */
package org.briletia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.briletia.R;
import org.briletia.settings.Settings;

public abstract class Line extends LinearLayout implements LineInterface, View.OnClickListener {
    protected Context ctx;
    /**
     * Set to true by a click and never cleared in this class.
     */
    protected boolean dataChanged = false;


    public Line(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }

    /**
     * Only this code constructor registers the click listener; rows built from XML through the
     * other constructor do not set dataChanged on a click.
     */
    public Line(Context context) {
        super(context);
        ctx = context;
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dataChanged = true;
    }

    protected void setColor() {
        setBackgroundColor();
        setTextColor();
    }

    private void setBackgroundColor() {
        Settings settings = new Settings(ctx);
        View rl = findViewById(R.id.rl);
        if (settings.darkThemeSelected()) {
            rl.setBackgroundColor(getResources().getColor(R.color.grey_3));
        } else {
            rl.setBackgroundColor(getResources().getColor(R.color.grey_e));
        }
    }

    private void setTextColor() {
        Settings settings = new Settings(ctx);
        // rl must be a RelativeLayout here; only its direct TextView children are recoloured, and
        // nested ones keep their colour.
        RelativeLayout rl = findViewById(R.id.rl);
        if (rl != null) {
            for (int i = 0; i < rl.getChildCount(); i++) {
                View textView = rl.getChildAt(i);
                if (textView instanceof TextView) {
                    if (settings.darkThemeSelected()) {
                        ((TextView) textView).setTextColor(getResources().getColor(R.color.grey_b));
                    } else {
                        ((TextView) textView).setTextColor(getResources().getColor(R.color.grey_3));
                    }
                }
            }
        }
    }

    /**
     * Default no-op for rows without a text field; rows that hold a value can override it.
     */
    @Override
    public void setValue(String value) {
        //no text field to update
    }
}
