/*
 * Builds the SQL text that searches the cache table for species whose alias1, and alias2 when
 * enabled, matches typed text, filtered by group and optionally by multimedia, and sorted by a
 * user setting. Matching runs in numbered phases, each tagged with a constant fase column. With
 * the begin filter setting, a single phase 5 query matches from the start of names. Otherwise
 * phases 1 to 4 are joined with UNION, running from exact or whole-word-at-start matches down to
 * substring matches, and ORDER BY fase puts stronger matches first. whereStatement assembles the
 * conditions, likeClause picks the pattern for a phase, and getWhereWithSpaces expands multi-word
 * input.
 */
package org.briletia.database;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;

public class SpeciesSelectClass {

    /**
    *
    * @param context Voor controle op aantal spaties --> bericht dan aan gebruiker
    * @param groupId Groep waarin we zoeken
    * @param langId Taal
    * @param text Voer-text
    * @param firstColumn Bepaalt of op name1 of name2 gesorteerd wordt
    * @param onlyMultimedia Alleen soorten met multimedia
    * @return De SQL statement voor de Select binnen het venster
    */
   public static String speciesSelectClauseString(Context context, int groupId, int langId, String text, String firstColumn, boolean onlyMultimedia){
       // do not allow quote character in sql string
       text=text.replace("'", "");

       Settings settings = new Settings(context);
       final String cache = "cache";
       String secondColumn = "name1";
       String[] columns = new String[] {"_id", "species_id", "name1", "name2", "alias1", "alias2", "rarity", "last_used"};

       // bepaal veld naar waar gesorteerd wordt
       if ((settings.getGroupId() <= 0) && !firstColumn.equals("name1"))
           secondColumn = "name2";

       String[] sortColumns;
       String[] sortDirections;
       // "recent" sorts newest last_used first, then by name; "alfa" sorts by name only; "auto"
       // and any unknown value sort by rarity, then by name.
       switch (settings.getSpeciesSortOrder())
       {
           case "recent":
               sortColumns = new String[]{"last_used", secondColumn};
               sortDirections = new String[] {"DESC", "ASC"};
               break;

           case "alfa":
               sortColumns = new String[]{secondColumn};
               sortDirections = new String[] {"ASC"};
               break;

           default:
           case "auto":
               sortColumns = new String[]{"rarity", secondColumn};
               sortDirections = new String[] {"ASC", "ASC"};
               break;
       }

       // if setting is that filtering should only occur on the beginning of words,
       // then there's no need for searches that include non-begin word matches
       String query;
       if (settings.getBeginFilter()) {
           query =
                   selectStatement(5, columns)
                           + " FROM " + cache + " "
                           + whereStatement(context, 5, groupId, langId, text, onlyMultimedia) + " "
                           + " GROUP BY " + "alias1" + " "
                           + orderStatement(sortColumns, sortDirections);
       } else {
           // Phases 1 and 2 can match the same species, and UNION keeps such rows apart because
           // their fase differs; the outer SELECT DISTINCT, which leaves fase out, collapses them.
           String sql =
                   selectDistinctStatement(columns) + " FROM (";
                   query = sql
                       + selectStatement(1, columns) + " "
                              + " FROM " + cache + " "
                              + whereStatement(context, 1, groupId, langId, text, onlyMultimedia) + " "
                              + " GROUP BY " + "alias1" + " "
                              +  " UNION "
                           + selectStatement(2, columns) + " "
                              + " FROM " + cache + " "
                              + whereStatement(context, 2, groupId, langId, text, onlyMultimedia) + " "
                              + " GROUP BY " + "alias1" + " "
                              +  " UNION "
                           + selectStatement(3, columns) + " "
                              + " FROM " + cache + " "
                              + whereStatement(context, 3, groupId, langId, text, onlyMultimedia) + " "
                              + " GROUP BY " + "alias1" + " "
                              +  " UNION "
                           + selectStatement(4, columns) + " "
                              + " FROM " + cache + " "
                              + whereStatement(context, 4, groupId, langId, text, onlyMultimedia) + " "
                              + " GROUP BY " + "alias1" + " "
                           + ") "
                           + orderStatement(sortColumns, sortDirections) + " "
                           + " LIMIT 10000";
       }

       return query;
   }

   private static String selectDistinctStatement(String[] columns)
   {
       return "SELECT DISTINCT " + F.stringJoin(",", columns);
   }

   private static String selectStatement(int fase, String[] columns)
   {
       // The phase becomes a literal column, e.g. phase 2 gives "SELECT 2 AS fase,
       // _id,species_id,...", which orderStatement sorts on first.
       return "SELECT " + fase + " AS fase, " + F.stringJoin(",", columns);
   }

