/*
 * Wraps a get_timezones.cgi reply, which carries no values read here. The status is 2 if
 * extractScript accepts it, else extractScript's 5.
 */
package com.zentaro.ipcviewer.common.communications;

import com.zentaro.ipcviewer.common.compat.HttpResponse;

/**
 * Reply of get_timezones.cgi; status 2 for an accepted reply.
 */
public class ConnectionTimezoneResponse extends ConnectionBaseResponse {

	public ConnectionTimezoneResponse(int status) {
		super(status);
	}

	public ConnectionTimezoneResponse(HttpResponse response) {
		super();

		if (extractScript(response) != null) {
			_status = 2;
		}
	}
}
