/*
 * Loads configuration parameter sets from named persistence stores, keeps them in a static cache
 * and answers integer-keyed lookups. Each set holds a sorted key array with matching string values
 * and a parent ID. A lookup checks the global overrides first, then the set's own keys, then each
 * parent up to set 0, and finally getDefaultValue. getParameterSet wraps a loaded set in a
 * Constraints object whose restricted keys are recomputed from the driver set, the device and the
 * platform; getCurrent returns that wrapper for currentParamSetID. Loading set 0 also refills the
 * shared piece, package and event type tables, hubs, event reasons and order priorities, and the
 * static app field must be assigned before anything reads a store.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.Types;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-instance state is the key and value arrays, the header fields and a few lazily filled
 * caches. The set cache and every item table are static and shared, so loading one root set
 * changes what every instance sees through the type and group getters.
 */
public class ParameterSet
{
	/**
	 * Marker for an unknown or unset set ID. With defaultBranch, getParameterSet answers it with
	 * defaultConstraints, and Constraints.makeKey maps it to itself instead of complementing it.
	 */
	public static final int INVALID_ID = Integer.MIN_VALUE;
	/**
	 * Key written by loadConfig for entries after a parse failure. As the largest int it sorts
	 * after every real key, so the key array stays ascending for the binary searches.
	 */
	public static final int INVALID_KEY = Integer.MAX_VALUE;

	/**
	 * NO_CACHE sets are never put in hParamSets. TEMP_CACHED ones are dropped by the next
	 * cleanCache. KEEP_CACHED marks the active hierarchy during cleanCache and is demoted to
	 * TEMP_CACHED in the same pass. PERM_CACHED sets survive every cleanCache.
	 */
	public static final int NO_CACHE = 0;
	public static final int TEMP_CACHED = 1;
	public static final int KEEP_CACHED = 2;
	public static final int PERM_CACHED = 3;

	/**
	 * Host application used for stores, the wait cursor, platform and device queries and logging;
	 * it must be set before any set is loaded or saved.
	 */
	public static IApplication app;
	/**
	 * ID that getCurrent resolves through getParameterSet; setCurrent changes it and trims the
	 * cache around the new hierarchy.
	 */
	public static int currentParamSetID = INVALID_ID;
	/**
	 * ID of the driver's set. It is loaded PERM_CACHED like set 0 and supplies most Constraints
	 * values; INVALID_ID means there is no driver set, and the fallbacks then go to set 0.
	 */
	public static int driverParamSetID = INVALID_ID;

	/**
	 * Parsed from the header. A Constraints object stores the bitwise complement of the wrapped
	 * set's ID here, so its ID is negative.
	 */
	protected int paramSetID = INVALID_ID;
	/**
	 * Stays INVALID_ID for set 0, which ends every parent walk in getValue, getRegExp, cleanCache
	 * and getInheritanceChain.
	 */
	protected int parentParamSetID = INVALID_ID;
	protected String version = "";
	protected int cacheMode = TEMP_CACHED;

	/**
	 * Keys must rise strictly, because getValue, setValue and getRegExp find them by binary
	 * search; values[i] belongs to keys[i].
	 */
	protected int[] keys;
	protected String[] values;

	/**
	 * Compiled expressions cached per instance by getRegExp, one field per regular-expression key;
	 * null means either not compiled yet or an empty pattern.
	 */
	private IRegularExpression shiptoRegEx;
	private IRegularExpression shiptoRegExDL;
	private IRegularExpression pieceFormatRegEx;
	private IRegularExpression arriveLocationRegEx;
	private IRegularExpression departLocationRegEx;
	private IRegularExpression newContainerRegEx;
	private IRegularExpression selfAssignRegEx;
	private IRegularExpression createEventRegEx;

	/**
	 * A value of -1 means not computed yet; checkEvents sets all four to 0 or 1 together on first
	 * use.
	 */
	private int driverCreateableEvents = -1;
	private int lateReasonEvents = -1;
	private int sendMessageEvents = -1;
	private int uncompletedPiecesEvents = -1;

	/**
	 * Filled only for set 0, from its third field when that field has at least two '|' parts.
	 */
	private String startZone = "";
    private String startZip = "";

    /**
     * Holds loaded sets under their decimal ID and Constraints wrappers under
     * Constraints.makeKey(ID). The two key ranges cannot collide, because loaded IDs are 0 or more
     * while makeKey turns them into negative numbers.
     */
    private static Hashtable hParamSets = new Hashtable();
    /**
     * Constraints holding only default values and no parent; getParameterSet returns it as the
     * last fallback.
     */
    private static Constraints defaultConstraints = new Constraints();
    private static GlobalConstraints globalConstraints = new GlobalConstraints();
    /**
     * Each type table maps item IDs to items and "group<id>" to a Vector of items; group0 holds
     * the full list and the other groups come from loadGroup.
     */
    private static Hashtable hPieceType = new Hashtable();
    private static Hashtable hPackageType = new Hashtable();
    private static Hashtable hEventType = new Hashtable();
    /**
     * Shared lists filled when set 0 is loaded; a later root load replaces a list only when its
     * field is non-empty.
     */
    private static Vector vHub;
    private static Vector vEventReason;

	/**
	 * Parses a '~'-split stored set. Field 0 is the header "paramSet|id|parent|version" and field
	 * 1 the configuration entries; for set 0, fields 2 to 12 carry the start location and the
	 * shared item tables. With five fields or fewer the object stays unparsed. A wrong header tag,
	 * a non-numeric ID, an ID equal to INVALID_ID or a bad parent ID throws
	 * IllegalArgumentException. Construction registers the object in hParamSets unless the
	 * cacheMode argument is NO_CACHE, so some callers build it only for that side effect.
	 */
	private ParameterSet(String[] data, int cacheMode)
	{
		int len = EcUtil.arrayLength(data);
		if (len > 4)
		{
			String[] sa = EcUtil.sSplit(data[0], "|");
			if (!sa[0].equals("paramSet"))
			{
				throw new IllegalArgumentException("Not a param set: " + data[0]);
			}
			try
			{
				paramSetID = Integer.parseInt(sa[1]);
			}
			catch (NumberFormatException nfe)
			{
				nfe.printStackTrace();
				paramSetID = INVALID_ID;
				throw new IllegalArgumentException("Invalid param set ID: " + sa[1]);
			}
			if (paramSetID == INVALID_ID)
			{
				throw new IllegalArgumentException("Invalid param set ID: " + sa[1]);
			}
			// Set 0 is the root and has no parent field, so its parent stays INVALID_ID.
			if (paramSetID != 0)
			{
				try
				{
					parentParamSetID = Integer.parseInt(sa[2]);
				}
				catch (NumberFormatException nfe)
				{
					nfe.printStackTrace();
					parentParamSetID = INVALID_ID;
					throw new IllegalArgumentException("Invalid parent param set ID: " + sa[2]);
				}
			}
			if (EcUtil.arrayLength(sa) > 3)
			{
				version = sa[3];
			}
			// The root and driver sets are forced to PERM_CACHED whatever the caller asked for, so
			// cleanCache never drops them.
			if (paramSetID == 0 || paramSetID == driverParamSetID)
			{
				this.cacheMode = PERM_CACHED;
			}
			else
			{
				this.cacheMode = cacheMode;
			}
			// Set 0 stores its entries as a plain array whose index is the key; every other set
			// uses "key!value" pairs.
			loadConfig(EcUtil.sSplit(data[1], "|"), (paramSetID == 0));
			if (paramSetID == 0)
			{
				String[] loc = EcUtil.sSplit(data[2], "|");
				if (EcUtil.arrayLength(loc) > 1)
				{
					startZone = loc[0];
					startZip = loc[1];
				}
				// An empty field keeps the table from an earlier root load. The table is cleared
				// before loadDataVector because that method puts each item into the same table by
				// ID; group0 is then set to the full list, or to an empty Vector.
				if (!EcUtil.isNullEmpty(data[3]))
				{
			        hPieceType.clear();
	                Vector vPieceTypes = loadDataVector(PieceTypeItem.type, data[3]);
	                hPieceType.put("group0", (vPieceTypes == null ? new Vector() : vPieceTypes));
				}
				if (!EcUtil.isNullEmpty(data[4]))
				{
			        hPackageType.clear();
	                Vector vPackageTypes = loadDataVector(PackageTypeItem.type, data[4]);
	                hPackageType.put("group0", (vPackageTypes == null ? new Vector() : vPackageTypes));
				}
				// Event types and hubs are read only when more than seven fields are present, so a
				// shorter root string leaves them as they were.
				if (EcUtil.arrayLength(data) > 7)
				{
					if (!EcUtil.isNullEmpty(data[6]))
					{
				        hEventType.clear();
		                Vector vEventTypes = loadDataVector(EventTypeItem.type, data[6]);
		                hEventType.put("group0", (vEventTypes == null ? new Vector() : vEventTypes));
					}
					if (!EcUtil.isNullEmpty(data[7]))
					{
						// The old list is emptied before it is replaced, so a caller still holding
						// the previous Vector sees it empty.
						if (vHub != null)
						{
							vHub.removeAllElements();
						}
						vHub = loadDataVector(HubItem.type, data[7]);
					}
				}
				if (EcUtil.arrayLength(data) > 8 && !EcUtil.isNullEmpty(data[8]))
				{
					if (vEventReason != null)
					{
						vEventReason.removeAllElements();
					}
					vEventReason = loadDataVector(EventReason.type, data[8]);
				}
				// Group strings are applied only after their item tables are filled, because
				// loadGroup looks up item IDs in those tables; when the item field was empty, the
				// groups resolve against the items loaded earlier.
				if (EcUtil.arrayLength(data) > 10)
				{
					loadGroup(hPieceType, data[9]);
					loadGroup(hEventType, data[10]);
				}
				if (EcUtil.arrayLength(data) > 11 && !EcUtil.isNullEmpty(data[11]))
				{
					if (vOrderPriority != null)
					{
						vOrderPriority.removeAllElements();
					}
					vOrderPriority = loadDataVector(OrderPriorityItem.type, data[11]);
				}
				// Package type groups come last and resolve against the package types loaded from
				// the fifth field.
				if (EcUtil.arrayLength(data) > 12)
				{
					loadGroup(hPackageType, data[12]);
				}
			}
			// Registration depends on the argument rather than the field, so set 0 loaded with
			// NO_CACHE is built as PERM_CACHED but is not put in the cache.
			if (cacheMode != NO_CACHE)
			{
				hParamSets.put(Integer.toString(paramSetID), this);
			}
		}
	}

