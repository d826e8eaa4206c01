/*
 * Contract for a barcode scanner that can be checked, enabled, disabled and asked to scan, and
 * that passes scanned barcodes to registered IBarcodeListener objects.
 */
package com.vallaria.mobile;

public interface IBarcodeReader
{
	public boolean isAttached() throws Exception;
	public boolean enable() throws Exception;
	public boolean disable() throws Exception;
	public boolean isEnabled();
	public String scan() throws Exception;
	
	public void addBarcodeListener(IBarcodeListener listener);
	public void removeBarcodeListener(IBarcodeListener listener);
	public void notifyBarcodeListeners(String barcode);
}
