package org.briletia.observationoverview;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.utilities.F;

/**
 * Builds raw SQL SELECT strings on the observation table; values are inlined, not bound.
 */
public class ObservationSelectClass {
    /**
     * Returns one row per date with its observation count, newest date first.
     */
    public static String observationDatesSelectClauseString(Context ctx, 
            String selection, boolean uploaded){
        // Apostrophes are removed because the word is inlined inside single-quoted literals; "o'x"
        // becomes "ox".
        selection = selection.replace("'", "");
        // prepare the SQL query
        String[] strings = {"_id", "date", "count(_id)  as rows"};
        String select = selectStatement(strings);
        select += " FROM observation ";
        select += whereStatement(ctx, "", selection, uploaded);
        select += " GROUP BY date";
        select += " ORDER BY date DESC";
        
        F.debugLog(ctx, select);
        return select;
    }
    
    
    public static String observationsFromDateSelectClauseString(Context ctx, 
            String date, String selectionWord,
            boolean uploaded, int sortKind){
        // remove any apostrophes from the string as this is sql injection!
        selectionWord = selectionWord.replace("'", "");
        // prepare the SQL query
        String[] strings = {"_id", "number", "species_name_local", "is_certain", "time"};
        String select = selectStatement(strings);
        select += " FROM observation ";
        select += whereStatement(ctx, date, selectionWord, uploaded);

        // handle the sorting
        if(sortKind == 2){
            select += " ORDER BY species_name_local ASC";
        }else{
            select += " ORDER BY time DESC";
        }
        F.debugLog(ctx, select);
        return select;
    }

    /**
     * Gets the select statement.
     * @param columns The required columns, i.e. {column1, column2, ...}
     * @return eg: SELECT column1,column2,...
     */
    private static String selectStatement(String[] columns){
        String select = "SELECT ";
        select += F.stringJoin(",", columns);
        return select;
    }
    
    private static String whereStatement(Context ctx, String date, 
            String selectionWord, boolean uploaded){
        // prepare the SQL query
        StringBuilder where = new StringBuilder(" WHERE is_uploaded="+(uploaded ? 1 : 0) + " ");
        if(!date.isEmpty()){
            where.append(" AND date=").append("'").append(date).append("' ");
        }
        // add each of the search conditions depending on the search type  
        if(!selectionWord.isEmpty()){
            where.append(" AND (");
            for(int i=1; i<=5; i++){
                String like = likeClause(ctx, i, selectionWord);
                if(!like.isEmpty()){
                    // Kinds 1 to 3 are never empty for a non-empty word, so kind 1 is always the
                    // first term appended.
                    if(i != 1)
                        where.append(" OR ");
                    where.append("(").append(like).append(")");
                }
            } 
            where.append(")"); // close the search conditions
        }
        return where.toString();
    }
    
    private static String likeClause(Context ctx, int likeType, String selectionWord){
        String like;
        switch(likeType){
            case 1:
                // do it exactly
                like = likeClause_1(selectionWord);
            break;
            case 2:
                // do it as a whole word
                like = likeClause_2(selectionWord);
            break;
            case 3:
                // do it from beginning, excluding the matches above
                like = "(" + negative(likeClause_1(selectionWord)) + ")"
                        + " AND (" + negative(likeClause_2(selectionWord)) + ")"
                        + " AND (" + likeClause_3(selectionWord) + ")";
            break;
            case 4:
                // do it any position with spaces
                like = likeClause_4(ctx, selectionWord);
                if(like.length() > 0){
                    String notClauses ="(";
                    notClauses += negative(likeClause_1(selectionWord));
                    notClauses += ")" +
                            " AND ";
                    notClauses += "(";
                    notClauses += negative(likeClause_2(selectionWord));
                    notClauses += ")";
                    notClauses += " AND ";
                    notClauses += "(";
                    notClauses += negative(likeClause_3(selectionWord));
                    notClauses += ")";
                    notClauses += " AND ("+like+")";
                    like = notClauses;
                }
            break;
            case 5:
                // do it from beginning with spaces
                like = likeClause_5(ctx, selectionWord);
            break;
            default:
                like = "";
            break;
        }
        return like;
    }
    
