/*
 * Shows a full-screen camera preview on a SurfaceView and saves JPEG photos taken from the shutter
 * button or from a broadcast. The SurfaceHolder callbacks own the Camera. surfaceCreated opens and
 * starts it, surfaceChanged records the surface size and picks the closest preview size, and
 * surfaceDestroyed releases it. A shot runs autofocus, then sets picture size and rotation, plays
 * a click, and hands the JPEG bytes to a background thread. That thread writes a timestamped file
 * and asks the media scanner to index it. The canTakePicure flag and Handler messages 0 and 1
 * bracket each shot, and the Handler re-enables the shutter and restarts the preview on the main
 * thread.
 */
package com.ixdenix.bracelet.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.OnZoomChangeListener;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.ixdenix.bracelet.R;
import com.ixdenix.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CameraActivity extends Activity implements SurfaceHolder.Callback {
	
	private String filepath = "";
	/**
	 * Photos go to the shared pictures directory on external storage; onCreate creates it if
	 * missing, and the JPEG callback appends a timestamp file name to it.
	 */
	public final static String PATH =Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/";
	private SurfaceHolder holder;
	private SurfaceView surface;
	private Camera camera;
	private ImageButton shutter;//快门
	private ImageButton position;//切换摄像头
	private ImageButton gallery;//查看照片
	private ImageButton zoomOut, zoomIn;//放大缩小
	private int cameraPosition = 0;//1代表前置摄像头，0代表后置摄像头
	/**
	 * Stops shots from overlapping: onShutterClick clears it, and only the MSG_STOP_TAKE_PICTURE
	 * handler sets it again, which both the success and failure paths of the JPEG writer send.
	 */
	private boolean canTakePicure = true;
	
	/**
	 * Last surface size reported by surfaceChanged; setBestPreviewSize compares preview sizes
	 * against their product, and both stay 0 until the surface has been laid out.
	 */
	private int mWidth, mHeight;
	private static final int MSG_START_TAKE_PICTURE = 0;
	private static final int MSG_STOP_TAKE_PICTURE = 1;
	/**
	 * Created on the main thread, so the writer thread can use it to touch the shutter button and
	 * restart the preview, which the camera stops after takePicture.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_START_TAKE_PICTURE:
				Log.v("mira", "got msg 0, start preview");
				canTakePicure = false;
				shutter.setEnabled(false);
				break;
			case MSG_STOP_TAKE_PICTURE:
				Log.v("mira", "got msg 1, start preview");

				canTakePicure = true;
				shutter.setEnabled(true);
				shutter.setClickable(true);
				shutter.setImageResource(R.drawable.shutterbtn);
				// camera is null once surfaceDestroyed has run, so a write that finishes after the
				// surface is gone only restores the button.
				if (camera != null) {
					camera.startPreview();
				}
				break;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("**** kel onCreate  ");
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 不息屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.mycamera);	
		// 初始化控件
		position = (ImageButton) findViewById(R.id.position);
		gallery = (ImageButton) findViewById(R.id.gallery);
		surface = (SurfaceView) findViewById(R.id.surface);
		shutter = (ImageButton) findViewById(R.id.shutter);		
		zoomOut = (ImageButton) findViewById(R.id.zoomout);
		zoomIn = (ImageButton) findViewById(R.id.zoomin);
		// A tap on the preview itself goes through the same listener and only triggers autofocus.
		surface.setOnClickListener(listener);
		holder = surface.getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		// Opening the camera waits for surfaceCreated; until then camera is null.
		holder.addCallback(this);

		position.setOnClickListener(listener);
		shutter.setOnClickListener(listener);		
		gallery.setOnClickListener(listener);
		zoomOut.setOnClickListener(listener);
		zoomIn.setOnClickListener(listener);
		
		// Lets another component trigger a shot with the take action; onDestroy unregisters it.
		RegisterReceiver();
		
		File dir = new File(PATH);
        if(!dir.exists()) {
        	dir.mkdirs();
        }
	}
	
	/*
	 * 注册拍照广播接收
	 */
	private void RegisterReceiver()
	{
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.ixdenix.camrea.take");
		registerReceiver(mReceiver, mIntentFilter);		
	}
	
	/**
	 * Shoots inside the focus callback whether or not focus succeeded, so the picture size and
	 * rotation are applied just before the capture.
	 */
	private void onShutterClick(){		
		canTakePicure = false;
		mHandler.sendEmptyMessage(MSG_START_TAKE_PICTURE);
		camera.autoFocus(new AutoFocusCallback() {
			public void onAutoFocus(boolean success, Camera camera) {
				setBestPictureSize();
				shootSound();
				camera.takePicture(null, null, jpeg);
			}
		});
	}
	
	/*
	 * 拍照广播接收
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Ignores the broadcast while a shot is in flight, the same check the shutter button
        	// makes.
        	if (canTakePicure)
        		onShutterClick();
        }
    };
    
    @Override
    protected void onPause() {   
    	super.onPause();
    	
    	// Broadcasts an off action when the screen leaves the foreground; onResume sends the
    	// matching on action.
    	Intent mIntent = new Intent("com.ixdenix.camrea.off");
		sendBroadcast(mIntent);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	Intent mIntent = new Intent("com.ixdenix.camrea.on");
		sendBroadcast(mIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

	OnClickListener listener = new OnClickListener() {
		public void onClick(View v) {
			// Parameters and the current zoom are read once per click, and both zoom branches
			// reuse them.
			Parameters params = camera.getParameters();
			//标记放大和缩小的焦点，0是最小的焦距
			int zoom = params.getZoom();
			System.out.println("*****onClick zoom = " + zoom);
			switch (v.getId()) {
			case R.id.surface:
				if (camera != null) {
				      camera.autoFocus(new AutoFocusCallback() {
				        @Override
				        public void onAutoFocus(boolean success, Camera camera) {
				        }
				      });
				    }	
				break;
			case R.id.shutter:				
				if (canTakePicure)
					onShutterClick();
				break;				
			case R.id.position://切换前后置摄像头
				// Looks for the first camera facing the opposite way from cameraPosition, swaps it
				// in and flips cameraPosition; if no such camera exists, nothing changes.
				CameraInfo info =new CameraInfo();
				
				int cameranum = Camera.getNumberOfCameras();  
				
				for(int i = 0; i < cameranum; i++)
				{
					Camera.getCameraInfo(i, info);
					if (cameraPosition == 0)//开前置
					{
						if(info.facing == CameraInfo.CAMERA_FACING_FRONT){
							//现在是后置，变更为前置
							camera.stopPreview();//停掉原来摄像头的预览		  
							camera.release();//释放资源		        	 
							camera = null;//取消原来摄像头				  
							camera = Camera.open(i);//打开当前选中的摄像头
							try {		
						        camera.setPreviewDisplay(holder);//通过surfaceview显示取景画面
						        setBestPreviewSize();
							} catch (IOException e) {
								e.printStackTrace();
							}	
							camera.setDisplayOrientation(90);//横竖屏镜头自动调整
							camera.startPreview();//开始预览
							cameraPosition = 1;//1标记变为前置
							// Leaves the loop so only the first matching camera is opened.
							break;
						}
					}
					else//开后置
					{
						if(info.facing == CameraInfo.CAMERA_FACING_BACK){
							camera.stopPreview();//停掉原来摄像头的预览		  
							camera.release();//释放资源		        	 
							camera = null;//取消原来摄像头				  
							camera = Camera.open(i);//打开当前选中的摄像头
							try {		
								camera.setPreviewDisplay(holder);//通过surfaceview显示取景画面
								setBestPreviewSize();
							} catch (IOException e) {
								e.printStackTrace();
							}
							camera.setDisplayOrientation(90);
					        camera.startPreview();//开始预览
					        
					        cameraPosition = 0;//0标记变为后置
					        break;
						}
					}
				}

				break;
			case R.id.gallery://查看图库
				Helper.openPictures(CameraActivity.this);
				break;
			// Raises zoom by one, capped at getMaxZoom, and lifts a zero zoom to 1; for example,
			// with max 10, zoom 3 becomes 4 and zoom 10 stays 10.
			case R.id.zoomout://放大
				if (params.isSmoothZoomSupported())
					camera.startSmoothZoom(zoom);
				//设置焦点零界值  
				if (zoom + 1 > params.getMaxZoom()) {
	                  params.setZoom(params.getMaxZoom());
	              } else if (zoom < 1) {
	           		zoom = 1;
	           		params.setZoom(zoom);
	           } else {
	           		params.setZoom(++zoom);
	           }
				
				camera.setParameters(params);
				if (params.isSmoothZoomSupported())
					camera.stopSmoothZoom();
				
				break;
			case R.id.zoomin://缩小
				// Lowers zoom by one and stops at 0; for example, zoom 4 becomes 3, and zoom 0
				// leaves the parameters untouched.
				if (zoom != 0) {
					if (params.isSmoothZoomSupported())
						camera.startSmoothZoom(zoom);
					//设置焦点零界值  
					if (zoom > 0) {
						zoom--;
					}
					params.setZoom(zoom);
					camera.setParameters(params);
					if (params.isSmoothZoomSupported())
						camera.stopSmoothZoom();
	       	    }
				break;
			default:
				break;
			}

		}
	};

	// 按下快门 " 咔嚓 "
	private void shootSound() {
		Uri shootFileUri;
		MediaPlayer shootMP = null;
        AudioManager meng = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The click plays only when the notification stream volume is non-zero, so a phone muted
        // there shoots silently.
        int volume = meng.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        if( volume != 0 ){
            if (shootMP == null ) {
                shootFileUri = Uri.parse("file:///system/media/audio/ui/camera_click.ogg");
                shootMP = MediaPlayer.create( CameraActivity.this, shootFileUri );
            }
            if (shootMP != null) {
                // Each shot creates its own player and releases it when playback completes.
                shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                shootMP.start();
            }
        }
	};

    Camera.PictureCallback jpeg = new Camera.PictureCallback() {
		public void onPictureTaken(final byte[] data, Camera camera) {
		// The file write runs off the main thread; the Handler message at the end moves the UI
		// work back.
		new Thread() {
					public void run() {
						try {
							System.gc();
							SimpleDateFormat dateformat = new SimpleDateFormat(
									"yyyyMMddHHmmss");

							// The yyyyMMddHHmmss pattern gives a 14-digit name with second
							// resolution, followed by .jpg.
							filepath = PATH + dateformat.format(new Date())
									+ ".jpg";
							Log.v("www", "path is " + filepath);
							FileOutputStream fos = new FileOutputStream(
									filepath);
							try {
								fos.write(data);
							} finally {
								// The finally block closes the stream even if write throws; the
								// outer catch then still re-enables the shutter.
								fos.close();
							}

							File file = new File(filepath);
							// Asks the media scanner to index the new file so gallery apps list
							// it.
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
							Log.v("mira", "***** onPictureTaken shutter true");
							mHandler.sendEmptyMessage(MSG_STOP_TAKE_PICTURE);
						} catch (Exception e) {
							// The failure path sends the same stop message, so the shutter does
							// not stay disabled.
							mHandler.sendEmptyMessage(MSG_STOP_TAKE_PICTURE);
							e.printStackTrace();
						}
					}
		}.start();
	 }
	};
	
	//设置最优的快门参数
	 private void setBestPictureSize() {
		  int bestsize = 0, bestw = 0, besth = 0;
		  Camera.Parameters param = camera.getParameters();
		  List<Camera.Size> sizelist = param.getSupportedPictureSizes();
		  // Compares only the first and last supported sizes and keeps the one with the larger
		  // area; for example, first 4160x3120 and last 320x240 pick index 0.
		  bestsize = (sizelist.get(0).width * sizelist.get(0).height > sizelist.get(sizelist.size() - 1).width
		    * sizelist.get(sizelist.size() - 1).height) ? 0 : sizelist.size() - 1;
		  bestw = sizelist.get(bestsize).width;
		  besth = sizelist.get(bestsize).height;
		  Log.v("www", "bw=" + bestw + "; bh=" + besth );
		  param.setPictureFormat(ImageFormat.JPEG);
		  
		  // On API 17 and above, JPEG rotation is 90 for the back camera and 270 for the front,
		  // matching the 90-degree display orientation; below 17, rotation is left unset.
		  if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1){
			  if(this.cameraPosition == 0)  { //后置摄像头需要顺时针旋转90度  
			        param.setRotation(90);  
			    } else if(this.cameraPosition == 1) { //前置摄像头需要顺时针旋转270度  
			        param.setRotation(270);  
			    }
		  } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1){
			  if(this.cameraPosition == 0)  { //后置摄像头需要顺时针旋转90度  
			        param.setRotation(90);  
			    } else if(this.cameraPosition == 1) { //前置摄像头需要顺时针旋转270度  
			        param.setRotation(270);  
			    } 
		  }
		  
		  param.setPictureSize(bestw, besth);
		  camera.setParameters(param);
		 }
	
	//设置最优预览尺寸
	private void setBestPreviewSize() {
		//获取surfaceview的高度
		int pw = mWidth;
		int ph = mHeight;
		Log.v("www", "setBestPreviewSize pw=" + pw + "; ph=" + ph);
		// Starts from the surface size, but the first list entry always replaces it because minGap
		// starts at -1.
		int bestw = pw, besth = ph;
		Camera.Parameters param = camera.getParameters();
		List<Camera.Size> sizelist = param.getSupportedPreviewSizes();
		// 设置最优预览尺寸
		int resolution = pw * ph;
		int minGap = -1;
		
		for(Camera.Size size : sizelist) {
			Log.v("mira", "size: " + size.width + "x" + size.height);
			// Picks the supported size whose pixel count is closest to the surface's: a 1080x1920
			// surface (2073600) picks 1920x1080 (gap 0) over 1280x720 (gap 1152000), and ties keep
			// the earlier size because the test is strict.
			if(-1 == minGap || Math.abs(size.width * size.height - resolution) < minGap){
				bestw = size.width;
				besth = size.height;
				minGap = Math.abs(size.width * size.height - resolution);
	        }
		}
		Log.v("www", "pw=" + bestw + "; ph=" + besth);
		param.setPreviewSize(bestw, besth);
		camera.setParameters(param);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.v("mira", "format:" + format + ", " + width +  "x" + height);
		mWidth = width;
		mHeight = height;
		// The preview size is changed only while the preview is stopped.
		camera.stopPreview();
		setBestPreviewSize();
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("www", "surfaceCreated");
		Log.v("mira", "surface created");
		// Opens the camera whose index equals cameraPosition, then sets zoom 1, a 90-degree
		// display orientation and a zoom listener before starting the preview.
		if (camera == null) {
			CameraInfo info =new CameraInfo();
			
			int cameranum = Camera.getNumberOfCameras();  
			
			for(int i = 0; i < cameranum; i++)
			{
				Camera.getCameraInfo(i, info);
				if(this.cameraPosition == i)
				{
					camera = Camera.open(i);
					try {
						camera.setPreviewDisplay(holder);
						Parameters params = camera.getParameters();
						if (params.isSmoothZoomSupported())
							camera.startSmoothZoom(1);
						params.setZoom(1);
						camera.setParameters(params);
						if (params.isSmoothZoomSupported())
							camera.stopSmoothZoom();
						
						camera.setDisplayOrientation(90);
						// Stops a running smooth zoom once it reaches 0 or the maximum.
						camera.setZoomChangeListener(new OnZoomChangeListener() {

							@Override
							public void onZoomChange(int zoomValue,
									boolean stopped, Camera camera) {
								Parameters params = camera.getParameters();								
								if(!(zoomValue < params.getMaxZoom() && zoomValue > 0)) //保证最大最小放大和缩小的级别
									camera.stopSmoothZoom();
							}
						});
						camera.startPreview();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("www", "surfaceDestroyed");
		System.out.println("**** kel surfaceDestroyed  ");
	    // Releases the camera for other users; setting it to null lets surfaceCreated reopen it
	    // when the surface returns.
	    camera.stopPreview();
	    camera.release();
	    camera = null;
	    surface = null;
	}
}
