package com.zentaro.ipcviewer.common.codec;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zentaro.ipcviewer.common.delegates.OnStreamUpdate;
import com.zentaro.ipcviewer.common.userinterface.GStreamerSurfaceView;

import org.freedesktop.gstreamer.GStreamer;

/** Player for URL-based streams with position updates, using the internal GStreamer-Library */
public class TimelineGStreamer extends PlayerBase implements SurfaceHolder.Callback {
	private String mediaUri;
	private GStreamerSurfaceView _mainView;
	private RelativeLayout _viewContainer;
	private Handler _uiHandler;
	private Context _context;
	private int _position;
	private int _duration;
	private int _desiredPosition;
	private boolean _isInitialized;
	private String _urlAtStart;
	
	private OnStreamUpdate _updateDelegate;
	
	
    private boolean is_playing_desired;
    private long native_custom_data; // Native code will use this to keep private data
    
	/**
	 * The pipeline is built without a URI, so nothing plays until startUrl() is called.
	 */
	public TimelineGStreamer(Context appContext, Handler uiHandler, RelativeLayout playerContainer) throws Exception {
		if ( (appContext == null) || (uiHandler == null) || (playerContainer == null) )
			throw new NullPointerException();

		sharedInit (appContext, uiHandler, playerContainer, null);
	}
	
	public TimelineGStreamer(Context appContext, Handler uiHandler, RelativeLayout playerContainer, String streamUrl) throws Exception {
		if ( (appContext == null) || (uiHandler == null) || (playerContainer == null) || (streamUrl == null) )
			throw new NullPointerException();
		
		sharedInit (appContext, uiHandler, playerContainer, streamUrl);		
	}
	
	/**
	 * GStreamer.init must precede the native calls in initialize(). A URL passed here is only
	 * stored and is started by onGStreamerInitialized().
	 */
	private void sharedInit(Context appContext, Handler uiHandler, RelativeLayout playerContainer, String streamUrl) throws Exception {
		GStreamer.init(appContext);
		
		_uiHandler = uiHandler;
		_viewContainer = playerContainer;
		_mainView = new GStreamerSurfaceView(appContext);

		LinearLayout.LayoutParams theParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		_mainView.setLayoutParams(theParams);
		_mainView.getHolder().addCallback(this);
		
		if (playerContainer.getChildCount() > 0) {
			playerContainer.removeAllViews();
		}
		playerContainer.addView(_mainView);
		// This stays false until the native side reports readiness through
		// onGStreamerInitialized().
		_isInitialized = false;
		_urlAtStart = streamUrl;
		initialize();
	}

	/**
	 * This Method allows to get notifications about playing position and state of the current stream
	 * 
	 * @param delegate
	 * 			Usual Interface callback
	 */
	@Override
	public void setUpdateListener(OnStreamUpdate delegate) {
		if (delegate == null) throw new NullPointerException();
		
		_updateDelegate = delegate;
	}
    
    protected void onDestroy() {
    	this.dispose();
    }
    
    // Called from native code. Messages are ignored.
    @SuppressWarnings("unused")
	private void setMessage(final String message) {
    }

    
    // Implemented in the native GStreamer backend
    private native void nativeInit();                // Initialize native code, build pipeline, etc
    private native void nativeFinalize();            // Destroy pipeline and shutdown native code
    private native void nativePlay();                // Set pipeline to PLAYING
    private native void nativePause();               // Set pipeline to PAUSED
    private static native boolean nativeClassInit(); // Initialize native class: cache Method IDs for callbacks
    private native void nativeSurfaceInit(Object surface);
    private native void nativeSurfaceFinalize();
    private native void nativeSetUri(String uri);
    private native void nativeSetPosition(int milliseconds);
    
    /** Initializes the native pipeline */
    private void initialize() { nativeInit(); }

    /** Allows to resume the playing at any time */
    @Override public void play() { nativePlay(); }

    /** Allows to pause the playing at any time */
    @Override
    public void pause() { nativePause(); }


    /**
     * Called from native code when the pipeline is ready. It starts the URL given to the
     * constructor if that URL is non-empty, and otherwise waits for startUrl().
     */
    @SuppressWarnings("unused")
	private void onGStreamerInitialized () {
    	_isInitialized = true;
    	
    	Log.i ("TimelineGStreamer", "GStreamer initialized!!");
    	
    	if ( (_urlAtStart != null) && (_urlAtStart.length() > 0) ) {
    		nativeSetUri(_urlAtStart);
    		play();
    	}
    }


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
	public void doAudio (boolean doIt) {
		/* Audio switching is not supported by this player */
	}
	
    // Called from native code when the size of the media changes or is first detected.
    // Inform the video surface about the new size and recalculate the layout.
 @SuppressWarnings("unused")
 private void onMediaSizeChanged (int width, int height)
 {
     Log.i ("GStreamer", "Media size changed to " + width + "x" + height);
     // This is called from native code. The size is stored on the view here, but requestLayout is
     // posted to the UI thread through the handler.
     final GStreamerSurfaceView gsv = this._mainView;
     
     gsv.media_width = width;
     gsv.media_height = height;
     
     runOnUiThread(new Runnable() {
         public void run() { gsv.requestLayout(); }
     });
 }

    /**
     * Posts the action to the handler passed in at construction, which runs it on the UI thread.
     */
    private void runOnUiThread(Runnable action) { _uiHandler.post(action); }

	/**
	 * The pipeline is paused, the view is removed from the container, and then the native side is
	 * finalized.
	 */
	@Override
    public void dispose () {
    	nativePause();
    	_viewContainer.removeAllViews();
    	nativeFinalize();
    }
	
	/**
	 * This method has no Java caller in this class. It stores the latest position and duration in
	 * milliseconds and forwards them to the listener, if one is set.
	 */
	private void setCurrentPosition (int position, int duration) {
		_position = position;
		_duration = duration;
		
		if (_updateDelegate != null)
			_updateDelegate.onUpdateMillis(position, duration);
	}
	
	/**
	 * Asks the native side to redraw the video overlay.
	 */	
	public void reRenderVideoOutput () { nativeOverlayExpose(); }
	
	private native void nativeOverlayExpose ();
       
    static {
        // Both libraries are loaded before nativeClassInit, once when the class is loaded.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("tutorial-5");
        nativeClassInit();
    }

	/**
	 * Returns true only after onGStreamerInitialized() has run.
	 */
	public boolean isInitialized() {
		return _isInitialized;
	}

	/**
	 * A null or empty URL is ignored. Any other URL replaces the current URI and playback starts.
	 */
	public void startUrl(String definition) {
		if (definition == null) return;
		if (definition.length() > 0) {
			this.nativeSetUri(definition);
			play();
		}
	}
	
	/**
	 * Called from native code with a state name, which is matched by substring with PAUSED checked
	 * first. Other states are ignored.
	 */
	@SuppressWarnings("unused")
	private void stateChanged(String newState) {
	   	if (_updateDelegate != null) {
    		if (newState.contains("PAUSED")) 
    			_updateDelegate.onUpdatePlayingState(STATE_PAUSED);
    		else if (newState.contains("PLAYING"))
    			_updateDelegate.onUpdatePlayingState(STATE_PLAYING);
    		else if (newState.contains("EOS"))
    			_updateDelegate.onUpdatePlayingState(STATE_EOS);	    				
    	}
	}	
}
