package com.zentaro.ipcviewer.common.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.DateHelper;
import com.zentaro.ipcviewer.common.R;

import java.util.ArrayList;

/**
 * Fills a horizontal strip with snapshot thumbnails, each showing its recorded time, and starts a
 * download for each image. createSnapshots replaces any earlier thumbnails and makes the strip
 * visible. clearScreenshots empties the strip and hides it, and isEmpty reports whether any
 * thumbnails remain. A single click listener, supplied at construction, is shared by every
 * thumbnail.
 */
public class HorizontalSnapShot
{
    private Context _context;
    private LinearLayout _horizontalLinearLayout;
    private OnClickListener _onClick;

    private boolean _isTablet;


    public HorizontalSnapShot
    (
        Context context,
        LinearLayout linearLayout,
        HorizontalScrollView horizontalScrollView,
        OnClickListener onClick,
        boolean isTablet
    )
    {
        if(context == null || linearLayout == null || horizontalScrollView == null || onClick == null)
            throw new NullPointerException();

        _context = context;
        _horizontalLinearLayout = linearLayout;
        _onClick = onClick;

        _isTablet = isTablet;
    }


    /**
     * Builds one element per entry in list order; an empty list leaves the strip visible but with
     * no children.
     */
    public void createSnapshots(ArrayList<SeekBarSnapshotInfo> snapshots)
    {
        if(snapshots == null)
            throw new NullPointerException();

        _horizontalLinearLayout.removeAllViews();

        DateHelper dateHelper = ApplicationEx.getApplication().getDateHelper();

        for (SeekBarSnapshotInfo snapShotItem : snapshots)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(_context);

            View nextView;
            // The tablet flag chooses between two element layouts, and both must contain the
            // snapshotView and snapshotDate ids.
            if(_isTablet)
                nextView = layoutInflater.inflate(R.layout.snapshot_element_tablet, _horizontalLinearLayout, false);
            else
                nextView = layoutInflater.inflate(R.layout.snapshot_element, _horizontalLinearLayout, false);

            SnapshotImageView snapshotImageView = (SnapshotImageView)nextView.findViewById(R.id.snapshotView);
            snapshotImageView.setSnapshotItem(snapShotItem);
            snapshotImageView.setOnClickListener(_onClick);

            TextView thumbNailDate = (TextView)nextView.findViewById(R.id.snapshotDate);
            // The recorded date is passed through the DateHelper's getUtcTimeMillis before it is
            // formatted with getTimeString.
            thumbNailDate.setText(dateHelper.getTimeString(dateHelper.getUtcTimeMillis(snapShotItem.getDateRecorded())));

            // One download task is started per thumbnail, and each task is handed its own image
            // view.
            new SnapshotDownloaderTask(snapshotImageView, 0.5f).execute(new String[]{snapShotItem.getUrl()});

            _horizontalLinearLayout.addView(nextView);
        }
        _horizontalLinearLayout.setVisibility(View.VISIBLE);
        _horizontalLinearLayout.invalidate();
    }


    public void clearScreenshots()
    {
        _horizontalLinearLayout.removeAllViews();
        _horizontalLinearLayout.invalidate();

        // GONE also removes the strip from layout, so it takes no space until createSnapshots
        // makes it visible again.
        _horizontalLinearLayout.setVisibility(View.GONE);
    }


    public boolean isEmpty()
    {
        return _horizontalLinearLayout.getChildCount() <= 0;
    }
}
