/*
 * Builds and drives an event-entry screen. createUI inflates the layout, inserts labelled choice
 * boxes and text fields into the main layout in a fixed order, and hands each widget to a
 * CreateEventHandler, which then fills them with locations, event types and created events. User
 * actions are forwarded to that handler: item selection, Enter, Back, Scan, photo capture, barcode
 * reads and the D-pad center key. After each action the screen re-syncs the step-mode button row,
 * the photo strip and the soft keyboard from the handler's mode and step. The handler is the
 * shared state behind every listener here, so it must exist before enterState and createUI run.
 */
package com.vallaria.mobile.android.ui;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.R;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.data.CreateEventHandler;
import com.vallaria.mobile.data.HttpHandler;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.ui.ButtonListener;

import java.net.URI;

public class CreateEventUI extends UIBarcodeAndPhotoState implements IBarcodeListener
{
	private CreateEventHandler dataHandler;

	
	@Override
	protected void createDataHandler()
	{
		// The handler is created at most once, so later calls keep the same instance and the
		// widget references already assigned to it.
		if (dataHandler == null)
			dataHandler = new CreateEventHandler(app);
	}


	@Override
	public void enterState(Object stateInput)
	{
		super.enterState(stateInput);
		dataHandler.loadStateInput(stateInput);
	}


	@Override
	public void deinitState()
	{
		// The handler is torn down before the superclass, which is the reverse of the order used
		// in enterState.
		dataHandler.deinit();
		super.deinitState();
	}


