package com.zentaro.ipcviewer.common.userinterface;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.communications.Connection;
import com.zentaro.ipcviewer.common.communications.ConnectionBaseResponse;
import com.zentaro.ipcviewer.common.communications.ConnectionFactoryCompletion;
import com.zentaro.ipcviewer.common.communications.ConnectionRecorderResponse;
import com.zentaro.ipcviewer.common.communications.ConnectionStatus;
import com.zentaro.ipcviewer.common.communications.ConnectionStatusResponse;
import com.zentaro.ipcviewer.common.delegates.CompletionDelegate;
import com.zentaro.ipcviewer.common.model.Camera;

/**
 * Shows the SD card capacity of a camera and lets the user erase the card, through chains of
 * asynchronous connection queries.
 */
public class EditStorageActivity extends BaseActivity
{
	public static final String EXTRA_CAMERAIDX = "c";
	private int _cameraIdx;
	private Camera _camera;
	private Handler _hdl;
	/**
	 * Kept so the nested listeners and callbacks can reach the activity, where "this" would mean
	 * the anonymous class.
	 */
	private AppCompatActivity _context;
	
	// views
	private ImageView _uiCapacityBar;
	private ImageView _uiCapacityBarBottom;
	private TextView _uiCapacityText;
	private TextView _uiInfoText;
	private RelativeLayout _uiDeleteContainer;
	
