/*
 * Turns technical error text into user-facing messages and shows them in an alert dialog. Every
 * public reportError and reportErrorAndClose overload funnels into reportErrorString; the int-body
 * variants first resolve their resource through Branding. The AndClose variants set a flag that
 * finishes the activity once the dialog is dismissed. The body is a base message, optionally
 * joined to an extension that translateError maps from known cloud error codes to branded strings.
 */
package com.zentaro.ipcviewer.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.zentaro.ipcviewer.common.userinterface.BaseActivity;

public class ErrorHelper {

    /**
     * Private constructor: every member is static.
     */
    private ErrorHelper() {
        // just to avoid instantiation
    }

    /**
     * Check if error is transferable to branding specific message.
     *
     * @param errorMessage technical error message
     * @return translated message or (if not translated) the input text
     */
    public static String translateError(String errorMessage) {
        // nothing to do if string empty
        if (errorMessage == null) return errorMessage;

        // Codes are matched as substrings anywhere in the text and checked in this order, so the
        // first listed code present wins; for example, "HTTP 400 MC-RDR-003" yields
        // Error_McRdr003.
        if (errorMessage.indexOf("MC-MAS-002") >= 0)
            return Branding.getString(R.string.Error_McMas002);
        if (errorMessage.indexOf("MC-MAS-004") >= 0)
            return Branding.getString(R.string.Error_McMas004);
        if (errorMessage.indexOf("MC-MAS-005") >= 0)
            return Branding.getString(R.string.Error_McMas005);
        if (errorMessage.indexOf("MC-MAS-013") >= 0)
            return Branding.getString(R.string.Error_McMas013);
        if (errorMessage.indexOf("MC-MAS-017") >= 0)
            return Branding.getString(R.string.Error_McMas017);
        if (errorMessage.indexOf("MC-RDR-003") >= 0)
            return Branding.getString(R.string.Error_McRdr003);
        if (errorMessage.indexOf("MC-RDR-004") >= 0)
            return Branding.getString(R.string.Error_McRdr004);
        // Any text containing this phrase maps to the generic network error message.
        if (errorMessage.indexOf("Transport failed") >= 0)
            return Branding.getString(R.string.Error_Network);

        // Unrecognized text, including an empty string, comes back unchanged.
        return errorMessage;
    }

    public static void reportError(AppCompatActivity context, int strTitleResId, int strBodyBaseResId, String strBodyExtension)
    {
        reportErrorInt(context, strTitleResId, strBodyBaseResId, strBodyExtension, false, null);
    }

    public static void reportError(AppCompatActivity context, int strTitleResId, int strBodyBaseResId, String strBodyExtension,
                                     final DialogInterface.OnClickListener del)
    {
        reportErrorInt(context, strTitleResId, strBodyBaseResId, strBodyExtension, false, del);
    }

    public static void reportError(AppCompatActivity context, int strTitleResId, String strBodyBaseResId, String strBodyExtension)
    {
        reportErrorString(context, strTitleResId, strBodyBaseResId, strBodyExtension, false, null);
    }

    public static void reportError(AppCompatActivity context, int strTitleResId, String strBodyBaseResId, String strBodyExtension,
                                     final DialogInterface.OnClickListener del)
    {
        reportErrorString(context, strTitleResId, strBodyBaseResId, strBodyExtension, false, del);
    }

    public static void reportErrorAndClose(AppCompatActivity context, int strTitleResId, int strBodyBaseResId, String strBodyExtension)
    {
        reportErrorInt(context, strTitleResId, strBodyBaseResId, strBodyExtension, true, null);
    }

    public static void reportErrorAndClose(AppCompatActivity context, int strTitleResId, String strBodyBaseResId, String strBodyExtension)
    {
        reportErrorString(context, strTitleResId, strBodyBaseResId, strBodyExtension, true, null);
    }

    private static void reportErrorInt(AppCompatActivity context, int strTitleResId, int strBodyBaseResId, String strBodyExtension,
                                       boolean terminations, final DialogInterface.OnClickListener del)
    {
        // Resolving the body here lets both overload families share one dialog path.
        reportErrorString(context, strTitleResId, Branding.getString(strBodyBaseResId), strBodyExtension, terminations, del);
    }

    private static void reportErrorString(final AppCompatActivity context, final int strTitleResId, final String strBodyBaseResId, final String strBodyExtension,
                                       final boolean terminations, final DialogInterface.OnClickListener del)
    {
        // A null activity drops the report silently, with no dialog and no finish.
        if (context == null) {
            return;
        }

        // Dialogs must be built and shown on the UI thread, so callers may report from worker
        // threads.
        context.runOnUiThread(new Runnable()  {
            // The activity must be a BaseActivity for the visibility check. When it is not visible
            // nothing happens, so the close variants then leave the activity open too.
            @Override
            public void run() {
                // Do not show an alert box when the current activity is not in foreground.
                if (!((BaseActivity) context).isVisible())
                    return;

                String body = strBodyBaseResId;
                if(strBodyExtension != null && strBodyExtension.length() > 0)
                {
                    // Joining example: base "Connection failed." with extension "Transport failed"
                    // becomes "Connection failed: " plus the branded network error. The trailing
                    // period is dropped before the colon, and an empty base yields only the
                    // translated extension.
                    if(body.endsWith(".")) {
                        body = body.substring(0, body.length() - 1);
                    }
                    if(body.length() > 0) {
                        body += ": ";
                    }

                    body += ErrorHelper.translateError(strBodyExtension);
                }
                final String message = body;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(Branding.getString(strTitleResId));
                builder.setMessage(message);
                // With a null listener the OK button just dismisses the dialog.
                builder.setNegativeButton(Branding.getString(R.string.Common_Ok), del);
                final AlertDialog alert = builder.create();
                // The dismiss listener fires whether the dialog closes by OK or by the back key,
                // so the activity finishes in both cases.
                if (terminations) {
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            context.finish();
                        }
                    });
                }
                alert.show();
            }
        });
    }
}
