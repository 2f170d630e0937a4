/*
 * Builds a lookup from written Spanish number words to decimal strings, covering 1 to 999 plus
 * "cien" and "mil". Each hundreds word, or none, is paired either with a units or 10–29 word, or
 * with a tens word from thirty up plus an optional unit joined by " y ". Keys are trimmed, so
 * empty parts leave no stray spaces.
 */
package org.briletia.classes;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.briletia.utilities.F;

public class Spanish
{
    public static Map<String, String> getNumbers(Context context)
    {
        Map<String, String> numbers = new HashMap<>();

        // "un", "uno" and "una" all map to 1, so several keys share a value; the empty key stands
        // for no unit.
        Map<String, String> units = new HashMap<>();
        units.put("", "0");
        units.put("un", "1");
        units.put("uno", "1");
        units.put("una", "1");
        units.put("dos", "2");
        units.put("tres", "3");
        units.put("cuatro", "4");
        units.put("cinco", "5");
        units.put("seis", "6");
        units.put("siete", "7");
        units.put("ocho", "8");
        units.put("nueve", "9");

        // Ten to twenty-nine are single words, so they are combined only with hundreds, never with
        // a tens word.
        Map<String, String> unitsDoubles = new HashMap<>();
        unitsDoubles.put("diez", "10");
        unitsDoubles.put("once", "11");
        unitsDoubles.put("doce", "12");
        unitsDoubles.put("trece", "13");
        unitsDoubles.put("catorce", "14");
        unitsDoubles.put("quince", "15");
        unitsDoubles.put("dieciséis", "16");
        unitsDoubles.put("diecisiete", "17");
        unitsDoubles.put("dieciocho", "18");
        unitsDoubles.put("diecinueve", "19");
        unitsDoubles.put("veinte", "20");
        unitsDoubles.put("veintiuno", "21");
        unitsDoubles.put("veintidós", "22");
        unitsDoubles.put("veintitrés", "23");
        unitsDoubles.put("veinticuatro", "24");
        unitsDoubles.put("veinticinco", "25");
        unitsDoubles.put("veintiséis", "26");
        unitsDoubles.put("veintisiete", "27");
        unitsDoubles.put("veintiocho", "28");
        unitsDoubles.put("veintinueve", "29");

        // Tens begin at thirty because 20–29 live in unitsDoubles; the empty key selects the
        // branch that uses those single words.
        Map<String, String> tensSingles = new HashMap<>();
        tensSingles.put("", "0");
        tensSingles.put("treinta", "30");
        tensSingles.put("cuarenta", "40");
        tensSingles.put("cincuenta", "50");
        tensSingles.put("sesenta", "60");
        tensSingles.put("setenta", "70");
        tensSingles.put("ochenta", "80");
        tensSingles.put("noventa", "90");

        Map<String, String> hundredSingles = new HashMap<>();
        hundredSingles.put("", "0");
        hundredSingles.put("ciento", "100");
        hundredSingles.put("doscientos", "200");
        hundredSingles.put("trescientos", "300");
        hundredSingles.put("cuatrocientos", "400");
        hundredSingles.put("quinientos", "500");
        hundredSingles.put("seiscientos", "600");
        hundredSingles.put("setecientos", "700");
        hundredSingles.put("ochocientos", "800");
        hundredSingles.put("novecientos", "900");

        for (Map.Entry<String, String> hundred : hundredSingles.entrySet())
        {
            for (Map.Entry<String, String> tens : tensSingles.entrySet())
            {
                // Without a tens word the hundred is followed by a 0–29 word: "ciento" with "doce"
                // gives "ciento doce" = 112. The empty hundred with the empty unit yields the key
                // "" mapped to "0".
                if (tens.getKey().isEmpty())
                {
                    Map<String, String> unitsAll = new HashMap<>();
                    unitsAll.putAll(units);
                    unitsAll.putAll(unitsDoubles);

                    for (Map.Entry<String, String> unit : unitsAll.entrySet())
                    {
                        int iHundred = F.toIntSafe(hundred.getValue());
                        int iUnit = F.toIntSafe(unit.getValue());
                        int sum = iHundred + iUnit;
                        String key = (hundred.getKey() + " " + unit.getKey()).trim();
                        numbers.put(key, Integer.toString(sum));
                    }
                }
                else
                {
                    for (Map.Entry<String, String> unit : units.entrySet())
                    {
                        int iHundred = F.toIntSafe(hundred.getValue());
                        int iTens = F.toIntSafe(tens.getValue());
                        int iUnit = F.toIntSafe(unit.getValue());

                        // A tens word is at least thirty, so this sum is always positive and every
                        // pair is stored.
                        int sum = iHundred + iTens + iUnit;
                        if (sum > 0)
                        {
                            // " y " is inserted only when there is a unit: "doscientos",
                            // "treinta", "dos" gives "doscientos treinta y dos" = 232, an empty
                            // unit gives "doscientos treinta" = 230, and an empty hundred trims to
                            // "treinta y uno" = 31.
                            String connectWord = iUnit == 0 ? "" : " y ";
                            String key = (hundred.getKey() + " " + tens.getKey() + connectWord + unit.getKey()).trim();
                            numbers.put(key, Integer.toString(sum));
                        }
                    }
                }
            }
        }

        // 100 on its own is "cien"; only its combinations use "ciento".
        numbers.remove("ciento");
        numbers.put("cien", "100");

        // highest value
        numbers.put("mil", "1000");

        return numbers;
    }
}
