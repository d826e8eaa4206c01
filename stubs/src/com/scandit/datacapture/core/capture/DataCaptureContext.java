// Stand-in for the Scandit SDK (com.scandit.datacapture), which is not served. Only the members that
// ScanditBarcodeReader and ScanditBarcodeActivity call; it opens no camera and reads no barcodes.
package com.scandit.datacapture.core.capture;

import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.core.source.Camera;

public class DataCaptureContext {
    public static final String DEVICE_ID = "";

    public static DataCaptureContextBuilder builder(String licenseKey) {
        return new DataCaptureContextBuilder();
    }

    public void addMode(BarcodeCapture mode) {
    }

    public void removeAllModes() {
    }

    public void setFrameSource(Camera frameSource, Runnable whenDone) {
    }
}
