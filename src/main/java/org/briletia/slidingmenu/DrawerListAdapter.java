/*
 * Supplies the rows of a drawer list from a caller-owned list of NavItem objects. getCount and
 * getItem read that list directly. getView inflates drawer_item when no recycled row is passed in,
 * then fills the row's title, icon and a text color chosen by the item's enabled flag.
 */
package org.briletia.slidingmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.briletia.R;

public class DrawerListAdapter extends BaseAdapter {
	private final ArrayList<NavItem> mNavItems;
	private final Context ctx; 

    public DrawerListAdapter(Context context, ArrayList<NavItem> navItems) {
    	ctx = context;
        mNavItems = navItems;
    }

    @Override
    public int getCount() {
        return mNavItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mNavItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null){
            	// Inflating with a null parent means the list does not apply the layout root's
            	// layout parameters.
            	view = inflater.inflate(R.layout.drawer_item, null);
            }
        }

        // view is still null only when no inflater service was returned, and then null is returned
        // without filling anything.
        if ((view != null)){
	        TextView titleView = (TextView) view.findViewById(R.id.title);
	        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
	
	        NavItem nav = mNavItems.get(position);
	
	        titleView.setText( nav.title );
	        // Enabled items are shown in grey_d and disabled items in grey_7.
	        titleView.setTextColor(ctx.getResources().getColor( nav.enabled ? R.color.grey_d : R.color.grey_7 ));
	        iconView.setImageResource(nav.icon);
        }

        return view;
    }
}