    /**
     * Reached by the Constraints and GlobalConstraints subclasses through their implicit super
     * call; both replace keys and values afterwards.
     */
    private ParameterSet()
    {
    	keys = new int[0];
    	values = new String[0];
    	cacheMode = NO_CACHE;
    }

	/**
	 * By default the parent chain must be loadable and newly read sets are TEMP_CACHED.
	 */
	private static ParameterSet loadParamSet(int paramSetID)
	{
    	return loadParamSet(paramSetID, true);
	}
	private static ParameterSet loadParamSet(int paramSetID, boolean mustKeepParent)
	{
    	return loadParamSet(paramSetID, mustKeepParent, TEMP_CACHED);
	}

	/**
	 * Returns the cached set for the ID, or reads store "paramSet<id>", checks the header and
	 * constructs the set with cacheMode. Negative IDs, INVALID_ID included, return null without
	 * opening a store. A missing record, a bad header, an ID mismatch or any exception gives null,
	 * and in every case the store is closed and the wait cursor cleared. A set already in the
	 * cache keeps its own mode; the argument applies only to a newly built one.
	 */
	private static ParameterSet loadParamSet(int paramSetID, boolean mustKeepParent, int cacheMode)
	{
		ParameterSet rval = null;
        if (paramSetID >= 0)
        {
			rval = (ParameterSet)hParamSets.get(Integer.toString(paramSetID));
            if (rval == null)
            {
            	IPersistenceStore store = null;
	            app.setWaitCursor(true);
        		try
        		{
                	String name = "paramSet" + Integer.toString(paramSetID);
                    store = app.openPersistenceStore(name, 0, false);
                    String psString = store.readStringRecord(null, "");
                    // An empty record means the set was never saved, and the result stays null.
                    if (psString != null && psString.length() > 0)
                    {
                    	// Only the header is checked here; the constructor parses the remaining
                    	// fields.
                    	String[] data = EcUtil.sSplit(psString, "~");
                    	String[] sa = EcUtil.sSplit(data[0], "|");
            			if (!sa[0].equals("paramSet"))
            			{
            				EcUtil.println("loadParamSet(): Not a param set: " + data[0]);
            			}
            			else if (EcUtil.arrayLength(sa) < 2)
            			{
            				EcUtil.println("loadParamSet(): No param set ID specified: " + data[0]);
            			}
            			else if (Integer.parseInt(sa[1]) != paramSetID)
            			{
            				EcUtil.println("loadParamSet(): Param set ID mismatch: requested: " + paramSetID + ", ID in store " + name + ": " + sa[1]);
            			}
                    	else
                    	{
	            			rval = new ParameterSet(data, cacheMode);
                    	}
                    }
        		}
        		catch (Exception e)
        		{
        			e.printStackTrace();
        			rval = null;
        		}
        		finally
        		{
                	if (store != null)
                	{
                		store.close();
                	}
                    app.setWaitCursor(false);
        		}
            }
            // Ancestors are loaded recursively with the same cache mode. If any of them fails, the
            // result is null although the set itself stays cached. Example: for 12 whose parent is
            // 5, with no store for 5, the call returns null for 12.
            if (rval != null && mustKeepParent && paramSetID != 0)
            {
            	// The whole parent chain must be loadable
            	if (loadParamSet(rval.parentParamSetID, mustKeepParent, cacheMode) == null)
            	{
            		rval = null;
            	}
            }
        }
        return rval;
	}

	/**
	 * Fills keys and values from the configuration entries. In plain form each entry's index is
	 * its key, and a failing entry gets its default while parsing continues. Otherwise each entry
	 * is "key!value" and keys must rise strictly; the first bad entry stops parsing, and that slot
	 * and every later one get INVALID_KEY with the value "0". Example: "2!60", "5!1", "3!1" keeps
	 * keys 2 and 5 and turns the third slot into INVALID_KEY, so the array stays ascending.
	 */
	private void loadConfig(String[] data, boolean plainArray)
	{
		int len = EcUtil.arrayLength(data);
		keys = new int[len];
		values = new String[len];

		boolean bStop = false;
		int lastKey = -1;
		for (int idx = 0; idx < len; idx++)
        {
			String val = "0";
			int key = INVALID_KEY;
			try
			{
    			if (plainArray)
    			{
    				key = idx;
    				val = data[idx];
    			}
    			else if (!bStop)
    			{
        			String[] sa = EcUtil.sSplit(data[idx], "!");
        			key = Integer.parseInt(sa[0]);
        			String value = sa[1];
        			if (key <= lastKey)
        			{
        				throw new IllegalArgumentException("Keys are not in ascending order: key=" + key + ", lastKey=" + lastKey);
        			}
        			val = value;
				}
				lastKey = key;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				EcUtil.println("ParameterSet.loadConfig(): Error setting value for param set \"" + paramSetID + "\": data[" + idx + "]=\"" + data[idx] + "\"");
				if (plainArray)
				{
					val = getDefaultValue(key);
					lastKey = key;
				}
				else
    			{
					EcUtil.println("ParameterSet.loadConfig(): Aborting remaining " + (len - idx) + " keys");
					lastKey = INVALID_KEY;
					bStop = true;
    			}
			}
			// lastKey holds either this entry's key or INVALID_KEY after a stop, so both cases are
			// written by the same two lines.
			keys[idx] = lastKey;
			values[idx] = val;
        }
	}

	/**
	 * Loads with mustKeepParent false and TEMP_CACHED, so reading through a parent can add it to
	 * the cache. Returns null for set 0 and for any parent that cannot be read.
	 */
	private ParameterSet getParent()
	{
		return loadParamSet(parentParamSetID, false);
	}

	/**
	 * Returns Integer IDs from the given set up to its topmost readable ancestor, for example [12,
	 * 5, 0] when 12's parent is 5 and 5's parent is 0. Sets not already cached are read with
	 * NO_CACHE and are not kept. The chain stops at the first ID that cannot be loaded, and that
	 * ID is still included.
	 */
	public static Vector getInheritanceChain(int paramSetID)
	{
		return getInheritanceChain(paramSetID, null);
	}
	private static Vector getInheritanceChain(int paramSetID, Vector result)
	{
		if (result == null)
		{
			result = new Vector();
		}
		result.addElement(new Integer(paramSetID));
		if (paramSetID != 0)
		{
			ParameterSet ps = loadParamSet(paramSetID, false, NO_CACHE);
			if (ps != null)
			{
				getInheritanceChain(ps.parentParamSetID, result);
			}
		}
		return result;
	}

	/**
	 * Saves with TEMP_CACHED, so only sets already in memory, the root and the driver set are
	 * refreshed.
	 */
	public static int save(String psString)
	{
		return save(psString, TEMP_CACHED);
	}

	/**
	 * Writes psString to store "paramSet<id>" and then refreshes the in-memory copy. The header is
	 * checked before anything is written, and a bad one throws IllegalArgumentException. A failure
	 * while writing is logged, the cache refresh still runs from the given string, and the ID is
	 * returned.
	 */
	public static int save(String psString, int cacheMode)
    {
    	String[] data = EcUtil.sSplit(psString, "~");
    	String[] sa = EcUtil.sSplit(data[0], "|");
		if (!sa[0].equals("paramSet"))
		{
			throw new IllegalArgumentException("Not a param set: " + data[0]);
		}
		if (EcUtil.arrayLength(sa) < 2)
		{
			throw new IllegalArgumentException("No param set ID specified: " + data[0]);
		}
		int id = -1;
		try
		{
			id = Integer.parseInt(sa[1]);
		}
		catch (NumberFormatException nfe)
		{
			nfe.printStackTrace();
			throw new IllegalArgumentException("Param set ID not a number: " + data[0]);
		}
		IPersistenceStore store = null;
		try
		{
			String name = "paramSet" + Integer.toString(id);
	        store = app.openPersistenceStore(name, 1, false);
	        store.writeStringRecord(null, psString);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			app.getData().log(0, e);
		}
		finally
		{
	    	if (store != null)
	    	{
	    		store.close();
	    	}
		}
		// Re-load into memory with same cache mode
		if (cacheMode != NO_CACHE)
		{
			// PERM_CACHED requests, and the root or driver set under any caching mode, are rebuilt
			// as PERM_CACHED. Any other set is rebuilt only if it is already cached, and it keeps
			// its existing mode, so saving a set nobody uses does not load it.
			if (cacheMode != PERM_CACHED)
			{
				if (id != 0 && id != driverParamSetID)
				{
					ParameterSet ps = (ParameterSet)hParamSets.get(Integer.toString(id));
					if (ps != null)
					{
						// The constructor registers itself in hParamSets, which is why the new
						// object is not kept here.
						new ParameterSet(data, ps.cacheMode);
					}
				}
				else
				{
					new ParameterSet(data, PERM_CACHED);
				}
			}
			else
			{
				new ParameterSet(data, PERM_CACHED);
			}
		}
		else
		{
			// With NO_CACHE both the wrapper entry and the raw entry are dropped, so the next
			// lookup reads the store again.
			String key = Constraints.makeKey(id);
			if (hParamSets.containsKey(key))
			{
				hParamSets.remove(key);
			}
			key = Integer.toString(id);
			if (hParamSets.containsKey(key))
			{
				hParamSets.remove(key);
			}
		}
    	return id;
    }

    /**
     * Lists store names that carry the paramSet prefix and returns the suffixes as Strings;
     * "paramSet12" gives "12". The suffixes are not parsed or checked.
     */
    public static Vector getAllSavedIDs()
    {
    	String[] sa = app.listPersistenceStoreNames("paramSet");
		int size = EcUtil.arrayLength(sa);
		Vector rval = new Vector(size);
    	int nameLen = "paramSet".length();
		for (int idx = 0; idx < size; idx++)
    	{
    		rval.addElement(sa[idx].substring(nameLen));
    	}
    	return rval;
    }

