/*
 * Holds one sleep schedule: sleep and wake clock times plus a date.
 */
package com.ixdenix.imu.database;

public class SleepData
{
	public long date;
	public int sleepHour;
	public int sleepMinute;
	public int wakeHour;
	public int wakeMinute;
}
