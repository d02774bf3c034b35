/*
 * Runs two chained asynchronous requests on the application's discovery service: a search of the
 * local network, then a login to the first device found. The model's setup mode decides when the
 * search starts and with which password: password modes wait for the Next button, the others
 * search at once. Each completion arrives through a Handler made on the main thread. Any error
 * reports and closes the screen, and a successful login passes the discovery index, the cloud
 * account from the model and the camera user to WizardThreeActivity.
 */
package com.zentaro.ipcviewer.common.userinterface.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.ImageTools;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.CameraUser;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.ipcviewer.common.model.Model;
import com.zentaro.ipcviewer.common.model.SetupMode;
import com.zentaro.ipcviewer.common.model.UserPermission;
import com.zentaro.ipcviewer.common.userinterface.BaseActivity;
import com.zentaro.megracloud.DiscoveryDeviceItem;
import com.zentaro.megracloud.DiscoveryLoginCompletion;
import com.zentaro.megracloud.DiscoverySearchCompletion;

import java.util.ArrayList;

/**
 * Wizard step that searches the camera in the local network and logs in to it as its
 * administrator, with the password the user enters for models set up with a password. The first
 * device found goes on to WizardThreeActivity; an error closes this step.
 */
public class WizardOneProgressActivity extends BaseActivity {

    public static final String EXTRA_SELECTED_DEVICE_MODEL = "selectedDeviceModel";

    /**
     * Login name of the camera's administrator account; the password comes from the field or is
     * empty.
     */
    private static final String CAMERA_ADMINISTRATOR = "admin";

    private EditText _uiCameraPassword;
    private Button _uiButtonNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_wizard_progress, contentFrame);
        // Hides the drawer indicator in the toolbar for this wizard step.
        _uiToggle.setDrawerIndicatorEnabled(false);

        DeviceModel selectedDeviceModel = (DeviceModel) getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_MODEL);

        toolbarSubTitle.setText(selectedDeviceModel.getName());
        toolbarSubTitle.setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.uiImageDevice)).setImageDrawable(ImageTools.getDeviceDrawable(this, selectedDeviceModel.getResourceFilename()));
        ((TextView) findViewById(R.id.uiLiteralProgress)).setText(R.string.WizardOneProgress_Text);

        _uiCameraPassword = (EditText) findViewById(R.id.uiCameraPassword);
        _uiButtonNext = (Button) findViewById(R.id.uiButtonNext);

        // Models with a password wait for it; the others use the camera's empty default password.
        if (selectedDeviceModel.getMode() == SetupMode.LAN_WITH_PASSWORD || selectedDeviceModel.getMode() == SetupMode.WLAN_WITH_PASSWORD) {
            _uiCameraPassword.setVisibility(View.VISIBLE);
            _uiButtonNext.setVisibility(View.VISIBLE);
            _uiButtonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled before the search, so a second tap cannot start a second search; it
                    // is not enabled again, since every error closes the screen and success
                    // finishes it.
                    _uiButtonNext.setEnabled(false);
                    doSearch(_uiCameraPassword.getText().toString());
                }
            });
        } else {
            // No tap is needed here: the search starts as soon as the screen is created, and the
            // password field and button stay as the layout has them.
            doSearch("");
        }
    }

    private void doSearch(final String cameraPassword) {
        ApplicationEx.getApplication().getMcDiscovery().search(new Handler(), new DiscoverySearchCompletion() {
            @Override
            public void onSearchCompletion(String error, ArrayList<DiscoveryDeviceItem> devices) {
                // A search without error that finds nothing is reported as not found too; the
                // error passed is then null.
                if (error != null || devices.isEmpty()) {
                    ErrorHelper.reportErrorAndClose(WizardOneProgressActivity.this, R.string.WizardThree_Error, R.string.WizardOneProgress_NotFound, error);
                    return;
                }

                // Only the first device is used when several answer; its index, not the item, is
                // what the login and later steps take.
                doLogin(devices.get(0).getIndex(), new CameraUser(CAMERA_ADMINISTRATOR, cameraPassword, UserPermission.ADMINISTRATOR));
            }
        });
    }

    private void doLogin(final int index, final CameraUser cameraUser) {
        // The camera user's name and password are sent as they are; the permission only travels on
        // to the next step.
        ApplicationEx.getApplication().getMcDiscovery().login(index, cameraUser.get_name(), cameraUser.get_password(), new Handler(), new DiscoveryLoginCompletion() {
            @Override
            public void onLoginCompletion(String error) {
                if (error != null) {
                    // reportErrorAndClose ends this step after showing the login error.
                    ErrorHelper.reportErrorAndClose(WizardOneProgressActivity.this, R.string.WizardThree_Error, R.string.WizardOneProgress_LoginError, error);
                    return;
                }

                goNext(index, cameraUser);
            }
        });
    }

    /**
     * The device goes on by its discovery index, which the later discovery requests address it
     * by; the account it is enrolled for is the logged-in one.
     */
    private void goNext(int index, CameraUser cameraUser) {
        Model model = ApplicationEx.getApplication().getModel();

        Intent intent = new Intent(this, WizardThreeActivity.class);
        intent.putExtra(WizardThreeActivity.EXTRA_SELECTED_DEVICE_MODEL, getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_MODEL));
        intent.putExtra(WizardThreeActivity.EXTRA_DISCOVERY_DEVICE, index);
        // The cloud username and password come from the model, where the login screen stored them,
        // not from this step.
        intent.putExtra(WizardThreeActivity.EXTRA_USERNAME, model.getMegraCloudUsername());
        intent.putExtra(WizardThreeActivity.EXTRA_PASSWORD, model.getMegraCloudPassword());
        intent.putExtra(WizardThreeActivity.EXTRA_CAMERAUSER, cameraUser);
        startActivity(intent);
        // finish removes this step, so back from WizardThreeActivity does not repeat the search
        // and login.
        finish();
    }
}
