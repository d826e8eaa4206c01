/*
 * Runs the screen for scanning or typing piece references against job stops, in pickup mode
 * (scanMode 1) or delivery mode (scanMode 0), with a create-pieces variant when promptMode is 6.
 * createDataHandler reads the two modes from stateConfig and either reuses an AddPieceHandler kept
 * across a configuration change or builds a new one. createUI then stores platform wrappers for
 * every field and spinner on that handler, attaches listeners and calls initUI, which loads each
 * list and hides controls that are empty or switched off by parameters. Each entered or scanned
 * reference ends in enterButtonPressed, which hands it to the handler and then re-enables Remove
 * and Piece Detail from the current list sizes.
 */
package com.vallaria.mobile.android.ui;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.IWrapper;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.data.AddPieceHandler;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.PieceItem;
import com.vallaria.mobile.data.StopDetailHandler;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.ITextField;

public class AddPieceUI extends UIBarcodeState implements IBarcodeListener {
	
	/**
	 * Owns the widget wrappers and scan state; it outlives the activity when handed back by
	 * onRetainCustomNonConfigurationInstance, so all per-screen data belongs here rather than in
	 * activity fields.
	 */
	private AddPieceHandler dataHandler;
	
	private int scanMode;			// PickUp vs. Delivery
	/**
	 * A value of 6 selects the create-pieces flow, 0 makes Back return to state 14, and any other
	 * value makes Back ask the handler to check that all pieces were scanned.
	 */
	private int promptMode;
	
	private Button btnRemove;
	private Button btnPieceDetail;
	
	/**
	 * The handler's state is set again to the new activity at the end of createDataHandler, so the
	 * retained handler never refers to the destroyed one in between.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// recreate the activity without saving reference to the activity
		((AddPieceHandler)dataHandler).state = null;
		return dataHandler;
	}
	
    /**
     * Requires an int[] with at least two entries, for example {1, 6} for pickup in create-pieces
     * mode; extra entries are ignored.
     */
    @Override
	protected void createDataHandler() {
    	
		if(stateConfig == null) {
			throw new IllegalArgumentException("stateConfig is null");
		} if(!(stateConfig instanceof int[])) {
			throw new IllegalArgumentException("stateConfig is not an int[]");
		} else {
			int[] config = (int[])stateConfig;
			if(config.length < 2) {
				throw new IllegalArgumentException("stateConfig is not an int[2]");
			}

			scanMode = config[0];
			promptMode = config[1];
		}
		
		// A handler returned from the previous instance keeps the scanned pieces and selections
		// across a rotation; only when none exists is a fresh one built.
		Object nonConfigurationInstance = this.getLastCustomNonConfigurationInstance();
		if((nonConfigurationInstance != null) && (nonConfigurationInstance instanceof AddPieceHandler)) {
			dataHandler = (AddPieceHandler)nonConfigurationInstance;
		}
		
		if(dataHandler == null) {
			dataHandler = new AddPieceHandler(app, this, scanMode, promptMode);
		}
		((AddPieceHandler)dataHandler).state = this;
    }
    
