/*
 * Keeps a fixed set of Dutch HTML texts in a local SQLite database and returns the one that fits a
 * sighting's species, activity and plumage ids. reload empties both tables, stores each text once
 * in the message table and links id combinations to it in message_species. getMelding joins the
 * two tables and, when no link fits, falls back to two texts kept only in code. showMelding wraps
 * a chosen text in a full HTML page and opens another screen with it. Only open sets the db field,
 * so it must come before delete, reload, getMelding and executesql.
 */
package org.briletia.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.briletia.multimedia.ShowHtmlActivity;

/**
 * An instance can run queries only between open and close. The static delete(Context) is the one
 * member that needs neither an instance nor an open handle.
 */
public class MessageDB {
	
	// database
    private SQLiteDatabase db;
    /**
     * Built once in the constructor. open takes the handle from it and close goes through it, so
     * the handle in db is always obtained and released by this helper.
     */
    private final DbHelper dbHelper;
    /**
     * Read only by showMelding, as the context the Intent is built from. The Activity passed there
     * is what actually starts the new screen.
     */
    private final Context ctx;

	/**
	 * Handed to the helper in the constructor together with DATABASE_NAME. Nothing else in this
	 * class reads it.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Holds one row per text: the generated _id and the HTML in the text column. getMelding
	 * aliases this table as m.
	 */
	public static final String DATABASE_TABLE_MELDING = "message";
	/**
	 * Link table, aliased ms in getMelding. Each row ties a species_id, activity_id and plumage_id
	 * to message_id, which is the _id of a text row. Several link rows may point at the same
	 * message.
	 */
	public static final String DATABASE_TABLE_MELDING_SOORT = "message_species";
	/**
	 * Used both by the helper and by the static delete(Context), so both refer to the same
	 * database file.
	 */
	public static final String DATABASE_NAME = "message7";
    /**
     * These column keys are used by reload when it writes rows. The query in getMelding spells the
     * same column names out as literals, so renaming a key here without editing that SQL would
     * break the lookup.
     */
    public static final String KEY_MESSAGE_ID = "message_id";
    public static final String KEY_SPECIES_ID = "species_id";
    public static final String KEY_ACTIVITY_ID = "activity_id";
    public static final String KEY_PLUMAGE_ID = "plumage_id";
    /**
     * Column of the message table that holds the HTML. getMelding reads it as column 0 of its
     * result.
     */
    public static final String KEY_TEXT = "text";
    /**
     * Row id of a message row. It is the value insertOrThrow returns in reload and the value
     * message_id stores.
     */
    public static final String KEY_ROWID = "_id";
	
	 /**
	  * Species ids that reload writes to species_id. getMelding compares its species_id argument
	  * against them, so callers must pass ids from the same numbering.
	  */
	 private static final int ID_BRUINVIS = 380;
	 private static final int ID_EEKHOORN = 389;
	 private static final int ID_EGEL = 390;
	 private static final int ID_HERMELIJN = 404;
	 private static final int ID_LAATVLIEGER = 410;
	 private static final int ID_MEERVLEERMUIS = 411;
	 private static final int ID_NOORDSE_STORMVOGEL = 298;
	 private static final int ID_HAAS = 401;
	 private static final int ID_WEZEL = 431;
	 private static final int ID_VOS = 428;
	 private static final int ID_WASBEERHOND = 2252;
	 private static final int ID_WASBEER = 10041;

	 /**
	  * Gets its own link row in reload, pointing at the same text as ID_WEZEL and ID_HERMELIJN.
	  */
	 private static final int ID_WEZEL_HERMELIJN = 28995;

	 /**
	  * Linked only with ID_ACT_VOGEL_DOOD, so any other activity for this species finds no row.
	  */
	 private static final int ID_GROENLING = 261771;
	
	 /**
	  * Also listed in IDS_VLEERMUIZEN. This species therefore has gewond and vangst rows pointing
	  * at the vleermuizenId text and four dood-type rows pointing at the dodeVleermuisId text. The
	  * activity passed decides which text matches.
	  */
	 private static final int ID_VLEERMUIS_SPEC = 18358;

	 // PLUM
	 private static final int ID_PLUM_AMFIBIE_AFWIJKEND = 88;

	 // ACT
	 private static final int ID_ACT_VOGEL_DOOD = 17;
	 /**
	  * Never stored in a link row. getMelding returns MELDING_RINGDRAGEND for this activity only
	  * after the query finds nothing.
	  */
	 private static final int ID_ACT_VOGEL_RINGDRAGEND = 79;
	 /**
	  * The activity used by most single-species link rows. A lookup with any other activity finds
	  * no such row. For example, ID_HAAS with ID_ACT_ZOOGDIER_DOOD_KAT matches nothing, and
	  * because 3100 triggers no fallback, the result is empty.
	  */
	 private static final int ID_ACT_ZOOGDIER_DOOD = 18;
	 /**
	  * This variant and the two below it are stored only in the IDS_VLEERMUIZEN loop. For any
	  * other species they match nothing.
	  */
	 private static final int ID_ACT_ZOOGDIER_DOOD_KAT = 3100;
	 private static final int ID_ACT_ZOOGDIER_DOOD_WINDMOLEN = 3153;
	 private static final int ID_ACT_ZOOGDIER_DOOD_MAST = 3266;
	 /**
	  * Stored for several species and also part of IDS_ACTIVITEIT_GEWOND. A species without its
	  * own gewond row still gets MELDING_144 for this activity.
	  */
	 private static final int ID_ACT_ZOOGDIER_GEWOND = 2021;
	 /**
	  * Stored only for ID_LAATVLIEGER, ID_MEERVLEERMUIS and ID_VLEERMUIS_SPEC, and each of those
	  * rows points at vleermuizenId.
	  */
	 private static final int ID_ACT_ZOOGDIER_VANGST = 68;
	 
	 
	 /**
	  * Stored by reload and linked only to ID_EGEL with ID_ACT_ZOOGDIER_GEWOND. For that pair,
	  * this text is returned instead of the general MELDING_144.
	  */
	 private static final String MELDING_EGEL_GEWOND =
			 "<h3>U vindt een egel, wat nu?</h3>" +
			 "<p><em>Niet alle egels hoeven opgevangen te worden.<br /></em>"+
			 "Aangezien egels nachtdieren zijn is het normaal als u een egel in de schemering ziet rondlopen. "+
			 "Ook overdag kunt u soms een jonge gezonde egel aantreffen die wat ver van zijn moeder is afgedwaald. "+  
			"Hierbij is het van belang een uur af te wachten om te zien of zijn moeder hem komt ophalen.<br />"+
			"Regelmatig worden er bij de opvang zogende moeders zonder jongen binnengebracht. "+
			"Deze moeders kunnen ook overdag op zoek gaan naar voedsel.<br />"+
			"Als u een egel op straat ziet lopen die verder gezond is, is het verstandig op hem/haar te verplaatsen "+
			"naar een veiligere locatie (bijvoorbeeld unUpload in berm of bij de bosrand).<br />"+
			"Laat een nest jonge egels met rust. De moeder komt pas terug als u weg bent.<br />"+
			"Handel alleen als u certain weet dat het nest voorgoed verlaten is!</p>" +
			"<h3>Welke egels hebben w&eacute;l hulp nodig:</h3>" +
			"<ul><li>een egel die gewond is (aanval door hond "+
			"kat of ander dier, verkeersslachtoffer, door maaiwerkzaamheden enz.)</li>" +
			"<li>een egel die overdag op een open plek of op straat wordt gevonden en geen aanstalten maakt te vluchten</li>"+
			"<li>een egel met vliegeneitjes (lijken net kleine rijstkorreltjes) en/of v&eacute;&eacute;l vlooien/teken</li>"+
			"<li>een hoestende egel</li>"+
			"<li>een egel die languit ligt en zich bij aanraking niet oprolt</li>"+
			"<li>een bijna verdronken egel</li>"+
			"<li>een egel die in rondjes loopt, wankelt of omvalt of schuddende bewegingen maakt bij het lopen</li>"+
			"<li>een egel die verstrikt is geraakt (fruitnet, gaas, elastiek oid.)</li></ul>"+ 
			"<h4><strong><span style=\"color: #ff0000;\"> </span></strong><span style=\"color: #0000ff;\">"+
			"Bel bij twijfel altijd met de egelopvang: 0628412700.</span></h4>"+
			"<p>&nbsp;</p>"+
			"<h3>Vervoer van een zieke egel</h3><p>"+ 
			"Vaak zijn egels door ziekte of verwonding onderkoeld. "+
			"Vervoer ze dan in een kartonnen doos met een in een handdoek "+ 
			"gerolde plastic fles gevuld met warm water (als kruik).<br />" +
			"Als het even duurt voor u de egel naar de opvang kan brengen zorg dan voor een bakje met water "+
			"<strong>(g&eacute;&eacute;n melk!) </strong>"+
			"en wat kattenvoer op een schoteltje.</p>"+
			"Bel direct met de opvang, ga vooral niet zelf dokteren, "+
			"egels zijn sterke dieren die er voor een ongeoefend oog misschien gezond uitzien, terwijl ze zich wel degelijk "+
			"in een kritieke  toestand kunnen bevinden en snelle professionele behandeling nodig hebben.</p>" +
			"<h3>Bijvoeren</h3>" +
			"<p>Er is geen enkel bezwaar tegen om egels te voeren, als het maar bijvoeren is. Als er in oktober al nachtvorst is, " +
			"zullen veel eerstejaarsegels moeite hebben om voldoende vetreserves op te bouwen voor de winterslaap. " +
			"Vooral voor hen is het erg aan te bevelen om ze bij te voeren.<br />" +
			"Geef kattenvlees uit blik, kattenbrokken, meelwormen, gekookt ei en fruit. Geef water te drinken, "+
			"nooit melk. Zet het eten onder een omgekeerd kistje met een klein gat er in, zodat de katten er niet bij kunnen.<br />" +
			"NB: Egels die worden bijgevoerd gaan wel later in winterslaap. Dat is geen bezwaar voor egels.</p>" +
			"<p>&copy; bron: http://www.egelopvang.nl";
	 
