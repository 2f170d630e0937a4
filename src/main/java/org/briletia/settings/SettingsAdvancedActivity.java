/*
 * Hosts the advanced settings screen. It loads preference entries from an XML resource and wires
 * each clickable entry to a listener that opens another activity, shows a dialog or starts
 * background work. Long jobs (tile-cache deletion, search-table rebuild, observation conversion,
 * copying sqlite maps) run on plain threads and report back through one main-looper Handler, which
 * dismisses the shared progress dialog and shows a toast. Folder choice uses the system
 * document-tree picker on Android 10 or higher and SelectFolder otherwise, with results arriving
 * in onActivityResult by request code. Entry summaries are refreshed in onResume and, while the
 * screen is resumed, by the shared-preference listener registered there and removed in onPause.
 */
package org.briletia.settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.widget.DatePicker;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.CountListSovonActivity;
import org.briletia.activities.DeleteRegionSetsActivity;
import org.briletia.activities.Dialogs;
import org.briletia.activities.ExportFileActivity;
import org.briletia.activities.FileManagerActivity;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.Activity;
import org.briletia.classes.Language;
import org.briletia.classes.LifeStage;
import org.briletia.classes.Lookup;
import org.briletia.classes.Method;
import org.briletia.classes.BrileTiaMap;
import org.briletia.database.DbHelperUpdate;
import org.briletia.database.ObservationDB;
import org.briletia.database.RegionDB;
import org.briletia.download.DownloadPoiActivity;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.utilities.F;

public class SettingsAdvancedActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, DialogReturner {

   /**
    * Dialog id passed to showDialog and matched in onCreateDialog to build the embargo date
    * picker.
    */
   private static final int DIALOG_EMBARGO_DATE = 3;

   // RequestCode voor oa startActivityForResult
   private static final int MP3DIR_10_PLUS = 84;
   /**
    * The _10_PLUS codes mark results from the system document-tree picker, which return a content
    * Uri; MP3DIR and MAPDIR mark SelectFolder results, which return a path string in the
    * "selected" extra.
    */
   private static final int MAPDIR_10_PLUS = 85;
   private static final int MP3DIR = 86;
   private static final int MAPDIR = 87;
   private static final int SELECT_LANGUAGE = 88;
   /**
    * Used as the confirm-dialog request code rather than for startActivityForResult; the answer
    * comes back through onConfirmDialog.
    */
   private static final int CHANGE_LANGUAGE = 89;

   // Return codes voor handler
   private static final int DELETE_READY = 98;
   /**
    * These share the Handler's switch with DbHelperUpdate.MSG_CONVERT, so their values must differ
    * from it and from each other.
    */
   private static final int MSG_FTS3_READY = 997;
   private static final int MSG_MOVE_FAILED = 998;
   private static final int MSG_MOVE_SUCCES = 999;


   private Context ctx;
   private Settings settings;
   /**
    * One progress dialog shared by cache clearing and map copying; the handler dismisses whichever
    * one is current on any message it receives.
    */
   private ProgressDialog pd;

   /**
    * List of directories for deleteThread to remove, joined with '#'; it is set just before that
    * thread starts.
    */
   private String deleteDirs = "";
   /**
    * Busy flags: copying and refreshingFTS3 stop Back from closing the screen, and refreshingFTS3
    * and converting keep a second click from starting the same job twice.
    */
   private boolean copying = false;
   private boolean refreshingFTS3 = false;
   private boolean converting = false;


   @Override
   @SuppressWarnings("deprecation")
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ctx = this;
      // Settings gives access to the stored values used by the summaries and folder listeners
      // below.
      settings = new Settings(ctx);

      NavDrawer.setActionBarNoSwipe(this);

      // Must come before the findPreference calls, which look up entries from this resource; a key
      // missing from the XML would give null and throw on the listener call.
      addPreferencesFromResource(R.xml.settings_advanced);

      Preference cleanUpFiles = findPreference(getString(R.string.CLEAN_UP_FILES));
      cleanUpFiles.setOnPreferenceClickListener(onCleanFilesClick);

