/*
 * Order priority entry parsed from a "+"-separated id and description record, and ordered by its
 * numeric ID.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;

public class OrderPriorityItem
implements Comparable, IPersistable
{
	public static final Class type = OrderPriorityItem.class;
	
	public int orderPriorityID;
	public String description;
	
	public String _text;
	
	/**
	 * For "3+Rush" the ID becomes 3 and the description the decoded "Rush"; a non-numeric ID or
	 * fewer than two parts leaves the ID 0 and the description null.
	 */
	public OrderPriorityItem(String s) {
		_text = s;
		String[] sa = EcUtil.sSplit(s, "+");
		if (EcUtil.arrayLength(sa) >= 2) {
			try {
				orderPriorityID = Integer.parseInt(sa[0]);
				description = EcUtil.MobileDecode(sa[1]);
			} catch (NumberFormatException e) { e.printStackTrace(); }
		}
	}
	/**
	 * Sorts ascending by ID and throws IllegalArgumentException for any other type.
	 */
	public int compareTo(Object o) {
		if (!EcUtil.isInstanceOf(type, o)) {
			throw new IllegalArgumentException("Parameter is not an instance of OrderPriorityItem");
		}
		OrderPriorityItem opi = (OrderPriorityItem)o;
		return compareTo(opi.orderPriorityID);
	}
	public int compareTo(Integer i) {
		return compareTo(i.intValue());
	}
	public int compareTo(int i) {
		return (orderPriorityID < i) ? -1 :
			   ((orderPriorityID == i) ? 0 : 1);
	}
	public String toString() {
		return description;
	}
	
	public String getPersistenceString() {
		final StringBuffer sb = new StringBuffer();
		// Writes the ID and encoded description, each followed by "+".
		sb.append(EcUtil.valueOf(orderPriorityID) + "+");
		sb.append(EcUtil.MobileEncode(description, true) + "+");
		return sb.toString();
	}
}
