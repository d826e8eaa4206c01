/*
 * Holds a stop address whose parts may be stored inline or only as Dictionary pointers, and gives
 * them back as display text and parsed pieces. Each getter returns its string if set, else looks
 * up its pointer in a table chosen by a fixed index per part. Name normalization and street number
 * and name extraction use two regular expressions. These are created through Factory on first use
 * and kept in static fields shared by all instances. If creating either one fails, it stays null
 * and is retried on the next call.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;
import com.vallaria.mobile.Types;

/**
 * Each part is held either as a string or as a pointer into Dictionary; a non-null string always
 * takes precedence over its pointer.
 */
public class Address {
    /**
     * Both caches are shared across instances and filled lazily by getNormalizedName and
     * getAddrSubMatch.
     */
    protected static IRegularExpression regExpName = null;
    protected static IRegularExpression regExpAddress = null;

    protected String name;
		protected int namePointer = -1;

    protected String address;
		protected int addressPointer = -1;
    protected String city;
		protected int cityPointer = -1;
    protected String state;
		protected int statePointer = -1;
    protected String zip;
		protected int zipPointer = -1;
    protected String dispatchZone;
		protected int dispatchZonePointer = -1;

		/**
		 * Leaves every string null and every pointer -1, so each getter falls through to a
		 * Dictionary lookup with pointer -1.
		 */
		protected Address() {
		    name = null;
		    namePointer = -1;
		    address = null;
		    addressPointer = -1;
		    city = null;
		    cityPointer = -1;
		    state = null;
		    statePointer = -1;
		    zip = null;
		    zipPointer = -1;
		    dispatchZone = null;
		    dispatchZonePointer = -1;
		}

    public Address(int namePtr, String nameS, int addressPtr, String addressS,
			int cityPtr, String cityS, int statePtr, String stateS,
			int zipPtr, String zipS, int dispZonePtr, String dispZoneS ) {
			
        this.namePointer = namePtr;      	this.name = nameS;
        this.addressPointer = addressPtr;	this.address = addressS;
        this.cityPointer = cityPtr;     	this.city = cityS;
        this.statePointer = statePtr;   	this.state = stateS;
        this.zipPointer = zipPtr;      		this.zip = zipS;
        this.dispatchZonePointer = dispZonePtr;	this.dispatchZone = dispZoneS;
		}

	/**
	 * Parses the pointer strings; a non-integer pointer becomes -1.
	 */
	public Address( String namePtr, String nameS, String addressPtr, String addressS,
		String cityPtr, String cityS, String statePtr, String stateS,
		String zipPtr, String zipS, String dispZonePtr, String dispZoneS ) {

		this(
			parsePointer("namePointer", namePtr),      	nameS,
        	parsePointer("addressPointer", addressPtr),	addressS,
        	parsePointer("cityPointer", cityPtr),     	cityS,
        	parsePointer("statePointer", statePtr),   	stateS,
        	parsePointer("zipPointer", zipPtr),      	zipS,
        	parsePointer("dispatchZonePointer", dispZonePtr), dispZoneS );
	}

	/**
	 * Any unparsable value gives -1, including null, since Integer.parseInt throws
	 * NumberFormatException for it. The error is logged with the field name and value.
	 */
	protected static int parsePointer(String msg, String val) {
		int ptr = -1;
		
		try {
			ptr = Integer.parseInt(val);
		} 
		catch (NumberFormatException x) {
			EcUtil.printlnErr("Address.parsePointer(): " + msg + "  is non-integer: \"" + val + "\"");
			x.printStackTrace();
		}

		return ptr;
	}

    public String getName() {
        if (name != null) {
			return name;
		}

        return Dictionary.getInstance().get(0, namePointer);
    }
    public String getAddress() {
        if (address != null) {
			return address;
		}

        return Dictionary.getInstance().get(1, addressPointer);
    }
    public String getCity() {
        if (city != null) {
			return city;
		}

        return Dictionary.getInstance().get(2, cityPointer);
    }
    public String getState() {
        if (state != null) {
			return state;
		}

        return Dictionary.getInstance().get(3, statePointer);
    }
    public String getZip() {
        if (zip != null) {
			return zip;
		}

        return Dictionary.getInstance().get(4, zipPointer);
    }
	public String getDispatchZone() {
        if (dispatchZone != null) {
			return dispatchZone;
		}

		return Dictionary.getInstance().get(5, dispatchZonePointer);
	}

