// Stand-in for the Scandit SDK (com.scandit.datacapture), which is not served. Only the members that
// ScanditBarcodeReader and ScanditBarcodeActivity call; it opens no camera and reads no barcodes.
package com.scandit.datacapture.core.common.geometry;

public class FloatWithUnit {
    public FloatWithUnit(float value, MeasureUnit unit) {
    }
}
