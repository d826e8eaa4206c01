package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Types;

import java.util.Vector;

public class Dictionary {

	// Data member declarations

	public static final int NAME = 0;
	public static final int ADDRESS = 1;
	public static final int CITY = 2;
	public static final int STATE = 3;
	public static final int ZIP = 4;
	public static final int DISPATCH_ZONE = 5;
	public static final int SERVICE = 6;
	public static final int LABEL_AUTH = 7;
	public static final int LABEL_ALIAS = 8;
	public static final int LABEL_OTHER_REF = 9;

	/**
	 * Must equal the count of type ids above, which run 0 to 9.
	 */
	public static final int NUM_TYPES = 10;

	public static final String DEFAULT_DELIMITER = "|";


	// Singleton instance
	private static Dictionary singleton;


	// Data containers - using Vectors for String data and special hybrid
	// containers for paired key-string data

	private Vector vName = new Vector();
	private Vector vAddress = new Vector();
	private Vector vCity = new Vector();
	private Vector vState = new Vector();
	private Vector vZip = new Vector();
	private Vector vDispatchZone = new Vector();
	private Vector vService = new Vector();

	private SparseArray aLabelAuth = new SparseArray();
	private SparseArray aLabelAlias = new SparseArray();
	private SparseArray aLabelOtherRef = new SparseArray();


	// Methods


	/**
	* Constructor hidden - use singleton accessor
	*/
	private Dictionary() {
	}


	/**
	* Returns the singleton instance of the Dictionary.
	*/
	public static Dictionary getInstance() {
		if (singleton == null) {
			singleton = new Dictionary();
		}
		return singleton;
	}


	/**
	* Private - accesses the data storage container for the requested type
	* and returns it as an Object.
	* 
	* Postcondition: if the requested type is not supported, an error
	*  message is printed to stderr and null is returned.
	*/
	private Object selectDataStore(int iType) {
		// Stays null for an unsupported type, so callers must tolerate a null store.
		Object storage = null;	//default
		switch(iType) {
			case NAME:
				storage = vName;
				break;
			case ADDRESS:
				storage = vAddress;
				break;
			case CITY:
				storage = vCity;
				break;
			case STATE:
				storage = vState;
				break;
			case ZIP:
				storage = vZip;
				break;
			case DISPATCH_ZONE:
				storage = vDispatchZone;
				break;
			case SERVICE:
				storage = vService;
				break;
			case LABEL_AUTH:
				storage = aLabelAuth;
				break;
			case LABEL_ALIAS:
				storage = aLabelAlias;
				break;
			case LABEL_OTHER_REF:
				storage = aLabelOtherRef;
				break;
			default:
				EcUtil.printlnErr("Dictionary type " + iType + " not supported");
		}
		return storage;
	}


	/**
	* Private - parses values out of the given data using the provided
	* delimiter into a list (array) of strings and returns the resulting list.
	* A single trailing delimiter is dropped if the data ends with the
	* delimiter.
	* 
	* Precondition: 'delimiter' cannot be null or empty.
	*/
	private String[] parseValues(String data, String delimiter) {
		// The whole trailing delimiter is removed, whatever its length. For example,
		// "a|b|" becomes "a|b" before splitting.
		String modData = data;
		if (modData.endsWith(delimiter)) {
			modData = modData.substring(0, modData.length() - delimiter.length());
		}
		return EcUtil.sSplit(modData, delimiter);
	}


	/**
	* Reads and parses the given data into discrete strings as separated by
	* the default delimiter.  For each string, inserts it into the end of
	* the data store for the requested type.
	*/
	public void add(int iType, String data) {
		add(iType, data, DEFAULT_DELIMITER);
	}


	/**
	* Reads and parses the given data into discrete strings as separated by
	* the given delimiter.  For each string, inserts it into the end of the
	* data store for the requested type.
	*/
	public void add(int iType, String data, String delimiter) {
		// Retrieve data store for given index
		Object storage = selectDataStore(iType);
		add(storage, data, delimiter);
	}


