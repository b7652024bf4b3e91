package com.almevio.deviceList;

/**
 * Cgi for the fisheye camera (features contain "fisheye_multiwindow"). It is driven through the
 * same settings CGIs as the common camera.
 */
public class PixordFisheye extends SmaxOperation
{
	public PixordFisheye(String urlHead, DeviceStructure device)
	{
		// urlHead and device are passed on unchanged; nothing is added to SmaxOperation.
		super(urlHead, device);
	}
}
