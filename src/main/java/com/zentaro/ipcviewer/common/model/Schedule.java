/*
 * Holds a weekly on/off timetable of 7 days by 96 quarter-hours and converts it between three
 * forms: a boolean grid, packed ints (three 32-bit words per day) and a stream of name/value
 * pairs. encode writes one pair per quarter-hour, keyed "scheduleTime_<day>_<quarter>", and then
 * an end-marker pair. The stream constructor reads pairs until hasData() is false and passes
 * matching keys through addTime back into the grid. Every constructor leaves the grid sized
 * NUMBEROFDAYS by NUMBEROFQUARTERS.
 */
package com.zentaro.ipcviewer.common.model;

import com.google.gson.annotations.Expose;
import com.zentaro.ipcviewer.common.compat.NameValuePair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Schedule
{
	/**
	 * Indexed [day][quarter]; the packed-int and pair forms both map onto this grid.
	 */
	@Expose
    private boolean _timetable[][];

    @Expose
    public static final int NUMBEROFDAYS       = 7;
    /**
     * Both operands are compile-time constants, so this is 96 / 32 = 3 ints per day even though
     * NUMBEROFQUARTERS is declared below; the packing only covers every quarter because 96 is a
     * multiple of 32.
     */
    @Expose
    public static final int NUMBEROFINTSPERDAY = Schedule.NUMBEROFQUARTERS / 32;
    @Expose
    public static final int NUMBEROFQUARTERS   = 24 * 4;

	@Expose
    private static final String KEY_HEADER      = "scheduleTime";
	@Expose
    private static final String SEPERATOR=        "_";


 	public Schedule()
	{
        _timetable = new boolean[NUMBEROFDAYS][NUMBEROFQUARTERS];
	};


	/**
	 * Keys that do not start with KEY_HEADER are skipped, and quarters never mentioned in the
	 * stream stay false.
	 */
	public Schedule(ObjectInputStream in) throws IOException
	{
        this();
		if (in == null)
			throw new NullPointerException();

		_timetable = new boolean[NUMBEROFDAYS][NUMBEROFQUARTERS];
		while (true)
		{
			NameValuePair pair = new NameValuePair(in);
			if (pair.hasData() == false)
				break;

			if (pair.getName().startsWith(KEY_HEADER))
				addTime(pair.getName(), pair.getValue());
		}
	};


	/**
	 * Expects exactly 7 rows of 3 ints each and throws otherwise; bit b of int i in a row sets
	 * quarter i * 32 + b.
	 */
	public Schedule(int[][] values) throws Exception
	{
		if (values == null)
			throw new NullPointerException();

        if (values.length != NUMBEROFDAYS)
			throw new ArrayIndexOutOfBoundsException();

        for (int i = 0; i < NUMBEROFDAYS; i++)
            if (values[i].length != NUMBEROFINTSPERDAY)
				throw new ArrayIndexOutOfBoundsException();

        // each int holds 32 quarter-hour flags, one per bit
        boolean[][] daysIn32bit = new boolean[NUMBEROFDAYS][NUMBEROFQUARTERS];
        for (int day = 0; day < NUMBEROFDAYS; day++)
		{
            for (int intInDay = 0; intInDay < NUMBEROFINTSPERDAY; intInDay++)
			{
				for (int bitInInt = 0; bitInInt < 32; bitInInt++)
				{
                    // For example, values[0][1] == 2 has only bit 1 set, so day 0, quarter 33
                    // becomes true.
                    daysIn32bit[day][intInDay * 32 + bitInInt] = (values[day][intInDay] & (1 << bitInInt)) != 0;
                }
            }
		}
        this._timetable = daysIn32bit;
	}


	/**
	 * Writes 7 * 96 = 672 pairs in day-then-quarter order, whatever their values.
	 */
	public void encode(ObjectOutputStream stream) throws IOException
	{
		if (stream == null)
			throw new NullPointerException();

        for (int day = 0; day < NUMBEROFDAYS; day++)
		{
			for (int quarter = 0; quarter < NUMBEROFQUARTERS; quarter++)
			{
				NameValuePair pair = new NameValuePair(getKeyString(day, quarter), Boolean.toString(_timetable[day][quarter]));
				pair.encode(stream);
			}
		}
		// This default-constructed pair closes the list and serves as the end marker that the
		// stream constructor stops on.
		NameValuePair pair = new NameValuePair();
		pair.encode(stream);
	}

	private void addTime(String key, String value)
	{
		if (key == null || value == null)
			return;

		// "scheduleTime_2_17" splits into ["scheduleTime", "2", "17"], giving day 2 and quarter
		// 17.
		String[] keyParts = key.split(SEPERATOR);
		if (keyParts == null)
			return;

		if(keyParts.length>2)
		{
            int day     = Integer.parseInt(keyParts[1]);
            int quarter = Integer.parseInt(keyParts[2]);

            // A day or quarter outside the grid is dropped. Only a case-insensitive "true" sets
            // the flag, and any other text clears it.
            if(day >= 0 && day < NUMBEROFDAYS && quarter >= 0 && quarter < NUMBEROFQUARTERS)
				_timetable[day][quarter] = Boolean.parseBoolean(value);
		}
	}

    private String getKeyString(int day, int quarter)
	{ 
		return KEY_HEADER+SEPERATOR +day +SEPERATOR+quarter;	
	}


	public Schedule(boolean[][] schedule)
	{
        if (schedule == null)
			throw new NullPointerException();

		_timetable = new boolean[NUMBEROFDAYS][NUMBEROFQUARTERS];
		setTimetable(schedule);
	}


	public boolean[][] getTimetable()
	{ 
		// Returns the live grid, so a caller's writes change this schedule; getTimetableCopy gives
		// a detached copy.
		return _timetable;
	}


	public boolean[][] getTimetableCopy()
	{
        boolean[][] timetableCopy = new boolean[NUMBEROFDAYS][NUMBEROFQUARTERS];
        for (int day = 0; day < NUMBEROFDAYS; day++)
            for (int quarter = 0; quarter < NUMBEROFQUARTERS; quarter++)
                timetableCopy[day][quarter] = _timetable[day][quarter];

		return timetableCopy;
	}


	public boolean[] getTimeTableByDay(int day)
	{ 
        // An out-of-range day gives null instead of throwing; the row returned is the live one.
        if (day < 0 || day >= _timetable.length)
			return null;

		return _timetable[day];
	}


	public int[][] getTimetableInt()
	{
        if(_timetable == null)
			return null;


        int integerArray[][] = new int[NUMBEROFDAYS][NUMBEROFINTSPERDAY];
		for (int day = 0; day < integerArray.length; day++)
		{
            for (int integer = 0; integer < integerArray[day].length; integer++)
			{
				integerArray[day][integer] = 0;
                for (int bit = 0; bit < 32; bit++)
                    integerArray[day][integer] |= _timetable[day][integer * 32 + bit] ? (1 << bit) : 0;
			}
		}

		return integerArray;
	}


	public void setTimetable(boolean[][] schedule)
	{
        if (schedule == null)
			throw new NullPointerException();

        // A schedule with the wrong number of days, or any day of the wrong length, is ignored
        // without error and leaves the grid unchanged.
        if (schedule.length != _timetable.length)
			return;

		for (int day = 0; day < schedule.length; day++)
            if (schedule[day].length != _timetable[day].length)
				return;

        for (int day = 0; day < NUMBEROFDAYS; day++)
            for (int quarter = 0; quarter < NUMBEROFQUARTERS; quarter++)
                _timetable[day][quarter] = schedule[day][quarter];
	}
}
