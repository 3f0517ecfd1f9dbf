/*
 * Shows one week of sleep as a seven-slot bar chart with total, shallow and deep sums. A week runs
 * Sunday to Saturday but is clipped to the month it falls in. onCreateView sets startTime and
 * endTime to the current week, and each bar flip moves that window, refreshes the ribbon and
 * starts a QueryThread. The thread rebuilds datas and the three sums day by day, either from
 * cached AnalysisLog rows or through querySleep, then posts MSG_DATA_INIT so the handler shows the
 * numbers and animates the bars. threadRunning and lastFilpTime keep flips from overlapping a
 * running query.
 */
package com.ixdenix.bracelet.sleep;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdenix.bracelet.R;
import com.ixdenix.bracelet.widget.ImuBarView;
import com.ixdenix.imu.database.AnalysisData;
import com.ixdenix.imu.database.AnalysisLog;
import com.ixdenix.imu.database.ExerciseLog;
import com.ixdenix.imu.database.SleepData;
import com.ixdenix.imu.database.SleepLog;
import com.ixdenix.util.Config;
import com.ixdenix.util.SleepDataCalculation;
import com.ixdenix.util.util;
import com.ixdenix.widget.CustomTextView;

import java.util.Calendar;

public class SleepWeekFragment extends Fragment {
	private CustomTextView ribbonZH,ribbonUS;
	private View rulerView;
	private ImuBarView weekBarView;
	private CustomTextView totalTxt,shallowTxt,deepTxt;
	/**
	 * Sums rebuilt from zero on every query; after each day is added, totalTime is reset to
	 * shallowTime+deepTime.
	 */
	private float totalTime,shallowTime,deepTime;
	/**
	 * One entry per day of the current window, so it holds fewer than seven values when the week
	 * is clipped at a month edge.
	 */
	private float []datas;
	private SleepActivity mActivity;
	private Config mConfig;
	
	/**
	 * Set by QueryThread when it starts and cleared by the handler; while it is true, flips are
	 * ignored.
	 */
	private boolean threadRunning=false;
	/**
	 * Time in milliseconds of the last accepted flip, used for the one-second debounce.
	 */
	private long lastFilpTime=0;
	/**
	 * Window bounds; the date helpers below change these calendars in place as well as returning
	 * them.
	 */
	private Calendar startTime=util.getCustomCalendar(Calendar.getInstance());
	private Calendar endTime=util.getCustomCalendar(Calendar.getInstance());
	private SleepDataCalculation sleepCal=new SleepDataCalculation();
	
	private static final int MSG_DATA_INIT=0;
	
