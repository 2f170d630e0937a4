/*
 * Fills a spinner either from a string array or from one column of a Cursor, using themed item
 * layouts. Both paths enable the spinner only when it holds more than one item, then select the
 * entry equal to the requested value, falling back to the first entry. The background turns dark
 * grey in the dark theme or when the spinner is disabled. The array path picks a disabled item
 * layout for one or no entries; the cursor path always uses the enabled layout and colours each
 * row's text through a view binder.
 */
package org.briletia.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.briletia.R;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

@SuppressWarnings("unused")
public class MySpinner extends Spinner {

    private final Context ctx;
    private final Settings settings;

    /**
     * Builds and fills the spinner in one step; unlike the two-argument form it sets no minimum
     * height.
     */
    public MySpinner(Context context, AttributeSet attrs, String[] data, String selected){
        super(context, attrs);
        ctx = context;
        settings = new Settings(ctx);
        setData(data, selected);
    }

    public MySpinner(Context context, AttributeSet attrs){
        super(context, attrs);
        ctx = context;
        settings = new Settings(ctx);
        //Views
        setMinimumHeight(F.dpToPx(ctx, 60));
    }

    public void setData(String[] data, String selected){
        // null is treated as an empty list, which leaves the spinner disabled with nothing
        // selected.
        if (data == null) data = new String[] {};

        // One or zero entries pick the disabled item layout, matching the setEnabled call that
        // follows.
        int view = getSpinnerItem(data.length > 1);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(ctx, view, data);
        setData(adapter, selected);
    }

    private int getSpinnerItem(boolean enabled){
        if (settings.darkThemeSelected()) {
            return enabled ? R.layout.spinner_item_dark_enabled : R.layout.spinner_item_dark_disabled;
        } else {
            return enabled ? R.layout.spinner_item_light_enabled : R.layout.spinner_item_light_disabled;
        }
    }

    private void setData(ArrayAdapter<CharSequence> adapter, String selected){
        setAdapter(adapter);

        // A single choice has nothing to pick from, so the spinner is enabled only with two or
        // more items.
        setEnabled(getCount() > 1);

        if (selected != null) {
            boolean found = false;
            for (int i = 0; i < getCount(); i++) {
                if (getItemAtPosition(i).equals(selected)) {
                    setSelection(i);
                    found = true;
                    break;
                }
            }
            // A requested value absent from the list falls back to the first item; e.g. "B"
            // against {"A","C"} selects position 0.
            if (!found && getCount() > 0) setSelection(0);
        } else {
            // With no requested value the first item is selected, if there is one.
            if (adapter.getCount() > 0) {
                setSelection(0);
            }
        }
        // A disabled spinner gets the dark grey background in both themes.
        setBackgroundResource(settings.darkThemeSelected() || !isEnabled() ? R.drawable.spinner_darkgrey : R.drawable.spinner_lightgrey);
    }

    public void setData(Cursor cursor, String column, String selected){
        //Adapter
        int spinnerId = settings.darkThemeSelected() ? R.layout.spinner_item_dark_enabled : R.layout.spinner_item_light_enabled;
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx,
                spinnerId,
                cursor,
                new String[] { column },
                new int[] { R.id.itemtext },
                0);
        // The binder sets colour and text itself and returns true, so the adapter skips its own
        // binding.
        adapter.setViewBinder((_view, _cursor, _column) -> {
            TextView tv = (TextView)_view;
            tv.setTextColor(getTextColor());
            tv.setText(_cursor.getString(_column));
            return true;
        });

        //Set adapter
        setAdapter(adapter);
        setEnabled(getCount() > 1);

        //Selected
        boolean found = false;
        for (int i = 0; i < getCount(); i++) {
            // Each position yields the cursor moved to that row; getColumnIndexOrThrow throws if
            // the column is not in the cursor.
            String value = ((Cursor)getItemAtPosition(i)).getString(((Cursor)getItemAtPosition(i)).getColumnIndexOrThrow(column));
            if (value.equals(selected)) {
                setSelection(i);
                found = true;
                break;
            }
        }
        // A null or unmatched requested value falls back to the first row.
        if (!found && getCount() > 0) setSelection(0);
        setBackgroundResource(settings.darkThemeSelected() || !isEnabled() ? R.drawable.spinner_darkgrey : R.drawable.spinner_lightgrey);
    }

    private int getTextColor(){
        // Dark grey text appears only for an enabled spinner in the light theme; every other case
        // uses light grey.
        return isEnabled() && !settings.darkThemeSelected() ? Color.DKGRAY : Color.LTGRAY;
    }

}
