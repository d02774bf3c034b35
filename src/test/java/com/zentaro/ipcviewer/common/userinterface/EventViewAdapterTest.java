/*
 * Builds rows with EventViewAdapter for four local recorder files and one cloud snapshot item. For
 * each row it checks the type icon and text, the date, the cloud mark and the checkbox state. The
 * cloud item's picture URL points at a camera started with CameraStandIn, so the test polls until
 * that snapshot drawable is loaded. Finally it passes an existing row back to getView to check
 * that a recycled row is updated in place.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.EventFile;
import com.zentaro.ipcviewer.common.model.RecorderFile;
import com.zentaro.ipcviewer.common.userinterface.adapters.EventViewAdapter;
import com.zentaro.megracloud.RecorderHistorySnapshotItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class EventViewAdapterTest {

    /**
     * Reads back, through the Robolectric shadow, which drawable resource the view's image was
     * created from.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowTypeCloudSnapshotAndSelection() throws Exception {
        CameraStandIn cameraStandIn = CameraStandIn.start("porch", 0, "admin", "secret");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            String picture = "http://" + cameraStandIn.getAddress() + "/snapshot.cgi?user=admin&pwd=secret";
            // capture types other than motion, external and sound show as manual
            List<EventFile> events = Arrays.asList(new EventFile(new RecorderFile("20240102103000_MOTION.asf")),
                    new EventFile(new RecorderFile("20240102113000_EXTERNAL.asf")), new EventFile(new RecorderFile("20240102123000_SOUND.flv")),
                    new EventFile(new RecorderFile("20240102133000_MANUAL.asf")), new EventFile(7, 1704200000000L, new RecorderHistorySnapshotItem(picture)));
            // icons and texts are indexed in step with events. The fifth entry is the cloud item,
            // which also expects the manual type.
            int[] icons = {R.drawable.symbol_event_motion, R.drawable.symbol_event_extern, R.drawable.symbol_event_audio,
                    R.drawable.symbol_event_manual, R.drawable.symbol_event_manual};
            int[] texts = {R.string.Stream_EventTypeMotion, R.string.Stream_EventTypeExternal, R.string.Stream_EventTypeSound,
                    R.string.Stream_EventTypeManual, R.string.Stream_EventTypeManual};
            events.get(1)._isSelected = true;
            EventViewAdapter adapter = new EventViewAdapter(activity, events, true);
            adapter._showCheckboxes = true;
            ListView list = new ListView(activity);

            EventDevice row = null;
            for (int i = 0; i < events.size(); i++) {
                // A null convertView makes the adapter build a new row. After the loop, row holds
                // the last one, the cloud row.
                row = (EventDevice) adapter.getView(i, null, list);
                assertEquals(icons[i], icon(row._uiImageView));
                assertEquals(activity.getString(texts[i]), row._uiEventText.getText().toString());
                assertEquals(events.get(i).getCaptureDateFormatted(), row._uiDateText.getText().toString());
                // Only index 4 is a cloud event, and only index 1 was selected before the adapter
                // was created.
                assertEquals(i == 4 ? R.drawable.ic_cloud : R.drawable.ic_no_cloud, icon(row._uiImageCloud));
                assertEquals(i == 1 ? R.drawable.symbol_check_active : R.drawable.symbol_check_inactive, icon(row._uiCheckBoxView));
            }

            // the cloud row downloads its snapshot
            EventDevice cloudRow = row;
            // The download finishes off the main thread, so this waits up to about five seconds.
            // It idles the main looper so the result can reach the view.
            for (int i = 0; i < 250 && cloudRow._uiSnapshotView.getDrawable() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(cloudRow._uiSnapshotView.getDrawable() != null);

            // a recycled row follows the new selection, and hides the checkbox when they are off
            events.get(1)._isSelected = false;
            // Passing row as convertView must return that same instance, reconfigured for the
            // current selection.
            assertSame(row, adapter.getView(1, row, list));
            assertEquals(R.drawable.symbol_check_inactive, icon(row._uiCheckBoxView));
            adapter._showCheckboxes = false;
            adapter.getView(1, row, list);
            assertEquals(View.GONE, row._uiCheckBoxView.getVisibility());
        } finally {
            // Stopping in finally releases the camera even when an assertion above fails.
            cameraStandIn.stop();
        }
    }
}
