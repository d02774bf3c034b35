/*
 * Wraps a native device-control library in an asynchronous API for Android callers. Each public
 * request checks its arguments for null on the calling thread and queues a matching handle method
 * on a single background thread. That handler opens the native control context if needed, calls
 * the FrontendDiscovery function with this object as the callback target, and posts the outcome to
 * the caller's Handler. Native callbacks arrive in the onCtrl methods, which store values in the
 * shared _temp fields or append to _temp lists; the handler reads those fields once the native
 * call returns. A completion gets a non-null error with null, false or zero results, or a null
 * error with the gathered values.
 */
package com.zentaro.megracloud;

import android.os.Handler;

import com.zentaro.megracloud.jni.FrontendDiscovery;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlBrandingGetCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlCustomGetCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlDdnsGetCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlFactoryGetCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlFactorySetCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlFirmwareSystemGetCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlFirmwareUserInterfaceGetCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlIpV4GetCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlLookupCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlMegraCloudGetCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlModuleInfoCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlNameGetCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlResolveCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlSearchCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlWifiGetCb;
import com.zentaro.megracloud.jni.FrontendDiscoveryCtrlWifiScanCb;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own callback target. The handlers pass this to the native calls that return data,
 * and results come back through the onCtrl methods at the end of the class.
 */
