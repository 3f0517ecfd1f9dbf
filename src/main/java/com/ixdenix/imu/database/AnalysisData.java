/*
 * Plain holder for one day's results; querySport fills step, kilometer and calories, while
 * querySleep fills shallow and deep.
 */
package com.ixdenix.imu.database;

public class AnalysisData {
	public int step;
	public float kilometer;
	public float calories;
	public float shallow;
	public float deep;
}
