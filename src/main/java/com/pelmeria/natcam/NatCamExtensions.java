/*
 * Shared helpers for the plugin: logging under one tag with a switchable verbose level, the frame
 * rotation for the active camera and the display, mapping barcode formats to Unity's numbers, and
 * writing captured JPEGs on a background handler.
 */
package com.pelmeria.natcam;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.vision.barcode.Barcode;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class NatCamExtensions {

	private static final String Tag = "NatCam";
	/**
	 * Off until Verbose(true); only LogVerbose reads it.
	 */
	private static boolean verbose;

	static void Log (String message) {
		Log.i(Tag, message);
	}

	static void LogVerbose (String message) {
		if (verbose)
			Log.v(Tag, message);
	}

	static void LogError (String message) {
		Log.e(Tag, message);
	}

	static void Verbose (boolean isVerbose) {
		verbose = isVerbose;
	}

	//orientation[0]: degrees that turn the active camera's frame upright for the display's rotation; orientation[1]: 1 when mirrored
	static void GetOrientation (int[] orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(NatCamDevice.GetActiveCameraIndex(), info);
		// getRotation gives 0 to 3 quarter turns, so display is 0, 90, 180 or 270 degrees.
		int display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Front cameras add the display angle and back cameras subtract it, with +360 keeping the
		// back result from going negative. Example: a back camera at 90 with the display at 90
		// gives 0, and a back camera at 0 with the display at 270 gives 90.
		orientation[0] = (front ? info.orientation + display : info.orientation - display + 360) % 360;
		orientation[1] = front ? 1 : 0;
	}

	//Play services' format flag to the value that Unity takes
	static int BarcodeFormat (int format) {
		switch (format) {
			case Barcode.QR_CODE: return 1;
			case Barcode.EAN_13: return 2;
			case Barcode.EAN_8: return 3;
			case Barcode.DATA_MATRIX: return 4;
			case Barcode.PDF417: return 5;
			case Barcode.CODE_128: return 6;
			case Barcode.CODE_93: return 7;
			case Barcode.CODE_39: return 8;
			case Barcode.ITF: return 9;
			// Any other value reports 0.
			default: return 0;
		}
	}

	//Write the JPEG on the handler's thread: mode 1 the app's files folder, 2 the photo gallery
	static void SavePhotoToDisk (Handler handler, final int mode, final byte[] data) {
		handler.post(new Runnable() {
			public void run () {
				Context context = UnityPlayer.currentActivity;
				try {
					// An unknown mode is thrown as an IOException so it is reported through the
					// same failure path.
					if (mode != 1 && mode != 2) throw new IOException("Unknown save mode " + mode);
					File folder = mode == 1 ? context.getFilesDir() : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					// The mkdirs result is not checked; a folder that can't be made shows up as an
					// IOException from createTempFile.
					folder.mkdirs();
					// createTempFile gives each photo a unique name with the NatCam prefix, so
					// saves don't overwrite one another.
					File photo = File.createTempFile("NatCam", ".jpg", folder);
					try (FileOutputStream stream = new FileOutputStream(photo)) {
						stream.write(data);
					}
					// Only gallery saves are handed to the media scanner.
					if (mode == 2)
						MediaScannerConnection.scanFile(context, new String[] {photo.getPath()}, new String[] {"image/jpeg"}, null);
					Log("NatCam: Saved photo to " + photo.getPath());
					// Success reports 1 and the path; the failure branch reports 0 and the
					// exception text.
					NatCam.ReportSave(0, 1, photo.getPath());
				} catch (IOException e) {
					LogError("Failed to save photo: " + e);
					NatCam.ReportSave(0, 0, e.toString());
				}
			}
		});
	}
}
