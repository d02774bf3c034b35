/*
 * Guides the user onto the camera's setup Wi-Fi before the wizard goes on. On API 26 and higher,
 * onCreate first checks the device location settings through Play services and then requests
 * coarse and fine location with Dexter; a failure at either step leads to a dialog or to finish(),
 * and a full grant sets _permissionsGranted. The network button opens Wi-Fi settings and sets a
 * flag, so each later onResume reads the current SSID and polls it on a Timer until it contains
 * "camsetup". It then starts WizardOneProgressActivity with the device model and the matched SSID.
 * onPause cancels the Timer and clears keep-screen-on.
 */
package com.zentaro.ipcviewer.common.userinterface.wizard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.ImageTools;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.ipcviewer.common.userinterface.BaseActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fordert zum Wechsel des WLANs auf und prüft vorher Standort-Einstellungen und -Berechtigungen.
 */
public class WizardOneNetworkActivity extends BaseActivity {

	/**
	 * Intent key for the serialized DeviceModel; onCreate dereferences it without a null check, so
	 * the extra must be present, and goNext passes the same extra on.
	 */
	public static final String EXTRA_SELECTED_DEVICE_MODEL = "selectedDeviceModel";
	private DeviceModel _selectedDeviceModel;

	private ImageView _uiImageDevice;
	private TextView _uiLiteralTitle;
	private TextView _uiLiteralInstructions;
	private Button _uiButtonNetwork;
	/**
	 * Set only by doOpenNetworkSettings; until then checkHomeWifi does nothing but set
	 * keep-screen-on, so polling starts only after the user has been sent to Wi-Fi settings.
	 */
	private Boolean _uiButtonNetworkClicked;

