// Stand-in for the Scandit SDK (com.scandit.datacapture), which is not served. Only the members that
// ScanditBarcodeReader and ScanditBarcodeActivity call; it opens no camera and reads no barcodes.
package com.scandit.datacapture.barcode.capture;

import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.barcode.data.SymbologySettings;
import com.scandit.datacapture.core.area.RectangularLocationSelection;
import com.scandit.datacapture.core.time.TimeInterval;

public class BarcodeCaptureSettings {
    public void enableSymbology(Symbology symbology, boolean enabled) {
    }

    public SymbologySettings getSymbologySettings(Symbology symbology) {
        return new SymbologySettings();
    }

    public void setCodeDuplicateFilter(TimeInterval interval) {
    }

    public void setLocationSelection(RectangularLocationSelection selection) {
    }
}
