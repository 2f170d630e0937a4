/*
 * Drives the screen for entering a new sighting or editing a stored one. onCreate picks insert or
 * update mode from the sighting_id extra, builds or loads the shared sighting field, and wires
 * spinners, counters and buttons that write straight into it. Sub-screens (species, host, map,
 * date/time, composition, crop, identify) are started with request codes, and onActivityResult
 * folds their results back in; setScreenAsSighting or showExtras then redraws. Saving runs
 * preSave, performSave and postSave in that order, and preSave may pause for a breeding-code popup
 * whose result resumes at performSave. Photos and sounds are files named after the sighting uuid,
 * which preSave renames when it swaps the uuid of a recognition sighting.
 */
package org.briletia.input;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.exifinterface.media.ExifInterface;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.Constants;
import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.StartActivity;
import org.briletia.activities.AskForInternetUseActivity;
import org.briletia.activities.Dialogs;
import org.briletia.activities.SelectOptionActivity;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Sighting;
import org.briletia.classes.Species;
import org.briletia.database.CountmethodDB;
import org.briletia.database.MessageDB;
import org.briletia.database.SightingsDB;
import org.briletia.database.SpeciesDB;
import org.briletia.identify.IdentifyActivity;
import org.briletia.location.MapActivity;
import org.briletia.settings.SelectGroup;
import org.briletia.settings.Settings;
import org.briletia.settings.SpeciesgroupSettings;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.transects.StopTransectActivity;
import org.briletia.utilities.F;
import org.briletia.views.GpsActivity;
import org.briletia.views.MyImageTextButton;
import org.briletia.views.MySpinner;

/**
 * Implements DialogReturner so answers from Dialogs.confirmDialog come back through
 * onConfirmDialog. Implements TextToSpeech.OnInitListener so the speech engine created in onCreate
 * reports back through onInit.
 */
public class SightingInputActivity extends GpsActivity implements DialogReturner, TextToSpeech.OnInitListener {
	
	
	/**
	 * Values for currentInsertUpdateModus. Insert builds a fresh record with a new uuid. Update
	 * edits the record whose id arrived in the intent and keeps its uuid.
	 */
	private final static int MODUS_INSERT = 1; 
	private final static int MODUS_UPDATE = 2;
	
	/**
	 * Request codes for sub-screens handled in onActivityResult. CLOSE_WINDOW is the exception: it
	 * is a confirm-dialog code, handled in onConfirmDialog.
	 */
	private final int  DATE_TIME = 75;
	private final int  INFO = 74;
	private final int  CLOSE_WINDOW = 71;
	private final int COMPOSITION = 76;
	private final int CROP = 98;
	
	/**
	 * Request and dialog codes. A few share a value with a menu identifier, for example
	 * MENU_FIXEDLOCATION and SET_GPS_ON are both 96. They do not meet, because menu identifiers
	 * are only routed through handleMenuClick, while these codes go to onActivityResult or
	 * onConfirmDialog.
	 */
	private final static int BREEDING_CODE = 73;
	private final static int CHOOSE_HOST = 78;
	private final static int ASK_DELETE_SOUND = 79;
	private final static int ASK_DELETE_PHOTO = 80;
	private final static int DO_PHOTO_MENU_ACTION = 82;
	private final static int DO_SOUND_MENU_ACTION = 81;
	/**
	 * The identify screen is started with this constant from doMMstartList and with the literal
	 * 993 from onClick. Both results therefore land in the same RECOGNITION_RESPONSE case.
	 */
	private final static int RECOGNITION_RESPONSE = 993;
	private final static int SELECT_SOUND = 84;
	private final static int SHOW_PHOTO = 85;
	private final static int ACT_ADD_SOUND = 86;
	private final static int CHOOSE_SPECIES = 92;
	private final static int MENU_HOME = 93;
	private final static int CHOOSE_GROUP = 94;
	private final static int SETTINGS = 95;
	private final static int MENU_FIXEDLOCATION = 96;
	private final static int SET_GPS_ON = 96;
	private final static int MENU_BMP = 97;
	private final static int MENU_SETTINGS = 98;
	private  final static int MENU_SPECIESGROUP = 99;
	private static final int TRANSECT = 99;
	private static final int AREANAME = 89;
	private static final int GIVE_LOCATION = 90;
	
	private static final int	ACT_INPUT_LOCATION = 991;
	private static final int ACT_INPUT_EXTENDED = 992;
	private static final int ACT_GET_PHOTO_FROM_GALLERY = 996;
	private static final int ACT_TAKE_PICTURE = 997;
	private static final int ASK_GET_EXIF_FROM_IMAGE = 994;

	/**
	 * Message code sent to handler from the backup thread when the backup fails. The same handler
	 * also receives AREANAME.
	 */
	private final static int BACKUP_FAILED = 97;

	/**
	 * Name of the file in the temp directory that the camera writes into. takePicture points the
	 * camera at it, and the ACT_TAKE_PICTURE case copies it to a photo path and deletes it.
	 */
	private static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";
	
	
	/**
	 * Static mailbox read in onResume. A non-empty value replaces the number shown on the number
	 * button and is then reset to empty. Because it is static, every instance shares it.
	 */
	public static String sNumber = "";
	/**
	 * Static mailbox for remarks. The value @#@#@# means nothing is pending, so onResume copies
	 * only a different value into the sighting remarks and then restores the marker. An empty
	 * string counts as a real value and clears the remarks.
	 */
	public static String sInfo = "@#@#@#";

	private TextToSpeech tts;
	
	/**
	 * Set by preSave from F.getSpecialBreedSpeciesText. When it is positive and the popup is
	 * enabled, the BREEDING_CODE case reads it to decide whether the reply holds an activity (1),
	 * an area (2) or a number (3).
	 */
	private int specialSpeciesTextId = 0;
	
	private ArrayList<NavDrawerItem> navDrawerItems;	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	
	private MyImageTextButton bSave;
	private MyImageTextButton bSpecies;
	private Sighting sighting;
	private TextView tvDeviation;
	private TextView tvLatitude;
	private TextView tvLongitude;
	private MyImageTextButton itbGpsInsert;
	private MyImageTextButton itbNumber;
	private MyImageTextButton itbRemarks;

	/**
	 * Handler created with the activity on the main thread. It runs both the location-search
	 * animation and the transect blink loop; each loop reposts itself until its stop flag turns
	 * true.
	 */
	protected Handler taskHandler = new Handler();
	/**
	 * True while no search animation should run. showLocation only starts a new animation loop
	 * while this is true, and setLocationSearchTimer sets it to false as it starts one.
	 */
	protected boolean stopLocationSearchAnimation = true;
	/**
	 * Frame counter for the search icon, cycling through 1 to 4 in runNextLocationSearchTask.
	 */
	protected int iLocationSearchIndex = 0;
	protected boolean stopTransectTimer = true;

	protected int locationSearchMapIconId = 0;
	private MyImageTextButton bPlus;
	private MyImageTextButton bMinus;
	private MySpinner spActivity;
	private MySpinner spPlumage;
	private MySpinner spMethod;
	private MyImageTextButton ibGenderMale;
	private MyImageTextButton ibGenderFemale;
	private int currentInsertUpdateModus = MODUS_INSERT;
	/**
	 * Starts from settings.useBmp() in onCreate and is flipped by the MENU_BMP drawer item. It
	 * decides whether the species' standard activity is used as default, which activities are
	 * listed, and whether the count is locked to one.
	 */
	private boolean useBMP=false;
	private Cursor activityCursor;
	private Cursor plumageCursor;
	private Cursor methodCursor;
	private LinearLayout llExtra;
	private ScrollView scrollView;
	private LinearLayout llLocation;
	private int defaultTextColor;
	private Drawable defaultTextBackgroundDrawable;

	private LinearLayout llHost;

	private MyImageTextButton btHost;
	private MyImageTextButton btClearHost;


	private TextView tvHost;

	private Cursor countMethodeCursor;

	private MySpinner spCountMethod;

	private String locationName = "";

	private ImageView ivTransectInd;

	/**
	 * hasFixedDateTime keeps preSave from overwriting the date and time with the current moment.
	 * hasFixedLocation keeps handleGpsChanged from replacing the location, and switches
	 * showLocation to its white-on-dark-blue look.
	 */
	private boolean hasFixedDateTime = false;
	private boolean hasFixedLocation = false;

	/**
	 * Read from the copy flag in onCreate. It changes the title, keeps preSave from restamping the
	 * date and time, and makes showExtras list the time.
	 */
	private boolean copying = false;

	/**
	 * Set once the user accepts the date and location from a photo's EXIF data. It stops
	 * handlePicture from asking again for later photos and keeps preSave from stamping the current
	 * time. postSave clears it after each new record is saved.
	 */
	private boolean alreadyGotInfoFromPhoto = false;

	/**
	 * Path of the media file being processed or tapped. It is shared by the picture steps in
	 * handlePicture, the crop result, the photo and sound menus and the delete confirmation, so
	 * each flow sets it before starting the next step.
	 */
	private String mmFile = "";

	private boolean showTransectIcon = false;

	private boolean isRecognitionSighting = false;

	/**
	 * Kept between addSound and the ACT_ADD_SOUND result, so the index picked in the option list
	 * can be mapped back to a file.
	 */
	private List<File> recordingsList;

	/**
	 * Media files added during this visit. onBackPressed asks before closing while it is
	 * non-empty, and a confirmed close deletes these files. postSave swaps in an empty list, so
	 * saved media is kept.
	 */
	private List<String> mmAdded = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// A missing extras bundle or a missing key gives id 0, which means insert; any other id
		// means update. An exception also falls back to insert.
		Integer sighting_id = 0;
		currentInsertUpdateModus = MODUS_INSERT;	
		try {
			Bundle extras = getIntent().getExtras();  
			sighting_id = extras == null ? 0: extras.getInt("sighting_id", 0);
			currentInsertUpdateModus = sighting_id == 0 ? MODUS_INSERT : MODUS_UPDATE;
		} catch (Exception e) {
			currentInsertUpdateModus = MODUS_INSERT;
		}	
		
