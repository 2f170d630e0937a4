/*
 * Displays one stored sighting, loaded by the id passed in under "sighting_id". It shows the
 * sighting's fields, its composition rows, its coordinates in WGS and in a national grid, its area
 * name, and any photo and sound files whose names start with its UUID. A navigation drawer,
 * rebuilt on each resume, offers actions that handleSlideMenuClick dispatches; delete, restore and
 * a successful copy change the database and then finish the activity. An edit result returns
 * through onActivityResult, which reloads the sighting from the database and redraws all three
 * sections. A missing area name is looked up on a background thread, saved on the sighting, and
 * passed through the shared locationName field to a main-thread handler that writes it into the
 * view.
 */
package org.briletia.sightingsoverview;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.AskForInternetUseActivity;
import org.briletia.activities.Dialogs;
import org.briletia.activities.UploadActivity;
import org.briletia.classes.FileUtils;
import org.briletia.classes.GaussKrueger;
import org.briletia.classes.InternetClass;
import org.briletia.classes.Lambert1972;
import org.briletia.classes.RD;
import org.briletia.classes.Sighting;
import org.briletia.classes.Species;
import org.briletia.database.CountmethodDB;
import org.briletia.database.SightingsDB;
import org.briletia.database.SpeciesDB;
import org.briletia.input.SightingInputActivity;
import org.briletia.location.GpsPortal;
import org.briletia.slidingmenu.NavDrawer;
import org.briletia.slidingmenu.NavDrawerItem;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

/**
 * Implementing DialogReturner lets the confirm dialogs opened here report the chosen button back
 * to onConfirmDialog, tagged with the action code passed in.
 */
public class ShowSightingInfoActivity extends MyActivity implements DialogReturner
{
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ArrayList<NavDrawerItem> navDrawerItems;

	/**
	 * Written by getAreaNameRunnable on its worker thread and read by the handler on the main
	 * thread once the AREANAME message arrives.
	 */
	private String locationName;
	private Sighting sighting;

	/**
	 * Starts as the id from the launching bundle; after an edit it is replaced by the id found
	 * again through the sighting's UUID.
	 */
	private int sightingId;

	/**
	 * Identifiers carried by the drawer items and matched in handleSlideMenuClick; MENU_HOME is
	 * never added to the drawer and is only reached from the action-bar home button.
	 */
	private static final int MENU_EDIT = 999, MENU_RESTORE = 998, MENU_COPY = 997, MENU_DELETE = 996, MENU_SHOW_MAP = 995,
			MENU_UPLOAD = 994, MENU_SET_UPLOADED = 993, MENU_HOME = 1000;

