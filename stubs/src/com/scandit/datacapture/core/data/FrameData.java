// Stand-in for the Scandit SDK (com.scandit.datacapture), which is not served. Only the members that
// ScanditBarcodeReader and ScanditBarcodeActivity call; it opens no camera and reads no barcodes.
package com.scandit.datacapture.core.data;

public interface FrameData {
}
