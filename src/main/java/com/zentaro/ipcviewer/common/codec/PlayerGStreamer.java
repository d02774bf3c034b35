package com.zentaro.ipcviewer.common.codec;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.delegates.OnStreamUpdate;
import com.zentaro.ipcviewer.common.userinterface.GStreamerSurfaceView;

import java.util.Hashtable;

import org.freedesktop.gstreamer.GStreamer;

/**
 * Live player that gives the camera stream URL to a native GStreamer pipeline and renders it into
 * a SurfaceView.
 */
public class PlayerGStreamer extends PlayerBase implements SurfaceHolder.Callback {
	private GStreamerSurfaceView _mainView;
	private RelativeLayout _viewContainer;
	private OnStreamUpdate _updateDelegate;
	
	private boolean _muteOnStart;
	private boolean _firstTimeInit = true;
	private int _resolution;
	
    private boolean is_playing_desired;
    private long native_custom_data; // Native code will use this to keep private data
    
    private String _url;
    
	/**
	 * Plays a ready-made URL and starts with audio on.
	 */
	public PlayerGStreamer (Context appContext, Handler uiHandler, RelativeLayout playerContainer, String url) throws Exception {
		if ( (appContext == null) || (uiHandler == null) || (playerContainer == null) || (url == null))
			throw new NullPointerException();
		
		_muteOnStart = false;
		_url = url;
		sharedInit(appContext, uiHandler, playerContainer);
	}
	
	/**
	 * Builds the videostream.flv URL from the session connection and starts muted. A negative
	 * resolution throws NullPointerException.
	 */
	public PlayerGStreamer (Context appContext, Handler uiHandler, RelativeLayout playerContainer, Connection sessionCon, int resolution) throws Exception {
		if ( (appContext == null) || (uiHandler == null) || (playerContainer == null) || (sessionCon == null) || (resolution < 0))
			throw new NullPointerException();
		
		_muteOnStart = true;
		_resolution = resolution;
		
		Hashtable<String, String> theData = new Hashtable<String, String>();
		theData.put("resolution", Integer.toString(resolution));
		theData.put("poutsup", "1");
		
		_url = sessionCon.buildRequest("videostream.flv", theData, null, null).getUrl();
		sharedInit(appContext, uiHandler, playerContainer);
	}

	/**
	 * GStreamer.init runs before any native call. nativeInit runs last, after the surface view and
	 * its callback are in place.
	 */
	private void sharedInit (Context appContext, Handler uiHandler, RelativeLayout playerContainer) throws Exception {
		GStreamer.init(appContext);
		
		_viewContainer = playerContainer;
		_mainView = new GStreamerSurfaceView(appContext);
		
		LinearLayout.LayoutParams theParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		_mainView.setLayoutParams(theParams);
		_mainView.getHolder().addCallback(this);
		
		if (playerContainer.getChildCount() > 0) {
			playerContainer.removeAllViews();
		}
		playerContainer.addView(_mainView);
		initialize();
	}
    
    protected void onDestroy() {
    	this.dispose();
    }
    
    // Called from native code. Messages are ignored.
    private void setMessage(final String message) { }

    // Implemented in the native GStreamer backend
    private native void nativeInit(String pUrl);     // Initialize native code, build pipeline, etc
    private native void nativeFinalize(); // Destroy pipeline and shutdown native code
    private native void nativePlay();     // Set pipeline to PLAYING
    private native void nativePause();    // Set pipeline to PAUSED
    private static native boolean nativeClassInit(); // Initialize native class: cache Method IDs for callbacks
    private native void nativeSurfaceInit(Object surface);
    private native void nativeSurfaceFinalize();
    private native void nativeMute ();
    private native void nativeUnmute ();
    
    /** Initializes the native pipeline with the stream URL */
    private void initialize() {
    	nativeInit(_url);
    }

    /** Allows to resume the playing at any time */
    @Override public void play() { nativePlay(); }

    /** Allows to pause the playing at any time */
    @Override public void pause() { nativePause(); }


    /**
     * Called from native code whenever the pipeline is ready. The mute setting from the
     * constructor is applied only on the first call, and playback is started on every call.
     */
    @SuppressWarnings("unused")
	private void onGStreamerInitialized () {
    	/*
    	 * Called from native code once GStreamer has loaded its
    	 * PlugIns and Video decoding facilities.
    	 */
    	
    	if (_firstTimeInit) {
    		if (_muteOnStart) nativeMute();
    		else nativeUnmute();
    		_firstTimeInit = false;
    	}
    	
        play();
    }


    /**
     * The surface is passed to the native side on every format or size change. surfaceCreated only
     * logs.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	if (holder == null) return;

        Log.d("GStreamer", "Surface changed to format " + format + " width "
                + width + " height " + height);
        nativeSurfaceInit(holder.getSurface());
    }

    public void surfaceCreated(SurfaceHolder holder) {
    	if (holder == null) return;
    	
        Log.d("GStreamer", "Surface created: " + holder.getSurface());
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    	if (holder == null) return;
    	
        Log.d("GStreamer", "Surface destroyed");
        nativeSurfaceFinalize();
    }

	@Override
	public void doAudio(boolean doIt) {
		if (doIt)  // Turn on audio  at player level
			nativeUnmute();
		else // Stop Audio at player level
			nativeMute();
	}
    
    /**
     * Called from native code with a state name, which is matched by substring with PAUSED checked
     * first. Exceptions from the delegate are swallowed so they do not reach the native caller.
     */
    @SuppressWarnings("unused")
	private void stateChanged (String newState)
    {	
    	try {
	    	if (_updateDelegate != null) {
	    		if (newState.contains("PAUSED")) 
	    			_updateDelegate.onUpdatePlayingState(STATE_PAUSED);
	    		else if (newState.contains("PLAYING"))
	    			_updateDelegate.onUpdatePlayingState(STATE_PLAYING);
	    		else if (newState.contains("EOS"))
	    			_updateDelegate.onUpdatePlayingState(STATE_EOS);
	    		
	    		// Otherwise, just skip that Message .-)
	    	}
    	} catch (Exception ex) {}
    }
    
    /**
     * The steps run in this order: pause, release the surface, destroy the pipeline, then remove
     * the view from the container.
     */
    public void dispose () {
    	/* Pauses and removes the whole GStreamer pipe
    	 * to destroy the codec. No Audio or Video anymore. */
    	nativePause();	
    	nativeSurfaceFinalize();
    	nativeFinalize();
    	
    	_viewContainer.removeAllViews();
    }

	@Override
	public void setUpdateListener(OnStreamUpdate delegate) {
		// Unlike the ASF player, this player accepts listeners, and a null listener is rejected.
		if (delegate == null)
			throw new NullPointerException();
		
		_updateDelegate = delegate;		
	}
	
    static {
        // Both libraries are loaded before nativeClassInit, once when the class is loaded.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("tutorial-3");
        nativeClassInit();
    }    
}
