/*
 * Lists the species groups with a checkbox each and deletes the ticked ones after confirmation.
 * Loading and deleting run on background threads. They hand results to the main-thread handler
 * through message codes and the shared fields groupList, messageText and error. A load posts
 * DRAW_LIST to draw the rows. A delete posts SHOW_MESSAGE for each group and for the VACUUM step,
 * then posts FINISH, which either closes the screen or reloads the list when the current group was
 * hit. The options menu can instead delete the whole species database and ask the caller to
 * restart.
 */
package org.briletia.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.database.CacheDB;
import org.briletia.database.SpeciesDB;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.MyCheckBox;
import org.briletia.views.MyImageTextButton;

public class DeleteGroupsActivity extends MyActivity implements DialogReturner {

    /**
     * FINISH, SHOW_MESSAGE and DRAW_LIST are handler message codes. DELETE and CLEAR_SPECIES are
     * request codes given to Dialogs.confirmDialog and matched again in onConfirmDialog.
     */
    private final static int FINISH = 94;
    private final static int DELETE = 99;
    private final static int SHOW_MESSAGE = 95;
    private final static int DRAW_LIST = 98;
    private final static int CLEAR_SPECIES = 93;
    private MyImageTextButton btOk;
    /**
     * Set by deleteThread when the current group was among the selected ones, and read on FINISH
     * to choose between reloading and finishing. It is reset before each delete run.
     */
    private boolean error = false;
    /**
     * Created in onConfirmDialog and replaced on every SHOW_MESSAGE, so the handler always
     * dismisses whichever instance is current.
     */
    private ProgressDialog pd;
    /**
     * Filled by showListThread and read by showList and deleteThread. It is cleared before each
     * load, so a reload never duplicates rows.
     */
    private final ArrayList<GroupHolder> groupList = new ArrayList<>();
    /**
     * Written by deleteThread just before each SHOW_MESSAGE, and read by the handler on the main
     * thread when it builds the next progress dialog.
     */
    private String messageText = "";

