/*
 * Presents a boolean grid of motion sections, rows by columns, as grid cells: one cell per entry,
 * bright where the flag is set and dark where it is not. Cell size comes from
 * setMotionSectionsSize, which must be called before the grid lays out its cells; until then every
 * cell gets zero width and height.
 */
package com.zentaro.ipcviewer.common.userinterface.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.MotionSections;

public class MotionSectionAdapter extends BaseAdapter {

    /**
     * Indexed as [row][column]. It must be at least MOTIONSECTION_ROWS by MOTIONSECTION_COLUMNS,
     * because getView reads every position up to the count.
     */
    private boolean[][] _motionsSections;
    private Context _context;
    private int _motionSectionWidth;
    private int _motionSectionHeight;

    public MotionSectionAdapter(Context context, boolean[][] motionsSections) {
        super();
        if (context == null || motionsSections == null) {
            throw new NullPointerException();
        }
        _motionsSections = motionsSections;
        _context = context;
        _motionSectionWidth = 0;
        _motionSectionHeight = 0;
    }

    @Override
    public int getCount() {
        if (_motionsSections != null) {
            // The count comes from the constants, not from the array's length.
            return MotionSections.MOTIONSECTION_ROWS * MotionSections.MOTIONSECTION_COLUMNS;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View layout = convertView;

        if (null == layout) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = inflater.inflate(R.layout.motion_section, parent, false);
        }

        // Row-major mapping; with 4 columns, position 9 gives row 2, column 1.
        int i = position / MotionSections.MOTIONSECTION_COLUMNS; // Row
        int j = position % MotionSections.MOTIONSECTION_COLUMNS; // Column

        boolean isMotionSection = _motionsSections[i][j];

        // New LayoutParams are applied on every call so recycled cells take the current size.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                _motionSectionWidth,
                _motionSectionHeight);

        RelativeLayout relativeLayout = (RelativeLayout) layout.findViewById(R.id.motionSectionsContainer);
        relativeLayout.setLayoutParams(lp);
        View v = layout.findViewById(R.id.motionSectionView);

        if (isMotionSection) {
            v.setBackgroundResource(R.color.common_legend_field_bright);
        } else {
            v.setBackgroundResource(R.color.common_legend_field_dark);
        }
        return layout;
    }

    public void setMotionSectionsSize(int width, int height) {
        // Integer division drops the remainder; for example, 100 px over 8 columns gives 12 px
        // cells, leaving 4 px unused.
        _motionSectionWidth = width / MotionSections.MOTIONSECTION_COLUMNS;
        _motionSectionHeight = height / MotionSections.MOTIONSECTION_ROWS;
    }

}
