/*
 * Parses a get_recorder_list.cgi reply into one RecorderList. Every value must parse, or the
 * status becomes 5 and no list is kept.
 */
package com.zentaro.ipcviewer.common.communications;

import com.zentaro.ipcviewer.common.compat.HttpResponse;
import com.zentaro.ipcviewer.common.model.RecorderFile;
import com.zentaro.ipcviewer.common.model.RecorderList;

import java.util.ArrayList;

/**
 * Reply of get_recorder_list.cgi: memory card state, sizes in kB and the recorded files
 * (record_file_0 .. record_file_<count-1>). A missing or malformed key gives status 5.
 */
public class ConnectionRecorderResponse extends ConnectionBaseResponse {
	private RecorderList _recorderList;


	public ConnectionRecorderResponse() {
		super();
		_recorderList = null;
	}

	public ConnectionRecorderResponse(int status) {
		this();

		_status = status;
	}

	public ConnectionRecorderResponse(HttpResponse response) {
		this();

		String text = extractScript(response);
		if (text != null) {
			try {
				// Only the exact text "1" counts as mounted; any other value, e.g. "0", means not
				// mounted.
				boolean mounted = ConnectionSupport.extractJavascriptValue(text, "record_mounted").equals("1");
				int total = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "record_disk_total"));
				int available = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "record_disk_free"));
				int count = Integer.parseInt(ConnectionSupport.extractJavascriptValue(text, "record_file_count"));

				ArrayList<RecorderFile> files = new ArrayList<RecorderFile>();
				// A count of 3 reads record_file_0, record_file_1 and record_file_2. A count of 0
				// or less gives an empty list and still status 2.
				for (int i = 0; i < count; i++) {
					files.add(new RecorderFile(ConnectionSupport.extractJavascriptValue(text, "record_file_" + i)));
				}

				_recorderList = new RecorderList(mounted, total, available, files);
				_status = 2;
			}
			catch (Exception ex) {
				// The list is assigned only after every file is read, so after a failure
				// _recorderList stays null.
				_status = 5;
			}
		}
	}


	public RecorderList getRecorderList() {
		return _recorderList;
	}
}
