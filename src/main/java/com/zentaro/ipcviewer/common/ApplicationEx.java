/*
 * Serves as the process-wide application object: onCreate stores the instance for getApplication,
 * starts Crashlytics when the preference allows, registers the alarm notification channel, and
 * registers a receiver that refreshes home-screen widgets on unlock. It also owns one instance
 * each of the cloud accessors, the connection factory and the date helper, which are handed out
 * through getters. The camera Model is loaded on the first getModel call from JSON in the default
 * shared preferences. On older platforms it is migrated once from a serialized legacy file, and
 * setModel writes it back. Loading and saving share one lock object.
 */
package com.zentaro.ipcviewer.common;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zentaro.ipcviewer.common.communications.ConnectionFactory;
import com.zentaro.ipcviewer.common.miscellaneous.CrashlyticsHelper;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.ipcviewer.common.model.Model;
import com.zentaro.ipcviewer.common.userinterface.widget.WidgetProvider;
import com.zentaro.megracloud.AccountAccessor;
import com.zentaro.megracloud.AuxiliaryAccessor;
import com.zentaro.megracloud.DiscoveryAccessor;
import com.zentaro.megracloud.DynamicDnsAccessor;
import com.zentaro.megracloud.PushAccessor;
import com.zentaro.megracloud.RecorderAccessor;
import com.zentaro.megracloud.RedirectorAccessor;
import com.zentaro.megracloud.UpdateAccessor;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class ApplicationEx extends Application {
    public static final String KEY_CRASHLYTICS_ENABLED = "crashlyticsEnabled";
    public static final String KEY_PERMISSION_ASKED_MICROPHONE_FIRST_TIME = "permissionMicrophoneFirstTime";

    /**
     * Preference key under which the whole Model is stored as a single JSON string in the default
     * shared preferences.
     */
    private static final String KEY_SHARED_PREFERENCES = "Model";

    /**
     * Assigned in onCreate, so getApplication returns null if it is called before the application
     * object has been created.
     */
    private static ApplicationEx _app;
    /**
     * Legacy serialized model file in app-private storage; loadModel reads it only when no JSON is
     * stored and the SDK is below 23, then deletes it.
     */
    private final String MODELFILE = "cameras.dat";

    private SharedPreferences _sharedPreferences;
    private Gson _gson;

    private boolean _isCrashlyticsEnabled;

    /**
     * Stays null until the first getModel call; every path through loadModel leaves it non-null.
     */
    private Model _model = null;

    private AccountAccessor         _mcAccount      = new AccountAccessor(true);
    private RedirectorAccessor      _mcRedirector   = new RedirectorAccessor(true);
    private DynamicDnsAccessor      _mcDynamicDns   = new DynamicDnsAccessor(true);
    private DiscoveryAccessor       _mcDiscovery    = new DiscoveryAccessor(true);
    private RecorderAccessor        _mcRecorder     = new RecorderAccessor(true);
    private AuxiliaryAccessor       _mcAuxiliary    = new AuxiliaryAccessor(true);
    private ConnectionFactory       _connectionFactory = new ConnectionFactory();
    private DateHelper              _dateHelper     = new DateHelper();
    private PushAccessor            _mcPush         = new PushAccessor(true);
    private UpdateAccessor          mcUpdate        = new UpdateAccessor(true);

    /**
     * Lock shared by loadModel and saveModel so a load and a save cannot interleave; loadModel
     * calls saveModel while holding it, which works because Java monitors are reentrant.
     */
    private Object _synchronizeObject = new Object();

    @Override
    public void onCreate() {
        super.onCreate();

        _app = this;

        // Setup crashlytics framework.
        _isCrashlyticsEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ApplicationEx.KEY_CRASHLYTICS_ENABLED, true);
        // isInitialized keeps Fabric from being initialized a second time in the same process.
        if (_isCrashlyticsEnabled && !Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }

        // Need to create the notification channel.
        createNotificationChannels();

        // For widget update.
        IntentFilter filter = new IntentFilter();
        // ACTION_USER_PRESENT is broadcast when the user unlocks the device, so widgets are
        // refreshed on each unlock.
        filter.addAction(Intent.ACTION_USER_PRESENT);

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Intent myIntent = new Intent(ApplicationEx.this, WidgetProvider.class);
                myIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Collects the ids of every placed WidgetProvider instance; the explicit update
                // intent then asks the provider to redraw all of them.
                int[] ids = AppWidgetManager.getInstance(ApplicationEx.getApplication())
                        .getAppWidgetIds(new ComponentName(ApplicationEx.getApplication(), WidgetProvider.class));
                myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(myIntent);
            }
        }, filter);
    }

    public static ApplicationEx getApplication() {
        return _app;
    }

    public boolean isCrashlyticsEnabled() {
        return _isCrashlyticsEnabled;
    }

    /**
     * Changes only the in-memory flag: it neither writes the preference read in onCreate nor
     * starts or stops Fabric.
     */
    public void setCrashLyticsEnabled(boolean isCrashlyticsEnabled) {
        _isCrashlyticsEnabled = isCrashlyticsEnabled;
    }

    /**
     * Later calls return the same instance, so callers change it in place and then call setModel
     * to persist those changes.
     */
    public Model getModel() {
        if (_model == null) {
            loadModel();
        }
        return _model;
    }

    /**
     * Persist model to shared preferences
     */
    public void setModel() {
        // nothing to do if model doesn't exist
        if (_model == null) return;

        // Takes no argument because it writes whatever the object returned by getModel currently
        // holds.
        saveModel();
    }
    public AccountAccessor getMcAccount() {
        return _mcAccount;
    }

    public RedirectorAccessor getMcRedirector() {
        return _mcRedirector;
    }

    public DynamicDnsAccessor getMcDynamicDns() {
        return _mcDynamicDns;
    }

    public DiscoveryAccessor getMcDiscovery() {
        return _mcDiscovery;
    }

    public RecorderAccessor getMcRecorder() {
        return _mcRecorder;
    }

    public AuxiliaryAccessor getMcAuxiliary() {
        return _mcAuxiliary;
    }

    public ConnectionFactory getConnectionFactory() { return _connectionFactory;}

    public DateHelper getDateHelper() { return _dateHelper;}

    public PushAccessor getMcPush() {
        return _mcPush;
    }

    public UpdateAccessor getMcUpdate() {
        return mcUpdate;
    }

    private void loadModel() {
        synchronized (_synchronizeObject) {
            _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            // Fall back to the legacy model file when nothing is stored in the preferences
            String jsonModel = _sharedPreferences.getString(KEY_SHARED_PREFERENCES, null);
            // The legacy path runs only when preferences hold nothing and the SDK is below 23. On
            // newer platforms a null string falls through to Gson, which returns null for it, so a
            // fresh Model is created and saved.
            if (jsonModel == null && Build.VERSION.SDK_INT < 23)
            {
                boolean found = false;
                // Scans the app-private file list only to check whether the legacy file exists
                // before opening it.
                for (String filename : this.fileList())
                {
                    if (filename.equals(MODELFILE))
                    {
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    // No stored JSON and no legacy file means a first run: start with an empty
                    // model and persist it so the next load takes the JSON path.
                    _model = new Model();
                    saveModel();
                    return;
                }
                ObjectInputStream objectIn = null;
                try
                {
                    objectIn = new ObjectInputStream(this.openFileInput(MODELFILE));
                    // A successful read is re-saved as JSON at once, which completes the
                    // migration.
                    _model = new Model(objectIn);
                    saveModel();
                }
                catch (Exception e)
                {
                    CrashlyticsHelper.logError(e);

                    e.printStackTrace();
                    // An unreadable legacy file is replaced by an empty model rather than failing
                    // the load.
                    _model = new Model();
                    saveModel();
                }
                finally
                {
                    if (objectIn != null)
                    {
                        try   {
                            objectIn.close();
                        }   catch (IOException e)    {
                            CrashlyticsHelper.logError(e);
                        }
                    }
                }

                // Reached after both success and failure, so the legacy file is migrated at most
                // once and the JSON saved above is used from then on.
                deleteFile(MODELFILE);

                return;
            }

            // Only fields carrying Gson's Expose annotation are read; saveModel uses the same
            // setting, so the two must change together.
            Gson myGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            try {
                _model = myGson.fromJson(jsonModel, Model.class);
                if (_model == null) {
                    _model = new Model();
                    saveModel();
                }
            } catch (Exception ex) {
                // Some serialization error. Just reinit the object model.
                CrashlyticsHelper.logError(ex);
                _model = new Model();
                saveModel();
            }
        }
    }

    private void saveModel() {
        synchronized (_synchronizeObject) {
            // A save requested before any load writes nothing.
            if (_model != null) {
                _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor prefsEditor = _sharedPreferences.edit();
                Gson myGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String jsonModel = myGson.toJson(_model);
                prefsEditor.putString(KEY_SHARED_PREFERENCES, jsonModel);
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously, so this returns without waiting for the write.
                prefsEditor.apply();
            }
        }
    }

    /**
     * Parses device descriptions of the form "id:key=value:key=value:..." into device models.
     */
    public ArrayList<DeviceModel> getDevicesFromStringArray(String[] strings) {
        // Each entry must hold at least seven colon-separated parts: an id, then key=value pairs
        // read purely by position, with the keys ignored. Example:
        // "cam1:model=5:brand=B:type=T:model=M:image=dev0_image:status=0" gives id cam1, model
        // index 5 mapped through getModeByIndex, brand B, type T, marketing model M, image
        // dev0_image and status 0.
        ArrayList<DeviceModel> devices = new ArrayList<>();
        for (int i = 0; i < strings.length; i++) {
            // Fewer parts or a part without '=' throws ArrayIndexOutOfBoundsException, and a
            // non-numeric model or status throws NumberFormatException. A value containing ':'
            // shifts the later positions. Nothing is caught, so one bad entry fails the whole
            // call.
            String[] split = strings[i].split(":");
            String id = split[0].trim();
            String modelString = split[1].split("=")[1].trim();   //model=5;
            int modelIntExtracted = Integer.parseInt(modelString);
            int model = DeviceModel.getModeByIndex(modelIntExtracted);

            String brand = split[2].split("=")[1].trim();         //brand=...;
            String type = split[3].split("=")[1].trim();          //type=...;
            String marketingModel = split[4].split("=")[1].trim();         //model=...;
            String imageString = split[5].split("=")[1].trim();   //image=dev0_image;
            String statusText = split[6].split("=")[1].trim();    //status=0;
            String statusIntExtracted = split[6].split("=")[1].trim();
            // The status value from the seventh part is parsed and passed as both of the last two
            // constructor arguments.
            devices.add(new DeviceModel(id, model, brand, type, marketingModel, imageString, Integer.parseInt(statusText), Integer.parseInt(statusIntExtracted)));
        }
        return devices;
    }

    private void createNotificationChannels() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get the notification manager.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // Create the alarm channel.
            CharSequence name = getString(R.string.channel_alarms);
            String description = getString(R.string.channel_alarms_desc);
            // IMPORTANCE_HIGH lets alarm notifications make sound and show as heads-up; the id
            // comes from a string resource and must match the channel id used when posting.
            NotificationChannel channel = new NotificationChannel(getString(R.string.alarms_channel_id), name, NotificationManager.IMPORTANCE_HIGH);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            channel.setDescription(description);
            // Creating a channel whose id already exists only updates its name and description, so
            // calling this on every process start is allowed.
            notificationManager.createNotificationChannel(channel);
        }
    }
}
