/*
 * Holds one location reading with text forms of its coordinates, plus a small shared pool that
 * recycles instances. getFromPool and returnToPool move fixes in and out of a static Vector while
 * synchronized on it. Both call init, so a fix enters and leaves the pool with default values.
 * Latitude and longitude are private and are set through setters that also fill the
 * hemisphere-prefixed degree strings; the remaining fields are public and set directly.
 */
package com.vallaria.mobile;

import java.util.Vector;

public class GPSFix
{
	/**
	 * Stack of reusable fixes, taken from and added at the end and capped at maxPoolSize.
	 */
	private static Vector pool = new Vector();
	private static int maxPoolSize = 5;
	
	public String LatitudeDegMinSec = "";
	public String LongitudeDegMinSec = "";
	public String LatitudeDegrees = "";
	public String LongitudeDegrees = "";
	private double Latitude = 0.0;
	private double Longitude = 0.0;
	public float Altitude = 0.0f;
	public boolean bHasAltitude = false;
	public float Speed = 0.0f;
	public float TravelDirection = 0.0f;
	public String StatusCode = "";
	
	/**
	 * -1 in these fields and in LatLonAccuracy is the value both the initializers and init assign.
	 */
	public int ConnectionStatus = -1; 
	public int ResponseCode = -1; 
	public String ResponseCodeString = "";  
	
	public int NumberOfSatsUsed = 0;

	public int ServingCellLatitude = 0;
	public int ServingCellLongitude = 0;
	public String ServingCellLatitudeDegMinSec = "";
	public String ServingCellLongitudeDegMinSec = "";
	public String ServingCellLatitudeDegrees = "";
	public String ServingCellLongitudeDegrees = "";

	public String TimeSource = "";
	public long TimeStamp = 0;  
	public String TimeStampString = "";
	
	public long FixReceivedTimeStamp = 0;
	public String Timezone = "";

	public String provider = "";
	public boolean AssistanceUsed = false;
	  
	public float LatLonAccuracy = -1.0f;
	private boolean bTravelDirection = false;

	public boolean bIsScheduledUpdate = true;
	public boolean bIsFakeLocation = false;
	public String DebugInfo = "";

	public GPSFix()
	{
	   init();
	}

