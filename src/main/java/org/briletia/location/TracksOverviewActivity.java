/*
 * Shows a per-day list of recorded transects and point counts for today and the 30 days before it,
 * and lets the user start or stop one. onCreate starts a worker thread that runs getTransects.
 * getTransects fills trackData with one entry per formatted date and posts SHOW_DATE messages as
 * it walks back. Once it returns, SHOW_DATA makes the main-thread handler call showList, which
 * builds one card per date. setButtons works out which start and stop buttons are visible from the
 * settings flags. Starting a point count chains GpsPortal, StartPointCountActivity and
 * onActivityResult before the activity finishes with a result.
 */
package org.briletia.location;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.briletia.Constants;
import org.briletia.R;
import org.briletia.classes.Coordinate;
import org.briletia.classes.Transect;
import org.briletia.transects.StartPointCountActivity;
import org.briletia.transects.StopTransectActivity;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

/**
 * show an overview of the transects and pointcounts of the last 31 days
 */
public class TracksOverviewActivity extends MyActivity {

  /**
   * Request codes for startActivityForResult, matched in onActivityResult; SHOW_DATE and SHOW_DATA
   * below are handler message codes instead, read only by the handler's own switch.
   */
  private static final int TRANSECT_STOP = 91;
  private static final int TRANSECT_START = 92;
  private static final int GET_LOCATION_FOR_POINTCOUNT = 90;
  private static final int SETTINGS = 95;
  private static final int SHOW_DATE = 96;
  private static final int SHOW_DATA = 97;
  private static final int DO_POINTCOUNT = 99;
  private TextView tvTop;

  /**
   * Formatted date of the day being queried; the worker thread writes it, the SHOW_DATE message
   * displays it, and getTransects also uses it as the key into trackData.
   */
  private String processDate;

