/*
 * Keeps a local SQLite table of languages with a numeric id, iso code, native name and English
 * name, refills it from a remote JSON list, and maps between ids, iso codes and display names.
 * Most name lookups use a query that joins native and English name into one "name (name_en)"
 * string under the name column, so getLangById, getLanguages and the cursor methods return that
 * combined form. getBirdLanguageCursor and getUsedLanguages first read a set of language ids from
 * a SpeciesDB and then select only those rows. Every query needs open() to have run first, because
 * the db handle is assigned there.
 */
package org.briletia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.briletia.R;
import org.briletia.download.DownloadDatabase;

public class LangDB {

    private static final int DATABASE_VERSION = 1;
    private final Context ctx;
    private final DbHelper dbHelper;

    private SQLiteDatabase db;
    
    public static final String DATABASE_NAME = "language7";

    public static final String DATABASE_TABLE_LANG = "language";
	public static final String KEY_ROWID = "_id"; 
	public static final String KEY_LANG_ID = "lang_id"; 
	public static final String KEY_ISO = "iso";
	public static final String KEY_NAME = "name"; 
	public static final String KEY_NAME_EN = "name_en"; 

	public static final String 	TABLE_CREATE =
            "create table language (_id integer primary key autoincrement, "
            + "lang_id integer, iso text, name text, name_en text)";

    public LangDB(Context ctx) 
    {
        this.dbHelper = new DbHelper(ctx, DATABASE_NAME, DATABASE_VERSION);
        this.ctx = ctx;
    }

