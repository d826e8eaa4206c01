/*
 * Drives the self-assign screen. The driver enters or scans a reference and picks an event type, a
 * location and optionally a container. Each accepted entry becomes a SelfAssignEventItem that is
 * added to appData, saved and shown in the created-events list. A scan either fills in the
 * reference and submits it or, while a new container is being captured, becomes that container.
 * References can be checked against a pattern from ParameterSet and against a table of valid
 * references, which also supplies the order ID.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.IChoiceBox;

import java.util.Hashtable;
import java.util.Vector;

public class SelfAssignHandler extends CreateEventHandler
{
	public SelfAssignHandler()
	{
		this(ApplicationData.app);
	}

	public SelfAssignHandler(IApplication _app)
	{
		super(_app);
	}

	public void loadStateInput(Object inputData)
	{
		// Input is either an array holding the valid references and an optional filter string, or
		// the valid references alone; both go through processValidReferences with 26.
		if (EcUtil.isInstanceOf(Types.ObjectArray_t, inputData))
		{
			Object[] input = (Object[]) inputData;
			int len = EcUtil.arrayLength(input);

			// Pass valid references
			if (len > 0)
			{
				processValidReferences( 26, input[0] );
			}

			// Set valid reference filtering
			if (len > 1 && EcUtil.isInstanceOf(Types.String_t, input[1]))
			{
				sValidRefFilter = (String) input[1];
			}
		}
		else
		{
			// only the valid references supplied
			processValidReferences( 26, inputData );
		}
	}

	public boolean showContainer() {
		// Containers appear only when the box exists and parameter 155 is above 0.
		return( cbContainer != null && ParameterSet.getInt( 155 ) > 0 );
	}

	public void loadContainer(){
		if( cbContainer != null ) {
			// The box is rebuilt from scratch: "--None--" first, then, when containers are shown,
			// "--New--" and each distinct non-empty container reference already used by a
			// self-assign event, in first-seen order.
			cbContainer.deleteAll();
			cbContainer.append( "--None--" );
			if( showContainer() ) {
				cbContainer.append( "--New--" );

				String container;
				Hashtable ht = new Hashtable();

				for ( int i = 0; i < appData.vSelfAssign.size(); i++ )
				{
					container = ( ( SelfAssignEventItem )appData.vSelfAssign.elementAt( i ) ).getContainerRef();
					if ( !EcUtil.isNullEmpty( container ) && container.length() > 0 && !ht.containsKey( container ) ){
						// add to hashtable to prevent duplicates
						ht.put( container, container );

						// add to container list
						cbContainer.append( container );
					}
				}
				ht.clear();
			}

			// The selection always returns to "--None--".
			cbContainer.setSelectedIndex( 0 );

		}
	}

	public void loadCreatedEvents( )
	{
		// vSelfAssign is read under vSelfAssignLock, so code taking the same lock cannot change it
		// while the list is filled.
		synchronized( appData.vSelfAssignLock ) {
			loadCreatedEvents( appData.vSelfAssign, 0 );
		}
	}

	public void setInitialFocus()
	{
		// setDefaultEvent is called first for its side effect, and its result decides whether the
		// event type box still needs focus. Focus goes to the location box if it is enabled, else
		// to the event type box if it is enabled and no default was set, else to the reference
		// field.
		boolean setDefaultEvent = setDefaultEvent();

		if ( cbLocation != null && cbLocation.isEnabled() )
		{
			cbLocation.requestFocus();
		}
		else if ( cbEventType != null && cbEventType.isEnabled() && !setDefaultEvent )
		{
			cbEventType.requestFocus();
		}
		else
		{
			if ( tfReference != null )
			{
				tfReference.requestFocus();
			}
		}
	}

	public boolean setDefaultEvent()
	{
		return( setDefaultEvent( ParameterSet.get( 54 ) ) );
	}

	public void eventTypeChanged()
	{
		loadMissingRefs();
	}

	public void onReadBarcode(String barcode)
	{
		// While a new container is being captured, the scan names that container. Otherwise it is
		// treated as a scanned reference and submitted.
		if ( bBarcodeScanIsNewContainer )
		{
			addNewContainer( barcode, true );
		}
		else
		{
			tfReference.setText( barcode );
			enterButtonPressed( true );
		}
	}

	public void enterButtonPressed(boolean bScannerUsed)
	{
		String ref;

		IRegularExpression regexp = ParameterSet.getCurrent().getSelfAssignRegExp();
		// A reference that fails the pattern plays the error sound, is cleared and is not added.
		if (regexp != null)
		{
			ref = tfReference.getText();
			if (regexp.match(ref) == null)
			{
				app.getDevice().playSound((String) appData.hNvConfig.get("MobileNvcfgSoundBarcodeScannerError"), 3);

				tfReference.setText("");
				tfReference.requestFocus();
				return;
			}
		}

		addEvent( bScannerUsed );

		// This runs whether or not addEvent succeeded. With parameter 137 above 0, the location
		// resets to the first entry and the default event type is applied again.
		if ( ParameterSet.getInt( 137 ) > 0 )
		{
			if ( cbLocation != null && cbLocation.size() > 0 )
			{
				cbLocation.setSelectedIndex( 0 );
			}

			setDefaultEvent();
		}

		// Without a selected stop, the reference field is cleared for the next entry.
		if ( !app.getData().isStopSelected() )
		{
			if ( tfReference != null )
			{
				tfReference.setText( "" );
				tfReference.requestFocus();
			}
		}
	}

	public boolean addEvent
		( String evtReference, String evtCode, String evtLocation, String evtNote, String sContainer, String orderId, IChoiceBox cbCurrEvents, boolean bScannerUsed )
	{
		// Nothing is stored unless ManifestID is non-empty, the reference is not blank and an
		// event type is given, so a null event type returns false.
		if ( appData.ManifestID.length() > 0 && evtReference.trim().length() > 0 && evtCode != null  )
		{
			SelfAssignEventItem seitem = new SelfAssignEventItem(
					appData.ManifestID,
					orderId,
					evtCode,
					evtLocation,
					evtNote,
					evtReference,
					(bScannerUsed ? "Scan" : "Man"),
					sContainer );
			appData.addSelfAssign( seitem );
			appData.saveSelfAssign();

			// The new row is selected as the last entry. With parameter 189 equal to 2 the
			// reference is also flagged, but only when a list box was passed.
			if ( cbCurrEvents != null )
			{
				cbCurrEvents.append( seitem.getDisplayString() );
				cbCurrEvents.setSelectedIndex( cbCurrEvents.size() - 1 );
				cbCurrEvents.setEnabled( cbCurrEvents.size() > 0 );

				if ( ParameterSet.getInt( 189 ) == 2 )
				{
					flagEventCreatedForRef( seitem.getEventRef(), null, true );
				}
			}

			return true;
		}

		return false;
	}

	public boolean addEvent( boolean bScannerUsed )
	{
		ValidReference ref;
		Vector order;
		String evtRef = tfReference.getText();
		if ( !EcUtil.isNullEmpty( evtRef ) )
		{
			String orderId = "";
			// The reference is checked only when invalid references are not allowed, a
			// valid-reference table exists and parameter 189 is above 0. An unknown reference
			// shows a dialog and nothing is added.
			if ( !bAllowInvalidRefs && hValidReferences != null && ParameterSet.getInt( 189 ) > 0 )
			{
				Object oRef = hValidReferences.get( evtRef );
				if ( oRef == null )
				{
					app.showOkDialog( 21, "Invalid Reference", "No matching reference found",
							"MobileNvcfgSoundScanOnPieceNotFound", 2, -1 );
					return false;
				}

				if ( EcUtil.isInstanceOf( ValidReference.type, oRef ) )
				{
					ref = (ValidReference)oRef;
				}
				else
				{
					ref = null;
				}
			}
			else
			{
				ref = null;
			}

			// The order ID is the first column of the first row from getOrderPieceData; an empty
			// result or a failed cast leaves it empty.
			if ( ref != null )
			{
				order = getOrderPieceData( ref );
				if ( order.size() > 0 )
				{
					try
					{
						orderId = EcUtil.convertNull( ((String[])order.elementAt( 0 ))[0] );
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}

			}

			EventTypeItem eventTypeInfo = getEventType( cbEventType );
			String eventType = null;
			if ( eventTypeInfo != null )
			{
				eventType = eventTypeInfo.eventType;
			}

			// Get container from container selection
			String container = "";
			if( showContainer() ) {
				container = cbContainer.getSelectedString();
				// The placeholder choices mean no container, so "--New--" is sent as an empty
				// container reference.
				if ( "--None--".equals( container ) || "--New--".equals( container ) ) {
					container = "";
				}
			}

			return addEvent(evtRef, eventType, cbLocation.getSelectedString(), tfNote.getText(), container, orderId, cbCreatedEvents, bScannerUsed);
		}

		return false;
	}

}
