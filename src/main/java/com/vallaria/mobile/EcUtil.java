/*
 * Static helpers shared across the app: literal string splitting and cleanup, binary search,
 * reflection checks, JSON through Gson, date and time parsing and formatting, time zone
 * resolution, character substitution for server text, hashing, currency and number formatting,
 * flat-earth distance, console logging and null-tolerant array lengths. The date formatters come
 * in pairs where the String-zone overload resolves a TimeZone through getTimeZone(String, boolean)
 * and hands off to the TimeZone overload. Whether that TimeZone is honored, whether GPS is asked
 * for a missing zone, and whether currentTimeMillis prefers actualTimeMillis over the device clock
 * all hang on bits 1 and 2 of ParameterSet.getInt(180), tested with isBitSetAtPosition. The class
 * keeps no mutable state; the shared state it reads comes from ApplicationData.app and
 * Device.getDevice().
 */
package com.vallaria.mobile;

import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.StopItem;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holder for static helpers only; every member is static and nothing is stored per call.
 */
public class EcUtil {


	/**
	 * Private so the class cannot be instantiated from outside.
	 */
	private EcUtil() {}


	public static final Boolean TRUE = Boolean.TRUE;
	public static final Boolean FALSE = Boolean.FALSE;


	/**
	 * Algorithm names passed through getHashString to MessageDigest.getInstance by the md5sum,
	 * sha1sum and sha256sum wrappers.
	 */
	public static final String HASH_MD5 = "MD5";
	public static final String HASH_SHA1 = "SHA-1";
	public static final String HASH_SHA256 = "SHA-256";


	/**
	 * Splits on a literal separator, not a regular expression, so characters such as '.' or '|'
	 * need no escaping. Null or empty input gives an empty array, and input with no separator
	 * gives a one-element array holding s itself. Adjacent, leading or trailing separators produce
	 * empty strings: "a,,b," split on "," gives ["a", "", "b", ""].
	 */
	public static final String[] sSplit(String s, String separator)
	{
		// Simplified version of String.split(x) in order to avoid problems with regular expressions in other implementations


		if(s == null || s.length() == 0)
			return new String[0];


		// find number of matches
		int count = 0;
		// Counting pass: each hit advances x past the separator so overlapping matches are not
		// counted, and the loop ends when indexOf returns -1 and makes x negative.
		for(int x=0; x >= 0; )
		{
			x = s.indexOf(separator, x);
			if(x != -1)
			{
				count++;
				x += separator.length();
			}
		}


		// n separators always give n + 1 pieces, which the second pass fills exactly.
		String[] ret = new String[count + 1];
		// No separator anywhere, so the input is returned as the sole element.
		if(ret.length == 1)
		{
			ret[0] = s;
			return ret;
		}


		// find matches then return substrings
		int x = 0, found = 0;
		// Second pass walks left to right; x is the start of the current piece and is moved just
		// past each separator found.
		for(int y=0; y<ret.length; y++)
		{
			found = s.indexOf(separator, x);
			// Last piece: everything from x to the end, empty when s ends with the separator.
			if(found == -1)
			{
				ret[y] = s.substring(x, s.length());
			}
			else if(found == 0)  // empty substring
			{
				// found can be 0 only for the first piece, when s begins with the separator, so
				// ",a" gives ["", "a"].
				ret[y] = "";
			}
			else  // substring found
			{
				ret[y] = s.substring(x, found);
			}
			x = found + separator.length();
		}


		// return substrings
		return ret;
	}


	/**
	 * Binary search over the half-open range [fromIndex, toIndex) of an ascending array. Returns
	 * the index of a match, not necessarily the first of equal values, or -(insertion point + 1),
	 * so any miss is negative: key 5 in {1, 3, 7} moves low to 1, then to 2, narrows high to 1 and
	 * returns -3.
	 */
	public static int binarySearch(int[] a, int fromIndex, int toIndex, int key) {
		// arrayLength maps a null array to length 0, so a null array with an empty range returns
		// -(fromIndex + 1) without being read.
		checkBounds(arrayLength(a), fromIndex, toIndex);
		int low = fromIndex;
		int high = toIndex - 1;

		while (low <= high) {
			// Taking low plus half the span cannot overflow int the way (low + high) / 2 can for
			// very large indices.
			int mid = low + (high - low) / 2;
			int midVal = a[mid];

			if (midVal < key)
				low = mid + 1;
			else if (midVal > key)
				high = mid - 1;
			else
				return mid; // key found
		}
		// low is now the insertion point, the first index in the range whose value is greater than
		// key.
		return -(low + 1);  // key not found.
	}


