// Stand-in for the Scandit SDK (com.scandit.datacapture), which is not served. Only the members that
// ScanditBarcodeReader and ScanditBarcodeActivity call; it opens no camera and reads no barcodes.
package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.core.data.FrameData;

public interface BarcodeCaptureListener {
    void onBarcodeScanned(BarcodeCapture barcodeCapture, BarcodeCaptureSession session, FrameData data);

    void onSessionUpdated(BarcodeCapture barcodeCapture, BarcodeCaptureSession session, FrameData data);

    void onObservationStarted(BarcodeCapture barcodeCapture);

    void onObservationStopped(BarcodeCapture barcodeCapture);
}
