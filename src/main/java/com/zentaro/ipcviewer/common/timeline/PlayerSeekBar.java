/*
 * Renders a horizontal timeline of one segment per UTC day with a movable position marker, and
 * reports the recorded stream under that marker to an OnStreamListener. The days sit side by side
 * in a sorted list, each at a pixel offset in strip coordinates, and a single scroll offset shifts
 * the whole strip on screen. A drag on the view scrolls the strip, while a tap places the marker
 * and triggers the stream lookup. Zoom (hour or minute) and orientation set the
 * pixels-per-millisecond scale, and resize re-lays out every day to match. onSizeChanged must run
 * before drawing or creating days, because it builds the gradient and sets the width and scale
 * they use.
 */
package com.zentaro.ipcviewer.common.timeline;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.DateHelper;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.delegates.OnClickDayViewListener;
import com.zentaro.ipcviewer.common.delegates.OnCompletionStreamDataRequest;
import com.zentaro.ipcviewer.common.delegates.OnStreamListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PlayerSeekBar extends View {

    private SeekBarGradient _seekBarGradient;
    private ArrayList<SeekBarDay> _seekBarDays;
    private HorizontalDayView _dayView;
    private OnStreamListener _onClickedStream;

    private int _actWidth;
    private int _actHeight;

    /**
     * Scroll offset in pixels, added to each day's offset when drawing; after clamping it keeps
     * the first day's left edge at or left of x = 0.
     */
    private long _actOffset;
    /**
     * Scroll offset as it was after the last drag or jump; a drag computes the new offset from
     * this plus the finger travel since ACTION_DOWN.
     */
    private float _savedOffset;
    private float _seekClickPosX;
    /**
     * Becomes true once the finger leaves the PIXELRANGE_TILL_MOVE band and stays true until
     * ACTION_UP, which separates a drag from a tap.
     */
    private boolean _seekMoved;
    private int _timeType;
    /**
     * Screen pixels per millisecond of time; 1 until the first resize replaces it.
     */
    private float _pixelPerMilliSeconds;
    /**
     * Sections visible across the width: 3 in portrait, 5 in landscape.
     */
    private int _numberOfSections;
    private Context _activityContext;
    private static int NUMBEROFSECTIONONDISPLAY_LANDSCAPE = 5;
    private static int NUMBEROFSECTIONSONDISPLAY_PORTRAIT = 3;
    private Paint _posLinePaint;
    private SeekBarPositioningMarker _posMarker;
    private static int PIXELRANGE_TILL_MOVE = 50;
    /**
     * Copied into each day at the moment it is added, so it has to be set before days are created
     * to reach them.
     */
    private OnCompletionStreamDataRequest _onStreamDataRequest;


    public PlayerSeekBar(Context context) {
        super(context);
        init(context);
    }
    public PlayerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayerSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors; starts in hour mode with a placeholder scale until
     * onSizeChanged calls resize.
     */
    private void init(Context context) {
        if(context == null)
            throw new NullPointerException();

        _activityContext = context;

        _posLinePaint = new Paint();
        _posLinePaint.setColor(ContextCompat.getColor(context, R.color.branding_color_focus));
        _posLinePaint.setStrokeWidth(3);

        _seekBarDays = new ArrayList<>();

        _timeType = SeekBarDay.TIMETYPE_HOUR;
        _pixelPerMilliSeconds = 1;

        _posMarker = new SeekBarPositioningMarker(_posLinePaint);

        setOnTouchListener(seekTouch);
    }


    @Override
    public void onDraw(Canvas canvas) {

        _seekBarGradient.drawGradient(canvas);

        for(SeekBarDay seekBarDay : _seekBarDays) {
            // Every day is shifted by the same scroll offset, so scrolling needs no change to the
            // days themselves.
            seekBarDay.drawDay(_actOffset, canvas);
        }

        // Drawn after the days so the marker lies on top of them.
        _posMarker.drawLine(canvas, _actOffset);

        // Refreshed on every draw so the date view follows scrolling.
        if(_dayView != null)
            _dayView.updateDateView();
    }

    public void addMillisToLinePos(long millis) {
        _posMarker.addMillisToPositioningMarker(millis);
        postInvalidate();
    }

    /**
     * The argument counts from the start of the first day, so the marker is reset to zero before
     * being advanced.
     */
    public void setMillisToLinePosFromFirstDay(long millis) {

        _posMarker.setPositioningMarkerTo(0);

        addMillisToLinePos(millis);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        _actWidth = w;
        _actHeight = h;

        // Top third goes to the gradient; e.g. h = 90 gives top 30, bottom 60 and text height 60 -
        // 15 = 45.
        int _topViewHeight = (int)Math.round(h * 0.33);
        int _bottomViewHeight = h - _topViewHeight;
        int _textHeight = _bottomViewHeight - (int)Math.round(_bottomViewHeight * 0.25);

        _seekBarGradient = new SeekBarGradient(_topViewHeight, w, _textHeight);

        // The width has changed, so the scale and the day layout are recomputed with the current
        // time type.
        resize(_timeType);
    }

    //***************
    // Touch Events:
    //***************


    View.OnTouchListener seekTouch = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP) {

                // A drag saves its offset for the next one; a tap leaves the strip where it is.
                if(_seekMoved)
                    setNewOffset(event.getX());

                // A tap puts the marker under the finger and reports the stream there, with
                // snapshots included.
                if(!_seekMoved) {
                    setAndDrawPosLine(event.getX());
                    streamClick(false);
                }

                _seekMoved = false;

                postInvalidate();

                return true;
            } else if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only the start x is stored; _savedOffset stays the base until the drag ends.
                _seekClickPosX = event.getX();
                return true;
            } else if(event.getAction() == MotionEvent.ACTION_MOVE) {

                // E.g. a touch down at 100 becomes a drag once it moves past 150 or below 50.
                if((_seekMoved == false && _seekClickPosX + PIXELRANGE_TILL_MOVE < event.getX()) || (_seekClickPosX - PIXELRANGE_TILL_MOVE > event.getX()))
                    _seekMoved = true;

                if(_seekMoved) {
                    // The offset follows the finger here but is only stored as the new base on
                    // ACTION_UP.
                    changeActOffset(event.getX());

                    postInvalidate();
                }

                return true;
            }

            // Other actions, such as cancel, are left unconsumed.
            return false;
        }
    };


    //**************
    // Click Events:
    //**************

    // Event for click on HorizontalDayView:

    OnClickDayViewListener clickedDayView = new OnClickDayViewListener() {
        @Override
        public void onClick(SeekBarDay seekBarDay) {
            moveToDay(seekBarDay);
        }
    };

    //**************


    // Set the position marker to the x value:
    public void setAndDrawPosLine(float pixel) {

        if(pixel < 0)
            return;

        // Screen x becomes time from the strip origin: subtract the scroll, then divide by the
        // scale; e.g. x 450, offset -7200 and 0.0001 px/ms give 76,500,000 ms.
        _posMarker.setPositioningMarkerTo((long)((pixel - _actOffset) / _pixelPerMilliSeconds));

        postInvalidate();
    }

    /**
     * New offset is the saved offset plus finger travel, e.g. saved -1000, down at 300, now at 500
     * gives -800, then clamped to both strip edges; with no days the offset is left as it is.
     */
    private void changeActOffset(float xValue) {
        long newOffset = (long)(_savedOffset + (xValue - _seekClickPosX));

        if(_seekBarDays.size() > 0) {
            int firstDayOffset = _seekBarDays.get(0).getOffset();
            // Right edge of the last day in strip coordinates.
            int lastDayDrawWidth = _seekBarDays.get(_seekBarDays.size() - 1).getOffset() + _seekBarDays.get(_seekBarDays.size() - 1).getDrawWidth();

            if (firstDayOffset + newOffset > 0) {
                _actOffset = -1 * firstDayOffset;
            }
            else if (lastDayDrawWidth + newOffset < _actWidth) // Right Border
                _actOffset = -1 * (lastDayDrawWidth - _actWidth);
            else
                _actOffset = newOffset;
        }
    }

    /**
     * Used at the end of a drag: applies the final clamped position and keeps it as the base for
     * the next drag.
     */
    private void setNewOffset(float xValue) {
        changeActOffset(xValue);

        saveOffset();
    }

    private void saveOffset() {
        _savedOffset = _actOffset;
    }

    /**
     * Jumps use this one; it does no clamping and also stores the value as the drag base.
     */
    private void setOffset(long offset) {
        _actOffset = offset;
        saveOffset();
    }

    // Add the Day into the List, in the right position (Sorted)
    private void checkAndAddNewDay(SeekBarDay seekBarDay) {

        if(seekBarDay == null)
            throw new NullPointerException();

        // The listener is attached before the duplicate checks, so even a day that is dropped
        // receives it.
        seekBarDay.setOnCompletionStreamDataRequest(_onStreamDataRequest);

        if(_seekBarDays.isEmpty())
            _seekBarDays.add(0, seekBarDay);
        else {
            SeekBarDay firstDay = _seekBarDays.get(0);
            SeekBarDay lastDay = _seekBarDays.get(_seekBarDays.size() - 1);

            if(seekBarDay.getDate().compareTo(firstDay.getDate()) == 0) // when firstDay = newDay return
                return;

            if(seekBarDay.getDate().compareTo(lastDay.getDate()) == 0) // when lastDay = newDay return
                return;

            if(seekBarDay.getDate().compareTo(firstDay.getDate()) == -1) { // When first Day > new Day
                // Placed directly left of the current first day, so its offset can be negative.
                seekBarDay.setNewOffset(firstDay.getOffset() - seekBarDay.getDrawWidth());
                _seekBarDays.add(0, seekBarDay); // Add to List at postition 0
            }
            else if(seekBarDay.getDate().compareTo(lastDay.getDate()) == 1) { // When last Day < new Day
                seekBarDay.setNewOffset(lastDay.getOffset() + seekBarDay.getDrawWidth());
                _seekBarDays.add(_seekBarDays.size(), seekBarDay); // Add to List at Last entry
            }
        }
    }

    // Resize the Component when change orientation:
    private void resize(int timeTpye) {

        int orientation = getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_PORTRAIT)
            _numberOfSections = NUMBEROFSECTIONSONDISPLAY_PORTRAIT;
        else
            _numberOfSections = NUMBEROFSECTIONONDISPLAY_LANDSCAPE;

        _timeType = timeTpye;

        // -1 marks that the marker was not on screen before rescaling.
        long oldPosLinePos = -1;

        if(_posMarker.isPositionMarkerOnScreen(_actOffset)) {
            oldPosLinePos = _posMarker.getPosMarkerOnScreenOffset(_actOffset);
        }

        _pixelPerMilliSeconds = calcPixelPerMillis();

        // The marker is rescaled even when there are no days yet.
        _posMarker.resize(_actWidth, _actHeight, _pixelPerMilliSeconds);

        if(_seekBarDays.size() <= 0)
            return;


        // Width before rescaling, kept for the zoom ratio below.
        float oldDrawWidth = _seekBarDays.get(0)._drawWidth;

        _seekBarDays.get(0).resetStaticElements();

        for(SeekBarDay seekBarDay : _seekBarDays) {
            seekBarDay.resize(_actWidth, _actHeight, timeTpye, _numberOfSections);
        }

        if(_seekBarDays.size() > 1) {

            // TODO: FIXME ? Maybe better to save / set OffSet in Milliseconds ?
            int foundZeroDay = -1;
            // The day at pixel offset 0 is the anchor; the others are chained to its left and
            // right from it.
            for(int i = 0; i < _seekBarDays.size(); i++) {
                if(_seekBarDays.get(i).getOffset() == 0) {
                    foundZeroDay = i;
                    break;
                }

            }

            // Set Offset(Pixel) for other Days
            for(int i = foundZeroDay + 1; i < _seekBarDays.size(); i++)
                _seekBarDays.get(i).setNewOffset(_seekBarDays.get(i - 1).getOffset() + _seekBarDays.get(i - 1).getDrawWidth());

            // Days before the anchor are laid out leftwards, each ending where the next one
            // starts.
            for(int i = foundZeroDay - 1; i >= 0; i--)
                _seekBarDays.get(i).setNewOffset(_seekBarDays.get(i + 1).getOffset() - _seekBarDays.get(i + 1).getDrawWidth());

        }
        // With the marker visible, scroll so its new pixel position lands at its old screen x;
        // e.g. old screen x 400 and new pixel 9000 give offset -8600.
        if(oldPosLinePos >= 0)
            _actOffset = (-1 * _posMarker.getActualPositionInPixel()) + oldPosLinePos;
        else {
            // Otherwise scale the offset about the screen centre by the width ratio; e.g. width
            // 900, offset -3000 and ratio 6 give (-3000 - 450) * 6 + 450 = -20250.
            _actOffset -= (_actWidth / 2);
            _actOffset *= (_seekBarDays.get(0)._drawWidth / oldDrawWidth);
            _actOffset += (_actWidth / 2);
        }

        saveOffset();

        postInvalidate();
    }

    private float calcPixelPerMillis() {

        double dayMilliSeconds = SeekBarDay.DAY_IN_MILLISECONDS;
        double pixelWidthOfDay = (double)calcPixelWidthOfDay();

        return (float)(pixelWidthOfDay / dayMilliSeconds);
    }

    /**
     * Integer section width times 24 sections per day in hour mode, or 144 in minute mode; e.g.
     * width 900 in portrait gives 300, so a day is 7200 or 43200 px.
     */
    private int calcPixelWidthOfDay() {
        int oneSection = (_actWidth / _numberOfSections);

        if(_timeType == SeekBarDay.TIMETYPE_HOUR) {
            return oneSection * 24;
        } else { // == MINUTE
            return oneSection * 24 * 6;
        }
    }


    public void changeToHour() {
        resize(SeekBarDay.TIMETYPE_HOUR);
    }

    public void changeToMinute() {
        resize(SeekBarDay.TIMETYPE_MINUTE);
    }

    /**
     * Hands over the list itself, so days added later appear in the date view after
     * notifyDataSetChanged.
     */
    public void setDateView(HorizontalDayView dateView) {

        if(dateView == null)
            throw new NullPointerException();

        _dayView = dateView;

        _dayView.setDayList(_seekBarDays);
        _dayView.setOnClickDayViewListener(clickedDayView);

        // Just for refresh:
        postInvalidate();
    }

    /**
     * Must be set before any tap or streamClick, because those call it without a check.
     */
    public void setOnClickStreamListener(OnStreamListener onClickStream) {
        if(onClickStream == null)
            throw new NullPointerException();

        _onClickedStream = onClickStream;
    }


    /**
     * Puts the target day where the first shown day currently starts on screen, but never leaves
     * empty space right of the target's last pixel.
     */
    public void moveToDay(SeekBarDay day) {

        if(day == null)
            throw new NullPointerException();

        long oldOffset = 0;

        for(SeekBarDay seekDay : _seekBarDays) {
            if(seekDay.isDayShown()) {
                // Screen x of the left edge of the first day that reports itself shown; 0 if none
                // does.
                oldOffset = _actOffset + seekDay.getOffset();
                break;
            }
        }

        _actOffset = (-1 * day.getOffset()) + oldOffset;

        long endDay = day.getOffset() + day.getDrawWidth();

        if(_actOffset + endDay < _actWidth)
            _actOffset = (-1) * (endDay - _actWidth);

        saveOffset();

        postInvalidate();
    }

    public void createDaysFromToToday(Date oldestDate) {
        if(oldestDate == null)
            throw new NullPointerException();

        // createDaysFromTo expects seconds
        createDaysFromTo(oldestDate.getTime() / 1000, System.currentTimeMillis() / 1000);
    }

    /**
     * Both times are in seconds and are cut to UTC midnight; one day is built per date, both ends
     * included, e.g. three days apart gives four days.
     */
    public void createDaysFromTo(long oldestEventTime, long nowInSeconds) {


        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(oldestEventTime * 1000);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);


        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(nowInSeconds * 1000);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Both values sit on UTC midnight, so the difference is a whole number of days.
        int diffDays = (int) ((calendar.getTimeInMillis() - cal.getTimeInMillis()) / SeekBarDay.DAY_IN_MILLISECONDS);


        for(int i = 0; i < diffDays + 1; i++) {

            // The first pass uses the oldest day itself.
            if(i != 0)
                cal.add(Calendar.DAY_OF_MONTH, 1);

            SeekBarDay seekBarDay = new SeekBarDay(_activityContext, _actWidth, _actHeight, 0, _timeType, _numberOfSections, new Date(cal.getTimeInMillis()));

            checkAndAddNewDay(seekBarDay);
        }

        // Just for refresh:
        if(_dayView != null)
            _dayView.notifyDataSetChanged();

        // At least one day exists here as long as the oldest time is not on a later UTC day than
        // now.
        gotoLastDay();

        postInvalidate();
    }


    //********************************************************************************************************************

    public void streamClick(long streamDate) {

        long seekbarFromDate = _seekBarDays.get(0).getDateStartInMillis();
        long seekbarToDate = _seekBarDays.get(_seekBarDays.size() - 1).getDateEndinMillis();

        if(streamDate < seekbarFromDate || streamDate > seekbarToDate)
            return;

        _posMarker.setPositioningMarkerTo(streamDate - seekbarFromDate);

        // Adjust the View for linepos marker:
        jumpToPosMarker();

        streamClick(true);

    }



    /**
     * Finds the day under the marker, looks for a stream in a 30-minute window (1,800,000 ms) from
     * the marker time, snaps the marker to that stream's start and reports it.
     */
    private void streamClick(boolean fromGotoDate) {

        // Find out which Day we click on the Stream:

        long posMarkerInPixel = _posMarker.getActualPositionInPixel();
        long posMarkerInMillis = _posMarker.getActualPositionInMillis();

        long startDateInMilliSeconds = _seekBarDays.get(0).getDateStartInMillis();

        // Absolute time at the marker, since marker time counts from the first day's start.
        long timeToSearch = startDateInMilliSeconds + posMarkerInMillis;

        for(final SeekBarDay seekBarDay : _seekBarDays) {

            // The right border is exclusive, so a marker on a shared border belongs to the later day.
            if(posMarkerInPixel < seekBarDay.getOffset() || posMarkerInPixel >= seekBarDay.getOffset() + seekBarDay.getDrawWidth())
                continue;

            final SeekBarStreamInfo info = seekBarDay.getStreamByTime(timeToSearch, timeToSearch + 30 * 60 * 1000);

            // Snapshots are looked up by the marker's pixel position inside this day.
            ArrayList<SeekBarSnapshotInfo> snapshotList = seekBarDay.getSnapshotsByOffset((int)(posMarkerInPixel - seekBarDay.getOffset()));

            // When jumping to a given stream time, don't show the snapshots,
            // only jump to the right position in the stream
            if(fromGotoDate)
                snapshotList = null;

            if(info != null) {

                DateHelper dateHelper = ApplicationEx.getApplication().getDateHelper();

                // Marker moves to the stream start, relative to the first day's start.
                long correctMiddle = info.getStartDate() - _seekBarDays.get(0).getDateStartInMillis();

                _posMarker.setPositioningMarkerTo(correctMiddle);

                postInvalidate();

                _onClickedStream.onClickStream(dateHelper.getUtcTimeMillis(info.getStartDate()), snapshotList);
            }
            else {
                // -1 is reported when no stream lies in the window.
                _onClickedStream.onClickStream(-1, snapshotList);
            }
        }
    }

    public void setOnCompletionStreamDataRequest(OnCompletionStreamDataRequest onCompletionStreamDataRequest) {
        if(onCompletionStreamDataRequest == null)
            throw new NullPointerException();

        _onStreamDataRequest = onCompletionStreamDataRequest;
    }

    public void setMarkerToTime(long time) {
        long offset = time - _seekBarDays.get(0).getDateStartInMillis();

        // Times at or before the first day's start leave the marker where it is.
        if(offset > 0) {

            setMillisToLinePosFromFirstDay(offset);
        }

    }


    /**
     * Scrolls so the last day's left edge sits at x = 0; needs at least one day.
     */
    public void gotoLastDay() {

        setOffset(-1 * ((_seekBarDays.get(_seekBarDays.size() - 1)).getOffset()));
    }

    public void gotoDate(long date) {

        SeekBarDay day = getDayByDate(date);

        if(day == null)
            return;

        // Pixel distance from the start of that day to the date.
        long dayOffsetInPixel = day.getPixelOffsetToDayStart(date);

        long offset = day.getOffset() + dayOffsetInPixel;

        day = _seekBarDays.get(_seekBarDays.size() - 1);

        // Centre the date unless that would show space before the strip start (offset 0) or less
        // than half a width remains after it (align the last day's end with the right edge); e.g.
        // width 900 and date at x 200 gives 0.
        if((-1 * offset) + (_actWidth / 2) > 0)
            offset = 0;
        else if((day.getOffset() + day.getDrawWidth() - offset) < _actWidth / 2)
            offset = -1 * (day.getOffset() + day.getDrawWidth() - _actWidth);
        else
            offset = (-1 * offset) + (_actWidth / 2);

        setOffset(offset);
    }

    private SeekBarDay getDayByDate(long date) {


        for(SeekBarDay day : _seekBarDays) {
            // First day in list order that contains the date, or null.
            if(day.isDateDay(date))
                return day;
        }

        return null;
    }

    public ArrayList<SeekBarDay> getDays() {
        // The live list is returned, so changes to it affect this view and the date view.
        return _seekBarDays;
    }


    public void startLastStreamAuto(long deviceTime, boolean tcLastMonth_7days) {

        long streamTime;

        if(_seekBarDays.size() > 0) {

            SeekBarDay lastDay = _seekBarDays.get(_seekBarDays.size() - 1);

            // With the flag set, only a last day containing deviceTime qualifies; without it the
            // condition is always true.
            if(tcLastMonth_7days ? lastDay.isDateDay(deviceTime) : !tcLastMonth_7days) {

                DateHelper dateHelper = ApplicationEx.getApplication().getDateHelper();

                if(lastDay.isStreamDataAvailable()) {
                    // Marker and view go to the last five minutes of recorded data, reported
                    // without snapshots.
                    streamTime = lastDay.getLast5MinutesOfStreamDate();

                    setMarkerToTime(streamTime);
                    gotoDate(streamTime);

                    _onClickedStream.onClickStream(dateHelper.getUtcTimeMillis(streamTime), null);

                }
            }
        }
    }

    private void jumpToPosMarker() {
        // Centres the marker on screen without clamping to the strip edges.
        setOffset((-1 * _posMarker.getActualPositionInPixel()) + (_actWidth / 2));
        postInvalidate();
    }
}