    /**
     * Negates by De Morgan: "a LIKE x OR a LIKE y" becomes "a NOT LIKE x AND a NOT LIKE y".
     */
    private static String negative(String likeClause){
        return likeClause.replace(" LIKE '", " NOT LIKE '").replace("' OR ", "' AND ");
    }
    
    private static String likeClause_1(String word){
        // Matches the exact name or the word as the first word, e.g. "owl" and "owl sp".
        return "species_name_local LIKE '"+word+"' "
                + "OR species_name_local LIKE '"+word+" %'";
    }
    
    private static String likeClause_2(String word){
        // Matches the word as a middle or last word.
        return "species_name_local LIKE '% "+word+" %' "
                    + "OR species_name_local LIKE '% "+word+"'";
    }
    
    private static String likeClause_3(String word){
        return "species_name_local LIKE '"+word+"%'";
    }
    
    private static String likeClause_4(Context ctx, String word){
        String result;
        // A null or empty word yields an empty clause, which the caller skips.
        if(word != null && word.length() > 0){
            // only if we have a word
            if(word.contains(" ")){
                // we have a main word and some spaces
                result = getWhereWithSpaces(ctx, word);
            }else{
                // we have no spaces
                result = " species_name_local LIKE '%"+word+"%'";
            }
        }else{
            result = "";
        }
        return result;
    }
    
    private static String likeClause_5(Context ctx, String word){
        String result;
        if(word != null && word.length() > 0){
            // only if we have a word
            if(word.contains(" ")){
                // we have a main word and some spaces
                result = getWhereWithSpaces(ctx, word);
            }else{
                // we have no spaces
                result = " species_name_local LIKE '"+word+"%'";
            }
        }else{
            result = "";
        }
        return result;
    }
    
    
    private static String getWhereWithSpaces(Context ctx, String word){
        // we want a %word+1% %word+2%, etc in all of their combinations.
        // First make all spaces "% ": this will let each word match as a prefix
        String spaceCombos = word.replace(" ", "% ");
        

        // get how many spaces are there
        List<Integer> spaceIndices = new ArrayList<>();
        // The indices are taken in the converted string; in "great% tit" the space sits at 6.
        for(int i=0; i<spaceCombos.length(); i++){
            if(spaceCombos.startsWith(" ", i)){
                spaceIndices.add( i );
            }
        }
        
        int numSpaces = spaceIndices.size();
        // more than 8 spaces are not allowed
        if(numSpaces > 8){
            ToastCompat.makeText(ctx, R.string.NUM_SPACES_MAX_8, Toast.LENGTH_SHORT).show();
            return "";
        }
        
        // now where clause
        StringBuilder where = new StringBuilder();
        StringBuilder spaceIt = new StringBuilder(spaceCombos);
        // Tries every on/off choice for the spaces: a 0 bit turns the space into '-', so
        // "great%-tit" and "great% tit" are both tried.
        for(int i=0; i<Math.pow(2, numSpaces); i++){
            String s = Integer.toBinaryString(i);
            // pad so that every space gets a bit
            while(s.length() < numSpaces){
                s = "0" + s;
            }
            for(int j=0; j<s.length(); j++){
                char c = s.charAt(j);
                // the space at the index spaceIndices.get(j) is either a space or a -
                spaceIt.setCharAt(spaceIndices.get(j), c == '1' ? ' ': '-');
            }
            if(i > 0)
                where.append(" OR ");
            where.append("(species_name_local LIKE '")
                    .append(spaceIt.toString())
                    .append("%')");
            // also match the combination after a space
            where.append("  OR (species_name_local LIKE '% ")
                    .append(spaceIt.toString())
                    .append("%') ");
        }
        
        // The parentheses keep the ORs together as one term when the caller ANDs it.
        return " ("+where.toString()+")";
    }
}
