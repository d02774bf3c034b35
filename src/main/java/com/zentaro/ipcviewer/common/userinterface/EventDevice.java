/*
 * Compound view for one event entry, combining its text, device image and snapshot. Each
 * constructor inflates the event_device layout into itself and exposes the date text, event type
 * text, device image, snapshot view, check icon and cloud icon as public fields for callers to
 * fill. downloadSnapshot starts a SnapshotDownloaderTask on the snapshot view and keeps the
 * downloaded bitmap in _lastImage. setLastImage can later put that bitmap back onto the view.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.delegates.SnapshotDownloaderDelegate;
import com.zentaro.ipcviewer.common.timeline.SnapshotDownloaderTask;
import com.zentaro.ipcviewer.common.timeline.SnapshotImageView;

public class EventDevice extends RelativeLayout
{
	public ImageView _uiImageView;	
	public ImageView _uiCheckBoxView;
	public ImageView _uiImageCloud;
	public TextView _uiDateText;
	public TextView _uiEventText;
	public SnapshotImageView _uiSnapshotView;
	/**
	 * Holds the URL of the latest downloadSnapshot request; it starts empty rather than null.
	 */
	public String _lastImageUrl;
	public Bitmap _lastImage;
	
	public EventDevice(Context context)
	{
		super(context);
		sharedInit(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public EventDevice(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		sharedInit(context);
	}

	public EventDevice(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		sharedInit(context);
	}

	public EventDevice(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		sharedInit(context);
	}

	private void sharedInit(Context context)
	{
		inflate(context, R.layout.event_device, this);

		_uiDateText = (TextView) findViewById(R.id.eventElementTextDate); // Date Text
		_uiEventText = (TextView) findViewById(R.id.eventElementTextCaptureType); // Event Type Text
		_uiImageView = (ImageView) findViewById(R.id.eventElementImage); // Device Image
		_uiSnapshotView = (SnapshotImageView) findViewById(R.id.eventSnapshotImage);
		_uiCheckBoxView = (ImageView) findViewById(R.id.eventCheck); // Check Off Icon	
		_uiImageCloud = (ImageView) findViewById(R.id.eventImageCloud); // Image cloud Icon
		_lastImageUrl = "";
	}

	// public functions
	public void downloadSnapshot(String url)
	{
		_lastImageUrl = url;
		new SnapshotDownloaderTask(_uiSnapshotView, 0.25f, new SnapshotDownloaderDelegate()
		{
			@Override
			public void didDownloadComplete(Bitmap bitmap)
			{
				// Only keeps the bitmap for setLastImage; this callback does not touch the view.
				_lastImage = bitmap;
			}
		}).execute(_lastImageUrl);
	}
	
	public void setLastImage()
	{
		// This passes null if no download has completed yet.
		_uiSnapshotView.setImageBitmap(_lastImage);
	}
}
