/*
 * Holds one int state meant to be UNKNOWN, UNCHECKED or CHECKED, set directly or from a pair of
 * flags; nothing checks the range, so toString reports any other value as "INVALID: n".
 */
package org.briletia.classes;

/**
 * This class represent boolean which can hold 3 distinct states:
 * 1) 0 = "Unknown"
 * 2) 1 = "Unchecked"
 * 3) 2 = "Checked".
 */
public class ThreeStateBoolean {

    public final static int UNKNOWN = 0;
    public final static int UNCHECKED = 1;
    public final static int CHECKED = 2;
    private int state;

    public ThreeStateBoolean(int state) {
        this.state = state;
    }

    /**
     * Checked wins over the ignore flag: (true, any) gives CHECKED, (false, true) gives UNCHECKED,
     * (false, false) gives UNKNOWN; setState(boolean, boolean) maps the same way.
     */
    public ThreeStateBoolean(boolean isChecked, boolean ignoreEnabled) {
        if (isChecked) {
            this.state = CHECKED;
        } else if (ignoreEnabled) {
            this.state = UNCHECKED;
        } else {
            this.state = UNKNOWN;
        }
    }

    @Override
    public String toString() {
        switch (state) {
            case 0:
                return "Unknown";
            case 1:
                return "Unchecked";
            case 2:
                return "Checked";
            default:
                return "INVALID: " + state;
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setState(boolean isChecked, boolean ignoreEnabled) {
        if (isChecked) {
            this.state = CHECKED;
        } else if (ignoreEnabled) {
            this.state = UNCHECKED;
        } else {
            this.state = UNKNOWN;
        }
    }
}
