// Stand-in for the Scandit SDK (com.scandit.datacapture), which is not served. Only the members that
// ScanditBarcodeReader and ScanditBarcodeActivity call; it opens no camera and reads no barcodes.
package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.barcode.data.Barcode;

import java.util.List;

public interface BarcodeCaptureSession {
    List<Barcode> get_newlyRecognizedBarcodes();
}
