package com.zentaro.ipcviewer.common.codec;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.model.Camera;

/**
 * Chooses between the native GStreamer player and the ASF player.
 */
public class PlayerFactory {

	/** private constructor */
	private PlayerFactory () {}

	/**
	 * Static factory to instantiate a new PlayerBase-derivated object
	 * 
	 * @param appContext
	 * 				Object which represents the Application-Context
	 * @param uiHandler
	 * 				Handler for callbacks in GUI-Thread of the Application
	 * @param destinationContainer
	 * 				Parent Control to which we can add the players container control to
	 * @param sessionCon
	 * 				Connection to the CameraDevice (not the special Stream-Connection!) to
	 * 				get all the informations needed to build up Streaming URLs
	 * @param source
	 * 				Object with all informations about the Cameradevice which provides the Stream
	 * @param useGStreamer
	 * 				Identifies if GStreamer within the Library is able to use or not. If TRUE,
	 * 				a GStreamerPlayer is created, if False or the Phone is not  able to run GStreamer
	 * 				here, a ASFPlayer is created as Fallback
	 * @throws Exception
	 */
	public static final PlayerBase createPlayer(Context appContext, Handler uiHandler, 
												RelativeLayout destinationContainer, Connection sessionCon,
												Camera source, boolean useGStreamer) throws Exception {
		
		// uiHandler is not checked here, but both player constructors reject null for it.
		if ((appContext == null) || (destinationContainer == null) || (sessionCon == null) || (source == null))
			throw new NullPointerException();
		
		// GStreamer is used only when the caller asks for it and the CPU architecture supports it.
		// In every other case the ASF player is created.
		if ((useGStreamer) && (!isGstreamerNotCompatible()))
			return new PlayerGStreamer(appContext, uiHandler, destinationContainer, sessionCon, source.getResolution());
		else
			return new PlayerAsf(appContext, uiHandler, destinationContainer, sessionCon, source.getResolution());

	}

	/**
	 * Check if GStreamer Libraries can run on this device or not (not on MIPS).
	 */
	public static boolean isGstreamerNotCompatible () {
		// Any architecture name that begins with "mips", such as "mips" or "mips64", counts as
		// incompatible.
		String theArch = System.getProperty("os.arch");
		
		if (theArch.startsWith("mips")) return true;
		
		return false;
	}	
}
