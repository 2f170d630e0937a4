/*
 * Displays a read-only row built on Line, with a bold title and a regular data text, filled from
 * the title and data XML attributes or from the setters. The int and double setters convert
 * numbers with the standard toString methods and pass them to the String setter, which shows null
 * and empty values as an empty string. Unlike the other rows, it applies no theme colours.
 */
package org.briletia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import org.briletia.R;
import org.briletia.fonts.TextViewRobotoBold;
import org.briletia.fonts.TextViewRobotoRegular;

@SuppressWarnings("unused")
public class TextLine extends Line {

    private TextViewRobotoBold tvTitle;
    private TextViewRobotoRegular tvData;

    public TextLine(Context context, AttributeSet attrs){
        super(context, attrs);
        initializeViews(attrs);
    }

    public TextLine(Context context){
        super(context);
        initializeViews(null);
    }

    private void initializeViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.text_line, this);

            tvTitle = (TextViewRobotoBold)findViewById(R.id.tvTitle);
            tvData = (TextViewRobotoRegular)findViewById(R.id.tvData);

            if (attrs != null) {
                TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.MyViews, 0, 0);
                // Absent attributes come back as null and display as empty text.
                setTitle(typedArray.getString(R.styleable.MyViews_title));
                setData(typedArray.getString(R.styleable.MyViews_data));
                typedArray.recycle();
            }
        }
    }

    public void setTitle(String title) {
        // null and empty titles both display as "".
        String text = title != null && !title.isEmpty() ? title : "";
        tvTitle.setText(text);
    }

    public void setData(int data) {
        // E.g. 42 is shown as "42".
        setData(Integer.toString(data));
    }

    public void setData(double data) {
        // Double.toString keeps a fraction digit, so 3 is shown as "3.0" and 2.5 as "2.5".
        setData(Double.toString(data));
    }

    public void setData(String data) {
        // null and empty data both display as "".
        String text = data != null && !data.isEmpty() ? data : "";
        tvData.setText(text);
    }

}
