package com.vallaria.mobile;

public interface IRegularExpressionMatch 
{
	/**
	 * Replaces any sub-matches with the specified replace string.
	 *  
	 * @param replacementString the string to replace with
	 * @return the string that is the result of the replacement
	 */
	public String replace(String replacementString);
	
	/**
	 * Returns the sub-match selected by subMatchNumber.
	 */
	public String getSubMatch(int subMatchNumber);
}