	 /**
	  * Linked only for ID_BRUINVIS with ID_ACT_ZOOGDIER_DOOD. For the same activity, the ids in
	  * IDS_ZEEZOOGDIEREN get MELDING_ZEEZOOGDIER_DOOD instead.
	  */
	 private static final String MELDING_BRUINVIS_DOOD =
			"<b>Noteer ter plekke:</b>" +
			"<p><ul>" +
			"<li>Vinddatum</li>" +
			"<li>Vindplaats (provincie, plaats, dichtstbijzijnde strandpaal)</li>" +
			"<li>Lengte, gemeten in rechte lijn van snuit tot punt van de staart</li>" +
			"<li>Mannetje of vrouwtje?</li>" +
			"<li>Naam, adres en telefoonnummer van de melder</li>" +
			"<li>Bijzonderheden, bijv. pas dood, lang dood, intact of gewond, verstrikt in net, etc.</li>" +
			"</ul><br><br>" +
			"<b>Maak een digitale foto van het kadaver</b><br>(fotografeer hele dier van de onder-, boven- en zijkant)." +
			"<br><br>" +
			"<b>Bel:</b>" +
			"<br><table>" +
			"<tr><td>Wadden, Friesland en Groningen:</td><td>Pieterburen 0595 - 52 65 26</td></tr>" +
			"<tr><td>Texel:</td><td>Ecomare 0222 - 317 741, 06 - 5157 1878</td></tr>" +
			"<tr><td>Noord-Holland:</td><td>Kees Visser - 06 - 00 000 001 bij geen gehoor Joost Smit 06 - 00 00 00 02</td></tr>" +
			"<tr><td>Zuid-Holland:</td><td>EHBZ 06 - 249 192 80</td></tr>" +
			"<tr><td>Zeeland:</td><td>EHBZ 06 - 537 636 28</td></tr>" +
			"</table>" +
			"<p>&copy; bron: http://www.walvisstrandingen.nl";
			 
	
	 /**
	  * Stored as a single row that is shared by ID_BRUINVIS and by every id in IDS_ZEEZOOGDIEREN
	  * for ID_ACT_ZOOGDIER_GEWOND.
	  */
	 private static final String MELDING_ZEEZOOGDIER_GEWOND =
				"<h3><b>Ziek/gewond zeezoogdier</b></h3>" +
				"Bel direct met S.O.S. Dolfijn in Harderwijk, tel. 06-65098576." +
				"<p>&copy; bron: http://www.walvisstrandingen.nl";
	 
	  
	 /**
	  * Linked to each IDS_ZEEZOOGDIEREN id with ID_ACT_ZOOGDIER_DOOD.
	  */
	 private static final String MELDING_ZEEZOOGDIER_DOOD =
			"<b>Noteer ter plekke:</b>" +
			"<p><ul>" +
			"<li>Vinddatum</li>" +
			"<li>Vindplaats (provincie, plaats, dichtstbijzijnde strandpaal)</li>" +
			"<li>Lengte, gemeten in rechte lijn van snuit tot punt van de staart</li>" +
			"<li>Mannetje of vrouwtje?</li>" +
			"<li>Naam, adres en telefoonnummer van de melder</li>" +
			"<li>Bijzonderheden, bijv. pas dood, lang dood, intact of gewond, verstrikt in net, etc.</li>" +
			"</ul><br><br>" +
			"<b>Maak een digitale foto van het kadaver</b><br>(fotografeer hele dier van de onder-, boven- en zijkant)." +
			"<br><br>" +
			"<b>Bel onmiddelijk met de Strandingenco&ouml;rdinator van Naturalis: 071 - 5687 600</b><p>" +
			"&copy; bron: http://www.walvisstrandingen.nl";
	 
