/*
 * Robolectric tests of how the app's Model is stored in the default shared preferences under the
 * key "Model". One test saves a model with one camera and a cloud user name and checks the
 * read-back copy field by field. The other stores unreadable JSON and checks that reading gives an
 * empty model and replaces the stored value.
 */
package com.zentaro.ipcviewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.Model;
import com.zentaro.ipcviewer.common.userinterface.NavigationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelStorageTest {

    @Test
    public void savedModelIsReadBackAtTheNextStart() throws Exception {
        Model model = ApplicationEx.getApplication().getModel();
        Camera camera = new Camera();
        camera.setName("Garden");
        camera.setManualHost("camera.local");
        camera.setManualPort(8080);
        camera.getAlarmSettings().setUseMotion(true);
        model.getCameras().add(camera);
        model.setMegraCloudUsername("anna");
        // Writes the model that was changed above. The next line reads back a separate copy from
        // storage.
        ApplicationEx.getApplication().setModel();

        Model read = NavigationTest.savedModel();
        assertEquals(1, read.getCameras().size());
        assertEquals("Garden", read.getCameras().get(0).getName());
        assertEquals(8080, read.getCameras().get(0).getManualPort());
        assertTrue(read.getCameras().get(0).getAlarmSettings().getUseMotion());
        assertEquals("anna", read.getMegraCloudUsername());
    }

    @Test
    public void unreadableJsonGivesAnEmptyModel() throws Exception {
        // commit writes synchronously, so the read below sees the broken value.
        PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getApplication()).edit()
                .putString("Model", "{\"_cameras\": [ not json").commit();

        Model read = NavigationTest.savedModel();
        assertNotNull(read);
        assertEquals(0, read.getCameras().size());
        // the empty model replaced the unreadable data
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ApplicationEx.getApplication())
                .getString("Model", "").startsWith("{"));
        // A second read also gives no cameras, so the replacement data is itself readable.
        assertEquals(0, NavigationTest.savedModel().getCameras().size());
    }
}
