/*
 * Runs a camera in a service and shows its preview in a floating overlay window. It streams scaled
 * JPEG preview frames, and the replies to open, capture and exit requests, over a sync channel
 * named "CAMERA". onCreate opens the camera and then asks mServiceHandler to create the preview
 * channel. onStartCommand turns request codes into window, capture, camera-switch, hide and stop
 * actions. The inner PreviewWindow owns the overlay view, its drag and pinch handling and its own
 * handler. The flags hasOpenedCamera, isStopping and hasConnectSuccess are shared by the camera
 * callbacks, both handlers and the channel callback, and they gate every camera call.
 */
package cn.yf.tecw501.camera;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import cn.yf.tecw501.Config;
import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.R;
import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoList;
import cn.yf.tecw501.data.ProjoType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Serves as the camera's preview callback, as the surface callback of the overlay's SurfaceView
 * and as the sync channel's callback, so it drives the whole session from one object.
 */
@SuppressLint("HandlerLeak")
public class CameraWindowService extends Service implements
		Camera.PreviewCallback,
		SurfaceHolder.Callback,
		DefaultSyncManager.OnChannelCallBack {

	
    public static boolean getServiceActivate() {
        return serviceActivate;
    }

    public static void setServiceActivate(boolean value) {

        Log.i("CameraWindowService", "setServiceActivate----------------------"
                + value);
        serviceActivate = value;
    }

	/**
	 * Static, so it reflects the most recent service instance; it is true only after onCreate
	 * opened the camera and false again once stopService runs.
	 */
	public static boolean serviceActivate = false;	
	public static final UUID PREVIEW_UUID = UUID
			.fromString("010100d5-afac-11de-8a39-0800200c9a66");
    /**
     * Defaults that onCreate replaces with the screen size in pixels, and that startPreview then
     * stretches on the long axis to match the preview aspect ratio before PreviewWindow reads
     * them.
     */
    public static int INIT_HEIGHT = 320;
    public static int INIT_WIDTH = 240;

	private boolean hasOpenedCamera;// 是否打开了相机
	private boolean hasConnectSuccess;// 表示通道是否已经连通
	private WindowManager mWinManager;
	private MyOrientationEventListener mOrientationEventListener;// 方向改变监听事件
    private SurfaceHolder mainHolder;
	public int defaultAngle = 90;
	

	private Camera mCameraDevice;// 相机设备抽象类
	private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;// small
																// window
																// camera id
	private Context mContext;
	private Parameters mParameters;
	
	public PreviewWindow mWindow;

	/**
	 * Starts at -1 so that the first preview frame brings it to 0 and is sent; after that the
	 * counter wraps inside onPreviewFrame.
	 */
	private int dropCount = -1;
	
//Start the photos flag	
	private float sendPictureWidth;
	/**
	 * Last rounded device orientation in degrees, fed by MyOrientationEventListener and used to
	 * rotate both the streamed frames and the captured JPEG.
	 */
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;// 方向状态
	private String mPath;// 照片保存路径
	private long mDateTaken;// 拍照完成时的时间
	private boolean takePictureSuccess;// 拍照是否成功
	/**
	 * Volatile because closeCamera sets it from one thread while startPreview and the picture
	 * callback may read it on another; openCamera clears it again.
	 */
	private volatile boolean isStopping;// 退出服务是否正在进行中
//End
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		mContext = getBaseContext();
		mWinManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWinManager.getDefaultDisplay().getMetrics(dm);
        // Screen size in pixels for the current rotation; startPreview later changes one of these
        // two values to fit the preview ratio.
        INIT_WIDTH = dm.widthPixels;
        INIT_HEIGHT = dm.heightPixels;
		mOrientationEventListener = new MyOrientationEventListener(mContext);
		mOrientationEventListener.enable();
		// Registers for channel events before the open result is sent, so that onCreateComplete
		// can reach this instance.
		CameraModule.setChannelCallBack(this);
		// 打开相机设备
		if (openCamera(cameraId)) {// 如果成功打开了相机设备
			logi("camera sensor has been opened successfully.");
			// Message 11 creates the preview channel on the handler's thread; the open success
			// itself is reported later, in onCreateComplete.
			Message msg = mServiceHandler.obtainMessage(11);
			mServiceHandler.sendMessage(msg);
		} else {
			Log.w("CameraWindowService", "it is failed to open camera sensor!");
			hasOpenedCamera = false;
			// Open result 3 is sent only here, when the camera itself could not be opened; 0 and 4
			// come from the channel result.
			sendOpenResult(3);// 返回打开失败
			showToast(2131230888);// 提示打开失败
			stopService();
		}
		// The storage check only warns; the service keeps running, and takePicture checks the
		// space again before each capture.
		if(!CameraUtil.checkSpace()){//检查sdcard空间
			Toast mStorageToast = Toast.makeText(mContext, 2131230901, Toast.LENGTH_LONG);
			mStorageToast.setGravity(Gravity.CENTER, 0, 0);
			mStorageToast.show();
		}
		// A camera that failed to open has already stopped the service, which stays inactive.
		setServiceActivate(hasOpenedCamera);
		logi("onCreate end");
	}

	public void logi(String val) {

        Log.i("CameraWindowService", val);
	}

	public void loge(String val) {

        Log.e("CameraWindowService", val);
	}

	public void showToast(int id) {

        showToast(getString(id));
	}

	public void showToast(String value) {

		Toast mToast = Toast.makeText(CameraWindowService.this, value,
				Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	@Override
	public IBinder onBind(Intent intent) {

        Log.v("CameraWindowService", "onBind");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		logi("onStartCommand ");
		// Requests that arrive after a failed open are ignored, since no camera is held by then.
		if(hasOpenedCamera){
			// Request codes: 0 builds the overlay, 1 captures a photo, 2 switches cameras, 3 stops
			// the service and 101 hides and rebuilds the window.
			switch(intent.getIntExtra("requestId", -1)){
			case 0:
				if(mOrientationEventListener == null){
					mOrientationEventListener = new MyOrientationEventListener(mContext);
					mOrientationEventListener.enable();
				}
				// Width bound from the requester, 320 by default; in the shown code it is only
				// logged after a capture.
				sendPictureWidth = intent.getIntExtra("maxBound", 320);
				initWindow();
				break;
			case 1:
				takePicture();
				break;
			case 2:
				if(mOrientationEventListener == null){
					mOrientationEventListener = new MyOrientationEventListener(mContext);
					mOrientationEventListener.enable();
				}
				// Passing -1 makes reopenCamera pick the other camera id, switching between the
				// back and front cameras.
				reopenCamera(-1);
				break;
			case 3:
				stopService();
				break;
			case 101:
				if(mOrientationEventListener != null ){
					mOrientationEventListener.disable();
				}
				// Turning off the listener here only lasts until the reopened camera's
				// startPreview enables it again.
				hidePreviewWindow();
				break;
			default:
				break;
			}
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Creates the window once per window lifetime; hidePreviewWindow and stopService set mWindow
	 * to null so that a later call builds a new one.
	 */
	private void initWindow(){
		
		if(mWindow == null){
			mWindow = new PreviewWindow();
			// Building the views is posted to the window's own handler, and any pending build
			// request is dropped first, so init runs once for this window.
			mWindow.getWindowHandler().removeMessages(1);
			mWindow.getWindowHandler().sendEmptyMessage(1);
			CameraModule.setServer(mWindow);
			logi("PreviewWindow start");
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		Log.v("CameraWindowService", "onDestroy");
	}

	/**
	 * Teardown order matters: the service is marked inactive and the camera released before the
	 * channel and overlay go away, and the CameraModule references are cleared so no callback
	 * reaches a stopped service.
	 */
	public void stopService() {
		
		logi("stopService---------------------------------");
		setServiceActivate(false);
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
		closeCamera();
		DefaultSyncManager.getDefault().destoryChannel("CAMERA", PREVIEW_UUID);
		if(mWindow != null && mWindow.hasWindow()){
			mWindow.closePanel();
		}
		CameraModule.setServer(null);
		CameraModule.setChannelCallBack(null);
		mWindow = null;
		// stopSelf only asks the system to end the service; onDestroy follows later and releases
		// nothing further.
		stopSelf();
	}
	
	public void recoverAngle() {		
		
		defaultAngle = 90;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
        // The holder is stored even when the camera is not yet open, so startPreview can attach
        // the preview to it later.
        if (holder.getSurface() == null) {
            loge("holder.getSurface() == null");
        } else {
    		logi("surfaceChanged. w=" + w + ". h=" + h);
            mainHolder = holder;
            // isCreating is true only during the first change after the surface is created, so the
            // preview display is attached once per new surface, not on every resize.
            if (mCameraDevice != null && hasOpenedCamera && holder.isCreating()) {
                try {
                    mCameraDevice.setPreviewDisplay(holder);
                } catch (Throwable ex) {
                    stopService();
                    // The service is stopped before the exception is rethrown, so the camera is
                    // already released when the error reaches the caller.
                    throw new RuntimeException("setPreviewDisplay failed", ex);
                }
            }
        }
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		mainHolder = null;
	}
	
	@Override
    public void onCreateComplete(boolean success, boolean local) {
		
		// Only results for the channel created locally in onCreate update the connection flag;
		// onPreviewFrame streams nothing until it is true.
		if(local){
			hasConnectSuccess = success;
			logi("create camera preview channel ---->"+ (success ? "successful":"failed"));
			if(success){//预览通道打开成功
				sendOpenResult(0);
			}else{
				sendOpenResult(4);
				showToast(2131230907);
				// This runs on the channel manager's thread: the stop goes to the service's
				// handler, so that it can't close the window while the window is being built.
				mServiceHandler.sendEmptyMessage(13);
			}
		}
    }

    @Override
    public void onRetrive(ProjoList projoList) {}

    @Override
    public void onDestory() {
    	
    	logi("phone-----OnChannelCallBack--->onDestory()");
    }
	
	/**
	 * 打开指定ID的摄像头
	 */
    public boolean openCamera(int cameraId){
    	
    	// Returns false if the camera cannot be opened or reconnected, or if startPreview fails;
    	// on success the camera is previewing and hasOpenedCamera is set.
    	boolean flag = false;
    	logi("openCamera");
    	// A device that is still held is reconnected instead of opened again; this path keeps the
    	// cached parameters for the same camera id.
    	if (mCameraDevice == null) {
            try {
                // Platform versions up to Froyo open the default camera without an id, so cameraId
                // only takes effect on later versions.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                	mCameraDevice = Camera.open();
                } else {
                	mCameraDevice = Camera.open(cameraId);
                }
            } catch (RuntimeException e) {
                Log.e("CameraWindowService", "fail to connect Camera " + cameraId, e);
                return flag;
            }
        } else {
            try {
                mCameraDevice.reconnect();
            } catch (IOException e) {
                Log.e("CameraWindowService", "reconnect failed.");
                return flag;
            }
        }
    	if (this.cameraId != cameraId) {
    		// The parameters belong to the other camera: startPreview builds this camera's own.
    		mParameters = null;
    	}
    	this.cameraId = cameraId;
        isStopping = false;
		recoverAngle();
    	flag = startPreview();
    	return flag;
    }
    
    /**
     * Synchronized so that a restart from the picture callback and one from a request cannot
     * configure the camera at the same time; each step checks isStopping again, because
     * closeCamera can run in between.
     */
    private synchronized boolean startPreview() {
    	
    	logi("startPreview");
    	boolean result = true;
    	// 如果相机设备不为null，表示有效
		if (mCameraDevice != null && !isStopping) {
	    	// A running preview is stopped before it is reconfigured; this also detaches the frame
	    	// callback until the new preview starts.
	    	if(hasOpenedCamera){
		    	stopPreview();
	    	}
	    	
	    	// Parameters are built once per camera. Every later startPreview reuses them until
	    	// openCamera switches to the other camera id.
	    	if(mParameters == null){
	    		mParameters = mCameraDevice.getParameters();
	    		ComparatorSize comparator = new ComparatorSize();
	    		List<Size> picSizes = mParameters.getSupportedPictureSizes();
	    		// The sort is ascending by width only; the loop below then moves to any later size
	    		// that is wider or taller. For example 640x480, 1024x768, 1280x720 ends at
	    		// 1280x720.
	    		Collections.sort(picSizes, comparator);
	    		Size ps = picSizes.get(0);
	    		for(Size s:picSizes){
	    			if(ps.width< s.width || ps.height < s.height){
	    				ps = s;
	    			}
	    		}
	    		mParameters.setPictureSize(ps.width, ps.height);
	    		List<Size> sizes = mParameters.getSupportedPreviewSizes();
	    		// The preview size is chosen to fit the picture size's aspect ratio, so streamed
	    		// frames and captured photos show the same framing.
	    		Size size = CameraUtil.getOptimalPreviewSize(mParameters.getPictureSize().width,
	    				mParameters.getPictureSize().height, sizes);
	            if (size != null) {
	                mParameters.setPreviewSize(size.width, size.height);
	                logi("server preview size is " + size.width + "x" + size.height);
	                // Ratio of long side to short side, always at least 1. For a 640x480 preview
	                // it is 1.333, so a 1080x1920 portrait screen sets INIT_HEIGHT to 1440, and a
	                // 1920x1080 landscape screen sets INIT_WIDTH to 1440.
	                double mScale = (double)Math.max(size.height, size.width)/(double)Math.min(size.height, size.width);
	                if(INIT_WIDTH > INIT_HEIGHT){
	                	INIT_WIDTH = (int)(INIT_HEIGHT * mScale);
	                }else{
	                	INIT_HEIGHT = (int)(INIT_WIDTH * mScale);
	                }
	            } else {
	            	// Fallback size when no suitable preview size was found; INIT_WIDTH and
	            	// INIT_HEIGHT then stay at the screen size.
	            	mParameters.setPreviewSize(640, 480);
	            	logi("server uses default preview size : 640x480");
	            }
	    		if(CameraUtil.isSupportedFocus(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
	    				mParameters.getSupportedFocusModes())){
	    			mParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	    		}
	    	}
	    	
	    	// A rejected parameter set is logged and the preview goes on with whatever settings
	    	// the camera already has.
	    	try {
	    		if(!isStopping){
	    			// 设置参数
		            mCameraDevice.setParameters(mParameters);
	    		}
            } catch (RuntimeException e) {
                loge("startPreview: set new parameters failed, so use the old one.");
            }

            if(mOrientationEventListener == null){
            	mOrientationEventListener = new MyOrientationEventListener(mContext);
            }
            // stopPreview disabled the listener, so each new preview follows the orientation again.
            mOrientationEventListener.enable();
			// 设置显示方向
            int mDisplayRotation = CameraUtil.getDisplayRotation(mWinManager);
			// The preview is rotated from the current display rotation and the camera id, so the
			// image stays upright in the overlay.
			int mDisplayOrientation = CameraUtil.getDisplayOrientation(
					mDisplayRotation, cameraId);
			logi("mDisplayOrientation--------------"+mDisplayOrientation);
			if(!isStopping){
				mCameraDevice.setDisplayOrientation(mDisplayOrientation);
				// The frame callback is attached before startPreview, so the first frames already
				// reach onPreviewFrame.
				mCameraDevice.setPreviewCallback(this);
				if(!isStopping){
					try{
						// mainHolder may still be null if the surface has not been changed yet;
						// surfaceChanged attaches it later in that case.
						mCameraDevice.setPreviewDisplay(mainHolder);
						mCameraDevice.startPreview();
					}catch(Throwable ex){
						Log.e("CameraWindowService", "startPreview failed!!!", ex);
						mCameraDevice.release();
						mCameraDevice = null;
						return false;
					}
					// A failed start releases the device and returns false without touching this
					// flag, so openCamera reports the failure.
					hasOpenedCamera = true;
				}else{
					result = false;
				}
			}
		}else{
			result = false;
		}
		return result;
    }
    
    /**
     * Expects mCameraDevice to be non-null; the callers check it before calling.
     */
    private void stopPreview(){
    	
    	if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
    	mCameraDevice.setPreviewCallback(null);
		mCameraDevice.stopPreview();
    }
    
    public void takePicture(){
    	
    	if(mCameraDevice != null && hasOpenedCamera && !isStopping){
    		// Without enough space no capture is made, and the requester gets a negative take
    		// result right away.
    		if(!CameraUtil.checkSpace()){
    			showToast(2131230901);
    			sendTakeResult(false, null, null);
    		}else{
	    		takePictureSuccess = false;
	    		// The JPEG rotation is written into the cached parameters from the last known
	    		// device orientation, so the saved file carries the right rotation.
	    		CameraUtil.setRotationParameter(mParameters, cameraId, mOrientation);
		        mCameraDevice.setParameters(mParameters);
		        mDateTaken = System.currentTimeMillis();
		        try{
		        	// Only the JPEG callback is given; the camera stops its preview for the
		        	// capture, and JpegPictureCallback restarts it.
		        	mCameraDevice.takePicture(null, null, null, new JpegPictureCallback());
		        }catch(RuntimeException e){
		        	Log.e("CameraWindowService", "fail to capture!!", e);
		        	showToast(2131230891);
		        	sendTakeResult(false, null, null);
		            // After a failed capture the same camera is closed and opened again to bring
		            // back a working preview.
		            reopenCamera(cameraId);
		        }
    		}
    	}
    }
    
    /**
     * A camId of -1 switches to the other camera; any other value reopens that camera. If the
     * reopen fails, the requester is told to exit and the service stops.
     */
    public void reopenCamera(int camId){
    	
    	if(hasOpenedCamera && mCameraDevice != null){
    		stopPreview();
    		// 释放相机设备
        	mCameraDevice.release();
        	mCameraDevice = null;
        	hasOpenedCamera = false;
    	}
    	int pendingId = camId;
    	if(pendingId == -1){
    		// (cameraId + 1) % 2 switches between ids 0 and 1, for example from the back camera to
    		// the front camera.
    		pendingId = (cameraId+1)%2;
    	}
    	if(openCamera(pendingId)){
    		hasOpenedCamera = true;
    	}else{
    		sendExitResponse();
        	stopService();
    	}
    }

    /**
     * The window is destroyed and rebuilt around a freshly opened camera with the same id, so a
     * new surface and views are created.
     */
    public void hidePreviewWindow(){
    	closeCamera();
    	if(mWindow != null && mWindow.hasWindow()){
        	mWindow.closePanel();
    	}
    	mWindow = null;
    	if(!openCamera(cameraId)){
        	sendExitResponse();
        	stopService();
    	}else{
    		initWindow();
    	}
    }
    
    public void closeCamera(){
    	
    	if (mCameraDevice != null) {
    		// Setting isStopping first makes any startPreview or picture callback that is still
    		// running skip its camera calls before the device is released.
    		isStopping = true;
    		stopPreview();
    		mainHolder = null;
    		// 释放相机设备
        	mCameraDevice.release();
        	mCameraDevice = null;
        }
    	hasOpenedCamera = false;
    }
    
    /**
     * Converts one NV21 preview frame to JPEG at quality 80, decodes it to a bitmap, rotates it by
     * degrees and encodes it again at quality 85 for sending.
     */
    private byte[] compressToJpegAndRotate(byte[] data, int degrees){
    	
    	YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, mParameters.getPreviewSize().width, mParameters.getPreviewSize().height, null);
    	ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
    	yuvImage.compressToJpeg(new Rect(0, 0, mParameters.getPreviewSize().width, mParameters.getPreviewSize().height), 80, mByteArrayOutputStream);
    	Bitmap bitmap = CameraUtil.makeBitmap(mByteArrayOutputStream.toByteArray(), 51200);
		bitmap = CameraUtil.rotateBitmap(bitmap, degrees);
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
    	bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
    	bitmap.recycle();
    	return stream.toByteArray();
    }
    
    //预览帧回调
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		// Keeps one frame in every previewFrameRate/5 frames, which is about five frames per
		// second. At 30 fps the divisor is 6, so counts 0 through 5 repeat and only count 0 is
		// sent.
		dropCount ++;
		dropCount %= mParameters.getPreviewFrameRate()/5;
		// Frames are only sent after the preview channel reported a successful creation.
		if(dropCount == 0 && hasConnectSuccess){
			int orientation = CameraUtil.getRotation(cameraId, mOrientation);
			logi("orientation: " + orientation);
			byte[] newData = compressToJpegAndRotate(data, orientation);
			logi("onPreviewFrame: the frame size is " + newData.length/1024 + "KB");
			// Each frame goes out as a one-element list holding a single previewData projo.
			Projo frame = new DefaultProjo(EnumSet.of(CameraColumn.previewData), ProjoType.DATA);
			frame.put(CameraColumn.previewData, newData);
			ArrayList<Projo> mDataBox = new ArrayList<Projo>(1);
			mDataBox.add(frame);
			
			logi("send a frame to watch side------->start");
			// Sent over the channel identified by PREVIEW_UUID, not through the plain request path
			// used for responses.
			DefaultSyncManager.getDefault().requestChannel(new Config("CAMERA"),
					mDataBox,
					PREVIEW_UUID);
			logi("send <---------------------------------end");
		}
	}
	
//Start ProjoList operation
	
	private ArrayList<Projo> getServerProjos(int title){
		
		// Builds the header projo every response starts with; the state value marks the kind of
		// reply: 0 for open, 1 for take and 2 for exit, as used below.
		ArrayList<Projo> datas = new ArrayList<Projo>(2);
		Projo projoTitle = new DefaultProjo(EnumSet.of(CameraColumn.phoneResponseState), ProjoType.DATA);
		projoTitle.put(CameraColumn.phoneResponseState, title);
		datas.add(projoTitle);
		return datas;
	}
	
	/**
	 * Same header as the one-argument version; count only sets the list's initial capacity.
	 */
	private ArrayList<Projo> getServerProjos(int title, int count){
		
		ArrayList<Projo> datas = new ArrayList<Projo>(count);
		Projo projoTitle = new DefaultProjo(EnumSet.of(CameraColumn.phoneResponseState), ProjoType.DATA);
		projoTitle.put(CameraColumn.phoneResponseState, title);
		datas.add(projoTitle);
		return datas;
	}
	
	private void sendDataToClient(ArrayList<Projo> datas, Projo projoContent){
		
		// Reads the header from index 0 as an Integer, so datas must be non-empty and built by
		// getServerProjos.
		logi("send response to watch---------------------------------"+((Integer) datas.get(0).get(CameraColumn.phoneResponseState)).intValue());
		if(projoContent != null){
			datas.add(projoContent);
		}
		Config config = new Config("CAMERA");   
		DefaultSyncManager.getDefault().request(config, datas);
	}
	
	public void sendOpenResult(int mode) {

		ArrayList<Projo> datas = getServerProjos(0);
		Projo projoContent = new DefaultProjo(EnumSet.of(CameraColumn.openCameraResult), ProjoType.DATA);

		//打开结果
		projoContent.put(CameraColumn.openCameraResult, mode);
		sendDataToClient(datas, projoContent);
	}

	/**
	 * A success sends four projos (header, result, picture bytes and saved path); a failure sends
	 * only the header and the false result.
	 */
	private void sendTakeResult(boolean flag, byte[] picture, String path) {

		if(flag){
			ArrayList<Projo> datas = getServerProjos(1, 4);
			Projo projoRet = new DefaultProjo(EnumSet.of(CameraColumn.takePictureResult), ProjoType.DATA);
			//拍照结果
			projoRet.put(CameraColumn.takePictureResult, flag);
			datas.add(projoRet);
			
			Projo picData = new DefaultProjo(EnumSet.of(CameraColumn.pictureData), ProjoType.DATA);
			//图片数据
			picData.put(CameraColumn.pictureData, picture);
			datas.add(picData);
			Projo projoPath = new DefaultProjo(EnumSet.of(CameraColumn.picturePath), ProjoType.DATA);
			//存储路径
			projoPath.put(CameraColumn.picturePath, path);
			sendDataToClient(datas, projoPath);
		}else{
			ArrayList<Projo> datas = getServerProjos(1);
			Projo projoRet = new DefaultProjo(EnumSet.of(CameraColumn.takePictureResult), ProjoType.DATA);
			//拍照结果
			projoRet.put(CameraColumn.takePictureResult, flag);
			sendDataToClient(datas, projoRet);
		}
	}

	/**
	 * Sends the header with state 2 and an exit marker, so the requester learns that the service
	 * is going away.
	 */
	private void sendExitResponse() {
		
		ArrayList<Projo> datas = getServerProjos(2);
		Projo projoContent = new DefaultProjo(EnumSet.of(CameraColumn.exit), ProjoType.DATA);
		projoContent.put(CameraColumn.exit, "exit");
		sendDataToClient(datas, projoContent);
	}
	
	/**
	 * Owns the floating overlay: its views, layout parameters and touch handling. All view work
	 * runs through mWindowHandler, on the thread that created the window.
	 */
	@SuppressLint("HandlerLeak")
	public class PreviewWindow implements ControlPanel.Listener{
		
		private WindowManager.LayoutParams mParams;
		private ControlPanel mController;
		private boolean mPanelVisble;
		private SurfaceView mPreviewView;
		private View mPreviewPanel;
		/**
		 * Width to height ratio taken once, when the window is built, from the sizes that
		 * startPreview has already adjusted. For a 1080x1440 portrait window it is 0.75, and it
		 * keeps that ratio during resizing.
		 */
		private double mScale = (double)INIT_WIDTH/(double)INIT_HEIGHT;
		private int mLastScreenWidth = 0;
		/**
		 * Message 1 builds the views, 2 starts the close-and-exit path, and 3 shows or hides the
		 * panel with msg.obj as a Boolean.
		 */
		private Handler mWindowHandler = new Handler(){
	        public void handleMessage(Message msg) {
	        	
	        	switch(msg.what){
	        	case 1:
	        		init();
	        		break;
	        	case 2:
	        		onClosePreviewWindow();
	        		break;
	        	case 3:
	        		displayWindow((Boolean)msg.obj);
	        		break;
	        	default:
	        		logi("no message in client thread");
	        		break;
	        	}
	        }
	    };
	    
		public Handler getWindowHandler(){
			return mWindowHandler;
		}
		
		/**
		 * Does nothing before init has inflated the panel; INVISIBLE keeps the panel's layout, and
		 * with it the preview surface.
		 */
		public void displayWindow(boolean visible){
			
			if(mPreviewPanel != null){
				mPanelVisble = visible;
				mPreviewPanel.setVisibility(mPanelVisble?View.VISIBLE:View.INVISIBLE);
			}
		}
		
		private void init() {

        	// The receiver is registered here and unregistered in closePanel, so the two must stay
        	// paired for each window.
        	IntentFilter inf = new IntentFilter();
        	inf.addAction("receiveCloseMessage");
        	inf.addAction(Intent.ACTION_SCREEN_OFF);
            CameraWindowService.this.registerReceiver(mBcr, inf);
        	
			// 添加预览区域到浮动窗口上面
			mPreviewPanel = LayoutInflater.from(mContext).inflate(2130903083, null);
			// The initial visibility comes from CameraModule's window setting, so the window can
			// be built hidden while the camera still streams.
			mPanelVisble = CameraModule.getWindowSetting();
			displayWindow(mPanelVisble);
	        // Add surface view
	        mPreviewView = (SurfaceView)mPreviewPanel.findViewById(R.id.preview_view);
	        SurfaceHolder holder = mPreviewView.getHolder();
            // The service itself takes the surface callbacks, which is how surfaceChanged hands
            // the holder to the camera.
            holder.addCallback(CameraWindowService.this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// Layout change listeners need Honeycomb or later; on older versions the window is not
			// fitted again after rotation.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				mPreviewPanel.addOnLayoutChangeListener(new OnLayoutChangeListener() {

					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {

						int sw = mWinManager.getDefaultDisplay().getWidth();
						int sh = mWinManager.getDefaultDisplay().getHeight();
						// Runs only when the screen width changes, such as after a rotation. It
						// shrinks the window to fit while keeping mScale, then moves it back on
						// screen. Example: a 1440-wide window on a 1080-wide screen with mScale
						// 0.75 becomes 1080x1440.
						if(mLastScreenWidth != sw){
							mLastScreenWidth = sw;
							if(mParams.width > sw){
								mParams.width = sw;
								mParams.height = (int)(sw/mScale);
							}
							if(mParams.height > sh){
								mParams.height = sh;
								mParams.width = (int)(sh*mScale);
							}
							if(mParams.x < 0){
								mParams.x = 0;
							}
							if(mParams.y < 0){
								mParams.y = 0;
							}
							if(mParams.x > sw - mParams.width){
								mParams.x = sw - mParams.width;
							}
							if(mParams.y > sh - mParams.height){
								mParams.y = sh - mParams.height;
							}
							if(mPanelVisble){
								mWinManager.updateViewLayout(mPreviewPanel, mParams);
							}
						}
					}
				});
			}

			// Order matters: the touch handling and layout parameters must exist before initFloat
			// adds the view, and the control panel is added to the bar afterwards.
			loadTheme();
			initFloat();
			ViewGroup root = (ViewGroup)mPreviewPanel.findViewById(R.id.bottombar);
			mController = new ControlPanel(CameraWindowService.this.getBaseContext());
			root.addView(mController.getView());
			mController.setListener(this);
		}		

		private void loadTheme() {
			
			final View bar = mPreviewPanel.findViewById(R.id.border);
			// The border view takes all gestures: one finger drags the window (mode 1), two
			// fingers resize it (mode 2), and mode 0 ignores moves until the next press.
			bar.setOnTouchListener(new OnTouchListener() {
				int mode = 0;// 初始状态
				float startX;
				float startY;
				float difX;
				float difY;
				float pDifX;
				float pDifY;
				long downTime;
				long upTime;
				long pDownTime;
				long pUpTime;
				int originX;
				int originY;

				@Override
				public boolean onTouch(View view, MotionEvent event) {

					switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_DOWN:
						downTime = System.currentTimeMillis();
						mode = 1;
						// The layout update on press goes out with one packageName value, and the
						// field is then set to the value later updates use.
						mParams.packageName = "mainlittlewindow";
						if(mPanelVisble){
							mWinManager.updateViewLayout(mPreviewPanel, mParams);
						}
						mParams.packageName = "littlewindow";
						// The window position at press time is the base that later moves add the
						// finger offset to.
						originX = mParams.x;
						originY = mParams.y;
						startX = event.getRawX();
						startY = event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						// 大于2表示有多个手指
						long moveTime = System.currentTimeMillis();
						if (mode == 2) {

							WindowManager.LayoutParams params = (WindowManager.LayoutParams) bar
									.getLayoutParams();
							float X = Math.abs(event.getX(0) - event.getX(1));
							float Y = Math.abs(event.getY(0) - event.getY(1));
							// Resizing waits until the finger spread has changed by at least 10
							// pixels on either axis, to filter out jitter.
							if (Math.abs(Y - difY) >= 10 || Math.abs(X - difX) >= 10) {

								// The axis that changed more drives the resize, and the other axis
								// follows through mScale, so the aspect ratio holds.
								if (Y - difY > X - difX) {
									params.width += (Y - difY)*mScale;
									params.height += Y - difY;
								} else {
									params.width += X - difX;
									params.height += (X - difX) / mScale;
								}

								// Height has a minimum of 50 pixels, and width is reset to match.
								// The screen size then caps both, in the same way as the rotation
								// handler.
								if(params.height <= 50){
									params.width = (int)(50 * mScale);
									params.height = 50;
								}
								int sw = mWinManager.getDefaultDisplay().getWidth();
								int sh = mWinManager.getDefaultDisplay().getHeight();
								if(params.width > sw){
									params.width = sw;
									params.height = (int)(sw/mScale);
								}
								if(params.height > sh){
									params.height = sh;
									params.width = (int)(sh*mScale);
								}
								difX = X;
								difY = Y;
								bar.setLayoutParams(params);
								if(mPanelVisble){
									mWinManager.updateViewLayout(mPreviewPanel, mParams);
								}
							} else if(mPanelVisble){
								mWinManager.updateViewLayout(mPreviewPanel, mParams);
							}
						}else if(mode == 1){
							// Movement within 9 pixels of the press point is treated as a tap, and
							// the window does not move.
							if(Math.abs(event.getRawX() - startX) > 9 || Math.abs(event.getRawY() - startY) > 9){
								updateLocation(mPreviewPanel, event.getRawX() - startX,
										event.getRawY() - startY);
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						if(mode != 0){
							upTime = System.currentTimeMillis();
							float diffX = event.getRawX() - startX;
							float diffY = event.getRawY() - startY;
							int sw = mWinManager.getDefaultDisplay().getWidth();
							int sh = mWinManager.getDefaultDisplay().getHeight();
							// The window may leave the screen by at most half its size. For a
							// 540-wide window on a 1080-wide screen, x is kept between -270 and
							// 810.
							int leftX = 0 - mParams.width/2;
							int rightX = sw - mParams.width/2;
							int upY = 0 - mParams.height/2;
							int bottomY = sh - mParams.height/2;
							boolean condition1 = (diffX > -9 && diffX < 9);
							boolean condition2 = (diffY > -9 && diffY < 9);
							boolean hasLocation = condition1 && condition2;
							// The final position is applied only for a press longer than 200 ms
							// that moved past the tap threshold.
							if(!hasLocation && (upTime - downTime > 200)){
								updateLocation(mPreviewPanel, diffX, diffY);
							}
							if(mParams.x < leftX || mParams.x > rightX || mParams.y < upY || mParams.y > bottomY){
								try{
									if(mParams.x < leftX){
										mParams.x = leftX;
									}
									if(mParams.x > rightX){
										mParams.x = rightX;
									}
									if(mParams.y < upY){
										mParams.y = upY;
									}
									if(mParams.y > bottomY){
										mParams.y = bottomY;
									}
									mWinManager.updateViewLayout(mPreviewPanel, mParams);
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						}
						break;
					// A second finger starts resizing; the spread at that moment is the base for
					// later size changes.
					case MotionEvent.ACTION_POINTER_DOWN:
						pDownTime = System.currentTimeMillis();
						mode = 2;
						difX = Math.abs(event.getX(0) - event.getX(1));
						difY = Math.abs(event.getY(0) - event.getY(1));
						pDifX = difX;
						pDifY = difY;
						break;
					case MotionEvent.ACTION_POINTER_UP:
						// 当有两个手指存在时松开手指其中的一根，变回0
						mode = 0;
						// Lifting one of the two fingers returns to mode 0, so the remaining
						// finger does not drag until a new press, and the current layout is
						// applied again.
						pUpTime = System.currentTimeMillis();
						long difTime = pUpTime - pDownTime;
						// 点下时和拿起时两点之间的距离，极限0
						float UX = Math.abs(event.getX(0) - event.getX(1));
						float UY = Math.abs(event.getY(0) - event.getY(1));
						if (Math.abs(UY - pDifY) < 10
								&& Math.abs(UX - pDifX) < 10
								&& difTime < 1000) {
						}
						mWinManager.updateViewLayout(mPreviewPanel, mParams);
						break;
					}
					return true;
				}
	
				private void updateLocation(View v, float x, float y) {
	
					try {
						// Applies the offset to the position saved at press time, not to the
						// current one, so repeated moves do not add up.
						mParams.x = (int) x + originX;
						mParams.y = (int) y + originY;
						if(mPanelVisble){
							mWinManager.updateViewLayout(mPreviewPanel, mParams);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		@SuppressWarnings("deprecation")
		private void initFloat() {
			
			mLastScreenWidth = mWinManager.getDefaultDisplay().getWidth();
			mParams = new WindowManager.LayoutParams();
			// TYPE_PHONE shows the panel above other apps; with NOT_FOCUSABLE, key input keeps
			// going to the app behind, and NO_LIMITS allows the window to be placed partly off
			// screen.
			mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			mParams.format = PixelFormat.RGBA_8888;
			mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			// The starting size uses the adjusted preview-ratio dimensions, which match mScale.
			mParams.width = INIT_WIDTH;
			mParams.height = INIT_HEIGHT;
			mParams.gravity = Gravity.CENTER;
			mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			openPanel();
		}
		
		private void openPanel(){

			logi("openPanel---------------------------------");
			if(mWinManager != null && mPreviewPanel != null && mParams != null){
				try{
					mWinManager.addView(mPreviewPanel, mParams);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Removal, clearing the panel and unregistering the receiver happen in one try block, so a
		 * failed removal leaves hasWindow true.
		 */
		public void closePanel(){
			
			if(mWinManager != null && mPreviewPanel != null){
				logi("close preview window");
				try{
					mWinManager.removeView(mPreviewPanel);
					mPreviewPanel = null;
					CameraWindowService.this.unregisterReceiver(mBcr);
				}catch(Exception e){
					loge("closePanel Exception");
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Window presence is tracked only by the panel reference, which closePanel clears.
		 */
		public boolean hasWindow(){
			
			return mPreviewPanel != null;
		}

		public Context getContext() {

			return CameraWindowService.this.mContext;
		}

		@Override
		public void onClosePreviewWindow() {

			logi("onClosePreviewWindow");
			// Message 12 makes the service send the exit response and then stop.
			Message msg = mServiceHandler.obtainMessage(12);
			mServiceHandler.sendMessageDelayed(msg, 0);
		}
		
		/**
		 * Closes the panel and stops the service without sending an exit response to the
		 * requester.
		 */
		public void onClosePreviewWindowNoNotify() {
			
			logi("onClosePreviewWindowNoNotify");
			closePanel();
			mServiceHandler.sendMessage(mServiceHandler.obtainMessage(13));
		}

		private BroadcastReceiver mBcr = new BroadcastReceiver() {   

			@Override   
			public void onReceive(Context context, Intent intent) {   
				
				
				// Turning the screen off closes the window through message 2, which also sends the
				// exit response and stops the service.
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {   
					Log.v("CameraWindowService", "receive Intent.ACTION_SCREEN_OFF  broadcast from system!");
					getWindowHandler().sendEmptyMessage(2);
					
				}
			}   
		};
		
	}
	
	/**
	 * Keeps mOrientation current while enabled; startPreview enables it, and stopPreview,
	 * stopService and request 101 disable it.
	 */
	private class MyOrientationEventListener extends OrientationEventListener {
		
		public MyOrientationEventListener(Context context){
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {

			// We keep the last known orientation. So if the user first orient
            // the camera then point the camera to floor or sky, we still have
            // the correct orientation.
            if (orientation != ORIENTATION_UNKNOWN) {
                mOrientation = CameraUtil.roundOrientation(orientation, mOrientation);
            }
		}
	}
	
	/**
	 * Created on the thread that constructs the service, the main thread, so channel callbacks and
	 * window requests that post here run there in order.
	 */
	private Handler mServiceHandler = new Handler(){
		
		public void handleMessage(Message msg){
			switch(msg.what){
			case 11:// 创建预览通道
				DefaultSyncManager.getDefault().createChannel("CAMERA", PREVIEW_UUID);// 调用ProjoApi创建通道
				break;
			// Case 12 has no break, so after the exit response it falls through to case 13 and
			// also stops the service.
			case 12:// 发送退出指令回应
				sendExitResponse();
			case 13:// 停止wearCamera服务
				stopService();
				break;
			default:
				loge("Not Get Message from preview window!");
			}
		}
	};
	
	/**
	 * Handles the captured JPEG: it saves the full image, sends a scaled and rotated copy with the
	 * result, and then restarts the preview.
	 */
	private final class JpegPictureCallback implements PictureCallback{

		@Override
		public void onPictureTaken(byte[] jpegData, Camera camera) {
			
			// A capture that finishes after closeCamera has begun is dropped without saving or
			// replying.
			if(!isStopping){
				// The rotation is read from the JPEG's EXIF data, which takePicture set through
				// the rotation parameter, so the saved file and the sent copy agree.
				int orientation = Exif.getOrientation(jpegData);
				mPath = CameraUtil.saveJpegPicture(mContext, jpegData,
				    		mDateTaken, mParameters.getPictureSize().width,
				    		mParameters.getPictureSize().height, orientation);
				// Success depends only on the save returning a path; the scaled copy is still
				// built and sent after a failed save.
				takePictureSuccess = mPath != null;
				Bitmap bitmap = CameraUtil.makeBitmap(jpegData, 51200);
				bitmap = CameraUtil.rotateBitmap(bitmap, orientation);
		    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    	bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
		    	bitmap.recycle();
		    	byte[] sendData = stream.toByteArray();
		    	logi("the picture which will be send is " + sendData.length/1024 +"KB, "+sendPictureWidth +"x"+(sendPictureWidth*3f/4f));
				sendTakeResult(takePictureSuccess, sendData, mPath);
				// The camera stops its preview after a capture, so it must be restarted here to
				// keep frames streaming.
				startPreview();
			}
		}
		
		
	}
	
	/**
	 * Orders sizes by width only, in ascending order; sizes with the same width keep their
	 * original order because Collections.sort is stable.
	 */
	class ComparatorSize implements Comparator {

		   @Override
		   public int compare(Object lhs, Object rhs) {
		        
		        Size lhsSize = (Size) lhs;
		        Size rhsSize = (Size) rhs;
		        int flag = new Integer(lhsSize.width).compareTo(new Integer(
		                rhsSize.width));
		        return flag;

		    }
	}
}
