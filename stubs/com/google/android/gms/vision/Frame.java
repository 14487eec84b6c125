// Stand-in for Google Play services' vision Frame, which this machine can't have: one NV21 image,
// its size and the quarter turns that make it upright.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

	private byte[] data;
	private int width, height, rotation;

	public byte[] getImageData () {
		return data;
	}

	public int getWidth () {
		return width;
	}

	public int getHeight () {
		return height;
	}

	public int getRotation () {
		return rotation;
	}

	public static class Builder {

		private final Frame frame = new Frame();

		public Builder setImageData (ByteBuffer data, int width, int height, int format) {
			frame.data = data.array();
			frame.width = width;
			frame.height = height;
			return this;
		}

		//Quarter turns clockwise, 0 to 3
		public Builder setRotation (int rotation) {
			frame.rotation = rotation;
			return this;
		}

		public Frame build () {
			return frame;
		}
	}
}