    public LangDB open() 
    {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() 
    {
        dbHelper.close();
    }
    
    public void executesql(String sql)
    {
            db.execSQL(sql);
    }

	
    public int count()
    {
    	return (int) DatabaseUtils.queryNumEntries(db, DATABASE_TABLE_LANG);
    }

    /**
     * @param langid Taal-id
     * @return Iso-code, of "en" als de taal niet gevonden wordt
     */
    public String getIsoById(int langid)
    {
		String [] columns = new String[] { KEY_ISO };
		String where = KEY_LANG_ID + " = " + langid;
		// Fallback returned when no row has this lang_id.
		String iso = "en";
		
        Cursor c = db.query(DATABASE_TABLE_LANG, columns, where, null, null, null, null);
        if (c.moveToFirst())
            iso = c.getString(c.getColumnIndex(KEY_ISO));
        c.close();
        
        return iso;
    }
    
    public String getLangById(int langid)
    {
    	String lang = "";
        Cursor c = getLangCursor(langid);
        
        // Reads the aliased name column, so the result is the combined "native (English)" string,
        // not the plain native name.
        if (c.moveToFirst())
            lang = c.getString(c.getColumnIndex(KEY_NAME));
        c.close();
        
        return lang; 
    }
    
    public int getIdByIso(String iso)
    {
		String [] columns = new String [] { KEY_LANG_ID };
		String where = KEY_ISO + " = ?";
		
		// Fallback id returned when the iso code is not found; when several rows match, only the
		// first is used.
		int langId = 2;
        Cursor c = db.query(DATABASE_TABLE_LANG, columns, where, new String[] { String.valueOf(iso) }, null, null, null);
        if (c.moveToFirst())
        {
        	langId = c.getInt(c.getColumnIndex(KEY_LANG_ID));
        }

        c.close();

        return langId;
    }

    /**
     * @param langExtended Naam gevolgd door de Engelse naam, bijv. "Nederlands (Dutch)"
     * @return lang_id
     */
    public int getIdByExtendedName(String langExtended)
    {
    	int langId = 0;

    	Cursor c = getLangCursor();
        while (c.moveToNext())
        {
        	// The cursor's name column holds the combined form, so the argument must match it
        	// exactly, e.g. "Nederlands (Dutch)"; with no match the result stays 0.
        	String name_extended = c.getString(c.getColumnIndex(KEY_NAME));
        	if (langExtended.equals(name_extended))
        	{
        		langId = c.getInt(c.getColumnIndex(KEY_LANG_ID));
        		break;
        	}
 		}
   		c.close();

		return langId;
    }
    
    public String getExtendedNameById(int langId)
    {
    	String langname = "";
    	// Builds the same combined string as getLangCursor and reads it by position 0; an unknown
    	// id gives an empty string.
    	Cursor c = db.rawQuery("SELECT " + KEY_NAME + " || ' (' || " + KEY_NAME_EN + " || ')' as " + KEY_NAME + " FROM language WHERE lang_id=" + langId, null); 
        if (c.moveToFirst())
        	langname = c.getString(0);
        c.close();

        return langname;
    }
    
    public String getExtendedNameByIso(String iso)
    {
    	String langname = "";
    	Cursor c = db.rawQuery("SELECT " + KEY_NAME + " || ' (' || " + KEY_NAME_EN + " || ')' as " + KEY_NAME + " FROM language WHERE iso=?", new String[] { String.valueOf(iso) }); 
        if (c.moveToFirst())
        	langname = c.getString(0);
        c.close();

        return langname;
    }

    public String reloadTableLanguages()
    {
        List<DownloadDatabase.FieldClass> fcl = new ArrayList<DownloadDatabase.FieldClass>();
        fcl.add(new DownloadDatabase.FieldClass(KEY_LANG_ID,	"id",				DownloadDatabase.FIELD_TYPE.INT));
        fcl.add(new DownloadDatabase.FieldClass(KEY_NAME,	"name_native",		DownloadDatabase.FIELD_TYPE.TEXT));
        fcl.add(new DownloadDatabase.FieldClass(KEY_NAME_EN,	"name_en",			DownloadDatabase.FIELD_TYPE.TEXT));
        fcl.add(new DownloadDatabase.FieldClass(KEY_ISO,		"iso_code",			DownloadDatabase.FIELD_TYPE.TEXT));

        String errorMsg = DownloadDatabase.reloadTable(ctx, 
                "https://observation.org/pda/briletia/languages_json.php",
                db, DATABASE_TABLE_LANG, fcl, null);
        return errorMsg;
    }

    public String[] getLanguages(boolean withSelect)
	{
    	Cursor cur = getLangCursor();
        // One extra slot is reserved when withSelect is true: with 5 rows the array has 6 entries
        // and index 0 holds the localized select prompt.
        String[] langs = new String[withSelect ? cur.getCount() + 1 : cur.getCount()];
        int teller = 0;
        
        if (withSelect)
        {
	        // Eerste in lijst is "Selecteer Taal"
	        langs[teller++] = ctx.getString(R.string.SELECT_LANGUAGE);
        }
        while (cur.moveToNext()) 
        {
        	langs[teller++] = cur.getString(cur.getColumnIndex(KEY_NAME));
        }
		cur.close();

        return langs;
	}
    
    public String[] getBirdLanguages(boolean withSelect)
    {
    	// Any exception while reading the ids or querying yields an empty array instead of
    	// propagating to the caller.
    	try
    	{
	    	Cursor cur = getBirdLanguageCursor();
	        String[] langs = new String[withSelect ? cur.getCount() + 1 : cur.getCount()];
	        int teller = 0;
	        
	        if (withSelect)
	        {
		        // Eerste in lijst is "Selecteer Taal"
		        langs[teller++] = ctx.getString(R.string.SELECT_LANGUAGE);
	        }
	        
	        while (cur.moveToNext()) 
	        {
	        	langs[teller++] = cur.getString(cur.getColumnIndex(KEY_NAME));
	        }
			cur.close();
	
	        return langs;
    	}
    	catch (Exception e)
    	{
    		String[] langs = new String[0];
    		return langs;
    	}
	}
    
	public Cursor getLangCursor() 
	{
		String sql = "SELECT _id, " + KEY_NAME + " || ' (' || " + KEY_NAME_EN + " || ')' as " + KEY_NAME + ", " + KEY_LANG_ID + ", " + KEY_ISO 
				+ " FROM language"
				+ " ORDER BY " + KEY_LANG_ID;
		return db.rawQuery(sql, null); 
	}
	
	public Cursor getLangCursor(int lang_id) 
	{
		String sql = "SELECT _id, " + KEY_NAME + " || ' (' || " + KEY_NAME_EN + " || ')' as " + KEY_NAME + ", " + KEY_LANG_ID + ", " + KEY_ISO 
				+ " FROM language"
				+ " WHERE " + KEY_LANG_ID + "=" + lang_id;
		return db.rawQuery(sql, null); 
	}
	
	public Cursor getBirdLanguageCursor() 
	{	
		SpeciesDB spdb = new SpeciesDB(ctx);
		// The species database is opened only to read the language ids and is closed before the
		// language query runs.
		int[] langIds = spdb.open().getBirdLanguages();
		spdb.close();

		String sql = "SELECT _id, " + KEY_NAME + " || ' (' || " + KEY_NAME_EN + " || ')' as " + KEY_NAME + ", " + KEY_LANG_ID 
				+ " FROM language"
				+ " WHERE " + KEY_LANG_ID + " IN (";
		
		// Each id is followed by a comma: ids 1, 2 and 5 give "IN (1,2,5," and the substring step
		// below drops the last comma before closing the list.
		for (int langId : langIds)
			sql += langId + ",";
			
		// Laatste komma weghalen
		sql = sql.substring(0, sql.length() - 1) + ")"; 
		
		sql += " ORDER BY " + KEY_LANG_ID;
		return db.rawQuery(sql, null);
	}
	
	/**
	 * @param language Naam in local eventueel gevolgd door engels/extended
	 * @return lang_id, of 0 als de taal niet gevonden wordt
	 */
	public int getLangId(String language)
	{
		int langId = 0;
		
		// Only the part before " (" is kept, because the name column queried here holds the plain
		// native name: "Nederlands (Dutch)" becomes "Nederlands".
		if (language.contains(" ("))
			language = language.substring(0, language.indexOf(" ("));
		
		String[] whereargs = {language};
		String[] columns = {KEY_LANG_ID};
		
		Cursor c = db.query(DATABASE_TABLE_LANG, columns, "name=?", whereargs, null, null, null);
		
		if (c.moveToFirst())
			langId = c.getInt(0);
		
		c.close();

		return langId;
	}
	
	public Cursor getUsedLanguages()
	{
		SpeciesDB spdb = new SpeciesDB(ctx).open();
		Cursor c = spdb.getUsedLanguages();

		String sql = "SELECT * FROM language WHERE lang_id IN (";
		
		// The flag puts commas only between ids, so ids 3 and 7 give "IN (3,7)".
		boolean eerste = true;
		while (c.moveToNext())
		{
			if (eerste)
				eerste = false;
			else
				sql += ",";

			int langId = c.getInt(c.getColumnIndex(KEY_LANG_ID));
			sql += langId;
		}
			
		sql += ") ORDER BY " + KEY_NAME;
		
		c.close();
		spdb.close();
		// The species cursor and database are closed before this query; the returned cursor
		// selects all raw columns, ordered by native name, and is left open for the caller.
		c = db.rawQuery(sql, null);
		
        return c;
	}
}
