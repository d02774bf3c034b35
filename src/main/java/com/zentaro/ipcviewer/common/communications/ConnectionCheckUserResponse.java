package com.zentaro.ipcviewer.common.communications;

import com.zentaro.ipcviewer.common.compat.HttpResponse;

/**
 * Reply of check_user.cgi; status 2 when the camera accepted the credentials and names their
 * privilege (pri).
 */
public class ConnectionCheckUserResponse extends ConnectionBaseResponse {

	public ConnectionCheckUserResponse(int status) {
		super(status);
	}

	public ConnectionCheckUserResponse(HttpResponse response) {
		super();

		String text = extractScript(response);
		if (text != null) {
			try {
				Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "pri"));
				_status = 2;
			}
			catch (Exception ex) {
				_status = 5;
			}
		}
	}
}
