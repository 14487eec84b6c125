/*
 * Exposes the camera to Unity through static methods and passes preview frames, photos, barcodes
 * and faces back through native calls. InspectDevice starts a camera thread and a processing
 * thread, then builds a SurfaceTexture on the GL texture handle that OnCreatedSurfaceTexture
 * supplies. PlayPreview waits in queuedIndex until that handle exists. Opening and playing a
 * camera runs on the camera thread, detection runs on the processing thread, and the processing
 * handler is also handed to photo saving. Per-camera setters first switch to the requested camera
 * through ActivateCamera. TerminateOperations closes the active camera, releases the detectors and
 * texture, and empties both handlers' queues.
 */
package com.pelmeria.natcam;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.content.PermissionChecker;
import android.util.SparseArray;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.unity3d.player.UnityPlayer;

public final class NatCam {
	
	/**
	 * Zero means captured photos are not saved; a positive value is passed to SavePhotoToDisk
	 * after each capture. TerminateOperations resets it to 0.
	 */
	public static int photoSaveMode;
	/**
	 * Set by InspectDevice from its processFrames argument.
	 */
	public static boolean readablePreview;
	public static int videoSaveMode;
	
	/**
	 * mCameraHandler runs camera open and play on the camera thread, and mrProcessor runs
	 * detection on the processing thread. Both stay null until InitializeThreads runs.
	 */
	static Handler mCameraHandler, mrProcessor;
	private static SurfaceTexture PreviewTexture;
	/**
	 * queuedIndex holds the camera index of a PlayPreview that came before a texture handle
	 * existed, and -1 means none is pending. PreviewHandle stays 0 until OnCreatedSurfaceTexture
	 * stores a handle.
	 */
	private static int queuedIndex = -1, PreviewHandle;
	/**
	 * Gates ScanMetadata and is passed to Play when a preview starts; cleared by
	 * TerminateOperations.
	 */
	private static boolean metaDetection;
    private static HandlerThread mCameraThread, mrProcessingThread;
    /**
     * Created lazily inside ScanMetadata's runnable and released inside TerminateOperations'
     * runnable, and both run on mrProcessor, so in this class only the processing thread touches
     * them.
     */
    static FaceDetector faceDetector; static BarcodeDetector barcodeDetector;
    
