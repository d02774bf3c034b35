/*
 * Launches MainActivity through the package's launcher intent, with manual cameras in the
 * application model, and waits until each camera has a snapshot or is offline. One test checks
 * startup effects, the grid for two unreachable cameras, the logged-out drawer menu and the widget
 * update sent on unlock. The other pairs a camera started with CameraStandIn with an unreachable
 * one and checks snapshots, offline marks and how a reused grid cell is reset.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.Model;
import com.zentaro.ipcviewer.common.userinterface.widget.WidgetProvider;

import io.fabric.sdk.android.Fabric;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set only by the second test, which is why stopCamera checks for null.
     */
    private CameraStandIn _camera;

    @After
    public void stopCamera() {
        if (_camera != null) _camera.stop();
    }

    /**
     * Mode 0 with a manual host and port. The camera is appended to the live model, so an activity
     * launched afterwards sees it in insertion order.
     */
    private static Camera addManualCamera(String name, int port, String user, String password) {
        Camera camera = new Camera();
        camera.setName(name);
        camera.setMode(0);
        camera.setManualHost("127.0.0.1");
        camera.setManualPort(port);
        camera.setAuthUsername(user);
        camera.setAuthPassword(password);
        ApplicationEx.getApplication().getModel().getCameras().add(camera);
        return camera;
    }

    private static int closedPort() throws Exception {
        // Binds a free port and closes it on return, leaving a port with nothing listening.
        // Connections to it fail, so the camera is expected to be marked offline.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Confirms that the package's launcher entry is MainActivity before building it.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static void waitFor(Camera... cameras) throws Exception {
        // Up to 400 rounds of 20 ms, about eight seconds. A camera counts as done once it has a
        // snapshot or is marked offline, and the loop ends when every camera is done.
        for (int i = 0; i < 400; i++) {
            boolean done = true;
            for (Camera camera : cameras) done &= camera.getSnapshot() != null || camera.getIsOffline();
            if (done) break;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs UI updates posted after the final state change, including when the wait
        // timed out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartsToTheStoredCameras() throws Exception {
        ApplicationEx app = ApplicationEx.getApplication();
        // Checks effects of application startup: Fabric is initialised and the alarms notification
        // channel exists.
        assertTrue(Fabric.isInitialized());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getString(R.string.alarms_channel_id)));

        // two manual cameras stored by an earlier start
        addManualCamera("Front door", closedPort(), "admin", "");
        addManualCamera("Garage", closedPort(), "admin", "");
        app.setModel();
        NavigationTest.savedModel();

        MainActivity activity = launch();
        // the refresh finds both cameras offline, with no picture
        waitFor(app.getModel().getCameras().toArray(new Camera[0]));
        GridView grid = activity.findViewById(R.id.gridView);
        // Both stored cameras appear, in the order they were added.
        assertEquals(2, grid.getAdapter().getCount());
        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Front door", ((TextView) first.findViewById(R.id.gridElementTextName)).getText().toString());
        assertEquals(app.getString(R.string.Main_NoPicture), ((TextView) first.findViewById(R.id.gridElementTextDate)).getText().toString());

        // logged out: the drawer offers login and register, no logout
        Menu menu = activity._uiNavigationMenu;
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        assertTrue(menu.findItem(R.id.nav_cameras).isVisible());
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());

        // unlocking the phone refreshes the widgets
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        boolean widgetUpdate = false;
        // Scans every broadcast the application sent; any widget update addressed to
        // WidgetProvider counts.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            widgetUpdate |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && WidgetProvider.class.getName().equals(sent.getComponent().getClassName());
        assertTrue(widgetUpdate);
    }

    @Test
    public void gridRefreshesSnapshotsAndMarksUnreachableCamerasOffline() throws Exception {
        _camera = CameraStandIn.start("camera", 0, "admin", "secret");
        Camera online = addManualCamera("Hall", _camera.getPort(), "admin", "secret");
        Camera offline = addManualCamera("Shed", closedPort(), "admin", "secret");

        MainActivity activity = launch();
        waitFor(online, offline);

        assertNotNull(online.getSnapshot());
        // The reachable camera got a picture with a date set, while the closed port left the other
        // one marked offline.
        assertTrue(online.getSnapshotDate() > 0);
        assertFalse(online.getIsOffline());
        assertTrue(offline.getIsOffline());

        GridView grid = activity.findViewById(R.id.gridView);
        View hall = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.VISIBLE, hall.findViewById(R.id.gridElementImage).getVisibility());
        assertFalse(((TextView) hall.findViewById(R.id.gridElementTextDate)).getText().toString()
                .equals(activity.getString(R.string.Main_NoPicture)));
        View shed = grid.getAdapter().getView(1, null, grid);
        assertEquals(View.VISIBLE, shed.findViewById(R.id.layoutOffline).getVisibility());

        // the offline cell reused for a camera back online that has no picture yet
        offline.setIsOffline(false);
        // Passing shed as convertView reuses the offline cell. The offline layout must be hidden
        // and the date text cleared, not left over from the offline state.
        View reused = grid.getAdapter().getView(1, shed, grid);
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.layoutOffline).getVisibility());
        assertEquals("", ((TextView) reused.findViewById(R.id.gridElementTextDate)).getText().toString());
    }
}
