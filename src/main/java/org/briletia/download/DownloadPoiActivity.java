/*
 * Refreshes point-of-interest data and loads it into PoiDB behind a non-cancelable progress
 * dialog. One background thread first pages through the Vogelkijkhut web service and rewrites
 * Vogelkijkhut.poi and its png icon in the poi directory, then imports every .poi file in that
 * directory. A .poi file has a header line of semicolon-separated key=value pairs followed by
 * lon,lat,name rows. Progress text travels to the main-looper handler as SET_TITLE and SET_MESSAGE
 * messages, and POIS_READY dismisses the dialog and closes the activity.
 */
package org.briletia.download;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.InternetClass;
import org.briletia.database.PoiDB;
import org.briletia.utilities.F;
import org.briletia.utilities.JSONutils;
import org.briletia.views.MyActivity;

public class DownloadPoiActivity extends MyActivity {
    private final static int POIS_READY = 90;
    private ProgressDialog pd;
    /**
     * Public ids whose messages carry the text to show in msg.obj.
     */
    public final static int SET_TITLE = 998;
    public final static int SET_MESSAGE = 999;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case POIS_READY:
                    // poiDB was reassigned by readAllFilePois, so the count covers the import that
                    // just ran.
                    if (poiDB.count() == 0) {
                        ToastCompat.makeText(ctx, R.string.NO_POIS, Toast.LENGTH_SHORT).show();
                    }
                    pd.dismiss();
                    finish();
                    break;
                case SET_TITLE:
                    pd.setTitle(msg.obj.toString());
                    break;
                case SET_MESSAGE:
                    pd.setMessage(msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * The download runs first so the new file is part of the import; a failed download still lets
     * existing .poi files be imported.
     */
    private final Runnable poiThread = () -> {
        downloadPOI_Vogelkijkhut();
        readAllFilePois();
        handler.sendEmptyMessage(POIS_READY);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenAlwaysOn = true;
        super.onCreate(savedInstanceState);
        // Indeterminate and not cancelable, so the user waits until POIS_READY closes the screen.
        pd = ProgressDialog.show(ctx, this.getString(R.string.POIS), "", true, false);
        pd.show();
        new Thread(poiThread).start();
    }

    public void downloadPOI_Vogelkijkhut() {
        try {
            Message msg = new Message();
            msg.what = SET_TITLE;
            msg.obj = "Vogelkijkhut";
            handler.sendMessage(msg);

            StringBuilder sb = new StringBuilder();
            // offset steps by the page size of 25, totalCount comes from each page's meta, and x
            // counts rows across pages for the "x of total" message. Example: total_count 60
            // fetches offsets 0, 25 and 50, then stops at 75.
            int offset = 0, totalCount = 0, x = 0;
            boolean failed = false;
            do {
                try {
                    String result = new InternetClass(ctx).downloadTextFile(Constants.server(Constants.URL_POI_vogelkijkhut) + "&limit=25&offset=" + offset);
                    JSONObject jObject_total = new JSONObject(result);
                    JSONObject meta = jObject_total.getJSONObject("meta");
                    totalCount = JSONutils.getJSONInt(meta, "total_count");

                    JSONArray jsonArray = jObject_total.getJSONArray("objects");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        msg = new Message();
                        msg.what = SET_MESSAGE;
                        x++;
                        msg.obj = x + " " + ctx.getString(R.string.OF) + " " + totalCount;
                        handler.sendMessage(msg);

                        JSONObject jo = jsonArray.getJSONObject(i);
                        double lat = jo.getDouble("lat");
                        double lng = jo.getDouble("lng");
                        String name = jo.getString("name").replaceAll("[,\\r\\n]", " ");
                        // Rows are written as lng,lat,name in the order readPOI parses them. Commas
                        // and line breaks in the name become spaces, so each row keeps three fields.
                        sb.append(lng).append(",").append(lat).append(",").append(name).append("\n");
                    }
                } catch (Exception e) {
                    // A failed page is logged and ends the download, so the old file is kept.
                    F.debugLog(ctx, "download poi", e);
                    // Ends paging at once; the check after the loop then returns before anything
                    // is written.
                    failed = true;
                    break;
                }
                offset = offset + 25;
            } while (offset < totalCount);
            if (failed) return;

            // The file is rewritten in full each time, so rows from earlier runs do not
            // accumulate.
            File fn = new File(F.getDir(ctx, "poi"), "Vogelkijkhut.poi");
            FileWriter fOut = new FileWriter(fn);
            fOut.append("icon=Vogelkijkhut;copyright=Data \u00a9 Vogelkijkhut.nl\n");
            fOut.append(String.valueOf(sb));
            fOut.flush();
            fOut.close();

            Bitmap obrazek = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.vogelkijkhut);
            fn = new File(F.getDir(ctx, "poi"), "Vogelkijkhut.png");
            // delete also returns false when no icon exists yet; the failure is only logged and
            // the new icon is still written.
            if (!fn.delete()) {
                F.debugLog(ctx, "downloadPOI_Vogelkijkhut file delete error", true);
            }

            FileOutputStream fOut2 = new FileOutputStream(fn);
            obrazek.compress(Bitmap.CompressFormat.PNG, 100, fOut2);
            fOut2.flush();
            fOut2.close();
        } catch (Exception e) {
            F.debugLog(ctx, "downloadPOI_Vogelkijkhut", e);
        }
    }

    /**
     * Imports every file ending in .poi from the poi directory, one readPOI call each. listFiles
     * returns null when the directory cannot be listed, and then nothing is imported and the title
     * stays unchanged.
     */
    private void readAllFilePois() {
        poiDB = new PoiDB(ctx);
        File file = new File(F.getDir(ctx, "poi"));
        File[] fileList = file.listFiles();

        if (fileList != null) {
            Message msg = new Message();
            msg.what = SET_TITLE;
            msg.obj = ctx.getString(R.string.POIS);
            handler.sendMessage(msg);
            for (File f : fileList) {
                F.debugLog(ctx, "readAllFilePois: " + f.toString(), false);
                String poiNaam = f.getAbsolutePath();
                if (poiNaam.endsWith(".poi")) {
                    // Reduces the path to the bare file name: ".../poi/Vogelkijkhut.poi" becomes
                    // "Vogelkijkhut", which keys the database rows and the settings.
                    poiNaam = poiNaam.substring(poiNaam.lastIndexOf("/") + 1);
                    poiNaam = poiNaam.substring(0, poiNaam.length() - 4);

                    msg = new Message();
                    msg.what = SET_MESSAGE;
                    msg.obj = poiNaam;
                    handler.sendMessage(msg);

                    readPOI(poiNaam);
                }
            }
        }
    }

    /**
     * Replaces the stored points for one .poi file: deletes its old rows, inserts a poiheader row
     * and adds each three-field row under that header id. Rows are written 250 per INSERT ...
     * SELECT ... UNION SELECT statement, and the transaction is committed and reopened every 2500
     * rows. UNION drops identical rows within one statement.
     */
    public void readPOI(String poiNaam) {
        PoiDB poiDB = new PoiDB(ctx);
        int writeBatchSize = 250, transBatchSize = 2500;
        String line = "", iconFile = "";
        long row_id;
        StringBuilder sql = new StringBuilder();
        BufferedReader br = null;
        poiDB.beginTransaction();
        try {
            poiDB.deletePOIs(poiNaam);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(F.getDir(ctx, "poi") + poiNaam + ".poi"), StandardCharsets.UTF_8));
            line = br.readLine();

            String copyright = "";
            // A missing header line or a pair without "=" throws here, and the catch below ends
            // the import of this file.
            String[] arrOfStr = line.split(";");
            for (String s : arrOfStr) {
                String welk = s.substring(0, s.indexOf("="));
                if (welk.toLowerCase(Locale.ROOT).endsWith("icon"))
                    iconFile = s.substring(welk.length() + 1);
                if (welk.equalsIgnoreCase("copyright"))
                    copyright = ctx.getString(R.string.COPYRIGHT_SYMBOL) + " " + s.substring(welk.length() + 1);
            }
            ContentValues values = new ContentValues();
            values.put("poi_key", F.capitalize(poiNaam));
            values.put("icon", iconFile);
            values.put("copyright", copyright);
            row_id = poiDB.getDb().insertOrThrow("poiheader", null, values);

            String[] rij;
            int totalaantalrijen = 0, aantalrijen = 0;
            while ((line = br.readLine()) != null) {
                rij = line.split(",");
                // Rows without exactly three fields, such as blank lines or names holding commas,
                // are skipped without error.
                if (rij.length == 3) {
                    double lon = Double.parseDouble(rij[0]);
                    double lat = Double.parseDouble(rij[1]);
                    String tekst = rij[2];

                    aantalrijen += 1;
                    totalaantalrijen += 1;
                    // each batch starts with the INSERT, further rows are joined with UNION
                    if ((aantalrijen - 1) % writeBatchSize == 0) {
                        sql.append("INSERT INTO poi(header_id, lon, lat, tekst) ");
                    } else {
                        sql.append(" UNION ");
                    }
                    // The name is quoted through sqlEscapeString, so quotes inside it cannot break
                    // the statement.
                    sql.append(" SELECT ").append(row_id).append(",").append(lon).append(",").append(lat).append(",").append(DatabaseUtils.sqlEscapeString(tekst)).append(" ");
                    if (aantalrijen % writeBatchSize == 0) {
                        poiDB.executesql(sql.toString());
                        sql = new StringBuilder();
                    }
                    // Committing every 2500 rows keeps work done so far; a later failure rolls
                    // back only the rows since the last commit.
                    if (totalaantalrijen % transBatchSize == 0) {
                        poiDB.setTransactionSuccessful();
                        poiDB.endTransaction();
                        poiDB.beginTransaction();
                    }
                }

            }
            if (sql.length() > 0) poiDB.executesql(sql.toString()); // alleen als er echt POI's in het bestand stonden
            br.close();
            poiDB.setTransactionSuccessful();
            F.debugLog(ctx, "readPOI successful: " + poiNaam, false);
        } catch (Exception e) {
            // setTransactionSuccessful is skipped on this path, so endTransaction below rolls back
            // the open transaction.
            F.debugLog(ctx, "readPOI: " + poiNaam + " > " + line + " > ", e);
            if (br != null) try { br.close(); } catch (Exception ignored) { }
        }
        // Runs on success and failure, closing the transaction opened last.
        poiDB.endTransaction();
        // The layer is switched on even when the import failed.
        settings.setShowPOI(F.capitalize(poiNaam), true);
        F.wait(1000);
    }

}