  /**
   * initializes the activity
   *
   * @param icicle Bundle
   */
  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.tracks);

    tvTop = findViewById(R.id.tvTop);
    // The map must exist before the worker thread starts, because getTransects adds to it straight
    // away.
    trackData = new TreeMap<>();
    startTrackThread();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Button visibility is refreshed on every return to this screen, since starting or stopping a
    // transect changes the settings flags.
    setButtons();
  }

  /**
   * Maps each formatted date to descriptions of that day's transects; a day with no transects gets
   * no key, so an empty map means nothing was recorded in the whole range.
   */
  TreeMap<String, ArrayList<String>> trackData;

  Runnable showDataRunnable = new Runnable() {
    @Override
    public void run() {

      try {
        getTransects();
        // This is sent only after getTransects has returned, so showList reads a fully filled
        // trackData; if getTransects throws, the message is never sent and tvTop stays visible.
        handler.sendEmptyMessage(SHOW_DATA);
      } catch (Exception e) {
        F.debugLog(ctx, "showDataRunnable", e);
      }
    }
  };

  /**
   * Bound to the main looper, so handleMessage runs on the UI thread and may touch views, which
   * the worker thread must not.
   */
  private final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {

      switch (msg.what) {
        case SHOW_DATE:
          tvTop.setText(processDate);
          break;
        case SHOW_DATA:
          showList();
          tvTop.setVisibility(View.GONE);
          break;
      }
    }
  };

  private void startTrackThread() {
    tvTop.setVisibility(View.VISIBLE);
    tvTop.setText(R.string.PLEASE_WAIT);
    // The database walk runs on its own thread; progress and the finished list reach the screen
    // only through handler messages.
    Thread t = new Thread(showDataRunnable);
    t.start();
  }

  private void getTransects() {
    // get first date
    Calendar cal = Calendar.getInstance();
    // Keeps today's date and sets hour, minute and second to zero, so dayStart below is the start
    // of today.
    cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    Date date = cal.getTime();

    // The loop covers 31 windows: today and the 30 days before it. From midnight M it queries M,
    // M-1d ... M-30d, and M-31d fails the > test. Each step is one calendar day.
    long dayStart = date.getTime();
    // The clone is taken before cal is moved back, so dayCal starts at today while cal becomes the
    // lower bound of the range.
    Calendar dayCal = (Calendar) cal.clone();
    cal.add(Calendar.DAY_OF_MONTH, -31);
    long rangeStart = cal.getTimeInMillis();

    // walk back day by day over the last 31 days
    while (dayStart > rangeStart) {
      processDate = Constants.dateFormatDate.format(dayStart);
      // Each day posts its date, so tvTop shows which day is being read while the loop runs.
      handler.sendEmptyMessage(SHOW_DATE);
      // Queries the calendar day that starts at dayStart.
      dayCal.setTimeInMillis(dayStart);
      dayCal.add(Calendar.DAY_OF_MONTH, 1);
      // The end bound is the start of the following day, one calendar day after dayStart.
      List<Transect> transects = trackDB.getTransects(dayStart, dayCal.getTimeInMillis());
      for (Transect transect : transects) {
        // Gets or creates the day's list; a key is only created once a transect is found for that
        // date.
        ArrayList<String> transectsPerDay = null;
        if (trackData.containsKey(processDate)) {
          transectsPerDay = trackData.get(processDate);
        }
        if (transectsPerDay == null) {
          transectsPerDay = new ArrayList<>();
        }
        transectsPerDay.add(transect.toString(ctx));
        trackData.put(processDate, transectsPerDay);
      }
      // dayCal sits one day ahead of dayStart, so going back two days lands on the start of the
      // previous day. Example: for a dayStart on the 10th, the query ends at the 11th and the next
      // dayStart is the 9th. Calendar arithmetic keeps each step one calendar day even when a day
      // is not 24 hours long.
      dayCal.add(Calendar.DAY_OF_MONTH, -2);
      dayStart = dayCal.getTimeInMillis();
    }
  }

  private void showList() {
    LinearLayout list = findViewById(R.id.llMain);
    list.removeAllViews();
    list.setPadding(5, 5, 5, 5);

    if (trackData.size() > 0) {
      try {
        // Refers to the same map, not a copy.
        TreeMap<String, ArrayList<String>> trackDataTemp = trackData;

        // sort keys
        Set<String> trackDataSet = trackData.descendingKeySet();

        Iterator<String> itr = trackDataSet.iterator();
        List<String> keyList = new ArrayList<>();
        while (itr.hasNext()) {
          keyList.add(itr.next());
        }
        // The keys are re-sorted as strings, so the order of the descending key set is replaced by
        // ascending string order.
        Collections.sort(keyList);

        // Walking from the end shows the largest key string first.
        for (int key = keyList.size() - 1; key >= 0; key--) {
          String newDate = keyList.get(key);

          LinearLayout ll = new LinearLayout(ctx);
          ll.setOrientation(LinearLayout.VERTICAL);
          list.addView(ll);
          // getLayoutParams returns null until the view has a parent; after addView it returns the
          // LinearLayout params created by list, which is what makes the casts below work.
          ViewGroup.LayoutParams params = ll.getLayoutParams();
          params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
          params.width = LinearLayout.LayoutParams.FILL_PARENT;
          ((LinearLayout.LayoutParams) params).setMargins(10, 10, 10, 10);
          ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_VERTICAL;
          ll.setLayoutParams(params);

          if (settings.darkThemeSelected()) {
            ll.setBackgroundResource(R.drawable.button_darkgrey);
          } else {
            ll.setBackgroundResource(R.drawable.button_lightgrey);
          }

          RelativeLayout rl = new RelativeLayout(ctx);
          ll.addView(rl);
          rl.setTag(newDate);

          TextView tvDate = new TextView(ctx);
          rl.addView(tvDate);
          tvDate.setText(newDate);
          params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
          tvDate.setLayoutParams(params);
          tvDate.setTypeface(null, Typeface.BOLD);
          tvDate.setTextSize(16);
          tvDate.setGravity(Gravity.CENTER_VERTICAL);
          tvDate.setPadding(5, 0, 0, 0);
          // These RelativeLayout params replace the ones set just above, placing the date at the
          // left and centred in rl.
          params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
          tvDate.setLayoutParams(params);

          ArrayList<String> transects = trackDataTemp.get(newDate);
          if (transects != null) {
            for (String item : transects) {
              TextView tvListItem = new TextView(ctx);
              tvListItem.setText(item);
              ll.addView(tvListItem);
            }
          }
        }
      } catch (Exception e) {
        F.debugLog(ctx, "Track showList", e);
      }
    } else {
      // Shown when no day in the range had a transect.
      TextView tvNotracks = new TextView(ctx);
      tvNotracks.setText(R.string.NO_TRANSECTS);
      tvNotracks.setTextSize(20);
      list.addView(tvNotracks);
    }
    setButtons();
  }

  /**
   * Both start buttons show only while neither a point count nor a transect is running; each stop
   * button shows only while its own kind is running, and both open the same StopTransectActivity
   * in onClick.
   */
  private void setButtons() {
    View btStarTransect = findViewById(R.id.btStartTransect);
    btStarTransect.setVisibility(!settings.getDoPointCount() && !settings.getDoTransect() ? View.VISIBLE : View.GONE);

    View btStopTransect = findViewById(R.id.btStopTransect);
    btStopTransect.setVisibility(settings.getDoTransect() ? View.VISIBLE : View.GONE);

    View btStartPointCount = findViewById(R.id.btStartPointCount);
    btStartPointCount.setVisibility(!settings.getDoPointCount() && !settings.getDoTransect() ? View.VISIBLE : View.GONE);

    View btStopPointCount = findViewById(R.id.btStopPointCount);
    btStopPointCount.setVisibility(settings.getDoPointCount() ? View.VISIBLE : View.GONE);
  }

  /**
   * respond to button pushes
   *
   * @param v View
   */
  @SuppressLint({"UseValueOf", "NonConstantResourceId"})
  public void onClick(View v) {

    if (v.getId() == R.id.btStartPointCount) {
      // Asks GpsPortal for a location first; the point count itself starts from onActivityResult.
      Intent i = new Intent(this, GpsPortal.class);
      i.putExtra("action", "");
      startActivityForResult(i, GET_LOCATION_FOR_POINTCOUNT);
    }
    if (v.getId() == R.id.btStartTransect) {
      // start transect
      trackDB.startTransect("T");
      settings.setDoTransect(true);
      Intent intent = getIntent();
      setResult(RESULT_OK, intent);
      intent.putExtra("modus", "input");
      finish();
    }

    if (v.getId() == R.id.btStopPointCount || v.getId() == R.id.btStopTransect) {
      Intent i = new Intent(ctx, StopTransectActivity.class);
      startActivityForResult(i, TRANSECT_STOP);
    }

    if (v.getId() == R.id.btExplain) {
      F.showManual(ctx, "route");
    }
    setButtons();
  }

  @SuppressLint("UseValueOf")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Runs before the switch, so every returning screen refreshes the buttons whatever its request
    // code.
    setButtons();
    switch (requestCode) {

      case GET_LOCATION_FOR_POINTCOUNT:
        if (resultCode == RESULT_OK) {
          if (intent != null) {
            // Missing extras default to 0, and the point count is only started when
            // Coordinate.isValid accepts the pair.
            Coordinate coordinate = new Coordinate(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
            if (coordinate.isValid(ctx)) {
              Intent i = new Intent(ctx, StartPointCountActivity.class);
              i.putExtra("latitude", intent.getDoubleExtra("latitude", 0));
              i.putExtra("longitude", intent.getDoubleExtra("longitude", 0));
              startActivityForResult(i, DO_POINTCOUNT);
            }
          }
        }
        break;

      case TRANSECT_START:
        if (resultCode == RESULT_OK) {
          // End activity and return to animal list
          Intent newActivity = getIntent();
          setResult(RESULT_OK, newActivity);
          newActivity.putExtra("modus", "input");
          finish();
        }
        break;

      case DO_POINTCOUNT:
        if (resultCode == RESULT_OK) {
          // On success the flag is set and a record of type P is opened. The current location is
          // then inserted after it, before the activity returns to its caller with modus input.
          settings.setDoPointCount(true);
          trackDB.startTransect("P");

          // add first point to record and return to animal list
          trackDB.insertPointCountLocation();
          Intent newActivity = getIntent();
          setResult(RESULT_OK, newActivity);
          newActivity.putExtra("modus", "input");
          finish();
        }
        break;

      case TRANSECT_STOP:
        setButtons();
        break;

      case SETTINGS:
        setButtons();
        break;
    }
  }
}
