package org.briletia.sightingsoverview;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.utilities.F;

public class SightingsSelectClass {

	public static String sightingDatesSelectClauseString(Context ctx,
			String searchDetails, boolean gupload) {
		// nodig: de select-clause in SQL-taal voor het lezen van de diverse
		// datums, waarop er waarnemingen gedaan zijn.
		// er is een WHERE-clause mogelijk (searchDetails kan blank zijn),
		// anders moeten alle datums zijn opgenomen
		// de sortering is altijd aflopend op datum
		// (bijv.
		// "SELECT _id, datum, count(_id) as rows FROM waarneming WHERE upload=0  GROUP BY datum ORDER BY datum DESC ";

		// eerst verwijderen we " ' " uit de zoekstring voor SQL, anders
		// blijft die 'hangen' in de SQL
		searchDetails = searchDetails.replace("'", "");

		String sql = selectStatement(new String[] { "_id", "datum",
				"count(_id)  as rows" })
				+ " FROM waarneming ";
		sql = sql
				+ whereStatement(ctx, "", searchDetails,
						gupload) + " GROUP BY datum ORDER BY datum DESC";
		F.debugLog(ctx, sql);
		return sql;
	}

	public static String sightingsFromDateSelectClauseString(Context ctx,
			String datum, String searchDetails, boolean gupload, int sortOrder) {
		// nodig: de select-clause in SQL-taal voor het lezen van de diverse
		// gegevens, die bij het aanklikken van Bekijk in het
		// overzicht van waarnemingen worden verlangd

		// eerst verwijderen we " ' " uit de zoekstring voor SQL, anders
		// blijft die 'hangen' in de SQL
		searchDetails = searchDetails.replace("'", "");

		String sql = selectStatement(new String[] { "_id", "aantal",
				"soortnaam", "zeker", "tijd" })
				+ " FROM waarneming ";
		sql = sql + whereStatement(ctx, datum, searchDetails, gupload) + " ORDER BY "
				+ (sortOrder == 2 ? "soortnaam ASC" : "tijd DESC");
		F.debugLog(ctx, sql);
		return sql;
	}

	private static String selectStatement(String[] kolomArray) {
		// creert een select-statement maar laat alleen de betreffende
		// kolommen, gescheiden door , zien
		String delimiter = ",";
		return "SELECT " + F.stringJoin(delimiter, kolomArray);
	}

	private static String whereStatement(Context ctx, String datum, String searchDetails,
			boolean gupload) {
		// creert de WHERE-clause voor de SQL, zoekt op de gewenste datum 
		//en/of de zoekstring in search details indien gevuld
		// bv. 
		// "WHERE upload=0 AND ((soortnaam LIKE ...) OR (soortnaam LIKE ...) ...)"

		// de `'` is al uit de zoekstring gehaald
		// (--> sql injection)

		StringBuilder sb = new StringBuilder();
		
		//eerst de upload-info
		sb.append(" WHERE upload="+(gupload?1:0)+" ");

		// datumvelden, indien gewenst
		if (!datum.isEmpty()) {
			sb.append(" AND datum='");
			sb.append(datum);
			sb.append("' ");
		}

		// geinvuld detail?
		if (!searchDetails.isEmpty()) {
			//iedere deel-clause rond haakjes, gescheiden door OR
			sb.append(" AND (");
			//for-lus met 5 maal
			//append alleen als er een condition is, anders doorgaan

			for(int i=1;i<=5;i++){
				String lhv=likeClause(ctx,i, searchDetails);
				if(!lhv.isEmpty()){
					if(i!=1){
						sb.append(" OR ");
						}
					sb.append("(");
					sb.append(lhv);
					sb.append(")");
				}
			}
			//(deel 1 OR deel 2 etc)))
			sb.append(")");
		}

		return sb.toString();
	}

	private static String likeClause(Context ctx, int nr, String searchDetails){
		//geeft per nr de betreffende where-clausule
		String lhv="";
		switch(nr){
		case 1:
			lhv=likeClause_1(searchDetails);
			break;
		case 2:
			lhv=likeClause_2(searchDetails);
			break;
		case 3:
			lhv="(" + negative(likeClause_1(searchDetails)) + ")"
					+ " AND " + "(" + negative(likeClause_2(searchDetails)) + ")";
			lhv=lhv+ " AND (" + likeClause_3(searchDetails) + ")";
			break;
		case 4:
			String l4v=likeClause_4(ctx,searchDetails);
			if(l4v.length()>0){
				lhv="("+negative(likeClause_1(searchDetails))+")"+" AND "+
						"("+negative(likeClause_2(searchDetails))+")"+" AND "+
						"("+negative(likeClause_3(searchDetails))+")";
				lhv=lhv+" AND ("+l4v+")";
			}
			//else lhv blijft ""
			break;

		case 5:
			lhv=likeClause_5(ctx,searchDetails);
			break;
		default:
			//nop
		}
		return lhv;
	}
	