    @Override
	protected void createUI() {
    	setContentView(R.layout.addpieceui);
    	
    	// The orientation lock is only wanted when Scandit scanning is used.
    	bIncludeOrientationLock = (app.getData().useScandit());
    	
		int platform = app.getPlatform();
		app.getData();
		
		EditText tfPieceReference = (EditText)findViewById(R.id.tfPieceReference);
		// Pressing Enter in the reference field is handled as a scan, not a newline.
		treatCarriageReturnAsScan(tfPieceReference);
    	
		EditText tfPieceQuantity = (EditText)findViewById(R.id.tfPieceQuantity);
		tfPieceQuantity.setInputType(InputType.TYPE_CLASS_NUMBER);
    	
    	// Every wrapper is reassigned on each createUI, because a retained handler would otherwise
    	// still point at the old activity's views.
    	dataHandler.tfPieceReference = (ITextField)Factory.wrap(platform, ITextField.class, tfPieceReference);
    	dataHandler.tfPieceQuantity = (ITextField)Factory.wrap(platform, ITextField.class, tfPieceQuantity);
    	dataHandler.tfPieceAlias = (ITextField)Factory.wrap(platform, ITextField.class, findViewById(R.id.tfPieceAlias));
    	dataHandler.cbJobStopPU = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spJobStopPU));
    	dataHandler.cbJobStopDL = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spJobStopDL));
    	dataHandler.cbPieceType = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spPieceType));
    	dataHandler.cbPackageType = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spPackageType));
    	dataHandler.cbContainer = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spContainer));
    	dataHandler.cbScanned = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spLastNScanned));
    	dataHandler.cbMissingPieces = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spMissingPieces));
    	
    	btnRemove = (Button)findViewById(R.id.btnRemove);
    	btnPieceDetail = (Button)findViewById(R.id.btnPieceDetail);
    	
        // disable piece reference if barcode scanning is required
        if((scanMode == 1 && ParameterSet.getInt(193) > 0)
        		|| (scanMode == 0 && ParameterSet.getInt(194) > 0)) {
        	dataHandler.tfPieceReference.setEnabled(false);
        	
        	TextView lblPieceRef = (TextView)findViewById(R.id.lblPieceRef);
        	lblPieceRef.setText(lblPieceRef.getText() + " [Barcode scan required]");
        }
        
    	// Reset first so a retained handler never keeps an event spinner from an earlier layout
    	// when events are no longer allowed.
    	dataHandler.cbEventType = null;
        if(dataHandler.allowCreateEvent()) {
        	dataHandler.cbEventType = (IChoiceBox)Factory.wrap(platform, IChoiceBox.class, findViewById(R.id.spCreateEvent));
        	dataHandler.loadEventTypes(true);
        } else {
        	TextView lblCreateEvent = (TextView)findViewById(R.id.lblCreateEvent);
        	if(lblCreateEvent != null) {
        		lblCreateEvent.setVisibility(View.GONE);
        	}
        	Spinner spCreateEvent = (Spinner)findViewById(R.id.spCreateEvent);
        	if(spCreateEvent != null) {
        		spCreateEvent.setVisibility(View.GONE);
        	}
        }
        
        // Any change of delivery stop turns off auto-add; in pickup mode the pickup spinner is
        // then brought in line through setSelectedPU, or set to its first entry when nothing is
        // selected.
        Spinner spDL = (Spinner)((IWrapper)dataHandler.cbJobStopDL).getWrappedObject();
        spDL.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                dataHandler.bAutoAdd = false;
                if(scanMode == 1) {
                	dataHandler.setSelectedPU();
                }
            }
            
            public void onNothingSelected(AdapterView<?> parent)
            {
                dataHandler.bAutoAdd = false;
                if(scanMode == 1) {
                	dataHandler.cbJobStopPU.setSelectedIndex(0);
                }
            }
        });
        
        // In pickup mode, choosing another pickup stop resets the remembered previous reference to
        // an empty string.
        if(scanMode == 1) {
        	Spinner spPU = (Spinner)((IWrapper)dataHandler.cbJobStopPU).getWrappedObject();
        	spPU.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        	{
        		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        		{
        			dataHandler.previousPieceReference = "";
        		}
        		
        		public void onNothingSelected(AdapterView<?> parent)
        		{
        			dataHandler.previousPieceReference = "";
        		}
        	});
        }
        
        // Picking "--New--" hides the embedded Scandit view and lets the handler create a
        // container; the listener given to it restores the embedded scanner in the outer layout
        // and starts a scan. Any other choice is remembered as previousContainerIndex, and a real
        // container, meaning anything but "--None--", gets a coloured row background.
        if(dataHandler.showContainer()) {
        	Spinner spContainer = (Spinner)((IWrapper)dataHandler.cbContainer).getWrappedObject();
        	spContainer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        	{
        		public void onItemSelected(AdapterView<?> parent, final View v, final int position, long id)
        		{
        			String selectedString = dataHandler.cbContainer.getSelectedString();
        			if(selectedString.equals("--New--")) {
        				hideEmbeddedScandit();
        				
        				ButtonListener listener = new ButtonListener() {
        					public void buttonPressed(Object value) {
        						initEmbeddedScandit(R.id.addPieceUIOuterLayout);
        						scanButtonPressed();
        					}
        				};
        				dataHandler.newContainerSelected(listener);
        			} else {
        				dataHandler.previousContainerIndex = position;
        				
        				if(!selectedString.equals("--None--")) {
        					v.setBackgroundColor(-48060);
        				}
        			}
        		}
        		
        		public void onNothingSelected(AdapterView<?> parent)
        		{
        		}
        	});
        }
        
       	Button backButton = (Button)findViewById(R.id.btnBack);
       	if(backButton != null) {
    		backButton.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				onBackPressed();
    			}
    		});
       	}
       	
       	Button enterButton = (Button)findViewById(R.id.btnEnter);
       	if(enterButton != null) {
    		enterButton.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				// Enter reuses the handler's bFromBarcodeScanner flag rather than always
    				// passing false.
    				enterButtonPressed(dataHandler.bFromBarcodeScanner);
    			}
    		});
       	}
       	
       	this.initScanButtonDefault(R.id.btnScan, R.id.addPieceUIOuterLayout);
       	
       	if(btnRemove != null) {
       		btnRemove.setOnClickListener(new View.OnClickListener()
       		{
       			public void onClick(View v)
       			{
       				// Does nothing while the scanned spinner is disabled; after removing a piece,
       				// Remove stays enabled only if scanned pieces remain and Piece Detail only if
       				// missing pieces remain.
       				if(((Spinner)((IWrapper)dataHandler.cbScanned).getWrappedObject()).isEnabled() == true) {
       					dataHandler.unscanSelectedPiece();
       					btnRemove.setEnabled(dataHandler.cbScanned.size() > 0);
       					btnPieceDetail.setEnabled(dataHandler.cbMissingPieces.size() > 0);
       				}
       			}
       		});
       	}
       	
    	if(btnPieceDetail != null) {
    		btnPieceDetail.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				if(((Spinner)((IWrapper)dataHandler.cbMissingPieces).getWrappedObject()).isEnabled() == true) {
    					// data holds the piece's JobStopID and its index within that stop's
    					// vPieces, found by identity (==) and not by equals. For example a piece
    					// third in its stop's list gives index 2. The index stays null if no stop
    					// or piece matches, and the search stops at the first stop with the same
    					// ID.
    					PieceItem pi = (PieceItem)dataHandler.cbMissingPieces.getSelectedObject();
	    		        Object[] data = new Object[2];
	    				data[0] = pi.JobStopID;
	    				data[1] = null;
	    				
	    				// find the index of the selected piece within its job stop
	    				ApplicationData appData = app.getData();
	    				for(int i=0; i<appData.vJobStops.size(); i++) {
	    					JobStopItem jsi = (JobStopItem)appData.vJobStops.elementAt(i);
	    					if(jsi.JobStopID.equals(pi.JobStopID)) {
	    						for(int j=0; j<jsi.vPieces.size(); j++) {
	    							PieceItem p = (PieceItem)jsi.vPieces.elementAt(j);
	    							if(p == pi) {
	    								data[1] = new Integer(j);
	    								break;
	    							}
	    						}
	    						break;
	    					}
	    				}

	            		// The piece position, the Integer 15 and the current UI values are put in
	            		// stateOutput before moving to state 17 with the unchanged stateConfig.
	            		stateOutput = new Object[] {data, new Integer(15), dataHandler.getUIValues()};
	    		        app.transitionState(17, stateConfig);
    				}
    			}
    		});
    	}
    	
    	Button btnPOD = (Button)findViewById(R.id.btnPOD);
    	if(btnPOD != null) {
    		// The POD button is kept only when parameter 191 (pickup) or 192 (delivery) is
    		// positive; a click builds a stop-complete listener named by the button text and lets
    		// the handler check all pieces before it is used.
    		if((scanMode == 1 && ParameterSet.getInt(191) > 0)
    				|| (scanMode == 0 && ParameterSet.getInt(192) > 0)) {
    			btnPOD.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					ButtonListener completeListener = StopDetailHandler.getStopCompleteButtonListener(app, btnPOD.getText().toString());
    					dataHandler.checkAllPiecesScanned(completeListener);
    				}
    			});
    		} else {
    			btnPOD.setVisibility(View.GONE);
    		}
    	}
    	
    	// Runs after every listener is attached, so the selections made while loading lists go
    	// through them.
    	initUI();
    }
    
    @Override
	public void enterState(Object stateInput)
    {
    	// The handler reads the state input before the base class handles entry.
    	dataHandler.loadStateInput(stateInput);
    	super.enterState(stateInput);
    }
    
    @Override
	public Object exitState()
    {
    	dataHandler.clearPieceReferenceHashes();
    	return super.exitState();
    }
    
    /**
     * Each list is loaded, then its spinner and label are hidden when empty and the spinner is
     * enabled only for more than one entry; with a single package type, for example, the spinner
     * is shown but cannot be changed.
     */
    private void initUI()
    {
    	// set the title to "Pickup Pieces" or "Deliver Pieces"
    	String title = ((scanMode == 1) ?
    			"Pickup" : "Deliver") + " Pieces";
    	// Overrides the pickup or delivery title for the create-pieces flow.
    	if(promptMode == 6) {
    		title = "Create Pieces";
    	}
    	setTitle(title);
        
    	dataHandler.loadPieceType();
    	int length  = dataHandler.cbPieceType.size();
    	Spinner sp = (Spinner)((IWrapper)dataHandler.cbPieceType).getWrappedObject();
    	if(length == 0) {
    		((TextView)findViewById(R.id.lblPieceType)).setVisibility(View.GONE);
    		sp.setVisibility(View.GONE);
    	}
    	sp.setEnabled(length > 1);
    	
    	dataHandler.loadPackageType();
    	length = dataHandler.cbPackageType.size();
    	sp = (Spinner)((IWrapper)dataHandler.cbPackageType).getWrappedObject();
    	if(length == 0) {
    		((TextView)findViewById(R.id.lblPackageType)).setVisibility(View.GONE);
    		sp.setVisibility(View.GONE);
    	}
    	sp.setEnabled(length > 1);
    	
        // PU
        dataHandler.loadJobStopPUAndDL();
        length  = dataHandler.cbJobStopPU.size();
        sp = (Spinner)((IWrapper)dataHandler.cbJobStopPU).getWrappedObject();
        if(length == 0) {
           	((TextView)findViewById(R.id.lblJobStopPU)).setVisibility(View.GONE);
           	sp.setVisibility(View.GONE);
        }
    	sp.setEnabled(length > 1);
    	
        // DL
        length = (scanMode == 1) ? dataHandler.cbJobStopDL.size() : 0;
        sp = (Spinner)((IWrapper)dataHandler.cbJobStopDL).getWrappedObject();
        if(length == 0) {
        	((TextView)findViewById(R.id.lblJobStopDL)).setVisibility(View.GONE);
        	sp.setVisibility(View.GONE);
        }
    	sp.setEnabled(length > 1);
    	
    	dataHandler.loadContainer();
        // Container visibility follows showContainer, not the number of containers loaded.
        boolean enabled = dataHandler.showContainer();
        sp = (Spinner)((IWrapper)dataHandler.cbContainer).getWrappedObject();
        if(!enabled) {
        	((TextView)findViewById(R.id.lblContainer)).setVisibility(View.GONE);
        	sp.setVisibility(View.GONE);
        }
        sp.setEnabled(enabled);
        
        TextView lblLastNScanned = (TextView)findViewById(R.id.lblLastNScanned);
        // With displayScannedMax of 10 the label reads "Last 10 Scanned:".
        lblLastNScanned.setText("Last " + dataHandler.displayScannedMax + " Scanned:");
        
        dataHandler.loadScanned();
        
    	dataHandler.loadMissingPieces();
    	// Button states must be set after loadScanned and loadMissingPieces fill the lists they
    	// depend on.
    	btnRemove.setEnabled(dataHandler.cbScanned.size() > 0);
    	btnPieceDetail.setEnabled(dataHandler.cbMissingPieces.size() > 0);

        // Piece Alias (hide if not enabled)
    	if((scanMode == 1 && ParameterSet.getInt(126) <= 0)
    			|| (scanMode == 0 && ParameterSet.getInt(127) <= 0)) {
          	// Parameter 126 governs pickup and 127 governs delivery; a value of zero or less
          	// removes the alias field entirely.
          	EditText tfPieceAlias = (EditText)findViewById(R.id.tfPieceAlias);
           	tfPieceAlias.setEnabled(false);
           	tfPieceAlias.setVisibility(View.GONE);
           	
           	TextView lblPieceAlias = (TextView)findViewById(R.id.lblPieceAlias);
           	lblPieceAlias.setVisibility(View.GONE);
        }
        
        // Piece Quantity (disable if not enabled)
        if(dataHandler.getPieceQuantityConfig() <= 0) {
           	EditText tfPieceQuantity = (EditText)findViewById(R.id.tfPieceQuantity);
           	tfPieceQuantity.setEnabled(false);
           	tfPieceQuantity.setVisibility(View.GONE);
           	
           	TextView lblPieceQty = (TextView)findViewById(R.id.lblPieceQty);
           	lblPieceQty.setVisibility(View.GONE);
        }
        
        // Hide cbMissingPieces and ignore callback for create piece flow
        if(promptMode == 6) {
        	Spinner choiceBox = (Spinner)findViewById(R.id.spMissingPieces);
        	if(choiceBox != null) {
        		choiceBox.setEnabled(false);
        		choiceBox.setVisibility(View.GONE);
        	}
        	
        	Button button = (Button)findViewById(R.id.btnPieceDetail);
        	if(button != null) {
        		button.setEnabled(false);
        		button.setVisibility(View.GONE);
        	}
        	
        	TableLayout missingTable = (TableLayout)findViewById(R.id.tableMissingPieces);
        	if(missingTable != null) {
        		missingTable.setVisibility(View.GONE);
        	}
        }
        
        // Focus is set last, once the hidden and disabled fields are known.
        dataHandler.setDefaultFocus();
    }
    
	@Override
	public void onReadBarcode(String barcodeData)
	{
		// Widgets are touched only on the UI thread, so the whole read is posted there.
		runOnUiThread(new Runnable() {
			public void run() {
				if(canAcceptBarcode()) {
					// A scan after choosing "--New--" names a new container; otherwise it is first
					// offered as a piece alias, and only if setPieceAlias declines does it become
					// the reference and go through Enter as a barcode read.
					if(dataHandler.bBarcodeScanIsNewContainer) {
						dataHandler.addNewContainer(barcodeData, true);
					}
					else if(!dataHandler.setPieceAlias(barcodeData)) {
						synchronized(dataHandler.tfPieceReference) {
							dataHandler.tfPieceReference.setText(barcodeData);
							enterButtonPressed(true);
						}
					}
				}
				// Cleared after every read, even one refused by canAcceptBarcode, so the
				// new-container meaning applies to one barcode at most.
				dataHandler.bBarcodeScanIsNewContainer = false;
			}
		});
	}
	
	/**
	 * The proximity check is skipped while a dialog is showing, but the buttons are refreshed in
	 * either case.
	 */
	private void enterButtonPressed(boolean fromBarcodeReader)
	{
    	EcMobileAndroid parent = (EcMobileAndroid)app;
    	if(!parent.getDialogManager().displayingDialog()) {
    		dataHandler.checkProximity(fromBarcodeReader);
    	}
    	
    	btnRemove.setEnabled(dataHandler.cbScanned.size() > 0);
    	btnPieceDetail.setEnabled(dataHandler.cbMissingPieces.size() > 0);
	}
	
	@Override
	public void onBackPressed()
	{
		// promptMode 0 goes back to state 14 with a new config array holding the same two modes;
		// other modes leave the decision to checkAllPiecesScanned.
		if(promptMode == 0) {
			int[] config = new int[] {scanMode, promptMode};
			app.transitionState(14, config);
		} else {
			dataHandler.checkAllPiecesScanned();
		}
	}
	
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent keyEvent) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				enterButtonPressed(dataHandler.bFromBarcodeScanner);
				return true;
		}
		return super.onKeyUp(keyCode, keyEvent);
	}
}
