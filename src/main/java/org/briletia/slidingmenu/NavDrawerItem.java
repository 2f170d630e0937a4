/*
 * Mutable value object for one drawer row: string and drawable resource ids for its title and
 * icon, a menu id fixed at construction, a check state and an enabled flag, all read by NavDrawer
 * and NavDrawerListAdapter.
 */
package org.briletia.slidingmenu;

public class NavDrawerItem {

    private int title, icon;
    private final int menuId;
    /**
     * The shorter constructor sets this to 1, which the adapter renders with its check icon
     * hidden.
     */
    private int check;
    private boolean enabled;

    /**
     * stripEnabled becomes the enabled flag through setEnabled.
     */
    public NavDrawerItem(int menuId, int title, int icon,
                         boolean stripEnabled) {
        this.menuId = menuId;
        this.title = title;
        this.icon = icon;
        this.check = 1;
        setEnabled(stripEnabled);
    }

    public NavDrawerItem(int menuId, int title, int icon, int check,
                         boolean stripEnabled) {
        this.menuId = menuId;
        this.title = title;
        this.icon = icon;
        this.check = check;
        setEnabled(stripEnabled);
    }

    public int getTitle() {
        return this.title;
    }

    public int getMenuId() {
        return this.menuId;
    }

    public int getIcon() {
        return this.icon;
    }

    public int getCheck() {
        return this.check;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
