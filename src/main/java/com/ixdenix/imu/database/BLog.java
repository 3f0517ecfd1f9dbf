/*
 * Logging facade that forwards each message to Android's Log and appends it to a timestamped file
 * under /gslog on external storage. It also offers helpers for raw binary dumps into the same
 * folder. The log file is opened lazily on first use and kept in static state shared by all
 * callers. A write error drops that state so the next call opens a fresh file.
 */
package com.ixdenix.imu.database;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class BLog {
    private static final boolean IS_LOG = true;
    private static final boolean LOG_TO_FILE = true;
    private static File log_file = null;
    private static OutputStream log_out = null;
    private static int log_num = 0;

    /**
     * Example: 5 March at 14:07:09 gives "0305140709". The year is left out, so names repeat
     * yearly.
     */
    private static String makeFileNameByTime(){
        Calendar c = Calendar.getInstance();
        return String.format ("%02d%02d%02d%02d%02d", c.get(Calendar.MONTH)+1, 
        c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
        c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    public static void v(String tag, String s) {
        if(!IS_LOG) return;
        Log.v(tag, s);
        if(LOG_TO_FILE){
            logToFile(tag, "V", s);
        }
    } 
    public static void d(String tag, String s) {
        if(!IS_LOG) return;
        Log.d(tag, s);
        if(LOG_TO_FILE){
            logToFile(tag, "D", s);
        }
    } 
    public static void e(String tag, String s) {
        if(!IS_LOG) return;
        Log.e(tag, s);
        if(LOG_TO_FILE){
            logToFile(tag, "E", s);
        }
    } 
    public static void w(String tag, String s) {
        if(!IS_LOG) return;
        Log.w(tag, s);
        if(LOG_TO_FILE){
            logToFile(tag, "W", s);
        }
    } 
    public static void i(String tag, String s) {
        if(!IS_LOG) return;
        Log.i(tag, s);
        if(LOG_TO_FILE){
            logToFile(tag, "I", s);
        }
    }

    /**
     * Synchronized, because the static file and stream are shared across threads. Each call writes
     * one line and counts it in log_num, which resets with every new file.
     */
    private static synchronized void logToFile(String tag, String type, String s){
        try{
            if(log_file == null){
                if(log_out != null) log_out.close();

                File path = new File(Environment.getExternalStorageDirectory()+"/gslog");
                if (!path.exists()) {
                    if (!path.mkdirs()) {
                        throw new IOException("can't create folder!");
                    }
                }

                log_file = new File(Environment.getExternalStorageDirectory()+"/gslog/"+ makeFileNameByTime() + ".log");
                log_out = new FileOutputStream(log_file);
                log_num = 0;
            }
            Calendar c = Calendar.getInstance();
            // Example line: "03/05 14:07:09 042 TAG/V message".
            String now = String.format ("%02d/%02d %02d:%02d:%02d %03d", c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
            now = now+" " + tag+"/"+type+" "+s +"\n";
            log_out.write(now.getBytes());
            log_num +=1;
        } catch(IOException ex){
            // Clearing both fields makes the next call try to create the folder and a new file.
            Log.e("GSLOG", "Can't write log file: "+ex);
            log_file = null;
            log_out = null;
        }
    }    

    /**
     * patten is a format string whose %s placeholder receives the time stamp. The result is null
     * if the file cannot be opened, and the write and close helpers then do nothing.
     */
    public static FileOutputStream createOutputStream(String patten) {
        String path_name = Environment.getExternalStorageDirectory() + "/gslog/" + String.format(patten, makeFileNameByTime());
        File f = new File(path_name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fos;
    }

    public static void write(FileOutputStream fos, byte[] buf, int len_in_byte) {
        try {
            if (fos != null) {
                fos.write(buf, 0, len_in_byte);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * barr must hold at least 2*length bytes. Example: 0x1234 becomes 0x34, 0x12; -2 (0xFFFE)
     * becomes 0xFE, 0xFF, since the byte cast keeps only the low eight bits.
     */
    private static void short2byte(short[] sarr, int length, byte[] barr) {
        int i = 0;
        /* Little-endian: low byte first. */
        for (i = 0; i < length; i++) {
            barr[2*i] = (byte) (sarr[i] & 0xff);
            barr[2*i+1] = (byte) (sarr[i] >> 8);
        }
    }

    public static void write(FileOutputStream fos, short[] buf, int len_in_short) {
        try {
            if (fos != null) {
                byte[] tmp = new byte[len_in_short*2];
                short2byte(buf, len_in_short, tmp);
                fos.write(tmp, 0, len_in_short*2);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void close(FileOutputStream fos) {
        try {
            if(fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
