/*
 * Captures a view as a PNG in the app's private files directory and clears out old captures.
 * SaveViewImage names the file after the current time and has getsanpshot render the view's
 * drawing cache into it. On any failure it deletes what was written. On every call, success or
 * not, delete_old_files then removes earlier captures older than ten minutes.
 */
package com.ixdenix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SendViewSnapShot
{
    private static final String TAG= "SendViewSnapShot";
    /**
     * Ten minutes in milliseconds: 10*60*1000 = 600000.
     */
    static final int msMAXFILEAGE= 10*60*1000;
    
    private static Boolean getsanpshot( View target, OutputStream outstream)
    {
        // Set only when the cache was off and this method turned it on, so the finally block
        // restores just that case.
        Boolean bDisableCached=null;
        try
        {
            if ( !target.isDrawingCacheEnabled())
            {
                target.setDrawingCacheEnabled(  true);
                bDisableCached= true;
            }
            Bitmap bitmap= target.getDrawingCache();
            // A null cache bitmap and a failed compress both give false. PNG is lossless, so the
            // quality value of 100 has no effect.
            if ( ( bitmap==null) ||!bitmap.compress( Bitmap.CompressFormat.PNG, 100, outstream))
            {
                Log.e( TAG, "Save PNG file failed!");
                return false;
            }
            
            return true;
        }finally
        {
            if ( bDisableCached!= null)
            {
                target.setDrawingCacheEnabled( false);
            }
        }
    }

    /**  Save a snap shot of the view to a PNG file in ctx's files directory, readable by this app
     *  only (ShareProvider hands it on to the app it is shared with).
     *  
     *  @param ctx context 
     *  @param view2share source view
     *  @return generated file name, or null on failure.
     */
    public static String SaveViewImage(Context ctx, View view2share)
    {
        // Names go down to the second, so two saves in the same second share a name and the later
        // one overwrites the earlier.
        String FileName= new SimpleDateFormat("'Share_'yyyyMMdd_HHmmss'.png'").format(new Date());
        
        // Stays true until the PNG is written and closed, so the finally block deletes the file on
        // every other outcome, exceptions included.
        Boolean bClean= true;
        FileOutputStream outstream= null;
        try
        {
            try
            {
                outstream = ctx.openFileOutput(FileName, Context.MODE_PRIVATE);
                if ( outstream == null)
                {
                    Log.e( TAG, "Can not create file : "+FileName);
                    return null;
                }
                
                if ( getsanpshot( view2share, outstream))
                {
                    outstream.flush();
                    outstream.close();
                    bClean= false;
                }
                else 
                {
                    Log.e( TAG, "Get snapshot failed!, dest file is : "+FileName);
                    outstream.close();
                    return null;
                }
                return FileName;
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        } finally
        {
            // closes the file also when flush or the capture threw
            if ( outstream != null)
            {
                try
                {
                    outstream.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // remove the partial file on failure
            if ( bClean)
            {
                File tempFile= new File( ctx.getFilesDir(), FileName);
                tempFile.delete();
            }
            // Runs on every call. The file just written is under ten minutes old and is kept.
            delete_old_files(ctx.getFilesDir());
        }
    }

    private static void delete_old_files(File dir) {
        File[] files= dir.listFiles();
        for ( int i=0; i< files.length; i++) {
            File f= files[i];
            if ( f.isFile()) {
                String name= f.getName();
                if ( name!=null && name.startsWith("Share_")) {
                    // A capture made eleven minutes ago is deleted; one made nine minutes ago
                    // stays.
                    if ( f.lastModified() + msMAXFILEAGE < System.currentTimeMillis()) {
                        Log.v( TAG, "delete old file: " + f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
        }
    }
}
