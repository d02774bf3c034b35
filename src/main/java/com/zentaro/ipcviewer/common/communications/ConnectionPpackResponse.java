package com.zentaro.ipcviewer.common.communications;

import com.zentaro.ipcviewer.common.compat.HttpResponse;

/**
 * Reply of the packed probe: status 2 only when the camera answers 200 with a packed body, so a
 * camera without the packed transport (404 or an HTML page) gives 5.
 */
public class ConnectionPpackResponse extends ConnectionBaseResponse {

	public ConnectionPpackResponse(int status) {
		super(status);
	}

	public ConnectionPpackResponse(HttpResponse response) {
		super();

		if (ConnectionSupport.validateStatusCode(response, 200) &&
				ConnectionSupport.validateContentType(response, "application/x-packed")) {
			_status = 2;
		}
		else {
			_status = 5;
		}
	}
}
