/*
 * Shows one speech alias row with its name, its alias and a delete icon, and tags the row with the
 * alias. Tapping delete stores the alias in SpeechAliasListActivity's static deleteAlias and opens
 * a confirmation dialog on the hosting context, which must implement DialogReturner.
 */
package org.briletia.views;

import android.content.Context;
import android.view.LayoutInflater;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.activities.Dialogs;
import org.briletia.fonts.TextViewRobotoRegular;
import org.briletia.speech.SpeechAliasListActivity;

public class SpeechAliasLine extends Line {

    private final String name;
    private final String alias;

    public SpeechAliasLine(Context context, String name, String alias) {
        super(context);
        this.name = name;
        this.alias = alias;
        // Inflates and fills the row only after both fields are set.
        initializeViews();
    }

    private void initializeViews() {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.speech_alias_line, this);
            //Tag
            setTag(alias);
            //Views
            TextViewRobotoRegular tvName = (TextViewRobotoRegular)findViewById(R.id.tvName);
            TextViewRobotoRegular tvAlias = (TextViewRobotoRegular)findViewById(R.id.tvAlias);

            // Name and alias are fixed at construction; there are no setters.
            tvName.setText(name);
            tvAlias.setText(alias);

            //Colors
            setColor();

            //Listeners
            findViewById(R.id.ivDelete).setOnClickListener(view -> deleteSpeechAlias());
        }
    }

    private void deleteSpeechAlias() {
        // The alias is stored statically before the dialog opens with request code 99; "%1" in the
        // message is replaced by the alias.
        SpeechAliasListActivity.deleteAlias = alias;
        // The cast fails with a ClassCastException if the context does not implement
        // DialogReturner.
        Dialogs.confirmDialog((DialogReturner)ctx, 99, R.string.QUESTION, ctx.getString(R.string.SURE_DELETE_ALIAS).replace("%1", alias));
    }

}
