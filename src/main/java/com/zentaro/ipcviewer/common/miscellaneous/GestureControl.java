/*
 * Turns touch gestures on a camera view into camera commands. A GestureDetector built over the
 * listener below reports scrolls, single taps and double taps, and the caller feeds touch events
 * to the detector returned by getGestureDetector. Scrolls and confirmed single taps are sent as
 * numbered commands only while gesture control is active, each through a connection produced for
 * the camera. Double taps always go to the tap delegate.
 */
package com.zentaro.ipcviewer.common.miscellaneous;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.communications.ConnectionBaseResponse;
import com.zentaro.ipcviewer.common.communications.ConnectionFactoryCompletion;
import com.zentaro.ipcviewer.common.delegates.CompletionDelegate;
import com.zentaro.ipcviewer.common.delegates.GestureTapDelegate;
import com.zentaro.ipcviewer.common.model.Camera;

public class GestureControl
{
	public GestureControl(Context context, Camera camera, boolean gestureActive, GestureTapDelegate tap)
	{
		if (context == null) throw new NullPointerException();
		if (camera == null) throw new NullPointerException();
		if (tap == null) throw new NullPointerException();
		
		// The detector is built from the mainGesture field, which the instance field initializers
		// have already set by the time this constructor body runs.
		_gestureDetector = new GestureDetector(context, mainGesture);

		_camera = camera;
		_gestureActive = gestureActive;
		_gestureTap = tap;

		// A Handler made with no arguments is bound to the Looper of the constructing thread; it
		// is passed on to every produce and queryDecoder call.
		_hdl = new Handler();
	}



	//
	// #region Implementation
	//
	
	private SimpleOnGestureListener mainGesture = new SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			// Returning true claims the down event, so the rest of the gesture is still delivered
			// to this listener.
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// The scroll distances are the previous position minus the current one since the last
			// scroll callback, so negating them gives current minus previous.
			doGesturePan(-(int)distanceX, -(int)distanceY);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return false;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			doGestureTap();
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			// Double taps skip the _gestureActive check and reach the delegate even when gestures
			// are off.
			_gestureTap.doubleTap();
			return true;
		}
	};

	/**
	 * Maps a scroll distance to a PTZ move command; distances below 25 pixels are ignored.
	 */
	private void doGesturePan(int dx, int dy)
	{
		if (_gestureActive == false)
			return;

		// Each axis is judged on its own for each scroll step. For example dx=40, dy=-10 becomes
		// dx=40, dy=0 and selects command 4. During a slow drag, a step under 25 pixels on both
		// axes sends nothing.
		if (Math.abs(dx) < 25) dx = 0;
		if (Math.abs(dy) < 25) dy = 0;

		if (dx != 0 || dy != 0)
		{
			int ptzcommand = 1;
			
			if (dy > 0)		// UP
			{
				if ( dx > 0 )
					ptzcommand = 90;
				else if ( dx == 0 )
					ptzcommand = 0;
				else if ( dx < 0 )
					ptzcommand = 91;
			}
			else if (dy == 0)	// MID
			{
				if ( dx > 0 )
					ptzcommand = 4;
				else if ( dx < 0 )
					ptzcommand = 6;
			}
			else if (dy < 0)	// DOWN
			{
				if ( dx > 0 )
					ptzcommand = 92;
				else if ( dx == 0 )
					ptzcommand = 2;
				else if ( dx < 0 )
					ptzcommand = 93;
			}
			
			sendCMD(ptzcommand);
		}
	}

	private void sendCMD(final int command)
    {
	    ApplicationEx.getApplication().getConnectionFactory().produce(_hdl, _camera, new ConnectionFactoryCompletion()
	    {
			@Override
	        public void onCompleted(final String errormsg, Connection connection)
	        {
	            // A non-empty error message drops the command silently, with no retry.
	            if (errormsg != null && errormsg.length() > 0)
	            {
	            	return;
	            }
	    
	            connection.queryDecoder(_hdl, new CompletionDelegate()
	            {
	    			public void onCompleted(Object _data)
	    			{
	    				ConnectionBaseResponse response = (ConnectionBaseResponse)_data;

	    				// Only a response status of 2 calls extendCache for this camera; other
	    				// statuses are ignored.
	    				if (response.getStatus() == 2)
	    				{
	    					ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);
	    				}
	    			}
	            }, command);
	        }
	    });
    }
	
	private void doGestureTap()
	{
		if (_gestureActive == false)
			return;

		// A confirmed single tap, one not followed by a second tap, always sends command 1.
		sendCMD(1);
	}

	
	//
	// #endregion
	//

	
	//
	// #region Properties
	//

	public void setActive(boolean gestureActive)
	{
		// Takes effect from the next scroll or single tap, because the flag is checked again on
		// each one.
		_gestureActive = gestureActive;
	}


	public GestureDetector getGestureDetector()
	{
		return _gestureDetector;
	}


	private GestureDetector _gestureDetector;
	private Camera _camera;
	private boolean _gestureActive;
	private Handler _hdl;
	private GestureTapDelegate _gestureTap;
	
	//
	// #endregion
	//
}
