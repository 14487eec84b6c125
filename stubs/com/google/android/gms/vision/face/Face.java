// Stand-in for Google Play services' vision Face, which this machine can't have.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {

	private final int id;
	private final PointF position;
	private final float width, height;

	Face (int id, PointF position, float width, float height) {
		this.id = id;
		this.position = position;
		this.width = width;
		this.height = height;
	}

	public int getId () {
		return id;
	}

	//The top-left corner, in pixels of the upright frame
	public PointF getPosition () {
		return position;
	}

	public float getWidth () {
		return width;
	}

	public float getHeight () {
		return height;
	}

	public float getEulerY () {
		return 0;
	}

	public float getEulerZ () {
		return 0;
	}
}