	/**
	 * Returns the most recently pooled fix after resetting it, or a new fix when the pool is
	 * empty. The size check and the removal happen under one lock, so two threads cannot take the
	 * same element.
	 */
	public static GPSFix getFromPool()
	{
		GPSFix fix = null;

		synchronized (pool)
		{
			try
			{
				if (pool.size() > 0)
				{
					fix = (GPSFix) pool.elementAt(pool.size() - 1);
					pool.removeElementAt(pool.size() - 1);

					fix.init();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (fix == null)
			fix = new GPSFix();
		
		return fix;
	}
	
	/**
	 * Resets and stores a fix unless it is null, the pool already holds 5, or that same instance
	 * is already pooled. A caller must stop using the fix afterwards, because init clears it and
	 * getFromPool may hand it to another caller.
	 */
	public static void returnToPool(GPSFix fix)
	{	
		if (fix != null)
		{
			synchronized (pool)
			{
				try
				{
					if (pool.size() < maxPoolSize && !pool.contains(fix))
					{
						fix.init();
						pool.addElement(fix);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	  
	public void init()
	{
		LatitudeDegMinSec = "";
		LongitudeDegMinSec = "";
	    LatitudeDegrees = "";
	    LongitudeDegrees = "";
	    Latitude = 0.0;
	    Longitude = 0.0;
	    Altitude = 0.0f;
	    bHasAltitude = false;
	    Speed = 0.0f;
	    TravelDirection = 0.0f;
	    StatusCode = "";

		ConnectionStatus = -1; 
		ResponseCode = -1; 
		ResponseCodeString = "";  

	    NumberOfSatsUsed = 0;

	    ServingCellLatitude = 0;
	    ServingCellLongitude = 0;
	    ServingCellLatitudeDegMinSec = "";
	    ServingCellLongitudeDegMinSec = "";
	    ServingCellLatitudeDegrees = "";
	    ServingCellLongitudeDegrees = "";
	    
	    TimeSource = "";
	    TimeStamp = 0;  
		TimeStampString = "";
		
	    FixReceivedTimeStamp = 0;
	    Timezone = "";
	    
		provider = "";
		AssistanceUsed = false;
	    
	    LatLonAccuracy = -1.0f;
	    
	    bTravelDirection = false;
	    
		bIsScheduledUpdate = true;
		bIsFakeLocation = false;
		DebugInfo = "";
	}

	/**
	 * Copies every field from fix, private ones included, and a null fix throws
	 * NullPointerException. String fields end up referring to the same objects as the source.
	 */
	public void setValuesFrom(GPSFix fix)
	{
		LatitudeDegMinSec = fix.LatitudeDegMinSec;
		LongitudeDegMinSec = fix.LongitudeDegMinSec;
	    LatitudeDegrees = fix.LatitudeDegrees;
	    LongitudeDegrees = fix.LongitudeDegrees;
	    Latitude = fix.Latitude;
	    Longitude = fix.Longitude;
	    Altitude = fix.Altitude;
	    bHasAltitude = fix.bHasAltitude;
	    Speed = fix.Speed;
	    TravelDirection = fix.TravelDirection;
	    StatusCode = fix.StatusCode;

		ConnectionStatus = fix.ConnectionStatus; 
		ResponseCode = fix.ResponseCode; 
		ResponseCodeString = fix.ResponseCodeString;  

	    NumberOfSatsUsed = fix.NumberOfSatsUsed;

	    ServingCellLatitude = fix.ServingCellLatitude;
	    ServingCellLongitude = fix.ServingCellLongitude;
	    ServingCellLatitudeDegMinSec = fix.ServingCellLatitudeDegMinSec;
	    ServingCellLongitudeDegMinSec = fix.ServingCellLongitudeDegMinSec;
	    ServingCellLatitudeDegrees = fix.ServingCellLatitudeDegrees;
	    ServingCellLongitudeDegrees = fix.ServingCellLongitudeDegrees;
	    
	    TimeSource = fix.TimeSource;
	    TimeStamp = fix.TimeStamp;  
		TimeStampString = fix.TimeStampString;
		
	    FixReceivedTimeStamp = fix.FixReceivedTimeStamp;
	    Timezone = fix.Timezone;
	    
		provider = fix.provider;
		AssistanceUsed = fix.AssistanceUsed;
	    
	    LatLonAccuracy = fix.LatLonAccuracy;
	    
	    bTravelDirection = fix.bTravelDirection;
	    
		bIsScheduledUpdate = fix.bIsScheduledUpdate;
		bIsFakeLocation = fix.bIsFakeLocation;
		DebugInfo = fix.DebugInfo;
	}
	  
	public double getLatitude() 
	{
	  return Latitude; 
  	}
  
	/**
	 * Sets the raw value and rebuilds LatitudeDegrees from EcUtil.normalize. A non-empty result
	 * gets N for values of zero or more and S otherwise, so -33.5 gives S followed by the
	 * normalized text. LatitudeDegMinSec is left unchanged.
	 */
	public void setLatitude(double lat) 
	{
	    Latitude = lat; 
	    LatitudeDegrees = EcUtil.normalize(lat); 
	    
	    if (LatitudeDegrees.length() > 0)
	    {
	    	LatitudeDegrees = ((lat >= 0) ? "N " : "S ") + LatitudeDegrees; 
	    }
	}
  
	public double getLongitude() 
	{
	    return Longitude; 
	}
  
	/**
	 * Same pattern as setLatitude, with E for values of zero or more and W for negative ones.
	 */
	public void setLongitude(double lon) 
	{
	    Longitude = lon; 
	    LongitudeDegrees = EcUtil.normalize(lon); 
	    
	    if (LongitudeDegrees.length() > 0)
	    {
	    	LongitudeDegrees = ((lon >= 0) ? "E " : "W ") + LongitudeDegrees; 
	    }
	}
	  
	public float getLatLonAccuracy() 
	{ 
	  return LatLonAccuracy; 
	}

	public boolean hasAltitude()
	{
		return bHasAltitude;
	}

	public boolean hasSpeed()
	{
	    // A negative Speed means no speed; the init default of 0 counts as having a speed.
	    return (Speed >= 0.0f); 
	}
}
