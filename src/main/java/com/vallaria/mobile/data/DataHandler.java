/*
 * Base class for dialog handlers. It ties a handler to the application and its data, and offers
 * null-tolerant getField and setField helpers over text fields, labels, time pickers and date
 * pickers. Subclasses assign their controls to public fields. The helpers skip any control left
 * null, returning the given default on reads and doing nothing on writes.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.IDatePicker;
import com.vallaria.mobile.ui.ILabel;
import com.vallaria.mobile.ui.ITextField;
import com.vallaria.mobile.ui.ITimePicker;

import java.util.Date;

/**
 *   This is the basic class that handles getting/setting data, using the UI or state. 
 */
public class DataHandler
{
	public IApplication app;
	public ApplicationData appData;
	public IState state;
	
	public DataHandler()
	{
		this(ApplicationData.app);
	}

	public DataHandler(IApplication app)
	{
		setApp(app);
	}
	
	/**
	 * Rejects null so app and appData can be used without checks; appData is taken once here and
	 * not re-read.
	 */
	public void setApp(IApplication app)
	{
		if (app == null)
			throw new IllegalArgumentException("app is null");
		this.app = app;
		this.appData = app.getData();
	}
	
	/**
	 * Handlers with fields to restore override this and getUIValues with the same layout.
	 */
	public void loadStateInput(Object input)
	{
	}
	
	/**
	 * Handlers with no restorable fields return an empty array.
	 */
	public Object[] getUIValues()
	{
		return new Object[0];
	}
	
	protected String getField(ITextField tf)
	{
		return getField(tf, null);
	}
	
	protected String getField(ITextField tf, String defaultValue)
	{
		return tf == null ? defaultValue : tf.getText();
	}
	
	protected String getField(ITimePicker tp)
	{
		return tp == null ? null : tp.getTimeString();
	}
	
	protected String getField(ITimePicker tp, String defaultValue)
	{
		return tp == null ? defaultValue : tp.getTimeString();
	}

	protected Date getField(ITimePicker tp, Date defaultValue)
	{
		return tp == null ? defaultValue : tp.getTime();
	}
	
	/**
	 * Returns null when the picker is null or returnClass is neither String nor Date; a default of
	 * the wrong type becomes null before delegating.
	 */
	protected Object getField(ITimePicker tp, Class returnClass, Object defaultValue)
	{
		if (tp != null)
		{
			if (returnClass == Types.String_t)
				return getField(tp, (String)(EcUtil.isInstanceOf(Types.String_t, defaultValue) ? defaultValue : null));
			if (returnClass == Types.Date_t)
				return getField(tp, (Date)(EcUtil.isInstanceOf(Types.Date_t, defaultValue) ? defaultValue : null));
		}
		return null;
	}
	
	protected String getField(IDatePicker dp)
	{
		return dp == null ? null : dp.getDateString();
	}
	
	protected String getField(IDatePicker dp, String defaultValue)
	{
		return dp == null ? defaultValue : dp.getDateString();
	}

	protected Date getField(IDatePicker dp, Date defaultValue)
	{
		return dp == null ? defaultValue : dp.getDate();
	}
	
	/**
	 * Same dispatch as the time-picker version, applied to dates.
	 */
	protected Object getField(IDatePicker dp, Class returnClass, Object defaultValue)
	{
		if (dp != null)
		{
			if (returnClass == Types.String_t)
				return getField(dp, (String)(EcUtil.isInstanceOf(Types.String_t, defaultValue) ? defaultValue : null));
			if (returnClass == Types.Date_t)
				return getField(dp, (Date)(EcUtil.isInstanceOf(Types.Date_t, defaultValue) ? defaultValue : null));
		}
		return null;
	}
	
	/**
	 * A null string clears the label instead of being skipped.
	 */
	protected void setField(ILabel label, String str)
	{
		if (label != null)
			label.setText(str == null ? "" : str);
	}
	
	/**
	 * Non-String objects, null included, are ignored.
	 */
	protected void setField(ITextField tf, Object textObj)
	{
		if (EcUtil.isInstanceOf(Types.String_t, textObj))
			setField(tf, (String)textObj);
	}
	
	protected void setField(ITextField tf, String text)
	{
		setField(tf, text, false);
	}
	
	protected void setField(ITextField tf, Object textObj, boolean onlyIfEmpty)
	{
		if (EcUtil.isInstanceOf(Types.String_t, textObj))
			setField(tf, (String)textObj, onlyIfEmpty);
	}
	
	/**
	 * Null text never overwrites. With onlyIfEmpty the field is written only while it is null or
	 * empty, e.g. a prefill that must not replace what the user typed.
	 */
	protected void setField(ITextField tf, String text, boolean onlyIfEmpty)
	{
		if ((tf != null) && (text != null) && (!onlyIfEmpty || EcUtil.isNullEmpty(tf.getText())))
			tf.setText(text);
	}
	
	/**
	 * Dispatches on the runtime type; any other object is ignored.
	 */
	protected void setField(ITimePicker tp, Object textDateObj)
	{
		if (EcUtil.isInstanceOf(Types.String_t, textDateObj))
			setField(tp, (String)textDateObj);
		else if (EcUtil.isInstanceOf(Types.Date_t, textDateObj))
			setField(tp, (Date)textDateObj);
	}
	
	/**
	 * Empty text is ignored, and an exception from the picker is printed rather than thrown.
	 */
	protected void setField(ITimePicker tp, String text)
	{
		if (tp != null && !EcUtil.isNullEmpty(text))
			try { tp.setTime(text); } catch (Exception pe) { pe.printStackTrace(); }
	}
	
	protected void setField(ITimePicker tp, Date date)
	{
		if (tp != null && date != null)
			try { tp.setTime(date); } catch (Exception pe) { pe.printStackTrace(); }
	}
	
	protected void setField(IDatePicker dp, Object textDateObj)
	{
		if (EcUtil.isInstanceOf(Types.String_t, textDateObj))
			setField(dp, (String)textDateObj);
		else if (EcUtil.isInstanceOf(Types.Date_t, textDateObj))
			setField(dp, (Date)textDateObj);
	}
	
	protected void setField(IDatePicker dp, String text)
	{
		if (dp != null && !EcUtil.isNullEmpty(text))
			try { dp.setDate(text); } catch (Exception pe) { pe.printStackTrace(); }
	}
	
	protected void setField(IDatePicker dp, Date date)
	{
		if (dp != null && date != null)
			try { dp.setDate(date); } catch (Exception pe) { pe.printStackTrace(); }
	}
}