	@Override
	protected void createUI()
	{
		setContentView(R.layout.createeventui);
		setTitle("Create Event");
		
		bIncludeOrientationLock = app.getData().useScandit();
		
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		// This is a template only. Each widget below gets its own copy through new
		// MarginLayoutParams(layoutParams), so no two views share one params object.
		MarginLayoutParams layoutParams = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		boolean bSimpleMode = dataHandler.inSimpleMode();
		
		// This is the insertion index into mainLayout. Fields are inserted ahead of any children
		// the layout file already holds, so the order of the blocks below is the order on screen.
		int nNextMainLayoutChildIndex = 0;

		ChoiceBoxWithLabelAbove cbLocation = new ChoiceBoxWithLabelAbove(this, "Location:");
		dataHandler.cbLocation = cbLocation;
		cbLocation.setLayoutParams(new MarginLayoutParams(layoutParams));
		mainLayout.addView(cbLocation, nNextMainLayoutChildIndex++);

		ChoiceBoxWithLabelAbove cbEventType = new ChoiceBoxWithLabelAbove(this, "Event:");
		dataHandler.cbEventType = cbEventType;
		cbEventType.setLayoutParams(new MarginLayoutParams(layoutParams));
		mainLayout.addView(cbEventType, nNextMainLayoutChildIndex++);
		((ChoiceBoxWithLabelAbove) dataHandler.cbEventType).spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Every selection change on the event type spinner is passed to the handler,
				// including the first call Android makes once the spinner is laid out.
				dataHandler.eventTypeChanged();
			}
			
			
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		ChoiceBoxWithLabelAbove cbEventReason = new ChoiceBoxWithLabelAbove(this, "Event Reason:");
		dataHandler.cbEventReason = cbEventReason;
		cbEventReason.setLayoutParams(new MarginLayoutParams(layoutParams));
		mainLayout.addView(cbEventReason, nNextMainLayoutChildIndex++);
		// Choosing a reason toggles the note step and moves keyboard focus only in step mode;
		// outside step mode no listener is attached here.
		if (dataHandler.inStepMode())
		{
			((ChoiceBoxWithLabelAbove) dataHandler.cbEventReason).spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					dataHandler.toggleNoteStepMode();
					showHideKeyboard();
				}
				
				
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
		}
		
		TextFieldWithLabelAbove tfNote = new TextFieldWithLabelAbove(this, "Note:");
		dataHandler.tfNote = tfNote;
		tfNote.setLayoutParams(new MarginLayoutParams(layoutParams));
		mainLayout.addView(tfNote, nNextMainLayoutChildIndex++);
				
		if (!dataHandler.inSimpleMode())
		{
			// The container chooser is built only outside simple mode and only when parameter 154
			// is positive. Otherwise this method never assigns dataHandler.cbContainer.
			if (ParameterSet.getInt(154) > 0)
			{
				// container ChoiceBox layout
				
				ChoiceBoxWithLabelAbove cbContainer = new ChoiceBoxWithLabelAbove(this,"Container:");
				dataHandler.cbContainer = cbContainer;
				// The handler fills the container box before the box is added to the layout and
				// before its listener is attached.
				dataHandler.loadContainer(); 
				cbContainer.setLayoutParams(new MarginLayoutParams(layoutParams));
				mainLayout.addView(cbContainer, nNextMainLayoutChildIndex++);
				cbContainer.spinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener()
						{
							public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
							{
								String sValue = dataHandler.cbContainer.getSelectedString();
								// The "--New--" entry hides the embedded scanner and gives the
								// handler a listener; when that listener is pressed, it
								// re-initialises the scanner inside the outer layout and starts a
								// scan.
								if (sValue.equals("--New--"))
								{
									hideEmbeddedScandit();
									
									ButtonListener l = new ButtonListener()
									{
										@Override
										public void buttonPressed(Object source)
										{
											initEmbeddedScandit(R.id.createEventUIOuterLayout);
											scanButtonPressed();
										}
									};
									dataHandler.newContainerSelected(l);
								}
								else
								{
									// Any other entry is remembered as the previous index. A real
									// container (anything but "--None--") also gets its selected
									// row view painted red.
									dataHandler.previousContainerIndex = position;
									
									if (!sValue.equals("--None--"))
										v.setBackgroundColor(0xffff4444);
								}
							}
							
							public void onNothingSelected(AdapterView<?> parent)
							{								
							}
						});		
			}
		}
		
				
		ChoiceBoxWithLabelAbove cbPiece = new ChoiceBoxWithLabelAbove(this, "Piece:"); 
		dataHandler.cbPiece = cbPiece; 
		cbPiece.setLayoutParams(new MarginLayoutParams(layoutParams)); 
		mainLayout.addView(cbPiece, nNextMainLayoutChildIndex++);
		
		ChoiceBoxWithLabelAbove cbOrderNumber = new ChoiceBoxWithLabelAbove(this,"Job:");
		dataHandler.cbOrderNumber = cbOrderNumber;
		cbOrderNumber.setLayoutParams(new MarginLayoutParams(layoutParams));
		mainLayout.addView(cbOrderNumber, nNextMainLayoutChildIndex++);
		
		TextFieldWithLabelAbove tfAlias = new TextFieldWithLabelAbove(this, "Alias:");
		dataHandler.tfAlias = tfAlias;
		tfAlias.setLayoutParams(new MarginLayoutParams(layoutParams));
		// The alias field is always created and handed to the handler. It joins the layout, with
		// carriage return treated as a scan, only when showAlias is true, so the handler may hold
		// a view that is not on screen.
		if (dataHandler.showAlias())
		{
			mainLayout.addView(tfAlias, nNextMainLayoutChildIndex++);
			treatCarriageReturnAsScan(tfAlias.textField);
		}
				
		TextFieldWithLabelAbove tfReference = new TextFieldWithLabelAbove(this,"Reference:");
		dataHandler.tfReference = tfReference;
		dataHandler.lblReference = new TextFieldWrapper(tfReference.label);
		tfReference.setLayoutParams(new MarginLayoutParams(layoutParams));
		mainLayout.addView(tfReference, nNextMainLayoutChildIndex++);
		treatCarriageReturnAsScan(tfReference.textField);
					
		ChoiceBoxWithLabelAbove cbCreatedEvents;
		if (dataHandler.inStepMode())
		{
			// In step mode the created-events box gets a Remove button. After a removal the button
			// stays enabled only while entries remain; removing the only entry leaves size 0 and
			// disables it.
			cbCreatedEvents = new ChoiceBoxWithLabelAbove(this, null, "Created Events:", "Remove");
			cbCreatedEvents.button.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v)
				{
					dataHandler.removeSelectedEvent();
					((ChoiceBoxWithLabelAbove) dataHandler.cbCreatedEvents).button.setEnabled(dataHandler.cbCreatedEvents.size() > 0);
				}
			});
		}
		else
			cbCreatedEvents = new ChoiceBoxWithLabelAbove(this, null, "Created Events:");
		dataHandler.cbCreatedEvents = cbCreatedEvents;
		cbCreatedEvents.setLayoutParams(new MarginLayoutParams(layoutParams));
		// Index getChildCount()-1 places the view just before the last child, the button panel.
		// Views added later the same way land below this one and still sit above the panel.
		mainLayout.addView(cbCreatedEvents, mainLayout.getChildCount()-1); // Add before the button panel

		// The reference-count row and the missing-references box appear only when parameter 83
		// equals 2 and no stop is selected. The Update row also needs parameter 176 to be
		// positive.
		if (ParameterSet.getInt(83) == 2 &&
				!app.getData().isStopSelected())
		{
			if (ParameterSet.getInt(176) > 0)
			{
				LinearLayout containerForRefCountStuff = new LinearLayout(this);
				containerForRefCountStuff.setOrientation(LinearLayout.HORIZONTAL);
				containerForRefCountStuff.setLayoutParams(layoutParams);
				
				TextView textView = new TextView(this);
				dataHandler.lblValidRefCounts = new TextFieldWrapper(textView);
				textView.setTextSize(20);
				// Weight 1 lets the label take the spare width, while the Update button keeps its
				// natural size.
				containerForRefCountStuff.addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
				
				Button updateButton = new Button(this);
				updateButton.setText("Update");
				containerForRefCountStuff.addView(updateButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						
				ButtonListener listener = new ButtonListener()
				{					
					@Override
					public void buttonPressed(Object source)
					{
						// Update does nothing without a network connection. With one, it publishes
						// the handler's current output as this state's output, then transitions to
						// state 3 with input 1000002.
						if (HttpHandler.connectedToNetwork(CreateEventUI.this.app))
						{
							setStateOutput(dataHandler.getStateOutput());
							CreateEventUI.this.app.transitionState(3, new Integer(1000002));
						}
					}
				};
				dataHandler.btnUpdate = new ButtonWrapper(updateButton, listener);
								
				mainLayout.addView(containerForRefCountStuff, mainLayout.getChildCount()-1); // Add before the button panel
			}
			
			ChoiceBoxWithLabelAbove cbMissingRefs = new ChoiceBoxWithLabelAbove(this, null, "Missing References:");
			dataHandler.cbMissingRefs = cbMissingRefs;
			cbMissingRefs.setLayoutParams(new MarginLayoutParams(layoutParams));
			mainLayout.addView(cbMissingRefs, mainLayout.getChildCount()-1); // Add before the button panel			
		}
		
		Button btnDone = (Button)findViewById(R.id.btnDone);
		// Each button lookup is null-checked, so a layout lacking that button just leaves the
		// matching handler field unassigned.
		if (btnDone != null)
		{
			ButtonListener listener = new ButtonListener()
			{				
				@Override
				public void buttonPressed(Object source)
				{
					onBackPressed();
				}
			};
			dataHandler.btnBack = new ButtonWrapper(btnDone, listener);
		}
		
		Button btnEnter = (Button)findViewById(R.id.btnEnter);
		if (btnEnter != null)
		{
			ButtonListener listener = new ButtonListener()
			{				
				@Override
				public void buttonPressed(Object source)
				{
					// After Enter, step mode re-syncs the button row and keyboard to the new step.
					// The photo strip is rebuilt in every mode.
					dataHandler.btnEnterPressed();
					
					if (dataHandler.inStepMode())
					{
						repositionButtonsStepMode();
						showHideKeyboard();
					}
					
					resetPhotosInUI();
				}
			};
			dataHandler.btnEnter = new ButtonWrapper(btnEnter, listener);
		}

		Button btnScan = (Button)findViewById(R.id.btnScan);
		if (btnScan != null)
		{
			// Simple mode disables the scan button and makes it INVISIBLE, which keeps its space
			// in the row, unlike GONE.
			if (bSimpleMode)
			{
				btnScan.setEnabled(false);
				btnScan.setVisibility(View.INVISIBLE);
			}
			else
			{
				ButtonListener listener = new ButtonListener()
				{				
					@Override
					public void buttonPressed(Object source)
					{
						// In step mode scanning is allowed only at step 3; a press at any other
						// step is ignored.
						if (dataHandler.inStepMode() && dataHandler.getStep() != 3)
							return;

						initEmbeddedScandit(R.id.createEventUIOuterLayout);
						scanButtonPressed();
					}
				};
				
				dataHandler.btnScan = new ButtonWrapper(btnScan, listener);				
			}
		}

		Button btnPhoto = (Button)findViewById(R.id.btnPhoto);
		Button btnPhotoSimpleMode = (Button)findViewById(R.id.btnPhotoSimpleMode);
		// Only one of the two photo buttons is wired, chosen by mode. Its listener forwards to the
		// inherited photo click listener with that button as the clicked view.
		final Button clickedButton = bSimpleMode ? btnPhotoSimpleMode : btnPhoto;
		if (clickedButton != null)
		{
			ButtonListener listener = new ButtonListener()
			{				
				@Override
				public void buttonPressed(Object source)
				{
					btnPhotoClickListener.onClick(clickedButton);
				}
			};
			
			dataHandler.btnPhoto = new ButtonWrapper(clickedButton, listener);				
		}
		
		// Disable/hide the photo button that is not used in the current mode
		if (bSimpleMode)
		{
			btnPhoto.setEnabled(false);
			// Simple mode hides the whole first button row with GONE. The other branch hides only
			// the simple-mode photo button.
			TableRow buttonRow1 = (TableRow)findViewById(R.id.buttonRow1);
			if (buttonRow1 != null)
				buttonRow1.setVisibility(TableRow.GONE);
		}
		else
		{
			btnPhotoSimpleMode.setEnabled(false);
			btnPhotoSimpleMode.setVisibility(View.GONE);
		}
		
		// Data loads run only after every widget has been assigned to the handler, so the handler
		// has targets to fill. Pieces and orders load only when a stop is selected.
		dataHandler.loadLocations();
		// The first argument is true exactly when parameter 141 is negative.
		dataHandler.loadEventTypes(ParameterSet.getInt(141) < 0, false);
		dataHandler.loadCreatedEvents();
		
		if (app.getData().isStopSelected())
			dataHandler.loadPiecesAndOrders();
	}
	
	
	@Override
	protected void showUI(boolean showing)
	{
		if (showing)
		{
			// This is true unless the state input is an Object array of at least four elements
			// with a non-null fourth element. A non-array or a three-element array gives true; {a,
			// b, c, d} with d non-null gives false.
			boolean bCanRecoverInput = !EcUtil.isInstanceOf(Types.ObjectArray_t, stateInput) ||
										EcUtil.arrayLength((Object[])stateInput) < 4 ||
										((Object[])stateInput)[3] == null;
			dataHandler.initializeUI(bCanRecoverInput);
			resetPhotosInUI();
		}

		// The superclass is called whether the screen is showing or hiding. When showing, the
		// handler has already initialised the fields and the photos have been reset.
		super.showUI(showing);
	}
	
	
	/**
	 * Works only in step mode. It focuses the first candidate: note if visible; else alias when
	 * visible, parameter 183 equals 2 and alias is empty; else reference. With neither note nor
	 * reference visible, the keyboard is hidden using the note field's window token.
	 */
	private void showHideKeyboard()
	{
		if (dataHandler.inStepMode())
		{
			InputMethodManager imr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (dataHandler.tfNote.isVisible())
			{
				dataHandler.tfNote.requestFocus();
				imr.showSoftInput(((TextFieldWithLabelAbove) dataHandler.tfNote).textField, InputMethodManager.SHOW_IMPLICIT);
			}
			else if (dataHandler.tfReference.isVisible())
			{
				if (dataHandler.tfAlias != null && dataHandler.tfAlias.isVisible() &&
					ParameterSet.getInt(183) == 2 &&
					EcUtil.isNullEmpty(dataHandler.tfAlias.getText()))
				{
					dataHandler.tfAlias.requestFocus();
					imr.showSoftInput(((TextFieldWithLabelAbove) dataHandler.tfAlias).textField, InputMethodManager.SHOW_IMPLICIT);
				}
				else
				{
					dataHandler.tfReference.requestFocus();
					imr.showSoftInput(((TextFieldWithLabelAbove) dataHandler.tfReference).textField, InputMethodManager.SHOW_IMPLICIT);
				}
			}
			else
				imr.hideSoftInputFromWindow(((TextFieldWithLabelAbove) dataHandler.tfNote).textField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	
	/**
	 * In step mode the first button row is visible only at step 3 and GONE at every other step.
	 */
	private void repositionButtonsStepMode()
	{
		if (dataHandler.inStepMode())
		{
			TableRow buttonRow1 = (TableRow)findViewById(R.id.buttonRow1);
			if (buttonRow1 != null)
			{
				if (dataHandler.getStep() == 3)
					buttonRow1.setVisibility(TableRow.VISIBLE);
				else
					buttonRow1.setVisibility(TableRow.GONE);
			}
		}
	}


	public void onReadBarcode(final String sBarcodeData)
	{
		// The handler and views are touched only on the UI thread, so the whole read is posted
		// there.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (canAcceptBarcode())
				{  
					dataHandler.onReadBarcode(sBarcodeData);
					
					if (dataHandler.inStepMode())
					{
						// When a read leaves the handler at step 0, the scanner is hidden and the
						// keyboard dismissed.
						if (dataHandler.getStep() == 0)
						{
							hideEmbeddedScandit();
							InputMethodManager imr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imr.hideSoftInputFromWindow(((TextFieldWithLabelAbove) dataHandler.tfNote).textField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
						}
					}
				}
				
				// Cleared after every read, even one refused by canAcceptBarcode, so the
				// new-container flag covers at most one scan.
				dataHandler.bBarcodeScanIsNewContainer = false;
			}
		});
	}

	
	protected void resetPhotosInUI()
	{
		ViewGroup container = (ViewGroup)findViewById(R.id.layoutPhotos);
		// The strip is emptied first, so repeated calls never duplicate thumbnails. Step mode
		// returns early with it empty.
		container.removeAllViews();
		
		if (dataHandler.inStepMode() &&
			dataHandler.getStep() != 3)
			return;		// in step mode, photos are only shown at step 3
		
		addPhotosToUI(container, dataHandler.photoURIs, true);
	}
	
	
	@Override
	protected void capturePhoto()
	{
		((AndroidDevice)app.getDevice()).capturePhoto("event.jpg", this);
	}
	
	
    @Override
    protected void onCapturedPhoto(int requestCode, int resultCode, Intent data)
    {
		// The current time in milliseconds gives each capture its own Base64 file name of the form
		// event<millis>.jpg.b64.
		String encodedPhotoFileName = "event" + EcUtil.valueOf(EcUtil.currentTimeMillis()) + ".jpg.b64";
    	URI photoURI = ((AndroidDevice)app.getDevice()).onCapturedPhoto(requestCode, resultCode, data, "event.jpg",
    																	encodedPhotoFileName);
    	// A photo the handler refuses has its file deleted, so it is not left on the device.
    	if (!dataHandler.addPhoto(photoURI))
    		app.getDevice().deleteFile(photoURI);
    }	

    
    @Override
	public void removePhoto(URI photoURI)
	{
		dataHandler.removePhoto(photoURI, true);
	}


	@Override
	public void onBackPressed()
	{
		// Back never calls the superclass here. When the handler reports false in step mode, the
		// button row, photos and keyboard are re-synced to the new step.
		if (!dataHandler.btnBackPressed() && dataHandler.inStepMode())
		{
			repositionButtonsStepMode();
			resetPhotosInUI();
			showHideKeyboard();
		}		
	}


	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The D-pad center key acts like Enter and is consumed. Unlike the Enter button, it does
		// not rebuild the photo strip.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
		{
			dataHandler.btnEnterPressed();	
			
			if (dataHandler.inStepMode())
			{
				repositionButtonsStepMode();
				showHideKeyboard();
			}
			
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
}
