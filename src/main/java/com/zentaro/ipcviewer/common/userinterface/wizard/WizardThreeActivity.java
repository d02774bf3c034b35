/*
 * Third wizard step, whose screen depends on the device model's SetupMode: in LAN modes the next
 * button goes straight on, in WLAN modes the network button sends the user to Wi-Fi settings.
 * After the return from there, onResume polls the SSID on a Timer and goes on as soon as
 * isCamSetup returns true, or shows an alert once the checks run out. Going on starts
 * WizardThreeProgressActivity with the model, discovery device, credentials and camera user taken
 * from the launching intent. Back returns to MainActivity with CLEAR_TOP.
 */
package com.zentaro.ipcviewer.common.userinterface.wizard;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.ImageTools;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.CameraUser;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.ipcviewer.common.model.SetupMode;
import com.zentaro.ipcviewer.common.userinterface.BaseActivity;
import com.zentaro.ipcviewer.common.userinterface.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Schritt 3 des Einrichtungsassistenten, für drahtlose und lokale Verbindungen.
 */
public class WizardThreeActivity extends BaseActivity {

	/**
	 * Intent keys shared with WizardThreeProgressActivity; goNext sends each of these extras on
	 * unchanged. The device model extra is required, since onCreate dereferences it.
	 */
	public static final String EXTRA_DISCOVERY_DEVICE = "discoveryDevice";
	public static final String EXTRA_USERNAME = "username";
	public static final String EXTRA_PASSWORD = "password";
	public static final String EXTRA_CAMERAUSER = "camerauser";
	public static final String EXTRA_SELECTED_DEVICE_MODEL = "selectedDeviceModel";

	private TextView _uiLiteralWizardHeaderStepOne;
	private TextView _uiLiteralWizardHeaderStepTwo;
	private TextView _uiLiteralWizardHeaderStepThree;
	private TextView _uiLiteralWizardHeaderStepFour;
	private TextView _uiLiteralWizardThree_1;
	private TextView _uiLiteralWizardThree_2;
	private TextView _uiLiteralProgress;
	private ListView _uiListWizardThreeInstructions;
	private ImageView _uiImageDevice;
	private Button _uiButtonNext;
	private Button _uiButtonNetwork;
	private Button _uiButtonWifiSettings;
	/**
	 * Set by doOpenNetworkSettings and cleared when the SSID check goes on; while true, every
	 * onResume starts polling again.
	 */
	private Boolean _uiButtonNetworkClicked;

	private String _username;
	private String _password;
	private CameraUser _cameraUser;
	private DeviceModel _selectedDeviceModel;

	private Context _context;

	private Integer _countSsidChecks;
	private Timer _timer;

