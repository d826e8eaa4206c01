package com.vallaria.mobile.data;

/**
 * Ordering used by EcUtil.binarySearch; the argument may be another item or a key value.
 */
public interface Comparable
{
    public int compareTo(Object obj);
}
