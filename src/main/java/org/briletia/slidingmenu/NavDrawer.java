/*
 * Static helpers that style an activity's action bar and set up a sliding drawer.
 * setActionBarNoSwipe only styles the bar. setSlidermenu also fills the drawer list from
 * NavDrawerItem objects through NavDrawerListAdapter and attaches a drawer toggle, so the
 * activity's layout must contain the list_slidermenu and drawer_layout views. isMenuDisabled reads
 * the same item list to tell whether a given menu id is switched off.
 */
package org.briletia.slidingmenu;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.util.ArrayList;

import org.briletia.R;

public class NavDrawer {

    /**
     * Gives the bar a dark blue background, the launcher logo and a white title; with no action
     * bar nothing happens. The leading space is added only when a title is already set.
     */
    public static void setActionBarNoSwipe(final Activity context) {
        final ActionBar actionBar = context.getActionBar();
        if (actionBar != null) {
            final Drawable BarDrawable = context.getResources().getDrawable(R.drawable.darkblue);
            actionBar.setBackgroundDrawable(BarDrawable);
            actionBar.setLogo(R.mipmap.ic_launcher);
            if (actionBar.getTitle() != null)
                actionBar.setTitle(" " + actionBar.getTitle());  // leading space separates the logo from the title
            // The title view id is looked up by name among the platform's resources; getIdentifier
            // returns 0 when no such id exists, so the colour step is then skipped instead of
            // failing.
            int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            if (actionBarTitleId > 0) {
                TextView title = (TextView) context.findViewById(actionBarTitleId);
                if (title != null) {
                    title.setTextColor(Color.WHITE);
                }
            }

        }
    }

    /**
     * The context is cast straight to Activity, so it must be one; title is a string resource id
     * and is shown with a leading space.
     */
    public static void setSlidermenu(final Context context, final ArrayList<NavDrawerItem> saved, final int title) {
        final Activity activity = (Activity) context;
        final ListView lstDrawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        lstDrawer.setAdapter(new NavDrawerListAdapter(context, saved));
        // An empty item list gets the launcher icon as the toggle image, any other list gets the
        // binoculars drawable.
        int resId = (saved.isEmpty()? R.mipmap.ic_launcher : R.drawable.logo_binoculars);
        final ActionBarDrawerToggle ad = new ActionBarDrawerToggle(activity, drawer,
                //nav menu toggle icon
                resId, R.string.APP_NAME, // nav drawer open - description for accessibility
                R.string.APP_NAME) {
        };
        // The toggle is registered as the drawer listener and then synced, so its icon matches
        // whether the drawer is currently open.
        drawer.setDrawerListener(ad);
        ad.syncState();
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            final Drawable BarDrawable = context.getResources().getDrawable(R.drawable.darkblue);
            actionBar.setBackgroundDrawable(BarDrawable);
            actionBar.setLogo(R.drawable.darkblue);
            if (!saved.isEmpty())
                activity.getActionBar().setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(" " + context.getString(title));
            int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            if (actionBarTitleId > 0) {
                TextView titel = (TextView) activity.findViewById(actionBarTitleId);
                if (titel != null) {
                    titel.setTextColor(Color.WHITE);
                }
            }

        }
    }

    /**
     * Returns the opposite of the enabled flag of the first item whose menu id matches; an id not
     * in the list, or an empty list, gives false.
     */
    public static boolean isMenuDisabled(final ArrayList<NavDrawerItem> saved,  int menuId ) {
        for (int i = 0; i < saved.size(); i++) {
            if (saved.get(i).getMenuId() == menuId) return !saved.get(i).isEnabled();
        }
        return false;
    }
}
