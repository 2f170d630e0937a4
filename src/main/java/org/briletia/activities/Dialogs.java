/*
 * Static helpers that build and show AlertDialogs with the app's icons. They report the user's
 * choice in one of several ways: no action, finishing the given Activity, sending RESPONSE_OK to a
 * Handler, or calling DialogReturner.onConfirmDialog with the caller's id. Overloads that take a
 * string resource id look up the text and delegate to the String version. Every dialog except
 * confirmDialog is not cancelable, so its OK button is the only way out. An exception thrown
 * inside a try while building or showing a dialog is caught and logged rather than passed to the
 * caller.
 */
package org.briletia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import org.briletia.DialogReturner;
import org.briletia.R;
import org.briletia.utilities.F;

public class Dialogs {

    /**
     * The what value that notifyDialogWithHandler sends when OK is pressed; the receiving handler
     * must test for it.
     */
    public static final int RESPONSE_OK = 9876;

    private final static int IC_INFO = R.drawable.circle_info;
    private final static int IC_QUESTION = R.drawable.circle_question;
    private final static int IC_ALERT = R.drawable.alert;

    /**
     * OK only dismisses the dialog and leaves the activity open.
     */
    public static void notifyDialogWithoutFinish(final Activity ctx, String title, String msg) {
        try {

            new AlertDialog.Builder(ctx)
                    .setIcon(IC_INFO)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.OK, (dialog, whichButton) -> {
                    })
                    .setCancelable(false)
                    .show();
        }
        catch (Exception e) {
            F.debugLog(ctx, "notifyDialogWithoutFinish", e);
        }
    }

    /**
     * OK finishes the activity passed in, so pass the screen that is meant to close.
     */
    public static void notifyDialogWithFinish(final Activity ctx, String title, String msg) {
        try {
            new AlertDialog.Builder(ctx)
                    .setIcon(IC_INFO)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.OK, (dialog, whichButton) -> ctx.finish())
                    .setCancelable(false)
                    .show();

        } catch (Exception e) {
            F.debugLog(ctx, "notifyDialogWithFinish", e);
        }
    }

    public static void notifyDialogWithHandler(final Activity ctx, String title, String msg, final Handler handler) {
        try {

            new AlertDialog.Builder(ctx)
                    .setIcon(IC_INFO)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.OK, (dialog, whichButton) -> handler.sendEmptyMessage(RESPONSE_OK))
                    .setCancelable(false)
                    .show();
        }
        catch (Exception e) {
            F.debugLog(ctx, "notifyDialogWithoutFinish", e);
        }
    }

    /**
     * dr is cast to Context here, outside any try, so it must be a Context; the String overload
     * also casts it to Activity as the dialog's owner.
     */
    public static void okConfirmDialog(final DialogReturner dr, final int id,int idTitle, int idQuestion) {
        okConfirmDialog(dr, id, idTitle, ((Context) dr).getString(idQuestion));
    }

    public static void okConfirmDialog(final DialogReturner rd, final int id, int idTitle, String question) {

        try {

            new AlertDialog.Builder((Activity) rd)
                    .setIcon(IC_INFO)
                    .setTitle(idTitle)
                    .setMessage(question)
                    .setPositiveButton(R.string.OK, (dialog, whichButton) -> {
                        // Only RESULT_OK can be delivered, since there is no other button and the
                        // dialog cannot be cancelled.
                        rd.onConfirmDialog(id, Activity.RESULT_OK);
                    })
                    .setCancelable(false)
                    .show();
        }
        catch (Exception e) {
            F.debugLog((Context) rd, "okConfirmDialog", e);
        }
    }

    public static void notifyDialogWithFinish(final Activity ctx, int idTitle, int idQuestion) {
        notifyDialogWithFinish(ctx, idTitle, ctx.getString(idQuestion));
    }

    public static void notifyDialogWithFinish(final Activity ctx, int idTitle, String question) {
        try {

            new AlertDialog.Builder(ctx)
                    .setIcon(IC_INFO)
                    .setTitle(idTitle)
                    .setMessage(question)
                    .setPositiveButton(R.string.OK, (dialog, whichButton) -> ctx.finish())
                    .setCancelable(false)
                    .show();
        }
        catch (Exception e) {
            F.debugLog(ctx, "notifyDialogWithFinish", e);
        }
    }

    public static void messageDialog(final Activity ctx, final int idTitle, final int idQuestion) {
        messageDialog(ctx, idTitle, ctx.getString(idQuestion));
    }

    public static void messageDialog(final Activity ctx, final int param_idTitle, final String question) {
        try {

            new AlertDialog.Builder(ctx)
                    .setIcon(IC_INFO)
                    .setTitle(param_idTitle)
                    .setMessage(question)
                    .setPositiveButton(R.string.OK, (dialog, whichButton) -> {
                    })
                    .setCancelable(false)
                    .show();
        }
        catch (Exception e) {
            F.debugLog(ctx, "messageDialog", e);
        }
    }

    public static void confirmDialog(final DialogReturner dr, final int id, int idTitle, int idQuestion) {
        confirmDialog(dr, id, idTitle, ((Context) dr).getString(idQuestion));
    }

    /**
     * Yes and No both call back with the same id, with RESULT_OK or RESULT_CANCELED. This dialog
     * is cancelable, and dismissing it with Back calls neither.
     */
    public static void confirmDialog(final DialogReturner dr, final int id, int idTitle, String question) {
        try {
            new AlertDialog.Builder((Activity) dr)
                    .setIcon(IC_QUESTION)
                    .setTitle(idTitle)
                    .setMessage(question)
                    .setPositiveButton(R.string.YES, (dialog, whichButton) -> dr.onConfirmDialog(id, Activity.RESULT_OK))
                    .setNegativeButton(R.string.NO, (dialog, whichButton) -> dr.onConfirmDialog(id, Activity.RESULT_CANCELED))
                    .show();
        }
        catch (Exception e) {
            F.debugLog((Context) dr, "confirmDialog", e);
        }

    }
}
