package com.zentaro.ipcviewer.common.compat;

/**
 * Callback of HttpUrlConnection, called on the request's thread.
 */
public interface HttpUrlDelegate
{
	/**
	 * Called once per request.
	 * 
	 * @param response Server response, or <code>null</code> if the request failed.
	 */
	void completed(HttpResponse response);
}
