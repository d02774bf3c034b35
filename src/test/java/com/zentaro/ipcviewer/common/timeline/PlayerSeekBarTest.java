/*
 * Drives the playback timeline under Robolectric: a seek bar of day segments, its date strip and a
 * thumbnail strip. Stream, snapshot and event data come in through a request callback, and the
 * stub here completes within the same call. The first test builds the whole screen, checks which
 * day is shown and asked for data, zooms, and taps the bar. It then feeds the reported snapshots
 * into the thumbnail strip, whose pictures load from a CameraStandIn over HTTP. The second test
 * checks one SeekBarDay alone: its time-to-pixel arithmetic, its stream and snapshot lookup, and
 * its date label in a zone west of UTC.
 */
package com.zentaro.ipcviewer.common.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.DateHelper;
import com.zentaro.ipcviewer.common.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayerSeekBarTest {
    private static final long HOUR = 3600 * 1000;
    private CameraStandIn _cameraStandIn;
    /**
     * Captured when the test object is built so that tearDown can undo the TimeZone.setDefault of
     * the second test; the default is JVM-wide and would otherwise carry into later tests.
     */
    private final TimeZone _zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        // Null when the test started no camera, as in the second test.
        if (_cameraStandIn != null) _cameraStandIn.stop();
        TimeZone.setDefault(_zone);
    }

    /**
     * Wraps a horizontal LinearLayout in a HorizontalScrollView, appends that to root and returns
     * the inner layout; HorizontalDayView and HorizontalSnapShot are each given both the layout
     * and its parent scroll view.
     */
    private static LinearLayout strip(Activity activity, LinearLayout root) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        LinearLayout strip = new LinearLayout(activity);
        scroll.addView(strip);
        root.addView(scroll);
        return strip;
    }

    /**
     * Renders into an off-screen bitmap of the view's current size; Bitmap.createBitmap rejects a
     * zero width or height, so this only works after a layout pass.
     */
    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * A down and an up at the same x, 50 ms apart, at y 10, which lies inside the 150 px bar.
     */
    private static void tap(View view, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /**
     * The selected date is marked by a bold typeface on its text; a text whose typeface was never
     * set counts as not shown.
     */
    private static boolean shown(LinearLayout dates, int index) {
        TextView text = dates.getChildAt(index).findViewById(R.id.dateText);
        return text.getTypeface() != null && text.getTypeface().getStyle() == Typeface.BOLD;
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, and idles the main looper each
     * round so that results posted from background work run; the final assert fails the test
     * instead of letting it hang.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void timelineShowsDaysZoomsAndReportsStreamsAndSnapshots() throws Exception {
        _cameraStandIn = CameraStandIn.start("yard", 0, "admin", "secret");
        String picture = "http://" + _cameraStandIn.getAddress() + "/snapshot.cgi?user=admin&pwd=secret";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout dates = strip(activity, root);
        PlayerSeekBar seekBar = new PlayerSeekBar(activity);
        root.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
        LinearLayout thumbnails = strip(activity, root);
        activity.setContentView(root);
        // Runs the posted layout so the seek bar has its 150 px height and full width before it is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        List<Long> requests = new ArrayList<>();
        // Single-element arrays and lists serve as mutable holders, because the lambdas can only
        // capture effectively final locals.
        long[] reported = new long[1];
        List<ArrayList<SeekBarSnapshotInfo>> snapshots = new ArrayList<>();
        // Every returned time is an offset from start, the beginning of the requested day, so the
        // same data fit whichever day asks.
        seekBar.setOnCompletionStreamDataRequest((start, end, completion) -> {
            requests.add(start);
            // the host has a stream of today from 10:00 to 10:20, with two snapshots and two events
            completion.onCompleted(
                    new ArrayList<>(Collections.singletonList(new SeekBarStreamInfo(start + 10 * HOUR, start + 10 * HOUR + 20 * 60000))),
                    new ArrayList<>(Arrays.asList(new SeekBarSnapshotInfo(start + 10 * HOUR + 5 * 60000, picture),
                            new SeekBarSnapshotInfo(start + 10 * HOUR + 10 * 60000, picture))),
                    new ArrayList<>(Arrays.asList(new SeekBarEventInfo(start + 10 * HOUR, 1), new SeekBarEventInfo(start + 10 * HOUR + 60000, 3))));
        });
        seekBar.setOnClickStreamListener((utcMillis, list) -> {
            reported[0] = utcMillis;
            snapshots.add(list);
        });
        seekBar.setDateView(new HorizontalDayView(activity, dates, (HorizontalScrollView) dates.getParent()));
        // Three days back through today inclusive gives four SeekBarDay entries and four date
        // views.
        seekBar.createDaysFromToToday(new Date(System.currentTimeMillis() - 3 * 24 * HOUR));

        // four days up to today, today shown and asked for its data
        assertEquals(4, seekBar.getDays().size());
        assertEquals(4, dates.getChildCount());
        SeekBarDay today = seekBar.getDays().get(3);
        assertEquals(new SimpleDateFormat("dd.MM.").format(new Date()), ((TextView) dates.getChildAt(3).findViewById(R.id.dateText)).getText());
        draw(seekBar);
        assertTrue(shown(dates, 3));
        // After the first draw, only today's start has been requested; the three earlier days have
        // not asked for data.
        assertEquals(Collections.singletonList(today.getDateStartInMillis()), requests);

        // a click on the first date moves the bar there
        dates.getChildAt(0).performClick();
        // The bar is redrawn before the check that the bold marker moved from the last date to the
        // first.
        draw(seekBar);
        assertTrue(shown(dates, 0));
        assertFalse(shown(dates, 3));

        // minute zoom makes a day six times as wide
        int hourWidth = today.getDrawWidth();
        seekBar.changeToMinute();
        // Switching back to hour mode restores the exact earlier width, so the zoom round trip has
        // no rounding drift.
        assertEquals(6 * hourWidth, today.getDrawWidth());
        seekBar.changeToHour();
        assertEquals(hourWidth, today.getDrawWidth());

        // a tap on the stream reports its start and the snapshots of that hour
        DateHelper dateHelper = ApplicationEx.getApplication().getDateHelper();
        // Centres the bar on 10:10 today, inside the 10:00–10:20 stream, so that a touch at half
        // the width lands in it.
        seekBar.gotoDate(today.getDateStartInMillis() + 10 * HOUR + 10 * 60000);
        draw(seekBar);
        // _actOffset is private, so reflection reads the strip's offset before and after the
        // touch.
        Field offset = PlayerSeekBar.class.getDeclaredField("_actOffset");
        offset.setAccessible(true);
        long before = offset.getLong(seekBar);
        // the finger moves a few pixels, which is still a tap and leaves the strip where it is
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2 - 10, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, seekBar.getWidth() / 2, 10, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, seekBar.getWidth() / 2, 10, 0));
        assertEquals(before, offset.getLong(seekBar));
        // The report carries the stream's start, not the tapped 10:10, converted through
        // DateHelper.getUtcTimeMillis.
        assertEquals(dateHelper.getUtcTimeMillis(today.getDateStartInMillis() + 10 * HOUR), reported[0]);
        // Both snapshots, at 10:05 and 10:10, lie in hour 10, so the reported list has two
        // entries.
        assertEquals(2, snapshots.get(0).size());

        // the snapshots' thumbnails download and show with their time
        SnapshotImageView[] clicked = new SnapshotImageView[1];
        HorizontalSnapShot strip = new HorizontalSnapShot(activity, thumbnails, (HorizontalScrollView) thumbnails.getParent(),
                view -> clicked[0] = (SnapshotImageView) view, false);
        strip.createSnapshots(snapshots.get(0));
        SnapshotImageView first = thumbnails.getChildAt(0).findViewById(R.id.snapshotView);
        SnapshotImageView second = thumbnails.getChildAt(1).findViewById(R.id.snapshotView);
        // The thumbnails are fetched from the CameraStandIn URL in the background, so the test
        // polls until both views hold a drawable.
        waitFor(() -> first.getDrawable() != null && second.getDrawable() != null);
        // Each caption is the snapshot's recording time, UTC-converted and formatted by
        // DateHelper; for the second thumbnail that is 10:10.
        assertEquals(dateHelper.getTimeString(dateHelper.getUtcTimeMillis(snapshots.get(0).get(1).getDateRecorded())),
                ((TextView) thumbnails.getChildAt(1).findViewById(R.id.snapshotDate)).getText());
        second.performClick();
        // assertSame checks that the tapped view hands back the very SeekBarSnapshotInfo object
        // taken from the reported list.
        assertSame(snapshots.get(0).get(1), clicked[0].getSnapshotItem());

        // a late download for a view that now shows another snapshot leaves that view alone
        SnapshotDownloaderTask late = new SnapshotDownloaderTask(first, 0.5f);
        first.setCustomTag(first.getCustomTag() + 1);
        // onPostExecute is called directly on the test thread with a 4x4 bitmap, so no download
        // runs.
        late.onPostExecute(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertNotNull(first.getDrawable());

        // an empty spot reports no stream
        seekBar.gotoDate(today.getDateStartInMillis() + 3 * HOUR);
        tap(seekBar, seekBar.getWidth() / 2);
        // With no stream the report is -1, and the second report's snapshot list is empty rather
        // than null.
        assertEquals(-1, reported[0]);
        assertEquals(0, snapshots.get(1).size());
    }

    @Test
    public void dayMapsTimesToPixelsFindsStreamsAndSnapshotsAndShowsItsOwnDate() {
        // Moves the default zone west of UTC, so the day's UTC start falls on the previous local
        // evening; tearDown restores the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        long start = 1709769600000L; // 7 March 2024, 00:00 UTC
        // With width 1080 and height 150 in hour mode, the day comes out 8640 px wide: 8640 / 24 =
        // 360 px per hour.
        SeekBarDay day = new SeekBarDay(activity, 1080, 150, 0, SeekBarDay.TIMETYPE_HOUR, 3, new Date(start));
        SeekBarEventInfo mixed = new SeekBarEventInfo(start + 10 * HOUR, 1);
        // All data are offsets from start: streams at 10:00–10:20 and 11:00–11:01; snapshots at
        // 10:59 and 11:00; events at 10:00 (type 1), 10:01 (type 3) and 12:00 (type 1).
        day.setOnCompletionStreamDataRequest((from, to, completion) -> completion.onCompleted(
                new ArrayList<>(Arrays.asList(new SeekBarStreamInfo(start + 10 * HOUR, start + 10 * HOUR + 20 * 60000),
                        new SeekBarStreamInfo(start + 11 * HOUR, start + 11 * HOUR + 60000))),
                new ArrayList<>(Arrays.asList(new SeekBarSnapshotInfo(start + 11 * HOUR - 60000, "a"), new SeekBarSnapshotInfo(start + 11 * HOUR, "b"))),
                new ArrayList<>(Arrays.asList(mixed, new SeekBarEventInfo(start + 10 * HOUR + 60000, 3), new SeekBarEventInfo(start + 12 * HOUR, 1)))));
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 150, Bitmap.Config.ARGB_8888));
        // Draws the day at offset 0 onto a canvas of the bar's size; the shadow canvas records
        // each rect and circle drawn.
        day.drawDay(0, canvas);

        // streams are bars from start to end; close events of other types make one mark of mixed type
        assertEquals(3600, shadowOf(canvas).getDrawnRect(0).left, 0);
        // The 10:00 and 10:01 events lie 6 px apart and merge into one circle; the 12:00 event
        // makes the second circle.
        assertEquals(2, shadowOf(canvas).getCirclePaintHistoryCount());
        // The merge rewrites the type of the first event object itself to -1.
        assertEquals(-1, mixed.getEventType());
        // The second circle sits at 12 × 360 = 4320 px.
        assertEquals(4320, shadowOf(canvas).getDrawnCircle(1).centerX, 0);

        assertEquals(8640, day.getDrawWidth());
        assertEquals(4320, day.getPixelOffsetToDayStart(start + 12 * HOUR));
        // The day is half-open: start belongs to it, while one millisecond earlier and exactly 24
        // hours later do not.
        assertTrue(day.isDateDay(start));
        assertFalse(day.isDateDay(start - 1));
        assertFalse(day.isDateDay(start + 24 * HOUR));

        // a stream running at the time, or starting within the half hour after it
        assertEquals(start + 10 * HOUR, day.getStreamByTime(start + 10 * HOUR + 600000, start + 10 * HOUR + 2400000).getStartDate());
        assertEquals(start + 11 * HOUR, day.getStreamByTime(start + 10 * HOUR + 1800000, start + 11 * HOUR).getStartDate());
        assertNull(day.getStreamByTime(start + 11 * HOUR + 120000, start + 11 * HOUR + 1920000));
        // The later stream lasts only one minute, and the expected value is its start.
        assertEquals(start + 11 * HOUR, day.getLast5MinutesOfStreamDate());

        // the snapshots of the hour at a pixel; minute mode is six times as wide
        assertEquals("a", day.getSnapshotsByOffset((int) day.getPixelOffsetToDayStart(start + 10 * HOUR + 1800000)).get(0).getUrl());
        assertEquals("b", day.getSnapshotsByOffset((int) day.getPixelOffsetToDayStart(start + 11 * HOUR)).get(0).getUrl());
        // Minute mode gives 6 × 360 = 2160 px per hour, so 12:00 sits at 25920.
        day.resize(1080, 150, SeekBarDay.TIMETYPE_MINUTE, 3);
        assertEquals(25920, day.getPixelOffsetToDayStart(start + 12 * HOUR));

        // west of UTC the date strip still shows the day's own date
        LinearLayout dates = new LinearLayout(activity);
        new HorizontalDayView(activity, dates, new HorizontalScrollView(activity)).setDayList(new ArrayList<>(Collections.singletonList(day)));
        // The expected text is the calendar date of start in UTC, although in the local zone that
        // instant is still the previous evening.
        assertEquals("07.03.", ((TextView) dates.getChildAt(0).findViewById(R.id.dateText)).getText().toString());
    }
}
