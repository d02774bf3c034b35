/*
 * Turns a snapshot HTTP reply into its raw bytes and a decoded Android Bitmap; status is 2 only
 * when the reply is 200, has a JPEG or packed content type and the bytes decode, otherwise 5.
 */
package com.zentaro.ipcviewer.common.communications;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zentaro.ipcviewer.common.compat.HttpResponse;

public class ConnectionSnapshotResponse extends ConnectionBaseResponse {
	private byte[] _blob;
	private Bitmap _image;


	public ConnectionSnapshotResponse() {
		super();
		_blob = null;
		_image = null;
	}

	public ConnectionSnapshotResponse(int status) {
		this();

		_status = status;
	}

	public ConnectionSnapshotResponse(HttpResponse response) {
		this();

		if (!ConnectionSupport.validateStatusCode(response, 200)) {
			_status = 5;
		}
		else if (!ConnectionSupport.validateContentType(response, "image/jpeg") &&
				!ConnectionSupport.validateContentType(response, "application/x-packed")) {
			_status = 5;
		}
		else {
			_blob = response.getBody();
			// decodeByteArray returns null for undecodable data, which gives status 5 while _blob
			// still holds the received bytes.
			_image = BitmapFactory.decodeByteArray(_blob, 0, _blob.length);

			if (_image != null) {
				_status = 2;
			}
			else {
				_status = 5;
			}
		}
	}


	public byte[] getBlob() {
		return _blob;
	}

	public Bitmap getImage() {
		return _image;
	}
}
