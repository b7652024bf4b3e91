/*
 * Holds six capability flags for a camera, passed in constructor order and kept in public fields
 * that callers may change later; the class does no checking or derivation of its own.
 */
package com.almevio.cameraFunction;

public class CameraFunction {
	public boolean ptzEnable;
	public boolean zoomEnable;
	public boolean volumeEnable;
	public boolean snapEnable;
	public boolean audioEnable;
	public boolean isFisheye;

	public CameraFunction(boolean ptzEnable, boolean zoomEnable, 
			boolean volumeEnable, boolean snapEnable, boolean audioEnable, boolean isFisheye) {
		this.ptzEnable = ptzEnable;
		this.zoomEnable = zoomEnable;
		this.volumeEnable = volumeEnable;
		this.snapEnable = snapEnable;
		this.audioEnable = audioEnable;
		this.isFisheye = isFisheye;
	}
}
