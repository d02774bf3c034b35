/*
 * Edits app-wide settings: two switches stored in the model's GlobalSettings, a crash-reporting
 * switch kept in the default shared preferences, and a list where up to four cameras are marked
 * for the home-screen widget. onCreate takes the model's camera list. Each onResume reloads the
 * switches and sets the widget marks from the stored names, and tapping a row toggles the mark on
 * that Camera object. Saving from the menu collects the marked cameras' identifiers, writes
 * everything back, calls setModel on the application, broadcasts a widget update and finishes.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.GlobalSettings;
import com.zentaro.ipcviewer.common.userinterface.adapters.GlobalSettingsWidgetAdapter;
import com.zentaro.ipcviewer.common.userinterface.widget.WidgetProvider;

import java.util.ArrayList;

public class GlobalSettingsActivity extends BaseActivity {

    private Switch _enableSnapshotMobileConnection;
    private Switch _enableDisplayAlwayOnLiveView;
    private Switch _enableCrashlyticsView;

    private LinearLayout _widgetContainer;
    private TextView _widgetLabel;
    private TextView _widgetInfo;
    /**
     * Widget marks are toggled on these Camera objects while editing; they are written into the
     * settings only by goSave.
     */
    private ArrayList<Camera> _cameras;
    private GlobalSettingsWidgetAdapter _widgetListAdapter;
    private LinearLayout _widgetList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_global_settings, contentFrameLayout);

        TextView headline = (TextView) findViewById(R.id.labelGlobalSettings);
        _enableSnapshotMobileConnection = (Switch) findViewById(R.id.enableSnapshotMobileConnection);
        _enableDisplayAlwayOnLiveView = (Switch) findViewById(R.id.enableDisplayAlwaysOnLiveView);
        _enableCrashlyticsView = (Switch) findViewById(R.id.enableCrashlyticsView);

        _widgetContainer = (LinearLayout) findViewById(R.id.widgetContainer);
        _widgetLabel = (TextView) findViewById(R.id.widgetLabel);
        _widgetInfo = (TextView) findViewById(R.id.widgetInfo);
        _widgetList = (LinearLayout) findViewById(R.id.widgetList);

        headline.setText(Branding.getString(R.string.GlobalSettings_Title));
        _enableSnapshotMobileConnection.setText(Branding.getString(R.string.GlobalSettings_SnapshotMobileConnection));
        _enableDisplayAlwayOnLiveView.setText(Branding.getString(R.string.GlobalSettings_DisplayAlwaysOnLiveView));
        _enableCrashlyticsView.setText(Branding.getString(R.string.GlobalSettings_CrashlyticsView));

        _widgetLabel.setText(Branding.getString(R.string.GlobalSettings_WidgetHeader));
        _widgetInfo.setText(Branding.getString(R.string.GlobalSettings_WidgetInfo));

        _cameras = ApplicationEx.getApplication().getModel().getCameras();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The reused menu supplies the mnuSave item that onOptionsItemSelected maps to goSave.
        getMenuInflater().inflate(R.menu.activity_edit_legacy, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnuSave) {

            goSave();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    private void goSave() {
        ArrayList<String> cameras = new ArrayList<>();
        // A marked camera is stored by its cloud endpoint when that is non-empty, else by its
        // manual host, and is dropped when both are empty. Example: endpoint "" with host "A"
        // stores "A".
        for (Camera c : _cameras) {
            if (c.getIsWidgetCamera()) {
                if(c.getMegraCloudEndpoint() != null && c.getMegraCloudEndpoint().length() > 0 ) {
                    cameras.add(c.getMegraCloudEndpoint());
                } else if(c.getManualHost() != null && c.getManualHost().length() > 0) {
                    cameras.add(c.getManualHost());
                }
            }
        }
        GlobalSettings setting = new GlobalSettings(
                _enableSnapshotMobileConnection.isChecked(),
                _enableDisplayAlwayOnLiveView.isChecked(),
                cameras);

        ApplicationEx.getApplication().getModel().setGlobalSettings(setting);
        // The preference is written with the value read back from the application, not directly
        // from the switch.
        ApplicationEx.getApplication().setCrashLyticsEnabled(_enableCrashlyticsView.isChecked());
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("crashlyticsEnabled", ApplicationEx.getApplication().isCrashlyticsEnabled());
        editor.apply();
        ApplicationEx.getApplication().setModel();

        // Posted to the current thread's queue, so the broadcast runs after this method and
        // finish() have returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Intent updateWidgetIntent = new Intent(GlobalSettingsActivity.this, WidgetProvider.class);

                updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                // Ids of every placed instance of WidgetProvider, so all of them refresh with the
                // new camera list.
                int[] ids = AppWidgetManager.getInstance(getApplication())
                        .getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));

                updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

                sendBroadcast(updateWidgetIntent);
            }
        });

        finish();
    }

    private void loadSettings() {
        GlobalSettings setting = ApplicationEx.getApplication().getModel().getGlobalSettings();

        _enableSnapshotMobileConnection.setChecked(setting.getSnapshotWithMobileConnection());
        _enableDisplayAlwayOnLiveView.setChecked(setting.getDisplayAlwaysOnLiveView());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true when the preference has never been saved.
        _enableCrashlyticsView.setChecked(preferences.getBoolean("crashlyticsEnabled", true));

        ArrayList<String> cameras = ApplicationEx.getApplication().getModel().getGlobalSettings().getWidgetCameraList();


        // A camera becomes a widget camera when its endpoint or manual host equals a stored name.
        // Marks left from an earlier visit that was not saved are cleared first.
        for (Camera c : _cameras) {
            c.setIsWidgetCamera(false);
            // Stops at the first stored name matching either identifier. Example: stored ["A"] and
            // a camera with null endpoint and host "A" are matched by the host branch.
            for (String name : cameras) {
                if (c.getMegraCloudEndpoint() != null && name.equals(c.getMegraCloudEndpoint())) {
                    c.setIsWidgetCamera(true);
                    break;
                } else if (c.getManualHost() != null && name.equals(c.getManualHost())) {
                    c.setIsWidgetCamera(true);
                    break;
                } else {
                    c.setIsWidgetCamera(false);
                }
            }
        }
        widgetListChanged();
    }

    private void widgetListChanged() {
        // With no cameras the whole widget section is hidden and no rows are built.
        if (_cameras == null || _cameras.size() <= 0) {
            _widgetContainer.setVisibility(View.GONE);
        } else {
            final GlobalSettingsActivity activity = this;
            // Posted to the main looper, so row building runs after the current call returns, not
            // inline.
            Handler handler = new Handler(this.getMainLooper());

            handler.post( new Runnable() {
                @Override
                public void run() {
                    GlobalSettingsWidgetAdapter adapter = new GlobalSettingsWidgetAdapter(activity, _cameras);

                    // Every change rebuilds all rows from scratch, so old rows and their listeners
                    // are dropped first.
                    _widgetList.removeAllViews();

                    for (int i = 0; i < _cameras.size(); i++) {
                        Camera c = _cameras.get(i);
                        // A null convertView makes the adapter create a new row for every camera.
                        View vi = adapter.getView(i, null, _widgetList);
                        // The tag carries the Camera, so the click listener knows which object to
                        // toggle.
                        vi.setTag(c);
                        vi.setOnClickListener(widgetListClicked);
                        _widgetList.addView(vi);
                    }
                }
            });
        }
    }

    View.OnClickListener widgetListClicked = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Counts current marks across all cameras before this tap is applied.
            int n = 0;
            for (int i = 0; i < _cameras.size(); i++) {
                if (_cameras.get(i).getIsWidgetCamera()) {
                    n = n + 1;
                }
            }

            // at most 4 widget cameras can be selected
            if (n >= 4 && !((Camera) view.getTag()).getIsWidgetCamera()) {
                // A fifth mark is ignored without feedback, but unmarking always works. Example:
                // with 4 marked, tapping an unmarked row returns here, while tapping a marked row
                // drops the count to 3.
                return;
            } else {
                Camera c = ((Camera) view.getTag());
                c.setIsWidgetCamera(!c.getIsWidgetCamera());
            }
            // Rebuilds the rows so each one shows its camera's new mark.
            widgetListChanged();
        }
    };
}
