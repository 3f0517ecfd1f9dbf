/*
 * Stores five-minute sample values in an hourly table behind a content provider and reads them
 * back for display, upload and sleep views. Each row holds twelve five-minute slots and the hour's
 * start time in epoch milliseconds. addPedometerData spreads a run of samples across hour rows: it
 * updates the row of a partly filled first hour and inserts the rest. Reads go through
 * querySportData, whose rows feed uploadData (runs of consecutive valid slots),
 * querySportDataForUI (a flat day array) and querySleepData (the slots between a sleep time and a
 * wake time). Those three skip slots holding -1 when they build results.
 */
package com.ixdenix.imu.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.ixdenix.bracelet.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Defines table and column names for the exercise database.
 */
public final class ExerciseLog {
    // For providers
    public static final String AUTHORITY="com.ixdenix.imu.database";

    /**
     * Row schema: data0..data11 are the twelve five-minute slots of one hour, and DATE is that
     * hour's start time.
     */
    public static final class Exercise implements BaseColumns {
        public static final String TABLE_NAME = "exerciselog";
        private static final String PATH_EXERCISE = "/exercise";
        public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+PATH_EXERCISE);      
        
        public static final String [] DATAS = new String[] {"data0","data1","data2","data3","data4","data5","data6","data7","data8","data9","data10","data11"};        
        // The date column contains the date that the content was added.
        public static final String DATE = "date";
    
