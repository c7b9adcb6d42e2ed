/*
 * Static helpers for CameraWindowService's capture path. checkSpace allows a picture only when
 * storage has room. saveJpegPicture writes the JPEG and hands it to the media scanner. makeBitmap
 * and rotateBitmap shrink and turn it. The orientation helpers turn sensor and display angles into
 * picture and preview rotations. Nothing is cached: each call reads storage, camera info or the
 * display afresh.
 */
package cn.yf.tecw501.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Storage, bitmap and orientation helpers of CameraWindowService.
 */
public class CameraUtil {

	private static final String TAG = "CameraUtil";
	/** Below this many free bytes no picture is taken. */
	private static final long LOW_STORAGE_THRESHOLD = 50000000L;
	/**
	 * The extra degrees, beyond 45, that the device must turn before roundOrientation leaves its
	 * last value.
	 */
	private static final int ORIENTATION_HYSTERESIS = 5;

	/** The DCIM camera folder that pictures are saved in. */
	private static File getCameraDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
	}

	/**
	 * @return true when the external storage is mounted and has room for pictures
	 */
	public static boolean checkSpace() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Log.w(TAG, "external storage is not mounted");
			return false;
		}
		File dir = getCameraDir();
		// Makes sure the folder exists so StatFs has a real path to measure.
		dir.mkdirs();
		try {
			StatFs stat = new StatFs(dir.getPath());
			// Both factors are long, so large volumes do not overflow.
			long available = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
			Log.i(TAG, "available space: " + available);
			// Strictly more is required: exactly 50,000,000 free bytes returns false.
			return available > LOW_STORAGE_THRESHOLD;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "fail to access storage", e);
			return false;
		}
	}

	/**
	 * Writes the JPEG under the DCIM camera folder and has it recorded in MediaStore.
	 * @return the file's path, or null when it can't be written
	 */
	public static String saveJpegPicture(Context context, byte[] jpeg, long dateTaken,
			int width, int height, int orientation) {
		// A US locale keeps the digits ASCII; pictures taken in the same second share this title.
		String title = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.US).format(new Date(dateTaken));
		File dir = getCameraDir();
		dir.mkdirs();
		File file = new File(dir, title + ".jpg");
		// A picture of the same second keeps its file: this one takes the next free name.
		for (int i = 1; file.exists(); i++) {
			// For example, with title.jpg and title_1.jpg present, the loop ends at title_2.jpg.
			file = new File(dir, title + "_" + i + ".jpg");
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(jpeg);
		} catch (IOException e) {
			Log.e(TAG, "fail to write " + file, e);
			// A failed write returns null, and the file is not scanned.
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "fail to close " + file, e);
				}
			}
		}
		// The media scanner records the file in MediaStore, reading its date and orientation.
		MediaScannerConnection.scanFile(context, new String[] { file.getPath() },
				new String[] { "image/jpeg" }, null);
		// Width, height and orientation are only logged here.
		Log.i(TAG, "picture saved: " + file + " " + width + "x" + height + ", " + orientation + " degrees");
		return file.getPath();
	}

	/**
	 * Decodes the JPEG, scaled down by a power of two so that it has no more than maxPixels.
	 */
	public static Bitmap makeBitmap(byte[] jpeg, int maxPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the dimensions into options, without decoding pixels.
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		int sample = 1;
		// Halves each side until the product fits, using long to avoid int overflow. With
		// 4000x3000 and maxPixels 1,000,000: sample 1 gives 12M, sample 2 gives 3M, sample 4 gives
		// 750,000, so 4 is used.
		while ((long) (options.outWidth / sample) * (options.outHeight / sample) > maxPixels) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
	}

	/**
	 * @return the bitmap turned by degrees; the given one is recycled when a new one is made
	 */
	public static Bitmap rotateBitmap(Bitmap b, int degrees) {
		// A zero angle or a null bitmap is returned as given.
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
			Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			// createBitmap may hand back the same object, which must not be recycled.
			if (b != b2) {
				b.recycle();
				b = b2;
			}
		}
		return b;
	}

	/**
	 * Rounds the device orientation to 0, 90, 180 or 270, keeping the last value until the device
	 * has turned past it by 45 degrees and a little more.
	 */
	public static int roundOrientation(int orientation, int orientationHistory) {
		boolean change = true;
		// With no history, the orientation is always rounded.
		if (orientationHistory != OrientationEventListener.ORIENTATION_UNKNOWN) {
			int dist = Math.abs(orientation - orientationHistory);
			// Takes the shorter way around the circle, so 350 and 10 are 20 apart.
			dist = Math.min(dist, 360 - dist);
			// With history 90: a reading of 140 is 50 away and changes the value, while 130 is 40
			// away and keeps 90.
			change = dist >= 45 + ORIENTATION_HYSTERESIS;
		}
		if (change) {
			// Rounds to the nearest multiple of 90, wrapping 360 to 0: 140 gives 180, and 350
			// gives 0.
			return ((orientation + 45) / 90 * 90) % 360;
		}
		return orientationHistory;
	}

	/**
	 * @return the degrees that turn the camera's picture upright for the device orientation
	 *         (an unknown orientation counts as 0)
	 */
	public static int getRotation(int cameraId, int orientation) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			orientation = 0;
		}
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// A front camera subtracts the device angle: sensor 270 with device 90 gives 180.
			return (info.orientation - orientation + 360) % 360;
		}
		// A back camera adds it: sensor 90 with device 270 gives 0.
		return (info.orientation + orientation) % 360;
	}

	/** Sets the JPEG rotation of the next picture. */
	public static void setRotationParameter(Parameters parameters, int cameraId, int orientation) {
		parameters.setRotation(getRotation(cameraId, orientation));
	}

	/** @return the display's rotation in degrees */
	public static int getDisplayRotation(WindowManager windowManager) {
		switch (windowManager.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			// ROTATION_0 and any other value give 0.
			return 0;
		}
	}

	/** @return the preview's display orientation for the display rotation and camera */
	public static int getDisplayOrientation(int degrees, int cameraId) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera: sensor 270 at display 0 gives 90, turning the mirrored preview back.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Back camera: sensor 90 at display 90 gives 0.
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * @return the size whose aspect ratio is closest to w:h (the larger one of equal ratios), or
	 *         null when there is none
	 */
	public static Size getOptimalPreviewSize(int w, int h, List<Size> sizes) {
		if (sizes == null) {
			return null;
		}
		// An empty list also returns null, since no size replaces the initial null.
		double target = (double) w / h;
		Size optimal = null;
		double minDiff = Double.MAX_VALUE;
		for (Size size : sizes) {
			double diff = Math.abs((double) size.width / size.height - target);
			// For 640x480 (ratio 1.333) from 1280x720, 640x480 and 1024x768, both 4:3 sizes have a
			// diff of 0, and the larger one, 1024x768, wins.
			if (diff < minDiff || diff == minDiff && size.width * size.height > optimal.width * optimal.height) {
				optimal = size;
				minDiff = diff;
			}
		}
		return optimal;
	}

	/** @return true when value is in the supported list */
	public static boolean isSupportedFocus(String value, List<String> supported) {
		// A null list counts as unsupported.
		return supported != null && supported.indexOf(value) >= 0;
	}
}
