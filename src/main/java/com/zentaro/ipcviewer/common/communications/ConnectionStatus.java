package com.zentaro.ipcviewer.common.communications;

/**
 * Technical texts of the response status codes; ErrorHelper translates the ones it knows.
 */
public class ConnectionStatus {

	/**
	 * Returns null for success (2), else a non-empty error text.
	 */
	public static String resolve(int status) {
		switch (status) {
			case 2:
				return null;
			case 1:
				return "Connection busy";
			case 3:
				return "No server address";
			case 4:
				return "Transport failed";
			case 5:
				return "Invalid response";
			default:
				return String.format("Unknown status %d", status);
		}
	}


	private ConnectionStatus() {
	}
}
