/*
 * Checks a camera's current system firmware and user interface versions, asks an update server for
 * newer packages, and installs the newest one found. The camera is reached in one of two ways,
 * fixed at construction: through a Connection produced for a known Camera, or through a
 * DiscoveryAccessor index. Each check is a chain of asynchronous callbacks passed with the shared
 * Handler. The chain first reads the version, through user and status queries or through
 * discovery. It then sets the branded certificate, fetches the info list, sorts it newest first
 * and stores it. Failures along the chain end it by calling the delegate with a message and -1.
 * updateSystem and updateInterface download the stored newest item, so the matching check must
 * have found one first.
 */
package com.zentaro.ipcviewer.common.miscellaneous;

import android.os.Handler;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.communications.ConnectionBaseResponse;
import com.zentaro.ipcviewer.common.communications.ConnectionFactoryCompletion;
import com.zentaro.ipcviewer.common.communications.ConnectionStatus;
import com.zentaro.ipcviewer.common.communications.ConnectionStatusResponse;
import com.zentaro.ipcviewer.common.delegates.CompletionDelegate;
import com.zentaro.ipcviewer.common.delegates.UpdateManagerDelegate;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.DeviceModel;
import com.zentaro.megracloud.DiscoveryAccessor;
import com.zentaro.megracloud.DiscoveryFirmwareSystemGetCompletion;
import com.zentaro.megracloud.DiscoveryFirmwareSystemSetCompletion;
import com.zentaro.megracloud.DiscoveryFirmwareUserInterfaceGetCompletion;
import com.zentaro.megracloud.DiscoveryFirmwareUserInterfaceSetCompletion;
import com.zentaro.megracloud.UpdateAccessor;
import com.zentaro.megracloud.UpdateDownloadCompletion;
import com.zentaro.megracloud.UpdateInfoCompletion;
import com.zentaro.megracloud.UpdateInfoItem;
import com.zentaro.megracloud.UpdateSetCertificateCompletion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Class to manage the update of the user interface and the system.
 * <p/>
 * Bundles all steps to get an update and pass it to the UpdateAccessor-Object.
 */
public class UpdateManager {

    /**
     * Exactly one of _camera and _accessor is non-null, depending on which constructor ran. Every
     * flow tests _camera first.
     */
    private Camera _camera;
    private DiscoveryAccessor _accessor;
    /**
     * This is -1 in camera mode. Discovery calls run only when it is >= 0.
     */
    private int _discoverCameraIndex;
    private DeviceModel _deviceModel;
    /**
     * The system and interface flows each use their own accessor. Each is given the certificate
     * before its info query and is later used to download the index chosen by that query.
     */
    public UpdateAccessor _updateAccessorSystem;
    public UpdateAccessor _updateAccessorUserInterface;
    /**
     * These are written when a check reaches the server step and stay 0 until then. The discovery
     * path stores the number as received; the camera path stores it converted from the dotted
     * string.
     */
    private long _currentSystemVersion;
    private long _currentUIVersion;
    /**
     * This holds the newest item from the last check that returned a non-empty list. The update
     * methods dereference it directly.
     */
    private UpdateInfoItem _systemUpdate;
    private UpdateInfoItem _interfaceUpdate;
    /**
     * This holds the full sorted list, or an empty list when the server reported none. It is null
     * until a check completes, and the isImportant... methods iterate it.
     */
    private ArrayList<UpdateInfoItem> _systemUpdates;
    private ArrayList<UpdateInfoItem> _interfaceUpdates;
    /**
     * Passed to every asynchronous call here.
     */
    private Handler _hdl;


    public UpdateManager() {
        // Always throws, so one of the two constructors below must be used.
        throw new IllegalStateException();
    }

    /**
     * Create a new UpdateManager-Object for an already known camera.
     *
     * @param camera the camera-object
     * @param deviceModel the device model providing the update codes
     */
    public UpdateManager(Camera camera, DeviceModel deviceModel) {
        if (camera == null || deviceModel == null) {
            throw new NullPointerException();
        }

        _camera = camera;
        _deviceModel = deviceModel;
        _accessor = null;
        _discoverCameraIndex = -1;

        // A no-argument Handler binds to the calling thread's Looper, so the manager must be built
        // on a thread that has one.
        _hdl = new Handler();
        sharedInit();
    }

