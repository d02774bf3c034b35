/*
 * First wizard screen. It reads the chosen DeviceModel from the launching intent and shows its
 * name as the toolbar subtitle, its device image, and setup instructions chosen by its SetupMode;
 * the screen stays on while visible. The Done button calls goNext, which forwards the same model
 * extra to a progress screen for the wired modes or a countdown screen for the rest. This screen
 * is not finished when leaving, so Back returns to it.
 */
package com.zentaro.ipcviewer.common.userinterface.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ImageTools;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.ipcviewer.common.model.SetupMode;
import com.zentaro.ipcviewer.common.userinterface.BaseActivity;

/**
 * Activity for wizard step one
 */
public class WizardOneActivity extends BaseActivity {

    /**
     * goNext passes the model on to the next screen under this same key.
     */
    public static final String EXTRA_SELECTED_DEVICE_MODEL = "selectedDeviceModel";

    private DeviceModel _selectedDeviceModel;

    // Controls
    private ImageView _uiImageDevice;
    private Button _uiButtonDone;
    private TextView _uiLiteralTitle;
    private TextView _uiLiteralInstructions;
    private ListView _uiListInstructions;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the content into the place holder:
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_wizard_one, contentFrame);
        // Hide toggle:
        _uiToggle.setDrawerIndicatorEnabled(false);

        // Initialize controls
        _uiImageDevice = (ImageView) findViewById(R.id.uiImageDevice);
        _uiLiteralTitle = (TextView) findViewById(R.id.uiLiteralTitle);
        // The instruction text is shown in the view with id uiLiteralProgress.
        _uiLiteralInstructions = (TextView) findViewById(R.id.uiLiteralProgress);
        _uiButtonDone = (Button) findViewById(R.id.uiButtonDone);

        _uiButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goNext();
            }
        });

        // Required: the model's name and mode are read right away without a null check.
        _selectedDeviceModel = (DeviceModel) getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_MODEL);

        TextView subtitle = (TextView) findViewById(R.id.toolbar_subtitle);
        subtitle.setText(_selectedDeviceModel.getName());
        subtitle.setVisibility(View.VISIBLE);

        // Any mode other than these four leaves the layout's own text in place.
        if (_selectedDeviceModel.getMode() == SetupMode.LAN) {
            _uiLiteralInstructions.setText(getText(R.string.WizardOne_InfoTextLan));
        } else if (_selectedDeviceModel.getMode() == SetupMode.LAN_WITH_PASSWORD) {
            _uiLiteralInstructions.setText(getText(R.string.WizardOne_InfoTextLanWithPassword));
        } else if (_selectedDeviceModel.getMode() == SetupMode.WLAN) {
            _uiLiteralInstructions.setText(getText(R.string.WizardOne_InfoTextWlan));
        } else if (_selectedDeviceModel.getMode() == SetupMode.WLAN_WITH_PASSWORD) {
            // Two specific model names under WLAN_WITH_PASSWORD get their own instruction string;
            // the match is exact and case-sensitive.
            if (_selectedDeviceModel.getName().equals("Rollei SafetyCam-100") || _selectedDeviceModel.getName().equals("Rollei SafetyCam-200")) {
                _uiLiteralInstructions.setText(getString(R.string.WizardOne_InfoTextWlanWithPasswordRollei100200));
            } else {
                _uiLiteralInstructions.setText(getText(R.string.WizardOne_InfoTextWlanWithPassword));
            }
        }

        _uiImageDevice.setImageDrawable(ImageTools.getDeviceDrawable(this, _selectedDeviceModel.getResourceFilename()
        ));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added again on resume because onPause clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Goes to next page depending on selected DeviceModel
     * LAN and LAN_WITH_PASSWORD go to the progress activity
     * all other modes go to the countdown activity
     */
    private void goNext() {
        Intent intent;

        if (_selectedDeviceModel.getMode() == SetupMode.LAN || _selectedDeviceModel.getMode() == SetupMode
                .LAN_WITH_PASSWORD
                ) {
            intent = new Intent(WizardOneActivity.this, WizardOneProgressActivity.class);
        } else {
            intent = new Intent(WizardOneActivity.this, WizardOneCountdownActivity.class);
        }
        // The extra is copied from this screen's own intent rather than from the field, so the
        // next screen receives the model exactly as this one got it.
        intent.putExtra(EXTRA_SELECTED_DEVICE_MODEL, getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_MODEL));
        // This activity is not finished, so Back from the next screen returns here.
        startActivity(intent);
    }

    private View.OnClickListener goWifiSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the system Wi-Fi settings screen.
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    };
}