	 /**
	  * Never written to the database. getMelding returns it directly when no link row matches and
	  * the activity is in IDS_ACTIVITEIT_GEWOND, so a change to this text takes effect without a
	  * reload.
	  */
	 private static final String MELDING_144 =
	 		 	"<h1>Wanneer 144 bellen?</h1>" +
	 		 	"<p>Als een dier in nood is, belt u het alarmnummer 144. Het telefoonnummer is 24 uur per dag, 7 dagen per week, " +
	 		 	"bereikbaar tegen lokaal tarief. Is 144 om technische redenen niet bereikbaar? Bel dan het landelijke " +
	 		 	"politienummer 0900-8844, of voor spoed 112.</p>" +
	 		 	"<h2>Waarvoor kunt u bellen naar 144?</h2>" +
	 		 	"<ul> <li><h3>Dieren in acute nood of gewonde dieren </h3>Als u een hulpbehoevend dier aantreft, verleent u eerst zelf " +
	 		 	"zorg aan het dier. Dit bent u zelfs verplicht volgende de Gezondheids- en welzijnswet voor dieren. Bel alleen " +
	 		 	"144 als u zelf niet in staat bent om zorg te verlenen. Bijvoorbeeld als het gewonde dier naar een dierenarts moet. " +
	 		 	"Of als het dier een gevaar is voor zichzelf en de veiligheid van mensen.</li></ul> " +
	 		 	"<ul> <li><h3>Mishandelde dieren </h3>Bent u getuige geweest van dierenmishandeling? Bel dan 144. Er is sprake van " +
	 		 	"dierenmishandeling wanneer een dader opzettelijk en zonder reden een dier pijn doet of verwondt. Bij mishandeling " +
	 		 	"van dieren is de verklaring van 1 of meer ooggetuigen vaak nodig om de dader(s) te kunnen aanspreken of te vervolgen.</li></ul> " +
	 		 	"<ul> <li><h3>Verwaarloosde dieren </h3>Bel 144 als u in uw omgeving dieren ziet die worden verwaarloosd. " +
	 		 	"Denk aan dieren die onvoldoende voer, water of medische zorg krijgen van de eigenaar. Of als de vacht, nagels, " +
	 		 	"hoeven of gebit van de dieren niet worden verzorgd.</li></ul> " +
	 		 	"<ul> <li><h3>Onvoldoende huisvesting voor dieren </h3>Ziet u dat een hond buiten wordt gehouden in een veel te klein " +
	 		 	"hok? Of is er iets anders mis met de huisvesting van een dier? Bel dan 144. De huisvesting van dieren moet aan " +
	 		 	"wetten en regels voldoen. Regels voor honden die buiten gehouden worden, staan bijvoorbeeld in het Waak-en " +
	 		 	"heemhondenbesluit. En een fokker of een pension voor honden of katten moeten voldoen aan het Honden- en kattenbesluit " +
	 		 	"1999. Geldt er geen wet of regeling? Dan wordt per geval bekeken of het welzijn van het dier in het geding is.</li></ul> " +
	 		 	"<h2>Wat moet u doorgeven bij een melding?</h2>" +
	 		 	"<p>Om uw melding zo goed mogelijk te kunnen registreren, vraagt de centrale" +
	 		 	"medewerker in ieder geval:</p>" +
	 		 	"<ul> <li>om welk dier (of dieren) het gaat;</li>" +
	 		 	"<li>de exacte locatie van het dier;</li> " +
	 		 	"<li>wat er precies aan de hand is;</li> " +
	 		 	"<li>uw name, adres, woonplaats en telefoonnummer.</li></ul>" +
	 		 	"<p>&copy; bron: http://www.rijksoverheid.nl/";

	 /**
	  * Also kept only in code, and returned for ID_ACT_VOGEL_RINGDRAGEND when no link row matches.
	  * Unlike the other fragments it contains newline characters, which HTML rendering treats as
	  * plain whitespace; the line breaks come from the br tags.
	  */
	 private static final String MELDING_RINGDRAGEND =
			 "<h3>Ringmeldingen</h3>" +
			 "<p>Veel ringmeldingen gaan verloren, doordat mensen niet weten wat ze met een gevonden of een afgelezen " +
			 "ring moeten doen. Via onderstaande url kun je ringmeldingen plaatsen en vragen stellen hoe te handelen bij " +
			 "gevonden of afgelezen ringen. Veel informatie is daar al te vinden.<br>\n<br>\n" +
			 "Voorbeelden van ringen:<br>\n" +
			 "Pootring (aluminium, kleurring, gemengd)<br>\n" +
			 "Halsring (ganzen en zwanen)<br>\n" +
			 "Snavelschild (bij eenden)<br>\n" +
			 "Wingtag (een merk op de vleugel)<br>\n" +
			 "<br>\n" +
			 "Voorbeelden van ringprojecten:<br>\n" +
			 "Grauwe Gans<br>\n" +
			 "Kolgans<br>\n" +
			 "Zilvermeeuwen<br>\n" +
			 "Kleine mantelmeeuwen<br>\n" +
			 "Aalscholvers<br>\n" +
			 "Klapekster<br>\n" +
			 "<br>\n" +
			 "Ringmeldingen kunt u hier doen:<br>" +
			 "<a href=\"http://forum.waarneming.nl/smf/index.php?topic=9452.0\">http://forum.waarneming.nl/smf/index.php?topic=9452.0</a><br>\n" +
			 "of mailen naar: <a href=\"mailto:ringmelding@mail.example\">ringmelding@mail.example</a></p>";
		
	 /**
	  * Stored once, with six link rows pointing at it: the gewond and vangst activities for each
	  * of ID_LAATVLIEGER, ID_MEERVLEERMUIS and ID_VLEERMUIS_SPEC.
	  */
	 private static final String MELDING_LAATVLIEGER_MEERVLEERMUIS =
				"<h3><b>Inleiding</b></h3>" + 
				"Vleermuizen kunnen, net als de meeste andere zoogdieren, ziektes overbrengen. Vaak worden " + 
				"vleermuizen in \u00e9\u00e9n adem genoemd met hondsdolheid (rabi&euml;s). Het is echter een algemene misvatting " +
				"dat de meeste vleermuizen deze ziekte hebben. In werkelijkheid is bij slechts enkele soorten vleermuizen " +  
				"een soort hondsdolheidsvirus gevonden. Dit is niet hetzelfde virus als de klassieke hondsdolheid, " + 
				"dat bij honden en vossen kan voorkomen. Hoewel slechts een uiterst gering percentage vleermuizen " + 
				"besmet is met het virus, is het voor mensen zonder behandeling wel dodelijk.<p>" + 
				"<p style=\"color: #ff0000;\"><b>Raak vleermuizen daarom NOOIT aan!</b></p>" + 
				"<h3><b>Hondsdolheid</b></h3>" + 
				"Van de 21 in Nederland voorkomende soorten vleermuizen is bij 2 soorten vastgesteld dat deze " +
				"met hondsdolheid besmet kunnen zijn. Dit betreft de laatvlieger en de meervleermuis. Van de " +
				"laatvlieger is de laatste jaren gemiddeld 15-20% van de voor onderzoek aangeboden laatvliegers " +
				"positief op het EBL-virus getest. Het percentage besmette dieren van de totale populatie " +
				"laatvliegers in Nederland is waarschijnlijk veel kleiner.<p>Onder meervleermuizen komt het " +
				"virus nauwelijks voor. Bij recent onderzoek bleek het percentage besmette meervleermuizen " +
				"lager dan 0,01% te zijn. Bij de andere Nederlandse soorten is rabi\u00ebs niet aangetoond. Omdat " +
				"de verschillende soorten vleermuizen lastig te herkennen zijn, is het toch belangrijk om altijd " +
				"alert te zijn. Overigens is bij de meest voorkomende vleermuis in Nederland - de gewone " +
				"dwergvleermuis - het virus nooit gevonden, ook niet buiten Nederland.<p>&copy; bron: http://www.vleermuis.net/";
		
	/**
	 * Linked to ID_HAAS with ID_ACT_ZOOGDIER_DOOD only.
	 */
	private static final String MELDING_HAAS = "<h3>LET OP: Hazenpest!</h3>" +
		"<p><b>Meld dode hazen</b></p>" +
		"<p>Treft u in Nederland (meerdere) dode hazen (of andere dieren) in het veld aan, meld dit " +
		"<a href=\"https://www.dwhc.nl/report.html\">hier</a>. In overleg kan worden besloten tot onderzoek van de aangetroffen dieren.";

