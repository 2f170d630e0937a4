package org.briletia.classes;

import android.content.Context;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Turns a species name into the plain form used for searching and speech: the form stored in the
 * sanitized_name columns, matched with LIKE and FTS3, and the starting point of
 * F.makePronounceableSpeciesName.
 */
public class Diacritics {

    private Diacritics() {
    }

    /**
     * Returns the name in lower case with the accents removed (é becomes e, ü becomes u), letters
     * without a decomposed form spelled out (ß becomes ss, æ becomes ae, ø becomes o), typographic
     * quotes and dashes replaced by their plain ASCII forms and runs of white space reduced to one
     * space. Other punctuation, such as hyphens and brackets, is kept. Null gives "".
     *
     * @param ctx  not needed for the conversion; kept so callers pass their context as usual
     * @param name the name as displayed
     */
    public static String getSanitizedName(Context ctx, String name) {
        if (name == null) {
            return "";
        }

        // split accented letters into base letter + combining mark, then drop the marks
        String s = Normalizer.normalize(name, Normalizer.Form.NFD);
        s = s.replaceAll("\\p{M}+", "");

        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case 'ß':
                    sb.append("ss");
                    break;
                case 'æ':
                    sb.append("ae");
                    break;
                case 'Æ':
                    sb.append("AE");
                    break;
                case 'œ':
                    sb.append("oe");
                    break;
                case 'Œ':
                    sb.append("OE");
                    break;
                case 'ø':
                    sb.append('o');
                    break;
                case 'Ø':
                    sb.append('O');
                    break;
                case 'ł':
                    sb.append('l');
                    break;
                case 'Ł':
                    sb.append('L');
                    break;
                case 'đ':
                    sb.append('d');
                    break;
                case 'Đ':
                    sb.append('D');
                    break;
                case 'ı':
                    sb.append('i');
                    break;
                case 'þ':
                    sb.append("th");
                    break;
                case 'Þ':
                    sb.append("TH");
                    break;
                case '\u2018': // left single quote
                case '\u2019': // right single quote
                case '\u00B4': // acute accent
                case '`':
                    sb.append('\'');
                    break;
                case '\u201C': // left double quote
                case '\u201D': // right double quote
                    sb.append('"');
                    break;
                case '\u2010': // hyphen
                case '\u2011': // non-breaking hyphen
                case '\u2013': // en dash
                case '\u2014': // em dash
                    sb.append('-');
                    break;
                case '\u00A0': // non-breaking space
                    sb.append(' ');
                    break;
                default:
                    sb.append(c);
            }
        }

        return sb.toString().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
