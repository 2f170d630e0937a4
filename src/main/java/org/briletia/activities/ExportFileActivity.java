/*
 * Offers actions for one or more exported files passed in the extras: viewing the first file in
 * another app, or mailing all of them. The "filename" extra holds semicolon-separated paths,
 * "action" a MIME type for viewing, "options" a bit mask for which rows appear, and "text" an
 * optional mail body. Without extras or a filename the screen closes at once.
 */
package org.briletia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

import org.briletia.R;
import org.briletia.fonts.TextViewRobotoBold;
import org.briletia.utilities.F;
import org.briletia.views.MyActivity;

public class ExportFileActivity extends MyActivity {

    private String filenames;
    private String openAction;
    private String text;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_file);

        if (bundle == null) {
            this.finish();
            return;
        }

        filenames = bundle.getString("filename");

        if (filenames == null) {
            this.finish();
            return;
        }

        openAction = bundle.getString("action");

        // Example: options 5 shows both rows, 4 only the show row, 1 only the mail row, and 0
        // neither.
        int options = bundle.getInt("options");
        text = bundle.getString("text");

        // option bits: 4 = show, 1 = e-mail
        findViewById(R.id.trShow).setVisibility((options & 4) == 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.trMail).setVisibility((options & 1) == 0 ? View.GONE : View.VISIBLE);

        // split drops trailing empty parts, so "a.csv;b.csv;" counts 2 and the title reads "2"
        // followed by the files word.
        int nrFiles = filenames.split(";").length;

        if (nrFiles == 1) {
            ((TextViewRobotoBold) findViewById(R.id.tvTitle)).setText(filenames);

        } else {
            ((TextViewRobotoBold) findViewById(R.id.tvTitle)).setText(nrFiles + " " + getString(R.string.FILES));
        }
    }

    public void onClick(View v) {

        if (v.getId() == R.id.ibShow) {

            // task with correct intent?
            Uri fileUri = F.uriFromFile(ctx, new File(filenames.split(";")[0]));
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // The file URI is attached only together with a type, so without an action value the
            // intent carries no data.
            if (openAction != null && openAction.length() > 0) {
                intent.setDataAndType(fileUri, openAction);
            }

            // read permissions
            try {
                // setFlags replaces any existing flags with the read grant, so the receiving app
                // may read the URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
            catch (Exception e) {
                F.debugLog(ctx, "export show", e);
                ToastCompat.makeText(ctx, getString(R.string.FAILED) + ": " + e, Toast.LENGTH_SHORT).show();
            }
        }

        if (v.getId() == R.id.ibMail) {
            // The mail goes to the address stored in settings, and every path is turned into a URI
            // by F.uriFromFile.
            final String[] recipients = new String[]{settings.getEmailAdress()};

            Intent email;

            ArrayList<Uri> uris = new ArrayList<>();

            for (String filename : filenames.split(";")) {

                Uri fileUri = F.uriFromFile(ctx, new File(filename));

                uris.add(fileUri);
            }

            email = new Intent(Intent.ACTION_SEND_MULTIPLE);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, recipients);
            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.MAIL_FROM_BRILETIA));

            if (text != null) {
                email.putExtra(Intent.EXTRA_TEXT, text);
            }

            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A chooser lets the user pick the mail app, and the read grant added above lets that
            // app open the attached URIs.
            startActivity(Intent.createChooser(email, getString(R.string.SEND_EMAIL_WITH)));
        }
    }
}