    /**
     * Returns the version of the cached set, or else the version in the stored header, without
     * constructing the set. A cached set without a version field answers an empty string.
     * "missing" comes back when there is no record, when the header is invalid, names another ID
     * or has no version field, and when an exception is logged.
     */
    public static String getVersion(int paramSetID)
    {
		String rval = "missing";
		ParameterSet ps = (ParameterSet)hParamSets.get(Integer.toString(paramSetID));
		if (ps != null)
		{
			rval = ps.version;
		}
		else
		{
			app.setWaitCursor(true);
			IPersistenceStore store = null;
			try
			{
				String name = "paramSet" + Integer.toString(paramSetID);
				store = app.openPersistenceStore(name, 0, false);
				String psString = store.readStringRecord(null, "");
        		if (psString != null && psString.length() > 0)
        		{
	            	String[] data = EcUtil.sSplit(psString, "~");
	            	String[] sa = EcUtil.sSplit(data[0], "|");
	    			if (!sa[0].equals("paramSet"))
	    			{
	    				EcUtil.println("getVersion(): Not a param set: " + data[0]);
	    			}
	    			else if (EcUtil.arrayLength(sa) < 2)
	    			{
	    				EcUtil.println("getVersion(): No param set ID specified: " + data[0]);
	    			}
	    			else if (Integer.parseInt(sa[1]) != paramSetID)
	    			{
	    				EcUtil.println("getVersion(): Param set ID mismatch: requested: " + paramSetID + ", ID in store " + name + ": " + sa[1]);
	    			}
	    			else if (EcUtil.arrayLength(sa) > 3)
	    			{
	    				rval = sa[3];
	    			}
        		}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				app.getData().log(0, e);
			}
			finally
			{
		    	if (store != null)
		    	{
		    		store.close();
		    	}
		        app.setWaitCursor(false);
			}
		}
    	return rval;
    }

    /**
     * A set that is neither cached nor stored yields "missing", so it counts as modified against
     * any other version string.
     */
    public static boolean isModified(int id, String newVersion)
    {
    	// True if not same version, false if same
    	return !getVersion(id).trim().equals(newVersion.trim());
    }

    /**
     * With INVALID_ID no hierarchy is marked: TEMP_CACHED sets are dropped, while KEEP_CACHED ones
     * are demoted and survive one more pass.
     */
    public static void cleanCache()
    {
    	cleanCache(INVALID_ID);
    }

	/**
	 * Works in two passes over hParamSets. First the active set's hierarchy is marked KEEP_CACHED,
	 * starting from its wrapper when one is cached and otherwise from the raw set, then following
	 * parentParamSetID until an ID is not cached or the root's INVALID_ID parent ends the walk.
	 * The sweep then demotes KEEP_CACHED entries to TEMP_CACHED and removes every other
	 * non-permanent entry. The marked hierarchy therefore survives and everything else below
	 * PERM_CACHED goes.
	 */
	public static void cleanCache(int activeParamSetID)
	{
        String activeKey = Constraints.makeKey(activeParamSetID);
        if (hParamSets.get(activeKey) == null)
        {
        	activeKey = Integer.toString(activeParamSetID);
        }

        // Do not clean any ParamSets used in the hierarchy of activeParamSetID

        int paramSetID = activeParamSetID;
        while (paramSetID != INVALID_ID)
        {
        	ParameterSet ps = (ParameterSet)hParamSets.get(activeKey);
        	if (ps == null)
        	{
        		paramSetID = INVALID_ID;
        		continue;
        	}
        	if (ps.cacheMode != PERM_CACHED)
        	{
        		ps.cacheMode = KEEP_CACHED;
        	}
        	// A wrapper's parent is the wrapped set's ID, so the walk moves from the wrapper to
        	// the real set and then upward.
        	paramSetID = ps.parentParamSetID;
        	activeKey = Integer.toString(paramSetID);
        }

        // Keys are collected first and removed after the enumeration ends, so the table does not
        // change while it is being enumerated.
        Vector v = new Vector(hParamSets.size());
        Enumeration e = hParamSets.keys();
        while (e.hasMoreElements())
        {
        	Object key = e.nextElement();
        	ParameterSet ps = (ParameterSet)hParamSets.get(key);
        	if (ps == null)
        	{
        		v.addElement(key);
        		continue;
        	}
        	if (ps.cacheMode == KEEP_CACHED)
        	{
        		ps.cacheMode = TEMP_CACHED;
        	}
        	else if (ps.cacheMode != PERM_CACHED)
        	{
        		v.addElement(key);
        	}
        }
        for (int idx = 0; idx < v.size(); idx++)
        {
        	hParamSets.remove(v.elementAt(idx));
        }
	}

	/**
	 * Wrappers carry negative IDs (complements of real ones) while stored sets have IDs of 0 or
	 * more, so this removes every wrapper and no loaded set. The next getParameterSet rebuilds
	 * each wrapper from the driver set, device and platform as they are then.
	 */
	public static void removeConstraintsFromCache()
	{
		Vector v = new Vector(hParamSets.size());
        Enumeration e = hParamSets.keys();
        while (e.hasMoreElements())
        {
        	Object key = e.nextElement();
        	ParameterSet ps = (ParameterSet)hParamSets.get(key);
        	if (ps == null || ps.paramSetID < 0)
        	{
        		v.addElement(key);
        	}
        }
        for (int idx = 0; idx < v.size(); idx++)
        {
        	hParamSets.remove(v.elementAt(idx));
        }
	}

	/**
	 * Deletes every store with the paramSet prefix and empties the set cache. The static item
	 * tables, hubs, reasons and priorities keep their contents, and so do currentParamSetID and
	 * driverParamSetID.
	 */
	public static void deleteAll()
	{
		String[] sa = app.listPersistenceStoreNames("paramSet");
		int len = EcUtil.arrayLength(sa);
		for (int idx = 0; idx < len; idx++)
		{
			app.deletePersistenceStore(sa[idx]);
		}
		hParamSets.clear();
	}

	/**
	 * Serves as the last fallback of getValue and getIntValue, as the starting value of every
	 * Constraints key, and as the substitute for a failing root entry in loadConfig. Keys not
	 * listed answer "0". These cases must follow the key constants declared at the end of the
	 * class.
	 */
	private static String getDefaultValue(int key)
    {
        switch (key)
        {
        case 2: // GPSUpdateInterval
        case 3: // GPSSendInterval
            return "60";
        case 30: // NewVersionURL
            return "";
        case 34: // MessagesPollInterval
            return "30";
        case 35: // StopConsolidation
            return "1";
        case 36: // MessagesTimeout
            return "30";
        case 37: // GPSChipsetInterval
            return "5";
        case 43: // Unsuspend
        case 46: // DisplayPieceTypePU
        case 47: // DisplayPieceTypeDL
        case 48: // DisplayPackageTypePU
        case 49: // DisplayPackageTypeDL
            return "1";
        case 55: // HttpTimeoutDefault
            return "120";
        case 61: // ScanOffPromptMode
            return "-1";
        case 68: // MinSignalStrength
            return "10";
        case 69: // SigCaptureHeader
            return "Received by: ";
        case 70: // SigCaptureFooter
        case 72: // ShiptoMatchRegExp
            return "";
        case 73: // MenuMaps
            return "2";
        case 77: // ClearStopAutoPodName
        case 78: // PieceFormatMatchRegExp
        case 84: // ShiptoMatchRegExpDL
            return "";
        case 86: // MatchContainer
            return "1";
        case 90: // ArriveLocationMatchRegExp
        case 91: // DepartLocationMatchRegExp
            return "";
        case 97: // DisplayPhone
        case 98: // EarlyStopComplete
        case 103: // PodPhotoSizeMultiplier
        case 108: // UseHTTPS
        case 109: // SetClock
            return "1";
        case 110: // GpsEnabledMenuItemsProximity
            return "100";
        case 113: // GpsEnabledMenuItemsAge
            return "180";
        case 119: // NewContainerRegExp
        case 121: // ConsolidationNameRegExp
        case 122: // ConsolidationAddrRegExp
            return "";
        case 128: // StopConsolidationNameFlags
        case 129: // StopConsolidationAddrFlags
            return "1";
        case 130: // PodNames
        case 132: // AddStopAutoReturnShipto
        case 133: // OrderPriorities
            return "";
        case 135: // CodStop
            return "999";
        case 137: // SelfAssignReset
            return "1";
        case 138: // StopDetailInfoTabButtons
            return "3";
        case 143: // ClearStopAutoPodIfPieces
        case 166: // BarcodeStripControlChars
        case 167: // EditPodName
            return "1";
        case 168: // SelfAssignMatchRegExp
        case 169: // CreateEventMatchRegExp
        case 170: // NextGenServer
        case 181: // NextGenApiKey
        case 182: // NextGenTenantID
            return "";
        case 188: // SigCaptureDeclineToSign
        case 197: // StopSort
            return "1";
        case 201: // GeofenceDwellTime
            return "30";
        case 202: // AutoArriveLocationWindow
            return "60";
        default:
            return "0";
        }
    }

	public int getID()
	{
		return paramSetID;
	}

	/**
	 * getCurrent never returns null, because getParameterSet with defaultBranch ends at
	 * defaultConstraints, so this lookup always goes through the current set's wrapper.
	 */
	public static String get(int key)
	{
		return getCurrent().getValue(key);
	}

	public static int getInt(int key)
	{
		return getCurrent().getIntValue(key);
	}

	/**
	 * Parses getValue. If that is not a number, the key's default is parsed instead, and if that
	 * also fails the result is 0. Example: "abc" for GPSUpdateInterval gives 60, while a bad value
	 * for SigCaptureHeader gives 0, because its default is text.
	 */
	public int getIntValue(int key)
	{
		return getIntValue(key, true);
	}

	public int getIntValue(int key, boolean includeGlobal)
	{
		int val = 0;
		try
		{
			val = Integer.parseInt(getValue(key, includeGlobal));
		}
		catch (NumberFormatException nfe)
		{
			nfe.printStackTrace();
			try
			{
				val = Integer.parseInt(getDefaultValue(key));
			}
			catch (NumberFormatException nfe1)
			{
				nfe1.printStackTrace();
			}
		}
		return val;
	}

