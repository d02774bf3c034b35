/*
 * Robolectric tests of the camera setup wizard, run one step at a time. Each test starts at a
 * wizard screen, takes the intent that screen starts, checks its target and builds the next screen
 * from it with open. A CameraStandIn camera named HomeCam serves the LAN and Wi-Fi paths and is
 * stopped after each test. next sleeps as well as idling the main looper, so results that do not
 * arrive as looper work are still picked up. joinWifi switches the shadowed connectivity and Wi-Fi
 * state, and finish drives the shared ending from cloud enrolment through WizardFourActivity's
 * wait to the camera grid.
 */
package com.zentaro.ipcviewer.common.userinterface.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.ipcviewer.common.userinterface.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * stopCamera stops this camera after each test, pass or fail; it stays null when a test starts
     * none.
     */
    private CameraStandIn _camera;

    @After
    public void stopCamera() {
        // The null check covers tests that never started a camera.
        if (_camera != null) _camera.stop();
    }

    static DeviceModel device(int index) {
        ApplicationEx app = ApplicationEx.getApplication();
        // The index picks an entry from the R.array.Branded_Devices list as parsed by
        // getDevicesFromStringArray; the tests use 0, 1 and 2.
        return app.getDevicesFromStringArray(app.getResources().getStringArray(R.array.Branded_Devices)).get(index);
    }

    /** Waits for the screen the activity opens next. */
    static Intent next(Activity activity) throws Exception {
        Intent next = null;
        // The loop polls up to 200 times, sleeping 20 ms and idling the looper on each pass, about
        // 4 s in all, and assertNotNull fails the test if no screen was started.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        return next;
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // Checking the target first makes a wrong step fail here, before the screen is built with
        // that intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The phone's Wi-Fi as the user switches it in the system settings. */
    static void joinWifi(String ssid) {
        Context app = ApplicationEx.getApplication();
        // Marks the Wi-Fi network as connected and then sets the SSID the Wi-Fi manager reports.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** From the cloud step to the camera list, which shows the new cloud camera with its snapshot. */
    void finish(Intent threeProgress, String name) throws Exception {
        WizardThreeProgressActivity enrol = open(WizardThreeProgressActivity.class, threeProgress).get();
        ActivityController<WizardFourActivity> four = open(WizardFourActivity.class, next(enrol));
        // leaving the last step and coming back starts its minute again, with one count running
        four.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        four.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(shadowOf(four.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        MainActivity main = open(MainActivity.class, shadowOf(four.get()).getNextStartedActivity()).get();

        // The new camera is the first in the model. The loop waits about 4 s for a snapshot or an
        // offline flag, then requires the snapshot.
        Camera camera = ApplicationEx.getApplication().getModel().getCameras().get(0);
        assertEquals(2, camera.getMode());
        for (int i = 0; i < 200 && camera.getSnapshot() == null && !camera.getIsOffline(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(camera.getSnapshot());
        GridView grid = main.findViewById(R.id.gridView);
        // The grid must hold exactly one entry, showing the expected name.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(name, ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.gridElementTextName)).getText().toString());
    }

    @Test
    public void lanSetupEndsWithTheCloudCameraInTheGrid() throws Exception {
        _camera = CameraStandIn.start("HomeCam", 0, "admin", "");
        // A cloud user name is set so the wizard runs as logged in.
        ApplicationEx.getApplication().getModel().setMegraCloudUsername("anna");

        // device(0) goes in as selectedDeviceModel; Done leads to the search step, then to step
        // three, whose Next leads to enrolment, and the camera ends up named "HomeCam 100".
        WizardOneActivity one = open(WizardOneActivity.class, new Intent(ApplicationEx.getApplication(), WizardOneActivity.class).putExtra("selectedDeviceModel", device(0))).get();
        one.findViewById(R.id.uiButtonDone).performClick();
        WizardOneProgressActivity search = open(WizardOneProgressActivity.class, shadowOf(one).getNextStartedActivity()).get();
        WizardThreeActivity three = open(WizardThreeActivity.class, next(search)).get();
        three.findViewById(R.id.uiButtonNext).performClick();
        finish(shadowOf(three).getNextStartedActivity(), "HomeCam 100");
    }

    @Test
    public void wlanSetupWaitsForTheCameraWifiAndBack() throws Exception {
        _camera = CameraStandIn.start("HomeCam", 0, "admin", "");
        ApplicationEx.getApplication().getModel().setMegraCloudUsername("anna");
        // Before the Wi-Fi path starts, location is on in high-accuracy mode, both location
        // permissions are granted and the phone is on the network "home".
        Settings.Secure.putInt(ApplicationEx.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(ApplicationEx.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        joinWifi("home");

        // device(2) leads to a countdown screen instead of the search; after 31 s it has finished
        // itself and started the network step.
        WizardOneActivity one = open(WizardOneActivity.class, new Intent(ApplicationEx.getApplication(), WizardOneActivity.class).putExtra("selectedDeviceModel", device(2))).get();
        one.findViewById(R.id.uiButtonDone).performClick();
        WizardOneCountdownActivity countdown = open(WizardOneCountdownActivity.class, shadowOf(one).getNextStartedActivity()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(countdown.isFinishing());

        ActivityController<WizardOneNetworkActivity> network = open(WizardOneNetworkActivity.class, shadowOf(countdown).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        network.get().findViewById(R.id.uiButtonNetwork).performClick();
        // The network button opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(network.get()).getNextStartedActivity().getAction());
        // back on the screen still on the home network; the phone joins the camera's network later
        network.pause().resume();
        Thread.sleep(500);
        joinWifi("camsetup-homecam");

        Intent progress = next(network.get());
        // The homeWiFi extra carries the SSID in quotes.
        assertEquals("\"camsetup-homecam\"", progress.getStringExtra("homeWiFi"));
        ActivityController<WizardThreeActivity> three = open(WizardThreeActivity.class, next(open(WizardOneProgressActivity.class, progress).get()));
        three.get().findViewById(R.id.uiButtonNetwork).performClick();
        // The intent started by the network button in step three is taken and ignored.
        shadowOf(three.get()).getNextStartedActivity();
        // back while still on the camera's network and away again: no check runs while away
        three.pause().resume().pause();
        joinWifi("home");
        Thread.sleep(2500);
        // 2.5 s spent paused on the home network start nothing; only after the resume does next
        // see enrolment.
        assertNull(shadowOf(three.get()).getNextStartedActivity());
        three.resume();
        Intent enrol = next(three.get());
        // back from the next step, the screen waits for the network button again
        three.pause().resume();
        // Returning to step three after enrolment started does not start it again without the
        // button.
        assertNull(shadowOf(three.get()).getNextStartedActivity());
        finish(enrol, "HomeCam 200 WiFi");
    }

    /** Starts the search step for a model and returns the error it shows. */
    static String searchError(DeviceModel model, String cameraPassword) throws Exception {
        // Reset clears earlier dialogs, so getLatestAlertDialog sees only this search's dialog.
        ShadowAlertDialog.reset();
        WizardOneProgressActivity search = open(WizardOneProgressActivity.class, new Intent(ApplicationEx.getApplication(), WizardOneProgressActivity.class).putExtra("selectedDeviceModel", model)).get();
        // A null cameraPassword means no password is entered and the search runs on its own.
        if (cameraPassword != null) {
            ((EditText) search.findViewById(R.id.uiCameraPassword)).setText(cameraPassword);
            search.findViewById(R.id.uiButtonNext).performClick();
        }
        AlertDialog dialog = null;
        // The loop waits up to 200 × 20 ms for the error dialog; dismissing it must leave the
        // search activity finishing, and its message is returned.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.isFinishing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void noCameraOrAWrongCameraPasswordEndsTheSearch() throws Exception {
        // an empty network
        for (CameraStandIn running : CameraStandIn.running()) running.stop();
        assertEquals("The camera was not found", searchError(device(0), null));

        // device(1) with the password "wrong", against a camera started with "label-password",
        // must end in the login-refused message.
        _camera = CameraStandIn.start("HomeCam", 0, "admin", "label-password");
        assertEquals("The camera refused the login: The user name or password is wrong.", searchError(device(1), "wrong"));
    }
}
