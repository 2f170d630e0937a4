/*
 * Describes a language by ISO code, local name and English name, and keeps one static list of
 * them, loaded lazily from LanguageDB and sorted by ISO code. Lookups by code or by display name
 * scan that list and return an empty Language on a miss, never null.
 */
package org.briletia.classes;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import org.briletia.database.LanguageDB;

public class Language implements Comparable<Language> {
    String languageIso;
    String nameLocal;
    String nameEnglish;
    /**
     * Filled on the first getLanguages call and never cleared in this class, so later database
     * changes are not seen by it.
     */
    private static ArrayList<Language> LANGUAGES;

    public Language() {
        languageIso = "";
        nameLocal = "";
        nameEnglish = "";
    }

    public Language(String iso, String nameLocal, String nameEnglish) {
        this.languageIso = iso;
        this.nameLocal = nameLocal;
        this.nameEnglish = nameEnglish;
    }

    public String getLanguageIso() {
        return languageIso;
    }

    public String getNameLocal() {
        return nameLocal;
    }

    public String getNameEnglish() {
        return nameEnglish;
    }

    @Override
    public String toString() {
        return nameLocal + " (" + nameEnglish + ")";
    }

    public String toExtendedString() {
        return nameLocal + " (" + languageIso + " " + nameEnglish + ")";
    }

    @Override
    public int compareTo(Language l2) {
        // Orders by ISO code alone, e.g. "de" before "en"; the names play no part.
        return languageIso.compareTo(l2.languageIso);
    }

    public static ArrayList<Language> getLanguages(Context ctx) {
        // A non-null list is returned as it is, even if the query found no rows.
        if (LANGUAGES != null) {
            return LANGUAGES;
        }
        LANGUAGES = new ArrayList<>();
        LanguageDB languagesDB = new LanguageDB(ctx);
        Cursor cursor = languagesDB.getLanguages();
        Language language;
        while (cursor.moveToNext()) {
            language = new Language(
                    cursor.getString(cursor.getColumnIndexOrThrow("iso")),
                    cursor.getString(cursor.getColumnIndexOrThrow("name")),
                    cursor.getString(cursor.getColumnIndexOrThrow("name_en")));
            LANGUAGES.add(language);
        }
        cursor.close();
        Collections.sort(LANGUAGES);
        return LANGUAGES;
    }

    public static Language getLanguageByIso(Context ctx, String iso) {
        for (Language language : getLanguages(ctx)) {
            if (language.languageIso.equals(iso)) return language;
        }
        // A miss gives empty strings in every field, not null.
        return new Language();
    }

    public static Language getLanguageByExtendedName(Context ctx, String extendedName) {
        for (Language language : getLanguages(ctx)) {
            // Matches the toString form "local (English)", the same strings getLanguageNames
            // produces, so a name picked from that list maps back to its language.
            if (language.toString().equals(extendedName)) return language;
        }
        return new Language();
    }

    public static ArrayList<String> getLanguageNames(Context ctx) {
        ArrayList<String> languageNames = new ArrayList<>();
        for (Language language : getLanguages(ctx)) {
            languageNames.add(language.toString());
        }
        return languageNames;
    }

}
