/*
 * Captures microphone audio as 8000 Hz mono 16-bit samples and sends it to the camera in chunks.
 * startStreaming spawns a worker that, every two seconds, reads the samples collected so far,
 * shrinks them to one byte per sample and hands them to queryPlaySound on a freshly produced
 * connection. doAudio(true) starts streaming, while doAudio(false) or dispose stops it by clearing
 * _status and releasing the latest recorder. _status and _thread are volatile because the worker
 * reads them while other threads write them.
 */
package com.zentaro.ipcviewer.common.miscellaneous;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.communications.ConnectionBaseResponse;
import com.zentaro.ipcviewer.common.communications.ConnectionFactoryCompletion;
import com.zentaro.ipcviewer.common.delegates.CompletionDelegate;
import com.zentaro.ipcviewer.common.delegates.Disposable;
import com.zentaro.ipcviewer.common.model.Camera;

public class MicrophoneControl implements Disposable
{
	public MicrophoneControl(Camera camera)
	{
		if (camera == null) throw new NullPointerException();


		_camera = camera;

		_hdl = new Handler();

		// This minimum size is only a starting value; once streaming runs, the worker overwrites
		// _minBufSize with each read count.
		_minBufSize = AudioRecord.getMinBufferSize(SAMPLERATE, CHANNEL_CONFIG, AUDIO_FORMAT);

		_status = false;
	}



	//
	// #region Implementation
	//
	
	public void doAudio(boolean mic)
    {
		if (mic)
		{
			startStreaming();
		}
		else
		{
			dispose();
		}
    }

	/**
	 * Each call starts a new thread that loops until _status is cleared or a newer thread takes
	 * over, and then releases its own recorder.
	 */
	public void startStreaming()
    {
		// Set before the thread starts so the worker's first loop check passes.
		_status = true;
		
		_thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                AudioRecord recorder = null;
                // The recorder buffer is SAMPLERATE*2*2 = 32000 bytes, which is two seconds of
                // 16-bit mono at 8000 Hz. Keeping a local copy lets the finally block release this
                // thread's own recorder even after _recorder points to a newer one.
                try
                {
                    // AudioRecord built in android class
                    recorder = _recorder = new AudioRecord(AudioSource.MIC, SAMPLERATE, CHANNEL_CONFIG, AUDIO_FORMAT, SAMPLERATE * 2 * 2);

                    recorder.startRecording();

                    // streaming loop works within "status"
                    // set status to false if you want to stop recording
                    // Buffer of Shorts
                    short[] buffer = new short[SAMPLERATE * 2];


                    // Start the recording
                    while (_status && _thread == Thread.currentThread())
                    {
                    	// The 2000 ms sleep lets about 16000 samples build up, so a single read
                    	// fills the SAMPLERATE*2 = 16000-short buffer.
                    	Thread.sleep(2000);

                    	// read returns the number of shorts read or a negative error code, so only
                    	// positive counts are converted and sent.
                    	_minBufSize = recorder.read(buffer, 0, buffer.length);

                        if (_minBufSize > 0)
                        {
                        	// need to convert
                        	final byte[] bufferSend = prepareRecordBuffer(buffer, _minBufSize);
                        	
            	    	    // Every chunk makes its own produce call, so a connection is requested
            	    	    // about every two seconds; a reported error drops only that chunk.
            	    	    ApplicationEx.getApplication().getConnectionFactory().produce(_hdl, _camera, new ConnectionFactoryCompletion()
            	    	    {
								@Override
                                public void onCompleted(String errormsg, Connection connection)
                                {
                                    if (errormsg != null && errormsg.length() > 0)
                                    {
                                        return;
                                    }

                                    connection.queryPlaySound(_hdl, bufferSend, new CompletionDelegate()
                        	    	{
										public void onCompleted(Object _data)
                        	    		{
                        	    			ConnectionBaseResponse response = (ConnectionBaseResponse)_data;

											// Only status 2 calls extendCache for the camera.
											if (response.getStatus() == 2)
			                                {
			                                	ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);
			                                }
                        	    		}
                        	    	});
                                }
            	    	    });
                        }
                    } 
                } 
                catch ( Exception e )
                {
                    // Any exception, including an interrupted sleep, ends the loop, and the
                    // finally block still releases the recorder.
                    e.printStackTrace();
                }
                finally
                {
                    if (recorder != null)
                    {
                        recorder.release();
                    }
                }
            }
        });
		_thread.start();
    }

    private byte[] prepareRecordBuffer(short[] buff, int len) 
    {
        byte[] retBuff = new byte[len];
        
    	for (int i = 0 ; i < len ; i++)
        {
            // Dividing by 256 keeps the top 8 bits, truncating toward zero, and then 127 is added:
            // 512 gives 2+127 = 129, -512 gives -2+127 = 125, and 0 gives 127.
            retBuff[i] = (byte)((buff[i])/256+127);   
        }				
    	
        return retBuff;
    }


	//
	// #endregion
	//

	
	//
	// #region Implements Disposable
	//
	
	@Override
    public void dispose()
    {
		// The worker notices the cleared flag only at its next loop check, which can be up to two
		// seconds later if it is sleeping.
		_status = false;

		if (_recorder != null)
    	{
            _recorder.release();
    	}
    }


	//
	// #endregion
	//
	

	private static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	
	//
	// #region Properties
	//

	// wir nehmen immer 8000hz auf
	private int SAMPLERATE = 8000;

	private int _minBufSize;
	private Handler _hdl;
	/**
	 * Points to the recorder of the most recently started worker, which is the one dispose
	 * releases.
	 */
	private AudioRecord _recorder;
	private Camera _camera;
	private volatile boolean _status;
	private volatile Thread _thread;
	
	//
	// #endregion
	//
}
