/*
 * Checks that SnapshotSaver writes a picture byte for byte under the public DCIM folder, in a
 * subfolder named by the app title, year and month name, with a file named after the camera and
 * capture time, and that it returns null when that folder cannot be made.
 */
package com.zentaro.ipcviewer.common.miscellaneous;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Environment;

import com.zentaro.ipcviewer.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SnapshotSaverTest {

    @Test
    public void snapshotIsWrittenUnderThePicturesFolderWithItsDate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] picture = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        long taken = 1709821234000L;
        // The expected folder is built with the same patterns and the JVM's default locale and
        // time zone, so month names match the saver only if it formats with those defaults too.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                context.getString(R.string.Startup_Title) + "/" + new SimpleDateFormat("yyyy/MMMM").format(new Date(taken)));

        String path = SnapshotSaver.saveSnapshotToGallery(context, picture, taken, "garden", "jpg");

        File file = new File(folder, "garden_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(taken)) + ".jpg");
        assertEquals(file.getPath(), path);
        assertArrayEquals(picture, Files.readAllBytes(file.toPath()));

        // a folder that cannot be made leaves nothing written
        file.delete();
        folder.delete();
        folder.createNewFile();
        assertNull(SnapshotSaver.saveSnapshotToGallery(context, picture, taken, "garden", "jpg"));
    }
}
