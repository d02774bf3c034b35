/*
 * Shows a dialog asking the user to rate the app, unless the stored rate date lies in the future.
 * Each button moves that date forward (later by two weeks, cancel by four weeks, rate by 84 days)
 * and persists the model through setModel. The rate button then opens the store page for the
 * package name, falling back from the market scheme to the web store and finally to an error
 * report. The static _alertDialog holds the last shown dialog so closeRateDialog can dismiss it.
 */
package com.zentaro.ipcviewer.common.miscellaneous;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.R;

import java.util.Date;

public class RateHelper
{
	/**
	 * Fourteen days is 1,209,600,000 ms, computed in int arithmetic. It fits below
	 * Integer.MAX_VALUE (2,147,483,647), but a larger int-only product would overflow before being
	 * widened to long.
	 */
	private static long DATETIME_2_WEEKS_IN_MILLIS = 14 * 24 * 60 * 60 * 1000;
	private static long DATETIME_4_WEEKS_IN_MILLIS = 2 * DATETIME_2_WEEKS_IN_MILLIS;
	/**
	 * Three times four weeks is 84 days, or 7,257,600,000 ms. This is computed as a long because
	 * the multiplier is a long field.
	 */
	private static long DATETIME_3_MONTH_IN_MILLIS = 3 * DATETIME_4_WEEKS_IN_MILLIS;
	private static AlertDialog _alertDialog;


	//
	// #region Technische Implementation
	//

	public static void showRateDialog(final AppCompatActivity activity)
	{
		// A stored rate date of 0 or any past time lets the dialog show.
		if (ApplicationEx.getApplication().getModel().getRateDate() > new Date().getTime())
		{
			return;
		}

		//builder mit Args
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		//layout Setup
		LayoutInflater.from(activity);

		builder.setTitle(Branding.getString(R.string.RateDialog_HeaderText));

		builder.setPositiveButton(Branding.getString(R.string.RateDialog_ButtonNow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int id) {

				ApplicationEx.getApplication().getModel().setRateDate(new Date().getTime() + DATETIME_3_MONTH_IN_MILLIS);
				ApplicationEx.getApplication().setModel();

				try
				{
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
				}
				catch (ActivityNotFoundException ae1)
				{
					try
					{
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
					}
					catch (ActivityNotFoundException ae2)
					{
						// Reached only when no activity handles either the market scheme or the
						// web URL.
						ErrorHelper.reportError(activity, R.string.SpaceView_Error_Title, R.string.SpaceView_Error_Text, activity.getString(R.string.Branded_Website));
					}
				}
			}
		});

		builder.setNeutralButton(Branding.getString(R.string.RateDialog_ButtonLater), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int id) {
				ApplicationEx.getApplication().getModel().setRateDate(new Date().getTime() + DATETIME_2_WEEKS_IN_MILLIS);
				ApplicationEx.getApplication().setModel();
			}
		});

		builder.setNegativeButton(Branding.getString(R.string.RateDialog_ButtonCancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int id) {
				ApplicationEx.getApplication().getModel().setRateDate(new Date().getTime() + DATETIME_4_WEEKS_IN_MILLIS);
				ApplicationEx.getApplication().setModel();
			}
		});

		//create Dialog
		_alertDialog = builder.show();

	}

	public static void closeRateDialog()
	{
		if (_alertDialog != null)
		{
			_alertDialog.dismiss();
			// Clearing the reference makes repeated calls do nothing until another dialog is
			// shown.
			_alertDialog = null;
		}
	}

	//
	// #endregion
	//
}