      Preference mapFolder = findPreference(getString(R.string.MAP_FOLDER));
      mapFolder.setOnPreferenceClickListener(onMapDirPreferenceClick);
      Preference mp3Folder = findPreference(getString(R.string.MP3_FOLDER));
      mp3Folder.setOnPreferenceClickListener(onMp3DirPreferenceClick);
      Preference vasteLocatie = findPreference(getString(R.string.fixed_lat_key));
      vasteLocatie.setOnPreferenceClickListener(onVasteLocatiePreferenceClick);

      Preference osmClearCache = findPreference(getString(R.string.CLEAR_CACHE_OSM));
      osmClearCache.setOnPreferenceClickListener(onOsmClearCachePreferenceClick);

      findPreference(getString(R.string.COUNT_LISTS)).setOnPreferenceClickListener(onTellijstPreferenceClick);
      findPreference(getString(R.string.UI_LANGUAGE)).setOnPreferenceClickListener(onChangeLanguageClick);

      findPreference(getString(R.string.DOWNLOAD_POIS)).setOnPreferenceClickListener(onLeesPoisPreferenceClick);

      findPreference(getString(R.string.SEND_DEBUG_FILES)).setOnPreferenceClickListener(onSendDebugPreferenceClick);
      findPreference(getString(R.string.SEND_OBSERVATIONS_FILES)).setOnPreferenceClickListener(onSendObservationsPreferenceClick);

      findPreference(getString(R.string.CLEAR_LAST_USED)).setOnPreferenceClickListener(onClearLastUsedPreferenceClick);
      findPreference(getString(R.string.DELETE_REGION_SETS)).setOnPreferenceClickListener(onDeleteRegionSetsPreferenceClick);
      findPreference(getString(R.string.REFRESH_FTS3)).setOnPreferenceClickListener(onRefreshFTS3PreferenceClick);
      findPreference(getString(R.string.CONVERT_OLD_OBSERVATIONS)).setOnPreferenceClickListener(onConvertPreferenceClick);

