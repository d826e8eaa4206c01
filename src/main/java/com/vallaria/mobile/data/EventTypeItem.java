package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.util.Vector;

/**
 * 
 * Describes an event type.
 */
public class EventTypeItem implements IPersistable {

	/**
	* Public static read-only reference for use in isInstanceof tests.
	*/
	public static final Class type = EventTypeItem.class;

	// Event type ID
	public String eventTypeID;

	// Description
	public String eventType;

	//	Create on mobile client
	public String driverCreateable = "";

	//	Late reason setting
	public String lateReason = "";
	
	//	Uncompleted pieces setting
	public String uncompletedPieces = "";
	
	//     List of reason IDs for processing
	private String[] reasonIDs = new String[0];

	//	Reasons associated with this event type
	private EventReason[] reasons = null;
	
	// Send message setting
	public int sendMessage = 0;

	// List of supplemental form IDs
	public String[] supFormIDs = new String[0];

	/**
	 * Reconstructs a single object using the given 
	 * serialized data with fields delimited by the plus ('+')
	 * character.
	 * <p>
	 * Note that fields with lists use the exclamation point ('!')
	 *  as a secondary delimiter.
	 *  
	 * @param data 
	 * 		a string of serialized data as formatted by 
	 * 		{@link #getPersistenceString()}
	 */
	public EventTypeItem(String data) {
		String[] str = EcUtil.sSplit(data, "+");
		int iNumFields = EcUtil.arrayLength(str);
		// A record with fewer than two fields leaves eventTypeID and eventType null.
		if (iNumFields > 1) {
			eventTypeID = str[0];
			eventType = str[1];
		}
		if (iNumFields > 3) {
			driverCreateable = str[2];
			lateReason = str[3];
		}
		// A blank reason list keeps the empty array instead of splitting into one empty ID.
		if (iNumFields > 4 && str[4].trim().length() > 0) {
			this.reasonIDs = EcUtil.sSplit(str[4], "!");
		} 
		if (iNumFields > 5) {
			try {
				sendMessage = Integer.parseInt(str[5]);
			} catch (Exception e) {
				sendMessage = 0;
				e.printStackTrace();
			}
		}
		if (iNumFields > 6 && str[6].trim().length() > 0) {
			this.supFormIDs = EcUtil.sSplit(str[6], "!");
		}
		if (iNumFields > 7) {
			uncompletedPieces = str[7];
		}
	}
	
	/**
	 * Gets the array of the event reasons associated with this event type.  
	 */
	public EventReason[] getReasons(ApplicationData appData) {
		// Resolved once and cached. Later changes to the current ParameterSet's reasons are not
		// picked up.
		if (this.reasons == null) {
			// Lazily retrieve & return the list of reasons corresponding to the
			// reason id's
			int iNumReasons = EcUtil.arrayLength(this.reasonIDs);
			// Slots follow the order of reasonIDs. IDs with no matching reason stay null.
			this.reasons = new EventReason[iNumReasons];
			Vector ev = ParameterSet.getCurrent().getEventReasons();
			for (int i = 0; i < ev.size(); i++) {
				EventReason er = (EventReason) ev.elementAt(i);
				// Below this server version, reasons are matched by ID alone, whatever their event
				// type.
				if (this.eventTypeID.equals(er.eventTypeID) || appData.ServerVersion < 2308090000L) {
					for (int j = 0; j < iNumReasons; j++) {
						if (this.reasonIDs[j].equals(er.reasonID)) {
							this.reasons[j] = er;
							// Only the first slot with this ID is filled. A later reason with the
							// same ID overwrites the earlier match.
							break;
						}
					}
				}
			}
		}
		return this.reasons;
	}
	
	/**
	 * Gets a textual representation of this item for display purposes.
	 * 
	 * @return eventType
	 */
	public String toString() {
		return eventType;
	}

	/**
	 * Returns a delimited string representing this object suitable for persisting.
	 * 
	 * @see com.vallaria.mobile.IPersistable#getPersistenceString()
	 */
	public String getPersistenceString() {
		StringBuffer sbld = new StringBuffer();
		sbld.append(eventTypeID);
		sbld.append("+");
		sbld.append(eventType);
		sbld.append("+");
		sbld.append(driverCreateable);
		sbld.append("+");
		sbld.append(lateReason);
		sbld.append("+");
		// Field order must match the constructor's indexes: reason IDs at 4, send message at 5,
		// form IDs at 6, uncompleted pieces at 7.
		if(this.reasonIDs != null) {
			int iLen = EcUtil.arrayLength(this.reasonIDs);
			for (int i = 0; i < iLen; i++) {
				if (i > 0) {
					sbld.append("!");
				}
				sbld.append(this.reasonIDs[i]);
			}
		}
		sbld.append("+");
		sbld.append(EcUtil.valueOf(sendMessage));
		sbld.append("+");
		if(this.supFormIDs != null) {
			int iLen = EcUtil.arrayLength(this.supFormIDs);
			for (int i = 0; i < iLen; i++) {
				if (i > 0) {
					sbld.append("!");
				}
				sbld.append(this.supFormIDs[i]);
			}
		}
		sbld.append("+");
		sbld.append(uncompletedPieces);

		return sbld.toString();
	}
}
