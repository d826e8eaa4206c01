/*
 * Holds one driver-entered event (type, location, note, references, stop, photos) and moves it
 * between three forms: a '|'-delimited persistence string, a '!'-delimited update record and
 * display text. getPersistenceString writes the persistence string and the String constructor
 * reads it back, using the application's previous version to pick the layout written by older
 * builds. The other constructors chain down to the protected base constructor, which stamps
 * occurredDateTime with the current time and assigns a tempID. The stop-based constructor then
 * re-stamps that time in the job stop's timezone.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;
import com.vallaria.mobile.Types;

import java.util.Date;
import java.util.Vector;

/**
 * Entry used for Event Creation.
 */
public class CreateEventItem implements IEventItem, IPersistable
{
	/**
	 * Shared by getPersistenceString and the String constructor; the free-text fields are
	 * MobileEncode'd on write and MobileDecode'd on read, while the rest are written as they are.
	 */
	public static final String FIELD_DELIMITER = "|";
	public static final Class type = CreateEventItem.class;

	private String	manifestID	= "";
	protected String	eventType		= "";		// Value from Event Type button
	protected String	location		= "";		// Selected Location
	protected String	note			= "";
	protected String	eventRef		= "";	// Job#

	protected String	eventRefSource		= "";
	protected String	occurredDateTime	= "";

	protected String	containerRef			= "";
	protected String	alias					= "";
	protected String	tempID					= "";

	private String		orderID					= "";
	private String		jobStopID				= "";

	private String		pieceIDs					= "";

	protected String	eventTypeID				= "";

	protected String	pieceRef				= "";
	protected String	newPiece				= "";

	// Marks whether the stop was selected by the time the Event was created.
	protected boolean	bStopSelected;

	/**
	 * Holds a single URI, a Vector whose URI elements are photos, or whatever
	 * PhotoDataHandler.parsePhotoURIString returns; getUpdateData branches on the first two cases.
	 */
	public Object photoURIs;
	/**
	 * Photo count used only by the plain-string branch of getUpdateData, which emits one tempID
	 * reference per photo.
	 */
	protected int numPhotos;

