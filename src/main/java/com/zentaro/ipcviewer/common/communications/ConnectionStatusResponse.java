/*
 * Reads three keys of a get_status.cgi reply. It checks for null values instead of catching
 * exceptions. It keeps its defaults until all three keys are present.
 */
package com.zentaro.ipcviewer.common.communications;

import com.zentaro.ipcviewer.common.compat.HttpResponse;

/**
 * Reply of get_status.cgi: the dotted system and app (web interface) versions and whether the
 * camera can record to a memory card. Missing keys give status 5.
 */
public class ConnectionStatusResponse extends ConnectionBaseResponse {
	private String _systemVersion;
	private String _appVersion;
	private boolean _recordAvailable;


	/**
	 * With these defaults the version getters never return null, even after a failed or
	 * status-only response.
	 */
	public ConnectionStatusResponse() {
		super();
		_systemVersion = "";
		_appVersion = "";
		_recordAvailable = false;
	}

	public ConnectionStatusResponse(int status) {
		this();

		_status = status;
	}

	public ConnectionStatusResponse(HttpResponse response) {
		this();

		String text = extractScript(response);
		if (text != null) {
			String systemVersion = ConnectionSupport.extractJavascriptValue(text, "sys_ver");
			String appVersion = ConnectionSupport.extractJavascriptValue(text, "app_ver");
			String recordAvailable = ConnectionSupport.extractJavascriptValue(text, "record_supported");

			// One missing key fails the whole reply, so no field is half updated.
			if (systemVersion == null || appVersion == null || recordAvailable == null) {
				_status = 5;
			}
			else {
				_systemVersion = systemVersion;
				_appVersion = appVersion;
				// Only "1" means recording is supported; "0" or any other text gives false.
				_recordAvailable = recordAvailable.equals("1");
				_status = 2;
			}
		}
	}


	public String getSystemVersion() {
		return _systemVersion;
	}

	public String getAppVersion() {
		return _appVersion;
	}

	public boolean isRecordAvailable() {
		return _recordAvailable;
	}
}