	/**
	 * Request codes for onActivityResult, action codes for onConfirmDialog, and AREANAME as the
	 * handler's message code.
	 */
	private static final int ASK_AREA=93, AREANAME=94, UPLOAD_SIGHTING=95, COPY_SIGHTING=96, EDIT_SIGHTING=97, DELETE_SIGHTING=98, RESET = 99;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_sighting_info);
		sightingId = bundle.getInt("sighting_id");
		int screenWidth = F.screenWidth(this);
		// Each label in the first column gets at least half the screen width, so the value columns
		// line up; for a 1080 px screen the labels are at least 540 px wide.
		int textViewMinWidth = screenWidth / 2;
		TableLayout tl = findViewById(R.id.tlInfo);
		int rowCount = tl.getChildCount();
		for(int i = 0; i < rowCount; i++){
			// Assumes every child of tlInfo is a TableRow; any other child type would make this
			// cast throw ClassCastException.
			TableRow tableRow = (TableRow) tl.getChildAt(i);
			View tv = tableRow.getChildAt(0);
			if (tv instanceof TextView) {
				((TextView) tv).setMinWidth(textViewMinWidth);
			}
		}
		// The sighting must be loaded before the three display calls, since they all read this
		// field and the file filters match on its UUID.
		this.sighting = new Sighting(ctx, sightingId, 1);
		showSighting();
 		showPhotos();
 		showSounds();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding the drawer here makes the enabled states follow the uploaded flag of whatever
		// sighting the field holds at resume time.
		setSlidemenu();
	}

	private void setSlidemenu()
	{
		navDrawerItems = new ArrayList<>();
		// Edit and upload are enabled only while the sighting is not uploaded, and restore only
		// when it is, so for a loaded sighting exactly one of these groups is active.
		navDrawerItems.add(new NavDrawerItem(MENU_EDIT, R.string.EDIT_OBSERVATION, R.drawable.ic_edit_white_36dp, sighting != null && ! sighting.isUploaded()));
		navDrawerItems.add(new NavDrawerItem(MENU_RESTORE, R.string.WAARNEMING_TERUGZETTEN, R.drawable.ic_restore_page_white_36dp, sighting != null && sighting.isUploaded()));
		navDrawerItems.add(new NavDrawerItem(MENU_COPY, R.string.COPY_OBSERVATION, R.drawable.ic_content_copy_white_36dp, true));
		navDrawerItems.add(new NavDrawerItem(MENU_DELETE, R.string.DELETE_SIGHTING, R.drawable.ic_delete_white_36dp, true));
		navDrawerItems.add(new NavDrawerItem(MENU_SHOW_MAP, R.string.SHOW_ON_MAP, R.drawable.ic_map_white_36dp, true));
		navDrawerItems.add(new NavDrawerItem(MENU_UPLOAD, R.string.UPLOAD_SIGHTING, R.drawable.ic_cloud_upload_white_36dp, sighting != null && ! sighting.isUploaded()));
		// This item is appended last and only when the check passes, so the positions of the
		// earlier items stay the same either way.
		if (F.isTestAndroid(ctx))
			navDrawerItems.add(new NavDrawerItem(MENU_SET_UPLOADED, R.string.SET_OPLOADED, R.drawable.ic_file_upload_white_36dp, true));

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.list_slidermenu);
		NavDrawer.setSlidermenu(this, navDrawerItems, R.string.SIGHTING);
		// The click listener is attached after NavDrawer.setSlidermenu has filled the list, and it
		// routes taps by position through displayView.
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
	}

	private void displayView(int position)
	{
		// The click position indexes navDrawerItems directly, so the list NavDrawer shows must
		// keep this order; the drawer is closed even when the action has already finished the
		// activity.
		this.handleSlideMenuClick(navDrawerItems.get(position).getMenuId());
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	private void handleSlideMenuClick(int menuId)
	{
		// Taps on disabled items are ignored; for example, edit on an uploaded sighting does
		// nothing.
		if (! NavDrawer.isMenuEnabled(navDrawerItems, menuId))
			return;
		switch(menuId){
			case MENU_SET_UPLOADED:
				// Only a sighting with a positive id is marked as uploaded.
				if (sighting.getId() > 0) {
					SightingsDB sdb = new SightingsDB(ctx).open();
					sdb.setUploaded(sighting.getId());
					sdb.close();
				}
				break;
			case MENU_EDIT:
				// Editing needs the sighting's species group to exist; otherwise a toast is shown
				// and the screen stays as it is.
				SpeciesDB sdb = new SpeciesDB(ctx).open();
				if (sdb.groupExists(sighting.getGroupId())) {
					Intent intent = new Intent(this, SightingInputActivity.class);
					F.debugLog(ctx, "2 sighting.getId()", sighting.getId());
					intent.putExtra("sighting_id", sighting.getId());
					// The EDIT_SIGHTING request code makes the edited result return to
					// onActivityResult for a reload.
					startActivityForResult(intent, EDIT_SIGHTING);
				} else {
					ToastCompat.makeText(ctx, R.string.GROEP_NIET_AANWEZIG, Toast.LENGTH_SHORT).show();
				}
				sdb.close();
				break;
			case MENU_COPY:
				// The copy mutates the shared sighting object, so the original UUID and id are
				// kept first; exists decides between finishing the activity and putting those two
				// values back.
				boolean exists = true;
				String originalUuid = sighting.getUuid();
				int originalId = sighting.getId();
				try {
					// A fresh UUID turns the in-memory sighting into a new record when saved with
					// true; a negative returned id counts as a failed copy.
					sighting.setUuid(F.getUUID(ctx, 1, ""));
					int newId = sighting.save(true);
					if (newId < 0) {
						ToastCompat.makeText(ctx, R.string.COPY_FAIL, Toast.LENGTH_SHORT).show();
						exists = false;
					} else {
						ToastCompat.makeText(ctx, R.string.COPY_SUCCES, Toast.LENGTH_SHORT).show();
						sdb = new SpeciesDB(ctx).open();
						if (sdb.groupExists(sighting.getGroupId())) {
							Intent intent = new Intent(this, SightingInputActivity.class);
							intent.putExtra("sighting_id", newId);
							// The new record opens in the input screen with the "copy" flag,
							// started without a result request.
							intent.putExtra("copy", true);
							startActivity(intent);
						} else {
							ToastCompat.makeText(ctx, R.string.GROEP_NIET_AANWEZIG, Toast.LENGTH_SHORT).show();
							// The saved copy is not opened here, and the displayed sighting gets
							// its original UUID and id back.
							exists = false;
						}
						sdb.close();
					}
				} catch (Exception e) {
					// Any exception from UUID creation or saving is treated like a failed save.
					ToastCompat.makeText(ctx, R.string.COPY_FAIL, Toast.LENGTH_SHORT).show();
					exists = false;
				}
				if (exists) {
					this.finish();
				} else {
					sighting.setUuid(originalUuid);
					sighting.setId(originalId);
				}
				break;
			case MENU_RESTORE:
				// The answer arrives in onConfirmDialog with action RESET.
				Dialogs.confirmDialog((DialogReturner) this.ctx,RESET, R.string.TERUGZETTEN, R.string.TERUGZETTEN_WAARSCHUWING);
				break;
			case MENU_DELETE:
				confirmDeleteWaarneming();
				break;
			case MENU_UPLOAD:
				Intent intent = new Intent(this.ctx, UploadActivity.class);
				// The upload screen gets only the id and the "upload2wn" flag, and it is started
				// without waiting for a result.
				intent.putExtra("upload2wn", true);
				intent.putExtra("sighting_id", sighting.getId());
				startActivity(intent);
				break;
			case MENU_SHOW_MAP:
				Intent mapIntent = new Intent(this, GpsPortal.class);
				mapIntent.putExtra("action", "SIGHTINGS");
				// The whole sighting object travels in the intent rather than just its id.
				mapIntent.putExtra("sighting", sighting);
				mapIntent.putExtra("needs_reliable", false);
				startActivity(mapIntent);
				break;
			case MENU_HOME:
				// The home button toggles the drawer: it closes it when open and opens it when
				// closed.
				if(mDrawerLayout.isDrawerOpen(Gravity.START)){
					mDrawerLayout.closeDrawer(Gravity.START);
				}else{
					mDrawerLayout.openDrawer(Gravity.START);
				}
				break;
			default:
				ToastCompat.makeText(this, menuId, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fills the info table from the current sighting, and is called again after an edit. The
	 * SpeciesDB opened below stays open until after the remarks, because the method, lifestage,
	 * activity and host lookups all use it.
	 */
	protected void showSighting()
	{
        		TextView tv = findViewById(R.id.date);
		tv.setText(this.sighting.getDate());

		tv = findViewById(R.id.time);
		tv.setText(sighting.getTime());

		tv = findViewById(R.id.speciesname_local);
		tv.setText(sighting.getSpeciesNameLocal());

		tv = findViewById(R.id.speciesname_sci);
		tv.setText(sighting.getSpeciesNameSci());

		SpeciesDB sdb = new SpeciesDB(ctx).open();
		tv = findViewById(R.id.tvMethod0);
		 tv.setText(F.capitalize(sdb.getMethodById(sighting.getMethodId())));

		SightingsDB swdb = new SightingsDB(ctx).open();
		// Composition rows are keyed by UUID; with none, slot 0 is filled from the sighting's own
		// number, gender, plumage and activity.
		Cursor comps = swdb.getComposition(sighting.getUuid());
		if (comps.getCount() == 0) {
			tv = findViewById(R.id.tvNumber0);
			tv.setText(Integer.toString(sighting.getNumber()));

			tv = findViewById(R.id.tvGender0);
			tv.setText(F.translateGender(ctx, sighting.getGender()));

			tv = findViewById(R.id.tvPlumage0);
			tv.setText(F.capitalize(sdb.getLifestageById(sighting.getPlumageId())));

			tv = findViewById(R.id.tvActivity0);
			tv.setText(F.capitalize(sdb.getActivityById(sighting.getActivityId())));

		}
		else {
			int compCount = 0;
			while (comps.moveToNext()) {
				// View ids are resolved by name at run time, so cursor row n fills tvNumbern,
				// tvGendern and so on; the layout must hold one such set of views for each
				// composition row.
				int id = getResources().getIdentifier("tvNumber"+compCount, "id", ctx.getPackageName());
				tv = findViewById(id);
				tv.setText(Integer.toString(comps.getInt(comps.getColumnIndex("aantal"))));

				id = getResources().getIdentifier("tvGender"+compCount, "id", ctx.getPackageName());
				tv = findViewById(id);
				tv.setText(F.translateGender(ctx, comps.getString(comps.getColumnIndex("geslacht"))));

				id = getResources().getIdentifier("tvPlumage"+compCount, "id", ctx.getPackageName());
				tv = findViewById(id);
				tv.setText(F.capitalize(sdb.getLifestageById(comps.getInt(comps.getColumnIndex("kleedid")))));

				id = getResources().getIdentifier("tvActivity"+compCount, "id", ctx.getPackageName());
				tv = findViewById(id);
				tv.setText(F.capitalize(sdb.getActivityById(comps.getInt(comps.getColumnIndex("activiteitid")))));

				id = getResources().getIdentifier("trNumber"+compCount, "id", ctx.getPackageName());
				// Each used slot's table rows are switched to visible.
				findViewById(id).setVisibility(View.VISIBLE);

				id = getResources().getIdentifier("trGender"+compCount, "id", ctx.getPackageName());
				findViewById(id).setVisibility(View.VISIBLE);

				id = getResources().getIdentifier("trPlumage"+compCount, "id", ctx.getPackageName());
				findViewById(id).setVisibility(View.VISIBLE);

				id = getResources().getIdentifier("trActivity"+compCount, "id", ctx.getPackageName());
				findViewById(id).setVisibility(View.VISIBLE);

				id = getResources().getIdentifier("trWhite"+compCount, "id", ctx.getPackageName());
				findViewById(id).setVisibility(View.VISIBLE);

				compCount++;
			}
		}
		// The cursor and the SightingsDB are closed here, while the SpeciesDB is still needed
		// below.
		comps.close();
		swdb.close();

		F.debugLog(ctx, "showSighting sighting.getRemarks()", sighting.getRemarks());
		tv = findViewById(R.id.remarks);
		tv.setText(sighting.getRemarks());

		tv = findViewById(R.id.exotic);
		tv.setText(F.boolean2string(sighting.isEscape()));

		tv = findViewById(R.id.certain);
		tv.setText(F.boolean2string(sighting.isCertain()));

		CountmethodDB cmdb = new CountmethodDB(ctx).open();
		tv = findViewById(R.id.tvCountmethod);
		tv.setText(cmdb.getCountmethod(sighting.getCountmethodeId()));
		cmdb.close();

		// Host species
		if (sighting.getHostId() == 0){
			// A host id of 0 means no host, so the relation row is hidden.
			this.findViewById(R.id.trRelation).setVisibility(View.GONE);

		} else {
			// The host's name is looked up in the sighting's own language.
			Species host = sdb.getSpeciesByLangId(sighting.getHostId(), sighting.getLangId());
			tv = findViewById(R.id.tvRelation);
			tv.setText(host.getNameLocal());
		}

		tv = findViewById(R.id.embargo);
		tv.setText(F.boolean2string(sighting.isEmbargo()));

		// The embargo date row is set both ways, so a redraw after an edit also hides it again.
		if (sighting.isEmbargo()) {
			tv = findViewById(R.id.embargodate);
			tv.setText(sighting.getEmbargoDate());
			findViewById(R.id.trEmbargodatum).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.trEmbargodatum).setVisibility(View.GONE);
		}
		tv = findViewById(R.id.obscure);
		tv.setText(F.boolean2string(sighting.isObscure()));

		tv = findViewById(R.id.uploaded);
		tv.setText(F.boolean2string(sighting.isUploaded()));
          
		// getRemarks() must not be null here; an empty remark hides the row.
		if (sighting.getRemarks().length() > 0 ){
			
        	tv = findViewById(R.id.remarks);
        	tv.setText(sighting.getRemarks());
        	
        	findViewById(R.id.trRemarks).setVisibility(View.VISIBLE);
        }
        else {
        	findViewById(R.id.trRemarks).setVisibility(View.GONE);
        }
        sdb.close();
        
        // WGS BL
        tv = findViewById(R.id.locationWGS);
        // Each location row uses the same toString with a different integer argument: 0 here, and
        // 2, 1 and 3 for the grid rows below.
        tv.setText(sighting.getLocation().toString(ctx, 0, false));

        // national grid rows are only shown for the matching country
        findViewById(R.id.trRd).setVisibility(View.GONE);
        findViewById(R.id.trLambert).setVisibility(View.GONE);
        findViewById(R.id.trGaussKrueger).setVisibility(View.GONE);

		// The switch on this value throws NullPointerException if it is null; any code other than
		// the three listed leaves every grid row hidden.
		String iso = sighting.getCountryISO();

        switch(iso) {
        	case "BE":
				Lambert1972 lambert = new Lambert1972(sighting.getLocation());
				// A grid row is shown only when its converter reports the point valid; otherwise
				// it stays hidden from above.
				if(lambert.isValid()) {
					tv = findViewById(R.id.locationLambert);
                	tv.setText(sighting.getLocation().toString(ctx, 2, false));
                    findViewById(R.id.trLambert).setVisibility(View.VISIBLE);
				}
        		break;
        	case "NL":
				RD rd = new RD(sighting.getLocation());
				if(rd.isValid()) {
					tv = findViewById(R.id.locationRD);
                	tv.setText(sighting.getLocation().toString(ctx, 1, false));
                	findViewById(R.id.trRd).setVisibility(View.VISIBLE);
				}
        		break;
        	case "DE":
        		GaussKrueger gk = new GaussKrueger(sighting.getLocation());
        		if(gk.isValid()) {
        			tv = findViewById(R.id.locationGaussKrueger);
        			tv.setText(sighting.getLocation().toString(ctx, 3,false));
		            findViewById(R.id.trGaussKrueger).setVisibility(View.VISIBLE);
        		}
        		break;
        }
        
        // area name
		if (sighting.getLocationName() != null && sighting.getLocationName().length() != 0) {
			// A stored name is shown directly, prefixed by the country code unless the code equals
			// the unknown-country string; for example "NL: " plus the name.
			if (iso.equals(getString(R.string.UNKNOWN_COUNTRY))) {
				tv = findViewById(R.id.tvLocationName);
				tv.setText(sighting.getLocationName());
			} else {
				tv = findViewById(R.id.tvLocationName);
				tv.setText(iso + ": " + sighting.getLocationName());
			}
			findViewById(R.id.tvLocationName).setVisibility(View.VISIBLE);
			findViewById(R.id.tvGetLocationName).setVisibility(View.GONE);
		}
		else if (InternetClass.connectedByWifi(ctx)) {
			// The lookup is asynchronous, so the visible tvLocationName keeps its old text until
			// the handler writes the result.
			showAreaName();
			findViewById(R.id.tvLocationName).setVisibility(View.VISIBLE);
			findViewById(R.id.tvGetLocationName).setVisibility(View.GONE);
		}
		else {
			// Without a stored name or Wi-Fi, the prompt view is shown; onClick starts the
			// permission flow from there.
			findViewById(R.id.tvLocationName).setVisibility(View.GONE);
			findViewById(R.id.tvGetLocationName).setVisibility(View.VISIBLE);
		}

		// In the dark theme, columns 0 and 1 of each row are recolored; column 1 may be missing,
		// hence the null check, while column 0 is cast unchecked.
		if (settings.darkThemeSelected()) {
			TableLayout tlInfo = findViewById(R.id.tlInfo);
			int rowCount = tlInfo.getChildCount();
			for (int i=0; i<rowCount; i++) {
				TableRow tableRow = (TableRow) tlInfo.getChildAt(i);
				TextView textView = (TextView) tableRow.getChildAt(0);
				textView.setTextColor(Color.LTGRAY);
				textView = (TextView) tableRow.getChildAt(1);
				if (textView != null) {
					textView.setTextColor(Color.LTGRAY);
				}
			}
			tv = findViewById(R.id.tvGetLocationName);
			tv.setTextColor(Color.LTGRAY);
		}
        
	}
	
	/**
	 * Clears the photo table first, so repeated calls after an edit do not add duplicates, then
	 * adds matching .jpg files from the photo folder followed by the archive folder.
	 */
	private void showPhotos() {
		FileUtils listFile = new FileUtils();
		// The filter reads the sighting field when it runs, so it always matches the UUID of the
		// sighting currently loaded.
		FilenameFilter pictureFilenameFilter = (dir, name) -> name.startsWith(sighting.getUuid())
				&& name.endsWith(".jpg");
		TableLayout tlPhotos = findViewById(R.id.tlPhotos);
		tlPhotos.removeAllViews();
		File[] photoFiles = listFile.listFilesAsArray(new File(F.getDir(ctx, "photo")), pictureFilenameFilter);
		// A null file array from either folder is skipped.
		if (photoFiles != null) {
			addPhotos(photoFiles);
		}
		photoFiles = listFile.listFilesAsArray(new File(F.getDir(ctx, "archive")), pictureFilenameFilter);
		if (photoFiles != null) {
			addPhotos(photoFiles);
		}
	}

	/**
	 * Adds one table row per file, in the order the array gives them. A file that cannot be
	 * decoded leaves an empty row.
	 */
	private void addPhotos(File photofiles[]) {
		TableLayout tlPhotos = findViewById(R.id.tlPhotos);
		for (File photofile: photofiles) {
			TableRow tableRow = new TableRow(ctx);
			tlPhotos.addView(tableRow);

			String picturePath = photofile.getAbsolutePath();

			ImageView imageView = new ImageView(ctx);
			// scaleImage finds the view again by id, so each image needs a unique generated id.
			imageView.setId(View.generateViewId());
			tableRow.addView(imageView);

			Bitmap bmp = BitmapFactory.decodeFile(picturePath);
			if (bmp != null) {
				imageView.setBackgroundResource(R.drawable.darkblue);
				imageView.setImageBitmap(bmp);
				// Scaling must come after setImageBitmap, since scaleImage reads the drawable back
				// from the view.
				scaleImage(imageView.getId());
			}
		}
	}

	/**
	 * Uses the same clear-then-add pattern as showPhotos, for .mp3 files from the sound folder and
	 * then the archive folder.
	 */
	private void showSounds() {
		FileUtils listFile = new FileUtils();
		FilenameFilter soundFilenameFilter = (dir, name) -> name.startsWith(sighting.getUuid())
				&& name.endsWith(".mp3");
		LinearLayout llSounds = findViewById(R.id.llSounds);
		llSounds.removeAllViews();
		File[] soundFiles = listFile.listFilesAsArray(new File(F.getDir(ctx, "sound")), soundFilenameFilter);
		if (soundFiles != null) {
			addSounds(soundFiles);
		}
		soundFiles = listFile.listFilesAsArray(new File(F.getDir(ctx, "archive")), soundFilenameFilter);
		if (soundFiles != null) {
			addSounds(soundFiles);
		}
	}

	/**
	 * Each sound file becomes a 60 dp square button with 10 px margins, and the file's path is
	 * stored in the view tag.
	 */
	private void addSounds(File[] soundfiles) {
		LinearLayout llSounds = findViewById(R.id.llSounds);
		for (File soundfile: soundfiles) {
			ImageView imageView = new ImageView(ctx);
			imageView.setId(View.generateViewId());
			imageView.setBackgroundResource(R.drawable.button_sound);
			llSounds.addView(imageView);

			// addView has already given the view default LinearLayout parameters, so this cast
			// holds only because the view was added first.
			ViewGroup.LayoutParams params1 = imageView.getLayoutParams();
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) params1;
			params.setMargins(10, 10, 10, 10);
			params.height = F.dpToPx(ctx, 60);
			params.width = F.dpToPx(ctx, 60);
			imageView.setLayoutParams(params);

			imageView.setTag(soundfile.getAbsolutePath());
			imageView.setOnClickListener(view -> {
				// the tag holds the path of the sound file to play
				String path = view.getTag().toString();
				File originalSoundFile = new File(path);
				// The file is checked again at click time; if it has gone, the tap does nothing.
				if (originalSoundFile.exists()) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri fileUri = F.uriFromFile(ctx, originalSoundFile);
					intent.setDataAndType(fileUri, "audio/mp3");
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Scales the bitmap by the smaller of screenWidth/width and screenWidth/height, so both sides
	 * fit within the screen width. For example, 4000x3000 on a 1080 px screen gives min(0.27,
	 * 0.36) = 0.27 and a 1080x810 image, while 500x400 gives min(2.16, 2.7) = 2.16 and is enlarged
	 * to 1080x864.
	 */
	private void scaleImage(int imageId){
		ImageView imageView = findViewById(imageId);
		Drawable drawing = imageView.getDrawable();
		if (drawing == null) {
			return;
		}

		// This cast holds because addPhotos set the image with setImageBitmap.
		Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int screenWidth = F.screenWidth(this);
		float scaleWidth = screenWidth / (float)width;
		float scaleHeight = screenWidth / (float)height;
		float scale = Math.min(scaleWidth, scaleHeight);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		width = resizedBitmap.getWidth();
		height = resizedBitmap.getHeight();
		// Apply the new Bitmap to the image view
		imageView.setImageDrawable(new BitmapDrawable(resizedBitmap));
		// The view sits in a TableRow, so its parameters are TableRow.LayoutParams; setting them
		// explicitly makes the row match the scaled size.
		TableRow.LayoutParams params = (TableRow.LayoutParams) imageView.getLayoutParams();
		params.width = width;
		params.height = height;
		imageView.setLayoutParams(params);
	}

	/**
	 * Only an OK edit result with data causes a reload, and an OK ASK_AREA result starts the area
	 * lookup; all other results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case UPLOAD_SIGHTING:
			case COPY_SIGHTING:
				finish();
				break;
			case EDIT_SIGHTING:
				if (resultCode == Activity.RESULT_OK && data != null) {
					// The returned sighting is used only for its UUID, which finds the stored id;
					// the sighting is then rebuilt from the database before the redraw.
					this.sighting = data.getParcelableExtra("sighting");
					if (this.sighting != null) {
						this.sighting.setCtx(ctx);
						SightingsDB sdb = new SightingsDB(ctx).open();
						sightingId = sdb.getSightingId(sighting.getUuid());
						sdb.close();
						this.sighting = new Sighting(ctx, sightingId, 1);
						showSighting();
						showPhotos();
						showSounds();
					}
				}
				break;
			case ASK_AREA:
				if(resultCode == Activity.RESULT_OK) {
					showAreaName();
				}
				break;
		}
	}

	/**
	 * Builds a message such as "3 <local name>" followed by the confirmation question on a new
	 * line.
	 */
	protected void confirmDeleteWaarneming() {
		StringBuilder message = new StringBuilder();
		message.append(sighting.getNumber()).append(" ").append(sighting.getSpeciesNameLocal()).append("\n").append(this.getString(R.string.ARE_YOU_SURE));
		Dialogs.confirmDialog(this, DELETE_SIGHTING, R.string.DELETE, message.toString());
	}

	/**
	 * Acts only on the positive button; delete removes the record and restore calls unUpload, and
	 * both then finish the activity, so no redraw is needed.
	 */
	@Override
	public void onConfirmDialog(int action, int which)
	{
		if (action == DELETE_SIGHTING){
			if (which == android.app.AlertDialog.BUTTON_POSITIVE) {
				SightingsDB sdb = new SightingsDB(ctx).open();
				sdb.deleteSighting(sighting.getId());
				sdb.close();
				ToastCompat.makeText(this, R.string.OBSERVATION_IS_DELETED, Toast.LENGTH_SHORT).show();
				finish();
			}

		} else if (action == RESET){
			if (which == android.app.AlertDialog.BUTTON_POSITIVE) {
				SightingsDB sdb = new SightingsDB(ctx).open();
				sdb.unUpload(sighting.getId());
				sdb.close();
				finish();
			}
		}

	}

	/**
	 * Only the home button is handled, and it toggles the drawer; returning false leaves other
	 * items unhandled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int menuId = item.getItemId();
		if(menuId == android.R.id.home){
			this.handleSlideMenuClick(MENU_HOME);
			return true;
		}
		return false;
	}

	private class SlideMenuClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// display view for selected navigation drawer item
			displayView(position);
		}
	}

	/**
	 * Bound to the main looper, so the view changes run on the UI thread. It reads locationName,
	 * which the runnable sets before it sends the message.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
		if (msg.what == ShowSightingInfoActivity.AREANAME) {
			TextView tv;
			String iso = sighting.getCountryISO();
			if (iso.equals(getString(R.string.UNKNOWN_COUNTRY))) {
				tv = findViewById(R.id.tvLocationName);
				tv.setText(locationName);
			} else {
				tv = findViewById(R.id.tvLocationName);
				tv.setText(iso + ": " + locationName);
			}
			findViewById(R.id.tvLocationName).setVisibility(View.VISIBLE);
			findViewById(R.id.tvGetLocationName).setVisibility(View.GONE);
		}
		}
	};

	/**
	 * Runs on the thread started by showAreaName. An empty result becomes the unknown-area string,
	 * and it is saved with save(false) so later openings show the stored name without a new
	 * lookup.
	 */
	Runnable getAreaNameRunnable = new Runnable() {
		@Override public void run() {
			String place_name = sighting.getLocation().getAreaName(ctx);
			// if the area doesn't exist, this message is shown
			if (place_name.length() == 0) {
				place_name = ctx.getString(R.string.ONBEKEND_GEBIED);
			}
			// The field is set before the message is sent, so the handler always reads the new
			// name.
			locationName = place_name;
			sighting.setLocationName(place_name);
			sighting.save(false);
			ShowSightingInfoActivity.this.handler.sendEmptyMessage(ShowSightingInfoActivity.AREANAME);
		}
	};

	/**
	 * Starts a new thread on each call; there is no check for a lookup already running.
	 */
	public void showAreaName() {
		new Thread(getAreaNameRunnable).start();
	}

	/**
	 * Asks about internet use with action "AREA_NAME"; an OK result triggers the lookup in
	 * onActivityResult.
	 */
	public void onClick(View v) {
		Intent intent = new Intent(ctx, AskForInternetUseActivity.class);
		intent.putExtra("action", "AREA_NAME");
		this.startActivityForResult(intent, ASK_AREA);
	}

}
