package com.zentaro.ipcviewer.common.communications;

import com.zentaro.ipcviewer.common.compat.HttpResponse;

/**
 * Reply of a set or command page; status 2 for an accepted reply, which carries no values.
 */
public class ConnectionOkResponse extends ConnectionBaseResponse {

	public ConnectionOkResponse(int status) {
		super(status);
	}

	public ConnectionOkResponse(HttpResponse response) {
		super();

		if (extractScript(response) != null) {
			_status = 2;
		}
	}
}
