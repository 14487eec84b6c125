package com.pelmeria.natcam;

import static com.pelmeria.natcam.NatCamTest.ActiveCamera;
import static com.pelmeria.natcam.NatCamTest.Call;
import static com.pelmeria.natcam.NatCamTest.Frame;
import static com.pelmeria.natcam.NatCamTest.Idle;
import static com.pelmeria.natcam.NatCamTest.SkinPatch;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

//Does Unity's part for the plugin and no more, on Robolectric: mvn -B test -Dtest=UnityHostExample
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run () throws Exception {
		//The host: an activity, a back camera with view angles and zoom, the camera permission
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera device = Camera.open(0);
		Camera.Parameters parameters = device.getParameters();
		parameters.set("horizontal-view-angle", "62.5");
		parameters.set("vertical-view-angle", "48");
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "10");
		device.release();
		shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

		//What Unity's scripts call through JNI, and Unity's render side once the texture is made
		System.out.println("HasPermissions: " + NatCam.HasPermissions());
		Call(NatCam.class, "InspectDevice", false, true);
		Call(NatCam.class, "OnCreatedSurfaceTexture", 1);
		NatCam.SetResolution(0, 640, 480);
		NatCam.PlayPreview(0);
		Idle();
		System.out.println("GetActiveCameraID: " + Call(NatCam.class, "GetActiveCameraID"));
		for (String query : new String[] {"GetActiveResolution", "GetActivePhotoResolution", "IsRearFacing", "IsFlashSupported",
				"IsTorchSupported", "IsZoomSupported", "HorizontalFOV", "VerticalFOV", "MinExposureBias", "MaxExposureBias"}) {
			Object answer = Call(NatCam.class, query, 0);
			System.out.println(query + ": " + (answer instanceof int[] ? Arrays.toString((int[])answer) : answer));
		}

		//The camera hands over one preview frame with a QR code and a skin-tone patch
		byte[] frame = Frame(640, 480, "Hello from the camera");
		SkinPatch(frame, 640, 480, 400, 200, 80, 80);
		shadowOf(ActiveCamera()).invokePreviewCallback(frame);
		Idle();

		NatCam.SetPhotoSaveMode(1);
		NatCam.CaptureStill();
		Idle();
		NatCam.TerminateOperations();
	}
}