	public String getValue(int key)
	{
		return getValue(key, true);
	}

	/**
	 * Checks the global overrides first, but only when includeGlobal is set and the override is
	 * non-null. Then come this set's keys, then the parent chain through getParent with globals
	 * off, and finally getDefaultValue. A key found in this set stops the walk even when its value
	 * is empty. For a Constraints object, restricted keys are answered from its own array and all
	 * other keys from the wrapped set and its ancestors.
	 */
	protected String getValue(int key, boolean includeGlobal)
	{
		// Check global constraints first, with no defaults
		String result = null;
		int idx;
		if (includeGlobal && (idx = EcUtil.binarySearch(globalConstraints.keys, 0, EcUtil.arrayLength(globalConstraints.keys), key)) >= 0)
		{
			result = globalConstraints.values[idx];
		}
		if (result == null)
		{
			idx = EcUtil.binarySearch(keys, 0, EcUtil.arrayLength(keys), key);
			if (idx >= 0)
			{
				result = values[idx];
			}
			else // check parent
			{
				ParameterSet parent = getParent();
				if (parent != null)
				{
					// Do not try the globals again
					result = parent.getValue(key, false);
				}
			}
		}
		if (result == null)
		{
			result = getDefaultValue(key);
		}
		return result;
	}

	/**
	 * Changes only this instance's entry for a key it already holds. It returns false for keys
	 * held only by a parent, and writes nothing to the store. An expression that getRegExp has
	 * already compiled for that key stays cached.
	 */
	public boolean setValue(int key, String value)
	{
		int idx = EcUtil.binarySearch(keys, 0, EcUtil.arrayLength(keys), key);
		if (idx >= 0)
		{
			values[idx] = value;
			return true;
		}
		return false; // key not found
	}

	/**
	 * Without defaultBranch the result is null when the set cannot be loaded with its full parent
	 * chain.
	 */
	public static ParameterSet getParameterSet(int paramSetID)
	{
		return getParameterSet(paramSetID, false);
	}

	/**
	 * Returns the wrapper for the ID, building it and caching it under makeKey(ID) on first use;
	 * its values reflect the driver set at build time. When the set cannot be loaded and
	 * defaultBranch is set, INVALID_ID and 0 get defaultConstraints, the driver's own ID or an
	 * unset driver gets set 0's wrapper, and any other ID gets the driver's wrapper, with
	 * defaultConstraints if that also fails. Fallback results are not cached under the requested
	 * ID, so each call tries the store again.
	 */
	public static ParameterSet getParameterSet(int paramSetID, boolean defaultBranch)
	{
		ParameterSet rval = null;
        String key = Constraints.makeKey(paramSetID);
        Constraints cr = (Constraints)hParamSets.get(key);
        if (cr == null)
        {
        	ParameterSet ps = loadParamSet(paramSetID);
        	if (ps != null)
        	{
            	cr = new Constraints(ps);
            	hParamSets.put(key, cr);
            	rval = cr;
        	}
        	else
        	{
            	if (defaultBranch)
            	{
                	if (paramSetID == INVALID_ID)
                	{
                		cr = defaultConstraints;
                	}
                	else if (paramSetID == 0)
                	{
                		cr = defaultConstraints;
                	}
                	else if (paramSetID == driverParamSetID || driverParamSetID == INVALID_ID)
                	{
                		cr = (Constraints)getParameterSet(0, defaultBranch);
                	}
                	else
                	{
                		cr = (Constraints)getParameterSet(driverParamSetID, defaultBranch);
                	}
                	if (cr == null)
                	{
                		cr = defaultConstraints;
                	}
        		}
    			rval = cr;
        	}
        }
        else
        {
        	rval = cr;
        }
        return rval;
	}

	public static ParameterSet getCurrent()
	{
		return getParameterSet(currentParamSetID, true);
	}

	/**
	 * Does nothing when the ID is unchanged. The getParameterSet call builds and caches the
	 * wrapper before the switch, and its result is not needed here. The cache is trimmed around
	 * the new hierarchy only when the set being left is neither set 0 nor the driver set.
	 */
	public static void setCurrent(int paramSetID)
	{
		if (currentParamSetID != paramSetID)
        {
			getParameterSet(paramSetID);
			boolean clean = (currentParamSetID != 0 && currentParamSetID != driverParamSetID);
			currentParamSetID = paramSetID;
			if (app.getData().bDebug)
			{
				app.showToast(app.getCurrentState(), "Active param set ID = " + currentParamSetID);
			}
			if (clean)
			{
				cleanCache(paramSetID);
			}
        }
	}

	public static GlobalConstraints getGlobalConstraints()
	{
		return globalConstraints;
	}

	/**
	 * Loaded PERM_CACHED without checking parents; the result is null if set 0 has never been
	 * stored.
	 */
	public static ParameterSet getDefaultParameterSet()
	{
		return loadParamSet(0, false, PERM_CACHED);
	}

	/**
	 * Loads the driver set as PERM_CACHED together with its parent chain. When there is no driver
	 * ID or it cannot be loaded, set 0 is returned instead, which can still be null.
	 */
	public static ParameterSet getDriverParameterSet()
	{
		ParameterSet rval = null;
		if (driverParamSetID != INVALID_ID)
		{
			rval = loadParamSet(driverParamSetID, true, PERM_CACHED);
		}
		if (rval != null)
		{
			return rval;
		}
		return getDefaultParameterSet();
	}

	/**
	 * The same table holds group Vectors under "group<id>" keys, so the type check makes such a
	 * key return null instead of a Vector.
	 */
	public static PieceTypeItem getPieceType(String pieceTypeID)
    {
		Object obj = hPieceType.get(pieceTypeID);
		if (obj != null && !EcUtil.isInstanceOf(PieceTypeItem.type, obj))
		{
			obj = null;
		}
        return (obj == null) ? null : (PieceTypeItem)obj;
    }

	/**
	 * Takes the group ID of the current set through the static getInt, not this instance's values.
	 */
	public Vector getPieceTypes()
	{
		return getPieceTypes(getInt(PieceTypeGroupID), true);
	}
	public static Vector getPieceTypes(int groupID)
	{
		return getPieceTypes(groupID, true);
	}
	/**
	 * With fallthrough the result is never null. The order is the requested group, then the group
	 * named by the current set's PieceTypeGroupID, then group0, then a new empty Vector. Example:
	 * with group 7 absent and current group "3" present, group3 is returned. Without fallthrough a
	 * missing group gives null. The Vector returned is the shared table entry itself.
	 */
	public static Vector getPieceTypes(int groupID, boolean fallthrough)
	{
		String id = EcUtil.valueOf(groupID);
		Object obj = hPieceType.get("group" + id);
		if (fallthrough)
		{
			if (obj == null || !EcUtil.isInstanceOf(Types.Vector_t, obj))
			{
				// If no such group, default to current param set
				String currentID = get(PieceTypeGroupID);
				if (!EcUtil.isNullEmpty(currentID) && !currentID.equals(id))
				{
					obj = hPieceType.get("group" + currentID);
				}
				if (obj == null || !EcUtil.isInstanceOf(Types.Vector_t, obj))
				{
					// If current param set has no group, fall through to default
					obj = hPieceType.get("group0");
				}
				if (obj == null || !EcUtil.isInstanceOf(Types.Vector_t, obj))
				{
					// If default param set has no vector, give an empty vector
					obj = new Vector();
				}
			}
		}
		else
		{
			if (obj != null && !EcUtil.isInstanceOf(Types.Vector_t, obj))
			{
				obj = null;
			}
		}
        return (obj == null) ? null : (Vector)obj;
	}

	/**
	 * Reads only the static table, so it answers the same for every instance; the type check keeps
	 * group keys from returning a Vector.
	 */
	public PackageTypeItem getPackageType(String packageTypeID)
    {
		Object obj = hPackageType.get(packageTypeID);
		if (obj != null && !EcUtil.isInstanceOf(PackageTypeItem.type, obj))
		{
			obj = null;
		}
        return (obj == null) ? null : (PackageTypeItem)obj;
    }

    public Vector getPackageTypes()
    {
		return getPackageTypes(getInt(PackageTypeGroupID), true);
    }
	public static Vector getPackageTypes(int groupID)
	{
		return getPackageTypes(groupID, true);
	}
	/**
	 * Uses the same fallback order as getPieceTypes, applied to the package type table and
	 * PackageTypeGroupID.
	 */
	public static Vector getPackageTypes(int groupID, boolean fallthrough)
	{
		String id = EcUtil.valueOf(groupID);
		Object obj = hPackageType.get("group" + id);
		if (fallthrough)
		{
			if (obj == null || !EcUtil.isInstanceOf(Types.Vector_t, obj))
			{
				// If no such group, default to current param set
				String currentID = get(PackageTypeGroupID);
				if (!EcUtil.isNullEmpty(currentID) && !currentID.equals(id))
				{
					obj = hPackageType.get("group" + currentID);
				}
				if (obj == null || !EcUtil.isInstanceOf(Types.Vector_t, obj))
				{
					// If current param set has no group, fall through to default
					obj = hPackageType.get("group0");
				}
				if (obj == null || !EcUtil.isInstanceOf(Types.Vector_t, obj))
				{
					// If default param set has no vector, give an empty vector
					obj = new Vector();
				}
			}
		}
		else
		{
			if (obj != null && !EcUtil.isInstanceOf(Types.Vector_t, obj))
			{
				obj = null;
			}
		}
        return (obj == null) ? null : (Vector)obj;
    }

	/**
	 * Combines the current set's pickup and delivery settings into one value. Equal values return
	 * that value. Otherwise the first rule that applies wins: either is 1 gives 1, either is 3
	 * gives 3, delivery 4 gives 4, either is 0 gives 0, either is 2 gives 2, and anything else
	 * gives the pickup value. Examples: pickup 2 with delivery 0 gives 0; pickup 0 with delivery 4
	 * gives 4; pickup 4 with delivery 2 gives 2.
	 */
	public int getRequirePiecesCompleteBoth()
	{
		int pu = getInt(RequirePiecesCompletePickup);
		int dl = getInt(RequirePiecesCompleteDelivery);
		return (pu != dl ? (pu != 1 && dl != 1 ? (pu != 3 && dl != 3 ? (dl == 4 ? 4 : (pu != 0 && dl != 0 ? (pu != 2 && dl != 2 ? pu : 2) : 0)) : 3) : 1) : pu);
	}