    /**
     * Create a new UpdateManager-Object that reaches the camera via the discovery-accessor.
     *
     * @param accessor           the discovery-accessor to connect with the camera
     * @param discoverCameraIndex the index in the discovery-found-camera-objects-list
     * @param deviceModel the device model providing the update codes
     */
    public UpdateManager(DiscoveryAccessor accessor, int discoverCameraIndex, DeviceModel deviceModel) {
        if (accessor == null || deviceModel == null) {
            throw new NullPointerException();
        }

        _accessor = accessor;
        // A negative index is accepted. With one, the discovery branches below are skipped, and a
        // check returns without ever calling the delegate.
        _discoverCameraIndex = discoverCameraIndex;
        _deviceModel = deviceModel;
        _camera = null;

        _hdl = new Handler();
        sharedInit();
    }

    /**
     * Init for both constructors
     */
    private void sharedInit() {
        _updateAccessorSystem = new UpdateAccessor(true);
        _updateAccessorUserInterface = new UpdateAccessor(true);
    }

    /**
     * Check for a System-Update. If a new update is available, the delegate-routine returns the available version
     *
     * @param delegate delegate-method for returning data
     */
    public void checkSystemUpdate(final UpdateManagerDelegate delegate) {
        // A null delegate fails at once, before any asynchronous work starts.
        if (delegate == null) {
            throw new NullPointerException();
        }

        // Delegate for received data of the connection-status-request
        final CompletionDelegate genericStatusDelegate = new CompletionDelegate() {
            @Override
            public void onCompleted(Object data) {
                // Check the connection
                ConnectionBaseResponse connectionBaseResponse = (ConnectionBaseResponse) data;
                // Only status 2 continues. The same object is then cast to
                // ConnectionStatusResponse to read its version, so queryStatus must deliver that
                // type.
                if (connectionBaseResponse.getStatus() == 2) {
                    //the cache is being reset on connection error, but here we are sure that we are connected
                    ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);

                    // A missing system version is treated as an empty one
                    String systemVersionString = ((ConnectionStatusResponse) data).getSystemVersion();
                    if (systemVersionString == null) {
                        systemVersionString="";
                    }
                    // An empty string converts to 0, so in that case the server is queried with
                    // version 0.
                    getSystemUpdatesFromServer(delegate, convertVersionFromString(systemVersionString));

                } else {
                    // Any other status is turned into a message string and reported with -1, which
                    // ends the check.
                    delegate.onUpdateAvailable(ConnectionStatus.resolve(connectionBaseResponse.getStatus()), -1);
                }
            }
        };

