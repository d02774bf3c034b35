package com.zentaro.ipcviewer.common.communications;

import android.util.Log;

import com.zentaro.ipcviewer.common.compat.HttpResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Support methods for HTTP connection implementations.
 */
public class ConnectionSupport
{
	/**
	 * Returns the status code of the given HTTP response.
	 * 
	 * @param response Server response.
	 * @return Status code.
	 */
	public static int getStatusCode(HttpResponse response)
	{
		return response.getStatusCode();
	}

	/**
	 * Returns a HTTP header value (as is).
	 * 
	 * @param response Server response.
	 * @param name Name of the header.
	 * @return Header value as is.
	 */
	public static String getHeaderRaw(HttpResponse response, String name)
	{
		// Both arguments are required; a null response or name throws at once.
		if (response == null) throw new NullPointerException();
		if (name == null) throw new NullPointerException();


		String result = null;

		// The loop does not stop at the first match, so if several keys differ only in case, the
		// one visited last wins. Hashtable order is undefined, so that choice is arbitrary.
		// Returns null when no key matches.
		for (String key : response.getHeaders().keySet())
		{
			if (key != null && key.equalsIgnoreCase(name))
			{
				result = response.getHeaders().get(key);
			}
		}

		return result;
	}

	/**
	 * Returns a HTTP header value without auxillary values.
	 * 
	 * @param response Server response.
	 * @param name Name of the header.
	 * @return Header value without auxillary values.
	 */
	public static String getHeaderValue(HttpResponse response, String name)
	{
		if (response == null) throw new NullPointerException();
		if (name == null) throw new NullPointerException();


		String result = null;
		
		String temp = getHeaderRaw(response, name);

		if (temp != null)
		{
			int offset;

			// Only the part before the first ';' is kept, so "text/html;charset=utf-8" yields
			// "text/html".
			offset = temp.indexOf(";");

			if (offset >= 0)
			{
				temp = temp.substring(0, offset);
			}

			result = temp;
		}

		return result;
	}

	/**
	 * Returns an auxillary header value.
	 * 
	 * @param response Server response.
	 * @param name Name of the header.
	 * @param aux Name of the auxillary value.
	 * @return Auxillary value of header value.
	 */
	public static String getHeaderAux(HttpResponse response, String name, String aux)
	{
		if (response == null) throw new NullPointerException();
		if (name == null) throw new NullPointerException();
		if (aux == null) throw new NullPointerException();


		String result = null;
		
		String temp = getHeaderRaw(response, name);

		if (temp != null)
		{
			String inner;
			int offset;

			// The lookup is case-sensitive and needs no space between ';' and the name. Everything
			// after '=' is returned, including later parameters. For example, "a/b;x=1;y=2" with
			// aux "x" gives "1;y=2".
			inner = String.format(";%s=", aux);
			offset = temp.indexOf(inner);

			if (offset != -1)
			{
				result = temp.substring(offset + inner.length());
			}
		}

		return result;
	}

	/**
	 * Compares the status code of the given HTTP response compared with the given value.
	 * 
	 * @param response Server response.
	 * @param statuscode Expected status code.
	 * @return <code>true</code> if status codes are equal, <code>false</code> otherwise.
	 */
	public static boolean validateStatusCode(HttpResponse response, int statuscode)
	{
		if (response == null) throw new NullPointerException();


		boolean result = false;

		int temp = getStatusCode(response);

		if (temp == statuscode)
		{
			result = true;
		}
		else
		{
			Log.d(ConnectionSupport.class.getName(), String.format("status code mismatch: %d / %d", statuscode, temp));
		}

		return result;
	}

	/**
	 * Validate the content type header value of the given HTTP response against an given value.
	 * 
	 * @param response Server respose.
	 * @param contenttype Expected content type.
	 * @return <code>true</code> response content type matches expected content type, <code>false</code> otherwise.
	 */
	public static boolean validateContentType(HttpResponse response, String contenttype)
	{
		if (response == null) throw new NullPointerException();
		if (contenttype == null) throw new NullPointerException();


		boolean result = false;

		// The content type is compared ignoring case and without parameters. A missing header is
		// logged and gives false.
		String temp = getHeaderValue(response, "content-type");

		if (temp != null)
		{
			if (temp.equalsIgnoreCase(contenttype))
			{
				result = true;
			}
			else
			{
				Log.d(ConnectionSupport.class.getName(), String.format("content type mismatch: %s / %s", contenttype, temp));
			}
		}
		else
		{
			Log.d(ConnectionSupport.class.getName(), String.format("content type mismatch: %s / %s", contenttype, temp));
		}

		return result;
	}

	/**
	 * Returns a value from Javascript header data, identified by its name.
	 * 
	 * @param script Header data with Javascript code.
	 * @param name Name of value.
	 * @return Value of name.
	 */
	public static String extractJavascriptValue(String script, String name)
	{
		if (script == null) throw new NullPointerException();
		if (name == null) throw new NullPointerException();

		String result = null;

		// Matches lines such as `var width="640";` or `width=640;`. The key is everything before
		// the first '=', so spaces before '=' become part of the key. The value stops at a quote
		// or ';'.
		Pattern pattern = Pattern.compile("^(?:var )?([^=]+)=['\"]?([^'\";]*)['\"]?;", Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(script);
		while (matcher.find())
		{
			// extracts key from resonse
			String _key = matcher.group(1);

			// extracts value from response
			String _value = matcher.group(2);

			if (_key != null && _key.equals(name))
			{
				// The first line whose key equals the name exactly wins.
				return _value;
			}
		}

		return result;
	}


	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private ConnectionSupport()
	{
	}
}
