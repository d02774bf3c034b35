/*
 * Tests EditStorageActivity against cameras started through CameraStandIn, whose SD card size and
 * recorder support come from system properties set before each start. Each test stores a manual
 * camera for that address in the application model and opens the screen by its index. It then
 * polls with waitFor, which also runs the main looper, until the asynchronous loading or erasing
 * shows up in views or dialogs. One test covers the capacity text, the bar width and erasing; the
 * other covers the no-card, no-recorder and wrong-password outcomes.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.model.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class EditStorageActivityTest {

    @After
    public void tearDown() {
        // System properties are global to the JVM, so clearing them keeps a card size or recorder
        // flag from reaching cameras started by a later test.
        System.clearProperty("standin.camera.card");
        System.clearProperty("standin.camera.recorder");
        // Stopping every running camera also covers the second test, which starts three cameras
        // without keeping them.
        for (CameraStandIn camera : CameraStandIn.running()) {
            camera.stop();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times with 20 ms sleeps, about five seconds. Idling the main looper each
        // round lets callbacks posted by background work run.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** Stores a manual camera pointing at the stand-in and opens the screen for it. */
    private static EditStorageActivity open(CameraStandIn standIn, String password) {
        Camera camera = new Camera();
        camera.setMode(0);
        camera.setManualHost("127.0.0.1");
        camera.setManualPort(standIn.getPort());
        camera.setAuthUsername(standIn.getUser());
        camera.setAuthPassword(password);
        ApplicationEx.getApplication().getModel().getCameras().add(camera);
        Intent intent = new Intent(ApplicationEx.getApplication(), EditStorageActivity.class)
                .putExtra(EditStorageActivity.EXTRA_CAMERAIDX, ApplicationEx.getApplication().getModel().getCameras().size() - 1);
        return Robolectric.buildActivity(EditStorageActivity.class, intent).setup().get();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A missing or dismissed dialog gives an empty string, so conditions can call equals on it
        // before any dialog appears.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void capacityIsShownAndTheCardErased() throws Exception {
        System.setProperty("standin.camera.card", "2048");
        CameraStandIn standIn = CameraStandIn.start("hall", 0, "admin", "secret");
        // one recording of 256 kB on a 2 MB card
        Connection connection = new Connection(standIn.getAddress(), false, false, "admin", "secret", null);
        final int[] done = new int[1];
        // The second query starts from the first one's callback, so done reaches 1 only after both
        // have reported back on the main looper.
        connection.queryRecording(new Handler(Looper.getMainLooper()), data -> connection.queryRecording(new Handler(Looper.getMainLooper()), d -> done[0]++, false), true);
        waitFor(() -> done[0] == 1);

        final EditStorageActivity activity = open(standIn, "secret");
        final TextView capacity = activity.findViewById(R.id.storage_capacity_sd_card_text);
        // The delete container turning visible marks the end of loading. With 256 kB used of 2048
        // kB, 1792 kB is free, shown as 1.75 MB.
        waitFor(() -> activity.findViewById(R.id.storage_delete_container).getVisibility() == View.VISIBLE);
        assertEquals("1.75 MB free of 2.00 MB", capacity.getText().toString());
        int width = activity.findViewById(R.id.storage_capacity_sd_card_bar_bottom).getMeasuredWidth();
        assertTrue(width > 0);
        // The filled bar gets the used share of the background bar's measured width: 256 / 2048 =
        // 0.125, truncated to int.
        assertEquals((int) (width * 0.125), activity.findViewById(R.id.storage_capacity_sd_card_bar).getLayoutParams().width);

        activity.findViewById(R.id.storage_delete_sd_card).performClick();
        assertEquals(activity.getString(R.string.StorageSettings_Dialog_Delete_Info), latestDialogMessage());
        // Confirming the info dialog starts the erase, and the success message then becomes the
        // latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> latestDialogMessage().equals(activity.getString(R.string.StorageSettings_Delete_Successful)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> capacity.getText().toString().equals("2.00 MB free of 2.00 MB"));
    }

    @Test
    public void noCardNoRecorderAndWrongPassword() throws Exception {
        System.setProperty("standin.camera.card", "0");
        final EditStorageActivity noCard = open(CameraStandIn.start("shed", 0, "admin", "secret"), "secret");
        final TextView noCardInfo = noCard.findViewById(R.id.storage_delete_info_text);
        waitFor(() -> noCardInfo.getVisibility() == View.VISIBLE);
        assertEquals(noCard.getString(R.string.StorageSettings_No_Card), noCardInfo.getText().toString());

        // The card property is still 0 here, so this camera has neither card nor recorder, and the
        // no-support text is the one expected.
        System.setProperty("standin.camera.recorder", "false");
        final EditStorageActivity noRecorder = open(CameraStandIn.start("gate", 0, "admin", "secret"), "secret");
        final TextView noRecorderInfo = noRecorder.findViewById(R.id.storage_delete_info_text);
        waitFor(() -> noRecorderInfo.getVisibility() == View.VISIBLE);
        assertEquals(noRecorder.getString(R.string.StorageSettings_Delete_No_Support), noRecorderInfo.getText().toString());

        final EditStorageActivity wrong = open(CameraStandIn.start("yard", 0, "admin", "secret"), "wrong");
        waitFor(() -> latestDialogMessage().equals(wrong.getString(R.string.StorageSettings_Error_Loading_Settings)));
        // The looper must be idled after this click before isFinishing reflects the close.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wrong.isFinishing());
    }
}
