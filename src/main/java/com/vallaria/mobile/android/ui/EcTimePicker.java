/*
 * Binds a button to a time of day held in a Calendar. The button shows hour:minute, and tapping it
 * opens a 24-hour TimePickerDialog seeded from that calendar. Confirming the dialog writes the new
 * hour and minute back through onTimeSet and refreshes the text, so the calendar is the one state
 * that the dialog, the text and the getters share. The enable, focus and visibility calls pass
 * straight to the button and report false when there is no button.
 */
package com.vallaria.mobile.android.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.ui.ITimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EcTimePicker implements ITimePicker, TimePickerDialog.OnTimeSetListener
{
	/**
	 * Holds the chosen time; it seeds each dialog and is written by onTimeSet and setTime.
	 */
	private Calendar cal;
	private Button button;
	private String title;

	public EcTimePicker(Button btn)
	{
		this(btn, (String) null);
	}
	public EcTimePicker(Button btn, String pickerTitle)
	{
		cal = EcUtil.getCalendar();
		title = pickerTitle;
		setButton(btn);
		setButtonText();
	}
	public EcTimePicker(Button btn, Date time)
	{
		this(btn, time, null);
	}
	public EcTimePicker(Button btn, Date time, String pickerTitle)
	{
		// With a null time, setTime below does nothing, so the button text is left unset.
		cal = EcUtil.getCalendar(time);
		title = pickerTitle;
		setButton(btn);
		setTime(time);
	}

	private void setButton(Button btn)
	{
		// Detaches the click listener from any earlier button so that button no longer opens a
		// picker for this instance.
		if(button!=null) button.setOnClickListener(null);
	    button = btn;
	    if(button!=null)
	    {
	    	View.OnClickListener ocl = new View.OnClickListener() {
				public void onClick(View view)
				{
					TimePickerDialog tpd;

					// With no title the stock dialog is used; otherwise the inner subclass keeps
					// the custom title on screen.
					if(EcUtil.isNullEmpty(title))
					{
						tpd = new TimePickerDialog(
						button.getContext(), EcTimePicker.this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
					}
					else
					{
						tpd = new EcTimePickerDialog(
				        	button.getContext(), EcTimePicker.this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
					}

			        tpd.show();
				}};
			button.setOnClickListener(ocl);
	    }
	}

	public void onTimeSet(TimePicker view, int hour, int minute)
	{
		// Only hour and minute are replaced; the date, seconds and time zone stay as they were.
		cal.set(Calendar.HOUR_OF_DAY, hour);
	    cal.set(Calendar.MINUTE, minute);
	    setButtonText();
	}
	private void setButtonText()
	{
		if(button!=null)
		{
			int minute = cal.get(Calendar.MINUTE);
			int hour = cal.get(Calendar.HOUR_OF_DAY);

			// Minutes are zero-padded but hours are special-cased only at 0: hour 0, minute 5
			// gives "00:05"; hour 9, minute 5 gives "9:05"; hour 14, minute 30 gives "14:30".
			String time = (hour==0?"00":hour) + ":"+ (minute<10?"0"+minute:minute);

			button.setText(time);
		}
	}

	public String getTimeString()
	{
		TimeZone tz = cal==null?null:cal.getTimeZone();
		return cal==null?null:EcUtil.getTimeStr(cal.getTime(), tz, true, 0, false, true);
	}
	public Date getTime()
	{
		return cal==null?null:cal.getTime();
	}
	public void setTime(String timeStr)
	{
		// Null or empty strings are ignored; the text is parsed in the calendar's own time zone,
		// and if parsing yields null, setTime(Date) ignores it.
		if(!EcUtil.isNullEmpty(timeStr))
		{
			TimeZone tz = cal==null?null:cal.getTimeZone();
			Date date = EcUtil.parseDateTimeStr(timeStr, tz);
			setTime(date);
		}
	}
	public void setTime(Date time)
	{
		if(time!=null)
		{
			cal.setTime(time);
			setButtonText();
		}
	}
	public boolean isEnabled()
	{
		return button==null?false:button.isEnabled();
	}
	public void setEnabled(boolean enabled)
	{
		if(button!=null) button.setEnabled(enabled);
	}
	public boolean hasFocus()
	{
		return button==null?false:button.hasFocus();
	}
	public boolean requestFocus()
	{
		return button==null?false:button.requestFocus();
	}
	public boolean isVisible()
	{
		return button==null?false:button.getVisibility()==View.VISIBLE;
	}
	public void setVisible(boolean visible)
	{
		// Hiding uses GONE, so the button gives up its layout space; isVisible reports false for
		// both GONE and INVISIBLE.
		if(button!=null) button.setVisibility(visible?View.VISIBLE:View.GONE);
	}

	/**
	 * As an inner class it reads the enclosing picker's title when it is built and on every
	 * change.
	 */
	private class EcTimePickerDialog extends TimePickerDialog
	{
		public EcTimePickerDialog(Context context, TimePickerDialog.OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView)
		{
			super(context, callBack, hourOfDay, minute, is24HourView);
			if(!EcUtil.isNullEmpty(title)) setTitle(title);
		}

		public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		{
			super.onTimeChanged(view, hourOfDay, minute);
		    // Sets the title again after the superclass has handled the change, so the custom
		    // title is the one left showing.
		    if(!EcUtil.isNullEmpty(title)) setTitle(title);
		}
	}
}