	private View.OnClickListener goWifiSettings = new View.OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(i);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_wizard_three, contentFrameLayout);

		_uiToggle.setDrawerIndicatorEnabled(false); // Es verhindert, zeigt das Menü, stattdessen wird Rückwärts-Schaltfläche immer zeigen.

		_selectedDeviceModel = (DeviceModel) getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_MODEL);
		_username = getIntent().getStringExtra(EXTRA_USERNAME);
		_password = getIntent().getStringExtra(EXTRA_PASSWORD);
		_cameraUser = (CameraUser) getIntent().getSerializableExtra(EXTRA_CAMERAUSER);



		_uiImageDevice = this.findViewById(R.id.uiImageDevice);
		_uiLiteralProgress = this.findViewById(R.id.uiLiteralProgress);

		_uiButtonNetwork = this.findViewById(R.id.uiButtonNetwork);
		_uiButtonNetwork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doOpenNetworkSettings();
			}
		});

		_uiButtonNext = this.findViewById(R.id.uiButtonNext);
		_uiButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goNext();
			}
		});

		_uiButtonNetworkClicked = false;

		_countSsidChecks = 0;

		_context = this;

		TextView subtitle = this.findViewById(R.id.toolbar_subtitle);
		subtitle.setText(_selectedDeviceModel.getName());
		subtitle.setVisibility(View.VISIBLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// LAN modes need no network change, so only the next button shows; WLAN modes show only
		// the network button, and goNext is then reached through the SSID check. Any other mode
		// leaves both buttons as the layout sets them.
		if (_selectedDeviceModel.getMode() == SetupMode.LAN || _selectedDeviceModel.getMode() == SetupMode.LAN_WITH_PASSWORD) {
			_uiLiteralProgress.setText(Branding.getString(R.string.WizardThree_InfoTextLan));
			_uiButtonNetwork.setVisibility(View.GONE);
			_uiButtonNext.setVisibility(View.VISIBLE);
		}
		else if (_selectedDeviceModel.getMode() == SetupMode.WLAN || _selectedDeviceModel.getMode() == SetupMode.WLAN_WITH_PASSWORD) {
			_uiLiteralProgress.setText(Branding.getString(R.string.WizardThree_InfoTextWlan));
			_uiButtonNetwork.setVisibility(View.VISIBLE);
			_uiButtonNext.setVisibility(View.GONE);
		}

		// Loads the model's image under its resource name with a "cloud_" prefix.
		_uiImageDevice.setImageDrawable(ImageTools.getDeviceDrawable(this, "cloud_" + _selectedDeviceModel.getResourceFilename()));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new Timer for each resume, because onPause cancels the previous one and a cancelled
		// Timer can't schedule again.
		if (_uiButtonNetworkClicked) {
			showWaitIndicator();
			_timer = new Timer();
			checkCurrentSsid();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The counter is set to zero only in onCreate, so the 15 checks (about 28 s at 2000 ms apart)
	 * are shared across all returns from Wi-Fi settings. Later calls run on the Timer thread, which
	 * onPause cancels. Going on clears the network button's flag, so a return here waits for it.
	 */
	private void checkCurrentSsid() {
		_countSsidChecks++;
		if (this.isCamSetup()) {
			hideWaitIndicator();
			_uiButtonNetworkClicked = false;
			goNext();
		}
		else if (_countSsidChecks < 15)
		{
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					checkCurrentSsid();
				}
			};
			try {
				_timer.schedule(tt, 2000);
			} catch (IllegalStateException e) {
				// cancelled by onPause; onResume starts the checks again
			}
		}
		else {
			hideWaitIndicator();
			showWifiAlert();
		}
	}

	/**
	 * Reads the connected Wi-Fi SSID in lower case and returns true when it doesn't contain
	 * "camsetup"; checkCurrentSsid goes on to the next step whenever this returns true.
	 */
	public Boolean isCamSetup() {
		ConnectivityManager connManager = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (info.isConnected()) {
			WifiManager manager = (WifiManager) getApplicationContext().getSystemService(
					Context.WIFI_SERVICE);
			WifiInfo wifiInfo = manager.getConnectionInfo();
			String ssid = "";

			if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
				ssid = wifiInfo.getSSID().toLowerCase();
			}

			return !ssid.contains("camsetup");
		}
		return !"".contains("camsetup");
	}

	private void showWifiAlert() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ErrorHelper.reportError(WizardThreeActivity.this, R.string.WizardThree_Title, R.string.WizardThree_NotFoundWlan,  null);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops pending checks so no goNext or alert fires in the background; the null check
		// covers a pause before any polling has started.
		if (_timer != null) {
			_timer.cancel();
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Runs the normal back handling first, then goes to MainActivity through dropToMainActivity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dropToMainActivity();
	}

	/**
	 * Sets the flag before leaving so the onResume on return starts polling.
	 */
	private void doOpenNetworkSettings() {
		_uiButtonNetworkClicked = true;
		Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(i);
	}

	/**
	 * This activity isn't finished, so back from the progress step returns here.
	 */
	private void goNext() {
		Intent intent = new Intent(WizardThreeActivity.this, WizardThreeProgressActivity.class);
		intent.putExtra(EXTRA_SELECTED_DEVICE_MODEL, _selectedDeviceModel);
		intent.putExtra(EXTRA_DISCOVERY_DEVICE, getIntent().getSerializableExtra(EXTRA_DISCOVERY_DEVICE));
		intent.putExtra(EXTRA_USERNAME, _username);
		intent.putExtra(EXTRA_PASSWORD, _password);
		intent.putExtra(EXTRA_CAMERAUSER, _cameraUser);
		startActivity(intent);
	}

	private void dropToMainActivity() {
		Intent mainActivity = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes the activities above an existing MainActivity in the task, so the
		// wizard screens don't stay behind it.
		mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainActivity);

		finish();
	}
}
