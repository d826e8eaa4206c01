// Stand-in for the Scandit SDK (com.scandit.datacapture), which is not served. Only the members that
// ScanditBarcodeReader and ScanditBarcodeActivity call; it opens no camera and reads no barcodes.
package com.scandit.datacapture.barcode.ui.overlay;

import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.core.ui.DataCaptureView;

public class BarcodeCaptureOverlay {
    public static BarcodeCaptureOverlay newInstance(BarcodeCapture barcodeCapture, DataCaptureView view) {
        return new BarcodeCaptureOverlay();
    }

    public void setShouldShowScanAreaGuides(boolean show) {
    }
}
