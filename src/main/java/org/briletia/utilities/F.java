/*
 * Static helpers shared across the app, covering value parsing and formatting, folder creation
 * under external storage, logging, encrypted backups, image and media-file handling, permissions,
 * notifications and file copying. Folder paths are built in layers: getDir and getMediaDir call
 * getBrileTiaDir, which calls getExternalFilesDir, and the base path is cached in Settings after
 * the first call. Most failures are not thrown. They are routed through the debugLog overloads
 * into log, which appends to a per-day text file in the "log" folder, so file helpers such as
 * makeDirs, fileDelete and _copyStream2Stream report problems there. The only mutable static state
 * is specialSpeciesList, which is built lazily on first use and then read by the breeding-code
 * popup logic.
 */
package org.briletia.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;
import org.mapsforge.core.util.IOUtils;
import org.briletia.Constants;
import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.activities.Dialogs;
import org.briletia.activities.SelectPortalForUploadActivity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Diacritics;
import org.briletia.classes.InternetClass;
import org.briletia.classes.MultiMedia;
import org.briletia.classes.NameUri;
import org.briletia.classes.Observation;
import org.briletia.classes.RegionSet;
import org.briletia.classes.SpecialSpecies;
import org.briletia.classes.Species;
import org.briletia.database.ObservationDB;
import org.briletia.settings.Settings;

public class F {
    /**
     * Cache of special-species periods, filled once by setSpecialSpeciesList on the first
     * getSpecialSpeciesTextToday call. Its day-of-year windows are computed for the year current
     * at build time and are not recomputed while the process lives.
     */
    private static List<SpecialSpecies> specialSpeciesList;

    /**
     * The whole string must be an optional minus followed by digits, so "-42" is true while "+5",
     * "1.0" and "" are false. A null argument throws.
     */
    public static boolean isInteger(final String s) {
        return s.matches("^-?[0-9]+$");
    }

    public static String deviceLanguageIso() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Underscores become spaces first, then the first letter is uppercased and the rest
     * lowercased, so "grey_heron" gives "Grey heron". A leading "ij" is treated as one letter and
     * both are uppercased, so "ijsvogel" gives "IJsvogel".
     */
    public static String capitalize(String s) {
        String result;

        s = s.replace("_", " ");
        if (s.equals(""))
            result = "";
        else if (s.length() == 1)
            result = s.toUpperCase(Locale.ROOT);
        else if (s.toLowerCase(Locale.ROOT).startsWith("ij"))
            result = s.substring(0, 2).toUpperCase(Locale.ROOT) + s.substring(2).toLowerCase(Locale.ROOT);
        else
            result = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();

        return result;
    }

    /**
     * Splits on single spaces and capitalizes each piece. Runs of spaces yield empty pieces that
     * capitalize returns as "", so "a  b" keeps its double space as "A  B"; trailing spaces are
     * dropped by split.
     */
    public static String capitalizeWords(final String s) {
        String[] words = s.split(" ");
        StringBuilder result = new StringBuilder();

        boolean first = true;
        for (String word : words) {
            if (!first) {
                result.append(" ");
            }
            result.append(capitalize(word));
            first = false;
        }

        return result.toString();
    }

    /**
     * Distances of 1000 m or more are divided by 1000 and formatted with the shared one-decimal
     * formatter plus "km". Smaller values are truncated to whole metres, so 999.9 gives "999m".
     */
    public static String afstandsString(double m) {
        if (m >= 1000)
            return Constants.decimalFormat1.format(m / 1000) + "km";
        else
            return ((int) m) + "m";
    }

    /**
     * Computes the initial great-circle bearing from coord1 to coord2 on a sphere. atan2 returns a
     * value in -180..180 degrees, and angleString normalises it. When coord2 lies due north, dLon
     * is 0 and y is 0 while x is positive, so the result is 0.
     */
    private static double angleBetweenCoordinates(Coordinate coord1, Coordinate coord2) {
        final double lat1 = grd2rad(coord1.getLatitude());
        final double long1 = grd2rad(coord1.getLongitude());
        final double lat2 = grd2rad(coord2.getLatitude());
        final double long2 = grd2rad(coord2.getLongitude());

        final double dLon = long2 - long1;

        final double y = Math.sin(dLon) * Math.cos(lat2);
        final double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);

