/*
 * Both the decision and the dialog depend on two Preference values, a show flag and a stored time.
 * Rate and never both call updateRateShow, rate then opens this package's market page, and later
 * calls updateRateTime.
 */
package com.brirario.shared.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;

import com.brirario.shared.R;
import com.brirario.shared.utils.Preference;

/**
 * Rate prompt. The constructor decides and shows it: only while it has not been stopped, and
 * only when three days have passed since the first run or the last "later".
 */
public class RateMe {

    /**
     * Three days in milliseconds: 3 × 86,400,000 = 259,200,000.
     */
    private static final long INTERVAL = 3 * DateUtils.DAY_IN_MILLIS;

    public RateMe(final Context context) {
        final Preference preference = new Preference(context);
        // For example, a stored time two days ago gives 172,800,000 ms, below the interval, so no
        // dialog appears. From three days on, with the flag set, the dialog is built.
        if (!preference.getRateShow() || System.currentTimeMillis() - preference.getRateTime() < INTERVAL) {
            return;
        }
        Resources resources = context.getResources();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialog);
        alertDialogBuilder.setTitle(resources.getString(R.string.rate_title));
        alertDialogBuilder.setMessage(resources.getString(R.string.rate_message));
        alertDialogBuilder.setPositiveButton(resources.getString(R.string.label_rate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The flag is updated before the store is opened, so this choice is saved even if
                // starting that activity fails.
                preference.updateRateShow();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                context.startActivity(intent);
            }
        });
        alertDialogBuilder.setNeutralButton(resources.getString(R.string.label_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                preference.updateRateTime();
            }
        });
        alertDialogBuilder.setNegativeButton(resources.getString(R.string.label_never), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                preference.updateRateShow();
            }
        });
        // The dialog is shown on the given context, so that context must be able to host a dialog,
        // such as an Activity.
        alertDialogBuilder.create().show();
    }
}
