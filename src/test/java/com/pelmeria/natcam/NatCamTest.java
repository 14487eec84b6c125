/*
 * Robolectric tests drive the plugin the way Unity does, calling NatCam's statics by reflection
 * and checking shadow cameras, files, notifications, logs and the messages sent to UnityPlayer.
 * Each test starts with a fresh activity, an empty message list, an emptied device table and a
 * back camera 0 at orientation 0. Each ends by terminating operations and draining the camera and
 * processing loopers. Frames are NV21 byte arrays with an optional QR code and skin-tone patches,
 * handed in through the shadow camera's preview callback.
 */
package com.pelmeria.natcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.util.SparseArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NatCamTest {

	//Unity reaches NatCam's private statics through JNI, which ignores access; the tests use reflection
	static Object Call (Class<?> type, String name, Object... arguments) throws Exception {
		for (Method method : type.getDeclaredMethods())
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method.invoke(null, arguments);
			}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Reads a static field by name, private or not.
	 */
	static Object Get (Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/**
	 * Writes a static field by name; reflection unboxes a boxed primitive for a primitive field.
	 */
	static void Set (Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	//Waits until the camera and processing threads have done their work
	static void Idle () {
		// Runs every task queued on the camera handler's looper, then on the processor's.
		shadowOf(NatCam.mCameraHandler.getLooper()).idle();
		shadowOf(NatCam.mrProcessor.getLooper()).idle();
	}

	//A mid-grey NV21 frame, with a QR code of the text at (8, 8) when text isn't null
	static byte[] Frame (int width, int height, String text) throws Exception {
		// NV21 is a full luma plane plus a half-height interleaved chroma plane, so 640x480 needs
		// 460800 bytes; 128 everywhere is mid grey with neutral chroma.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte)128);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
			for (int y = 0; y < 200; y++)
				for (int x = 0; x < 200; x++)
					frame[(y + 8) * width + x + 8] = (byte)(code.get(x, y) ? 0 : 255);
		}
		return frame;
	}

	//Skin-tone chroma over the pixels of a box, all at even coordinates
	static void SkinPatch (byte[] frame, int width, int height, int left, int top, int boxWidth, int boxHeight) {
		for (int y = top; y < top + boxHeight; y += 2)
			for (int x = left; x < left + boxWidth; x += 2) {
				// Chroma starts after width*height luma bytes. Each chroma row covers two pixel
				// rows and each pair covers two pixels, so the pair for (x, y) sits in row y/2 at
				// column x. In NV21's VU order, 150 is V and 100 is U.
				frame[width * height + y / 2 * width + x] = (byte)150;
				frame[width * height + y / 2 * width + x + 1] = (byte)100;
			}
	}

	static Camera ActiveCamera () {
		// Needs an active device; otherwise the call throws NullPointerException.
		return NatCamDevice.GetActiveCamera().GetCamera();
	}

	private static void AddCamera (int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = orientation;
		// Registered as camera 0, so a later call replaces the earlier info.
		ShadowCamera.addCameraInfo(0, info);
	}

	//Unity's start: inspect the device, make the preview texture, play camera 0
	private static void StartSession (boolean readable, boolean detect) throws Exception {
		Call(NatCam.class, "InspectDevice", readable, detect);
		// Gives the plugin a texture handle, so PlayPreview plays at once rather than queueing, as
		// the first test shows.
		Call(NatCam.class, "OnCreatedSurfaceTexture", 1);
		NatCam.PlayPreview(0);
		// PlayPreview's work runs on the camera thread and is drained before the session is used.
		Idle();
	}

	@Before
	public void setUp () throws Exception {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.messages.clear();
		((SparseArray<?>)Get(NatCamDevice.class, "cameras")).clear();
		AddCamera(0);
	}

	@After
	public void tearDown () {
		// Ends any session a test left open, so the next test starts with no active camera.
		NatCam.TerminateOperations();
		Idle();
	}

	@Test
	public void playPreviewBeforeTheTextureIsQueuedAndReplayedOnce () throws Exception {
		Call(NatCam.class, "InspectDevice", false, false);
		// A zero handle means no texture yet, so PlayPreview only queues the index.
		Set(NatCam.class, "PreviewHandle", 0);
		NatCam.PlayPreview(0);
		Idle();
		// -1 while nothing is active.
		assertEquals(-1, Call(NatCam.class, "GetActiveCameraID"));
		Call(NatCam.class, "OnCreatedSurfaceTexture", 1);
		Idle();
		assertEquals(0, Call(NatCam.class, "GetActiveCameraID"));
		assertTrue(shadowOf(ActiveCamera()).isPreviewing());
		// -1 means no request is left queued after the replay.
		assertEquals(-1, Get(NatCam.class, "queuedIndex"));
	}

	@Test
	public void queriesAnswerTheCameraValues () throws Exception {
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		// With no session, each query reads a closed device, which GetProperties opens and
		// releases.
		parameters.set("horizontal-view-angle", "62.5");
		parameters.set("vertical-view-angle", "48");
		parameters.set("zoom-supported", "true");
		camera.release();
		assertArrayEquals(new int[] {640, 480}, (int[])Call(NatCam.class, "GetActiveResolution", 0));
		assertArrayEquals(new int[] {1280, 960}, (int[])Call(NatCam.class, "GetActivePhotoResolution", 0));
		assertEquals(true, Call(NatCam.class, "IsRearFacing", 0));
		assertEquals(true, Call(NatCam.class, "IsFlashSupported", 0));
		assertEquals(false, Call(NatCam.class, "IsTorchSupported", 0));
		assertEquals(true, Call(NatCam.class, "IsZoomSupported", 0));
		assertEquals(62.5f, Call(NatCam.class, "HorizontalFOV", 0));
		assertEquals(48f, Call(NatCam.class, "VerticalFOV", 0));
		assertEquals(-6, Call(NatCam.class, "MinExposureBias", 0));
		assertEquals(6, Call(NatCam.class, "MaxExposureBias", 0));
	}

	@Test
	public void settersChangeTheCameraParameters () throws Exception {
		Call(NatCam.class, "InspectDevice", false, false);
		// 330x250 has no exact match; the nearest supported size is expected to be 320 wide.
		NatCam.SetResolution(0, 330, 250);
		Camera.Parameters parameters = ActiveCamera().getParameters();
		// Zoom support and a maximum of 10 go on the open camera's parameters before the zoom
		// call.
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "10");
		// 14 fps picks the range whose maximum is nearest 14000, expected to be 15000..15000.
		NatCam.SetFramerate(0, 14);
		NatCam.SetPhotoResolution(0, 790, 610);
		// Focus at (0.25, 0.75) maps to the area (-550, -550, -350, -350) checked below.
		NatCam.SetFocus(0, 0.25f, 0.75f);
		// Requests beyond -6..6 come back clamped.
		assertEquals(6f, NatCam.SetExposure(0, 9), 0);
		assertEquals(-6f, NatCam.SetExposure(0, -9), 0);
		assertTrue(NatCam.SetFocusMode(0, 1));
		// Flash mode 2 is off.
		assertTrue(NatCam.SetFlash(0, 2));
		// Half of a maximum zoom of 10 is step 5.
		assertTrue(NatCam.SetZoom(0, 0.5f));
		parameters = ActiveCamera().getParameters();
		assertEquals(320, parameters.getPreviewSize().width);
		int[] range = new int[2];
		parameters.getPreviewFpsRange(range);
		assertArrayEquals(new int[] {15000, 15000}, range);
		assertEquals(800, parameters.getPictureSize().width);
		assertEquals(new android.graphics.Rect(-550, -550, -350, -350), parameters.getFocusAreas().get(0).rect);
		assertTrue(shadowOf(ActiveCamera()).hasRequestedAutoFocus());
		assertEquals(-6, parameters.getExposureCompensation());
		assertEquals("off", parameters.getFlashMode());
		assertEquals(5, parameters.getZoom());
	}

	@Test
	public void unsupportedModesAnswerFalseAndChangeNothing () throws Exception {
		Call(NatCam.class, "InspectDevice", false, false);
		// 2 is continuous focus, which this camera lacks, and 7 is outside the focus table.
		assertFalse(NatCam.SetFocusMode(0, 2));
		assertFalse(NatCam.SetFocusMode(0, 7));
		// Torch, exposure lock and zoom are unsupported here, so each of these setters returns
		// false.
		assertFalse(NatCam.SetTorch(0, 1));
		assertFalse(NatCam.SetExposureMode(0, 1));
		assertFalse(NatCam.SetZoom(0, 1));
		Camera.Parameters parameters = ActiveCamera().getParameters();
		// The failed calls left the defaults in place.
		assertEquals("auto", parameters.getFocusMode());
		assertEquals("auto", parameters.getFlashMode());
		assertFalse(parameters.getAutoExposureLock());
		assertEquals(0, parameters.getZoom());
	}

	@Test
	public void settingsSurvivePlayPreviewReopeningTheCamera () throws Exception {
		Call(NatCam.class, "InspectDevice", false, false);
		Call(NatCam.class, "OnCreatedSurfaceTexture", 1);
		NatCam.SetResolution(0, 320, 240);
		//A reopened camera starts from its defaults
		ActiveCamera().getParameters().setPreviewSize(640, 480);
		// PlayPreview reopens the camera, and Open's Apply has to restore the stored 320x240.
		NatCam.PlayPreview(0);
		Idle();
		assertEquals(320, ActiveCamera().getParameters().getPreviewSize().width);
	}

	@Test
	public void pauseSuspendResumeAndEnd () throws Exception {
		StartSession(false, true);
		// A non-zero save mode, so the end of the test can check that terminating resets it to 0.
		NatCam.SetPhotoSaveMode(2);
		NatCam.PausePreview();
		assertFalse(shadowOf(ActiveCamera()).isPreviewing());
		Camera suspended = ActiveCamera();
		// Pausing the app releases the camera and clears the active device.
		Call(NatCam.class, "OnApplicationPause", true, true, 0);
		assertTrue(shadowOf(suspended).isReleased());
		assertNull(NatCamDevice.GetActiveCamera());
		// Resuming with the same second argument reopens the camera and previews again.
		Call(NatCam.class, "OnApplicationPause", false, true, 0);
		Idle();
		assertTrue(shadowOf(ActiveCamera()).isPreviewing());
		Camera ended = ActiveCamera();
		// Terminating releases the camera and resets the save mode and the detection flag.
		NatCam.TerminateOperations();
		assertTrue(shadowOf(ended).isReleased());
		assertEquals(-1, Call(NatCam.class, "GetActiveCameraID"));
		assertEquals(0, NatCam.photoSaveMode);
		assertEquals(false, Get(NatCam.class, "metaDetection"));
	}

	@Test
	public void resumeReplaysOnlyAPlayingPreview () throws Exception {
		StartSession(false, false);
		// With false as the second argument, the resume leaves the camera closed.
		Call(NatCam.class, "OnApplicationPause", true, false, 0);
		Call(NatCam.class, "OnApplicationPause", false, false, 0);
		Idle();
		assertNull(NatCamDevice.GetActiveCamera());
	}

	@Test
	public void captureStillReportsSavesAndRestartsThePreview () throws Exception {
		StartSession(false, false);
		NatCam.SetPhotoSaveMode(1);
		// The photo is reported with its size, then saved to the files folder, and the preview is
		// running again afterwards.
		NatCam.CaptureStill();
		Idle();
		assertEquals("NatCam.ReportPhoto(100x100)", UnityPlayer.messages.get(0));
		String saved = UnityPlayer.messages.get(1);
		assertTrue(saved, saved.startsWith("NatCam.ReportSave(0,1," + UnityPlayer.currentActivity.getFilesDir()));
		assertTrue(shadowOf(ActiveCamera()).isPreviewing());
	}

	@Test
	public void savePhotoWritesTheBytesToTheGallery () throws Exception {
		Call(NatCam.class, "InspectDevice", false, false);
		byte[] jpeg = {(byte)0xFF, (byte)0xD8, 1, 2, 3};
		NatCam.SavePhoto(jpeg, 2);
		Idle();
		String message = UnityPlayer.messages.get(0);
		// The path sits between the success prefix and the closing bracket.
		String path = message.substring("NatCam.ReportSave(0,1,".length(), message.length() - 1);
		assertTrue(path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
		assertArrayEquals(jpeg, Files.readAllBytes(new File(path).toPath()));
		// Gallery saves are also handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
	}

	@Test
	public void failedSavesAreReported () throws Exception {
		Call(NatCam.class, "InspectDevice", false, false);
		// Mode 0 is unknown and is reported as a failure without touching the disk.
		NatCam.SavePhoto(new byte[] {1}, 0);
		//A file where the files folder should be
		File files = UnityPlayer.currentActivity.getFilesDir();
		assertTrue(files.delete() && files.createNewFile());
		// createTempFile then fails, because the folder is a plain file.
		NatCam.SavePhoto(new byte[] {1}, 1);
		Idle();
		// Both failures are reported, each with 0 and the IOException text.
		assertEquals(2, UnityPlayer.messages.size());
		for (String message : UnityPlayer.messages)
			assertTrue(message, message.startsWith("NatCam.ReportSave(0,0,java.io.IOException"));
	}

	@Test
	public void aQrCodeInAFrameIsReported () throws Exception {
		StartSession(false, true);
		// The camera delivers one frame with a QR code that reads natcam.
		shadowOf(ActiveCamera()).invokePreviewCallback(Frame(640, 480, "natcam"));
		Idle();
		// Format 1 is QR_CODE in BarcodeFormat's mapping; the frame has no skin patch, so the
		// barcode is the only message.
		assertEquals(Arrays.asList("NatCam.ReportBarcode(1,natcam)"), UnityPlayer.messages);
	}

	@Test
	public void facesAreReportedNormalisedWithYFromTheBottomAndUpright () throws Exception {
		StartSession(false, true);
		byte[] frame = Frame(640, 480, null);
		// An 80x40 patch at (100, 200) has its centre at (140, 220): 140/640 = 0.21875 across and
		// (480-220)/480 ≈ 0.541667 up, with size 80/640 = 0.125 by 40/480 ≈ 0.0833.
		SkinPatch(frame, 640, 480, 100, 200, 80, 40);
		shadowOf(ActiveCamera()).invokePreviewCallback(frame);
		Idle();
		//The same frame from a camera mounted a quarter turn round: the frame's axes swap
		AddCamera(90);
		shadowOf(ActiveCamera()).invokePreviewCallback(frame);
		Idle();
		// After the quarter turn the values swap axes, and 1 - 0.21875 = 0.78125 becomes the
		// height up.
		assertEquals(Arrays.asList("NatCam.ReportFace(0,0.21875,0.541667,0.125,0.0833333,0,0)",
			"NatCam.ReportFace(0,0.541667,0.78125,0.0833333,0.125,0,0)"), UnityPlayer.messages);
	}

	@Test
	public void endingTheSessionDuringAScanLetsTheScanFinish () throws Exception {
		StartSession(false, true);
		// Read so the test can see where that thread's scan has got to.
		Thread processing = (Thread)Get(NatCam.class, "mrProcessingThread");
		//The scan is held in its barcode report while the session ends
		synchronized (UnityPlayer.messages) {
			shadowOf(ActiveCamera()).invokePreviewCallback(Frame(640, 480, "natcam"));
			while (!Arrays.toString(processing.getStackTrace()).contains("ReportBarcode")) Thread.sleep(1);
			// Terminate runs while that scan is still in progress.
			NatCam.TerminateOperations();
		}
		Idle();
		// The scan still delivers its one report, and the detector is gone once termination
		// completes.
		assertEquals(Arrays.asList("NatCam.ReportBarcode(1,natcam)"), UnityPlayer.messages);
		assertNull(NatCam.barcodeDetector);
	}

	@Test
	public void aFrameWithNoCodeOrFaceGivesNoReport () throws Exception {
		StartSession(false, true);
		shadowOf(ActiveCamera()).invokePreviewCallback(Frame(640, 480, null));
		Idle();
		// A plain grey frame yields neither a barcode message nor a face message.
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void missingPlayServicesPostsANotificationOnlyWhenMissing () throws Exception {
		NotificationManager notifications = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		Call(NatCam.class, "InspectDevice", false, true);
		// Without the services package installed, InspectDevice posts one notification.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(services);
		// Cleared so that only a notification from the second inspection could be counted.
		notifications.cancelAll();
		Call(NatCam.class, "InspectDevice", false, true);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void hasPermissionsFollowsTheCameraGrant () {
		shadowOf(UnityPlayer.currentActivity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		assertFalse(NatCam.HasPermissions());
		shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(NatCam.HasPermissions());
	}

	@Test
	public void verboseLinesAreLoggedOnlyWhileVerbose () throws Exception {
		NatCam.SetVerboseMode(true);
		// Only this call, made while verbose, should log the resume line.
		Call(NatCam.class, "OnApplicationPause", false, false, 0);
		NatCam.SetVerboseMode(false);
		Call(NatCam.class, "OnApplicationPause", false, false, 1);
		assertEquals(1, ShadowLog.getLogsForTag("NatCam").stream().filter(log -> log.msg.startsWith("App was resumed")).count());
	}

	@Test
	public void aFrameOfARestartedSessionIsLatchedAndReadBack () throws Exception {
		StartSession(false, false);
		NatCam.TerminateOperations();
		// A restart with a readable preview, so the render side reads frames back.
		Call(NatCam.class, "InspectDevice", true, false);
		NatCam.PlayPreview(0);
		Idle();
		SurfaceTexture texture = (SurfaceTexture)Get(NatCam.class, "PreviewTexture");
		// Fires the texture's frame-available event as the native side would; idling the main
		// looper delivers it.
		Call(SurfaceTexture.class, "postEventFromNative", new WeakReference<>(texture));
		shadowOf(Looper.getMainLooper()).idle();
		// The flag is cleared once the frame is latched, and a read context for the 640-wide
		// preview exists.
		assertEquals(false, Get(NatCamRendering.class, "frameAvailable"));
		assertEquals(640, Get(NatCamRendering.class, "contextWidth"));
		NatCam.TerminateOperations();
		// Termination tears the read context down to width 0.
		assertEquals(0, Get(NatCamRendering.class, "contextWidth"));
	}
}