	/**
	 * Rebuilds an item from getPersistenceString output. Fields 0-6 need more than 6 parts, and
	 * the stop, piece and photo fields need more than numFieldsIn+4. Each later field is read only
	 * when present, so shorter strings keep the defaults. If the version fails to parse, version
	 * stays 0 and the 7-field layout is used.
	 */
	public CreateEventItem(String eventString)
	{
		String prevVersion = ApplicationData.app.getData().getPreviousVersion();
		long version = 0L;
		int numFieldsIn = 7;

		if (!EcUtil.isNullEmpty(prevVersion))
		{
			try
			{
				version = Long.parseLong(prevVersion);
				// strings persisted by versions in this range carry one extra leading field
				numFieldsIn = (1801171900L <= version
								&& version < 1801312300L) ? 8
												: 7;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		String[] fields = EcUtil.sSplit(eventString, FIELD_DELIMITER);
		int length = EcUtil.arrayLength(fields);
		if (length > 6)
		{
			manifestID = EcUtil.convertNullTrim(fields[0]);
			eventType = EcUtil.convertNullTrim(fields[1]);
			location = EcUtil.convertNullTrim(EcUtil.MobileDecode(fields[2]));
			note = EcUtil.convertNullTrim(EcUtil.MobileDecode(fields[3]));
			eventRef = EcUtil.convertNullTrim(EcUtil.MobileDecode(fields[4]));

			eventRefSource = EcUtil.convertNullTrim(fields[5]);
			occurredDateTime = EcUtil.convertNullTrim(fields[6]);
		}
		// Normal layout: jobStopID at 7, photos at 12, numPhotos at 13, tempID at 14. In the older
		// layout (numFieldsIn 8), field 7 holds tempID and every field from jobStopID on moves up
		// by one.
		if (length > (numFieldsIn + 4)) 
		{
			jobStopID = EcUtil.convertNullTrim(fields[numFieldsIn]);
	
			eventTypeID = EcUtil.convertNullTrim(fields[numFieldsIn + 1]);
			pieceRef = EcUtil.convertNullTrim(EcUtil.MobileDecode(fields[numFieldsIn + 2]));
			newPiece = EcUtil.convertNullTrim(EcUtil.MobileDecode(fields[numFieldsIn + 3]));
			bStopSelected = fields[numFieldsIn + 4].equals("1");
			// Only a field holding 'file:' URIs is parsed, so an empty photo field leaves
			// photoURIs null.
			if (length > (numFieldsIn + 5) && fields[numFieldsIn + 5].startsWith("file:"))
				photoURIs = PhotoDataHandler.parsePhotoURIString(fields[numFieldsIn + 5], "^");

			int fieldIndex = numFieldsIn + 6;
			if (length > fieldIndex)
			{
				// A non-numeric count falls back to zero instead of failing the whole load.
				try { numPhotos = Integer.parseInt(fields[fieldIndex]); }
				catch (Exception e) 
				{
					numPhotos = 0;
					e.printStackTrace();
				}
			}

			// In both layouts fieldIndex ends at 14, so containerRef, alias, orderID and pieceIDs
			// are read from 15-18 either way; a normal string too short to reach index 14 gets a
			// freshly generated tempID.
			if (1801171900L <= version && version < 1801312300L)
				tempID = EcUtil.convertNullTrim(fields[7]); // for backward compatibility for version dateTime=1801171900
			else
			{
				fieldIndex = numFieldsIn + 7;
				if (length > fieldIndex)
					tempID = EcUtil.convertNullTrim(fields[fieldIndex]);
				else
					tempID = generateTempID();
			}
						
			if (length > (fieldIndex + 1))
				containerRef = EcUtil.convertNullTrim(EcUtil.MobileDecode(fields[fieldIndex + 1]));
			if (length > (fieldIndex + 2))
				alias = EcUtil.convertNullTrim(EcUtil.MobileDecode(fields[fieldIndex + 2]));			
			if (length > (fieldIndex + 3))
				orderID = EcUtil.convertNullTrim(fields[fieldIndex + 3]);	
			if (length > (fieldIndex + 4))
				pieceIDs = EcUtil.convertNullTrim(fields[fieldIndex + 4]);						
		}
	}

	/**
	 * Base of every non-string constructor chain. It blanks nulls with convertNullTrim and sets
	 * occurredDateTime to now in the selected stop's timezone, or with no timezone and DST on when
	 * no stop is selected. It also assigns a fresh tempID.
	 */
	protected CreateEventItem(String manifestID_,
													 String eventType_, String location_,
													 String note_, String eventRef_,
													 String eventRefSource_) 
	{
		manifestID = EcUtil.convertNullTrim(manifestID_);
		eventType = EcUtil.convertNullTrim(eventType_);
		location = EcUtil.convertNullTrim(location_);
		note = EcUtil.convertNullTrim(note_);
		eventRef = EcUtil.convertNullTrim(eventRef_);
		eventRefSource = EcUtil.convertNullTrim(eventRefSource_);

		StopItem stop = ApplicationData.app.getData().getSelectedStop();
		String timezone = (stop != null) ? stop.getTimezone() : null;
		boolean bUsesDST = (stop != null) ? stop.bUsesDST : true;
		this.occurredDateTime = EcUtil.getDateTimeStr(new Date(EcUtil.currentTimeMillis()), timezone, bUsesDST, true, true);
		this.tempID = generateTempID();
	}

	/**
	 * Builds through the EventTypeItem chain, then adds the order, piece-ID, container, alias and
	 * photo-count fields, which only the plain-string branch of getUpdateData sends.
	 */
	public CreateEventItem(String orderID_, String stopID_, String pieceIDs_, String pieceRef_, String containerRef_,
			String alias_, EventTypeItem eventType_, String location_,
			String note_, String eventRef_, String newPiece_, boolean bStopSelected_,
			String eventRefSource_, int numPhotos_)
	{
		this(stopID_, pieceRef_, eventType_, location_, note_, eventRef_,
				newPiece_, bStopSelected_, eventRefSource_);
		
		orderID = EcUtil.convertNullTrim(orderID_);
		pieceIDs = EcUtil.convertNullTrim(pieceIDs_);
		containerRef = EcUtil.convertNullTrim(containerRef_);
		alias = EcUtil.convertNullTrim(alias_);
		this.numPhotos = numPhotos_;
	}
	
	public CreateEventItem(String stopID_, String pieceRef_, 
		String containerRef_, String alias_, 
		EventTypeItem eventType_, String location_, String note_, String eventRef_, String newPiece_,
		boolean bStopSelected_,	String eventRefSource_, 
		int numPhotos_)	
	{
		// orderID and pieceIDs stay empty.
		this("", stopID_, "", pieceRef_, containerRef_, alias_,
				eventType_, location_, note_, eventRef_, newPiece_,
				bStopSelected_, eventRefSource_, numPhotos_);		
	}


	/**
	 * numPhotos stays 0 here, so getUpdateData carries these URIs themselves instead of tempID
	 * references.
	 */
	public CreateEventItem(String stopID_, String pieceRef_, 
		EventTypeItem eventType_, String location_, String note_, String eventRef_,
		String newPiece_, boolean bStopSelected_,	String eventRefSource_, Object photoURIs)	
	{
		this(stopID_,pieceRef_,eventType_,location_,note_,eventRef_,newPiece_,bStopSelected_,eventRefSource_);
		this.photoURIs = photoURIs;		
	}
	/**
	 * Splits the EventTypeItem into its display name and eventTypeID; a null item leaves both
	 * empty.
	 */
	protected CreateEventItem(String stopID_, String pieceRef_, 
		EventTypeItem eventType_, String location_, String note_, String eventRef_,
		String newPiece_, boolean bStopSelected_,
		String eventRefSource_)
	{
		this(stopID_, pieceRef_, eventType_ == null ? "" : eventType_.eventType,
				location_, note_, eventRef_,
				newPiece_, bStopSelected_, eventRefSource_);

		this.eventTypeID = (eventType_ != null) ? EcUtil.convertNullTrim(eventType_.eventTypeID) : "";
	}

	/**
	 * Passes a null manifestID to the base, then overwrites the base timestamp with one in the
	 * timezone of the job stop found by jobStopID. When that lookup returns null it uses no
	 * timezone and DST on.
	 */
	public CreateEventItem(String stopID_, String pieceRef_, String eventType_, String location_,
			String note_, String eventRef_, String newPiece_, boolean bStopSelected_, String eventRefSource_)
	{
		this(null, eventType_, location_, note_, eventRef_, eventRefSource_);
		this.jobStopID = EcUtil.convertNullTrim(stopID_);
		this.pieceRef = EcUtil.convertNullTrim(pieceRef_);
		this.newPiece = EcUtil.convertNullTrim(newPiece_);
		this.bStopSelected = bStopSelected_;

		JobStopItem stop = ApplicationData.app.getData().getJobStop(jobStopID);
		String timezone = (stop != null) ? stop.Timezone : null;
		boolean bUsesDST = (stop != null) ? stop.bUsesDST : true;
		this.occurredDateTime = EcUtil.getDateTimeStr(new Date(EcUtil.currentTimeMillis()), timezone, bUsesDST, true, true);
	}

	public String getEventType()
	{
		return eventType;
	}

	public String getEventRef()
	{
		return eventRef;
	}

	public String getContainerRef()
	{
		return containerRef;
	}

	/**
	 * Driver ID plus the millisecond clock, e.g. driver 'D7' at 1700000000000 gives
	 * 'D7-1700000000000'; two calls in the same millisecond give the same ID.
	 */
	private String generateTempID()
	{
		return ApplicationData.app.getData().DriverID+"-"+EcUtil.valueOf(EcUtil.currentTimeMillis());
	}
	
	/**
	 * Lazily fills an empty tempID so callers always get a non-empty value.
	 */
	public String getTempID()
	{
		if (EcUtil.isNullEmpty(tempID))
			tempID = generateTempID();
		return tempID;
	}

	public String getJobStopID()
	{
		return jobStopID;
	}

	public String getEventTypeID()
	{
		return eventTypeID;
	}

	public String toString()
	{
		return getDisplayString(0);
	}

	public String getNewPiece()
	{
		return newPiece;
	}

	public String getDisplayString()
	{
		return getDisplayString(0);
	}

	/**
	 * Mode 1 leads with the new piece; any other mode shows the reference and note that
	 * getUpdateData sends.
	 */
	public String getDisplayString(int mode)
	{
		if (mode != 1)
		{
			return (eventType + " - " + getUpdateReference() + " - " + getUpdateNote());
		}
		else
		{
			return (newPiece + " - " + eventType + " - " + note);
		}
	}

	/**
	 * With a stop selected the piece reference is reported, otherwise the event's own reference.
	 */
	public String getUpdateReference()
	{
		if (bStopSelected)
			return ((pieceRef.length() > 0) ? pieceRef : "");
		else
			return eventRef;
	}

	/**
	 * Example: location 'Dock 3', note 'ok', newPiece 'P1', jobStopID '55', type 'Arrive' gives
	 * 'Dock 3 - ok NewPc#:P1 - StopID:55'. A '--None--' location is dropped, and CODAmount and
	 * CODPayType events never get the stop ID.
	 */
	public String getUpdateNote()
	{
		String updateNote = note;
		
		if (this.location.length() > 0 && !this.location.equals("--None--"))
			updateNote = this.location + " - " + updateNote;

		if (newPiece.length() > 0)
			updateNote += " NewPc#:" + newPiece;

		if (jobStopID.length() > 0 && !"CODAmount".equals(eventType) && !"CODPayType".equals(eventType))
			updateNote += " - StopID:" + jobStopID;
		
		return updateNote;
	}
	
	/**
	 * Builds 'jobStopID!type!note!reference!dateTime', encoding the three text parts. A URI in
	 * photoURIs gives a two-element array, and a Vector gives the record followed by its URI
	 * elements. Anything else gives one string with trailing photo, container, alias, order and
	 * piece fields.
	 */
	public Object getUpdateData()
	{
		String updateDataStr = jobStopID + "!" + 
				EcUtil.MobileEncode(eventType) + "!" + 
				EcUtil.MobileEncode(getUpdateNote()) + "!" + 
				EcUtil.MobileEncode(getUpdateReference()) + "!" + 
				occurredDateTime;
		
		if (EcUtil.isInstanceOf(Types.URI_t, photoURIs))
		{
			return new Object[] { updateDataStr + "!", photoURIs };
		}
		else if (EcUtil.isInstanceOf(Types.Vector_t, photoURIs))
		{
			Vector photos = (Vector)photoURIs;
			Object[] updateData = new Object[ photos.size() + 1 ];
			updateData[0] = updateDataStr + "!";
			// Non-URI elements leave their slot null, so the array length still equals the vector
			// size plus one.
			for (int i=0; i<photos.size(); i++)
			{
				Object o = photos.elementAt(i);
				if (EcUtil.isInstanceOf(Types.URI_t, o))
					updateData[i+1] = o;
			}
			return updateData;
		}
		else
		{
			// Example: numPhotos 2, tempID 'D7-100', container 'C', alias 'A', order 'O', pieces
			// 'P' (encoding assumed to leave them as is) gives
			// 'record!tempID=D7-100:tempID=D7-100!!C!A!O!P'.
			updateDataStr += "!";
			
			// one tempID reference per photo, colon separated
			if (numPhotos > 0 && !EcUtil.isNullEmpty(this.tempID))
				for (int i = 0; i < numPhotos; i++)
				{
					updateDataStr += "tempID";
					updateDataStr += "="+this.tempID;
					if (i < (numPhotos-1))
						updateDataStr += ":";
				}
			updateDataStr += "!";
			updateDataStr += "!" + EcUtil.MobileEncode(this.containerRef);
			updateDataStr += "!" + EcUtil.MobileEncode(this.alias);
			updateDataStr += "!" + EcUtil.convertNullTrim(this.orderID);
			updateDataStr += "!" + EcUtil.convertNullTrim(this.pieceIDs);
			return updateDataStr;
		}
	}

	/**
	 * Writes 19 '|'-terminated fields in the order the String constructor reads with the 7-field
	 * layout, and writes bStopSelected as '1' or '0'.
	 */
	public String getPersistenceString()
	{
		String photoURIStr = "";
		int size = 0;
		try
		{
			photoURIStr = PhotoDataHandler.getPhotoURIString(this.photoURIs, "^");

			// The capacity is only a sizing hint; if any part throws, size stays 0 and a default
			// buffer is used.
			size =
				manifestID.length() +
				eventType.length() +
				location.length() +
				note.length() +
				eventRef.length() +
				eventRefSource.length() +
				occurredDateTime.length() +
				jobStopID.length() +
				eventTypeID.length() +
				pieceRef.length() +
				newPiece.length() +
				1 + // bStopSelected
				photoURIStr.length() +
				3 + // numPhotos
				tempID.length() +
				containerRef.length() +
				alias.length() +
				orderID.length() +
				pieceIDs.length() + 
				17;
		}
		catch (Exception e) {}
		
		StringBuffer sb = (size > 0 ? new StringBuffer(size) : new StringBuffer());
		sb
		.append(manifestID)
		.append("|")
		.append(eventType)
		.append("|")
		.append(EcUtil.MobileEncode(location, true))
		.append("|")
		.append(EcUtil.MobileEncode(note, true))
		.append("|")
		.append(EcUtil.MobileEncode(eventRef, true))
		.append("|")
		.append(eventRefSource)
		.append("|")
		.append(occurredDateTime)
		.append("|")
		.append(jobStopID)
		.append("|")
		.append(eventTypeID)
		.append("|")
		.append(EcUtil.MobileEncode(pieceRef, true))
		.append("|")
		.append(EcUtil.MobileEncode(newPiece, true))
		.append("|")
		.append((bStopSelected ? "1" : "0"))
		.append("|")
		.append(photoURIStr)
		.append("|")
		.append(this.numPhotos)
		.append("|")
		.append(this.tempID)
		.append("|")
		.append(EcUtil.MobileEncode(this.containerRef, true))
		.append("|")
		.append(EcUtil.MobileEncode(this.alias, true))
		.append("|")
		.append(this.orderID)
		.append("|")
		.append(this.pieceIDs)
		.append("|");	
		
		return sb.toString();
	}
}
