/*
 * A Robolectric test of WidgetProvider's update handling. A widget is registered with the shadowed
 * AppWidgetManager, and three cameras are added to the model. The GlobalSettings list names two of
 * them, one by cloud endpoint and one by manual host. After an update broadcast, the widget's text
 * must list exactly those two cameras.
 */
package com.zentaro.ipcviewer.common.userinterface.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.GlobalSettings;
import com.zentaro.ipcviewer.common.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {

    /**
     * A camera is matched by its manual host or its cloud endpoint; whichever of the two is not
     * passed stays null.
     */
    static Camera camera(String name, String host, String endpoint) {
        Camera camera = new Camera();
        camera.setName(name);
        camera.setManualHost(host);
        camera.setMegraCloudEndpoint(endpoint);
        ApplicationEx.getApplication().getModel().getCameras().add(camera);
        return camera;
    }

    @Test
    public void updateBroadcastShowsTheSavedWidgetCameras() {
        ApplicationEx app = ApplicationEx.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widget = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);

        camera("Hall", "hall.local", null);
        camera("Garden", null, "endpoint-2");
        camera("Shed", "shed.local", null);
        Model model = app.getModel();
        // The list holds "endpoint-2" (Garden) and "hall.local" (Hall), and Shed is not in it; the
        // expected text "Hall\nGarden" follows the order of the model's camera list, not the order
        // of this list.
        model.setGlobalSettings(new GlobalSettings(false, true, new ArrayList<>(Arrays.asList("endpoint-2", "hall.local"))));

        // as the app sends it when the phone is unlocked
        Intent update = new Intent(app, WidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(new ComponentName(app, WidgetProvider.class)));
        // The ids are taken from the manager for WidgetProvider, so the broadcast covers the
        // widget created above; idle lets the receiver run before the view is read.
        app.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();

        TextView shown = shadowOf(manager).getViewFor(widget).findViewById(R.id.widgetText);
        // The selected names are joined by a newline.
        assertEquals("Hall\nGarden", shown.getText().toString());
    }
}
