/*
 * Drives the preview texture on the render thread. A frame-available signal from any thread sets a
 * flag. Each update then latches the frame and, when the preview is readable, reads it back
 * through a read context sized to the current preview.
 */
package com.pelmeria.natcam;

import android.hardware.Camera;
import android.opengl.GLES20;

//Called on Unity's render thread, through RequestRenderCallback
final class NatCamRendering {

	private static volatile boolean frameAvailable;
	private static int texture, contextWidth, contextHeight;

	static void SignalPipeline () {
		frameAvailable = true;
	}

	static void InitializePipeline () {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		texture = textures[0];
	}

	//Latch a new frame, and read it back while the preview is readable
	static void UpdatePipeline () {
		if (!frameAvailable) return;
		// Cleared before latching, so a signal that arrives during the update is kept for the next
		// call.
		frameAvailable = false;
		NatCam.UpdateSurfaceTexture();
		NatCamDevice camera = NatCamDevice.GetActiveCamera();
		if (!NatCam.readablePreview || camera == null) return;
		Camera.Size size = camera.GetProperties().getPreviewSize();
		int width = size.width, height = size.height;
		// contextWidth starts at 0, so the first readable frame always builds the context; a
		// change in preview size rebuilds it.
		if (width != contextWidth || height != contextHeight) {
			NatCam.UpdateBuffers(true);
			NatCam.GenerateFastReadContext(texture, width, height);
			contextWidth = width;
			contextHeight = height;
		}
		NatCam.ResolveFastReadContext(texture, width, height);
	}

	static void TeardownPipeline () {
		// Only a context that was built is destroyed.
		if (contextWidth > 0)
			NatCam.DestroyFastReadContext();
		contextWidth = contextHeight = 0;
		GLES20.glDeleteTextures(1, new int[] {texture}, 0);
		texture = 0;
		frameAvailable = false;
	}
}
