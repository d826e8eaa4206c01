/*
 * Wraps a java.io.File behind the application's IFile interface so shared code can query, list,
 * read and delete files without using java.io directly. A caller gets an instance from a File, a
 * single path, or a directory-plus-name pair, through the constructors, getInstance or
 * setWrappedObject. Each of these routes ends by assigning the single file field that every other
 * method reads. Directory listings come back as new wrappers around each child entry, optionally
 * narrowed by an inner FilenameFilter that hands the basename test to an IRegularExpression.
 */
package com.vallaria.mobile.android;

import com.vallaria.mobile.IFile;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;

public class FileWrapper implements com.vallaria.mobile.IFile, IWrapper
{

	/**
	 * Dispatches on the runtime type of args. A String is one path, a String[] of length 1 or 2
	 * becomes a path or a parent/child pair, and a File is wrapped as is; any other type or array
	 * length throws IllegalArgumentException. For example, {"dir", "a.txt"} yields a wrapper for
	 * dir/a.txt.
	 */
	public static FileWrapper getInstance(Object args) 
	{
		if (args == null)
			throw new IllegalArgumentException("args == null");
		
		if (args instanceof String)
			return new FileWrapper((String)args);
		else if (args instanceof String[])
		{
			String[] arr = (String[])args;
			switch (arr.length)
			{
			case 1:
				return new FileWrapper(arr[0]);
				
			case 2:
				return new FileWrapper(arr[0], arr[1]);
				
			default:
				throw new IllegalArgumentException("args.length is not 1 or 2");
			}
		}
		else if (args instanceof File)
			return new FileWrapper((File)args);
		else
			throw new IllegalArgumentException("args is not a String or String[]");
	}
	
	/**
	 * Leaves the file null. Of the other methods, only length, modTime and isDirectory check for
	 * null, so setWrappedObject must run before the rest are used.
	 */
	public FileWrapper() 
	{
		super();
		
		file = null;
	}

	public FileWrapper(File f) 
	{
		super();
		
		file = f;
	}

	public FileWrapper(String pathname) 
	{
		super();
		
		file = new File(pathname);
	}

	public FileWrapper(String dirname, String filename) 
	{
		super();
		
		file = new File(dirname, filename);
	}

	public FileWrapper(String[] args)
	{
		super();
		
		createFromStringArray(args);
	}

	
	/**
	 * Shared by the String[] constructor and setWrappedObject. A one-element array is a path and a
	 * two-element array is parent and child; any other length throws before the field is changed.
	 */
	private void createFromStringArray(String[] args)
	{
		switch (args.length)
		{
		case 1:
			file = new File(args[0]);
			break;
			
		case 2:
			file = new File(args[0], args[1]);
			break;
			
		default:
			throw new IllegalArgumentException("args.Length is not 1 or 2");
		}
	}

	
	public Object getWrappedObject() 
	{
		return file;
	}

	
	/**
	 * Accepts a File, a String or a String[] and replaces the wrapped file in place.
	 */
	public void setWrappedObject(Object objectToWrap) 
	{
		if (objectToWrap instanceof File)
			file = (File)objectToWrap;
		else if (objectToWrap instanceof String)
			file = new File((String)objectToWrap);
		else if (objectToWrap instanceof String[])
			createFromStringArray((String[])objectToWrap);
		else
			throw new IllegalArgumentException("objectToWrap is an unsupported type: " + objectToWrap.getClass().toString());

	}

	
	/**
	 * Reports success when the file is absent afterwards, so deleting a missing file also returns
	 * true. The result of File.delete is not used; a fresh exists check decides the outcome.
	 */
	public boolean delete() 
	{
		if (file.exists())
			file.delete();

		return !(file.exists());
	}

	
	public boolean exists() 
	{
		return file.exists();
	}

	public long length()
	{
		if (file != null)
			return file.length();
		else
			return 0;
	}
	
	
	public String getBasename() 
	{
		return file.getName();
	}

	
	public String getAbsolutePath() 
	{
		return file.getAbsolutePath();
	}

	
	/**
	 * When the path is a directory and the flag is set, the platform separator is appended unless
	 * the trimmed path already ends with it, so /data/app becomes /data/app/. Paths to plain files
	 * come back unchanged.
	 */
	public String getAbsolutePath(boolean tack_on_trailing_slash)
	{		
		String absolutePath = file.getAbsolutePath().trim();
		
		if ((file.isDirectory()) && (tack_on_trailing_slash))
			if (!(absolutePath.endsWith(File.separator)))
				absolutePath += File.separator;
		
		return absolutePath;
	}
	
	
	public char getDirectorySeparatorChar() 
	{
		return java.io.File.separatorChar;
	}

	
	public boolean canRead() 
	{
		return file.canRead();
	}

	
	public boolean canWrite() 
	{
		return file.canWrite();
	}

	public long modTime()
	{
		if (file != null)
			return file.lastModified();
		else
			return 0;
	}
	
	/**
	 * Returns false for an empty wrapper as well as for a path that is missing or is an ordinary
	 * file.
	 */
	public boolean isDirectory()
	{
		return ((file != null) && (file.exists()) && (file.isDirectory()));
	}
	
	/**
	 * Returns null rather than an empty array when this is not an existing directory or the
	 * listing fails. With a null pattern every entry is listed; otherwise only the names the
	 * pattern matches are kept.
	 */
	public IFile[] getFilesInDirectory(IRegularExpression reFileBasename)
	{
		IFile[] retval = null;
		
		if (isDirectory())
		{
			File[] javaFileArray;
			
			if (reFileBasename == null)
				javaFileArray = file.listFiles();
			else
			{
				FilenameFilter filter = new FilesInDirectoryFilter(reFileBasename);
				
				javaFileArray = file.listFiles(filter);
			}
			
			if (javaFileArray != null)
			{
				retval = new IFile[javaFileArray.length];
				
				for (int i = 0; i < javaFileArray.length; i++)
					retval[i] = new FileWrapper(javaFileArray[i]);				
			}				
		}
		
		return retval;
	}
	
	public FileInputStream getInputStream() throws FileNotFoundException 
	{
		return new FileInputStream(file);
	}

	private class FilesInDirectoryFilter implements FilenameFilter
	{
		IRegularExpression reFileBasename;
		
		private FilesInDirectoryFilter(IRegularExpression reFileBasename) 
		{
			super();
			
			this.reFileBasename = reFileBasename;
		}

		
		/**
		 * File.listFiles passes the directory File itself as dir, so the reference check against
		 * the outer file holds for this wrapper's listings. A name is kept when the pattern's
		 * match result is non-null.
		 */
		public boolean accept(File dir, String name) 
		{
			return ((reFileBasename != null) && (dir == file) && (reFileBasename.match(name) != null));
		}		
	}	
	
	
	private File file;
	

}
