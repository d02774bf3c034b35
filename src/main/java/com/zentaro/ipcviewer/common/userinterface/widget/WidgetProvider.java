package com.zentaro.ipcviewer.common.userinterface.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;

import java.util.ArrayList;

/**
 * Home-screen widget: shows the names of the widget cameras chosen in the global settings.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The settings store each widget camera by its cloud endpoint or its manual host.
        ArrayList<String> widgetCameras = ApplicationEx.getApplication().getModel().getGlobalSettings().getWidgetCameraList();
        ArrayList<String> names = new ArrayList<>();
        for (Camera camera : ApplicationEx.getApplication().getModel().getCameras()) {
            if (widgetCameras.contains(camera.getMegraCloudEndpoint()) || widgetCameras.contains(camera.getManualHost())) {
                names.add(camera.getName());
            }
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widgetText, TextUtils.join("\n", names));

        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