	/**
	 * Linked to ID_GROENLING with ID_ACT_VOGEL_DOOD only.
	 */
	private static final String MELDING_DODE_GROENLING =
		"<h3>Dode Groenling? Help mee met het onderzoek</h3>" +
		"<br>De Groenling staat dit jaar extra in de belangstelling bij het Dutch Wildlife Health Centre (DWHC), het centrum dat " +
		"ziekten onder in het wild levende dieren in Nederland signaleert en onderzoekt. Het DWHC roept samen met Sovon, het " +
		"Vogeltrekstation en Universiteit Utrecht op om dood gevonden Groenlingen te melden.<br><br>" +
		"Zie <a href=\"https://www.sovon.nl/nl/actueel/nieuws/dode-groenling-help-mee-met-het-onderzoek\">" +
		"https://www.sovon.nl/nl/actueel/nieuws/dode-groenling-help-mee-met-het-onderzoek</a>.";
	 
	/**
	 * Linked to ID_VOS with ID_ACT_ZOOGDIER_DOOD only.
	 */
	private static final String MELDING_DODE_VOS =	
		"<p>Vindt u meer dode vossen dan normaal of een vos die afwijkend gedrag vertoonde voordat hij doodging, " +
		"meld deze dan via het <a href=\"https://www.dwhc.nl/meldingsformulier/\" target=\"_blank\">meldformulier</a> " +
		"op de website van DWHC. Daarnaast ontvangen wij ook graag meldingen van dode vossen met schurftachtige, kale plekken.</p>";

	/**
	 * Stored as eekhoorn2Id. Its link rows use activity 0 and plumage 0, so it matches every
	 * activity for the ids in IDS_EEKHOORN_EXOTEN. By contrast, MELDING_EEKHOORN needs
	 * ID_ACT_ZOOGDIER_DOOD.
	 */
	private static final String MELDING_EEKHOORN_EXOOT =
		"<p>In de omgeving van Weert is omstreeks 1998 een aantal Pallas\u2019 eekhoorns ontsnapt. In de jaren erna is uiteindelijk een populatie " +
		"ontstaan van enkele 100-en dieren. De Pallas\u2019 eekhoorn is een exotische diersoort, oorspronkelijk afkomstig uit China, die schade " +
		"veroorzaakt aan huizen, bomen, kabels en ook de inheemse rode eekhoorn verdringt. Sinds 2011 worden de aanwezige dieren weggevangen " +
		"en ondergebracht in dierentuinen en dierenparken in heel Europa. In Nederland zijn inmiddels 246 dieren gevangen, met in 2013 de laatste " +
		"vangsten. Daarmee leek de populatie vrijwel geheel weggevangen te zijn, al werd er vermoed dat er nog enkele dieren aanwezig moesten zijn. " +
		"Begin oktober 2015 werd inderdaad nog een dier gemeld. De dag erna is het dier gevangen en ondergebracht in een opvangcentrum. Daarmee komt " +
		"het number gevangen eekhoorns in Nederland op 247.<p>" +
		"<b>Mocht u een Pallas\u2019 eekhoorn signaleren, een olijfgroene eekhoorn met een ronde kop, witte pluim aan de staart, rode buik en \u2018kale\u2019 oortjes, geef dan a.u.b. de melding door op: " +
		"<a href=\"mailto:info@zoogdiervereniging.nl\">info@zoogdiervereniging.nl</a>. Meer informatie over het wegvangen van de Pallas\u2019 eekhoorns is te vinden op de " +
		"<a href=\"http://www.zoogdiervereniging.nl/pallaseekhoorn\" target=\"_blank\">Pallas-pagina</a> op de site van de Zoogdiervereniging.</b></p>";

	/**
	 * Linked through plumage rather than activity. The IDS_AMFIBIEEN_ZIEK rows carry
	 * ID_PLUM_AMFIBIE_AFWIJKEND, so a lookup needs that plumage id to reach this text.
	 */
	private static final String MELDING_AMFIBIE_AFWIJKEND =
		"<h3>HULP GEVRAAGD BIJ ONDERZOEK NAAR: Amphibiocystidium infecties bij amfibie\u00ebn in Nederland</h3>" +
		"<br>Dit seizoen doet RAVON onderzoek naar de eencellige parasiet Amphibiocystidium. We weten nog weinig van de effecten van deze parasiet op\n" +
		"inheemse soorten. De ziekte kan zich uitwendig manifesteren als blaasjes. Deze blaasjes zijn doorgaans wittig tot doorzichtig, meestal kleiner\n" +
		"dan 1 cm en kunnen op het gehele lichaam voorkomen. De blaasjes zien er verschillend uit bij de verschillende soorten. Zo hebben ge\u00efnfecteerde\n" +
		"bruine kikkers ronde blaasjes en groene kikkers blaasjes met een \u201cX\u201d of \u201cY\u201d vorm. De blaasjes bij salamanders zijn eveneens rond.\n" +
		"<br><br>" +
		"<b>Wij zijn zeer ge&euml;nteresseerd in meldingen van ge&euml;nfecteerde dieren!</b> Ge\u00efnfecteerde bruine kikkers worden dikwijls tijdens de voorjaarsmigratie\n" +
		"aangetroffen. Groene kikkers en salamanders kunnen het hele seizoen door zichtbaar ge\u00efnfecteerd aangetroffen worden. Vindt u tijdens het\n" +
		"veldwerk een ge\u00efnfecteerd dier dan zouden wij het enorm op prijs stellen als u dit DIRECT meldt! Dit kan door te mailen naar Petra\n" +
		"Jansen (<a href=\"mailto:p.jansen@mail.example\">p.jansen@mail.example</a>) en Ruben Bakker (<a href=\"mailto:r.bakker@mail.example\">r.bakker@mail.example</a>) of te bellen naar Ruben Bakker 06-00000003 / RAVON: 024-7410600.";
	
	/**
	 * Linked to ID_NOORDSE_STORMVOGEL with ID_ACT_VOGEL_DOOD only.
	 */
	private static final String MELDING_NOORDSE_STORMVOGEL =
		"<h3>OPROEP: gezocht dode Noordse Stormvogels</h3>" +
		"<p>IMARES onderzoekt de problemen rond plastic afval in zee.</p>" +
		"<p>Zeevogels en andere dieren eten per ongeluk plastic afval of raken erin verstrikt. De afdeling Ecosystemen van IMARES is " +
		"grondlegger van jaarlijks graadmeter-onderzoek aan de hoeveelheid plastics in magen van Noordse Stormvogels in de Noordzee. " +
		"Deze methode van milieu-onderzoek is in de Europese KaderRichtlijn Marien (KRM) overgenomen als basis voor zwerfvuilmonitoring in andere Europese zeegebieden. Dat betreft " +
		"deels onderzoek aan het eten van plastics door andere vogelsoorten, maar bijvoorbeeld ook zeeschildpadden, zeezoogdieren en vis in Europese wateren en elders. " +
		"Daarnaast hebben verstrikking en verspreiding van plastic afval in zee en langs kusten onze aandacht. " +
		"</p>" +
		"<p>Contactpersoon: dr. M (Martin) de Boer<br>Telefoon: 0300-000005</p>" +
		"<p><a href=\"http://www.contactpersoon.example/\">http://www.contactpersoon.example/</a></p>";

