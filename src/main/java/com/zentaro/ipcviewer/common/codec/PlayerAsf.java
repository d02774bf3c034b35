/*
 * Plays an ASF camera stream by decoding each received video frame into a bitmap shown in an
 * ImageView and passing audio samples to a SoundPlayer. The constructor installs the view and
 * builds the stream URL. play() opens a receiver connection whose chunks feed the parser, which
 * reports decoded frames back through parserEvent. A closed stream is reopened with the parser
 * reset; an error only closes it.
 */
package com.zentaro.ipcviewer.common.codec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.delegates.CompletionDelegate;
import com.zentaro.ipcviewer.common.delegates.OnStreamUpdate;

import java.util.Hashtable;

public class PlayerAsf extends PlayerBase {

	private String _url;
	private AsfParser _parser;
	private byte[] _lastBlob;
	private SoundPlayer _ply;
	private Handler _hdl;
	private Bitmap _lastImage;
	private ImageView _mainView;
	private AsfReceiverConnection _conStream;
	
	public PlayerAsf (Context appContext, Handler uiHandler, RelativeLayout playerContainer, Connection sessionCon, int resolution) throws Exception {
		// A negative resolution is also rejected with NullPointerException.
		if ( (appContext == null) || (uiHandler == null) || (playerContainer == null) || (sessionCon == null) || (resolution < 0))
			throw new NullPointerException();
		
		_mainView = new ImageView(appContext);
		_mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		_mainView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// Clearing the container first leaves the image view as its only child.
		if (playerContainer.getChildCount() > 0) {
			playerContainer.removeAllViews();
		}
		playerContainer.addView(_mainView);
		
		Hashtable<String, String> theData = new Hashtable<String, String>();
		theData.put("resolution", Integer.toString(resolution));
		theData.put("poutsup", "1");
		
		// The URL is built once and reused by every connection opened in updateData and onClosed.
		_url = sessionCon.buildRequest("videostream.asf", theData, null, null).getUrl();
				
		_hdl = uiHandler;
	}
	
	private void updateData () {
		// Cancelling the old connection first means calling play() again replaces the running
		// stream instead of adding a second one.
		if (_conStream != null)
			_conStream.cancel();

		_parser = new AsfParser(parserEvent);
		if (_ply != null)
			_ply.close();
		_ply = new SoundPlayer();
		_conStream = new AsfReceiverConnection (_url, _hdl, receiverEvent);
	}
	
	@Override
	public void play() {
		updateData();
	}

	/**
	 * pause() fully tears down audio and connection; the next play() rebuilds parser, sound player
	 * and connection.
	 */
	@Override public void pause() { this.dispose(); }

	@Override
	public void doAudio(boolean doIt) {
		if (_ply != null)
			_ply.setStatus(doIt);
	}

	private CompletionDelegate parserEvent = new CompletionDelegate() {
		
		@Override
		public void onCompleted(Object message) {
			AsfEvent realMsg = (AsfEvent) message;
			
			if ((realMsg.getVideoFrameData() != null) && (realMsg.getVideoFrameLength() > 0)) {
				// The frame bytes are copied into _lastBlob before decoding.
				_lastBlob = realMsg.getVideoFrameData().clone();
				
				try {
					_lastImage = BitmapFactory.decodeByteArray(_lastBlob,  0, _lastBlob.length);
					_mainView.setImageBitmap(_lastImage);
				} catch (Exception ex) { }
			}
			
			// After dispose() _ply is null, so audio in late frames is dropped.
			if ((realMsg.getAudioFrameData() != null) && (realMsg.getAudioFrameLength() > 0) && (_ply != null)) {
				/*
				 * The SoundPlayer Object, initialized during  "updateData"
				 * and tore down during "dispose "-Methods is "controlled" from this class.
				 * The Audio Samples from the parser are sent right to the player.
				 */
				_ply.addSamples(realMsg.getAudioFrameData(), 0, realMsg.getAudioFrameLength());
			}		
		}
	};
	
	private AsfReceiverDelegate receiverEvent = new AsfReceiverDelegate() {
		
		@Override
		public void onError(String message) {
			// A null connection means the player was disposed, so late callbacks are ignored.
			if (_conStream == null)
				return;
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Unlike onClosed, no new connection is opened, so the stream stays stopped until
			// play() is called.
			_conStream.cancel();
			_parser.reset();
			Log.v("ASFPlayer", "Exception 42 occured. Closing stream");
		}
		
		@Override
		public void onData(byte[] buffer, int offset, int lenght) throws Exception {
			// Each chunk is appended before processing.
			_parser.insert(buffer, offset, lenght);
			_parser.process();
		}
		
		@Override
		public void onClosed() {
			if (_conStream == null)
				return;
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			/*
			 * If the Stream just ends, we have to
			 * reconnect manually and reset the parser.
			 */
			_conStream.cancel();
			_conStream = new AsfReceiverConnection (_url, _hdl, receiverEvent);
			_parser.reset();
		}
	};

	@Override
	public void dispose () {
		// The parser is kept here; play() replaces it.
		if (_ply != null) {
			_ply.close();
			_ply = null;
		}
		
		if (_conStream != null) {
			_conStream.cancel();
			_conStream = null;
		}
	}

	@Override
	public void setUpdateListener(OnStreamUpdate delegate) {
		/* Not supported by the ASF player */
	}
}
