/*
 * Base for platform device implementations: it records the most recently constructed instance for
 * static access and manages the device boot time, with abstract hooks for files, network, HTTP,
 * sensors and identity. Boot time is persisted in the "boottime" store. saveBoottime writes the
 * device value under DeviceBootTime and the current bootTimeMillis under ActualBootTime.
 * setBoottimeFromSavedValue reads both back and adopts the saved actual boot time only when the
 * saved device value is within one second of its argument.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.data.HttpResult;

import java.io.File;
import java.net.URI;

public abstract class Device implements IDevice {

    // time sources, in ascending order of trust
    public static final int TIMESOURCE_NONE = 0;
    public static final int TIMESOURCE_DEVICE = 1;
    public static final int TIMESOURCE_NETWORK = 2;
    public static final int TIMESOURCE_NTP = 3;
    public static final int TIMESOURCE_GPS = 4;
    public static final int TIMESOURCE_VALLARIA = 5;

	/**
	 * Overwritten by every constructor call, so it refers to the last Device built and stays null
	 * until one is.
	 */
	protected static IDevice device = null;
	
	protected IApplication app = null;
	
    // boot time
    protected long bootTimeMillis = 0;
    /**
     * Starts at TIMESOURCE_NONE, meaning no source has supplied the boot time yet.
     */
    protected int boottimeSource = TIMESOURCE_NONE;
    protected boolean bShouldInitializeBoottime = true;

    // push messaging parameters
    protected String pushMessagingDeviceToken = "";
	
	protected Device(IApplication app) {
		device = this;
		this.app = app;
	}
	
	public static IDevice getDevice() { return device; }

	@Override
	public boolean shouldInitializeBoottime() {
	  // True while the flag is set or no positive boot time is known. For example, the flag false
	  // with bootTimeMillis 0 still gives true.
	  return (bShouldInitializeBoottime || bootTimeMillis <= 0);
	}

	@Override
  public long getActualBoottime() {
    return bootTimeMillis;
  }
	
  protected void saveBoottime(long boottime) {
    IPersistenceStore store = null;
    try {
      // Writes the parameter next to the current field value, so bootTimeMillis must hold the
      // computed boot time before this call. Errors are logged and dropped; the store is closed in
      // finally even on failure.
      store = app.openPersistenceStore("boottime", 1, true);
      store.writeStringRecord("DeviceBootTime", EcUtil.valueOf(boottime));
      store.writeStringRecord("ActualBootTime", EcUtil.valueOf(bootTimeMillis));
    }
    catch(Exception e) {
      e.printStackTrace();
      app.getData().log(0, e);
    }
    finally {
      if (null != store) {
        store.close();
      }
    }
  }
	
	public boolean setBoottimeFromSavedValue(long currentTimeMillis) {
	    // Only runs while no boot time is held; otherwise it returns false without reading the
	    // store.
	    if (bootTimeMillis == 0) {
	      IPersistenceStore store = null;
	        try {
	          if (app.persistenceStoreExists("boottime")) {
	            store = app.openPersistenceStore("boottime", 0, true);

	            // Missing records default to "0", which is not empty, so the comparison still runs
	            // against zero.
	            String deviceBT = store.readStringRecord("DeviceBootTime", "0");
	            String actualBT = store.readStringRecord("ActualBootTime", "0");
	            // Additional saftey to see if there is a difference of less than a sec between the devide boot time and the calculated boot time
	            if (!EcUtil.isNullEmpty(deviceBT) && !EcUtil.isNullEmpty(actualBT)) {
	              long  diffTime = Math.abs((Long.parseLong(deviceBT) - currentTimeMillis));
	              // Example: saved device value 5000 and argument 5600 give a difference of 600,
	              // so the saved actual boot time is adopted. A difference of 1001 falls through
	              // to false.
	              if (diffTime <= 1000) {
	                bootTimeMillis = Long.parseLong(actualBT);
	                return true;
	              }
	            }
	          }
	        }
	        catch(Exception e) {
	          // Unparsable records end up here; the error is logged and the method returns false
	          // with bootTimeMillis left at 0.
	          e.printStackTrace();
	          app.getData().log(0, e);
	        }
	        finally {
	          if (null != store) {
	            store.close();
	          }
	        }
	    }
	    return false;
	  }

    @Override
    public abstract int checkNetworkStatus();

    @Override
    public abstract boolean copyFile(IFile source, IFile target, boolean overwrite);

    @Override
    public abstract boolean copyFile(File source, File target, boolean overwrite);

    @Override
    public abstract boolean copyFile(String source, String target, boolean overwrite);

    @Override
    public abstract void createBarcodeReader();

    @Override
    public abstract void deinitDevice();

    @Override
    public abstract boolean deleteFile(IFile file);

    @Override
    public abstract boolean deleteFile(File file);

    @Override
    public abstract boolean deleteFile(String file);

    @Override
    public abstract boolean deleteFile(URI file);

    @Override
    public abstract long getActualTimeMillis();

    @Override
    public abstract IBarcodeReader getBarcodeReader();

    @Override
    public abstract String getDataDir();

    @Override
    public abstract String getDeviceID();

    @Override
    public abstract char getDirectorySeparatorChar();

    @Override
    public abstract IFile getDocsDir(boolean create);

    @Override
    public abstract String getFilePath(String fileName);

    @Override
    public abstract IGPS getGPS();

    @Override
    public abstract String getIMEI();

    @Override
    public abstract String getIMSI();

    @Override
    public abstract String getManufacturer();

    @Override
    public abstract String getModel();

    @Override
    public abstract int getOSMajorVersion();

    @Override
    public abstract IFile getPhotoDir();

    @Override
    public abstract int getPlatform();

    @Override
    public abstract String getPushMessagingDeviceToken();

    @Override
    public abstract String getRevision();

    @Override
    public abstract String getScanditID();

    @Override
    public abstract IFile getSoundsDir();

    @Override
    public abstract boolean hasBarcodeReader();

    @Override
    public abstract boolean hasCamera();

    @Override
    public abstract boolean hasGPS();

    public abstract void initBootTimeMillis();

    @Override
    public abstract void initDevice();

    @Override
    public abstract boolean moveFile(IFile source, IFile target, boolean overwrite);

    @Override
    public abstract boolean moveFile(File source, File target, boolean overwrite);

    @Override
    public abstract boolean moveFile(String source, String target, boolean overwrite);

    @Override
    public abstract void playSound(String sound, int count);

    @Override
    public abstract HttpResult sendHttp(String url, Object data, String contentType) throws Exception;

    @Override
    public abstract HttpResult sendHttp(String url, String data) throws Exception;

    @Override
    public abstract boolean setBoottimeFromCurrentTime(long boottime, int timeSource, boolean resetShouldInitializeBoottime);
}
