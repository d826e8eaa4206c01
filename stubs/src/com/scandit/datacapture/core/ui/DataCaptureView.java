// Stand-in for the Scandit SDK (com.scandit.datacapture), which is not served. Only the members that
// ScanditBarcodeReader and ScanditBarcodeActivity call; it opens no camera and reads no barcodes.
package com.scandit.datacapture.core.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.scandit.datacapture.barcode.ui.overlay.BarcodeCaptureOverlay;
import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.ui.control.TorchSwitchControl;

public class DataCaptureView extends FrameLayout {
    private DataCaptureView(Context context) {
        super(context);
    }

    public static DataCaptureView newInstance(Context context, DataCaptureContext dataCaptureContext) {
        return new DataCaptureView(context);
    }

    public void addOverlay(BarcodeCaptureOverlay overlay) {
    }

    public void addControl(TorchSwitchControl control) {
    }
}