	/**
	 * A Handler built without a Looper argument binds to the creating thread's looper, so the view
	 * updates here run there and not on the worker thread.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_DATA_INIT:
					// Each return in QueryThread.run sends this message first, so the loading
					// state and threadRunning are reset even when the query stops early with
					// partial sums.
					mActivity.stopQuery();
					threadRunning=false;
					totalTxt.setText(String.format("%.2f", totalTime));
					shallowTxt.setText(String.format("%.2f", shallowTime));
					deepTxt.setText(String.format("%.2f", deepTime));

					weekBarView.initData(datas, 8, mActivity.getString(R.string.sleep_goal_txt));
					// Grows the bars from zero to full scale over 500 ms, undoing the collapse
					// started by a flip.
					ObjectAnimator barAnimation= ObjectAnimator.ofFloat(weekBarView, "scale", 0.f,1.f).setDuration(500);
					barAnimation.start();

					break;
			
			}
		}
	};
	

	private void setRibbonData(){
		// The format receives the week start three times, then the week end, then the start's
		// week-of-month number.
		String zhStr=getString(R.string.week_format_sleep_zh,startTime,startTime,startTime,endTime,startTime.get(Calendar.WEEK_OF_MONTH));
		String usStr=getString(R.string.week_format_sleep_us,startTime,startTime,startTime,endTime,startTime.get(Calendar.WEEK_OF_MONTH));

		ribbonZH.setText(zhStr);
		ribbonUS.setText(usStr);
	}

	// Moves to the first day of the week, but not before the first day of the month
	private Calendar getFirstOfWeek(Calendar calendar){
		int dayOfMonth=calendar.get(Calendar.DAY_OF_MONTH);
		// Offset back to the start of the week (0 or negative)
		int weekStartOffset=1-calendar.get(Calendar.DAY_OF_WEEK);
		// weekStartOffset is 0 on the first day of the week, so that day stays put. For a day-4 date on
		// the 10th the offset is -3, giving the 7th; on the 3rd, -3 would leave the month, so the
		// 1st is used.
		if(dayOfMonth>-weekStartOffset){
			calendar.add(Calendar.DAY_OF_MONTH, weekStartOffset);
			
		}else{
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}

		return calendar;
	}
	
	// Moves to the last day of the week, but not past the last day of the month
	private Calendar getLastDayOfWeek(Calendar calendar){
		// Works on a clone so that finding the month end leaves the argument untouched; 1st, plus
		// one month, minus one day gives the last day, e.g. Feb 10 of a leap year gives Feb 29.
		Calendar calendarTmp=(Calendar)calendar.clone();
		calendarTmp.set(Calendar.DAY_OF_MONTH,1);
		calendarTmp.add(Calendar.MONTH, 1);
		calendarTmp.add(Calendar.DAY_OF_MONTH, -1);
		
		// Example: a Wednesday (DAY_OF_WEEK 4) on the 10th of a 30-day month gives cntDay 20 and
		// dayWeek 3, so the end is the 13th; on the 28th, cntDay is 2, so the end is clipped to
		// the 30th.
		int cntDay=calendarTmp.get(Calendar.DAY_OF_MONTH)-calendar.get(Calendar.DAY_OF_MONTH);
		int dayWeek=7-calendar.get(Calendar.DAY_OF_WEEK);

		if(cntDay>=dayWeek){
			calendar.add(Calendar.DAY_OF_MONTH, dayWeek);
		}else{
			calendar.set(Calendar.DAY_OF_MONTH,calendarTmp.get(Calendar.DAY_OF_MONTH));
		}
		
		return calendar;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {  
		View view=inflater.inflate(R.layout.exercise_fragment, container, false);
		
		initStepData(view);
		
		weekBarView=(ImuBarView)view.findViewById(R.id.bar_view);		
		// Seven slots, one per weekday, even when datas is shorter.
		weekBarView.setNumbres(7);
		
		ribbonZH=(CustomTextView)view.findViewById(R.id.ribbon_zh);
		ribbonUS=(CustomTextView)view.findViewById(R.id.ribbon_us);
		
		rulerView=view.findViewById(R.id.ruler);
		rulerView.setVisibility(View.INVISIBLE);

		// init start time and end time using current date
		startTime=getFirstOfWeek(startTime);
		endTime=getLastDayOfWeek(endTime);
		
		// init ribbon info according start time and end time
		setRibbonData();
		
		mActivity=(SleepActivity)getActivity();
		mConfig=new Config(getActivity());
				
		weekBarView.registerFlipCallback(new ImuBarView.BarViewFlip(){
			@Override
			public void onBarFlip(boolean isLeftFlip) {
				// Limit the count of clicking
				Calendar calendarCurr=Calendar.getInstance();
				// A flip that comes less than 1000 ms after the last accepted one is dropped.
				if(calendarCurr.getTimeInMillis()-lastFilpTime<1000){	
					return;
				}else if(threadRunning){
					return;
				}
					
				lastFilpTime=calendarCurr.getTimeInMillis();
				
				// A left flip moves to the later week and a right flip to the earlier one.
				if(isLeftFlip){
					afterStartDate();	
				}else{
					beforeStartDate();
				}
				
				// Set header
				setRibbonData();
				
				// Reload data
				mActivity.startQuery();
				new QueryThread().start();
				
				// Animating scale from 0 to 0 flattens the bars at once and keeps them hidden
				// until the handler grows them again.
				ObjectAnimator barAnimation= ObjectAnimator.ofFloat(weekBarView, "scale", 0.f,0.f).setDuration(100);
				barAnimation.start();

			}

		});

		return view;
	}	

    @Override    
    public void onResume() {    
        super.onResume(); 
		// Each resume reloads the window that is currently selected.
		mActivity.startQuery();
		new QueryThread().start();
    }

	private void afterStartDate(){
		Calendar calendarTmp=(Calendar)startTime.clone();
		calendarTmp.set(Calendar.DAY_OF_MONTH,1);
		calendarTmp.add(Calendar.MONTH, 1);

		calendarTmp.add(Calendar.DAY_OF_MONTH, -1);
		// cntDay is the number of days left in the month after startTime.
		int cntDay=calendarTmp.get(Calendar.DAY_OF_MONTH)-startTime.get(Calendar.DAY_OF_MONTH);
		// With fewer than seven days left, the current week already ends at the month's last day,
		// so the next window starts on the 1st of the following month.
		if(cntDay<7){
			startTime.set(Calendar.DAY_OF_MONTH,1);
			startTime.add(Calendar.MONTH, 1);
			
		}else{
			// Moves to the next Sunday, e.g. a Wednesday 1st (DAY_OF_WEEK 4) advances by 4 to
			// Sunday the 5th.
			startTime.add(Calendar.DAY_OF_MONTH, 7-(startTime.get(Calendar.DAY_OF_WEEK)-1));

		}
		
		// Fill endTime
		endTime=(Calendar)startTime.clone();
		endTime=getLastDayOfWeek(endTime);

	}

	private void beforeStartDate(){
		int currDay=startTime.get(Calendar.DAY_OF_MONTH);
		
		// Fill startTime
		if(currDay==1){
			startTime.add(Calendar.DAY_OF_MONTH, -1);
			startTime=getFirstOfWeek(startTime);
		}else if(currDay<=7){
			startTime.set(Calendar.DAY_OF_MONTH,1);
		}else{
			// Past the 7th, startTime is always a Sunday, since it is only ever set to the 1st or
			// a Sunday, so subtracting seven reaches the previous Sunday in the same month.
			startTime.add(Calendar.DAY_OF_MONTH, -7);
		}
		
		// Fill endTime
		endTime=(Calendar)startTime.clone();
		endTime=getLastDayOfWeek(endTime);

	}

	/**
	 * Reuses the exercise layout's three summary panels, relabelled as total, shallow and deep,
	 * and keeps their data text views for the handler.
	 */
	private void initStepData(View view){

		ImageView ribbon=(ImageView)view.findViewById(R.id.ribbon);
		ImageView ribbonLeft=(ImageView)view.findViewById(R.id.ribbon_left);
		ImageView ribbonRight=(ImageView)view.findViewById(R.id.ribbon_right);
		
		ribbon.setImageResource(R.drawable.sleep_ribbon);	
		ribbonLeft.setImageResource(R.drawable.sleep_ribbon_left);
		ribbonRight.setImageResource(R.drawable.sleep_ribbon_right);
        
		View stepView=view.findViewById(R.id.step);
		View KMView=view.findViewById(R.id.kilometer);
		View CaloriesView=view.findViewById(R.id.calories);
		
		CustomTextView txt=(CustomTextView)stepView.findViewById(R.id.summary_en);
		txt.setText(getString(R.string.sleep_week_total_en));	
		CustomTextView txt1=(CustomTextView)stepView.findViewById(R.id.summary_zh);
		txt1.setText(getString(R.string.sleep_week_total_zh));	
		totalTxt=(CustomTextView)stepView.findViewById(R.id.data);
		
		CustomTextView txt2=(CustomTextView)KMView.findViewById(R.id.summary_en);
		txt2.setText(getString(R.string.sleep_week_shallow_en));	
		CustomTextView txt3=(CustomTextView)KMView.findViewById(R.id.summary_zh);
		txt3.setText(getString(R.string.sleep_week_shallow_zh));
		shallowTxt=(CustomTextView)KMView.findViewById(R.id.data);

		CustomTextView txt4=(CustomTextView)CaloriesView.findViewById(R.id.summary_en);
		txt4.setText(getString(R.string.sleep_week_deep_en));	
		CustomTextView txt5=(CustomTextView)CaloriesView.findViewById(R.id.summary_zh);
		txt5.setText(getString(R.string.sleep_week_deep_zh));
		deepTxt=(CustomTextView)CaloriesView.findViewById(R.id.data);
		
	}	

