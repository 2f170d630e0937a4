/*
 * Lists stored speech aliases and lets the user add or delete them. showList rebuilds the rows
 * from regionDB on create, after a successful return from SpeechAliasAddActivity and after a
 * confirmed delete. Deletion arrives through the DialogReturner callback, which removes the alias
 * held in the static deleteAlias field.
 */
package org.briletia.speech;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;
import org.briletia.views.SpeechAliasLine;

public class SpeechAliasListActivity extends MyActivity implements DialogReturner {

    /**
     * Request code for the add screen; onActivityResult refreshes only for this code combined with
     * RESULT_OK.
     */
    private static final int ADD_SPEECH_ALIAS = 999;
    public static final int ASK_DELETE_ALIAS = 99;
    /**
     * Public and static, so code outside this activity can set it; onConfirmDialog deletes
     * whatever alias it holds when the confirmation arrives.
     */
    public static String deleteAlias = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speech_alias_list);
        showList();
    }
    private void showList() {
        final Cursor cursor = regionDB.getSpeechAliasses();
        final LinearLayout llMain = findViewById(R.id.llMain);

        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        llMain.removeAllViews();
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            String alias = cursor.getString(cursor.getColumnIndexOrThrow("alias"));
            llMain.addView(new SpeechAliasLine(ctx, name, alias));
        }
        // The cursor is closed only after every row has been read into a view.
        cursor.close();
        // The no-aliases notice shows only when the cursor produced no rows.
        findViewById(R.id.llNoAliases).setVisibility(llMain.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }
    @Override
    public void onConfirmDialog(int requestCode, int resultId) {
        // Only a delete request confirmed with RESULT_OK acts; the list is refreshed after both
        // success and failure, each with its own toast.
        if (requestCode == ASK_DELETE_ALIAS) {
            if (resultId == Activity.RESULT_OK) {
                if (regionDB.deleteSpeechAlias(deleteAlias)) {
                    ToastCompat.makeText(ctx, R.string.DELETE_SUCCEEDED, Toast.LENGTH_SHORT).show();
                } else {
                    ToastCompat.makeText(ctx, R.string.DELETE_FAILED, Toast.LENGTH_SHORT).show();
                }
                showList();
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.speech_alias_menu, menu);
        F.setMenuItemsWhite(ctx, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any other item returns false, so it is not reported as handled.
        if (item.getItemId() == R.id.add) {
            Intent intent = new Intent(ctx, SpeechAliasAddActivity.class);
            startActivityForResult(intent, ADD_SPEECH_ALIAS);
            return true;
        }
        return false;
    }
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == ADD_SPEECH_ALIAS) {
            if (resultCode == Activity.RESULT_OK) {
                showList();
            }
        }
    }

}
