/*
 * Binds a list of EventFile records to recycled EventDevice rows. Each getView call reuses or
 * creates a row, then fills in the capture date, an event-type icon and label, and a cloud or
 * no-cloud marker. Cloud files can also get a snapshot download, and each row can show a selection
 * checkbox. The checkbox column follows the public _showCheckboxes flag, which callers set on the
 * adapter; whether snapshots are downloaded is fixed at construction.
 */
package com.zentaro.ipcviewer.common.userinterface.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.EventFile;
import com.zentaro.ipcviewer.common.userinterface.EventDevice;

import java.util.List;

public class EventViewAdapter extends ArrayAdapter<EventFile> {

    /**
     * Set once at construction; when false, cloud rows never fetch a snapshot.
     */
    private boolean _downloadSnapshots;
    private Context _context;

    /**
     * Starts false and is read again on every getView call.
     */
    public boolean _showCheckboxes;

    public EventViewAdapter(Context context, List<EventFile> events, boolean downloadSnapshots) {
        super(context, R.layout.event_device, events);
        _downloadSnapshots = downloadSnapshots;
        _showCheckboxes = false;
        _context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are cast to EventDevice, so this adapter must only ever receive rows it
        // created itself.
        EventDevice eventView = (EventDevice) convertView;
        if (null == eventView) {
            eventView = new EventDevice(_context);
        }
        EventFile item = getItem(position);

        // Stores the list position on the snapshot view, so the row's position travels with that
        // view.
        eventView._uiSnapshotView.setCustomTag(position);
        ImageView imageCloud = (ImageView) eventView.findViewById(R.id.eventImageCloud);

        eventView._uiDateText.setText(item.getCaptureDateFormatted());
        // Map capture type: 0 = manual, 1 = motion, 2 = extern, 3 = sound
        int eventType = 0;
        // Any value other than 1, 2 or 3 keeps eventType at 0 and falls to the manual case below;
        // for example, 7 is shown as manual.
        int captureType = item.getCaptureType();
        if (captureType == 1) {
            eventType = 1;
        } else if (captureType == 2) {
            eventType = 2;
        } else if (captureType == 3) {
            eventType = 3;
        }

        // Set new image view:
        eventView._uiSnapshotView.setImageDrawable(null);

        // The snapshot was cleared just above so a recycled row never shows the previous item's
        // picture; non-cloud rows, and cloud rows without a URL, stay empty.
        if (item.isCloudFile()) {
            imageCloud.setImageResource(R.drawable.ic_cloud);
            // Download Snapshot into cloudFile object:
            if (_downloadSnapshots && item.getSnapshotURL() != null) {
                // Checks against the URL object this row last loaded: a different one starts a new
                // download, while the same one restores the stored image without fetching again.
                if (item.getSnapshotURL() != eventView._lastImageUrl) {
                    eventView.downloadSnapshot(item.getSnapshotURL());
                } else {
                    eventView.setLastImage();
                }
            }
        } else {
            imageCloud.setImageResource(R.drawable.ic_no_cloud);
        }

        switch (eventType) {
            case 1: {
                eventView._uiImageView.setImageResource(R.drawable.symbol_event_motion);
                eventView._uiEventText.setText(Branding.getString(R.string.Stream_EventTypeMotion));
            }
            break;
            case 2: {
                eventView._uiImageView.setImageResource(R.drawable.symbol_event_extern);
                eventView._uiEventText.setText(Branding.getString(R.string.Stream_EventTypeExternal));
            }
            break;
            case 3: {
                eventView._uiImageView.setImageResource(R.drawable.symbol_event_audio);
                eventView._uiEventText.setText(Branding.getString(R.string.Stream_EventTypeSound));
            }
            break;
            default: {
                eventView._uiImageView.setImageResource(R.drawable.symbol_event_manual);
                eventView._uiEventText.setText(Branding.getString(R.string.Stream_EventTypeManual));
            }
            break;
        }

        // The checkbox image follows the item's _isSelected field; when checkboxes are off, GONE
        // makes the view take no space.
        if (_showCheckboxes) {
            eventView._uiCheckBoxView.setVisibility(View.VISIBLE);
            if (item._isSelected) {
                eventView._uiCheckBoxView.setImageResource(R.drawable.symbol_check_active);
            } else {
                eventView._uiCheckBoxView.setImageResource(R.drawable.symbol_check_inactive);
            }
        } else {
            eventView._uiCheckBoxView.setVisibility(View.GONE);
        }

        return eventView;
    }
}
