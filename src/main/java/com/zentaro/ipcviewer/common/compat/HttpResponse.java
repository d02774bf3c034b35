package com.zentaro.ipcviewer.common.compat;

import java.util.Hashtable;

/**
 * Abstraction of a HTTP response.
 */
public class HttpResponse
{
	/**
	 * Creates a new empty instance.
	 */
	public HttpResponse()
	{
		// Status 0 means no status has been set yet. Headers stay null, so the ConnectionSupport
		// header helpers would throw until setHeaders is called.
		_statusCode = 0;
		_headers = null;
		_body = null;
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param statuscode Status code of HTTP response.
	 * @param headers HTTP headers of HTTP response
	 * @param body HTTP body of HTTP response.
	 */
	public HttpResponse(int statuscode, Hashtable<String, String> headers, byte[] body)
	{
		// Apart from the empty constructor, headers and body are never null, because this
		// constructor and both setters reject null.
		if (headers == null) throw new NullPointerException();
		if (body == null) throw new NullPointerException();


		_statusCode = statuscode;
		_headers = headers;
		_body = body;
	}

	/**
	 * Sets the status code of the HTTP response.
	 * 
	 * @param value Status code.
	 */
	public void setStatusCode(int value)
	{
		_statusCode = value;
	}

	/**
	 * Returns the status code of the HTTP response.
	 * 
	 * @return Status code.
	 */
	public int getStatusCode()
	{
		return _statusCode;
	}

	/**
	 * Sets the headers of the HTTP response.
	 * 
	 * @param value Headers of HTTP response.
	 */
	public void setHeaders(Hashtable<String, String> value)
	{
		if (value == null) throw new NullPointerException();


		_headers = value;
	}

	/**
	 * Returns the headers of the HTTP response.
	 * 
	 * @return Headers of HTTP response.
	 */
	public Hashtable<String, String> getHeaders()
	{
		return _headers;
	}

	/**
	 * Sets the body of the HTTP response.
	 * 
	 * @param value Body of HTTP response.
	 */
	public void setBody(byte[] value)
	{
		if (value == null) throw new NullPointerException();


		_body = value;
	}

	/**
	 * Returns the body of the HTTP response.
	 * 
	 * @return Body of HTTP response.
	 */
	public byte[] getBody()
	{
		return _body;
	}


	private int _statusCode;
	private Hashtable<String, String> _headers;
	private byte[] _body;
}
