// Stand-in for Google Play services' vision FaceDetector, which this machine can't have and no served
// package replaces: it finds the skin-tone regions of the frame's chroma plane and takes each region
// of a useful size as a face.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {

	public static final int FAST_MODE = 0, NO_CLASSIFICATIONS = 0, NO_LANDMARKS = 0;
	//Chroma samples that a region must span each way, one sample being 2x2 pixels
	private static final int MinimumSamples = 4;

	public boolean isOperational () {
		return true;
	}

	public SparseArray<Face> detect (Frame frame) {
		SparseArray<Face> faces = new SparseArray<>();
		int width = frame.getWidth(), height = frame.getHeight(), columns = width / 2, chroma = width * height;
		byte[] data = frame.getImageData();
		boolean[] seen = new boolean[columns * (height / 2)];
		int[] stack = new int[seen.length];
		for (int start = 0; start < seen.length; start++) {
			if (seen[start] || !IsSkin(data, chroma + 2 * start)) continue;
			//Gather the touching skin samples of this region and its bounds
			int minX = columns, minY = seen.length, maxX = 0, maxY = 0, count = 0;
			seen[stack[count++] = start] = true;
			while (count > 0) {
				int sample = stack[--count], x = sample % columns, y = sample / columns;
				minX = Math.min(minX, x); maxX = Math.max(maxX, x);
				minY = Math.min(minY, y); maxY = Math.max(maxY, y);
				int[] neighbours = {x > 0 ? sample - 1 : -1, x < columns - 1 ? sample + 1 : -1, sample - columns, sample + columns};
				for (int next : neighbours)
					if (next >= 0 && next < seen.length && !seen[next] && IsSkin(data, chroma + 2 * next))
						seen[stack[count++] = next] = true;
			}
			if (maxX - minX + 1 < MinimumSamples || maxY - minY + 1 < MinimumSamples) continue;
			//Turn the box in frame pixels into the upright frame, a quarter turn clockwise at a time
			int left = 2 * minX, top = 2 * minY, boxWidth = 2 * (maxX - minX + 1), boxHeight = 2 * (maxY - minY + 1);
			int frameWidth = width, frameHeight = height;
			for (int turn = 0; turn < frame.getRotation(); turn++) {
				int swap = left; left = frameHeight - top - boxHeight; top = swap;
				swap = boxWidth; boxWidth = boxHeight; boxHeight = swap;
				swap = frameWidth; frameWidth = frameHeight; frameHeight = swap;
			}
			faces.append(faces.size(), new Face(faces.size(), new PointF(left, top), boxWidth, boxHeight));
		}
		return faces;
	}

	//NV21 chroma: Cr then Cb
	private static boolean IsSkin (byte[] data, int offset) {
		int cr = data[offset] & 0xFF, cb = data[offset + 1] & 0xFF;
		return cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127;
	}

	public void release () {
	}

	public static class Builder {

		public Builder (Context context) {
		}

		public Builder setMode (int mode) {
			return this;
		}

		public Builder setClassificationType (int classificationType) {
			return this;
		}

		public Builder setLandmarkType (int landmarkType) {
			return this;
		}

		public Builder setProminentFaceOnly (boolean prominentFaceOnly) {
			return this;
		}

		public Builder setTrackingEnabled (boolean trackingEnabled) {
			return this;
		}

		public FaceDetector build () {
			return new FaceDetector();
		}
	}
}
