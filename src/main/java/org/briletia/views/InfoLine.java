/*
 * A themed single-title row that can be created in code or from XML; in XML the title comes from
 * the android:text attribute of the MyViews styleable. Inflation finds tvTitle, then setColors
 * picks the background drawable and the text grey from the dark-theme setting. getTitle and
 * toString both return the title as shown.
 */
package org.briletia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.core.content.res.ResourcesCompat;

import org.briletia.R;
import org.briletia.fonts.TextViewRobotoRegular;
import org.briletia.settings.Settings;

public class InfoLine extends Line {

    private TextViewRobotoRegular tvTitle;

    public InfoLine(Context ctx) {
        super(ctx);
        initializeViews(null);
    }

    public InfoLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(attrs);
        // setColors already ran inside initializeViews, so this XML path applies the same colours
        // a second time.
        setColors();
    }

    private void initializeViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        inflater.inflate(R.layout.info_line, this);
        tvTitle = findViewById(R.id.tvTitle);
        if (attrs != null) {
            // The TypedArray is recycled after reading, as done below, so the framework can reuse
            // it.
            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.MyViews, 0, 0);
            String title = a.getString(R.styleable.MyViews_android_text);
            setTitle(title);
            a.recycle();
        }

        setColors();
    }

    public void setTitle(String title) {
        // Null and empty both clear the text, so an XML line with no text attribute gets a blank
        // title.
        if (title == null || title.isEmpty()) {
            tvTitle.setText("");
        } else {
            tvTitle.setText(title);
        }
    }

    public String getTitle() {
        return tvTitle.getText().toString();
    }

    private void setColors() {
        int color;
        Settings settings = new Settings(ctx);
        if (settings.darkThemeSelected()) {
            setBackgroundResource(R.drawable.background_dark);
            color = ResourcesCompat.getColor(getResources(), R.color.grey_c, null);
        } else {
            setBackgroundResource(R.drawable.background_light);
            color = ResourcesCompat.getColor(getResources(), R.color.grey_4, null);
        }
        tvTitle.setTextColor(color);
    }

    @Override
    public String toString() {
        return tvTitle.getText().toString();
    }

}
