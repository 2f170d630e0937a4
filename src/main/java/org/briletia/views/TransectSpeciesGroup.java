/*
 * Builds a table section headed by a themed title row inflated from transect_species_group. The
 * title comes from android:text or setTitle, with null shown as empty. Background and title colour
 * come from the theme setting: dark background with grey_c text, or light background with grey_4
 * text. toString returns the title text.
 */
package org.briletia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TableLayout;

import androidx.core.content.res.ResourcesCompat;

import org.briletia.R;
import org.briletia.fonts.TextViewRobotoRegular;
import org.briletia.settings.Settings;

public class TransectSpeciesGroup extends TableLayout {

    private TextViewRobotoRegular tvTitle;
    /**
     * Protected so subclasses can reach the context used for inflation and theme lookup.
     */
    protected Context ctx;

    public TransectSpeciesGroup(Context context, AttributeSet attrs){
        super(context, attrs);
        ctx = context;
        initializeViews(attrs);
        //Color
        setColors();
    }

    /**
     * Colours are still applied here, through the setColors call inside initializeViews.
     */
    public TransectSpeciesGroup(Context context){
        super(context);
        ctx = context;
        initializeViews(null);
    }

    private void initializeViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.transect_species_group, this);

            tvTitle = (TextViewRobotoRegular)findViewById(R.id.tvTitle);

            if (attrs != null) {
                // Only android:text is read; other MyViews attributes are ignored.
                TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.MyViews, 0, 0);
                //Text
                setTitle(typedArray.getString(R.styleable.MyViews_android_text));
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

    public String getTitle() {
        // Returns "" when no title was set.
        return tvTitle.getText().toString();
    }

    /**
     * Unlike SelectLine there is no active state; only the theme picks background and title
     * colour.
     */
    private void setColors(){
        Settings settings = new Settings(ctx);
        int color;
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
        // Lets the group be shown or compared by its title alone.
        return tvTitle.getText().toString();
    }

}
