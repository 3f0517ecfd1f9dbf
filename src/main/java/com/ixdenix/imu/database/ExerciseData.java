package com.ixdenix.imu.database;

/**
 * database exercise data structure
 */
public class ExerciseData {
	
	public long date;
	/**
	 * Nothing here allocates or sizes steps; it starts out null.
	 */
	public int[] steps;
}