        public static final String FIRST = "first";        
        public static final String SECOND = "second";
    }

    /**
     * Only _ID is needed to find an hour's existing row and then update it by id.
     */
    private static final String [] EXERCISE_PROJECTION = new String[] {
        ExerciseLog.Exercise._ID };

    /**
     * Column order matters: readers take slot i from cursor column i and the date from column 12.
     */
    private static final String [] DAYS_EXERCISE_PROJECTION = new String[] {
    ExerciseLog.Exercise.DATAS[0],ExerciseLog.Exercise.DATAS[1],ExerciseLog.Exercise.DATAS[2],ExerciseLog.Exercise.DATAS[3],
    ExerciseLog.Exercise.DATAS[4],ExerciseLog.Exercise.DATAS[5],ExerciseLog.Exercise.DATAS[6],ExerciseLog.Exercise.DATAS[7],    
    ExerciseLog.Exercise.DATAS[8],ExerciseLog.Exercise.DATAS[9],ExerciseLog.Exercise.DATAS[10],ExerciseLog.Exercise.DATAS[11],    
    ExerciseLog.Exercise.DATE};
    
    /**
     * States of the run scanner in uploadData. INIT holds before any slot and after a gap between
     * rows, VALID inside a run of non -1 slots, and INVALID after a -1 slot.
     */
    private static final int INIT=0;
    private static final int VALID=1;
    private static final int INVALID=2;
      
    /**
     * Rows are keyed by the exact hour-start timestamp, so lookups compare DATE for equality. The
     * range form below is half-open: start inclusive, end exclusive.
     */
    private static final String EXERCISE_ID_SELECTION = ExerciseLog.Exercise.DATE + " = ?" ;
    private static final String DAYS_EXERCISE_ID_SELECTION = ExerciseLog.Exercise.DATE + " >= ?  and "+
    ExerciseLog.Exercise.DATE + " < ?" ;
       
    
    /**
     * 1000 slots of 300,000 ms give 300,000,000 ms, which still fits an int. addList uses it as
     * the start-time step between chunks.
     */
    private static final int INTERVAL = 5*60*1000*1000;   // MAX_LENGTH 个5分钟数据的时长(毫秒)
    
    private static final int ONE_HOUR_MILLISECOND = 60*60*1000;   //milli 
    /**
     * Longest steps array that addList puts into one ExerciseData.
     */
    private static final int MAX_LENGTH = 1000; //最大长度
    
    /**
     * Slots per hour row: 60 minutes divided by 5.
     */
    private static final int TOTAL_DATAS = 12;

    private static final String EXERCISE_SORT = ExerciseLog.Exercise.DATE
            + " ASC";
    
    /**
     * Inserts a new hour row. Slots start..start+length-1 take data[offset..offset+length-1].
     * Returns null without inserting when start is 12 or more. length is clipped so no slot past
     * data11 is written: start 9 with length 5 writes only slots 9, 10 and 11.
     */
    private static Uri addExercise(Context context,  int start, int [] data, int offset, int length,long date ) 
    {  
    	if(start >= TOTAL_DATAS)
    		return null;
    	    	
    	if(length > TOTAL_DATAS - start)
    		length = TOTAL_DATAS - start;
    	    	
        ContentResolver resolver = context.getContentResolver();
        
        // Capacity covers the slot values plus DATE.
        ContentValues values = new ContentValues(length+1);
        for(int i = 0; i < length; i++)
        	values.put(ExerciseLog.Exercise.DATAS[start + i], data[offset + i]);
        
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(date);
        // The formatted date only feeds the log line below.
        String dbtest = context.getString(R.string.date_format2,
        		ca, ca, ca, ca, ca,ca) ;
        Log.v("ddd","add date is "+dbtest+"   "+length);        
        
        values.put(ExerciseLog.Exercise.DATE, date);
        
        return resolver.insert(ExerciseLog.Exercise.CONTENT_URI, values);
    }

    /**
     * Uses the same slot mapping and clipping as addExercise, but overwrites those slots in the
     * existing row whose _ID equals id. DATE and the other slots are left as they are. Returns
     * without writing when start is 12 or more.
     */
    public static void updateExercise(Context context,  int start,int [] data, int offset, int length, String id)
    {
    	if(start >= TOTAL_DATAS)
    		return ;
    	    	
    	if(length > TOTAL_DATAS - start)
    		length = TOTAL_DATAS - start;
    	    	
        ContentResolver resolver = context.getContentResolver();
        
        ContentValues values = new ContentValues(length);
        for(int i = 0; i < length; i++)
        	values.put(ExerciseLog.Exercise.DATAS[start + i], data[offset + i]);
                
	    resolver.update(ExerciseLog.Exercise.CONTENT_URI, values, ExerciseLog.Exercise._ID + " = ? " , new String[] {id});
    }
    
    
    //将一段date存入表中
    public static void addPedometerData(Context context, long start, int [] data)
    {
    	// start is the time of data[0], and each element fills the next five-minute slot. Example:
    	// start 10:25 with 30 values gives exercise_start 5 and exercise_first 7. data[0..6] go to
    	// slots 5..11 of the 10:00 row, and hourRows is 2. data[7..18] become a full 11:00 row,
    	// and data[19..29] fill slots 0..10 of a 12:00 row.
    	Calendar tmp = Calendar.getInstance();
        tmp.setTimeInMillis(start);
        
        // Slot of the starting minute, 0..11.
        int exercise_start = tmp.get(Calendar.MINUTE)/5;
        // Values that still fit in the starting hour. The modulo gives 0 rather than 12 when start
        // falls in slot 0, so such a run begins with full rows. The value is clipped to
        // data.length when the whole array fits inside the first hour.
        int exercise_first = (TOTAL_DATAS-exercise_start)%TOTAL_DATAS;
        if(exercise_first > data.length)
        	exercise_first = data.length;
        // Ceiling of the remaining values divided by 12, which is the number of further hour rows;
        // it is 0 when nothing is left.
        int hourRows = (data.length - exercise_first + TOTAL_DATAS - 1)/TOTAL_DATAS;        
        
        // Hour-align tmp, since rows are keyed by their hour's start time.
        tmp.set(Calendar.MINUTE, 0);
        tmp.set(Calendar.SECOND, 0);
        tmp.set(Calendar.MILLISECOND, 0);
               
        if(exercise_first != 0)
        {        	
        	  // The first hour may already hold earlier slots, so its row is looked up and updated
        	  // in place rather than given a second row for the same hour.
        	  final Cursor cursor = context.getContentResolver().query(
                      ExerciseLog.Exercise.CONTENT_URI, EXERCISE_PROJECTION, EXERCISE_ID_SELECTION,
                      new String[] {String.valueOf(tmp.getTimeInMillis())}, null);
        	  if (cursor != null && cursor.getCount() > 0) {
                  cursor.moveToFirst(); 
                  String id = cursor.getString(0);
                  Log.v("ddd","update start is "+exercise_start);
                  updateExercise(context, exercise_start, data, 0, exercise_first, id);
              }
        	  else
        	  {        		
        		  addExercise(context, exercise_start, data, 0, exercise_first, tmp.getTimeInMillis());
        	  }
              
              // 关闭游标
              if (cursor != null) {
                  cursor.close();
              }
              
        	// Later rows start at the following hour.
        	tmp.add(Calendar.HOUR_OF_DAY, 1);
        }

        int j;
        // All but the last of the hourRows rows are full. When hourRows is 0 or 1 this loop does not run.
        for(j = 0; j < hourRows-1; j++)
        {
        	addExercise(context, 0, data, exercise_first+j*TOTAL_DATAS, TOTAL_DATAS, tmp.getTimeInMillis());
          	tmp.add(Calendar.HOUR_OF_DAY, 1);
        }
        

        // What is left after the full rows goes into one last row starting at slot 0. j is
        // hourRows-1 here, or 0 when the loop did not run.
        if(data.length - exercise_first - j*TOTAL_DATAS > 0)
        	addExercise(context, 0, data, exercise_first+j*TOTAL_DATAS, data.length - exercise_first - j*TOTAL_DATAS, tmp.getTimeInMillis());      
    }
    
    
    
  //返回 指定 日期的数据
    public static ArrayList<ExerciseData> querySportData(Context context, Calendar startdate, Calendar enddate)
    {
        // Returns one ExerciseData per stored hour with start <= DATE < end, in ascending date
        // order, copying all twelve slots including any -1. The list is empty when no row matches
        // or the cursor is null.
        Calendar tmp = Calendar.getInstance();
        tmp.setTimeInMillis(startdate.getTimeInMillis());
        
        // The two formatted dates only feed the log line.
        String dbtest = context.getString(R.string.date_format2,
        		tmp,tmp,tmp,tmp,tmp);
        tmp.setTimeInMillis(enddate.getTimeInMillis());
        String dbtest2 = context.getString(R.string.date_format2,
        		tmp,tmp,tmp,tmp,tmp);
        Log.v("ddd","querySportData "+dbtest+"   "+dbtest2);
        
    	//开始时间 到结束时间
    	ArrayList<ExerciseData> list = new ArrayList<ExerciseData>();
    	
    	final Cursor cursor = context.getContentResolver().query(
                ExerciseLog.Exercise.CONTENT_URI, DAYS_EXERCISE_PROJECTION, DAYS_EXERCISE_ID_SELECTION,
                new String[] {String.valueOf(startdate.getTimeInMillis()),String.valueOf(enddate.getTimeInMillis())}, EXERCISE_SORT);

    	if (cursor != null && cursor.getCount() > 0) {
    		Log.v("ddd","querySportData "+cursor.getCount());
    		 // getCount does not move the cursor, so moveToNext from the initial position lands on
    		 // the first row.
    		 while(cursor.moveToNext())
    		 {
    			 ExerciseData data = new ExerciseData();
                 data.date = cursor.getLong(12);              // column 12 is the date
                 data.steps = new int[TOTAL_DATAS];
                 for(int i = 0; i < TOTAL_DATAS; i++)
                 {
                	 data.steps[i] = cursor.getInt(i); 
                 }
                 
                 list.add(data);
    		 }

    	 }
    	
        // 关闭游标
        if (cursor != null) {
            cursor.close();
        }  
        
        Log.v("ddd","querySportData list"+list.size());
        
        return list;
    }
    
    
    
    public static void querySportData(Context context)    // writes every row to the log
    {

    	// Selects every row with DATE >= 0 in ascending order. Each row is logged as its twelve
    	// slot values, each padded to width 3, followed by the row's formatted date.
    	final Cursor cursor = context.getContentResolver().query(
                ExerciseLog.Exercise.CONTENT_URI, DAYS_EXERCISE_PROJECTION, ExerciseLog.Exercise.DATE + " >= ?" ,
                new String[] {"0"}, EXERCISE_SORT);

   	 while(cursor.moveToNext())
   	 {
        String sdata = "";        	
        Calendar tmp = Calendar.getInstance();
        tmp.setTimeInMillis(cursor.getLong(12));              // column 12 is the date
        String dbtest =context.getString(R.string.date_format2,
         		tmp,tmp,tmp,tmp,tmp);
          
          for(int i = 0; i < TOTAL_DATAS; i++)
          {
          	sdata +=String.format("%3s",cursor.getString(i))+"   ";

          }          
          BLog.v("ddd",sdata+"  "+dbtest);
   	 }

    	
        // 关闭游标
        if (cursor != null) {
            cursor.close();
        }  
    }    

    
    /**
     * Cuts one run of consecutive valid slots into ExerciseData chunks of at most MAX_LENGTH
     * values. Chunk i starts at startt + i*INTERVAL, the time of its first slot. Example: 2500
     * values give chunks of 1000, 1000 and 500, the second starting 300,000,000 ms after startt.
     * An empty run adds nothing.
     */
    private static void addList(ArrayList<ExerciseData> list,ArrayList<Integer> exa,long startt)
    {    	
    	int total = exa.size();
    	
    	// Ceiling of total divided by MAX_LENGTH.
    	int length = (total + MAX_LENGTH - 1)/MAX_LENGTH;
    	for(int i = 0; i < length; i++)
    	{
    		
    		ExerciseData data = new ExerciseData();
            data.date = startt+i*ExerciseLog.INTERVAL;
            // Only the last chunk can be shorter than MAX_LENGTH.
            if(i == length-1)
            {
            	   data.steps = new int[total - i*MAX_LENGTH];
                   for(int j = 0; j < data.steps.length; j++)
                   {
                	   data.steps[j] = exa.get(i*MAX_LENGTH+j);
                   }
                   
                   list.add(data);
            }
            else
            {
                   data.steps = new int[MAX_LENGTH];
                   for(int j = 0; j < data.steps.length; j++)
                   {
                	   data.steps[j] = exa.get(i*MAX_LENGTH+j);
                   }
                   
                   list.add(data);
            }
    	}

    }
    
    
	// splits the rows into runs of consecutive valid samples
	public static ArrayList<ExerciseData> uploadData(ArrayList<ExerciseData> source,Context context)
	{	
		// Walks the hour rows in order with the INIT/VALID/INVALID state. An open run carries
		// across an hour boundary only when the next row is exactly one hour later. A -1 slot, a
		// gap between rows or the end of the list closes the run and hands it to addList. Example:
		// a 10:00 row with slots [-1, -1, 5, 7, -1, ...] opens a run at slot 2 with start 10:10,
		// collects 5 and 7, and closes it at slot 4.
		Log.v("ddd","uploadData  source"+source.size());
		ArrayList<ExerciseData> ret = new ArrayList<ExerciseData>();
		int status = INIT;		
		ArrayList<Integer> exa = null;		
		long startt = 0;
		// lasth starts at 0, so the first row normally looks like it follows a gap; that only
		// resets the state.
		long lasth = 0;
		
	    Calendar tmp = Calendar.getInstance();
		
		for(int i = 0; i < source.size(); i++)
		{
			int first=0;
			
			ExerciseData temp = source.get(i);
		    tmp.setTimeInMillis(temp.date);
	        String dbtest =context.getString(R.string.date_format2,
	        		tmp,tmp,tmp,tmp,tmp);
		    Log.v("ddd",dbtest);
						
			// A gap between rows ends any open run, so a run never spans a missing hour.
			if((temp.date - lasth) != ONE_HOUR_MILLISECOND)
			{
				if(status == VALID)
				{
					addList(ret,exa,startt);
				}
				
				status = INIT;
				
			}
			
			//第一次可以是任何位置 中间则必须是0
			if(i == 0)
			{
	            tmp.setTimeInMillis(temp.date);
	            
	            // Only the first row may start scanning past slot 0, at the slot of its own
	            // minute; later rows are scanned from slot 0.
	            first=tmp.get(Calendar.MINUTE)/5;				
			}
			
			
		    for(int j = first; j < TOTAL_DATAS; j++)
		    {
		    	if(temp.steps[j] != -1)
				{
					if(status == INIT || status == INVALID)
					{			
						exa = new ArrayList<Integer>();
						// The run's start time is the row's hour plus 5 minutes per slot; slot 3
						// of a 10:00 row gives 10:15.
						startt = temp.date+300*j*1000;
					}
					status = VALID;
					exa.add(temp.steps[j]);
				}
				else      //invalid data
				{
					if(status == VALID)
					{
						addList(ret,exa,startt);
					}					
					status = INVALID;
					
				}		    	
		    }

			
			lasth = temp.date;
		}
		// Flush a run still open after the last row.
		if(status == VALID)
		{
			addList(ret,exa,startt);
		}
		
		return ret;
	}    
	
	/**
	 * Reads the rows in [startdate, enddate) and returns them cut into upload runs.
	 */
	public static ArrayList<ExerciseData> queryDataForUploading(Context context, Calendar startdate, Calendar enddate)
	{
		ArrayList<ExerciseData> source = querySportData(context, startdate, enddate);		
		return uploadData(source,context);		
	}

	
	public static int [] querySportDataForUI(Context context,Calendar date)
	{
		// Builds a flat array for the day starting at date, with 12 values per hour at index
		// 12*hour offset + slot. Positions with no row, or whose slot holds -1, stay 0. Returns
		// null when context is null.
		if(context == null)
			return null;
		
		// Clone so adding a day leaves the caller's Calendar unchanged.
		Calendar later = (Calendar)date.clone();
		later.add(Calendar.DAY_OF_MONTH, 1);
		
        ArrayList<ExerciseData> list = querySportData(context, date, later);         
        
        
        // Usually 24, giving 288 slots. add works on calendar days, so a day with a clock change
        // gives 23 or 25.
        int hours = (int)((later.getTimeInMillis() - date.getTimeInMillis())/ONE_HOUR_MILLISECOND);
        int [] ret = new int[TOTAL_DATAS*hours];                             
        
        for(int i = 0; i < ret.length; i++)
        	ret[i] = 0;
        
        
        
        for(int i = 0; i < list.size(); i++)
        {
        	ExerciseData ld = list.get(i);

        	// A row dated 3 hours after date fills ret[36..47].
        	int off = (int)((ld.date - date.getTimeInMillis())/ONE_HOUR_MILLISECOND);  //12*off 开始存放本小时的数据
        	
	    	for(int j = 0; j < TOTAL_DATAS; j++)
	    	{	
	    		// A -1 slot keeps the 0 set above.
	    		if(ld.steps[j] != -1)
	    		{
		    		int index = TOTAL_DATAS*off+j;
		    		
		    		ret[index] = ld.steps[j];
	    		}	  
	    	}        	
        }
        
        return ret;	
	}	
	
	
	/**
	 * Counts calendar days from src to dst inclusive, after moving clones of both to midnight so
	 * the callers' Calendars are untouched. With 24-hour days, the same day gives 1 and Monday to
	 * Wednesday gives 3.
	 */
	private static int daysBetween(Calendar src, Calendar dst) {
        Calendar c1 = (Calendar)src.clone();// 转换成一天当中的0点0分0秒0毫秒
        Calendar c2 = (Calendar)dst.clone();
        c1.set(Calendar.HOUR_OF_DAY, 0);
        c1.set(Calendar.MINUTE, 0);
        c1.set(Calendar.SECOND, 0);
        c1.set(Calendar.MILLISECOND, 0);

        c2.set(Calendar.HOUR_OF_DAY, 0);
        c2.set(Calendar.MINUTE, 0);
        c2.set(Calendar.SECOND, 0);
        c2.set(Calendar.MILLISECOND, 0);

        return (int)((c2.getTimeInMillis() - c1.getTimeInMillis()) / (24 * 60 * 60 * 1000)) + 1;
    }
	
	
	private static int [] querySleepData(Context context, Calendar date, SleepData sd)
	{
        // Returns the five-minute slots from sd's sleep time to its wake time around date, with
        // index 0 as the sleep slot. Returns null when every slot in that span is -1 or absent.
        // Example: sleep 23:30 and wake 7:30 on day D give a span starting D-1 23:30, with len 96
        // and hours 9. The 23:00 row fills ret[0..5] from slots 6..11, the 0:00 row fills
        // ret[6..17], and the 7:00 row fills ret[90..95] from slots 0..5.
        Calendar src = (Calendar)date.clone();
        Calendar dst = (Calendar)date.clone();
        src.set(Calendar.HOUR_OF_DAY, sd.sleepHour);
        src.set(Calendar.MINUTE, sd.sleepMinute);
        
        dst.set(Calendar.HOUR_OF_DAY, sd.wakeHour);
        dst.set(Calendar.MINUTE, sd.wakeMinute);   
        if(!dst.after(src))      // wake time not after sleep time: the sleep began the day before
        {
            src.add(Calendar.DAY_OF_MONTH, -1);
        	
        }
        
        // Length in five-minute slots, taken before src is moved back to the start of its hour.
        int len = (int)((dst.getTimeInMillis() - src.getTimeInMillis())/(5*1000*60));
        
        // From here src is the start of the sleep hour, matching the hour-aligned DATE of the
        // first row. hours counts rows from there, plus one when the wake time falls inside an
        // hour.
        src.set(Calendar.MINUTE, 0);
        int hours = (int)((dst.getTimeInMillis() - src.getTimeInMillis())/ONE_HOUR_MILLISECOND);
        if(sd.wakeMinute !=0)
        	hours++;
        
        Log.v("www",len+"__"+hours);
        int [] ret = new int[len]; 
        boolean hasdata = false;
        
        
        
        for(int i = 0; i < ret.length; i++)
        	ret[i] = 0;
        
        Log.v("ddd","querySleepData "+context+"   "+src.getTimeInMillis()+"    "+dst.getTimeInMillis());
    	final Cursor cursor = context.getContentResolver().query(
                ExerciseLog.Exercise.CONTENT_URI, DAYS_EXERCISE_PROJECTION, DAYS_EXERCISE_ID_SELECTION,
                new String[] {String.valueOf(src.getTimeInMillis()),String.valueOf(dst.getTimeInMillis())}, EXERCISE_SORT);

    	if (cursor != null && cursor.getCount() > 0) {

    		 int sleepMinite = sd.sleepMinute/5;
    		 int wakeMinite = sd.wakeMinute/5;
   
    		 // A wake time on the hour means the last row read is a full hour, so all 12 of its
    		 // slots are used.
    		 if(wakeMinite == 0)
    			 wakeMinite = TOTAL_DATAS;
    		 
    		 while(cursor.moveToNext())
    		 {
                 int start =(int)((cursor.getLong(12) - src.getTimeInMillis())/ONE_HOUR_MILLISECOND);              // hour offset from the first sleep hour
                 if(start == 0)
                 {
                	 // The first hour fills ret from 0, starting at the sleep slot. When it is also
                	 // the wake hour, it ends at the wake slot.
                	 for(int i = sleepMinite, j = 0; i < (hours==1?wakeMinite:TOTAL_DATAS); i++, j++)
                	 {
                    	 if(cursor.getInt(i) != -1)
                    	 {
                    		 hasdata = true;
                    		 ret[j] = cursor.getInt(i);
                    	 }
                    	 
                	 }
                 }
                 else if(start == hours-1)
                 {
                   // Slots before this row: 12 - sleepMinite from the first row, plus 12 for each
                   // row in between.
                   int index = TOTAL_DATAS - sleepMinite+(start-1)*TOTAL_DATAS;              
                   for(int i = 0,j=index; i < wakeMinite; i++,j++)
                   {
                	   if(cursor.getInt(i) != -1)
                	   {
                		   hasdata = true;
                		   ret[j] = cursor.getInt(i);
                	   }
                   }                	   
   

                 }
                 else
                 {
                   int index = TOTAL_DATAS - sleepMinite+(start-1)*TOTAL_DATAS;              
                   for(int i = 0,j=index; i < TOTAL_DATAS; i++,j++)
                   {
                	   if(cursor.getInt(i) != -1)
                	   {
                		   hasdata = true;
                		   ret[j] = cursor.getInt(i);
                	   }
                   }
                 }
    		 }

    	 }
    	
        // 关闭游标
        if (cursor != null) {
            cursor.close();
        }  
        
        // Null tells querySleepByday that nothing was recorded in the span.
        if(!hasdata)
        	ret = null;
        return ret;    
	}
	
	
	public static int [] querySleepByday(Context context,Calendar date, SleepData sd)
	{
		// Wraps querySleepData and replaces its null with the one-element array {-1}. A null from
		// this method therefore only means that context was null.
		if(context == null)
			return null;
		
		int [] ret = querySleepData(context, date, sd);
		if(ret == null)
		{
			ret = new int[] {-1};
		}

        return ret;
	}
}
