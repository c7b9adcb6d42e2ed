/*
 * Maps the EXIF orientation tag of in-memory JPEG bytes to a rotation in degrees, without writing
 * anything.
 */
package cn.yf.tecw501.camera;

import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads the orientation that a camera wrote into a JPEG's EXIF data.
 */
public class Exif {

	/**
	 * @return 0, 90, 180 or 270; 0 when the JPEG has no orientation
	 */
	public static int getOrientation(byte[] jpeg) {
		try {
			// Reads the EXIF block straight from the bytes, with no file involved.
			ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				// Normal orientation, a missing tag and flipped or transposed values all give 0.
				return 0;
			}
		} catch (IOException e) {
			Log.e("Exif", "fail to read exif", e);
			// Unreadable EXIF data also gives 0, so callers always receive an angle.
			return 0;
		}
	}
}
