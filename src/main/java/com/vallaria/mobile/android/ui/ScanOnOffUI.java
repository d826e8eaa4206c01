/*
 * Screen for scanning pieces at the current stop: a reference typed or scanned into a text field
 * is submitted to a ScanOnOffHandler, which also fills the recently scanned and missing pieces
 * lists. createDataHandler reads an int[] stateConfig of {scanMode, promptMode}, reuses a handler
 * retained across a configuration change or builds a new one, and points it back at this activity.
 * createUI then gives the handler wrapped views before asking it to load them. Barcode callbacks,
 * the Enter button and the D-pad center key all meet in enterButtonPressed, which keeps Remove
 * enabled only while the scanned list is non-empty.
 */
package com.vallaria.mobile.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.IWrapper;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.PieceItem;
import com.vallaria.mobile.data.ScanOnOffHandler;
import com.vallaria.mobile.data.StopItem;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.ITextField;

public class ScanOnOffUI extends UIBarcodeState implements IBarcodeListener 
{
    /** Handler for the scan on/off logic. */
    private ScanOnOffHandler dataHandler;

    /**
     * First entry of stateConfig; a value of 1 checks parameter 193 and 0 checks parameter 194
     * when deciding whether manual entry is blocked.
     */
    private int scanMode;

    /**
     * Second entry of stateConfig, passed unchanged to a newly built handler.
     */
    private int promptMode;

    private Button btnRemove;

    /** Constructor. */
    public ScanOnOffUI()
    {
    }

    /**
     * Overridden parent method provides the handler so our data can maintain
     * its integrity across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() 
    {
        ((ScanOnOffHandler) dataHandler).state = null;
        // The handler's state reference is cleared before it is retained, so the kept handler
        // holds no link to the activity being torn down; createDataHandler sets it again on the
        // new activity.
        return dataHandler;
    }

    /**
     * Loads the state input into the handler before entering the state.
     */
    public void enterState(Object data)
    {
        // Input is loaded before the parent's enterState runs, so the handler already has it while
        // the state is entered.
        dataHandler.loadStateInput(data);
        super.enterState(data);
    }

    public Object exitState() 
    { 
        dataHandler.clearPieceReferenceHashes();
        return super.exitState();
    }

    /**
     * Get our mode from the state config.
     * Try to get the handler from lastNonConfiguration, otherwise create a new one.
     */
    protected void createDataHandler()
    {
        if (stateConfig != null)
        {
            // For example {1, 0} gives scanMode 1 and promptMode 0. A null, non-int[] or
            // shorter-than-two config throws IllegalArgumentException before any handler exists.
            if (!(stateConfig instanceof int[])) throw new IllegalArgumentException("stateConfig is not an int[]");
            int[] config = (int[])stateConfig;
            if (config.length < 2) throw new IllegalArgumentException("stateConfig is not an int[2]");
            scanMode = config[0];
            promptMode = config[1];
        }
        else throw new IllegalArgumentException("stateConfig is null");

        Object instanceObject = getLastCustomNonConfigurationInstance();
        // A retained object of any other type is ignored, and a fresh handler is built below.
        if (instanceObject != null && instanceObject instanceof ScanOnOffHandler)
            dataHandler = (ScanOnOffHandler)instanceObject;

        if (dataHandler == null) dataHandler = new ScanOnOffHandler(app, this, scanMode, promptMode);

        // Set on both paths because a retained handler had this reference cleared before
        // retention.
        dataHandler.state = this;
    }

