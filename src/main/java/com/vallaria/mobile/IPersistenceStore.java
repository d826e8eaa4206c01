/*
 * Named store that is opened with a protocol version number and saves Dictionary data or lists. It
 * enumerates its contents, reads and writes named int and string records, and reports through
 * supportsKeys whether it supports keys.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.data.Dictionary;

import java.util.Enumeration;
import java.util.Vector;

public interface IPersistenceStore
{
	public boolean open(int intProtocolVersionNumber, boolean create);
	public boolean close();
	public boolean delete();
	public String getStoreName();
	public boolean save(Dictionary dict, 
						int[] relatedRecords,
						Vector dataList);
	public boolean save(Vector dataList);
	public Enumeration getEnumeration();
	public boolean supportsKeys();

	public int readIntRecord(String recordName, int defaultValue);
	public int writeIntRecord(String recordName, int recordValue);
	public boolean deleteAllRecords();
	public String readStringRecord(String recordName, String defaultValue);
	public int writeStringRecord(String recordName, String recordValue);
}
