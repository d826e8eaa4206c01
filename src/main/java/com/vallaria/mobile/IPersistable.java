package com.vallaria.mobile;

/**
 * An object that the persistence store can write out as one string.
 */
public interface IPersistable
{
	public String getPersistenceString();
}