	/**
	* Private - helper method to avoid code duplication
	*/
	private void add(Object storage, String data, String delimiter) {
		// Split into list of values for inserting into the container
		String values[] = parseValues(data, delimiter);

		int numValues = EcUtil.arrayLength(values);
		if (numValues > 0) {
			// Insert the values into the data store according to the type
			if (EcUtil.isInstanceOf(Types.Vector_t, storage)) {
				for (int i = 0; i < numValues; i++) {
					((Vector) storage).addElement(values[i]);
				}
			}
			else if (EcUtil.isInstanceOf(SparseArray.type, storage)) {
				// load() erases, so the pairs already held are loaded again ahead of the new ones
				String held = ((SparseArray) storage).persist(delimiter);
				((SparseArray) storage).load((held.length() > 0) ? parseValues(held + delimiter + data, delimiter) : values, SparseArray.DEFAULT_DELIMITER);
			}
		}
	}


	/**
	* Returns the value associated with the given index according to the given
	* type.  For Vector-based containers, the index corresponds to the element
	* index in the container; for SparseArray-based, the index corresponds to
	* the key associated with the value being sought.
	*/
	public String get(int iType, int index) {
		Object storage = selectDataStore(iType);
		if (EcUtil.isInstanceOf(Types.Vector_t, storage)) {
			// Out-of-range indexes yield "" rather than throwing.
			return get((Vector) storage, index);
		}
		else if (EcUtil.isInstanceOf(SparseArray.type, storage)) {
			// A missing key or a non-String value falls through and returns "".
			Object obj = ((SparseArray) storage).getValue(index);
			if (EcUtil.isInstanceOf(Types.String_t, obj)) {
				return (String) obj;
			}
		}
		return "";
	}


	/**
	* Returns the value associated with the given index according to the given
	* type.  For Vector-based containers, the index corresponds to the element
	* index in the container; for SparseArray-based, the index corresponds to
	* the key associated with the value being sought.
	*/
	public String get(int iType, String index) {
		try {
			return get(iType, Integer.parseInt(index));
		}
		catch (NumberFormatException nfe) {
			// A non-numeric index is reported and treated like a missing entry.
			nfe.printStackTrace();
		}
		return "";
	}


	/**
	* Returns the requested value from the given vector if available; returns
	* an empty string otherwise.
	*/
	private String get(Vector v, int index) {
		if (index >= 0 && index < v.size()) {
			return (String) v.elementAt(index);
		}
		return "";
	}


	/**
	* Determines whether the specified data storage type contains at least one
	* item.
	*/
	public boolean hasItems(int iType) {
		Object storage = selectDataStore(iType);
		if (EcUtil.isInstanceOf(Types.Vector_t, storage)) {
			return ((Vector) storage).size() > 0;
		}
		else if (EcUtil.isInstanceOf(SparseArray.type, storage)) {
			return EcUtil.arrayLength(((SparseArray) storage).values) > 0;
		}
		else {
			return false;
		}
	}


	/**
	* Returns a string representing the data stored in for the given type.  
	* All contained strings will be delimited by the default delimiter.
	*/
	public String persist(int iType) {
		return persist(iType, DEFAULT_DELIMITER);
	}


	/**
	* Returns a string representing the data stored in for the given type.  
	* All contained strings will be delimited by the given delimiter.
	*/
	public String persist(int iType, String delimiter) {
		Object storage = selectDataStore(iType);
		if (EcUtil.isInstanceOf(Types.Vector_t, storage)) {
			// An empty Vector persists as "". Values that contain the delimiter split into extra
			// entries when added back.
			return persist((Vector) storage, delimiter);
		}
		else if (EcUtil.isInstanceOf(SparseArray.type, storage)) {
			return ((SparseArray) storage).persist(delimiter);
		}
		return "";
	}


