/*
 * Runs one step of a setup wizard, picked by the "fase" number in the launching bundle. Each step
 * either finishes at once when its data is already present, or starts a sub-activity, a permission
 * request, a background thread or a download, and finishes when that reports back. Replies arrive
 * through onActivityResult, onRequestPermissionsResult and a main-looper Handler keyed by message
 * codes. Step 8 chains the most: a thread fetches the OSM file list, the handler matches the
 * installed country and shows its size, a YES click runs DownloadFileAsync, and its result
 * finishes the activity. The fields pd, pdDownload, selectedOsmFile and error are shared between
 * these threads and callbacks.
 */
package org.briletia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.json.JSONException;
import org.json.JSONObject;
import org.briletia.activities.Dialogs;
import org.briletia.classes.Coordinate;
import org.briletia.classes.InternetClass;
import org.briletia.download.DownloadBasics;
import org.briletia.download.DownloadOsmActivity;
import org.briletia.download.DownloadPoiActivity;
import org.briletia.download.DownloadRegionSetsActivity;
import org.briletia.location.GpsPortal;
import org.briletia.location.OSMfile;
import org.briletia.settings.LoginDataActivity;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class WizardActivity extends MyActivity implements DialogReturner {

	private ProgressDialog pd, pdDownload;
    protected Handler taskHandler = new Handler();
    /**
     * Step number read once in onCreate. onClick switches on it again, so clicks mean different
     * things per step.
     */
    private int fase;
	/**
	 * Handler message codes. Each is distinct, so each selects exactly one branch of
	 * handleMessage. They are kept apart from the request codes 99 and 100 and from the step
	 * numbers used as request codes.
	 */
	public static final int SHOW_COUNTRY = 91;
	private static final int DOWNLOAD_OSM_LIST_READY = 90;
	private static final int UPDATE_READY = 92;
	private static final int SHOW_ERROR_RESULT = 94;
	private static final int DOWNLOAD_OSM_READY = 93;
	private static final int DIALOG_DOWNLOAD_PROGRESS = 95;
	private static final int DOWNLOAD_READY = -15;

	/**
	 * Static, so the list outlives an activity instance. The list thread replaces it whole and the
	 * main-thread handler reads it.
	 */
	private static List<OSMfile> osmFileList = new ArrayList<>();

	/**
	 * An empty error means the download succeeded. Only doInBackground sets it, and onPostExecute
	 * and the handler test its length.
	 */
	private String dialogMessageText = "", error = "";

	private OSMfile selectedOsmFile;

	public static final int CLOSE_WINDOW = 97;
    private static final int GET_POSITION = 99;
	private static final int SHOW_PERMISSION = 101;

	/**
	 * Shown as the progress message when SHOW_COUNTRY is handled.
	 */
	public static String iso = "";
    /**
     * Only filled in step 1 and read by askPermissions.
     */
    private List<String> neededPermissions;
    private static final int ASK_PERMISSIONS = 100;

    @Override
	public void onCreate(Bundle savedInstanceStat)
	{
		super.screenAlwaysOn = true;
		super.onCreate(savedInstanceStat);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fase = bundle.getInt("fase");
        boolean allBasicDataFound = bundle.getBoolean("basic_data_found");
        boolean downloadVogelkijkHutFound = bundle.getBoolean("download_vogelkijkhut_found");
        boolean downloadSpeciesFound = bundle.getBoolean("download_species_found");
        boolean loginDataFound = bundle.getBoolean("login_data_found");

	    F.debugLog(ctx,"allBasicDataFound", F.boolean2text(ctx, allBasicDataFound));
        F.debugLog(ctx,"vogelkijkhutFound", F.boolean2text(ctx, downloadVogelkijkHutFound));
        F.debugLog(ctx,"speciesFound", F.boolean2text(ctx, downloadSpeciesFound));
        F.debugLog(ctx, "loginDataFound", F.boolean2text(ctx, loginDataFound));
        F.debugLog(ctx,"fase", fase, true);
		// Steps whose data is already found finish without a result, except step 4, which returns
		// RESULT_OK; any unknown step number finishes at once.
		switch (fase) {
            case 0:
                setContentView(R.layout.wizard_intro);
                break;
            case 1:
                neededPermissions = F.getNeededPermissions(ctx);
                if (neededPermissions.isEmpty())
                {
                    finish();
                    return;
                }
                // When the only missing permission is media location, the explanation dialog is
                // skipped and the request starts directly; the button value 0 is ignored.
                if ((neededPermissions.size() == 1) && (neededPermissions.get(0).equals("android.permission.ACCESS_MEDIA_LOCATION")))
                    onConfirmDialog(SHOW_PERMISSION,0);
                else
                    Dialogs.okConfirmDialog(this,SHOW_PERMISSION,R.string.PERMISSION, R.string.PERMISSION_EXPLAIN);
                break;
            case 2:
                F.doGpsCheck(act, true);
                break;
            case 3:
                // Step 3 gets a position first; onActivityResult then starts the country lookup,
                // whose handler message finishes the activity.
                Intent intent1 = new Intent(this, GpsPortal.class);
                intent1.putExtra("action", "");
                intent1.putExtra("needs_reliable", false);
                startActivityForResult(intent1, GET_POSITION);
                break;
            case 4:
				// With login data present the step ends as RESULT_OK. Otherwise LoginDataActivity
				// runs with request code 4, and its result code is passed through.
				if (loginDataFound) {
					setResult(RESULT_OK);
					finish();
					return;
				}
				Intent intent2 = new Intent(this, LoginDataActivity.class);
				startActivityForResult(intent2, fase);
				break;
			case 5:
				if (allBasicDataFound) {
					finish();
					return;
				}
                new DownloadBasics(act).start(true, handler);
				break;
			case 6:
				// Step 6 only runs when the data is missing and the installed country is "NL". Its
				// request code 6 reaches the default branch of onActivityResult, which finishes
				// without setting a result.
				if (downloadVogelkijkHutFound || (!settings.getCountryInstalledIso().equals("NL"))) {
					finish();
					return;
				}
				Intent intent6 = new Intent(ctx, DownloadPoiActivity.class);
				startActivityForResult(intent6, fase);
				break;
			case 7:
				if (downloadSpeciesFound) {
					finish();
					return;
				}
				// Request code 7 passes the sub-activity's result code through, like step 4.
				Intent intent3 = new Intent(ctx, DownloadRegionSetsActivity.class);
                intent3.putExtra("from_wizard", true);
                startActivityForResult(intent3, fase);
				break;
			case 8: // download basic osm
				// The list fetch runs off the main thread; DOWNLOAD_OSM_LIST_READY brings control
				// back to the handler.
				setContentView(R.layout.wizard_osm);
				pd = new ProgressDialog(ctx);
				pd.setTitle(R.string.GET_OSM_FILES);
				pd.show();
				new Thread(osmListDownloadThread).start();
				break;
			case 9: // set species groups
				// Defaults are written only once, so choices already made are kept.
				if (!settings.speciesGroupsAlreadySet())
					settings.setDefaultsForSpeciesGroups();
				finish();
				break;
		default:
			finish();
			break;
		}

	}

    @Override
    public void onConfirmDialog (int id, int button)
    {
        if (id == SHOW_PERMISSION)    // ask for the permissions
            askPermissions();
    }

    private void askPermissions()
    {
        // The array is sized to the list, so toArray fills it in place.
        String[] permissions = new String[neededPermissions.size()];
        ActivityCompat.requestPermissions(this, neededPermissions.toArray(permissions), ASK_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == ASK_PERMISSIONS)
        {
            // Any single denial shows a dialog that finishes the activity. If all are granted, or
            // the arrays are empty because the request was interrupted, the loop passes and the
            // activity finishes at once.
            for (int i=0;i< permissions.length; i++) // if not all permissions granted, send message
            {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Dialogs.notifyDialogWithFinish(act,R.string.PERMISSION, getString(R.string.PERMISSION_EXPLAIN) + "\n\n" + getString(R.string.PERMISSION_DENIED));
                    return;
                }
            }
            finish(); // all is well
        }
    }
		
	/**
	 * In step 0 any click closes. In step 8 only YES downloads the matched file, and any other
	 * view finishes.
	 */
	public void onClick(View v)
	{
		switch (fase) {
			case 0:
			    finish();
		        break;
			case 8:
				if (v.getId() == R.id.YES) {
					new DownloadFileAsync().execute(selectedOsmFile.getUrl());
				} else
					finish();
				break;
			default:
				break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		Coordinate location;
        switch (requestCode) {
            case GET_POSITION:
                if (resultCode == RESULT_OK) {
                    // Missing extras read as 0. A cancelled lookup stores a default Coordinate, so
                    // the country lookup runs either way.
                    location = new Coordinate(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
                } else {
                    location = new Coordinate();
                }
                settings.setGpsLocation(location);
                pd = new ProgressDialog(ctx);
                pd.setTitle(R.string.GET_COUNTRY);
                pd.show();
                new Thread(countryThread).start();
                break;
            // Steps 4 and 7 hand the sub-activity's result code to the caller.
            case 4:
			case 7:
				setResult(resultCode);
				finish();
				break;
            default:
                finish();
                break;
        }
    }
	
	/**
	 * Reassigns the shared static list before posting, so the handler sees the new list.
	 */
	private final Runnable osmListDownloadThread = new Runnable() {
		public void run() {
			osmFileList = DownloadOsmActivity.downloadOsmList(ctx);
		    handler.sendEmptyMessage(DOWNLOAD_OSM_LIST_READY);
		}
	};
    private final Runnable countryThread = new Runnable() {
        public void run() {
            try {
                // Reads "countryCode" from the JSON reply. Success and a JSON parse failure both
                // dismiss pd and post CLOSE_WINDOW, so the step finishes either way.
                String response = new InternetClass(ctx).downloadTextFile(Constants.server("http://ip-api.com/json"));
                JSONObject json = new JSONObject(response);
                String country = json.getString("countryCode");
                settings.setCountryInstalledIso(country);
                pd.dismiss();
                handler.sendEmptyMessage(CLOSE_WINDOW);
            } catch (JSONException e) {
                F.debugLog(ctx, "countryThread", e);
                pd.dismiss();
                handler.sendEmptyMessage(CLOSE_WINDOW);
            }
        }
    };

	/**
	 * Bound to the main looper, so handleMessage runs on the UI thread even when background
	 * threads post to it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override public void handleMessage(Message msg) {
			switch(msg.what) {
				case SHOW_COUNTRY:
					pd.setMessage(iso);
					break;
				case UPDATE_READY:
				case DOWNLOAD_OSM_READY:
				case CLOSE_WINDOW:
				case DOWNLOAD_READY:
					finish();
					break;
				case DOWNLOAD_OSM_LIST_READY:
					// A country-only Locale gives the English country name, for example "NL" gives
					// "Netherlands". This is compared case-insensitively with each entry's
					// country, and the first match wins.
					Locale loc = new Locale("", settings.getCountryInstalledIso()); // set default country
					String fullCountryName = loc.getDisplayCountry(Locale.US);
					selectedOsmFile = null;
					for (OSMfile osm : osmFileList) {
						if (osm.getCountry().equalsIgnoreCase(fullCountryName)) {
							selectedOsmFile = osm;
							break;
						}
					}
					if (selectedOsmFile == null) { // country not found in OSM list
						ToastCompat.makeText(ctx, R.string.NO_OSM_FOUND, Toast.LENGTH_LONG).show();
						pd.dismiss();
						finish();
						return;
					}
					// A map file already named after the matched country counts as installed, and
					// the step ends with a toast.
					File f = new File(settings.getMapFolder() + selectedOsmFile.getCountry() + ".map");
					F.debugLog(ctx,"osmFile",f.getAbsolutePath());
					if (f.exists()) { // already installed
						ToastCompat.makeText(ctx, R.string.OSM_ALREADY_EXISTS, Toast.LENGTH_LONG).show();
						pd.dismiss();
						finish();
						return;
					}
					TextView tv = findViewById(R.id.tvWizard);
					// The user text uses the country name in the default locale, while matching
					// used the English name.
					String countryName = loc.getDisplayCountry();
					String fileSize = F.fileSize(selectedOsmFile.getFilesize());
					// Fills the {COUNTRY} and {SIZE} placeholders; the step then waits for
					// onClick.
					tv.setText(getString(R.string.WIZARD_OSM).replace("{COUNTRY}", countryName).replace("{SIZE}", fileSize));
					pd.dismiss();
					break;
				case SHOW_ERROR_RESULT:
					// The dialog appears only on failure and finishes the activity itself. The
					// progress dialog is always dismissed.
					if (error.length() > 0) {
						Dialogs.notifyDialogWithFinish(act, R.string.DOWNLOADING, getString(R.string.ERROR) + ": " + error);
					}
					pdDownload.dismiss();
					break;
			}
		}	
	};

	/**
	 * Downloads the URL given to execute into the maps folder under the matched country's name.
	 * Progress is published as a percent string, and error is left empty on success.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            Locale loc = new Locale("", settings.getCountryInstalledIso());
            dialogMessageText = getString(R.string.DOWNLOADING) + " " + loc.getDisplayCountry();
            // On first use showDialog calls onCreateDialog, which creates pdDownload, so it is
            // non-null on the next line.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
            pdDownload.setMessage(dialogMessageText);
        }

        @Override
        protected String doInBackground(String... aurl) {
            try {
                URL url = new URL(aurl[0]);

                URLConnection conection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                try (InputStream input = new BufferedInputStream(conection.getInputStream(), 512 * 1024);
                     OutputStream output = new FileOutputStream(F.getDir(ctx, "maps") + selectedOsmFile.getCountry() + ".map")) {

                // Reads in 512 KiB chunks, the same size as the stream buffer.
                byte data[] = new byte[512 * 1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0)
                        publishProgress("" + (int) ((total * 100L) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                }
            } catch (Exception e) {
                // Any failure records the URL and exception and deletes the partial file. The task
                // always returns null, so callers check error instead.
                error = "Download error. Url=" + aurl[0] + " Error=" + e.toString();
                F.debugLog(ctx, "download error", e);
                new File(F.getDir(ctx, "maps") + selectedOsmFile.getCountry() + ".map").delete();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Turns the percent string back into the dialog's progress value, which runs 0 to 100.
            pdDownload.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            try {
                // dismissDialog throws if no dialog with this id was ever shown; that case is
                // ignored.
                dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            } catch (Exception e) {
            }
            // Only a successful download becomes the current map, stored both as a path and as a
            // URI.
            if (error.length() == 0) {
                settings.setMapName(F.getDir(ctx, "maps") + selectedOsmFile.getCountry() + ".map");
                settings.setMapUri(F.uriFromFile(ctx, new File(settings.getMapName())));
            }
			// Messages are handled in order, so the error result is processed before
			// DOWNLOAD_OSM_READY finishes the activity. On failure the error dialog finishes it.
			handler.sendEmptyMessage(SHOW_ERROR_RESULT);
			if (error.length() == 0)
				handler.sendEmptyMessage(DOWNLOAD_OSM_READY);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                pdDownload = new ProgressDialog(this);
                pdDownload.setTitle(getString(R.string.DOWNLOADING));
                pdDownload.setMessage(dialogMessageText);
                pdDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pdDownload.setCancelable(false);
                pdDownload.setProgress(0);
                pdDownload.show();
                return pdDownload;
            default:
                return null;
        }
    }
}
