/*
 * Builds the first device-chooser screen from the branded device list. It collects the distinct
 * device types as groups, shows them in a list and offers a name search. A tapped group and a
 * search both hand off to DeviceChooserTwoActivity through goNext, which always sends both extras,
 * one of them empty.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.DeviceModel;

import java.util.ArrayList;

/**
 * First step of choosing a device. Lists the device groups, or searches the models by name.
 */
public class DeviceChooserOneActivity extends BaseActivity {

    /**
     * Distinct types in first-seen order; the list adapter reads this same list, so a tap at
     * position n maps to the n-th entry here.
     */
    private ArrayList<String> _deviceGroups;
    private EditText _uiSearchDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_device_chooser_one, contentFrameLayout);

        // Jede Gruppe einmal, in der Reihenfolge der Geräteliste
        _deviceGroups = new ArrayList<>();
        // The application turns the string array into DeviceModel objects; only their types are
        // used on this screen.
        String[] _devices = getResources().getStringArray(R.array.Branded_Devices);
        for (DeviceModel device : ApplicationEx.getApplication().getDevicesFromStringArray(_devices)) {
            // contains scans the list, so a repeated type is skipped: types A, B, A give the
            // groups A, B.
            if (!_deviceGroups.contains(device.getType())) {
                _deviceGroups.add(device.getType());
            }
        }

        ListView groupList = (ListView) findViewById(R.id.deviceGroupList);
        groupList.setAdapter(new ArrayAdapter<>(this, R.layout.list_item_device_chooser, R.id.list_item_device_chooser_name, _deviceGroups));
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A group tap sends an empty search name, so the next screen shows the group.
                goNext(_deviceGroups.get(position), "");
            }
        });

        _uiSearchDeviceName = (EditText) findViewById(R.id.searchDeviceName);
        findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search sends an empty group, with the text as typed, so an empty field sends
                // two empty strings.
                goNext("", _uiSearchDeviceName.getText().toString());
            }
        });
    }

    /**
     * An empty search name shows the group, otherwise the search result.
     */
    private void goNext(String deviceGroup, String searchName) {
        Intent _nextScreen = new Intent(this, DeviceChooserTwoActivity.class);
        _nextScreen.putExtra(DeviceChooserTwoActivity.EXTRA_SELECTED_DEVICE_GROUP, deviceGroup);
        _nextScreen.putExtra(DeviceChooserTwoActivity.EXTRA_SEARCH_DEVICE_NAME, searchName);
        startActivity(_nextScreen);
    }
}
