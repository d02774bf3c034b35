/*
 * Turns a camera's settings into a Connection and delivers it, or an error string, through a
 * completion callback. produce picks a path by camera mode: manual builds the address at once,
 * while modes 1 and 2 first ask a lookup service and cache what it returns. Each successful path
 * then ends in attemptConnection, which reuses or probes a per-camera ppack flag before
 * completing. All five caches are keyed by the camera's cache identifier and hold entries for
 * _timeout seconds, and extendCache pushes those deadlines forward for the entries that belong to
 * the camera's mode.
 */
package com.zentaro.ipcviewer.common.communications;

import android.os.Handler;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.delegates.CompletionDelegate;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.megracloud.DynamicDnsLookupCompletion;
import com.zentaro.megracloud.RedirectorDeviceLookupCompletion;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class ConnectionFactory {
	/**
	 * Cache lifetime in seconds; each deadline is now + _timeout * 1000 ms, so 120 keeps an entry
	 * for 120000 ms.
	 */
	private int _timeout = 120;
	private HashMap<String, ConnectionCachedItem> _cachedDynamicAddresses =
		new HashMap<String, ConnectionCachedItem>();
	private HashMap<String, ConnectionCachedItem> _cachedMegraCloudAddresses =
		new HashMap<String, ConnectionCachedItem>();
	/**
	 * The redirector's answer is split across this map and the next two, and produceMegracloud
	 * writes all three together.
	 */
	private HashMap<String, ConnectionCachedItem> _cachedMegraCloudTlss =
		new HashMap<String, ConnectionCachedItem>();
	private HashMap<String, ConnectionCachedItem> _cachedMegraCloudAccessTickets =
		new HashMap<String, ConnectionCachedItem>();
	/**
	 * Probed ppack flags, shared by all three supported modes because each of them ends in
	 * attemptConnection.
	 */
	private HashMap<String, ConnectionCachedItem> _cachedPpacks =
		new HashMap<String, ConnectionCachedItem>();


	public ConnectionFactory() {
		super();
	}


	/**
	 * The completion receives (error, null) on failure or (null, connection) on success, either
	 * before this returns, when every needed entry is cached, or later from a lookup or probe
	 * callback.
	 */
	public void produce(Handler handler, Camera camera, ConnectionFactoryCompletion completion) {
		if (handler == null || camera == null || completion == null) {
			throw new NullPointerException();
		}

		// Must run before any cache access because every map is keyed by the identifier; the UUID
		// is written onto the camera, so later calls with the same Camera object find the same
		// entries.
		ensureCacheIdentifier(camera);

		// Modes: 0 = manual, 1 = dynamic DNS, 2 = MegraCloud
		if (camera.getMode() == 0) {
			produceManual(handler, camera, completion);
		}
		else if (camera.getMode() == 1) {
			produceDynamic(handler, camera, completion);
		}
		else if (camera.getMode() == 2) {
			produceMegracloud(handler, camera, completion);
		}
		else {
			// Modes other than 0, 1 or 2 complete at once with an error and touch no cache.
			completion.onCompleted("Unsupported connection type", null);
		}
	}

	/**
	 * Renews only entries that already exist for the camera's mode and creates none. An entry
	 * already past its deadline is renewed too, because the new deadline lies ahead of the clock
	 * and extend only rejects past values.
	 */
	public void extendCache(Camera camera) {
		if (camera == null) {
			throw new NullPointerException();
		}

		ensureCacheIdentifier(camera);

		if (camera.getMode() == 0) {
			ConnectionCachedItem ci = _cachedPpacks.get(camera.getCacheIdentifier());
			if (ci != null) {
				ci.extend(System.currentTimeMillis() + _timeout * 1000);
			}
		}
		else if (camera.getMode() == 1) {
			ConnectionCachedItem ci = _cachedDynamicAddresses.get(camera.getCacheIdentifier());
			if (ci != null) {
				ci.extend(System.currentTimeMillis() + _timeout * 1000);
			}
			ci = _cachedPpacks.get(camera.getCacheIdentifier());
			if (ci != null) {
				ci.extend(System.currentTimeMillis() + _timeout * 1000);
			}
		}
		else if (camera.getMode() == 2) {
			ConnectionCachedItem ci = _cachedMegraCloudAddresses.get(camera.getCacheIdentifier());
			if (ci != null) {
				ci.extend(System.currentTimeMillis() + _timeout * 1000);
			}
			ci = _cachedMegraCloudTlss.get(camera.getCacheIdentifier());
			if (ci != null) {
				ci.extend(System.currentTimeMillis() + _timeout * 1000);
			}
			ci = _cachedMegraCloudAccessTickets.get(camera.getCacheIdentifier());
			if (ci != null) {
				ci.extend(System.currentTimeMillis() + _timeout * 1000);
			}
			ci = _cachedPpacks.get(camera.getCacheIdentifier());
			if (ci != null) {
				ci.extend(System.currentTimeMillis() + _timeout * 1000);
			}
		}
	}

	/**
	 * Null and empty are treated alike; an existing identifier is kept so its cached entries stay
	 * reachable.
	 */
	private void ensureCacheIdentifier(Camera camera) {
		if (camera.getCacheIdentifier() == null || camera.getCacheIdentifier().length() <= 0) {
			camera.setCacheIdentifier(UUID.randomUUID().toString());
		}
	}


	private void produceManual(Handler handler, Camera camera, ConnectionFactoryCompletion completion) {
		String address = String.format(Locale.US, "%s:%d", camera.getManualHost(), camera.getManualPort());
		Connection connection = new Connection(address, false, true, camera.getAuthUsername(), camera.getAuthPassword(), null);
		attemptConnection(handler, camera, connection, completion);
	}

	private void produceDynamic(final Handler handler, final Camera camera, final ConnectionFactoryCompletion completion) {
		final ConnectionFactory connectionFactory = this;

		ConnectionCachedItem ci = _cachedDynamicAddresses.get(camera.getCacheIdentifier());
		// A cached address is reused only while unexpired; otherwise a new lookup runs and
		// overwrites the entry.
		if (ci != null && ci.isValid()) {
			String address = (String)ci.getItem();
			Connection connection = new Connection(address, false, true, camera.getAuthUsername(), camera.getAuthPassword(), null);
			attemptConnection(handler, camera, connection, completion);
		}
		else {
			ApplicationEx.getApplication().getMcDynamicDns().lookup(camera.getDynamicDomain(),
					Branding.getString(R.string.Branded_Ddns), handler, new DynamicDnsLookupCompletion() {
				@Override
				public void onLookupCompletion(String error, String address) {
					// A null or empty error means success; the address is cached before
					// connecting, so another produce within _timeout seconds skips the lookup.
					if (error == null || error.length() <= 0) {
						ConnectionCachedItem ci = new ConnectionCachedItem(address, System.currentTimeMillis() + _timeout * 1000);
						_cachedDynamicAddresses.put(camera.getCacheIdentifier(), ci);

						Connection connection = new Connection(address, false, true, camera.getAuthUsername(), camera.getAuthPassword(), null);
						connectionFactory.attemptConnection(handler, camera, connection, completion);
					}
					else {
						// Nothing is cached on failure, so the next produce repeats the lookup.
						completion.onCompleted(error, null);
					}
				}
			});
		}
	}

	private void produceMegracloud(final Handler handler, final Camera camera, final ConnectionFactoryCompletion completion) {
		final ConnectionFactory connectionFactory = this;

		ConnectionCachedItem ci1 = _cachedMegraCloudAddresses.get(camera.getCacheIdentifier());
		ConnectionCachedItem ci2 = _cachedMegraCloudTlss.get(camera.getCacheIdentifier());
		ConnectionCachedItem ci3 = _cachedMegraCloudAccessTickets.get(camera.getCacheIdentifier());
		// All three entries must be present and unexpired; if any one is missing or stale, the
		// redirector is asked again and all three are replaced.
		if (ci1 != null && ci1.isValid() && ci2 != null && ci2.isValid() && ci3 != null && ci3.isValid()) {
			String address = (String)ci1.getItem();
			Boolean tls = (Boolean)ci2.getItem();
			String accessTicket = (String)ci3.getItem();
			// Username and password are null in this mode; the redirector's TLS flag and access
			// ticket are passed instead.
			Connection connection = new Connection(address, tls, true, null, null, accessTicket);
			attemptConnection(handler, camera, connection, completion);
		}
		else {
			ApplicationEx.getApplication().getMcRedirector().deviceLookup(
					camera.getMegraCloudEndpoint(), handler, new RedirectorDeviceLookupCompletion() {
				@Override
				public void onDeviceLookupCompletion(String error, String address, boolean tls, String accessTicket) {
					if (error == null || error.length() <= 0) {
						ConnectionCachedItem ci1 = new ConnectionCachedItem(address, System.currentTimeMillis() + _timeout * 1000);
						_cachedMegraCloudAddresses.put(camera.getCacheIdentifier(), ci1);

						ConnectionCachedItem ci2 = new ConnectionCachedItem(tls, System.currentTimeMillis() + _timeout * 1000);
						_cachedMegraCloudTlss.put(camera.getCacheIdentifier(), ci2);

						ConnectionCachedItem ci3 = new ConnectionCachedItem(accessTicket, System.currentTimeMillis() + _timeout * 1000);
						_cachedMegraCloudAccessTickets.put(camera.getCacheIdentifier(), ci3);

						Connection connection = new Connection(address, tls, true, null, null, accessTicket);
						connectionFactory.attemptConnection(handler, camera, connection, completion);
					}
					else {
						completion.onCompleted(error, null);
					}
				}
			});
		}
	}

	/**
	 * The returned Connection copies address, TLS, credentials and ticket from the given one, but
	 * takes its ppack flag from the camera's cache entry, or from a queryPpack probe when that
	 * entry is missing or expired.
	 */
	private void attemptConnection(Handler handler, final Camera camera, final Connection connection, final ConnectionFactoryCompletion completion) {
		ConnectionCachedItem ci = _cachedPpacks.get(camera.getCacheIdentifier());
		if (ci != null && ci.isValid()) {
			Boolean ppack = (Boolean)ci.getItem();
			Connection newConnection = new Connection(connection.getServerAddress(), connection.getServerTls(),
					ppack, connection.getUsername(), connection.getPassword(), connection.getAccessTicket());
			completion.onCompleted(null, newConnection);
		}
		else {
			connection.queryPpack(handler, new CompletionDelegate() {
				@Override
				public void onCompleted(Object response) {
					boolean ppack = false;
					// Only status 2 gives ppack true; any other status gives false. The completion
					// still receives no error here, and false is cached like true, so the probe is
					// not repeated until the entry expires.
					if (((ConnectionBaseResponse) response).getStatus() == 2) {
						ppack = true;
					}

					ConnectionCachedItem ci = new ConnectionCachedItem(ppack, System.currentTimeMillis() + _timeout * 1000);
					_cachedPpacks.put(camera.getCacheIdentifier(), ci);

					Connection newConnection = new Connection(connection.getServerAddress(), connection.getServerTls(),
							ppack, connection.getUsername(), connection.getPassword(), connection.getAccessTicket());
					completion.onCompleted(null, newConnection);
				}
			});
		}
	}
}