	/**
	 * Linked to ID_EEKHOORN with ID_ACT_ZOOGDIER_DOOD only.
	 */
	private static final String MELDING_EEKHOORN =
		"<p>De Zoogdiervereniging wil in samenwerking met het Dutch Wildlife Health Centre (DWHC) meer informatie verzamelen over ziekten bij eekhoorns.</p>" +
		"<p>Als de dode dieren nog vers zijn, dan kan er onderzoek plaatsvinden naar de doodsoorzaak. Bij verkeersslachtoffers, waarbij het dier nog intact is, kunnen we de eventuele aanwezigheid van ziekten onderzoeken. " +
		"Als u een verse dode (intacte) eekhoorn vindt, dan willen we u vragen zo spoedig mogelijk contact op te nemen met het DWHC en het meldingsformulier op <a href=\"http://www.dwhc.nl/\">www.dwhc.nl</a> in te vullen. "+ 
		"Zij regelen dan dat het dier bij u wordt opgehaald voor onderzoek.</p>"+
		"<p>Voor onderzoek naar onverwachte- of buitengewone sterfte en de doodsoorzaak kunt u dode wilde dieren inleveren bij <strong>d</strong><strong>w</strong><strong>hc</strong></p>" +
		"<ul><li>vul  het DWHC meldingsformulier in op  <a href=\"http://www.dwhc.nl\">www.dwhc.nl</a> onder de knop: meld hier uw dode dier</li>" +
		"<li>DWHC neemt vervolgens contact met u op</li>" +
		"<li>alleen verse dode dieren kunnen worden onderzocht (max 1 dag dood)</li>"+
		"<li>verkeersslachtoffers of doodgebeten eekhoorns moeten nog intact zijn</li>"+
		"<li>bij aanname van het dier wordt het opgehaald (postcode-adres), "+
		"dan wel kan het dier van maandag t/m vrijdag 8.30 - 16.00 u "+
		"worden ingeleverd bij de sectiezaal van Diergeneeskunde*</li>"+
		"<li>dieren koel bewaren (4&deg;C), NIET invriezen</li>"+
		"<li>dieren dubbel verpakken in twee plastic zakken, "+
		"zie handleiding op <a href=\"http://www.dwhc.nl/info.html\" target=\"_blank\">www.dwhc.nl&gt;praktische informatie</a></li></ul";
	
	/**
	 * Target of the four rows that the IDS_VLEERMUIZEN loop writes for each id.
	 */
	private static final String MELDING_DODE_VLEERMUIS =
		"<h3>Oproep: dode vleermuizen gezocht voor trainingsdoeleinden.</h3>" +
		"<p><b>Als Regelink Ecologie & landschap zijn we betrokken bij een project waarin een hond wordt opgeleid om dode vleermuizen op te sporen. " + 
		"Na een half jaar intensieve training binnen, wordt er binnenkort met de buitentraining gestart.</b></p>" +
		"<p>Voor deze trainingen hebben we dode vleermuizen nodig. Vind je een dode vleermuis? Dan zouden we die graag ontvangen." + 
		"<br><br>Neem daarvoor contact op met:<br>Sander Bos<br><a href=\"tel:0600000004\">0600000004</a>" +
		"<br><br>De kosten voor het verzenden zijn voor onze rekening. Deze kan je declareren via " +
		"<a href=\"mailto:administratie@regelink.net\">administratie@regelink.net</a><br><br>" + 
		"Uiteraard is er een ontheffing voor het vervoer en onder zich hebben van dode vleermuizen. " + 
		"We zijn alleen ge\u00efnteresseerd in legaal verkregen exemplaren." + 
		"<br><br><b>Puntje van aandacht: in verband met eventuele besmettingen is het raadzaam om handschoenen aan te doen als je een dode vleermuis oppakt.</b></p>";

	/**
	 * A single row shared by ID_WEZEL, ID_HERMELIJN and ID_WEZEL_HERMELIJN, each linked with
	 * ID_ACT_ZOOGDIER_DOOD.
	 */
	private static final String MELDING_WEZEL_HERMELIJN =
		"<h3>Hermelijn en wezel: DWHC speerpuntdieren 2017</h3>" +
		"<h4>Tekst: Eva Hendriks, DWHC</h4>" + 
		"Het Dutch Wildlife Health Centre heeft voor 2017 de twee,  in Nederland voorkomende kleine marterachtigen gekozen als speerpuntdieren: de " +
		"hermelijn (<i>Mustela erminea</i>) en de wezel (<i>Mustela nivalis</i>). Deze keuze is gemaakt omdat er nog relatief weinig bekend is over hun verspreiding " +
		"in Nederland en over de vraag aan welke ziektes zij (kunnen) sterven. Als speerpuntdieren worden de hermelijn en de wezel dit jaar in de spotlights " +
		"gezet en wordt er naar gestreefd om een aantal dodeexemplaren binnen te krijgen voor onderzoek naar de mogelijke doodsoorzaak en naar eventueel " +
		"aanwezige ziekteverwekkers. Van de ontvangen dieren zal ook monstermateriaal worden opgeslagen, zodat later eventueel retrospectief " +
		"(terugkijkend) onderzoek mogelijk is, voor het gevaler nieuwe vragen naar voren komen.<p>Waarschijnlijk kunnen niet alle gemelde dode hermelijnen " + 
		"en wezels worden onderzocht, maar elke" + 
		"melding van een dood gevonden exemplaar draagt bij aan het verkrijgen van een beter beeld van hun huidige verspreiding . Ook bij de " +
		"Zoogdiervereniging is met twee projecten speciale aandacht voor deze marterachtigen: zo zal zij in het kader van agrarisch natuurbeheer voor " +
		"het 2e jaar een monitoring uitvoeren op een drietal locaties in de provincie Noord-Brabant en zal zij ook op enkele locaties rondom Deventer " +
		"(Overijssel) onderzoek doen. " + 
		"<p><b>Zeldzaam</b><br>Zowel de hermelijn als de wezel zijn vrij zeldzaam in Nederland. Beide dieren hebben op de rode lijst de status " + 
		"\u2018gevoelig\u2019. Vanwege hun zeldzaamheid, hun redelijk verborgen leven en hun kleine afmetingen, worden er niet veel dode exemplaren " +
		"gevonden. Het is onbekend of, en zo ja, in welke mate, ziekten (mede) oorzaak zijn van de lage aantallen hermelijnen en wezels. Specifiek " +
		"onderzoek naar ziekten en doodsoorzaken bij kleine marterachtigen is tot nu toe beperkt geweest in vergelijking tot onderzoeken bij hun " +
		"grotere soortgenoten, zoals de das.<p>" +
		"<b>Ziekten</b><br>De meest bekende parasieten bij de hermelijn en de wezel zijn de rondworm <i>Skrjabingylus nasicola</i>en de zuigworm <i>Troglotrema acutum</i>. " +
		"Uit buitenlands onderzoek blijkt dat deze soorten regelmatig bij marterachtigen in voorhoofdsholtes (neussinus) worden gevonden. Bij de kleine " +
		"martersoorten (met hun kleine schedels) kunnen deze wormen zwellingen veroorzaken waardoor de schedel misvormd kan worden en kunnen doorboringen " +
		"in het voorhoofdsbeen ontstaan.Van deze twee wormen is tot nu toe alleen de rondworm Skrjabingylus nasicola in Nederland aangetroffen. " +
		"Begin jaren \u201870 is in Nederland onderzoek gedaan naar deze rondworm. Destijds heeft men een paar verzamelingen van hermelijn- en " +
		"wezelschedels onderzocht op doorboringen, waarbij gemiddeld 41 % van de hermelijnen en 56 % van de wezels dergelijke afwijkingen vertoonden " +
		"(Van Soest et al., 1972). Met de hermelijn en wezel als speerpuntdieren kan" +
		" worden onderzocht of de besmettingsgraad met genoemde rondworm is gewijzigd. Het speerpuntonderzoek kan mogelijk ook meer inzicht geven " +
		"in de vraag of de schedelafwijkingen ook de doodsoorzaak kunnen zijn.Andere ziekten die, gezien hun voedsel (o.a. muizen), bij hermelijn en " +
		"wezel zouden kunnen voorkomen, zijn toxoplasmose, tularemie (hazenpest), en trichinellose. Ook paratuberculose is een ziekte die bij hermelijn " +
		"is aangetoond, maar waarvan het effect voor het dier nog onbekend is(McDonald & Lariviere, 2001). Chronische afwijkingen zoals tumoren, hebben " +
		"waarschijnlijk geen tijd om zich te ontwikkelen, omdat hermelijn en wezel over het algemeen niet oud genoeg worden(McDonald et al, 2001). " +
		"Ze worden meestal niet ouder dan 1 \u2013 2 jaar." +
		"<p><b>Melden hermelijn en wezel</b><br>Om beter inzicht te krijgen in de verspreiding van deze kleine marterachtigen en mogelijke doodsoorzaken, " +
		"roepen de Zoogdiervereniging en DWHC het publiek op om zowel de levende als de dode dieren te melden. Meld levende zichtwaarnemingen op " +
		"www.waarneming.nl. Daarnaast vragen we om verse dode dieren (maximaal 24 uur dood) veilig te stellen (niet invriezen, wel koelen als dat kan) " +
		"en zo snel mogelijk bij DWHC aan te melden via <a href=\"https://www.dwhc.nl/meldingsformulier/\">het meldformulier</a> op de website, " +
		"zodat de dieren eventueel voor onderzoek kunnen worden opgehaald.";
	
