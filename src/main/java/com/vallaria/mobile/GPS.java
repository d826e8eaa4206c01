/*
 * Tracks device location fixes, queues them for upload and manages geofences, while platform
 * subclasses supply the abstract hooks for the location provider, geocoding and geofence
 * registration. Subclasses feed each fix into processGpsFix, which copies it into lastFix and
 * writes a "!"-separated record to the application's shared vGPS queue via saveMapData; on some
 * platforms the fix also goes into a JSON queue owned by NextGenGpsAgent. When a count or time
 * threshold is met, sendMapData posts the vGPS queue and then wakes the agent's thread to post its
 * JSON batch. Geofences live in hGeofences under a latitude|longitude|radius key holding one
 * EcGeofence or a Vector of them, and crossings reported through geofenceCrossed fan out to each
 * geofence's listeners. Both queues are emptied once they reach 1000 entries.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.HttpResult;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.StopItem;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class GPS
{
	/**
	 * Values returned by the subclass's getEnabledStatus(); within this class only
	 * LOCATION_DISABLED_UNRESOLVABLE changes behaviour, in promptToEnable.
	 */
	public static final int LOCATION_ENABLED = 0;
	public static final int LOCATION_DISABLED_DEVICE = 1;
	public static final int LOCATION_DISABLED_APP = 2;
	public static final int LOCATION_DISABLED_BACKGROUND = 3;
	public static final int LOCATION_DISABLED_RESOLVABLE = 4;
	public static final int LOCATION_DISABLED_UNRESOLVABLE = 5;

	/**
	 * Lifecycle values held in status, which setConnectionStatusString turns into the text saved
	 * with each fix.
	 */
	public static final int STATUS_STARTING = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_STOPPING = 3;
	public static final int STATUS_STOPPED = 4;

	/**
	 * A circular region with listeners; the outer class stores geofences by getKey(), so instances
	 * with the same centre and radius share one table slot.
	 */
	public static class EcGeofence
	{
		public double latitude = Double.NaN;
		public double longitude = Double.NaN;
		/**
		 * Compared against EcUtil.getProximity in isInside, so it uses the unit that call returns;
		 * isValid requires it to be above zero.
		 */
		public float radius = 0.0F;

		/**
		 * Compared by identity in isSameAs, so two geofences over the same area are merged only
		 * when they point to the same reference object.
		 */
		public Object reference;

		private Vector listeners = new Vector();

		public EcGeofence(double p_latitude, double p_longitude, float p_radius,
			Object p_reference, EcGeofenceListener p_listener)
		{
			latitude = p_latitude;
			longitude = p_longitude;
            radius = p_radius;
            reference = p_reference;
			addListener(p_listener);
		}

		public String getKey()
		{
			// The key depends only on centre and radius, so geofences differing only in reference
			// collide on one key; addGeofence handles that by keeping a Vector under it.
			return EcUtil.valueOf(latitude) + "|" + EcUtil.valueOf(longitude) + "|" + EcUtil.valueOf(radius);
		}

		public boolean hasLatLon()
		{
			return EcUtil.isValidCoordinate(latitude, longitude);
		}

		public boolean isValid()
		{
			return hasLatLon() && radius > 0.0F;
		}

		/**
		 * Exact double and float equality plus reference identity; listeners are not compared.
		 */
		public boolean isSameAs(EcGeofence p_geofence)
		{
			return p_geofence != null
				&& latitude == p_geofence.latitude
				&& longitude == p_geofence.longitude
				&& radius == p_geofence.radius
				&& reference == p_geofence.reference;
		}

		/**
		 * Uses the cached last-known location rather than requesting a new one, and returns false
		 * when there is no GPS, no fix, or the fix is older than parameter 113 seconds (multiplied
		 * by 1000 to compare with millisecond timestamps).
		 */
		public boolean isCurrentlyInside()
		{
			boolean bInside = false;

			IGPS gps = Device.getDevice().getGPS();

			if (gps != null)
			{
				// NOTE: Using last fix; don't ask the GPS system to update the location here.
				GPSFix fix = gps.getLastKnownLocation();

				if (fix != null)
				{
					// Only trust a fix that is recent enough
					if (EcUtil.currentTimeMillis() - fix.TimeStamp <= ParameterSet.getInt(113) * 1000)
					{
						bInside = isInside(fix.getLatitude(), fix.getLongitude());
					}
				}
			}

			return bInside;
		}

		/**
		 * Inside means the proximity from this centre to the point is no more than radius, so a
		 * proximity of 100 with radius 100 counts as inside; a NaN proximity or an invalid
		 * coordinate on either side yields false.
		 */
		public boolean isInside(double p_latitude_x, double p_longitude_x)
		{
			boolean bIsInside = false;

			if (hasLatLon() && EcUtil.isValidCoordinate(p_latitude_x, p_longitude_x))
			{
				double v_proximity_value = EcUtil.getProximity(this.latitude, this.longitude,
					p_latitude_x, p_longitude_x);

				if (!Double.isNaN(v_proximity_value) && v_proximity_value <= radius)
				{
					bIsInside = true;
				}
			}

			return bIsInside;
		}

		public boolean hasListeners()
		{
			return listeners != null && listeners.size() > 0;
		}

		public void addListener(EcGeofenceListener p_listener)
		{
			// Duplicate listeners are ignored, so merging the same listener twice through
			// addListenersFrom still notifies it once.
			if (p_listener != null && !listeners.contains(p_listener))
			{
				listeners.addElement(p_listener);
			}
		}

		public void addListenersFrom(EcGeofence p_geofence)
		{
			if (p_geofence != null && p_geofence.listeners != null)
			{
				for (int i = 0; i < p_geofence.listeners.size(); i++)
				{
					addListener((EcGeofenceListener)p_geofence.listeners.elementAt(i));
				}
			}
		}

		public void removeListener(EcGeofenceListener p_listener)
		{
			if (p_listener != null)
			{
				listeners.removeElement(p_listener);
			}
		}

		public void removeAllListeners()
		{
			listeners.removeAllElements();
		}

		public static final Class type = EcGeofence.class;

		public static final int ENTER = 1;
		public static final int EXIT = 2;

		/**
		 * Listeners run in the order added, synchronously on the caller's thread, all with the
		 * same Date; a null date is replaced by the current time.
		 */
		public void notifyListeners(int p_crossing_direction, Date p_now)
		{
			if (p_now == null) p_now = new Date(EcUtil.currentTimeMillis());

			for (int i = 0; i < listeners.size(); i++)
			{
				((EcGeofenceListener)listeners.elementAt(i)).geofenceCrossed(this, p_crossing_direction, p_now);
			}
		}
	}

	/**
	 * The default callback does nothing; callers subclass it and override geofenceCrossed to react
	 * to ENTER or EXIT.
	 */
	public static class EcGeofenceListener
	{
		public void geofenceCrossed(EcGeofence p_geofence, int p_crossing_direction, Date p_now)
		{
		}
	}

	/**
	 * Batches fixes as JSON objects in vGps and posts them from its own thread: saveGpsData fills
	 * the queue, sendGpsData starts the thread if needed and wakes it, and stop ends the loop.
	 * Each step first checks getURL(), so nothing is queued or sent until base URL, agent ID and
	 * driver ID are all set.
	 */
	protected class NextGenGpsAgent implements Runnable
	{
		private Vector vGps = new Vector();
		private Object vGpsLock = new Object();
		/**
		 * Running total of queued JSON text length, used only to size the StringBuffer for the
		 * request body.
		 */
		private int charCount;

		private boolean bDone = false;
		/**
		 * Set by run() once the loop is entered; sendGpsData uses it to choose between starting a
		 * new thread and notifying the existing one.
		 */
		private boolean bRunning = false;

		private Thread sendThread;
		/**
		 * Monitor the worker waits on between batches; each notify triggers one upload pass.
		 */
		private Object sendData = new Object();

		/**
		 * Example: base "X/", agent "A1" and driver "D7" give "X/gps/A1/D7"; no separator is
		 * inserted after the base.
		 */
		private String getURL()
		{
			String baseURL = ParameterSet.get(170);
			String agentID = ParameterSet.get(182);
			String driverID = ApplicationData.app.getData().DriverID;

			if (!EcUtil.isNullEmpty(baseURL) && !EcUtil.isNullEmpty(agentID) && !EcUtil.isNullEmpty(driverID))
			{
				return baseURL + "gps/" + agentID + "/" + driverID;
			}
			else
			{
				return null;
			}
		}

		public void saveGpsData(GPSFix p_fix)
		{
			if (!EcUtil.isNullEmpty(getURL()))
			{
				// Try to prevent filling up too much memory.
				if (vGps.size() >= 1000)
				{
					// At the 1000-entry cap the queue and char count are reset, and the fix passed
					// on this call is not queued.
					synchronized (vGpsLock)
					{
						vGps.removeAllElements();
						charCount = 0;
					}
				}
				else
				{
					if (p_fix != null)
					{
						// Each fix becomes a JSON object with coordinates as a "lat,lon" string,
						// accuracy, speed as velocity, heading truncated to an int, altitude and
						// an ISO 8601 timestamp.
						String fixTpl = new StringBuffer(200).append("{\n")
							.append("  \"coordinates\": \"").append(EcUtil.valueOf(p_fix.getLatitude())).append(",")
								.append(EcUtil.valueOf(p_fix.getLongitude())).append("\",\n")
							.append("  \"accuracy\": ").append(EcUtil.valueOf(p_fix.getLatLonAccuracy())).append(",\n")
							.append("  \"velocity\": ").append(EcUtil.valueOf(p_fix.Speed)).append(",\n")
							.append("  \"heading\": ").append(EcUtil.valueOf((int)p_fix.TravelDirection)).append(",\n")
							.append("  \"altitude\": ").append(EcUtil.valueOf(p_fix.Altitude)).append(",\n")
							.append("  \"fixDateTime\": \"").append(EcUtil.ISO_8601(p_fix.TimeStamp)).append("\"\n")
							.append("}").toString();

						// The lock covers only the append, so run() can swap vGps out between
						// fixes without losing one.
						synchronized (vGpsLock)
						{
							vGps.addElement(fixTpl);
							charCount += fixTpl.length();
						}
					}
				}
			}
		}

		public void sendGpsData()
		{
			if (!EcUtil.isNullEmpty(getURL()))
			{
				// A new thread is started when none exists or the worker is not in its loop; any
				// old thread is interrupted first.
				if (sendThread == null || !bRunning)
				{
					if (sendThread != null)
					{
						sendThread.interrupt();
					}

					bRunning = false;

					sendThread = new Thread(this, "ecMobileNextGenAgentThread");
					sendThread.start();

					// The one-second pause gives the new thread time to set bRunning and reach
					// wait(), so the notify below has a waiter.
					try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
				}

				// If the worker is still not running after the pause, no notify is sent and queued
				// fixes wait for the next sendGpsData call.
				if (bRunning)
				{
					synchronized (sendData)
					{
						sendData.notify();
					}
				}
			}
		}

		/**
		 * Setting bDone before notifying makes the woken thread skip further waits and leave the
		 * loop.
		 */
		public void stop()
		{
			bDone = true;
			synchronized (sendData)
			{
				sendData.notify();
			}
		}

		public void run()
		{
			try
			{
				// Without a URL the thread exits at once and the finally block clears bRunning and
				// sendThread.
				bDone = EcUtil.isNullEmpty(getURL());

				while (!bDone)
				{
					bRunning = true;

					synchronized (sendData)
					{
						// Checking bDone inside the lock lets a stop() that arrived earlier end
						// the loop instead of waiting for another notify.
						if (!bDone)
						{
							sendData.wait();
						}
					}

					// These defaults stand when the queue is empty or the URL is gone, in which
					// case nothing is sent this pass.
					int currCharCount = charCount;
					Vector currVgps = null;
					String currURL = getURL();

					if (vGps != null && vGps.size() > 0 && !EcUtil.isNullEmpty(currURL))
					{
						synchronized (vGpsLock)
						{
							// We need a new vector here so that we can send the current vector safely
							//       while the main thread continues to fill up the other one.
							currVgps = vGps;
							vGps = new Vector();

							// NOTE: For every fix we add two characters in the body of the JSON array,
							//       either ",", or "\n".
							currCharCount = charCount + (currVgps.size() * 2);
							// Example: 3 queued fixes totalling 450 characters give a buffer of
							// 450 + 6 + 50, covering brackets and separators.
							charCount = 0;
						}
					}

					if (currVgps != null && currVgps.size() > 0)
					{
						StringBuffer body = new StringBuffer(currCharCount + 50);

						int size = currVgps.size();
						body.append("[\n");
						// Fixes are joined with ",\n" and the last gets only "\n": for fixes a, b,
						// c the body is "[\n" + "a,\nb,\nc\n" + "]".
						for (int i = 0; i < size; i++)
						{
							body.append((String)currVgps.elementAt(i));
							if (size > 1 && i < size - 1)
							{
								body.append(",");
							}
							body.append("\n");
						}
						body.append("]");

						// The HTTP call runs outside vGpsLock so new fixes can be queued during
						// it.
						HttpResult result = Device.getDevice().sendHttp(currURL, body.toString());

						if (result.httpOK())
						{
							// Remove the fixes that we have already sent.
							currVgps.removeAllElements();
						}
						else if (currVgps != null)
						{
							// Put the unsent fixes back in front of any that arrived meanwhile
							synchronized (vGpsLock)
							{
								// On failure the unsent batch goes back ahead of fixes queued
								// meanwhile, keeping fix order: unsent [a, b] plus new [c] becomes
								// [a, b, c].
								if (vGps != null && vGps.size() > 0)
								{
									for (int i = 0; i < vGps.size(); i++)
									{
										currVgps.addElement(vGps.elementAt(i));
									}

									vGps.removeAllElements();
								}

								vGps = currVgps;
								// currCharCount already includes two characters per fix, so this
								// total runs above the text length; it only sizes the next buffer.
								charCount += currCharCount;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				bRunning = false;
				e.printStackTrace();
			}
			finally
			{
				bRunning = false;
				// Only the thread still registered clears sendThread, so a replacement started by
				// sendGpsData stays referenced.
				if (Thread.currentThread() == sendThread)
				{
					sendThread = null;
				}
			}
		}
	}

	/**
	 * Created lazily by saveMapData on some platforms and dropped by stop().
	 */
	protected NextGenGpsAgent nextGenGpsAgent;

	protected IApplication app;
	/**
	 * Maps a geofence key to either one EcGeofence or a Vector of EcGeofence sharing that key;
	 * created on first addGeofence.
	 */
	protected Hashtable hGeofences;

	/**
	 * Reused across fixes: processGpsFix copies each new fix into it rather than replacing the
	 * reference.
	 */
	protected GPSFix lastFix;

	protected int status = STATUS_STOPPED;

	protected int updateInterval = 60;
	protected int sendInterval = 60;
	/**
	 * Number of queued fixes that triggers a send; derived in resetIntervalValues.
	 */
	protected int updateSendRatio = 2;
	protected long lastSave;
	/**
	 * Time, on the FixReceivedTimeStamp scale, of the last send decision in processGpsFix.
	 */
	protected long lastSend;

	protected int fakeGpsDialogInterval = 15;
	protected long lastFakeGpsDialog;

	/**
	 * Held while processGpsFix runs sendMapData so overlapping fixes do not send concurrently.
	 */
	private Mutex sendMutex = new Mutex();

	public boolean bAllowFakeLocations = false;

	public String ConnectionStatusString = "";
	/**
	 * Accumulates debug text, which saveMapData writes into the next record and then clears.
	 */
	public String DebugInfo = "";

	protected int ConnectionCount = 0;

	public GPS(IApplication p_app)
	{
		app = p_app;

		// Replaces the field defaults with parameters 2 and 3 at construction.
		resetIntervalValues();
	}

	public abstract int getEnabledStatus();
	public abstract boolean isEnabled();
	public abstract boolean start();

	/**
	 * Clearing the reference lets the next saveMapData on a supported platform build a fresh
	 * agent.
	 */
	public void stop()
	{
		if (nextGenGpsAgent != null)
		{
			nextGenGpsAgent.stop();
		}

		nextGenGpsAgent = null;
	}

	public abstract void enable();

	public String getEnableInstructions()
	{
		return null;
	}

	/**
	 * Shows a "Location Required" dialog only when location is disabled; the platform decides
	 * buttons and wording.
	 */
	public void promptToEnable()
	{
		if (!isEnabled())
		{
			ButtonListener v_enable_handler = new ButtonListener()
			{
				public void buttonPressed(Object p_context)
				{
					enable();
				}
			};

			ButtonSpec yesSpec = new ButtonSpec.Ok(v_enable_handler);
			ButtonSpec noSpec = ButtonSpec.Cancel.NoOp;


			String gpsName = "";
			String siteName = app.getData().SiteName;

			switch (app.getPlatform())
			{
				// Platforms 0 and 2 show a single button that calls enable(), with no cancel.
				case 0:
				case 2:
					noSpec = null;
					gpsName = "GPS";
					break;

				case 1:
				case 5:
					// On 1 and 5 an unresolvable status leaves only an OK that does nothing;
					// otherwise a "Next" button calls enable() and Cancel stays.
					if (getEnabledStatus() == LOCATION_DISABLED_UNRESOLVABLE)
					{
						// Nothing can be resolved from here, so only an "OK" button is shown.
						yesSpec.setListener(null);
						noSpec = null;
					}
					else
					{
						yesSpec = new ButtonSpec("Next", v_enable_handler);
					}
					gpsName = "Location Services";
					break;

				// Other platforms keep the default OK that calls enable() plus a no-op Cancel.
				default:
					gpsName = "Location Services";
					break;
			}// end switch()

			// Uses the site name when set, else a generic phrase, and appends any subclass
			// instructions.
			String message = (EcUtil.isNullEmpty(siteName) ? "The company to which you are connecting"
				: siteName) +
				" requires " + gpsName + " to be active all the time while you are logged into ecMobile."
				+ " \n\nPlease enable " + gpsName + " to continue using this app.";

			String instructions = getEnableInstructions();
			if (!EcUtil.isNullEmpty(instructions))
			{
				message += "\n\n" + instructions;
			}

			app.showDialog(49, "Location Required", message, yesSpec, noSpec);
		}
	}

	public boolean allowFakeLocations()
	{
		return bAllowFakeLocations;
	}

	public String getFakeLocationMessage()
	{
		// Parameter 2 is also read as updateInterval in resetIntervalValues; a value of 0 or less
		// words the wait as "a moment".
		int delay = ParameterSet.getInt(2);
		String message = "Please turn off any fake GPS apps to continue."
			+ "\n\n"
			+ "If you have already turned off all fake GPS apps, it may take "
				+ (delay > 0 ? "up to " + EcUtil.valueOf(delay) + " seconds" : "a moment")
				+ " for the change to take effect.";
		switch (app.getPlatform())
		{
			case 3:
			case 6:
				message += "\n\n"
					+ "If no fake GPS apps are currently running, please move a few feet back an forth, and try again.";
				break;

			default:
				break;
		}
		return message;
	}

	public GPSFix getLastFix()
	{
		return lastFix;
	}

	public double getLatitude()
	{
		// Returns 0.0 when no fix has been processed yet.
		return lastFix == null ? 0.0D : lastFix.getLatitude();
	}

	public double getLongitude()
	{
		return lastFix == null ? 0.0D : lastFix.getLongitude();
	}

	public abstract GPSFix getLastKnownLocation();

	public abstract double[] geoCode(String p_address);

	public double[] geoCode(StopItem p_stop)
	{
		// A null stop gives null without calling the abstract geocoder.
		return p_stop != null
			? geoCode(app.getData().assembleAddressString(p_stop))
			: null;
	}

	public String getTimezoneForLocation(double p_latitude, double p_longitude)
	{
		return null;
	}

	public boolean addGeofence(EcGeofence p_geofence)
	{
		return addGeofence(p_geofence, true);
	}

	/**
	 * Stores the geofence under its key and registers it at once when p_bRegister is true; returns
	 * true only when p_bRegister is false and the geofence took an empty key, telling the caller
	 * to register it. Nothing is stored once checkMaxGeofences fails, and a geofence joining an
	 * occupied key is not registered.
	 */
	protected boolean addGeofence(EcGeofence p_geofence, boolean p_bRegister)
	{
		if (p_geofence != null)
		{
			if (hGeofences == null)
			{
				hGeofences = new Hashtable();
			}

			if (checkMaxGeofences())
			{
				String key = p_geofence.getKey();
				if (!EcUtil.isNullEmpty(key))
				{
					Object o = hGeofences.get(key);
					if (o == null)
					{
						hGeofences.put(key, p_geofence);
						if (p_bRegister)
						{
							registerGeofence(p_geofence);
						}
						else
						{
							return true;
						}
					}
					else if (EcUtil.isInstanceOf(EcGeofence.type, o))
					{
						EcGeofence v_geofence_x = (EcGeofence)o;
						// The same instance again is a no-op; an equal geofence (same area and
						// reference) only donates its listeners; a different reference over the
						// same area turns the slot into a Vector holding both.
						if (p_geofence != v_geofence_x)
						{
							if (p_geofence.isSameAs(v_geofence_x))
							{
								v_geofence_x.addListenersFrom(p_geofence);
							}
							else
							{
								Vector v = new Vector();
								v.addElement(v_geofence_x);
								v.addElement(p_geofence);
								hGeofences.remove(key);
								hGeofences.put(key, v);
							}
						}
					}
					else if (EcUtil.isInstanceOf(Types.Vector_t, o))
					{
						// Looks for the same instance or an isSameAs match and merges listeners
						// into it; otherwise appends, so one key can carry several references.
						Vector v = (Vector)o;
						boolean bFound = false;
						for (int i = 0; !bFound && i < v.size(); i++)
						{
							o = v.elementAt(i);
							if (EcUtil.isInstanceOf(EcGeofence.type, o))
							{
								EcGeofence v_geofence_x = (EcGeofence)o;
								if (p_geofence == v_geofence_x
									|| p_geofence.isSameAs(v_geofence_x))
								{
									if (p_geofence != v_geofence_x)
									{
										v_geofence_x.addListenersFrom(p_geofence);
									}
									bFound = true;
								}
							}
						}

						if (!bFound)
						{
							v.addElement(p_geofence);
						}
					}
				}
			}
		}
		// Also returned when the geofence was registered directly, merged, appended or refused by
		// the limit.
		return false;// Nothing needs to be registered
	}

	protected abstract void registerGeofence(EcGeofence p_geofence);

	public void addGeofences(Vector p_geofences)
	{
		if (p_geofences != null && p_geofences.size() > 0)
		{
			Vector geofencesToRegister = new Vector();
			// The limit is rechecked before each element, so the loop stops once the cap is
			// reached; newly stored geofences are then registered in one batch.
			for (int i = 0; checkMaxGeofences() && i < p_geofences.size(); i++)
			{
				Object o = p_geofences.elementAt(i);
				if (EcUtil.isInstanceOf(EcGeofence.type, o))
				{
					EcGeofence geofence = (EcGeofence)o;
					if (addGeofence(geofence, false))
					{
						geofencesToRegister.addElement(geofence);
					}
				}
			}

			registerGeofences(geofencesToRegister);
		}
	}

	/**
	 * The limit counts keys, not geofences, so several geofences under one key use one slot.
	 * Platforms 1 and 5 allow 100, 3 and 6 allow 20, and any other platform gets 0, so no geofence
	 * is accepted there; the log line fires only when a positive limit is hit.
	 */
	protected boolean checkMaxGeofences()
	{
		int maxGeofences = 0;

		// Per-platform limit on the number of geofences
		switch (app.getPlatform())
		{
			case 1:
			case 5:
				maxGeofences = 100;
				break;

			case 3:
			case 6:
				maxGeofences = 20;
				break;

			default:
				break;
		}

		boolean bOk = maxGeofences > 0 && (hGeofences == null || hGeofences.size() < maxGeofences);

		if (!bOk && maxGeofences > 0)
		{
			EcUtil.println("GPS.checkMaxGeofences(): Maximum number of geofences reached: " + EcUtil.valueOf(maxGeofences));
		}

		return bOk;
	}

	public void removeGeofence(EcGeofence p_geofence)
	{
		if (p_geofence != null)
		{
			String key = p_geofence.getKey();
			if (!EcUtil.isNullEmpty(key) && hGeofences != null)
			{
				Object o = hGeofences.get(key);
				// A single geofence under the key is removed even if it only shares the key with
				// p_geofence.
				if (EcUtil.isInstanceOf(EcGeofence.type, o))
				{
					EcGeofence v_geofence_x = (EcGeofence)o;
					v_geofence_x.removeAllListeners();
					hGeofences.remove(key);
					unregisterGeofence(v_geofence_x);
				}
				else if (EcUtil.isInstanceOf(Types.Vector_t, o))
				{
					Vector v = (Vector)o;
					// Iterating downward keeps indexes of unvisited entries valid after
					// removeElementAt.
					for (int i = v.size() - 1; i >= 0; i--)
					{
						o = v.elementAt(i);
						if (EcUtil.isInstanceOf(EcGeofence.type, o))
						{
							EcGeofence v_geofence_x = (EcGeofence)o;
							if (p_geofence == v_geofence_x)
							{
								v_geofence_x.removeAllListeners();
								v.removeElementAt(i);
							}
							else if (p_geofence.isSameAs(v_geofence_x))
							{
								v_geofence_x.removeAllListeners();
								v.removeElementAt(i);
							}
						}
					}

					// The platform registration is dropped only once the last geofence under the
					// key is gone; p_geofence serves as the handle since it has the same key.
					if (v.size() == 0)
					{
						hGeofences.remove(key);
						unregisterGeofence(p_geofence);
					}
				}
			}
		}
	}

	public void removeGeofencesForKey(String p_key)
	{
		if (!EcUtil.isNullEmpty(p_key) && hGeofences != null)
		{
			Object o = hGeofences.get(p_key);
			if (EcUtil.isInstanceOf(EcGeofence.type, o))
			{
				EcGeofence v_geofence_x = (EcGeofence)o;
				v_geofence_x.removeAllListeners();
				hGeofences.remove(p_key);
				unregisterGeofence(v_geofence_x);
			}
			else if (EcUtil.isInstanceOf(Types.Vector_t, o))
			{
				Vector v = (Vector)o;

				EcGeofence v_geofence_x = null;
				// Because the loop runs downward, v_geofence_x ends as the former first element,
				// which is passed to unregisterGeofence; a Vector holding no geofences leaves the
				// key in place.
				for (int i = v.size() - 1; i >= 0; i--)
				{
					o = v.elementAt(i);
					if (EcUtil.isInstanceOf(EcGeofence.type, o))
					{
						v_geofence_x = (EcGeofence)o;
						v_geofence_x.removeAllListeners();
						v.removeElementAt(i);
					}
				}

				if (v.size() == 0 && v_geofence_x != null)
				{
					hGeofences.remove(p_key);
					unregisterGeofence(v_geofence_x);
				}
			}
		}
	}

	public void removeAllGeofences()
	{
		if (hGeofences != null)
		{
			// Keys are copied first because removeGeofencesForKey changes hGeofences, which the
			// enumeration is walking.
			Vector keysToRemove = new Vector();
			Enumeration keys = hGeofences.keys();
			while (keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				if (EcUtil.isInstanceOf(Types.String_t, key))
				{
					keysToRemove.addElement((String)key);
				}
			}

			for (int i = 0; i < keysToRemove.size(); i++)
			{
				removeGeofencesForKey((String)keysToRemove.elementAt(i));
			}
		}
	}

	public Vector getGeofences(String p_key)
	{
		Vector geofences = new Vector();

		if (hGeofences != null && !EcUtil.isNullEmpty(p_key))
		{
			Object o = hGeofences.get(p_key);

			if (EcUtil.isInstanceOf(EcGeofence.type, o))
			{
				geofences.addElement((EcGeofence)o);
			}
			else if (EcUtil.isInstanceOf(Types.Vector_t, o))
			{
				// For a multi-geofence key the stored Vector itself is returned, so changes to it
				// change the table.
				geofences = (Vector)o;
			}
		}

		return geofences;
	}

	protected abstract void registerGeofences(Vector p_geofences);
	protected abstract void unregisterGeofence(EcGeofence p_geofence);

	public void geofenceCrossed(int p_direction, String p_key)
	{
		// Other direction values are ignored; every geofence under the key gets the same
		// timestamp.
		if (p_direction == EcGeofence.ENTER || p_direction == EcGeofence.EXIT)
		{
			Date now = new Date(EcUtil.currentTimeMillis());

			Vector geofences = getGeofences(p_key);
			for (int i = 0; i < geofences.size(); i++)
			{
				Object o = geofences.elementAt(i);

				if (EcUtil.isInstanceOf(EcGeofence.type, o))
				{
					((EcGeofence)o).notifyListeners(p_direction, now);
				}
			}
		}
	}

	/**
	 * Does nothing without a fix or a non-empty manifest ID. Otherwise appends a "!"-separated
	 * record to vGPS, or clears vGPS when it holds 1000 or more, and then on platforms 1, 3, 5 and
	 * 6 also hands the fix to the JSON agent.
	 */
	protected void saveMapData(GPSFix p_fix_x)
	{
		boolean bDebug = ParameterSet.getInt(1) == 2;

		if (p_fix_x == null)
		{
			log(2, "GPS.saveMapData(): fix is null");
			return;
		}

		ApplicationData v_data = app.getData();

		String v_manifestID_x = v_data.ManifestID;
		if (v_manifestID_x == null)
		{
			log(2, "GPS.saveMapData(): manifestID is null");
			return;
		}

		if (v_manifestID_x.length() <= 0)
		{
			log(2, "GPS.saveMapData(): manifestID is empty");
			return;
		}

		// At the cap the whole queue is discarded and this fix is not recorded in it, though it
		// still reaches the agent below.
		if (v_data.vGPS.size() >= 1000)
		{
			log(3, "GPS.saveMapData(): Clearing vGPS, size=" + v_data.vGPS.size());

			if (bDebug)
			{
				DebugInfo += (DebugInfo != null && DebugInfo.length() > 0 ? "; " : "")
					+ EcUtil.debugTime() + " Clearing queue, size=" + v_data.vGPS.size();
			}

			synchronized (v_data.vGPS)
			{
				v_data.vGPS.removeAllElements();
			}
		}
		else
		{
			String v_fixDate_x = p_fix_x.LatitudeDegrees;
			String v_fixLong_x = p_fix_x.LongitudeDegrees;
			String v_fixTime_x = p_fix_x.TimeStampString;
			String v_fixSpeed_x = Float.toString(p_fix_x.Speed);
			String v_fixDir_x = Float.toString(p_fix_x.TravelDirection);
			// Only a capacity hint; the 8 counts the "!" separators between fields.
			int v_length_x = v_manifestID_x.length()
				+ v_fixDate_x.length()
				+ v_fixLong_x.length()
				+ v_fixTime_x.length()
				+ v_fixSpeed_x.length()
				+ v_fixDir_x.length()
				+ DebugInfo.length()
				+ ConnectionStatusString.length()
				+ p_fix_x.ResponseCodeString.length()
				+ Float.toString(p_fix_x.LatLonAccuracy).length()
				+ 8/* Token separators */;

			// The debug note is added to DebugInfo before the record is built, so it travels in
			// this record's debug field.
			if (bDebug)
			{
				DebugInfo += (DebugInfo != null && DebugInfo.length() > 0 ? "; " : "")
					+ EcUtil.debugTime()
					+ " Saved (rcvd " + EcUtil.debugTime(p_fix_x.FixReceivedTimeStamp)
					+ "), s=" + (p_fix_x.bIsScheduledUpdate ? "T" : "F")
					+ ", f=" + (p_fix_x.bIsFakeLocation ? "T" : "F")
					+ ", p=" + p_fix_x.provider
					+ ", q=" + v_data.vGPS.size();

				v_length_x += DebugInfo.length();
			}

			// Layout:
			// manifest!latitude!longitude!time!speed!direction!debug!status[:response]!accuracy,
			// with the response code only when non-blank.
			StringBuffer v_savedFix_x = new StringBuffer(v_length_x);
			v_savedFix_x.append(v_manifestID_x);
			v_savedFix_x.append("!");// Fix Separator

			v_savedFix_x.append(v_fixDate_x);
			v_savedFix_x.append("!");

			v_savedFix_x.append(v_fixLong_x);
			v_savedFix_x.append("!");

			v_savedFix_x.append(v_fixTime_x);
			v_savedFix_x.append("!");

			v_savedFix_x.append(v_fixSpeed_x);
			v_savedFix_x.append("!");

			v_savedFix_x.append(v_fixDir_x);
			v_savedFix_x.append("!");

			v_savedFix_x.append(DebugInfo);
			v_savedFix_x.append("!");

			v_savedFix_x.append(ConnectionStatusString);

			if (p_fix_x.ResponseCodeString.trim().length() > 0)
			{
				v_savedFix_x.append(":").append(p_fix_x.ResponseCodeString);
			}

			v_savedFix_x.append("!");
			v_savedFix_x.append(Float.toString(p_fix_x.LatLonAccuracy));

			synchronized (v_data.vGPS)
			{
				v_data.vGPS.addElement(v_savedFix_x.toString());
			}

			if (v_data.shouldLog(5, 5) > 0)
			{
				logDebug("GPS.saveMapData(): "
					+ "Saved fix: q=" + v_data.vGPS.size()
					+ ", received=" + EcUtil.debugTime(p_fix_x.FixReceivedTimeStamp)
					+ ", fake=" + EcUtil.valueOf(p_fix_x.bIsFakeLocation)
					+ ", data=" + v_savedFix_x.toString());
			}

			// We have now processed the fix, so DebugInfo is reset.
			DebugInfo = "";
		}

		switch (app.getPlatform())
		{
			case 1:
			case 3:
			case 5:
			case 6:
				// The agent is created once parameters 170 and 182 are both set; its URL also
				// needs a driver ID, so it may still skip fixes.
				if (nextGenGpsAgent == null && !EcUtil.isNullEmpty(ParameterSet.get(170))
					&& !EcUtil.isNullEmpty(ParameterSet.get(182)))
				{
					nextGenGpsAgent = new NextGenGpsAgent();
				}

				if (nextGenGpsAgent != null)
				{
					nextGenGpsAgent.saveGpsData(p_fix_x);
				}
				break;
		}
	}

	/**
	* Process GPS Fix from subclass
	**/
	protected void processGpsFix(GPSFix fix)
	{

		// Subclasses call this for each new fix: it refreshes ConnectionStatusString, copies the
		// fix into lastFix, bumps GPSCount and, while not suspended, queues the fix and may send.
		// The debug line is built only when parameter 1 equals 2.
		boolean v_debug_x = ParameterSet.getInt(1) == 2;

		setConnectionStatusString();

		if (fix != null)
		{
			if (lastFix == null)
				lastFix = new GPSFix();

			lastFix.setValuesFrom(fix);

			ApplicationData v_data = app.getData();

			v_data.GPSCount++;
			v_data.GPSDebugPrev = v_data.GPSDebug;
			if (v_debug_x)
			{
				v_data.GPSDebug = "GPSUpdate: " + new Date(EcUtil.currentTimeMillis()).toString()
					+ ", GPSCount=" + v_data.GPSCount
					+ ", ConnStatus=" + ConnectionStatusString;
				if (fix.ResponseCodeString.trim().length() > 0)
				{
					v_data.GPSDebug += ", ResponseCode=" + fix.ResponseCodeString;
				}
				v_data.GPSDebug += ", Fake=" + EcUtil.valueOf(fix.bIsFakeLocation);
			}

			boolean v_sendData_x = false;
			// A suspended app still updates lastFix and the count but queues and sends nothing.
			if (v_data.InSuspend == 0)
			{
				saveMapData(fix);

				// perform automatic GPS transmission logic
				if (ParameterSet.getInt(4) == 1)
				{
					// Sends when the queue reaches updateSendRatio or sendInterval seconds have
					// passed since lastSend on FixReceivedTimeStamp; ratio 4 and interval 60 send
					// on the fourth queued fix or after 60000 ms.
					v_sendData_x = (updateSendRatio > 0 && v_data.vGPS.size() >= updateSendRatio)
						|| (lastSend + sendInterval * 1000) <= fix.FixReceivedTimeStamp;

					if (v_sendData_x)
					{
						// lastSend moves forward before the attempt, so a skipped or failed send
						// still restarts the interval.
						lastSend = fix.FixReceivedTimeStamp;

						// With a zero timeout a held mutex skips this send; finally releases it
						// even when sendMapData throws, as it does when UserGUID is missing.
						if (sendMutex.tryAcquire(0L))
						{
							try
							{
								// attempt to transmit data
								boolean success = sendMapData();

								if (success)
								{
									if (v_debug_x)
									{
										v_data.GPSDebug += "; " + "sendGpsData: " + EcUtil.debugTime();
									}
									// LastDateTimeGPS records the send time only on success.
									v_data.LastDateTimeGPS = EcUtil.getDateTimeStr(
										new Date(EcUtil.currentTimeMillis()),
										fix.Timezone, true, true, true);
								}
								else
								{
									if (v_debug_x)
									{
										v_data.GPSDebug += "; " + "sendGpsData failed: " + EcUtil.debugTime();
									}
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								sendMutex.release();
							}

						}
					}// end if

				}

			}

		}// end if fix not null


	}// end processGPSFix()


	protected void resetIntervalValues()
	{
		updateInterval = ParameterSet.getInt(2);
		sendInterval = ParameterSet.getInt(3);
		// Example: parameters 15 and 60 give a ratio of 4; 30 and 10 give 0, raised to 1; an
		// update interval of 0 or less gives 1.
		updateSendRatio = updateInterval > 0 ? sendInterval / updateInterval : 1;
		if (updateSendRatio < 1)
			updateSendRatio = 1;
	}

	/**
	 * Posts every queued vGPS record in one request and, on success or an expired session, removes
	 * that many entries from the queue head; an expired session also calls stop(). Afterwards it
	 * wakes the JSON agent on platforms 1, 3, 5 and 6 whether or not anything was posted. Returns
	 * true only when the HTTP result is OK.
	 */
	public boolean sendMapData()
	{
		int dbg_level_x = ParameterSet.getInt(1);
		boolean v_debug_x = dbg_level_x == 2;
		boolean v_result_x = false;

		ApplicationData v_data = app.getData();

		String v_guid_x = v_data.UserGUID;
		// Throws rather than returning false; processGpsFix catches this and still releases its
		// mutex.
		if (v_guid_x == null || v_guid_x.length() == 0)
		{
			log(2, "GPS.sendMapData(): UserGUID is not set");
			throw new IllegalStateException("UserGUID is not set");
		}

		int v_fixCount = 0;
		String v_encodedFixes_x = "";
		// v_fixCount includes blank entries that add nothing to the payload, so the later removal
		// pops them too.
		for (int i = 0; i < v_data.vGPS.size(); i++)
		{
			v_fixCount++;

			String value = (String)v_data.vGPS.elementAt(i);
			if (value != null && value.trim().length() > 0)
			{
				// Example: records r1 and r2 give "manifestmap|r1|manifestmap|r2|", sent after
				// "updatedata|" plus the UserGUID and "|".
				v_encodedFixes_x += "manifestmap" + "|" + value + "|";
			}
		}

		if (v_encodedFixes_x.length() > 0)
		{
			String strData = "updatedata|" + v_guid_x + "|" + v_encodedFixes_x;

			try
			{
				logDebug("GPS.sendMapData(): Attempting to send " + v_fixCount + " fixes");

				HttpResult result = app.getDevice().sendHttp(v_data.getURL(), strData);
				v_result_x = result.httpOK();
				boolean v_sessionExpired_x = result.isSessionExpiredError();

				if (v_data.shouldLog(5, 5) > 0)
				{
					String v_failureReason_x = result.getHttpFailureReason(false, false);
					logDebug("GPS.sendMapData(): "
						+ (v_failureReason_x != null
							? ("Failed to send " + v_fixCount + " fixes: " + v_failureReason_x)
							: ("Sent " + v_fixCount + " fixes"))
						+ ", data=" + v_encodedFixes_x);
				}

				if (v_debug_x)
				{
					DebugInfo += (DebugInfo != null && DebugInfo.length() > 0 ? "; " : "");
					String v_failureReason_x = result.getHttpFailureReason(false, false);
					DebugInfo += EcUtil.debugTime() + (v_failureReason_x != null
							? (" Failed to send " + v_fixCount + ": " + v_failureReason_x)
							: (" Sent " + v_fixCount));
				}

				if (result.httpOK() || v_sessionExpired_x)
				{
					synchronized (v_data.vGPS)
					{
						// Removing by count from the head keeps records that saveMapData appended
						// during the request.
						for (int i = 0; i < v_fixCount && v_data.vGPS.size() > 0; i++)
						{
							v_data.vGPS.removeElementAt(0);
						}
					}
				}

				if (v_sessionExpired_x)
				{
					stop();
				}
			}
			catch (Exception ex)
			{
				// An exception leaves the queue untouched and the method returns false.
				ex.printStackTrace();
				logException(ex, "GPS.sendMapData(): ");
			}
		}// end if strData

		switch (app.getPlatform())
		{
			case 1:
			case 3:
			case 5:
			case 6:
				if (nextGenGpsAgent != null)
				{
					nextGenGpsAgent.sendGpsData();
				}
				break;
		}

		return v_result_x;
	}

	protected void log(int p_logN, String p_message)
	{
		if (!EcUtil.isNullEmpty(p_message))
		{
			// Levels outside 1 to 7 are dropped silently.
			switch (p_logN)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					app.getData().log(5, p_logN, p_message);
					break;
			}
		}
	}

	protected void logDebug(String p_message)
	{
		app.getData().log(5, 5, p_message);
	}

	protected void logException(Exception p_ex, String p_prefix)
	{
		if (p_ex != null)
		{
			app.getData().log(5, 2,
				(!EcUtil.isNullEmpty(p_prefix) ? p_prefix + ": " : "") + "GOT EXCEPTION: " + p_ex.getMessage());

			p_ex.printStackTrace();
		}
	}

	/**
	 * Without an app or device the text is UNKNOWN; a device without GPS gives UNAVAILABLE;
	 * otherwise it reflects status.
	 */
	protected void setConnectionStatusString()
	{
		if (app != null && app.getDevice() != null)
		{
			if (app.getDevice().hasGPS())
			{
				switch (status)
				{
					case STATUS_STARTING:
						ConnectionStatusString = "STARTING";
						break;
					case STATUS_RUNNING:
						ConnectionStatusString = "AVAILABLE";
						break;
					case STATUS_PAUSED:
						ConnectionStatusString = "PAUSED";
						break;
					case STATUS_STOPPING:
						ConnectionStatusString = "STOPPING";
						break;
					case STATUS_STOPPED:
						ConnectionStatusString = "STOPPED";
						break;
					default:
						ConnectionStatusString = "UNKNOWN";
						break;
				}
			}
			else
			{
				ConnectionStatusString = "UNAVAILABLE";
			}
		}
		else
		{
			ConnectionStatusString = "UNKNOWN";
		}
	}

}// end class
