/*
 * Lets the user tick which job stops to mark complete by showing
 * ApplicationData.vJobStopsToSetCompleted in a multi-choice list through a StopListAdapter. One
 * button checks or unchecks every row, and the Enter and back keys pass stateConfig on to
 * ChooseStopCompleteHandler, which decides what happens next.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ChooseStopCompleteHandler;
import com.vallaria.mobile.data.ParameterSet;

public class ChooseStopCompleteUI extends ListUI
{	
	private ChooseStopCompleteHandler dataHandler;
	
	private Button btnSelect;
	
	/**
	 * Returns stateOutput by default, but hands back the state's own input instead when
	 * ParameterSet value 44 is 2 and a stateConfig is set.
	 */
	public Object getStateOutput()
	{
		Object so = stateOutput;
		int unitWorkFlow = ParameterSet.getInt( 44 );
		if ( unitWorkFlow == 2
				&& stateConfig != null )
		{
			so = stateInput;
		}
		return so;
	}

	protected void createDataHandler()
	{
		// The handler is built once, so later calls keep the same instance.
		if ( dataHandler == null )
		{
			dataHandler = new ChooseStopCompleteHandler( app );
		}
	}
	
	protected void createUI()
	{
		super.createUI( R.layout.choosestopcompleteui );
		
		btnSelect = (Button) findViewById( R.id.btnSelect );
		
		if ( btnSelect != null )
		{
			btnSelect.setText( "Unselect All" );
			
			btnSelect.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View view )
				{
					StopListAdapter adapter = (StopListAdapter) getListAdapter();
					
					// The label doubles as the toggle state. It starts as "Unselect All", and each
					// click sets every row to match and flips the label so the next click does the
					// opposite.
					if ( btnSelect.getText().equals( "Unselect All" ) )
					{
						adapter.setAllChecked( false );
						
						btnSelect.setText( "Select All" );
					}
					else
					{
						adapter.setAllChecked( true );

						btnSelect.setText( "Unselect All" );
					}
				}
			} );
		}
		
		Button btnEnter = (Button) findViewById( R.id.btnEnter );
		
		if ( btnEnter != null )
		{
			btnEnter.setText( "Enter" );
			
			btnEnter.setOnClickListener( new View.OnClickListener()
			{
				public void onClick( View view )
				{
					dataHandler.onEnterPressed( stateConfig );
				}
			} );
		}
		
		final ListView listView = getListView();
		listView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
		// Makes the divider at least 5 pixels high without shrinking one that is already thicker.
		listView.setDividerHeight( Math.max( listView.getDividerHeight(), 5 ) );
	}
	
	protected void showUI( boolean forward )
    {
		// The adapter is only rebuilt when entering forward, so returning to this screen keeps the
		// existing rows and their checks.
		if ( forward )
		{
    		setTitle( "Select Jobs to Complete" );
    		
    		ApplicationData data = app.getData();
    		
    		setListAdapter( new StopListAdapter( app, this, data.vJobStopsToSetCompleted, true ) );
		}
    }
	
	public void onBackPressed()
	{
		dataHandler.onBackPressed( stateConfig );
	}
}
