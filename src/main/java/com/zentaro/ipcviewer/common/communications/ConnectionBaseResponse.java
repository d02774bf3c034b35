package com.zentaro.ipcviewer.common.communications;

import com.zentaro.ipcviewer.common.compat.HttpResponse;

import java.nio.charset.StandardCharsets;

/**
 * Result of a Connection query. Status: 1 another query is running, 2 success, 3 no server
 * address, 4 no HTTP response, 5 wrong HTTP status, content type or content (see ConnectionStatus).
 */
public class ConnectionBaseResponse {
	protected int _status;


	public ConnectionBaseResponse() {
		super();
		_status = 0;
	}

	public ConnectionBaseResponse(int status) {
		this();

		_status = status;
	}


	public int getStatus() {
		return _status;
	}

	/**
	 * Returns the body of a 200 reply with a script content type (plain or packed) as text, or
	 * null after setting status 5.
	 */
	protected String extractScript(HttpResponse response) {
		if (!ConnectionSupport.validateStatusCode(response, 200)) {
			_status = 5;
		}
		else if (!ConnectionSupport.validateContentType(response, "text/plain") &&
				!ConnectionSupport.validateContentType(response, "text/javascript") &&
				!ConnectionSupport.validateContentType(response, "application/x-packed")) {
			_status = 5;
		}
		else {
			return new String(response.getBody(), StandardCharsets.US_ASCII);
		}
		return null;
	}
}
