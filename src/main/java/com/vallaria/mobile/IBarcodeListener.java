package com.vallaria.mobile;

/**
 * Receives each barcode that a reader scans.
 */
public interface IBarcodeListener
{
	public void onReadBarcode(String barcode);
}
