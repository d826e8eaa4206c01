/*
 * Package type entry holding an ID and a description taken raw from a "+"-separated record.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

public class PackageTypeItem
implements IPersistable
{
	public static final Class type = PackageTypeItem.class;
	
	public String PackageTypeID;
	public String Description;
	
	public String _text;
	
	public PackageTypeItem(String s) {
		_text = s;
		String[] sa = EcUtil.sSplit(s, "+");
		if (EcUtil.arrayLength(sa) >= 2) {
			PackageTypeID = sa[0];
			Description = sa[1];
		}
	}
	
	/**
	 * Writes "ID+Description+" without encoding, matching the constructor, which does no decoding.
	 */
	public String getPersistenceString() {
		final StringBuffer sb = new StringBuffer("");
		sb.append(PackageTypeID + "+");
		sb.append(Description + "+");
		return sb.toString();
	}
}