	/**
	 * A single row shared by ID_WASBEER and ID_WASBEERHOND, both linked with ID_ACT_ZOOGDIER_DOOD.
	 */
	private static final String MELDING_DODE_WASBEER_HOND =
		"<h3>Het risico van wasbeerhonden en wasberen voor de volksgezondheid</h3>" +
		"Help mee en meld een dode wasbeerhond of wasbeer<p>De wasbeerhond (Nyctereutes procyonides) en de wasbeer (Procyon lotor) worden in Nederland " +
		"in het oostelijke grensgebied steeds vaker gezien. Beide dieren kunnen ziekteverwekkers bij zich dragen die een risico kunnen vormen voor de " +
		"gezondheid van mensen. Het Rijksinstituut voor Volksgezondheid en Milieu (RIVM) voert onderzoek uit naar de parasieten die door wasbeerhonden " +
		"en wasberen kunnen worden overgebracht naar mensen. Dit onderzoek gebeurt in samenwerking met het DWHC, dat de ingeleverde dieren verder " +
		"zal onderzoeken op het voorkomen van andere ziekten. Daarnaast wordt bij het wasbeerhondenonderzoek samengewerkt met Bureau Mulder-natuurlijk, " +
		"Altenburg & Wymenga en de Zoogdiervereniging, die ecologisch onderzoek uitvoeren naar de wasbeerhond in Nederland.<p>" +
		"<h3>Heeft u een dode wasbeerhond of wasbeer gevonden?</h3>" +
		"Laat het ons weten door melding te doen op de website van DWHC via de link " +
		"<a href=\"https://www.dwhc.nl/meldingsformulier/\">https://www.dwhc.nl/meldingsformulier/</a> " +
		"of neem telefonisch contact op met DWHC (<a href=\"tel:030-2537925\">030-2537925</a>). " +
		"Zij zorgen dat een koerier het dier bij u op komt halen.<p>" +
		"Voor vragen over dit onderzoek kunt u contact opnemen met het RIVM via " +
		"<a href=\"mailto:l.dekker@mail.example\">l.dekker@mail.example</a>";

	// zeezoogdieren
	private static final int[] IDS_ZEEZOOGDIEREN = {	
		422, 434, 435, 1375, 1376, 1389, 1391, 1752, 7744, 7759, 8093, 8099,
		9093, 9094, 10061, 18578, 18752, 20692, 20693, 20694, 20695, 20696, 20697, 70023, 70043, 70052, 80606,
		210102, 210103, 210104, 210105, 210106
	};
	
	// vleermuizen
	private static final int[] IDS_VLEERMUIZEN = {	
		18358, 159403, 1702, 1702, 18358, 20723, 21157, 27152, 373, 374, 378,
		379, 387, 396, 398, 406, 407, 411, 413, 419, 424, 425, 430, 70016, 70045, 70050, 70051, 717398, 85967
		};
	
	// exotische eekhoorns
	private static final int[] IDS_EEKHOORN_EXOTEN = {	
		1819, 201325, 27179, 27180, 27181, 27182, 29113, 81155, 82205,
		82206, 82213, 87478, 87482, 87976
	};

	/**
	 * Each id gets one row with activity 0 and plumage ID_PLUM_AMFIBIE_AFWIJKEND. Traced: species
	 * 444 with plumage 88 matches. Species 444 with activity 18 and plumage 0 matches nothing,
	 * because the row's activity is not 18, plumage 0 is excluded, and the row's plumage is not 0.
	 * Since 18 triggers no fallback either, that lookup returns an empty string.
	 */
	private static final int[] IDS_AMFIBIEEN_ZIEK =	{444, 440, 448, 534640};
	
	// activiteiten waarvoor de algemene 144-melding getoond wordt
	private static final List<Integer> IDS_ACTIVITEIT_GEWOND =	
		Arrays.asList(3146, 3145, 3144, 3147, ID_ACT_ZOOGDIER_GEWOND);
	
	/**
	 * Builds the helper only. No database is opened here, so db stays null until open is called.
	 */
	public MessageDB(Context ctx) {
		this.dbHelper = new DbHelper(ctx, DATABASE_NAME, DATABASE_VERSION);
		this.ctx = ctx;
	}
	

