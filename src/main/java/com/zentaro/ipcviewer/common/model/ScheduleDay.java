package com.zentaro.ipcviewer.common.model;

/**
 * Day indices of a schedule timetable (int[7][3]), Sunday first.
 */
public class ScheduleDay {
    public static final int SUN = 0;
    public static final int MON = 1;
    public static final int TUE = 2;
    public static final int WED = 3;
    public static final int THU = 4;
    public static final int FRI = 5;
    public static final int SAT = 6;
}