	/**
	 * Same search over Comparable elements, which must be sorted by their own compareTo; the
	 * element is compared against key, so a negative result means the element sorts before key.
	 */
	public static int binarySearch(com.vallaria.mobile.data.Comparable[] a, int fromIndex, int toIndex, Object key) {
		checkBounds(arrayLength(a), fromIndex, toIndex);
		int low = fromIndex;
		int high = toIndex - 1;

		while (low <= high) {
			int mid = low + (high - low) / 2;
			int cmp = a[mid].compareTo(key);

			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		return -(low + 1);  // key not found.
	}


	/**
	 * Elements must be com.vallaria.mobile.data.Comparable or the cast throws ClassCastException.
	 */
	public static int binarySearch(Vector a, int fromIndex, int toIndex, Object key) {
		// Bounds come from the Vector's size; elements are read with elementAt under the same
		// half-open range rules as the array versions.
		checkBounds(a.size(), fromIndex, toIndex);
		int low = fromIndex;
		int high = toIndex - 1;

		while (low <= high) {
			int mid = low + (high - low) / 2;
			int cmp = ((com.vallaria.mobile.data.Comparable)a.elementAt(mid)).compareTo(key);

			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		return -(low + 1);  // key not found.
	}


	/**
	 * Validates a half-open range [fromIndex, toIndex) against length in a fixed order: an
	 * inverted range throws IllegalArgumentException before a negative start or an end past length
	 * throws ArrayIndexOutOfBoundsException. toIndex equal to length is allowed, and an empty
	 * range at length passes.
	 */
	public static void checkBounds(int length, int fromIndex, int toIndex)
	{
		if (fromIndex > toIndex)
			throw new IllegalArgumentException("fromIndex ("+fromIndex+") > toIndex ("+toIndex+")");
		if (fromIndex < 0)
			throw new ArrayIndexOutOfBoundsException(fromIndex);
		if (toIndex > length)
			throw new ArrayIndexOutOfBoundsException(toIndex);
	}


	public static Class getClass(Object ob)
	{
		return ob.getClass();
	}


	/**
	 * A null ob yields false here rather than an exception.
	 */
	public static boolean isInstanceOf(Class c, Object ob)
	{
		return isInstanceOf(c, ob, false);
	}


	/**
	 * ob is checked before c, so isInstanceOf(null, null, false) returns false instead of
	 * throwing; only a non-null ob with a null class always throws.
	 */
	public static boolean isInstanceOf(Class c, Object ob, boolean bRequired)
	{
		if(ob == null)
		{
			if(bRequired)
				throw new IllegalArgumentException("obj argument is null");
			else
				return false;
		}
		if(c == null)
		{
			throw new IllegalArgumentException("cls argument is null");
		}
		// Class.isInstance is true for subclasses and implemented interfaces as well as for the
		// exact class.
		return c.isInstance(ob);
	}


	/**
	 * Throws IllegalArgumentException for either null argument or when intrface is not an
	 * interface; otherwise true when cls is intrface itself, implements it, or inherits it through
	 * a superclass or a superinterface.
	 */
	public static boolean classImplementsInterface(Class cls, Class intrface)
	{
		if(cls == null)
		{
			throw new IllegalArgumentException("cls argument is null");
		}
		if(intrface == null)
		{
			throw new IllegalArgumentException("intrface argument is null");
		}
		if(!intrface.isInterface())
		{
			throw new IllegalArgumentException("intrface argument is not an interface");
		}
		return intrface.isAssignableFrom(cls);
	}


	/**
	 * A fresh Gson with default settings is built on each call, so no configuration is shared
	 * between calls.
	 */
	public static String toJSON(Object ob)
	{
		return new Gson().toJson(ob);
	}


	/**
	 * Gson's default mapping of s onto cls; the caller casts the Object result.
	 */
	public static Object fromJSON(Class cls, String s)
	{
		return new Gson().fromJson(s, cls);
	}


	/**
	 * Time of day only, as HH:mm:ss.SSS in the device's default zone, taken from actualTimeMillis
	 * rather than the device clock.
	 */
	public static String debugTime()
	{
		return debugTime(actualTimeMillis(), false, false, false);
	}


	public static String debugTime(long time)
	{
		return debugTime(time, false, false, false);
	}


	/**
	 * With bMCRC the raw millisecond value is appended in parentheses after the formatted time.
	 */
	public static String debugTime(long time, boolean bMCRC)
	{
		String s = debugTime(time, false, false, false);
		if(bMCRC)
			s += " (" + time + ")";
		return s;
	}


	public static String debugTime(Date dt)
	{
		return debugTime(dt, false, false, false);
	}


	/**
	 * bKyle turns the date, thread and trailing separator parts on or off together.
	 */
	public static String debugTime(boolean bKyle)
	{
		return debugTime(actualTimeMillis(), bKyle, bKyle, bKyle);
	}


	public static String debugTime(boolean bDate, boolean bThread, boolean bSpace)
	{
		return debugTime(actualTimeMillis(), bDate, bThread, bSpace);
	}


	/**
	 * dt must not be null, since its millisecond value is read directly.
	 */
	public static String debugTime(Date dt, boolean bDate, boolean bThread, boolean bSpace)
	{
		return debugTime(dt.getTime(), bDate, bThread, bSpace);
	}


	/**
	 * Builds [yyyy-MM-dd ]HH:mm:ss.SSS[: threadID=id (name)][: ] from a Calendar in the default
	 * zone. Every field is zero-padded; milliseconds get two leading zeros below 10 and one below
	 * 100, so 7 ms prints as 007 and 45 ms as 045.
	 */
	public static String debugTime(long value, boolean bDate, boolean bThread, boolean bSpace)
	{
		StringBuffer sb = new StringBuffer(256);
		// Calendar.getInstance uses the device's default zone, not the selected stop's zone that
		// getCalendar applies.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);
		if(bDate)
		{
			sb.append(cal.get(Calendar.YEAR));
			sb.append("-");
			// Calendar.MONTH is zero-based, hence the +1 before printing.
			int x = (cal.get(Calendar.MONTH) + 1);
			if(x < 10)
				sb.append("0");
			sb.append(x);
			sb.append("-");
			x = cal.get(Calendar.DAY_OF_MONTH);
			if(x < 10)
				sb.append("0");
			sb.append(x);
			sb.append(" ");
		}
		int x = cal.get(Calendar.HOUR_OF_DAY);
		if(x < 10)
			sb.append("0");
		sb.append(x);
		sb.append(":");
		x = cal.get(Calendar.MINUTE);
		if(x < 10)
			sb.append("0");
		sb.append(x);
		sb.append(":");
		x = cal.get(Calendar.SECOND);
		if(x < 10)
			sb.append("0");
		sb.append(x);
		sb.append(".");
		x = cal.get(Calendar.MILLISECOND);
		if(x < 10)
			sb.append("00");
		else if(x < 100)
			sb.append("0");
		sb.append(x);
		if(bThread)
		{
			sb.append(": threadID=");
			sb.append(getThreadIdAndName());
		}

		if (bSpace)
			sb.append(": ");

		return sb.toString();
	}


	/**
	 * Compares calendar days as strings: both the date and now are formatted as padded M/d/yyyy in
	 * the same zone, so any two instants on the same day in that zone match whatever the hour. A
	 * null date gives false, and now comes from currentTimeMillis, which may follow
	 * actualTimeMillis.
	 */
	public static boolean isToday(Date date, String sTimezone, boolean bDST)
	{
		return (date != null &&
				getDateStr(date, sTimezone, bDST, true).equals(getDateStr((new Date(currentTimeMillis())), sTimezone, bDST, true)));
	}


	public static boolean isToday(Date date, TimeZone tz, boolean bDST)
	{
		return (date != null &&
				getDateStr(date, tz, bDST, true).equals(getDateStr((new Date(currentTimeMillis())), tz, bDST, true)));
	}


	public static Date parseDateTimeStr(String dateTimeStr, String sTimezone, boolean bDST)
	{
		return parseDateTimeStr(dateTimeStr, getTimeZone(sTimezone, bDST));
	}


	/**
	 * Parses a loose form of space-separated tokens, a date M/d[/yy or yyyy] and a time H[:m[:s]],
	 * in any order, laid over the current time: fields not given keep today's values, seconds
	 * start at 0 and milliseconds are not cleared. For example a lone token 3/5 sets month 3 and
	 * day 5 and keeps the current year and time. Returns null for null or blank input, when no
	 * token was a date or time, or when any part fails to parse.
	 */
	public static Date parseDateTimeStr(String dateTimeStr, TimeZone tz)
	{
		Date dt = null;
		if(dateTimeStr != null && dateTimeStr.trim().length() > 0)
		{
			boolean bValid = false;
			Calendar cal = null;
			String[] a = sSplit(dateTimeStr.trim(), " ");
			if(a.length > 0)
			{
				try
				{
					// The caller's zone is used only when bit 2 of ParameterSet.getInt(180) is
					// set; otherwise the device's default zone applies.
					if(tz != null && isBitSetAtPosition(2, ParameterSet.getInt(180)))
						cal = Calendar.getInstance(tz, Locale.getDefault());
					else
						cal = Calendar.getInstance();
					cal.setTimeInMillis(currentTimeMillis());
					cal.set(Calendar.SECOND, 0);
					for(int x=0; x<a.length; x++)
					{
						// indexOf must be above 0, so a token starting with '/' or ':' is not
						// taken as a date or time and is skipped.
						if(a[x].indexOf('/') > 0)
						{
							// date
							bValid = true;
							String[] b = sSplit(a[x], "/");
							// Parts map to month, day and year in that order and any further parts
							// are parsed but ignored; the default lenient Calendar rolls
							// out-of-range values such as day 40 forward instead of rejecting
							// them.
							for(int y=0; y<b.length; y++)
							{
								// A non-numeric part throws NumberFormatException, caught below,
								// which discards the whole result rather than keeping the fields
								// already set.
								int n = Integer.parseInt(b[y]);
								switch(y)
								{
								case 0:
									// month
									cal.set(Calendar.MONTH, n - 1);
									break;
								case 1:
									// day
									cal.set(Calendar.DAY_OF_MONTH, n);
									break;
								case 2:
									// year
									if(n < 100)
									{
										// two digit year - convert to four digit; rough y2k fix (80 --> 1980, 00 --> 2000)
										n += (n >= 80 ? 1900 : 2000);
									}
									cal.set(Calendar.YEAR, n);
									break;
								}
							}
						}
						else if(a[x].indexOf(':') > 0)
						{
							// time
							bValid = true;
							// Parts map to hour, minute and second; a time token alone keeps
							// today's date.
							String[] c = sSplit(a[x], ":");
							for(int z=0; z<c.length; z++)
							{
								int n = Integer.parseInt(c[z]);
								switch(z)
								{
								case 0:
									// hour
									cal.set(Calendar.HOUR_OF_DAY, n);
									break;
								case 1:
									// minute
									cal.set(Calendar.MINUTE, n);
									break;
								case 2:
									// second
									cal.set(Calendar.SECOND, n);
									break;
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					// The failure is logged and the calendar dropped, so the method returns null.
					EcUtil.printlnErr("parseDateTimeStr(): Failed to parse: " + dateTimeStr);
					EcUtil.printStackTrace(e);
					cal = null;
				}
			}
			else
			{
				cal = null;
			}

			// bValid stops input without any date or time token from returning the current time as
			// if it had been parsed.
			if(cal != null && bValid)
				dt = cal.getTime();
		}
		return dt;
	}


	/**
	 * Joins the date and time strings with one space and asks for no zone abbreviation (nTzAbbrev
	 * 0).
	 */
	public static String getDateTimeStr(Date dt, String sTimezone, boolean bDST, boolean bFlSeconds, boolean bPadWithZero)
	{
		TimeZone tz = getTimeZone(sTimezone, bDST);
		return getDateStr(dt, tz, bDST, bPadWithZero) + " " + getTimeStr(dt, tz, bDST, 0, bFlSeconds, bPadWithZero);
	}


	public static String getDateTimeStr(Date dt, TimeZone tz, boolean bDST, boolean bFlSeconds, boolean bPadWithZero)
	{
		return getDateStr(dt, tz, bDST, bPadWithZero) + " " + getTimeStr(dt, tz, bDST, 0, bFlSeconds, bPadWithZero);
	}


	/**
	 * Formats in UTC with milliseconds and a literal Z, always 24 characters for four-digit years,
	 * regardless of the device zone.
	 */
	public static String ISO_8601(long ms)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(ms));
	}


	/**
	 * Parses second-precision text with a zone designator (X takes a Z or a numeric offset); text
	 * with fractional seconds does not match the pattern. Returns 0 for blank input or any
	 * failure: parse with a ParsePosition returns null instead of throwing, and reading its time
	 * then lands in the catch.
	 */
	public static long ISO_8601ToMillisecondsSinceUnixEpoch(String pIsoDateTime)
	{
		long ret = 0;
		if(isNullEmpty(pIsoDateTime) == false)
		{
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat();
				sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ssX");
				Date dt = sdf.parse(pIsoDateTime, new ParsePosition(0));
				ret = dt.getTime();
			}
			catch(Exception e)
			{
				printStackTrace(e);
			}
		}
		return ret;
	}


	/**
	 * A null date gives null, not an empty string; the zone lookup is skipped in that case.
	 */
	public static String getDateStr(Date dt, String sTimezone, boolean bDST, boolean bPadWithZero)
	{
		String ret = null;
		if(dt != null)
		{
			TimeZone tz = getTimeZone(sTimezone, bDST);
			ret = getDateStr(dt, tz, bDST, bPadWithZero);
		}
		return ret;
	}


	/**
	 * Formats as M/d/yyyy, or MM/dd/yyyy with bPadWithZero, so month 3 and day 5 print as 3/5 or
	 * 03/05. The year is never padded or shortened.
	 */
	public static String getDateStr(Date dt, TimeZone tz, boolean bDST, boolean bPadWithZero)
	{
		String ret = null;
		if(dt != null)
		{
			Calendar cal = null;
			// Same gate as in parseDateTimeStr: the zone is applied only with bit 2 of
			// ParameterSet.getInt(180), else the default zone is used.
			if(tz != null && isBitSetAtPosition(2, ParameterSet.getInt(180)))
				cal = Calendar.getInstance(tz, Locale.getDefault());
			else
				cal = Calendar.getInstance();
			cal.setTime(dt);

			// MM/dd/YYYY
			StringBuffer sb = new StringBuffer(20);
			int i = cal.get(Calendar.MONTH) + 1;
			if(bPadWithZero && i < 10)
				sb.append("0");
			sb.append(i);
			sb.append("/");
			i = cal.get(Calendar.DAY_OF_MONTH);
			if(bPadWithZero && i < 10)
				sb.append("0");
			sb.append(i);
			sb.append("/");
			sb.append(cal.get(Calendar.YEAR));
			ret = sb.toString();
		}
		return ret;
	}


	public static String getTimeStr(Date dt, String sTimezone, boolean bDST, int nTzAbbrev, boolean bFlSeconds, boolean bPadWithZero)
	{
		String ret = null;
		if(dt != null)
		{
			TimeZone tz = getTimeZone(sTimezone, bDST);
			ret = getTimeStr(dt, tz, bDST, nTzAbbrev, bFlSeconds, bPadWithZero);
		}
		return ret;
	}


	/**
	 * Hours are padded only with bPadWithZero, while minutes and seconds are always two digits, so
	 * nine past five in the morning prints 5:09 or 05:09. nTzAbbrev 1 appends the zone's short
	 * name for dt's daylight state; 2 appends it only when tz's offset at dt differs from the
	 * default zone's; 0, other values or a null tz append nothing.
	 */
	public static String getTimeStr(Date dt, TimeZone tz, boolean bDST, int nTzAbbrev, boolean bFlSeconds, boolean bPadWithZero)
	{
		String ret = null;
		if(dt != null)
		{
			Calendar cal = null;
			if(tz != null && isBitSetAtPosition(2, ParameterSet.getInt(180)))
				cal = Calendar.getInstance(tz, Locale.getDefault());
			else
				cal = Calendar.getInstance();
			cal.setTime(dt);

			// HH:mm:ss TZ
			// HH:mm
			StringBuffer sb = new StringBuffer(20);
			int i = cal.get(Calendar.HOUR_OF_DAY);
			if(bPadWithZero && i < 10)
				sb.append("0");
			sb.append(i);
			sb.append(":");
			i = cal.get(Calendar.MINUTE);
			if(i < 10)
				sb.append("0");
			sb.append(i);

			if(bFlSeconds)
			{
				sb.append(":");
				i = cal.get(Calendar.SECOND);
				if(i < 10)
					sb.append("0");
				sb.append(i);
			}

			if(nTzAbbrev > 0 && tz != null)
			{
				switch(nTzAbbrev)
				{
				case 1:
					sb.append(" ");
					sb.append(tz.getDisplayName(tz.inDaylightTime(dt), TimeZone.SHORT));
					break;
				case 2:
					long time = dt.getTime();
					// Comparing offsets at the instant itself takes daylight saving into account
					// on both sides.
					if(tz.getOffset(time) != TimeZone.getDefault().getOffset(time))
					{
						sb.append(" ");
						sb.append(tz.getDisplayName(tz.inDaylightTime(dt), TimeZone.SHORT));
					}
					break;
				}
			}
			ret = sb.toString();
		}
		return ret;
	}


	/**
	 * Calendar set to now in the selected stop's zone, or in the default zone when none resolves.
	 */
	public static Calendar getCalendar()
	{
		return getCalendar(null);
	}


	/**
	 * Unlike the formatters, this uses any zone getTimeZone() resolves without testing bit 2 of
	 * the parameter; a null dt means now, through currentTimeMillis.
	 */
	public static Calendar getCalendar(Date dt)
	{
		Calendar cal;
		TimeZone tz = getTimeZone();
		if(tz != null)
			cal = Calendar.getInstance(tz, Locale.getDefault());
		else
			cal = Calendar.getInstance();
		if(dt != null)
			cal.setTime(dt);
		else
			cal.setTimeInMillis(currentTimeMillis());
		return cal;
	}


	/**
	 * Reads the zone ID and DST flag of the selected stop; with no stop selected it passes a null
	 * ID and DST true, which leaves only the GPS step in getTimeZone(String, boolean).
	 */
	public static TimeZone getTimeZone()
	{
		String sTZ = null;
		boolean bDST = true;
		StopItem si = ApplicationData.app.getData().getSelectedStop();
		if(si != null)
		{
			sTZ = si.getTimezone();
			bDST = si.bUsesDST;
		}
		return getTimeZone(sTZ, bDST);
	}


	/**
	 * Resolves a stored zone ID in three steps: map it through getTimezoneID, build the zone
	 * (swapping a zone that observes DST for a fixed GMT offset when bDST is false), and, if still
	 * nothing and bit 2 of ParameterSet.getInt(180) is set, ask the GPS for the zone at its last
	 * known location. TimeZone.getTimeZone returns GMT for an unknown ID, so the GPS step runs
	 * only for a blank ID. Any exception is printed and yields null.
	 */
	public static TimeZone getTimeZone(String sTZ, boolean bDST)
	{
		try
		{
			TimeZone tz = null;
			String tmp = (isNullEmpty(sTZ) ? "" : getTimezoneID(sTZ, bDST));
			if("UTC".equals(tmp))
			{
				tz = TimeZone.getTimeZone("UTC");
			}
			else if(!isNullEmpty(tmp))
			{
				tz = TimeZone.getTimeZone(tmp);
				// A zone that does not observe DST is already correct for bDST false and is kept
				// as is.
				if(!bDST && tz != null && tz.observesDaylightTime())
				{
					int iTzOffsetMillis = tz.getRawOffset();
					String sGMT = "UTC";
					if(iTzOffsetMillis != 0)
					{
						// build a "GMT+hh:mm" ID from the raw UTC offset, rounded to the nearest minute
						if(iTzOffsetMillis >= 0)
						{
							// Adding half a minute away from zero before the truncating division
							// rounds to the nearest minute: -18000000 ms becomes -18030000, then
							// -300 minutes, -5 hours and 0 minutes, giving "GMT-5:00"; 19800000 ms
							// gives "GMT+5:30". Hours are not zero-padded.
							iTzOffsetMillis += 30000;
						}
						else
						{
							iTzOffsetMillis -= 30000;
						}
						int totalMinutes = iTzOffsetMillis / (1000 * 60);
						int hours = totalMinutes / 60;
						int hoursAbsValue = Math.abs(hours);
						int minutes = totalMinutes % 60;
						int minutesAbsValue = Math.abs(minutes);
						sGMT = "GMT" + (totalMinutes >= 0 ? "+" : "-") + valueOf(hoursAbsValue) + ":" +
								(minutesAbsValue < 10 ? "0" : "") + valueOf(minutesAbsValue);
					}

					// create the time zone with the GMT offset and no DST
					tz = TimeZone.getTimeZone(sGMT);
				}
			}

			if(tz == null)
			{
				// GPS is consulted only with bit 2 of ParameterSet.getInt(180) set and when both a
				// GPS and a last known location exist; a blank answer leaves the result null.
				if(isBitSetAtPosition(2, ParameterSet.getInt(180)))
				{
					IGPS gps = ApplicationData.app.getDevice().getGPS();
					if(gps != null)
					{
						GPSFix fix = gps.getLastKnownLocation();
						if(fix != null)
						{
							tmp = gps.getTimezoneForLocation(fix.getLatitude(), fix.getLongitude());
							if(!isNullEmpty(tmp))
								tz = TimeZone.getTimeZone(tmp);
						}
					}
				}
			}

			return tz;
		}
		catch(Exception e)
		{
			printStackTrace(e);
			return null;
		}
	}

	/**
	 * Platform values 2 through 6 select Windows-style names; every other platform value gets
	 * IANA-style IDs.
	 */
	public static String getTimezoneID(String sJavaID, boolean bDST)
	{
		int iPlatform = ApplicationData.app.getPlatform();
		boolean bWin = (iPlatform == 2 ||
				iPlatform == 3 ||
				iPlatform == 4 ||
				iPlatform == 5 ||
				iPlatform == 6);
		return getTimezoneID(sJavaID, bDST, bWin);
	}


	/**
	 * Each US and Canadian group accepts a short code or IANA IDs. A request without DST, or an ID
	 * for an area without DST, is redirected to the matching standard-only zone, so
	 * ("America/Chicago", false, false) gives "America/Regina" and ("MST", true, true) gives
	 * "Mountain Standard Time". Eastern, Pacific, Alaska and Hawaii have no such split, every UTC
	 * or GMT spelling becomes "UTC" in both styles, and blank or unlisted IDs come back unchanged.
	 */
	public static String getTimezoneID(String sJavaID, boolean bDST, boolean bWindowsStyle)
	{
		// Convert Java style time zone IDs to the IDs the rest of the system uses
		//  (Windows style names when bWindowsStyle is set). Unrecognized IDs are returned unchanged.


		if(!isNullEmpty(sJavaID))
		{
			if(sJavaID.equals("EST") ||
					sJavaID.equals("America/New_York"))
			{
				if(bWindowsStyle)
					return "Eastern Standard Time";
				else
					return "America/New_York";
			}
			else if(sJavaID.equals("CST") ||
					sJavaID.equals("America/Chicago") ||
					sJavaID.equals("America/Regina"))
			{
				if(bWindowsStyle)
				{
					if(!bDST || sJavaID.equals("America/Regina"))
						return "Canada Central Standard Time";
					else
						return "Central Standard Time";
				}
				else
				{
					if(!bDST || sJavaID.equals("America/Regina"))
						return "America/Regina";
					else
						return "America/Chicago";
				}
			}
			else if(sJavaID.equals("MST") ||
					sJavaID.equals("America/Denver") ||
					sJavaID.equals("America/Phoenix"))
			{
				if(bWindowsStyle)
				{
					if(!bDST || sJavaID.equals("America/Phoenix"))
						return "US Mountain Standard Time";
					else
						return "Mountain Standard Time";
				}
				else
				{
					if(!bDST || sJavaID.equals("America/Phoenix"))
						return "America/Phoenix";
					else
						return "America/Denver";
				}
			}
			else if(sJavaID.equals("PST") ||
					sJavaID.equals("America/Los_Angeles"))
			{
				if(bWindowsStyle)
					return "Pacific Standard Time";
				else
					return "America/Los_Angeles";
			}
			else if(sJavaID.equals("AST") ||
					sJavaID.equals("America/Halifax") ||
					sJavaID.equals("America/Puerto_Rico"))
			{
				if(bWindowsStyle)
				{
					if(!bDST || sJavaID.equals("America/Puerto_Rico"))
						return "SA Western Standard Time";
					else
						return "Atlantic Standard Time";
				}
				else
				{
					if(!bDST || sJavaID.equals("America/Puerto_Rico"))
						return "America/Puerto_Rico";
					else
						return "America/Halifax";
				}
			}
			else if(sJavaID.equals("AKS") ||
					sJavaID.equals("AKST") ||
					sJavaID.equals("America/Anchorage"))
			{
				if(bWindowsStyle)
					return "Alaskan Standard Time";
				else
					return "America/Anchorage";
			}
			else if(sJavaID.equals("HST") ||
					sJavaID.equals("Pacific/Honolulu"))
			{
				if(bWindowsStyle)
					return "Hawaiian Standard Time";
				else
					return "Pacific/Honolulu";
			}
			else if(sJavaID.equals("UTC") ||
					sJavaID.equals("GMT") ||
					sJavaID.equals("GMT+0") ||
					sJavaID.equals("GMT-0"))
			{
				return "UTC";
			}
		}
		return sJavaID;
	}


	/**
	 * Maps Windows-style or IANA names to short codes. Windows names already carry the standard or
	 * daylight form; IANA IDs of areas with DST choose by bFlDaylightTimezone, and the no-DST
	 * areas Regina, Creston and Phoenix always give the standard code. Alaska uses the
	 * three-letter AKS and AKD, matching the AKS code getTimezoneID accepts. Blank or unlisted
	 * names give an empty string.
	 */
	public static String getAbbreviatedTimezone(String sTz, boolean bFlDaylightTimezone)
	{
		String ret = "";
		if(!isNullEmpty(sTz))
		{
			if(sTz.equals("Eastern Standard Time"))
				ret = "EST";
			else if(sTz.equals("Eastern Daylight Time"))
				ret = "EDT";
			else if(sTz.equals("America/New_York") ||
					sTz.equals("America/Montreal") ||
					sTz.equals("America/Toronto") ||
					sTz.equals("America/Thunder_Bay"))
				ret = (bFlDaylightTimezone ? "EDT" : "EST");
			else if(sTz.equals("Central Standard Time"))
				ret = "CST";
			else if(sTz.equals("Central Daylight Time"))
				ret = "CDT";
			else if(sTz.equals("America/Chicago") ||
					sTz.equals("America/Winnipeg"))
				ret = (bFlDaylightTimezone ? "CDT" : "CST");
			else if(sTz.equals("America/Regina"))
				ret = "CST";
			else if(sTz.equals("Mountain Standard Time"))
				ret = "MST";
			else if(sTz.equals("Mountain Daylight Time"))
				ret = "MDT";
			else if(sTz.equals("America/Denver") ||
					sTz.equals("America/Edmonton"))
				ret = (bFlDaylightTimezone ? "MDT" : "MST");
			else if(sTz.equals("America/Creston"))
				ret = "MST";
			else if(sTz.equals("America/Phoenix"))
				ret = "MST";
			else if(sTz.equals("Pacific Standard Time"))
				ret = "PST";
			else if(sTz.equals("Pacific Daylight Time"))
				ret = "PDT";
			else if(sTz.equals("America/Los_Angeles") ||
					sTz.equals("America/Vancouver"))
				ret = (bFlDaylightTimezone ? "PDT" : "PST");
			else if(sTz.equals("Atlantic Standard Time"))
				ret = "AST";
			else if(sTz.equals("Atlantic Daylight Time"))
				ret = "ADT";
			else if(sTz.equals("America/Halifax") ||
					sTz.equals("America/Glace_Bay") ||
					sTz.equals("America/Moncton") ||
					sTz.equals("America/Goose_Bay"))
				ret = (bFlDaylightTimezone ? "ADT" : "AST");
			else if(sTz.equals("Alaskan Standard Time"))
				ret = "AKS";
			else if(sTz.equals("Alaskan Daylight Time"))
				ret = "AKD";
			else if(sTz.equals("America/Anchorage"))
				ret = (bFlDaylightTimezone ? "AKD" : "AKS");
			else if(sTz.equals("Hawaiian Standard Time"))
				ret = "HST";
			else if(sTz.equals("Hawaiian Daylight Time"))
				ret = "HDT";
			else if(sTz.equals("Pacific/Honolulu"))
				ret = (bFlDaylightTimezone ? "HDT" : "HST");
			else if(sTz.equals("UTC") ||
					sTz.equals("GMT") ||
					sTz.equals("GMT+0") ||
					sTz.equals("GMT-0"))
				ret = "UTC";
		}
		return ret;
	}


	/**
	 * A null zone ID with DST true lets getTimeZone ask the GPS when allowed; otherwise the
	 * default zone is used.
	 */
	public static String YYMMDDhhmm(Date dt, boolean bFlSeconds)
	{
		return YYMMDDhhmm(dt, (String)null, true, bFlSeconds);
	}


	public static String YYMMDDhhmm(Date dt, String sTimezone, boolean bDST, boolean bFlSeconds)
	{
		String ret = null;
		if(dt != null)
		{
			TimeZone tz = getTimeZone(sTimezone, bDST);
			ret = YYMMDDhhmm(dt, tz, bDST, bFlSeconds);
		}
		return ret;
	}


	/**
	 * Compact stamp of year % 100 followed by two-digit month, day, hour and minute, plus
	 * two-digit seconds with bFlSeconds; the zone gate is the same bit as in getDateStr.
	 */
	public static String YYMMDDhhmm(Date dt, TimeZone tz, boolean bDST, boolean bFlSeconds)
	{
		String ret = null;
		if(dt != null)
		{
			Calendar cal = null;
			if(tz != null && isBitSetAtPosition(2, ParameterSet.getInt(180)))
				cal = Calendar.getInstance(tz, Locale.getDefault());
			else
				cal = Calendar.getInstance();
			cal.setTime(dt);

			// YYMMDDhhmm
			StringBuffer sb = new StringBuffer(20);
			sb.append(cal.get(Calendar.YEAR) % 100);
			int i = cal.get(Calendar.MONTH) + 1;
			if(i < 10)
				sb.append("0");
			sb.append(i);
			i = cal.get(Calendar.DAY_OF_MONTH);
			if(i < 10)
				sb.append("0");
			sb.append(i);
			i = cal.get(Calendar.HOUR_OF_DAY);
			if(i < 10)
				sb.append("0");
			sb.append(i);
			i = cal.get(Calendar.MINUTE);
			if(i < 10)
				sb.append("0");
			sb.append(i);

			if(bFlSeconds)
			{
				i = cal.get(Calendar.SECOND);
				if(i < 10)
					sb.append("0");
				sb.append(i);
			}
			ret = sb.toString();
		}
		return ret;
	}


	/**
	 * Reformats the month and day of an M/d/y string as MM/dd and drops the year, so "3/5/2024"
	 * gives "03/05". The day is taken only when a second '/' follows it, and blank input gives an
	 * empty string.
	 */
	public static String MMDD(String s)
	{
		String sReturn = "";
		if(!EcUtil.isNullEmpty(s))
		{
			String sMonth = "", sDay = "";


			int nIndex = s.indexOf("/");
			if(nIndex > 0)
			{
				sMonth = s.substring(0, nIndex);
				if(sMonth.length() == 1)
					sMonth = "0" + sMonth;
				int nLastIndex = s.indexOf("/", nIndex + 1);
				if(nLastIndex > 0)
				{
					sDay = s.substring(nIndex + 1, nLastIndex);
					if(sDay.length() == 1)
						sDay = "0" + sDay;
				}
			}
			sReturn = sMonth + "/" + sDay;
		}
		return(sReturn);
	}


	/**
	 * Like MMDD plus a space-separated H:m time, padded to MM/dd HH:mm: "3/5/2024 9:7" gives
	 * "03/05 09:07". The separators are always emitted, so input without '/' gives "/ :" with
	 * empty slots.
	 */
	public static String MMDDHHNN(String s)
	{
		String sHours = "", sMinutes = "", sMonth = "", sDay = "";


		int nIndex = s.indexOf("/");
		if(nIndex > 0)
		{
			sMonth = s.substring(0, nIndex);
			if(sMonth.length() == 1)
				sMonth = "0" + sMonth;
			int nLastIndex = s.indexOf("/", nIndex + 1);
			if(nLastIndex > 0)
			{
				sDay = s.substring(nIndex + 1, nLastIndex);
				if(sDay.length() == 1)
					sDay = "0" + sDay;
			}
			int nSpaceIndex = s.indexOf(" ", nLastIndex + 1);
			if(nSpaceIndex > 0)
			{
				int nColonIndex = s.indexOf(":", nSpaceIndex + 1);
				if(nColonIndex > 0)
				{
					sHours = s.substring(nSpaceIndex + 1, nColonIndex);
					if(sHours.length() == 1)
						sHours = "0" + sHours;
					sMinutes = s.substring(nColonIndex + 1);
					if(sMinutes.length() == 1)
						sMinutes = "0" + sMinutes;
				}
			}
		}
		s = sMonth + "/" + sDay + " " + sHours + ":" + sMinutes;
		return s;
	}


	/**
	 * A null dt means now. The year is set on a calendar in the selected stop's zone, and the
	 * lenient Calendar moves 29 February into a year without one to 1 March. Exceptions are
	 * printed and null is returned.
	 */
	public static Date addYears(Date dt, int nYears)
	{
		Date dtReturn = null;
		try
		{
			if (dt == null) dt = new Date(EcUtil.currentTimeMillis());
			Calendar cal = EcUtil.getCalendar(dt);
			cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + nYears);
			dtReturn = cal.getTime();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return(dtReturn);
	}


	/**
	 * True only for "true" in any case; null and all other text give false.
	 */
	public static boolean parseBoolean(String value)
	{
		return(Boolean.parseBoolean(value));
	}


	/**
	 * Returns NaN for null, blank or unparsable input, logging the parse error, so callers must
	 * test with Float.isNaN rather than ==. Surrounding whitespace is accepted by
	 * Float.parseFloat, thousands separators are not.
	 */
	public static float parseNumber(String value)
	{
		float f = Float.NaN;
		if(value != null && value.trim().length() > 0)
		{
			try
			{
				f = Float.parseFloat(value); // parses numbers like 1234.56 correctly
			}
			catch(NumberFormatException ex)
			{
				printStackTrace(ex);
			}
		}
		return f;
	}


	/**
	 * "(555) 010-2000 x3" gives "5550102000", since the 'x' ends the scan and later digits are
	 * lost. Null or blank input gives an empty string.
	 */
	public static String parsePhoneNumber(String s)
	{
		// takes a phone number and strips out all punctuation etc, returns just
		//	a string of digits.  As soon as an invalid char is found, stop processing.
		StringBuffer sb = null;
		if(!isNullEmpty(s))
		{
			sb = new StringBuffer(s.length());
			char[] chars = s.toCharArray();
			int len = arrayLength(chars);
			boolean bFound = false;
			for(int i=0; !bFound && i<len; i++)
			{
				switch(chars[i])
				{
				case ' ':
				case '-':
				case '.':
				case '(':
				case ')':
				case '[':
				case ']':
				case '\t':
					break; // do nothing
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					sb.append(chars[i]);
					break;
				default:
					bFound = true;
					break;
				}
			}
		}
		return(sb == null ? "" : sb.toString());
	}


	public static URI getFileURI(String pFilename, boolean pIsBinary)
	{
		URI uri = null;


		if(!EcUtil.isNullEmpty(pFilename))
		{
			try
			{
				uri = new URI("file://" + pFilename + "?targetEncoding=base64&currentEncoding=" + (pIsBinary ? "base64" : "none"));
			}
			catch(Exception e)
			{
				printStackTrace(e);
			}
		}


		return(uri);
	}


	/**
	 * Uses form encoding, so a space becomes '+' rather than %20; UTF-8 is always supported, so
	 * the null branch is not reached in practice.
	 */
	public static String escapeURI(String s)
	{
		String ret = null;
		try
		{
			ret = URLEncoder.encode(s, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			ret = null;
		}
		return(ret);
	}


	/**
	 * Reverses escapeURI: '+' decodes to a space, and a malformed % sequence throws
	 * IllegalArgumentException, which is not caught here.
	 */
	public static String unescapeURI(String s)
	{
		String ret = null;
		try
		{
			ret = URLDecoder.decode(s, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			ret = null;
		}
		return(ret);
	}


	public static String MobileEncode(String pText)
	{
		// ServerVersion is read from the shared application data on every call; newline
		// substitution is on when it is at or above the threshold, or is 0.
		long lServerVersion = ApplicationData.app.getData().ServerVersion;
		return MobileEncode(pText, (lServerVersion >= 1906170000 || lServerVersion == 0), true);
	}


	public static String MobileEncode(String pText, boolean bMobile2)
	{
		return MobileEncode(pText, bMobile2, true);
	}


	/**
	 * Swaps the reserved characters ! ~ ^ + | for control codes 1 to 5 and, with bMobile2, newline
	 * for 6; MobileDecode maps these codes back. With bFullEncoding it also folds Latin-1 symbols
	 * and accented letters to plain ASCII, so "Café ½ Ü" gives "Cafe 1/2 U", and that folding is
	 * not undone by MobileDecode. Text that already holds codes 1 to 6 cannot be told apart after
	 * encoding.
	 */
	public static String MobileEncode(String pText, boolean bMobile2, boolean bFullEncoding)
	{
		String sReturn = pText;
		if(pText != null)
		{
			if(!bFullEncoding)
			{
				sReturn = sReturn.replace((char)33, (char)1); // !
				sReturn = sReturn.replace((char)126, (char)2); // ~
				sReturn = sReturn.replace((char)94, (char)3); // ^
				sReturn = sReturn.replace((char)43, (char)4); // +
				sReturn = sReturn.replace((char)124, (char)5); // |
				if(bMobile2)
				{
					sReturn = sReturn.replace((char)10, (char)6); // Newline
				}
			}
			else
			{
				// Full mode copies into a buffer with some headroom, since several characters
				// expand to two or three.
				char[] chars = pText.toCharArray();
				int len = arrayLength(chars);
				StringBuffer sb = new StringBuffer(len + 20);
				for(int i=0; i<len; i++)
				{
					switch(chars[i])
					{
					case (char)33: // !
						sb.append((char)1);
						break;
					case (char)126: // ~
						sb.append((char)2);
						break;
					case (char)94: // ^
						sb.append((char)3);
						break;
					case (char)43: // +
						sb.append((char)4);
						break;
					case (char)124: // |
						sb.append((char)5);
						break;
					case (char)10: // Newline
						// Without bMobile2 a newline passes through unchanged, in this mode as in
						// the quick one.
						sb.append(bMobile2 ? (char)6 : chars[i]);
						break;
					case (char)215: // multiply
						sb.append('x');
						break;
					case (char)247: // division
						sb.append('/');
						break;
					case (char)171: // Guillemet
					case (char)187: // Guillemet
						// Both guillemets become a straight double quote.
						sb.append((char)34);
						break;
					case (char)188: // 1/4
						sb.append("1/4");
						break;
					case (char)189: // 1/2
						sb.append("1/2");
						break;
					case (char)190: // 3/4
						sb.append("3/4");
						break;
					case (char)192: // 'A' with accent
					case (char)193: // 'A' with accent
					case (char)194: // 'A' with accent
					case (char)195: // 'A' with accent
					case (char)196: // 'A' with accent
						sb.append('A');
						break;
					case (char)197: // 'Aa' Swedish symbol
						sb.append("Aa");
						break;
					case (char)198: // 'AE'
						sb.append("AE");
						break;
					case (char)199: // 'C' with Accent
						sb.append('C');
						break;
					case (char)200: // 'E' with Accent
					case (char)201: // 'E' with Accent
					case (char)202: // 'E' with Accent
					case (char)203: // 'E' with Accent
						sb.append('E');
						break;
					case (char)204: // 'I' with Accent
					case (char)205: // 'I' with Accent
					case (char)206: // 'I' with Accent
					case (char)207: // 'I' with Accent
						sb.append('I');
						break;
					case (char)208: // 'D' with a horizontal bar through it
						sb.append('D');
						break;
					case (char)209: // 'N' with tilde
						sb.append('N');
						break;
					case (char)210: // 'O' with accent
					case (char)211: // 'O' with accent
					case (char)212: // 'O' with accent
					case (char)213: // 'O' with accent
						sb.append('O');
						break;
					case (char)214: // 'OE'
					case (char)216: // 'OE'
						sb.append("OE");
						break;
					case (char)217: // 'U' w accent
					case (char)218: // 'U' w accent
					case (char)219: // 'U' w accent
					case (char)220: // 'U' w accent
						sb.append('U');
						break;
					case (char)221: // 'Y' w accent
						sb.append('Y');
						break;
					case (char)222: // Thorn
						sb.append("Th");
						break;
					case (char)223: // Sharp S
						sb.append("ss");
						break;
					case (char)224: // 'a' w accent
					case (char)225: // 'a' w accent
					case (char)226: // 'a' w accent
					case (char)227: // 'a' w accent
					case (char)228: // 'a' w accent
						sb.append('a');
						break;
					case (char)229: // Swedish
						sb.append("aa");
						break;
					case (char)230: // 'ae'
						sb.append("ae");
						break;
					case (char)231: // 'c' w accent
						sb.append('c');
						break;
					case (char)232: // 'e' w accent
					case (char)233: // 'e' w accent
					case (char)234: // 'e' w accent
					case (char)235: // 'e' w accent
						sb.append('e');
						break;
					case (char)236: // 'i' w accent
					case (char)237: // 'i' w accent
					case (char)238: // 'i' w accent
					case (char)239: // 'i' w accent
						sb.append('i');
						break;
					case (char)240: // 'd' w horizontal bar
						sb.append('d');
						break;
					case (char)241: // 'n' with tilde
						sb.append('n');
						break;
					case (char)242: // 'o' w accent
					case (char)243: // 'o' w accent
					case (char)244: // 'o' w accent
					case (char)245: // 'o' w accent
						sb.append('o');
						break;
					case (char)246: // o with 2 vertical dots over it (like ü)
					case (char)248: // 'oe'
						sb.append("oe");
						break;
					case (char)249: // 'u' w accent
					case (char)250: // 'u' w accent
					case (char)251: // 'u' w accent
					case (char)252: // 'u' w accent
						sb.append('u');
						break;
					case (char)253: // 'y' w accent
					case (char)255: // 'y' w 2 vertical dots
						sb.append('y');
						break;
					case (char)254: // thorn
						sb.append("th");
						break;
					default:
						sb.append(chars[i]);
						break;
					}
				}
				sReturn = sb.toString();
			}
		}
		return(sReturn);
	}


	/**
	 * Maps codes 1 to 6 back to ! ~ ^ + | and newline; code 6 is always turned into a newline,
	 * whether or not the text was encoded with bMobile2. Null is returned as null.
	 */
	public static String MobileDecode(String pText)
	{
		String sReturn = pText;
		if(pText != null)
		{
			sReturn = sReturn.replace((char)1, (char)33); // !
			sReturn = sReturn.replace((char)2, (char)126); // ~
			sReturn = sReturn.replace((char)3, (char)94); // ^
			sReturn = sReturn.replace((char)4, (char)43); // +
			sReturn = sReturn.replace((char)5, (char)124); // |
			sReturn = sReturn.replace((char)6, (char)10); // Newline
		}
		return(sReturn);
	}


	/**
	 * Each hashing wrapper returns an uppercase hex digest or null; the String forms hash
	 * platform-default bytes unless bUSASCII, in which non-ASCII characters become '?'.
	 */
	public static String md5sum(String s, boolean bUSASCII)
	{
		return getHashString(s, bUSASCII, HASH_MD5);
	}


	public static String md5sum(IFile file)
	{
		return getHashString(file, HASH_MD5);
	}


	public static String md5sum(InputStream is)
	{
		return getHashString(is, HASH_MD5);
	}


	public static String sha1sum(String s, boolean bUSASCII)
	{
		return getHashString(s, bUSASCII, HASH_SHA1);
	}


	public static String sha1sum(IFile file)
	{
		return getHashString(file, HASH_SHA1);
	}


	public static String sha1sum(InputStream is)
	{
		return getHashString(is, HASH_SHA1);
	}


	public static String sha256sum(String s, boolean bUSASCII)
	{
		return getHashString(s, bUSASCII, HASH_SHA256);
	}


	public static String sha256sum(IFile file)
	{
		return getHashString(file, HASH_SHA256);
	}


	public static String sha256sum(InputStream is)
	{
		return getHashString(is, HASH_SHA256);
	}


	/**
	 * Null or whitespace-only input returns null without hashing. Any failure, including an
	 * unknown algorithm name, is printed and gives null.
	 */
	public static String getHashString(String s, boolean bUSASCII, String sType)
	{
		String sReturnHash = null;
		if(!EcUtil.isNullEmpty(s))
		{
			ByteArrayInputStream bais = null;

			try
			{
				// getBytes() with no charset uses the platform default, so hashes of non-ASCII
				// text depend on that default unless bUSASCII is set.
				byte[] bytes = (bUSASCII ? s.getBytes("US-ASCII") : s.getBytes());
				bais = new ByteArrayInputStream(bytes);
				sReturnHash = getHashString((InputStream)bais, sType);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// close resources we opened along the way
				if(bais != null)
				{
					try
					{
						bais.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return(sReturnHash);
	}


	/**
	 * A null or missing file gives null; the stream is closed in finally whether hashing succeeds
	 * or throws.
	 */
	public static String getHashString(IFile file, String sType)
	{
		String sReturnHash = null;
		if(file != null && file.exists())
		{
			FileInputStream fis = null;
			try
			{
				fis = file.getInputStream();
				sReturnHash = getHashString(fis, sType);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				//close resources we opened along the way
				if(fis != null)
				{
					try
					{
						fis.close();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return(sReturnHash);
	}


	/**
	 * Each digest byte becomes two uppercase hex digits; %02X formats a byte as unsigned, so -1
	 * prints as FF. MD5 gives 32 characters, SHA-1 40 and SHA-256 64. Errors are printed and give
	 * null.
	 */
	public static String getHashString(InputStream is, String sType)
	{
		String sReturnHash = null;
		StringBuffer sbHash = null;
		try
		{
			byte[] abHash = getHashBytes(is, sType);
			if(abHash != null)
			{
				sbHash = new StringBuffer();
				for(int i=0; i<arrayLength(abHash); ++i)
				{
					sbHash.append(String.format(Locale.US, "%02X", abHash[i]));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(sbHash != null)
		{
			sReturnHash = sbHash.toString();
		}
		return(sReturnHash);
	}


	public static byte[] getHashBytes(InputStream is, String sType) throws NoSuchAlgorithmException, IOException
	{
		// An unknown algorithm name throws here, before any bytes are read from the stream.
		MessageDigest md = MessageDigest.getInstance(sType);
		byte[] buffer = new byte[8192];
		int bytes = 0;
		// Reads the stream to its end in 8 KB chunks; closing it is left to the caller.
		while((bytes = is.read(buffer)) > 0)
		{
			md.update(buffer, 0, bytes);
		}
		return(md.digest());
	}


	/**
	 * Same as stringToAscii(s, false): characters it cannot keep are dropped.
	 */
	public static String stringToAscii(String s)
	{
		return(stringToAscii(s, false));
	}


	/**
	 * Keeps tab, newline, carriage return and printable ASCII 32 to 126; other characters are
	 * dropped, or replaced with '?' when bConvertInvalidChars is set. A NUL at the very end is
	 * dropped in both modes, so "ab", é and a final NUL give "ab" or "ab?".
	 */
	public static String stringToAscii(String s, boolean bConvertInvalidChars)
	{
		StringBuffer sb = new StringBuffer(s.length());
		char[] chars = s.toCharArray();
		int len = arrayLength(chars);
		for(int i=0; i<len; i++)
		{
			if(chars[i] == (char)0)
			{
				if(bConvertInvalidChars && i != len - 1)
				{
					// Do not add null termination
					sb.append('?');
				}
			}
			else if(chars[i] == '\t' || 
					chars[i] == '\n' || 
					chars[i] == '\r' ||
					(32 <= chars[i] && chars[i] <= 126))
			{
				sb.append(chars[i]);
			}
			else if(bConvertInvalidChars)
			{
				sb.append('?');
			}
		}
		return(sb.toString());
	}


	/**
	 * Drops codes 0 to 31 and 127, keeping printable ASCII and everything above 127, so tabs and
	 * newlines are removed too. Null stays null.
	 */
	public static String stripAsciiControlChars(String pText)
	{
		StringBuffer sb = null;
		if(pText != null)
		{
			char[] achText = new char[pText.length()];
			pText.getChars(0, pText.length(), achText, 0);
			int len = arrayLength(achText);
			sb = new StringBuffer(len);
			for(int i=0; i<len; ++i)
			{
				if(31 < achText[i] && achText[i] < 127)
				{
					sb.append(achText[i]);
				}
				else if(127 < achText[i])
				{
					// characters above 127 are kept as they are
					sb.append(achText[i]);
				}
			}
		}
		return(sb == null ? null : sb.toString());
	}


	/**
	 * Null or whitespace-only input is returned unchanged, so a blank string is not stripped even
	 * when chToRemove is a space.
	 */
	public static String stripAll(String pText, char chToRemove)
	{
		StringBuffer sb = null;
		if(!isNullEmpty(pText))
		{
			sb = new StringBuffer(pText.length());
			char[] chars = pText.toCharArray();
			int len = arrayLength(chars);
			for(int i=0; i<len; i++)
			{
				if(chars[i] != chToRemove)
				{
					sb.append(chars[i]);
				}
			}
		}
		return(sb == null ? pText: sb.toString());
	}


	/**
	 * Removes one trailing terminator: a final \n, \r or ^, together with a \r just before it.
	 * "123\r\n" and "123^" both give "123"; "123\n\n" keeps one newline.
	 */
	public static String trimBarcodeSuffixes(String pBarcode)
	{
		if(pBarcode != null)
		{
			int iLength = pBarcode.length();
			if(iLength > 0)
			{
				char ch = pBarcode.charAt(iLength - 1);
				if(ch == '\n' || ch == '\r' || ch == '^')
				{
					if(iLength >= 2 && pBarcode.charAt(iLength - 2) == '\r')
					{
						--iLength;
					}
					if(iLength > 0)
					{
						pBarcode = pBarcode.substring(0, iLength - 1);
					}
				}
			}
		}
		return(pBarcode);
	}


	/**
	 * Lowercase hex padded to at least two digits: 10 gives 0a, 255 gives ff, 4096 gives 1000 and
	 * -1 gives ffffffff, since values are not masked to a byte.
	 */
	public static String padHex(int n)
	{
		String s = Integer.toHexString(n);
		return(s.length() == 1 ? "0" + s : s);
	}


	/**
	 * Whitespace-only text counts as empty because the string is trimmed first.
	 */
	public static boolean isNullEmpty(String s)
	{
		return(s == null || s.trim().length() == 0);
	}


	public static String convertNull(String s)
	{
		return(s == null ? "" : s);
	}


	public static String convertNullTrim(String s)
	{
		return(s == null ? "" : s.trim());
	}


	/**
	 * Inserts a CR before each LF not already preceded by one, so "a\nb\r\nc" becomes
	 * "a\r\nb\r\nc". Null or text without an LF is returned as is.
	 */
	public static String convertNewlineToCRLF(String pText)
	{
		StringBuffer sb = null;
		int index = (pText == null ? -1 : pText.indexOf((char)10));
		if(index >= 0)
		{
			sb = new StringBuffer(pText);
			while(index < sb.length())
			{
				char chPrevious = (index > 0 ? sb.charAt(index - 1) : 0);
				if(sb.charAt(index) == '\n' && chPrevious != '\r')
				{
					sb.insert(index, (char)13);
					// Steps past the inserted CR so the LF it precedes is not examined again.
					++index;
				}
				++index;
			}
		}
		return(sb == null ? pText : sb.toString());
	}


	/**
	 * Checks prefixes for 10.x, 172.16 to 172.31 and 192.168.x; a 172. address with a non-numeric
	 * second part is treated as not private.
	 */
	public static boolean isPrivateNetwork(String ip)
	{
		boolean b = ip.startsWith("192.168.") || ip.startsWith("10.");
		if(!b && ip.startsWith("172."))
		{
			String[] a = sSplit(ip, ".");
			if(arrayLength(a) > 1)
			{
				// check if 172.16 - 172.31
				try
				{
					int n = Integer.parseInt(a[1]);
					b = (16 <= n && n <= 31);
				}
				catch(Exception e) {}
			}
		}
		return b;
	}



	/**
	 * Throws NumberFormatException for null or non-integer text; no default is substituted.
	 */
	public static int intValue(String value)
	{
		return(Integer.parseInt(value));
	}


	/**
	 * Rounds half away from zero to two places by adding 0.005 (subtracting it for negative
	 * amounts) and cutting the string. 2.996f becomes "3.001"
	 * and returns "3.00". Strings too short to cut go to formatCurrency(String) for padding.
	 */
	public static String formatCurrency(float flCurrency)
	{
		String sTemp = valueOf(flCurrency + (flCurrency < 0 ? (float)-0.005 : (float)0.005));
		int index = sTemp.indexOf(".");
		if(index >= 0)
		{
			// Keeps the point and two digits: 12.34f plus 0.005 prints as about 12.345 and is cut
			// to "12.34".
			index += 3;
			if(index < sTemp.length())
			{
				return(sTemp.substring(0, index));
			}
		}
		// Reached when fewer than three characters follow the point, as for 1234567f whose sum
		// still prints as "1234567.0"; the String overload then pads it to "1234567.00".
		return(formatCurrency(sTemp));
	}


	/**
	 * Pads to two decimals without rounding or cutting longer fractions: "5" and "5." give "5.00",
	 * "5.1" gives "5.10", ".5" gives "0.50", and "5.123" is returned unchanged. Null or blank text
	 * is returned as is.
	 */
	public static String formatCurrency(String sCurrency)
	{
		if(sCurrency != null && sCurrency.trim().length() > 0)
		{
			int index = sCurrency.indexOf('.');
			if(index == -1)
			{
				sCurrency += ".00";
			}
			else if(index == sCurrency.length() - 1)
			{
				sCurrency += "00";
			}
			else if(index == sCurrency.length() - 2)
			{
				sCurrency += "0";
			}
			if(index == 0)
			{
				sCurrency = "0" + sCurrency;
			}
		}
		return(sCurrency);
	}


	public static boolean isValidLatitude(double pLatitude)
	{
		// NaN and infinities fail every range test, so they are invalid.
		return !Double.isNaN(pLatitude) && !Double.isInfinite(pLatitude) && pLatitude >= -90.0 && pLatitude <= 90.0;
	}


	public static boolean isValidLongitude(double pLongitude)
	{
		return !Double.isNaN(pLongitude) && !Double.isInfinite(pLongitude) && pLongitude >= -180.0 && pLongitude <= 180.0;
	}


	public static boolean isValidCoordinate(double pLatitude, double pLongitude)
	{
		return(isValidLatitude(pLatitude) && isValidLongitude(pLongitude));
	}


	/**
	 * NaN when there is no location, or when it is flagged fake and the GPS is missing or does not
	 * allow fake locations.
	 */
	public static double getProximity(GPSFix pCurrentLocation, double pLatitude, double pLongitude)
	{
		if(pCurrentLocation != null)
		{
			IGPS gps = Device.getDevice().getGPS();
			if(!pCurrentLocation.bIsFakeLocation || (gps != null && gps.allowFakeLocations()))
				return(getProximity(pCurrentLocation.getLatitude(), pCurrentLocation.getLongitude(), pLatitude, pLongitude));
		}
		return(Double.NaN);
	}


	/**
	 * Flat-earth estimate in meters: degree differences are scaled by about 111,195 m per degree,
	 * the longitude scale shrunk by the cosine of the latitude nearer the equator, and the two
	 * combined by Pythagoras. Two points 0.01 degrees apart in latitude give about 1,112 m. Using
	 * the latitude nearer the equator gives the larger longitude scale, so the estimate leans
	 * long. Invalid coordinates give NaN.
	 */
	public static double getProximity(double pLatitude1, double pLongitude1, double pLatitude2, double pLongitude2)
	{
		double dReturn = Double.NaN;
		try
		{
			// make sure we're operating on valid coordinates
			boolean bValidCoordinates = true;
			bValidCoordinates = bValidCoordinates && (!Double.isNaN(pLatitude1) && !Double.isInfinite(pLatitude1) && pLatitude1 >= -90.0 && pLatitude1 <= 90.0);
			bValidCoordinates = bValidCoordinates && (!Double.isNaN(pLongitude1) && !Double.isInfinite(pLongitude1) && pLongitude1 >= -180.0 && pLongitude1 <= 180.0);
			bValidCoordinates = bValidCoordinates && (!Double.isNaN(pLatitude2) && !Double.isInfinite(pLatitude2) && pLatitude2 >= -90.0 && pLatitude2 <= 90.0);
			bValidCoordinates = bValidCoordinates && (!Double.isNaN(pLongitude2) && !Double.isInfinite(pLongitude2) && pLongitude2 >= -180.0 && pLongitude2 <= 180.0);
			if(bValidCoordinates)
			{
				// meters per degree of latitude
				double dLatitudeInMeters = 111194.927;

				// get the latitude closest to the equator
				double dSmallestAbsValLatitude = Math.min(Math.abs(pLatitude2), Math.abs(pLatitude1));

				// calculate longitude degree in meters using the latitude closest to the equator (degrees to radians)
				double dLongitudeInMeters = 111194.927 * Math.cos(dSmallestAbsValLatitude * 0.017453292519943295);

				// make sure the cos calculation produced a usable value
				if(!Double.isNaN(dLongitudeInMeters))
				{
					// find differences in pLatitude and pLongitude between the two points
					double dLatitudeDiff = Math.abs(pLatitude2 - pLatitude1);
					double dLongitudeDiff = Math.abs(pLongitude2 - pLongitude1);

					// convert values to meters
					dLatitudeDiff *= dLatitudeInMeters;
					dLongitudeDiff *= dLongitudeInMeters;

					// calculate distance
					dReturn = Math.sqrt((dLongitudeDiff * dLongitudeDiff) + (dLatitudeDiff * dLatitudeDiff));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return(dReturn);
	}


	public static String getClassName(Class cls)
	{
		return cls.getName();
	}


	public static void print(String s)
	{
		System.out.print(s);
	}


	public static void println(String s)
	{
		System.out.println(s);
	}


	public static void println()
	{
		System.out.println();
	}


	public static void printErr(String s)
	{
		System.err.print(s);
	}


	public static void printlnErr(String s)
	{
		System.err.println(s);
	}


	public static void printStackTrace(Exception ex)
	{
		ex.printStackTrace();
	}


	public static String getStackTrace()
	{
		return EcMobileAndroid.getStackTrace();
	}


	public static long getThreadID()
	{
		return(EcMobileAndroid.getThreadID());
	}


	public static String getThreadName()
	{
		return(Thread.currentThread().getName());
	}


	/**
	 * Formats as "id (name)", writing "no name" for a blank thread name; debugTime uses it for its
	 * thread part.
	 */
	public static String getThreadIdAndName()
	{
		String sThreadName = getThreadName();
		return(getThreadID() + " (" + (isNullEmpty(sThreadName) ? "no name" : sThreadName) + ")");
	}


	/**
	 * An interrupt ends the sleep early without any exception reaching the caller.
	 */
	public static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException e)
		{
			// do nothing
		}
	}


	/**
	 * currentTimeMillis treats a value of 0 or less from here as unavailable.
	 */
	public static long actualTimeMillis()
	{
		return(Device.getDevice().getActualTimeMillis());
	}


	public static long deviceTimeMillis()
	{
		return(System.currentTimeMillis());
	}


	/**
	 * Returns the device clock unless bit 1 of ParameterSet.getInt(180) is set, actualTimeMillis
	 * is positive, and the two differ by 30 seconds or more; then actualTimeMillis wins. A device
	 * 45 s behind switches over, one 10 s behind keeps its own clock. actualTimeMillis is called
	 * up to three times, so the value returned may be slightly later than the one compared.
	 */
	public static long currentTimeMillis()
	{
		long dLyingBastard = 0;
		if(actualTimeMillis() > 0 && isBitSetAtPosition(1, ParameterSet.getInt(180)))
		{
			// the device clock is off by 30 seconds or more so use the actual time
			if(Math.abs(actualTimeMillis() - deviceTimeMillis()) >= (1000 * 30))
			{
				dLyingBastard = actualTimeMillis();
			}
			else
			{
				// the time is similar to the system time so use their time
				dLyingBastard = deviceTimeMillis();
			}
		}
		else
			dLyingBastard = deviceTimeMillis();
		return(dLyingBastard);
	}


	/**
	 * Each arrayLength overload treats a null array as length 0, so loops over optional arrays run
	 * zero times.
	 */
	public static int arrayLength(int[] a)
	{
		return(a == null ? 0 : a.length);
	}


	public static int arrayLength(long[] a)
	{
		return(a == null ? 0 : a.length);
	}


	public static int arrayLength(float[] a)
	{
		return(a == null ? 0 : a.length);
	}


	public static int arrayLength(double[] a)
	{
		return(a == null ? 0 : a.length);
	}


	public static int arrayLength(boolean[] a)
	{
		return(a == null ? 0 : a.length);
	}


	public static int arrayLength(byte[] a)
	{
		return(a == null ? 0 : a.length);
	}


	public static int arrayLength(char[] a)
	{
		return(a == null ? 0 : a.length);
	}


	public static int arrayLength(Object[] a)
	{
		return(a == null ? 0 : a.length);
	}


	public static int arrayVal(int[][]a, int b, int c)
	{
		return(a[b][c]);
	}


	public static String valueOf(boolean b)
	{
		return(String.valueOf(b));
	}


	public static String valueOf(int i)
	{
		return(String.valueOf(i));
	}


	public static String valueOf(long l)
	{
		return(String.valueOf(l));
	}


	public static String valueOf(float f)
	{
		return(String.valueOf(f));
	}


	public static String valueOf(double d)
	{
		return(String.valueOf(d));
	}


	/**
	 * Boxed overloads unbox first, so a null argument throws NullPointerException.
	 */
	public static String valueOf(Boolean b)
	{
		return(valueOf(b.booleanValue()));
	}


	public static String valueOf(Integer i)
	{
		return(valueOf(i.intValue()));
	}


	public static String valueOf(Long l)
	{
		return(valueOf(l.longValue()));
	}


	public static String valueOf(Float f)
	{
		return(valueOf(f.floatValue()));
	}


	public static String valueOf(Double d)
	{
		return(valueOf(d.doubleValue()));
	}


	/**
	 * Returns the absolute value as text with '.' as the point and no grouping, so -1234.5 gives
	 * "1234.5"; NaN and infinity give an empty string.
	 */
	public static String normalize(double d)
	{
		String s = null;
		if(!Double.isNaN(d) && !Double.isInfinite(d))
		{
			// use the absolute value
			s = valueOf(d >= 0 ? d : d * -1);
			if(!isNullEmpty(s))
			{
				// Fix international number formats
				int indexComma = s.lastIndexOf(',');
				int indexPeriod = s.lastIndexOf('.');
				StringBuffer sbNormalized = new StringBuffer(s.length() + 3);
				// With a comma or more than one period, whichever separator comes last is the
				// decimal point and every other comma or period is dropped: "1.345,33" and
				// "1,345.33" both give "1345.33", and a lone comma becomes the point, so "1,345"
				// reads as 1.345.
				if(indexComma >= 0 || s.indexOf('.') != indexPeriod)
				{
					// ',' used as thousands delimiter (ex. 1,345) 
					//  or '.' used as decimal point (ex. 135.33) plus thousands delims (ex 1,345.33)
					//  or ',' used as decimal point (ex. 135,33) plus thousands delims (ex 1.345,33)
					char[] a = s.toCharArray();
					int len = arrayLength(a);
					for(int i=0; i<len; i++)
					{
						switch(a[i])
						{
						case ',':
							if(indexPeriod < indexComma && i == indexComma)
							{
								// European format
								sbNormalized.append('.');
							}
							// else is the thousands delimiter so eat it
							break;
						case '.':
							if(indexComma < indexPeriod && i == indexPeriod)
							{
								// US format
								sbNormalized.append('.');
							}
							// else is the thousands delimiter so eat it
							break;
						default:
							sbNormalized.append(a[i]);
							break;
						}
					}
				}
				else
				{
					sbNormalized.append(s);
				}
				// A point at the start or right after a sign gets a 0 before it, and a point at
				// the end gets a 0 after it: "-.5" becomes "-0.5" and "5." becomes "5.0".
				if(sbNormalized.length() > 0)
				{
					// Add trailing or leading zeroes as needed
					char ch = sbNormalized.charAt(0);
					switch(ch)
					{
					case '+':
					case '-':
						if(sbNormalized.length() > 1 && sbNormalized.charAt(1) == '.')
							sbNormalized.insert(1, '0');
						break;
					case '.':
						sbNormalized.insert(0, '0');
						break;
					}
					if(sbNormalized.charAt(sbNormalized.length() - 1) == '.')
					{
						sbNormalized.append('0');
					}
				}
				// Text with no point at all then gets ".0" appended.
				s = sbNormalized.toString();

				// Done
				if(s != null && s.indexOf('.') == -1)
					s += ".0";
			}
		}
		else
			s = "";
		return(s == null ? "" : s);
	}


	/**
	 * Saturates at Integer.MAX_VALUE instead of wrapping to Integer.MIN_VALUE, so counters never
	 * turn negative from overflow.
	 */
	public static int incrementCounter(int pValue)
	{
		if(pValue < Integer.MAX_VALUE)
		{
			return(pValue + 1);
		}
		else
		{
			return(Integer.MAX_VALUE);
		}
	}


	/**
	 * Same saturation at Long.MAX_VALUE.
	 */
	public static long incrementCounter(long pValue)
	{
		if(pValue < Long.MAX_VALUE)
		{
			return(pValue + 1);
		}
		else
		{
			return(Long.MAX_VALUE);
		}
	}


	/**
	 * Position 1 is the lowest bit, so position 2 tests mask 2: (2, 6) is true and (2, 5) false.
	 * Positions 0 or below give false, and positions above 32 wrap because int shifts use only the
	 * low five bits, so 33 tests bit 1 again.
	 */
	public static boolean isBitSetAtPosition(int iPositionToCheck, int iValueToCheck)
	{
		// Checks whether the bit at the given 1-based position is set in the value
		boolean bFound = false;
		if(iPositionToCheck > 0)
		{
			int iPayanValue = 1;
			iPayanValue = (iPositionToCheck > 1 ? (iPayanValue << (iPositionToCheck - 1)) : iPayanValue);
			bFound = (iValueToCheck & iPayanValue) != 0;
		}
		return(bFound);
	}

}