    //Start the worker threads, create the preview texture and optionally check metadata detection availability
    private static void InspectDevice (boolean processFrames, boolean detectMetadata) {
    	// The threads come first, so mCameraHandler exists before any later PlayPreview posts to
    	// it.
    	InitializeThreads();
		RequestRenderCallback(1);
    	readablePreview = processFrames; metaDetection = detectMetadata;
    	// An existing texture is kept. After TerminateOperations nulls it, it is rebuilt here from
    	// the last PreviewHandle, with its frame listener.
    	if (PreviewTexture == null) {
    		PreviewTexture = new SurfaceTexture(PreviewHandle);
    		PreviewTexture.setOnFrameAvailableListener(PreviewCallback);
    	}
    	// Only reports the problem and leaves metaDetection as set, so scans are still posted
    	// either way.
    	if (detectMetadata)
    		MetadataAvailability();
    }
    //Initialize camera and metadata processing threads
    private static void InitializeThreads () {
    	// Each thread is created at most once, so repeated InspectDevice calls reuse the running
    	// threads and handlers.
    	if (mCameraThread == null) {
        	mCameraThread = new HandlerThread("NatCamCameraThread", Process.THREAD_PRIORITY_FOREGROUND);
        	mCameraThread.start();
        	mCameraHandler = new Handler(mCameraThread.getLooper());
        	NatCamExtensions.Log("NatCam: Initialized Threads");
    	} if (mrProcessingThread == null) {
    		// Background priority moved one step more favourable: 10 + (-1) = 9.
    		mrProcessingThread = new HandlerThread("NatCamBarcodeThread", Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
            mrProcessingThread.start();
            mrProcessor = new Handler(mrProcessingThread.getLooper());
    	}
    }
    //Returns the current camera device
    private static int GetActiveCameraID () {
    	return NatCamDevice.GetActiveCameraIndex();
    }
    //Get camera active resolution
    private static int[] GetActiveResolution (int cam) {
    	return new int[] {NatCamDevice.GetCamera(cam).GetWidth(), NatCamDevice.GetCamera(cam).GetHeight()};
    }
    //Get camera active photo resolution
    private static int[] GetActivePhotoResolution (int cam) {
    	return new int[] { NatCamDevice.GetCamera(cam).GetPhotoWidth(), NatCamDevice.GetCamera(cam).GetPhotoHeight()};
    }
    //Camera facing
    private static boolean IsRearFacing (int cam) {
    	return NatCamDevice.GetCamera(cam).IsRearFacing();
    }
    //Is flash supported on this camera
    private static boolean IsFlashSupported (int cam) {
    	// getSupportedFlashModes returns null for a camera without flash, so it is null-checked
    	// before contains.
    	Camera.Parameters props = NatCamDevice.GetCamera(cam).GetProperties();
    	return props.getSupportedFlashModes() != null && props.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON);
    }
    //Is torch supported on this camera
    private static boolean IsTorchSupported (int cam) {
    	Camera.Parameters props = NatCamDevice.GetCamera(cam).GetProperties();
    	return props.getSupportedFlashModes() != null && props.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
    //Is zoom supported on this camera
    private static boolean IsZoomSupported (int cam) {
    	return NatCamDevice.GetCamera(cam).GetProperties().isZoomSupported();
    }
    //Camera horizontal FOV
    private static float HorizontalFOV (int cam) {
    	return NatCamDevice.GetCamera(cam).GetProperties().getHorizontalViewAngle();
    }
    //Camera vertical FOV
    private static float VerticalFOV (int cam) {
    	return NatCamDevice.GetCamera(cam).GetProperties().getVerticalViewAngle();
    }
    //Minimum exposure bias
    private static int MinExposureBias (int cam) {
    	return NatCamDevice.GetCamera(cam).GetProperties().getMinExposureCompensation();
    }
    //Maximum exposure bias
    private static int MaxExposureBias (int cam) {
    	return NatCamDevice.GetCamera(cam).GetProperties().getMaxExposureCompensation();
    }
    //Set the camera's active resolution
    public static void SetResolution (int cam, int width, int height) {
    	// Opens cam if it isn't already active, so the setter acts on an open camera; the same
    	// pattern precedes every per-camera setter below.
    	ActivateCamera(cam);
    	NatCamDevice.GetCamera(cam).SetResolution(width, height);
    } 
    //Set the camera's active framerate
    public static void SetFramerate (int cam, float framerate) {
    	ActivateCamera(cam);
    	NatCamDevice.GetCamera(cam).SetFramerate(framerate);
    }
    //Set the camera's active photo resolution
    public static void SetPhotoResolution (int cam, int width, int height) {
    	ActivateCamera(cam);
    	NatCamDevice.GetCamera(cam).SetPhotoResolution(width, height);
    }
 	//Focus the camera at the given point
    public static void SetFocus (int cam, float x, float y) {
    	ActivateCamera(cam);
    	NatCamDevice.GetCamera(cam).SetFocus(x, y);
    }
    //Call to adjust exposure to the given value
    public static float SetExposure (int cam, int exposureBias) {
    	ActivateCamera(cam);
    	return NatCamDevice.GetCamera(cam).SetExposure(exposureBias);
    }
    public static boolean SetFocusMode (int cam, int focusMode) {
    	ActivateCamera(cam);
    	return NatCamDevice.GetCamera(cam).SetFocusMode(focusMode);
    }
    public static boolean SetExposureMode (int cam, int exposureMode) {
    	ActivateCamera(cam);
    	return NatCamDevice.GetCamera(cam).SetExposureMode(exposureMode);
    }
    public static boolean SetFlash (int cam, int flashMode) {
    	ActivateCamera(cam);
    	return NatCamDevice.GetCamera(cam).SetFlash(flashMode);
    }
    public static boolean SetTorch (int cam, int torchMode) {
    	ActivateCamera(cam);
    	return NatCamDevice.GetCamera(cam).SetTorch(torchMode);
    }
    //Zoom the camera
    public static boolean SetZoom (int cam, float zoomFactor) {
    	ActivateCamera(cam);
    	return NatCamDevice.GetCamera(cam).SetZoom(zoomFactor);
    }
    //Set behavior for photo capture
    public static void SetPhotoSaveMode (int mode) {
    	photoSaveMode = mode;
    }
    //Start the camera preview
    public static void PlayPreview (final int cam) {
    	if (PreviewHandle == 0) { //Preview texture was not yet created, queue play command for later
    		queuedIndex = cam;
    		return;
    	}
    	queuedIndex = -1; //Discard any queued commands
        // On the camera thread this closes whatever camera is active, even if it is cam itself,
        // opens cam on PreviewTexture and starts it. Example: PlayPreview(1) before any handle
        // sets queuedIndex to 1; OnCreatedSurfaceTexture later replays PlayPreview(1).
        mCameraHandler.post(new Runnable() {
        	public void run () {
        		if (NatCamDevice.GetActiveCamera() != null)
        			NatCamDevice.GetActiveCamera().Close();
        		NatCamDevice.GetCamera(cam).Open(PreviewTexture);
        		NatCamDevice.GetActiveCamera().Play(metaDetection);
        	}
        });
    }
    //Pause the camera preview
    public static void PausePreview () {
    	NatCamDevice.GetActiveCamera().Pause();
    }
    //Fully close the camera
    public static void TerminateOperations () {
    	// With no active camera nothing is torn down: threads, detectors and texture stay as they
    	// are.
    	if (NatCamDevice.GetActiveCamera() == null) return;
    	NatCamDevice.GetActiveCamera().Close();
    	photoSaveMode = 0;
    	metaDetection = false;
    	// Drops scans still waiting in the queue, so the release task posted next runs after at
    	// most the scan already in progress.
    	mrProcessor.removeCallbacksAndMessages(null);
    	// The detectors are released on the processing thread, after a scan that is already
    	// running there has finished with them.
    	mrProcessor.post(new Runnable() {
    		public void run () {
    			if (barcodeDetector != null) barcodeDetector.release();
    			if (faceDetector != null) faceDetector.release();
    			barcodeDetector = null; faceDetector = null;
    		}
    	});
    	// PreviewHandle keeps its value, so InspectDevice can rebuild the texture from it.
    	PreviewTexture.release(); PreviewTexture = null;
    	// Drops camera-thread work not yet started, such as a pending PlayPreview; the threads
    	// themselves keep running.
    	mCameraHandler.removeCallbacksAndMessages(null);
		RequestRenderCallback(3);
    }
    //Capture a still image from the preview
    public static void CaptureStill () {
    	// The result arrives in PhotoCallback.
    	NatCamDevice.GetActiveCamera().CapturePhoto(PhotoCallback);
    }
    //This is called by the Unity package when the Surface texture is created
    static void OnCreatedSurfaceTexture (int _handle) {
    	// Stored before the replay below, so PlayPreview sees a nonzero handle and runs instead of
    	// queuing again.
    	PreviewHandle = _handle;
    	// Replaces any texture built by InspectDevice with one on the new handle, with the frame
    	// listener attached again.
    	if (PreviewTexture != null) PreviewTexture.release();
    	PreviewTexture = new SurfaceTexture(_handle);
    	PreviewTexture.setOnFrameAvailableListener(PreviewCallback);
    	// PlayPreview itself resets queuedIndex to -1.
    	if (queuedIndex > -1)
    		PlayPreview(queuedIndex);
    }
    //Latch the latest preview frame into the texture
    static void UpdateSurfaceTexture () {
    	// Null between TerminateOperations and the next InspectDevice. SurfaceTexture requires
    	// updateTexImage on the thread that owns the GL context of the texture.
    	if (PreviewTexture != null)
    		PreviewTexture.updateTexImage();
    }
    //Detect barcodes and faces in the camera's current preview frame
    public static void ScanMetadata (final NatCamDevice camera) {
    	// mrProcessor is null until InitializeThreads has run.
    	if (!metaDetection || mrProcessor == null) return;
    	mrProcessor.post(new Runnable() {
    		public void run () {
    			// The frame is checked when the task actually runs, and again before each detect
    			// call, because GetPreviewFrame is read afresh every time.
    			if (camera.GetPreviewFrame() == null) return;
    			// Only orientation[0] is used: a value with % 180 == 0 keeps width and height, any
    			// other swaps them. Example: 90 makes frameWidth the camera height.
    			int[] orientation = new int[2];
    			NatCamExtensions.GetOrientation(orientation);
        		if (faceDetector == null) {
        			// Built once with the application context and reused on every scan until
        			// TerminateOperations releases it.
        			faceDetector = new FaceDetector.Builder(UnityPlayer.currentActivity
        				.getApplicationContext())
        				.setMode(FaceDetector.FAST_MODE)
        				.setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
        				.setLandmarkType(FaceDetector.NO_LANDMARKS)
        				.setProminentFaceOnly(false)
        				.setTrackingEnabled(true).build();
        			NatCamExtensions.Log("NatCam: Initializing Face Detector");
        		} if (barcodeDetector == null) {
        			barcodeDetector = new BarcodeDetector.Builder(UnityPlayer.currentActivity
        				.getApplicationContext())
        				.setBarcodeFormats(2551)
        				.build();
        			NatCamExtensions.Log("NatCam: Initializing Barcode Detector");
        		}
        		// A detector that is not operational logs an error on every scan, and face
        		// detection still runs afterwards.
        		if (barcodeDetector.isOperational()) {
        			if (camera.GetPreviewFrame() == null) return;
        			NatCamExtensions.LogVerbose("Analyzing frame for barcodes");
        			SparseArray<Barcode> barcodes = barcodeDetector.detect(camera.GetPreviewFrame());
        			if (barcodes.size() > 0) {
        				NatCamExtensions.LogVerbose("Found "+barcodes.size()+" barcodes");
        				int len = barcodes.size();
	        			for (int i = 0; i < len; i++)
	        				ReportBarcode(NatCamExtensions.BarcodeFormat(barcodes.valueAt(i).format), barcodes.valueAt(i).rawValue);
        			}
        		} else
        			NatCamExtensions.Log("NatCam Error: Failed to initialize barcode detector");
        		if (faceDetector.isOperational()) {
        			if (camera.GetPreviewFrame() == null) return;
        			NatCamExtensions.LogVerbose("Analyzing frame for faces");
        			SparseArray<Face> faces = faceDetector.detect(camera.GetPreviewFrame());
        			if (faces.size() > 0) {
	        			NatCamExtensions.LogVerbose("Found "+faces.size()+" faces");
	        			int len = faces.size();
	        			for (int i = 0; i < len; i++) {
        				// Set inside the loop, though neither value depends on the face.
        				float frameWidth = orientation[0] % 180 == 0 ? camera.GetWidth() : camera.GetHeight();
        				float frameHeight = orientation[0] % 180 == 0 ? camera.GetHeight() : camera.GetWidth();
        				float roll = faces.valueAt(i).getEulerZ();
	        			float yaw = faces.valueAt(i).getEulerY();
	        			float width = faces.valueAt(i).getWidth(), height = faces.valueAt(i).getHeight();
	        			// getPosition is the face's top-left corner, so half the size is added to
	        			// get the centre.
	        			float xpos = faces.valueAt(i).getPosition().x + width * 0.5f;
	        			float ypos = faces.valueAt(i).getPosition().y + height * 0.5f;
	        			// Position and size become fractions of the frame, with y flipped so 0 is
	        			// the bottom. Example: position (100,200), size 80x60 in an upright
	        			// 640x480 frame gives x 140/640 = 0.21875, y 1 - 230/480 ≈ 0.521, width
	        			// and height 0.125.
	        			ReportFace(faces.valueAt(i).getId(), xpos/frameWidth, 1f-ypos/frameHeight, width/frameWidth, height/frameHeight, roll, yaw);
		        		}
	        		}
        		} else
        			NatCamExtensions.Log("NatCam Error: Failed to initialize face detector");
    		}
    	});
    }
    //Check for availability of Google Play Services, posting an error notification if the problem is user resolvable
    private static void MetadataAvailability () {
    	int error = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
		// 0 is ConnectionResult.SUCCESS, meaning Play Services is available.
		if (error == 0) return;
		// Errors the user cannot resolve return here without any notification or log.
		if (GoogleApiAvailability.getInstance().isUserResolvableError(error)) {
			GoogleApiAvailability.getInstance().showErrorNotification(UnityPlayer.currentActivity, error);
			NatCamExtensions.Log("NatCam Error: Barcode and face detection will be unavailable because Play Services is unavailable with reason: "+error);
		}
    }
    //Open the given camera if it isn't already the active one
    private static void ActivateCamera (int cam) {
    	// Unlike PlayPreview, this opens synchronously on the caller's thread and does not start
    	// the preview.
    	if (NatCamDevice.GetActiveCameraIndex() == cam) return;
    	if (NatCamDevice.GetActiveCamera() != null)
    		NatCamDevice.GetActiveCamera().Close();
    	NatCamDevice.GetCamera(cam).Open(PreviewTexture);
    }
    private static void OnApplicationPause (final boolean isPaused, boolean isPreviewPlaying, int cam) {
    	NatCamExtensions.LogVerbose("App was "+(isPaused ? "suspended" : "resumed")+
    		" and camera "+cam+" preview was "+(isPreviewPlaying ? "playing" : "paused"));
    	// On suspend an open camera is closed; otherwise a preview reported as playing is
    	// restarted through PlayPreview, which queues it if no handle exists yet.
    	if (isPaused && NatCamDevice.GetActiveCamera() != null)
    		NatCamDevice.GetActiveCamera().Close();
    	else if (isPreviewPlaying)
    		PlayPreview(cam);
    }
    //Check whether we have camera permissions
    public static boolean HasPermissions () {
		try {
			int target = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity
					.getPackageName(), 0).applicationInfo.targetSdkVersion;
			// Below Android M the camera permission is granted at install, so the result is true.
			// Apps targeting M or later use the runtime check; older targets go through
			// PermissionChecker, which also consults app ops where the user may have revoked it.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				target >= Build.VERSION_CODES.M ?
				UnityPlayer.currentActivity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED :
				PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, "android.permission.CAMERA") == PermissionChecker.PERMISSION_GRANTED
				: true;
		} catch (PackageManager.NameNotFoundException e) {
			NatCamExtensions.Log("NatCam Error: Unable to check for camera permission with error: "+e.getMessage());
			e.printStackTrace();
			return false;
		}
    }
    
    //Save photos to disk
    public static void SavePhoto (byte[] data, int mode) {
    	// The caller's mode is used here, not photoSaveMode.
    	NatCamExtensions.SavePhotoToDisk(mrProcessor, mode, data);
    }
    public static void SetVerboseMode (boolean isVerbose) {
		// Sets verbosity on both the Java helper and the native side.
		NatCamExtensions.Verbose(isVerbose);
    	SetVerbose(isVerbose);
    }
    static void InitializePipeline () {
    	NatCamRendering.InitializePipeline();
    }
    static void UpdatePipeline () {
    	NatCamRendering.UpdatePipeline();
    }
    static void TeardownPipeline () {
    	NatCamRendering.TeardownPipeline();
    }
    //Initialize and destroy fast read buffers
    public final static native void UpdateBuffers (boolean readable);
    public final static native boolean GenerateFastReadContext (int texture, int width, int height);
    public final static native void DestroyFastReadContext ();
	public final static native boolean ResolveFastReadContext (int texture, int width, int height);
    //Request a render callback from the native side
    public final static native void RequestRenderCallback (int issue);
    //Pass data back to Unity
    public final static native void ReportBarcode (int type, String data);
	public final static native void ReportFace (int id, float x, float y, float width, float height, float roll, float yaw);
	public final static native void ReportPhoto (Bitmap photo);
	public final static native void ReportSave (int type, int status, String message);
	public final static native void SetVerbose (boolean verbose);
    //Callbacks
    private static SurfaceTexture.OnFrameAvailableListener PreviewCallback = new SurfaceTexture.OnFrameAvailableListener() {
		// Does not latch the frame; that happens later in UpdateSurfaceTexture.
		public void onFrameAvailable (SurfaceTexture surfaceTexture) {
			NatCamExtensions.LogVerbose("Preview callback");
			NatCamRendering.SignalPipeline();
			RequestRenderCallback(2);
		}
	};
    private static Camera.PictureCallback PhotoCallback = new Camera.PictureCallback () {
    	public void onPictureTaken (byte[] data, Camera camera) {
    		// Null data means the capture failed; the preview is restarted in both cases, since
    		// Camera stops it after a picture is taken.
    		if (data != null) {
    			NatCamExtensions.Log("NatCam: Captured photo");
    			Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
	    		ReportPhoto(photo);
	    		// Recycled as soon as ReportPhoto returns, so the native side must be done with
	    		// the bitmap by then; saving uses the raw JPEG bytes, not the bitmap.
	    		photo.recycle();
				if (photoSaveMode > 0)
    				NatCamExtensions.SavePhotoToDisk(mrProcessor, photoSaveMode, data);
    		} else
    			NatCamExtensions.LogError("Failed to capture photo");
    		NatCamDevice.GetActiveCamera().GetCamera().startPreview();
    	}
    };
    //Load native plugin
    static {
        // Runs when the class loads, before any native method here can be called; a missing
        // library fails that load with UnsatisfiedLinkError.
        System.loadLibrary("NatCam");
    }
}
