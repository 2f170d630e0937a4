package org.briletia.classes;

import android.content.Context;

import java.util.Locale;

import org.briletia.R;

/**
 * The gender of an observation. It is stored as a one-letter code: "M" (male), "F" (female) or
 * "U" (unknown). The constructor also accepts the localized names, so a value read back from a
 * spinner or from speech gives the same code. Anything it does not recognise, including "" and
 * the older stored value "onbekend", is unknown.
 */
public class Gender {

    public static final String MALE = "M";
    public static final String FEMALE = "F";
    public static final String UNKNOWN = "U";

    private final Context ctx;
    private final String abbreviation;

    /**
     * @param ctx   used to look up the localized names; may be null, the name is then the code
     * @param value a code (M/F/U, any case), a localized name, "" or an older stored value
     */
    public Gender(Context ctx, String value) {
        this.ctx = ctx;
        this.abbreviation = toAbbreviation(ctx, value);
    }

    /**
     * Returns "M", "F" or "U".
     */
    public String getGenderAbbreviation() {
        return abbreviation;
    }

    /**
     * The localized name as shown in the gender spinner (R.array.gender), e.g. "Male".
     */
    public String getName() {
        if (ctx == null) {
            return abbreviation;
        }
        try {
            String[] names = ctx.getResources().getStringArray(R.array.gender);
            String[] values = ctx.getResources().getStringArray(R.array.gender_values);
            for (int i = 0; i < values.length && i < names.length; i++) {
                if (values[i].equalsIgnoreCase(abbreviation)) {
                    return names[i];
                }
            }
        } catch (Exception e) {
            // fall through to the single strings below
        }
        switch (abbreviation) {
            case MALE:
                return ctx.getString(R.string.GENDER_MALE);
            case FEMALE:
                return ctx.getString(R.string.GENDER_FEMALE);
            default:
                return ctx.getString(R.string.GENDER_UNKNOWN);
        }
    }

    public boolean isUnknown() {
        return UNKNOWN.equals(abbreviation);
    }

    /**
     * Two genders are equal when their codes are equal; the names play no part.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Gender)) {
            return false;
        }
        return abbreviation.equals(((Gender) other).abbreviation);
    }

    @Override
    public int hashCode() {
        return abbreviation.hashCode();
    }

    /**
     * The localized name, so a Gender can be appended to display text directly.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Maps a code, a localized name or an older stored value to "M", "F" or "U".
     */
    private static String toAbbreviation(Context ctx, String value) {
        if (value == null) {
            return UNKNOWN;
        }
        String v = value.trim();
        if (v.isEmpty()) {
            return UNKNOWN;
        }
        if (v.equalsIgnoreCase(MALE)) {
            return MALE;
        }
        if (v.equalsIgnoreCase(FEMALE)) {
            return FEMALE;
        }
        if (v.equalsIgnoreCase(UNKNOWN)) {
            return UNKNOWN;
        }

        if (ctx != null) {
            // the names in the spinner array, paired with their codes
            try {
                String[] names = ctx.getResources().getStringArray(R.array.gender);
                String[] values = ctx.getResources().getStringArray(R.array.gender_values);
                for (int i = 0; i < names.length && i < values.length; i++) {
                    if (names[i].equalsIgnoreCase(v)) {
                        return normalise(values[i]);
                    }
                }
            } catch (Exception e) {
                // resources missing: try the single strings
            }
            try {
                if (v.equalsIgnoreCase(ctx.getString(R.string.GENDER_MALE))) {
                    return MALE;
                }
                if (v.equalsIgnoreCase(ctx.getString(R.string.GENDER_FEMALE))) {
                    return FEMALE;
                }
                if (v.equalsIgnoreCase(ctx.getString(R.string.GENDER_UNKNOWN))) {
                    return UNKNOWN;
                }
            } catch (Exception e) {
                // resources missing: fall back to the older values
            }
        }

        // values written by older versions of the database
        switch (v.toLowerCase(Locale.ROOT)) {
            case "man":
                return MALE;
            case "vrouw":
                return FEMALE;
            case "onbekend":
            default:
                return UNKNOWN;
        }
    }

    private static String normalise(String code) {
        if (code == null) {
            return UNKNOWN;
        }
        String c = code.trim().toUpperCase(Locale.ROOT);
        return (c.equals(MALE) || c.equals(FEMALE)) ? c : UNKNOWN;
    }
}
