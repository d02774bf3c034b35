/*
 * Holds one non-null value with an absolute expiry time in milliseconds; the value counts as valid
 * until the clock passes that time, and extend ignores deadlines already past.
 */
package com.zentaro.ipcviewer.common.communications;

public class ConnectionCachedItem {
	private Object _item;
	private long _expiry;
	
	
	public ConnectionCachedItem(Object item, long expiry) {
		if (item == null) {
			throw new NullPointerException();
		}
		
		_item = item;
		_expiry = expiry;
	}
	
	
	public Object getItem() {
		return _item;
	}

	public long getExpiry() {
		return _expiry;
	}
	
	public boolean isValid() {
		return _expiry >= System.currentTimeMillis();
	}
	
	public void extend(long newExpiry) {		
		if (newExpiry >= System.currentTimeMillis()) {
			_expiry = newExpiry;
		}
	}
}