public class DiscoveryAccessor implements
	FrontendDiscoveryCtrlModuleInfoCb,
	FrontendDiscoveryCtrlSearchCb,
	FrontendDiscoveryCtrlLookupCb,
	FrontendDiscoveryCtrlBrandingGetCb,
	FrontendDiscoveryCtrlNameGetCb,
	FrontendDiscoveryCtrlIpV4GetCb,
	FrontendDiscoveryCtrlWifiScanCb,
	FrontendDiscoveryCtrlWifiGetCb,
	FrontendDiscoveryCtrlMegraCloudGetCb,
	FrontendDiscoveryCtrlDdnsGetCb,
	FrontendDiscoveryCtrlCustomGetCb,
	FrontendDiscoveryCtrlFactorySetCb,
	FrontendDiscoveryCtrlFactoryGetCb,
	FrontendDiscoveryCtrlFirmwareSystemGetCb,
	FrontendDiscoveryCtrlFirmwareUserInterfaceGetCb,
	FrontendDiscoveryCtrlResolveCb {
	
	/**
	 * Passed to CtrlInit whenever a new native context is opened; it is set once in the
	 * constructor and never changed.
	 */
	private boolean					_production;
	
	/**
	 * A single worker thread, so tasks run one at a time in submission order. Handlers started
	 * through the public methods never overlap, which keeps one request at a time on the shared
	 * _temp fields.
	 */
	private ExecutorService			_queue;
	
	/**
	 * Native control context handle; 0 means none is open. login() creates it lazily and cleanup()
	 * destroys it. It outlives a single request, so later requests reuse the context an earlier
	 * one opened.
	 */
	private long					_ctxCtrl;
	
	/**
	 * Scratch storage shared between the handlers and the onCtrl callbacks. Before the native
	 * call, a handler resets or replaces the fields it uses. The callbacks fill them during the
	 * call, and the handler copies them into final locals before posting, so a later request
	 * rewriting a field cannot change a result already posted.
	 */
	private ArrayList<DiscoveryModuleItem>	_tempModuleList;
	private ArrayList<DiscoveryDeviceItem>	_tempDeviceList;
	/**
	 * Set by onCtrlLookup. handleLookup resets it to 0 before each lookup, so 0 is what gets
	 * reported when no callback arrives.
	 */
	private int								_tempIndex;
	private String							_tempBranding;
	private String							_tempName;
	/**
	 * _tempPort through _tempDns are written together by onCtrlIpV4Get and reset together by
	 * handleIpV4Get.
	 */
	private int								_tempPort;
	private boolean							_tempDhcp;
	private String							_tempIp;
	private String							_tempMask;
	private String							_tempGateway;
	private String							_tempDns;
	private ArrayList<DiscoveryWifiItem>	_tempWifiList;
	private String							_tempSsid;
	/**
	 * Shared by the wifi, cloud and DDNS queries. Each of those handlers resets it to false before
	 * its own native call, so no query sees another's value.
	 */
	private boolean							_tempEnabled;
	private int								_tempSecurity;
	private int								_tempRegion;
	private String							_tempAdminUsername;
	private String							_tempEndpointUsername;
	private String							_tempClass;
	private String							_tempLicense;
	private String							_tempProbeUrl;
	private String							_tempProbeMarker;
	private String							_tempUsername;
	private String							_tempDomain;
	private String							_tempCustomData;
	/**
	 * Used in both directions. handleFactoryGet fills a fresh list through onCtrlFactoryGet, while
	 * handleFactorySet points it at the caller's list for onCtrlFactorySet to read.
	 */
	private ArrayList<DiscoveryFactoryItem> _tempSettings;
	/**
	 * Shared by both firmware queries; each resets it to 0 before its native call.
	 */
	private long							_tempVersion;
	private String							_tempUrl;
	
	
	/**
	 * Only creates the worker thread and clears state. No native context exists until the first
	 * queued handler calls login().
	 */
	public DiscoveryAccessor(boolean production) {
		_production = production;
		
		_queue = Executors.newSingleThreadExecutor();
		
		_ctxCtrl = 0;
		
		_tempModuleList = null;
		_tempDeviceList = null;
		_tempIndex = 0;
		_tempBranding = null;
		_tempName = null;
		_tempPort = 0;
		_tempDhcp = false;
		_tempIp = null;
		_tempMask = null;
		_tempGateway = null;
		_tempDns = null;
		_tempWifiList = null;
		_tempSsid = null;
		_tempEnabled = false;
		_tempSecurity = 0;
		_tempRegion = 0;
		_tempAdminUsername = null;
		_tempEndpointUsername = null;
		_tempClass = null;
		_tempLicense = null;
		_tempProbeUrl = null;
		_tempProbeMarker = null;
		_tempUsername = null;
		_tempDomain = null;
		_tempCustomData = null;
		_tempSettings = null;
		_tempVersion = 0;
		_tempUrl = null;
	}
	
	
	/**
	 * Queues a module listing. A null handler or completion throws NullPointerException on the
	 * caller's thread, before anything is queued.
	 */
	public void moduleInfo(Handler handler, DiscoveryModuleInfoCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();

		_queue.submit(new Runnable() {
			@Override
			public void run() {
				// Any exception that escapes the handler is caught and dropped here. In that case
				// no completion is posted for this request. Every other public method's task
				// behaves the same way.
				try {
					handleModuleInfo(handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * index is passed through without a range check; it reaches CtrlModuleEnable unchanged.
	 */
	public void moduleEnable(final int index, Handler handler, DiscoveryModuleEnableCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();

		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleModuleEnable(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Same flow as moduleEnable, but routed to CtrlModuleDisable.
	 */
	public void moduleDisable(final int index, Handler handler, DiscoveryModuleDisableCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();

		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleModuleDisable(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Takes no index: the search runs against the context as a whole, and the result is a list of
	 * device items.
	 */
	public void search(Handler handler, DiscoverySearchCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleSearch(handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Unlike most requests, this one also requires a non-null identifier string, which is
	 * forwarded to CtrlLookup.
	 */
	public void lookup(final String identifier, Handler handler, DiscoveryLookupCompletion completion) {
		if (identifier == null)
			throw new NullPointerException();
		
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleLookup(identifier, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * feature is forwarded with index unchanged. The completion receives only an error or null,
	 * with no result value.
	 */
	public void checkFunction(final int index, final int feature, Handler handler, DiscoveryCheckFunctionCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleCheckFunction(index, feature, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Forwards credentials for the device at index through CtrlLogin. This is separate from the
	 * private login(), which only opens the native context; both names can coexist because Java
	 * keeps method and variable names apart.
	 */
	public void login(final int index, final String login, final String password, Handler handler, DiscoveryLoginCompletion completion) {
		if (login == null)
			throw new NullPointerException();
		
		if (password == null)
			throw new NullPointerException();
		
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleLogin(index, login, password, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Reports the branding string, or null if the native call succeeds without calling
	 * onCtrlBrandingGet.
	 */
	public void brandingGet(final int index, Handler handler, DiscoveryBrandingGetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleBrandingGet(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Reads the device name at index; the name arrives through onCtrlNameGet.
	 */
	public void nameGet(final int index, Handler handler, DiscoveryNameGetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleNameGet(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * name must be non-null; it is checked before the handler and completion so nothing is queued
	 * without it.
	 */
	public void nameSet(final int index, final String name, Handler handler, DiscoveryNameSetCompletion completion) {
		if (name == null)
			throw new NullPointerException();
		
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleNameSet(index, name, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * The completion receives six values, which handleIpV4Get captures from the fields set by
	 * onCtrlIpV4Get.
	 */
	public void ipV4Get(final int index, Handler handler, DiscoveryIpV4GetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleIpV4Get(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * All four address strings must be non-null even when dhcp is true, because each is checked
	 * before queueing.
	 */
	public void ipV4Set(final int index, final int port, final boolean dhcp, final String ip, final String mask, final String gateway, final String dns, Handler handler, DiscoveryIpv4SetCompletion completion) {
		if (ip == null)
			throw new NullPointerException();
		
		if (mask == null)
			throw new NullPointerException();
		
		if (gateway == null)
			throw new NullPointerException();
		
		if (dns == null)
			throw new NullPointerException();
		
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleIpV4Set(index, port, dhcp, ip, mask, gateway, dns, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Each access point seen arrives as its own onCtrlWifiScan callback; the completion gets the
	 * gathered list.
	 */
	public void wifiScan(final int index, Handler handler, DiscoveryWifiScanCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleWifiScan(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Result fields are enabled, ssid, region and security. They are passed back in that order,
	 * which differs from the callback's parameter order only in name, not sequence.
	 */
	public void wifiGet(final int index, Handler handler, DiscoveryWifiGetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleWifiGet(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * ssid and password are both required to be non-null, even when enabled is false.
	 */
	public void wifiSet(final int index, final boolean enabled, final String ssid, final int region, final int security, final String password, Handler handler, DiscoveryWifiSetCompletion completion) {
		if (ssid == null)
			throw new NullPointerException();
		
		if (password == null)
			throw new NullPointerException();
		
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleWifiSet(index, enabled, ssid, region, security, password, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * The completion receives seven configuration values gathered from a single
	 * onCtrlMegraCloudGet callback.
	 */
	public void megraCloudGet(final int index, Handler handler, DiscoveryMegraCloudGetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleMegraCloudGet(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * All five strings must be non-null. They are forwarded unchanged, in parameter order, to
	 * CtrlMegraCloudSet.
	 */
	public void megraCloudSet(final int index, final boolean enabled, final String adminUsername, final String endpointUsername, final String endpointPassword, final String endpointSsoSecretKey, final String probeMarker, Handler handler, DiscoveryMegraCloudSetCompletion completion) {
		if (adminUsername == null)
			throw new NullPointerException();
		
		if (endpointUsername == null)
			throw new NullPointerException();
		
		if (endpointPassword == null)
			throw new NullPointerException();
		
		if (endpointSsoSecretKey == null)
			throw new NullPointerException();
		
		if (probeMarker == null)
			throw new NullPointerException();
		
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleMegraCloudSet(index, enabled, adminUsername, endpointUsername, endpointPassword, endpointSsoSecretKey, probeMarker, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Returns the enabled flag, username and domain; no password comes back.
	 */
	public void ddnsGet(final int index, Handler handler, DiscoveryDdnsGetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleDdnsGet(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * username, password and domain must all be non-null before queueing.
	 */
	public void ddnsSet(final int index, final boolean enabled, final String username, final String password, final String domain, Handler handler, DiscoveryDdnsSetCompletion completion) {
		if (username == null)
			throw new NullPointerException();
		
		if (password == null)
			throw new NullPointerException();
		
		if (domain == null)
			throw new NullPointerException();
		
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleDdnsSet(index, enabled, username, password, domain, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * The custom data string arrives through onCtrlCustomGet and is null if that callback never
	 * runs.
	 */
	public void customGet(final int index, Handler handler, DiscoveryCustomGetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleCustomGet(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * customData must be non-null; it is passed as-is to CtrlCustomSet.
	 */
	public void customSet(final int index, final String customData, Handler handler, DiscoveryCustomSetCompletion completion) {
		if (customData == null)
			throw new NullPointerException();
		
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleCustomSet(index, customData, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * The completion receives a list of key/value items built from onCtrlFactoryGet callbacks.
	 */
	public void factoryGet(final int index, Handler handler, DiscoveryFactoryGetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleFactoryGet(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * The list is used by reference, not copied. onCtrlFactorySet reads it when the queued task
	 * runs, so its contents at that moment are what get sent.
	 */
	public void factorySet(final int index, final ArrayList<DiscoveryFactoryItem> settings, Handler handler, DiscoveryFactorySetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (settings == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleFactorySet(index, settings, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * The version is reported as a long; on error it is 0.
	 */
	public void firmwareSystemGet(final int index, Handler handler, DiscoveryFirmwareSystemGetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleFirmwareSystemGet(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * The byte array is handed to the queued task by reference and passed unchanged to
	 * CtrlFirmwareSystemSet when the task runs.
	 */
	public void firmwareSystemSet(final int index, final byte[] data, Handler handler, DiscoveryFirmwareSystemSetCompletion completion) {
		if (data == null)
			throw new NullPointerException();
		
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleFirmwareSystemSet(index, data, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Same flow as firmwareSystemGet, but for the user interface firmware; it shares the
	 * _tempVersion field.
	 */
	public void firmwareUserInterfaceGet(final int index, Handler handler, DiscoveryFirmwareUserInterfaceGetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleFirmwareUserInterfaceGet(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * The byte array is passed by reference to CtrlFirmwareUserInterfaceSet when the queued task
	 * runs.
	 */
	public void firmwareUserInterfaceSet(final int index, final byte[] data, Handler handler, DiscoveryFirmwareUserInterfaceSetCompletion completion) {
		if (data == null)
			throw new NullPointerException();
		
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleFirmwareUserInterfaceSet(index, data, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Index-only command with no result value; success is a null error.
	 */
	public void actionCommit(final int index, Handler handler, DiscoveryActionCommitCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleActionCommit(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Index-only command handled like actionCommit, but routed to CtrlActionReboot.
	 */
	public void actionReboot(final int index, Handler handler, DiscoveryActionRebootCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleActionReboot(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Index-only command handled like actionCommit, but routed to CtrlActionReset.
	 */
	public void actionReset(final int index, Handler handler, DiscoveryActionResetCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleActionReset(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Returns a URL string delivered through onCtrlResolve, or null if no callback arrives.
	 */
	public void resolve(final int index, Handler handler, DiscoveryResolveCompletion completion) {
		if (handler == null)
			throw new NullPointerException();
		
		if (completion == null)
			throw new NullPointerException();
		
		_queue.submit(new Runnable() {
			@Override
			public void run() {
				try {
					handleResolve(index, handler, completion);
				}
				catch (Exception e) {
				}
			}
		});
	}
	
	
	/**
	 * Shows the pattern every handler follows: open the context, prepare scratch state, make the
	 * native call, then post either the native error or the captured result through the Handler.
	 */
	private void handleModuleInfo(Handler handler, DiscoveryModuleInfoCompletion completion) {
		if (login() == false) {
			// login() fails only when CtrlInit returned 0. That leaves _ctxCtrl at 0, so
			// getError() yields its fallback text "Unknown error" here.
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onModuleInfoCompletion(error, null);
				}
			});
			// _ctxCtrl is already 0 at this point, so this only rewrites the field; no CtrlDestroy
			// call is made.
			cleanup();
			return;
		}
		
		// A new list for each request. onCtrlModuleInfo appends to it, and the list posted below
		// is never touched by later requests, which each get their own list.
		_tempModuleList = new ArrayList<DiscoveryModuleItem>();
		// On native failure the context stays open; it is used only to read the error message, and
		// the next request reuses it.
		if (FrontendDiscovery.CtrlModuleInfo(_ctxCtrl, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onModuleInfoCompletion(error, null);
				}
			});
			return;
		}
		
		// Captured in a final local because the posted Runnable runs later on the Handler's
		// thread, after _tempModuleList may have been replaced.
		final ArrayList<DiscoveryModuleItem> moduleList = _tempModuleList;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onModuleInfoCompletion(null, moduleList);
			}
		});
	}
	
	/**
	 * Commands without data results share this shape: open the context, make one native call, and
	 * post null on success.
	 */
	private void handleModuleEnable(final int index, Handler handler, DiscoveryModuleEnableCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onModuleEnableCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlModuleEnable(_ctxCtrl, index) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onModuleEnableCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onModuleEnableCompletion(null);
			}
		});
	}
	
	private void handleModuleDisable(final int index, Handler handler, DiscoveryModuleDisableCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onModuleDisableCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlModuleDisable(_ctxCtrl, index) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onModuleDisableCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onModuleDisableCompletion(null);
			}
		});
	}
	
	/**
	 * Device entries are appended by onCtrlSearch. An empty list with a null error means the call
	 * succeeded without any callbacks.
	 */
	private void handleSearch(Handler handler, DiscoverySearchCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onSearchCompletion(error, null);
				}
			});
			cleanup();
			return;
		}
		
		_tempDeviceList = new ArrayList<DiscoveryDeviceItem>();
		if (FrontendDiscovery.CtrlSearch(_ctxCtrl, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onSearchCompletion(error, null);
				}
			});
			return;
		}
		
		final ArrayList<DiscoveryDeviceItem> deviceList = _tempDeviceList;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onSearchCompletion(null, deviceList);
			}
		});
	}
	
	/**
	 * Differs from the other handlers on native failure: the context is destroyed, so the next
	 * request opens a new one through login().
	 */
	private void handleLookup(final String identifier, Handler handler, DiscoveryLookupCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onLookupCompletion(error, 0);
				}
			});
			cleanup();
			return;
		}
		
		// Reset so that a successful call with no onCtrlLookup callback reports 0, not the index
		// from an earlier lookup.
		_tempIndex = 0;
		if (FrontendDiscovery.CtrlLookup(_ctxCtrl, identifier, this) == false) {
			final String error = getError();
			// Runs after getError() on purpose. The message is read from the context, and
			// destroying it first would make getError() return "Unknown error".
			cleanup();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onLookupCompletion(error, 0);
				}
			});
		}
		else {
			final int index = _tempIndex;
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onLookupCompletion(null, index);
				}
			});
		}
	}
	
	/**
	 * Only success or failure is reported; no value from the native call reaches the completion.
	 */
	private void handleCheckFunction(final int index, final int feature, Handler handler, DiscoveryCheckFunctionCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onCheckFunctionCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlCheckFunction(_ctxCtrl, index, feature) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onCheckFunctionCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onCheckFunctionCompletion(null);
			}
		});
	}
	
	/**
	 * The login() call here opens the native context. The credentials themselves go through
	 * CtrlLogin below, addressed to the device at index.
	 */
	private void handleLogin(final int index, final String login, final String password, Handler handler, DiscoveryLoginCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onLoginCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlLogin(_ctxCtrl, index, login, password) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onLoginCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onLoginCompletion(null);
			}
		});
	}
	
	/**
	 * Branding follows the single-string query pattern, with a reset, a callback and a capture.
	 */
	private void handleBrandingGet(final int index, Handler handler, DiscoveryBrandingGetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onBrandingGetCompletion(error, null);
				}
			});
			cleanup();
			return;
		}
		
		// Cleared so a success without onCtrlBrandingGet posts null, not a previous device's
		// branding.
		_tempBranding = null;
		if (FrontendDiscovery.CtrlBrandingGet(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onBrandingGetCompletion(error, null);
				}
			});
			return;
		}
		
		final String branding = _tempBranding;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onBrandingGetCompletion(null, branding);
			}
		});
	}
	
	/**
	 * Same pattern as branding, using _tempName and onCtrlNameGet.
	 */
	private void handleNameGet(final int index, Handler handler, DiscoveryNameGetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onNameGetCompletion(error, null);
				}
			});
			cleanup();
			return;
		}
		
		// Cleared so a stale name from an earlier request cannot be reported.
		_tempName = null;
		if (FrontendDiscovery.CtrlNameGet(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onNameGetCompletion(error, null);
				}
			});
			return;
		}
		
		final String name = _tempName;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onNameGetCompletion(null, name);
			}
		});
	}
	
	/**
	 * A write command: only an error or null is posted back.
	 */
	private void handleNameSet(final int index, final String name, Handler handler, DiscoveryNameSetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onNameSetCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlNameSet(_ctxCtrl, index, name) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onNameSetCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onNameSetCompletion(null);
			}
		});
	}
	
	/**
	 * Error paths post 0, false and four nulls in the result positions.
	 */
	private void handleIpV4Get(final int index, Handler handler, DiscoveryIpV4GetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onIpV4GetCompletion(error, 0, false, null, null, null, null);
				}
			});
			cleanup();
			return;
		}
		
		// All six fields are reset together. A success without onCtrlIpV4Get then yields port 0,
		// dhcp false and null strings, not leftovers.
		_tempPort = 0;
		_tempDhcp = false;
		_tempIp = null;
		_tempMask = null;
		_tempGateway = null;
		_tempDns = null;
		if (FrontendDiscovery.CtrlIpV4Get(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onIpV4GetCompletion(error, 0, false, null, null, null, null);
				}
			});
			return;
		}
		
		// Snapshot before posting, because the next queued handler may reset these fields before
		// the Handler runs the Runnable.
		final int port = _tempPort;
		final boolean dhcp = _tempDhcp;
		final String ip = _tempIp;
		final String mask = _tempMask;
		final String gateway = _tempGateway;
		final String dns = _tempDns;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onIpV4GetCompletion(null, port, dhcp, ip, mask, gateway, dns);
			}
		});
	}
								
	/**
	 * Forwards the eight values in the same order CtrlIpV4Set takes them.
	 */
	private void handleIpV4Set(final int index, final int port, final boolean dhcp, final String ip, final String mask, final String gateway, final String dns, Handler handler, DiscoveryIpv4SetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onIpV4SetCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlIpV4Set(_ctxCtrl, index, port, dhcp, ip, mask, gateway, dns) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onIpV4SetCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onIpV4SetCompletion(null);
			}
		});
	}
	
	/**
	 * A fresh list for each scan; onCtrlWifiScan appends one item per network reported.
	 */
	private void handleWifiScan(final int index, Handler handler, DiscoveryWifiScanCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onWifiScanCompletion(error, null);
				}
			});
			cleanup();
			return;
		}
		
		// Created before the native call because onCtrlWifiScan appends to it during that call; a
		// null list there would throw.
		_tempWifiList = new ArrayList<DiscoveryWifiItem>();
		if (FrontendDiscovery.CtrlWifiScan(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onWifiScanCompletion(error, null);
				}
			});
			return;
		}
		
		final ArrayList<DiscoveryWifiItem> wifiList = _tempWifiList;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onWifiScanCompletion(null, wifiList);
			}
		});
	}
	
	/**
	 * Error paths post false, null, 0 and 0 in the result positions.
	 */
	private void handleWifiGet(final int index, Handler handler, DiscoveryWifiGetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onWifiGetCompletion(error, false, null, 0, 0);
				}
			});
			cleanup();
			return;
		}
		
		// Resetting _tempEnabled here matters because cloud and DDNS queries also write it.
		_tempEnabled = false;
		_tempSsid = null;
		_tempRegion = 0;
		_tempSecurity = 0;
		if (FrontendDiscovery.CtrlWifiGet(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onWifiGetCompletion(error, false, null, 0, 0);
				}
			});
			return;
		}
		
		final boolean enabled = _tempEnabled;
		final String ssid = _tempSsid;
		final int region = _tempRegion;
		final int security = _tempSecurity;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onWifiGetCompletion(null, enabled, ssid, region, security);
			}
		});
	}
	
	/**
	 * The password is forwarded to CtrlWifiSet but never stored in any field.
	 */
	private void handleWifiSet(final int index, final boolean enabled, final String ssid, final int region, final int security, final String password, Handler handler, DiscoveryWifiSetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onWifiSetCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlWifiSet(_ctxCtrl, index, enabled, ssid, region, security, password) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onWifiSetCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onWifiSetCompletion(null);
			}
		});
	}
	
	/**
	 * Error paths post false followed by six nulls.
	 */
	private void handleMegraCloudGet(final int index, Handler handler, DiscoveryMegraCloudGetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onMegraCloudGetCompletion(error, false, null, null, null, null, null, null);
				}
			});
			cleanup();
			return;
		}
		
		// Seven fields are reset. _tempEnabled is included because wifi and DDNS queries share it.
		_tempEnabled = false;
		_tempAdminUsername = null;
		_tempEndpointUsername = null;
		_tempClass = null;
		_tempLicense = null;
		_tempProbeUrl = null;
		_tempProbeMarker = null;
		if (FrontendDiscovery.CtrlMegraCloudGet(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onMegraCloudGetCompletion(error, false, null, null, null, null, null, null);
				}
			});
			return;
		}
		
		final boolean enabled = _tempEnabled;
		final String adminUsername = _tempAdminUsername;
		final String endpointUsername = _tempEndpointUsername;
		// The callback delivers this value as classId; it reaches the completion in the className
		// position.
		final String className = _tempClass;
		final String license = _tempLicense;
		final String probeUrl = _tempProbeUrl;
		final String probeMarker = _tempProbeMarker;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onMegraCloudGetCompletion(null, enabled, adminUsername, endpointUsername, className, license, probeUrl, probeMarker);
			}
		});
	}
	
	/**
	 * Secrets are passed straight through to CtrlMegraCloudSet; none are kept in fields.
	 */
	private void handleMegraCloudSet(final int index, final boolean enabled, final String adminUsername, final String endpointUsername, final String endpointPassword, final String endpointSsoSecretKey, final String probeMarker, Handler handler, DiscoveryMegraCloudSetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onMegraCloudSetCompletion(error);
				}
			});
			cleanup();
			return;
		}	
		
		if (FrontendDiscovery.CtrlMegraCloudSet(_ctxCtrl, index, enabled, adminUsername, endpointUsername, endpointPassword, endpointSsoSecretKey, probeMarker) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onMegraCloudSetCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onMegraCloudSetCompletion(null);
			}
		});
	}
	
	/**
	 * Error paths post false and two nulls.
	 */
	private void handleDdnsGet(final int index, Handler handler, DiscoveryDdnsGetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onDdnsGetCompletion(error, false, null, null);
				}
			});
			cleanup();
			return;
		}
		
		// Clears the shared _tempEnabled as well as the DDNS strings before the call.
		_tempEnabled = false;
		_tempUsername = null;
		_tempDomain = null;
		if (FrontendDiscovery.CtrlDdnsGet(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onDdnsGetCompletion(error, false, null, null);
				}
			});
			return;
		}
		
		final boolean enabled = _tempEnabled;
		final String username = _tempUsername;
		final String domain = _tempDomain;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onDdnsGetCompletion(null, enabled, username, domain);
			}
		});
	}
	
	/**
	 * Forwards enabled, username, password and domain in that order to CtrlDdnsSet.
	 */
	private void handleDdnsSet(final int index, final boolean enabled, final String username, final String password, final String domain, Handler handler, DiscoveryDdnsSetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onDdnsSetCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlDdnsSet(_ctxCtrl, index, enabled, username, password, domain) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onDdnsSetCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onDdnsSetCompletion(null);
			}
		});
	}
	
	/**
	 * The custom string comes back through onCtrlCustomGet; it is null on error or when no
	 * callback runs.
	 */
	private void handleCustomGet(final int index, Handler handler, DiscoveryCustomGetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onCustomGetCompletion(error, null);
				}
			});
			cleanup();
			return;
		}
		
		// Cleared so a success without a callback posts null, not an earlier device's data.
		_tempCustomData = null;
		if (FrontendDiscovery.CtrlCustomGet(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onCustomGetCompletion(error, null);
				}
			});
			return;
		}
		
		final String customData = _tempCustomData;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onCustomGetCompletion(null, customData);
			}
		});
	}

	/**
	 * Public, unlike most handlers, but it follows the same path and normally runs on the worker
	 * thread through customSet.
	 */
	public void handleCustomSet(final int index, final String customData, Handler handler, DiscoveryCustomSetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onCustomSetCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlCustomSet(_ctxCtrl, index, customData) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onCustomSetCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onCustomSetCompletion(null);
			}
		});
	}
	
	/**
	 * Builds the settings list from onCtrlFactoryGet callbacks, one item per key/value pair.
	 */
	public void handleFactoryGet(final int index, Handler handler, DiscoveryFactoryGetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFactoryGetCompletion(error, null);
				}
			});
			cleanup();
			return;
		}
		
		// A new list for each request, so the list posted to one completion is not appended to by
		// a later factoryGet.
		_tempSettings = new ArrayList<DiscoveryFactoryItem>();
		if (FrontendDiscovery.CtrlFactoryGet(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFactoryGetCompletion(error, null);
				}
			});
			return;
		}
		
		final ArrayList<DiscoveryFactoryItem> settings = _tempSettings;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onFactoryGetCompletion(null, settings);
			}
		});
	}
	
	/**
	 * The write flows through a callback: CtrlFactorySet calls onCtrlFactorySet, which pushes each
	 * pair.
	 */
	public void handleFactorySet(final int index, final ArrayList<DiscoveryFactoryItem> settings, Handler handler, DiscoveryFactorySetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFactorySetCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		// Must be set before the native call, because onCtrlFactorySet iterates this field during
		// that call.
		_tempSettings = settings;
		if (FrontendDiscovery.CtrlFactorySet(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFactorySetCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onFactorySetCompletion(null);
			}
		});
	}
	
	/**
	 * The system firmware version is delivered through onCtrlFirmwareSystemGet.
	 */
	private void handleFirmwareSystemGet(final int index, Handler handler, DiscoveryFirmwareSystemGetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFirmwareSystemGetCompletion(error, 0);
				}
			});
			cleanup();
			return;
		}
		
		// Reset because the user interface firmware query shares this field.
		_tempVersion = 0;
		if (FrontendDiscovery.CtrlFirmwareSystemGet(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFirmwareSystemGetCompletion(error, 0);
				}
			});
			return;
		}
		
		final long version = _tempVersion;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onFirmwareSystemGetCompletion(null, version);
			}
		});
	}
	
	/**
	 * The firmware bytes go to CtrlFirmwareSystemSet unchanged; only an error or null comes back.
	 */
	private void handleFirmwareSystemSet(final int index, final byte[] data, Handler handler, DiscoveryFirmwareSystemSetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFirmwareSystemSetCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlFirmwareSystemSet(_ctxCtrl, index, data) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFirmwareSystemSetCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onFirmwareSystemSetCompletion(null);
			}
		});
	}

	/**
	 * Same flow as handleFirmwareSystemGet, but with the user interface native call and callback.
	 */
	private void handleFirmwareUserInterfaceGet(final int index, Handler handler, DiscoveryFirmwareUserInterfaceGetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFirmwareUserInterfaceGetCompletion(error, 0);
				}
			});
			cleanup();
			return;
		}
		
		// Reset so a system firmware version from an earlier request cannot be posted here.
		_tempVersion = 0;
		if (FrontendDiscovery.CtrlFirmwareUserInterfaceGet(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFirmwareUserInterfaceGetCompletion(error, 0);
				}
			});
			return;
		}
		
		final long version = _tempVersion;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onFirmwareUserInterfaceGetCompletion(null, version);
			}
		});
	}

	/**
	 * Uploads the user interface firmware bytes; the reply is only an error or null.
	 */
	private void handleFirmwareUserInterfaceSet(final int index, final byte[] data, Handler handler, DiscoveryFirmwareUserInterfaceSetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFirmwareUserInterfaceSetCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlFirmwareUserInterfaceSet(_ctxCtrl, index, data) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onFirmwareUserInterfaceSetCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onFirmwareUserInterfaceSetCompletion(null);
			}
		});
	}
	
	/**
	 * Index-only command: login, one native call, then an error or null.
	 */
	private void handleActionCommit(final int index, Handler handler, DiscoveryActionCommitCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onActionCommitCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlActionCommit(_ctxCtrl, index) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onActionCommitCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onActionCommitCompletion(null);
			}
		});
	}
	
	/**
	 * Same shape as handleActionCommit, calling CtrlActionReboot.
	 */
	private void handleActionReboot(final int index, Handler handler, DiscoveryActionRebootCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onActionRebootCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlActionReboot(_ctxCtrl, index) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onActionRebootCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onActionRebootCompletion(null);
			}
		});
	}
	
	/**
	 * Same shape as handleActionCommit, calling CtrlActionReset.
	 */
	private void handleActionReset(final int index, Handler handler, DiscoveryActionResetCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onActionResetCompletion(error);
				}
			});
			cleanup();
			return;
		}
		
		if (FrontendDiscovery.CtrlActionReset(_ctxCtrl, index) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onActionResetCompletion(error);
				}
			});
			return;
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onActionResetCompletion(null);
			}
		});
	}
	
	/**
	 * Returns the URL from onCtrlResolve, or null on error.
	 */
	private void handleResolve(final int index, Handler handler, DiscoveryResolveCompletion completion) {
		if (login() == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onResolveCompletion(error, null);
				}
			});
			cleanup();
			return;
		}
		
		// Cleared so a success without onCtrlResolve posts null, not a previous URL.
		_tempUrl = null;
		if (FrontendDiscovery.CtrlResolve(_ctxCtrl, index, this) == false) {
			final String error = getError();
			handler.post(new Runnable() {
				@Override
				public void run() {
					completion.onResolveCompletion(error, null);
				}
			});
			return;
		}
		
		final String url = _tempUrl;
		handler.post(new Runnable() {
			@Override
			public void run() {
				completion.onResolveCompletion(null, url);
			}
		});
	}
	
	
	/**
	 * Called when the garbage collector finalizes the object. shutdown() refuses new tasks but
	 * lets queued ones finish. awaitTermination with Long.MAX_VALUE seconds waits with no
	 * practical limit, so the native context is destroyed only after the last queued handler has
	 * used it.
	 */
	@Override
	protected void finalize() {
		_queue.shutdown();
		try {
			_queue.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// If the wait is interrupted, the trace is printed and execution continues to
			// cleanup() below.
			e.printStackTrace();
		}
		
		cleanup();
	}
	
	
	/**
	 * Can be called repeatedly. A zero handle skips CtrlDestroy, and the field always ends at 0,
	 * so the next login() opens a fresh context.
	 */
	private void cleanup() {
		if (_ctxCtrl != 0)
			FrontendDiscovery.CtrlDestroy(_ctxCtrl);
		
		_ctxCtrl = 0;
	}
	
	
	/**
	 * Returns true right away when a context already exists, without calling native code.
	 * Otherwise it opens one using _production, and a 0 handle counts as failure and is left in
	 * place.
	 */
	private boolean login() {
		if (_ctxCtrl == 0) {
			_ctxCtrl = FrontendDiscovery.CtrlInit(_production);
			
			if (_ctxCtrl == 0)
				return false;
		}
		
		return true;
	}
	
	
	/**
	 * Produces a message for the completion. For example, with no context it returns "Unknown
	 * error". With a context whose CtrlError returns null or an empty string, it also returns
	 * "Unknown error". Otherwise it returns the native text.
	 */
	private String getError() {
		String error = "Unknown error";
		
		if (_ctxCtrl != 0) {
			String errorTemp = FrontendDiscovery.CtrlError(_ctxCtrl);
			if ((errorTemp != null) && (errorTemp.length() > 0))
				error = errorTemp;
		}
		
		return error;
	}
	
	
	/**
	 * Called once per module during CtrlModuleInfo. It relies on handleModuleInfo having created
	 * _tempModuleList first, and items keep their delivery order.
	 */
	@Override
	public void onCtrlModuleInfo(int index, String name, boolean enabled) {
		_tempModuleList.add(new DiscoveryModuleItem(index, name, enabled));
	}
	
	/**
	 * Appends one device per callback during CtrlSearch. _tempDeviceList must already exist, which
	 * handleSearch ensures.
	 */
	@Override
	public void onCtrlSearch(int index, String name, int status, int mask) {
		_tempDeviceList.add(new DiscoveryDeviceItem(index, name, status, mask));
	}
	
	/**
	 * If this were called more than once in a lookup, the last index would win, since it
	 * overwrites the field.
	 */
	@Override
	public void onCtrlLookup(int index) {
		_tempIndex = index;
	}
	
	/**
	 * Stores the name for handleNameGet to capture after CtrlNameGet returns.
	 */
	@Override
	public void onCtrlNameGet(String name) {
		_tempName = name;
	}
	
	/**
	 * Writes all six IP settings at once; handleIpV4Get reads them after the native call.
	 */
	@Override
	public void onCtrlIpV4Get(int port, boolean dhcp, String ip, String mask, String gateway, String dns) {
		_tempPort = port;
		_tempDhcp = dhcp;
		_tempIp = ip;
		_tempMask = mask;
		_tempGateway = gateway;
		_tempDns = dns;
	}
	
	/**
	 * Appends one network with its SSID, BSSID and strength to the list created by handleWifiScan.
	 */
	@Override
	public void onCtrlWifiScan(String ssid, String bssid, int strength) {
		_tempWifiList.add(new DiscoveryWifiItem(ssid, bssid, strength));
	}
	
	/**
	 * Overwrites the shared _tempEnabled along with the wifi fields.
	 */
	@Override
	public void onCtrlWifiGet(boolean enabled, String ssid, int region, int security) {
		_tempEnabled = enabled;
		_tempSsid = ssid;
		_tempRegion = region;
		_tempSecurity = security;
	}
	
	/**
	 * classId and licenseKey are stored in _tempClass and _tempLicense respectively.
	 */
	@Override
	public void onCtrlMegraCloudGet(boolean enabled, String adminUsername, String endpointUsername, String classId, String licenseKey, String probeUrl, String probeMarker) {
		_tempEnabled = enabled;
		_tempAdminUsername = adminUsername;
		_tempEndpointUsername = endpointUsername;
		_tempClass = classId;
		_tempLicense = licenseKey;
		_tempProbeUrl = probeUrl;
		_tempProbeMarker = probeMarker;
	}
	
	/**
	 * Also writes _tempEnabled, which handleDdnsGet reset before the call.
	 */
	@Override
	public void onCtrlDdnsGet(boolean enabled, String username, String domain) {
		_tempEnabled = enabled;
		_tempUsername = username;
		_tempDomain = domain;
	}
	
	/**
	 * Stores the raw custom data string for handleCustomGet.
	 */
	@Override
	public void onCtrlCustomGet(String customData) {
		_tempCustomData = customData;
	}

	/**
	 * Receives a context handle from the native layer and sends each setting through it in list
	 * order. For example, with a list [(k1,v1),(k2,v2)], it calls CtrlFactorySetOne(ctx,k1,v1) and
	 * then CtrlFactorySetOne(ctx,k2,v2). An empty list sends nothing.
	 */
	@Override
	public void onCtrlFactorySet(long ctx) {
		for (int i = 0; i < _tempSettings.size(); i++) {
			DiscoveryFactoryItem item = _tempSettings.get(i);
			FrontendDiscovery.CtrlFactorySetOne(ctx, item.getKey(), item.getValue());
		}
	}
	
	/**
	 * Appends each key/value pair to the fresh list that handleFactoryGet created.
	 */
	@Override
	public void onCtrlFactoryGet(String key, String value) {
		_tempSettings.add(new DiscoveryFactoryItem(key, value));
	}

	/**
	 * Shares _tempVersion with the user interface firmware callback.
	 */
	@Override
	public void onCtrlFirmwareSystemGet(long version) {
		_tempVersion = version;
	}

	/**
	 * Writes the same field as onCtrlFirmwareSystemGet; the two handlers never run at once on the
	 * worker thread.
	 */
	@Override
	public void onCtrlFirmwareUserInterfaceGet(long version) {
		_tempVersion = version;
	}

	/**
	 * Stores the branding string for handleBrandingGet to capture.
	 */
	@Override
	public void onCtrlBrandingGet(String branding) {
		_tempBranding = branding;
	}

	/**
	 * Stores the URL for handleResolve to capture after CtrlResolve returns.
	 */
	@Override
	public void onCtrlResolve(String url) {
		_tempUrl = url;
	}
	
}
