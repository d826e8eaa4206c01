/*
 * Shows a barcode reader view, returns the first barcode read to the calling activity as its
 * result, and then finishes. onCreate builds the reader from the given or default capture settings
 * and registers the activity as its listener; onResume and onPause start and stop the reader. Each
 * read is also passed on to the activity's own listener list, which ignores null and duplicate
 * entries.
 */
package com.vallaria.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.vallaria.mobile.IBarcodeListener;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSettings;

import java.util.ArrayList;

public class ScanditBarcodeActivity extends AppCompatActivity implements IBarcodeListener {

    /**
     * Created in onCreate; onResume, onPause and onReadBarcode all rely on it being set by then.
     */
    protected ScanditBarcodeReader scanditBarcodeReader;

    private BarcodeCaptureSettings settings ;
    private ArrayList<IBarcodeListener> barcodeListeners;

    //=================================================================================================================
    public ScanditBarcodeActivity() {

        // The system launches activities through the no-argument constructor, so such an instance
        // uses default settings and has no extra listener.
        this(null, null);
    }

    //=================================================================================================================
    public ScanditBarcodeActivity(BarcodeCaptureSettings settings) {

        this(settings, null);
    }

    //=================================================================================================================
    public ScanditBarcodeActivity(IBarcodeListener barcodeListener) {

        this(null, barcodeListener);
    }

    //=================================================================================================================
    public ScanditBarcodeActivity(BarcodeCaptureSettings settings, IBarcodeListener barcodeListener) {
        super();

        this.settings = settings;
        barcodeListeners = new ArrayList<IBarcodeListener>();
        // addBarcodeListener ignores null, so a chained constructor that passes null adds nothing.
        addBarcodeListener(barcodeListener);
    }

    //=================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null settings fall back to the reader's defaults; the activity serves as both the
        // reader's context and its listener.
        scanditBarcodeReader = new ScanditBarcodeReader(this, (settings == null) ? ScanditBarcodeReader.getDefaultSettings(): settings);
        scanditBarcodeReader.addBarcodeListener(this);
        // The reader itself is used as the content view.
        setContentView(scanditBarcodeReader);
    }

    //=================================================================================================================
    @Override
    protected void onResume() {

        // The reader runs only between onResume and onPause, starting each time the activity
        // returns to the foreground.
        scanditBarcodeReader.start();
        super.onResume();
    }

    //=================================================================================================================
    @Override
    protected void onPause() {

        scanditBarcodeReader.stop();
        super.onPause();
    }

    //=================================================================================================================
    @Override
    public void onReadBarcode(String barcodeStr) {

        // Stop the barcode reader.
        //
        scanditBarcodeReader.stop();

        // The barcode goes back to the calling activity in the "barcodeData" extra, with
        // RESULT_OK.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("barcodeData", barcodeStr);
        setResult(Activity.RESULT_OK, returnIntent);
        // finish() only asks for the activity to close, so the listener forwarding below still
        // runs.
        finish();

        if(barcodeListeners != null)
            notifyBarcodeListeners(barcodeStr);
    }

    //=================================================================================================================
    public void addBarcodeListener(IBarcodeListener barcodeListenerObj) {

        if(barcodeListenerObj != null)
            if(barcodeListeners.contains(barcodeListenerObj) == false)
                barcodeListeners.add(barcodeListenerObj);
    }

    //=================================================================================================================
    public void removeBarcodeListener(IBarcodeListener barcodeListenerObj) {

        if(barcodeListenerObj != null)
            if(barcodeListeners.contains(barcodeListenerObj))
                barcodeListeners.remove(barcodeListenerObj);
    }

    //=================================================================================================================
    public void notifyBarcodeListeners(String barcodeStr) {

        // Listeners are called in the order they were added, on the thread that delivered the
        // read.
        for(int j = 0; j < barcodeListeners.size(); j++)
            barcodeListeners.get(j).onReadBarcode(barcodeStr);
    }

    //=================================================================================================================
}