    /**
     * Running count of ticked boxes, changed only by the checkbox listener. It decides whether
     * btOk is enabled.
     */
    private int numberSelected = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verwijdergroepen);

        btOk = (MyImageTextButton) findViewById(R.id.btOk);
        // The database read happens off the main thread, and the rows appear only when DRAW_LIST
        // reaches the handler.
        new Thread(showListThread).start();
    }

    /**
     * Builds the views, so it must run on the main thread, which is why only the DRAW_LIST handler
     * calls it.
     */
    private void showList() {
        int child = 0;
        final LinearLayout llMain = findViewById(R.id.llMain);
        llMain.removeAllViews();

        for (final GroupHolder group : groupList) {
            LinearLayout ll = new LinearLayout(ctx);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            TextView tv = new TextView(ctx);
            ll.addView(tv);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
            tv.setText(group.getGroupName());
            // Zero width with weight 1 lets the name take all row width the checkbox leaves over.
            layoutParams.width = 0;
            // 45 dp converted to pixels, so a density of 2.0 gives a 90 px row.
            layoutParams.height = (int) (45 * ctx.getResources().getDisplayMetrics().density);
            layoutParams.weight = 1;
            tv.setLayoutParams(layoutParams);


            final MyCheckBox cb = new MyCheckBox(ctx);
            // The group in current use is shown unticked and disabled, so it cannot be picked
            // here.
            if (group.getGroupId() == settings.getGroupId()) {
                cb.setChecked(false);
                cb.setEnabled(false);
            } else {
                cb.setChecked(group.isSelected());
            }
            // The group id in the tag lets the listener find the matching holder.
            cb.setTag(group.getGroupId());
            cb.setOnClickListener(view -> {

                // The click has already flipped the box, so a checked box means it was just ticked
                // (+1) and an unchecked one means it was just cleared (-1).
                numberSelected += cb.isChecked() ? 1 : -1;

                final int groupId = F.toIntSafe(view.getTag().toString());
                for (GroupHolder gh : groupList) {
                    if (gh.getGroupId() == groupId) {
                        // Flips the holder's flag instead of copying the box state, so the two
                        // stay in step only while they start equal.
                        gh.setSelected(!gh.isSelected());
                        break;
                    }
                }
                btOk.setEnabled(numberSelected > 0);
            });
            ll.addView(cb);
            llMain.addView(ll, child++);
        }
        btOk.setEnabled(numberSelected > 0);
    }

    /**
     * Only btOk with at least one selection opens the confirmation. The answer comes back through
     * onConfirmDialog with DELETE.
     */
    public void onClick(View view) {
        if (view instanceof MyImageTextButton) {
            if (((MyImageTextButton) view).getId() == R.id.btOk) {
                if (numberSelected > 0) {
                    Dialogs.confirmDialog(this,
                            DELETE,
                            R.string.DELETE,
                            R.string.ARE_YOU_SURE);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.delete_groups, menu);
        return true;
    }

    /**
     * Bound to the main looper so the worker runnables can hand UI work to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINISH:
                    // The current group was selected, so the user is told and the list is reloaded
                    // from the database to drop the groups that were deleted.
                    if (error) {
                        ToastCompat.makeText(ctx,
                                getString(R.string.DELETE_CURRENT_GROUP), Toast.LENGTH_LONG).show();
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        new Thread(showListThread).start();
                    } else {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        finish();
                    }
                    break;

                case SHOW_MESSAGE:
                    // The previous progress dialog is closed before a new one shows the latest
                    // messageText, and any exception from dismiss is swallowed.
                    if (pd.isShowing()) {
                        try {
                            pd.dismiss();
                        } catch (Exception ignored) {

                        }
                    }
                    // Indeterminate and not cancelable, so the user cannot leave during deletion.
                    pd = ProgressDialog.show(ctx, "", messageText, true, false);
                    break;

                case DRAW_LIST:
                    showList();
                    break;
            }
        }
    };

    /**
     * Reads each group id from the cursor, looks up its name, and adds it unselected, then posts
     * DRAW_LIST.
     */
    private final Runnable showListThread = new Runnable() {

        @Override
        public void run() {

            SpeciesDB db = new SpeciesDB(ctx).open();
            final Cursor c = db.getGroupCursor(true, false);

            groupList.clear();
            while (c.moveToNext()) {
                final int groupId = c.getInt(c.getColumnIndex("_id"));
                final String groupName = db.getGroupName(groupId);
                groupList.add(new GroupHolder(groupId, groupName, false));
            }
            c.close();
            db.close();
            handler.sendEmptyMessage(DRAW_LIST);
        }
    };

    private final Runnable deleteThread = new Runnable() {

        @Override
        public void run() {

            SpeciesDB db = new SpeciesDB(ctx).open(true);
            // The current group id is read once, before any deletion.
            final int currentGroup = settings.getGroupId();

            // Keeps the screen dimly on during deletion and VACUUM. The timeout is 10 × 60 × 1000
            // = 600,000 ms, after which the lock releases itself.
            WakeLock wl = null;
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "BrileTia:MyWakeLock");
                wl.acquire(10 * 60 * 1000L /*10 minutes*/);
            }

            for (GroupHolder gh : groupList) {
                if (gh.isSelected()) {
                    messageText = gh.getGroupName();
                    handler.sendEmptyMessage(SHOW_MESSAGE);
                    final int groepId = gh.getGroupId();

                    // The current group is skipped and flagged instead of deleted.
                    if (groepId == currentGroup) {
                        error = true;
                    } else {
                        db.deleteGroupById(groepId);
                    }
                }
            }

            // VACUUM runs after all deletions, with a message telling the user it may take several
            // minutes.
            messageText = getString(R.string.VACUUM) + "\n" + getString(R.string.SEVERAL_MINUTES);
            handler.sendEmptyMessage(SHOW_MESSAGE);
            db.executesql("VACUUM");
            db.close();

            // isHeld is checked because the timeout may already have released the lock.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
            // FINISH is posted only after the database is closed, so a reload triggered by it
            // opens a fresh connection.
            handler.sendEmptyMessage(FINISH);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The deleteall item asks for confirmation first, and the real work happens in
        // onConfirmDialog under CLEAR_SPECIES.
        if (item.getItemId() == R.id.deleteall) {
            Dialogs.confirmDialog(this,
                    CLEAR_SPECIES,
                    R.string.DELETE_ALL_SPECIESGROUPS,
                    R.string.CLEAR_SPECIES_WARNING);
            return true;
        }
        return false;
    }

    @Override
    public void onConfirmDialog(final int requestCode, final int returnCode) {
        switch (requestCode) {

            case DELETE:
                if (returnCode == Activity.RESULT_OK) {
                    error = false;
                    // An empty progress dialog appears at once, so the user sees progress before
                    // the first SHOW_MESSAGE arrives.
                    pd = ProgressDialog.show(ctx, "", "", true, false);
                    new Thread(deleteThread).start();
                }
                break;

            case CLEAR_SPECIES:
                if (returnCode == Activity.RESULT_OK) {
                    // On success, the cache is deleted, the sound groups setting is cleared, and
                    // RESULT_OK with a "restart" extra goes back to the caller. On failure only a
                    // toast appears and the screen stays open.
                    if (SpeciesDB.deleteDatabase(ctx)) {
                        CacheDB.delete(ctx);
                        settings.setSoundGroups("");
                        final Intent intent = getIntent();
                        intent.putExtra("restart", "restart");
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        ToastCompat.makeText(ctx,
                                R.string.ERROR_DELETE_ALL_SPECIESGROUPS, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Holds one row's group id, display name and selection flag, shared between the list drawing
     * and the delete thread.
     */
    private static class GroupHolder {
        private int groupId;
        private String groupName;
        private boolean selected;

        public GroupHolder(int groupId, String groupName, boolean selected) {
            setGroupId(groupId);
            setGroupName(groupName);
            setSelected(selected);
        }

        public int getGroupId() {
            return groupId;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
