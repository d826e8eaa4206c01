// Stand-in for the Scandit SDK (com.scandit.datacapture), which is not served. Only the members that
// ScanditBarcodeReader and ScanditBarcodeActivity call; it opens no camera and reads no barcodes.
package com.scandit.datacapture.barcode.data;

import java.util.Set;

public class SymbologySettings {
    public void setExtensionEnabled(String extension, boolean enabled) {
    }

    public void setActiveSymbolCounts(Set<Short> counts) {
    }
}
