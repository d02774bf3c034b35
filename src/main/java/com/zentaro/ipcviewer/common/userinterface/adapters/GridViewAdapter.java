/*
 * Fills grid cells with one Camera each: name, snapshot, snapshot date and an offline panel. Every
 * cell is first reset to a loading state with a visible progress bar. The offline check and then
 * the snapshot check may each override that state, in that order, so a camera that is offline but
 * has a snapshot ends up showing the image. The date text is shown only in those two cases.
 */
package com.zentaro.ipcviewer.common.userinterface.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter to pack list of {@link Camera}s into gridview
 */
public class GridViewAdapter extends ArrayAdapter<Camera> {

    private Context _context;

    public GridViewAdapter(Context context, List<Camera> cameras) {
        super(context, R.layout.grid_device, cameras);
        _context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View record = convertView;
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            record = inflater.inflate(R.layout.grid_device, parent, false);
        }
        final Camera item = getItem(position);

        final TextView uiTextNameView = (TextView) record.findViewById(R.id.gridElementTextName);
        final TextView uiTextDateView = (TextView) record.findViewById(R.id.gridElementTextDate);
        final ProgressBar uiProgressBarView = (ProgressBar) record.findViewById(R.id.progressBar);
        final ImageView uiImageView = (ImageView) record.findViewById(R.id.gridElementImage);
        final LinearLayout uiLayoutOfflineView = (LinearLayout) record.findViewById(R.id.layoutOffline);

        // A recycled cell starts as a new one: loading, no offline layout and no date. The image
        // becomes visible again only when the camera has a snapshot.
        uiImageView.setVisibility(View.INVISIBLE);
        uiProgressBarView.setVisibility(View.VISIBLE);
        uiLayoutOfflineView.setVisibility(View.INVISIBLE);
        uiTextDateView.setText("");
        // A null name is shown as empty text.
        uiTextNameView.setText(item.getName() != null ? item.getName() : "");
        Bitmap image = item.getSnapshot();
        String dateString = "";
        // If building or formatting the date throws, the exception is swallowed and dateString
        // stays empty.
        try {
            // Short date plus medium time, in the device's default locale and time zone.
            SimpleDateFormat shortDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(
                    SimpleDateFormat.SHORT,
                    SimpleDateFormat.MEDIUM, Locale.getDefault());
            shortDateFormat.setTimeZone(TimeZone.getDefault());

            // A snapshot date of zero or below means there is no picture, so the branded
            // placeholder text is shown instead.
            if (item.getSnapshotDate() > 0) {
                dateString = shortDateFormat.format(item.getSnapshotDate());
            } else {
                dateString = Branding.getString(R.string.Main_NoPicture);
            }
        } catch (Exception e) {
        }

        // The gridview item is offline:
        if (item.getIsOffline()) {

            // Offline cells drop the spinner and show the panel with the last known date, unless a
            // snapshot below replaces it.
            uiProgressBarView.setVisibility(View.INVISIBLE);
            uiImageView.setVisibility(View.INVISIBLE);

            uiLayoutOfflineView.setVisibility(View.VISIBLE);

            uiTextDateView.setText(dateString);
        }

        // Runs after the offline block, so an existing snapshot hides the offline panel again and
        // takes precedence.
        if (image != null) {

            uiProgressBarView.setVisibility(View.INVISIBLE);
            uiLayoutOfflineView.setVisibility(View.INVISIBLE);

            uiImageView.setImageBitmap(image);
            uiImageView.setVisibility(View.VISIBLE);

            uiTextDateView.setText(dateString);
        }

        return record;
    }
}
