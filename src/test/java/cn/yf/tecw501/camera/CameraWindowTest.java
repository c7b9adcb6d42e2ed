/*
 * Drives CameraWindowService from end to end. A connected WatchStandIn sends CAMERA records, and
 * ask() finds the service intent that the app started in response and hands it to one shared
 * service controller. Each test then checks the CAMERA replies the watch recorded, the camera's
 * shadow state, the overlay views held by the window manager and the preview RFCOMM socket. The
 * watch must be connected, through open() or connectWatch(), before ask() runs, and open() must
 * run before camera(), windows() or previewSocket() have anything to report. Requests 0 to 3 open
 * the camera, take a picture, switch cameras and exit, as the tests below show.
 */
package cn.yf.tecw501.camera;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.yf.tecw501.DefaultSyncManager;
import cn.yf.tecw501.R;
import cn.yf.tecw501.data.DefaultProjo;
import cn.yf.tecw501.data.Projo;
import cn.yf.tecw501.data.ProjoList;
import cn.yf.tecw501.watch.WatchStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static cn.yf.tecw501.SyncTestSupport.connectWatch;
import static cn.yf.tecw501.SyncTestSupport.idle;
import static cn.yf.tecw501.SyncTestSupport.settle;
import static cn.yf.tecw501.SyncTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch drives the phone's camera over the link; ShadowCamera stands in for the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraWindowTest {

	/**
	 * Saved pictures must land here: setup registers free space for this folder, and the picture
	 * test compares each saved file's parent with it.
	 */
	private final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null until the first ask(); it is built and created only once per test, so later requests
	 * reach the same instance and its private fields.
	 */
	private ServiceController<CameraWindowService> service;
	private WatchStandIn watch;

	@Before
	public void camerasAndStorage() {
		// Camera 0 faces back with sensor orientation 90 and camera 1 faces front with 270; the
		// switch test expects id 1 after switching, and orientationRules relies on these two
		// orientations.
		ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
		ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
		// Mounted storage with 100000 free and available blocks lets pictures be saved; the
		// picture test later drops both counts to 10 to get the storage-low failure.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
	}

	private static Camera.CameraInfo info(int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		return info;
	}

	/** The watch sends a request; the service runs the intent that the transaction started. */
	private void ask(int request) throws Exception {
		DefaultProjo p = new DefaultProjo();
		// Every request carries the same maxBound of 320.
		p.put(CameraColumn.watchRequestState, request);
		p.put(CameraColumn.maxBound, 320);
		watch.send("CAMERA", p);
		Intent[] got = new Intent[1];
		waitFor("the camera service intent", () -> {
			// Drains the started-service queue until an intent for CameraWindowService turns up;
			// intents for other services are consumed and dropped, and if the queue empties first
			// the check returns false and is left to waitFor.
			for (Intent n; got[0] == null && (n = shadowOf(app).getNextStartedService()) != null;) {
				if (n.getComponent() != null && n.getComponent().getClassName().equals(CameraWindowService.class.getName())) {
					got[0] = n;
				}
			}
			return got[0] != null;
		});
		if (service == null) {
			// create() runs only on the first request, so a second ask() in the same test keeps
			// the service that already holds the camera.
			service = Robolectric.buildService(CameraWindowService.class, got[0]).create();
		}
		// Delivers the intent through onStartCommand with flags 0 and start id 1, and then idles
		// so the work it queued can run.
		service.withIntent(got[0]).startCommand(0, 1);
		idle();
	}

	/** Connects the watch and opens the camera, as job 1 does. */
	private List<Projo> open() throws Exception {
		watch = connectWatch();
		// Clearing first drops whatever the connection itself sent, so only the two replies to the
		// open request are counted: the response state and openCameraResult.
		watch.clearReceived();
		ask(0);
		waitFor("the open result", () -> watch.records("CAMERA").size() == 2);
		return watch.records("CAMERA");
	}

	private Camera camera() {
		// Read fresh on every call, because the service replaces this field when it switches
		// cameras.
		return ReflectionHelpers.getField(service.get(), "mCameraDevice");
	}

	private List<View> windows() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
		// The views the service added as overlay windows; the list is empty once its window is
		// removed.
		return wm.getViews();
	}

	private BluetoothSocket previewSocket() throws Exception {
		// A socket to the service's preview UUID on the watch's device; its connection state is
		// how these tests see whether the preview channel is open.
		return watch.device().createRfcommSocketToServiceRecord(CameraWindowService.PREVIEW_UUID);
	}

	private void assertStopped() throws Exception {
		// Stopped means three things here: stopSelf was called, no overlay window is left and the
		// preview channel has closed.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(windows().isEmpty());
		// The channel check goes through waitFor instead of a single assertion, and a failure to
		// create the socket fails the test instead of counting as closed.
		waitFor("the preview channel to close", () -> {
			try {
				return !previewSocket().isConnected();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void watchOpensTheCamera() throws Exception {
		List<Projo> r = open();
		// Reply 0 echoes request 0 as phoneResponseState, and reply 1 reports openCameraResult 0
		// for a successful open.
		assertEquals(0, r.get(0).get(CameraColumn.phoneResponseState));
		assertEquals(0, r.get(1).get(CameraColumn.openCameraResult));
		assertTrue(shadowOf(camera()).isPreviewing());
		// The back camera previews at 640 wide, the same frame size that the preview test feeds.
		assertEquals(640, camera().getParameters().getPreviewSize().width);
		assertTrue(previewSocket().isConnected());
		assertEquals(1, windows().size());
		assertEquals(View.VISIBLE, windows().get(0).getVisibility());
	}

	@Test
	public void previewFramesReachTheWatch() throws Exception {
		open();
		BluetoothSocket socket = previewSocket();
		List<Projo> frames = new CopyOnWriteArrayList<Projo>();
		// Reads whatever the service wrote to the preview socket as serialized ProjoList objects
		// and collects their records; any read failure, including the end of the stream, ends the
		// loop.
		Thread reader = new Thread(() -> {
			try {
				ObjectInputStream in = new ObjectInputStream(shadowOf(socket).getOutputStreamSink());
				while (true) {
					frames.addAll(((ProjoList) in.readObject()).getDatas());
				}
			} catch (Exception e) {
				// the channel ended
			}
		});
		// As a daemon, the reader cannot keep the JVM running if the stream never ends.
		reader.setDaemon(true);
		reader.start();
		// 30 fps: frames 0 and 6 of these 8 go out.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// One NV21 frame of 640 by 480 takes 640 * 480 * 3 / 2 = 460800 bytes, a full luma plane
		// plus half as much chroma; all eight frames share the one buffer.
		for (int i = 0; i < 8; i++) {
			shadowOf(camera()).invokePreviewCallback(nv21);
		}
		waitFor("two frames", () -> frames.size() == 2);
		byte[] jpeg = (byte[]) frames.get(1).get(CameraColumn.previewData);
		// 0xFFD8 is the JPEG start-of-image marker. Each byte is masked to unsigned before the two
		// are joined, so the check shows the frame went out as JPEG, not raw NV21.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
		// After things settle the count must still be 2, so none of the other six frames went out
		// late.
		settle();
		assertEquals(2, frames.size());
	}

	@Test
	public void takePictureSavesItAndAnswers() throws Exception {
		open();
		watch.clearReceived();
		// Request 1 asks for a picture, and the three records sent earlier are cleared so the four
		// picture replies start at index 0.
		ask(1);
		// ShadowCamera delivers no JPEG: hand the camera's picture callback a real one.
		// A landscape picture whose EXIF says the phone was upright (turn 90 degrees).
		File taken = File.createTempFile("taken", ".jpg");
		try (FileOutputStream out = new FileOutputStream(taken)) {
			// A 64 by 48 landscape picture at JPEG quality 90.
			Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(taken.getPath());
		// The EXIF rotate-90 tag is what makes the reduced copy come out 48 by 64.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		byte[] jpeg = Files.readAllBytes(taken.toPath());
		// Calling the camera's stored mJpegCallback by hand delivers the picture bytes as a
		// finished capture would.
		Camera.PictureCallback cb = ReflectionHelpers.getField(camera(), "mJpegCallback");
		cb.onPictureTaken(jpeg, camera());
		// Four replies: response state 1, takePictureResult, the reduced pictureData and the saved
		// picturePath.
		waitFor("the picture", () -> watch.records("CAMERA").size() == 4);
		List<Projo> r = watch.records("CAMERA");
		assertEquals(1, r.get(0).get(CameraColumn.phoneResponseState));
		assertEquals(true, r.get(1).get(CameraColumn.takePictureResult));
		byte[] reduced = (byte[]) r.get(2).get(CameraColumn.pictureData);
		Bitmap sent = BitmapFactory.decodeByteArray(reduced, 0, reduced.length);
		// Width and height are swapped because the reduced picture was turned by the EXIF
		// rotation.
		assertEquals(48, sent.getWidth());
		assertEquals(64, sent.getHeight());
		File saved = new File((String) r.get(3).get(CameraColumn.picturePath));
		assertEquals(dir, saved.getParentFile());
		// The saved file holds exactly the bytes the camera delivered.
		assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
		// Each saved file is handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
		// The preview is running again after the picture.
		assertTrue(shadowOf(camera()).isPreviewing());

		// A second picture in the same second gets a file of its own.
		long date = ReflectionHelpers.getField(service.get(), "mDateTaken");
		watch.clearReceived();
		ask(1);
		// Setting mDateTaken back after the request gives the second picture the first one's
		// capture time, so only the service's file naming can keep the two files apart.
		ReflectionHelpers.setField(service.get(), "mDateTaken", date);
		// copyOf pads one zero byte, so the two pictures differ and each file's content shows
		// which picture it holds.
		byte[] second = Arrays.copyOf(jpeg, jpeg.length + 1);
		((Camera.PictureCallback) ReflectionHelpers.getField(camera(), "mJpegCallback")).onPictureTaken(second, camera());
		waitFor("the second picture", () -> watch.records("CAMERA").size() == 4);
		File again = new File((String) watch.records("CAMERA").get(3).get(CameraColumn.picturePath));
		assertNotEquals(saved, again);
		// The first file was not overwritten by the second.
		assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
		assertArrayEquals(second, Files.readAllBytes(again.toPath()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(again.getPath()));

		watch.clearReceived();
		// With only 10 free and available blocks, the next request fails without any capture:
		// takePictureResult is false and the storage-low toast shows.
		ShadowStatFs.registerStats(dir, 100000, 10, 10);
		ask(1);
		waitFor("the failure", () -> watch.records("CAMERA").size() == 2);
		assertEquals(false, watch.records("CAMERA").get(1).get(CameraColumn.takePictureResult));
		assertEquals(app.getString(R.string.camera_storage_low), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void switchThenExit() throws Exception {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// Registering an accelerometer gives the service a sensor whose event arrives later in
		// this test.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The front camera offers previews of its own size only.
		Camera front = Camera.open(1);
		// The size is set before the service ever opens camera 1, so 320x240 is its only listed
		// preview size; the release frees the camera for the service.
		front.getParameters().set("preview-size-values", "320x240");
		front.release();
		open();
		// Keep the back camera's handle, because camera() points at the new device after the
		// switch.
		Camera back = camera();
		ask(2);
		// Switching releases the back camera and opens id 1 with its preview running.
		assertTrue(shadowOf(back).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
		// The front camera, mounted at 270, gets display orientation 90.
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		// The preview size comes from the front camera's own list, not the 640 the back camera
		// used.
		assertEquals(320, camera().getParameters().getPreviewSize().width);
		// The phone turned on its side after the switch: the service still follows it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { -9.8f, 0, 0 }).build());
		// A full 9.8 along negative x must leave mOrientation at 90.
		assertEquals(90, (int) ReflectionHelpers.getField(service.get(), "mOrientation"));
		watch.clearReceived();
		ask(3);
		// Exit leaves the back camera released; it is not reopened.
		assertTrue(shadowOf(back).isReleased());
		assertStopped();
		settle();
		// An exit asked for by the watch gets no CAMERA reply at all, unlike the exits that start
		// on the phone.
		assertTrue(watch.records("CAMERA").isEmpty());
	}

	private void assertExitSaid() throws Exception {
		// Called after open() without clearing, so replies 0 and 1 belong to the open and replies
		// 2 and 3 are the exit notice: phoneResponseState 2 and the exit value "exit".
		waitFor("the exit reply", () -> watch.records("CAMERA").size() == 4);
		assertEquals(2, watch.records("CAMERA").get(2).get(CameraColumn.phoneResponseState));
		assertEquals("exit", watch.records("CAMERA").get(3).get(CameraColumn.exit));
		assertStopped();
	}

	@Test
	public void closeButtonSaysExit() throws Exception {
		open();
		View root = windows().get(0);
		ViewGroup bar = root.findViewById(R.id.bottombar);
		ViewGroup panel = (ViewGroup) bar.getChildAt(0);
		// The close button is the first child of the first panel in the bottom bar.
		View close = panel.getChildAt(0);
		// Laid out inside its parent's padding, the button stays in the panel's bottom-right corner.
		bar.setPadding(10, 10, 10, 10);
		root.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		root.layout(0, 0, 200, 200);
		// Right and bottom are in the panel's own coordinates, so matching its width and height
		// puts the button in the bottom-right corner.
		assertEquals(panel.getWidth(), close.getRight());
		assertEquals(panel.getHeight(), close.getBottom());
		close.performClick();
		assertExitSaid();
	}

	@Test
	public void screenOffSaysExit() throws Exception {
		open();
		// Turning the screen off ends the session the same way the close button does.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertExitSaid();
	}

	@Test
	public void lostLinkClosesTheHiddenWindowSilently() throws Exception {
		// With this feature off, the window is still added but stays INVISIBLE.
		DefaultSyncManager.getDefault().featureStateChange("camera_window_settings", false);
		open();
		assertEquals(View.INVISIBLE, windows().get(0).getVisibility());
		// Losing the link must remove the window and stop the service without an exit reply; the
		// absence of any service log line ending in ---2 is what shows that.
		watch.disconnect();
		waitFor("the window to close", () -> windows().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(ShadowLog.getLogsForTag("CameraWindowService").stream().anyMatch(l -> l.msg.endsWith("---2")));
	}

	@Test
	public void previewChannelThatFails() throws Exception {
		watch = connectWatch();
		// Closing the preview socket before the open makes the service's preview channel fail.
		previewSocket().close();
		watch.clearReceived();
		ask(0);
		waitFor("the open result", () -> watch.records("CAMERA").size() == 2);
		// openCameraResult 4 reports the failed preview channel; the service shows a toast and
		// stops without leaving a window.
		assertEquals(4, watch.records("CAMERA").get(1).get(CameraColumn.openCameraResult));
		assertEquals(app.getString(R.string.camera_preview_failed), ShadowToast.getTextOfLatestToast());
		waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
		assertTrue(windows().isEmpty());
	}

	@Test
	public void previewChannelWithoutAWatch() throws Exception {
		// Created without a start intent and with no watch connected, the service cannot open its
		// preview channel and stops itself.
		service = Robolectric.buildService(CameraWindowService.class).create();
		waitFor("the service to stop", () -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals(app.getString(R.string.camera_preview_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orientationRules() {
		// roundOrientation takes an angle and the last rounded orientation. With no history, 80
		// goes to the nearest quarter, 90. With 0 as history, 45 and 320 stay at 0 while 50 moves
		// to 90, so the switch point lies between 45 and 50 degrees from the current quarter.
		assertEquals(90, CameraUtil.roundOrientation(80, OrientationEventListener.ORIENTATION_UNKNOWN));
		assertEquals(0, CameraUtil.roundOrientation(45, 0));
		assertEquals(0, CameraUtil.roundOrientation(320, 0));
		assertEquals(90, CameraUtil.roundOrientation(50, 0));
		// getRotation(cameraId, orientation) uses the cameras from setup: back 90 plus 180 gives
		// 270, front 270 minus 180 gives 90, and an unknown orientation leaves the back camera at
		// its own 90.
		assertEquals(270, CameraUtil.getRotation(0, 180));
		assertEquals(90, CameraUtil.getRotation(1, 180));
		assertEquals(90, CameraUtil.getRotation(0, OrientationEventListener.ORIENTATION_UNKNOWN));
	}

	/** A camera that another app holds. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int id) {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraThatCannotOpen() throws Exception {
		List<Projo> r = open();
		// openCameraResult 3 is the failed-open code; the service shows a toast, stops itself and
		// reports itself inactive.
		assertEquals(3, r.get(1).get(CameraColumn.openCameraResult));
		assertEquals(app.getString(R.string.camera_open_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(CameraWindowService.getServiceActivate());
	}
}