    /**
     * Builds the form and wires up its buttons.
     */
    protected void createUI() 
    {
        setContentView(R.layout.scanonoffui);

        bIncludeOrientationLock = app.getData().useScandit();

        int platform = app.getPlatform();

        ApplicationData data = app.getData();
        // The title is the address of the stop at iStopIndex, so that index must be valid in
        // vStops when the UI is built.
        String title = ((StopItem)data.vStops.elementAt(data.iStopIndex)).getAddress();
        setTitle(title);
        
        EditText editText = (EditText)findViewById(R.id.tfPieceReference);
        dataHandler.tfPieceReference = (ITextField)Factory.wrap(platform, ITextField.class, editText);
        treatCarriageReturnAsScan(editText);
        // When the parameter for the current mode is positive, the field is disabled and the label
        // demands a scan, so only onReadBarcode can fill it.
        if ((scanMode == 1 && ParameterSet.getInt(193) > 0)
                || (scanMode == 0 && ParameterSet.getInt(194) > 0))
        {
            dataHandler.tfPieceReference.setEnabled(false);
            TextView label = (TextView)findViewById(R.id.lblPieceRef);
            label.setText(label.getText() + " [Barcode scan required]");
        }

        // Reset to null first, so when event creation is not allowed the handler sees no choice
        // box and the label and spinner are hidden.
        dataHandler.cbEventType = null;
        View v = null;
        v = findViewById(R.id.spCreateEvent);
        if (dataHandler.allowCreateEvent())      
        {
            dataHandler.cbEventType = (IChoiceBox)Factory.wrap(platform,IChoiceBox.class, v);
            dataHandler.loadEventTypes(true);
        }
        else
        {
            TextView lbl = (TextView)findViewById(R.id.lblCreateEvent);
            if (lbl != null) lbl.setVisibility(View.GONE);
            if (v != null) ((Spinner)v).setVisibility(View.GONE);
        }

        v = findViewById(R.id.spLastNScanned);
        dataHandler.cbScanned = (IChoiceBox)Factory.wrap(platform,IChoiceBox.class, v);

        v = findViewById(R.id.spMissingPieces);
        dataHandler.cbMissingPieces = (IChoiceBox)Factory.wrap(platform,IChoiceBox.class, v);

        btnRemove = (Button)findViewById(R.id.btnRemove);

        TextView label = (TextView)findViewById(R.id.lblLastNScanned);
        // With displayScannedMax of 10 the label reads "Last 10 Scanned:".
        label.setText("Last " + dataHandler.displayScannedMax + " Scanned:");

        dataHandler.loadScanned();
        dataHandler.loadMissingPieces();

        Button btn = (Button)findViewById(R.id.btnEnter);
        if (btn != null) btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) { enterButtonPressed(false); }
        });

        initScanButtonDefault(R.id.btnScan, R.id.scanOnOffUIOuterLayout);

        if (btnRemove != null) 
        {
            btnRemove.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view) 
                {
                    // Removal runs only while the underlying Spinner is enabled; afterwards Remove
                    // stays enabled only if pieces remain.
                    Spinner sp = (Spinner) ((IWrapper)dataHandler.cbScanned).getWrappedObject();
                    if (sp.isEnabled()) 
                    {
                        dataHandler.unscanSelectedPiece();
                        btnRemove.setEnabled(dataHandler.cbScanned.size() > 0);
                    }   
                }
            });
        }

        btnRemove.setEnabled(dataHandler.cbScanned.size() > 0 ? true : false);

        btn = (Button)findViewById(R.id.btnPieceDetail);
        if (btn != null) btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Spinner sp = (Spinner) ((IWrapper)dataHandler.cbMissingPieces).getWrappedObject();
                if (sp.isEnabled())
                {
                    PieceItem selectedPiece = (PieceItem)dataHandler.cbMissingPieces.getSelectedObject();
                    // The detail result is {JobStopID, index of the selected piece in its job
                    // stop's vPieces}. Pieces are matched by identity, so the index stays null if
                    // no job stop matches or the object is not in the list. For example, the third
                    // piece of its stop gives index 2.
                    Object[] result = new Object[] { null, null };
                    result[0] = selectedPiece.JobStopID;
                    ApplicationData data = app.getData();
                    for (int i = 0; i < data.vJobStops.size(); i++)
                    {
                        JobStopItem jobStop = (JobStopItem)data.vJobStops.elementAt(i);
                        if (jobStop.JobStopID.equals(selectedPiece.JobStopID))
                        {
                            for (int j = 0; j < jobStop.vPieces.size(); j++)
                            {
                                PieceItem piece = (PieceItem)jobStop.vPieces.elementAt(j);
                                if (piece == selectedPiece)
                                {
                                    result[1] = new Integer(j);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // stateOutput carries the detail result, the constant 14 and the handler's
                    // current UI values, and must be set before transitionState is called.
                    stateOutput = new Object[] { result, new Integer(14), dataHandler.getUIValues() };
                    app.transitionState(17, stateConfig);
                }
            }
        });
    }

    public void onReadBarcode(final String text)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (canAcceptBarcode()) 
                {
                    // Locking on the field keeps setting the scanned text and submitting it
                    // together against other code holding the same lock.
                    synchronized (dataHandler.tfPieceReference) 
                    {
                        dataHandler.tfPieceReference.setText(text);
                        // true marks an automatic entry from a scan; the buttons and D-pad pass
                        // false.
                        enterButtonPressed(true);
                    }
                }
            }
        });
    }

    private void enterButtonPressed(boolean bAutoModeEnter)
    {
        // While a dialog is showing, the entry is not checked, but Remove is still refreshed.
        if (!((EcMobileAndroid)app).getDialogManager().displayingDialog())
            dataHandler.checkProximity(bAutoModeEnter);
        btnRemove.setEnabled(dataHandler.cbScanned.size() > 0 ? true : false);
    }

    /** Back has already been pressed. */ 
    public void onBackPressed()
    {
        // Back does not leave directly; the handler's check of whether all pieces are scanned
        // takes over, and the parent is not called.
        dataHandler.checkAllPiecesScanned();
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        // D-pad center submits like Enter and consumes the key; other keys go to the parent.
        case KeyEvent.KEYCODE_DPAD_CENTER:
        {
            enterButtonPressed(false);
            return true;
        }
        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }
}
