package com.zentaro.ipcviewer.common.compat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/**
 * Interface to HTTP connections. Creating an instance will directly issue the
 * request. To cancel an ongoing request please use the cancel() method.
 */
public class HttpUrlConnection
{
	/**
	 * Creates a request to a given server.
	 * 
	 * @param request Data for the request to the server.
	 * @param delegate Callback object for the response.
	 */
	public HttpUrlConnection(final HttpRequest request, final HttpUrlDelegate delegate)
	{
		if (request == null) throw new NullPointerException();
		if (delegate == null) throw new NullPointerException();


		// _con is still null at this point, so the following cancel() does nothing.
		_canceled = false;

		cancel();

		_request = request;
		_delegate = delegate;

		_canceled = false;

		try
		{
			URL url = new URL(request.getUrl());
			_con = (HttpURLConnection)url.openConnection();
			// The request runs on its own thread, so the delegate is called from that background
			// thread.
			new Thread(receiver).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			_con = null;
			// If the URL is malformed or cannot be opened, the delegate gets null synchronously,
			// before the constructor returns.
			delegate.completed(null);
		}
	}

	/**
	 * Cancels an ongoing request.
	 */
	public void cancel()
	{
		// The worker thread clears _con when it finishes, so it is read once.
		HttpURLConnection con = _con;
		if (!_canceled && con != null)
		{
			_canceled = true;
			con.disconnect();
		}
	}

	/**
	 * Tells whether the request still waits for its response.
	 * 
	 * @return <code>false</code> once the delegate has been or is being called.
	 */
	public boolean isRunning()
	{
		return _con != null;
	}

	/**
	 * Helper callback to start the request to the server.
	 */
	private Runnable receiver = new Runnable()
	{
		public void run()
		{
			connectionHandler();
		}
	};

	/**
	 * Helper callback to start the request to the server.
	 */
	private void connectionHandler()
	{
		_con.setAllowUserInteraction(false);
		_con.setUseCaches(false);
		// Redirects are not followed, so a 3xx status reaches the delegate as a normal response.
		_con.setInstanceFollowRedirects(false);
		_con.setDoInput(true);
		// Only a request with a body is sent as POST.
		_con.setDoOutput(_request.getPost() != null);
		_con.setConnectTimeout(10000);

		// POST requests may wait up to 90 s for the reply; all others wait 10 s.
		if (_request.getPost() == null)
		{
			_con.setReadTimeout(10000);
		}
		else
		{
			_con.setReadTimeout(90 * 1000);
		}

		for (String key : _request.getHeaders().keySet())
		{
			_con.setRequestProperty(key, _request.getHeaders().get(key));
		}

		try
		{
			// perform connection
			_con.connect();

			// send post data if available
			byte[] temp = _request.getPost();
			if (temp != null)
			{
				OutputStream outs = _con.getOutputStream();
				try
				{
					outs.write(temp);
					outs.flush();
				}
				finally
				{
					outs.close();
				}
			}

			// receive response
			ByteArrayOutputStream body = null;
			{
				InputStream is;

				// Reading the status first lets the error stream of a 4xx/5xx reply be found on
				// every platform, not only where getErrorStream reads the reply itself.
				_con.getResponseCode();
				is = _con.getErrorStream();
				if (is == null)
				{
					is = _con.getInputStream();
				}

				body = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];
				int bytesRead;
				// Reading stops at end of stream (-1).
				while ((bytesRead = is.read(buffer)) > 0)
				{
					body.write(buffer, 0, bytesRead);
				}
				is.close();
			}

			// parse response
			Hashtable<String, String> headerCollection = new Hashtable<String, String>();
			{
				for (String key : _con.getHeaderFields().keySet())
				{
					// HttpURLConnection reports the status line under a null key; it is skipped.
					// getHeaderField keeps only the last value of a repeated header.
					if (key == null)
					{
						continue;
					}

					headerCollection.put(key, _con.getHeaderField(key));
				}
			}

			final HttpResponse response = new HttpResponse(_con.getResponseCode(), headerCollection, body.toByteArray());


			_con = null;

			// After cancel() the delegate is not called, even if a response arrived.
			if (!_canceled)
			{
				_delegate.completed(response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			_con = null;

			if (!_canceled)
			{
				_delegate.completed(null);
			}
		}
	}


	// Written by cancel() on the caller's thread and read by the worker thread.
	private volatile boolean _canceled;
	private volatile HttpURLConnection _con;
	private HttpRequest _request;
	private HttpUrlDelegate _delegate;
}
