/*
 * Screen that reads a driver badge barcode from the camera scan button or from a barcode callback
 * and passes it to a ScanDriverBadgeHandler. The handler holds the screen's logic; this class only
 * wires the views, state entry and back presses to it.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.Button;

import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ScanDriverBadgeHandler;

public class ScanDriverBadgeUI extends UIBarcodeState implements IBarcodeListener
{
    private ScanDriverBadgeHandler dataHandler;

    public ScanDriverBadgeUI()
    {
    }

    @Override
    protected void createDataHandler()
    {
        // The handler is built only when absent, so an existing one keeps its state.
        if (dataHandler == null) 
        {
            dataHandler = new ScanDriverBadgeHandler(app);
        }
    }

    @Override
    protected void createUI()
    {
        setContentView(R.layout.scandriverbadgeui);
        setTitle("Scan your badge");

        Button btnScan = (Button)findViewById(R.id.btnScan);
        if (btnScan != null) btnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                readBarcodeWithCamera();
            }
        });

        Button btnOverride = (Button)findViewById(R.id.btnOverride);
        if (btnOverride != null) btnOverride.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dataHandler.showOverrideDialog();
            }
        });
    }

    @Override
    public void enterState(Object o)
    {
        super.enterState(o);
        dataHandler.enterState();
    }

    @Override
    public void onReadBarcode(String text)
    {
        // Scans arriving while canAcceptBarcode is false are dropped.
        if (canAcceptBarcode()) dataHandler.onReadBarcode(text);
    }

    @Override
    public void onBackPressed()
    {
        // The parent's handler is not called, so back behaviour rests entirely with the handler.
        dataHandler.onBackPressed();
    }
}
