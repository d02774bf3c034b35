package com.zentaro.ipcviewer.common.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.delegates.OnCompletionStreamDataRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One day of the seek bar, starting at UTC midnight; its times are timeline times (see
 * DateHelper). It draws a tick per hour (or per 10 minutes in minute mode), its streams as bars in
 * the lower part and its events as marks above them, and answers which stream or snapshots lie at
 * a time or pixel. Its data is asked from the host when the day first comes on screen.
 */
public class SeekBarDay extends SeekBarBaseElement {
    public static final int TIMETYPE_HOUR = 0;
    public static final int TIMETYPE_MINUTE = 1;
    public static final long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    // Events within 5 minutes of each other are drawn as one combined mark.
    private static final long EVENT_COMBINE_MILLISECONDS = 5 * 60 * 1000;
    // Indexed by event type + 1: mixed, manual, motion, external, sound.
    private static final int[] EVENT_COLORS = new int[] {
            Color.WHITE, Color.rgb(66, 165, 245), Color.rgb(239, 83, 80), Color.rgb(171, 71, 188), Color.rgb(102, 187, 106)};

    /**
     * Shared by all days; resetStaticElements clears them and the next resize creates them again.
     */
    private static Paint _streamPaint;
    private static Paint _eventPaint;

    private Context _context;
    private long _dateStart;
    private int _width;
    private boolean _dayShown;
    private boolean _dataRequested;
    private OnCompletionStreamDataRequest _onStreamDataRequest;
    private ArrayList<SeekBarTimeElement> _timeElements = new ArrayList<>();
    private ArrayList<SeekBarStreamInfo> _streams = new ArrayList<>();
    private ArrayList<SeekBarSnapshotInfo> _snapshots = new ArrayList<>();
    private ArrayList<SeekBarCombinedEvent> _events = new ArrayList<>();

    /**
     * Width and sections may be 0 before the bar is laid out; the day then has no width until
     * resize.
     */
    public SeekBarDay(Context context, int width, int height, int offset, int timeType, int numberOfSections, Date dayStart) {
        _context = context;
        _dateStart = dayStart.getTime();
        _offset = offset;

        resize(width, height, timeType, numberOfSections);
    }

    /**
     * The view is numberOfSections ticks wide; a day has 24 ticks (hours) or 144 (10 minutes).
     */
    public void resize(int width, int height, int timeType, int numberOfSections) {
        int ticks = (timeType == TIMETYPE_HOUR) ? 24 : 24 * 6;
        int tickWidth = (numberOfSections > 0) ? width / numberOfSections : 0;

        _width = width;
        _drawHeight = height;
        _drawWidth = tickWidth * ticks;

        _timeElements.clear();
        for (int i = 0; i < ticks; i++) {
            String text = (timeType == TIMETYPE_HOUR)
                    ? String.format(Locale.US, "%02d:00", i)
                    : String.format(Locale.US, "%02d:%02d", i / 6, (i % 6) * 10);

            _timeElements.add(new SeekBarTimeElement(i, tickWidth, height, text));
        }

        if (_streamPaint == null) {
            _streamPaint = new Paint();
            _streamPaint.setColor(ContextCompat.getColor(_context, R.color.branding_color_focus));
            _streamPaint.setAlpha(160);
            _eventPaint = new Paint();
            _eventPaint.setAntiAlias(true);
        }
    }

    public void resetStaticElements() {
        _streamPaint = null;
        _eventPaint = null;
        // The empty time element clears the line paint all time elements share.
        new SeekBarTimeElement();
    }

