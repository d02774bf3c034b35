/*
 * Final wizard screen. It shows a success image for the chosen device model, records in the app
 * model whether that model lacks a control head, and runs a countdown on a progress bar in
 * one-second ticks. When the countdown ends, or Back is pressed, it returns to MainActivity with
 * CLEAR_TOP and finishes. The countdown restarts from zero on every resume and is cancelled on
 * pause through the shared Handler, so only one chain of ticks runs at a time.
 */
package com.zentaro.ipcviewer.common.userinterface.wizard;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.ImageTools;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.miscellaneous.WizardProgressBar;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.ipcviewer.common.userinterface.BaseActivity;
import com.zentaro.ipcviewer.common.userinterface.MainActivity;

/**
 * Activity for wizard step four
 */
public class WizardFourActivity extends BaseActivity {

    /**
     * Must be present in the launching intent, because onCreate uses the model without a null
     * check.
     */
    public static final String EXTRA_SELECTED_DEVICE_MODEL = "selectedDeviceModel";

    private DeviceModel _selectedDeviceModel;

    // Controls
    private ImageView _uiImageDevice;
    private WizardProgressBar _uiProgressBar;
    private TextView _uiLiteralWizardHeaderStepOne;
    private TextView _uiLiteralWizardHeaderStepTwo;
    private TextView _uiLiteralWizardHeaderStepThree;
    private TextView _uiLiteralWizardHeaderStepFour;
    private TextView _uiLiteralWizardFour_1;
    private TextView _uiLiteralWizardFour_2;

    /**
     * Posts the ticks on the thread that created it; removeCallbacksAndMessages(null) drops every
     * pending tick.
     */
    private Handler _hdl;

    /**
     * The current tick, from 1 to 60, reset to 0 on each resume.
     */
    int _actProgressBarValue;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the content into the place holder:
        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_wizard_four, contentFrame);
        _uiToggle.setDrawerIndicatorEnabled(false);

        _uiImageDevice = (ImageView) findViewById(R.id.uiImageDevice);

        _uiProgressBar = (WizardProgressBar) findViewById(R.id.progressBar);
        _selectedDeviceModel = (DeviceModel) getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_MODEL);

        TextView uiLiteralProgress = (TextView) findViewById(R.id.uiLiteralProgress);
        uiLiteralProgress.setText(Branding.getString(R.string.WizardFour_InfoText));

        _hdl = new Handler();

        // Init progress bar
        _uiProgressBar.setMax(60);
        // setMax(60) just above matches the tick limit in updateWaitProgress, so the bar is full
        // exactly when the screen moves on.
        Paint finishedPaint = new Paint();
        finishedPaint.setColor(ImageTools.getColor(this, R.color.branding_color_focus));
        _uiProgressBar.setForegroundPaint(finishedPaint);
        Paint unfinishedPaint = new Paint();
        unfinishedPaint.setColor(ImageTools.getColor(this, R.color.branding_color_background));
        _uiProgressBar.setBackgroundPaint(unfinishedPaint);

        // The image name is built with a prefix: a model whose file name is "abc" loads
        // "cloud_success_abc".
        _uiImageDevice.setImageDrawable(ImageTools.getDeviceDrawable(this,
                "cloud_success_" + _selectedDeviceModel.getResourceFilename()));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Store
        ApplicationEx.getApplication().getModel()
                .setLastSelectedDeviceModelHideControlHead(_selectedDeviceModel.getMissingControlHead());
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        starteWaitProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onResume starts the count again, so the pending tick is dropped here.
        _hdl.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Pending ticks are cancelled first; otherwise a later tick could start MainActivity a
        // second time.
        _hdl.removeCallbacksAndMessages(null);
        Intent intent = new Intent(WizardFourActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void starteWaitProgress() {
        _actProgressBarValue = 0;
        updateWaitProgress();
    }

    /**
     * Each call advances the bar by one and schedules the next call one second later. The first
     * tick runs at once, so 1 shows immediately and 60 arrives after 59 seconds, when the screen
     * moves on instead of posting again.
     */
    private void updateWaitProgress() {
        _actProgressBarValue++;
        _uiProgressBar.setProgressValue(_actProgressBarValue);
        if (_actProgressBarValue < 60) {
            _hdl.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateWaitProgress();
                }
            }, 1000);
        } else {
            // If MainActivity is already in the task, CLEAR_TOP closes the screens above it, and
            // finish removes this one.
            Intent intent = new Intent(WizardFourActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
