package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

/**
* Describes an event reason.
*/
public class EventReason implements IPersistable 
{

	/**
	* Public static read-only reference for use in isInstanceof tests.
	*/
	public static final Class type = EventReason.class;
	
	/** field delimiter in serialized object */
	public static final String FIELD_DELIMITER = "+";
	
	
	// ID of the reason
	public String reasonID = "";
	
	// Code associated with this reason
	public String reasonCode = "";
	
	//	Description of the reason
	public String description = "";
	
	// Event type
	public String eventTypeID = "";
	
	// ID of the customer associated with this reason
	public String customerID = "";
	
	//	Site code associated with the customer
	public String siteCode = "";
	
	// Service associated with the reason
	public String service = "";
	
	
	
	/**
	* Parses delimited data to populate a single data element.
	*
	* Precondition: 'data' constructed using '+' delimiter
	*/
	public EventReason(String data) 
	{
		String str[] = EcUtil.sSplit(data, FIELD_DELIMITER);
	
		// With fewer than three fields, every field stays "". With three to six fields, only the
		// first three are set.
		if(EcUtil.arrayLength(str) > 2) {
			reasonID =  str[0];
			reasonCode = str[1];
			description = str[2];
		}
				
		if(EcUtil.arrayLength(str) > 6) {
			eventTypeID = str[3];
			customerID = str[4];
			siteCode = str[5];
			service = str[6];
		}
	}
	
	
	/**
	* Returns a a string representation of this object for display purpose.
	*
	* Returns the reason code.
	*/
	public String toString() {
		return reasonCode;
	}

	
	/**
	 * Returns a delimited string representing this object suitable for persisting.
	 * 
	 * @see com.vallaria.mobile.IPersistable#getPersistenceString()
	 */
	public String getPersistenceString() {
		StringBuffer sbld = new StringBuffer();
		// Always writes all seven fields in constructor order, so the output parses back fully. A
		// field containing "+" would shift the fields after it.
		sbld.append(reasonID).append(FIELD_DELIMITER);
		sbld.append(reasonCode).append(FIELD_DELIMITER);
		sbld.append(description).append(FIELD_DELIMITER);
		sbld.append(eventTypeID).append(FIELD_DELIMITER);
		sbld.append(customerID).append(FIELD_DELIMITER);
		sbld.append(siteCode).append(FIELD_DELIMITER);
		sbld.append(service);
		return sbld.toString();
	}
}