    /**
     * Joins the trimmed address, city and zip with ", ", skipping empty parts; state and dispatch
     * zone are never included. For example, an empty address, city "Oak Town" and zip "12345" give
     * "Oak Town, 12345".
     */
    public String getAddrString() {
		StringBuffer value = new StringBuffer();

		String component = getAddress().trim();
		if (component.length() > 0) {
			value.append(component);
		}

		component = getCity().trim();
		if (component.length() > 0) {
			if (value.length() > 0) {
				value.append(", ");
			}

			value.append(component);
		}

		component = getZip().trim();
		if (component.length() > 0) {
			if (value.length() > 0) {
				value.append(", ");
			}

			value.append(component);
		}

		return value.toString();
    }

	/**
	 * Strip off: the, a
	 */
    public String getNormalizedName(IApplication app) {
		// Upper-casing first lets the pattern match only the capital articles THE and A. Sub-match
		// 3 is the text after any leading "THE " or "A " runs, so "The Acme" becomes "ACME". A
		// word like "THEATER" stays whole, because the article needs whitespace after it.
		String normalName = getName().toUpperCase();

		if (regExpName == null) {
			try {
				regExpName = (IRegularExpression) Factory.getInstance(app.getPlatform(),
					Types.IRegularExpression_t);
				if (regExpName != null) {
					regExpName.compile("((THE|A)?\\s+)*(.+)");
				}
			}
			catch (Exception x) {
				x.printStackTrace();
			}
		}

		if (regExpName != null) {
			IRegularExpressionMatch match = regExpName.match(normalName);
			if (match != null) {
				normalName = match.getSubMatch(3);
			}
		}

		return normalName.trim();
	}

	/**
	 * @return null if unable to create / compile expression OR can't find match
	 */
	protected String getAddrSubMatch(IApplication app, int subMatch) {
		String result = null;

		if (regExpAddress == null) {
			try {
				regExpAddress = (IRegularExpression) Factory.getInstance(app.getPlatform(),
					Types.IRegularExpression_t);
				if (regExpAddress != null) {
					regExpAddress.compile("((\\d+[-\\d+]*)(\\s+\\d\\/\\d|\\s*[A-DF-MO-RT-VX-Za-df-mo-rt-vx-z]?)?\\s+)?(.+)");
				}
			}
			catch (Exception x) {
				x.printStackTrace();
			}
		}

		if (regExpAddress != null) {
			String addrLine = getAddress();
			if (addrLine != null) {
				IRegularExpressionMatch match = regExpAddress.match(addrLine.trim());
				if (match != null) {
					result = match.getSubMatch(subMatch);
				}
			}
		}

		return result;
	}

	public String getStreetNumber(IApplication app) {
		return getStreetNumber(app, true);
	}

	/**
	 * isFullMatch picks sub-match 1, which keeps the suffix, over sub-match 2, the bare number. An
	 * address with no leading number yields "".
	 */
	public String getStreetNumber(IApplication app, boolean isFullMatch) {
		String streetNumber = getAddrSubMatch(app, isFullMatch ? 1 : 2);
		if (streetNumber == null) {
			return "";
		}

		return streetNumber.trim();
	}

	public String getStreetName(IApplication app) {
		return getStreetName(app, true);
	}

	/**
	 * When no match is found and instNullToDefault is true, the whole address line is used
	 * instead. With the flag false the result is "".
	 */
	public String getStreetName(IApplication app, boolean instNullToDefault) {
	String streetName = getAddrSubMatch(app, 4);
	if ((streetName == null) && instNullToDefault) {
		streetName = getAddress();
	}

	
	if (streetName == null) {
		return "";
	}
	return streetName.trim();
	}

}