	/**
	 * Stores the helper's writable handle in db and returns this, so construction and opening can
	 * be chained, as in new MessageDB(ctx).open(). Every method that uses db needs this call
	 * first.
	 */
	public MessageDB open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}
	

	/**
	 * Closes through the helper, which owns the handle. After this, the instance needs open again
	 * before any further query.
	 */
	public void close() {
		dbHelper.close();
	}
	
	
	/**
	 * A null where clause deletes every row, but the tables and the file remain. reload calls this
	 * first, so repeated reloads do not pile up extra copies of every text and link.
	 */
	public void delete() {
		db.delete(DATABASE_TABLE_MELDING, null, null);
		db.delete(DATABASE_TABLE_MELDING_SOORT, null, null);
	}
	
	
	/**
	 * Returns the HTML for a species, activity and plumage triple, or an empty string when neither
	 * a link row nor a fallback applies. Worked cases: ID_EGEL with ID_ACT_ZOOGDIER_GEWOND finds
	 * its table row and returns MELDING_EGEL_GEWOND. ID_EGEL with 3146 finds no row; since 3146 is
	 * in IDS_ACTIVITEIT_GEWOND, it gets MELDING_144. Any species without a matching row and with
	 * ID_ACT_VOGEL_RINGDRAGEND gets MELDING_RINGDRAGEND.
	 */
	public String getMelding(int species_id, int activity_id, int plumage_id) {
		
		// A row matches when its species equals species_id and its activity equals activity_id, or
		// its plumage equals plumage_id, or both of its stored columns are 0, which marks a row
		// that applies to any activity and plumage of that species. For example, species
		// ID_LAATVLIEGER with activity ID_ACT_ZOOGDIER_VANGST finds the row written in reload and
		// returns the MELDING_LAATVLIEGER_MEERVLEERMUIS text. Passing 0 for activity_id also
		// matches every row stored with activity 0. A plumage_id of 0 does not match on plumage,
		// because nearly every row stores plumage 0.
		String sql = "" +
			"SELECT m.text " + 
			" FROM " +DATABASE_TABLE_MELDING+" m, "+DATABASE_TABLE_MELDING_SOORT + " ms" +
			" WHERE m._id=ms.message_id"  + 
			" AND (ms.species_id=" + species_id  + ")" +
			" AND (ms.activity_id=" + activity_id + " OR (ms.plumage_id=" + plumage_id + " AND ms.plumage_id<>0) OR (ms.activity_id=0 AND ms.plumage_id=0))";
	    // The three int parameters are concatenated into the SQL text, so no selection arguments
	    // are passed. The query has no ORDER BY, so when several rows match, the text returned is
	    // whichever row SQLite yields first.
	    Cursor c = db.rawQuery(sql, null);
	    String melding = "";   
	    // moveToFirst returns false for an empty result, and only then are the activity fallbacks
	    // tried. A table row therefore always wins, even for an activity listed in
	    // IDS_ACTIVITEIT_GEWOND.
	    if(c.moveToFirst()) {
	    	melding = c.getString(0);
	    } else if(IDS_ACTIVITEIT_GEWOND.contains(activity_id)) {
	    	// geen soortspecifieke melding: algemene tekst voor gewonde dieren
	    	melding = MELDING_144;
	    }else if(ID_ACT_VOGEL_RINGDRAGEND == activity_id) {
	    	// Reached only when no row matched and the activity is not in IDS_ACTIVITEIT_GEWOND.
	    	// Since 79 is not in that list, the order of these two checks does not change any
	    	// result.
	    	melding = MELDING_RINGDRAGEND;
	    }
	    // Closed on every path, including the empty-result path, before the string is returned.
	    c.close();
	    // Nothing applicable is signalled by an empty string rather than null, so callers can test
	    // isEmpty without a null check.
	    return melding;
	}
	
	/**
	 * Runs a single SQL statement on the open handle and returns no result. execSQL throws
	 * SQLException for invalid SQL. Needs open first.
	 */
	public void executesql(String sql) {
		db.execSQL(sql);
	}
	
	/**
	 * Static, so it works without an instance or an open handle. It removes the file that
	 * getDatabasePath resolves for DATABASE_NAME and returns File.delete's result, which is false
	 * when nothing was deleted.
	 */
	public static boolean delete(Context ctx) {
		return ctx.getDatabasePath(DATABASE_NAME).delete();
	}
	
	/**
	 * Rebuilds all content from the constants. Every text row is inserted first, because each link
	 * row needs the _id returned for its text; the link rows follow. insertOrThrow throws when an
	 * insert fails, so an exception stops reload part-way and leaves only the rows written up to
	 * that point.
	 */
	public void reload() {	
		// Clearing first is what makes reload repeatable. Without it, every call would add another
		// identical set of texts and link rows.
		delete();
		
		// A fresh ContentValues is created for every row, so no key from an earlier row, such as
		// text, carries over into a later link row.
		ContentValues vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_BRUINVIS_DOOD);
		// insertOrThrow returns the new row's _id. This value and the ones below become the
		// message_id values of the link rows.
		long bruinvisDoodId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_ZEEZOOGDIER_DOOD);
		long zeezoogdierDoodId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_ZEEZOOGDIER_GEWOND);
		// Shared target: both the ID_BRUINVIS gewond row and the gewond row of every
		// IDS_ZEEZOOGDIEREN id use this id.
		long zeezoogdierGewondId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_EGEL_GEWOND);
		long egelGewondId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_EEKHOORN);
		long eekhoornId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);

		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_LAATVLIEGER_MEERVLEERMUIS);
		// Referenced by six link rows further down.
		long vleermuizenId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_NOORDSE_STORMVOGEL);
		long stormvogelId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_HAAS);
		long haasId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_DODE_GROENLING);
		long groenlingId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_DODE_VOS);
		long vosId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
	
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_EEKHOORN_EXOOT);
		// Referenced from the IDS_EEKHOORN_EXOTEN loop, whose rows use activity 0 and plumage 0.
		long eekhoorn2Id = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_AMFIBIE_AFWIJKEND);
		long amfibieId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_DODE_WASBEER_HOND);
		// Shared by the ID_WASBEER and ID_WASBEERHOND rows.
		long wasbeerId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_WEZEL_HERMELIJN);
		// Shared by the ID_WEZEL, ID_HERMELIJN and ID_WEZEL_HERMELIJN rows.
		long wezelHermelijnId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_TEXT, MELDING_DODE_VLEERMUIS);
		// Used by all four rows written for each id in the IDS_VLEERMUIZEN loop.
		long dodeVleermuisId = db.insertOrThrow(DATABASE_TABLE_MELDING, null, vals);
	    
		// dode Bruinvis = 18, gewonde Bruinvis = 2021
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_BRUINVIS);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD);
		// With plumage 0, the plumage clause of getMelding never selects this row, and because the
		// activity is not 0, the catch-all clause does not select it either. Only a lookup with
		// ID_ACT_ZOOGDIER_DOOD reaches it. The same holds for every link row below that has a
		// non-zero activity and plumage 0.
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, bruinvisDoodId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_BRUINVIS);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_GEWOND);
		vals.put(KEY_PLUMAGE_ID, 0);
		// Points at the zeezoogdierGewondId text, the same one the loop below gives every
		// IDS_ZEEZOOGDIEREN id. The dood row above instead uses the text specific to ID_BRUINVIS.
		vals.put(KEY_MESSAGE_ID, zeezoogdierGewondId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		
		// Writes two rows per id, one dood and one gewond, so exactly these two activities match
		// for each listed species. For example, id 422 gets MELDING_ZEEZOOGDIER_DOOD with activity
		// 18 and MELDING_ZEEZOOGDIER_GEWOND with activity 2021.
		for(int id: IDS_ZEEZOOGDIEREN) {
			vals = new ContentValues();
			vals.put(KEY_SPECIES_ID, id);
			vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD);
			vals.put(KEY_PLUMAGE_ID, 0);
			vals.put(KEY_MESSAGE_ID, zeezoogdierDoodId);
			db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
			
			vals = new ContentValues();
			vals.put(KEY_SPECIES_ID, id);
			vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_GEWOND);
			vals.put(KEY_PLUMAGE_ID, 0);
			vals.put(KEY_MESSAGE_ID, zeezoogdierGewondId);
			db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		}
		
		
		// eekhoorns
		for(int id: IDS_EEKHOORN_EXOTEN) {
			// Activity 0 together with plumage 0 makes this a catch-all row. For id 1819, a lookup
			// with activity 18, 2021 or any other value matches through the last clause of
			// getMelding's query. These species therefore never reach the MELDING_144 or
			// MELDING_RINGDRAGEND fallbacks.
			vals = new ContentValues();
			vals.put(KEY_SPECIES_ID, id);
			vals.put(KEY_ACTIVITY_ID, 0);
			vals.put(KEY_PLUMAGE_ID, 0);
			vals.put(KEY_MESSAGE_ID, eekhoorn2Id);
			db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		}
		
		// amfibieën ziektes
		for(int id: IDS_AMFIBIEEN_ZIEK) {
			vals = new ContentValues();
			vals.put(KEY_SPECIES_ID, id);
			vals.put(KEY_ACTIVITY_ID, 0);
			// A non-zero plumage with activity 0 is not a catch-all, because the last clause needs
			// both columns to be 0. Matching therefore depends on the plumage clause.
			vals.put(KEY_PLUMAGE_ID, ID_PLUM_AMFIBIE_AFWIJKEND);
			vals.put(KEY_MESSAGE_ID, amfibieId);
			db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		}
		
	
		// egels
		vals = new ContentValues();
		// Only the gewond activity is linked. ID_EGEL with ID_ACT_ZOOGDIER_DOOD finds no row, and
		// since 18 is not in IDS_ACTIVITEIT_GEWOND, that lookup returns an empty string.
		vals.put(KEY_SPECIES_ID, ID_EGEL);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_GEWOND);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, egelGewondId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
	
		// eekhoorns
		vals = new ContentValues();
		// ID_EEKHOORN is not in IDS_EEKHOORN_EXOTEN, so it gets this dood-only row rather than a
		// catch-all.
		vals.put(KEY_SPECIES_ID, ID_EEKHOORN);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, eekhoornId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		
		// vleermuizen
		vals = new ContentValues();
		// Each of the three ids in this block gets a gewond row and a vangst row, both pointing at
		// the same text.
		vals.put(KEY_SPECIES_ID, ID_LAATVLIEGER);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_GEWOND);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, vleermuizenId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_LAATVLIEGER);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_VANGST);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, vleermuizenId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		
		// ID_MEERVLEERMUIS is also in IDS_VLEERMUIZEN. With ID_ACT_ZOOGDIER_DOOD it gets
		// MELDING_DODE_VLEERMUIS from the final loop; with ID_ACT_ZOOGDIER_GEWOND it gets
		// MELDING_LAATVLIEGER_MEERVLEERMUIS from this row.
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_MEERVLEERMUIS);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_GEWOND);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, vleermuizenId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_MEERVLEERMUIS);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_VANGST);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, vleermuizenId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		
		// ID_VLEERMUIS_SPEC also appears in IDS_VLEERMUIZEN, so its dood-type activities are
		// answered by the final loop with the dodeVleermuisId text.
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_VLEERMUIS_SPEC);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_GEWOND);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, vleermuizenId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_VLEERMUIS_SPEC);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_VANGST);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, vleermuizenId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
	
		// stormvogels
		vals = new ContentValues();
		// Uses ID_ACT_VOGEL_DOOD rather than ID_ACT_ZOOGDIER_DOOD, so a lookup with the latter
		// finds no row for this species.
		vals.put(KEY_SPECIES_ID, ID_NOORDSE_STORMVOGEL);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_VOGEL_DOOD);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, stormvogelId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);

		// hazen
		vals = new ContentValues();
		// A single activity only. The _KAT, _MAST and _WINDMOLEN variants do not match for this
		// species.
		vals.put(KEY_SPECIES_ID, ID_HAAS);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, haasId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		
		// groenling
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_GROENLING);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_VOGEL_DOOD);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, groenlingId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		
		// vossen
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_VOS);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, vosId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);

		// wasberen
		vals = new ContentValues();
		// ID_WASBEER and ID_WASBEERHOND get separate link rows to the one wasbeerId text, because
		// a link row carries a single species id.
		vals.put(KEY_SPECIES_ID, ID_WASBEER);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, wasbeerId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);

		// wasbeerhonden
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_WASBEERHOND);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, wasbeerId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);

		// Wezel
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_WEZEL);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, wezelHermelijnId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		
		// Hermelijn
		vals = new ContentValues();
		vals.put(KEY_SPECIES_ID, ID_HERMELIJN);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, wezelHermelijnId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
	
		// wezel of hermelijn
		vals = new ContentValues();
		// A third species id linked to the wezelHermelijnId text, so all three ids give identical
		// results for ID_ACT_ZOOGDIER_DOOD.
		vals.put(KEY_SPECIES_ID, ID_WEZEL_HERMELIJN);
		vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD);
		vals.put(KEY_PLUMAGE_ID, 0);
		vals.put(KEY_MESSAGE_ID, wezelHermelijnId);
		db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
	
	
		// vleermuizen
		for(int id: IDS_VLEERMUIZEN) {
			// Four rows per listed id, all pointing at dodeVleermuisId: one for
			// ID_ACT_ZOOGDIER_DOOD and one each for its _KAT, _MAST and _WINDMOLEN variants.
			vals = new ContentValues();
			vals.put(KEY_SPECIES_ID, id);
			vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD);
			vals.put(KEY_PLUMAGE_ID, 0);
			vals.put(KEY_MESSAGE_ID, dodeVleermuisId);
			db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);

			// kat
			vals = new ContentValues();
			// The variant activities are stored only in this loop. For an id outside
			// IDS_VLEERMUIZEN they match nothing, and since they are not in IDS_ACTIVITEIT_GEWOND,
			// such a lookup returns an empty string.
			vals.put(KEY_SPECIES_ID, id);
			vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD_KAT);
			vals.put(KEY_PLUMAGE_ID, 0);
			vals.put(KEY_MESSAGE_ID, dodeVleermuisId);
			db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);

			// mast
			vals = new ContentValues();
			vals.put(KEY_SPECIES_ID, id);
			vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD_MAST);
			vals.put(KEY_PLUMAGE_ID, 0);
			vals.put(KEY_MESSAGE_ID, dodeVleermuisId);
			db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
			
			// windmolen
			vals = new ContentValues();
			vals.put(KEY_SPECIES_ID, id);
			vals.put(KEY_ACTIVITY_ID, ID_ACT_ZOOGDIER_DOOD_WINDMOLEN);
			vals.put(KEY_PLUMAGE_ID, 0);
			vals.put(KEY_MESSAGE_ID, dodeVleermuisId);
			db.insertOrThrow(DATABASE_TABLE_MELDING_SOORT, null, vals);
		}
		
	}
	
	
	/**
	 * Wraps the fragment in a complete HTML 4.01 document that declares UTF-8, since several
	 * stored texts contain accented characters written as Unicode escapes. Because of this
	 * wrapping, the constants only need to hold body content.
	 */
	public void showMelding(Activity act, String html) {
	    html = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"><title></title></head><body>"+html+"</body></html>";
	    // Built with the stored ctx but started through act, so this method needs both the
	    // constructor's context and a caller activity.
	    Intent i = new Intent(ctx, ShowHtmlActivity.class);
	    // The page travels as a string extra under the key html_data, so the receiving screen has
	    // to read it back under that same key.
	    i.putExtra("html_data", html);
		act.startActivity(i);
	}


}