   private static String orderStatement(String[] columns, String[] order)
   {
       // fase is always the first key; columns and order are paired by index, so they must have
       // equal length, e.g. "ORDER BY fase , rarity ASC, name1 ASC".
       StringBuilder orderClause = new StringBuilder(" ORDER BY fase ");
       for (int i=0; i<columns.length; i++)
       {
           orderClause.append(", ").append(columns[i]).append(" ").append(order[i]);
       }
       return orderClause.toString();
   }

   private static String whereStatement(Context context, int fase, int groupId, int langId, String text, boolean onlyMultimedia)
   {
       StringBuilder sbWhere = new StringBuilder();

       switch (groupId)
       {
       // -100 means the collection groups: their ids are read from a SpeciesDB cursor into an IN
       // list, and that database is opened and closed on each call, so once per phase in the UNION
       // form.
       case -100:
           sbWhere.append(" WHERE group_id IN (");
           SpeciesDB db = new SpeciesDB(context).open();
           Cursor c = db.getCollectionGroupCursor();
           boolean eerste = true;
           while (c.moveToNext())
           {
               if (!eerste)
                   sbWhere.append(",");
               eerste = false;

               sbWhere.append(c.getInt(0));
           }
           sbWhere.append(") ");
           c.close();
           db.close();
           break;
       case 0:
           // Alle groepen: geen filter op groep
           break;
       default:
           sbWhere.append(" WHERE group_id=").append(groupId);
           break;
       }

       String clause1 = likeClause(context, fase, text, "alias1");
       if (clause1.length()>0)
       {
           // Every groupId other than 0 has already written a WHERE above, so the text condition
           // joins with AND; for 0 it opens the WHERE itself.
           if (groupId != 0)
               sbWhere.append(" AND ");
           else
               sbWhere.append(" WHERE ");

           if (F.showSecondairyName(context, langId))
           {
               String clause2 = likeClause(context, fase, text, "alias2");
               sbWhere.append(" ((").append(clause1).append(") OR (").append(clause2).append("))");
           }
           else
               sbWhere.append(" (" + clause1 + ")");
       }

       if (onlyMultimedia)
       {
           // The builder can still be empty here: with group 0, phases 4 and 5 add no text
           // condition when the text is empty, while phases 1 to 3 always add one.
           if (sbWhere.length() == 0)
               sbWhere.append(" WHERE " + "multimedia" + "!=0");
           else
               sbWhere.append(" AND " + "multimedia" + "!=0");
       }

       return sbWhere.toString();
   }

   private static String likeClause(Context context, int fase, String text, String fieldName)
   {
       String likeClause = "";
       switch (fase)
       {
       case 1:
           likeClause = likeClause_1(text, fieldName);
           break;
       case 2:
           likeClause = likeClause_2(text, fieldName);
           break;
       case 3:
           // Phase 3 takes names that start with the text but excludes what the phase 1 and 2
           // patterns already match, so those rows are not repeated under phase 3.
           String cl1 = "(" + negative(likeClause_1(text, fieldName)) + ")";
           String cl2 = "(" + negative(likeClause_2(text, fieldName)) + ")";
           String cl3 = likeClause_3(text, fieldName);
           likeClause = cl1 + " AND " + cl2 + " AND (" + cl3 + ")";
           break;

       case 4:
           String cl4 = likeClause_4(context, text, fieldName);
           // With empty text likeClause_4 returns an empty string, and phase 4 then adds no text
           // condition at all.
           if (cl4.length()>0)
           {
               cl1 = "(" + negative(likeClause_1(text, fieldName)) + ")";
               cl2 = "(" + negative(likeClause_2(text, fieldName)) + ")";
               String cl3b = "(" + negative(likeClause_3(text, fieldName)) + ")";
               likeClause = cl1 + " AND " + cl2 + " AND " + cl3b + " AND (" + cl4 + ")";
           }
           break;

       case 5:
           likeClause = likeClause_5(context, text, fieldName);
           break;
       }

       return likeClause;
   }

   private static String negative (String criterium)
   {
       // Negates an OR of LIKE terms by De Morgan: "a LIKE 'x' OR a LIKE 'x %'" becomes "a NOT
       // LIKE 'x' AND a NOT LIKE 'x %'". It depends on the exact spacing and quotes that
       // likeClause_1 to _3 produce.
       String negative = criterium.replace(" LIKE '", " NOT LIKE '");
       negative = negative.replace("' OR ", "' AND ");
       return negative;
   }

