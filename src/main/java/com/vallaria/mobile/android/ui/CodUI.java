/*
 * Screen for collecting a COD payment. It wraps the platform widgets through Factory.wrap and
 * hands them to CodHandler, which holds the logic for setup, selection changes and processing.
 * When the amount field is visible and the collected choice has more than one option, that choice
 * is disabled and driven by the handler as the payment type or the amount changes. Enter and the
 * D-pad center key both call processCod, back is ignored, and enterState gives the input to the
 * handler before the superclass.
 */
package com.vallaria.mobile.android.ui;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.CodHandler;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.ITextField;

public class CodUI extends UIActivityState
{
	/**
	 * Created in createDataHandler. createUI writes the widget wrappers into it, so the handler
	 * must exist before createUI runs.
	 */
	private CodHandler dataHandler;

	protected void createDataHandler()
	{
		if ( dataHandler == null )
		{
			dataHandler = new CodHandler( app );
		}
	}
	
	protected void createUI()
	{
		setContentView( R.layout.codui );
		
		final int platform = app.getPlatform();
		
		setTitle( "Collect COD" );
		
		TextView tfAmountReceived = (TextView) findViewById( R.id.tfAmountReceived );
		
		// Factory.wrap builds a wrapper for the current platform. This one is cast to
		// ChoiceBoxWrapper, while the others are used through their interfaces.
		dataHandler.cbCodCollected = (ChoiceBoxWrapper) Factory.wrap( platform, IChoiceBox.class, findViewById( R.id.spCodCollected ) );
		
		dataHandler.tfAmountReceived = (ITextField) Factory.wrap( platform, ITextField.class, tfAmountReceived );
		
		Spinner spinnerPaymentType = (Spinner) findViewById( R.id.spPaymentType );
		
		dataHandler.cbPaymentType = (IChoiceBox) Factory.wrap( platform, IChoiceBox.class, spinnerPaymentType );
		
		// Called only after all three wrappers are assigned, since the handler works on them.
		dataHandler.initUI();
		
		if ( dataHandler.tfAmountReceived != null )
		{
			// Asks for a numeric keyboard that allows a decimal point, for amounts such as 12.50.
			tfAmountReceived.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
			
			if ( dataHandler.tfAmountReceived.isVisible() )
			{
				// With more than one collected option, the user cannot pick one directly. Instead
				// the handler updates it whenever the payment type changes or after each edit to
				// the amount.
				if ( dataHandler.cbCodCollected != null && dataHandler.cbCodCollected.size() > 1 )
				{
					dataHandler.cbCodCollected.setEnabled( false );
					
					spinnerPaymentType.setOnItemSelectedListener(
							new AdapterView.OnItemSelectedListener()
							{
								public void onItemSelected( AdapterView<?> parent,
																	 View view,
																	 int position,
																	 long id )
								{
									dataHandler.cbPaymentTypeSelectionChanged();
								}
								
								public void onNothingSelected( AdapterView<?> parent )
								{
								}
							} );

					tfAmountReceived.addTextChangedListener( new TextWatcher()
						{

							@Override
							public void afterTextChanged( Editable s ) {
								dataHandler.cbCodCollectedSetSelection();
							}

							@Override
							public void beforeTextChanged( final CharSequence s,
																	 final int start,
																	 final int count,
																	 final int after ) {
							}

							@Override
							public void onTextChanged( final CharSequence s,
																 final int start,
																 final int before,
																 final int count ) {
							}
						} );
				}
			}
			else
			{
				// A hidden amount field also has its label hidden.
				View view = findViewById( R.id.lblAmountReceived );
				
				if ( view != null )
				{
					view.setVisibility( View.GONE );
				}
			}
		}

		View view = findViewById( R.id.lblPaymentType );

		// The payment-type label is hidden only when the handler has made that choice invisible.
		if ( view != null && dataHandler.cbPaymentType != null && !dataHandler.cbPaymentType.isVisible() )
		{
			view.setVisibility( View.GONE );
		}
		
	    Button btnEnter = (Button) findViewById( R.id.btnEnter );
		 
	    if ( btnEnter != null )
	    {
		    btnEnter.setOnClickListener( new View.OnClickListener()
		        {
	        		public void onClick( View view )
	        		{
		        		dataHandler.processCod();
		        	}
		        } );
	    }
	}
	
	protected void showUI( boolean forward )
	{
		if ( forward )
		{
			TextView tfCodAmount = (TextView) findViewById( R.id.codAmount );
			
			if ( tfCodAmount != null )
			{
				// Shows codAmount exactly as the handler holds it, prefixed with a dollar sign and
				// with no number formatting.
				tfCodAmount.setText( "$" + dataHandler.codAmount );
			}
		}
	}
	
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
        switch ( keyCode )
        {
		        // The D-pad center key acts like the Enter button.
		        case KeyEvent.KEYCODE_DPAD_CENTER:
		        	dataHandler.processCod();
		        	return true;
        }
        return super.onKeyUp( keyCode, event );
	}
	
	public void onBackPressed()
	{
		 // Do nothing. Disable back key
	}
	
	public void enterState( Object input )
	{
		// The handler receives the input before the superclass handles it.
		dataHandler.enterState(input);
		super.enterState( input );
	}
}
