/*
 * Enrols the discovered camera in the cloud for the account passed in, commits that setting on the
 * device, then records it as a mode-2 camera and opens WizardFourActivity. The selected model and
 * discovery index come from the intent and drive both the header and the requests. The calls are
 * strictly chained: megraCloudSet, then actionCommit from its success callback, then the model
 * update and navigation. _endpointUsername is shared between the two steps so the stored camera
 * carries the same value sent to the device. Any error from either call reports and closes the
 * activity.
 */
package com.zentaro.ipcviewer.common.userinterface.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.ImageTools;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.ipcviewer.common.userinterface.BaseActivity;
import com.zentaro.megracloud.DiscoveryActionCommitCompletion;
import com.zentaro.megracloud.DiscoveryMegraCloudSetCompletion;

import java.util.UUID;

/**
 * Wizard step that enrols the found camera in the cloud for the logged-in account, keeps that
 * setting on the camera (commit) and adds the camera as a cloud camera.
 */
public class WizardThreeProgressActivity extends BaseActivity {

    public static final String EXTRA_SELECTED_DEVICE_MODEL = "selectedDeviceModel";

    private DeviceModel _selectedDeviceModel;
    /**
     * Index addressing the device in discovery requests; it is 0 if the intent lacks the extra.
     */
    private int _discoveryDevice;

    /**
     * The cloud knows the camera by this endpoint user; the camera is reached through it later.
     */
    private String _endpointUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_wizard_progress, contentFrame);
        _uiToggle.setDrawerIndicatorEnabled(false);

        // Callers must supply a DeviceModel under this key, because its name is read right below.
        _selectedDeviceModel = (DeviceModel) getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_MODEL);
        _discoveryDevice = getIntent().getIntExtra(WizardThreeActivity.EXTRA_DISCOVERY_DEVICE, 0);

        toolbarSubTitle.setText(_selectedDeviceModel.getName());
        toolbarSubTitle.setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.uiImageDevice)).setImageDrawable(ImageTools.getDeviceDrawable(this, "cloud_" + _selectedDeviceModel.getResourceFilename()));
        ((TextView) findViewById(R.id.uiLiteralProgress)).setText(R.string.WizardThreeProgress_Text);

        // Generated before the request so that the device and the stored Camera get the identical
        // value.
        _endpointUsername = UUID.randomUUID().toString();
        // A Handler made here binds to the UI thread, so both completions may touch views and
        // start activities.
        ApplicationEx.getApplication().getMcDiscovery().megraCloudSet(_discoveryDevice, true,
                getIntent().getStringExtra(WizardThreeActivity.EXTRA_USERNAME),
                _endpointUsername,
                UUID.randomUUID().toString(),
                UUID.randomUUID().toString(),
                "",
                new Handler(), new DiscoveryMegraCloudSetCompletion() {
                    @Override
                    public void onMegraCloudSetCompletion(String error) {
                        // A non-null error ends the wizard at this step, and the commit is never
                        // attempted.
                        if (error != null) {
                            ErrorHelper.reportErrorAndClose(WizardThreeProgressActivity.this, R.string.WizardThree_Error, R.string.WizardThreeProgress_Error, error);
                            return;
                        }

                        doCommit();
                    }
                });
    }

    /**
     * Runs only after megraCloudSet succeeded, so the device already holds the cloud setting being
     * committed.
     */
    private void doCommit() {
        ApplicationEx.getApplication().getMcDiscovery().actionCommit(_discoveryDevice, new Handler(), new DiscoveryActionCommitCompletion() {
            @Override
            public void onActionCommitCompletion(String error) {
                if (error != null) {
                    ErrorHelper.reportErrorAndClose(WizardThreeProgressActivity.this, R.string.WizardThree_Error, R.string.WizardThreeProgress_Error, error);
                    return;
                }

                // Modus 2: Cloud-Kamera
                Camera camera = new Camera();
                camera.setMode(2);
                camera.setName(_selectedDeviceModel.getName());
                // Links the stored camera to the endpoint user the device was enrolled with.
                camera.setMegraCloudEndpoint(_endpointUsername);
                camera.setMissingControlHead(_selectedDeviceModel.getMissingControlHead());

                ApplicationEx.getApplication().getModel().getCameras().add(camera);
                // Called after the add, so the new camera is already in the model's list when it
                // runs.
                ApplicationEx.getApplication().setModel();

                Intent intent = new Intent(WizardThreeProgressActivity.this, WizardFourActivity.class);
                intent.putExtra(EXTRA_SELECTED_DEVICE_MODEL, _selectedDeviceModel);
                startActivity(intent);
                // Finishing removes this step, so going back from step four does not run the
                // enrolment again.
                finish();
            }
        });
    }
}
