package com.vallaria.mobile;

/**
 * Regular expression engine. Factory.getInstance with Types.IRegularExpression_t loads a
 * per-platform class for this type.
 */
public interface IRegularExpression 
{
	/**
	 * Compiles the specified regular expression pattern
	 * 
	 * @param regularExpressionPattern the pattern to compile
	 * @throws IllegalArgumentException if the pattern is not valid
	 */
	public void compile(String regularExpressionPattern) throws IllegalArgumentException;

	/**
	 * Same as compile(String), with implementation flags. getFlags and getPattern return what was
	 * compiled.
	 */
	public void compile(String regularExpressionPattern, int flags) throws IllegalArgumentException;
	
	/**
	 * Searches the specified string using this regular expression 
	 * and returns an IRegularExpressionMatch object that lets the caller 
	 * determine if the string is/is NOT a match.
	 * 
	 * @return if the regular expression matches and what the sub patterns are.
	 * @throws IllegalArgumentException if the string is not valid.
	 */
	public IRegularExpressionMatch match(String data) throws IllegalArgumentException;

	public int getFlags();
	public String getPattern();	
}