	private ProgressDialog _mDialog;
	/**
	 * Checks made in the current series; checkHomeWifi resets it to 0 before each series.
	 */
	private Integer _countSsidChecks;
	private Timer _timer;
	private AppCompatActivity _context;
	/**
	 * First holds the SSID read in checkHomeWifi, which decides whether polling starts at all;
	 * checkCurrentSsid then replaces it with the matching setup SSID that goNext hands on.
	 */
	private String _homeWifi;
	/**
	 * Request code for the location-settings resolution; onActivityResult compares against it.
	 */
	private int REQUEST_CHECK_SETTINGS = 1001;
	/**
	 * True below API 26, or once Dexter reports every location permission granted; while false,
	 * checkHomeWifi doesn't read the SSID.
	 */
	private boolean _permissionsGranted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_wizard_one_network, contentFrameLayout);

		_uiToggle.setDrawerIndicatorEnabled(false);

		_uiImageDevice = this.findViewById(R.id.uiImageDevice);
		_uiLiteralTitle = this.findViewById(R.id.uiLiteralTitle);
		_uiLiteralInstructions = this.findViewById(R.id.uiLiteralProgress);

		_selectedDeviceModel = (DeviceModel) getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_MODEL);

		TextView title = this.findViewById(R.id.toolbar_title);
		title.setText(Branding.getString(R.string.WizardOneNetwork_ActivityTitle));

		TextView subtitle = this.findViewById(R.id.toolbar_subtitle);
		subtitle.setText(_selectedDeviceModel.getName());
		subtitle.setVisibility(View.VISIBLE);

		_uiImageDevice.setImageDrawable(ImageTools.getDeviceDrawable(this, _selectedDeviceModel.getResourceFilename()));

		_uiButtonNetwork = this.findViewById(R.id.uiButtonNetwork);
		_uiButtonNetwork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doOpenNetworkSettings();
			}
		});
		_uiButtonNetworkClicked = false;

		_mDialog = new ProgressDialog(getApplicationContext());
		_countSsidChecks = 0;

		_context = this;

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// On newer Android versions reading the Wi-Fi SSID needs location permission and location
		// services, so from API 26 the asynchronous check runs and _permissionsGranted stays false
		// until it succeeds; below 26 the permission is taken as given.
		if (Build.VERSION.SDK_INT >= 26) {
			checkSystemPermissions();
		}
		else {
			_permissionsGranted = true;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, the first one included, as well as the return from Wi-Fi settings.
		checkHomeWifi();
	}

	/**
	 * Before polling, makes sure an SSID can be read at all: with no Wi-Fi connected, or without
	 * permission and no SSID stored earlier, the error dialog is shown and nothing is polled.
	 * Otherwise a fresh series starts with a new Timer, because onPause cancels the old one and a
	 * cancelled Timer throws on schedule.
	 */
	private void checkHomeWifi() {
		if (_uiButtonNetworkClicked) {
			if (_permissionsGranted) {
				_homeWifi = getHomeWifi();
			}
			if (_homeWifi == null) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ErrorHelper.reportError(WizardOneNetworkActivity.this, R.string.WizardThree_Error, R.string.MainCheckWifi_Text, null);
					}
				});
			}
			else {
				showWaitIndicator();
				_countSsidChecks = 0;
				_timer = new Timer();
				checkCurrentSsid();
			}
		}

		// Set again on each resume because onPause clears it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any pending check so neither goNext nor the alert fires while the activity is in
		// the background; the null check covers a pause before the first series has created a
		// Timer.
		if (_timer != null) {
			_timer.cancel();
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Up to 15 checks: the first runs at once and each later one 2000 ms after the previous, so
	 * the alert comes after about 14 × 2 s = 28 s. Each check reads the connected SSID again, so a
	 * network joined after the return from Wi-Fi settings is seen; not connected is no match.
	 * Rescheduled calls run on a Timer thread, which is why the alerts go through runOnUiThread.
	 * The retries share one Timer, which onPause cancels; the next onResume starts a new series.
	 */
	private void checkCurrentSsid() {
		_countSsidChecks++;
		// Substring test on the lowercased SSID, so any network whose name contains "camsetup"
		// counts. The SSID that matched is what goNext hands on.
		String ssid = getHomeWifi();
		if (ssid != null && ssid.contains("camsetup")) {
			_homeWifi = ssid;
			hideWaitIndicator();
			goNext();
		}
		else if (_countSsidChecks < 15) {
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

	private void showWifiAlert() {
		// Kann aus dem Timer-Thread aufgerufen werden
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ErrorHelper.reportError(WizardOneNetworkActivity.this, R.string.WizardOneNetwork_Title, R.string.WizardOne_NotFoundWlan, null);
			}
		});
	}

	/**
	 * The flag makes the onResume that follows the return from Wi-Fi settings start the SSID
	 * check.
	 */
	private void doOpenNetworkSettings() {
		_uiButtonNetworkClicked = true;
		Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(i);
	}

	/**
	 * Returns the connected Wi-Fi SSID in lower case, or null when Wi-Fi isn't connected or no
	 * SSID is reported. Android wraps UTF-8 SSIDs in double quotes, which the substring test in
	 * checkCurrentSsid doesn't depend on.
	 */
	private String getHomeWifi() {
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
			else {
				return null;
			}

			return ssid;
		}

		return null;
	}

	/**
	 * Asks Play services whether the device location settings can serve a high-accuracy request;
	 * the intervals only describe that request and no updates are started here. Success moves on
	 * to the runtime permission request, failure to a dialog that can offer the system's own fix.
	 */
	protected void checkSystemPermissions() {
		LocationRequest mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.addLocationRequest(mLocationRequest);

		SettingsClient client = LocationServices.getSettingsClient(this);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

		task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

				checkAppPermissions();
			}
		});

		task.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(@NonNull final Exception e) {
				showSystemPermissionsInfoDialog(e);
			}
		});
	}

	/**
	 * Touching outside doesn't close the dialog. Its one button starts the system resolution when
	 * the failure is resolvable, with the answer arriving in onActivityResult under
	 * REQUEST_CHECK_SETTINGS; otherwise the button only closes the dialog and the permission step
	 * isn't reached. Back, on key release, ends the activity.
	 */
	private void showSystemPermissionsInfoDialog(@NonNull final Exception e) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(R.string.AppPermissions_LocationPermission_Title);
		dialogBuilder.setMessage(R.string.AppPermissions_LocationPermission_Message);

		dialogBuilder.setPositiveButton(R.string.AppPermissions_PositiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();

				if (e instanceof ResolvableApiException) {
					try {
						((ResolvableApiException)e).startResolutionForResult(WizardOneNetworkActivity.this, REQUEST_CHECK_SETTINGS);
					}
					catch (IntentSender.SendIntentException ignored) {}
				}
			}
		});

		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
				if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
					finish();
				}
				return false;
			}
		});

		dialogBuilder.show();
	}

	/**
	 * Declining the location-settings change ends this step; any other result, including other
	 * request codes, goes on to the runtime permission request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHECK_SETTINGS && resultCode != Activity.RESULT_OK) {
			finish();
		}
		else {
			checkAppPermissions();
		}
	}

	/**
	 * Requests both location permissions through Dexter with callbacks on the calling thread. A
	 * full grant sets _permissionsGranted; a permanent denial shows the dialog that points to app
	 * settings; otherwise a denial of either permission ends the activity. Rationale requests are
	 * continued at once, so the system prompt appears again without extra explanation, and a
	 * Dexter error also ends the activity.
	 */
	private void checkAppPermissions() {
		Dexter.withActivity(this)
				.withPermissions(
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION)
				.withListener(new MultiplePermissionsListener() {
					@Override
					public void onPermissionsChecked(MultiplePermissionsReport report) {
						if (report.areAllPermissionsGranted()) {
							_permissionsGranted = true;
						}

						// check for permanent denial of any permission
						if (report.isAnyPermissionPermanentlyDenied()) {
							showAppPermissionsInfoDialog();
						}
						else {
							int permissionFine = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
							int permissionCoarse = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

							if (!(permissionFine == PackageManager.PERMISSION_GRANTED && permissionCoarse == PackageManager.PERMISSION_GRANTED)) {
								finish();
							}
						}
					}

					@Override
					public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
						token.continuePermissionRequest();
					}
				})
				.withErrorListener(new PermissionRequestErrorListener() {
					@Override
					public void onError(DexterError error) {
						finish();
					}
				})
				.onSameThread()
				.check();
	}

	/**
	 * Both buttons end the activity; the positive one first opens this app's settings page so the
	 * user can grant the permission there.
	 */
	private void showAppPermissionsInfoDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(R.string.AppPermissions_NeedPermissions_Title);
		dialogBuilder.setMessage(R.string.AppPermissions_General_Message);

		dialogBuilder.setPositiveButton(R.string.AppPermissions_PositiveButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
				openAppSettings();
				finish();
			}
		});

		dialogBuilder.setNegativeButton(R.string.AppPermissions_NegativeButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
				finish();
			}
		});

		dialogBuilder.show();
	}

	/**
	 * Opens the system detail page for this app's own package.
	 */
	private void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, 101);
	}

	/**
	 * Passes on the device model extra from the launching intent rather than _selectedDeviceModel,
	 * plus the matched SSID under "homeWiFi". This activity isn't finished, so it stays below the
	 * next step.
	 */
	private void goNext() {
		Intent intent = new Intent(WizardOneNetworkActivity.this, WizardOneProgressActivity.class);
		intent.putExtra(EXTRA_SELECTED_DEVICE_MODEL, getIntent().getSerializableExtra(EXTRA_SELECTED_DEVICE_MODEL));
		intent.putExtra("homeWiFi", _homeWifi);

		startActivity(intent);
	}
}
