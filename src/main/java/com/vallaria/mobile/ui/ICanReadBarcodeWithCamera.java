package com.vallaria.mobile.ui;

/**
 * A state that can start a barcode scan through the camera.
 */
public interface ICanReadBarcodeWithCamera
{
	public void readBarcodeWithCamera();
}