        return rad2grd(Math.atan2(y, x));
    }

    public static String angleString(Coordinate coord1, Coordinate coord2) {
        return angleString(angleBetweenCoordinates(coord1, coord2));
    }

    /**
     * Maps a bearing onto eight 45-degree sectors, starting at north and going clockwise. The two
     * loops first bring any angle into [0, 360), so -90 becomes 270 and yields "W". Exactly 22.5
     * still counts as north, as does anything from 337.5 upwards.
     */
    public static String angleString(double angle) {
        String[] angleStrings = {"N", "NO", "O", "ZO", "Z", "ZW", "W", "NW"};

        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }

        if (angle <= 22.5) {
            return angleStrings[0];
        } else if (angle < 67.5) {
            return angleStrings[1];
        } else if (angle < 112.5) {
            return angleStrings[2];
        } else if (angle < 157.5) {
            return angleStrings[3];
        } else if (angle < 202.5) {
            return angleStrings[4];
        } else if (angle < 247.5) {
            return angleStrings[5];
        } else if (angle < 292.5) {
            return angleStrings[6];
        } else if (angle < 337.5) {
            return angleStrings[7];
        } else {
            return angleStrings[0];
        }
    }

    /**
     * Left-pads the decimal text with zeros up to the requested width and never truncates, so (7,
     * 2) gives "07" and (123, 2) stays "123".
     */
    public static String paddedZeros(int t, int digits) {
        final StringBuilder timeString = new StringBuilder(Integer.toString(t));
        while (timeString.length() < digits) {
            timeString.insert(0, "0");
        }
        return timeString.toString();
    }

    /**
     * Takes the first signed run of digits found anywhere in the text, so "abc-12x34" gives -12.
     * No digits, a value beyond int range such as "99999999999", or a null string (the matcher
     * throws) all fall back to def.
     */
    public static int toIntSafe(String s, int def) {
        int result = def;

        try {
            Matcher matcher = Pattern.compile("-?\\d+").matcher(s);
            if (matcher.find()) {
                result = Integer.parseInt(matcher.group());
            }
        } catch (Exception ignore) {
        }

        return result;
    }

    /**
     * Goes through toString, so a Double 3.7 becomes "3.7" and the first digit run yields 3. Null
     * gives 0 without parsing.
     */
    public static int toIntSafe(Object obj) {
        if (obj == null)
            return 0;
        return toIntSafe(obj.toString(), 0);
    }

    /**
     * Only a real Boolean object passes the cast. Any other type throws ClassCastException, which
     * is caught, so the String "true" yields false.
     */
    public static boolean toBoolSafe(Object obj) {
        if (obj == null)
            return false;
        try {
            return (boolean) obj;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Unlike toIntSafe, this does not extract a number from surrounding text: the whole trimmed
     * string must parse, so "12abc" gives 0.
     */
    public static long toLongSafe(Object obj) {
        if (obj == null)
            return 0;
        long result = 0;
        try {
            result = Long.parseLong(obj.toString().trim());
        } catch (Exception ignore) {
        }
        return result;
    }

    public static float toFloatSafe(String str) {
        float result = 0;
        try {
            result = Float.parseFloat(str.trim());
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * Commas are turned into dots before parsing, so "1,5" gives 1.5. A value with both
     * separators, such as "1.000,5", becomes "1.000.5", fails to parse and gives 0.0.
     */
    public static double toDoubleSafe(String str) {
        double result = 0.0;
        try {
            result = Double.parseDouble(str.trim().replace(",", "."));
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * Keeps the five backup archives that sort last by absolute path and deletes the rest. Only
     * plain files named wn_*.zip count, which matches the names encryptedBackup writes. Any
     * exception is logged and stops the cleanup.
     */
    public static void cleanBackups(Context context) {
        // verwijder alle backups behalve de laatste 5
        try {
            ArrayList<String> files = new ArrayList<>();
            File[] filesArray = new File(F.getDir(context, "backup")).listFiles();
            if (filesArray != null) {
                for (File file : filesArray) {
                    if (file.isDirectory()) {
                        continue;
                    }
                    String filename = file.getName();
                    if (filename.startsWith("wn_") && filename.endsWith(".zip")) {
                        files.add(file.getAbsolutePath());
                    }
                }
            }
            // The order is plain string order of the full paths. Deleting from index 0 removes the
            // entries that sort first, so the "oldest" ones are only the oldest when the timestamp
            // in the name sorts chronologically. With 7 files, indices 0 and 1 are deleted.
            Collections.sort(files);
            int numFiles = files.size();
            if (numFiles > 5) {
                for (int i = 0; i < (numFiles - 5); i++) {
                    File file = new File(files.get(i));
                    if (file.exists()) {
                        F.fileDelete(context, file);
                    }
                }
            }
        } catch (Exception e) {
            F.debugLog(context, "cleanBackups", e);
        }
    }

    /**
     * Copies every file in the app's database folder into the "temp" folder under the same name,
     * overwriting earlier copies. If the temp folder is not writable, nothing is copied and only a
     * log line is written.
     */
    public static void doBackupDatabases(Context context) {
        try {
            File backupDir = new File(F.getDir(context, "temp"));

            // controleer schrijfrechten
            if (!backupDir.canWrite()) {
                F.debugLog(context, "DB Copy", "cannot write");
            } else {
                // The "region9" path is used only to locate the database folder through its
                // parent; that database file itself need not exist.
                File databaseDir = context.getDatabasePath("region9").getParentFile();
                if (databaseDir != null) {
                    File[] databaseFiles = databaseDir.listFiles();
                    if (databaseFiles != null) {
                        for (File file : databaseFiles) {
                            if (!file.exists()) {
                                ToastCompat.makeText(context, file.getAbsolutePath() + " niet gevonden", Toast.LENGTH_SHORT).show();
                                F.debugLog(context, "DB Copy", file.getAbsolutePath() + " niet gevonden");
                            } else {
                                String nameOnly = file.getName();
                                File resultFile = new File(backupDir, nameOnly);

                                try (FileInputStream fin = new FileInputStream(file);
                                     FileOutputStream fout = new FileOutputStream(resultFile)) {
                                FileChannel src = fin.getChannel();
                                FileChannel dst = fout.getChannel();
                                // Copies the whole source in one call, from position 0 for
                                // src.size() bytes. The try-with-resources block closes both
                                // streams again after the explicit closes.
                                dst.transferFrom(src, 0, src.size());
                                src.close();
                                dst.close();
                                fin.close();
                                fout.close();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            F.debugLog(context, "DB Copy", e);
        }
    }

    /**
     * Return the file size in a human-readable form (bytes/KB/MB/GB)
     *
     * @param size File/directory size in bytes
     * @return Size as string including units
     */
    public static String fileSize(long size) {
        // Uses decimal units (1000-based), unlike getFreeSpaceInMB, which uses 1024. DecimalFormat
        // "0" rounds half-even, so 1500 gives "2KB" and 2500 gives "2KB". The MB and GB branches
        // use the default locale's decimal separator, which can give "1,5MB".
        DecimalFormat decimalFormat = new DecimalFormat("0");
        DecimalFormat decimalFormat2 = new DecimalFormat("0.0");

        if (size < 1000L) {
            return decimalFormat.format(size) + " bytes";
        } else if (size < 1000000L) {
            return decimalFormat.format(size / 1000.0) + "KB";
        } else if (size < 1000000000L) {
            return decimalFormat2.format(size / 1000000.0) + "MB";
        } else {
            return decimalFormat2.format(size / 1000000000.0) + "GB";
        }
    }

    /**
     * Returns true when the server reply contains the exact text {"message":"OK"}. A local
     * shortcut also returns true without any request when the encoded name and the hashed password
     * both match the DUMMY string resource.
     */
    public static boolean passwordOk(Context context, String naam, String pwHashed, String serverFunctionName) {
        F.debugLog(context, "name=" + naam);
        String naamEncoded = htmlEncode(naam);
        if (naamEncoded.equals(context.getString(R.string.DUMMY)) && pwHashed.equals(md5(context.getString(R.string.DUMMY)))) {
            return true;
        }
        // htmlEncode has already turned a literal "&" into "%26", but the entity encoding at its
        // end creates new "&" and "#" characters, for example "&#39;" for an apostrophe. These are
        // percent-escaped here so they do not split the query string.
        String url = serverFunctionName + "?naam=" + naamEncoded.replace("&", "%26").replace("#", "%23") + "&ww=" + pwHashed;
        InternetClass internetClass = new InternetClass(context);
        final String jsontext = internetClass.downloadTextFile(url);
        return jsontext.contains("{\"message\":\"OK\"}");
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or "" if the algorithm is
     * unavailable. The input is encoded with the platform default charset.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MessageDigest instance for MD5
            MessageDigest digest = MessageDigest.getInstance(MD5);
            //Update input string in message digest
            byte[] bytes = s.getBytes();
            digest.update(bytes, 0, bytes.length);
            //Converts message digest value in base 16 (hex)
            return String.format("%1$032X", new Object[]{new BigInteger(1, digest.digest())}).toLowerCase(Locale.ROOT);

        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Returns the width in pixels of the activity's default display, as reported by
     * DisplayMetrics.
     */
    public static int screenWidth(Activity activity) {
        // bepaal de schermbreedte van het apparaat
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * The directory is resolved once and then stored in Settings with a trailing slash. Later
     * calls return the stored string without checking that it still exists, and callers append
     * names to it directly.
     */
    public static String getExternalFilesDir(Context context) {
        Settings settings;
        settings = new Settings(context);
        String dir = settings.getExternalFilesDir();
        if (!dir.isEmpty()) {
            return dir;
        }

        dir = context.getExternalFilesDir(null).getAbsolutePath();

        if (!dir.endsWith("/")) {
            dir += "/";
        }
        settings.setExternalFilesDir(dir);
        return dir;
    }

    /**
     * Appends the app's own subfolder to the external files path and creates it when missing. The
     * trailing slash is added back because File.getAbsolutePath drops it.
     */
    public static String getBrileTiaDir(Context context) {
        File file = new File(getExternalFilesDir(context) + "briletia/");
        if (!file.exists()) {
            F.makeDirs(context, file);
        }
        String result = file.getAbsolutePath();
        if (!result.endsWith("/")) {
            result += "/";
        }
        return result;
    }

    /**
     * Publishes a copy of the source file to the shared image collection under a name taken from
     * the current timestamp. On Android 10 and later, RELATIVE_PATH places it in a subfolder of
     * Pictures. When MediaStore returns no Uri, saveImagePatch is used instead. IOExceptions are
     * only logged.
     */
    public static void saveImage(Context context, String sourceFileName) {

        F.debugLog(context, "saveImage", "start");
        try {
            String nameOnly = Constants.dateFormatDateAndTime.format(F.today()) + ".jpg";
            F.debugLog(context, "saveImage dest", nameOnly);

            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();

            values.put(MediaStore.Images.Media.DISPLAY_NAME, nameOnly);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            if (F.isAndroid10orHigher()) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/BrileTia");
            }
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (imageUri == null) {
                F.debugLog(context, "saveImage", "uri is null");
                saveImagePatch(context, sourceFileName);
            } else {
                OutputStream os = resolver.openOutputStream(imageUri);
                // _copyStream2Stream takes ownership of both streams and closes them, including
                // the resolver stream opened just above.
                _copyStream2Stream(context, new FileInputStream(sourceFileName), os);
            }
            F.debugLog(context, "saveImage", "end");

        } catch (IOException e) {
            F.debugLog(context, "saveImage", e);
        }
    }

    /**
     * Fallback path used when MediaStore insertion returns no Uri. The file is decoded to a Bitmap
     * and re-inserted with the legacy insertImage API, and the stored path is broadcast for media
     * scanning. Any failure, including an empty resolved path, shows the IMAGE_NOT_SAVED toast.
     */
    private static void saveImagePatch(Context context, String fileName) {
        // De patch gebruikt een bitmap
        try {

            Bitmap bmp = BitmapFactory.decodeFile(fileName);
            ContentResolver cr = context.getContentResolver();
            String url = MediaStore.Images.Media.insertImage(cr, bmp, "Picture_" + System.currentTimeMillis() + ".jpg", null);
            Uri uri = Uri.parse(url);
            final String realPath = getRealPathFromURI(context, uri);
            if (realPath.isEmpty()) {
                throw new Exception("realPath empty");
            }
            File f = new File(realPath);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            ToastCompat.makeText(context, R.string.IMAGE_NOT_SAVED, Toast.LENGTH_SHORT).show();
            F.debugLog(context, "saveImagePatch", e);
        }
    }

    /**
     * Reads the DATA column of the first row for the given content Uri. Returns "" when the query
     * returns no rows.
     */
    private static String getRealPathFromURI(Context context, Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String realPath = cursor.getString(column_index);
            cursor.close();
            return realPath;
        } else {
            cursor.close();
            return "";
        }
    }

    /**
     * Builds the media folder for one species group or region list as media/.<id>/, so id 12 gives
     * ".../media/.12/". makeDirs is called on every call and does nothing if the folder exists.
     */
    public static String getMediaDir(Context context, int speciesGroupOrRegionListId) {
        String result = F.getDir(context, "media") + "." + speciesGroupOrRegionListId + "/";
        F.makeDirs(context, new File(result));
        return result;
    }

    /**
     * Returns an absolute path ending in "/" for a subfolder of the app folder and creates it if
     * needed. Nested names such as ".tilecache/OSM" work because makeDirs uses mkdirs. Each call
     * reads Settings and touches the file system.
     */
    public static String getDir(Context context, String dirName) {
        String dir = F.getBrileTiaDir(context);
        File file = new File(dir + dirName + "/");
        if (!file.exists()) {
            F.makeDirs(context, file);
        }
        String result = file.getAbsolutePath();
        if (!result.endsWith("/")) {
            result += "/";
        }
        return result;
    }

    /**
     * Clamps x to [x1, x2], checking the lower bound first: (-3, 0, 10) gives 0 and (15, 0, 10)
     * gives 10.
     */
    public static int boundedInt(int x, int x1, int x2) {
        if (x <= x1) {
            return x1;
        } else {
            return Math.min(x, x2);
        }
    }

    /**
     * Float version of boundedInt with the same lower-bound-first order.
     */
    public static float boundedFloat(float x, float x1, float x2) {
        if (x <= x1) {
            return x1;
        } else {
            return Math.min(x, x2);
        }
    }

    public static void debugLog(Context context, String comment, int value, boolean forced) {
        debugLog(context, comment + ": " + value, forced);
    }

    public static void debugLog(Context context, String comment, int value) {
        debugLog(context, comment + ": " + value);
    }

    public static void debugLog(Context context, String comment, long value) {
        debugLog(context, comment + ": " + value);
    }

    public static void debugLog(Context context, String comment, double value) {
        debugLog(context, comment + ": " + value);
    }

    public static void debugLog(Context context, int value) {
        debugLog(context, String.valueOf(value));
    }

    public static void debugLog(Context context, long value) {
        debugLog(context, String.valueOf(value));
    }

    public static void debugLog(Context context, String msg) {
        debugLog(context, msg, false);
    }

    public static void debugLog(Context context, String comment, String msg) {
        debugLog(context, comment + ": " + msg, false);
    }

    public static void debugLog(Context context, String comment, String msg, boolean forced) {
        debugLog(context, comment + ": " + msg, forced);
    }

    /**
     * Exceptions are always logged as forced, so they reach the log file even when verbose logging
     * is off.
     */
    public static void debugLog(Context context, String comment, Throwable t) {
        //noinspection ConstantConditions
        debugLog(context, comment + ": " + t.toString(), true);
    }

    /**
     * Every debug overload ends here and writes to the "debug" log file kind.
     */
    public static void debugLog(Context context, String msg, boolean forced) {
        log(context, msg, forced, "debug");
    }

    /**
     * GPS entries are always forced and go to a separate "gps" file. log keeps them out of Logcat.
     */
    public static void gpsLog(Context context, String msg) {
        log(context, msg, true, "gps");
    }

    /**
     * Writes one message to Logcat, Crashlytics when available, and an append-only file named
     * <filename>_<date>.txt in the log folder, giving one file per kind per day. Nothing happens
     * with a null context, or when verbose logging is off and the call is not forced.
     */
    private static void log(Context context, String msg, boolean forced, String filename) {
        if (context == null) {
            return;
        }

        Settings settings = new Settings(context);
        if (!settings.getVerboseLogging() && !forced) {
            return;
        }

        String className = "";
        try {
            // The class name is only found when the context is an Activity. For other contexts the
            // cast throws, the exception is caught, and the tag's class part stays empty.
            ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), PackageManager.GET_META_DATA);
            className = activityInfo.name;   //activity name
        } catch (Exception ignore) {
        }

        final String tag = "BrileTia (" + className + ")";
        if (msg == null)
            msg = "null message";
        if (!filename.equals("gps")) {
            // geen gps-punten
            Log.e(tag, msg);
        }
        if (StartActivity.crashlytics != null) {
            StartActivity.crashlytics.log(msg);
        }
        String datumString = Constants.dateFormatDate.format(today());
        String tijdString = Constants.dateFormatTimeWithMilliSeconds.format(today());
        // The date part of the name starts a new file each day, and the header below is written
        // only when that file does not exist yet.
        String logNaam = F.getDir(context, "log") + filename + "_" + datumString + ".txt";
        try {
            File file = new File(logNaam);
            boolean fileExists = file.exists();
            String versie = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
            try (FileWriter fw = new FileWriter(logNaam, true)) {
            // The header is written once per new file and records the user name, app and Android
            // versions, device, and all settings except the e-mail setting.
            if (!fileExists) {
                fw.append("User " + settings.getUsernameWn() + "\n");
                fw.append("App version " + getVersion(context) + "\n");
                fw.append("Android version " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")\n");
                fw.append("Device " + android.os.Build.BRAND + ": " + android.os.Build.MODEL + "\n");
                fw.append("Settings:" + "\n");
                List<String> settingsString = Settings.getAllSettingsExceptEmail(context);
                fw.append(TextUtils.join("\n", settingsString) + "\n" + "\n");
            }
            // voeg msg toe
            fw.append(versie + " " + tijdString + " " + msg + "\n");
            fw.close();
            }
        } catch (Exception e) {
            Log.e("debugLog", e.toString());
        }
    }

    public static Date today() {
        return new Date(System.currentTimeMillis());
    }

    /**
     * The 24L makes the product a long, because 30 days is already 2,592,000,000 ms, which exceeds
     * Integer.MAX_VALUE. Days are taken as exact 24-hour steps, so across a daylight-saving change
     * the wall-clock time moves by an hour.
     */
    public static Date todayPlusDays(int nDays) {
        return new Date(System.currentTimeMillis() + nDays * 24L * 60 * 60 * 1000L);
    }

    public static Date todayMinusDays(int nDays) {
        return todayPlusDays(-nDays);
    }

    /**
     * Exactly 24 hours before now, not the start of the previous calendar day.
     */
    public static Date yesterday() {
        return new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000L);
    }

    /**
     * Percent-escapes space, "&" and "=" first, then TextUtils.htmlEncode turns <, >, quotes and
     * apostrophes into entities. Replacing "&" before the entity step stops it from becoming
     * "&amp;", so "a b&c" gives "a%20b%26c".
     */
    @SuppressWarnings("ConstantConditions")
    public static String htmlEncode(String s) {
        // mapkey mag nog steeds spaties bevatten.
        s = s.replace(" ", "%20");
        s = s.replace("&", "%26");
        s = s.replace("=", "%3D");
        return TextUtils.htmlEncode(s);
    }

    /**
     * Always hides first, so the following toggle starts from a known hidden state and opens the
     * keyboard instead of closing it.
     */
    public static void setKeyboardVisible(Activity activity, boolean visible) {
        hideKeyboard(activity);
        if (visible) {
            toggleKeyboard(activity);
        }
    }

    /* Show the keyboard */
    private static void toggleKeyboard(Context context) {
        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Hides the soft keyboard using the window token of the activity's root view. The fallback
     * View is not attached, so its token is null.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.findViewById(android.R.id.content).getRootView();
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns the versionName from the package manager, or "" if the package cannot be found.
     */
    public static String getVersion(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return info.versionName;
    }

    /**
     * Returns a new bitmap rotated by angle degrees with filtering enabled. The result has the
     * rotated bounding size, so a 400x300 source rotated by 90 gives 300x400.
     */
    public static Bitmap rotate(Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }

    /**
     * Both bounds are inclusive: inRange(5, 0, 5) is true.
     */
    public static boolean inRange(int i, int lb, int ub) {
        return (i >= lb) && (i <= ub);
    }

    public static String booleanString(boolean boolDefault) {
        return boolDefault ? "Y" : "N";
    }

    public static String boolean2text(Context context, boolean boolDefault) {
        return context.getString(boolDefault ? R.string.YES : R.string.NO);
    }

    /**
     * Accepts only names ending in ".map" and then checks the file header through the
     * ContentResolver. An open failure or any other exception gives false.
     */
    public static boolean isValidOsmFile(Context context, NameUri item) {
        // verwacht een .map-bestand. Controleer de inhoud en geef aan of het bestand om een juiste
        // kaart gaat.

        if (!item.name.endsWith(".map"))
            return false;

        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        boolean result;
        try {
            InputStream inputStream = resolver.openInputStream(item.uri);
            result = isValidOsmFile(inputStream);
            inputStream.close();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Path-based variant: same ".map" name test, then the header check on a buffered file stream.
     * Any exception gives false.
     */
    public static boolean isValidOsmFile(String filename) {
        if (!filename.endsWith(".map"))
            return false;

        boolean result;
        try {
            File file = new File(filename);
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            result = isValidOsmFile(inputStream);
            inputStream.close();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Valid only when the first read returns at least 20 bytes and they equal the mapsforge header
     * text. A read that returns fewer than 20 bytes in one call is treated as invalid.
     */
    private static boolean isValidOsmFile(InputStream inputStream) {
        boolean result;
        try {
            byte[] chunk = new byte[20];
            int count = inputStream.read(chunk, 0, 20);
            String test = new String(chunk, StandardCharsets.UTF_8);
            result = count >= 20 && test.equals("mapsforge binary OSM");
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns a new random (version 4) UUID in its standard 36-character text form.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Free space is block size times available blocks on the volume that holds the external files
     * folder, for example 4096 × 250000 = 1,024,000,000 bytes. Returns 0 if StatFs fails.
     */
    public static long getFreeSpaceInBytes(Context context) {
        try {
            StatFs stat = new StatFs(F.getExternalFilesDir(context));
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return blockSize * availableBlocks;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Binary megabytes: 2,097,152 bytes give 2.0. This differs from the 1000-based units of
     * fileSize.
     */
    public static double getFreeSpaceInMB(Context context) {
        return getFreeSpaceInBytes(context) / (1024.0 * 1024.0);
    }

    /**
     * The drawable must be a BitmapDrawable, otherwise the cast throws. The scale comes from the
     * resize setting as a percentage, so 50 turns 800x600 into 400x300 with unfiltered scaling.
     * System.gc is only a hint to the runtime.
     */
    public static Bitmap resize(Context context, Drawable image) {
        Settings settings = new Settings(context);
        Bitmap result = ((BitmapDrawable) image).getBitmap();
        double w = result.getWidth();
        double h = result.getHeight();
        double factor = settings.getResizeFactor() / 100.;
        int newW = (int) (factor * w);
        int newH = (int) (factor * h);
        result = Bitmap.createScaledBitmap(result, newW, newH, false);
        System.gc();
        return result;
    }

    /**
     * Writes an AES-256 encrypted zip of the observation database to the backup folder as
     * wn_<timestamp>.zip, the pattern cleanBackups looks for. Returns true without writing when
     * the date of the latest observation equals the date saved at the last successful backup.
     * Returns false when the folder is not writable, the database is missing, or zipping fails.
     */
    public static boolean encryptedBackup(Context context) {
        try {
            String dateLastObservation = new ObservationDB(context).dateLastObservation();
            Settings settings = new Settings(context);
            String latestBackupDate = settings.getLatestBackupDate();
            if (dateLastObservation.equals(latestBackupDate)) {
                return true;
            }

            File backupDir = new File(F.getDir(context, "backup"));

            // controleer schrijfrechten
            if (!backupDir.canWrite()) {
                F.debugLog(context, "encryptedBackup", "cannot write");
            } else {
                String fileName = "wn_" + Constants.dateFormatDateAndTime.format(F.today()) + ".zip";
                File dbSourceFile = context.getDatabasePath("observation9");
                File dbResultFile = new File(backupDir, fileName);

                if (dbSourceFile.exists()) {
                    try (ZipFile zipFile = new ZipFile(dbResultFile.toString(), "org.briletia_preferences".toCharArray())) {
                        ArrayList<File> filesToAdd = new ArrayList<>();
                        filesToAdd.add(dbSourceFile);
                        ZipParameters parameters = new ZipParameters();
                        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
                        parameters.setCompressionLevel(CompressionLevel.FASTEST);
                        parameters.setEncryptFiles(true);
                        parameters.setEncryptionMethod(EncryptionMethod.AES);
                        parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

                        zipFile.addFiles(filesToAdd, parameters);
                        // The backup date is saved only after addFiles succeeds, so a failed
                        // attempt is retried on the next call.
                        settings.setLatestBackupDate(dateLastObservation);
                        return true;
                    } catch (ZipException e2) {
                        F.debugLog(context, "encryptedBackup", e2);
                    }
                }
            }
        } catch (Exception e) {
            F.debugLog(context, "encryptedBackup", e);
        }
        return false;
    }

    /**
     * Plain, unencrypted zip with fastest deflate. Failures are only logged, so the caller cannot
     * tell whether resultFileName was written.
     */
    public static void zipFiles(Context context, ArrayList<File> files, String resultFileName) {
        try (ZipFile zipFile = new ZipFile(resultFileName)) {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.FASTEST);
            zipFile.addFiles(files, parameters);
        } catch (Exception e2) {
            F.debugLog(context, "zipFiles", e2);
        }
    }

    /**
     * Decodes the encoded-polyline format into coordinates. Each value is a delta from the
     * previous point, stored in 5-bit chunks as characters offset by 64, and divided by 1e5 to
     * give degrees.
     */
    public static ArrayList<Coordinate> decode(final String encoded) {
        // decodeer een gecodeerde polyline naar een lijst coördinaten

        int len = encoded.length();
        int index = 0;
        int lat = 0;
        int lng = 0;

        ArrayList<Coordinate> poly = new ArrayList<>();

        while (index < len) {
            int b;
            int shift = 0;
            // Starting at 1 while subtracting 64 rather than 63 makes the accumulated value equal
            // to the standard sum of chunks. A single '?' (code 63) gives b = -1, result becomes
            // 0, the loop stops because -1 < 0x1f, and the delta is 0.
            int result = 1;
            do {
                b = encoded.charAt(index++) - 64;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            // The lowest bit carries the sign: when it is set, the remaining bits are bit-inverted
            // to get the negative delta. The delta is added to the running latitude.
            lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            shift = 0;
            result = 1;

            do {
                b = encoded.charAt(index++) - 64;
                result += b << shift;
                shift += 5;
            } while (b >= 0x1f);
            lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

            // Running totals are stored in units of 1e-5 degrees, so lat = 3850000 gives 38.5.
            double latitude = lat * 1e-5;
            double longitude = lng * 1e-5;
            poly.add(new Coordinate(latitude, longitude));
        }

        return poly;
    }

    /**
     * Requires exactly three dash-separated parts and checks each range on its own, with years
     * 2000 to 2099. "17-12-28" fails on the year, and a non-numeric part becomes 0 and fails.
     * Because toIntSafe takes the first digit run, "2017x" still reads as 2017.
     */
    public static boolean validDate(String strDate) {
        // valide waarde: 2017-12-28
        String[] parts = strDate.split("-");
        if (parts.length != 3)
            return false;
        int year = F.toIntSafe(parts[0]);
        int month = F.toIntSafe(parts[1]);
        int day = F.toIntSafe(parts[2]);
        return inRange(year, 2000, 2099) && inRange(month, 1, 12) && inRange(day, 1, 31);
    }

    /**
     * Accepts H:M or H:M:S. A missing seconds part counts as 0, so "23:10" passes and "24:00"
     * fails on the hour.
     */
    public static boolean validTime(String strTime) {
        //valide waarden: 23:10:40 of 23:10
        String[] parts = strTime.split(":");
        int aantal = parts.length;
        if ((aantal != 2) && (aantal != 3)) {
            return false;
        }
        int hour = F.toIntSafe(parts[0]);
        int minute = F.toIntSafe(parts[1]);
        int second = 0;
        if (aantal == 3) {
            second = F.toIntSafe(parts[2]);
        }
        return inRange(hour, 0, 23) && inRange(minute, 0, 59) && inRange(second, 0, 59);
    }

    /**
     * Keeps at most the first two space-separated words, so "Parus major major" gives "Parus
     * major". Case 0 only occurs for a string made of spaces alone, because split drops trailing
     * empty pieces.
     */
    public static String taxo(String name) {
        String[] parts = name.split(" ");
        switch (parts.length) {
            case 0:
                return "";
            case 1:
            case 2:
                return name;
            default:
                return parts[0] + " " + parts[1];
        }
    }

    /**
     * Reads the photo's EXIF latitude/longitude and altitude, and turns the GPS
     * dilution-of-precision tag into an accuracy value. Returns null when the file has no position
     * or cannot be read.
     */
    public static Coordinate getPhotoLocation(Context context, String filename) {
        F.debugLog(context, "getPhotoLocation start");
        // get EXIF info from a file
        try {
            ExifInterface exifInterface = new ExifInterface(filename);
            double[] latLon = exifInterface.getLatLong();
            // todo: geen accuracy in EXIF?
            String dopString = exifInterface.getAttribute("GPSDOP");
            F.debugLog(context, "DOP", dopString);
            int accuracy = 999;
            if (dopString != null) {
                // The DOP is truncated to an int before the bands are checked, so "5.8" counts as
                // 5 and gives 10, "7.8" gives 20, and anything above 20 or missing keeps 999.
                int dop = (int) F.toDoubleSafe(dopString);
                if (F.inRange(dop, 0, 5)) {
                    accuracy = 10;
                }
                if (F.inRange(dop, 6, 10)) {
                    accuracy = 20;
                }
                if (F.inRange(dop, 11, 20)) {
                    accuracy = 50;
                }
            }

            if (latLon == null) {
                F.debugLog(context, "getPhotoLocation, no Exif");
                return null;
            }
            F.debugLog(context, "getPhotoLocation latlong", Arrays.toString(latLon));
            // getAltitude(0) returns 0 as the altitude when the EXIF data has none.
            return new Coordinate(latLon[0], latLon[1], accuracy, exifInterface.getAltitude(0));
        } catch (IOException e) {
            F.debugLog(context, "getPhotoLocation", e);
            return null;
        }
    }

    /**
     * Parses the EXIF DateTimeOriginal tag, which uses colons in the date part, in the device's
     * default time zone. Returns null when the tag is missing or cannot be parsed.
     */
    public static Date getPhotoDate(Context context, String filename) {
        Date result = null;
        F.debugLog(context, "getPhotoDate start");
        try {
            ExifInterface exifInterface = new ExifInterface(filename);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT);
            String stringDate = exifInterface.getAttribute("DateTimeOriginal");
            if (stringDate != null && stringDate.length() > 0) {
                result = dateFormat.parse(stringDate);
            }
        } catch (Exception e) {
            F.debugLog(context, "getPhotoDate", e);
        }
        F.debugLog(context, "getPhotoDate date", result == null ? "null" : result.toString());
        return result;
    }

    /**
     * month goes straight into Calendar.MONTH, so it is zero-based (0 = January). Hours, minutes,
     * seconds and milliseconds are those of the current moment, not midnight.
     */
    public static Date newDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return cal.getTime();
    }

    /**
     * Current date and time, the same instant as today() apart from the separate clock read.
     */
    public static Date newDate() {
        Calendar cal = Calendar.getInstance();
        return cal.getTime();
    }

    /**
     * Builds a spoken form of a taxon name: rank markers are removed, punctuation stripped, "+"
     * replaced by the localized OR word, the localized hybrid word moved to the front, and
     * bracketed parts removed. "Larus argentatus x fuscus" gives "<hybrid> larus argentatus
     * fuscus".
     */
    public static String makePronounceableSpeciesName(Context context, String taxonName) {
        // zet taxonaam om in uitspreekbare woorden
        // eerst: vervang speciale tekens
        taxonName = Diacritics.getSanitizedName(context, taxonName);
        String[] parts = taxonName.toLowerCase(Locale.ROOT).split(" ");

        ArrayList<String> resultParts = new ArrayList<>();
        String hybrid = null;

        for (String part : parts) {
            // These markers are checked before punctuation is stripped below, which is why both
            // "ssp" and "ssp." are listed.
            if (part.equals("ssp") || part.equals("ssp.") || part.equals("s.s.") || part.equals("s.l.") || part.equals("var.")) {
                continue;
            }
            if (part.equals("+")) {
                part = context.getString(R.string.OR);
            }
            part = part.replace("-", "");
            part = part.replace("'", "");
            part = part.replace(".", "");
            part = part.replace(",", "");

            // The first "x" puts the hybrid word at index 0. A later "x" when the hybrid word is
            // already first is kept as a literal "x" at its own position.
            if (part.equals("x")) {
                hybrid = context.getString(R.string.HYBRID);
                if (resultParts.isEmpty()) {
                    resultParts.add(0, hybrid);
                } else if (!resultParts.get(0).equals(hybrid)) {
                    resultParts.add(0, hybrid);
                } else {
                    resultParts.add(part);
                }
            } else
                resultParts.add(part);
        }
        String pronounceableName = F.stringJoin(" ", resultParts);

        // verwijder plaatsnaam in haakjes Calidris ferruginea (Sind.)
        boolean check;
        // Removes bracketed text starting from the last "(" and working backwards, so nested or
        // repeated groups disappear one per pass. The loop stops when a "(" has no ")" after it.
        do {
            int p1 = pronounceableName.lastIndexOf("(");
            int p2 = pronounceableName.indexOf(")", p1);
            check = (p1 >= 0 && p2 >= 0);
            if (check) {
                // The pre-increment skips the ")" itself. A space is inserted so the words on
                // either side do not merge, which can leave double spaces.
                pronounceableName = pronounceableName.substring(0, p1) + " " + pronounceableName.substring(++p2);
            }
        } while (check);
        return pronounceableName;
    }

    /**
     * Disabled text is gray in both themes. Enabled text is light gray on the dark theme and black
     * otherwise.
     */
    public static int getCheckBoxTextColor(Context context, boolean enabled) {
        if (!enabled) {
            return Color.GRAY;
        } else if (new Settings(context).darkThemeSelected()) {
            return Color.LTGRAY;
        } else {
            return Color.BLACK;
        }
    }

    /**
     * In the dark theme the dark drawable is used whether or not the bar is enabled. In the light
     * theme only a disabled bar gets it.
     */
    public static int getSeekBarXml(Context context, boolean enabled) {
        if (new Settings(context).darkThemeSelected()) {
            return R.drawable.seekbar_darkgrey;
        } else if (!enabled) {
            return R.drawable.seekbar_darkgrey;
        } else {
            return R.drawable.seekbar_lightgrey;
        }
    }

    /**
     * Picks the text-view background drawable by theme only.
     */
    public static int getTextViewXml(Context context) {
        if (new Settings(context).darkThemeSelected()) {
            return R.drawable.textview_darkgrey;
        } else {
            return R.drawable.textview_lightgrey;
        }
    }

    /**
     * Same selection rule as getSeekBarXml, applied to the check-box drawables.
     */
    public static int getCheckBoxXml(Context context, boolean enabled) {
        if (new Settings(context).darkThemeSelected()) {
            return R.drawable.checkbox_darkgrey;
        } else if (!enabled) {
            return R.drawable.checkbox_darkgrey;
        } else {
            return R.drawable.checkbox_lightgrey;
        }
    }

    /**
     * Rounds to the nearest pixel: 15 dp at density 2.625 is 39.375 and gives 39.
     */
    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    /**
     * applyDimension returns a float, and the int cast truncates rather than rounds.
     */
    public static int spToPx(Context context, int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Creates the standard folder set in one pass. Each getDir call creates a folder only when it
     * is missing, so repeating this is harmless.
     */
    public static void preCreateDirs(Context context) {
        getDir(context, "archive");
        getDir(context, "backup");
        getDir(context, "database");
        getDir(context, "export");
        getDir(context, "geoms");
        getDir(context, "log");
        getDir(context, "maps");
        getDir(context, "media");
        getDir(context, "photo");
        getDir(context, "poi");
        getDir(context, "sound");
        getDir(context, "temp");
        getDir(context, ".tilecache");
        getDir(context, ".tilecache/OSM");
        getDir(context, ".tilecache/OSMinverted");
    }

    /**
     * Deletes depth-first: children first, then the folder itself, because File.delete fails on a
     * non-empty folder. Individual failures are logged by fileDelete and the walk continues.
     */
    public static void deleteRecursive(Context context, File f) {
        if (f.isDirectory() && f.listFiles() != null) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(context, child);
                }
            }
        }
        F.fileDelete(context, f);
    }

    /**
     * Reads the per-list setting for showing a second species name, keyed by the region set's
     * group or region-list id.
     */
    public static boolean doShowSecondaryName(Context context, RegionSet regionSet) {
        Settings settings = new Settings(context);
        return settings.alsoShowSecondSpeciesName(regionSet.getSpeciesGroupOrRegionListId());
    }

    /**
     * Shows the embargo end date when the observation has one, otherwise the plain embargo label.
     */
    public static String embargoText(Context context, Observation observation) {
        if (observation.hasEmbargo()) {
            return context.getString(R.string.EMBARGO_UNTIL) + " " + observation.getEmbargoDate();
        } else {
            return context.getString(R.string.EMBARGO);
        }
    }

    /**
     * Formats epoch milliseconds as HH:mm:ss in the device's default time zone, so 0 ms in a UTC+1
     * zone gives "01:00:00".
     */
    public static String time(long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        return sdf.format(date);
    }

    /**
     * Lists the runtime permissions that are not granted yet; an empty list means nothing needs to
     * be requested. Missing fine location adds both location permissions. Android 10 and later
     * check media location, older versions check storage read access.
     */
    public static List<String> getNeededPermissions(Context context) {
        List<String> result = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result.add(Manifest.permission.ACCESS_FINE_LOCATION);
            result.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (F.isAndroid10orHigher()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                result.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                result.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        return result;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; every other outcome returns false. For
     * user-resolvable errors, the Play services error dialog is also shown.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Dialog dialog = googleAPI.getErrorDialog(activity, result, 9999);
                if (dialog != null) {
                    dialog.show();
                    return false;
                } else {
                    return false;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Decides whether to show a special breeding-code popup text for this species today. Returns 0
     * when popups are off, no period is active, or the observation does not meet the condition for
     * that text value.
     */
    public static int getSpecialBreedSpeciesText(Context context, int speciesId, int breedingCode, int breedingDetails, int numberOfObservations) {
        // controleer tegen Constants.SOVON_SPECIAL_SPECIES_DATES voor de tekst (R.string.XXX) voor speciale soorten op dit moment van dit jaar.
        // parameters: speciesId, breedingCode, breedingDetails en numberOfObservations
        // result: 0 = geen speciale soort, anders ID van de te tonen tekst
        int result = 0;
        Settings settings = new Settings(context);
        if (!settings.getPopupBreedingcode()) {
            return 0; // geen popup gewenst
        }

        int specialId = getSpecialSpeciesTextToday(speciesId);
        // Values 1 to 3 carry extra conditions: 1 needs breeding code 1 with details 1, 2 needs
        // code 10, and 3 needs code 10 with at most one observation. Any other non-zero value
        // passes without checks.
        switch (specialId) {
            case 0:
                return 0;
            case 1:
                if (breedingCode != 1) {
                    return 0;
                }
                if (breedingDetails != 1) {
                    return 0;
                }
                break;
            case 2:
                if (breedingCode != 10) {
                    return 0;
                }
                break;
            case 3:
                if (breedingCode != 10) {
                    return 0;
                }
                if (numberOfObservations > 1) {
                    return 0;
                }
                break;
        }

        // als we hier zijn, dan is er sprake van een speciale soort
        if (!settings.getCountryInstalledIso().equals("BE")) {
            result = specialId;
        }
        return result;
    }

    /**
     * Returns the text value of the first table entry for this species whose inclusive day-of-year
     * window contains today, or 0 if none does.
     */
    private static int getSpecialSpeciesTextToday(int speciesId) {
        if (specialSpeciesList == null) {
            setSpecialSpeciesList();
        }
        Calendar cal = Calendar.getInstance();
        int today = cal.get(Calendar.DAY_OF_YEAR);

        for (SpecialSpecies specialSpecies : specialSpeciesList) {
            if (specialSpecies.getSpeciesId() == speciesId) {
                if (F.inRange(today, specialSpecies.getDayStart(), specialSpecies.getDayEnd())) {
                    // dit jaar is een speciale periode actief
                    return specialSpecies.getTextId();
                }
            }
        }
        return 0;
    }

    /**
     * Turns each row of the special-species date table, holding a taxon id, a "day-month" start, a
     * "day-month" end and a text value, into day-of-year numbers for the current year. "15-3"
     * gives 74 in a non-leap year (31 + 28 + 15), and dates after February move up by one in a
     * leap year.
     */
    private static void setSpecialSpeciesList() {
        // preparing
        specialSpeciesList = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        int thisYear = cal.get(Calendar.YEAR);

        for (int i = 0; i < Constants.SOVON_SPECIAL_SPECIES_DATES.length; i++) {
            String[] line = Constants.SOVON_SPECIAL_SPECIES_DATES[i];

            int taxonId = F.toIntSafe(line[0]);

            String d1M = line[1];
            String[] s1 = d1M.split("-");
            int d1 = F.toIntSafe(s1[0]);
            int m1 = F.toIntSafe(s1[1]);
            cal = Calendar.getInstance();
            // Only the date fields are set. The time of day does not matter because DAY_OF_YEAR is
            // read right after.
            cal.set(thisYear, m1 - 1, d1);    // maand begint met nul (0)
            int dayStart = cal.get(Calendar.DAY_OF_YEAR);

            String d2M = line[2];
            String[] s2 = d2M.split("-");
            int d2 = F.toIntSafe(s2[0]);
            int m2 = F.toIntSafe(s2[1]);
            cal = Calendar.getInstance();
            cal.set(thisYear, m2 - 1, d2);    // maand begint met nul (0)
            int dayEnd = cal.get(Calendar.DAY_OF_YEAR);
            int textId = F.toIntSafe(line[3]);
            SpecialSpecies species = new SpecialSpecies(taxonId, dayStart, dayEnd, textId);
            specialSpeciesList.add(species);
        }
    }

    /**
     * A null coordinate, or one that fails isValid(0), becomes (0, 0) instead of null.
     */
    public static LatLng mylocation2LatLng(Coordinate coordinate) {
        if (coordinate == null || !coordinate.isValid(0)) {
            return new LatLng(0.0, 0.0);
        } else {
            return new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
        }
    }

    /**
     * Styles the rarity label: 4 is red bold italic, 3 is red bold, and 1 and 2 use the normal
     * theme color. Any other value leaves the view's current color and typeface unchanged.
     */
    public static void setRarity(Context context, TextView txtRarity, int rarity) {
        boolean darkTheme = new Settings(context).darkThemeSelected();

        switch (rarity) {
            case 4:
                txtRarity.setTextColor(Color.RED);
                txtRarity.setTypeface(null, Typeface.BOLD_ITALIC);  // zeer zeldzaam
                break;
            case 3:
                txtRarity.setTextColor(Color.RED);   // zeldzaam
                txtRarity.setTypeface(null, Typeface.BOLD);
                break;
            case 2:
            case 1:
                txtRarity.setTextColor(darkTheme ? Color.LTGRAY : Color.BLACK);  // niet zeldzaam, normaal
                txtRarity.setTypeface(null, Typeface.NORMAL);
                break;
        }
    }

    /**
     * Collects the media files of one taxon from its group's media folder. They are filtered by
     * the requested kind and converted to MultiMedia items with source, owner, label text, path
     * and FileProvider Uri.
     */
    public static ArrayList<MultiMedia> soortMultimediaLijst(Context context, int speciesGroupId, int taxonId, String mmType) {
        // mmType: A: eender
        //         F: afbeeldingen (IMG)
        //         I: interactief (MAP, CHT)
        //         S: geluid (SND)
        String prefix = "00000000" + taxonId;
        // Pads taxonId to 8 digits by keeping the last 8 characters, so 123 becomes "00000123" and
        // file names are matched on that prefix.
        prefix = prefix.substring(prefix.length() - 8);
        ArrayList<MultiMedia> htmlBestanden = new ArrayList<>();
        File[] files = new File(F.getMediaDir(context, speciesGroupId)).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith(prefix)) {
                    // bestanden voor dit taxonId
                    // formaat:
                    //  <taxonId> + <bronomschrijving> + <ownerName> + <mmType> + ext
                    //  <taxonId> + "+" + <bronomschrijving> + "+" + <ownerName> + "+" + <mmType> + "." + ext
                    int pos1Plus = name.indexOf(43);
                    int pos2Plus = name.indexOf(43, pos1Plus + 1);
                    int pos3Plus = name.indexOf(43, pos2Plus + 1);
                    int posDot = name.lastIndexOf(46);
                    if (pos1Plus > 0 && pos2Plus > 0 && pos3Plus > 0 && posDot > 0) {
                        String sshortInfo = name.substring(pos1Plus + 1, pos2Plus);
                        String ownerName = name.substring(pos2Plus + 1, pos3Plus);
                        String mmsubtype = name.substring(pos3Plus + 1, posDot);
                        String mmInfo;
                        // MAP and CHT pass for "A" or "I", SND for "A" or "S", and IMG for "A" or
                        // "F". An unknown subtype always passes and uses its raw text as the
                        // label.
                        switch (mmsubtype) {
                            case "MAP":
                                if (mmType.equals("A") || mmType.equals("I")) {
                                    mmInfo = context.getString(R.string.MAP);
                                    break;
                                }
                                // Inside the switch, continue goes to the next file in the loop,
                                // so a filtered-out file is never added.
                                continue;
                            case "SND":
                                if (mmType.equals("A") || mmType.equals("S")) {
                                    mmInfo = context.getString(R.string.SOUND);
                                    break;
                                }
                                continue;
                            case "IMG":
                                if (mmType.equals("A") || mmType.equals("F")) {
                                    mmInfo = context.getString(R.string.IMAGE);
                                    break;
                                }
                                continue;
                            case "CHT":
                                if (mmType.equals("A") || mmType.equals("I")) {
                                    mmInfo = context.getString(R.string.STATISTICS);
                                    break;
                                }
                                continue;
                            default:
                                mmInfo = mmsubtype;
                                break;
                        }

                        MultiMedia multiMedia = new MultiMedia();
                        multiMedia.setSourceDesc(sshortInfo);
                        multiMedia.setFullPath(file.getAbsolutePath());
                        multiMedia.setUri(F.uriFromFile(context, file));
                        multiMedia.setOwnerName(ownerName);
                        multiMedia.setText(mmInfo);

                        // The stored media type comes from the extension, independently of the
                        // subtype above: mp3 is S, jpg or png is F, gif or html is I. Other
                        // extensions are dropped even after passing the subtype filter.
                        if (name.endsWith(".mp3")) {
                            multiMedia.setMmType("S");
                        } else if (name.endsWith(".jpg") || name.endsWith(".png")) {
                            multiMedia.setMmType("F");
                        } else if (name.endsWith(".gif") || name.endsWith(".html")) {
                            multiMedia.setMmType("I");
                        } else {
                            continue;
                        }
                        htmlBestanden.add(multiMedia);
                    } else {
                        debugLog(context, "ongeldig bestand: " + name, true);
                    }
                }
            }
        }
        return htmlBestanden;
    }

    public static void startImageIntent(Context context, File file) {
        startMultimediaIntent(context, file, "F");
    }

    @SuppressWarnings("unused")
    public static void startSoundIntent(Context context, File file) {
        startMultimediaIntent(context, file, "S");
    }

    /**
     * Converts the file to a FileProvider Uri before opening it. If uriFromFile fails it returns
     * null, and that null Uri is passed on.
     */
    private static void startMultimediaIntent(Context context, File file, String extensie) {
        startMultimediaIntent(context, uriFromFile(context, file), extensie);
    }

    public static void startMultimediaIntent(Context context, Uri uri, String extensie) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        switch (extensie) {
            case "F":
                intent.setDataAndType(uri, "image/*");
                break;
            case "S":
                intent.setDataAndType(uri, "audio/mp3");
                break;
        }
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Blocks the calling thread for i milliseconds. An interruption ends the sleep early and is
     * ignored.
     */
    public static void wait(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Signals that the point-count time is over: it vibrates, shows a dialog, posts a notification
     * and shows a toast. It does nothing when point counting is off in Settings, and any exception
     * is only logged.
     */
    public static void showTransectTimeReady(Activity activity) {
        Settings settings = new Settings(activity);
        if (!settings.getDoPointCount()) {
            return;
        }

        try {
            NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(
                    Constants.CHANNEL_ID_TRANSECT_READY, Constants.CHANNEL_NAME_TRANSECT_READY, NotificationManager.IMPORTANCE_HIGH);

            // Creating a channel that already exists is allowed by the platform, so this can run
            // on every call.
            mNotificationManager.createNotificationChannel(notificationChannel);

            // Vibrate
            long[] vibrate = new long[]{0, 200, 200, 200, 200, 200, 200, 200, 200};
            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(vibrate, -1);
            }

            try {
                Dialogs.notifyDialogWithoutFinish(activity, activity.getString(R.string.TIME), activity.getString(R.string.POINT_COUNT_FINISHED));
            } catch (Exception e) {
                F.debugLog(activity, "showTransectTimeReady notifyDialogWithoutFinish", e);
            }
            if (mNotificationManager != null) {
                showPointCountNotification(activity, mNotificationManager);
            }
            ToastCompat.makeText(activity, R.string.POINT_COUNT_FINISHED, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            F.debugLog(activity, "showTransectTimeReady", e);
        }
    }

    /**
     * Removes the notification posted by showPointCountNotification, which uses the same id.
     */
    public static void hideTrackTimeReady(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            try {
                mNotificationManager.cancel(Constants.CHANNEL_ID_TRANSECT_READY_NOTIFICATION);
            } catch (Exception e) {
                F.debugLog(context, "hideTrackTimeReady", e);
            }
        }
    }

    /**
     * Posts the point-count notification under a fixed id, so a second call replaces the first.
     * Tapping it opens StartActivity on top of the parent stack declared for
     * SelectPortalForUploadActivity.
     */
    private static void showPointCountNotification(Context context, NotificationManager mNotificationManager) {
        String longString = context.getString(R.string.POINT_COUNT_FINISHED_SHORT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Constants.CHANNEL_ID_TRANSECT_READY)
                .setSmallIcon(R.drawable.stopwatch_red)
                .setContentTitle(context.getString(R.string.APP_NAME))
                .setContentText(longString);
        Intent resultIntent = new Intent(context, StartActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SelectPortalForUploadActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // 31 is Android 12, which requires an explicit mutability flag on PendingIntents. Older
        // versions use FLAG_UPDATE_CURRENT.
        int resultFlags = isAndroid12orHigher() ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, resultFlags);
        mBuilder.setContentIntent(resultPendingIntent);

        mNotificationManager.notify(Constants.CHANNEL_ID_TRANSECT_READY_NOTIFICATION, mBuilder.build());
    }

    /**
     * Sends text to the watch node on the watch app's message path. Connecting blocks, so it runs
     * on its own thread; a failed send is only logged.
     */
    public static void sendMessageToWatch(Context context, String nodeId, String text) {
        new Thread(() -> {
            try {
                GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API).build();
                googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
                // The text is sent as bytes in the platform default charset. The lambda captures
                // context, so the thread keeps it alive until the send finishes.
                Wearable.MessageApi.sendMessage(googleApiClient, nodeId, "/briletia_vs_taldenix", text.getBytes());
                googleApiClient.disconnect();
            } catch (Exception e) {
                debugLog(context, "sendMessageToWatch", e);
            }
        }).start();
    }

    /**
     * Copies the list into an array and joins it with the array overload.
     */
    public static String stringJoin(String delimiter, ArrayList<String> data) {
        String[] strings = new String[data.size()];
        data.toArray(strings);
        return stringJoin(delimiter, strings);
    }

    /**
     * Puts the delimiter only between elements, so ("-", ["a", "b"]) gives "a-b". A single element
     * is returned unchanged, and null elements appear as "null".
     */
    public static String stringJoin(String delimiter, String[] data) {
        StringBuilder result = new StringBuilder();
        switch (data.length) {
            case 0:
                return "";
            case 1:
                return data[0];
            default:
                boolean first = true;
                for (String s : data) {
                    if (!first) {
                        result.append(delimiter);
                    }
                    result.append(s);
                    first = false;
                }
                return result.toString();
        }
    }

    /**
     * Builds a content Uri with authority "<package>.provider". FileProvider throws when the file
     * is outside its configured paths; that exception is logged and null is returned. Both the
     * path and the Uri are logged as forced on every call.
     */
    public static Uri uriFromFile(Context context, File file) {
        try {
            F.debugLog(context, "File: " + file.getAbsolutePath(), true);
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            F.debugLog(context, "Uri: " + uri.toString(), true);
            return uri;
        } catch (Exception e) {
            F.debugLog(context, "uriFromFile", e);
            return null;
        }
    }

    /**
     * With GPS off, shows a warning that either finishes the activity or only informs, depending
     * on killActivityWhenOk. With GPS on and the flag set, the activity finishes at once; with the
     * flag clear, nothing happens.
     */
    public static void doGpsCheck(Activity activity, boolean killActivityWhenOk) {
        // situatie zonder GPS
        LocationManager loc = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // A missing LocationManager counts as GPS off, so the warning is still shown.
        boolean isGpsEnabled = false;   // prevent nullpointer
        if (loc != null) {
            isGpsEnabled = loc.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        if (!isGpsEnabled) {
            if (killActivityWhenOk) {
                Dialogs.notifyDialogWithFinish(activity, R.string.WARNING, R.string.WIZARD_GPS_CHECK);
            } else {
                Dialogs.messageDialog(activity, R.string.WARNING, R.string.WIZARD_GPS_CHECK);
            }
        } else if (killActivityWhenOk) {
            activity.finish();
        }
    }

    /**
     * Concatenates the per-folder results in folder order. Each folder's part is sorted, but the
     * combined list is not re-sorted.
     */
    public static List<File> getMMfiles(ArrayList<String> mediaDirs, String prefix, String mmType) {
        List<File> result = new ArrayList<>();
        for (String dir : mediaDirs) {
            List<File> temp = getMMfiles(dir, prefix, mmType);
            result.addAll(temp);
        }
        return result;
    }

    /**
     * Matches prefix anywhere in the absolute path, not only at the start of the name. "F" keeps
     * jpg/png and "S" keeps mp3/wav. Any other type keeps every entry, including subfolders. The
     * result is sorted by path, and an unreadable folder gives an empty list.
     */
    public static List<File> getMMfiles(String mediaDir, String prefix, String mmType) {
        // get files in directory belonging to that particular speciesGroupOrRegionListId

        // mediaDir is een .X subdirectory
        List<File> result = new ArrayList<>();

        File[] files = new File(mediaDir).listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            String filename = file.getAbsolutePath();
            if (!filename.contains(prefix)) {
                continue;
            }
            switch (mmType) {
                case "F":
                    if (filename.endsWith(".jpg") || filename.endsWith(".png")) {
                        result.add(file);
                    }
                    break;
                case "S":
                    if (filename.endsWith(".mp3") || filename.endsWith(".wav")) {
                        result.add(file);
                    }
                    break;
                default:
                    result.add(file);
            }
        }

        Collections.sort(result);
        return result;
    }

    /**
     * Treats null, or an object whose text form is "{}", as empty.
     */
    public static boolean isEmpty(JSONObject jsonObject) {
        return (jsonObject == null || jsonObject.equals(new JSONObject()) || jsonObject.toString().equals("{}") || jsonObject.toString().equals(""));
    }

    /**
     * Returns the Uri of the first image ("F") media file of the taxon, looked up in its species
     * group's media folder, or null when there is none.
     */
    public static Uri getPhotoFile(Context context, int taxonId) {
        Uri result = null;
        Species species = Species.getSingleSpecies(context, null, taxonId);
        final int speciesGroupOrRegionListId = species.getSpeciesGroupId();
        ArrayList<MultiMedia> multiMedia = F.soortMultimediaLijst(context, speciesGroupOrRegionListId, taxonId, "F");
        for (MultiMedia multi : multiMedia) {
            if (multi.getMmType().equals("F")) {
                result = multi.getUri();
                break;
            }
        }
        return result;
    }

    /**
     * Copies a named asset from the "manual" asset folder to destFile, overwriting it. Returns
     * true only when the asset exists and the copy finished; a failed listing or copy is logged
     * and gives false.
     */
    private static boolean copyManual(Context context, String filename, File destFile) {
        boolean result = false;
        AssetManager assetManager = context.getAssets();
        final String folder = "manual";
        String[] files;
        try {
            files = assetManager.list(folder);
        } catch (IOException e) {
            F.debugLog(context, "copyManual", e);
            return false;
        }
        if (files == null) {
            return false;
        }
        for (String name : files) {
            if (name.equals(filename)) {
                try {
                    InputStream is = assetManager.open(folder + "/" + name);
                    OutputStream os = new FileOutputStream(destFile, false);
                    _copyStream2Stream(context, is, os);
                    result = true;
                } catch (Exception e) {
                    F.debugLog(context, "copyManual", e);
                }
            }
        }

        return result;
    }

    /**
     * Shows the manual PDF in the UI language: only "nl" and "es" have their own files, and
     * everything else uses "en". The asset is copied to the temp folder first, because an external
     * viewer can only reach it through a FileProvider Uri.
     */
    public static void showManual(Context context, String manualName) {
        Settings settings = new Settings(context);
        String lang = settings.getUIlang();   //nl, en of es
        if (!lang.equals("nl") && !lang.equals("es")) {
            lang = "en";
        }
        String pdfFilename = manualName + "_" + lang + ".pdf";

        File destFile = new File(getDir(context, "temp") + pdfFilename);

        boolean isCopySuccess = copyManual(context, pdfFilename, destFile);
        if (!isCopySuccess) {
            ToastCompat.makeText(context, R.string.MANUAL_NOT_FOUND, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri pdf = uriFromFile(context, destFile);
            intent.setDataAndType(pdf, "application/pdf");
            // NEW_TASK is needed because the activity is started from the application context
            // below, not from an Activity. The read grant lets the viewer open the FileProvider
            // Uri.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Context appContext = context.getApplicationContext();
            try {
                appContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastCompat.makeText(context, "No Pdf Viewer", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sums file lengths recursively through subfolders. A missing or unreadable folder counts as
     * 0.
     */
    public static long dirSize(File dir) {
        long result = 0;
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (File aFileList : fileList) {
                    // Recursive call if it's a directory
                    if (aFileList.isDirectory()) {
                        result += dirSize(aFileList);
                    } else {
                        // Sum the file size in bytes
                        result += aFileList.length();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Chooses a power-of-two decode sample size from the longer side of the image: a 4000x3000
     * photo gives 2, and anything above 12000 gives 8.
     */
    public static int getCropSampleSize(Context context, String filename) {
        // grotere waarden van sampleSize verkleint de print of foto
        int sampleSize;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills in width and height without allocating pixels. For an
        // unreadable file both stay -1, so the result is 1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        int maxSize = Math.max(options.outHeight, options.outWidth);
        if (maxSize > 12000) {
            sampleSize = 8;
        } else if (maxSize > 6000) {
            sampleSize = 4;
        } else if (maxSize > 3000) {
            sampleSize = 2;
        } else {
            sampleSize = 1;
        }
        return sampleSize;
    }

    /**
     * Creates the folder and its missing parents. A failure is only logged, so callers carry on
     * with a path that may not exist.
     */
    public static void makeDirs(Context context, File dir) {
        if (!dir.exists()) {
            boolean check = dir.mkdirs();
            if (!check) {
                F.debugLog(context, "makeDirs failed", dir.getAbsolutePath());
            }
        }
    }

    /**
     * Logs source and destination when renameTo fails, for example across mount points; nothing is
     * thrown.
     */
    public static void rename(Context context, File src, File dest) {
        boolean check = src.renameTo(dest);
        if (!check) {
            F.debugLog(context, "rename failed", src.getAbsolutePath() + " -> " + dest);
        }
    }

    public static void fileDelete(Context context, String filename) {
        fileDelete(context, new File(filename), false);
    }

    public static void fileDelete(Context context, File file) {
        fileDelete(context, file, false);
    }

    /**
     * A failed delete, for example of a non-empty folder or a missing file, is logged and shown as
     * a toast when showToast is set.
     */
    public static void fileDelete(Context context, File file, boolean showToast) {
        boolean check = file.delete();
        if (!check) {
            F.debugLog(context, "file delete failed", file.getAbsolutePath());
            if (showToast) {
                ToastCompat.makeText(context, R.string.DELETE_FAILED, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void fileRename(Context context, File oldFile, File newFile) {
        fileRename(context, oldFile, newFile, false);
    }

    /**
     * On failure only the old path is logged, and the toast appears only when showToast is set.
     */
    public static void fileRename(Context context, File oldFile, File newFile, boolean showToast) {
        boolean check = oldFile.renameTo(newFile);
        if (!check) {
            F.debugLog(context, "file rename failed", oldFile.getAbsolutePath());
            if (showToast) {
                ToastCompat.makeText(context, R.string.DELETE_FAILED, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the list into a new String array of the same size.
     */
    public static String[] list2Array(ArrayList<String> list) {
        String[] result = new String[list.size()];
        return list.toArray(result);
    }

    /**
     * A missing column gives 0 instead of an exception. The value is read from the cursor's
     * current row, so the cursor must already be positioned.
     */
    public static int getCursorInt(Cursor cursor, String key) {
        int ix = cursor.getColumnIndex(key);
        if (ix >= 0)
            return cursor.getInt(ix);
        else
            return 0;
    }

    /**
     * Same rule as getCursorInt, returning 0 for a missing column.
     */
    public static long getCursorLong(Cursor cursor, String key) {
        int ix = cursor.getColumnIndex(key);
        if (ix >= 0)
            return cursor.getLong(ix);
        else
            return 0;
    }

    /**
     * A missing column gives null, which callers must allow for.
     */
    public static String getCursorString(Cursor cursor, String key) {
        int ix = cursor.getColumnIndex(key);
        if (ix >= 0)
            return cursor.getString(ix);
        else
            return null;
    }

    /**
     * Any positive stored int reads as true. 0, negative values and a missing column read as
     * false.
     */
    public static boolean getCursorBoolean(Cursor cursor, String key) {
        int ix = cursor.getColumnIndex(key);
        if (ix >= 0)
            return cursor.getInt(ix) > 0;
        else
            return false;
    }

    /**
     * Walks a Storage Access Framework tree and returns every document that is not a folder, with
     * its display name. Folders named ".tilecache" or "log" are skipped at any depth. The list
     * works as a FIFO queue, so the walk is breadth-first.
     */
    public static ArrayList<NameUri> traverseDirectoryEntries(Context context, Uri treeUri) {
        // listing all entries contained in a directory, returns an array of Uri's for each entry.
        ArrayList<NameUri> nameUris = new ArrayList<>();

        try {
            final ContentResolver resolver = context.getContentResolver();
            final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));

            final List<Uri> stack = new LinkedList<>();
            stack.add(childrenUri);

            while (!stack.isEmpty()) {
                Uri uri = stack.remove(0);
                // Each folder query has its own try, so one unreadable folder is logged and the
                // walk continues with the next queued folder.
                try {
                    final Cursor cursor = resolver.query(uri,
                            new String[]{
                                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                            },
                            null, null, null
                    );
                    try {
                        while (cursor.moveToNext()) {
                            final String docID = cursor.getString(0);
                            final String name = cursor.getString(1);
                            final String mime = cursor.getString(2);
                            debugLog(context, "traverseDirectoryEntries", "docId: " + docID + ", name: " + name + ", mime: " + mime);

                            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                                // directory
                                final Uri newUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docID);
                                if (!name.equals(".tilecache") && !name.equals("log")) {
                                    stack.add(newUri);
                                }
                            } else {
                                // geen directory
                                final Uri subUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docID);
                                if (subUri != null) {
                                    NameUri nameUri = new NameUri(name, subUri);
                                    nameUris.add(nameUri);
                                }
                            }
                        }
                    } finally {
                        IOUtils.closeQuietly(cursor);
                    }
                } catch (Exception e) {
                    // ga door met de volgende directory
                    F.debugLog(context, "traverseDirectoryEntries 1", e);
                }
            }
        } catch (Exception e) {
            F.debugLog(context, "traverseDirectoryEntries 2", e);
        }
        return nameUris;
    }

    /**
     * Copies with a 1 KB buffer until read returns -1, then closes both streams. The finally block
     * closes them again quietly, so they are closed even on error. An IOException is logged and
     * rethrown, and callers hand over ownership of both streams.
     */
    private static void _copyStream2Stream(Context context, InputStream inputStream, OutputStream outputStream) throws IOException {
        // ook voor copy file
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            F.debugLog(context, "_copyStream2Stream", e);
            throw e;
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Copies one file into another and overwrites the target. A failure is logged and shown as a
     * toast but not returned, so callers cannot check it.
     */
    public static void copyFile2File(Context context, File in, File out) {
        F.debugLog(context, "_copyFile2File");
        F.debugLog(context, "src: " + in.toString());
        F.debugLog(context, "dst: " + out.toString());

        try {
            _copyStream2Stream(context, new FileInputStream(in), new FileOutputStream(out));
            F.debugLog(context, "_copyFile2File succes");
        } catch (Exception e) {
            F.debugLog(context, "_copyFile2File failed, [" + in + "] to [" + out + "]", true);
            F.debugLog(context, "error", e);
            ToastCompat.makeText(context, context.getString(R.string.FILE_COPY_FAILED), Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean copyFile(Context context, Uri src, String dstFilename) {
        return copyFile(context, src, dstFilename, false);
    }

    /**
     * Copies a content Uri to a local path and returns whether it finished. Android 11 and later
     * open the destination through the ContentResolver and use FileUtils.copy; older versions use
     * _copyStream2Stream. showToast adds a COPY_FAILED toast on failure.
     */
    public static boolean copyFile(Context context, Uri src, String dstFilename, boolean showToast) {
        F.debugLog(context, "copyFile from " + src.toString() + " to " + dstFilename);
        boolean result;
        if (isAndroid11orHigher()) {
            // b.v. voor afbeeldingen van wn
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(src);
                File destFile = new File(dstFilename);
                Uri uriFile = Uri.fromFile(destFile);
                outputStream = context.getContentResolver().openOutputStream(uriFile);
                FileUtils.copy(inputStream, outputStream);
                result = true;
            } catch (IOException e) {
                result = false;
                F.debugLog(context, "sqliteMoveRunnable", e);
            }
            // Both streams are closed after the copy whether it succeeded or not. Close errors are
            // ignored because the result is already decided.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignore) {
            }
        } else {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            try {
                _copyStream2Stream(context, cr.openInputStream(src), new FileOutputStream(dstFilename));
                result = true;
            } catch (IOException e) {
                result = false;
                F.debugLog(context, "copyUri2File", e);
            }
        }
        if (showToast && !result) {
            ToastCompat.makeText(context, R.string.COPY_FAILED, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    public static boolean isAndroid10orHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isAndroid11orHigher() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R;
    }

    /**
     * 31 is the API level of Android 12 (S).
     */
    public static boolean isAndroid12orHigher() {
        return Build.VERSION.SDK_INT >= 31;
    }

    /**
     * Integer.compare against 0 gives exactly -1, 0 or 1, so sign(-7) is -1.
     */
    @SuppressWarnings("SameParameterValue")
    public static int sign(int x) {
        // Determines the sign of an int (-1, 0, or 1)
        return Integer.compare(x, 0);
    }

    public static void myToast(Context context, int resourceMessage, int toastLength) {
        myToast(context, context.getString(resourceMessage), toastLength);
    }

    /**
     * Any exception from creating or showing the toast is ignored.
     */
    public static void myToast(Context context, String message, int toastLength) {
        try {
            ToastCompat.makeText(context, message, toastLength).show();
        } catch (Exception ignore) {
        }
    }

    /**
     * mutate gives each icon its own drawable state before tinting, so the white filter does not
     * spread to other users of the same resource.
     */
    @SuppressWarnings("unused")
    public static void setMenuItemsWhite(Context context, Menu menu) {
        // Set all menu items (+ overflow) to white
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Doubles single quotes for use inside a quoted SQL literal, so "it's" becomes "it''s".
     */
    public static String makeSqlFriendly(String str) {
        return str.replace("'", "''");
    }

    /**
     * Puts a backslash before each listed regex metacharacter ($0 is the matched character), so
     * "a.b" becomes "a\.b" and matches only literally.
     */
    public static String escapeSpecialRegexChars(String str) {
        return Pattern.compile("[{}()\\[\\].+*?^$\\\\|]")
                .matcher(str)
                .replaceAll("\\\\$0");
    }

    /**
     * Starts StartActivity and then ends the whole process with System.exit(0), so static state
     * such as specialSpeciesList is rebuilt on next use.
     */
    public static void restart(Activity activity) {
        Intent intent = new Intent(activity, StartActivity.class);
        activity.startActivity(intent);
        System.exit(0);
        activity.finish();
    }

    /**
     * A positive geographic subgroup id takes priority: (5, 0) gives 5 and (5, 12) gives 12.
     */
    public static int getSpeciesGroupOrRegionListId(int speciesGroupId, int geographicSubgroupId) {
        return geographicSubgroupId > 0 ? geographicSubgroupId : speciesGroupId;
    }

    /**
     * Degrees to radians: 180 gives π.
     */
    public static double grd2rad(double degrees) {
        return degrees / 180.0 * Math.PI;
    }

    /**
     * Only the five listed species ids return true; every other id returns false.
     */
    public static boolean isNestWaarnemingBMP(int speciesId) {
        // True als het om een specifieke soort gaat waarbij Nestwaarneming in BMP mogelijk is
        return speciesId == 3051 || speciesId == 3114 || speciesId == 3115 || speciesId == 3119 || speciesId == 3120;
    }

    /**
     * Tests the low bit, so negative numbers work too: -3 & 1 is 1, giving true, whereas -3 % 2 is
     * -1.
     */
    public static boolean isOdd(int x) {
        return ((x & 1) != 0);
    }

    /**
     * Radians to degrees: π gives 180.
     */
    public static double rad2grd(double radians) {
        return radians / Math.PI * 180.0;
    }

    /**
     * The range check is inclusive at both ends against Constants.MAX_ABUNDANCE, so any negative
     * count is rejected.
     */
    public static boolean validAbundance(int abundance) {
        // only numbers from 0 up to 999.999 are allowed
        return (F.inRange(abundance, 0, Constants.MAX_ABUNDANCE));
    }
}