	/**
	* Returns a string that concatenates all the values in the container
	* and separated by the given delimiter.
	*
	* NOTE: Any delimeter that was used when the container was created if any
	* 	is lost.
	*/
	private String persist(Vector v, String delimiter) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			if (i > 0) {
				sb.append(delimiter);
			}
			sb.append((String) v.elementAt(i));
		}
		return sb.toString();
	}


	/**
	* Clears the storage for the specified type.
	*/
	public void clear(int iType) {
		Object storage = selectDataStore(iType);
		if (EcUtil.isInstanceOf(Types.Vector_t, storage)) {
			((Vector) storage).removeAllElements();
		}
		else if (EcUtil.isInstanceOf(SparseArray.type, storage)) {
			((SparseArray) storage).clear();
		}
	}


	/**
	* Clears the storage for each of the specified types.
	*/
	public void clear(int iTypes[]) {
		int iLen = EcUtil.arrayLength(iTypes);
		for (int i = 0; i < iLen; i++) {
			clear(iTypes[i]);
		}
	}


	/**
	* Clears storage for all types.
	*/
	public void clear() {
		clear(NAME);
		clear(ADDRESS);
		clear(CITY);
		clear(STATE);
		clear(ZIP);
		clear(DISPATCH_ZONE);
		clear(SERVICE);
		clear(LABEL_AUTH);
		clear(LABEL_ALIAS);
		clear(LABEL_OTHER_REF);
	}


	/**
	* Prints debug information for the specified dictionary type.
	*/
	public void debugPrint(int iType) {
		// Display name of the dictionary type
		String strName = "";

		switch (iType) {
			case NAME:
				strName = "NAME";
				break;
			case ADDRESS:
				strName = "ADDRESS";
				break;
			case CITY:
				strName = "CITY";
				break;
			case STATE:
				strName = "STATE";
				break;
			case ZIP:
				strName = "ZIP";
				break;
			case DISPATCH_ZONE:
				strName = "DISPATCH_ZONE";
				break;
			case SERVICE:
				strName = "SERVICE";
				break;
			case LABEL_AUTH:
				strName = "LABEL_AUTH";
				break;
			case LABEL_ALIAS:
				strName = "LABEL_ALIAS";
				break;
			case LABEL_OTHER_REF:
				strName = "LABEL_OTHER_REF";
				break;
			default:
				EcUtil.printlnErr("Dictionary type " + iType + " not supported");
				return;
		}

		Object storage = selectDataStore(iType);
		if (EcUtil.isInstanceOf(Types.Vector_t, storage)) {
			Vector v = (Vector) storage;
			EcUtil.print("Dictionary: " + strName + ": " + v.size() +
					" elements:");
			for (int i = 0; i < v.size(); i++) {
				// Starts a new line every ten entries to keep the output readable.
				if (i % 10 == 0) {
					EcUtil.println();
					EcUtil.print(" ");
				}
				EcUtil.print(" " + i + ":'" + v.elementAt(i) + "'");
			}
		}
		else if (EcUtil.isInstanceOf(SparseArray.type, storage)) {
			SparseArray sa = (SparseArray) storage;
			int numKeys = EcUtil.arrayLength(sa.keys);
			int numValues = EcUtil.arrayLength(sa.values);
			EcUtil.print("Dictionary: " + strName + ": " + numKeys + " keys, "
					+ numValues + " values:");
			int iMax = Math.max(numKeys, numValues);
			for (int i = 0; i < iMax; i++) {
				if (i % 10 == 0) {
					EcUtil.println();
					EcUtil.print(" ");
				}
				// "OVERFLOW" marks an index that exists in only one of the two arrays.
				String strKey = (i < numKeys) ? EcUtil.valueOf(sa.keys[i]) :
						"OVERFLOW";
				String strValue = "OVERFLOW";
				if (i < numValues) {
					if (sa.values[i] == null) {
						strValue = "NULL";
					}
					else if (EcUtil.isInstanceOf(Types.String_t, sa.values[i])) {
						strValue = "'" + ((String) sa.values[i]) + "'";
					}
					else {
						strValue = sa.values[i].toString();
					}
				}
				EcUtil.print(" " + i + ": key=" + strKey + ", value=" +
						strValue);
			}
		}
		EcUtil.println();
	}


	private boolean isSparseArray(int iType) {
		// Must name the same types that selectDataStore() maps to a SparseArray.
		return (iType == LABEL_AUTH || iType == LABEL_ALIAS ||
				iType == LABEL_OTHER_REF);
	}


	private boolean isVector(int iType) {
		// Must name the same types that selectDataStore() maps to a Vector.
		return (iType == NAME || iType == ADDRESS || iType == CITY ||
				iType == STATE || iType == ZIP || iType == DISPATCH_ZONE ||
				iType == SERVICE);
	}


	/**
	* Private static inner class for storing String data in an array
	* that is index by arbitrary integer keys.  This is useful if there are
	* integer keys that are not consecutive; in that case an array of strings
	* will contain a number of unused elements between consecutive keys, where
	* as using this class only uses elements that are associated with the
	* given keys.
	*/
	private static class SparseArray {

		/**
		* Default delimiter used for parsing and persisting data.
		*/
		public static final String DEFAULT_DELIMITER = "!";

		/**
		* Public type object for use with EcUtil.isinstanceOf(Object, Object).
		*/
		public static final Class type = SparseArray.class;

		/**
		* Array of the arbitrary integer keys.
		*/
		public int keys[];

		/**
		* Values associated with each of the corresponding keys.
		*/
		public Object values[];

		/**
		* Delimiter separating keys from values, saved for persisting.
		*/
		public String delimiter = DEFAULT_DELIMITER;


		// Constructors

		/**
		* Construct an empty array.
		*/
		public SparseArray() {
		}


		/**
		* Construct an array initialized with the given string.
		* Precondition: 'data' must follow the format that would be
		*  generated by persist(String)
		* Precondition: 'delimiter' cannot be null or empty
		*/
		public SparseArray(String data[], String delimiter) {
			load(data, delimiter);
		}


		/**
		* Construct an array initialized with the given string and using
		* the default delimiter for separating values during parsing.
		* Precondition: 'data' must follow the format that would be
		*  generated by persist(String)
		*/
		public SparseArray(String data[]) {
			this(data, DEFAULT_DELIMITER);
		}


		// Methods

		/**
		* Parses the given data according to the given delimiter and inserts
		* each associated value at the corresponding key in the array, with
		* keys kept in ascending order.
		* Precondition: 'data' must follow the format that would be
		*  generated by persist(String)
		* Precondition: 'delimiter' cannot be null or empty
		* Postcondition: The previous contents of the array are erased.
		* Postcondition: If an exception occurs, only partial data is loaded.
		* Postcondition: The delimiter is saved for use when persisting.
		*/
		public void load(String data[], String delimiter) {
			int iAllocated = EcUtil.arrayLength(data);

			// Re-allocate arrays to store new data
			keys = new int[iAllocated];
			values = new Object[iAllocated];

			// Store delimiter for parsing and persisting
			this.delimiter = delimiter;

			// Last inserted key; starts at the lowest possible value so the
			// first key is always appended directly
			int iInsertHint = Integer.MIN_VALUE;

			// Initialize all keys to largest value found in a signed integer
			// in order to support binary search
			for (int i = 0; i < iAllocated; i++) {
				// Slots not yet filled hold MAX_VALUE so that they sort above every real key. If
				// parsing aborts part way, the remaining slots keep MAX_VALUE keys and null
				// values, and they still count in hasItems() and persist().
				keys[i] = Integer.MAX_VALUE;
			}

			// Parse each value from the given data
			for (int i = 0; i < iAllocated; i++) {
				try {
					String parts[] = EcUtil.sSplit(data[i], delimiter);
					int key = Integer.parseInt(parts[0]);
					String value = parts[1];
					// Keys equal to the last one are appended directly, so duplicate keys are all
					// kept side by side.
					if (key >= iInsertHint) {
						// Common case - can insert immediately (ie. without
						// checking current contents) since key is not lower
						// than the last one inserted and found keys are
						// always in ascending order
						keys[i] = key;
						values[i] = value;
					}
					else {
						// Less common case - 
						// Key is lower than last found - find proper insertion
						// point for new key; return value will either be
						// the index where the key was found or the negative
						// of the insertion point - 1;
						// Note semantics of binarySearch are to search the
						// range [from, to), so 'to' is awkwardly one past the
						// provided index - also note we already know the items
						// in the array are in ascending order
						int iInsert = EcUtil.binarySearch(keys, 0, i, key);
						if (iInsert < 0) {
							// x ^ -1 equals -x - 1, turning binarySearch's -(insertion point) - 1
							// back into the insertion point. For example, -2 becomes 1.
							iInsert = iInsert ^ (-1); //convert to insert index
						}

						// Move all existing entries at or past the insertion
						// point up to make space for new key-value pair
						for (int j = i; j > iInsert; j--) {
							keys[j] = keys[j-1];
							values[j] = values[j-1];
						}

						// Insert new key-value pair in sorted order
						keys[iInsert] = key;
						values[iInsert] = value;
					}
					// After a shift, keys[i] is the largest key loaded so far, so the next
					// ascending key can still be appended directly. In the 5, 9, 7 example, the
					// hint stays 9.
					iInsertHint = keys[i];
				}
				catch (Exception e) {
					e.printStackTrace();
					EcUtil.println("Dictionary.SparseArray(): " +
							"Error setting value: data[" + i + "]=\"" +
							data[i] + "\"");
					EcUtil.println("Dictionary.SparseArray(): Aborting remaining " +
							(iAllocated - i) + " keys");
					// Parsing stops at the first malformed entry, such as one with no delimiter or
					// a non-numeric key. Entries before it stay loaded.
					break;
				}
			}
		}


		/**
		* Retrieves the value associated with the given key from the array.
		*/
		public Object getValue(int key) {
			// Binary search requires keys in ascending order, which load() maintains.
			int index = EcUtil.binarySearch(keys, 0, EcUtil.arrayLength(keys), key);
			if (index >= 0) {
				return values[index];
			}
			return null;
		}


		/**
		* Sets the given value to the element associated with the given key
		* if found in the array.
		* Precondition: the keys in the array must be sorted in ascending
		* 	order.
		*/
		private void setValue(int key, Object value) {
			int index = EcUtil.binarySearch(keys, 0, EcUtil.arrayLength(keys), key);
			if (index >= 0) {
				values[index] = value;
			}
		}


		/**
		* Returns a string that represents the contents of the array as if it
		* were a collection of key-value pair strings separated by the given
		* delimiter (or the dictionary's default delimiter if none is given).
		* The keys and values are further separated by the delimiter saved
		* when the data was loaded.
		*/
		public String persist(String delimiter) {
			// Delimiter string for separating "key-value" strings
			if (EcUtil.isNullEmpty(delimiter)) {
				// A null or empty delimiter falls back to the Dictionary's "|" rather than this
				// class's "!".
				delimiter = Dictionary.DEFAULT_DELIMITER;
			}

			StringBuffer sb = new StringBuffer();
			// Only indices present in both arrays are written.
			int iLen = EcUtil.arrayLength(keys);
			int iLen2 = EcUtil.arrayLength(values);
			int iLenMin = Math.min(iLen, iLen2);
			for (int i = 0; i < iLenMin; i++) {
				if (i > 0) {
					sb.append(delimiter);
				}
				sb.append(keys[i]);
				// The pairs use the delimiter saved by load(), so persisted output can be fed back
				// through add() with the same outer delimiter.
				sb.append(this.delimiter);
				// StringBuffer.append(Object) writes "null" for a null value.
				sb.append(values[i]);	// NOTE: uses toString()
			}
			return sb.toString();
		}


		/**
		* Removes all stored data from internal containers.
		* Postcondition: associated delimiter is set to default.
		*/
		public void clear() {
			keys = null;
			values = null;
			delimiter = DEFAULT_DELIMITER;
		}

	}
}
