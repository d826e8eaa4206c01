/*
 * Collects the out-of-service date, time and end mileage needed to close the current manifest. A
 * single Calendar holds the chosen date and time. The date and time buttons open pickers seeded
 * from it, and the picker callbacks write back into it and refresh the button labels. Enter or the
 * D-pad center key run processCloseManifest, which stores the formatted date-time and the mileage
 * in ApplicationData and then transitions state. Back clears stateOutput before transitioning.
 */
package com.vallaria.mobile.android.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;

import java.util.Calendar;

public class CloseManifestUI extends UIActivityState
							 implements DatePickerDialog.OnDateSetListener,
							            TimePickerDialog.OnTimeSetListener
{
    private Button btnOutDate;
    private Button btnOutTime;
    /**
     * Shared by the pickers, their callbacks, the label setters and processCloseManifest. It is
     * assigned in createUI, so it must be set before showUI formats the labels.
     */
    private Calendar cal;
    
    protected void createUI()
    {
        setContentView( R.layout.closemanifestui );
        
        cal = EcUtil.getCalendar();
    
        btnOutDate = (Button) findViewById( R.id.btnOutDate );
        
        if ( btnOutDate != null )
        {
            btnOutDate.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View view )
                {
                    // The picker opens at cal's current value, so reopening it shows the last
                    // chosen date. DatePickerDialog uses the same zero-based month as
                    // Calendar.MONTH, so no conversion is needed.
                    int year = cal.get( Calendar.YEAR );
                    int month = cal.get( Calendar.MONTH );
                    int day = cal.get( Calendar.DAY_OF_MONTH );
                    DatePickerDialog datePicker = new DatePickerDialog( CloseManifestUI.this,
                            															  CloseManifestUI.this,
                            															  year,
                            															  month,
                            															  day );
                    
                    datePicker.show();
                }
            } );
        }
        
        btnOutTime = (Button) findViewById( R.id.btnOutTime );
        
        if ( btnOutTime != null )
        {
            btnOutTime.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View view )
                {
                    int hour = cal.get( Calendar.HOUR_OF_DAY );
                    int minute = cal.get( Calendar.MINUTE );
                    // The final true selects the 24-hour view, which matches the HOUR_OF_DAY value
                    // stored back in onTimeSet.
                    TimePickerDialog timePicker = new TimePickerDialog( CloseManifestUI.this,
                            														  CloseManifestUI.this,
                            														  hour,
                            														  minute,
                            														  true );
                    
                    timePicker.show();
                }
            } );
        }
        
        Button btnEnter = (Button) findViewById( R.id.btnEnter );
        
        if ( btnEnter != null )
        {
            btnEnter.setOnClickListener( new View.OnClickListener()
            {
                public void onClick( View view )
                {
                    processCloseManifest();
                }
            } );
        }
    }
    
    protected void showUI( boolean forward )
    {
		// Title and labels are only refreshed on forward entry, so returning to the screen keeps
		// the earlier picks shown.
		if ( forward )
		{
	        setTitle( "Close Manifest " + app.getData().ManifestID );
	        setDateButtonText();
	        setTimeButtonText();
		}
    }
    
    /**
     * Formats M/D/YY with no zero padding. Calendar.MONTH is zero-based, hence the +1, so month 0
     * and day 5 show as "1/5/". The substring call drops the first two characters, so a four-digit
     * year keeps its last two digits.
     */
    private void setDateButtonText()
    {
        String yearStr = Integer.toString( cal.get( Calendar.YEAR ) );
        
        yearStr = yearStr.substring( 2 ); 
        btnOutDate.setText( (cal.get( Calendar.MONTH ) + 1) + "/" + cal.get( Calendar.DAY_OF_MONTH ) + "/" + yearStr ); 
    }
    
    /**
     * Formats H:MM with the hour unpadded on the 24-hour clock and the minute padded to two
     * digits, so hour 9 and minute 5 give "9:05".
     */
    private void setTimeButtonText()
    {
        int minute = cal.get( Calendar.MINUTE );
        String minuteStr = minute < 10 ? "0" + minute : minute + ""; 
        btnOutTime.setText( "" + cal.get( Calendar.HOUR_OF_DAY ) + ":" + minuteStr ); 
    }
    
    public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth )
    { 
        // The picker's month is already zero-based and is stored unchanged.
        cal.set( Calendar.YEAR, year );
        cal.set( Calendar.MONTH, monthOfYear );
        cal.set( Calendar.DAY_OF_MONTH, dayOfMonth );
        setDateButtonText();
    }
    
    public void onTimeSet( TimePicker view, int hour24, int minute )
    {
        cal.set( Calendar.HOUR_OF_DAY, hour24 );
        cal.set( Calendar.MINUTE, minute );
        setTimeButtonText();
    }
    
    public void onBackPressed()
    {
		// stateOutput is cleared so the transition carries no output from this screen.
		stateOutput = null;
		app.transitionState( 4 );
    }
    
    public boolean onKeyUp( int keyCode, KeyEvent event )
	{
        switch ( keyCode )
        {
        	  // The D-pad center key does the same as the Enter button; every other key goes to
        	  // the superclass.
        	  case KeyEvent.KEYCODE_DPAD_CENTER:
        	      processCloseManifest();
                return true;
        }
        return super.onKeyUp( keyCode, event );
	}
    
    /**
     * The mileage field is looked up on each call, and its text is stored as typed, with no
     * parsing.
     */
    public void processCloseManifest()
    {
        System.out.println("processCloseManifest");
        EditText tfMileage = (EditText)findViewById( R.id.tfMileage );
        
        ApplicationData data = app.getData();
        // Formats cal's time in cal's own time zone, with all three EcUtil.getDateTimeStr flags
        // passed as true.
        data.ManifestOutServiceDateTime = EcUtil.getDateTimeStr( cal.getTime(),
        															     cal.getTimeZone(),
        															     true,
        															     true,
        															     true );
        
        data.ManifestEndMileage = tfMileage.getText().toString();
        // Moves to state 3 with Integer 8 as its input.
        app.transitionState( 3,
        								   new Integer( 8 ) );
    }
}
