/*
 * Lets the user edit a camera's weekly on/off timetable for either its alarm or its FTP schedule.
 * The camera index and schedule type come from the launching intent. onCreate resolves the
 * Schedule, takes its timetable into _timetable and binds it to a GridView through
 * EditScheduleAdapter. The grid is eight cells wide, and its first row and first column act as
 * toggles for a whole column, a whole row or the full table. Each click changes _timetable in
 * place and refreshes the adapter, and only the Save menu item hands _timetable back to the
 * schedule before the activity closes.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.Model;
import com.zentaro.ipcviewer.common.model.Schedule;
import com.zentaro.ipcviewer.common.userinterface.adapters.EditScheduleAdapter;

public class EditScheduleActivity  extends BaseActivity
{
	private View _viewLegendActive;
	private View _viewLegendInactive;
	private TextView _literalLegendActive;
	private TextView _literalLegendInactive;
	
    public static final String EXTRA_CAMERAIDX = "c";
    public static final String EXTRA_SCHEDULETYPE = "s";
    public static final int SCHEDULETYPE_ALARM = 0;
    public static final int SCHEDULETYPE_FTP = 1;

    private Model _model;
    private Camera _camera;
    private int _scheduleType;
    private EditScheduleAdapter _scheduleAdapter;
	private Schedule _schedule;
	private GridView _mainGridView;
	/**
	 * Indexed [column][line] as laid out in the grid: the first index runs up to
	 * Schedule.NUMBEROFDAYS and the second up to Schedule.NUMBEROFQUARTERS.
	 */
	private boolean[][] _timetable;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FrameLayout content = (FrameLayout) findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_edit_schedule, content);

		//get relevant data
		_model = ApplicationEx.getApplication().getModel();
		// The index read from the intent selects the camera from the model's camera list, with -1
		// as the default when the extra is absent.
		_camera = _model.getCameras().get(getIntent().getIntExtra(EXTRA_CAMERAIDX, -1));
		_scheduleType = getIntent().getIntExtra(EXTRA_SCHEDULETYPE, -1);
				
		// Any other schedule type leaves _schedule null, so no timetable or adapter is built and
		// the grid is given a null adapter.
		switch(_scheduleType){
			case SCHEDULETYPE_ALARM:
				_schedule = _camera.getAlarmSettings().getSchedule();
				break;
			case SCHEDULETYPE_FTP:
				_schedule = _camera.getFtpSettings().getSchedule();	
				break;
			default:
				// not implemented
				break;
		}
		
		//build data model used within grid view
		if(_schedule != null)
		{
			// Edits go to this array rather than to the schedule; they reach the schedule only
			// through setTimetable in goSave, so leaving without saving discards them.
			_timetable = _schedule.getTimetableCopy();
			_scheduleAdapter = new EditScheduleAdapter(this, _timetable);
		}
		
		// attach data model to grid view
		_mainGridView = (GridView) findViewById(R.id.timeTable);
		_mainGridView.setOnItemClickListener(listClicked);
		_mainGridView.setAdapter(_scheduleAdapter);
		
		_viewLegendActive = findViewById(R.id.legendViewActive);
		_viewLegendInactive = findViewById(R.id.legendViewInactive);
		_literalLegendActive = (TextView) findViewById(R.id.legendLiteralActive);
		_literalLegendInactive = (TextView) findViewById(R.id.legendLiteralInactive);
		
		_viewLegendActive.setBackgroundResource(R.color.common_legend_field_dark);
		_viewLegendInactive.setBackgroundResource(R.color.common_legend_field_bright);
		_literalLegendActive.setText(Branding.getString(R.string.Legend_Active));
		_literalLegendInactive.setText( Branding.getString(R.string.Legend_Inactive));
	}
	
	private AdapterView.OnItemClickListener listClicked = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// 'size -1' represents the column AND line used for completion fields
			int column = position % 8;
			int line = position / 8;
			
			if (line > 0 && column > 0)
			{
				_timetable[column-1][line-1] = !_timetable[column-1][line-1];
			}
			else if (line == 0 && column > 0)
			{
				// Header toggles switch every cell off when all of them are already on, and
				// otherwise switch every cell on.
				setColumnComplete(column-1, !isColumnCompleteOn(column-1));
			}
			else if (column == 0 && line > 0)
			{
				setRowComplete(line-1, !isRowCompleteOn(line-1));
			} 
			else
			{
				setTableComplete(!isTableCompleteOn());
			}
						
			 // The array was changed directly, so the adapter is told to redraw.
			 _scheduleAdapter.notifyDataSetChanged();
		}
	};
	
	private void setRowComplete(int line, boolean onOff)
	{
		for (int i=0;i<Schedule.NUMBEROFDAYS;i++) _timetable[i][line] = onOff; 
	}
	
	private void setColumnComplete(int column, boolean onOff)
	{
		for (int i=0;i<Schedule.NUMBEROFQUARTERS;i++) _timetable[column][i] = onOff; 
	}
	
	private void setTableComplete(boolean onOff)
	{
		for (int x = 0;x<Schedule.NUMBEROFDAYS;x++)
			for (int y=0;y<Schedule.NUMBEROFQUARTERS;y++)
				_timetable[x][y] = onOff; 
	}
	
	private boolean isRowCompleteOn(int line)
	{
		boolean result = true;
		
		for (int i=0;i<Schedule.NUMBEROFDAYS;i++) 
		{
			// Non-short-circuit AND over every day for this line, so the result is true only if
			// all of its cells are on.
			result = result & _timetable[i][line]; 
		}
		
		return result; 
	}
	
	private boolean isColumnCompleteOn(int column)
	{
		boolean result = true;
		
		for (int i=0;i<Schedule.NUMBEROFQUARTERS;i++) 
		{
			result = result & _timetable[column][i]; 	
		}
		
		return result; 
	}
	
	private boolean isTableCompleteOn()
	{
		boolean result = true;
		
		for (int x = 0;x<Schedule.NUMBEROFDAYS;x++)
			for (int y=0;y<Schedule.NUMBEROFQUARTERS;y++)
			{
				result = result & _timetable[x][y]; 
			}
		
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_edit_legacy, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Save is enabled unconditionally every time the menu is prepared.
		menu.findItem(R.id.mnuSave).setEnabled(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.mnuSave)
		{
			goSave();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void goSave()
	{
		// The edited array is handed to the schedule only here, and the activity then closes.
		_schedule.setTimetable(_timetable);
		finish();
	}
}