    /**
     * Also decides whether this is the shown day: the one under the middle of the view.
     */
    public void drawDay(long actOffset, Canvas canvas) {
        long left = _offset + actOffset;

        _dayShown = (left <= _width / 2) && (_width / 2 < left + _drawWidth);

        if (left + _drawWidth <= 0 || left >= _width) {
            return;
        }

        if (!_dataRequested && _onStreamDataRequest != null) {
            _dataRequested = true;
            _onStreamDataRequest.onStreamDataRequest(getDateStartInMillis(), getDateEndinMillis(), dataReceived);
        }

        // Streams fill the part below the top third, events are dots in the middle of the top third.
        int streamTop = (int) Math.round(_drawHeight * 0.33);

        for (SeekBarStreamInfo stream : _streams) {
            canvas.drawRect(left + getPixelOffsetToDayStart(stream.getStartDate()), streamTop,
                    left + getPixelOffsetToDayStart(stream.getEndDate()) + 1, _drawHeight, _streamPaint);
        }

        for (SeekBarTimeElement timeElement : _timeElements) {
            timeElement.drawTimeElement(left + timeElement.getOffset(), canvas);
        }

        for (SeekBarCombinedEvent event : _events) {
            SeekBarEventInfo first = event.getEventList().get(0);

            _eventPaint.setColor(EVENT_COLORS[first.getEventType() + 1]);
            canvas.drawCircle(left + getPixelOffsetToDayStart(first.getDate()), streamTop / 2, streamTop / 4, _eventPaint);
        }
    }

    private OnCompletionStreamDataRequest.Completion dataReceived = new OnCompletionStreamDataRequest.Completion() {
        @Override
        public void onCompleted(ArrayList<SeekBarStreamInfo> streams, ArrayList<SeekBarSnapshotInfo> snapshots, ArrayList<SeekBarEventInfo> events) {
            _streams = streams;
            _snapshots = snapshots;
            _events.clear();

            // Events come in time order; each one joins the mark it is close to or starts a new one.
            for (SeekBarEventInfo event : events) {
                if (!_events.isEmpty()) {
                    SeekBarCombinedEvent last = _events.get(_events.size() - 1);

                    if (event.getDate() - last.getEventList().get(0).getDate() < EVENT_COMBINE_MILLISECONDS) {
                        last.addEvent(event);
                        continue;
                    }
                }
                _events.add(new SeekBarCombinedEvent(event));
            }
        }
    };

    public void setOnCompletionStreamDataRequest(OnCompletionStreamDataRequest onCompletionStreamDataRequest) {
        _onStreamDataRequest = onCompletionStreamDataRequest;
    }

    /**
     * The local midnight of the day's date, so that it formats as that date in the device's time
     * zone.
     */
    public Date getDate() {
        return new Date(ApplicationEx.getApplication().getDateHelper().getUtcTimeMillis(_dateStart));
    }

    public boolean isDayShown() {
        return _dayShown;
    }

    public long getDateStartInMillis() {
        return _dateStart;
    }

    public long getDateEndinMillis() {
        return _dateStart + DAY_IN_MILLISECONDS - 1;
    }

    /**
     * The first stream that runs at some time between from and to, or null.
     */
    public SeekBarStreamInfo getStreamByTime(long from, long to) {
        for (SeekBarStreamInfo stream : _streams) {
            if (stream.getStartDate() <= to && stream.getEndDate() >= from) {
                return stream;
            }
        }

        return null;
    }

    /**
     * The snapshots taken within the tick (hour or 10 minutes) at that pixel of the day.
     */
    public ArrayList<SeekBarSnapshotInfo> getSnapshotsByOffset(int pixelInDay) {
        long tickMillis = DAY_IN_MILLISECONDS / _timeElements.size();
        long tick = (long) (pixelInDay * (double) DAY_IN_MILLISECONDS / _drawWidth) / tickMillis;
        ArrayList<SeekBarSnapshotInfo> result = new ArrayList<>();

        for (SeekBarSnapshotInfo snapshot : _snapshots) {
            if ((snapshot.getDateRecorded() - _dateStart) / tickMillis == tick) {
                result.add(snapshot);
            }
        }

        return result;
    }

    /**
     * Pixels from the day's left edge to the time: 12:00 lies in the middle of the day.
     */
    public long getPixelOffsetToDayStart(long time) {
        return (long) ((time - _dateStart) * (double) _drawWidth / DAY_IN_MILLISECONDS);
    }

    public boolean isDateDay(long time) {
        return time >= _dateStart && time < _dateStart + DAY_IN_MILLISECONDS;
    }

    public boolean isStreamDataAvailable() {
        return !_streams.isEmpty();
    }

    /**
     * Five minutes before the end of the last stream, but not before its start.
     */
    public long getLast5MinutesOfStreamDate() {
        SeekBarStreamInfo last = _streams.get(_streams.size() - 1);

        return Math.max(last.getStartDate(), last.getEndDate() - 5 * 60 * 1000);
    }
}
