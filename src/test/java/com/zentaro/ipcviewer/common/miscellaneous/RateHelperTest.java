/*
 * Checks that RateHelper shows its dialog only once the model's rate date has passed, and that
 * each button moves that date forward by its own number of days, as read back from the saved
 * model.
 */
package com.zentaro.ipcviewer.common.miscellaneous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.userinterface.GlobalSettingsActivity;
import com.zentaro.ipcviewer.common.userinterface.NavigationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RateHelperTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Shows the dialog as due, taps the button and returns the saved next date in days from now. */
    static long tap(GlobalSettingsActivity activity, int button) throws Exception {
        // A rate date one second in the past makes the dialog due.
        ApplicationEx.getApplication().getModel().setRateDate(System.currentTimeMillis() - 1000);
        RateHelper.showRateDialog(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.RateDialog_HeaderText), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rounding to whole days absorbs the milliseconds that pass during the test; for example,
        // 14 days less 50 ms divides to about 13.9999 and rounds to 14.
        return Math.round((NavigationTest.savedModel().getRateDate() - System.currentTimeMillis()) / (double) DAY);
    }

    @Test
    public void dialogComesWhenItsDateHasComeAndEachButtonSetsTheNextDate() throws Exception {
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();

        // A date one day ahead is not yet due, so no dialog is shown.
        ApplicationEx.getApplication().getModel().setRateDate(System.currentTimeMillis() + DAY);
        RateHelper.showRateDialog(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Neutral postpones by 14 days, negative by 28 and positive by 84; positive also starts an
        // activity whose data is a market details URI.
        assertEquals(14, tap(activity, DialogInterface.BUTTON_NEUTRAL));
        assertEquals(28, tap(activity, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(84, tap(activity, DialogInterface.BUTTON_POSITIVE));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id="));
    }
}