	/**
	 * Takes the group named by the current set's EventTypeGroupID, else group0, else a new empty
	 * Vector, so the result is never null.
	 */
	public Vector getEventTypes()
    {
		String id = get(EventTypeGroupID);
		Object obj = null;
		if (!EcUtil.isNullEmpty(id))
		{
    		obj = hEventType.get("group" + id);
		}
		if (obj == null || !EcUtil.isInstanceOf(Types.Vector_t, obj))
		{
			obj = hEventType.get("group0");
		}
		if (obj == null || !EcUtil.isInstanceOf(Types.Vector_t, obj))
		{
			obj = new Vector();
		}
        return (Vector)obj;
    }

    /**
     * Returns the first event type in group order whose code equals the name or is a shorter
     * prefix of it. Example: with "DL" listed before "DLX", the name "DLX" matches "DL". A null or
     * empty name gives null.
     */
    public EventTypeItem getEventType(String name)
    {
    	EventTypeItem rval = null;
    	if (!EcUtil.isNullEmpty(name))
    	{
    		Vector v = getEventTypes();
    		if (v != null)
    		{
    	    	for (int idx = 0; idx < v.size(); idx++)
    	    	{
    				EventTypeItem eti = (EventTypeItem)v.elementAt(idx);
    				if (eti.eventType.equals(name) || (eti.eventType.length() < name.length() && name.startsWith(eti.eventType)))
    				{
    					rval = eti;
    					break;
    				}
    	    	}
    		}
        }
        return rval;
    }

    /**
     * Computes all four flags together the first time any of them is -1; each becomes 1 when at
     * least one event type has the matching attribute. getEventTypes never returns null, so the
     * flags are set on the first call and are not recomputed for this instance, even if a later
     * root load changes the event table.
     */
    private void checkEvents()
    {
    	if (driverCreateableEvents == -1 || lateReasonEvents == -1 || sendMessageEvents == -1 || uncompletedPiecesEvents == -1)
    	{
        	Vector v = getEventTypes();
        	if (v != null)
        	{
        		driverCreateableEvents = 0;
            	lateReasonEvents = 0;
            	sendMessageEvents = 0;
        		uncompletedPiecesEvents = 0;

        		for (int idx = 0; idx < v.size(); idx++)
            	{
            		EventTypeItem i = (EventTypeItem)v.elementAt(idx);
            		if (i.driverCreateable.equals("1"))
            		{
            			driverCreateableEvents = 1;
            		}
            		if (i.lateReason.equals("1"))
    				{
    					lateReasonEvents = 1;
    				}
            		if (i.sendMessage > 0)
    				{
            			sendMessageEvents = 1;
    				}
            		if (i.uncompletedPieces.equals("1"))
            		{
            			uncompletedPiecesEvents = 1;
            		}
            	}
        	}
    	}
    }

	public boolean hasDriverCreateableEvents()
	{
		checkEvents();
		return (driverCreateableEvents == 1);
	}

	public boolean hasLateReasonEvents()
	{
		checkEvents();
		return (lateReasonEvents == 1);
	}

	public boolean hasSendMessageEvents()
	{
		checkEvents();
		return (sendMessageEvents == 1);
	}

	public boolean hasUncompletedPiecesEvents()
	{
		checkEvents();
		return (uncompletedPiecesEvents == 1);
	}

	/**
	 * Skips the event lookup when no event type sends messages; an unknown event name gives false.
	 */
	public boolean shouldSendMessage(String eventType)
    {
    	if (hasSendMessageEvents())
    	{
    		EventTypeItem eti = getEventType(eventType);
    		return shouldSendMessage(eti);
    	}
    	return false;
    }

    public boolean shouldSendMessage(EventTypeItem eti)
    {
    	boolean rval = false;
    	if (eti != null)
    	{
    		rval = (eti.sendMessage > 0);
    	}
		return rval;
    }

    /**
     * Creates the shared list lazily, so callers never get null; a later root load with hubs
     * replaces this Vector.
     */
    public Vector getHubs()
    {
    	if (vHub == null)
    	{
        	vHub = new Vector();
    	}
    	return vHub;
    }

	public Vector getEventReasons()
    {
    	if (vEventReason == null)
    	{
    		vEventReason = new Vector();
    	}
        return vEventReason;
    }

	/**
	 * Filled from the twelfth field of set 0 and shared like the hub and reason lists.
	 */
	private static Vector vOrderPriority;

    public static Vector getOrderPriorities()
    {
    	if (vOrderPriority == null)
    	{
    		vOrderPriority = new Vector();
    	}
        return vOrderPriority;
    }

	/**
	 * Only set 0 fills the start zone and zip; other sets return empty strings.
	 */
	public String getStartZone()
	{
		return startZone;
	}

	public String getStartZip()
	{
	    return startZip;
	}

    /**
     * Splits a '|' list into items of the given type and skips empty entries. Piece, package and
     * event type items are also put into their shared table under their ID, where loadGroup later
     * finds them. An empty string gives null, and an unrecognised type gives an empty Vector.
     */
    private Vector loadDataVector(Class t, String vString)
    {
        Vector vd = null;
        if (!EcUtil.isNullEmpty(vString))
        {
            String[] sa = EcUtil.sSplit(vString, "|");

            int len = EcUtil.arrayLength(sa);
            vd = new Vector(len);

            for (int idx = 0; idx < len; idx++)
            {
            	if (sa[idx].length() > 0)
            	{
            		Object item = null;
            		if (t == PieceTypeItem.type)
                    {
                        item = new PieceTypeItem(sa[idx]);
                        hPieceType.put(((PieceTypeItem)item).PieceTypeID, item);
                    }
                    else if (t == PackageTypeItem.type)
                    {
                        item = new PackageTypeItem(sa[idx]);
                        hPackageType.put(((PackageTypeItem)item).PackageTypeID, item);
                    }
                    else if (t == EventTypeItem.type)
                    {
                        item = new EventTypeItem(sa[idx]);
                        hEventType.put(((EventTypeItem)item).eventTypeID, item);
                    }
            		else if (t == HubItem.type)
                    {
                        item = new HubItem(sa[idx]);
                    }
                    else if (t == EventReason.type)
                    {
                        item = new EventReason(sa[idx]);
                    }
                    else if (t == OrderPriorityItem.type)
                    {
                    	item = new OrderPriorityItem(sa[idx]);
                    }
            		if (item != null)
                    {
                        vd.addElement(item);
                    }
            	}
            }
        }
        return vd;
    }

	/**
	 * Each '|' entry is "groupID+itemID+itemID...": the first part names the group and the rest
	 * are looked up in the table, so "3+A+B" stores group3 with the items for A and B. Unknown or
	 * empty item IDs are skipped, and a group with the same ID is replaced. An entry with only a
	 * group ID yields an empty group.
	 */
	private void loadGroup(Hashtable h, String groupString)
    {
		if (h != null)
		{
	        if (!EcUtil.isNullEmpty(groupString))
	        {
	            String[] sa = EcUtil.sSplit(groupString, "|");
	            int len = EcUtil.arrayLength(sa);
	            for (int idx = 0; idx < len; idx++)
	            {
	            	if (sa[idx].length() > 0)
	            	{
	            		// First entry is the group ID, the rest are item IDs
	            		String[] ids = EcUtil.sSplit(sa[idx], "+");
	            		int cnt = EcUtil.arrayLength(ids);
	            		if (cnt > 0)
	            		{
		                    Vector vd = new Vector(cnt);
		                    for (int jdx = 1; jdx < cnt; jdx++)
		                    {
		                    	if (ids[jdx].length() > 0)
		                    	{
			                    	Object item = h.get(ids[jdx]);
			                    	if (item != null)
			                    	{
			                    		vd.addElement(item);
			                    	}
		                    	}
		                    }
		                    h.put("group" + ids[0], vd);
	            		}
	            	}
	            }
	        }
		}
    }

	/**
	 * Each getter goes through getRegExp, so the pattern comes from the nearest set in the chain
	 * that defines the key.
	 */
	public IRegularExpression getShiptoRegExp()
	{
		return getRegExp(ShiptoMatchRegExp);
	}
	public IRegularExpression getShiptoRegExpDL()
	{
		return getRegExp(ShiptoMatchRegExpDL);
	}

	public IRegularExpression getPieceFormatRegExp()
	{
		return getRegExp(PieceFormatMatchRegExp);
	}

	public IRegularExpression getArriveLocationRegExp()
	{
		return getRegExp(ArriveLocationMatchRegExp);
	}

	public IRegularExpression getDepartLocationRegExp()
	{
		return getRegExp(DepartLocationMatchRegExp);
	}

	public IRegularExpression getNewContainerRegExp()
	{
		return getRegExp(NewContainerRegExp);
	}

	public IRegularExpression getSelfAssignRegExp()
	{
		return getRegExp(SelfAssignMatchRegExp);
	}

	public IRegularExpression getCreateEventRegExp()
	{
		return getRegExp(CreateEventMatchRegExp);
	}

