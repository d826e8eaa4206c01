/*
 * Drives the COD step of completing the selected jobstops. The constructor decides from parameter
 * 116 and the number of selected jobstops whether the amount and payment type may be edited, and
 * initUI fills or hides the controls to match. The selection-change helpers keep the collected
 * choice in step with the entered values. processCod validates the input, writes CodStatus to the
 * qualifying selected jobstops, records amount and pay-type events, and then finishes the stop.
 * The UI fields are public and assigned from outside; initUI and processCod skip null ones, but
 * isCodCollected expects the fields it reads to be set.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.IFocusable;
import com.vallaria.mobile.ui.ITextField;

public class CodHandler extends DataHandler {

    /**
     * These strings serve as event types, as prefixes of queued messages and as keys to
     * shouldSendMessage.
     */
    public static final String EVENT_TYPE_COD_AMOUNT = "CODAmount";
    public static final String EVENT_TYPE_COD_PAY_TYPE = "CODPayType";
    public static final String COD_PAY_TYPE_UNASSIGNED = "--Unassigned--";
    public static final String COD_PAY_TYPE_NOT_RECEIVED = "Driver Not Received";
    public static final String COD_PAY_TYPE_CASH = "Driver Received Cash";
    public static final String COD_PAY_TYPE_CHECK = "Driver Received Check";
    public static final String COD_PAY_TYPE_CREDIT = "Driver Received Credit";
    /**
     * Appended in this order, so index 0 is Not Received and index 1 is Received;
     * cbCodCollectedSetSelection and processCod rely on those indexes.
     */
    public static final String COD_NOT_RECEIVED = "Not Received";
    public static final String COD_RECEIVED = "Received";
	public IChoiceBox cbPaymentType;
	public ITextField tfAmountReceived;
	public IChoiceBox cbCodCollected;

	public String codAmount = "";

	/**
	 * True only when parameter 116 is above 0 and exactly one jobstop is selected; with none
	 * selected it stays false.
	 */
	protected boolean bEditCOD = false;

	public CodHandler( IApplication app1) {
		super( app1);

		final int iCombineCod = ParameterSet.getInt( 116);
		if (iCombineCod > 0) {
			bEditCOD = false;
			ApplicationData.JobStopEnumerator eJobs = appData.getJobStopsToSetCompleted();
			// If more than one jobstop, don't show field
			int nJobStops = 0;
			while (eJobs.hasMoreElements()) {
				JobStopItem js = (JobStopItem)eJobs.nextElement();
				// Each pass overwrites the flag. With one jobstop the only pass sets true; with
				// two, the second pass sets it back to false.
				bEditCOD = (nJobStops == 0);

				++nJobStops;
			}
			// The enumerator must be released after use, as every other traversal here also does.
			eJobs.release();

		}
	}

	public CodHandler() {
		this( ApplicationData.app);
	}

	public void enterState( Object stateInput) {
		if (stateInput != null) {
			if (!EcUtil.isInstanceOf( Types.String_t, stateInput)) {
				throw new IllegalArgumentException( "stateInput is not a String");
			}
			// Null input leaves codAmount unchanged; non-String input throws instead of being
			// formatted.
			codAmount = EcUtil.formatCurrency( stateInput.toString());
		}
	}

	public boolean canEditCOD() {
		return bEditCOD;
	}

	public void initUI() {
	    if (cbCodCollected != null) {
	        cbCodCollected.deleteAll();
	        cbCodCollected.append( COD_NOT_RECEIVED);
	        cbCodCollected.append( COD_RECEIVED);
	        cbCodCollected.setSelectedIndex( 0);
	    }
	    if (canEditCOD()) {
	    	if (cbPaymentType != null) {
			    cbPaymentType.deleteAll();
			    cbPaymentType.append( COD_PAY_TYPE_UNASSIGNED);
			    cbPaymentType.append( COD_PAY_TYPE_NOT_RECEIVED);
			    cbPaymentType.append( COD_PAY_TYPE_CASH);
			    cbPaymentType.append( COD_PAY_TYPE_CHECK);
			    cbPaymentType.append( COD_PAY_TYPE_CREDIT);
			    cbPaymentType.setSelectedIndex( 0);
	    	}
	    }
	    else {
	    	// When not editable, the amount and payment type are hidden and disabled, leaving the
	    	// collected choice as the only input.
	    	if (tfAmountReceived != null) {
				tfAmountReceived.setEnabled( false);
				tfAmountReceived.setVisible( false);
			}
	    	if (cbPaymentType != null) {
				cbPaymentType.setEnabled( false);
				cbPaymentType.setVisible( false);
			}
		}
	}

	public boolean isCodCollected() {
		if (canEditCOD()) {
			// Only collected if an amount was entered and a payment type selected
			boolean bCollected = !EcUtil.isNullEmpty( tfAmountReceived.getText());
			if (bCollected) {
				String sPayType = cbPaymentType.getSelectedString();
				// Example: amount "20" with "Driver Received Cash" counts as collected; the same
				// amount with "Driver Not Received" or the unassigned entry does not.
				bCollected = !COD_PAY_TYPE_UNASSIGNED.equals( sPayType) && !COD_PAY_TYPE_NOT_RECEIVED.equals( sPayType);
			}
			return bCollected;
		}
		return COD_RECEIVED.equals( cbCodCollected.getSelectedString());
	}

	// Update the CodCollected choice from the entered COD values.
	public void cbCodCollectedSetSelection() {
		if (cbCodCollected != null) {
			cbCodCollected.setSelectedIndex( isCodCollected() ? 1 : 0);
		}
	}

	// Clear the amount when no payment was received, then update the
	// CodCollected choice.
	public void cbPaymentTypeSelectionChanged() {
		if (cbPaymentType != null) {
			String sPayType = cbPaymentType.getSelectedString();
			// Choosing "Driver Not Received" empties the amount, so isCodCollected then reports
			// not collected.
			if (tfAmountReceived != null && COD_PAY_TYPE_NOT_RECEIVED.equals( sPayType)) {
				tfAmountReceived.setText( "");
			}
		}
		cbCodCollectedSetSelection();
	}

	/**
	 * Handle processing of COD for the mobile - clear or set CodStatus,
	 * add a CODAmount event item
	 */
	public void processCod() {
		// Check validation
		String sAmount = "";
		if (tfAmountReceived != null) {
			sAmount = tfAmountReceived.getText().trim();
		}
		String sErrorMsg = null;
		IFocusable focus = null;
		// Input is validated only in editable mode; otherwise any values pass straight through.
		if (canEditCOD()) {
			if (cbPaymentType != null) {
				String codPayType = cbPaymentType.getSelectedString();
		    	if (COD_PAY_TYPE_UNASSIGNED.equals( codPayType)) {
		    		sErrorMsg = "Please select a Payment Type";
		    		focus = cbPaymentType;
		    	}
		    	else if (EcUtil.isNullEmpty( sAmount) && !COD_PAY_TYPE_NOT_RECEIVED.equals( codPayType)) {
		    		sErrorMsg = "Please enter the Amount Received";
		    		focus = tfAmountReceived;
		    	}
			}
		}
    	// On a validation error, a dialog is shown and the stop is not completed. Pressing OK
    	// moves focus to the field that needs correcting.
    	if (sErrorMsg != null) {
    		ButtonListener buttonListener = null;
    		if (focus != null) {
				final IFocusable target = focus;
		    	buttonListener = new ButtonListener() {
					public void buttonPressed( Object context) {
						target.requestFocus();
					}
				};
    		}
	    	app.showOkDialog( 42, null /*title*/, sErrorMsg, buttonListener);
	    	return;
    	}

		// COD handling - store to job if CodAmount > 0 or an amount was entered
		if (appData.getSelectedStop() != null) {
			String codStatus = "";
			if (cbCodCollected != null) {
				int index = cbCodCollected.getSelectedIndex();
				// The collected choice maps index 0 to status "2" and index 1 to "3"; no selection
				// (-1) leaves the status empty.
				switch (index) {
				case 0: // Uncollected
					codStatus = "2";
					break;
				case 1: // Collected
					codStatus = "3";
					break;
				default: // (or -1)
				}
			}
			else if (tfAmountReceived != null && tfAmountReceived.isVisible()) {
				if (!EcUtil.isNullEmpty( sAmount)) {
					codStatus = "3";
				}
				else {
					codStatus = "2";
				}
			}
			// Example: "3" becomes "32". An empty status stays empty and is not extended.
			if (codStatus.length() > 0 && ParameterSet.getInt( 135) == 2) {
				// Parameter 135 = 2: mark the status as requiring payment
				codStatus += "2";
			}

			// update all selected jobs
			ApplicationData.JobStopEnumerator eJobs = appData.getJobStopsToSetCompleted();
			while (eJobs.hasMoreElements()) {
				JobStopItem js = (JobStopItem)eJobs.nextElement();
				// A jobstop with no CodAmount is changed only when an amount was entered;
				// otherwise its CodStatus stays as it was.
				if (js.CodAmount > 0 || !EcUtil.isNullEmpty( sAmount)) {
					js.CodStatus = codStatus;
					// Events are stored only in editable mode, which means a single selected
					// jobstop, so each amount is recorded once.
					if (canEditCOD() && !EcUtil.isNullEmpty( sAmount)) {
						// Store event containing user input amount:
						CreateEventItem codEvent = new CreateEventItem(
							js.JobStopID,
							null,
							EVENT_TYPE_COD_AMOUNT,
							"",
							("$" + sAmount),
							js.JobStopID,
							"",
							true,
							""
						);
						appData.addEvent( codEvent);
						ParameterSet params = ParameterSet.getCurrent();
						if (params.shouldSendMessage( EVENT_TYPE_COD_AMOUNT)) {
							// The message handler is created on first need and then shared through
							// appData.
							if (appData.messageHandler == null) {
								appData.messageHandler = new MessageHandler( app);
							}
							appData.messageHandler.queueMessageToSend( EVENT_TYPE_COD_AMOUNT + ": $" + sAmount + ", JobStopID=" + js.JobStopID);
						}
						// Store event containing selected payment type:
						if (cbPaymentType != null) {
							CreateEventItem cpEvent = new CreateEventItem(
		    					js.JobStopID,
								null,
								EVENT_TYPE_COD_PAY_TYPE,
								"",
								cbPaymentType.getSelectedString(),
								js.JobStopID,
								"",
								true,
								""
							);
    						appData.addEvent( cpEvent);
    						if (params.shouldSendMessage( EVENT_TYPE_COD_PAY_TYPE)) {
    							if (appData.messageHandler == null) {
    								appData.messageHandler = new MessageHandler( app);
    							}
    							appData.messageHandler.queueMessageToSend( EVENT_TYPE_COD_PAY_TYPE + ": " + cbPaymentType.getSelectedString() + ", JobStopID=" + js.JobStopID);
    						}
						}
					}
				}
			}
			eJobs.release();
		}
		// Reached whenever validation passes, including when no stop is selected and no CodStatus
		// was written.
		appData.processStopComplete( 5);
	}
}
