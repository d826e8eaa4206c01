package com.vallaria.mobile;

import com.vallaria.mobile.data.HttpResult;

import java.io.File;
import java.net.URI;

/**
 * Per-platform device services: identity, barcode and GPS hardware, HTTP, files, sounds, camera
 * and time.
 */
public interface IDevice 
{			
	public String getDeviceID();

	public void createBarcodeReader();

	public boolean hasBarcodeReader();

	public boolean hasGPS();

	public IGPS getGPS();

	public IBarcodeReader getBarcodeReader();
	
	/**
	 * Every sendHttp overload declares Exception, so network failures reach the caller.
	 */
	public HttpResult sendHttp(String urlStr, Object data, String contentType)
	throws Exception;

	public HttpResult sendHttp(String urlString, String data)
	throws Exception;

	public HttpResult sendHttp(String method, 
			                   String urlString, 
			                   Object data, 
			                   String contentType)
	throws Exception;

	public String getDataDir();

	public void deinitDevice();

	public void initDevice();

	/**
	 * Move, copy and delete each accept IFile, java.io.File or path strings. Each reports success
	 * as a boolean, and overwrite controls whether an existing target may be replaced.
	 */
	boolean moveFile(IFile oldFile,
				     IFile newFile,
				     boolean overwrite);

	boolean moveFile(File oldFile,
					 File newFile,
					 boolean overwrite);

	boolean moveFile(String oldPath,
					 String newPath,
					 boolean overwrite);

	boolean copyFile(IFile oldFile,
				     IFile newFile,
				     boolean overwrite);

	boolean copyFile(File oldFile,
			         File newFile,
			         boolean overwrite);

	boolean copyFile(String oldPath,
					 String newPath,
					 boolean overwrite);

	boolean deleteFile(IFile file);

	boolean deleteFile(File file);
	boolean deleteFile(String path);
	boolean deleteFile(URI uri);

	IFile getSoundsDir();
	
	boolean hasCamera();
	IFile getPhotoDir();
	  
	public void playSound(String soundName, int loopCount);
	  
	/**
	 * Takes a GPS time in milliseconds, a staleness threshold, and a flag to force use of the
	 * current time.
	 */
	public boolean setBoottimeFromCurrentTime(long gpsTimeMillis, 
	                                           int stalenessThreshold,
	                                           boolean forceUseCurrent);

	public boolean shouldInitializeBoottime();

	public long getActualBoottime();

	public long getActualTimeMillis();

	public String getScanditID();

	int checkNetworkStatus();

	/**
	 * Attempts to extract, from the specified string, the implementation-dependent filename in a cross-platform-safe
	 * manner, i.e. if it is passed a Windows-style path name, but running on e.g. Android, it should still return
	 * only the filename.
	 * @return The base filename
	 */
	public String getFilePath(String in_filename_str);

	/**
	 * Returns the directory separator char for the platform on which we are running
	 * @return The directory separator for this platform
	 */
	public char getDirectorySeparatorChar();

	public String getManufacturer();
	public String getModel();
	public String getRevision();
	public String getIMEI();
	public String getIMSI();
	/**
	 * Only the major OS version is exposed, as an int.
	 */
	public int getOSMajorVersion();

	public String getPushMessagingDeviceToken();

	/**
	 * bCreate controls whether the documents directory is created when missing.
	 */
	public IFile getDocsDir(boolean bCreate);

	public int getPlatform();
}