	/**
	 * Searches only this set's own keys; when the key is absent the parent is asked, and a key
	 * absent from every set gives null without consulting defaults or global overrides. When the
	 * key is found, the cached expression is returned, or else the value is decoded with
	 * EcUtil.MobileDecode, compiled and cached. A blank pattern gives null.
	 */
	protected IRegularExpression getRegExp(int key)
    {
		IRegularExpression rval = null;
		int idx = EcUtil.binarySearch(keys, 0, EcUtil.arrayLength(keys), key);
		if (idx >= 0)
		{
			// Compiled expressions are kept per key
			switch (key)
			{
				// These literal numbers must match the regular-expression key constants; a key
				// outside this switch is compiled on every call and never cached.
				case 72: rval = shiptoRegEx; break;
				case 78: rval = pieceFormatRegEx; break;
				case 84: rval = shiptoRegExDL; break;
				case 90: rval = arriveLocationRegEx; break;
				case 91: rval = departLocationRegEx; break;
				case 119: rval = newContainerRegEx; break;
				case 168: rval = selfAssignRegEx; break;
				case 169: rval = createEventRegEx; break;
			}
			if (rval == null)
			{
				String rex = EcUtil.MobileDecode(values[idx]);
				if (rex.trim().length() > 0)
				{
					try
					{
						// Factory.getInstance supplies the platform's implementation. If it
						// throws, the exception is printed and null is returned, and since null
						// also means not compiled, the next call tries again.
						rval = (IRegularExpression)Factory.getInstance(app.getPlatform(), Types.IRegularExpression_t);
					}
					catch (Exception e)
					{
						EcUtil.printStackTrace(e);
					}
					if (rval != null)
					{
						rval.compile(rex);
					}
				}
				switch (key)
				{
					case 78: pieceFormatRegEx = rval; break;
					case 72: shiptoRegEx = rval; break;
					case 84: shiptoRegExDL = rval; break;
					case 90: arriveLocationRegEx = rval; break;
					case 91: departLocationRegEx = rval; break;
					case 119: newContainerRegEx = rval; break;
					case 168: selfAssignRegEx = rval; break;
					case 169: createEventRegEx = rval; break;
				}
			}
        }
		else
		{
			ParameterSet ps = getParent();
			if (ps != null)
			{
				rval = ps.getRegExp(key);
			}
		}
		return rval;
    }

	public static String printParamSet(int paramSetID)
    {
    	return printParamSet("paramSet" + Integer.toString(paramSetID));
    }

    /**
     * Returns the raw stored string for a store name with the paramSet prefix. An ERROR line is
     * prefixed when the header is not a param set, has no ID, or names a different ID than the
     * store's suffix. That comparison is textual, so store "paramSet05" with header ID 5 is
     * reported as a mismatch. Names without the prefix give an empty string, and a null record
     * gives "null".
     */
    public static String printParamSet(String name)
    {
    	String rval = "";
    	if (!EcUtil.isNullEmpty(name))
    	{
    		if (name.startsWith("paramSet"))
    		{
    			IPersistenceStore store = null;
            	try
            	{
            		store = app.openPersistenceStore(name, 0, false);
            		rval = store.readStringRecord(null, "");
            		if (rval != null && rval.length() > 0)
            		{
    	            	String[] sa = EcUtil.sSplit(EcUtil.sSplit(rval, "~")[0], "|");
    	    			String id = name.substring("paramSet".length());
    	    			if (!sa[0].equals("paramSet"))
    	    			{
    	    				rval = "ERROR: Not a param set:\n" + rval;
    	    			}
    	    			else if (EcUtil.arrayLength(sa) < 2)
    	    			{
    	    				rval = "ERROR: No param set ID present:\n" + rval;
    	    			}
    	    			else if (!sa[1].equals(id))
    	    			{
    	    				rval = "ERROR: Param set ID mismatch: requested: " + id + ", " + "ID in store " + name + ": " + sa[1] + ":\n" + rval;
    	    			}
            		}
                }
            	catch (Exception e)
            	{
            		e.printStackTrace();
					app.getData().log(0, e);
            		rval = "ERROR: Got Exception: " + e.toString();
            	}
            	finally
				{
              		if (store != null)
              		{
              			store.close();
              		}
				}
    		}
    	}
    	return (rval == null ? "null" : rval);
    }

	/**
	 * The wrapper returned by getParameterSet. Its keys are the settings decided by the driver
	 * set, the device or the platform rather than by the wrapped set alone, and its parent is the
	 * wrapped set, which answers every other key through its own chain. Built with no argument and
	 * no parent, it is defaultConstraints.
	 */
	protected static class Constraints extends ParameterSet
	{
		/**
		 * The key list must stay in ascending numeric order. The binary searches need it, and
		 * setValues relies on it as well, because some keys read others computed earlier in the
		 * same loop.
		 */
		protected Constraints()
		{
			paramSetID = INVALID_ID;
			cacheMode = NO_CACHE;

			// Keys whose values are restricted by the driver and default param sets
			keys = new int[]
            {
             	ParameterSet.UseBarCode
				,ParameterSet.UseGPS
				,ParameterSet.GPSUpdateInterval
				,ParameterSet.GPSSendInterval
				,ParameterSet.GPSSendMode
				,ParameterSet.UpdateMode
				,ParameterSet.MenuMessages
				,ParameterSet.DisplayDriverPay
				,ParameterSet.Flash
				,ParameterSet.NewVersion
				,ParameterSet.NewVersionURL
				,ParameterSet.Key
				,ParameterSet.Keyboard
				,ParameterSet.MessagesPollInterval
				,ParameterSet.StopConsolidation
				,ParameterSet.MessagesTimeout
				,ParameterSet.GPSChipsetInterval
				,ParameterSet.GPSConnDelay
				,ParameterSet.Unsuspend
				,ParameterSet.ChooseComplete
				,ParameterSet.OnDemandJobs
				,ParameterSet.HttpTimeoutDefault
				,ParameterSet.LoggingConfig
				,ParameterSet.ScanOffPromptMode
				,ParameterSet.MinSignalStrength
				,ParameterSet.ArriveLocationSendEvent
				,ParameterSet.ForceLogoutNoManifest
				,ParameterSet.ForceLogoutNoStops
				,ParameterSet.ForceLogoutWithStops
				,ParameterSet.StopCompleteLocation
				,ParameterSet.StopResequence
				,ParameterSet.UseHTTPS
				,ParameterSet.SetClock
				,ParameterSet.PushMessaging
				,ParameterSet.SigCaptureTabDocs
				,ParameterSet.NextGenServer
				,ParameterSet.NextGenApiKey
                ,ParameterSet.NextGenTenantID
				};
        	// Every key starts at its default, which is also all that defaultConstraints ever
        	// holds.
        	values = new String[keys.length];
            for (int idx = 0; idx < values.length; idx++)
            {
                values[idx] = getDefaultValue(keys[idx]);
            }
		}

		protected Constraints(ParameterSet parent)
		{
			this();
            setValues(parent);
		}

