/*
 * Represents one self-assigned event and converts it between a "|"-separated persistence string,
 * an "!"-separated update payload and display text. New events take the current time in the
 * selected stop's timezone and a temporary ID built from the driver ID and the clock. Parsed
 * events take both from the stored string. Location, note, reference and container pass through
 * MobileEncode when written and MobileDecode when read.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

import java.util.Date;

public class SelfAssignEventItem implements IEventItem, IPersistable
{
	public static final String FIELD_DELIMITER = "|";

	private String			manifestID				= "";
	protected String		eventType				= "";
	protected String		location				= "";
	protected String		note					= "";
	protected String		eventRef				= "";
	protected String		eventRefSource			= "";
	protected String		occurredDateTime		= "";
	protected String		containerRef			= "";
	protected String		tempID					= "";		// Locally generated ID used to identify the event in this system
	protected String		orderID					= "";

	public SelfAssignEventItem( String persistStr )
	{
		String[] e = EcUtil.sSplit( persistStr, FIELD_DELIMITER );
		int elen = EcUtil.arrayLength( e );
		// Fewer than seven fields leaves every field empty. A seven-field string has no stored
		// temp ID, so one is generated; the container and order ID fields are optional after that.
		if ( elen > 6 )
		{
			manifestID		= EcUtil.convertNullTrim( e[0] );
			eventType		= EcUtil.convertNullTrim( e[1] );
			location		= EcUtil.convertNullTrim( EcUtil.MobileDecode( e[2] ) );
			note			= EcUtil.convertNullTrim( EcUtil.MobileDecode( e[3] ) );
			eventRef		= EcUtil.convertNullTrim( EcUtil.MobileDecode( e[4] ) );
			eventRefSource	= EcUtil.convertNullTrim( e[5] );
			occurredDateTime= EcUtil.convertNullTrim( e[6] );

			if ( elen > 7 )
			{
				tempID = EcUtil.convertNullTrim( e[7] );
			}
			else
			{
				tempID = generateTempID();
			}

			if ( elen > 8 )
			{
				containerRef = EcUtil.convertNullTrim( EcUtil.MobileDecode( e[8] ) );
			}

			if ( elen > 9 )
			{
				orderID = EcUtil.convertNullTrim( e[9] );
			}
		}
	}

	public SelfAssignEventItem( String _manifestID, String _orderID, String _eventType, String _location, String _note, String _eventRef, String _eventRefSource, String _containerRef )
	{
		StopItem stopItem = ApplicationData.app.getData().getSelectedStop();
		// Without a selected stop, the time uses a null timezone and assumes daylight saving.
		String timezone = stopItem != null ? stopItem.getTimezone() : null;
		boolean bUsesDST = ( stopItem != null ? stopItem.bUsesDST : true );

		// Values are stored trimmed and unencoded; encoding happens only when the item is written
		// out.
		manifestID			= EcUtil.convertNullTrim( _manifestID );
		orderID				= EcUtil.convertNullTrim( _orderID );
		eventType			= EcUtil.convertNullTrim( _eventType );
		location			= EcUtil.convertNullTrim( _location );
		note				= EcUtil.convertNullTrim( _note );
		eventRef			= EcUtil.convertNullTrim( _eventRef );
		eventRefSource		= EcUtil.convertNullTrim( _eventRefSource );
		occurredDateTime	= EcUtil.getDateTimeStr( new Date( EcUtil.currentTimeMillis() ), timezone, bUsesDST, true, true );
		containerRef		= EcUtil.convertNullTrim( _containerRef );
		tempID				= generateTempID();
	}

	public String getEventType()
	{
		return( eventType );
	}

	public String getEventRef()
	{
		return( eventRef );
	}

	public String getContainerRef()
	{
		return( containerRef );
	}

	/**
	 * Two items made by the same driver in the same millisecond get the same ID.
	 */
	private String generateTempID()
	{
		return( ApplicationData.app.getData().DriverID + "-" + EcUtil.valueOf( EcUtil.currentTimeMillis() ) );
	}

	public String getTempID()
	{
		// Fills in an ID for items parsed without one and keeps it, so later calls return the same
		// value.
		if ( EcUtil.isNullEmpty( tempID ) )
		{
			tempID = generateTempID();
		}
		return(tempID);
	}

	public String getDisplayString()
	{
		return( getDisplayString( 0 ) );
	}

	/**
	 * The index is ignored, so every form gives the event type followed by the update note.
	 */
	public String getDisplayString( int eventIndex )
	{
		return( eventType + " - " + getUpdateNote() );
	}

	public String getUpdateNote()
	{
		String updateNote = eventRef + " - " + note;

		// Location is left out when it is empty or the "--None--" placeholder. Location "Dock",
		// reference "R1" and note "x" give "Dock - R1 - x"; without the location the result is "R1
		// - x".
		if ( (location.length() > 0) && (!location.equals( "--None--" )) )
		{
			updateNote = location + " - " + updateNote;
		}

		return( updateNote );
	}

	public Object getUpdateData()
	{
		// The payload has eight "!"-separated fields. Unlike the persistence string, it sends the
		// combined update note instead of separate location and note fields, and it has no temp
		// ID.
		String updateNote;
		StringBuffer sb = new StringBuffer();

		updateNote = getUpdateNote();

		sb.append( manifestID );
		sb.append( "!" );
		sb.append( EcUtil.MobileEncode( eventType ) );
		sb.append( "!" );
		sb.append( EcUtil.MobileEncode( updateNote ) );
		sb.append( "!" );
		sb.append( EcUtil.MobileEncode( eventRef ) );
		sb.append( "!" );
		sb.append( occurredDateTime );
		sb.append( "!" );
		sb.append( EcUtil.MobileEncode( eventRefSource ) );
		sb.append( "!" );
		sb.append( EcUtil.MobileEncode( containerRef ) );
		sb.append( "!" );
		sb.append( EcUtil.convertNullTrim( orderID ) );

		return( sb.toString() );
	}

	// Format:
	// 0-9 = manifestID|eventType|location|note|manifestReference|manifestReferenceSource|occurredDateTime|tempID|containerID|orderID
	public String getPersistenceString()
	{
		StringBuffer sb;
		int size = 0;

		// get an estimated size of the string to reduce allocations
		try
		{
			// A null field throws here, leaving size 0 and a default buffer. The estimate only
			// sets the initial capacity, and the buffer grows if encoding lengthens a field.
			size =
					manifestID.length() +
					eventType.length() +
					location.length() +
					note.length() +
					eventRef.length() +
					eventRefSource.length() +
					occurredDateTime.length() +
					tempID.length() +
					containerRef.length() +
					orderID.length() +
					(9 * 1);
		}
		catch ( Exception e ) { /* catch null exceptions caused by invalid data */ }

		if ( size > 0 )
		{
			sb = new StringBuffer( size );
		}
		else
		{
			sb = new StringBuffer();
		}

		// Field order must match the indexes read by the parsing constructor; the string ends with
		// a trailing delimiter.
		sb.append( manifestID );
		sb.append( FIELD_DELIMITER );
		sb.append( eventType );
		sb.append( FIELD_DELIMITER );
		sb.append( EcUtil.MobileEncode( location, true ) );
		sb.append( FIELD_DELIMITER );
		sb.append( EcUtil.MobileEncode( note, true ) );
		sb.append( FIELD_DELIMITER );
		sb.append( EcUtil.MobileEncode( eventRef, true ) );
		sb.append( FIELD_DELIMITER );
		sb.append( eventRefSource );
		sb.append( FIELD_DELIMITER );
		sb.append( occurredDateTime );
		sb.append( FIELD_DELIMITER );
		sb.append( tempID );
		sb.append( FIELD_DELIMITER );
		sb.append( EcUtil.MobileEncode( containerRef, true ) );
		sb.append( FIELD_DELIMITER );
		sb.append( orderID );
		sb.append( FIELD_DELIMITER );

		return( sb.toString() );
	}

}