		forceGps = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sighting_input);
		
		// The engine reports readiness later through onInit. onDestroy stops it and shuts it down.
		tts = new TextToSpeech(this, this);
		initSpeech();
		
		// Loading a stored sighting may throw. The screen then shows the id with the error and
		// closes, returning before any view is bound.
		if (currentInsertUpdateModus == MODUS_UPDATE) {
			try {
				sighting = new Sighting(ctx, sighting_id, 1);
			} catch (Exception e) {
				ToastCompat.makeText(ctx, getString(R.string.UNEXPECTED_ERROR) + " " + sighting_id + ": " + e.toString(), Toast.LENGTH_LONG ).show();
				this.finish();
				return;
			}		
			
		} else {
			// Fresh record with no remembered species, stamped with the current date and time.
			initSighting(true, false);
		}

		Intent intent = getIntent();
		// When launched with shared media, the pending URIs in StartActivity.mmStartList are fed
		// one by one through doMMstartList. Errors are only logged, so the screen still opens.
		if (intent.getBooleanExtra("mm", false)) {
			F.debugLog(ctx, "MM");
			try {
				F.debugLog(ctx, "Start.mmStartList " + (StartActivity.mmStartList==null ? 0 : StartActivity.mmStartList.size()));
				if (StartActivity.mmStartList != null) {
					doMMstartList();
				}
			} catch (Exception e) {
				F.debugLog(ctx, "images", e);
			}
		} else {
			F.debugLog(ctx, "geen MM");
		}

		useBMP = settings.useBmp();
		initDrawer();

		// The group checked is the settings group on insert and the sighting's own group on
		// update. If that group has no species, the first group from getGroupCursor is counted
		// instead. The form is built only when one of the two has species; otherwise the screen
		// closes.
		SpeciesDB db = new SpeciesDB(ctx).open();
		boolean groupHasSpecies = db.countGroupSpecies(currentInsertUpdateModus == MODUS_INSERT ? settings.getGroupId() : sighting.getGroupId()) > 0;
		if (!groupHasSpecies) {
			// als de huidige groep leeg is, kijk dan of de eerste groep soorten heeft
			Cursor cursor = db.getGroupCursor(true, false);
			if (cursor.moveToFirst()) {
				int count = db.countGroupSpecies(cursor.getInt(cursor.getColumnIndex("_id")));
				groupHasSpecies =  count > 0;
			}
			cursor.close();
		}
		db.close();

		if (groupHasSpecies) {
			this.hasFixedLocation = currentInsertUpdateModus != MODUS_INSERT; // bij een correctie ligt de positie al vast
			
			scrollView = (ScrollView) findViewById(R.id.scroller);
			
			llLocation = (LinearLayout) findViewById(R.id.llLocation);
			tvLongitude = (TextView) findViewById(R.id.tvLongitude);
			tvLatitude = (TextView) findViewById(R.id.tvLatitude);
			tvDeviation = (TextView) findViewById(R.id.tvDeviation);
			itbGpsInsert = (MyImageTextButton) findViewById(R.id.itbGpsInsert);
			itbRemarks =  (MyImageTextButton) findViewById(R.id.itbRemarks);
			bSave = (MyImageTextButton) findViewById(R.id.bSave);
			bSave.setTransformationMethod(null);		
			
			// Taken from the longitude view before any recolouring, so showLocation can restore
			// the normal look once the location is no longer fixed.
			defaultTextColor = tvLongitude.getCurrentTextColor();
			defaultTextBackgroundDrawable = tvLongitude.getBackground();
			 
			// De knop voor de locatiebepaling met GPS moet standaard 'ingedrukt' staan!
			itbGpsInsert.setActive(true);
	
			spCountMethod = (MySpinner) findViewById(R.id.spCountMethod);
			this.setCountMethods();		
			// Each spinner item is a Cursor positioned on the chosen row. The listener reads that
			// row's id column straight into the sighting. The activity, plumage and method
			// spinners below follow the same pattern with their own id columns.
			spCountMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					sighting.setCountmethodeId(((Cursor) spCountMethod.getSelectedItem()).getInt(((Cursor) spCountMethod.getSelectedItem()).getColumnIndex("id")));
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// do nothing
					
				}
			});

			
			ibGenderMale = (MyImageTextButton) findViewById(R.id.bGendermale);
			ibGenderFemale = (MyImageTextButton) findViewById(R.id.bGenderfemale);
			setGenders();
			
			itbNumber = (MyImageTextButton) findViewById(R.id.etNumber);
			bPlus = (MyImageTextButton) findViewById(R.id.bPlus);
			bMinus = (MyImageTextButton) findViewById(R.id.bMinus);
			// Long presses scale the count: plus multiplies by 10 and minus divides by 10
			// (changeNumber operators 4 and 5). Returning true consumes the press, so no normal
			// click follows.
			bPlus.setOnLongClickListener(new View.OnLongClickListener() {
				 @Override
				 public boolean onLongClick(View v) {
					 changeNumber(4);
					 return true;
				 }
			 });			
			bMinus.setOnLongClickListener(new View.OnLongClickListener() {
				 @Override
				 public boolean onLongClick(View v) {
					 changeNumber(5);
					 return true;
				 }
			 });		


			setNumberButtons();
			

			spActivity = (MySpinner) findViewById(R.id.spActivity);
			setActivities();
			spActivity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					sighting.setActivityId(((Cursor) spActivity.getSelectedItem()).getInt(((Cursor) spActivity.getSelectedItem()).getColumnIndex("activity_id")));
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// do nothing
				}
			});
					
			spPlumage = (MySpinner) findViewById(R.id.spPlumage);
			setPlumages();
			spPlumage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					sighting.setPlumageId(((Cursor) spPlumage.getSelectedItem()).getInt(((Cursor) spPlumage.getSelectedItem()).getColumnIndex(("plumage_id"))));
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// do nothing
					
				}
			});

			spMethod = (MySpinner) findViewById(R.id.spMethod);
			setMethods();
			spMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					sighting.setMethodId(((Cursor) spMethod.getSelectedItem()).getInt(((Cursor) spMethod.getSelectedItem()).getColumnIndex("method_id")));
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// do nothing					
				}
			});
			
			llHost = (LinearLayout) findViewById(R.id.llHost);
			tvHost = (TextView) findViewById(R.id.tvHost);
			btHost = (MyImageTextButton) findViewById(R.id.btHost);
			btClearHost = (MyImageTextButton) findViewById(R.id.btClearHost);
			setButtonHost();
			
			bSpecies = (MyImageTextButton) findViewById(R.id.bSpecies);
			setButtonSpecies();

			llExtra = (LinearLayout) findViewById(R.id.llExtra);

			
			ivTransectInd = (ImageView) findViewById(R.id.ivTransectInd);
			// The transect indicator shows only while a transect or point count is running. Its
			// background follows the dark-theme setting.
			ivTransectInd.setVisibility(settings.getDoTransect() || settings.getDoPointCount() ? View.VISIBLE : View.GONE);
			ivTransectInd.setBackgroundColor(getResources().getColor(settings.darkThemeSelected() ? R.color.dark_theme_zwart : R.color.background_grey));

			// Any failure while reading the copy flag is treated as not copying.
			try {
				copying = bundle.getBoolean("copy", false);
			} catch (Exception e) {
				copying = false;				
			}
			
			// The insert-only block is visible only in insert mode, and the update-location button
			// only in update mode.
			setVisibility(R.id.llInsert, MODUS_INSERT);
			setVisibility(R.id.ibAdjustLocationUpdate, MODUS_UPDATE);
			
			// New records made during a transect or point count start the one-second blink and
			// timeout loop. When editing, the stored count is shown instead.
			if (currentInsertUpdateModus == MODUS_INSERT) {
				if (settings.getDoTransect() || settings.getDoPointCount()) {
					setTransectTimer();	
				}
				
			} else {
				itbNumber.setText(Integer.toString(sighting.getNumber()));
			}

			// A point count pins the location. hasFixedLocation is forced true so GPS readings are
			// ignored, and a new record takes the point-count location as both observer and
			// sighting location.
			if (settings.getDoPointCount()) {
				this.hasFixedLocation = true;
				
				if (currentInsertUpdateModus == MODUS_INSERT) {
					sighting.setObserverLocation(settings.getDoPointCountLocation());
					sighting.setLocation(settings.getDoPointCountLocation());
				}
			}
		} else {
			// No group with species is available, so the user is told and the screen closes.
			ToastCompat.makeText(this, getString( R.string.NO_SPECIES_GROUP), Toast.LENGTH_SHORT).show();
			F.debugLog(ctx, "Geen groep gevonden", Integer.toString((currentInsertUpdateModus == MODUS_INSERT ? settings.getGroupId() : sighting.getGroupId())));
			finish();
		}
		
		

	}
	
		
	@Override
	protected void onResume() {
		super.onResume();
		

		// Called on every resume while the location is fixed, not only at the moment it first
		// became fixed.
		if (this.hasFixedLocation) {
			checkIfDisableLocationListener();
		}
		// A pending remark is applied before setScreenAsSighting, so the remarks button shows it.
		if (!sInfo.equals("@#@#@#")) {
			sighting.setRemarks(sInfo);
			sInfo = "@#@#@#";
		}
		
		// Order matters here. The whole form is redrawn from the sighting first, and a pending
		// sNumber is applied afterwards, so it overrides the count that setScreenAsSighting just
		// wrote. Example: the sighting holds 1 and sNumber holds 7, so the button ends up showing
		// 7.
		setScreenAsSighting();
		showLocation();
		showImagesAndSounds();
		scrollView.scrollTo(0, 0);
		if (!bSpecies.hasFocus()) {
			bSpecies.requestFocus();
		}
		if (!sNumber .isEmpty()) {
			itbNumber.setText(sNumber);
			sNumber = "";
		}
		
		
		// The copy title takes precedence over the edit title, and both replace the new-sighting
		// title.
		int titleId = R.string.NEW_SIGHTING;
		if (copying) {
			titleId = R.string.COPY_OBSERVATION;
		} else if (currentInsertUpdateModus != MODUS_INSERT) {
			titleId = R.string.EDIT_OBSERVATION;
		} 
		
		ActionBar aB = getActionBar();
		if (aB != null) {
			aB.setTitle(" " + getString( titleId));
		}
			
		
		
	}
		
	
	/**
	 * Redraws every input from the sighting field. It is called after anything that replaces or
	 * re-initialises the sighting, and each call rebuilds the spinners from new cursors. It ends
	 * with checkAllowSave so the save button follows the new state.
	 */
	private void setScreenAsSighting() {
		setButtonSpecies();
		setButtonHost();
		itbNumber.setText(Integer.toString(sighting.getNumber()));
		setNumberButtons();
		setGenders();
		setActivities();
		setPlumages();
		setMethods();
		this.setCountMethods();	
		setHost();
		itbRemarks.setText(sighting.getRemarks());
		
		this.showExtras();
		
		checkAllowSave();
	}

	/**
	 * Rebuilds the drawer list from scratch. MENU_BMP calls it again so the BMP item's label shows
	 * the flipped state. The BMP item appears only when the BMP setting is on.
	 */
	private void initDrawer() {
		
		navDrawerItems = new ArrayList<NavDrawerItem>();

		// adding nav drawer items to array
		navDrawerItems.add(new NavDrawerItem(MENU_SETTINGS, R.string.SPECIES_GROUP_SETTINGS , R.drawable.ic_menu_speciesgroup_settings, true));
		// The label shows the action a tap would take: BMP_OFF while BMP is in use, BMP_ON
		// otherwise.
		if (settings.useBmp()) {
			navDrawerItems.add(new NavDrawerItem(MENU_BMP, useBMP ? R.string.BMP_OFF : R.string.BMP_ON , R.drawable.ic_menu_bmp_switch, true));
		}
		navDrawerItems.add(new NavDrawerItem(MENU_FIXEDLOCATION, R.string.FIXED_LOCATION , R.drawable.ic_menu_gps, true));

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		// Setting the nav drawer list adapter
		NavDrawer.setSlidermenu(this, navDrawerItems, R.string.NEW_SIGHTING); 
		// Click op navigator
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

	}

	private class SlideMenuClickListener implements
		ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
			// display view for selected nav drawer item
			displayView(position);
		}
	}

	/**
	 * Handles one queued media URI per call. It removes the head of StartActivity.mmStartList,
	 * copies it to the next free photo path and starts handlePicture(1). handlePicture(4), reached
	 * after cropping, calls back here, so the queue drains one photo per crop round. Once the
	 * queue is empty, the identify screen opens if recognition is enabled and the media strip
	 * holds at least one view.
	 */
	private void doMMstartList() {

		if (StartActivity.mmStartList.size() > 0) {
			Uri selectedUri = StartActivity.mmStartList.get(0);
			StartActivity.mmStartList.remove(0);					
			mmFile = SightingInputActivity.getNextMMfile(ctx, sighting.getUuid(), "F");
			// PNG input is copied to tmp.png in the temp folder, re-encoded as tmp.png.jpg, and
			// that JPEG is renamed onto the photo path. The photo path therefore receives JPEG
			// data.
			if(ctx.getContentResolver().getType(selectedUri).endsWith("png")){
				String png_file = F.getDir(ctx, "temp") + "tmp.png";
				F.copyUri2File(ctx, selectedUri, new File(png_file));
				convertPng2Jpg(png_file);
				File jpg_file = new File(png_file + ".jpg");
				F.fileRename(ctx, jpg_file, new File(mmFile));
			} else {
				F.copyUri2File(ctx, selectedUri, new File(mmFile));
			}
			handlePicture(1);				
		} else {
			// Launch identify:
			LinearLayout llMM = (LinearLayout) findViewById(R.id.llMM);
			if (settings.getDoRecognize()  && llMM.getChildCount() > 0) {
				Intent intent = new Intent(ctx, IdentifyActivity.class);
				intent.putExtra("uuid", sighting.getUuid());
				intent.putExtra("date", sighting.getDate());
				intent.putExtra("iso", sighting.getCountryISO());
				startActivityForResult(intent, RECOGNITION_RESPONSE);							
			}								
		}
		
	}
	
	/**
	 * Writes fileName plus .jpg next to the input at JPEG quality 90 and leaves the input in
	 * place. IO errors are only logged.
	 */
	private void convertPng2Jpg(String fileName){
		try{
		Bitmap theBitmap = BitmapFactory.decodeFile(fileName, new BitmapFactory.Options());
        final FileOutputStream fOut = new FileOutputStream(fileName + ".jpg");
        theBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
        fOut.flush();
        fOut.close();
    	} catch (IOException x){
			F.debugLog(ctx, "convertPng2Jpg", x);    		
    	}
	}

	/**
	 * Refreshes the on/off state of the adjust buttons, then rebuilds a summary table after
	 * llExtra's first child. In order, the table lists time, fixed location, certainty, escape,
	 * obscure and embargo, then one block per composition row. Any failure is only logged, so the
	 * form stays usable.
	 */
	private void showExtras() {
		if (sighting == null) {
			return;
		}
		try {
			SightingsDB db = new SightingsDB(ctx).open();
			
			MyImageTextButton ibAdjustLocation = (MyImageTextButton) findViewById(R.id.ibAdjustLocation);
			MyImageTextButton ibAdjustLocationUpdate = (MyImageTextButton) findViewById(R.id.ibAdjustLocationUpdate);
			MyImageTextButton ibAdjustTime = (MyImageTextButton) findViewById(R.id.ibAdjustTime);
			MyImageTextButton ibAdjustLock = (MyImageTextButton) findViewById(R.id.ibAdjustLock);			
			MyImageTextButton ibAdjustComposition = (MyImageTextButton) findViewById(R.id.ibAdjustComposition);
			MyImageTextButton ibUncertain = (MyImageTextButton) findViewById(R.id.ibUncertain);
			
			ibAdjustLocation.setActive(this.hasFixedLocation);						
			ibAdjustLocationUpdate.setActive(this.hasFixedLocation);						
			ibAdjustTime.setActive(this.hasFixedDateTime);						
			ibAdjustLock.setActive(sighting.isEmbargo() || sighting.isObscure() || sighting.isEscape());						
			Cursor compositionCursor = db.getComposition(sighting.getUuid());
			// The composition button shows as active only when more than one composition row
			// exists.
			ibAdjustComposition.setActive(compositionCursor.getCount() > 1);
			compositionCursor.close();
			ibUncertain.setActive(!sighting.isCertain());						

			// Child 0 of llExtra stays in place. Every later child comes from an earlier call and
			// is removed so tables do not pile up.
			while (llExtra.getChildCount() > 1) {
				llExtra.removeViewAt(1);
			}
			
			TableLayout table = new TableLayout(ctx);
			table.setPadding(15, 5, 5, 5);
			llExtra.addView(table);
			
		
			// The time is listed only when it may differ from the moment of saving: when editing,
			// when the date/time was fixed, when copying, or when it came from a photo.
			if (currentInsertUpdateModus != MODUS_INSERT || this.hasFixedDateTime || copying || this.alreadyGotInfoFromPhoto) {
				TableRow tableRow0 = new TableRow(ctx);
				TextView tvLabel = new TextView(ctx);
				tvLabel.setText(getString( R.string.TIME) + ": ");
				tableRow0.addView(tvLabel);
				TextView tvValue = new TextView(ctx);
				tvValue.setText(sighting.getDate() + " " + sighting.getTime());
				tableRow0.addView(tvValue);
				table.addView(tableRow0);
			}
			
			if (this.hasFixedLocation) {
				TableRow tableRow1 = new TableRow(ctx);
				TextView tvLabel = new TextView(ctx);
				tvLabel.setText(getString( R.string.LOCATION) + ": ");
				tableRow1.addView(tvLabel);
				TextView tvValue = new TextView(ctx);
				tvValue.setText(sighting.getLocation().toStringForDisplay(ctx, true));
				tableRow1.addView(tvValue);
				table.addView(tableRow1);
			}
			if (!sighting.isCertain()) {
				TableRow tableRow1 = new TableRow(ctx);
				TextView tvLabel = new TextView(ctx);
				tvLabel.setText(getString( R.string.CERTAIN) + ": ");
				tableRow1.addView(tvLabel);
				TextView tvValue = new TextView(ctx);
				tvValue.setText(getString( R.string.NO));
				tableRow1.addView(tvValue);
				table.addView(tableRow1);
			}
			if (sighting.isEscape()) {
				TableRow tableRow2 = new TableRow(ctx);
				TextView tvLabel = new TextView(ctx);
				tvLabel.setText(getString( R.string.ESCAPE) + ": ");
				tableRow2.addView(tvLabel);
				TextView tvValue = new TextView(ctx);
				tvValue.setText(getString( R.string.YES));
				tableRow2.addView(tvValue);
				table.addView(tableRow2);
			}
			if (sighting.isObscure()) {
				TableRow tableRow3 = new TableRow(ctx);
				TextView tvLabel = new TextView(ctx);
				tvLabel.setText(getString( R.string.OBSCURE) + ": ");
				tableRow3.addView(tvLabel);
				TextView tvValue = new TextView(ctx);
				tvValue.setText(getString( R.string.YES));
				tableRow3.addView(tvValue);
				table.addView(tableRow3);
			}
			if (sighting.isEmbargo()) {
				TableRow tableRow4 = new TableRow(ctx);
				TextView tvLabel = new TextView(ctx);
				tvLabel.setText(getString( R.string.EMBARGO) + ": ");
				tableRow4.addView(tvLabel);
				TextView tvValue = new TextView(ctx);
				tvValue.setText(F.embargoTekst(ctx, sighting));
				tableRow4.addView(tvValue);
				table.addView(tableRow4);
			}
			
			SpeciesDB dbSpecies = new SpeciesDB(ctx).open();
			
			// Each composition row gets an empty spacer row, then number, gender, life stage and
			// activity. The life stage and activity ids are turned into names through the species
			// database.
			Cursor cursor = db.getComposition(sighting.getUuid());
			while (cursor.moveToNext()) {

				TableRow tableRowX = new TableRow(ctx);
				TextView tvLabel = new TextView(ctx);
				tvLabel.setText("");
				tableRowX.addView(tvLabel);
				table.addView(tableRowX);				
				
				
				TableRow tableRow5 = new TableRow(ctx);
				TextView tvLabel1 = new TextView(ctx);
				tvLabel1.setText(getString( R.string.NUMBER) + ": ");
				tableRow5.addView(tvLabel1);
				TextView tvValue1 = new TextView(ctx);
				tvValue1.setText(Integer.toString(cursor.getInt(cursor.getColumnIndex("aantal"))));
				tableRow5.addView(tvValue1);
				table.addView(tableRow5);

				TableRow tableRow6 = new TableRow(ctx);
				TextView tvLabel2 = new TextView(ctx);
				tvLabel2.setText(getString( R.string.GENDER) + ": ");
				tableRow6.addView(tvLabel2);
				TextView tvValue2 = new TextView(ctx);
				tvValue2.setText(F.capitalize(cursor.getString(cursor.getColumnIndex("geslacht"))));
				tableRow6.addView(tvValue2);
				table.addView(tableRow6);
				
				
				

				TableRow tableRow7 = new TableRow(ctx);
				TextView tvLabel3 = new TextView(ctx);
				tvLabel3.setText(getString( R.string.LIFESTAGE) + ": ");
				tableRow7.addView(tvLabel3);
				TextView tvValue3 = new TextView(ctx);
				tvValue3.setText(dbSpecies.getLifestageById(cursor.getInt(cursor.getColumnIndex("kleedid"))));
				tableRow7.addView(tvValue3);
				table.addView(tableRow7);

				TableRow tableRow8 = new TableRow(ctx);
				TextView tvLabel4 = new TextView(ctx);
				tvLabel4.setText(getString( R.string.ACTIVITY) + ": ");
				tableRow8.addView(tvLabel4);
				TextView tvValue4 = new TextView(ctx);
				tvValue4.setText(dbSpecies.getActivityById(cursor.getInt(cursor.getColumnIndex("activiteitid"))));
				tableRow8.addView(tvValue4);
				table.addView(tableRow8);

			}
			cursor.close();
			dbSpecies.close();
			db.close();
			
			
		} catch (Exception e) {
			F.debugLog(ctx, "showExtras", e);
		}
	}

	/**
	 * Handles the selected nav drawer list item
	 * */
	private void displayView(int position) {

		// Maps the drawer position to its menu id, so navDrawerItems must be in the same order as
		// the adapter built from it.
		int menuId = navDrawerItems.get(position).getMenuId();
		handleMenuClick(menuId);
		
		// close the drawer
		mDrawerLayout.closeDrawer(mDrawerList);		
	}
	
	/**
	 * Runs only outside transects and point counts; during those, the host row's visibility is
	 * left as it is. The species group comes from the chosen species, or from the settings group
	 * while no species is chosen, and the host row shows only if that group uses hosts.
	 */
	private void setHost() {

		if (!settings.getDoTransect() && !settings.getDoPointCount()) {
			SpeciesDB db = new SpeciesDB(ctx).open();
			int speciesgroupId = sighting.getSpeciesId() > 0 ? db.getSpeciesgroupIdBySpeciesId(sighting.getSpeciesId()) : db.getSpeciesgroupIdByGroupId(settings.getGroupId());
			boolean has = db.usesHost(speciesgroupId);
			tvHost.setVisibility(has ? View.VISIBLE : View.GONE);
			llHost.setVisibility(has ? View.VISIBLE : View.GONE);
			db.close();
		}
	}


	/**
	 * Shows the view only when the current mode equals the given mode, and hides it with GONE
	 * otherwise.
	 */
	private void setVisibility(int viewId, int modus) {

		View view = (View) findViewById(viewId);
		view.setVisibility(this.currentInsertUpdateModus == modus ? View.VISIBLE : View.GONE);
	}


	/**
	 * Shows the chosen species name. Without a species or with an empty name, it shows a prompt
	 * followed by the trimmed settings group name in brackets.
	 */
	private void setButtonSpecies() {

		bSpecies.setTransformationMethod(null);		
		if (sighting.getSpeciesId() > 0 && sighting.getSpeciesNameLocal().length() > 0) {
			bSpecies.setText(sighting.getSpeciesNameLocal());
		} else {
			SpeciesDB db = new SpeciesDB(ctx).open();
			bSpecies.setText(getString(R.string.SELECTEER_SOORT) + " (" + db.getGroupName(settings.getGroupId()).trim() + ")");
			db.close();		
		}		
	}


	/**
	 * A host id of 0 or less shows the selection prompt. Otherwise the host's local name is looked
	 * up in the sighting's language.
	 */
	private void setButtonHost() {
			
		btHost.setTransformationMethod(null);		
		btClearHost.setImage(R.drawable.ic_delete);	
		btHost.setPadding(10,0,0,0);
		if (sighting.getHostId() > 0) {
			SpeciesDB db = new SpeciesDB(ctx).open();
			Species host = db.getSpeciesByLangId(sighting.getHostId(), sighting.getLangId());
			db.close();		
			btHost.setText(host.getNameLocal());
		} else {
			btHost.setText(getString(R.string.SELECTEER_SOORT));
		}
		
	}




	/**
	 * Re-initialises the sighting. It first captures species, location, date, time and remarks
	 * from the current one, then in insert mode replaces it with a new Sighting carrying a new
	 * uuid from F.getUUID. In update mode the same object is kept and its fields are reset.
	 * newObservation true clears the species; false keeps it only when rememberSpecies is set.
	 * copyingSighting keeps remarks, date and time.
	 */
	private void initSighting(boolean newObservation, boolean copyingSighting) {
		// (re-)init sighting
		
		
		String uuid = "";
		// No sighting exists yet on the first call from onCreate, so a blank one supplies the
		// values read below.
		if (sighting == null) {
			sighting = new Sighting(ctx, 0, 1);
		}
		
		int speciesId = sighting.getSpeciesId();	
		String speciesName = sighting.getSpeciesNameLocal();
		Coordinate location = sighting.getLocation();
		// In insert mode an invalid stored location falls back to the current GPS position.
		if (currentInsertUpdateModus == MODUS_INSERT && !location.isValid()) {
			location = getGpsLocation();
		}
		String date = sighting.getDate();
		String time = sighting.getTime();
		String remarks = sighting.getRemarks();
		
		if (currentInsertUpdateModus == MODUS_INSERT) {
			sighting = new Sighting(ctx,  0, 1); 
			uuid = F.getUUID(ctx, 1, "");
			sighting.setUuid(uuid);
		}
		sighting.setLocation(location);
		// A point count overrides any location with the point-count location, for both observer
		// and sighting.
		if (settings.getDoPointCount()) {
			sighting.setObserverLocation(settings.getDoPointCountLocation());
			sighting.setLocation(settings.getDoPointCountLocation());
		}
		if (settings.rememberSpecies() && !newObservation) {
			sighting.setSpeciesId(speciesId );
			sighting.setSpeciesNameLocal(speciesName);
		} else {
			sighting.setSpeciesId(0);
			sighting.setSpeciesNameLocal("");
		}
	
		sighting.setGroupId(settings.getGroupId());
		
		SpeciesDB db = new SpeciesDB(ctx).open();
		sighting.setLangId(db.getGroupLangId(sighting.getGroupId()));
		db.close();
		
		// Defaults are read after the group is set. Each getter builds its preference key from the
		// sighting's species group id.
		sighting.setActivityId(this.getDefaultActivityId());
		sighting.setPlumageId(this.getDefaultPlumageId());
		sighting.setMethodId(this.getDefaultMethodId());
		sighting.setCountmethodeId(this.getDefaultCountmethod());
		sighting.setNumber(1);
		sighting.setGender("onbekend");
		if (copyingSighting) {
			sighting.setRemarks(remarks);
			sighting.setDate(date);
			sighting.setTime(time);
		} 
		sighting.setCertain(true);

		// When not copying, a new record is stamped with the current date and time.
		if (currentInsertUpdateModus == MODUS_INSERT && !copyingSighting ) {
			sighting.setDate(Constants.df.format(F.vandaag()));
			sighting.setTime(Constants.tf.format(F.vandaag()));
		}

	}


	/**
	 * Keeps the uuid across initSighting, which creates a new one in insert mode. Media files and
	 * composition rows collected so far are found by uuid, so they stay attached.
	 */
	private void initializeForSpeciesgroupChange() {
		
		String uuid =  sighting.getUuid();  // uuid bewaren
		initSighting(true, true);			// nieuwe (of geen) soort, maar oude rest
		initializeForSpeciesChange();
		sighting.setUuid(uuid);
		
	}


	/**
	 * Reassigns the settings group and redraws the whole form, which also rebuilds the spinner
	 * lists.
	 */
	private void initializeForSpeciesChange() {

		sighting.setGroupId(this.settings.getGroupId());
		setScreenAsSighting();
	}

	/**
	 * Volume keys act as counters when the counter value setting is non-zero. Up adds the counter
	 * value on key release, down subtracts it on key press, and the event is consumed either way
	 * so the volume does not change. Example: counter 5 and count 3, volume up gives 8. With
	 * counter 0 both keys keep their normal behaviour. A disabled plus or minus button, meaning
	 * the count is locked to one, blocks the change.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		int cc = settings.getCounterValue();
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        	if (cc == 0) {
                return super.dispatchKeyEvent(event);
            } else {
                if (bPlus.isEnabled() && action == KeyEvent.ACTION_UP) {
                	changeNumber(2);
                }
            }
            
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	if (cc == 0) {
                return super.dispatchKeyEvent(event);
            } else {
                if (bMinus.isEnabled() && action == KeyEvent.ACTION_DOWN) {
                	changeNumber(3);
                }
            }
               
            return true;
        default:
            return super.dispatchKeyEvent(event);
        }

	}
	

	/**
	 * Single click handler for the layout, dispatched by view id. It first copies the typed number
	 * into the sighting, so every branch, including those that pass the sighting to another
	 * screen, sees the current count.
	 */
	public void onClick(View v) {
		
	    sighting.setNumber(F.toIntSafe(itbNumber.getText()));

	    if (v.getId() == R.id.itbGpsInsert) {
	    	// During a point count the location is pinned, so the GPS button does nothing.
	    	if (!settings.getDoPointCount()) {
				// schakel GPS af of aan
				toggleLocationListener();
				// schakel 'vaste locatie' knop ook af
				MyImageTextButton ibAdjustLocation = (MyImageTextButton) findViewById(R.id.ibAdjustLocation);				
				ibAdjustLocation.setActive(this.hasFixedLocation);
				// After toggling, a fixed location takes the configured fixed coordinate only when
				// it is valid; otherwise the current location is kept. Switching GPS back on takes
				// the latest GPS position.
				if (hasFixedLocation) { 
					if (settings.getFixedLocation().isValid()) { 
						sighting.setLocation(settings.getFixedLocation());
					}
				} else {
					sighting.setLocation(getGpsLocation());			
				}

				showLocation();
	    	}
			
		}
		if (v.getId() == R.id.bSpecies) {
			chooseSpecies();
		}
		if (v.getId() == R.id.bPlus) {
			changeNumber(0);
		}	
		if (v.getId() == R.id.bMinus) {
			changeNumber(1);
		}	
		if (v.getId() == R.id.bGendermale) {
			changeGender("man");
		}
		if (v.getId() == R.id.bGenderfemale) {
			changeGender("vrouw");
		}
		if (v.getId() == R.id.bSave) {
			saveSighting();
		}
		if (v.getId() == R.id.llLocation || v.getId() == R.id.tvDeviation) {
			showAreaName();
		}
		if (v.getId() == R.id.btHost) {
			chooseHost();
		}
		if (v.getId() == R.id.btClearHost) {
			clearHost();
		}


		if (v.getId() == R.id.ivPhotoPlus) {
			takePicture();
		}
		if (v.getId() == R.id.ivGallery) {
			getPhotoFromGallery();
		}
		if (v.getId() == R.id.ivSoundPlus) {
			addSound();
		}
		if (v.getId() == R.id.ibAdjustLocation || v.getId() == R.id.ibAdjustLocationUpdate) {
			requestNewLocationOnMap();
		}		
		if (v.getId() == R.id.ibAdjustTime) {
		    Intent intent = new Intent(ctx, DateTimeActivity.class);
		    intent.putExtra("sighting", sighting);
		    startActivityForResult(intent, DATE_TIME);
		}		
		if (v.getId() == R.id.ibAdjustLock) {
		    Intent intent = new Intent(ctx, SightingExtraInfoActivity.class);
		    intent.putExtra("sighting", sighting);
		    startActivityForResult(intent, INFO);
		}
		if (v.getId() == R.id.ibAdjustComposition) {
			if (sighting.getSpeciesId() <= 0) {
				ToastCompat.makeText(ctx, R.string.FIRST_SELECT_SPECIES, Toast.LENGTH_SHORT).show();
			} else {
				doComposition();
			}
		}		
		if (v.getId() == R.id.ibUncertain) {
			sighting.setCertain(!sighting.isCertain());
			showExtras();
		}		
		if (v.getId() == R.id.ivTransectInd) {
		    Intent intent = new Intent(ctx, StopTransectActivity.class);
		    startActivityForResult(intent, TRANSECT);
		}
		
		// Outside the supported countries only a warning is shown, and the identify screen still
		// opens. The country sent falls back to the last found ISO when the sighting has none.
		if (v.getId() == R.id.ivId) {		    
			if (!Constants.recognitionCountries.contains(settings.getLastFoundIso()) && !settings.getLastFoundIso().isEmpty()) {
				ToastCompat.makeText(ctx, R.string.IDENTIFY_OUTSIDE_NL_BE, Toast.LENGTH_SHORT).show();
				F.debugLog(ctx, "ISO:" + settings.getLastFoundIso(), false);
			}
			
			String iso = sighting.getCountryISO();
			if (iso == null || iso.isEmpty()) {
				iso = settings.getLastFoundIso();
			}
			
			Intent intent = new Intent(ctx, IdentifyActivity.class);
			intent.putExtra("date", sighting.getDate());
			intent.putExtra("iso", iso);
			intent.putExtra("uuid", sighting.getUuid());
			startActivityForResult(intent, 993);			
		}

		// With BMP on, tapping the number does not open the slider. This screen and the remarks
		// screen below are started without a request code, so nothing returns through
		// onActivityResult.
		if (v.getId() == R.id.etNumber &&  !useBMP) {
			Intent intent = new Intent(ctx, NumberSliderActivty.class);
			intent.putExtra("number", itbNumber.getText());
		    act.startActivity(intent);
		}		
		if (v.getId() == R.id.itbRemarks) {
			Intent intent = new Intent(ctx, InfoTextActivity.class);
			intent.putExtra("INFO",   sighting.getRemarks() );
		    act.startActivity(intent);
		}

		

	}

	/**
	 * Offers show, rotate and delete for the photo in mmFile. DO_PHOTO_MENU_ACTION matches the
	 * reply by label text, so the options here and there must use the same string resources.
	 */
	private void doPhoto() {
		String[] options = new String[] {
				getString(R.string.SHOW_PICTURE), 
				getString(R.string.ROTATE_PICTURE), 
				getString(R.string.DELETE_PICTURE)};

		Intent intent = new Intent(ctx, SelectOptionActivity.class);
		intent.putExtra("title", getString(R.string.PHOTO));
		intent.putExtra("options", options);

		int[] images = new int[] {R.drawable.eye_white, R.drawable.ic_menu_rotate, R.drawable.ic_menu_delete};
		intent.putExtra("images", images);
		intent.putExtra("selected", "");

		startActivityForResult(intent, DO_PHOTO_MENU_ACTION);
	}
	
	/**
	 * Offers play and delete for the sound in mmFile. As with the photo menu, the reply is matched
	 * by label text in DO_SOUND_MENU_ACTION.
	 */
	private void doSound() {

		String[] options = new String[] {
				getString(R.string.PLAY_SOUND), 
				getString(R.string.DELETE_SOUND)};

		Intent intent = new Intent(ctx, SelectOptionActivity.class);
		intent.putExtra("title", getString(R.string.SOUND));
		intent.putExtra("options", options);
		
		int[] images = new int[] {R.drawable.ic_sounduploaded, R.drawable.ic_menu_delete};
		intent.putExtra("images", images);

		intent.putExtra("selected", "");

		startActivityForResult(intent, DO_SOUND_MENU_ACTION);
			
	}

	/**
	 * Gathers files from the three configured sound folders via F.getMMfiles. When none are found,
	 * the toast lists the non-empty folder settings.
	 */
	private void addSound() {
		
		ArrayList<String> dirs = new ArrayList<String>();
		dirs.add(settings.getMP3Dir1());
		dirs.add(settings.getMP3Dir2());
		dirs.add(settings.getMP3Dir3());
		recordingsList = F.getMMfiles(dirs, "", "S");
		if(recordingsList.size() > 0) {
			
			String[] options = new String[recordingsList.size()];
			for (int j = 0; j < recordingsList.size() ; j++) {
				// The options are filled in reverse order. With files [a, b, c] the list shows c,
				// b, a, and ACT_ADD_SOUND maps index i back to position size - i - 1, so index 0
				// gives c.
				options[recordingsList.size() - j - 1] = (recordingsList.get(j)).getName();
			}
			
			
			Intent intent = new Intent(ctx, SelectOptionActivity.class);
			intent.putExtra("title", getString(R.string.SOUND));
			intent.putExtra("options", options);
			intent.putExtra("selected", "");
			startActivityForResult(intent, ACT_ADD_SOUND);
		} else {
			String dirString = "";
			if (!settings.getMP3Dir1().isEmpty()) {
				dirString += " " + settings.getMP3Dir1();
			}
			if (!settings.getMP3Dir2().isEmpty()) {
				dirString += " " + settings.getMP3Dir2();
			}
			if (!settings.getMP3Dir3().isEmpty()) {
				dirString += " " + settings.getMP3Dir3();
			}
			ToastCompat.makeText(ctx, getString(R.string.NO_SOUND_FOUND) + dirString, Toast.LENGTH_SHORT).show();		
		}
		
	}




	/**
	 * Works as a toggle. Tapping the gender already set resets it to onbekend; otherwise man or
	 * vrouw is set, and any other value also resets to onbekend.
	 */
	private void changeGender(String gender) {

		if (gender.equals(sighting.getGender())) {
			sighting.setGender("onbekend");
		} else {
			if (gender.equals("man") || gender.equals("vrouw")) {
				sighting.setGender(gender);
			} else {
				// should never happen
				sighting.setGender("onbekend");
			}
		}
		
		setGenders();

	}


	/**
	 * Used by the drawer item only after checking that the configured fixed location is valid.
	 */
	private void setFixedLocation() {
		
		hasFixedLocation = true;
		sighting.setLocation(settings.getFixedLocation());
		showLocation();
		
	}
	
	
	/**
	 * Looks up the area name off the main thread. The runnable reports back through handler, which
	 * shows the toast on the main looper.
	 */
	private void showAreaName() {
		Thread thread = new Thread(getAreaNameRunnable);
		thread.start();		
	}
	
	/**
	 * Central return point for every sub-screen. requestNewLocationOnMap also calls it directly
	 * with a null intent. Most cases require RESULT_OK and a non-null intent; GIVE_LOCATION,
	 * SETTINGS and BREEDING_CODE also act on other results.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACT_GET_PHOTO_FROM_GALLERY:
			if(resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri realUri = null;
					
					// A single pick arrives as getData(). A multiple pick arrives only as
					// ClipData, whose URIs replace the contents of StartActivity.mmStartList and
					// are then processed one at a time by doMMstartList.
					realUri= data.getData();
					if(realUri!=null){
						F.debugLog(ctx, "Gallery selectedImage: " + realUri.toString(), true);
						mmFile = SightingInputActivity.getNextMMfile(ctx, sighting.getUuid(), "F");
						if (F.copyUri2File(ctx, realUri, new File(mmFile))) {
							handlePicture(1);
						}
					} else {
						ClipData clipData = data.getClipData();
						if (clipData != null) {
							F.debugLog(ctx, "Gallery ClipData not null: " + clipData.getItemCount());
							StartActivity.mmStartList.clear();
							for(int i = 0; i < clipData.getItemCount(); i++){
								realUri = clipData.getItemAt(i).getUri();
								
								StartActivity.mmStartList.add(realUri);
								
							}
							doMMstartList();								
						}
					}
				} 
			} 
			break;
		case  DO_PHOTO_MENU_ACTION:
			
			
			if(resultCode == RESULT_OK) {
				if (data != null) {
					String mnuItem = data.getStringExtra("selected");
					if (mnuItem != null) {
						if (mnuItem.equals(getString(R.string.SHOW_PICTURE))) {
							F.startImageIntent(ctx,  new File(mmFile));
						} else if (mnuItem.equals(getString(R.string.ROTATE_PICTURE))) {
							// Rotates the file in mmFile by 90 degrees in place, re-encoded as
							// JPEG at quality 90. onResume runs after this result and redraws the
							// thumbnails.
							try {
								BitmapFactory.Options options = new BitmapFactory.Options();
								Bitmap mBitmap = BitmapFactory.decodeFile(mmFile, options);
								Bitmap rotated = F.rotate(mBitmap, 90);
								File file = new File(mmFile);
								FileOutputStream outStream = new FileOutputStream(file);
								rotated.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
								outStream.flush();
								outStream.close();
							} catch (IOException e) {
								F.debugLog(ctx, "ROTATE_PICTURE", e);
							}															
						} else if (mnuItem.equals(getString(R.string.DELETE_PICTURE))) {
							Dialogs.confirmDialog(this, ASK_DELETE_PHOTO, R.string.DELETE, getString(R.string.ARE_YOU_SURE));
						}
					}
				}
			}
			
			break;
		case  DO_SOUND_MENU_ACTION:
			if(resultCode == RESULT_OK) {
				if (data != null) {
					String mnuItem = data.getStringExtra("selected");
					if (mnuItem != null) {
						if (mnuItem.equals(getString(R.string.PLAY_SOUND))) {
							F.startSoundIntent(ctx,  new File(mmFile));
						} else if (mnuItem.equals(getString(R.string.DELETE_SOUND))) {
							Dialogs.confirmDialog(this, ASK_DELETE_SOUND, R.string.DELETE, R.string.ARE_YOU_SURE);
						}
					}
				}
			}
			break;

		case ACT_ADD_SOUND:
			if(resultCode == RESULT_OK && data != null) {
				int selectedIndex = data.getIntExtra("selected_index", -1);
				if (selectedIndex >= 0) {
					// Reverses the mapping set up in addSound. Example: with 3 files, selected
					// index 0 gives position 2.
					File file = recordingsList.get(recordingsList.size() - selectedIndex -1);
					String fileName = file.getAbsolutePath();
					if (fileName.length() > 0) {
						mmFile = SightingInputActivity.getNextMMfile(ctx, sighting.getUuid(), "S");
						F.fileCopy(ctx, fileName, mmFile);
						// Recorded so that closing without saving deletes the copy.
						mmAdded.add(mmFile);
						showImagesAndSounds();
					}
				}
			}
			break;
			
		// The camera wrote into the temp file. It is copied to the next free photo path, the temp
		// file is deleted, and with the save-photo setting on F.saveImage is tried; a failure
		// there only shows a toast. The photo then enters handlePicture at step 1.
		case ACT_TAKE_PICTURE:
			if(resultCode == Activity.RESULT_OK){
				mmFile = SightingInputActivity.getNextMMfile(ctx, sighting.getUuid(), "F");
				F.copyString2File(ctx, F.getDir(ctx, "temp") + TEMP_PHOTO_FILE, new File(mmFile));
				File file = new File(F.getDir(ctx, "temp"), TEMP_PHOTO_FILE);
				if (!file.delete()) {
					ToastCompat.makeText(ctx, R.string.FILE_DELETE_FAILED, Toast.LENGTH_SHORT ).show();
				}
				if(settings.getSavePhoto()){
					try{
						F.saveImage(ctx, mmFile);
					} catch (Exception e){
						F.debugLog(ctx, "save photo", e);					
						ToastCompat.makeText(ctx, R.string.IMAGE_NOT_SAVED, Toast.LENGTH_SHORT).show();
					}
				}
				handlePicture(1);				
			}
			break;
		case SELECT_SOUND:
		case SHOW_PHOTO:
			showImagesAndSounds();
			break;
		case  CHOOSE_HOST:
			if(resultCode == RESULT_OK && data != null) {
				sighting.setHostId(data.getIntExtra("species_id", 0));
				// A returned id of 0 means no host and restores the prompt text.
				if (sighting.getHostId() == 0) {
					btHost.setText(R.string.SELECTEER_SOORT);
				} else {
					btHost.setText(data.getStringExtra("species_name_local"));
				}
			}
			break;
		case ACT_INPUT_EXTENDED:
			if(resultCode == RESULT_OK && data != null) {
				itbNumber.setText(data.getStringExtra("number"));
			}			
			break;
		case RECOGNITION_RESPONSE:	
			// Applied only for a positive species id with a positive probability. A probability
			// under 90.0 marks the sighting uncertain: 75.0 is uncertain, 95.0 stays certain.
			// Before the species is applied, the form is re-initialised for the group, keeping the
			// uuid. isRecognitionSighting makes preSave later assign a new uuid and move the
			// files.
			if(resultCode == RESULT_OK && data != null) {
				int speciesId = data.getIntExtra("species_id", 0);
				double probability = data.getDoubleExtra("probability", 0.0d);
				
				if (speciesId > 0 && probability > 0.0d) {
				
					SpeciesDB db = new SpeciesDB(ctx).open();
					Species species = db.getSpecies(speciesId);
					
					if (settings.getGroupId() >= 0) { // dat wil zeggen: niet alle soorten of verzamelgroep
						settings.setGroupId(db.getFirstGroupId(speciesId));
					}

					db.close();

					
					initializeForSpeciesgroupChange(); // nieuwe groep-Id, maar oude rest
					isRecognitionSighting = true;
					this.processChangedSpeciesId(sighting.getSpeciesId(), speciesId, species.getNameLocal(), probability < 90.0d);
					
					
				}
				
			}
			
			break;
		// Reached after the internet-use question, or directly from requestNewLocationOnMap. Opens
		// the map in choose-location mode with the current sighting.
		case ACT_INPUT_LOCATION:
			if (resultCode == Activity.RESULT_OK) {
					
				String mapName = settings.getKaartnaam();
			
				F.debugLog(ctx, "mapName", mapName);

				Intent intent = new Intent(ctx, MapActivity.class);
				intent.putExtra("sighting", sighting);
				intent.putExtra("MAP_ADD_SIGHTING", true);
				intent.putExtra("MAP_CHOOSE_LOCATION", true);
				intent.putExtra("MAP_SHOW_ENVIRONMENT", false);
				
				startActivityForResult(intent, GIVE_LOCATION);			
			}
			break;
		// The map may return a changed sighting and may report that it stored sightings itself. On
		// OK the location becomes fixed and the returned sighting replaces ours; if the map added
		// sightings, a new uuid is taken and the form redrawn. The latitude, longitude and
		// accuracy extras then set the location and default to 0 when absent. On cancel after
		// additions, the form is reset with GPS tracking back on.
		case GIVE_LOCATION:	
			
			boolean addedSightings = false;
			if (data != null) {
				addedSightings = data.getBooleanExtra("map_sighings_added", false);
			}
			if (resultCode == Activity.RESULT_OK) {
				
				hasFixedLocation = true;
				if (!settings.getDoTransect()) {
					checkIfDisableLocationListener();
				}
				if (data != null) {
					Sighting fixedSighting = (Sighting) data.getParcelableExtra("sighting");
					if (fixedSighting != null) {
						sighting = Sighting.copy(fixedSighting);
						sighting.setCtx(ctx);
					}
				}
				
				if (addedSightings) {
						sighting.setUuid(F.getUUID(ctx, 1, ""));
						setScreenAsSighting();
				}
				
				if (data != null) {
					double latitude = data.getDoubleExtra("latitude", 0.0d);
					double longitude = data.getDoubleExtra("longitude",  0.0d);
					int accuracy = data.getIntExtra("accuracy", 0);
					sighting.setLocation(new Coordinate(latitude, longitude, accuracy));
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (addedSightings) {
					this.hasFixedLocation = false;
					this.initSighting(false, true);
					setScreenAsSighting();
				}
			}
			// Runs for every result code, so the location panel always matches the outcome.
			showLocation();
			break;
		case CHOOSE_SPECIES:
			if(resultCode == RESULT_OK && data != null) {
				
				// When the picker reports a group change, the composition rows stored under this
				// uuid are deleted before the species is applied.
				boolean group_changed = data.getBooleanExtra("group_changed", false);
				if (group_changed) {
					SightingsDB dbSightings = new SightingsDB(ctx).open();
					dbSightings.deleteComposition(sighting.getUuid());
					dbSightings.close();					
				}
				

				int oldSpeciesId = sighting.getSpeciesId();
				int newSpeciesId = data.getIntExtra("species_id", 0);
				String speciesName = data.getStringExtra("species_name_local");
				boolean setUncertain = data.getBooleanExtra("set2uncertain", false); 
				isRecognitionSighting = false;
				
				processChangedSpeciesId(oldSpeciesId, newSpeciesId, speciesName, setUncertain);
				
				// With BMP on, a species whose count is always one forces 1 into both the number
				// button and the sighting.
				if (useBMP) {
					SpeciesDB db = new SpeciesDB(ctx).open();
					boolean isOne = db.getNumberAlwaysOne(sighting.getSpeciesId());
					db.close();
					if (isOne) {
						((MyImageTextButton) findViewById(R.id.etNumber)).setText("1");
						sighting.setNumber(1);
					} 
				}
			}
			break;
		case CHOOSE_GROUP:
			if(resultCode == RESULT_OK && data != null) {
				// Settings are re-created before the re-initialisation reads getGroupId.
				settings = new Settings(ctx);
				initializeForSpeciesgroupChange(); // nieuwe groep, maar oude rest
				
				boolean group_changed = data.getBooleanExtra("group_changed", false);				
				if (group_changed) {
					SightingsDB db = new SightingsDB(ctx).open();
					db.deleteComposition(sighting.getUuid());
					db.close();					
				}
				
			}
			break;
		// OK from the stop-transect screen closes this form as well.
		case TRANSECT:
			if(resultCode == Activity.RESULT_OK){
				this.finish();
			}
			break;
		// The count only grows here. When the composition total exceeds the current count, the
		// count is raised and the toast replaces % with the new value. Example: count 3 and total
		// 5 give count 5; total 2 leaves 3.
		case	COMPOSITION:
			if(resultCode == RESULT_OK && data != null) {
				
				int newNumber = data.getIntExtra("number", 0);
				if (sighting.getNumber() < newNumber) {
					sighting.setNumber(newNumber);
					itbNumber.setText(Integer.toString(sighting.getNumber()));
					ToastCompat.makeText(ctx, getString(R.string.AANTAL_AANGEPAST).replace("%", Integer.toString(sighting.getNumber())), Toast.LENGTH_SHORT ).show();
				}
				showExtras();
			}

			break;
		
		// The returned parcel replaces the whole sighting. Like every sighting rebuilt from a
		// parcel in this class, it gets the context set again.
		case	DATE_TIME:
			if(resultCode == RESULT_OK && data != null) {
				sighting = (Sighting) data.getParcelableExtra("sighting");
				if (sighting != null) {
					sighting.setCtx(ctx);
					this.hasFixedDateTime = true;
					showExtras();
				}
			}
			break;
			
		case	INFO:
			if(resultCode == RESULT_OK && data != null) {
				sighting = (Sighting) data.getParcelableExtra("sighting");
				if (sighting != null) {
					sighting.setCtx(ctx);
				}
			}
			break;
		// UCrop's output is copied to a new photo path. The uncropped file in mmFile is deleted,
		// mmFile switches to the copy, and handlePicture(4) registers it. Without a crop result,
		// the pending file is passed to F.fileDelete.
		case	CROP:
			if (resultCode ==  RESULT_OK && data != null) {
				final Uri resultUri = UCrop.getOutput(data);				
				if (resultUri != null) {
					try {
						String fileName = SightingInputActivity.getNextMMfile(ctx, sighting.getUuid(), "F");						
						F.copyUri2File(ctx, resultUri, new File(fileName));
						if (fileName.length() > 0) {
							// originele verwijderen:
							File oldFile = new File(mmFile);
							if (!oldFile.delete()) {
								ToastCompat.makeText(ctx, R.string.FILE_DELETE_FAILED, Toast.LENGTH_SHORT ).show();
							}						
							mmFile = fileName;
						}
						handlePicture(4);
					} catch (Exception e) {
						F.debugLog(ctx, "CROP", e);
					}
				} else {
					ToastCompat.makeText(ctx, "cannot_retrieve_cropped_image", Toast.LENGTH_SHORT).show();
				}
			} else {
				F.fileDelete(ctx, mmFile);
			}
			break;
		// Any return from the settings screen, even a cancel, re-initialises the form for a
		// possibly changed group.
		case SETTINGS:
			initializeForSpeciesgroupChange();
			break;
		// Resumes the save that preSave paused. Activity 1 replaces the activity, number 3
		// replaces the count, and area 2 appends a remark built from the AREA string, the entered
		// value and the M2 string. Zero or empty replies change nothing.
		case BREEDING_CODE:
			if (resultCode == RESULT_OK && data != null) {
				// de popup geeft, afhankelijk van de getoonde tekst, een activiteit, oppervlakte of aantal terug
				switch (specialSpeciesTextId) {
				case 1:
					int activityId = data.getIntExtra("activity_id", 0);
					if (activityId > 0) {
						sighting.setActivityId(activityId);
					}
					break;
				case 2:
					String area = data.getStringExtra("number");
					if (area != null && area.length() > 0) {
						sighting.addRemark(getString(R.string.AREA) + " " + area + getString(R.string.M2));
					}
					break;
				case 3:
					int number = data.getIntExtra("number", 0);
					if (number > 0) {
						sighting.setNumber(number);
					}
					break;
				default:
					break;
				}
			}
			// Saves whatever the popup returned, even on cancel, skipping the preSave checks that
			// already passed.
			if (performSave()) {
				postSave();
			}
			break;

		default:
			break;

		}
		
	}
	

	
    /**
     * Applies a newly chosen species. It compares two species group ids: one from the sighting's
     * group (falling back to the old species) and one from the settings group (falling back to the
     * new species). A lookup giving 0 or less triggers the fallback. If the two differ, the group
     * and all four defaults are reset. With BMP on and the same group, only the activity default
     * is re-read. The country is reset to the unknown-country string each time.
     */
    private void processChangedSpeciesId(int oldSpeciesId, int newSpeciesId, String speciesName, boolean setUncertain) {

    	sighting.setSpeciesId(newSpeciesId);
    	sighting.setCountryISO(getString(R.string.UNKNOWN_COUNTRY));
    	
		SpeciesDB db = new SpeciesDB(ctx).open();
		int speciesgroupId1 = db.getSpeciesgroupIdByGroupId(sighting.getGroupId());
		if (speciesgroupId1 <= 0) {
			speciesgroupId1 = db.getSpeciesgroupIdBySpeciesId(oldSpeciesId);
		}
		int speciesgroupId2 = db.getSpeciesgroupIdByGroupId(settings.getGroupId());
		if (speciesgroupId2 <= 0) {
			speciesgroupId2 = db.getSpeciesgroupIdBySpeciesId(sighting.getSpeciesId());
		}

		// Species id 0 clears the choice: the name becomes the selection prompt with the group
		// name, and the group id becomes 0.
		if (sighting.getSpeciesId() != 0) {
			if (speciesgroupId1 != speciesgroupId2) {
				sighting.setGroupId(settings.getGroupId());
				sighting.setActivityId(this.getDefaultActivityId());
				sighting.setPlumageId(this.getDefaultPlumageId());
				sighting.setMethodId(this.getDefaultMethodId());
				sighting.setCountmethodeId(this.getDefaultCountmethod());
			} else {
				if (useBMP) {
					sighting.setActivityId(this.getDefaultActivityId());					
				}
			}
			sighting.setSpeciesNameLocal(speciesName);
			sighting.setSpeciesNameSci(db.getScientificName(sighting.getSpeciesId()));
			
			if (setUncertain) {
				sighting.setCertain(false);
			}

			if (speciesgroupId2 != speciesgroupId1) {
				initializeForSpeciesChange();
			}
		} else {
			sighting.setSpeciesNameLocal( getString(R.string.SELECTEER_SOORT) + " (" + db.getGroupName(settings.getGroupId()) + ")");
			sighting.setGroupId(0);
		}
		bSpecies.setText(sighting.getSpeciesNameLocal());
		
		// kijken of je de huidige groep Id nog wel moet laten staan:
		String name = db.getLocalNameByGroupId(newSpeciesId, settings.getGroupId());
		// If the species has no local name in the current settings group, the settings group moves
		// to the first group holding it. This happens only when the first species group id is not
		// negative.
		if (speciesgroupId1 >= 0 && name.length() == 0) {
			int newId = db.getFirstGroupId(newSpeciesId); 
			settings.setGroupId(newId);
		}

		db.close();
		
		setScreenAsSighting();		

	}


	/**
	 * Bakes the EXIF rotation into the pixels for 90, 180 or 270 degrees; other orientations are
	 * left alone. It decodes with the sample size from F.getCropSampleSize, rotates, writes
	 * temp.jpg at quality 90, then deletes the original and renames temp.jpg onto its path. Toast
	 * suffix (1) means the delete failed and (2) the rename failed. Bitmap.compress writes no EXIF
	 * orientation, so the result is not rotated twice.
	 */
	private void RotateIfNeeded() {
		F.debugLog(ctx, "RotateIfNeeded", false);
		
		try {
			ExifInterface exifInterface = new ExifInterface(mmFile);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,  ExifInterface.ORIENTATION_NORMAL);
			F.debugLog(ctx, "EXIF orientation: " + orientation, true);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90 
					|| orientation == ExifInterface.ORIENTATION_ROTATE_180 
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inSampleSize = F.getCropSampleSize(ctx, mmFile);

				Bitmap mBitmap = BitmapFactory.decodeFile(mmFile, options);
				Bitmap rotated = null;
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotated = F.rotate(mBitmap, 270);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotated = F.rotate(mBitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotated = F.rotate(mBitmap, 90);
					break;
				}				

				File newFile = new File(F.getDir(ctx, "temp") + "temp.jpg");
				FileOutputStream outStream = new FileOutputStream(newFile);
				rotated.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
				outStream.flush();
				outStream.close();
				// originele verwijderen:
				File oldFile = new File(mmFile);
				if (!oldFile.delete()) {
					ToastCompat.makeText(ctx, getString( R.string.ROTATE_PICTURE_FAILED) + " (1)", Toast.LENGTH_SHORT ).show();					
				} else {
					if (!newFile.renameTo(new File(mmFile))) {
						ToastCompat.makeText(ctx, getString( R.string.ROTATE_PICTURE_FAILED) + " (2)", Toast.LENGTH_SHORT ).show();					
					}
				}
			}
		} catch (Exception e) {
			F.debugLog(ctx, "RotateIfNeeded", e);
		}
	}

	/**
	 * Steps for a new photo in mmFile, chosen by fase. Step 1 may ask to take location and time
	 * from EXIF, step 2 corrects rotation, step 3 opens UCrop (whose result returns as CROP), and
	 * step 4 registers the photo and pulls the next queued URI. A confirm dialog continues at step
	 * 2 from onConfirmDialog.
	 */
	private void handlePicture(int fase) {
		
		F.debugLog(ctx, "handlePicture() fase " + fase, true);
		
		switch (fase) {
		case 1:
			// Asks only when the photo lies more than 50 m from the sighting location, or its time
			// differs from now by more than 60000 ms. Example: a photo taken three minutes ago
			// triggers the question.
			if (settings.getAskPhotoTimestamp() && !this.alreadyGotInfoFromPhoto ) {
				Coordinate c = F.getPhotoLocation(ctx, mmFile);
				boolean vanAndereLocatie = c != null && c.isValid() && c.distanceInMeters(sighting.getLocation()) > 50f; 				
				Date date = F.getPhotoDate(mmFile);
				boolean verzettEenTijd = (date != null && (Math.abs(date.getTime() - new Date().getTime()) > 60000L));
						
				if (vanAndereLocatie || verzettEenTijd) {
					Dialogs.confirmDialog(this, ASK_GET_EXIF_FROM_IMAGE, R.string.PHOTO, R.string.GET_GPS_FROM_IMAGE);		        	
				} else {
					handlePicture(2);	
				}
			} else {
				handlePicture(2);
			}
			
			break;
		case 2:
			RotateIfNeeded();
			handlePicture(3);
			break;
		case 3:
			Uri resultPicture = F.uriFromFile(ctx, new File(mmFile));
			// bijsnijden met UCrop:
			Uri destinationUri = Uri.fromFile(new File(F.getDir(ctx, "temp") + "crop.jpg"));
			if(resultPicture != null){
				UCrop.Options options = new UCrop.Options();
				options.setAllowedGestures(1, 1, 1);
				UCrop.of(resultPicture, destinationUri)
				.withOptions(options)
				.withMaxResultSize(1000, 1000)				
				.start(this, CROP);
			}			
			
			break;
		case 4:
			mmAdded.add(mmFile);
			showImagesAndSounds();
			doMMstartList();
			break;
		default:
			break;
		}
		
	}


	
	public void initSpeech() {
		
	}



	/**
	 * Points the camera at the temp file through F.uriFromFile. The ACT_TAKE_PICTURE case picks
	 * the file up from there.
	 */
	private void takePicture(){
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
		Uri uriArg = F.uriFromFile(ctx, new File(F.getDir(ctx, "temp"), TEMP_PHOTO_FILE));
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriArg);
		startActivityForResult(cameraIntent, ACT_TAKE_PICTURE);        
	}

	/**
	 * Multiple selection is allowed, so results with several images come back as ClipData instead
	 * of one URI.
	 */
	private void getPhotoFromGallery(){
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		intent.setAction(Intent.ACTION_GET_CONTENT);   
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), ACT_GET_PHOTO_FROM_GALLERY);
	}
	/**
	 * Rebuilds the media strip from files for this uuid in the sound, photo and archive folders.
	 * .mp3 files get a sound button and .jpg files a thumbnail. A .jpg that cannot be decoded is
	 * deleted and a failure toast is shown. Tapping either kind stores its path in mmFile before
	 * opening its menu, and the identify button shows only when at least one photo decoded.
	 */
	private void showImagesAndSounds(){
		
		LinearLayout llMM = (LinearLayout) findViewById(R.id.llMM);
		llMM.removeAllViews();
		
		ArrayList<String> dirs = new ArrayList<String>(); 
		
		dirs.add(F.getDir(ctx, "sound"));
		dirs.add(F.getDir(ctx, "photo"));
		dirs.add(F.getDir(ctx, "archive"));
		List<File> mmFiles =  F.getMMfiles(dirs, sighting.getUuid(), "");
		
		boolean hasImage = false;
		for (File file : mmFiles) {
			ImageView iv = new ImageView(ctx);
			String name = file.getAbsolutePath();
			iv.setTag(name);
			
			if (name.endsWith(".mp3")) {
				llMM.addView(iv);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(F.dpToPx(ctx, 60), F.dpToPx(ctx, 60));
				params.setMargins(F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5));
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				iv.setLayoutParams(params);
				iv.setBackgroundResource(R.drawable.button_sound);
				iv.setOnClickListener(new ImageView.OnClickListener()  {
				      @Override
				      public void onClick(View v) {
				    	  mmFile = v.getTag().toString();
				    	  doSound();
				      }
				});
			}

			if (name.endsWith(".jpg")) {
				Bitmap bitmap = BitmapFactory.decodeFile(name);
				if (bitmap == null) {
					if (!file.delete()) {
						ToastCompat.makeText(ctx, R.string.FILE_DELETE_FAILED, Toast.LENGTH_SHORT ).show();
					}
					ToastCompat.makeText(ctx, R.string.FAILED, Toast.LENGTH_SHORT ).show();					
				} else {
					llMM.addView(iv);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(F.dpToPx(ctx, 60), F.dpToPx(ctx, 60));
					params.setMargins(F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5), F.dpToPx(ctx, 5));
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					iv.setLayoutParams(params);
					iv.setBackgroundResource(R.drawable.darkblue);
					iv.setImageBitmap(bitmap);
					iv.setOnClickListener(new ImageView.OnClickListener()  {
					      @Override
					      public void onClick(View v) {
					    	  mmFile =  v.getTag().toString();
					    	  doPhoto();
					      }
					});
					hasImage = true;
				}
			}
			
			
		}
		
		// toon de identificatieknop als er foto's zijn:
		findViewById(R.id.ivId).setVisibility(hasImage ? View.VISIBLE : View.GONE);
		
	}


	/**
	 * Returns the first path of the form folder/uuid#i plus extension that does not exist yet,
	 * counting i from 0. Example: with uuid#0.jpg and uuid#1.jpg present it returns uuid#2.jpg.
	 * Only F (photo) and S (sound) are known; any other kind returns an empty string. No file is
	 * created, so two calls before writing return the same name.
	 */
	public static String getNextMMfile(Context ctx, String uuid, String soort) {
		String dir;
		String ext;
		switch (soort) {
		case "F":		// foto
			dir = "photo";
			ext = ".jpg";
			break;
		case "S":		// sound
			dir = "sound";
			ext = ".mp3";
			break;
		default:
			F.debugLog(ctx, "mmFileName: " + soort, true);
			return "";
		}
		
		int i = 0;
		while (true) {
			String fileName = F.getDir(ctx, dir) + uuid + "#" + i++ + ext;
			if (new File(fileName).exists()) {
				continue;
			}
			return fileName;
		}
	}	

	
	/**
	 * A map name containing a dot goes straight to the map by calling onActivityResult with a null
	 * intent. Otherwise the user is first asked about internet use.
	 */
	private void requestNewLocationOnMap() {

		sighting.setNumber(F.toIntSafe(itbNumber.getText()));
		String mapName = settings.getKaartnaam();
		if (mapName.contains(".")) {
			onActivityResult(ACT_INPUT_LOCATION, RESULT_OK, null);			
		} else {
			Intent intent = new Intent(ctx, AskForInternetUseActivity.class);
			intent.putExtra("action", "MAP_LOCATION");
			startActivityForResult(intent, ACT_INPUT_LOCATION);
		}

	}

	/**
	 * Flips between a fixed location and GPS tracking, switching the location listener off or on
	 * to match.
	 */
	private void toggleLocationListener() {
		
		this.hasFixedLocation = !this.hasFixedLocation;		
		if (this.hasFixedLocation) {
			checkIfDisableLocationListener();
		} else {
			checkIfEnableLocationListener();
		}
		showLocation();
	}
	

	
	/**
	 * Updates the GPS icon, the coordinate texts and their colours, then the save button. With the
	 * location not fixed and GPS unreliable, the search animation starts unless it is already
	 * flagged as running.
	 */
	private void showLocation() {

		if (this.hasFixedLocation) {
			itbGpsInsert.setImage(R.drawable.ic_chosen_location);
			stopLocationSearchAnimation = true;
		} else {

			if (settings.getGpsLocation().isReliable(ctx)) {
				itbGpsInsert.setImage(R.drawable.ic_gpsfix);
				stopLocationSearchAnimation = true; 
			} else {
				if (stopLocationSearchAnimation) {
					setLocationSearchTimer();
				}
			}
		}
			
		// The formatted location is split on semicolons. One part is either two space-separated
		// values or a message shown in tvDeviation; two parts are the coordinates; three parts add
		// a deviation. In the semicolon forms part 0 goes to tvLongitude, while in the space form
		// part 0 goes to tvLatitude.
		String coordinateString = sighting.getLocation().formatted(ctx, settings.getGrid(), true);
		String[] coords = coordinateString.split(";");
		switch (coords.length) {
		case 1:	// msg
			String[] parts = coordinateString.split(" ");
			if (parts.length == 2) {
				tvLongitude.setVisibility(View.VISIBLE);
				tvLatitude.setVisibility(View.VISIBLE);
				tvDeviation.setText("");
				tvLongitude.setText(parts[1]);		
				tvLatitude.setText(parts[0]);		
			} else {
				tvLongitude.setVisibility(View.GONE);
				tvLatitude.setVisibility(View.GONE);
				tvDeviation.setText(coordinateString);
			}
			
			break;
		case 2:	// xxx;yyy
			tvLongitude.setVisibility(View.VISIBLE);
			tvLatitude.setVisibility(View.VISIBLE);
			tvLongitude.setText(coords[0]);		
			tvLatitude.setText(coords[1]);		
			tvDeviation.setText("");		
			break;
		case 3:	// xxx;yyy;zzz
			tvLongitude.setVisibility(View.VISIBLE);
			tvLatitude.setVisibility(View.VISIBLE);
			tvLongitude.setText(coords[0]);		
			tvLatitude.setText(coords[1]);		
			
			tvDeviation.setText(coords[2]);		
			break;
		default:
			break;
		}
		
		
		// A fixed location is drawn white on dark blue. Otherwise the text is cyan when it equals
		// the configured fixed location, the default colour when locationOk passes, and red when
		// it fails.
		if (hasFixedLocation) {
			llLocation.setBackgroundResource(R.color.darkblue);
			tvLongitude.setTextColor(android.graphics.Color.WHITE);
			tvLongitude.setBackgroundResource(R.color.darkblue);
			tvLatitude.setTextColor(android.graphics.Color.WHITE);
			tvLatitude.setBackgroundResource(R.color.darkblue);
			tvDeviation.setTextColor(android.graphics.Color.WHITE);
			tvDeviation.setBackgroundResource(R.color.darkblue);
		} else {
			int fontColor;
			
			if (sighting.getLocation().equals(settings.getFixedLocation())) {
				fontColor = android.graphics.Color.CYAN;
			} else {
				if (locationOk(sighting)) {
					fontColor = defaultTextColor;
				} else {
					fontColor = android.graphics.Color.RED;
				}
			}
			
			llLocation.setBackground(defaultTextBackgroundDrawable);
			tvLongitude.setTextColor(fontColor);
			tvLongitude.setBackground(defaultTextBackgroundDrawable);
			tvLatitude.setTextColor(fontColor);
			tvLatitude.setBackground(defaultTextBackgroundDrawable);
			tvDeviation.setTextColor(fontColor);
			tvDeviation.setBackground(defaultTextBackgroundDrawable);
			
		}
		
		// A fixed location, by flag or by equal coordinates, shows FIXED_LOCATION in the deviation
		// text. A failing GPS location hides the coordinates and shows LOCATION_UNCERTAIN.
		if (sighting.getLocation().equals(settings.getFixedLocation()) || hasFixedLocation) {
			tvDeviation.setVisibility(View.VISIBLE);
			tvDeviation.setText(R.string.FIXED_LOCATION);
		} else {
			if (!locationOk(sighting)) {
				tvLongitude.setVisibility(View.GONE);
				tvLatitude.setVisibility(View.GONE);
				tvDeviation.setText(R.string.LOCATION_UNCERTAIN);
			}
		}
		checkAllowSave();
		
		
	}

	/**
	 * Accuracy must not exceed the max deviation setting, and the coordinate must be reliable.
	 * Example: accuracy 30 with a maximum of 25 fails.
	 */
	private boolean locationOk(Sighting sighting) {
		return sighting.getLocation().getAccuracy() <= settings.getMaxDeviation()  && sighting.getLocation().isReliable(ctx);
	}

	/**
	 * Saving needs a usable location (reliable, fixed, or any location while editing), a sighting
	 * valid for the fixed-location state, and a selected row in all four spinners. An empty
	 * spinner therefore keeps the save button disabled.
	 */
	private void checkAllowSave() {

		boolean allowSave = false;
		sighting.setCtx(ctx);
		if ((sighting.getLocation().isReliable(ctx) || this.hasFixedLocation || currentInsertUpdateModus == MODUS_UPDATE) &&
				sighting.isValid(this.hasFixedLocation) && 
				spActivity.getSelectedItem() != null &&
				spPlumage.getSelectedItem() != null &&
				spMethod.getSelectedItem() != null &&
				spCountMethod.getSelectedItem() != null
				) {
			allowSave = true;
		}
		
		bSave.setEnabled(allowSave);
		bSave.setActive(allowSave);
		
	}


	/**
	 * Opens the species picker in modus 4 for choosing a host. The date sent is the sighting's
	 * date when editing and today otherwise; an unparsable stored date also gives today.
	 */
	private void chooseHost() {
		
		
		Date date;
		try {
			date = Constants.df.parse(sighting.getDate());
		} catch (ParseException e) {
			date = F.vandaag();
		}
		
		
		
		Intent intent = new Intent(SightingInputActivity.this, SelectSpeciesActivity.class);
		intent.putExtra("latitude", sighting.getLocation().getLatitude());
		intent.putExtra("longitude", sighting.getLocation().getLongitude());
		intent.putExtra("date", currentInsertUpdateModus == MODUS_UPDATE ? date : F.vandaag());
		intent.putExtra("modus", 4);
		startActivityForResult(intent, CHOOSE_HOST);
		
		
		
		
	}
	
	private void clearHost() {
		sighting.setHostId(0);
		btHost.setText(R.string.SELECTEER_SOORT);	
	}

	/**
	 * Opens the picker in modus 1. When editing it uses the sighting's own group and date; for new
	 * records it uses the settings group and today.
	 */
	private void chooseSpecies() {

		Date date;
		try {
			date = Constants.df.parse(sighting.getDate());
		} catch (ParseException e) {
			date = F.vandaag();
		}

		Intent intent = new Intent(SightingInputActivity.this, SelectSpeciesActivity.class);
		intent.putExtra("group_id", currentInsertUpdateModus == MODUS_UPDATE ? sighting.getGroupId() : settings.getGroupId());
		intent.putExtra("latitude", sighting.getLocation().getLatitude());
		intent.putExtra("longitude", sighting.getLocation().getLongitude());
		intent.putExtra("date", currentInsertUpdateModus == MODUS_UPDATE ? date : F.vandaag());
		intent.putExtra("modus", 1);
		startActivityForResult(intent, CHOOSE_SPECIES);
		

	}


	/**
	 * With BMP on and a species chosen, the species' standard activity is used. Otherwise, or when
	 * that gives 0 or less, the preference stored under species group id, underscore, activity key
	 * is used. Example: species group 12 reads the key 12_ followed by the activity_key string.
	 */
	private int getDefaultActivityId() {

		int activiteitId = 0;
		if (useBMP && sighting.getSpeciesId() > 0) {
			SpeciesDB dbSpecies = new SpeciesDB(ctx).open();
			activiteitId = dbSpecies.getStandardActivity(sighting.getSpeciesId());
			dbSpecies.close();
		}
		
		if (activiteitId <= 0) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String activityString = prefs.getString(sighting.getSpeciesgroupId() + "_" + getString(R.string.activity_key), "" );
			activiteitId =  F.toIntSafe(activityString);
		}
		
		return activiteitId;
	}
	
	/**
	 * The plumage, method and count-method getters follow the same key pattern, species group id,
	 * underscore, then their own key string. A missing preference is read as an empty string and
	 * passed through F.toIntSafe.
	 */
	private int getDefaultPlumageId() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String plumageString = prefs.getString(sighting.getSpeciesgroupId() + "_" + getString(R.string.plumage_key), "" );
		
		return F.toIntSafe(plumageString);
	}
	
	private int getDefaultMethodId() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String methodString = prefs.getString(sighting.getSpeciesgroupId() + "_" + getString(R.string.method_key), "" );
		
		return F.toIntSafe(methodString);
	}
	
	private int getDefaultCountmethod() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String countmethodString = prefs.getString(sighting.getSpeciesgroupId() + "_" + getString(R.string.countmethod_key), "" );
		
		return F.toIntSafe(countmethodString);
	}
	
	/**
	 * With BMP on and a species whose count is always one, the count is forced to 1 and all three
	 * number controls are disabled. Otherwise all three are enabled.
	 */
	private void setNumberButtons() {
		SpeciesDB db = new SpeciesDB(ctx).open();
		if (useBMP && sighting.getSpeciesId() > 0) {
			boolean isOne = db.getNumberAlwaysOne(sighting.getSpeciesId());
			if (isOne) {
				sighting.setNumber(1);
				itbNumber.setText("1");
			}
			itbNumber.setEnabled(!isOne);			
			bMinus.setEnabled(!isOne);			
			bPlus.setEnabled(!isOne);			
		} else {
			itbNumber.setEnabled(true);			
			bMinus.setEnabled(true);			
			bPlus.setEnabled(true);			
		}
		itbNumber.setPadding(20, 0, 0, 0);
		db.close();
	}

	/**
	 * The spinner preselects the row named like the current activity and is disabled when the list
	 * is empty. The plumage and method lists below work the same way.
	 */
	private void setActivities() {
	
		SpeciesDB dbSpecies = new SpeciesDB(ctx).open();
		activityCursor = dbSpecies.selectActivities(sighting.getSpeciesgroupId(), useBMP);
		spActivity.setData(activityCursor, "name", dbSpecies.getActivityById(sighting.getActivityId()));
		dbSpecies.close();
		
		spActivity.setEnabled(spActivity.getCount() > 0);

	}
	
	private void setPlumages() {
		SpeciesDB dbSpecies = new SpeciesDB(ctx).open();
		plumageCursor = dbSpecies.selectLifestages(sighting.getSpeciesgroupId());
		spPlumage.setData(plumageCursor, "name", dbSpecies.getLifestageById(sighting.getPlumageId()));
		dbSpecies.close();
		
		spPlumage.setEnabled(spPlumage.getCount() > 0);

	}
	
	private void setMethods() {

		
		SpeciesDB dbSpecies = new SpeciesDB(ctx).open();
		methodCursor = dbSpecies.selectMethods(sighting.getSpeciesgroupId());
		spMethod.setData(methodCursor, "name", dbSpecies.getMethodById(sighting.getMethodId()));
		dbSpecies.close();
		
		spMethod.setEnabled(spMethod.getCount() > 0);
		
	}
	
	private void setCountMethods() {
		CountmethodDB dbCountMethods = new CountmethodDB(ctx).open();
		countMethodeCursor = dbCountMethods.select();
		spCountMethod.setData(countMethodeCursor, "name", dbCountMethods.getCountmethod(sighting.getCountmethodeId()));
		dbCountMethods.close();
		
		
	}


	/**
	 * Any value other than man or vrouw, such as onbekend, leaves both buttons unselected.
	 */
	private void setGenders() {
		ibGenderMale.setSelected(false);
		ibGenderFemale.setSelected(false);
		
		switch (sighting.getGender()) {
		case "man":
			ibGenderMale.setSelected(true);
			ibGenderFemale.setSelected(false);
			break;	
		case "vrouw":
			ibGenderMale.setSelected(false);
			ibGenderFemale.setSelected(true);
			break;	
		// default: niets doen, want al goed	
		}
	}


	/**
	 * Operators 0 and 1 step by one (taps), 2 and 3 step by the counter value (volume keys), and 4
	 * and 5 multiply or divide by 10 (long presses). An empty field counts as 0. Integer division
	 * truncates, so 37 becomes 3, and minus can go below zero. preSave later checks the result
	 * with F.validAbundance. With BMP on, a species locked to one ignores every change.
	 */
	private void changeNumber(int operator) {
		
		if (useBMP) {
			SpeciesDB db = new SpeciesDB(ctx).open();
			boolean isOne = db.getNumberAlwaysOne(sighting.getSpeciesId());
			db.close();
			if (isOne) {
				return;
			}			
		}
		
		int counterValue = settings.getCounterValue(); 
		if (itbNumber.getText().length() == 0) {
			itbNumber.setText("0");
		}
		int currentNumber =  F.toIntSafe(itbNumber.getText());
		switch (operator) {
		case 0:	// plus
			currentNumber +=  1;
			break;
		case 1:	// minus
			currentNumber -=  1;
			break;
		case 2:	// plus counter
			currentNumber += counterValue;
			break;
		case 3:	// minus counter
			currentNumber -= counterValue;
			break;
		case 4:	// times 10
			currentNumber *= 10;
			break;
		case 5:	// divided by 10
			currentNumber /= 10;
			break;
		default:
			break;		
		}
		sighting.setNumber(currentNumber);
		itbNumber.setText(Integer.toString(sighting.getNumber()));

	}

	/**
	 * Renames every file in the folder whose path contains oldUuid, replacing that text with
	 * newUuid. Example: a path ending abc#0.jpg becomes one ending xyz#0.jpg. Paths are collected
	 * first and renamed afterwards, and the method also sets the sighting's uuid.
	 */
	private void renameFiles(String oldUuid, String newUuid, String subDir) {
		HashMap<String, String> oldAndNew = new HashMap<String, String>();
		sighting.setUuid(newUuid);
		String untidy = F.getDir(ctx, subDir);
		File x = new File(untidy);
		File[] y = x.listFiles();
		if (y != null) {
			for(File file: y) {
				String name = file.toString(); 
				if (name.contains(oldUuid)) {
					oldAndNew.put(name, name.replace(oldUuid, newUuid));
				}						
			}
		}
		
		Iterator<Map.Entry<String, String>> it = oldAndNew.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it.next();
			F.debugLog(ctx, "rename " + pairs.getKey() + " to " + pairs.getValue());
		    File file = new File(pairs.getKey());
		    if (file.renameTo(new File(pairs.getValue()))) {
		        it.remove(); // avoids a ConcurrentModificationException		    
		    }
		}
		
	}

	
	/**
	 * preSave returns false both when a check fails and when it hands off to the breeding-code
	 * popup. In the popup case, the BREEDING_CODE result later runs performSave and postSave.
	 */
	public void saveSighting(){
		
		if (preSave()) {
			if (performSave()) {
				postSave();
			}
		}
		
	}


	/**
	 * For a new recognition sighting, a new uuid from F.getUUID replaces the old one, the photo
	 * and sound files are renamed to it, and any stored row under the old uuid is deleted. The
	 * typed number is then read, the current time stamped where allowed, and the language id
	 * refreshed. Date, time and count are validated, and the first failure shows a toast and stops
	 * the save.
	 */
	private boolean preSave() {
		
		if (currentInsertUpdateModus == MODUS_INSERT && this.isRecognitionSighting) { 
			// Rename pictures (change uuid from temp_random to uuid)
			String oldUuid = sighting.getUuid();
			String newUuid = F.getUUID(ctx, 3, "");
			F.debugLog(ctx, "rename from " + oldUuid + " to " + newUuid, false);
			sighting.setUuid(newUuid);
			renameFiles(oldUuid, newUuid,  "photo");
			renameFiles(oldUuid, newUuid, "sound");
			SightingsDB db = new SightingsDB(ctx).open();
			db.deleteSighting(oldUuid);
			db.close();
		}
		
		sighting.setNumber(F.toIntSafe(itbNumber.getText()));

		// The current date and time are stamped only for new records whose time was not fixed,
		// copied or taken from a photo.
		if (currentInsertUpdateModus == MODUS_INSERT && !this.hasFixedDateTime && !copying && !this.alreadyGotInfoFromPhoto)  {
			// actuele datum/tijd alleen bij nieuwe records
			sighting.setDate(Constants.df.format(F.vandaag()));
			sighting.setTime(Constants.tf.format(F.vandaag()));
		}
		
		SpeciesDB db = new SpeciesDB(ctx).open();
		sighting.setLangId(db.getGroupLangId(sighting.getGroupId()));
		db.close();

		if (!F.validDate(sighting.getDate())) {
			ToastCompat.makeText(ctx, getString(R.string.INVALID_DATE) + ": " + sighting.getDate(), Toast.LENGTH_SHORT ).show();
			return false;
		}
					
		if (!F.validTime(sighting.getTime())) {
			ToastCompat.makeText(ctx, getString(R.string.INVALID_TIME) + ": " + sighting.getTime(), Toast.LENGTH_SHORT ).show();
			return false;
		}
	
		if (!F.validAbundance(sighting.getNumber())) {
			ToastCompat.makeText(ctx, getString(R.string.INVALID_ABUNDANCE) + ": " + sighting.getNumber(), Toast.LENGTH_SHORT ).show();
			return false;
		}
		
		// The popup appears only when its setting is on and F.getSpecialBreedSpeciesText gives a
		// positive id. The save then pauses and resumes in the BREEDING_CODE case.
		specialSpeciesTextId = F.getSpecialBreedSpeciesText(ctx, sighting.getLocation(), sighting.getSpeciesId(), sighting.getSpeciesgroupId(), sighting.getActivityId(), sighting.getNumber()); 
	
		if (settings.getPopupBreedingcode() && specialSpeciesTextId > 0) {
			Intent intent = new Intent(ctx, BreedingcodePopupActivity.class);
			intent.putExtra("text_id", specialSpeciesTextId);
		    startActivityForResult(intent, BREEDING_CODE);
		    return false;
		}
		
		return true;
		
	}
	

	/**
	 * Saves with the insert flag taken from the mode, and a positive return counts as saved. The
	 * input alert setting then picks the feedback: 0 none, 1 a toast (also shown on failure), 2 a
	 * sound, 3 a 200 ms vibration, 4 speaking the species name. Options 2 to 4 run only after a
	 * successful save. The media player releases itself when it finishes.
	 */
	private boolean performSave() {
		
		boolean saved;
		
		int ret = sighting.save(currentInsertUpdateModus == MODUS_INSERT);
		saved = ret > 0;

		
		int alertId = F.toIntSafe(settings.getInputAlert());
		MediaPlayer player;
		Vibrator vib;
		switch (alertId) {
		case 0:
			// geen geluid
			break;
		case 1:	// melding
			ToastCompat.makeText(this, saved? R.string.OBSERVATION_SAVED : R.string.NOT_SAVED, Toast.LENGTH_SHORT).show();

			break;
		case 2:	// plop
			if (saved) {
				player = MediaPlayer.create(SightingInputActivity.this, R.raw.ok);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();							    	        		
			}
			break;		
		case 3:	// trilling
			if (saved) {
				vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				if  (vib != null) {
					vib.vibrate(200);		        		
				}	        	
			}
			break;
			
		case 4:
			if (saved) {
				tts.speak(sighting.getSpeciesNameLocal(), TextToSpeech.QUEUE_FLUSH, null);
			}
			break;
		default:
			break;
		}		
		
		return saved;
		
	}

	/**
	 * Empties mmAdded so the saved media survives a later back press, and runs the backup on a
	 * background thread. Editing returns the sighting to the caller and closes. A new record
	 * prepares the next one: it may show a species message, may offer to switch GPS back on after
	 * a fixed-location save, clears the fixed-time and photo flags, and re-initialises the form,
	 * keeping the species when rememberSpecies is set.
	 */
	private void postSave() {
		mmAdded = new ArrayList<String>();
		Thread thread = new Thread(makeBackupRunnable);
		thread.start();
	
		if (currentInsertUpdateModus == MODUS_UPDATE) {
			Intent intent = getIntent();
			// The extra is added after setResult; the same Intent object is held as the result, so
			// the caller still receives it.
			setResult(RESULT_OK, intent);
			intent.putExtra("sighting", sighting);
			this.finish();
			
		} else {
			String uuid = F.getUUID(ctx, 3, "");
			sighting.setUuid(uuid);
			if (settings.getShowWarnings() && settings.getLastFoundIso().equals("NL")) {
				if (settings.getUIlang().equals("nl")) {
					MessageDB db = new MessageDB(ctx).open();
					String msg = db.getMelding(sighting.getSpeciesId(), sighting.getActivityId(), sighting.getPlumageId());
					if (msg.length() > 0) {
						db.showMelding(this, msg);
					}
					db.close();
				}
			}
			if (this.hasFixedLocation && !settings.getDoPointCount() && settings.getShowGpsWarning()) {
				Dialogs.confirmDialog(SightingInputActivity.this, SET_GPS_ON, R.string.ASK_A_QUESTION, R.string.GPS_WEER_AANZETTEN);		        						
			}
			this.hasFixedDateTime = false;
			this.alreadyGotInfoFromPhoto = false;
			this.initSighting(false, false);
			this.setScreenAsSighting();
			this.showImagesAndSounds();
		}
		scrollView.scrollTo(0, 0);
	}
	
	/**
	 * Runs off the main thread. Only a failed backup posts BACKUP_FAILED to handler, which shows
	 * the toast on the main thread.
	 */
	Runnable makeBackupRunnable = new Runnable() {
        @Override
		public void run() {
        	if (!F.encryptedBackup(ctx)) {
        		handler.sendEmptyMessage(BACKUP_FAILED);
        	}
        }
      };   
	
	  /**
	   * Bound to the main looper so background runnables can show toasts. For AREANAME,
	   * locationName is written by the area-name thread before the message is sent.
	   */
	  private final Handler handler = new Handler(Looper.getMainLooper()) {

		  @Override
		  public void handleMessage(Message msg) {

			  switch (msg.what) {
			  case AREANAME:
				  ToastCompat.makeText(ctx, locationName, Toast.LENGTH_SHORT).show();
				  break;
			  case BACKUP_FAILED:
				  ToastCompat.makeText(ctx, R.string.BACKUP_FAILED, Toast.LENGTH_SHORT).show();
				  break;
			  }

		  }

	  };


	/**
	 * An empty area name is shown as the ONBEKEND_GEBIED string.
	 */
	Runnable getAreaNameRunnable = new Runnable() {
        @Override
		public void run() {
			String area = sighting.getLocation().getAreaName(ctx);
			if (area.length() == 0) {
				locationName = ctx.getString(R.string.ONBEKEND_GEBIED);
			} else {
				locationName = area;
			}
			handler.sendEmptyMessage(AREANAME);
        }
      };  
	

	/**
	 * Delete removes the file in mmFile, photo or sound, and redraws the strip. SET_GPS_ON unfixes
	 * the location and clears it until the next GPS reading. Accepting ASK_GET_EXIF_FROM_IMAGE
	 * takes the photo's location as fixed and its timestamp as fixed date/time. CLOSE_WINDOW
	 * deletes this visit's added files before closing.
	 */
	@Override
	public void onConfirmDialog(int callingActivity, int value) {
		switch (callingActivity) {
		case ASK_DELETE_PHOTO:
		case ASK_DELETE_SOUND:
			if (value == Activity.RESULT_OK) {
				File file = new File(mmFile);
				if (!file.delete()) {
					ToastCompat.makeText(ctx, R.string.NOT_ALL_FILES_DELETED, Toast.LENGTH_SHORT).show();
				}
				showImagesAndSounds();				
			} 
			break;
		case SET_GPS_ON:
			if (value == Activity.RESULT_OK) {
				hasFixedLocation = false;
				checkIfEnableLocationListener();
				sighting.setLocation(new Coordinate());
				showLocation();
			}
			break;
		case ASK_GET_EXIF_FROM_IMAGE:
			if (value == Activity.RESULT_OK) {
				this.alreadyGotInfoFromPhoto = true;
				Coordinate c = F.getPhotoLocation(ctx, mmFile);
				if (c != null && c.isValid()) {
					this.hasFixedLocation = true;
					sighting.setLocation(c);
					showLocation();
				} else {
					ToastCompat.makeText(ctx, R.string.NO_LOCATION_FOUND, Toast.LENGTH_SHORT ).show();					
				}
				Date date = F.getPhotoDate(mmFile);
				if (date !=  null) {
					sighting.setDate(Constants.df.format(date));
					sighting.setTime(Constants.tf.format(date));
					this.hasFixedDateTime = true;
					showExtras();
				}
			}
			// Runs for yes and no alike, so the photo steps always continue with the rotation
			// check.
			handlePicture(2);
			break;
		case CLOSE_WINDOW:
	        if(value == Activity.RESULT_OK){
				for (String s : mmAdded) {
					File file = new File(s);
					if (!file.delete()) {
						ToastCompat.makeText(ctx, R.string.FILE_DELETE_FAILED, Toast.LENGTH_SHORT).show();
					}
				}
	           	finish(); 
        	}
        	break;
		default:
			break;
		}
		
	}
	

	/*
	 * MENU
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sighting_add, menu);

        return true;
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
		return true;
	}
	

	/**
	 * Only the species-group item and the home button are handled. Both go through handleMenuClick
	 * like the drawer items; anything else returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int menuId;
		switch (item.getItemId()) {
		case  R.id.soortgroep:
			menuId = MENU_SPECIESGROUP;
			break;
		case  android.R.id.home:
			menuId = MENU_HOME;
			break;
		default:
			return false;
		}
	    
	    // Handle item selection
	    return  handleMenuClick(menuId);
	    
	}



	
	/**
	 * Menu ids that NavDrawer.isMenuEnabled rejects are refused. An id with no case here shows a
	 * toast with its value and returns false.
	 */
	private boolean handleMenuClick(int menuId) {
		if (!NavDrawer.isMenuEnabled(navDrawerItems, menuId )) {
			return false;
		}
		
	    // Handle item selection
	    switch (menuId) {
	        case MENU_SPECIESGROUP :
				startActivityForResult(new Intent(SightingInputActivity.this, SelectGroup.class), CHOOSE_GROUP);
	            return true;
	        // Chooses what the settings screen shows. The group ids -100 and -101 pass through
	        // with their own titles. A group whose source is one particular name gets species
	        // group 0 and the group name; any other group gets its species group id and that
	        // group's name.
	        case MENU_SETTINGS :
				// geselecteerde soortgroep meegeven als er maar 1 groep is waarvan je wilt 
				// dat de instellingen worden getoond
				SpeciesDB dbSpecies = new SpeciesDB(ctx).open();
				int groupId = settings.getGroupId();
				String title;
				int soortgroupId = 0;
				switch (groupId) {
				case -100:	// verzamelgroep
					soortgroupId = -100;
					title = getString(R.string.VERZAMELGROEP);
					break;
				case -101:	// alle soorten
					soortgroupId = -101;
					title = getString(R.string.ALL_SPECIES);
					break;
				default:
					if (dbSpecies.getSourceFromGroupId(groupId).equals("Sovon")) {
						soortgroupId = 0;
						title = dbSpecies.getGroupName(settings.getGroupId());
					} else {
						soortgroupId = dbSpecies.getSpeciesgroupIdByGroupId(groupId);
						title = dbSpecies.getSpeciesgroupName(soortgroupId);
					}
					break;
				}
				dbSpecies.close();
				Intent intent = new Intent(SightingInputActivity.this, SpeciesgroupSettings.class);
				intent.putExtra("group_id", settings.getGroupId());
				intent.putExtra("soortgroup_id", soortgroupId);				
				intent.putExtra("soortgroup_name", title);
				startActivityForResult(intent, SETTINGS);
	            return true;
	        case MENU_HOME:
	        	if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
	        		mDrawerLayout.closeDrawer(GravityCompat.START);
	        	} else {
	        		mDrawerLayout.openDrawer(GravityCompat.START);
	        	}

	            return true;
	        case MENU_BMP:
	        	useBMP = !useBMP;
	        	setGenders();
	    		setActivities();
	    		setNumberButtons();
	    		initDrawer();
	        	return true;
			case MENU_FIXEDLOCATION:
				if (settings.getFixedLocation().isValid()) {
					setFixedLocation();
				} else {
		    		ToastCompat.makeText(ctx, R.string.INVALID_COORD, Toast.LENGTH_SHORT).show();
				}
				return true;
	        default:
	    		ToastCompat.makeText(this, menuId, Toast.LENGTH_SHORT).show();
	            return false;
	    }
	}

	/**
	 * Reads the typed number first, so the composition screen starts from the count currently
	 * shown.
	 */
	private void doComposition() {
		sighting.setNumber(F.toIntSafe(itbNumber.getText()));
		Intent intent = new Intent(SightingInputActivity.this, SightingCompositionActivity.class);
		intent.putExtra("uuid", sighting.getUuid());
		intent.putExtra("soortgroup_id", sighting.getSpeciesgroupId());
		intent.putExtra("number", sighting.getNumber()); 
		intent.putExtra("activity_id", sighting.getActivityId());
		intent.putExtra("plumage_id", sighting.getPlumageId());  
		intent.putExtra("gender", sighting.getGender());  
		
		startActivityForResult(intent, COMPOSITION);
		
	}

	
	/**
	 * Starts a loop that reposts itself every 250 ms to advance the search icon. It ends after
	 * stopLocationSearchAnimation turns true, which showLocation does once GPS is reliable or the
	 * location is fixed, and onDestroy does on exit.
	 */
	protected void  setLocationSearchTimer() {
		
		this.stopLocationSearchAnimation = false;
		
		Runnable task = new Runnable() {

		    public void run() {
		   			runNextLocationSearchTask();
		            
		            if (!stopLocationSearchAnimation) {
		                taskHandler.postDelayed(this, 250);
		            }				

		    }
		};
		
        taskHandler.postDelayed(task, 250);
		
	}

	
	/**
	 * The index runs 1, 2, 3, 4, 1 and so on. Example: from 4 the increment gives 5, which wraps
	 * to 1. The default branch supplies frame 1.
	 */
	protected void runNextLocationSearchTask() {
		if (this.stopLocationSearchAnimation) {
			return;
		}
		this.iLocationSearchIndex++;
		if (this.iLocationSearchIndex > 4) {
			this.iLocationSearchIndex = 1; 
		}
		switch (this.iLocationSearchIndex) {
		case 2:
			this.locationSearchMapIconId = R.drawable.ic_locationsearch2;
			break;
		case 3:
			this.locationSearchMapIconId = R.drawable.ic_locationsearch3;
			break;
		case 4:
			this.locationSearchMapIconId = R.drawable.ic_locationsearch4;
			break;
		default:
			this.locationSearchMapIconId = R.drawable.ic_locationsearch1;
			break;
		}		
		
		this.itbGpsInsert.setImage(locationSearchMapIconId);
		
	}

	/**
	 * Every second the transect icon blinks while a transect or point count is on, and is hidden
	 * otherwise. For a timed point count with 10 minutes and start time S, the end triggers once
	 * now minus 600000 ms exceeds S plus 2000 ms. The minutes setting is then negated so the check
	 * stops triggering, and the ready notice is shown.
	 */
	protected void  setTransectTimer() {
		
		this.stopTransectTimer = false;
		
		Runnable task = new Runnable() {

		    public void run() {
		    	
		    	if (settings.getDoTransect() || settings.getDoPointCount()) {
					ivTransectInd.setVisibility(View.VISIBLE);
					showTransectIcon = !showTransectIcon;
					ivTransectInd.setImageResource(showTransectIcon ? R.drawable.ic_nest_3 : R.drawable.transparant);
				} else {
					ivTransectInd.setVisibility(View.GONE);
				}

		    	if (!stopTransectTimer) {
                    taskHandler.postDelayed(this, 1000);
                }
                
                // A negative or zero minutes value skips the timeout check entirely.
                if (settings.getDoPointCountMinutes() > 0) {
                	F.debugLog(ctx,  "Point count INPUT " 	+ new Date().getTime() + " " + (new Date().getTime() - settings.getDoPointCountMinutes() * 60 * 1000) + " " + (settings.getDoPointCountStarttime() + 4000));	
                    if (new Date().getTime() - settings.getDoPointCountMinutes() * 60 * 1000 > settings.getDoPointCountStarttime() + 2000) {
                    	F.debugLog(ctx, "STOP INPUT");
                    	settings.setDoPointCountMinutes(settings.getDoPointCountMinutes() * (-1));
                    	F.showTransectTimeReady(act);	
                    } 
                }
                
		    }
		};
		
        taskHandler.postDelayed(task, 1000);
		
	}

	/**
	 * Asks before closing when a species is chosen that will not be remembered, or when media was
	 * added. The answer comes back as CLOSE_WINDOW.
	 */
	@Override
	public void onBackPressed() {
		boolean ask = (sighting.getSpeciesId() > 0 && !settings.rememberSpecies()) || mmAdded.size() > 0;
		if (ask) {
			Dialogs.confirmDialog(this, CLOSE_WINDOW, R.string.CLOSE_WINDOW, getString(R.string.CLOSE_WINDOW_SURE)); 
		} else {
			finish();
		}
	}

	/**
	 * Stores the sighting with the typed number, the fixed-location flag and mmFile. A recreated
	 * screen then resumes the same record and any photo step in progress.
	 */
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		sighting.setNumber(F.toIntSafe(itbNumber.getText()));
		outstate.putParcelable("sighting", sighting);
		outstate.putBoolean("hasFixedLocation", hasFixedLocation);
		outstate.putString("mmFile", mmFile);
        super.onSaveInstanceState(outstate);
    }
	
	/**
	 * Runs after onCreate has built a fresh sighting. The saved one replaces it and gets its
	 * context back before the location and form are redrawn.
	 */
	@Override
	public void onRestoreInstanceState(Bundle instate) {
        super.onRestoreInstanceState(instate);  
        
		sighting  = (Sighting) instate.getParcelable("sighting");
		if (sighting != null) {
			sighting.setCtx(ctx);
		}
		mmFile = instate.getString("mmFile");
		this.hasFixedLocation = instate.getBoolean("hasFixedLocation");
        showLocation();
        setScreenAsSighting();

		
    }

	/**
	 * Both loops stop at their next run. If onCreate finished early, the cursors were never
	 * opened, and the resulting exception when closing them is caught and logged.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.stopLocationSearchAnimation = true;
		this.stopTransectTimer = true;
		
		try {
			countMethodeCursor.close();
			activityCursor.close();
			plumageCursor.close();
			methodCursor.close();
		} catch (Exception e1) {
			F.debugLog(ctx, "close cursor failed", true);
		} 
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		
	}

	/**
	 * Acts only when the speech alert setting is 4. A missing or unsupported language for the
	 * default locale opens the speech data installer, sets the setting to 1 and closes this
	 * screen. A failed engine start also sets it to 1.
	 */
	@Override
	public void onInit(int status) {

		if (settings.getInputSpeechAlert() == 4) {
			if (status == TextToSpeech.SUCCESS) {
				int result = tts.setLanguage(Locale.getDefault());
			
				if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
					ToastCompat.makeText(ctx, R.string.NO_TTS, Toast.LENGTH_LONG ).show();
					F.debugLog(ctx, "TTS", "Language is not supported");
					Intent installIntent = new Intent();
					installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
					startActivity(installIntent);
					settings.setInputSpeechAlert(1);
					finish();
				}
			} else {
				ToastCompat.makeText(this, "TTS Initialization Failed", Toast.LENGTH_LONG ).show();
				F.debugLog(ctx, "TTS", "Initialization Failed");
				settings.setInputSpeechAlert(1);
			}
		}
		
	}

	/**
	 * Applies only to new records without a fixed location. Each valid GPS reading becomes both
	 * the sighting and the observer location and is shown.
	 */
	@Override
	public void handleGpsChanged() {
		
		if (!this.hasFixedLocation && currentInsertUpdateModus == MODUS_INSERT) {
			Coordinate c = getGpsLocation();
			if (c != null && c.isValid()) {
				sighting.setLocation(c);
				sighting.setObserverLocation(c);
				showLocation();
			}
		}
		
	}
}
