/*
 * Stores, per species and country, day-and-month ranges of unusual occurrence in a local SQLite
 * table, refills that table from a remote JSON source through DownloadDatabase.reloadTable, and
 * tells whether a date falls in such a range. The constructor only creates the DbHelper; the db
 * handle is assigned in open(), so open() must come before count, reload, executesql and the date
 * check, and close() releases the helper afterwards.
 */
package org.briletia.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.briletia.download.DownloadDatabase;

public class FenologyDB  {

    private static final int DATABASE_VERSION = 1;
    private final Context ctx;
    private final DbHelper dbHelper;

    private SQLiteDatabase db;
    
    public static final String DATABASE_NAME = "fenology7";

    public static final String DATABASE_TABLE_FENOLOGY = "fenology";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_SPECIES_ID = "species_id";
    public static final String KEY_COUNTRY_CODE = "country_code";
    public static final String KEY_DAY_FROM = "day_from";
    public static final String KEY_MONTH_FROM = "month_from";
    public static final String KEY_DAY_TILL = "day_till";
    public static final String KEY_MONTH_TILL = "month_till";

    /**
     * Day and month bounds are separate integers with no year; the date check combines them as
     * month*100+day.
     */
    public static final String TABLE_CREATE =
            "create table fenology (_id integer primary key autoincrement, "
            + "species_id integer, country_code text, day_from integer, month_from integer, day_till integer, month_till integer)";

	    public static final String BRON_WAARNEMING_NL = "waarneming.nl";
	    public static final String BRON_WAARNEMINGEN_BE = "waarnemingen.be";
	    
        public FenologyDB(Context ctx) 
        {
                this.dbHelper = new DbHelper(ctx, DATABASE_NAME, DATABASE_VERSION);
                this.ctx = ctx;
        }
        
        public FenologyDB open() 
        {
            db = dbHelper.getWritableDatabase();
            
                return this;
        }

        public void close() 
        {
                dbHelper.close();
        }
        
        public int count()
        {
        	return (int) DatabaseUtils.queryNumEntries(db, DATABASE_TABLE_FENOLOGY);
        }

        public String reloadTableFenology(String countryCode)
        {
        	// Each entry pairs a local column with a quoted name and a type; the country column
        	// instead gets the countryCode argument itself, typed FIXED.
        	List<DownloadDatabase.FieldClass> fcl = new ArrayList<DownloadDatabase.FieldClass>();
            fcl.add(new DownloadDatabase.FieldClass(KEY_SPECIES_ID,		"soort_id",		DownloadDatabase.FIELD_TYPE.INT));
            fcl.add(new DownloadDatabase.FieldClass(KEY_COUNTRY_CODE,	countryCode,	DownloadDatabase.FIELD_TYPE.FIXED));
            fcl.add(new DownloadDatabase.FieldClass(KEY_DAY_FROM,		"startdag",		DownloadDatabase.FIELD_TYPE.TEXT));
            fcl.add(new DownloadDatabase.FieldClass(KEY_MONTH_FROM,		"startmaand",	DownloadDatabase.FIELD_TYPE.TEXT));
            fcl.add(new DownloadDatabase.FieldClass(KEY_DAY_TILL,		"einddag",		DownloadDatabase.FIELD_TYPE.TEXT));
            fcl.add(new DownloadDatabase.FieldClass(KEY_MONTH_TILL,		"eind",			DownloadDatabase.FIELD_TYPE.TEXT));

            // Only the exact lower-case code "be" swaps the first source constant for the second
            // in the host; every other code keeps the first.
            String host = "https://" + BRON_WAARNEMING_NL + "/pda/briletia/afwijkend_voorkomen_json.php";
            if (countryCode.equals("be"))
            	host = host.replace(FenologyDB.BRON_WAARNEMING_NL, FenologyDB.BRON_WAARNEMINGEN_BE);
            
            // The last argument is a condition limiting country_code to this code; the method
            // returns whatever error message reloadTable gives back.
            String errorMsg = DownloadDatabase.reloadTable(ctx, host, db, DATABASE_TABLE_FENOLOGY, fcl, KEY_COUNTRY_CODE + "='" + countryCode + "'");
            return errorMsg;
        }
        
        public void executesql(String sql)
        {
        	db.execSQL(sql);
        }
        
        /**
        * @param speciesId Huidige soort
        * @param date De datum die gecontroleerd wordt
        * @param countryCode Huidige countrycode
        * @return true als de datum binnen een periode van afwijkend voorkomen valt
	     */
	    public boolean isUnexpectedAtThisDate(int speciesId, Date date, String countryCode)
	    {
	        int day = date.getDate();
	        // Date.getMonth() counts from 0, so 1 is added to get 1 to 12.
	        int month = date.getMonth() + 1;

	        // Alleen dag en maand tellen: de datum wordt vergeleken als maand * 100 + dag
	        int dateValue = (month * 100) + day;

	        // Landcode in kleine letters vergelijken, ook als die in hoofdletters wordt aangeleverd
	        String cc = countryCode.toLowerCase();
	        String [] columns = new String [] { KEY_SPECIES_ID, KEY_DAY_FROM, KEY_MONTH_FROM, KEY_DAY_TILL, KEY_MONTH_TILL };
	        String where = KEY_SPECIES_ID + " = " + speciesId + " AND "
	                     + KEY_COUNTRY_CODE + " = ?";

	        // The species id is written into the clause, while the lower-cased country code is
	        // bound as a parameter.
	        Cursor c = db.query(DATABASE_TABLE_FENOLOGY, columns, where, new String[] { cc }, null, null, null);
	        boolean uitzonderlijk = false;
	        
	        // The loop stops at the first row whose range holds the date; with no rows for this
	        // species and country the result stays false.
	        while(c.moveToNext() && !uitzonderlijk)
	        {
	            int d1 = c.getInt(c.getColumnIndex(KEY_DAY_FROM));
	            int m1 = c.getInt(c.getColumnIndex(KEY_MONTH_FROM));
	            int d2 = c.getInt(c.getColumnIndex(KEY_DAY_TILL));
	            int m2 = c.getInt(c.getColumnIndex(KEY_MONTH_TILL));
	            int minValue = m1 * 100 + d1;
	            // Bounds are inclusive: 15 April to 31 July gives 415..731, so 3 June (603)
	            // matches while 2 August (802) does not.
	            int maxValue = m2 * 100 + d2;
	            
	            uitzonderlijk = (dateValue >= minValue && dateValue <= maxValue); 
	        }

	        c.close();
	                             
	        return uitzonderlijk;
	    }
}
