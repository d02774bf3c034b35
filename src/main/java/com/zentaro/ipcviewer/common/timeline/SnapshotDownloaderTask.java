/*
 * Downloads one snapshot image over HTTP on a background thread, then scales it and shows it in a
 * SnapshotImageView. The constructor records the view's custom tag and holds the view only through
 * a weak reference. doInBackground fetches the first URL parameter through downloadBitmap, and
 * onPostExecute shows the result only if the view still exists and still carries that tag. When a
 * delegate was given, it receives the scaled bitmap after the view has been updated.
 */
package com.zentaro.ipcviewer.common.timeline;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.zentaro.ipcviewer.common.ImageTools;
import com.zentaro.ipcviewer.common.delegates.SnapshotDownloaderDelegate;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class SnapshotDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<SnapshotImageView> _imageViewReference;
    private SnapshotDownloaderDelegate _del;
    private int _tag;
    private float _scaleFactor;

    /**
     * A missing view or a scale of zero or less throws NullPointerException. The tag is captured
     * here and compared with the view's tag when the download finishes.
     */
    public SnapshotDownloaderTask(SnapshotImageView imageView, float scale) {
        if (imageView == null || scale <= 0.0f) {
            throw new NullPointerException();
        }

        _scaleFactor = scale;
        _del = null;

        _imageViewReference = new WeakReference<SnapshotImageView>(imageView);
        _tag = imageView.getCustomTag();
    }

    /**
     * Same as the first constructor, but the delegate is also required to be non-null.
     */
    public SnapshotDownloaderTask(SnapshotImageView imageView, float scale, SnapshotDownloaderDelegate snapshotDelegate) {
        if (imageView == null || scale <= 0.0f || snapshotDelegate == null) {
            throw new NullPointerException();
        }

        _scaleFactor = scale;
        _del = snapshotDelegate;

        _imageViewReference = new WeakReference<SnapshotImageView>(imageView);
        _tag = imageView.getCustomTag();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap;

        // A task cancelled before it starts skips the network request.
        if (isCancelled()) {
            return null;
        }

        // Only the first URL is used, so execute must be given at least one string.
        bitmap = downloadBitmap(params[0]);
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        Bitmap temporaryBitmap = null;
        boolean isDownloadCancelled = isCancelled();

        if (isDownloadCancelled || bitmap == null) {
            return;
        }

        // A bitmap that decoded with zero width or height is dropped without touching the view.
        if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }

        if (bitmap != null) {
            final SnapshotImageView imageView = _imageViewReference.get();

            if (imageView != null) {
                int imageViewTagValue = imageView.getCustomTag();

                // ignore results for views that were recycled for another snapshot
                if (imageViewTagValue == _tag) {
                    // The delegate gets the scaled copy, the same one that is shown in the view.
                    ImageTools imgTools = new ImageTools();
                    temporaryBitmap = imgTools.createScaledBitmap(bitmap, _scaleFactor);
                    imageView.setImageBitmap(temporaryBitmap);

                    if (_del != null) {
                        _del.didDownloadComplete(temporaryBitmap);
                    }
                }

                // Runs whenever the view is still alive, even when the tags differ and nothing was
                // set.
                imageView.postInvalidate();
            }
        }
    }

    /**
     * Returns null for any status other than 200 or for any exception; errors are logged rather
     * than thrown.
     */
    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        Bitmap resultImage = null;

        try {
            URL curl = new URL(url);
            urlConnection = (HttpURLConnection) curl.openConnection();
            int status = urlConnection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    // Returns null if the stream cannot be decoded as an image.
                    resultImage = BitmapFactory.decodeStream(inputStream);
                }
            }

            return resultImage;
        } catch (Exception e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            Log.w("ImageDownloader", "Error downloading image from " + url);
        } finally {
            // Runs on every path, including after a successful decode.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }
}
