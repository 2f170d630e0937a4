/*
 * Asks the user before a download or map screen goes online, unless asking is switched off or the
 * device is on Wi-Fi, and then runs the task named by the "action" extra. goToIntent either starts
 * DownloadBasics with this activity's handler or launches a child activity for result, after
 * shrinking its own window to one pixel. The activity closes once that work reports back: through
 * the handler's message 97, through onActivityResult, or on its second onResume. Unknown actions
 * return RESULT_OK at once, and declining returns RESULT_CANCELED.
 */
package org.briletia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import org.briletia.R;
import org.briletia.classes.InternetClass;
import org.briletia.classes.Observation;
import org.briletia.download.DownloadBasics;
import org.briletia.download.DownloadMMActivity;
import org.briletia.download.DownloadOsmActivity;
import org.briletia.download.DownloadRegionSetsActivity;
import org.briletia.download.DownloadSoundsXenoCantoActivity;
import org.briletia.location.GpsPortal;
import org.briletia.location.MapActivity;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;

public class AskForInternetUseActivity extends MyActivity {

    /**
     * Selects the branch in goToIntent and must be present in the launching intent, since a switch
     * on a null String throws NullPointerException.
     */
    private String action = "";
    private Observation observation;
    /**
     * Counts onResume calls; the first is the initial display, and any later one ends the
     * activity.
     */
    private int onResumeCounter = 0;
    /**
     * Request code for every child activity started here; onActivityResult does not check it, so
     * any returning child closes this screen.
     */
    private static final int WAIT_FOR_CLOSE = 999;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ask_for_internet_use);

        action = getIntent().getStringExtra("action");

        observation = bundle.getParcelable("observation");

        // always on
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // check if user is going to ACT with internet
        if (settings.getAskInternet() && !InternetClass.isConnectedToWifi(ctx)) {

            // The checkbox value is stored inverted, so ticking it sets askInternet to false and
            // the question is skipped next time; the screen then waits for btYes or btNo in
            // onClick.
            MyCheckBox cb = findViewById(R.id.cbAsk);
            cb.setOnCheckedChangeListener((compoundButton, b) -> settings.setAskInternet(!b));
        } else {
            // No question is needed, so the task starts at once without the choice ever being
            // answered.
            goToIntent();
        }
    }

    public void onClick(View view) {

        if (view.getId() == R.id.btYes) {

            // make screen invisible to have no problems later
            findViewById(R.id.llMain).setVisibility(View.INVISIBLE);
            goToIntent();
        }
        if (view.getId() == R.id.btNo) {
            // The caller gets its own intent back with RESULT_CANCELED and nothing is started.
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    private void goToIntent() {

        // Shrinks the window to 1 by 1 pixel so this screen does not stay visible over the task or
        // activity it starts.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = 1;
        params.height = 1;
        this.getWindow().setAttributes(params);

        Intent intent;

        switch (action) {
            case "BASIC_DATA":
                // Gets this activity's handler, which finishes the screen when message 97 arrives.
                DownloadBasics db = new DownloadBasics(act);
                db.start(true, handler);
                break;
            case "MAP":
                F.debugLog(ctx, "ACT_MAP found");
                intent = new Intent(ctx, GpsPortal.class);
                intent.putExtra("action", "OBSERVATIONS");
                intent.putExtra("needs_reliable", false);
                startActivityForResult(intent, WAIT_FOR_CLOSE);
                break;
            case "MAP_INPUT":
                F.debugLog(ctx, "ACT_MAP_INPUT found");
                intent = new Intent(this, MapActivity.class);
                intent.putExtra("observation", observation);
                intent.putExtra("MAP_ADD_OBSERVATION", true);
                intent.putExtra("MAP_CHOOSE_LOCATION", true);
                intent.putExtra("MAP_SHOW_ENVIRONMENT", false);
                startActivityForResult(intent, WAIT_FOR_CLOSE);
                break;
            case "OSM":
                startActivityForResult(new Intent(ctx, DownloadOsmActivity.class), WAIT_FOR_CLOSE);
                break;
            case "OUTDATED_REGION_SETS":
                startActivityForResult(new Intent(ctx, OutdatedRegionSetsActivity.class), WAIT_FOR_CLOSE);
                break;
            case "SOUNDS":
                startActivityForResult(new Intent(ctx, DownloadSoundsXenoCantoActivity.class), WAIT_FOR_CLOSE);
                break;
            case "MM":
                startActivityForResult(new Intent(ctx, DownloadMMActivity.class), WAIT_FOR_CLOSE);
                break;
            case "SPECIES":
                startActivityForResult(new Intent(ctx, DownloadRegionSetsActivity.class), WAIT_FOR_CLOSE);
                break;
            default:
                // Any other action value, including an empty one, starts nothing and reports
                // success straight away.
                setResult(RESULT_OK, getIntent());
                finish();
                break;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // basic data download finished
            if (msg.what == 97) {

                Intent intent = act.getIntent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        F.debugLog(ctx, "onActivityResult AskForInternetUseActivity");

        // Passes the child's data through with RESULT_OK whatever the child returned, so a
        // cancelled child still reads as success to this screen's caller.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        F.debugLog(ctx, "AskForInternetUseActivity", "onResume");

        // returning to this screen a second time means the started task is done
        if (++onResumeCounter > 1) {
            finish();
        }
    }
}
