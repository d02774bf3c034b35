/*
 * Edits the alarm and FTP time tables of the first camera through EditScheduleActivity's grid,
 * toggling cells by position. The test checks that changes reach the camera's schedule only when
 * Save is chosen from the menu. The grid has eight columns and 97 rows: a header row and a first
 * column of labels frame seven days by 96 quarter hours.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.ScheduleDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditScheduleActivityTest {

    /**
     * Opens the screen for camera index 0 and the given schedule type, and runs it through setup.
     */
    private ActivityController<EditScheduleActivity> open(int type) {
        Intent intent = new Intent(ApplicationEx.getApplication(), EditScheduleActivity.class)
                .putExtra(EditScheduleActivity.EXTRA_CAMERAIDX, 0)
                .putExtra(EditScheduleActivity.EXTRA_SCHEDULETYPE, type);
        return Robolectric.buildActivity(EditScheduleActivity.class, intent).setup();
    }

    private static void click(GridView grid, int column, int line) {
        // Cells are numbered row by row, eight per row, so column 1 of row 1 is position 9. Row r
        // (counting from 1) stands for quarter hour r - 1, so row 34 is 33 × 15 = 495 minutes,
        // which is 08:15.
        int position = line * 8 + column;
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void togglesAreSavedOnlyWithSave() {
        Camera camera = new Camera();
        // The new camera has to sit at index 0 of the model, the index the intent names.
        ApplicationEx.getApplication().getModel().getCameras().add(camera);

        EditScheduleActivity activity = open(EditScheduleActivity.SCHEDULETYPE_ALARM).get();
        GridView grid = activity.findViewById(R.id.timeTable);
        assertEquals(8, grid.getNumColumns());
        assertEquals(8 * 97, grid.getAdapter().getCount());
        // header row of days, first column of quarter hours
        assertEquals("Sun", ((TextView) grid.getAdapter().getView(1, null, grid)).getText().toString());
        assertEquals("08:15", ((TextView) grid.getAdapter().getView(34 * 8, null, grid)).getText().toString());

        click(grid, 1, 1);                 // Sunday 00:00
        click(grid, 3, 0);                 // all of Tuesday
        click(grid, 3, 0);                 // Tuesday again: all on, so all off
        click(grid, 0, 5);                 // 01:00 on every day
        click(grid, 4, 0);                 // all of Wednesday
        int dark = activity.getResources().getColor(R.color.common_legend_field_dark);
        // Cell 9 is Sunday 00:00, switched on above, and it shows the dark legend colour.
        assertEquals(dark, ((ColorDrawable) grid.getAdapter().getView(9, null, grid).getBackground()).getColor());
        // Until Save, the camera still holds the old value.
        assertFalse(camera.getAlarmSettings().getSchedule().getTimetable()[ScheduleDay.SUN][0]);

        shadowOf(activity).clickMenuItem(R.id.mnuSave);
        assertTrue(activity.isFinishing());
        boolean[][] alarm = camera.getAlarmSettings().getSchedule().getTimetable();
        assertTrue(alarm[ScheduleDay.SUN][0]);
        assertFalse(alarm[ScheduleDay.MON][0]);
        // Row 5, quarter-hour index 4, was switched on for all seven days through its first-column
        // label.
        for (int day = 0; day < 7; day++) {
            assertTrue(alarm[day][4]);
        }
        // Tuesday was toggled on and then off as a whole, so its slot 50 is off; Wednesday's last
        // slot, 95, is on.
        assertFalse(alarm[ScheduleDay.TUE][50]);
        assertTrue(alarm[ScheduleDay.WED][95]);

        // the FTP table: the corner toggles everything, leaving without Save keeps the schedule
        ActivityController<EditScheduleActivity> ftp = open(EditScheduleActivity.SCHEDULETYPE_FTP);
        click((GridView) ftp.get().findViewById(R.id.timeTable), 0, 0);
        // Destroying the screen without Save drops the corner toggle.
        ftp.pause().stop().destroy();
        assertFalse(camera.getFtpSettings().getSchedule().getTimetable()[ScheduleDay.FRI][20]);
        ftp = open(EditScheduleActivity.SCHEDULETYPE_FTP);
        click((GridView) ftp.get().findViewById(R.id.timeTable), 0, 0);
        shadowOf(ftp.get()).clickMenuItem(R.id.mnuSave);
        assertTrue(camera.getFtpSettings().getSchedule().getTimetable()[ScheduleDay.FRI][20]);
        // The alarm table is separate from the FTP table and is left unchanged by the FTP edit.
        assertFalse(camera.getAlarmSettings().getSchedule().getTimetable()[ScheduleDay.FRI][20]);
    }
}
