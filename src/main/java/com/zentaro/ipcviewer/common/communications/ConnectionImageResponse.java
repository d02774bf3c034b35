/*
 * Parses a get_camera_params.cgi reply into one ImageSettings. The default constructor sets the
 * settings to null, and they stay null unless all five keys parse as integers.
 */
package com.zentaro.ipcviewer.common.communications;

import com.zentaro.ipcviewer.common.compat.HttpResponse;
import com.zentaro.ipcviewer.common.model.ImageSettings;

/**
 * Reply of get_camera_params.cgi: resolution, brightness, contrast, mode (frequency) and flip. A
 * missing or malformed key gives status 5.
 */
public class ConnectionImageResponse extends ConnectionBaseResponse {
	private ImageSettings _imageSettings;


	public ConnectionImageResponse() {
		super();
		_imageSettings = null;
	}

	public ConnectionImageResponse(int status) {
		this();

		_status = status;
	}

	public ConnectionImageResponse(HttpResponse response) {
		this();

		// extractScript sets status 5 itself and returns null for a non-200 status or a wrong
		// content type, so nothing more is parsed then.
		String text = extractScript(response);
		if (text != null) {
			try {
				_imageSettings = new ImageSettings(
						Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "resolution")),
						Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "brightness")),
						Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "contrast")),
						Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "mode")),
						Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "flip")));
				_status = 2;
			}
			catch (Exception ex) {
				_status = 5;
			}
		}
	}


	public ImageSettings getImageSettings() {
		return _imageSettings;
	}
}