		/**
		 * Resets each key to its default and recomputes it in array order. Most keys come from the
		 * driver set (its own chain, without global overrides); the rest come from the wrapped
		 * set, the device or the platform. Because keys rise, a key can read an earlier one
		 * through getValue on this object: GPSSendInterval reads GPSUpdateInterval, ChooseComplete
		 * reads StopConsolidation, and the location keys read UseGPS. An exception for one key is
		 * printed and leaves that key at the value it had reached, at worst its default.
		 */
		private void setValues(ParameterSet parent)
		{
            if (parent == null)
            {
            	throw new IllegalArgumentException("parent is null");
            }

        	// The complement keeps the wrapper's ID negative, which removeConstraintsFromCache
        	// relies on. Setting parentParamSetID to the wrapped ID makes lookups of unrestricted
        	// keys fall through to the wrapped set.
        	paramSetID = ~parent.paramSetID;
        	parentParamSetID = parent.paramSetID;
        	cacheMode = parent.cacheMode;

        	// Falls back to set 0 when there is no driver set, and is null only when set 0 is
        	// unavailable; the cases below guard each use.
        	ParameterSet driverParamSet = getDriverParameterSet();

            ApplicationData ad = app.getData();
            int len = EcUtil.arrayLength(keys);
            for (int idx = 0; idx < len; idx++)
            {
                String defValue = getDefaultValue(keys[idx]);
                values[idx] = defValue;
                try
                {
                    switch (keys[idx])
                    {
                        // On a device without GPS the value is forced to "0". With GPS it is the
                        // driver's value, or the default "0" when there is no driver set.
                        case UseGPS:
                        {
                        	if (app.getDevice().hasGPS())
                        	{
                                if (driverParamSet != null)
                                {
                                    values[idx] = driverParamSet.getValue(keys[idx], false);
                                }
                            }
                        	else
                        	{
                                values[idx] = "0";
                        	}
                            break;
                        }
                        case GPSUpdateInterval:
                        {
                            // Rounded to a multiple of 30 and at least 30: a driver value of 45
                            // becomes 60, 40 becomes 30, and 0 takes the default 60.
                            values[idx] = setIntervalValue(EcUtil.intValue(driverParamSet != null ? driverParamSet.getValue(keys[idx], false) : defValue), EcUtil.intValue(defValue), 30, 30);
                            break;
                        }
                        case GPSSendInterval:
                        {
                            // Rounded to a multiple of the update interval
                            values[idx] = setIntervalValue(EcUtil.intValue(driverParamSet != null ? driverParamSet.getValue(keys[idx], false) : defValue), EcUtil.intValue(defValue), getIntValue(GPSUpdateInterval, false), getIntValue(GPSUpdateInterval, false));
                            break;
                        }
                        // Taken from the wrapped set rather than the driver set.
                        case UpdateMode:
                        {
                            values[idx] = parent.getValue(keys[idx], false);
                            break;
                        }
                        case ChooseComplete:
                        {
                            // StopConsolidation comes earlier in the key order, so this reads the
                            // value already computed for this wrapper.
                            if (getValue(StopConsolidation, false).equals("0"))
                            {
                                values[idx] = "0";
                            }
                            else if (parent != null)
                            {
                                values[idx] = parent.getValue(keys[idx], false);
                            }
                            break;
                        }
                        // On platform codes 1 and 5 (OS major version 28 or later) and on 3 and 6
                        // (9 or later) the value is set to "1". On those platforms with older
                        // versions it stays at its default, which is also "1", so the wrapped set
                        // decides only on other platforms.
                        case UseHTTPS:
                        {
							int plat = app.getPlatform();
							if (plat == 1 || plat == 5)
							{
								if (app.getDevice().getOSMajorVersion() >= 28)
								{
									values[idx] = "1";
								}
							}
							else if (plat == 3 || plat == 6)
							{
								if (app.getDevice().getOSMajorVersion() >= 9)
								{
									values[idx] = "1";
								}
							}
							else if (parent != null)
							{
								values[idx] = parent.getValue(keys[idx], false);
							}
							break;
						}
						// Both are taken from the wrapped set and decoded with
						// EcUtil.MobileDecode, so the wrapper holds the decoded text while the
						// wrapped set keeps its own value unchanged.
						case NextGenApiKey:
						case NextGenTenantID:
						{
                            if (parent != null)
                            {
                            	values[idx] = parent.getValue(keys[idx], false);
                            }
                            values[idx] = EcUtil.MobileDecode(values[idx]);
                            break;
						}
                        // Platform code 2 forces "0"; on every other platform the driver's value
                        // is used.
                        case OnDemandJobs:
                        {
                            if (app.getPlatform() == 2)
                            {
                                values[idx] = "0";
                            }
                            else if (driverParamSet != null)
                            {
                            	values[idx] = driverParamSet.getValue(keys[idx], false);
                            }
                            break;
                        }
                        case ScanOffPromptMode:
                        {
                            // The default for this key is -1, so without an override the wrapped
                            // set's scan-on mode is copied into the wrapper.
                            if (parent != null)
                            {
                                values[idx] = parent.getValue(keys[idx], false);
                            }
                            // -1 = same as ScanOnPromptMode
                            if (values[idx].equals("-1"))
                            {
                                values[idx] = (parent != null ? parent.getValue(ScanOnPromptMode, false) : getDefaultValue(ScanOnPromptMode));
                            }
                            break;
                        }
                        // A "0" UseGPS in this wrapper, computed earlier in the loop, forces both
                        // location settings off.
                        case StopCompleteLocation:
                        case ArriveLocationSendEvent:
                        {
                            if (getValue(UseGPS, false).equals("0"))
                            {
                                values[idx] = "0";
                            }
                            else if (parent != null)
                            {
                                values[idx] = parent.getValue(keys[idx], false);
                            }
                            break;
                        }
                        // Only platform codes 1, 3, 5 and 6 take the wrapped set's value; every
                        // other platform is forced to "0".
                        case StopResequence:
                        {
                            int plat = app.getPlatform();
                            if (plat != 1 && plat != 3 && plat != 5 && plat != 6)
                            {
                                values[idx] = "0";
                            }
                            else if (parent != null)
                            {
                                values[idx] = parent.getValue(keys[idx], false);
                            }
                            break;
                        }
                        // Other platforms get "0" and skip the rest. Otherwise the driver's value
                        // is used, and a positive value stops an existing ad.messageHandler; a
                        // failure while stopping it is printed and the value is kept.
                        case PushMessaging:
                        {
                            int plat = app.getPlatform();
                            if (plat != 1 && plat != 3 && plat != 5 && plat != 6)
                            {
                                values[idx] = "0";
                                break;
                            }
                            if (driverParamSet != null)
                            {
                                values[idx] = driverParamSet.getValue(keys[idx], false);
                            }
                            try
                            {
                                if (EcUtil.intValue(values[idx]) > 0 && ad.messageHandler != null)
                                {
                                    ad.messageHandler.stop();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            break;
                        }
						case SigCaptureTabDocs:
						{
							// Applies only when the server version is known (above 0) and below
							// the fixed threshold. The break skips the wrapped set entirely, so
							// with the default "0" the result is "2".
							if (0L < ad.ServerVersion && ad.ServerVersion < 1911140000L)
							{
								// Older servers: set bit 2 on the default value
								try
								{
									int val = EcUtil.intValue(values[idx]);
									values[idx] = EcUtil.valueOf(val | 2);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								break;
							}
                            if (parent != null)
                            {
                            	values[idx] = parent.getValue(keys[idx], false);
                            }
							break;
						}
						case NextGenServer:
						{
                            if (parent != null)
                            {
                            	values[idx] = parent.getValue(keys[idx], false);
                            }
                            values[idx] = EcUtil.MobileDecode(values[idx]);
                            if (!EcUtil.isNullEmpty(values[idx]))
                            {
                            	if (!values[idx].toLowerCase().startsWith("https://") && !values[idx].toLowerCase().startsWith("http://"))
                            	{
                            		values[idx] = "https://" + values[idx];
                            	}
                            	if (!values[idx].endsWith("/"))
                                {
                            		values[idx] += "/";
                                }
                            }
                            break;
						}
						case MessagesPollInterval:
						{
							// Rounded to a multiple of 30 with no lower bound below 30: 44 gives
							// 30, 45 gives 60, 10 gives 30, and 0 takes the default 30.
							values[idx] = setIntervalValue(EcUtil.intValue(driverParamSet != null ? driverParamSet.getValue(keys[idx], false) : defValue), EcUtil.intValue(defValue), 30);
							break;
						}
                        // Forced to "0" when the driver's OnDemandJobs is "1". The driver value is
                        // read directly because this key precedes OnDemandJobs in the array, so
                        // the wrapper's own OnDemandJobs still holds its default at this point.
                        case StopConsolidation:
                        {
                            if ((driverParamSet != null ? driverParamSet.getValue(OnDemandJobs, false) : getDefaultValue(OnDemandJobs)).equals("1"))
                            {
                                values[idx] = "0";
                            }
                            else if (parent != null)
                            {
                                values[idx] = parent.getValue(keys[idx], false);
                            }
                            break;
                        }
                        // Uses the driver's value, or the default when it is empty. Values of 0 or
                        // less, and unparsable ones, give "0". Positive values below the minimum
                        // (10080 for ForceLogoutWithStops, 240 for the others) are raised to it,
                        // and larger values keep their original text. Example: 100 gives "240" for
                        // ForceLogoutNoStops.
                        case ForceLogoutNoManifest:
                        case ForceLogoutNoStops:
                        case ForceLogoutWithStops:
                        {
                        	String value;
                            if (driverParamSet == null || EcUtil.isNullEmpty(value = driverParamSet.getValue(keys[idx], false)))
                            {
                                value = defValue;
                            }
                        	int val;
                        	try
                        	{
                        		val = EcUtil.intValue(value);
                        	}
                        	catch (Exception e)
                        	{
                        		e.printStackTrace();
                        		val = 0;
                        	}
                        	// Enforce a minimum when enabled
                        	int min = (keys[idx] == ForceLogoutWithStops ? 10080 : 240);
                        	values[idx] = (val > 0 ? (val < min ? EcUtil.valueOf(min) : value) : "0");
                        	break;
                        }
                        // Every other restricted key takes the driver's value, or keeps its
                        // default when there is no driver set.
                        default:
                        {
                            if (driverParamSet != null)
                            {
                                values[idx] = driverParamSet.getValue(keys[idx], false);
                            }
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
		}

		private String setIntervalValue(int value, int defValue, int minMultiple)
		{
			return setIntervalValue(value, defValue, minMultiple, 0);
		}

		/**
		 * A value of 0 is replaced by defValue and anything below minVal is raised to it. A value
		 * that is not already a multiple of minMultiple is rounded to the nearest multiple, with
		 * halves rounding up, and a result below minMultiple becomes minMultiple. minMultiple is a
		 * divisor, so it must not be 0.
		 */
		private String setIntervalValue(int value, int defValue, int minMultiple, int minVal)
		{
			int interval = (value == 0 ? defValue : value);
			int newValue = (interval < minVal ? minVal : interval);
			// Round to the nearest multiple
			newValue = (newValue % minMultiple != 0 ? (int)(newValue + minMultiple / 2.0f) / minMultiple * minMultiple : newValue);
			return Integer.toString(newValue < minMultiple ? minMultiple : newValue);
		}

		/**
		 * Maps an ID to its wrapper's cache key: 5 gives -6 and 0 gives -1, so a wrapper key never
		 * equals the decimal key of a stored set. INVALID_ID is kept as it is.
		 */
		public static String makeKey(int id)
		{
			int key = (id != INVALID_ID ? ~id : INVALID_ID);
        	return Integer.toString(key);
        }
	}

	/**
	 * Holds overrides that every getValue with includeGlobal checks first; a null value means no
	 * override. Values can be set through the inherited setValue, which accepts only these keys,
	 * and cleared with resetAll or resetKeys.
	 */
	public static class GlobalConstraints extends ParameterSet
	{
		/**
		 * Never cached (NO_CACHE), and its INVALID_ID parent makes getParent return null. The key
		 * list must stay ascending for the binary searches.
		 */
		protected GlobalConstraints()
		{
			paramSetID = ParameterSet.INVALID_ID + 1;
			parentParamSetID = ParameterSet.INVALID_ID;
			cacheMode = NO_CACHE;

			// Non-null values here take precedence over every param set
			keys = new int[]
			{
				ParameterSet.StopResequence
				,ParameterSet.MenuOptimizeManifest
				,ParameterSet.EnforceManifestSequence
			};
			values = new String[keys.length];
			resetAll();
		}

		public void resetAll()
		{
			for (int idx = 0; idx < values.length; idx++)
			{
				values[idx] = null;
			}
		}

		/**
		 * Clears the override for each given key held here; keys not held are ignored, and a null
		 * array does nothing. The parameter shadows the field, so this.keys refers to the override
		 * list.
		 */
		public void resetKeys(int[] keys)
		{
			if (keys != null)
			{
	    		int len = EcUtil.arrayLength(keys);
	    		for (int idx = 0; idx < len; idx++)
	    		{
	    			try
	    			{
	    				int key = EcUtil.binarySearch(this.keys, 0, EcUtil.arrayLength(this.keys), keys[idx]);
	    				if (key >= 0)
	    				{
	    					values[key] = null;
	    				}
	    			}
	    			catch (Exception e)
	    			{
	    				e.printStackTrace();
	    			}
	    		}
			}
		}
	}

    /**
     * Key numbers are listed by name rather than by number; the lowest is 0 and the highest 202.
     * getDefaultValue, getRegExp and the Constraints and GlobalConstraints key arrays repeat these
     * numbers, so renumbering a key must be mirrored in each of them.
     */
    public static final int AcceptRejectJobsDriverPay              = 178;
    public static final int AcceptRejectNewJobs                    =  65;
    public static final int AdHocDelivery                          =  89;
    public static final int AdHocPickup                            =  88;
    public static final int AddPickupPieceToAllDeliveryStops       = 153;
    public static final int AddStopAutoReturnShipto                = 132;
    public static final int ArriveLocationMatchRegExp              =  90;
    public static final int ArriveLocationSendEvent                =  93;
    public static final int AutoAckDL                              =  28;
    public static final int AutoAckPU                              =  27;
    public static final int AutoArriveLocation                     = 173;
    public static final int AutoArriveLocationWindow               = 202;
    public static final int AutoCompletePiecesDelivery             = 198;
    public static final int AutoGeneratePieces                     =  58;
    public static final int AutoPieceTypeDelivery                  = 175;
    public static final int AutoPieceTypePickup                    = 174;
    public static final int AutoSelectManifest                     =  74;
    public static final int AutoSendEventInterval                  =  82;
    public static final int BarcodeLengthMax                       = 125;
    public static final int BarcodeLengthMin                       = 199;
    public static final int BarcodeStripControlChars               = 166;
    public static final int ChooseComplete                         =  44;
    public static final int ChooseDelivery                         = 106;
    public static final int ClearStopAutoPodIfPieces               = 143;
    public static final int ClearStopAutoPodName                   =  77;
    public static final int CodStop                                = 135;
    public static final int ConsolidationAddrRegExp                = 122;
    public static final int ConsolidationNameRegExp                = 121;
    public static final int ConsolidationShiptoOptions             = 120;
    public static final int ConsolidationStopTypeOptions           = 160;
    public static final int CreateEventJobsDefault                 = 100;
    public static final int CreateEventMatchRegExp                 = 169;
    public static final int CreateEventMode                        =  76;
    public static final int CreateEventOverrideInvalidRefs         = 177;
    public static final int CreateEventSetContainerRef             = 154;
    public static final int CreateEventShowAlias                   = 183;
    public static final int CreateEventShowContainerRef            = 185;
    public static final int CreateEventShowDriver                  = 165;
    public static final int CreateEventShowManifest                = 164;
    public static final int CreateEventShowRoute                   = 162;
    public static final int CreateEventShowStop2DispatchZone       = 186;
    public static final int CreateEventShowStop2See                = 184;
    public static final int CreateEventShowValidRefCounts          = 176;
    public static final int CreateEventTypeDefault                 = 141;
    public static final int CreateEventTypeReset                   = 142;
    public static final int CreateEventValidate                    =  83;
    public static final int CreateEventsDelivery                   =  67;
    public static final int CreateEventsPickup                     =  66;
    public static final int DeliverPiecesPodButton                 = 192;
    public static final int DepartLocationMatchRegExp              =  91;
    public static final int DetectFakeGPS                          = 163;
    public static final int DisplayAmountCharged                   =  10;
    public static final int DisplayAuth                            =  12;
    public static final int DisplayContainerDelivery               = 112;
    public static final int DisplayContainerPickup                 =  63;
    public static final int DisplayDriverPay                       =  11;
    public static final int DisplayJobStop                         =  26;
    public static final int DisplayNotes                           =  39;
    public static final int DisplayNotesDialog                     =  64;
    public static final int DisplayPackageTypeDL                   =  49;
    public static final int DisplayPackageTypePU                   =  48;
    public static final int DisplayPhone                           =  97;
    public static final int DisplayPieceAliasDelivery              = 127;
    public static final int DisplayPieceAliasPickup                = 126;
    public static final int DisplayPieceTypeDL                     =  47;
    public static final int DisplayPieceTypePU                     =  46;
    public static final int DisplayPodScanButton                   = 156;
    public static final int DocScannerDocType                      = 157;
    public static final int DuplicatePiecesDelivery                = 147;
    public static final int DuplicatePiecesPickup                  = 146;
    public static final int EarlyStopComplete                      =  98;
    public static final int EditCOD                                = 116;
    public static final int EditPieces                             =  41;
    public static final int EditPodDateTime                        =  40;
    public static final int EditPodName                            = 167;
    public static final int EditWeight                             =  42;
    public static final int EnforceManifestSequence                = 200;
    public static final int EventTypeGroupID                       =  81;
    public static final int Flash                                  =  21;
    public static final int ForceLogoutNoManifest                  =  94;
    public static final int ForceLogoutNoStops                     =  95;
    public static final int ForceLogoutWithStops                   =  96;
    public static final int GPSChipsetInterval                     =  37;
    public static final int GPSConnDelay                           =  38;
    public static final int GPSSendInterval                        =   3;
    public static final int GPSSendMode                            =   4;
    public static final int GPSUpdateInterval                      =   2;
    public static final int GeofenceDwellTime                      = 201;
    public static final int GetManifestsMode                       =  85;
    public static final int GpsEnabledMenuItems                    = 102;
    public static final int GpsEnabledMenuItemsAge                 = 113;
    public static final int GpsEnabledMenuItemsEventAlways         = 115;
    public static final int GpsEnabledMenuItemsNoFix               = 179;
    public static final int GpsEnabledMenuItemsOverridable         = 114;
    public static final int GpsEnabledMenuItemsProximity           = 110;
    public static final int HttpTimeoutDefault                     =  55;
    public static final int Key                                    =  31;
    public static final int Keyboard                               =  32;
    public static final int LoggingConfig                          =  57;
    public static final int MatchContainer                         =  86;
    public static final int MenuAddStop                            =  71;
    public static final int MenuArriveLocation                     =  19;
    public static final int MenuArrivedAtStop                      = 111;
    public static final int MenuAvailableJobs                      = 144;
    public static final int MenuCloseManifest                      =  20;
    public static final int MenuCreateEvents                       =  45;
    public static final int MenuCreateManifest                     =   6;
    public static final int MenuCreatePieces                       = 161;
    public static final int MenuDefaults                           =  13;
    public static final int MenuDepartLocation                     =  50;
    public static final int MenuGPSData                            =  14;
    public static final int MenuInService                          =   9;
    public static final int MenuMaps                               =  73;
    public static final int MenuMessages                           =   7;
    public static final int MenuMissingPieces                      = 140;
    public static final int MenuNextStop                           =  56;
    public static final int MenuOptimizeManifest                   = 171;
    public static final int MenuOutService                         =   8;
    public static final int MenuPieces                             =  16;
    public static final int MenuQuickDispatch                      = 149;
    public static final int MenuScanOff                            =  22;
    public static final int MenuScanOn                             =  23;
    public static final int MenuSelfAssign                         =  53;
    public static final int MenuStopDetail                         =  51;
    public static final int MenuStopsPieceCounts                   = 152;
    public static final int MessagesPollInterval                   =  34;
    public static final int MessagesTimeout                        =  36;
    public static final int MinSignalStrength                      =  68;
    public static final int NewContainerRegExp                     = 119;
    public static final int NewVersion                             =  29;
    public static final int NewVersionURL                          =  30;
    public static final int NextGenApiKey                          = 181;
    public static final int NextGenServer                          = 170;
    public static final int NextGenTenantID                        = 182;
    public static final int OnDemandJobs                           =  52;
    public static final int OrderPriorities                        = 133;
    public static final int PackageType                            =  25;
    public static final int PackageTypeGroupID                     = 187;
    public static final int PhoneCallEvent                         = 172;
    public static final int PhotoForSign                           = 136;
    public static final int PickupPiecesPodButton                  = 191;
    public static final int PieceFormatMatchRegExp                 =  78;
    public static final int PieceType                              =  24;
    public static final int PieceTypeGroupID                       =  80;
    public static final int PodNames                               = 130;
    public static final int PodPhotoSizeMultiplier                 = 103;
    public static final int PushMessaging                          = 139;
    public static final int ReplaceSystemGeneratedPiece            =  79;
    public static final int RequireBarcodeScanDelivery             = 194;
    public static final int RequireBarcodeScanPickup               = 193;
    public static final int RequireContainerDelivery               = 124;
    public static final int RequireContainerPickup                 = 123;
    public static final int RequirePickupComplete                  = 105;
    public static final int RequirePiecesCompleteDelivery          = 145;
    public static final int RequirePiecesCompletePickup            =  75;
    public static final int RequirePodPhoto                        = 134;
    public static final int RequirePriorJobstopsCompleteDelivery   = 159;
    public static final int RequirePriorJobstopsCompletePickup     = 190;
    public static final int RequireShiptoMatch                     =  62;
    public static final int RequireSign                            =  60;
    public static final int ScanDriverBadge                        = 148;
    public static final int ScanFromMenu                           =  87;
    public static final int ScanOffPieceQuantity                   = 117;
    public static final int ScanOffPromptMode                      =  61;
    public static final int ScanOnPieceQuantity                    = 107;
    public static final int ScanOnPromptMode                       =  15;
    public static final int SelfAssignEvent                        =  54;
    public static final int SelfAssignMatchRegExp                  = 168;
    public static final int SelfAssignReset                        = 137;
    public static final int SelfAssignSetContainerRef              = 155;
    public static final int SelfAssignValidate                     = 189;
    public static final int SetClock                               = 109;
    public static final int ShiptoMatchRegExp                      =  72;
    public static final int ShiptoMatchRegExpDL                    =  84;
    public static final int SigCaptureDeclineToSign                = 188;
    public static final int SigCaptureFooter                       =  70;
    public static final int SigCaptureHeader                       =  69;
    public static final int SigCaptureTabDocs                      = 150;
    public static final int SigCaptureTabInfo                      = 104;
    public static final int StopComplete                           =  17;
    public static final int StopCompleteLocation                   =  99;
    public static final int StopConsolidation                      =  35;
    public static final int StopConsolidationAddrFlags             = 129;
    public static final int StopConsolidationMinutes               =  59;
    public static final int StopConsolidationNameFlags             = 128;
    public static final int StopDetailDocsTab                      = 195;
    public static final int StopDetailInfoTabButtons               = 138;
    public static final int StopDetailInfoTabExtra                 =  92;
    public static final int StopDetailNotesTab                     = 131;
    public static final int StopResequence                         = 101;
    public static final int StopRevertSortOrder                    = 151;
    public static final int StopSort                               = 197;
    public static final int StopView                               =  33;
    public static final int StopWaitTime                           =  18;
    public static final int SupFormEventNote                       = 118;
    public static final int SupportNestedContainers                = 196;
    public static final int Unsuspend                              =  43;
    public static final int UpdateMode                             =   5;
    public static final int UseBarCode                             =   0;
    public static final int UseDeviceClock                         = 180;
    public static final int UseGPS                                 =   1;
    public static final int UseHTTPS                               = 108;
    public static final int UseStopLatLonInMaps                    = 158;

	/**
	 * One more than the highest key number, 202.
	 */
	private static final int numValidKeys = 203;

}
