/*
 * Stand-in for the RateThisApp library (com.kobakei:ratethisapp), which no registry serves. It
 * holds only the call the app makes: a small "rate this app" dialog that stops asking once it is
 * rated or refused (rta_opt_out in the "RateThisApp" preferences).
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {

    private static final String PREFS = "RateThisApp";

    /**
     * Shows the dialog unless the user has already rated or said never.
     */
    public static void showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("rta_opt_out", false)) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it?")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String id = "?id=" + context.getPackageName();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + id)));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details" + id)));
                        }
                        prefs.edit().putBoolean("rta_opt_out", true).apply();
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("rta_opt_out", true).apply();
                    }
                })
                .show();
    }
}
