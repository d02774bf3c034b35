/*
 * Lists device models from the branded device array, filtered either by the chosen group or by
 * search words, and sends the chosen model to the next setup step. init reads both intent extras,
 * fills result and binds it to the list. A tap stores the model and calls goNext, which branches
 * on its setup mode. For a model offering both LAN and WLAN, the list is swapped for a panel whose
 * buttons fix the mode and call goNext again. goNext then leads to the wizard when a cloud
 * username is stored, or to login otherwise.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.ipcviewer.common.model.Model;
import com.zentaro.ipcviewer.common.model.SetupMode;
import com.zentaro.ipcviewer.common.userinterface.wizard.WizardOneActivity;

import java.util.ArrayList;

public class DeviceChooserTwoActivity extends BaseActivity {
    public static final String EXTRA_SELECTED_DEVICE_GROUP = "selectedDeviceGroup";
    public static final String EXTRA_SEARCH_DEVICE_NAME = "searchDeviceName";
    private Model _model;
    private DeviceModel _selectedDeviceModel;

    private ArrayList<DeviceModel> _deviceModels;
    /**
     * The list shown by the adapter; the click handler indexes this same list, so positions match.
     */
    private ArrayList<DeviceModel> result;
    /**
     * Models whose name contains at least one search word.
     */
    private ArrayList<DeviceModel> resultSearch;
    /**
     * Models whose name contains every search word.
     */
    private ArrayList<DeviceModel> resultSearchExact;

    private LinearLayout _uiLayoutDeviceList;
    private ConstraintLayout _uiLayoutSetupMode;
    private TextView _uiCameraSelectionInfo;
    private Button _uiButtonLan;
    private Button _uiButtonWifi;
    /**
     * Lowercased search words; null when no search text was given.
     */
    private String[] searchParts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // content_frame comes from the layout BaseActivity set, so this screen's content can only
        // be inflated after super.onCreate.
        FrameLayout contentFrameLayout = (FrameLayout)findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_device_chooser_two, contentFrameLayout);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Menu erneut zeichnen
        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Oberflächenreferenzen abholen und Events setzen
     */
    private void init() {

        // Model abfragen
        _model = ApplicationEx.getApplication().getModel();

        // Both extras must be set by the caller; a missing one is null and the toString call
        // throws.
        String _selectedDeviceGroup = getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_GROUP).toString();
        String _searchName = getIntent().getSerializableExtra(EXTRA_SEARCH_DEVICE_NAME).toString();

        TextView _uiSubtitle = (TextView)findViewById(R.id.toolbar_subtitle);
        // Shows the subtitle that BaseActivity hid, with the group name; a search replaces this
        // text below.
        _uiSubtitle.setText(_selectedDeviceGroup);
        _uiSubtitle.setVisibility(View.VISIBLE);

        String[] _devices = getResources().getStringArray(R.array.Branded_Devices);

        _deviceModels = ApplicationEx.getApplication().getDevicesFromStringArray(_devices);
        _uiLayoutDeviceList = (LinearLayout)findViewById(R.id.layoutDeviceList);
        _uiLayoutSetupMode = (ConstraintLayout)findViewById(R.id.layoutSetupMode);
        _uiCameraSelectionInfo = (TextView)findViewById(R.id.cameraSelection_info);
        _uiButtonLan = (Button)findViewById(R.id.buttonLan);
        _uiButtonWifi = (Button)findViewById(R.id.buttonWifi);

        // Start on the list; the setup mode panel appears only through selectSetupMode.
        _uiLayoutDeviceList.setVisibility(View.VISIBLE);
        _uiLayoutSetupMode.setVisibility(View.GONE);

        _uiButtonLan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These buttons become visible only after a model was picked, so
                // _selectedDeviceModel is set. Fixing its mode makes goNext skip the LAN_AND_WLAN
                // branch on this second pass.
                _selectedDeviceModel.setMode(SetupMode.LAN_WITH_PASSWORD);
                goNext();
            }
        });

        _uiButtonWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _selectedDeviceModel.setMode(SetupMode.WLAN_WITH_PASSWORD);
                goNext();
            }
        });

        result = new ArrayList<>();
        resultSearch = new ArrayList<>();
        resultSearchExact = new ArrayList<>();

        if(!_searchName.isEmpty()) {
            _uiSubtitle.setText(getText(R.string.DeviceChooser_Search) + ": " + _searchName);
            // Hyphens count as separators, so "IP-Cam 200" becomes ["ip", "cam", "200"].
            searchParts = _searchName.replace("-", " ").toLowerCase().split(" ");
        }

        // Keine Suchbegriffe? Alle Kameras aus der _selectedDeviceGroup zeigen
        if (searchParts == null || searchParts.length <= 0) {

            // Durchsuchen, welche Kameras dem Item in der ersten Liste entsprechen
            for (DeviceModel camera : _deviceModels) {
                // Without search words, a model is listed when its type equals the group name,
                // ignoring case.
                if (camera.getType().equalsIgnoreCase(_selectedDeviceGroup)) {
                    result.add(camera);
                }
            }

        // Keywords? Kameras nach den Keywords filtern
        } else {
            // A search ignores the group and checks every model against every word.
            for (DeviceModel camera : _deviceModels) {

                Boolean _addToList = false;
                Boolean _addToListExact = true;

                // Jeden Suchbegriff nacheinander abgleichen
                for (String part : searchParts) {
                    // Substring match on the lowercased name. With the words above, "ipcam 200
                    // pro" contains all three and is an exact hit, while "cam 300" contains only
                    // "cam" and is a partial hit.
                    if (camera.getName().toLowerCase().contains(part)) {
                        _addToList = true;
                    } else {
                        _addToListExact = false;
                    }
                }

                // Wenn mindestens ein Suchbegriff gefunden wurde, den results hinzufügen
                if (_addToList) {
                    resultSearch.add(camera);
                }

                // Wenn alle Suchbegriffe gefunden wurden, den exakten results hinzufügen
                if (_addToList && _addToListExact) {
                    resultSearchExact.add(camera);
                }
            }

            // Exakte Übereinstimmungen vorhanden?
            if (!resultSearchExact.isEmpty()) {
                // Exact hits take precedence; partial hits are shown only when there are no exact
                // ones.
                result = resultSearchExact;
            }
            // Ansonsten Teiltreffer anzeigen
            else if (!resultSearch.isEmpty()){
                result = resultSearch;
            }
            // Wenn gar nichts vorhanden ist, die Suchinfos anpassen
            else{
                // With no hits, result stays the empty list created above and the info text
                // reports that nothing was found.
                _uiCameraSelectionInfo.setText(R.string.DeviceChooser_NoResults);
            }
        }

        ListView cameraSelectionList = (ListView)findViewById(R.id.cameraSelection_device_list);
        // The adapter receives result after any reassignment, so it holds the same list object the
        // click handler reads.
        DeviceModelListView adapter = new DeviceModelListView(this, result);

        cameraSelectionList.setAdapter(adapter);
        cameraSelectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ausgewählte Kamera speichern
                _selectedDeviceModel =  result.get(position);
                goNext();
            }
        });
    }

    /**
     * Weiter zum nächsten Screen
     */
    private void goNext() {
        // Nothing happens until a model has been picked.
        if(_selectedDeviceModel != null) {
            if(_selectedDeviceModel.getMode() == SetupMode.MANUALLY) {
                // Weiter zum manuellen Editscreen
                goManual();
            } else if(_selectedDeviceModel.getMode() == SetupMode.LAN_AND_WLAN) {
                // Weiter zur Auswahl zwischen WLAN und LAN
                selectSetupMode();
            } else {
                // Same login rule as BaseActivity uses: a non-empty cloud username.
                if(_model.getMegraCloudUsername() != null && _model.getMegraCloudUsername().length() > 0) {
                    // Weiter zum Setup-Wizard
                    goWizardOne(_selectedDeviceModel);
                } else {
                    // Weiter zum Login
                    goLoginRegister(_selectedDeviceModel);
                }
            }
        }
    }

    /**
     * Weiter zum Manual Screen
     */
    private void goManual() {
        Intent _nextScreen = new Intent(this, EditLegacyActivity.class);
        _nextScreen.putExtra("m", true);
        startActivity(_nextScreen);
    }

    /**
     * Weiter zum Wizard
     */
    private void goWizardOne(DeviceModel deviceModel) {
        Intent _nextScreen = new Intent(this, WizardOneActivity.class);
        _nextScreen.putExtra(WizardOneActivity.EXTRA_SELECTED_DEVICE_MODEL, deviceModel);

        startActivity(_nextScreen);
    }

    /**
     * Weiter zum Login / Register
     */
    private void goLoginRegister(DeviceModel deviceModel) {

        // Weiterleiten zum Login
        Intent _nextScreen = new Intent(this, LoginActivity.class);
        startActivity(_nextScreen);
    }

    /**
     * Setup Mode anzeigen (LAN / WLAN)
     */
    private void selectSetupMode() {
        // Swaps the list for the LAN/WLAN panel; the picked model stays in _selectedDeviceModel
        // for the buttons.
        _uiLayoutDeviceList.setVisibility(View.GONE);
        _uiLayoutSetupMode.setVisibility(View.VISIBLE);
    }

    /**
     * Caches the name view for each row, so reused rows skip the view lookup.
     */
    class ViewHolder {
        TextView txt;
        ViewHolder(View v) {
            txt = (TextView) v.findViewById(R.id.list_item_device_chooser_name);
        }
    }

    class DeviceModelListView extends ArrayAdapter<DeviceModel> {

        private Activity context;
        private ArrayList<DeviceModel> devices;

        public DeviceModelListView(Activity context,  ArrayList<DeviceModel> devices) {
            super(context, R.layout.list_item_device_chooser, devices);
            this.context = context;
            this.devices = devices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder vh = null;

            // convertView is a recycled row when not null; only new rows are inflated and get a
            // holder.
            if(row == null) {
                row = context.getLayoutInflater().inflate(R.layout.list_item_device_chooser, null, true);
                vh = new ViewHolder(row);

                // Inflated without a parent, the row gets no layout params from the list, so full
                // width and the list_item_height dimension are set explicitly.
                row.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        (int)getResources().getDimension(R.dimen.list_item_height)));
                row.setTag(vh);
            } else {
                vh = (ViewHolder)row.getTag();
            }

            vh.txt.setText(devices.get(position).getName());
            return row;
        }
    }
}
