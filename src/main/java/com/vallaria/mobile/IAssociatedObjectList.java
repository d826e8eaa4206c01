/*
 * Indexed list of objects that can be appended, replaced or inserted at a position, and that
 * reports its size.
 */
package com.vallaria.mobile;

public interface IAssociatedObjectList 
{
	public Object getObject(int index);
	public int append(Object object);
	public void set(int index, Object object);
	public void insert(int index, Object object);
	public int size();
}
