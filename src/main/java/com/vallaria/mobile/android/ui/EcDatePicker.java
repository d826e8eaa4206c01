/*
 * Keeps the selected date in a Calendar and shows it on a button as month/day/two-digit year.
 * Clicking the button opens a DatePickerDialog seeded from the calendar, and this object, as its
 * listener, writes the picked date back and refreshes the label. Enable, focus and visibility
 * calls go to the button and return false or do nothing when no button is bound.
 */
package com.vallaria.mobile.android.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.ui.IDatePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Android implementation of the IDatePicker API interface. A button shows
 * the selected date and opens a DatePickerDialog when clicked.
 */
public class EcDatePicker implements IDatePicker, DatePickerDialog.OnDateSetListener {
	private Button button; 
	private Calendar cal;

	/**
	 * Constructor for a new standalone date picker bound to a
	 *  button, that defaults to today's date.
	 */
	public EcDatePicker(Button button) {
		// The calendar must exist before setButton and setButtonText, since both read it.
		this.cal = EcUtil.getCalendar();
		this.setButton(button);
		this.setButtonText();
	}

	/**
	 * Constructor for a new standalone date picker
	 * bound to a button, but initialized to the given date.
	 */
	public EcDatePicker(Button button, Date date) {
		this.cal = EcUtil.getCalendar(date);
		this.setButton(button);
		// A null date leaves the button text unset, because setDate(Date) skips null.
		this.setDate(date);
	}

	private void setButton(Button button) {
		Button prevButton = this.button;
		// Unhooks the old button so it no longer opens a dialog for this picker.
		if(prevButton != null) {
			// If the previous button was not nulled out, it should no longer respond to clicks
			prevButton.setOnClickListener(null);
		}

		this.button = button;
		
		if(button != null) {
			View.OnClickListener elOnClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					Context context = EcDatePicker.this.button.getContext();
					// Calendar.MONTH is zero-based, as DatePickerDialog expects, so it passes
					// through unchanged.
					int year = EcDatePicker.this.cal.get(Calendar.YEAR);
					int month = EcDatePicker.this.cal.get(Calendar.MONTH);
					int day = EcDatePicker.this.cal.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog dpd = new DatePickerDialog(
						context,
						EcDatePicker.this,
						year,
						month,
						day);
					dpd.show();
				}
			};
			button.setOnClickListener(elOnClickListener);
		}
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear is zero-based like Calendar.MONTH, so no adjustment is needed.
		this.cal.set(Calendar.YEAR, year);
		this.cal.set(Calendar.MONTH, monthOfYear);
		this.cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		this.setButtonText();
	}
	
	private void setButtonText() {
		if(this.button != null) {
			// Drops the first two digits, so 2024 becomes "24".
			String yr = Integer.toString(this.cal.get(Calendar.YEAR)).substring(2);
			// Adds 1 to the zero-based month, so March (2) shows as "3", giving a label like
			// 3/7/24 with no zero padding.
			String mth = Integer.toString(this.cal.get(Calendar.MONTH)+1);
			String day = Integer.toString(this.cal.get(Calendar.DAY_OF_MONTH));
			this.button.setText(mth + '/' + day + '/' + yr);
		}
	}
	
	public String getDateString() {
		TimeZone tz = this.cal == null ? null : this.cal.getTimeZone();
		return this.cal == null ? null : EcUtil.getDateStr(this.cal.getTime(), tz, true, true);
	}
	
	public Date getDate() {
		return this.cal == null ? null : this.cal.getTime();
	}
	
	public void setDate(String datetimeStr) {
		// Null or empty strings leave the date unchanged, and a null parse result is ignored by
		// setDate(Date).
		if(!EcUtil.isNullEmpty(datetimeStr)) {
			TimeZone tz = this.cal == null ? null : this.cal.getTimeZone();
			this.setDate(EcUtil.parseDateTimeStr(datetimeStr, tz));
		}
	}
	
	public void setDate(Date date) {
		if(date != null) {
			this.cal.setTime(date);
			this.setButtonText();
		}
	}
	
	public boolean isEnabled() {
		return this.button == null ? false : this.button.isEnabled();
	}
	
	public void setEnabled(boolean enabled) {
		if(this.button != null) {
			this.button.setEnabled(enabled);
		}
	}
	
	public boolean hasFocus() {
		return this.button == null ? false : this.button.hasFocus();
	}
	
	public boolean requestFocus() {
		return this.button == null ? false : this.button.requestFocus();
	}
	
	public boolean isVisible() {
		return this.button == null ? false : this.button.getVisibility() == Button.VISIBLE;
	}
	
	public void setVisible(boolean visible) {
		if(this.button != null) {
			// GONE also frees the button's layout space; isVisible reports true only for VISIBLE.
			this.button.setVisibility(visible ? Button.VISIBLE : Button.GONE);
		}
	}
}
