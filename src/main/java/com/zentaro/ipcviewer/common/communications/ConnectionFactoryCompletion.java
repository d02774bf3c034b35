package com.zentaro.ipcviewer.common.communications;

/**
 * Result of ConnectionFactory.produce: either an error text and no connection, or no error (null)
 * and the connection.
 */
public interface ConnectionFactoryCompletion {
	void onCompleted(String error, Connection connection);
}
