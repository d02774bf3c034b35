/*
 * Tests the two-step device chooser under Robolectric. The first screen offers device groups and a
 * search field; the second lists the matching models; tapping a model leads to the editor, the
 * login, a setup-mode choice or the wizard. choose builds the second screen from the intent the
 * first one started, so each test sees the extras passed between them. The last test parses the
 * branded device string array directly and checks fields, modes and wizard drawables.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.ImageTools;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.ipcviewer.common.model.SetupMode;
import com.zentaro.ipcviewer.common.userinterface.wizard.WizardOneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DeviceChooserTest {

    /** The second chooser screen as the first one opens it, for a group tap or a search. */
    static DeviceChooserTwoActivity choose(int group, String search) {
        DeviceChooserOneActivity one = Robolectric.buildActivity(DeviceChooserOneActivity.class).setup().get();
        // The group index is used only when search is null; with a search term, the first screen
        // is left through its search button.
        if (search == null) {
            ListView groups = one.findViewById(R.id.deviceGroupList);
            groups.performItemClick(null, group, 0);
        } else {
            ((EditText) one.findViewById(R.id.searchDeviceName)).setText(search);
            one.findViewById(R.id.buttonSearch).performClick();
        }
        // The intent recorded as started by the first screen becomes the launch intent of the
        // second.
        return Robolectric.buildActivity(DeviceChooserTwoActivity.class, shadowOf(one).getNextStartedActivity()).setup().get();
    }

    static String names(DeviceChooserTwoActivity two) {
        ListView list = two.findViewById(R.id.cameraSelection_device_list);
        String names = "";
        // Each name is followed by a bar, so an empty list yields an empty string.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names += ((DeviceModel) list.getAdapter().getItem(i)).getName() + "|";
        return names;
    }

    /** Taps a model in the list and returns the screen it opens. */
    static Intent tap(DeviceChooserTwoActivity two, int position) {
        ((ListView) two.findViewById(R.id.cameraSelection_device_list)).performItemClick(null, position, 0);
        return shadowOf(two).getNextStartedActivity();
    }

    @Test
    public void groupsListTheirModels() {
        ListView groups = Robolectric.buildActivity(DeviceChooserOneActivity.class).setup().get().findViewById(R.id.deviceGroupList);
        assertEquals(3, groups.getAdapter().getCount());
        assertEquals("Outdoor", groups.getAdapter().getItem(1));

        assertEquals("HomeCam 100|HomeCam 110|HomeCam 200 WiFi|", names(choose(0, null)));
        assertEquals("YardCam 300|YardCam 310|", names(choose(1, null)));
    }

    @Test
    public void searchGivesExactMatchesBeforePartialOnes() {
        // every word matches: only those
        assertEquals("HomeCam 100|", names(choose(0, "homecam-100")));
        // no model has both words: every model with one of them
        assertEquals("HomeCam 100|YardCam 300|YardCam 310|", names(choose(0, "Yardcam 100")));

        // A word that matches no model leaves the list empty and shows the no-results text in the
        // info view.
        DeviceChooserTwoActivity none = choose(0, "doorbell");
        assertEquals("", names(none));
        assertEquals(none.getString(R.string.DeviceChooser_NoResults), ((TextView) none.findViewById(R.id.cameraSelection_info)).getText().toString());
    }

    @Test
    public void aModelLeadsToModeChoiceEditorLoginOrWizard() {
        // The first model of group 2 opens EditLegacyActivity directly, with no login.
        assertEquals(EditLegacyActivity.class.getName(), tap(choose(2, null), 0).getComponent().getClassName());
        // logged out a cloud model needs the login first
        assertEquals(LoginActivity.class.getName(), tap(choose(0, null), 0).getComponent().getClassName());

        // From here on a user is logged in, so a tap in group 0 opens the wizard instead of the
        // login.
        NavigationTest.login("anna");
        Intent wizard = tap(choose(0, null), 1);
        assertEquals(WizardOneActivity.class.getName(), wizard.getComponent().getClassName());
        // The chosen DeviceModel travels to the wizard as a serializable extra under
        // "selectedDeviceModel".
        assertEquals("HomeCam 110", ((DeviceModel) wizard.getSerializableExtra("selectedDeviceModel")).getName());

        // a model for cable and Wi-Fi asks which one
        DeviceChooserTwoActivity two = choose(1, null);
        // No activity starts; the setup-mode panel is shown and the device list is hidden.
        assertNull(tap(two, 1));
        assertEquals(View.VISIBLE, two.findViewById(R.id.layoutSetupMode).getVisibility());
        assertEquals(View.GONE, two.findViewById(R.id.layoutDeviceList).getVisibility());
        two.findViewById(R.id.buttonWifi).performClick();
        wizard = shadowOf(two).getNextStartedActivity();
        // The extra carries the mode picked by the button, not only the model.
        assertEquals(SetupMode.WLAN_WITH_PASSWORD, ((DeviceModel) wizard.getSerializableExtra("selectedDeviceModel")).getMode());
    }

    @Test
    public void deviceStringsGiveEveryModeAndTheWizardImages() {
        ApplicationEx app = ApplicationEx.getApplication();
        // Each string in the array is parsed into one DeviceModel, kept in array order.
        ArrayList<DeviceModel> devices = app.getDevicesFromStringArray(app.getResources().getStringArray(R.array.Branded_Devices));

        DeviceModel first = devices.get(0);
        assertEquals("HomeCam 100", first.getName());
        assertEquals(SetupMode.LAN, first.getMode());
        assertEquals("hc100-sys", first.getUpdateCodeSystem());
        assertEquals("hc100-ui", first.getUpdateCodeUserInterface());
        assertEquals("homecam", first.getResourceFilename());
        assertEquals("Indoor", first.getType());
        assertEquals(1, devices.get(2).getSetupAccess());
        assertEquals(1, devices.get(2).getMissingControlHead());

        TreeSet<Integer> modes = new TreeSet<>();
        for (DeviceModel device : devices) {
            modes.add(device.getMode());
            // Models in MANUALLY mode skip the image check; every other model needs three
            // drawables named after its resource file name: plain, with "cloud_" and with
            // "cloud_success_".
            if (device.getMode() != SetupMode.MANUALLY) {
                for (String prefix : new String[] {"", "cloud_", "cloud_success_"}) {
                    // The assert message is the drawable name, so a failure says which image is
                    // missing.
                    assertTrue(prefix + device.getResourceFilename(), ImageTools.getDeviceDrawable(app, prefix + device.getResourceFilename()) != null);
                }
            }
        }
        // The TreeSet sorts and removes duplicates, so this asserts that modes 0 through 5 each
        // occur at least once and that no other mode occurs.
        assertEquals("[0, 1, 2, 3, 4, 5]", modes.toString());
    }
}
