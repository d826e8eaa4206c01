package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Types;

import java.util.Date;
import java.util.Vector;

/**
* Container for item data in an EcList for text and 
* miscellaneous extra info.
*
* Allows for multiple columns of text.
*/
public class EcListItem implements Comparable 
{
	public static final Class type = EcListItem.class;

	/*
	 * Compare type identifiers
	 */
	public static final int COMPARE_TYPE_STRING = 0;
	public static final int COMPARE_TYPE_DOUBLE = 1;	
	
	
	
	public String[] text;
	public int intData;
	public Object objData;
	
	//Arbitrary value to use for comparing - Object allows using a value that is anything that can be compared to another value of the same class
	public Object compareValue;
	
	public boolean bChecked = false;	// convenience for using for indicating state for multi-select items


	/**
	* Creates a single-column item with both an integer and object data
	* values. Use the <code>intData</code> value to store the index of
	* this object in a Vector, and use the <code>objData</code>to store
	* the object.
	*
	* @param text Text to display for this item
	* @param intData Integer data associated with this item
	* @param objData Object data associated with this item
	* 
	*/
	public EcListItem(String text, int intData, Object objData)
	{
		this(new String[] { text }, intData, objData);
	}
	
	/**
	* Creates a multi-column item with both an integer and object data
	* values. Use the <code>intData</code> value to store the index of
	* this object in a Vector, and use the <code>objData</code>to store
	* the object.
	*
	* @param text Text to display for this item
	* @param intData Integer data associated with this item
	* @param objData Object data associated with this item
	* 
	*/
	public EcListItem(String text[], int intData, Object objData)
	{
		this.text = text;
		this.intData = intData;
		this.objData = objData;
	}

	
	public void clearText(boolean bAll) {
		int iLen = EcUtil.arrayLength(this.text);
		// With bAll false, column 0 keeps its text and only the later columns are blanked.
		int iStart = (bAll) ? 0 : 1;
		for (int i = iStart; i < iLen; i++) {
			this.text[i] = "";
		}
	}

	public String toString() {
		int iLen = EcUtil.arrayLength(this.text);
		String strResult = "";
		for (int i = 0; i < iLen; i++) {
			strResult = concat(this, strResult, i);
		}
		return strResult;
	}

	public String getText(int iCol) {
		if (this.text != null) {
			int iLen = EcUtil.arrayLength(this.text);
			if (iCol >= 0 && iCol < iLen && this.text[iCol] != null) {
				return this.text[iCol];
			}
		}
		return "";
	}


	/**
	* Returns the string formed by concatenating each column of this item 
	* as separated by spaces from the 'iStart' index column to the 
	* 'iEnd' index column. 
	* Note that iEnd must be no less than iStart
	*/
	public String getText(int iStart, int iEnd) {
		String strResult = "";
		// Indexes outside the text array are skipped by concat(), so any range is safe to pass. A
		// range with iEnd below iStart yields "".
		for (int i = iStart; i <= iEnd; i++) {
			strResult = concat(this, strResult, i);
		}
		return strResult;
	}

	protected static String concat(EcListItem item, String strResult, int iIndex) {
		if (strResult == null) {
			strResult = "";
		}
		if (item != null && iIndex >= 0 && iIndex < EcUtil.arrayLength(item.text) && 
				!EcUtil.isNullEmpty(item.text[iIndex])) {
			// Adds at most one space between columns, and none after a trailing space or newline.
			// Null or empty columns are skipped. Example: {"A", "", "B"} gives "A B".
			if (strResult.length() > 0 && !strResult.endsWith(" ") && !strResult.endsWith("\n")) {
				strResult += " ";
			}
			strResult += item.text[iIndex];
		}
		return strResult;
	}

	
	/**
	 * Gets the string value to use for comparing items.
	 * @param item the EcListItem item to examine; may be null
	 * @return the string to compare on, or null if 'item' is null;
	 * 	if compareValue is an array of integers, it identifies the
	 * 	text columns to use, otherwise toString() is used.
	 */
	protected static String getCompareString(EcListItem item){
		if(item != null){
			if(EcUtil.isInstanceOf(Types.intArray_t, item.compareValue)){
				// Build String out of all (non-empty) elements indicated in compareValue (which must be array of integer column indexes)
				int[] iCols = (int[])item.compareValue;
				int iLen = EcUtil.arrayLength(item.text);
				int iNumCols = EcUtil.arrayLength(iCols);
				// Starts as null so that an int[] naming no column in range returns null. concat()
				// turns null into "" on the first column it accepts.
				String strVal = null;
				for (int i = 0; i < iNumCols; i++) {
					int iIndex = iCols[i];
					if (iIndex >= 0 && iIndex < iLen) {
						strVal = concat(item, strVal, iIndex);
					}
				}
				return strVal;
			}
			else{
				// By default, return toString()
				return item.toString();
			}
		}
		return null;
	}
	