	private static String negative(String inputstring){
		//geeft met een AND-OR teruggekeerde string
		String outputString=inputstring.replace("soortnaam LIKE '", "soortnaam NOT LIKE '");	
		outputString=outputString.replace("' OR soortnaam","' AND soortnaam");
		return outputString;
	}

	private static String likeClause_1(String searchDetails){
		//deel dat telkens erbij moet, 1x exact bij alles
		return
				"soortnaam LIKE '" + searchDetails + "'"
				+ " OR "
				+ "soortnaam LIKE '" + searchDetails + " %'";
	}
	private static String likeClause_2(String searchDetails){
		//deel dat telkens erbij moet
		return
				"soortnaam LIKE '% " + searchDetails + " %'"
				+ " OR "
				+ "soortnaam LIKE '% " + searchDetails + "'";
	}
	private static String likeClause_3(String searchDetails){
		return
				"soortnaam LIKE '" + searchDetails + "%'";
	}
	private static String likeClause_4(Context ctx, String searchDetails){
		String deel4="";

		if (searchDetails != null && searchDetails.length() > 0){
			if (searchDetails.contains(" ")) { 
				deel4=deel4+getWhereWithSpaces(ctx, searchDetails);
			} else{
				deel4=deel4+ " "
						+ "soortnaam LIKE '%" + searchDetails + "%'";
			}			
		}
		return deel4;
	}
	private static String likeClause_5(Context ctx, String searchDetails){
		String deel5="";

		if (searchDetails != null && searchDetails.length() > 0){
			if (searchDetails.contains(" ")) {
				deel5=deel5+getWhereWithSpaces(ctx, searchDetails);
			} else{
				deel5=deel5+ " "
						+ "soortnaam LIKE '" + searchDetails + "%'"; 
			}			
		}
		return deel5;
	}

	private static String getWhereWithSpaces(Context ctx, String s) {
		// verandert zeg 'snip en snap' in een reeks LIKE-clausules
		// ('snip% en% snap%'), waarbij iedere spatie een spatie of een '-'
		// wordt, telkens aan het begin of na een spatie in de soortnaam
		// maar hij is bruut dus
		//kijk naar mogelijke valkuil: SQLiteException en LIKE or GLOB pattern too complex

		String s2 = s.replace(" ", "% ");

		List<Integer> spaces = new ArrayList<Integer>();
		for (int i = 0; i < s2.length(); i++) {
			if (s2.startsWith(" ", i)) {
				spaces.add(i);
			}
		}

		int aantal = spaces.size();
		// zo tussen de 4 spaties goed, bij 8 is het al wel erg bruut
		// -- dus bij 6 al 64 keer 2 regels... trager dan een slak!

		//beter niet te vaak proberen
		if (aantal > 8) {
			ToastCompat.makeText(ctx, R.string.NUM_SPACES_MAX_8, Toast.LENGTH_SHORT).show();
			return "";
		}

		StringBuilder r = new StringBuilder();
		StringBuilder s3 = new StringBuilder(s2);

		for (int i = 0; i < Math.pow((double) 2, (double) aantal); i++) {
			// de bits van i bepalen per spatie: '1' = spatie, '0' = '-'
		 	String siste = Integer.toBinaryString(i | (1 << aantal)).substring(1);

		    int j = 0;
		    while (j < siste.length()) {
		    	s3.setCharAt(spaces.get(j), (siste.charAt(j) == '1' ? ' ' : '-'));
		        j++;
		    }

		    // geef OR ertussen
			if(i>0){
				r.append(" OR ");
			}
			r.append("(");
			r.append("soortnaam");
			r.append(" LIKE '");
			r.append(s3.toString());
			r.append("%");
			r.append("') ");
			
			//en dan met '% ' ervoor, voor een woord verderop in de naam
		    
			r.append(" OR ");
			r.append("(");
			r.append("soortnaam");
			r.append(" LIKE '% ");
			r.append(s3.toString());
			r.append("%");
			r.append("') ");
		}
		//en aan het eind tussen (something or other)
		String w=" (" + r.toString()+")";

		return w;
	}


}
