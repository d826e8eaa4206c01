/*
 * Self-assign screen that wraps its views as choice boxes and text fields, stores them in a
 * SelfAssignHandler, then has the handler load locations, event types and created events. A
 * container spinner appears only when parameter 155 is positive, and a missing references spinner
 * only when parameter 189 equals 2. Scanned barcodes, the Enter button and the D-pad center key
 * all pass to the handler. The handler is created once and deinitialised when the state is torn
 * down.
 */
package com.vallaria.mobile.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.SelfAssignHandler;
import com.vallaria.mobile.ui.ButtonListener;

public class SelfAssignUI extends UIBarcodeState implements IBarcodeListener  
{
    private SelfAssignHandler dataHandler;

    @Override
    protected void createDataHandler()
    {
        // The handler is built only when absent, so repeated calls keep the existing one.
        if (dataHandler == null) dataHandler = new SelfAssignHandler(app);
    }

    @Override
    public void enterState(Object initialState)
    {
        super.enterState(initialState);
        dataHandler.loadStateInput(initialState);
    }
    
    @Override
    public void deinitState()
    {
        // The handler is released before the parent's teardown runs.
        dataHandler.deinit();
        super.deinitState();
    }

    @Override
    protected void createUI()
    {
        setContentView(R.layout.selfassignui);
        setTitle("Self Assign");

        bIncludeOrientationLock = app.getData().useScandit();

        dataHandler.cbLocation = new ChoiceBoxWrapper((Spinner)findViewById(R.id.spLocation));
        dataHandler.cbEventType = new ChoiceBoxWrapper((Spinner)findViewById(R.id.spEventType));
        dataHandler.tfNote = new TextFieldWrapper((EditText)findViewById(R.id.tfNote));
        dataHandler.tfReference = new TextFieldWrapper((EditText)findViewById(R.id.tfReference));
        dataHandler.cbCreatedEvents = new ChoiceBoxWrapper((Spinner)findViewById(R.id.spCreatedEvents));
        treatCarriageReturnAsScan((EditText)findViewById(R.id.tfReference));
        
        Spinner spEventType = (Spinner)findViewById(R.id.spEventType);
        // Every change of event type selection is reported to the handler.
        spEventType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
{
            public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) { dataHandler.eventTypeChanged(); }
            public void onNothingSelected(AdapterView<?> arg0) { }
});
        
        // load container choice box
        if (ParameterSet.getInt(155) > 0)
        {
            findViewById(R.id.lblContainer).setVisibility(View.VISIBLE);
            Spinner spContainers = (Spinner)findViewById(R.id.spContainer);
            spContainers.setVisibility(View.VISIBLE);
            dataHandler.cbContainer = new ChoiceBoxWrapper(spContainers);
            dataHandler.loadContainer();
        spContainers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
{
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int previousContainerIndex, long arg3)
                {
                String selectedContainer = dataHandler.cbContainer.getSelectedString();
                // Choosing "--New--" hides the embedded scanner and lets the handler handle the
                // new container. The listener it receives rebuilds the scanner in the outer layout
                // and starts a scan when pressed.
                if (selectedContainer.equals("--New--"))
                {
                    hideEmbeddedScandit();
                    ButtonListener listener = new ButtonListener() 
{
                        @Override
                        public void buttonPressed(Object o)
                        {
                            initEmbeddedScandit(R.id.selfAssignUIOuterLayout);
                            scanButtonPressed();
                        }
};
                    dataHandler.newContainerSelected(listener);
                    }
                else
                        {
                    // The position just selected is stored, and every entry except "--None--" has
                    // its view tinted red (0xFFFF4444).
                    dataHandler.previousContainerIndex = previousContainerIndex;
                    if (!selectedContainer.equals("--None--"))
                        arg1.setBackgroundColor(0xFFFF4444);
                        }
                }
        @Override
            public void onNothingSelected(AdapterView<?> arg0){ }
    });
        }
        
        // load missing refs choice box
        if (ParameterSet.getInt(189) == 2)
        {
            findViewById(R.id.lblMissingRefs).setVisibility(View.VISIBLE);
            Spinner v = (Spinner)findViewById(R.id.spMissingRefs);
            v.setVisibility(View.VISIBLE);
            // Wrapped only when parameter 189 is 2; otherwise cbMissingRefs is not set here.
            dataHandler.cbMissingRefs = new ChoiceBoxWrapper(v);
        }

        Button btn = (Button)findViewById(R.id.btnEnter);
        if (btn != null)
            btn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dataHandler.enterButtonPressed(false);
                }
            });
        
        initScanButtonDefault(R.id.btnScan, R.id.selfAssignUIOuterLayout);

        // Loading runs after all wrappers are assigned, because the handler fills the boxes set
        // above; initial focus is set last, once contents exist.
        dataHandler.loadLocations();
        dataHandler.loadEventTypes(false, false);
        dataHandler.loadCreatedEvents();
        dataHandler.setInitialFocus();
    }
    
    public void onReadBarcode(final String msg)
    {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                if (canAcceptBarcode())
                    dataHandler.onReadBarcode(msg);
                // The flag is cleared after every callback, even for a rejected barcode, so it
                // applies to at most one scan.
                dataHandler.bBarcodeScanIsNewContainer = false;
            }
        });
    }

    public void onBackPressed()
    {
        // Back always moves to state 4 without calling the parent.
        app.transitionState(4);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            // D-pad center submits like Enter, as a non-automatic entry, and consumes the key.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            {
                dataHandler.enterButtonPressed(false);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