   /**
    * Naam is gelijk aan de tekst of begint met de tekst als heel woord
    */
   private static String likeClause_1(String text, String fieldName)
   {
       // With text "grey" this matches "grey" and "grey heron" but not "greylag".
       return fieldName + " LIKE '" + text + "'"
           + " OR "
           + fieldName + " LIKE '" + text + " %'";
   }

   /**
    * Tekst komt als heel woord midden in of aan het eind van de naam voor
    */
   private static String likeClause_2(String text, String fieldName)
   {
       // With text "heron" this matches "grey heron" and "grey heron chick", but not "heron"
       // alone, which needs the leading space.
       return   fieldName + " LIKE '% " + text + " %'"
           + " OR "
           + fieldName + " LIKE '% " + text + "'";
   }

   /**
    * Naam begint met de tekst
    */
   private static String likeClause_3(String text, String fieldName)
   {
       return   fieldName + " LIKE '" + text + "%'";
   }

   /**
    * Tekst komt ergens in de naam voor; bij spaties via getWhereWithSpaces
    */
   private static String likeClause_4(Context context, String text, String fieldName)
   {
       String like = "";
       if ((text != null) && (text.length() > 0))
       {
           if (text.contains(" "))
               like += getWhereWithSpaces(context, text, fieldName);
           else
               like += " " + fieldName + " LIKE '%" + text + "%'";
       }
       
       return like;
   }
   
   /**
    * Naam begint met de tekst; bij spaties via getWhereWithSpaces
    */
   private static String likeClause_5(Context context, String text, String fieldName)
   {
       String like = "";
       if ((text != null) && (text.length() > 0))
       {
           if (text.contains(" "))
               like += getWhereWithSpaces(context, text, fieldName);
           else
               like += " " + fieldName + " LIKE '" + text + "%'";
       }
       
       return like;
   }
   
   /**
    * Levert deel na Where voor zoekteksten met spaties.
    * Spaties worden afwisselend als spatie of als '-' gezocht, aan het begin van de naam
    * of na een spatie in de naam. Bij meer dan 8 spaties krijgt de gebruiker een melding.
    */
   private static String getWhereWithSpaces (Context context, String text, String fieldName)
   {
       // Query vormen
       String your_like_query = "";

       // Spaties alle voorzien %   altijd mag er een andere waarde komen
       String searchstring2 = text.replace( " ", "% ");

       // Spaties-locaties opzoeken
       List<Integer> space_pos = new ArrayList<Integer>();
       // Text "great tit" becomes "great% tit" here, so anything may come before the space, and
       // the space positions are taken from this widened string.
       int lengte = searchstring2.length();
       for (int pos=0; pos<lengte; pos++)
           if (searchstring2.startsWith(" ", pos))
               space_pos.add(pos);

       int num_spaces = space_pos.size();
       if (num_spaces > 8)
       {
           ToastCompat.makeText(context, R.string.NUM_SPACES_MAX_8, Toast.LENGTH_SHORT).show();
           // " 0 " is a constant false condition, so the search returns no rows; 8 spaces already
           // give 256 variants and 512 LIKE terms.
           return " 0 ";
       }

       // Voor elke combinatie een variant van de searchstring maken
       StringBuilder sb = new StringBuilder(searchstring2);
       for (int comb=0; comb<Math.pow(2, num_spaces); comb++)
       {
           // Setting bit num_spaces and then dropping the leading 1 pads comb to num_spaces
           // digits: with 2 spaces, comb 1 gives "101", then "01", so the first space becomes '-'
           // and the second stays ' '.
           String binary_string = Integer.toBinaryString(comb | (1 << num_spaces)).substring(1);
           for (int space=0; space < binary_string.length(); space++)
           {
               // Every space position is rewritten on each pass, so the reused builder carries
               // nothing over from the previous combination.
               int pos = space_pos.get(space);
               sb.setCharAt(pos, (binary_string.charAt(space) == '1') ? ' ' : '-');
           }

           if (comb > 0)
               your_like_query += " OR ";
           // Each variant yields two terms: the name starts with it, or it follows a space inside
           // the name. For "great tit" the variants are "great%-tit" and "great% tit".
           your_like_query += "("
               + fieldName + " LIKE '"
               + sb.toString() + "%"
               + "') ";
           your_like_query += " OR "
               + "("
               + fieldName + " LIKE '% "
               + sb.toString() + "%"
               + "') ";
       }
       // The outer parentheses keep all the OR terms together when the caller joins this with AND.
       your_like_query = " (" + your_like_query + ")";

       return your_like_query;
   }
}
