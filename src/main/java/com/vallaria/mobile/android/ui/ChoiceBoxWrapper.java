/*
 * Presents an Android Spinner as an IChoiceBox, keeping its entries in an ArrayAdapter that
 * setWrappedObject creates. An entry is either a bare object shown by its toString or a private
 * text-plus-data pair when text is given. getObject unwraps pairs to their data, while getString
 * returns the displayed text. delete, getObject, getString and setSelectedIndex check the index
 * range first, and out-of-range indexes read as null or are ignored.
 */
package com.vallaria.mobile.android.ui;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.vallaria.mobile.IWrapper;
import com.vallaria.mobile.R;
import com.vallaria.mobile.ui.IChoiceBox;

public class ChoiceBoxWrapper implements IChoiceBox, IWrapper
{
	/**
	 * Pairs display text with an associated object; toString supplies the text the spinner shows.
	 */
	private class ChoiceBoxItemInternal
	{
		private String text; // text displayed
		private Object data; // optional associated object

		private ChoiceBoxItemInternal(String text, Object obj)
		{
			this.text = text;
			this.data = obj;
		}
		@Override
		public String toString()
		{
			return(this.text);
		}
	}
	private ArrayAdapter<Object> adapter;
	private Spinner              spinner;
	
	/**
	 * This leaves spinner and adapter null, so setWrappedObject must be called before any other
	 * method.
	 */
	public ChoiceBoxWrapper()
	{
	}
	public ChoiceBoxWrapper(Spinner spinner)
	{
		setWrappedObject(spinner);
	}

	// Implements IWrapper:
	@Override
	public Object getWrappedObject()
	{
		return(spinner);
	}
	@Override
	public void setWrappedObject(Object objectToWrap)
	{
		if(!(objectToWrap instanceof Spinner))
		{
			throw new IllegalArgumentException("objectToWrap is not a Spinner");
		}
		spinner = (Spinner)objectToWrap;
		// A new empty adapter is created on every wrap, so rewrapping discards all earlier
		// entries.
		this.adapter = new ArrayAdapter<Object>(spinner.getContext(), R.layout.spinneritem);
		spinner.setAdapter(adapter);
	}
	
	// Implements IChoiceBox:
	
	@Override
	public void insert(int index, String itemText, Object obj)
	{
		// Example: insert(0, null, order) shows order.toString(), but getObject(0) still returns
		// order itself.
		if(itemText==null && obj!=null)
		{
			// only an object was supplied - force the string to be the toString() of the object
			itemText = obj.toString();
		}
		ChoiceBoxItemInternal item = new ChoiceBoxItemInternal(itemText,obj);
		insert(index, item);
	}
	@Override
	public void insert(int index, Object obj)
	{
		// Bare objects are stored as given, so getObject returns them and their toString is
		// displayed.
		adapter.insert(obj,index);
	}
	@Override
	public int append(String itemText, Object obj)
	{
		if(itemText==null && obj!=null)
		{
			// only an object was supplied - force the string to be the toString() of the object
			itemText = obj.toString();
		}
		ChoiceBoxItemInternal item = new ChoiceBoxItemInternal(itemText,obj);
		return(append(item));
	}
	@Override
	public int append(Object obj)
	{
		adapter.add(obj);
		return(adapter.getCount()-1);
	}
	@Override
	public void delete(int index)
	{
		if(index>=0 && index<adapter.getCount())
		{
			Object item = adapter.getItem(index);
			// ArrayAdapter.remove drops the first element equal to the one fetched; pairs use
			// identity equality, so the pair at index is the one removed.
			adapter.remove(item);
		}
	}
	@Override
	public void deleteAll()
	{
		adapter.clear();
	}
	@Override
	public int getSelectedIndex()
	{
		// With nothing selected the Spinner reports AdapterView.INVALID_POSITION (-1), which
		// getSelectedObject and getSelectedString turn into null through the range check.
		return(spinner.getSelectedItemPosition());
	}
	@Override
	public Object getSelectedObject()
	{
		return(getObject(getSelectedIndex()));
	}
	@Override
	public String getSelectedString()
	{
		return(getString(getSelectedIndex()));
	}
	@Override
	public Object getObject(int index)
	{
		if(index>=0 && index<adapter.getCount())
		{
			Object item = (Object)adapter.getItem(index);
			return (item instanceof ChoiceBoxItemInternal) ? ((ChoiceBoxItemInternal)item).data : item;
		}
		return(null);
	}
	@Override
	public String getString(int index)
	{
		Object item = (index>=0 && index<adapter.getCount()) ? (Object)adapter.getItem(index) : null;
		return( item==null ? null : item.toString() );
	}
	@Override
	public boolean isEnabled()
	{
		return(spinner.isEnabled());
	}
	@Override
	public void setEnabled(boolean bEnable)
	{
		spinner.setEnabled(bEnable);
	}
	@Override
	public void setSelectedIndex(int index)
	{
		if(index>=0 && index<adapter.getCount())
		{
			spinner.setSelection(index);
		}
	}
	@Override
	public int size()
	{
		return(adapter.getCount());
	}
	@Override
	public boolean hasFocus()
	{
		return(spinner.hasFocus());
	}
	@Override
	public boolean requestFocus()
	{
		return(spinner.requestFocus());
	}
	@Override
	public boolean isVisible()
	{
		return(spinner.getVisibility()==View.VISIBLE);
	}
	@Override
	public void setVisible(boolean bVisible)
	{		
		spinner.setVisibility(bVisible ? View.VISIBLE : View.GONE);
	}	
}
