/*
 * Writes a byte array to a file at DCIM/<branded
 * title>/<year>/<month>/<prefix>_<yyyyMMdd-HHmmss>.<suffix> and returns that full path, or null on
 * bad input or a failed write. The three nested folders are created one level at a time before the
 * file is opened. Folder and file names come from the timestamp through Calendar in the device's
 * default time zone.
 */
package com.zentaro.ipcviewer.common.miscellaneous;

import android.content.Context;
import android.os.Environment;

import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Helper class for saving snapshots to gallery
 *
 */
public class SnapshotSaver {

    public static String saveSnapshotToGallery(Context context, byte[] data, long timestamp, String filenamePrefix, String filenameSuffix) {
        // A negative timestamp counts as bad input, the same as a null argument, and the method
        // returns before touching storage.
        if (context == null ||  data == null || filenamePrefix == null || filenameSuffix == null || timestamp < 0) {
            // NullPointer-Check
            return null;
        }

        // These three segments are passed to createSubFolders and are also built again for the
        // path below, so both must stay in the same order.
        String ordners[] = new String[] {
                Branding.getString(R.string.Startup_Title),
                getFoldernameYear(timestamp),
                getFoldernameMonth(timestamp)};
        // With prefix "cam" and suffix "jpg" this gives
        // <DCIM>/<title>/<year>/<month>/cam_<yyyyMMdd-HHmmss>.jpg.
        String destinationFilename = String.format("%s/%s/%s/%s/%s.%s",
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString(),
                Branding.getString(R.string.Startup_Title),
                getFoldernameYear(timestamp),
                getFoldernameMonth(timestamp),
                getFilename(context, timestamp, filenamePrefix),
                filenameSuffix);

        File file;
        FileOutputStream fileOutputStream = null;

        // The boolean result is not used. If a folder cannot be made, opening the stream below
        // throws FileNotFoundException, which is an IOException, and the method returns null
        // through the catch.
        createSubFolders(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString(), ordners);

        // save the byte array
        try {
            file = new File(destinationFilename);
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Null tells the caller that nothing usable was saved. The stream is closed here
            // because the close in the try was skipped when write threw.
            destinationFilename = null;
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException ignored) {
            }
        }

        return destinationFilename;
    }

    private static String getFoldernameYear(long unixTmeStamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixTmeStamp);
        // The year is written as plain decimal digits in the default time zone.
        String folder = Integer.toString(cal.get(Calendar.YEAR));
        return folder;
    }

    private static String getFoldernameMonth(long unixTmeStamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixTmeStamp);
        // "MMMM" gives the full month name in the default locale, so the folder names depend on
        // the device language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM");
        String folder = simpleDateFormat.format(cal.getTime());
        return folder;
    }

    private static String getFilename(Context context, long unixTmeStamp, String prefix) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(unixTmeStamp);
        // The name has one-second resolution. Two snapshots with the same prefix in the same
        // second get the same path, and FileOutputStream truncates the existing file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String filename = prefix + "_" + simpleDateFormat.format(cal.getTime());
        return filename;
    }

    /**
     * Appends each name to the path in turn and creates that directory if it is missing. Returns
     * false at the first mkdir that fails and true when every level exists.
     */
    private static boolean createSubFolders(String mainFolder, String[] folders) {
        int i = 0;
        while(i < folders.length) {
            mainFolder = mainFolder + "/" + folders[i];
            File dir = new File(mainFolder);

            if (!dir.exists()) {
                if(!dir.mkdir()) {
                    return false;
                }
            }
            i++;
        }

        return true;
    }
}