	/**
	 * Compare this item to 'obj'.
	 * If 'obj' is an EcListItem, then the comparison is based on values of 
	 * 	this item's compareValue field and 'obj' compareValue field:
	 * 		If both are integer arrays, compare the column strings
	 * 			built by getCompareString,
	 * 		If both objects' compareValue fields are instances of Double,
	 * 			compare by Double values,
	 * 		If both objects' compareValue fields are instances of Date,
	 * 			compare by Date values.
	 * If 'obj' is a String, it is compared to this item's compare string.
	 * If 'obj' is a Double or Date and this item's compareValue has the
	 * 	same type, the two values are compared.
	 * Any other type of 'obj' throws an IllegalArgumentException.
	 * 	
	 * Postcondition: if the comparison value cannot be ascertained,
	 * 	-1 is returned.
	 * See Comparable.compareTo for description of return value.
	 */
	public int compareTo(Object obj) {
		// Stays -1 when the two compareValues differ in type, or when either compare string is
		// null. Such items compare as less than each other in both directions.
		int iComp = -1;	//default
		if (EcUtil.isInstanceOf(type, obj)) {
			EcListItem item = (EcListItem) obj;
			if (EcUtil.isInstanceOf(Types.intArray_t, this.compareValue) &&
					EcUtil.isInstanceOf(Types.intArray_t, item.compareValue)) {
				// Build String out of all (non-empty) elements indicated in compareValue (which must be array of integer column indexes)
				String strVal = EcListItem.getCompareString(this);
				String strValItem = EcListItem.getCompareString(item);
				if (strVal != null && strValItem != null) {
					iComp = strVal.compareTo(strValItem);
				}
			}
			else if (EcUtil.isInstanceOf(Types.Double_t, this.compareValue) &&
					EcUtil.isInstanceOf(Types.Double_t, item.compareValue)) {
				iComp = ((Double) this.compareValue).compareTo((Double) item.compareValue);
			}
			else if (EcUtil.isInstanceOf(Types.Date_t, this.compareValue)
				&& EcUtil.isInstanceOf(Types.Date_t, item.compareValue)) {
				iComp = ((Date) this.compareValue).compareTo((Date) item.compareValue);
			}
		}
		else if (EcUtil.isInstanceOf(Types.String_t, obj)) {
			String strVal = EcListItem.getCompareString(this);
			if (strVal != null) {
				iComp = strVal.compareTo((String) obj);
			}
		}
		else if (EcUtil.isInstanceOf(Types.Double_t, obj)) {
			if (EcUtil.isInstanceOf(Types.Double_t, this.compareValue)) {
				iComp = ((Double) this.compareValue).compareTo((Double) obj);
			}
		}
		else if (EcUtil.isInstanceOf(Types.Date_t, obj)) {
			if (EcUtil.isInstanceOf(Types.Date_t, this.compareValue)) {
				iComp = ((Date) this.compareValue).compareTo((Date) obj);
			}
		}
		else {
			throw new IllegalArgumentException("Parameter is not an "
					+ "instance of EcListItem, String, Double, or Date");
		}
		return iComp;
	}
	
	
	/**
	 * Gets the array of the checkbox items' states for the given list.
	 * Precondition: 'lst' must contain checkbox button items
	 * @return an array of boolean values with indexes that correspond to a index 
	 * 		of the given list
	 */
	public static boolean[] getCheckStates(Vector lst) {
		if (lst != null) {
			// Entries that are not EcListItems report false, so the result always has the same
			// length as the list.
			boolean[] bChecked = new boolean[lst.size()];
			for (int i = 0; i < lst.size(); i++) {
				Object obj = lst.elementAt(i);
				if (EcUtil.isInstanceOf(type, obj)) {
					bChecked[i] = ((EcListItem) obj).bChecked;
				}
				else {
					bChecked[i] = false;
				}
			}
			return bChecked;
		}
		return null;
	}


	/**
	 * Sets the checkbox button items' states to the given state for as many
	 * items as the smaller of the two parameters contain.
	 * Precondition: 'lst' must contain checkbox button items
	 */
	public static void restoreCheckStates(Vector lst, boolean[] bChecked) {
		if (lst != null && bChecked != null) {
			// Extra list entries or extra flags beyond the shorter length are left untouched.
			int iLen = Math.min(lst.size(), EcUtil.arrayLength(bChecked));
			for (int i = 0; i < iLen; i++) {
				Object obj = lst.elementAt(i);
				if (EcUtil.isInstanceOf(type, obj)) {
					((EcListItem) obj).bChecked = bChecked[i];
				}
			}
		}
	}
}