        // Camera path: once the factory produces a connection, queryUser runs first. queryStatus
        // is issued only when that returns status 2.
        final ConnectionFactoryCompletion checkConnection = new ConnectionFactoryCompletion() {
            @Override
            public void onCompleted(String errorCode, final Connection connection) {
                // A non-empty errorCode aborts the check. Null or "" counts as success.
                if (errorCode != null && errorCode.length() > 0) {
                    delegate.onUpdateAvailable(errorCode, -1);
                } else {
                    // Queue a user check, followed by a status-check
                    connection.queryUser(_hdl, new CompletionDelegate() {
                        @Override
                        public void onCompleted(Object data) {
                            // Cast to base response
                            ConnectionBaseResponse connectionBaseResponse = (ConnectionBaseResponse) data;
                            if (connectionBaseResponse.getStatus() != 2) {
                                delegate.onUpdateAvailable(ConnectionStatus.resolve(connectionBaseResponse.getStatus()), -1);
                            } else {
                                //the cache is being reset on connection error, but here we are sure that we are connected
                                ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);
                                connection.queryStatus(_hdl, genericStatusDelegate);
                            }
                        }
                    });
                }
            }
        };

        // Camera mode takes precedence. Discovery is tried only without a camera and with a valid
        // index; otherwise the method returns and the delegate is never called.
        if (_camera != null) {
            // Produce a connection to the predetermined Camera
            ApplicationEx.getApplication().getConnectionFactory().produce(_hdl, _camera, checkConnection);
        } else {
            if (_accessor != null && _discoverCameraIndex >= 0) {
                // Firmware-Update via discovery-accessor
                _accessor.firmwareSystemGet(_discoverCameraIndex, _hdl, new DiscoveryFirmwareSystemGetCompletion() {
                    @Override
                    public void onFirmwareSystemGetCompletion(String error, long version) {
                        if (error != null && error.length() > 0) {
                            delegate.onUpdateAvailable(error, -1);
                        } else {
                            // Discovery already yields a numeric version, so no string conversion
                            // is needed on this path.
                            getSystemUpdatesFromServer(delegate, version);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the branded certificate and, only if that succeeds, asks for info using the device
     * model's system update code and the current version. A non-empty result is sorted, stored,
     * and the package version at index 0 is reported. An empty result stores an empty list and
     * reports -1.
     */
    private void getSystemUpdatesFromServer(final UpdateManagerDelegate delegate, long systemVersion) {
        // The version is stored before the server calls, so getCurrentSystemVersion shows it even
        // when the server step fails.
        _currentSystemVersion = systemVersion;
        String certificate = Branding.getString(R.string.Branded_Certificate);
        // Get the available System-Update from the update server
        _updateAccessorSystem.setCertificate(certificate, _hdl, new UpdateSetCertificateCompletion() {
            @Override
            public void onSetCertificateCompletion(String error) {
                if (error != null && error.length() > 0) {
                    delegate.onUpdateAvailable(error, -1);
                } else {
                    _updateAccessorSystem.info(_deviceModel.getUpdateCodeSystem(), _currentSystemVersion, _hdl, new UpdateInfoCompletion() {
                        @Override
                        public void onInfoCompletion(String error, ArrayList<UpdateInfoItem> info) {
                            if (error != null && error.length() > 0) {
                                delegate.onUpdateAvailable(error, -1);
                            } else {
                                // When the error is null or empty, info must be non-null, because
                                // size() is called on it.
                                if (info.size() > 0) {
                                    // Newest version is 0 index
                                    sortUpdateInfo(info);
                                    _systemUpdates = info;
                                    _systemUpdate = info.get(0);
                                    delegate.onUpdateAvailable(null, _systemUpdate.getPackageVersion());
                                }
                                else {
                                    // no updates available
                                    _systemUpdates = new ArrayList<UpdateInfoItem>();
                                    // A null error with -1 means the check finished and found
                                    // nothing newer. The error cases carry a message instead.
                                    delegate.onUpdateAvailable(null, -1);
                                }

                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Check for a UserInterface-Update. If a new update is available, the delegate-routine returns the available version
     *
     * @param delegate delegate-method for returning data
     */
    public void checkUserInterfaceUpdate(final UpdateManagerDelegate delegate) {
        if (delegate == null) {
            throw new NullPointerException();
        }

        // Delegate for received data of the connection-status-request
        final CompletionDelegate genericUserInterfaceDelegate = new CompletionDelegate() {
            @Override
            public void onCompleted(Object data) {
                // Check the connection
                ConnectionBaseResponse connectionBaseResponse = (ConnectionBaseResponse) data;
                // This mirrors the system flow, but the test is written the other way round: any
                // status other than 2 is reported as an error with -1.
                if (connectionBaseResponse.getStatus() != 2) {
                    delegate.onUpdateAvailable(ConnectionStatus.resolve(connectionBaseResponse.getStatus()), -1);
                } else {
                    ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);
                    ConnectionStatusResponse connectionStatusResponse = (ConnectionStatusResponse) data;
                    // Uses the app version instead of the system version. For example, "1.4.3"
                    // becomes 1004003 before the server query.
                    getInterfaceUpdatesFromServer(delegate, convertVersionFromString(connectionStatusResponse.getAppVersion()));
                }
            }
        };

        // Same connect, user query and status query sequence as checkSystemUpdate, ending in
        // genericUserInterfaceDelegate.
        final ConnectionFactoryCompletion checkConnection = new ConnectionFactoryCompletion() {
            @Override
            public void onCompleted(String errorCode, final Connection connection) {
                if (errorCode != null && errorCode.length() > 0) {
                    delegate.onUpdateAvailable(errorCode, -1);
                } else {
                    // Queue a user check, followed by a status-check
                    connection.queryUser(_hdl,  new CompletionDelegate() {
                        @Override
                        public void onCompleted(Object data) {
                            // Cast to base response
                            ConnectionBaseResponse connectionBaseResponse = (ConnectionBaseResponse) data;
                            if (connectionBaseResponse.getStatus() != 2) {
                                delegate.onUpdateAvailable(ConnectionStatus.resolve(connectionBaseResponse.getStatus()), -1);
                            } else {
                                ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);
                                // Reached only after the user query returned status 2.
                                connection.queryStatus(_hdl, genericUserInterfaceDelegate);
                            }
                        }
                    });

                }
            }
        };

        // Camera mode takes precedence. Without a camera and a valid discovery index, nothing
        // happens and the delegate is not called.
        if (_camera != null) {
            // Produce a connection to the predetermined Camera
            ApplicationEx.getApplication().getConnectionFactory().produce(_hdl, _camera, checkConnection);
        } else {
            if (_accessor != null && _discoverCameraIndex >= 0) {
                // Firmware-Update via discovery-accessor
                _accessor.firmwareUserInterfaceGet(_discoverCameraIndex, _hdl, new DiscoveryFirmwareUserInterfaceGetCompletion() {
                    @Override
                    public void onFirmwareUserInterfaceGetCompletion(String error, long version) {
                        if (error != null && error.length() > 0) {
                            delegate.onUpdateAvailable(error, -1);
                        } else {
                            // The numeric version from discovery goes straight to the server step.
                            getInterfaceUpdatesFromServer(delegate, version);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same sequence as getSystemUpdatesFromServer, but it uses the interface accessor, the model's
     * user-interface update code, and the _currentUIVersion and _interfaceUpdate(s) fields.
     */
    private void getInterfaceUpdatesFromServer(final UpdateManagerDelegate delegate, long interfaceVersion) {
        // Stored before the certificate call, so getCurrentInterfaceVersion reflects it even if
        // the server step fails.
        _currentUIVersion = interfaceVersion;
        String certificate = Branding.getString(R.string.Branded_Certificate);
        // Get the available User-Interface-Update from the update server
        _updateAccessorUserInterface.setCertificate(certificate, _hdl, new UpdateSetCertificateCompletion() {
            @Override
            public void onSetCertificateCompletion(String error) {
                if (error != null && error.length() > 0) {
                    delegate.onUpdateAvailable(error, -1);
                } else {
                    _updateAccessorUserInterface.info(_deviceModel.getUpdateCodeUserInterface(), _currentUIVersion, _hdl, new UpdateInfoCompletion() {
                        @Override
                        public void onInfoCompletion(String error, ArrayList<UpdateInfoItem> info) {
                            if (error != null && error.length() > 0) {
                                delegate.onUpdateAvailable(error, -1);
                            } else {
                                if (info.size() > 0) {
                                    // Newest version is 0 index
                                    sortUpdateInfo(info);
                                    _interfaceUpdates = info;
                                    _interfaceUpdate = info.get(0);
                                    delegate.onUpdateAvailable(null, _interfaceUpdate.getPackageVersion());
                                } else {
                                    // no updates available
                                    _interfaceUpdates = new ArrayList<UpdateInfoItem>();
                                    // A null error with -1 means no newer interface package. An
                                    // empty list is stored so the important-update check can
                                    // iterate it.
                                    delegate.onUpdateAvailable(null, -1);
                                }

                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Try to update to the newest system version
     *
     * @param delegate delegate-method for returning the result
     */
    public void updateSystem(final UpdateManagerDelegate delegate) {
        // A null delegate throws at once. _systemUpdate must already be set by a checkSystemUpdate
        // that found updates, since its index is read immediately.
        if (delegate == null) {
            throw new NullPointerException();
        }

        // The package is downloaded first, and only after that is a path to the camera opened, so
        // a download error is reported without contacting the camera.
        _updateAccessorSystem.download(_systemUpdate.getIndex(), _hdl, new UpdateDownloadCompletion() {
            @Override
            public void onDownloadCompletion(String error, final byte[] data) {
                if (error != null && error.length() > 0) {
                    delegate.onUpdateComplete(error);
                } else {
                    // In camera mode a fresh connection is produced for the upload. In discovery
                    // mode the bytes go through firmwareSystemSet with the stored index.
                    if (_camera != null) {
                        // Production of a connection to a predetermined Camera
                        ApplicationEx.getApplication().getConnectionFactory().produce(_hdl, _camera, new ConnectionFactoryCompletion() {
                            @Override
                            public void onCompleted(String error, final Connection connection) {

                                if (error != null && error.length() > 0) {
                                    // Connection failed
                                    delegate.onUpdateComplete(error);
                                } else {
                                    // Upgrade the firmware
                                    connection.queryUpgradeFirmware(_hdl, data, new CompletionDelegate() {
                                        @Override
                                        public void onCompleted(Object data) {
                                            ConnectionBaseResponse connectionBaseResponse = (ConnectionBaseResponse) data;
                                            // Status 2 is reported as null, meaning success. Any
                                            // other status becomes a resolved message.
                                            if (connectionBaseResponse.getStatus() == 2) {
                                                ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);
                                                // Report success
                                                delegate.onUpdateComplete(null);
                                            } else {
                                                // Report the error
                                                delegate.onUpdateComplete(ConnectionStatus.resolve(connectionBaseResponse.getStatus()));
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    } else if (_accessor != null && _discoverCameraIndex >= 0) {
                        // Firmware-Update via discovery-accessor
                        _accessor.firmwareSystemSet(_discoverCameraIndex, data, _hdl, new DiscoveryFirmwareSystemSetCompletion() {
                            @Override
                            public void onFirmwareSystemSetCompletion(String error) {
                                // The discovery result string is passed on unchanged as the
                                // completion result.
                                delegate.onUpdateComplete(error);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Try to update to the newest user interface version
     * @param delegate delegate-method for returning the result
     */
    public void updateInterface(final UpdateManagerDelegate delegate) {
        // A null delegate throws at once. _interfaceUpdate must have been set by a
        // checkUserInterfaceUpdate that found updates.
        if (delegate == null) {
            throw new NullPointerException();
        }

        // Same order as updateSystem: download first, then push the bytes, here with
        // queryUpgradeHtmls or firmwareUserInterfaceSet.
        _updateAccessorUserInterface.download(_interfaceUpdate.getIndex(), _hdl, new UpdateDownloadCompletion() {
            @Override
            public void onDownloadCompletion(String error, final byte[] data) {
                if (error != null && error.length()>0) {
                    delegate.onUpdateComplete(error);
                } else {
                    if (_camera != null) {
                        // Building of a connection to a predetermined Camera
                        ApplicationEx.getApplication().getConnectionFactory().produce(_hdl, _camera, new ConnectionFactoryCompletion() {
                            @Override
                            public void onCompleted(String error, final Connection connection) {

                                if (error != null && error.length() > 0) {
                                    // Connection failed
                                    delegate.onUpdateComplete(error);
                                } else {
                                    // Upgrade the user interface
                                    connection.queryUpgradeHtmls(_hdl, data, new CompletionDelegate() {
                                        @Override
                                        public void onCompleted(Object data) {
                                            ConnectionBaseResponse connectionBaseResponse = (ConnectionBaseResponse) data;
                                            // Status 2 is reported as null, meaning success. Other
                                            // statuses become resolved messages.
                                            if (connectionBaseResponse.getStatus() == 2) {
                                                ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);
                                                // Report success
                                                delegate.onUpdateComplete(null);
                                            } else {
                                                // Report the error
                                                delegate.onUpdateComplete(ConnectionStatus.resolve(connectionBaseResponse.getStatus()));
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else if (_accessor!=null && _discoverCameraIndex>=0) {
                        // Firmware-Update via discovery-accessor
                        _accessor.firmwareUserInterfaceSet(_discoverCameraIndex, data, _hdl, new DiscoveryFirmwareUserInterfaceSetCompletion() {
                            @Override
                            public void onFirmwareUserInterfaceSetCompletion(String error) {
                                // The discovery error string is forwarded as is.
                                delegate.onUpdateComplete(error);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Converts a dotted version string to a number, each component taking three decimal digits.
     * Components that are not numbers count as 0.
     *
     * @param version the version as string
     * @return the version as long
     */
    private long convertVersionFromString(String version) {
        // Callers must pass non-null. The system path replaces null with "" before calling.
        if (version == null) {
            throw new NullPointerException();
        }

        // Trim-check
        if (version.trim().isEmpty())
            return 0L;

        // A string made only of dots, such as "..", splits into an empty array and falls through
        // to the final 0.
        String[] versionComponents = version.split("\\.");
        if (versionComponents.length > 0) {
            long returnValue = 0;
            for (String s : versionComponents) {
                long elem=0;
                try {
                    // Components are not trimmed, so " 1" fails to parse and counts as 0. Only an
                    // all-blank string is caught by the check above.
                    elem = Long.parseLong(s);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Multiplying before adding moves earlier components into higher places. "1.4.3"
                // goes 1, then 1004, then 1004003. Each component should be below 1000: "1.1000"
                // gives 2000, the same as "2.0".
                returnValue *= 1000L;
                returnValue += elem;
            }

            return returnValue;
        }

        return 0L;
    }

    /**
     * Returns the dotted string of a version as produced by convertVersionFromString.
     * Ex.: convertVersionToString(1004003002001) = "1.4.3.2.1"
     *
     * @param version the real version as a long
     * @return the dotted string of the corresponding version
     */
    public static String convertVersionToString(long version) {
        // Takes three digits at a time from the right and prepends each. For 1004003 that gives
        // "3", then "4.3", then "1.4.3". Inner zero groups are kept, so 1000003 becomes "1.0.3".
        // Leading zero components cannot come back: "0.1" converts to 1, which prints as "1". Zero
        // or a negative value gives "".
        String stringRepresentation = "";
        boolean initialHit = true;
        while (version > 0L) {
            // No dot before the first (rightmost) component, dots between all further ones
            if (initialHit)
            {
                stringRepresentation = String.format("%d", version%1000L);
                initialHit = false;
            }
            else
                stringRepresentation = String.format("%d.%s", version%1000L, stringRepresentation);
            version = version / 1000L;
        }

        return stringRepresentation;
    }

    /**
     * Sorts in place by package version, highest first, so index 0 is the newest. Collections.sort
     * is stable, so items with equal versions keep their server order.
     */
    private void sortUpdateInfo(ArrayList<UpdateInfoItem> info) {
        Collections.sort(info, new Comparator<UpdateInfoItem>() {
            @Override
            public int compare(UpdateInfoItem t1, UpdateInfoItem t2) {
                if (t1.getPackageVersion()>t2.getPackageVersion()) {
                    return -1;
                }
                else if (t1.getPackageVersion()<t2.getPackageVersion()) {
                    return 1;
                }

                return 0;
            }
        });
    }

    public long getCurrentSystemVersion() {
        return _currentSystemVersion;
    }

    public long getCurrentInterfaceVersion() {
        return _currentUIVersion;
    }

    public UpdateInfoItem getSystemUpdate() {
        return _systemUpdate;
    }

    public UpdateInfoItem getInterfaceUpdate() {
        return _interfaceUpdate;
    }

    /**
     * Null until a system check has completed. Empty when the server reported no packages.
     */
    public ArrayList<UpdateInfoItem> getSystemUpdates() {
        return _systemUpdates;
    }

    public ArrayList<UpdateInfoItem> getInterfaceUpdates() {
        return _interfaceUpdates;
    }

    /**
     * True if any stored system package is flagged important. It iterates _systemUpdates directly,
     * so a completed checkSystemUpdate is required, and an empty list gives false.
     */
    public boolean isImportantSystemUpdateAvailable() {
        boolean ret = false;
        for (UpdateInfoItem item:_systemUpdates) {
            ret |= item.getPackageImportant();
        }

        return ret;
    }

    /**
     * Same rule for the interface list: checkUserInterfaceUpdate must have completed first.
     */
    public boolean isImportantInterfaceUpdateAvailable() {
        boolean ret = false;
        for (UpdateInfoItem item:_interfaceUpdates) {
            ret |= item.getPackageImportant();
        }

        return ret;
    }
}
