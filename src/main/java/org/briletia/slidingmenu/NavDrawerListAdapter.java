/*
 * List adapter that turns an ArrayList of NavDrawerItem into drawer rows. The list is held by
 * reference, so the count and the rows follow whatever it contains when the list view asks. Each
 * row is inflated from drawer_list_item or reused, then filled with the item's icon, title,
 * enabled colour and check icon.
 */
package org.briletia.slidingmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.briletia.R;

public class NavDrawerListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<NavDrawerItem> navDrawerItems;

    public NavDrawerListAdapter(final Context context, final ArrayList<NavDrawerItem> navDrawerItems) {
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertView_new;
        // A recycled row is reused as it is; every view in it is reset below, so values from an
        // earlier position never remain visible.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView_new = mInflater.inflate(R.layout.drawer_list_item,
                    parent, false);
        } else {
            convertView_new = convertView;
        }
        final ImageView imgView = (ImageView) convertView_new.findViewById(R.id.icon);
        final TextView txtTitle = (TextView) convertView_new.findViewById(R.id.title);
        final ImageView imgChk = (ImageView) convertView_new.findViewById(R.id.checkicon);
        imgView.setImageResource(navDrawerItems.get(position).getIcon());
        // The icon is tinted white whatever the drawable's own colours.
        imgView.setColorFilter(context.getResources().getColor(R.color.white));
        int titleId =navDrawerItems.get(position).getTitle();
        // The item's title is a string resource id, not text, so it must refer to an existing
        // string.
        txtTitle.setText(context.getString(titleId));

        // Disabled items only get dark grey text instead of black; nothing here blocks clicks on
        // them.
        if (navDrawerItems.get(position).isEnabled()) {
            txtTitle.setTextColor(Color.BLACK);
        }
        else {
            txtTitle.setTextColor(Color.DKGRAY);
        }

        // check value 2 shows a check mark, higher values a cross, 1 or less hides the icon
        if (navDrawerItems.get(position).getCheck()<=1) {
            imgChk.setVisibility(View.GONE);
        }
        else {
            imgChk.setVisibility(View.VISIBLE);
            if (navDrawerItems.get(position).getCheck()==2)
                imgChk.setImageResource(R.drawable.check);
            else
                imgChk.setImageResource(R.drawable.xmark);

        }

        return convertView_new;
    }

}
