/*
 * Finds region sets whose data is out of date and lets the user download them again. The static
 * checkForOutdatedRegionSets stores the ids of outdated sets in Settings. This screen reads those
 * ids back, lists the matching sets by name and, when the download button is pressed, runs
 * downloadGroupsThread on a background thread. That thread posts progress text to the main-thread
 * handler, and its final DOWNLOAD_READY message hides the progress overlay, clears the stored ids
 * and closes the screen.
 */
package org.briletia.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.classes.InternetClass;
import org.briletia.classes.RegionSet;
import org.briletia.download.DownloadDatabase;
import org.briletia.fonts.TextViewRobotoRegular;
import org.briletia.settings.Settings;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class OutdatedRegionSetsActivity extends MyActivity {

	private static final int DOWNLOAD_READY = -97;
	private static final int SET_MESSAGE = -99;
	private boolean errorOccurred = false;
	private final ArrayList<String> outdatedRegionSets = new ArrayList<>();
	private ListView listview;
	private RelativeLayout rlProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outdated_groups);

		rlProgress =findViewById(R.id.rlProgress);
		rlProgress.setVisibility(View.VISIBLE);

		listview = findViewById(R.id.listview);
		listview.setTextFilterEnabled(false);

		rlProgress.setVisibility(View.GONE);

		findViewById(R.id.btDownload)
			.setOnClickListener(v -> {
				rlProgress.setVisibility(View.VISIBLE);
				new Thread(downloadGroupsThread).start();
			});

		redraw();
	}

	/**
	 * Runs on the main looper, so the background download changes views only by sending messages
	 * here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SET_MESSAGE: {
					TextViewRobotoRegular tv = findViewById(R.id.tvProgressMessage);
					tv.setText(msg.obj.toString());
				}
				break;
				// progress report from the region set download
				case DownloadDatabase.SET_DOWNLOAD_MESSAGE: {
					TextViewRobotoRegular tv = findViewById(R.id.tvProgressMessage);
					// arg2 is the total count, and zero means no count is known, so only the text
					// is shown. For example, text "Birds" with arg1 3 and arg2 10 shows "Birds"
					// and then "3 of 10" on a second line, with the middle word taken from the OF
					// string.
					if (msg.arg2 == 0)
						tv.setText((String) msg.obj);
					else {
						String s = msg.obj + "\n" + msg.arg1 + " " + ctx.getString(R.string.OF) + " " + msg.arg2;
						tv.setText(s);
					}
				}
				break;
				case DOWNLOAD_READY: {
					if (errorOccurred) {
						ToastCompat.makeText(ctx, R.string.DOWNLOAD_FAILED, Toast.LENGTH_LONG).show();
						errorOccurred = false;
					}
					rlProgress.setVisibility(View.GONE);
					// The stored ids are emptied on both success and failure.
					settings.setOutdatedRegionSets(new ArrayList<>());
					finish();
				}
				break;
			}
		}
	};

	private final Runnable downloadGroupsThread = () -> {
		ArrayList<Integer> regionSets = settings.getOutdatedRegionSetIds();
		List<RegionSet> regionSetList = RegionSet.getRegionSets(ctx);
		for (RegionSet set: regionSetList) {
			// Only sets whose id was stored by checkForOutdatedRegionSets are downloaded, in the
			// order that getRegionSets returns them.
			if (regionSets.contains(set.getRegionListId())) {
				Message m = new Message();
				m.what = SET_MESSAGE;
				m.obj = set.extendedName(ctx);
				handler.sendMessage(m);
				try {
					DownloadDatabase.downloadRegionSet(ctx, set, handler);
				} catch (Exception e) {
					F.debugLog(ctx, "downloadGroupsThread", e);
					errorOccurred = true;
					handler.sendEmptyMessage(DOWNLOAD_READY);
					return;
				}
			}
		}
		handler.sendEmptyMessage(DOWNLOAD_READY);
	};

	/**
	 * Fills the list with the display names of the stored outdated sets, using the same id match
	 * as the download thread.
	 */
	private void redraw() {
		ArrayList<String> temp = new ArrayList<>();
		ArrayList<Integer> regionSets = settings.getOutdatedRegionSetIds();
		List<RegionSet> regionSetList = RegionSet.getRegionSets(ctx);
		for (RegionSet set: regionSetList) {
			if (regionSets.contains(set.getRegionListId()))
				temp.add(set.extendedName(ctx));
		}
		String[] strings = new String[temp.size()];
		for (int i = 0; i < temp.size(); ++i)
			strings[i] = temp.get(i);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, strings);
		listview.setAdapter(adapter);
	}

	/**
	 * Checks each region set that is not a general list with isOutdated, using an InternetClass,
	 * and saves the ids of the outdated ones in Settings. The ids are saved only after the whole
	 * loop succeeds. If any check throws, the error is logged and the ids stored earlier stay
	 * unchanged.
	 */
	public static void checkForOutdatedRegionSets(Context ctx) {
		Settings settings = new Settings(ctx);
		InternetClass ic = new InternetClass(ctx);
		ArrayList<Integer> outdatedRegionSets = new ArrayList<>();

		try {
			List<RegionSet> regionSetList = RegionSet.getRegionSets(ctx);
			for (RegionSet set : regionSetList) {
				if (!set.isGeneralList() && set.isOutdated(ic))
					outdatedRegionSets.add(set.getRegionListId());
			}
			settings.setOutdatedRegionSets(outdatedRegionSets);
		} catch (Exception e) {
			F.debugLog(ctx, "checkOutdatedRegionSetsPresent", e);
		}
	}
}
