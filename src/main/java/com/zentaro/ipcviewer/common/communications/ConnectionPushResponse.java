/*
 * Wraps a get_push.cgi reply: status 2 when extractScript accepts it, otherwise the 5
 * extractScript has already set.
 */
package com.zentaro.ipcviewer.common.communications;

import com.zentaro.ipcviewer.common.compat.HttpResponse;

/**
 * Reply of get_push.cgi; status 2 for an accepted reply.
 */
public class ConnectionPushResponse extends ConnectionBaseResponse {

	public ConnectionPushResponse(int status) {
		super(status);
	}

	public ConnectionPushResponse(HttpResponse response) {
		super();

		if (extractScript(response) != null) {
			_status = 2;
		}
	}
}
