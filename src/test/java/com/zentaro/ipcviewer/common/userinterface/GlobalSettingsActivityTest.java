/*
 * Loads GlobalSettingsActivity from a model of five cameras and stored settings. It edits the
 * switches and the widget camera marks, saves through the menu, and checks the saved
 * GlobalSettings, the crash-report preference and a placed widget's text. The helpers marks and
 * tap read and click the rows of the widget list, which allows at most four marked cameras.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.GlobalSettings;
import com.zentaro.ipcviewer.common.userinterface.widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsActivityTest {

    /** Which rows carry the widget mark, e.g. "-x---". */
    static String marks(GlobalSettingsActivity activity) {
        // Idling first applies pending UI updates, so the marks reflect the last tap.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = activity.findViewById(R.id.widgetList);
        String marks = "";
        for (int i = 0; i < rows.getChildCount(); i++) {
            ImageView check = rows.getChildAt(i).findViewById(R.id.widgetCameraCheck);
            // One character per row, in row order: x for the active check drawable, - for anything
            // else.
            marks += shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.symbol_check_active ? "x" : "-";
        }
        return marks;
    }

    static void tap(GlobalSettingsActivity activity, int row) {
        ((LinearLayout) activity.findViewById(R.id.widgetList)).getChildAt(row).performClick();
    }

    @Test
    public void switchesAndWidgetCamerasAreLoadedAndSaved() throws Exception {
        for (int i = 1; i <= 5; i++) NavigationTest.addCamera("cam" + i, 0);
        NavigationTest.model().getCameras().get(0).setMegraCloudEndpoint("endpoint-1");
        // The widget list names cam2 as cam2.local, so only row 1 starts marked, giving -x---.
        NavigationTest.model().setGlobalSettings(new GlobalSettings(true, false, new ArrayList<>(Arrays.asList("cam2.local"))));
        // Stored as false, so the switch should start unchecked and the save below can be seen
        // turning it true.
        PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getApplication()).edit().putBoolean("crashlyticsEnabled", false).commit();
        // The widget is placed before the screen opens so its view can be checked after saving.
        int widget = shadowOf(AppWidgetManager.getInstance(ApplicationEx.getApplication())).createWidget(WidgetProvider.class, R.layout.widget);

        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        Switch snapshots = activity.findViewById(R.id.enableSnapshotMobileConnection);
        Switch displayOn = activity.findViewById(R.id.enableDisplayAlwaysOnLiveView);
        Switch crashReports = activity.findViewById(R.id.enableCrashlyticsView);
        assertTrue(snapshots.isChecked());
        assertFalse(displayOn.isChecked());
        assertFalse(crashReports.isChecked());
        assertEquals("-x---", marks(activity));

        // at most four: the fifth is refused, taking one off still works
        tap(activity, 0);
        tap(activity, 2);
        tap(activity, 3);
        assertEquals("xxxx-", marks(activity));
        // Rows 0 to 3 are already marked, so a tap on row 4 would make five and is ignored.
        tap(activity, 4);
        assertEquals("xxxx-", marks(activity));
        tap(activity, 3);
        assertEquals("xxx--", marks(activity));

        snapshots.setChecked(false);
        crashReports.setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.mnuSave);
        shadowOf(Looper.getMainLooper()).idle();

        GlobalSettings saved = NavigationTest.savedModel().getGlobalSettings();
        assertFalse(saved.getSnapshotWithMobileConnection());
        assertFalse(saved.getDisplayAlwaysOnLiveView());
        // Marked rows 0, 1 and 2 are saved in row order, not tap order. cam1 appears by its cloud
        // endpoint rather than a .local name.
        assertEquals(Arrays.asList("endpoint-1", "cam2.local", "cam3.local"), saved.getWidgetCameraList());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("crashlyticsEnabled", false));
        assertTrue(activity.isFinishing());
        // the placed widget shows the new choice
        TextView shown = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widget).findViewById(R.id.widgetText);
        // The widget shows the names of the saved cameras, one per line.
        assertEquals("cam1\ncam2\ncam3", shown.getText().toString());
    }
}