	// The thread and the handler read through mActivity, not getActivity() or getString(), which
	// fail once the user has left the tab.
	class QueryThread extends Thread{
		@Override
		public void run(){
			super.run();	

			threadRunning=true;
			
			// Day count, inclusive; both ends lie in the same month, e.g. the 7th to the 13th
			// gives 7, and a clipped 1st to 3rd gives 3.
			int interval=endTime.get(Calendar.DAY_OF_MONTH)-startTime.get(Calendar.DAY_OF_MONTH)+1;
						
			String startStr=mActivity.getString(R.string.date_format2,startTime,startTime,startTime,startTime,startTime);
			Log.v("ddd","str1 "+startStr);
			String endStr=mActivity.getString(R.string.date_format2,endTime,endTime,endTime,endTime,endTime);
			Log.v("ddd","str2 "+endStr+"   "+interval);
			
			totalTime=0;
			shallowTime=0;
			deepTime=0;

			// A new array for each run; the handler reads whichever array was assigned last.
			datas=new float[interval];
			for(int i=0;i<interval;i++){
				datas[i]=0;
			}
			
			// Days that are not before this calendar are computed fresh and never read from or
			// written to the cache.
			Calendar currentCalendar=util.getCustomCalendar(Calendar.getInstance());
			Calendar queryCalendar=(Calendar)startTime.clone();

			for(int i=0;i<interval;i++){
				String dailyStr=mActivity.getString(R.string.date_format2,queryCalendar,queryCalendar,queryCalendar,queryCalendar,queryCalendar);
				Log.v("ddd","str "+dailyStr);
				
				// Sleep record of the previous day
				Calendar queryCalendar2=(Calendar)queryCalendar.clone();
				queryCalendar2.add(Calendar.DAY_OF_MONTH, -1);
				SleepData sleep=SleepLog.querySleep(mActivity,queryCalendar2.getTimeInMillis());
				// Null only without a context: a day with no record stored gets the default times.
				if(sleep==null){
					mHandler.sendEmptyMessage(MSG_DATA_INIT);
					return;
				}
				
				// Query without analysis
				if(!queryCalendar.before(currentCalendar)){
					if(false==querySleep(i,queryCalendar,sleep,false)){
						mHandler.sendEmptyMessage(MSG_DATA_INIT);
						return;
					}
				// Query with analysis
				}else{
					AnalysisData s=AnalysisLog.querySleep(mActivity,queryCalendar.getTimeInMillis());
					if(s==null){
						mHandler.sendEmptyMessage(MSG_DATA_INIT);
						return;
					}
					// A shallow value of -1 marks a stored day that has not been analysed yet.
					if(-1==s.shallow){
						// Need to do analysis
						if(false==querySleep(i,queryCalendar,sleep,true)){
							mHandler.sendEmptyMessage(MSG_DATA_INIT);
							return;
						}
					}else{
						// Already analysed
						shallowTime+=s.shallow;
						deepTime+=s.deep;
						totalTime=shallowTime+deepTime;
						datas[i]=s.shallow+s.deep;
					}
				}

				// Moves to the next day; queryCalendar2 is rebuilt from it on the next pass.
				queryCalendar.add(Calendar.DAY_OF_MONTH, 1);

			}
			
			mHandler.sendEmptyMessage(MSG_DATA_INIT);
		}
	}

