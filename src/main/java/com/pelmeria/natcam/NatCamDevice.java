/*
 * Wraps one android.hardware.Camera per camera index for the plugin. Devices are made once per
 * index and kept in a static table, so the sizes and frame rate asked for outlive closing, and
 * Open applies them again through Apply. Open binds a preview texture and makes the device the
 * active one. Play starts the preview and keeps the newest NV21 frame, which GetPreviewFrame wraps
 * with its rotation for the vision library. Most setters read the parameters, change one value and
 * write them back, so they need an open camera.
 */
package com.pelmeria.natcam;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class NatCamDevice {

	/**
	 * One device per camera index, made on first request by GetCamera and never removed.
	 */
	private static final SparseArray<NatCamDevice> cameras = new SparseArray<>();
	/**
	 * Set by Open and cleared by Close on the same device; GetActiveCameraIndex answers -1 while
	 * it is null.
	 */
	private static NatCamDevice activeCamera;
	//Focus modes 0 fixed, 1 auto, 2 continuous; flash 0 auto, 1 on, 2 off; torch 0 off, 1 on
	private static final String[] FocusModes = {Camera.Parameters.FOCUS_MODE_FIXED, Camera.Parameters.FOCUS_MODE_AUTO,
		Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE};
	/**
	 * Indexed by the mode numbers callers pass; SetMode rejects an index outside the table.
	 */
	private static final String[] FlashModes = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON,
		Camera.Parameters.FLASH_MODE_OFF};
	private static final String[] TorchModes = {Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH};

	private final int index;
	private Camera camera;
	//Settings asked for so far, applied again whenever the camera opens
	private Camera.Size previewSize, photoSize;
	private int[] fpsRange;
	/**
	 * Latest preview bytes, written by the preview callback and read by GetPreviewFrame; volatile
	 * so a reader on another thread sees the newest array. Null until the first frame and after
	 * Close.
	 */
	private volatile byte[] previewFrame;

	private NatCamDevice (int index) {
		this.index = index;
	}

	static int GetActiveCameraIndex () {
		return activeCamera == null ? -1 : activeCamera.index;
	}

	static NatCamDevice GetActiveCamera () {
		return activeCamera;
	}

	static NatCamDevice GetCamera (int index) {
		NatCamDevice device = cameras.get(index);
		if (device == null)
			cameras.put(index, device = new NatCamDevice(index));
		return device;
	}

	void Open (SurfaceTexture texture) {
		// The camera at this index is opened afresh on each call; Open does not close a device
		// that was active before.
		camera = Camera.open(index);
		try {
			camera.setPreviewTexture(texture);
		} catch (IOException e) {
			// A failed texture binding is only logged; the camera still opens and becomes active.
			NatCamExtensions.LogError("Failed to set preview texture: " + e.getMessage());
		}
		// Reapplies the stored sizes and frame range, since a newly opened camera starts from its
		// own defaults.
		Apply();
		activeCamera = this;
	}

	void Close () {
		if (camera == null) return;
		camera.stopPreview();
		// The callback is removed before release so no later frame can overwrite previewFrame
		// after it is cleared.
		camera.setPreviewCallback(null);
		camera.release();
		camera = null;
		previewFrame = null;
		if (activeCamera == this) activeCamera = null;
	}

	void Play (final boolean metadata) {
		camera.setPreviewCallback(new Camera.PreviewCallback() {
			public void onPreviewFrame (byte[] data, Camera unused) {
				// Each frame replaces the last and nothing is queued, so a slow reader sees only
				// the newest.
				previewFrame = data;
				// metadata is fixed for this Play call: every frame is scanned until Play is
				// called again.
				if (metadata)
					NatCam.ScanMetadata(NatCamDevice.this);
			}
		});
		camera.startPreview();
	}

	void Pause () {
		camera.stopPreview();
	}

	Frame GetPreviewFrame () {
		byte[] frame = previewFrame;
		// Null before the first frame and after Close.
		if (frame == null) return null;
		int[] orientation = new int[2];
		NatCamExtensions.GetOrientation(orientation);
		Camera.Size size = GetProperties().getPreviewSize();
		// Degrees from GetOrientation become quarter turns, so 270 gives 3; the size comes from
		// the current preview parameters, which describe the layout of the bytes.
		return new Frame.Builder()
			.setImageData(ByteBuffer.wrap(frame), size.width, size.height, ImageFormat.NV21)
			.setRotation(orientation[0] / 90).build();
	}

	//The parameters of the open camera, or of a closed one read by opening it
	Camera.Parameters GetProperties () {
		if (camera != null) return camera.getParameters();
		// A closed device is opened briefly just to read its parameters; the finally block
		// releases it even when getParameters throws.
		Camera closed = Camera.open(index);
		try {
			return closed.getParameters();
		} finally {
			closed.release();
		}
	}

	Camera GetCamera () {
		return camera;
	}

	int GetWidth () {
		return GetProperties().getPreviewSize().width;
	}

	int GetHeight () {
		return GetProperties().getPreviewSize().height;
	}

	int GetPhotoWidth () {
		return GetProperties().getPictureSize().width;
	}

	int GetPhotoHeight () {
		return GetProperties().getPictureSize().height;
	}

	boolean IsRearFacing () {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(index, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	void SetResolution (int width, int height) {
		// The supported preview size nearest the request takes effect through Apply and is kept
		// for later opens.
		previewSize = Nearest(camera.getParameters().getSupportedPreviewSizes(), width, height);
		Apply();
	}

	void SetPhotoResolution (int width, int height) {
		photoSize = Nearest(camera.getParameters().getSupportedPictureSizes(), width, height);
		Apply();
	}

	void SetFramerate (float framerate) {
		// Fps ranges are in thousandths of a frame per second, so 14 fps gives a target of 14000,
		// compared against each range's maximum.
		int target = Math.round(framerate * 1000), max = Camera.Parameters.PREVIEW_FPS_MAX_INDEX;
		int[] nearest = null;
		for (int[] range : camera.getParameters().getSupportedPreviewFpsRange())
			if (nearest == null || Math.abs(range[max] - target) < Math.abs(nearest[max] - target))
				nearest = range;
		fpsRange = nearest;
		Apply();
	}

	//Focus on the point, 0..1 of the frame with y from the bottom, where the camera takes focus areas
	void SetFocus (float x, float y) {
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getMaxNumFocusAreas() > 0) {
			//-900..900 leaves room for the area inside the camera's -1000..1000 space
			int centerX = Math.round(x * 1800 - 900), centerY = Math.round((1 - y) * 1800 - 900);
			Rect area = new Rect(centerX - 100, centerY - 100, centerX + 100, centerY + 100);
			// A single area at the highest weight, 1000.
			parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
			camera.setParameters(parameters);
		}
		// Autofocus runs even when no area could be set, with no completion callback.
		camera.autoFocus(null);
	}

	float SetExposure (int exposureBias) {
		Camera.Parameters parameters = camera.getParameters();
		// The request is clamped to the camera's compensation range: with -6..6, 9 gives 6 and -9
		// gives -6, and the clamped step is returned.
		int bias = Math.max(parameters.getMinExposureCompensation(), Math.min(parameters.getMaxExposureCompensation(), exposureBias));
		parameters.setExposureCompensation(bias);
		camera.setParameters(parameters);
		return bias;
	}

	boolean SetFocusMode (int focusMode) {
		return SetMode(FocusModes, focusMode, true);
	}

	//0 continuous auto exposure, 1 locked
	boolean SetExposureMode (int exposureMode) {
		Camera.Parameters parameters = camera.getParameters();
		// A value outside 0..1, or a camera without exposure lock, returns false without touching
		// the parameters.
		if (exposureMode < 0 || exposureMode > 1 || !parameters.isAutoExposureLockSupported()) return false;
		parameters.setAutoExposureLock(exposureMode == 1);
		camera.setParameters(parameters);
		return true;
	}

	boolean SetFlash (int flashMode) {
		return SetMode(FlashModes, flashMode, false);
	}

	boolean SetTorch (int torchMode) {
		return SetMode(TorchModes, torchMode, false);
	}

	//zoomFactor is 0..1 of the camera's zoom range
	boolean SetZoom (float zoomFactor) {
		Camera.Parameters parameters = camera.getParameters();
		if (!parameters.isZoomSupported()) return false;
		// Example: 0.5 with a maximum zoom of 10 sets step 5.
		parameters.setZoom(Math.round(zoomFactor * parameters.getMaxZoom()));
		camera.setParameters(parameters);
		return true;
	}

	void CapturePhoto (Camera.PictureCallback callback) {
		camera.takePicture(null, null, callback);
	}

	//Set the focus or flash mode, when it is known and the camera has it
	private boolean SetMode (String[] modes, int mode, boolean focus) {
		Camera.Parameters parameters = camera.getParameters();
		// Torch modes are flash modes, so torch requests are checked against the flash list as
		// well.
		List<String> supported = focus ? parameters.getSupportedFocusModes() : parameters.getSupportedFlashModes();
		// A null supported list counts as no support, and nothing is written when false is
		// returned.
		if (mode < 0 || mode >= modes.length || supported == null || !supported.contains(modes[mode])) return false;
		if (focus) parameters.setFocusMode(modes[mode]);
		else parameters.setFlashMode(modes[mode]);
		camera.setParameters(parameters);
		return true;
	}

	//The size with the smallest sum of width and height differences
	private static Camera.Size Nearest (List<Camera.Size> sizes, int width, int height) {
		Camera.Size nearest = null;
		for (Camera.Size size : sizes)
			if (nearest == null || Math.abs(size.width - width) + Math.abs(size.height - height)
					< Math.abs(nearest.width - width) + Math.abs(nearest.height - height))
				nearest = size;
		return nearest;
	}

	private void Apply () {
		// Writes only the settings asked for so far and leaves the rest as the camera has them;
		// runs after each of those changes and on Open.
		Camera.Parameters parameters = camera.getParameters();
		if (previewSize != null) parameters.setPreviewSize(previewSize.width, previewSize.height);
		if (photoSize != null) parameters.setPictureSize(photoSize.width, photoSize.height);
		if (fpsRange != null)
			parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
		camera.setParameters(parameters);
	}
}
