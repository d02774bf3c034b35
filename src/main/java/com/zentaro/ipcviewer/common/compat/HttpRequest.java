package com.zentaro.ipcviewer.common.compat;

import java.util.Hashtable;

/**
 * Abstraction of a HTTP request.
 */
public class HttpRequest
{
	/**
	 * Creates a new instance.
	 * 
	 * @param url URL of HTTP target.
	 * @param headers HTTP headers.
	 * @param post HTTP request body.
	 */
	public HttpRequest(String url, Hashtable<String, String> headers, byte[] post)
	{
		// url and headers are required. post may be null, which means no request body.
		if (url == null) throw new NullPointerException();
		if (headers == null) throw new NullPointerException();


		_url = url;
		// The table is kept by reference, so later changes by the caller reach the request.
		_headers = headers;
		_post = post;
	}

	/**
	 * Sets the HTTP target URL.
	 * 
	 * @param value HTTP target URL.
	 */
	public void setUrl(String value)
	{
		if (_url == null) throw new NullPointerException();
		_url = value;
	}

	/**
	 * Returns the HTTP target URL.
	 * 
	 * @return HTTP target URL.
	 */
	public String getUrl()
	{
		return _url;
	}

	/**
	 * Sets the used HTTP request headers.
	 * 
	 * @param value HTTP request headers.
	 */
	public void setHeaders(Hashtable<String, String> value)
	{
		if (value == null) throw new NullPointerException();

		_headers = value;
	}

	/**
	 * Returns the used HTTP request headers.
	 * 
	 * @return HTTP request headers.
	 */
	public Hashtable<String, String> getHeaders()
	{
		return _headers;
	}

	/**
	 * Sets the HTTP request body.
	 * 
	 * @param value HTTP request body.
	 */
	public void setPost(byte[] value)
	{
		// null is allowed. HttpUrlConnection then sends no body and uses the 10 s read timeout
		// instead of 90 s.
		_post = value;
	}

	/**
	 * Returns the HTTP request body if available, otherwise <code>null</code>.
	 * 
	 * @return HTTP request body.
	 */
	public byte[] getPost()
	{
		return _post;
	}


	private String _url;
	private Hashtable<String, String> _headers;
	private byte[] _post;
}
