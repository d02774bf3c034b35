/*
 * Shows a horizontal row of date labels, one per SeekBarDay, and reports which day the user
 * tapped. setDayList stores the list and notifyDataSetChanged rebuilds the row, adding one child
 * view per day in list order. The click handler and updateDateView rely on that order, because
 * they match child positions to list indexes. The day whose isDayShown() is true is drawn in bold
 * with the focus colour, and all other days are drawn in grey.
 */
package com.zentaro.ipcviewer.common.timeline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.delegates.OnClickDayViewListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class HorizontalDayView
{
    private Context _context;
    private LinearLayout _horizontalLinearLayout;

    private ArrayList<SeekBarDay> _dayList;

    private OnClickDayViewListener _onClickDayViewListener;

    /**
     * Finds the tapped child's position in the layout and uses it as the index into _dayList, so a
     * view that is not a direct child is ignored.
     */
    private OnClickListener dateViewClicked = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int selectedIndex = -1;
            for(int i = 0; i < _horizontalLinearLayout.getChildCount(); i++)
                if(_horizontalLinearLayout.getChildAt(i) == view)
                {
                    selectedIndex = i;
                    break;
                }

            if(selectedIndex < 0)
                return;

            if(_onClickDayViewListener != null)
                _onClickDayViewListener.onClick(_dayList.get(selectedIndex));

        }
    };


    public HorizontalDayView(Context context, LinearLayout linearLayout, HorizontalScrollView horizontalScrollView)
    {
        if(context == null || linearLayout == null || horizontalScrollView == null)
            throw new NullPointerException();

        _context = context;

        _horizontalLinearLayout = linearLayout;
        // A tap on the layout itself is not a child view, so the handler returns without
        // notifying.
        _horizontalLinearLayout.setOnClickListener(dateViewClicked);
    }


    public void setDayList(ArrayList<SeekBarDay> dayList)
    {
        if(dayList == null)
            throw new NullPointerException();

        _dayList = dayList;
        notifyDataSetChanged();
    }


    public void notifyDataSetChanged()
    {
        if(_dayList == null)
            return;

        // The row is rebuilt from scratch, which drops the old child views and their listeners
        // before the new ones are added.
        _horizontalLinearLayout.removeAllViews();

        // The pattern "dd.MM." shows only day and month, for example 5 March as "05.03.".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.");
        LayoutInflater layoutInflater = LayoutInflater.from(_context);

        for(SeekBarDay day : _dayList)
        {
            String dateText = simpleDateFormat.format(day.getDate());

            // The view is inflated with attachToRoot false so that it gets the parent's layout
            // params, and it is added explicitly below.
            View nextView = layoutInflater.inflate(R.layout.date_view_element, _horizontalLinearLayout, false);

            TextView textView = (TextView)nextView.findViewById(R.id.dateText);
            textView.setText(dateText);

            changeDateText(textView, day.isDayShown());
            nextView.setOnClickListener(dateViewClicked);

            _horizontalLinearLayout.addView(nextView);
        }
        _horizontalLinearLayout.invalidate();
    }


    public void setOnClickDayViewListener(OnClickDayViewListener onClickDayViewListener)
    {
        if(onClickDayViewListener == null)
            throw new NullPointerException();

        _onClickDayViewListener = onClickDayViewListener;
    }


    private void makeShownDayVisible(int index, int elementWidth)
    {
    }


    /**
     * The flag passed in is the day's isDayShown() value; the grey is rgb(145, 145, 145).
     */
    private void changeDateText(TextView textView, boolean isCurrentDate)
    {
        if (isCurrentDate)
        {
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(ContextCompat.getColor(_context, R.color.branding_color_focus));
        }
        else
        {
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextColor(Color.rgb(145, 145, 145));
        }
    }


    public void updateDateView()
    {
        // Restyles the existing views in place without re-inflating them, and only when there is
        // still one child per day, so that position i matches list entry i.
        if(_horizontalLinearLayout.getChildCount() != _dayList.size())
            return;

        for(int i = 0; i < _dayList.size(); i++)
        {
            View nextView = _horizontalLinearLayout.getChildAt(i);

            TextView textView = (TextView)nextView.findViewById(R.id.dateText);
            changeDateText(textView, _dayList.get(i).isDayShown());

            if(_dayList.get(i).isDayShown())
                makeShownDayVisible(i, nextView.getMeasuredWidth());
        }
    }
}
