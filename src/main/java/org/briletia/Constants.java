/*
 * Holds the program's shared fixed values in one final class: server endpoint strings, key names
 * for passing values around, small integer codes grouped by prefix, directory names, limits,
 * shared format objects and a species date table. The only behaviour is server(), which callers
 * apply to a URL before using it, so a system property can send requests to another host while the
 * URL constants keep the real one. Most fields are final, but a few static fields can be
 * reassigned, and the format objects and the map are single instances shared by every user of the
 * class.
 */
package org.briletia;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Being final stops subclassing, but no constructor is declared, so Java still supplies a public
 * no-argument one; an instance would carry no state of its own, since every member is static.
 */
public final class Constants {

    /**
     * Private and used only to build the endpoint constants below. It ends in a slash, so each
     * suffix begins directly with its path segment, and since both parts are constants, each
     * joined value is itself a compile-time constant string.
     */
    private static final String BASE_API_URL = "https://observation.org/api/";

    /**
     * Every server URL (those below and the few the app writes in place) is sent through this. The
     * system property briletia.server (e.g. "http://127.0.0.1:8765") replaces its scheme and host;
     * unset, the real host stays.
     */
    public static String server(String url) {
        // The property is read on every call rather than cached, so setting or clearing it at run
        // time takes effect on the next call; when it is unset, the empty default leaves URLs
        // untouched.
        String server = System.getProperty("briletia.server", "");
        // The regex is anchored at the start and matches the scheme, "://" and every character up
        // to the first slash, so for URL_PING only "/api/v1/ping/" onward survives and is appended
        // to the property value. A URL without an http or https prefix passes through unchanged.
        // The property value is used as a replacement string, so a dollar sign or backslash in it
        // is read as a group reference or escape rather than literally.
        return server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * These hold the real host and are fixed when the class loads, so the property override
     * applies only where a caller passes them through server() at the point of use.
     */
    public static final String URL_PING = BASE_API_URL + "v1/ping/";
    public static final String URL_DOWNLOAD_REGION_TYPES = BASE_API_URL + "v1/region-types/";
    public static final String URL_DOWNLOAD_REGIONS = BASE_API_URL + "v1/regions/";
    public static final String URL_DOWNLOAD_REGION_LISTS = BASE_API_URL + "v1/region-lists/";
    /**
     * {ID} is a literal placeholder that the caller replaces with a region-list id; nothing in
     * this class substitutes it.
     */
    public static final String URL_DOWNLOAD_REGION_LIST_SPECIES = BASE_API_URL + "v1/region-lists/{ID}/species/";
    public static final String URL_DOWNLOAD_LANGUAGES = BASE_API_URL + "v1/languages/";
    public static final String URL_DOWNLOAD_LOOKUPS = BASE_API_URL + "v1/lookups/";
    public static final String URL_DOWNLOAD_SPECIESGROUP_ATTRIBUTES = BASE_API_URL + "v1/species-groups/attributes/";
    public static final String URL_LOGIN = BASE_API_URL + "v1/auth/login/";
    public static final String URL_USER_INFO = BASE_API_URL + "v1/user/info/";
    public static final String URL_UPLOAD_SINGLE_OBSERVATION = BASE_API_URL + "v1/observations/create-single/";
    public static final String URL_UPLOAD_TRANSECT = BASE_API_URL + "v1/transects/create-or-update/";
    public static final String URL_ENVIRONMENT_OBSERVATIONS = BASE_API_URL + "v1/observations/around-point/";
    public static final String URL_OSM_MAPS = BASE_API_URL + "v1/osmmaps/";

    /**
     * Here the version segment comes after the proxy name, unlike the leading v1/ of the other API
     * paths.
     */
    public static final String URL_NIA_PROXY = BASE_API_URL + "identify-proxy/v1/";
    /**
     * The query parameters are named lat and lng and are filled through the {LAT} and {LNG}
     * placeholders.
     */
    public static final String URL_GET_LOCATION = BASE_API_URL + "v1/locations/?lat={LAT}&lng={LNG}";
    /**
     * This template uses {LON} rather than {LNG} and puts longitude before latitude inside
     * POINT(...), following the x-then-y order of the well-known-text geometry format. A caller
     * filling both location templates therefore needs different placeholder names for each. The
     * space between the two numbers is part of the template.
     */
    public static final String URL_GET_LOCATION_NAME = BASE_API_URL + "v1/locations/geojson/" + "?point=POINT({LON} {LAT})";


    /**
     * These external endpoints are not built from BASE_API_URL, but they still begin with a scheme
     * and host, so server() rewrites them in the same way when the property is set.
     */
    public static final String URL_download_standard_activities = "https://portal.sovon.nl/soorten/defaultbroedcodes";
    public static final String URL_download_countlists_sovon = "https://portal.sovon.nl/soorten/lists";
    public static final String URL_POI_vogelkijkhut = "https://vogelkijkhut.nl/api/poi/?format=json";
    public static final String PORTAL_SOVON_PASSWORD_URL = "https://portal.sovon.nl/wsn/import/checkuser";
    public static final String PORTAL_SOVON_UPLOAD_URL = "https://portal.sovon.nl/wsn/import/mobile";


    public static final String POI_vogelkijkhut = "Vogelkijkhut";

    /**
     * Holds an exact JSON text with no spaces, so an equals comparison against it only matches
     * that form; a response such as {"message": "OK"}, with a space after the colon, would not be
     * equal.
     */
    public static final String sPasswordOk = "{\"message\":\"OK\"}";

    public static final String DIR_BRILETIA = "briletia";
    public static final String DIR_POI = "poi";

    /**
     * These are plain action-name strings; ACT_OBSERVATION carries the plural text "OBSERVATIONS",
     * and any match depends on the value, not the field name.
     */
    public static final String ACT_SPECIES = "SPECIES";
    public static final String ACT_INFO = "INFO";
    public static final String ACT_ENVIRONMENT = "ENVIRONMENT";
    public static final String ACT_SOUNDS = "SOUNDS";
    public static final String ACT_SPEECH = "SPEECH";
    public static final String ACT_BASIC_DATA = "BASIC_DATA";
    public static final String ACT_ONLINE_IDENTIFY = "ONLINE_IDENTIFY";
    public static final String ACT_MAP_INPUT = "MAP_INPUT";
    public static final String ACT_MAP_LOCATION = "MAP_LOCATION";
    public static final String ACT_LOCATION_NAME = "LOCATION_NAME";
    public static final String ACT_MM = "MM";
    public static final String ACT_UPLOAD = "UPLOAD";
    public static final String ACT_OBSERVATION = "OBSERVATIONS";
    public static final String ACT_MAP = "MAP";
    public static final String ACT_OUTDATED_REGION_SETS = "OUTDATED_REGION_SETS";
    public static final String ACT_OSM = "OSM";

    public static final String SOURCE = "source";
    public static final String EXTRA = "extra";
    public static final String ERRORS = "errors";
    public static final String WARNING = "warning";
    public static final String FASE = "fase";
    public static final String GOTO_INPUT = "input";
    public static final String FROM_WIZARD = "from_wizard";
    public static final String RESULTS = "results";
    public static final String COPY = "copy";
    public static final String TEXT = "text";
    public static final String OBSERVATION_ID = "observation_id";
    public static final String OBSERVATION = "observation";
    /**
     * Language codes are lower-case two-letter ISO 639-1 codes, while the country codes below are
     * upper-case ISO 3166-1 alpha-2 codes; String equals is case-sensitive, so "nl" and "NL" never
     * match each other.
     */
    public static final String LANGUAGE_ISO_NL = "nl";
    public static final String LANGUAGE_ISO_EN = "en";
    public static final String LANGUAGE_ISO_ES = "es";
    public static final String COUNTRY_ISO = "country_iso";
    /**
     * This sentinel is far longer than two letters, so it cannot collide with any real two-letter
     * country code held under the same key.
     */
    public static final String COUNTRY_ISO_UNKNOWN = "LOCATION_HAS_NO_ISO";
    public static final String COUNTRY_ISO_NL = "NL";
    public static final String COUNTRY_ISO_BE = "BE";
    public static final String COUNTRY_ISO_DE = "DE";
    public static final String DATE = "date";
    public static final String TITLE = "title";
    public static final String FILENAME = "filename";
    public static final String OPTIONS = "options";
    public static final String START_DIR = "start_dir";
    public static final String FOLDER_NAME = "folder_name";
    public static final String TEXT_ID = "text_id";
    public static final String ACTIVITY_ID = "activity_id";
    public static final String SELECTED = "selected";
    public static final String SETTINGS_KEY_ID = "settings_key";
    public static final String HTML_DATA = "html_data";
    public static final String OWNER = "owner";
    public static final String ACTION = "action";
    public static final String MODUS = "modus";
    public static final String UUID = "uuid";
    public static final String IMAGES = "images";

    /**
     * The values rise from 1 to 3 in the order of connectivity their names describe: no
     * connection, network only, then internet.
     */
    public static final int CONNECTION_NO_CONNECTION = 1;
    public static final int CONNECTION_NETWORK = 2;
    public static final int CONNECTION_INTERNET = 3;

    /**
     * The int codes from 1 to 3 reuse the same numbers as other groups, such as CONNECTION_*, so
     * only the context of a value says which group it belongs to; the strings that follow form a
     * separate set.
     */
    public static final int MAP_LOCATION_SELECTED = 1;
    public static final int MAP_OBSERVATION_CREATED = 2;
    public static final int MAP_OBSERVATION_SELECTED = 3;
    public static final String MAP_ADD_OBSERVATION = "MAP_ADD_OBSERVATION";
    public static final String MAP_CHOOSE_LOCATION = "MAP_CHOOSE_LOCATION";
    public static final String MAP_SHOW_ENVIRONMENT = "MAP_SHOW_ENVIRONMENT";
    public static final String MAP_OBSERVATIONS_ADDED = "map_observations_added";

    public static final String UPLOAD2WN = "upload2wn";
    public static final String UPLOAD2SOVON = "upload2sovon";

    /**
     * Shares the value 999 with ACCURACY_UNKNOWN, so the number alone does not say which constant
     * is meant.
     */
    public static final int INITIAL_SORT_ORDER = 999;
    public static final int CHECKICON_NOT_VISIBLE = 1;
    public static final int CHECKICON_CHECKED = 2;
    public static final int CHECKICON_NOT_CHECKED = 3;

    /**
     * The values 1 to 4 cover both names alone and both orders of the two names combined.
     */
    public static final int NAME_LOCAL = 1;
    public static final int NAME_SCIENTIFIC = 2;
    public static final int NAME_LOCAL_SCIENTIFIC = 3;
    public static final int NAME_SCIENTIFIC_LOCAL = 4;

    /**
     * These channel fields are not final, so any code can reassign them, and every later reader
     * sees the last value set.
     */
    public static String CHANNEL_ID_LOCATION = "BrileTiaChannelLocation";
    public static String CHANNEL_NAME_LOCATION = "BrileTia Location Background Service";
    public static int FOREGROUND_ID_LOCATION = 1;

    public static String CHANNEL_ID_TRANSECT_READY = "BrileTiaTransectReady";
    public static String CHANNEL_NAME_TRANSECT_READY = "BrileTia Transect Ready Background Service";
    /**
     * Despite "ID" in its name, this is an int, while the channel id above is a String; the two
     * identifiers are of different kinds.
     */
    public static int CHANNEL_ID_TRANSECT_READY_NOTIFICATION = 12321;


    // Distance in meters
    public static final int TRACK_MIN_DISTANCE = 10;
    /**
     * Uses the meter unit given by the comment above, so the pair spans 10 to 100 meters.
     */
    public static final int TRACK_MAX_DISTANCE = 100;
    /**
     * A long literal holding 60000, the same number as ONE_MINUTE, which by its name counts
     * milliseconds.
     */
    public static final long TRACK_MAX_TIME_INTERVAL = 60000L;

    public static final long TRACK_MAX_AGE = 30;

    /**
     * Currently equals FIXED_LOCATION_ACCURACY at 25, but the two are separate literals, so
     * changing one leaves the other as it is.
     */
    public static final int TRACK_MIN_ACCURACY = 25;

    public static final int FIXED_LOCATION_ACCURACY = 25;
    public static final int ACCURACY_UNKNOWN = 999;

    public static final int START_OVERVIEW = 1;
    public static final int START_INPUT = 2;
    public static final int START_SPEECH = 3;

    public static final int SORT_LOCAL = 1;
    public static final int SORT_SCIENTIFIC = 2;

    public static final int ENV_SORT_SPECIES = 1;
    public static final int ENV_SORT_DISTANCE = 2;


    /**
     * Integer values that run from 1 to 4 without gaps; the MODUS key string is declared above.
     */
    public static final int MODUS_INPUT = 1;
    public static final int MODUS_MM = 2;
    public static final int MODUS_BMP = 3;
    public static final int MODUS_HOST = 4;

    public static final int SORT_ON_TIMESTAMP = 1;
    public static final int SORT_ON_NAME = 2;

    /**
     * REGION_LIST_COMBINED_GROUP and REGION_LIST_ALL_SPECIES below reuse exactly -100 and -101, so
     * a bare -100 equals a constant in both groups.
     */
    public static final int SAVE_ERROR_INVALID_COORDINATE = -100;
    public static final int SAVE_ERROR_INVALID_SPECIES_ID = -101;

    /**
     * Negative pseudo-ids stand apart from positive list ids; REGION_LIST_SOVON at -200 is set
     * apart from the -100 pair.
     */
    public static final int REGION_LIST_COMBINED_GROUP = -100;
    public static final int REGION_LIST_ALL_SPECIES = -101;
    public static final String REGION_LIST_ID = "region_list_id";
    public static final int REGION_LIST_SOVON = -200;

    public static final String SPECIES_ID = "species_id";
    public static final String SPECIES_NAME_SCI = "species_name_sci";
    public static final String SPECIES_NAME_LOCAL = "species_name_local";
    public static final String SPECIES_GROUP_ID = "species_group_id";
    public static final String SPECIES_GROUP_NAME = "species_group_name";


    public static final String BASIC_DATA_FOUND = "basic_data_found";
    public static final String LOGIN_DATA_FOUND = "login_data_found";
    public static final String VOGELKIJKHUT_FOUND = "download_vogelkijkhut_found";
    public static final String SPECIES_FOUND = "download_species_found";

    /**
     * 10,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so the L suffix is required;
     * without it the literal would not compile.
     */
    public static final long FIX_MAX_AGE = 10000000000L;

    public static final String PORTAL_WAARNEMING_NL_NAME = "Waarneming/Observation";
    public static final String PORTAL_SOVON_NAME = "Sovon - Avimap.be";

    /**
     * Single-letter codes, each distinct, so a one-character type value maps to at most one of
     * these constants.
     */
    public static final String SPECIES_TYPE_SPECIES = "S";
    public static final String SPECIES_TYPE_SUBSPECIES = "I";
    public static final String SPECIES_TYPE_VARIANT = "V";
    public static final String SPECIES_TYPE_FORMA = "F";
    public static final String SPECIES_TYPE_HYBRID = "H";
    public static final String SPECIES_TYPE_MULTISPECIES = "M";
    public static final String SPECIES_TYPE_SYNONYM = "Y";

    /**
     * The phases run from 0 to 9 without gaps, and WIZARD_FASE_LAST is a separate literal equal to
     * the final phase rather than derived from it. A phase added after 9 needs LAST raised as
     * well.
     */
    public static final int WIZARD_FASE_INTRO = 0;
    public static final int WIZARD_FASE_PERMISSIONS = 1;
    public static final int WIZARD_FASE_GPS_CHECK = 2;
    public static final int WIZARD_FASE_GET_LOCATION = 3;
    public static final int WIZARD_FASE_WN_SOVON_REG = 4;
    public static final int WIZARD_FASE_DOWNLOAD_BASIC = 5;
    public static final int WIZARD_FASE_DOWNLOAD_VOGELKIJKHUT = 6;
    public static final int WIZARD_FASE_DOWNLOAD_SPECIES = 7;
    public static final int WIZARD_FASE_OSM = 8;
    public static final int WIZARD_FASE_SPECIES_GROUP_SETTINGS = 9;
    public static final int WIZARD_FASE_LAST = 9;

    public static final int PROJECT_ID_ROAD_KILL = 9;

    public static final String PROBABILITY = "probability";

    /**
     * Both values lie far above the small code ranges elsewhere in this class and differ from each
     * other by 9.
     */
    public static final int DIALOG_CLOSE_WINDOW = 9999;
    public static final int WHAT_SET_PROGRESS = 9990;

    /**
     * These repeat the values of GROUP_BIRDS, GROUP_MAMMALS and GROUP_MOTHS below (1, 2 and 8), so
     * each pair must change together for the two sets of names to stay in step.
     */
    public static final int SPECIES_GROUP_ID_BIRDS = 1;
    public static final int SPECIES_GROUP_ID_MAMMALS = 2;
    public static final int SPECIES_GROUP_ID_MOTHS = 8;

    public static final String NEEDS_RELIABLE = "needs_reliable";

    public static final String SELECTED_INDEX = "selected_index";
    /**
     * The values 900 and 901 lie outside the 1-to-4 code ranges used above.
     */
    public static final int UPLOAD_ERROR_NO_INTERNET = 900;
    public static final int UPLOAD_ERROR_UNKNOWN = 901;
    /**
     * By their names these are durations in milliseconds: 10000 ms is 10 s and 60000 ms is 60 s.
     */
    private static final int TEN_SECONDS = 10000;
    private static final int ONE_MINUTE = 60000;

    public static final int MAX_NUMBER_OF_SPECIES = 5000;
    public static final int BMP_MAX_AANTAL_SOORTEN = 35;

    public static final String MM = "mm";

    public static final String ISO = "iso";

    public static final String NUMBER = "number";

    public static final String UPLOAD_FILE = "upload_waarnemingen.xml";
    public static final int UNION_SIZE = 250;

    /**
     * WAV has two forms here, "audio/wave" and "audio/x-wav", so a check against one string does
     * not match the other.
     */
    public static final String MIME_TYPE_WAV = "audio/wave";
    public static final String MIME_TYPE_MP3 = "audio/mpeg";
    public static final String MIME_TYPE_JPG = "image/jpeg";
    public static final String MIME_TYPE_X_WAV = "audio/x-wav";
    public static final String MIME_TYPE_PNG = "image/png";

    /**
     * Together these six codes cover 0 to 5 with no duplicates, although they are declared out of
     * numeric order.
     */
    public static final int SUBSTRACT1 = 1;
    public static final int ADD1 = 0;
    public static final int MULTIPLY = 4;
    public static final int DIVIDE = 5;
    public static final int ADDn = 2;
    public static final int SUBSTRACTn = 3;

    public static final String REGION_SET_HASH = "region_set_hash";

    /**
     * The leading hex digit 4 is below 8, so the sign bit is clear and the literal fits in a
     * positive int without a cast.
     */
    public static final int COLOR_SEMITRANSPARANT_BLUE = 0x400C9CCD;

    public static final String REGION_SET_CHANGED = "region_set_changed";

    public static final String PAR_LAT_DEST = "latitude_dest";
    public static final String PAR_LON_DEST = "longitude_dest";


    public static final String PAR_LAT = "latitude";
    public static final String PAR_LON = "longitude";
    public static final String PAR_ACCURACY = "accuracy";
    public static final String PAR_ROUTE_POINTS = "route_points";

    public static final int MAX_POI = 500; // Max number of POI's for display on map

    public static final String LARGE_TEXT = "large_text";

    /**
     * The values rise from 0 to 4 in the order of rarity given by the names, with 0 reserved for
     * unknown.
     */
    public static final int RARITY_UNKNOWN = 0;
    public static final int RARITY_COMMON = 1;
    public static final int RARITY_RELATIVELY_COMMON = 2;
    public static final int RARITY_RARE = 3;
    public static final int RARITY_VERY_RARE = 4;

    public static final String SHOW_DELETE = "show_delete";

    public static final int MAX_DAYS_ENVIRONMENT_OBSERVATION = 7;
    public static final int MAX_DISTANCE_ENVIRONMENT_OBSERVATION = 10000;

    public static final String OBSERVATION_URL = "observation_url";

    /**
     * The values skip 4, running from 1 to 3 and then from 5 to 8.
     */
    public static final int MAPTYPE_GOOGLE_SAT = 1;
    public static final int MAPTYPE_GOOGLE_ROADS = 2;
    public static final int MAPTYPE_GOOGLE_HYBRID = 3;
    public static final int MAPTYPE_BING_ROADS = 5;
    public static final int MAPTYPE_BING_HYBRID = 6;
    public static final int MAPTYPE_OPEN_TOPO = 7;
    public static final int MAPTYPE_PDOK = 8;

    /**
     * Three distinct outcomes numbered 1 to 3.
     */
    public static final int CERTAINTY_NO_CHANGE = 1;
    public static final int CERTAINTY_NOT_CERTAIN = 2;
    public static final int CERTAINTY_CANCEL = 3;

    /**
     * The key is matched on its exact text as written, so any value stored under it can be read
     * back only with this same string.
     */
    public static final String CERTAINTY = "centainty";

    public static final String DIR_BACKUP = "backup";
    public static final String DIR_LOG = "log";
    public static final String DIR_DATABASE = "database";
    public static final String DIR_MEDIA = "media";
    public static final String DIR_PHOTO = "photo";
    public static final String DIR_MAPS = "maps";
    public static final String DIR_GEOMS = "geoms";
    public static final String DIR_TEMP = "temp";
    public static final String DIR_SOUND = "sound";
    public static final String DIR_ARCHIVE = "archive";
    public static final String DIR_EXPORT = "export";

    /**
     * ARCHIVE_DAYS_DELETE (365) is larger than ARCHIVE_DAYS (31).
     */
    public static final int ARCHIVE_DAYS = 31;
    public static final int ARCHIVE_DAYS_DELETE = 365;

    /**
     * The leading dot makes this a hidden directory on Unix-like file systems, so default listings
     * leave it out.
     */
    public static final String DIR_TILECACHE = ".tilecache";

    public static final String STRING_NO = "N";

    public static final String LIFE_STAGE_ID = "life_stage_id";

    public static final String UPLOAD_UNCERTAIN = "upload_uncertain";

    public static final String NUMBER_ALWAYS_ONE = "number_always_one";


    /**
     * An absolute address on a different host from the API base; server() would still replace its
     * scheme and host if this string were passed through it.
     */
    public static final String MM_FILE = "https://s3.eu-central-1.amazonaws.com/briletia-static-assets/multimedia.v3.json";
    /**
     * Single-letter codes, each distinct from the others.
     */
    public static final String MM_INFO = "I";
    public static final String MM_PHOTO = "F";
    public static final String MM_SOUND = "S";
    public static final String MM_ALL = "A";

    /**
     * The group ids run from 1 to 20 without gaps, and then GROUP_DISTURBANCES jumps to 30.
     */
    public static final int GROUP_BIRDS = 1;
    public static final int GROUP_MAMMALS = 2;
    public static final int GROUP_HERPETO = 3;
    public static final int GROUP_BUTTERFLIES = 4;
    public static final int GROUP_DRAGONFLIES = 5;
    public static final int GROUP_INSECTS_OTHER = 6;
    public static final int GROUP_MOLLUSCS = 7;
    public static final int GROUP_MOTHS = 8;
    public static final int GROUP_FISH = 9;
    public static final int GROUP_PLANTS = 10;
    public static final int GROUP_FUNGI = 11;
    public static final int GROUP_LICHENS = 12;
    public static final int GROUP_OTHER_ARTHROPODS = 13;
    public static final int GROUP_ORTHOPTERA = 14;
    public static final int GROUP_BUGS = 15;
    public static final int GROUP_BEETLES = 16;
    public static final int GROUP_BEES = 17;
    public static final int GROUP_DIPTERA = 18;
    public static final int GROUP_ALGAE_SEEWEEDS = 19;
    public static final int GROUP_OTHER_INVERTEBRATES = 20;
    public static final int GROUP_DISTURBANCES = 30;

    public static final int NOTIFY_TEXT = 1;
    public static final int NOTIFY_SOUND = 2;
    public static final int NOTIFY_VIBRATE = 3;
    public static final int NOTIFY_SPEECH = 4;

    /**
     * Each value is a separate bit (1, 2 and 4, skipping 3), so OR-ing all three gives 7 and loses
     * no choice.
     */
    public static final int EXPORT_MAIL = 1;
    public static final int EXPORT_SAVE = 2;
    public static final int EXPORT_OPEN = 4;

    /**
     * Three matching modes numbered 1 to 3.
     */
    public static final int GET_SPECIES_PHASE_START_WITH = 1;
    public static final int GET_SPECIES_PHASE_PART_START_WITH = 2;
    public static final int GET_SPECIES_PHASE_CONTAINS = 3;

    public static final String GENDER = "gender";

    /**
     * The largest six-digit number.
     */
    public static final int MAX_ABUNDANCE = 999999;

    /**
     * Each SimpleDateFormat here is one shared instance, and the class keeps mutable state while
     * parsing and formatting, so use from several threads at once needs outside coordination.
     * Locale.ROOT keeps the output independent of the device locale.
     */
    public static final DateFormat dateFormatYear = new SimpleDateFormat("yyyy", Locale.ROOT);
    public static final DateFormat dateFormatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    public static final DateFormat dateFormatTimeWithSeconds = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
    public static final DateFormat dateFormatTimeWithMilliSeconds = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);
    public static final DateFormat dateFormatTimeWithoutSeconds = new SimpleDateFormat("HH:mm", Locale.ROOT);
    /**
     * Hyphens separate every field, so the text contains no colons or spaces, which lets it sit
     * inside a file name.
     */
    public static final DateFormat dateFormatDateAndTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ROOT);


    /**
     * No locale is passed, so the default locale's decimal separator is used: 52.1 formatted with
     * decimalFormat3 gives "52.100" in an English locale but "52,100" where a comma is the
     * separator. Rounding is HALF_EVEN by default, so 1.25 with decimalFormat1 yields "1.2".
     */
    public static final DecimalFormat decimalFormat6 = new DecimalFormat("0.000000");
    public static final DecimalFormat decimalFormat3 = new DecimalFormat("0.000");
    public static final DecimalFormat decimalFormat2 = new DecimalFormat("0.00");
    public static final DecimalFormat decimalFormat1 = new DecimalFormat("0.0");


    /**
     * Not final and backed by a HashMap with no synchronization, so its contents and the field
     * itself are shared global state that every user of the class can change.
     */
    public static Map<Integer, ArrayList<Integer>> speciesUnknownIds = new HashMap<>();


    /**
     * Each row holds four strings: an id, a start and an end written as day-month ("01-05" is the
     * 1st of the fifth month), and a last field. Every row's start falls before its end within the
     * same year. An id can appear in more than one row with different windows, such as 39 from
     * 20-04 and from 15-05, so keying this table by id alone would drop rows. All values are
     * strings, so callers must parse them.
     */
    public static final String[][] SOVON_SPECIAL_SPECIES_DATES = {
            {"59", "01-03", "30-06", "1"},
            {"72", "01-03", "30-06", "1"},
            {"237", "01-03", "30-06", "1"},
            {"117", "01-03", "30-06", "1"},
            {"121", "01-03", "30-06", "1"},
            {"284", "01-03", "30-06", "1"},
            {"41", "01-03", "30-06", "1"},
            {"148", "01-03", "30-06", "1"},
            {"290", "01-03", "30-06", "1"},
            {"310", "01-03", "30-06", "1"},
            {"325", "01-03", "30-06", "1"},
            {"337", "01-03", "30-06", "1"},
            {"84884", "01-03", "30-06", "1"},
            {"50", "01-04", "30-06", "1"},
            {"101", "01-04", "30-06", "1"},
            {"37", "01-04", "30-06", "1"},
            {"12", "01-04", "30-06", "1"},
            {"1", "01-04", "30-06", "1"},
            {"13", "20-04", "30-06", "1"},
            {"22", "20-04", "30-06", "1"},
            {"81", "20-04", "30-06", "1"},
            {"365", "20-04", "30-06", "1"},
            {"248", "20-04", "30-06", "1"},
            {"3", "20-04", "30-06", "1"},
            {"756", "20-04", "30-06", "1"},
            {"20", "20-04", "30-06", "1"},
            {"136", "20-04", "30-06", "1"},
            {"139", "20-04", "30-06", "1"},
            {"7", "20-04", "30-06", "1"},
            {"17", "20-04", "30-06", "1"},
            {"367", "20-04", "30-06", "1"},
            {"174", "20-04", "30-06", "1"},
            {"27", "20-04", "30-06", "1"},
            {"35", "20-04", "30-06", "1"},
            {"25", "20-04", "30-06", "1"},
            {"200", "20-04", "30-06", "1"},
            {"355", "20-04", "30-06", "1"},
            {"364", "20-04", "30-06", "1"},
            {"68", "20-04", "31-07", "1"},
            {"1206", "20-04", "31-07", "1"},
            {"39", "20-04", "31-07", "1"},
            {"3", "20-04", "31-07", "1"},
            {"14", "20-04", "31-07", "1"},
            {"52", "20-04", "31-07", "1"},
            {"763", "20-04", "31-07", "1"},
            {"5", "20-04", "31-07", "1"},
            {"295", "20-04", "31-07", "1"},
            {"160", "20-04", "31-07", "1"},
            {"47", "20-04", "31-07", "1"},
            {"342", "20-04", "31-07", "1"},
            {"39", "15-05", "31-07", "1"},
            {"250", "15-05", "31-07", "1"},
            {"1111", "15-05", "31-07", "1"},
            {"57", "15-05", "31-07", "1"},
            {"51", "15-05", "31-07", "1"},
            {"105", "15-05", "31-07", "1"},
            {"49", "15-05", "31-07", "1"},
            {"115", "15-05", "31-07", "1"},
            {"38", "15-05", "31-07", "1"},
            {"24", "15-05", "31-07", "1"},
            {"761", "15-05", "31-07", "1"},
            {"132", "15-05", "31-07", "1"},
            {"360", "15-05", "31-07", "1"},
            {"143", "15-05", "31-07", "1"},
            {"287", "15-05", "31-07", "1"},
            {"8", "15-05", "31-07", "1"},
            {"36", "15-05", "31-07", "1"},
            {"302", "15-05", "31-07", "1"},
            {"44", "15-05", "31-07", "1"},
            {"319", "15-05", "31-07", "1"},
            {"176", "15-05", "31-07", "1"},
            {"179", "15-05", "31-07", "1"},
            {"332", "15-05", "31-07", "1"},
            {"183", "15-05", "31-07", "1"},
            {"23", "15-05", "31-07", "1"},
            {"27", "15-05", "31-07", "1"},
            {"25", "15-05", "31-07", "1"},
            {"350", "15-05", "31-07", "1"},
            {"4", "15-05", "31-07", "1"},
            {"1386", "01-06", "31-07", "1"},
            {"22", "01-06", "31-07", "1"},
            {"365", "01-06", "31-07", "1"},
            {"51", "01-06", "31-07", "1"},
            {"761", "01-06", "31-07", "1"},
            {"154", "01-06", "31-07", "1"},
            {"44", "01-06", "31-07", "1"},
            {"46", "01-06", "31-07", "1"},
            {"2710", "01-05", "31-08", "2"},
            {"2662", "01-05", "31-08", "3"},
            {"2653", "01-05", "31-08", "3"},
            {"2742", "01-05", "31-08", "3"},
            {"2654", "01-05", "31-08", "3"},
            {"2397", "01-05", "31-08", "2"},
            {"2496", "01-05", "31-08", "2"},
            {"2739", "01-06", "30-09", "2"},
            {"2794", "01-06", "30-09", "2"},
            {"2556", "01-06", "30-09", "3"},
            {"2812", "01-06", "30-09", "2"},
            {"2581", "01-06", "30-09", "3"},
            {"2688", "01-06", "30-09", "2"},
            {"2738", "01-06", "30-09", "2"},
            {"2689", "01-06", "30-09", "2"},
            {"2678", "01-06", "30-09", "3"},
            {"2472", "01-07", "30-09", "2"},
            {"118219", "01-07", "30-09", "3"},
            {"2362", "01-07", "30-09", "2"},
            {"2378", "01-07", "30-09", "3"},
            {"2477", "01-07", "30-09", "3"},
            {"2764", "01-07", "30-09", "3"},
            {"2690", "01-07", "30-09", "2"},
            {"2624", "01-07", "30-09", "2"},
            {"2551", "01-07", "30-09", "3"},
    };

    /**
     * Four grid codes numbered 0 to 3, with GRID_WGS84 as 0.
     */
    public static final int GRID_WGS84 = 0;
    public static final int GRID_RD = 1;
    public static final int GRID_LAMBERT_1972 = 2;
    public static final int GRID_GAUSS_KRUEGER = 3;
}
