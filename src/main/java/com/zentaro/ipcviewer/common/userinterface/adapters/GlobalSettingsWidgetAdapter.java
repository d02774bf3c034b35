/*
 * Adapts the camera list to rows of list_item_widget_camera, each showing a camera's name and a
 * check image that follows its widget flag.
 */
package com.zentaro.ipcviewer.common.userinterface.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;

import java.util.ArrayList;

/**
 * One row per camera: its name and whether it is shown in the widget.
 */
public class GlobalSettingsWidgetAdapter extends ArrayAdapter<Camera> {

    public GlobalSettingsWidgetAdapter(Context context, ArrayList<Camera> cameras) {
        super(context, R.layout.list_item_widget_camera, cameras);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is used as it is; the name and the check image are both set on every
        // call, so nothing from the row's previous camera remains.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_widget_camera, parent, false);
        }

        Camera camera = getItem(position);
        ((TextView) row.findViewById(R.id.widgetCameraName)).setText(camera.getName());
        ((ImageView) row.findViewById(R.id.widgetCameraCheck)).setImageResource(
                camera.getIsWidgetCamera() ? R.drawable.symbol_check_active : R.drawable.symbol_check_inactive);

        return row;
    }
}