	private boolean querySleep(int index,Calendar curr,SleepData lastSleep,boolean isNeedDB){
		// A null result makes the caller stop the whole query; a first element of -1 leaves this
		// day at zero but still counts as success.
		int []result=ExerciseLog.querySleepByday(mActivity, curr,lastSleep);
		float temShallow=0;
		float temDeep=0;
		if(null!=result){
			if(-1!=result[0]){
				
				SleepDataCalculation.OutputData out=sleepCal.calcuSleepData(result);

				// Each sleep count from the calculation is divided by 12 to give the value that is
				// summed and shown.
				temShallow=out.num_shllow_sleep_time/(float)12;
				temDeep=out.num_deep_sleep_time/(float)12;
				datas[index]=temShallow+temDeep;
				
				shallowTime+=temShallow;
				deepTime+=temDeep;
				totalTime=shallowTime+deepTime;

			}

			// When result[0] was -1, zeros are stored here, so a later run reads those zeros from
			// the cache instead of recomputing the day.
			if(isNeedDB==true){
				// Results are cached only when the full day, one day after its start, falls at
				// or before the last sync. This keeps partly synced days from being frozen.
				if(curr.getTimeInMillis()+DateUtils.DAY_IN_MILLIS<=mConfig.getLastSync()){
					AnalysisLog.addSleep(mActivity, temShallow, temDeep, curr.getTimeInMillis());
				}
			}
	
			return true;
		}
		
		return false;
		
	}

}
