/*
 * Robolectric test that drives ErrorHelper with two failing connections and checks the dialog text
 * and what the close button does. A direct Connection to a closed local port reports a network
 * error through reportErrorAndClose, which finishes the screen. A cloud Camera with an
 * unregistered endpoint reports the redirector's error through reportError, which leaves the
 * screen open. Each case opens its own EditScheduleActivity and waits for the dialog by idling the
 * main looper.
 */
package com.zentaro.ipcviewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.communications.ConnectionBaseResponse;
import com.zentaro.ipcviewer.common.communications.ConnectionStatus;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.userinterface.EditScheduleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ErrorHelperTest {

    private static EditScheduleActivity openScreen() {
        // A camera is added first so that camera index 0 in the intent refers to an existing
        // entry.
        ApplicationEx.getApplication().getModel().getCameras().add(new Camera());
        Intent intent = new Intent(ApplicationEx.getApplication(), EditScheduleActivity.class)
                .putExtra(EditScheduleActivity.EXTRA_CAMERAIDX, 0)
                .putExtra(EditScheduleActivity.EXTRA_SCHEDULETYPE, EditScheduleActivity.SCHEDULETYPE_ALARM);
        return Robolectric.buildActivity(EditScheduleActivity.class, intent).setup().get();
    }

    private static String waitForDialog() throws InterruptedException {
        // Polls for up to 250 × 20 ms = 5 s. Each pass idles the main looper, so completions
        // posted to it by the connection run.
        for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void networkFailureAndCameraErrorGetTheirTexts() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port from the system. Closing the socket right away leaves a
        // port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final EditScheduleActivity screen = openScreen();
        // a camera that does not answer, reported as the storage screen reports it
        new Connection("127.0.0.1:" + closedPort, false, false, "admin", "secret", null).queryStatus(new Handler(Looper.getMainLooper()), data ->
                ErrorHelper.reportErrorAndClose(screen, R.string.Common_Error, R.string.StorageSettings_Error_Loading_Settings,
                        ConnectionStatus.resolve(((ConnectionBaseResponse) data).getStatus())));
        // The message combines the loading text with the network error's own string resource.
        assertEquals("The settings could not be loaded: " + screen.getString(R.string.Error_Network), waitForDialog());
        // The negative button of the reportErrorAndClose dialog finishes the screen; the idle lets
        // that run before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // a cloud camera that is not registered: the redirector's error reaches a dialog that stays
        ShadowAlertDialog.reset();
        final EditScheduleActivity other = openScreen();
        Camera cloud = new Camera();
        cloud.setMode(2);
        cloud.setMegraCloudEndpoint("unregistered-endpoint");
        ApplicationEx.getApplication().getConnectionFactory().produce(new Handler(Looper.getMainLooper()), cloud, (error, connection) ->
                ErrorHelper.reportError(other, R.string.Common_Error, R.string.StorageSettings_Error_Loading_Settings, error));
        assertEquals("The settings could not be loaded: " + other.getString(R.string.Error_McRdr004), waitForDialog());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(other.getString(R.string.Common_Error), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // reportError's dialog closes without finishing the screen, unlike the one in the first
        // case.
        assertFalse(other.isFinishing());
    }
}