	// static ids
	private static int SHOW_ID_CONTAINER = 0;
	private static int SHOW_ID_INFO_TEXT = 1;
	private static int SHOW_ID_HIDE_ALL = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FrameLayout content = (FrameLayout) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_edit_storage, content);

		// initialization
		_cameraIdx = getIntent().getIntExtra(EXTRA_CAMERAIDX, -1);
		_camera = null;
		// The intent must carry a valid camera index; the -1 default is not a valid list index.
		_camera = ApplicationEx.getApplication().getModel().getCameras().get(_cameraIdx);	
		_hdl = new Handler();
		_context = this;
		
		// views initialization
		_uiCapacityBar = (ImageView) findViewById(R.id.storage_capacity_sd_card_bar);
		_uiCapacityBarBottom = (ImageView) findViewById(R.id.storage_capacity_sd_card_bar_bottom);	
		_uiCapacityText = (TextView) findViewById(R.id.storage_capacity_sd_card_text);
		_uiInfoText = (TextView) findViewById(R.id.storage_delete_info_text);
		_uiDeleteContainer = (RelativeLayout) findViewById(R.id.storage_delete_container);
		
		// delete SD-CARD Button
		TextView uiDeleteSdCard = (TextView) findViewById(R.id.storage_delete_sd_card);
		uiDeleteSdCard.setText(Branding.getString(R.string.StorageSettings_Delete_Title));
		uiDeleteSdCard.setOnClickListener(deleteSdCard);
		uiDeleteSdCard.setTextColor(ActivityCompat.getColor(this, R.color.branding_color_focus));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Data is reloaded on every resume, so the capacity is current after returning to this
		// screen.
		updateData();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Callbacks that arrive while the screen is not visible return before hiding the
		// indicator, so it is hidden here.
		hideWaitIndicator();
	}

	View.OnClickListener deleteSdCard = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			new AlertDialog.Builder(_context)
				.setMessage(getString(R.string.StorageSettings_Dialog_Delete_Info))
				.setPositiveButton(Branding.getString(R.string.Common_Ok), new DialogInterface.OnClickListener()
				{			
					// ok selected
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// change to wait screen
						showWaitIndicator();
						
						ApplicationEx.getApplication().getConnectionFactory().produce(_hdl, _camera, new ConnectionFactoryCompletion()
						{
							@Override
							public void onCompleted(String error, final Connection connection)
							{
								// Callbacks can arrive after the screen has been left; they then
								// do nothing.
								if (isVisible() == false) return;
		
								if ((error != null) && (error.length() > 0))
								{
									hideWaitIndicator();
									// Unlike the load failures in updateData, a failure here
									// leaves the screen open.
									ErrorHelper.reportError(_context, R.string.Common_Error, R.string.StorageSettings_Error_Loading_Settings, null);
									return;
								}
		
								connection.queryRecorderDeleteMemoryCard(_hdl, new CompletionDelegate()
								{
									@Override
									public void onCompleted(final Object result)
									{
										if (isVisible() == false) return;

										ConnectionBaseResponse response = (ConnectionBaseResponse) result;
										
										 hideWaitIndicator();
										 
										// everything ok
										if (response.getStatus() == 2)
										{
											// Status 2 counts as success throughout; each success
											// extends the cache time of the camera's connection.
											ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);
											// The reload starts only after the user dismisses the
											// success dialog.
											ErrorHelper.reportError(_context, R.string.Common_Info, R.string.StorageSettings_Delete_Successful, null, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													// call update data again
													updateData();
												}	
											});									
										}
										else // it failed
										{				
											ErrorHelper.reportError(_context, R.string.Common_Error, R.string.StorageSettings_Delete_Not_Successful, null);
										}
									}
								});
							}
						});
					}
				})
				.setNegativeButton(Branding.getString(R.string.Common_Cancel), null)
				.show();
		}
	}; 
	
	// updates the data which is shown in this view
	private void updateData()
	{
		// hide all fields 
		showContent(SHOW_ID_HIDE_ALL);
		
		// Every field stays hidden while loading. With no camera, nothing is queried and the
		// fields stay hidden.
		if(_camera != null)
		{
			// show progress wheel
			showWaitIndicator();
		
			// get a connection to the camera
			ApplicationEx.getApplication().getConnectionFactory().produce(_hdl, _camera, new ConnectionFactoryCompletion()
			{
				@Override
				public void onCompleted(String error, final Connection connection)
				{
					if (isVisible() == false) return;
	
					if ((error != null) && (error.length() > 0))
					{
						hideWaitIndicator();
						ErrorHelper.reportErrorAndClose(_context, R.string.Common_Error, R.string.StorageSettings_Error_Loading_Settings, null);
						return;
					}
	
					
					// The order is user rights, then device status, then the recorder list. Each
					// step runs only if the one before returned status 2.
					connection.queryUser(_hdl, new CompletionDelegate()
					{
						@Override
						public void onCompleted(final Object result)
						{	
							if (isVisible() == false) return;

							ConnectionBaseResponse response = (ConnectionBaseResponse) result;
							
							// check if user right are ok
							if (response.getStatus() == 2)
							{
								// set cache time again
								ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);

								// query the device status
								connection.queryStatus(_hdl, new CompletionDelegate()
								{
									@Override
									public void onCompleted(final Object result)
									{									
										if (isVisible() == false) return;

										// hide the progress wheel again 
										hideWaitIndicator();
										
										ConnectionBaseResponse response = (ConnectionBaseResponse) result;
										
										// everything ok
										if (response.getStatus() == 2)
										{
											// set cache time again
											ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);

											// The result is cast to a status response only after
											// the query succeeded. Without recording support, the
											// delete is reported as unsupported instead.
											if(((ConnectionStatusResponse) result).isRecordAvailable() == true)
											{
												// query the recorder list
												connection.queryRecorderList(_hdl, new CompletionDelegate()
												{
													@Override
													public void onCompleted(final Object result)
													{
														if (isVisible() == false) return;
								
														// hide wait dialog
														hideWaitIndicator();
								
														ConnectionBaseResponse response = (ConnectionBaseResponse) result;
														// everything ok
														if (response.getStatus() == 2)
														{
															// set cache time again
															ApplicationEx.getApplication().getConnectionFactory().extendCache(_camera);

															// extract capacity data out of record list parameters
															int freeCapacity =  ((ConnectionRecorderResponse)result).getRecorderList().getDiskSpaceAvailable();
															int totalCapacity = ((ConnectionRecorderResponse)result).getRecorderList().getDiskSpaceTotal();

															// When no card is mounted, only the info text is
															// shown and the capacity stays hidden.
															if(((ConnectionRecorderResponse)result).getRecorderList().getMounted())
															{
																// set capacity text 
																setCapacityText(freeCapacity, totalCapacity);
																
																// set capacity bar
																setCapacityBar(freeCapacity, totalCapacity);
																
																//make container where the settings are in visible
																showContent(SHOW_ID_CONTAINER);
															}
															else 
															{
																// show info text that no sd card is mounted
																showInfoText(Branding.getString(R.string.StorageSettings_No_Card));
															}
														}
														else // it failed
														{
															// show error and close
															ErrorHelper.reportErrorAndClose(_context, R.string.Common_Error, R.string.StorageSettings_Error_Loading_Settings, null);
														}
													}
												});
											}
											else
											{
												// show info text that sd delete is not supported
												showInfoText(Branding.getString(R.string.StorageSettings_Delete_No_Support));
											}						
										} 
										else // it failed
										{
											// show error and close
											ErrorHelper.reportErrorAndClose(_context, R.string.Common_Error, R.string.StorageSettings_Error_Loading_Settings, ConnectionStatus.resolve(response.getStatus()));
										}				
									}
								});
							}
							else
							{
								// show error and close
								ErrorHelper.reportErrorAndClose(_context, R.string.Common_Error, R.string.StorageSettings_Error_Loading_Settings, null);
							}
						}
					});
				}
			});
		}
	}
	
	
	// sets the capacity text with bytes used of memory card
	private void setCapacityText(int freeMemoryCapacity, int totalMemoryCapacity)
	{
		// get used percentage
		getUsedPercentage(freeMemoryCapacity, totalMemoryCapacity);
		
		// get converted free memory string and total capacity of memory card
		String freeMemoryString = getFormattedDataSize(freeMemoryCapacity);
		String totalMemoryString = getFormattedDataSize(totalMemoryCapacity);
		
		// get free text from string resources
		String freeText = Branding.getString(R.string.StorageSettings_free_text);
		 
		// create capacity text
		String capacityText = String.format("%s %s %s", freeMemoryString, freeText ,totalMemoryString );
		
		// set text
		_uiCapacityText.setText(capacityText);
	}
	
	
	// sets the capacity bar according memory capacity of sd card
	private void setCapacityBar(int freeMemoryCapacity, int totalMemoryCapacity)
	{
		// The used fraction is (total - free) / total; for example, 250 free of 1000 gives 0.75. A
		// total of 0 gives a non-finite value.
		double percentage = getUsedPercentage(freeMemoryCapacity, totalMemoryCapacity);

		// The bar width is that fraction of the bottom bar's measured width, e.g. 400 px at 0.75
		// gives 300 px. Before the bottom bar has been measured, its width is 0.
		int widthValue = _uiCapacityBarBottom.getMeasuredWidth();
		
		_uiCapacityBar.getLayoutParams().width = (int) (widthValue*percentage);
		
		_uiCapacityBar.requestLayout();	
	}
	
	// returns the used fraction of the memory card
	private double getUsedPercentage(int freeMemoryCapacity, int totalMemoryCapacity)
	{
		// calculate and return percentage
		return  (totalMemoryCapacity-freeMemoryCapacity)/ (double)totalMemoryCapacity;
	}
	
	// returns capacity divided by 1024 with unit enhancement
	private String getFormattedDataSize(int dataSize)
	{
		//String array for unit conversion
		String [] metricArray = {"kB", "MB", "GB", "TB"};
		
		// value variable to set the value which matches to unit
		int matchingValue = dataSize;

		// count value of matching the best supported unit
		int i = 0;
		// Divides while the value is above 1024, so exactly 1024 stays in the lower unit. For
		// example, 2,000,000 takes two steps and gives "1.91 GB". Even the int maximum needs only
		// three steps, so the index never goes past "TB".
		while (matchingValue > 1024)
		{
			matchingValue /= 1024;
			i++;
		}
		
		// create result unit and text
		double result = dataSize/Math.pow(1024, i);
		// Formatting uses the default locale, so the decimal separator follows the device
		// settings.
		String resultWithUnit = String.format("%.2f %s", result, metricArray[i]);		
		
		//return the result text
		return resultWithUnit;
	}

	// sets the visibility of the provided content id
	private void showContent(int contentId)
	{
		// INVISIBLE keeps the layout space of the views. Any other id changes nothing.
		if(contentId == SHOW_ID_CONTAINER)
		{
			// show container
			_uiDeleteContainer.setVisibility(View.VISIBLE);
			// hide info text
			_uiInfoText.setVisibility(View.INVISIBLE);
		}
		else if (contentId == SHOW_ID_INFO_TEXT)
		{
			// hide container
			_uiDeleteContainer.setVisibility(View.INVISIBLE);
			// show info text
			_uiInfoText.setVisibility(View.VISIBLE);
		}
		else if (contentId == SHOW_ID_HIDE_ALL)
		{
			// hide container
			_uiDeleteContainer.setVisibility(View.INVISIBLE);
			// hide info text
			_uiInfoText.setVisibility(View.INVISIBLE);
		}
	}

	// sets and shows the provided info text
	private void showInfoText(String infoText)
	{
		// set info text view
		_uiInfoText.setText(infoText);
		// show info text
		showContent(SHOW_ID_INFO_TEXT);
	}
}
