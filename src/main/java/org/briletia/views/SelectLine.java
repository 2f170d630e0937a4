/*
 * Shows a settings-style row with a bold title, a value text and an optional arrow, built on Line,
 * whose ctx and dataChanged it uses. Title, active state and arrow visibility can come from XML or
 * the setters. Setting a value narrows the title to leave room for it and raises dataChanged;
 * clearing it gives the title the full width. Background and the shared text colour follow the
 * theme and the active flag, and are refreshed on each setActive.
 */
package org.briletia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.briletia.R;
import org.briletia.fonts.TextViewRobotoBold;
import org.briletia.fonts.TextViewRobotoRegular;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class SelectLine extends Line {

    /**
     * Selects the active background and text colour variants in setColors.
     */
    private boolean active = false;
    private TextViewRobotoBold tvTitle;
    private TextViewRobotoRegular tvValue;

    public SelectLine(Context context){
        super(context);
        initializeViews(null);
    }

    public SelectLine(Context context, AttributeSet attrs){
        super(context, attrs);
        initializeViews(attrs);
        //Color
        setColors();
    }

    private void initializeViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.select_line, this);

            tvTitle = (TextViewRobotoBold)findViewById(R.id.tvTitle);
            tvValue = (TextViewRobotoRegular)findViewById(R.id.tvValue);

            if (attrs != null) {
                // selectable defaults to true, so the arrow shows unless the XML turns it off.
                TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.MyViews, 0, 0);
                //Text
                setTitle(typedArray.getString(R.styleable.MyViews_android_text));
                //Active
                setActive(typedArray.getBoolean(R.styleable.MyViews_active, false));
                //Selectable
                setSelectable(typedArray.getBoolean(R.styleable.MyViews_selectable, true));
                //Recycle
                typedArray.recycle();
            }

            //Colors
            setColors();
        }
    }

    public void setTitle(String title) {
        // null and empty titles both display as "".
        String text = title != null && !title.isEmpty() ? title : "";
        tvTitle.setText(text);
    }

    /**
     * The public setter also raises the inherited dataChanged flag; _setValue only changes the
     * display.
     */
    public void setValue(String value) {
        this._setValue(value);
        this.dataChanged = true;
    }

    private void _setValue(String value) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)tvTitle.getLayoutParams();

        // A value narrows the title to 120dp beside it; a null or empty value clears the text and
        // the title spans the full width.
        if (value != null && !value.isEmpty()) {
            tvValue.setText(value);
            layoutParams.width = F.dpToPx(ctx, 120);
        } else {
            tvValue.setText("");
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        // Reassigning the params makes the width change take effect.
        tvTitle.setLayoutParams(layoutParams);
    }

    public String getTitle() {
        return tvTitle.getText().toString();
    }

    public String getValue() {
        return tvValue.getText().toString();
    }

    public void setSelectable(boolean selectable){
        // Hides the arrow for rows that cannot be opened.
        int visibility = selectable ? View.VISIBLE : GONE;
        findViewById(R.id.ivArrow).setVisibility(visibility);
    }

    public void setActive(boolean _active) {
        active = _active;
        setColors();
    }

    /**
     * Theme chooses the background pair and active picks its variant; title and value share grey_d
     * when active, else grey_c in dark or grey_4 in light.
     */
    private void setColors(){
        Settings settings = new Settings(ctx);
        int color;
        if (settings.darkThemeSelected()) {
            setBackgroundResource(active ? R.drawable.background_dark_active : R.drawable.background_dark);
            color = ResourcesCompat.getColor(getResources(), active ? R.color.grey_d : R.color.grey_c, null);
        } else {
            setBackgroundResource(active ? R.drawable.background_light_active : R.drawable.background_light);
            color = ResourcesCompat.getColor(getResources(), active ? R.color.grey_d : R.color.grey_4, null);
        }
        tvTitle.setTextColor(color);
        tvValue.setTextColor(color);
    }

    public String toString() {
        // E.g. title "Habitat" with value "Forest" gives "Habitat: Forest"; an empty value leaves
        // "Habitat: ".
        return tvTitle.getText().toString() + ": " + getValue();
    }

    /**
     * Text set through this view bypasses the title width change and does not raise dataChanged.
     */
    public TextView getValueTextView(){
        return tvValue;
    }
}
