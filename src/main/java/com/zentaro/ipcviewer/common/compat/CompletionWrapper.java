package com.zentaro.ipcviewer.common.compat;

import com.zentaro.ipcviewer.common.delegates.CompletionDelegate;

/**
 * Turns a completion call into a Runnable, so it can be posted to a Handler.
 */
public class CompletionWrapper
{
	/**
	 * Returns a Runnable that hands the data to the delegate.
	 * 
	 * @param delegate Receiver of the data.
	 * @param data Result passed to onCompleted.
	 * @return Runnable for Handler.post.
	 */
	public static Runnable wrap(final CompletionDelegate delegate, final Object data)
	{
		return new Runnable()
		{
			public void run()
			{
				delegate.onCompleted(data);
			}
		};
	}


	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private CompletionWrapper()
	{
	}
}
