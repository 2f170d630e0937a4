/*
 * Shows one file as a themed row with its name and formatted size, a tap-to-toggle options panel,
 * a delete action and a checkbox. The File is stored as the view tag and returned by getFile. The
 * delete action hands the file to ShowFilesActivity through its static deleteFile field and asks
 * the hosting context, which must be a DialogReturner, for confirmation with request code 99.
 */
package org.briletia.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;

import java.io.File;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.activities.ShowFilesActivity;
import org.briletia.fonts.TextViewRobotoRegular;
import org.briletia.utilities.F;

public class FileLine extends Line {

    private final File file;
    private TextViewRobotoRegular tvFile;

    public FileLine(Context ctx, File file) {
        super(ctx);
        this.file = file;
        initializeViews();
    }

    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        inflater.inflate(R.layout.file_line, this);
        setTag(file);
        tvFile = findViewById(R.id.tvFile);
        setColor();
        findViewById(R.id.rl).setOnClickListener(view -> hideShowMenu());
        findViewById(R.id.slDeleteFile).setOnClickListener(view -> deleteFile());
        setFile();
    }

    public void setFile() {
        long fileLength = file.length();
        // The length is read from disk on each call, and java.io.File reports 0 for a missing
        // file; the label is the name followed by F.fileSize of that length in parentheses.
        tvFile.setText(file.getName() + " (" + F.fileSize(fileLength) + ")");
    }

    private void hideShowMenu() {
        // Flips llOptions from GONE to VISIBLE; any other state, INVISIBLE included, becomes GONE.
        findViewById(R.id.llOptions).setVisibility(findViewById(R.id.llOptions).getVisibility() == GONE ? VISIBLE : GONE);
    }

    private void deleteFile() {
        // The file is stored in a static field before the dialog opens, because the dialog call
        // itself carries only code 99 and the message, not the file.
        ShowFilesActivity.deleteFile = file;
        Dialogs.confirmDialog((DialogReturner) ctx, 99, R.string.QUESTION, ctx.getString(R.string.SURE_DELETE_FILE).replace("%1", file.getName()));
    }

    public File getFile() {
        return file;
    }

    public void setChecked(boolean b) {
        ((CheckBox) findViewById(R.id.cbDelete)).setChecked(b);
    }

    public boolean isChecked() {
        return ((CheckBox) findViewById(R.id.cbDelete)).isChecked();
    }
}
