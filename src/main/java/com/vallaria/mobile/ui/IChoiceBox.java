package com.vallaria.mobile.ui;

/**
 * Drop-down list. Each entry is a bare object or a text/data pair; getObject returns the data of
 * a pair and getString the displayed text.
 */
public interface IChoiceBox extends IFocusable, IVisibility
{
	public int append(Object obj);
	public int append(String itemText, Object obj);
	public void insert(int index, Object obj);
	public void insert(int index, String itemText, Object obj);
	public void delete(int index);
	public void deleteAll();
	public Object getObject(int index);
	public String getString(int index);
	public int getSelectedIndex();
	public Object getSelectedObject();
	public String getSelectedString();
	public void setSelectedIndex(int index);
	public int size();
	public boolean isEnabled();
	public void setEnabled(boolean bEnable);
}
