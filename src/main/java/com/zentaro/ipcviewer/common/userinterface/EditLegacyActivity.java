/*
 * Binds five text fields in onCreate and offers a save menu item. goSave reads the fields, builds
 * a camera, appends it to the model's camera list and calls setModel before returning to the main
 * screen. The port is parsed before anything else, so a bad entry stops the save before the model
 * changes.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;

/**
 * Adds a camera by hand (extra "m"): name, host, port, user and password. Save stores it as a
 * manual camera and returns to the camera list; a port that is not a number is reported and
 * nothing is saved.
 */
public class EditLegacyActivity extends BaseActivity {

    private EditText _uiName;
    private EditText _uiHost;
    private EditText _uiPort;
    private EditText _uiUser;
    private EditText _uiPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_edit_legacy, contentFrameLayout);

        _uiName = (EditText) findViewById(R.id.uiCameraName);
        _uiHost = (EditText) findViewById(R.id.uiCameraHost);
        _uiPort = (EditText) findViewById(R.id.uiCameraPort);
        _uiUser = (EditText) findViewById(R.id.uiCameraUser);
        _uiPassword = (EditText) findViewById(R.id.uiCameraPassword);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit_legacy, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled here; every other item goes to BaseActivity.
        if (item.getItemId() == R.id.mnuSave) {

            goSave();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void goSave() {
        int port;
        try {
            // parseInt throws for empty text or anything that is not a whole number in int range,
            // so "80" gives 80 while "" or "8O" ends in the error branch.
            port = Integer.parseInt(_uiPort.getText().toString());
        }
        catch (NumberFormatException e) {
            // The last argument is null because there is no detail text beyond the port message.
            ErrorHelper.reportError(this, R.string.Common_Error, R.string.EditLegacy_PortError, null);
            return;
        }
        // Modus 0: manuelle Kamera
        Camera camera = new Camera();
        camera.setMode(0);
        camera.setName(_uiName.getText().toString());
        camera.setManualHost(_uiHost.getText().toString());
        camera.setManualPort(port);
        camera.setAuthUsername(_uiUser.getText().toString());
        camera.setAuthPassword(_uiPassword.getText().toString());

        // The camera joins the model's list in place, and setModel is then called on the changed
        // model, the same step the login screen takes after storing credentials.
        ApplicationEx.getApplication().getModel().getCameras().add(camera);
        ApplicationEx.getApplication().setModel();

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP drops the activities above an existing MainActivity, so back does not return
        // to this form; finish also closes this screen when no MainActivity was below it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