      findPreference(getString(R.string.GET_DATA_FROM_PHOTO_SHORT)).setOnPreferenceClickListener(onGetPhotoDataClick);
   }

   @Override
   @SuppressWarnings("deprecation")
   protected void onApplyThemeResource(Resources.Theme theme, int resId, boolean first) {
      // Chooses the Holo dark or light theme. A fresh Settings is built here because this callback
      // may run before onCreate assigns the settings field.
      if (new Settings(this).darkThemeSelected()) {
         theme.applyStyle(android.R.style.Theme_Holo, true);
      } else {
         theme.applyStyle(android.R.style.Theme_Holo_Light, true);
      }
   }

   @Override
   @SuppressWarnings("deprecation")
   protected void onResume() {
      super.onResume();

      // Walks only the top-level entries of the screen; entries nested inside sub-screens are not
      // visited by this loop.
      PreferenceScreen sp = getPreferenceScreen();
      for (int i = 0; i < sp.getPreferenceCount(); i++) {
         Preference p = sp.getPreference(i);

         if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            CharSequence entry = listPref.getEntry();
            // getEntry is null when the stored value matches none of the list entries, so the
            // summary from the XML is kept then.
            if (entry != null) {
               p.setSummary(entry);
            }

         } else if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(getSummary(editTextPref));

         } else if (p instanceof PreferenceScreen) {
            p.setSummary(getSummary((PreferenceScreen) p));
         }

         // These checks compare the displayed title, not the key, with the string resources, so
         // they depend on titles equal to those strings.
         if (p.getTitle().equals(getString(R.string.MAP_FOLDER))) {
            // From Android 10 the folder is stored as a tree Uri and only its path part is shown;
            // on older versions a plain path is stored and shown.
            if (F.isAndroid10orHigher()) {
               if (settings.getMapFolderUri() != null)
                  p.setSummary(settings.getMapFolderUri().getPath());
            } else {
               p.setSummary(settings.getMapFolderPath());
            }
         }

         if (p.getTitle().equals(getString(R.string.MP3_FOLDER))) {
            if (F.isAndroid10orHigher()) {
               if (settings.getMp3FolderUri() != null)
                  p.setSummary(settings.getMp3FolderUri().getPath());
            } else {
               p.setSummary(settings.getMp3FolderPath());
            }
         }

         if (p.getTitle().equals(getString(R.string.MAP_MODUS))) {
            p.setSummary(settings.getMapName());
         }

         if (p.getTitle().equals(getString(R.string.UI_LANGUAGE))) {
            p.setSummary(Language.getLanguageByIso(ctx, settings.getUIlang()).toString());
         }

         if (p.getTitle().equals(getString(R.string.EMBARGO_PERIODE_MESSAGE))) {
            // Only the period value "99" uses a separately stored date, which then replaces the
            // list entry text set above.
            if (settings.getEmbargoPeriod().equals("99")) {
               p.setSummary(settings.getEmbargoDate());
            }
         }

         if (p.getTitle().equals(getString(R.string.GET_DATA_FROM_PHOTO_SHORT))) {
            // Tri-state setting: null means no choice has been stored yet and is shown as always
            // ask.
            Boolean get_data = settings.getBooleanSetting(R.string.get_data_from_photo_key);
            if (get_data == null) {
               p.setSummary(ctx.getString(R.string.ALWAYS_ASK));
            } else {
               p.setSummary(ctx.getString(get_data ? R.string.YES : R.string.NO));
            }
         }

      } // for loop
      // findPreference searches the whole hierarchy, so this summary is set wherever the
      // fixed-location entry sits.
      Preference vasteLocatie = findPreference(getString((R.string.fixed_lat_key)));
      if (vasteLocatie != null) {
         vasteLocatie.setSummary(settings.getFixedLocation().toString(ctx, false));
      }

      // Registered here and removed in onPause, so summary updates only run while the screen is in
      // front.
      SharedPreferences sp2 = getPreferenceScreen().getSharedPreferences();
      sp2.registerOnSharedPreferenceChangeListener(this);
   }

   @Override
   @SuppressWarnings("deprecation")
   protected void onPause() {
      super.onPause();
      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
   }

   /**
    * Returns the sub-screen's own summary unchanged.
    */
   private CharSequence getSummary(PreferenceScreen pos) {
      return pos.getSummary();
   }

   private CharSequence getSummary(EditTextPreference etp) {
      // The stored text becomes the summary; for the GPS interval key the unit is appended, so
      // "30" is shown as "30 sec".
      String returnValue = etp.getText();
      if (etp.getKey().equals(getString(R.string.gps_interval_key))) {
         returnValue += " sec";
      }
      return returnValue;
   }

   public Preference.OnPreferenceClickListener onCleanFilesClick = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
         Intent i = new Intent(ctx, FileManagerActivity.class);
         startActivity(i);
         // Returning true marks the click as handled, as in every listener here.
         return true;
      }
   };

   public Preference.OnPreferenceClickListener onMapDirPreferenceClick = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
         Intent i;
         if (F.isAndroid10orHigher()) {
            StorageManager sm = (StorageManager) ctx.getSystemService(STORAGE_SERVICE);
            StorageVolume volume = sm.getPrimaryStorageVolume();
            // createOpenDocumentTreeIntent exists from API 29, which is why this branch sits
            // behind the Android 10 check.
            i = volume.createOpenDocumentTreeIntent();

            Uri startUri;
            startUri = i.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            // Turns the volume root URI from createOpenDocumentTreeIntent into a document URI for
            // an "BrileTia" child, so the picker opens there. "%3A" is the encoded ':' between root
            // id and path in a document id. For example ".../root/X" becomes
            // ".../document/X%3ABrileTia".
            startUri = Uri.parse(startUri.toString().replace("/root/", "/document/") + "%3ABrileTia");
            i.putExtra("android.provider.extra.INITIAL_URI", startUri);
            // Only a read grant is set on the request; the result handler then takes persistable
            // read and write access on the returned Uri.
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The result arrives under MAPDIR_10_PLUS, which also starts copying existing sqlite
            // maps into the app's maps folder.
            startActivityForResult(i, MAPDIR_10_PLUS);
         } else {
            i = new Intent(ctx, SelectFolder.class);
            // SelectFolder opens at the current map path and returns the chosen path in the
            // "selected" extra.
            i.putExtra("start_dir", settings.getMapFolderPath());
            startActivityForResult(i, MAPDIR);
         }
         return true;
      }
   };

   public Preference.OnPreferenceClickListener onMp3DirPreferenceClick = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
         Intent i;
         if (F.isAndroid10orHigher()) {
            StorageManager sm = (StorageManager) ctx.getSystemService(STORAGE_SERVICE);
            StorageVolume volume = sm.getPrimaryStorageVolume();
            i = volume.createOpenDocumentTreeIntent();

            Uri startUri;
            startUri = i.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
            // Same start-URI rewrite as in the map picker, so both pickers open at the same
            // folder.
            startUri = Uri.parse(startUri.toString().replace("/root/", "/document/") + "%3ABrileTia");
            i.putExtra("android.provider.extra.INITIAL_URI", startUri);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The result is stored under MP3DIR_10_PLUS; unlike the map folder, no files are
            // copied afterwards.
            startActivityForResult(i, MP3DIR_10_PLUS);
         } else {
            i = new Intent(ctx, SelectFolder.class);
            i.putExtra("start_dir", settings.getMp3FolderPath());
            startActivityForResult(i, MP3DIR);
         }
         return true;
      }
   };

   public Preference.OnPreferenceClickListener onVasteLocatiePreferenceClick = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
         Intent i = new Intent(ctx, FixedLocation.class);
         startActivity(i);
         return true;
      }
   };

   public Preference.OnPreferenceClickListener onOsmClearCachePreferenceClick = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
         // Indeterminate, non-cancelable dialog; it stays until deleteThread's DELETE_READY
         // message reaches the handler.
         pd = ProgressDialog.show(ctx, getString(R.string.CLEAR_CACHE), getString(R.string.TAKES_SEVERAL_MINUTES), true, false);
         // Both tile-cache folders go into one string for deleteThread to split, giving
         // "<cache>OSM#<cache>OSMinverted".
         deleteDirs = F.getDir(ctx, ".tilecache") + "OSM";
         deleteDirs += "#" + F.getDir(ctx, ".tilecache") + "OSMinverted";
         new Thread(deleteThread).start();
         return true;
      }
   };

   public Preference.OnPreferenceClickListener onTellijstPreferenceClick = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
         Intent i = new Intent(ctx, CountListSovonActivity.class);
         startActivity(i);
         return true;
      }
   };

   public Preference.OnPreferenceClickListener onChangeLanguageClick = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
         // ctx is this activity, which implements DialogReturner, so the answer returns to
         // onConfirmDialog with CHANGE_LANGUAGE.
         Dialogs.confirmDialog((DialogReturner) ctx, CHANGE_LANGUAGE, R.string.QUESTION, R.string.RESTART_WARNING);
         return true;
      }
   };

   public Preference.OnPreferenceClickListener onLeesPoisPreferenceClick = new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
         Intent i = new Intent(ctx, DownloadPoiActivity.class);
         startActivity(i);
         return true;
      }
   };

   public Preference.OnPreferenceClickListener onSendDebugPreferenceClick = preference -> {
      sendDebug();
      return true;
   };

   public Preference.OnPreferenceClickListener onSendObservationsPreferenceClick = preference -> {
      sendObservations();
      return true;
   };

   public Preference.OnPreferenceClickListener onClearLastUsedPreferenceClick = preference -> {
      RegionDB rdb = new RegionDB(ctx);
      // Clears the stored last-used marks in the region database directly in the click, then
      // confirms with a short toast.
      rdb.resetLastUsed();
      ToastCompat.makeText(ctx, R.string.LAST_USED_CLEARED, Toast.LENGTH_SHORT).show();
      return true;
   };

   public Preference.OnPreferenceClickListener onDeleteRegionSetsPreferenceClick = preference -> {
      startActivity(new Intent(SettingsAdvancedActivity.this, DeleteRegionSetsActivity.class));
      return true;
   };

   private final Runnable deleteThread = new Runnable() {
      @Override
      public void run() {
         PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
         // Keeps the device awake while possibly many tile files are removed; the timeout releases
         // the lock after ten minutes even if deletion is still going on.
         PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BrileTia7:MyWakeLock");
         wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
         for (String dirname : deleteDirs.split("#")) {
            deleteDir(dirname);
         }
         // isHeld guards release, since once the timeout has passed the lock is no longer held and
         // releasing it again would throw.
         if (wakeLock.isHeld()) wakeLock.release();
         // DELETE_READY has no case in the handler, so it only dismisses the progress dialog and
         // shows no toast.
         handler.sendEmptyMessage(DELETE_READY);
      }
   };

   /**
    * Bound to the main looper so worker threads can reach the dialog and toasts through it.
    */
   private final Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
         // Every message first dismisses the current progress dialog, including messages from jobs
         // that did not show one.
         if (pd != null) {
            pd.dismiss();
         }
         switch (msg.what) {
            case DbHelperUpdate.MSG_CONVERT: // error message: arg1 is a string resource, arg2 an optional line number
               int resId = msg.arg1;
               String message = getString(resId);
               int lineNumber = msg.arg2;
               // A negative arg2 means no line number; arg2 12 with the text "X" shows "12 X".
               if (lineNumber >= 0) message = lineNumber + " " + message;
               ToastCompat.makeText(ctx, message, Toast.LENGTH_LONG).show();
               break;
            case MSG_MOVE_FAILED:
               ToastCompat.makeText(ctx, ctx.getString(R.string.COPY_MAPS_FAILED), Toast.LENGTH_SHORT).show();
               break;
            case MSG_MOVE_SUCCES:
               ToastCompat.makeText(ctx, ctx.getString(R.string.COPY_MAPS_SUCCES), Toast.LENGTH_SHORT).show();
               break;
            case MSG_FTS3_READY:
               ToastCompat.makeText(ctx, ctx.getString(R.string.REFRESH_FTS3_READY), Toast.LENGTH_SHORT).show();
               break;
         }
      }
   };

   /**
    * Depth-first: children are removed before the directory itself, because File.delete fails on a
    * non-empty directory. listFiles returns null for a missing path or a plain file, and delete
    * results are ignored, so anything that cannot be removed simply stays.
    */
   private void deleteDir(String dirname) {
      File dir = new File(dirname);
      File[] files = dir.listFiles();
      if (files != null) {
         for (File file : files) {
            if (file.isDirectory()) {
               deleteDir(file.getAbsolutePath());
            } else {
               //noinspection ResultOfMethodCallIgnored
               file.delete();
            }
         }
      }
      //noinspection ResultOfMethodCallIgnored
      dir.delete();
   }


   /**
    * Runs on a worker thread: empties and refills the full-text search table, posts MSG_FTS3_READY
    * for the toast, then clears the busy flag so the entry and Back work again.
    */
   private final Runnable fillFTS3Runnable = () -> {
      RegionDB rdb = new RegionDB(ctx);
      rdb.clearFTS3Table();
      rdb.fillFTS3Table();
      handler.sendEmptyMessage(MSG_FTS3_READY);
      refreshingFTS3 = false;
   };

   private final Runnable convertOldObservationsRunnable = new Runnable() {
      @Override
      public void run() {
         ObservationDB odb = new ObservationDB(ctx);
         F.debugLog(ctx, "2. Started converting observations", true);

         SQLiteDatabase db = odb.getDb();
         // The conversion runs in one transaction: it is committed only if
         // convertObservationsDatabase returns without throwing, otherwise endTransaction rolls it
         // back.
         db.beginTransaction();
         F.debugLog(ctx, "2. Transaction started", true);
         try {
            // The handler is passed in so conversion errors come back as MSG_CONVERT messages
            // carrying a string resource and line number.
            DbHelperUpdate.convertObservationsDatabase(odb.getDb(), ctx, handler);
            db.setTransactionSuccessful();
         } catch (Exception e) {
            F.debugLog(ctx, "2. Error updating ObservationDB", e);
         } finally {
            F.debugLog(ctx, "2. Transaction ended", true);
            db.endTransaction();
         }
         // Cleared after commit or rollback so the entry can start a new conversion.
         converting = false;
      }
   };

   // ================================================ Listeners =========================================================

   public Preference.OnPreferenceClickListener onRefreshFTS3PreferenceClick = preference -> {
      // While a rebuild runs, further clicks do nothing; the flag is cleared at the end of
      // fillFTS3Runnable.
      if (!refreshingFTS3) {
         refreshingFTS3 = true;
         ToastCompat.makeText(ctx, R.string.TAKES_SEVERAL_MINUTES, Toast.LENGTH_LONG).show();
         new Thread(fillFTS3Runnable).start();
      }
      return true;
   };

   public Preference.OnPreferenceClickListener onConvertPreferenceClick = preference -> {
      // While a conversion runs, further clicks do nothing; the flag is cleared at the end of
      // convertOldObservationsRunnable.
      if (!converting) {
         converting = true;
         ToastCompat.makeText(ctx, R.string.TAKES_SEVERAL_MINUTES, Toast.LENGTH_LONG).show();
         new Thread(convertOldObservationsRunnable).start();
      }
      return true;
   };

   public Preference.OnPreferenceClickListener onGetPhotoDataClick = preference -> {
      // SettingYesNoAsk receives the key of the tri-state setting and the text to show, both as
      // resource ids.
      Intent i = new Intent(ctx, SettingYesNoAsk.class);
      i.putExtra("settings_key", R.string.get_data_from_photo_key);
      i.putExtra("text_id", R.string.GET_DATA_FROM_PHOTO);
      startActivity(i);
      return true;
   };

   @Override
   public void onConfirmDialog(int request_code, int resultCode) {
      // Only CHANGE_LANGUAGE is handled; on confirmation the language list opens with the current
      // language preselected, and its choice comes back as SELECT_LANGUAGE.
      switch (request_code) {
         case CHANGE_LANGUAGE: {
            if (resultCode == RESULT_OK) {
               Language currentLanguage = Language.getLanguageByIso(ctx, settings.getUIlang());
               Intent i = new Intent(ctx, SelectOptionActivity.class);
               i.putExtra("title", getString(R.string.CHOOSE_LANGUAGE));
               i.putExtra("options", Language.getLanguageNames(ctx));
               i.putExtra("selected", currentLanguage.toString());
               startActivityForResult(i, SELECT_LANGUAGE);
            }
         }
         break;
      }
   }


   /**
    * Filled in onActivityResult before sqliteMoveRunnable starts and then read by that runnable.
    */
   private ArrayList<BrileTiaMap> sqliteMaps;
   /**
    * Held while the sqlite maps are copied; released by sqliteMoveRunnable or by its ten-minute
    * timeout.
    */
   PowerManager.WakeLock wakeLockCopyMaps;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {

         case SELECT_LANGUAGE:
            if (resultCode == RESULT_OK && null != data) {
               // The list returns the displayed name, which is mapped back to a Language so its
               // ISO code can be stored.
               Language selectedLanguage = Language.getLanguageByExtendedName(ctx, data.getStringExtra("selected"));
               settings.setUIlang(selectedLanguage.getLanguageIso());
               // Sound groups and the cached activity, life stage, method and lookup lists are
               // cleared before the restart so they are loaded again afterwards.
               settings.setSoundGroups("");
               Activity.resetActivities();
               LifeStage.resetLifeStages();
               Method.resetMethods();
               Lookup.resetLookups();
               F.restart(this);
            }
            break;

         case MP3DIR_10_PLUS:
            if (resultCode == RESULT_OK && null != data) {
               Uri mp3Uri = data.getData();
               // A persistable grant keeps access to the chosen tree after the app restarts, so
               // the stored Uri stays usable.
               ctx.getContentResolver().takePersistableUriPermission(mp3Uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
               settings.setMp3Folder(mp3Uri);
            }
            break;

         case MAPDIR_10_PLUS:
            if (resultCode == RESULT_OK && null != data) {
               Uri mapDirUri = data.getData();
               ctx.getContentResolver().takePersistableUriPermission(mapDirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
               settings.setMapFolder(mapDirUri);

               // Copy the existing sqlite maps in the background
               ArrayList<BrileTiaMap> allMaps = new ArrayList<>(BrileTiaMap.getBrileTiaMaps(ctx));
               // Only maps whose file name ends in .sqlitedb are copied, so "roads.sqlitedb" is
               // kept and "roads.map" is skipped.
               sqliteMaps = new ArrayList<>();
               for (BrileTiaMap map : allMaps) {
                  if (map.filename.endsWith(".sqlitedb")) sqliteMaps.add(map);
               }
               // With no such maps nothing starts, so no dialog or wake lock is opened.
               if (!sqliteMaps.isEmpty()) {
                  pd = ProgressDialog.show(ctx, getString(R.string.COPY_MAPS_START), getString(R.string.TAKES_SEVERAL_MINUTES), true, false);
                  // copying blocks Back until sqliteMoveRunnable clears it.
                  copying = true;
                  PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                  wakeLockCopyMaps = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BrileTia:wakeLockCopyMaps");
                  wakeLockCopyMaps.acquire(10 * 60 * 1000L /*10 minutes*/);
                  new Thread(sqliteMoveRunnable).start();
               }
            }
            break;

         case MP3DIR:
            if (resultCode == RESULT_OK && null != data) {
               // SelectFolder returns a path string here rather than a Uri.
               String dir = data.getStringExtra("selected");
               settings.setMp3Folder(dir);
            }
            break;

            case MAPDIR:
            if (resultCode == RESULT_OK && null != data) {
               String dir = data.getStringExtra("selected");
               settings.setMapFolder(dir);
            }
            break;
         }
      }

      /**
       * Copies each sqlite map from its Uri into the app's maps folder under the same file name; a
       * single failed copy turns the result into MSG_MOVE_FAILED, but the remaining maps are still
       * tried.
       */
      private final Runnable sqliteMoveRunnable = () -> {
            boolean allSqliteCopied = true;
            for (BrileTiaMap map : sqliteMaps) {
               boolean success = F.copyFile(ctx, map.uri, F.getDir(ctx, "maps") + map.filename, false);
               if (!success) allSqliteCopied = false;
            }
            if (wakeLockCopyMaps != null && wakeLockCopyMaps.isHeld()) {
               wakeLockCopyMaps.release();

         }
         handler.sendEmptyMessage(allSqliteCopied ? MSG_MOVE_SUCCES : MSG_MOVE_FAILED);
         copying = false;
      };

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // findPreference gives null for keys without an entry on this screen; both instanceof checks
      // are then false and only the embargo check runs.
      Preference pref = findPreference(key);

      if (pref instanceof ListPreference) {
         ListPreference listPref = (ListPreference) pref;
         pref.setSummary(listPref.getEntry());

      } else if (pref instanceof EditTextPreference) {
         EditTextPreference editTextPref = (EditTextPreference) pref;
         pref.setSummary(getSummary(editTextPref));

      }
      // Choosing "99" as embargo period opens the date picker; other values do nothing further
      // here.
      if (key.equals(getString(R.string.embargo_period_key))) {
         if (settings.getEmbargoPeriod().equals("99")) {
            // showDialog calls onCreateDialog once for this id and reuses the created dialog on
            // later calls.
            showDialog(DIALOG_EMBARGO_DATE);
         }
      }
   }


   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_EMBARGO_DATE: {
            // A date shorter than the 10 characters of "YYYY-MM-DD" counts as unset. It is then
            // defaulted to one month from today.
            if (settings.getEmbargoDate().length() < 10) {
               Calendar c = Calendar.getInstance();
               c.add(Calendar.MONTH, 1);
               // Calendar.MONTH counts from 0, so 1 is added and the result padded to two digits;
               // month index 0 becomes "01".
               settings.setEmbargoDate(c.get(Calendar.YEAR) + "-" + F.paddedZeros(c.get(Calendar.MONTH) + 1, 2) + "-" + F.paddedZeros(c.get(Calendar.DAY_OF_MONTH), 2));
            }
            // The month part is lowered by one because DatePickerDialog counts months from 0, so
            // "07" opens as month index 6.
            String date[] = settings.getEmbargoDate().split("-");
            return new DatePickerDialog(this, emabargoDateSetListener, F.toIntSafe(date[0]), F.toIntSafe(date[1]) - 1, F.toIntSafe(date[2]));
         }
      }
      return null;
   }

   private final DatePickerDialog.OnDateSetListener emabargoDateSetListener = new DatePickerDialog.OnDateSetListener() {

      public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {

         // The picker's zero-based month is raised by one before storing, the reverse of the step
         // in onCreateDialog.
         settings.setEmbargoDate(year + "-" + F.paddedZeros((monthOfYear + 1), 2) + "-" + F.paddedZeros(dayOfMonth, 2));
         // onResume is called directly to rerun the summary loop so the new date shows at once.
         onResume();
      }
   };

   private void sendDebug() {
      // Collects log files whose names contain today's or yesterday's date, zips them into the
      // temp folder, and hands the archive plus a text with user, versions and device to
      // ExportFileActivity.
      String today = Constants.dateFormatDate.format(F.today());
      String yesterday = Constants.dateFormatDate.format(F.yesterday());
      String now = Constants.dateFormatTimeWithSeconds.format(F.today());
      // Colons are replaced so the time can be part of a file name, e.g. "14:05:09" becomes
      // "14_05_09".
      now = now.replace(':', '_');
      ArrayList<File> filesToUpload = new ArrayList<>();
      File dir = new File(F.getDir(ctx, "log"));
      File[] files = dir.listFiles();

      if (files != null) {
         for (File f : files) {
            // Matching is by substring of the formatted date, so any name containing it qualifies;
            // subdirectories are skipped.
            if (!f.isDirectory() && (f.getName().contains(today) || f.getName().contains(yesterday))) {
               filesToUpload.add(f);
            }
         }
      }

      if (filesToUpload.isEmpty()) {
         ToastCompat.makeText(ctx, R.string.NO_RECENT_FILES, Toast.LENGTH_SHORT).show();
      } else {
         String filename = F.getDir(ctx, "temp") + today + "-" + now + ".zip";
         F.zipFiles(ctx, filesToUpload, filename);
         String text = getString(R.string.USERNAME) + ": " + settings.getUsernameWn();
         text += "\n" + getString(R.string.DATE) + ": " + today;
         text += "\n" + getString(R.string.APP_NAME) + " " + getString(R.string.VERSION) + ": " + F.getVersion(ctx);
         text += "\nAndroid " + getString(R.string.VERSION) + ": " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
         text += "\nDevice: " + Build.BRAND + " " + Build.MODEL;

         Intent i = new Intent(ctx, ExportFileActivity.class);
         i.putExtra("filename", filename);
         i.putExtra("options", 3);
         i.putExtra("text", text);
         startActivity(i);
      }
   }

   private void sendObservations() {
      // Same selection and zipping as sendDebug, but taken from the backup folder and sent without
      // the descriptive text.
      String today = Constants.dateFormatDate.format(F.today());
      String yesterday = Constants.dateFormatDate.format(F.yesterday());
      String now = Constants.dateFormatTimeWithSeconds.format(F.today());
      now = now.replace(':', '_');
      ArrayList<File> filesToUpload = new ArrayList<>();
      File dir = new File(F.getDir(ctx, "backup"));
      File[] files = dir.listFiles();
      if (files != null) {
         for (File f : files) {
            if (!f.isDirectory() && (f.getName().contains(today) || f.getName().contains(yesterday))) {
               filesToUpload.add(f);
            }
         }
      }
      if (filesToUpload.isEmpty()) {
         ToastCompat.makeText(ctx, R.string.NO_RECENT_FILES, Toast.LENGTH_SHORT).show();
      } else {
         String filename = F.getDir(ctx, "temp") + today + "-" + now + ".zip";
         F.zipFiles(ctx, filesToUpload, filename);
         Intent i = new Intent(ctx, ExportFileActivity.class);
         i.putExtra("filename", filename);
         i.putExtra("options", 3);
         startActivity(i);
      }
   }

   @Override
   public void onBackPressed() {
      // Back is refused with a wait message while maps are being copied or the search table is
      // rebuilt.
      if (copying || refreshingFTS3) {
         ToastCompat.makeText(ctx, R.string.PLEASE_WAIT, Toast.LENGTH_LONG).show();
      } else {
         finish();
      }
   }
}
