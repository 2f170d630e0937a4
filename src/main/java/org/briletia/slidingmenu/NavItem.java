/*
 * Holds one menu entry: an id, a title passed through F.Hoofdletter, an icon resource and an
 * enabled flag. The three-argument constructor sets that flag to true.
 */
package org.briletia.slidingmenu;

import org.briletia.utilities.F;

public class NavItem {
	public int id;
    public String title;
    public int icon;
    public boolean enabled;

    public NavItem(int id, String title, int icon) {
    	this.id = id;
        this.title = F.Hoofdletter( title );
        this.icon = icon;
        this.enabled = true; 
    }

    public NavItem(int id, String title, int icon, boolean enabled) {
    	this.id = id;
        this.title = F.Hoofdletter( title );
        this.icon = icon;
        this.enabled = enabled; 
    }
}
