/*
 * Adds a camera by hand through EditLegacyActivity: name, host, port and credentials are typed
 * into the form and saved from the menu. An empty port is rejected first, with nothing stored.
 * After a valid save, the main grid is opened and the test waits until the saved camera, which
 * points at a local CameraStandIn, gets a snapshot.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class EditLegacyActivityTest {
    private CameraStandIn _camera;

    @After
    public void stopCamera() {
        // Null when CameraStandIn.start did not complete.
        if (_camera != null) _camera.stop();
    }

    static void type(EditLegacyActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    @Test
    public void manualCameraIsSavedAndShownInTheGrid() throws Exception {
        _camera = CameraStandIn.start("porch", 0, "admin", "secret");
        EditLegacyActivity activity = Robolectric.buildActivity(EditLegacyActivity.class, new Intent().putExtra("m", true)).setup().get();
        // The host, port and credentials typed here are those of the CameraStandIn just started.
        type(activity, R.id.uiCameraName, "Porch");
        type(activity, R.id.uiCameraHost, "127.0.0.1");
        // an empty port is reported; nothing is saved and the screen stays
        type(activity, R.id.uiCameraPort, "");
        shadowOf(activity).clickMenuItem(R.id.mnuSave);
        // Idles so that the posted error dialog exists before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The port must be a number.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(NavigationTest.savedModel().getCameras().isEmpty());
        assertFalse(activity.isFinishing());

        type(activity, R.id.uiCameraPort, String.valueOf(_camera.getPort()));
        type(activity, R.id.uiCameraUser, "admin");
        type(activity, R.id.uiCameraPassword, "secret");
        shadowOf(activity).clickMenuItem(R.id.mnuSave);

        // The saved camera list, empty after the rejected save, now holds the new camera at index
        // 0.
        Camera saved = NavigationTest.savedModel().getCameras().get(0);
        assertEquals(0, saved.getMode());
        assertEquals("127.0.0.1", saved.getManualHost());
        assertEquals(_camera.getPort(), saved.getManualPort());
        assertEquals("secret", saved.getAuthPassword());

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity grid = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Runs up to 200 rounds of 20 ms and stops early when a snapshot arrives or the camera is
        // marked offline; the asserts after it then tell which of the two happened.
        for (int i = 0; i < 200 && saved.getSnapshot() == null && !saved.getIsOffline(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(saved.getSnapshot());
        assertFalse(saved.getIsOffline());
        GridView gridView = grid.findViewById(R.id.gridView);
        // Builds the first grid cell through the adapter directly to read the name it shows.
        assertEquals("Porch", ((TextView) gridView.getAdapter().getView(0, null, gridView).findViewById(R.id.gridElementTextName)).getText().toString());
    }
}
