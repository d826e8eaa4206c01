/*
 * Platform-neutral view of a file or directory: path and name queries, access and size checks,
 * reading through a FileInputStream, deletion, and listing the directory entries whose names match
 * an IRegularExpression.
 */
package com.vallaria.mobile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public interface IFile
{
	public String getAbsolutePath();
	public String getBasename();
	public boolean canRead();
	public boolean canWrite();
	public long length();
	public boolean isDirectory();
	public boolean exists();
	public long modTime();
	public FileInputStream getInputStream() throws FileNotFoundException;
	public IFile[] getFilesInDirectory(IRegularExpression filenamePattern);
	public boolean delete();
	public String getAbsolutePath(boolean includeLocation);
	public char getDirectorySeparatorChar();
}
