package com.zentaro.ipcviewer.common.userinterface.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Shows a timetable of 7 days by 96 quarter-hours as a grid of 8 columns: the first row holds the
 * day names (Sunday first, as ScheduleDay), the first column the quarter start times, and each
 * other cell is dark when its quarter is set and bright otherwise.
 */
public class EditScheduleAdapter extends BaseAdapter {

    private Context _context;
    private boolean[][] _timetable;
    private String[] _dayNames;

    public EditScheduleAdapter(Context context, boolean[][] timetable) {
        super();
        if (context == null || timetable == null) {
            throw new NullPointerException();
        }
        _context = context;
        // The activity changes this array in place and then calls notifyDataSetChanged.
        _timetable = timetable;
        _dayNames = new DateFormatSymbols().getShortWeekdays();
    }

    @Override
    public int getCount() {
        // 8 columns × (1 header row + 96 quarters)
        return 8 * 97;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;

        if (cell == null) {
            cell = new TextView(_context);
            cell.setGravity(Gravity.CENTER);
            cell.setMinHeight((int) (24 * _context.getResources().getDisplayMetrics().density));
        }

        // Same layout as EditScheduleActivity's click handling: position 9 is quarter 0 of Sunday.
        int column = position % 8;
        int line = position / 8;

        if (line == 0) {
            // Calendar.SUNDAY is 1, so column 1 gives Sunday; the corner cell stays empty.
            cell.setText(column > 0 ? _dayNames[Calendar.SUNDAY + column - 1] : "");
            cell.setBackground(null);
        }
        else if (column == 0) {
            cell.setText(String.format("%02d:%02d", (line - 1) / 4, (line - 1) % 4 * 15));
            cell.setBackground(null);
        }
        else {
            cell.setText("");
            cell.setBackgroundResource(_timetable[column - 1][line - 1] ? R.color.common_legend_field_dark : R.color.common_legend_field_bright);
        }

        return cell;
    }
}
