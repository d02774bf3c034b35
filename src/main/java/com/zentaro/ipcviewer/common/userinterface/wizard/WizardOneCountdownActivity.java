/*
 * Shows the chosen device model from the intent, then runs a one-second tick loop on a Handler.
 * Each tick writes the remaining seconds into the progress text and posts the next tick, until
 * zero opens the network step with the same model extra. The handler holds all pending ticks, so
 * onDestroy can cancel them and no tick or goNext runs after the screen is gone.
 */
package com.zentaro.ipcviewer.common.userinterface.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ImageTools;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.ipcviewer.common.userinterface.BaseActivity;

/**
 * Wizard step for Wi-Fi setups: counts down while the camera starts its setup Wi-Fi, then asks
 * the user to join it (WizardOneNetworkActivity).
 */
public class WizardOneCountdownActivity extends BaseActivity {

    /**
     * The same key is used again when the model is passed on in goNext.
     */
    public static final String EXTRA_SELECTED_DEVICE_MODEL = "selectedDeviceModel";

    private static final int COUNTDOWN_SECONDS = 30;

    private TextView _uiLiteralProgress;
    private Handler _hdl;

    /**
     * Seconds left until the next step opens.
     */
    int _remainingSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_wizard_progress, contentFrame);
        _uiToggle.setDrawerIndicatorEnabled(false);

        // The caller must put a DeviceModel under this key; without it the cast gives null and the
        // next line throws.
        DeviceModel selectedDeviceModel = (DeviceModel) getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_MODEL);

        toolbarSubTitle.setText(selectedDeviceModel.getName());
        toolbarSubTitle.setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.uiImageDevice)).setImageDrawable(ImageTools.getDeviceDrawable(this, selectedDeviceModel.getResourceFilename()));
        _uiLiteralProgress = (TextView) findViewById(R.id.uiLiteralProgress);

        _hdl = new Handler();
        _remainingSeconds = COUNTDOWN_SECONDS;
        // The first tick runs at once, so 30 is shown before any delay.
        updateCountdown();
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen stops the countdown.
        _hdl.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void updateCountdown() {
        _uiLiteralProgress.setText(getString(R.string.WizardOneCountdown_Text, _remainingSeconds));

        // Trace from 30: the text shows 30, 29 and so on down to 0, one per second; right after 0
        // is shown goNext runs, about 30 seconds after onCreate.
        if (_remainingSeconds > 0) {
            _remainingSeconds--;
            _hdl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCountdown();
                }
            }, 1000);
        } else {
            goNext();
        }
    }

    private void goNext() {
        Intent intent = new Intent(this, WizardOneNetworkActivity.class);
        // The model is read again from this activity's intent, because the local variable from
        // onCreate is not kept.
        intent.putExtra(EXTRA_SELECTED_DEVICE_MODEL, getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_MODEL));
        startActivity(intent);
        // The countdown is over, so back from the next step returns to the instructions.
        finish();
    }
}
