package org.briletia.classes;

import android.content.Context;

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
        String v = value == null ? "" : value.trim();
        // the code, the localized name as the spinner shows it, or the value older versions of
        // the database wrote ("man", "vrouw"; unknown was "onbekend")
        if (v.equalsIgnoreCase(MALE) || v.equalsIgnoreCase("man")
                || (ctx != null && v.equalsIgnoreCase(ctx.getString(R.string.GENDER_MALE)))) {
            return MALE;
        }
        if (v.equalsIgnoreCase(FEMALE) || v.equalsIgnoreCase("vrouw")
                || (ctx != null && v.equalsIgnoreCase(ctx.getString(R.string.GENDER_FEMALE)))) {
            return FEMALE;
        }
        return UNKNOWN;
    }
}
