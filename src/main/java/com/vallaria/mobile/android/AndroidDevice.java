/*
 * Implements the Android side of the device layer: device identity, a corrected wall clock,
 * storage directories, file copy, move and delete, HTTP requests, camera photos, barcode scanning
 * and alert sounds. The clock keeps bootTimeMillis, the wall time at boot, so getActualTimeMillis
 * adds elapsed real time to it; initBootTimeMillis fills it from the network clock, the GNSS
 * clock, NTP servers and last the configured data URL, all under initBoottimeLock. sendHttpNew
 * carries every request, and a Vector request is streamed part by part through
 * InputStreamEnumerator. Photo and scan results return through onCapturedPhoto and onScanResult,
 * which clear the bDisplayingCamera flag that capturePhoto and readBarcodeWithCamera set.
 * initSounds must run before playFallback can use pooled sounds; without them a generated tone
 * plays instead.
 */
package com.vallaria.mobile.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.IFile;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.Base64Encoder;
import com.vallaria.mobile.data.HttpHandler;
import com.vallaria.mobile.data.HttpResult;
import com.vallaria.mobile.data.ParameterSet;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Android device implementation created by package code; the app object it receives is cast to
 * Application or Context throughout, so it must be both.
 */
public class AndroidDevice
//=======================
extends Device {

	/**
	 * Request codes passed to startActivityForResult; the activity's result handler routes on
	 * them, so each value must stay distinct from other codes used there, including 23716 for the
	 * Scandit-style scan activity and the ZXing integrator code.
	 */
	public static final int REQUEST_CODE_SCAN_BARCODE = 0;
	public static final int REQUEST_CODE_CAPTURE_PHOTO = 100;
	public static final int REQUEST_CODE_CAMSCANNER = 200;

	/**
	 * Fixed read timeout for "gettransferstatus|" requests, applied after the general timeout and
	 * so overriding it for those requests only.
	 */
	private static final int TRANSFER_STATUS_READ_TIMEOUT_SECONDS = 60;

	private int defaultScreenTimeout = 30000;			// 30 seconds
	private GPSAndroid gps;

	/**
	 * Sound pool and the map from asset file name to pool sound ID; both are created by initSounds
	 * and released together by deinitSounds, and playFallback uses them only when both are
	 * non-null.
	 */
	private SoundPool soundPool;
	private Hashtable<String, Integer> hSounds;

	private IBarcodeReader barcodeReader;
	private String sUserAgent = "";

	/**
	 * Static and shared: set to true just before a camera or scanner activity is launched and set
	 * back to false by onCapturedPhoto and onScanResult.
	 */
	public static boolean bDisplayingCamera = false;

	private ToneGenerator toneGenerator;

	/**
	 * Compiled once on first use by getObjectAt and then reused for every data: URI.
	 */
	private IRegularExpression regExUriSchemeData;


	//==========================
	AndroidDevice(IApplication app) { // package private constructor
	//==========================
		super(app);
		// Built once here and sent as the User-Agent header on every request from sendHttpNew;
		// each Build value that is null becomes "" so the string never contains "null".
		sUserAgent = "e-Courier ecMobile/" + ApplicationData.getVersion() + " (Android/" + getRevision() + "; " + getManufacturer() + "/" + getModel() + ")";
	}

	//==========================
	@Override public void initDevice() {
	//==========================
	}

	//==========================
	@Override public void deinitDevice() {
	//==========================

		deinitSounds();
	}

	//==========================
	@Override public String getManufacturer() {
	//==========================
		String s = Build.MANUFACTURER;
		// Build fields can be null, so each getter returns "" instead; callers such as
		// createBarcodeReader and the constructor rely on a non-null string.
		return (s == null)? "" : s;
	}

	//==========================
	@Override public String getModel() {
	//==========================
		String s = Build.MODEL;
		return (s == null)? "" : s;
	}

	//==========================
	@Override public String getRevision() {
	//==========================
		String s = Build.VERSION.RELEASE;
		return (s == null)? "" : s;
	}

	//==========================
	@Override public String getDeviceID() {
	//==========================
		String s = null;

		try {
			// Any failure, including a missing resolver, is printed and turned into "".
			s = Settings.Secure.getString(((Application)app).getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (s == null)? "" : s;
	}

	/** @deprecated */
	//==========================
	@Override @Deprecated public String getIMEI() {
	//==========================

		String s = null;

		// Tries the telephony device ID first; when that is null or empty it falls back to the
		// Wi-Fi MAC address with colons replaced by hyphens, so "aa:bb:cc" becomes "aa-bb-cc". Any
		// exception yields "".
		try {
			TelephonyManager tm = (TelephonyManager)((Context)app).getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				s = "";
			} else {
				s = tm.getDeviceId();
			}

			if (EcUtil.isNullEmpty(s)) {
				WifiManager manager = (WifiManager)((Context)app).getSystemService(Context.WIFI_SERVICE);
				if (manager == null) {
					s = "";
				} else {
					s = manager.getConnectionInfo().getMacAddress();
				}

				if (s != null) {
					s = s.replace(':', '-');
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			s = null;
		}

		return (s == null)? "" : s;
	}

	/** @deprecated */
	//==========================
	@Override @Deprecated public String getIMSI() {
	//==========================
	    String s = null;

		try {
			// Returns the subscriber ID, or "" when the telephony service is absent, returns null
			// or throws.
			TelephonyManager tm = (TelephonyManager)((Context)app).getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				s = tm.getSubscriberId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return (s == null)? "" : s;
	}

	//==========================
	public void initPushMessagingDeviceToken() {
	//==========================
		FirebaseApp.initializeApp(((Application)app).getApplicationContext());
		// The token arrives asynchronously and only a success listener is attached, so
		// pushMessagingDeviceToken stays at its previous value until, and unless, the request
		// succeeds; getPushMessagingDeviceToken may therefore see no token right after this call.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
			@Override
			public void onSuccess(final String token) {
				pushMessagingDeviceToken = token;
			}
		});
	}

	//==========================
	@Override public String getPushMessagingDeviceToken() {
	//==========================
		return EcUtil.convertNull(this.pushMessagingDeviceToken);
	}

	//==========================
	@Override public String getScanditID() {
	//==========================

		return "";
	}

	//==========================
	@Override public long getActualTimeMillis() {
	//==========================
		if (this.shouldInitializeBoottime()) {
			// Starts initialization on demand; when it only starts the background NTP thread, this
			// call still returns 0 until some later call sees the boot time set.
			this.initBootTimeMillis();
		}

		// Worked example: a boot time of B and an elapsedRealtime of 60000 give B + 60000. A boot
		// time of 0 means no source succeeded, and 0 is returned rather than a time near the
		// epoch.
		if (this.bootTimeMillis > 0) {
			return this.bootTimeMillis + SystemClock.elapsedRealtime();
		}
		
		return 0;
	}

	/**
	 * Guards bootTimeMillis, bShouldInitializeBoottime and boottimeSource across the caller's
	 * thread, the NTP thread and setBoottimeFromCurrentTime.
	 */
	private final Object initBoottimeLock = new Object();

	//==========================
	@Override public void initBootTimeMillis() {
	//==========================
		synchronized (this.initBoottimeLock) {

			EcUtil.getThreadIdAndName();

			// Checked again inside the lock because another thread may have set the boot time
			// while this one waited.
			if (this.shouldInitializeBoottime()) {

				// Each source below uses the same acceptance rule: a boot time is only accepted
				// when two consecutive readings agree within 10000 ms. previousBootTimeMillis
				// starts at 0, so the first reading is compared with 0 and normally rejected; for
				// a reading B then B + 300, the first differs by B and is rejected, the second
				// differs by 300 and is accepted, which needs at least two of the ten tries.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					long previousBootTimeMillis = 0;
					for (int i = 0; this.shouldInitializeBoottime() && i < 10; i++) {
						try {
							// Boot time is derived as current wall time minus time since boot; any
							// exception, such as the clock not being available, marks the value as
							// still needed and the next try continues.
							final long prospectiveBootTimeMillis = SystemClock.currentNetworkTimeClock().millis() - SystemClock.elapsedRealtime();
							if (Math.abs(prospectiveBootTimeMillis - previousBootTimeMillis) > 10000) {
								this.bShouldInitializeBoottime = true;
							} else {
								this.bootTimeMillis = prospectiveBootTimeMillis;
								this.bShouldInitializeBoottime = false;
								this.boottimeSource = (byte)2;
								// On acceptance the source code is set and saveBoottime receives
								// the boot time by the device's own clock, not the accepted value.
								this.saveBoottime(System.currentTimeMillis() - SystemClock.elapsedRealtime());
							}
							previousBootTimeMillis = prospectiveBootTimeMillis;
						} catch (Exception e) {
							e.printStackTrace();
							this.bShouldInitializeBoottime = true;
						}
					}
				}

				// Only reached when the network clock left the boot time unset; the GNSS path
				// repeats the same two-reading rule with its own source code.
				if (this.shouldInitializeBoottime() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					long previousBootTimeMillis = 0;
					for (int i = 0; this.shouldInitializeBoottime() && i < 10; i++) {
						try {
							final long prospectiveBootTimeMillis = SystemClock.currentGnssTimeClock().millis() - SystemClock.elapsedRealtime();
							if (Math.abs(prospectiveBootTimeMillis - previousBootTimeMillis) > 10000) {
								this.bShouldInitializeBoottime = true;
							} else {
								this.bootTimeMillis = prospectiveBootTimeMillis;
								this.bShouldInitializeBoottime = false;
								this.boottimeSource = (byte)4;
								this.saveBoottime(System.currentTimeMillis() - SystemClock.elapsedRealtime());
							}
							previousBootTimeMillis = prospectiveBootTimeMillis;
						} catch (Exception e) {
							e.printStackTrace();
							this.bShouldInitializeBoottime = true;
						}
					}
				}

				// The remaining sources need network I/O, so they run on a new thread instead of
				// blocking the caller.
				if (this.shouldInitializeBoottime()) {

					final Runnable rNTPServerTask = new Runnable() {
						@Override
						public void run() {
							// The outer method still holds this lock while starting the thread, so
							// the thread waits until initBootTimeMillis returns, and then checks
							// again whether the value is still needed.
							synchronized (initBoottimeLock) {
								final String threadIdAndName = EcUtil.getThreadIdAndName();

								if (shouldInitializeBoottime()) {

									long previousBootTimeMillis = 0;
									int previousPoolIndex = -1;

									try {
										// Resolves every address of the pool name once; the loop
										// then queries up to ten servers, moving to a different
										// address after each try where more than one exists.
										final InetAddress[] ntpServerAddresses = InetAddress.getAllByName("pool.ntp.org");
										for (int i = 0; shouldInitializeBoottime() && i < 10; i++) {
											int poolIndex = 0;

											if (ntpServerAddresses.length > 1) {
												// Pick a server other than the previous one where possible.
												poolIndex = previousPoolIndex;
												for (int j = 0; poolIndex == previousPoolIndex && j < 10; j++) {
													// Example: with four addresses and Math.random()
													// returning 0.37, 37 % 4 gives index 1; up to ten
													// draws are made to differ from the previous index.
													poolIndex = (int)(Math.random() * 100 % ntpServerAddresses.length);
												}
											}

											InetAddress inetAddress = null;
											try {
												inetAddress = ntpServerAddresses[poolIndex];

												// A new client per query with a 30 second timeout,
												// closed in the finally block even when getTime
												// throws.
												final NTPUDPClient timeClient = new NTPUDPClient();
												timeClient.setDefaultTimeout(30 * 1000);
												final TimeInfo timeInfo;
												try {
													timeInfo = timeClient.getTime(inetAddress);
												} finally {
													timeClient.close();
												}
												// computeDetails must run before getOffset, which
												// otherwise has nothing to report; a null offset
												// skips this server without changing
												// previousBootTimeMillis.
												timeInfo.computeDetails();

												final Long offsetMillis = timeInfo.getOffset();
												if (offsetMillis != null) {
													// The offset corrects the device clock: with a
													// device time T, an offset of +2000 and elapsed time
													// E, the boot time is T + 2000 - E.
													final long prospectiveBootTimeMillis = System.currentTimeMillis() + offsetMillis - SystemClock.elapsedRealtime();

													if (false) {
														final Date now = new Date(SystemClock.elapsedRealtime() + bootTimeMillis);
														final Date boottime = new Date(bootTimeMillis);

														System.out.println("initBootTimeMillis(): NTP: thread = " + threadIdAndName + ", NTP server = " + inetAddress.getHostAddress());
														System.out.println("initBootTimeMillis(): NTP: thread = " + threadIdAndName + ", now = " + now.getTime() + " (" + now.toString() + ")");
														System.out.println("initBootTimeMillis(): NTP: thread = " + threadIdAndName + ", bootTimeMillis = " + bootTimeMillis + " (" + boottime.toString() + ")");
														System.out.println("initBootTimeMillis(): NTP: thread = " + threadIdAndName + ", prospectiveBootTimeMillis = " + prospectiveBootTimeMillis + " (" + EcUtil.ISO_8601(prospectiveBootTimeMillis) + ")");
														System.out.println("initBootTimeMillis(): NTP: thread = " + threadIdAndName + ", previousBootTimeMillis = " + previousBootTimeMillis + " (" + EcUtil.ISO_8601(previousBootTimeMillis) + "), delta = " + (prospectiveBootTimeMillis - previousBootTimeMillis));
													}

													// Same two-reading rule as the clock sources; an
													// accepted NTP value sets source code 3.
													if (Math.abs(prospectiveBootTimeMillis - previousBootTimeMillis) > 10000) {
														bShouldInitializeBoottime = true;
													} else {
														bootTimeMillis = prospectiveBootTimeMillis;
														bShouldInitializeBoottime = false;
														boottimeSource = (byte) 3;
														saveBoottime(System.currentTimeMillis() - SystemClock.elapsedRealtime());

														if (false) {
															EcUtil.println("initBootTimeMillis(): NTP: thread = " + threadIdAndName + ", Set bootTimeMillis = " + bootTimeMillis + " (" + EcUtil.ISO_8601(bootTimeMillis) + ")");
														}
													}

													previousBootTimeMillis = prospectiveBootTimeMillis;
												}
											} catch (final Exception e) {
												e.printStackTrace();
												bShouldInitializeBoottime = true;
											}

											// Recorded even after a failed query so the next pick
											// tries a different address.
											previousPoolIndex = poolIndex;
										}
									} catch (final Exception e) {
										e.printStackTrace();
										bShouldInitializeBoottime = true;
									}
								}

								// Last fallback: ask the server at the configured data URL for its
								// time, only possible once a user GUID is known.
								final ApplicationData data = app.getData();
								if (!EcUtil.isNullEmpty(data.UserGUID) && shouldInitializeBoottime()) {
									final String sURL = data.getURL();
									final String sRequest = "gettime|" + data.UserGUID;

									long previousBootTimeMillis = 0;

									for (int i = 0; shouldInitializeBoottime() && i < 10; i++) {
										try {
											// Sends "gettime|" plus the user GUID with a 30 second
											// timeout; deviceUTC is taken right after the reply so
											// it can be compared with the server time.
											final HttpResult result = sendHttp(data.getURL(), null, sRequest, null, 30);
											final long deviceUTC = System.currentTimeMillis();
											if (result.httpOK()) {
												// The server time is expected as the second
												// "|"-separated field in the pattern
												// yyyy-MM-dd'T'HH:mm:ssX; a shorter reply or an
												// unparsable date leaves this try without effect.
												final String[] asResponse = EcUtil.sSplit(result.response, "|");
												if (asResponse.length > 1) {
													final SimpleDateFormat df = new SimpleDateFormat();
													df.applyPattern("yyyy-MM-dd'T'HH:mm:ssX");
													final ParsePosition position = new ParsePosition(0);

													final Date dServerUTC = df.parse(asResponse[1], position);
													if (dServerUTC != null) {
														final long serverUTC = dServerUTC.getTime();
														// The server time is only used when it differs from
														// the device clock by more than the request's round
														// trip; a device clock already within that margin
														// leaves the boot time unset by this path.
														if (Math.abs(serverUTC - deviceUTC) > result.sessionDuration && shouldInitializeBoottime()) {
															final long serverBootTimeMillis = SystemClock.elapsedRealtime();
															// Reading the elapsed time after the reply
															// attributes the whole round trip to the server
															// timestamp, which is why a slow reply is not
															// trusted below.
															final long prospectiveBootTimeMillis = serverUTC - serverBootTimeMillis;

															if (false) {
																final Date now = new Date(serverBootTimeMillis + bootTimeMillis);
																System.out.println("initBootTimeMillis(): e-CourierServer: thread = " + threadIdAndName + ", now = " + EcUtil.ISO_8601(now.getTime()));
																System.out.println("initBootTimeMillis(): e-CourierServer: thread = " + threadIdAndName + ", uptime() = " + serverBootTimeMillis);
																System.out.println("initBootTimeMillis(): e-CourierServer: thread = " + threadIdAndName + ", bootTimeMillis = " + bootTimeMillis + " (" + EcUtil.ISO_8601(bootTimeMillis) + ")");
																System.out.println("initBootTimeMillis(): e-CourierServer: thread = " + threadIdAndName + ", prospectiveBootTimeMillis = " + prospectiveBootTimeMillis + " (" + EcUtil.ISO_8601(prospectiveBootTimeMillis) + ")");
																System.out.println("initBootTimeMillis(): e-CourierServer: thread = " + threadIdAndName + ", previousBootTimeMillis = " + previousBootTimeMillis + " (" + EcUtil.ISO_8601(previousBootTimeMillis) + "), delta = " + (prospectiveBootTimeMillis - previousBootTimeMillis));
																System.out.println("initBootTimeMillis(): e-CourierServer: thread = " + threadIdAndName + ", serverUTC = " + EcUtil.ISO_8601(serverUTC));
																System.out.println("initBootTimeMillis(): e-CourierServer: thread = " + threadIdAndName + ", deviceUTC = " + EcUtil.ISO_8601(deviceUTC));
															}

															if (Math.abs(prospectiveBootTimeMillis - previousBootTimeMillis) > 10000) {
																bShouldInitializeBoottime = true;
															} else {
																bootTimeMillis = prospectiveBootTimeMillis;
																bShouldInitializeBoottime = false;
																boottimeSource = (byte)5;
																saveBoottime(System.currentTimeMillis() - SystemClock.elapsedRealtime());

																if (false) {
																	EcUtil.println("initBootTimeMillis(): e-CourierServer: thread = " + threadIdAndName + ", Set bootTimeMillis = " + bootTimeMillis + " (" + EcUtil.ISO_8601(bootTimeMillis) + ")");
																}
															}

															// A round trip above 10 seconds makes even an
															// accepted value provisional, so the flag is raised
															// again and later tries may replace it.
															if (result.sessionDuration > 10000) {
																bShouldInitializeBoottime = true;
															}

															previousBootTimeMillis = prospectiveBootTimeMillis;
														}
													}
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
											bShouldInitializeBoottime = true;
										}
									}
								}
							}
						}
					};

					// The thread is not joined; its result is seen through the shared fields on
					// later calls.
					new Thread(rNTPServerTask).start();
				}
			}

			return;
		}
	}

	//==========================
	@Override public boolean setBoottimeFromCurrentTime(final long nowMillis, final int boottimeSource, final boolean bShouldInitializeBoottime) {
	//==========================
		boolean bReturn = true;

		// Uses the same lock as initBootTimeMillis so a manual setting cannot interleave with a
		// background source. Returns false only when an exception occurs, which also marks the
		// boot time as still needed.
		synchronized (this.initBoottimeLock) {
			try {
				// Example: nowMillis N with elapsedRealtime 90000 gives a boot time of N - 90000,
				// so getActualTimeMillis returns N at this moment.
				this.bootTimeMillis = nowMillis - SystemClock.elapsedRealtime();
				this.bShouldInitializeBoottime = bShouldInitializeBoottime;
				this.boottimeSource = boottimeSource;

				this.saveBoottime(System.currentTimeMillis() - SystemClock.elapsedRealtime());
			} catch (Exception e) {
				this.bShouldInitializeBoottime = true;
				e.printStackTrace();
				bReturn = false;
			}
		}

		return bReturn;
	}

	//==========================
	@Override public int getOSMajorVersion() {
	//==========================

		return Build.VERSION.SDK_INT;
	}

	//==========================
	// Returns array[] containing the width and height of the screen in pixels. array[0] == width, array[1] == height.
	public int[] getDisplaySize() {
	//==========================
		int[] aDisplaySize = new int[]{0, 0};

		// Uses the real size of the default display, which includes system decorations; result is
		// width then height in pixels.
		final WindowManager windowManager = (WindowManager)((Application)this.app).getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();

		Point size = new Point(0, 0);
		display.getRealSize(size);

		aDisplaySize[0] = size.x;
		aDisplaySize[1] = size.y;

		return aDisplaySize;
	}

	//==========================
	public float getDisplayDensity() {
	//==========================

		return ((Application)this.app).getApplicationContext().getResources().getDisplayMetrics().density;
	}

	//==========================
	public int getStatusBarHeight() {
	//==========================
		final String sDimension = "status_bar_height";
		int statusBarHeight = 0;

		// getIdentifier returns 0 when the platform has no such dimension, so the height stays 0.
		int resourceId = ((Application)app).getResources().getIdentifier(sDimension, "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = ((Application)app).getResources().getDimensionPixelSize(resourceId);
		}

		return statusBarHeight;
	}

	//==========================
	@Override public String getDataDir() {
	//==========================

		// Return the app dir that should be used on external storage when it is present.
		return this.getDataDir(true);
	}

	//==========================
	public String getDataDir(final boolean bExternalStorage) {
	//==========================
		final File dir = ((EcMobileAndroid)app).getApplicationContext().getExternalFilesDir(null);
		// External app files directory when it is available; otherwise the internal files
		// directory only when bExternalStorage is false, and null when it is true.
		if (dir != null) {
			return dir.getAbsolutePath();
		}

		if (!bExternalStorage) {
			return ((Context)ApplicationData.app).getFilesDir().getAbsolutePath();
		}

		return null;
	}

	//==========================
	public IFile getDataDir(final String directoryType, final String folder) {
	//==========================
		File dataDir = ((EcMobileAndroid)app).getApplicationContext().getExternalFilesDir(directoryType);
		// The folder name is only appended in the internal-storage fallback; on external storage
		// the directory type itself is returned, e.g. the Pictures directory rather than a Photos
		// subfolder.
		if (dataDir == null) {

			// Does not appear to be external storage, try internal storage
			final String folderPath = getDataDir(false);
			if (!EcUtil.isNullEmpty(folderPath)) {
				if (!EcUtil.isNullEmpty(folder)) {
					dataDir = new File(folderPath, folder);
				} else {
					dataDir = new File(folderPath);
				}
			}
		}

		// The directory is created when missing; the result of mkdirs is not checked, so the
		// returned wrapper may point to a directory that does not exist.
		if (dataDir != null && !dataDir.exists()) {
			dataDir.mkdirs();
		}

		return (dataDir != null)? new FileWrapper(dataDir) : null;
	}

	//==========================
	public IFile getPublicDir(final String folderName) {
	//==========================
		File dataDir = Environment.getExternalStoragePublicDirectory(folderName);
		// Shared public storage directory of the given type, created when missing.
		if (dataDir != null && !dataDir.exists()) {
			dataDir.mkdirs();
		}

		return (dataDir != null)? new FileWrapper(dataDir) : null;
	}

	//==========================
	@Override public IFile getSoundsDir() {
	//==========================

		return this.getDataDir(Environment.DIRECTORY_ALARMS,"Sounds");
	}

	//==========================
	@Override public IFile getDocsDir(final boolean bPublic) {
	//==========================
		if (bPublic){
			// Public documents go in an ecMobile folder inside the shared Documents directory,
			// created on first use; private documents use the Downloads data directory with a
			// Documents folder.
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			File publicDir = new File(dir,"ecMobile");
			publicDir.setReadable(true);
			publicDir.setWritable(true);

			IFile iPublicDir = new FileWrapper(publicDir);
			if (!iPublicDir.exists()){
				publicDir.mkdirs();
			}

			return iPublicDir;
		}

		return this.getDataDir(Environment.DIRECTORY_DOWNLOADS,"Documents");
	}

	//==========================
	@Override public IFile getPhotoDir() {
	//==========================

		return this.getDataDir(Environment.DIRECTORY_PICTURES,"Photos");
	}

	//==========================
	@Override public String getFilePath(final String name) {
	//==========================

		return this.getFilePath(name, true);
	}

	//==========================
	public String getFilePath(final String name,
									  final boolean bExternalStorage) {
	//==========================

		String returnValue = null;

		// Returns the canonical path only when the file already exists in the data directory; a
		// missing directory, a missing file or an IOException all give null.
		final String path = this.getDataDir(bExternalStorage);
		if (path != null) {
			// Get a File.
			final File file = new File(path, name);
			if (file.exists()) {
				try {
					returnValue = file.getCanonicalPath();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return returnValue;
	}

	//==========================
	@Override public char getDirectorySeparatorChar() {
	//==========================
		
		return File.separatorChar;
	}

	//==========================
	private class InputStreamEnumerator implements Enumeration<InputStream>
	//==========================
	{
		/**
		 * Index of the element last returned by nextElement; -1 means nothing has been returned
		 * yet.
		 */
		private int current = -1;
		/**
		 * Returned for elements that resolve to nothing, such as a missing file or an unsupported
		 * type, so SequenceInputStream simply skips them.
		 */
		private ByteArrayInputStream emptyStream = new ByteArrayInputStream(new byte[0]);
		/**
		 * Set as a side effect of getObjectAt for the element just resolved, so it must be read
		 * right after that call and before the next one.
		 */
		private boolean bShouldBase64Encode = false;
		private Vector vRequest;

		//==========================
		private InputStreamEnumerator(final Vector vRequest) {
		//==========================
			this.vRequest = vRequest;
		}

		//==========================
		@Override public boolean hasMoreElements() {
		//==========================

			return (this.current + 1 < this.vRequest.size());
		}

		//==========================
		@Override public InputStream nextElement() {
		//==========================

			InputStream returnValue = this.emptyStream;

			// Resolving the element sets bShouldBase64Encode for it, and the wrap decision below
			// depends on that.
			final Object o = this.getObjectAt(++this.current);
			if (o != null) {
				if (o instanceof String) {
					final String s = (String)o;
					returnValue = new ByteArrayInputStream(s.getBytes());
				} else if (o instanceof File) {
					try {
						final File file = (File)o;
						returnValue = new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						returnValue = this.emptyStream;
					}
				}

				// Only file elements can set the flag, so strings and data: parts are never
				// wrapped here.
				if (this.bShouldBase64Encode && returnValue != null && returnValue != this.emptyStream) {
					returnValue = new Base64EncodeInputStream(returnValue, 0);
				}
			}

			System.out.println("sendHttp(): Stream=" + returnValue.getClass().getName());

			return returnValue;
		}

		//==========================
		private Object getObjectAt(final int index) {
		//==========================

			Object o = null;
			URI uri = null;

			// Reset for every element so an encoding request on one file cannot carry over to the
			// next.
			this.bShouldBase64Encode = false;

			if (index >= 0 && index < this.vRequest.size()) {
				final Object oRequest = this.vRequest.elementAt(index);
				if (oRequest instanceof String) {
					final String sRequest = (String)oRequest;
					// Plain strings are sent as their bytes; only strings starting with file: or
					// data: are parsed as URIs, and an unparsable one yields null.
					if (sRequest.startsWith("file:") || sRequest.startsWith("data:")) {
						try {
							uri = new URI(sRequest);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						o = sRequest;
					}

				} else if (oRequest instanceof URI) {
					uri = (URI)oRequest;
				}

				if (o == null && uri != null) {
					// A file URI counts only when the file exists. Its query may give
					// currentEncoding and targetEncoding; encoding happens only when the target is
					// base64 and the file is not already base64.
					if ("file".equals(uri.getScheme()) && !EcUtil.isNullEmpty(uri.getPath())) {
						final File file = new File(uri.getPath());
						if (file.exists()) {
							o = file;
							String currentEncoding = HttpHandler.getQueryParameter(uri, "currentEncoding");
							final boolean bCurrentlyBase64Encoded = currentEncoding != null && currentEncoding.equals("base64");
							String targetEncoding = HttpHandler.getQueryParameter(uri, "targetEncoding");
							this.bShouldBase64Encode = !bCurrentlyBase64Encoded && targetEncoding != null && targetEncoding.equals("base64");
						}
					} else if ("data".equals(uri.getScheme()) && !EcUtil.isNullEmpty(uri.getSchemeSpecificPart())) {
						try {
							// The regex object is obtained from the factory for this platform; if
							// the factory returns null, data: URIs resolve to nothing.
							if (regExUriSchemeData == null) {
								regExUriSchemeData = (IRegularExpression)Factory.getInstance(app.getPlatform(), IRegularExpression.class);
								if (regExUriSchemeData != null) {
									// Groups are media type, charset, base64 flag and data;
									// "data:text/plain,hello" matches with group 4 equal to
									// "hello".
									regExUriSchemeData.compile("^data:(.+/[^;]+)?(;charset=[^;]+)?(;base64)?,(.+)");
								}
							}
							if (regExUriSchemeData != null) {
								final IRegularExpressionMatch match = regExUriSchemeData.match(uri.toString());
								if (match != null) {
									// The data part is passed on as it is given.
									o = match.getSubMatch(4);
								}
							}
						} catch (Exception e) {
							EcUtil.printStackTrace(e);
						}
					}
				}
			}

			return o;
		}

		//==========================
		public long getTotalBytes() throws IOException {
		//==========================

			long lTotalBytes = 0L;

			// Resolves every element again to total the body size; for files that will be base64
			// encoded the encoded size is measured by reading the whole file through the encoder.
			for (int i = 0; i < this.vRequest.size(); i++) {
				final Object o = this.getObjectAt(i);
				if (o != null) {
					if (o instanceof String) {
						final String s = (String)o;
						lTotalBytes += (long)s.getBytes().length;
					} else if (o instanceof File) {
						final File file = (File)o;
						if (bShouldBase64Encode) {
							InputStream inputStream = null;
							try {
								inputStream = new Base64EncodeInputStream(new FileInputStream(file), 0);
								// Buffer is the smaller of the encoder's maximum output for the
								// file length and 3 KB.
								final int buffSize = (int)Math.min((long)Base64Encoder.getMaxOutputSize(file.length()), (long)3 * 1024);
								final byte[] b = new byte[buffSize];
								int bytesRead;
								while ((bytesRead = inputStream.read(b, 0, buffSize)) > 0) {
									lTotalBytes += bytesRead;
								}
							} finally {
								if (inputStream != null) {
									inputStream.close();
								}
							}
						} else {
							// Unencoded files count their length on disk; strings count their
							// bytes in the default charset, matching what nextElement sends.
							lTotalBytes += file.length();
						}
					}
				}
			}

			return lTotalBytes;
		}
	}

	//==========================
	@Override public boolean copyFile(final String sSrcPath,
	//==========================
									  final String sDstPath,
									  final boolean bOverwriteExistingFile) {

		boolean bCopiedFile = false;

		// Null or empty paths give false without touching the file system.
		if (!EcUtil.isNullEmpty(sSrcPath) && !EcUtil.isNullEmpty(sDstPath)) {
			bCopiedFile = this.copyFile(new File(sSrcPath), new File(sDstPath), bOverwriteExistingFile);
		}

		return bCopiedFile;
	}

	//==========================
	@Override public boolean copyFile(final IFile iSrc,
	//==========================
									final IFile iDst,
									final boolean bOverwriteExistingFile) {

		boolean bCopiedFile = false;

		if (iSrc != null && iDst != null) {
			if (iSrc.exists()) {
				bCopiedFile = this.copyFile(iSrc.getAbsolutePath(), iDst.getAbsolutePath(), bOverwriteExistingFile);
			}
		}

		return bCopiedFile;
	}

	//==========================
	@Override public boolean copyFile(final File srcFile,
	//==========================
							final File dstFile,
							final boolean bOverwriteExistingFile) {
		boolean bCopiedFile = false;

		if (srcFile != null && dstFile != null) {
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				// A source that is missing or unreadable gives false.
				if (srcFile.exists() && srcFile.canRead()) {
					// With overwrite the destination is deleted first; without it an existing
					// destination is left alone and the copy does not happen.
					if (dstFile.exists()) {
						if (bOverwriteExistingFile) {
							dstFile.delete();
						}
					}

					// Checked again so that a failed delete also stops the copy instead of writing
					// over the file.
					if (!dstFile.exists()) {
						final byte[] buffer = new byte[8192];
						int bytesRead;

						in = new FileInputStream(srcFile);
						out = new FileOutputStream(dstFile);
						while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
							out.write(buffer, 0, bytesRead);
						}

						// Reached only when the loop finishes without an exception; any exception
						// leaves false and both streams are still closed below.
						bCopiedFile = true;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (in != null) {
					try {
						in.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (out != null) {
					try {
						out.flush();
						out.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return bCopiedFile;
	}

	//==========================
	@Override public boolean deleteFile(final String sPath) {
	//==========================

		boolean bDeletedFile = false;

		if (!EcUtil.isNullEmpty(sPath)) {
			bDeletedFile = this.deleteFile(new File(sPath));
		}

		return bDeletedFile;
	}

	//==========================
	@Override public boolean deleteFile(final URI uri) {
	//==========================

		boolean bDeletedFile = false;

		if (uri != null) {
			if ("file".equals(uri.getScheme())) {
				bDeletedFile = this.deleteFile(new File(uri.getPath()));
			}
		}

		return bDeletedFile;
	}

	//==========================
	@Override public boolean deleteFile(final File file) {
	//==========================

		boolean bDeletedFile = false;

		// A file that does not exist counts as deleted and returns true; only a null file or a
		// failed delete returns false.
		if (file != null) {
			if (file.exists()) {
				bDeletedFile = file.delete();
			} else {
				bDeletedFile = true;
			}
		}

		return bDeletedFile;
	}

	//==========================
	@Override public boolean deleteFile(final IFile iFile) {
	//==========================

		boolean bDeletedFile = false;

		if (iFile != null) {
			bDeletedFile = this.deleteFile(iFile.getAbsolutePath());
		}

		return bDeletedFile;
	}

	//==========================
	@Override public boolean moveFile(final String sSrcPath,
	//==========================
									  final String sDstPath,
									  final boolean bOverwriteExistingFile) {

		boolean bMovedFile = false;

		if (!EcUtil.isNullEmpty(sSrcPath) && !EcUtil.isNullEmpty(sDstPath)) {
			bMovedFile = this.moveFile(new File(sSrcPath), new File(sDstPath), bOverwriteExistingFile);
		}

		return bMovedFile;
	}

	//==========================
	@Override public boolean moveFile(final IFile iSrc,
	//==========================
									final IFile iDst,
									final boolean bOverwriteExistingFile) {

		boolean bMovedFile = false;

		if (iSrc != null && iDst != null) {
			if (iSrc.exists()) {
				bMovedFile = this.moveFile(iSrc.getAbsolutePath(), iDst.getAbsolutePath(), bOverwriteExistingFile);
			}
		}

		return bMovedFile;
	}

	//==========================
	@Override public boolean moveFile(final File srcFile,
	//==========================
							final File dstFile,
							final boolean bOverwriteExistingFile) {
		boolean bMovedFile = false;

		// Nothing happens when the source is missing, or when the destination exists and overwrite
		// is false.
		if (srcFile != null && dstFile != null && srcFile.exists()) {
			if (bOverwriteExistingFile || !dstFile.exists()) {
				// Rename is tried first; it can fail, for instance across storage volumes, and
				// then the file is copied and the source deleted only after a successful copy.
				bMovedFile = srcFile.renameTo(dstFile);
				if (!bMovedFile) {
					bMovedFile = copyFile(srcFile, dstFile, bOverwriteExistingFile);
					if (bMovedFile) {
						this.deleteFile(srcFile);
					}
				}
			}
		}

		return bMovedFile;
	}

	//==========================
	@Override public int checkNetworkStatus()
	//==========================
	{
		// Returns 1 when the active network is connected and -1 otherwise, including on
		// exceptions; sendHttpNew stores that -1 as the status code without trying the request.
		int iReturn = -1;

		try {
			final ConnectivityManager connectivityManager = (ConnectivityManager)((Context)app).getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected()) {
					iReturn = 1;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return iReturn;
	}

	//==========================
	@Override public HttpResult sendHttp(final String sURL,
	//==========================
										 final String sRequest) throws Exception
	{
		// Each overload without a timeout takes the default from parameter 55; a null content type
		// lets sendHttpNew pick one from the target address.
		return this.sendHttp(sURL, (String)null, sRequest, null, ParameterSet.getInt(55));
	}

	//==========================
	@Override public HttpResult sendHttp(final String sURL,
	//==========================
										 final Object oRequest,
										 final String sUploadFile) throws Exception
	{
		return this.sendHttp(sURL, (String)null, oRequest, sUploadFile, ParameterSet.getInt(55));
	}

	//==========================
	@Override public HttpResult sendHttp(final String sURL,
	//==========================
										 final String sContentType,
										 final Object oRequest,
										 final String sUploadFile) throws Exception
	{
		return this.sendHttp(sURL, sContentType, oRequest, sUploadFile, ParameterSet.getInt(55));
	}

	//==========================
	public HttpResult sendHttp(final String sURL,
	//==========================
							   final String sContentType,
							   final Object oRequest,
							   final String sUploadFile,
							   final int iTimeoutSeconds) throws Exception
	//===========================================================================
	{
		return this.sendHttpNew(sURL, sContentType, oRequest, sUploadFile, iTimeoutSeconds);
	}
	
	//==============================================================================
	public HttpResult sendHttpNew(final String sURL,
	//==============================================================================
							   final String sContentType,
							   final Object oRequest,
							   final String sUploadFile,
							   final int iTimeoutSeconds) throws Exception
	//===========================================================================
	{
		// Flow: check connectivity, open the connection with headers and timeouts, send a POST
		// body when oRequest is non-null, read the reply when allowed, then record byte totals.
		// Exceptions are logged, counted when timeout-like and rethrown; the finally block always
		// records the duration and closes every stream and the connection.
		final HttpResult result = new HttpResult();

		final ApplicationData data = this.app.getData();


		System.out.println("sendHttp(): URL=" + sURL);
		System.out.println("sendHttp(): sRequest=" + ((oRequest != null)? oRequest.toString() : "null"));

		final int statusCode = this.checkNetworkStatus();
		if (statusCode == 1) {
			HttpURLConnection connection = null;
			OutputStream out = null;
			InputStream in = null;
			InputStreamReader reader = null;
			CharArrayWriter writer = null;

			long beginTimeMillis = System.currentTimeMillis();

			try {
				String sURLWithQueryString = sURL;

				// Requests to the mobile endpoint get a diagnostic query string; the user GUID is
				// included only in debug mode.
				if (sURL.endsWith("/software/xml/mobile.asp")) {
					String sQueryString = HttpHandler.createDiagnosticQueryString(data.bDebug? data.UserGUID : "", oRequest);
					sURLWithQueryString += sQueryString;
				}

				final URL url = new URL(sURLWithQueryString);

				final String serverAddressToLowerCase = ParameterSet.get(170).toLowerCase();
				String targetToLowerCase;
				if (serverAddressToLowerCase.startsWith("http")) {
					targetToLowerCase = url.getProtocol() + "://" + url.getHost();
				} else {
					targetToLowerCase = url.getHost();
				}

				if (serverAddressToLowerCase.endsWith("/") && !targetToLowerCase.endsWith("/")) {
					targetToLowerCase += "/";
				}

				// Requests to the configured server address get the API key and a JSON content type.
				boolean bIsServerAddress = serverAddressToLowerCase.equalsIgnoreCase(targetToLowerCase);

				// Only the connection is created here; no network traffic happens until the body
				// is written or the response is requested.
				connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.addRequestProperty("User-Agent", this.sUserAgent);

				if (url.getHost().startsWith("192.168.")) {
					// HTTPS to a host on a 192.168.x.x network skips host name verification.
					if (connection instanceof HttpsURLConnection) {
						HttpsURLConnection httpsConnection = (HttpsURLConnection)connection;
						httpsConnection.setHostnameVerifier(new HostnameVerifier() {
							@Override public boolean verify(String hostname, SSLSession session) {
								return true;
							}
						});
					}
				}

				if (bIsServerAddress) {
					final String headerXAPIKey = ParameterSet.get(181);
					if (!EcUtil.isNullEmpty(headerXAPIKey)) {
						connection.addRequestProperty("x-api-key", headerXAPIKey);
					}
				}

				if (!EcUtil.isNullEmpty(sContentType)) {
					connection.addRequestProperty("Content-Type", sContentType);
				} else {
					final String defaultContentType = bIsServerAddress? "application/json" : "application/x-www-form-urlencoded";
					connection.addRequestProperty("Content-Type", defaultContentType);
				}

				connection.addRequestProperty("Connection", "keep-alive");

				// The method follows oRequest: null means GET with no body, anything else a POST.
				if (oRequest == null) {
					connection.setRequestMethod("GET");
				} else {
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
				}

				// Timeout rule: a value of 0 or less takes parameter 55, and a result still 0 or
				// less or above 300 becomes 60; for example 0 with a parameter of 400 gives 60
				// seconds for both connect and read.
				int iSeconds = iTimeoutSeconds;
				if (iSeconds <= 0) {
					iSeconds = ParameterSet.getInt(55);
				}

				if (iSeconds <= 0 || 300 < iSeconds) {
					iSeconds = 60;
				}

				connection.setConnectTimeout(iSeconds * 1000);
				connection.setReadTimeout(iSeconds * 1000);

				if (oRequest instanceof String) {
					final String stringRequest = (String)oRequest;
					if (stringRequest.startsWith("gettransferstatus|")) {
						connection.setReadTimeout(TRANSFER_STATUS_READ_TIMEOUT_SECONDS * 1000);
					}
				}

				long numBytesSent = 0L;
				long numBytesReceived = 0L;

				// The request body is sent in full before any response is read; only String and
				// Vector bodies are written, other types send an empty body.
				if ("POST".equals(connection.getRequestMethod())) {
					out = new BufferedOutputStream(connection.getOutputStream());

					// The session duration is measured from the start of the request body.
					beginTimeMillis = System.currentTimeMillis();

					if (oRequest instanceof String) {
						final byte[] b = ((String)oRequest).getBytes();
						out.write(b);
						numBytesSent = b.length;
					} else if (oRequest instanceof Vector) {
						final Vector<?> vRequest = (Vector<?>)oRequest;
						final InputStreamEnumerator enumerator = new InputStreamEnumerator(vRequest);
						// The total is computed only for the log line and is not sent as a header.
						final long lNumBytes = enumerator.getTotalBytes();
						System.out.println("sendHttp(): numBytes=" + lNumBytes);
						in = new SequenceInputStream(enumerator);
						final byte[] buffer = new byte[8192];
						int bytesRead;
						while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
							out.write(buffer, 0, bytesRead);
							numBytesSent += bytesRead;
						}
						in.close();
						in = null;
					}

					out.flush();
					out.close();
					out = null;

					// The POST status is read here, after the body is complete; the response check
					// below depends on it.
					result.statusCode = connection.getResponseCode();
					result.statusMessage = connection.getResponseMessage();
				}

				// A POST reads its body only on status 200; a GET always reads, and the status
				// code is filled in afterwards.
				if (result.statusCode == 200 || "GET".equals(connection.getRequestMethod())) {
					in = new BufferedInputStream(connection.getInputStream());
					// When sUploadFile names a file, the response body is written there, replacing
					// its content, and result.response stays unset.
					if (sUploadFile != null && sUploadFile.trim().length() > 0) {
						final FileOutputStream fileOut = new FileOutputStream(sUploadFile, false);
						out = new BufferedOutputStream(fileOut, 8192);
						final byte[] buffer = new byte[8192];
						int bytesRead;
						while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
							out.write(buffer, 0, bytesRead);
							numBytesReceived += bytesRead;
						}
						out.flush();
						out.close();
						out = null;
					} else {
						// Text replies are decoded with the default charset; numBytesReceived then
						// counts characters, not bytes.
						reader = new InputStreamReader(in);

						writer = new CharArrayWriter(8192);
						final char[] buffer = new char[8192];
						int charsRead;
						while ((charsRead = reader.read(buffer, 0, buffer.length)) > 0) {
							writer.write(buffer, 0, charsRead);
							numBytesReceived += charsRead;
						}
						writer.flush();

						result.response = writer.toString();
						writer.close();
						writer = null;

						reader.close();
						reader = null;
					}

					in.close();
					in = null;

					System.out.println("sendHttp(): response.length=" + String.valueOf(connection.getContentLength()));
					System.out.println("sendHttp(): content: " + connection.getContentType());
					System.out.println("sendHttp(): sResponse=" + result.response);

					if ("GET".equals(connection.getRequestMethod())) {
						result.statusCode = connection.getResponseCode();
						result.statusMessage = connection.getResponseMessage();
					}
				} else {
					System.out.println("sendHttp(): Error: " + result.getStatusString());
				}

				// Totals are added only on success; a thrown exception skips this.
				data.totalBytesSent += numBytesSent;
				data.totalBytesReceived += numBytesReceived;

			} catch (Exception e) {

				// The error stream is read only to print the server's error text; it does not
				// change the result because the exception is rethrown.
				InputStream errorStream = (connection != null)? connection.getErrorStream() : null;
				if (errorStream != null) {
					final InputStream errorIn = new BufferedInputStream(errorStream);
					ByteArrayOutputStream errorOut = new ByteArrayOutputStream(8192);

					byte[] buffer = new byte[8192];
					int bytesRead;

					while ((bytesRead = errorIn.read(buffer, 0, buffer.length)) > 0) {
						errorOut.write(buffer, 0, bytesRead);
					}
					errorOut.flush();
					byte[] errorBytes = errorOut.toByteArray();
					String errorText = new String(errorBytes);
					System.out.println("sendHttp() Got Exception: " + e.toString() + "\n" + errorText);
					errorOut.close();
					errorIn.close();
				}

				// Socket, socket-timeout and connect-timeout exceptions all count as timeouts in
				// the application's statistics.
				boolean bTimeoutException = (
						(e instanceof SocketException) ||
								(e instanceof SocketTimeoutException) ||
								(e instanceof ConnectTimeoutException)
				);

				if (bTimeoutException) {
					ApplicationData appData = this.app.getData();
					appData.totalHttpTimeouts++;
				}

				e.printStackTrace();
				throw e;

			} finally {
				// For a POST the duration starts when the body starts; for a GET it includes
				// connection setup.
				final long milliseconds = System.currentTimeMillis() - beginTimeMillis;
				result.setSessionDuration(milliseconds);

				System.out.println("sendHttp(): HTTP status: " + result.getStatusString() + ", duration=" + EcUtil.valueOf(milliseconds / 1000) + "." + EcUtil.valueOf(milliseconds % 1000) + " seconds");

				if (writer != null) {
					writer.close();
					writer = null;
				}

				if (reader != null) {
					reader.close();
					reader = null;
				}

				if (out != null) {
					out.close();
					out = null;
				}

				if (in != null) {
					in.close();
					in = null;
				}

				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}

		} else {
			// No request is made when there is no connected network.
			result.statusCode = statusCode;
		}

		return result;
	}

	//==========================
	@Override public boolean hasGPS() {
	//==========================

		return ((Application)app).getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.location.gps");
	}

	//==========================
	@Override public IGPS getGPS() {
	//==========================

		if (gps == null) {
			// Created on first use and reused afterwards.
			gps = new GPSAndroid(this.app);
		}

		return gps;
	}

	//==========================
	@Override public boolean hasCamera() {
	//==========================

		return ((Application)app).getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera");
	}

	//==========================
	public void capturePhoto(final String photoFileName, final Activity activity) {
	//==========================

		if (activity != null) {
			// Nothing happens when the activity is null or the device has no camera feature.
			if (this.hasCamera()) {
				// Set before the launch and cleared when the result arrives in onCapturedPhoto.
				bDisplayingCamera = true;
				final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// The output location is only added when the photo directory exists; without it,
				// or when FileProvider rejects the file, the camera app is started with no output
				// extra.
				final IFile fileDirectory = (IFile)this.getPhotoDir();
				if (fileDirectory != null && fileDirectory.exists()) {
					// The file is shared with the camera app through the FileProvider.
					File file = new File(fileDirectory.getAbsolutePath(), photoFileName);

					try {
						intent.putExtra("output",
								FileProvider.getUriForFile((Context) app, "com.vallaria.mobile.fileprovider", file));
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} catch (IllegalArgumentException e) {
						EcUtil.println("AndroidDevice.capturePhoto(): File cannot be shared: " + file.toString());
					}
				}

				// Checks that some app can handle the intent before starting it; otherwise the
				// user is told no camera app is installed.
				if (intent.resolveActivity(activity.getPackageManager()) != null) {
					activity.startActivityForResult(intent, AndroidDevice.REQUEST_CODE_CAPTURE_PHOTO);
				} else {
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(activity, "No camera app installed", duration);
					toast.show();
				}
			}
		}
	}

	//==========================
	public File locateCapturedPhotoFile(Intent intent, String photoFileName) {
		// Lookup order: the path of the URI returned in the intent, then that file name in the
		// photo directory, then photoFileName in the photo directory. The result may still not
		// exist, or be null when no directory is available.
		File photoFile = null;

		IFile fileDirectory = (IFile)getPhotoDir();
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String path = uri.getPath();
				if (path != null) {
					photoFile = new File(path);

					if (!photoFile.exists() && (fileDirectory != null) && fileDirectory.exists()) {
						// The file is not at the path given by the URI; look for it by name in the photo directory.
						photoFile = new File(fileDirectory.getAbsolutePath(), photoFile.getName());
					}
				}
			}
		}

		if ((photoFile == null) || !photoFile.exists()) {
			// Fall back to the expected file name in the photo directory.
			if ((fileDirectory != null) && fileDirectory.exists()) {
				photoFile = new File(fileDirectory.getAbsolutePath(), photoFileName);
			}
		}

		return photoFile;
	}

	//==========================
	public java.net.URI onCapturedPhoto(final int requestCode,
	//==========================
										final int resultCode,
										final Intent data,
										final String photoFileName,
										final String base64FileName) {
		java.net.URI returnValue = null;

		// Only the photo request code is handled; any other code returns null and leaves
		// bDisplayingCamera as it is.
		if (requestCode == AndroidDevice.REQUEST_CODE_CAPTURE_PHOTO) {
			bDisplayingCamera = false;
			if (resultCode == Activity.RESULT_OK) {
				File photoFile = null;
				Bitmap rotatedBitmap = null;
				Base64OutputStream base64OutputStream = null;

				try {
					IFile fileDirectory = (IFile)getPhotoDir();

					// The located photo is scaled to a canvas of 320 times the scale from
					// parameter 103, or 320 when that parameter is 0 or less; for a scale of 2 the
					// longer side is sampled toward 640 pixels.
					photoFile = locateCapturedPhotoFile(data, photoFileName);

					if (photoFile != null) {
						final int iPhotoScale = ParameterSet.getInt(103);
						final int iScale = (iPhotoScale > 0)? iPhotoScale : 1;
						final int iCanvasSize = 320 * iScale;
						rotatedBitmap = scaleImage(photoFile, iCanvasSize, true, false);
					}

					if ((rotatedBitmap != null) && (fileDirectory != null) && fileDirectory.exists() &&
							!EcUtil.isNullEmpty(base64FileName)) {

						final File base64File = new File(fileDirectory.getAbsolutePath(), base64FileName);
						base64OutputStream = new Base64OutputStream(new FileOutputStream(base64File), 0);

						// The bitmap is written as JPEG at quality 50 through a base64 encoder
						// into base64FileName, and its file URI is returned only when compress
						// succeeds.
						if (rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, base64OutputStream)) {
							returnValue = EcUtil.getFileURI(base64File.getAbsolutePath(), true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (base64OutputStream != null) {
						try {
							base64OutputStream.flush();
							base64OutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (rotatedBitmap != null) {
						rotatedBitmap.recycle();
					}

					// The original photo is deleted in every case where it exists, including when
					// scaling or encoding failed, so only the base64 file remains.
					if (photoFile != null && photoFile.exists()) {
						System.out.println("photoFile="+photoFile.getPath());
						photoFile.delete();
					}

				}
			}
		}

		return returnValue;
	}

	//==========================
	public Bitmap scaleImage(final File file,
	//==========================
							 final int canvasLength,
							 final boolean rotate,
							 final boolean base64) {
	//==========================

		Bitmap rotatedBitmap = null;
		InputStream in = null;

		// Decoding happens twice: first only the bounds are read to choose a sample size, then the
		// file is opened again, because the first pass consumed the stream.
		if (file != null && file.exists()) {
			try {
				in = new FileInputStream(file);
				// With base64 true the file holds base64 text and is decoded on the fly before
				// image decoding.
				if (base64) {
					in = new Base64InputStream(in, 0);
				}

				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, o);
				in.close();

				// Example: a 4000 x 3000 image with a canvas of 640 gives 4000 / 640 = 6.25,
				// rounded to a sample size of 6 requested from the decoder.
				int imageScale = Math.round((float)Math.max(o.outWidth, o.outHeight) / (float)canvasLength);
				o.inSampleSize = imageScale;
				o.inJustDecodeBounds = false;

				in = new FileInputStream(file);
				if (base64) {
					in = new Base64InputStream(in, 0);
				}

				rotatedBitmap = BitmapFactory.decodeStream(in, null, o);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Only done when decoding produced a bitmap; any failure here keeps the unrotated bitmap.
		if (rotatedBitmap != null && rotate) {

			// The orientation of the image is read from the EXIF data of the original file.
			try {
				Bitmap originalBitmap = rotatedBitmap;
				int orientation = 0;

				if (file != null) {
					// Only the three rotation tags turn the image; every other orientation value,
					// including mirrored ones, leaves it as is.
					ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
					int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					switch (exifOrientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							orientation = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							orientation = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							orientation = 270;
							break;
						default:
							break;
					}
				}

				// createBitmap with the rotation matrix returns a new bitmap; if it throws, the
				// unrotated bitmap is kept.
				if (orientation != 0) {
					try {
						Matrix matrix = new Matrix();
						matrix.postRotate(orientation);
						int imageWidth = originalBitmap.getWidth();
						int imageHeight = originalBitmap.getHeight();
						rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, imageWidth, imageHeight, matrix, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The unrotated bitmap is recycled only when a new one replaced it, so the
				// returned bitmap is never recycled here.
				if (originalBitmap != rotatedBitmap) {
					originalBitmap.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return rotatedBitmap;
	}

	//==========================
	@Override public void createBarcodeReader() {
	//==========================
		if (barcodeReader == null) {
			// Chosen once and cached: the manufacturer must contain the vendor name and the
			// upper-cased model must start with one of the three listed prefixes to use the
			// DataWedge reader; every other device gets ScanMagicBarcodeReader.
			boolean bFoundDataWedge = false;

			String manufacturer = getManufacturer();
			if (manufacturer != null && manufacturer.toUpperCase().contains("MOTOROLA")) {
				String model = getModel();
				if (model != null) {
					model = model.toUpperCase(Locale.US);
					bFoundDataWedge = (
							model.startsWith("TC55") ||
							model.startsWith("MC67") ||
							model.startsWith("MC40")
					);
				}
			}

			if (bFoundDataWedge) {
				barcodeReader = new MotorolaDataWedgeBarcodeReader(app);
			} else {
				barcodeReader = new ScanMagicBarcodeReader(app);
			}
		}
	}

	//==========================
	@Override public boolean hasBarcodeReader() {
	//==========================

		return true;
	}

	//==========================
	@Override public IBarcodeReader getBarcodeReader() {
	//==========================

		this.createBarcodeReader();

		return this.barcodeReader;
	}

	//==========================
	public void readBarcodeWithCamera(Activity activity) {
	//==========================

		if (this.hasBarcodeReader()) {
			final IBarcodeReader barcodeReader = this.getBarcodeReader();
			// A DataWedge reader scans through its own hardware and the method returns without
			// opening the camera; any other reader falls through to the camera path.
			if (barcodeReader instanceof MotorolaDataWedgeBarcodeReader) {
				try {
					barcodeReader.scan();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return;
			}
		}

		// Nothing happens without a camera; otherwise the flag is set and cleared later by
		// onScanResult.
		if (this.hasCamera()) {
			bDisplayingCamera = true;

			ApplicationData data = this.app.getData();
			// When the data says so, scanning uses ScanditBarcodeActivity with request code 23716;
			// otherwise the ZXing integrator starts a scan without saving history.
			if (data.useScandit()) {
				Intent intent = new Intent(((Application)app).getApplicationContext(), ScanditBarcodeActivity.class);
				activity.startActivityForResult(intent, 23716);
			} else {
				try {
					// A SecurityException from the default launch is retried with the target list
					// limited to two named scanner packages.
					IntentIntegrator integrator = new IntentIntegrator(activity);
					integrator.addExtra("SAVE_HISTORY", false);
					integrator.initiateScan();
				} catch (SecurityException e) {
					IntentIntegrator integrator = new IntentIntegrator(activity);

					// Fall back to explicitly named ZXing scanner apps.
					integrator.setTargetApplications(
							Collections.unmodifiableList(
									Arrays.asList(
											"com.srowen.bs.android",
											"com.google.zxing.client.android"
									)
							)
					);

					integrator.addExtra("SAVE_HISTORY", false);
					integrator.initiateScan();
				}
			}
		}
	}

	//==========================
	public boolean onScanResult(int requestCode, int resultCode, Intent intent, IBarcodeListener listener) {
	//==========================
		boolean bReturn = false;

		// 23716 is the request code of the Scandit scan activity.
		if (requestCode == IntentIntegrator.REQUEST_CODE || requestCode == 23716) {
			// Returns true when the request code belongs to one of the two scan paths, whatever
			// the result, so the caller can tell the result was consumed.
			bReturn = true;
		}

		String obarcode = null;
		// Cleared for every result passed here, even for request codes of other activities.
		AndroidDevice.bDisplayingCamera = false;

		// Scan activity results carry the text in "barcodeData"; ZXing results are parsed by the
		// integrator.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 23716) {
				if (intent != null) {
					obarcode = intent.getStringExtra("barcodeData");
				}

			} else if (requestCode == IntentIntegrator.REQUEST_CODE) {
				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
				if (result != null) {
					obarcode = result.getContents();
				}
			}

			if (obarcode != null && obarcode.length() > 0 && listener != null) {
				// Strip ASCII control characters from the scanned data.
				final int requiresRemoveASCIIControlCharacters = ParameterSet.getInt(166);
				// Stripping happens only when parameter 166 is above 0; the value is then trimmed.
				if (requiresRemoveASCIIControlCharacters > 0) {
					obarcode = EcUtil.stripAsciiControlChars(obarcode);
				}

				final String barcode = (obarcode != null)? obarcode.trim() : "";

				// With parameter 199 above 0, shorter barcodes are dropped without a failure
				// sound; for a minimum of 8, "1234567" is ignored and "12345678" reaches the
				// listener.
				final int iMinBarcodeLength = ParameterSet.getInt(199);
				if (iMinBarcodeLength > 0) {
					if (barcode.length() >= iMinBarcodeLength) {
						listener.onReadBarcode(barcode);
					}
				} else if (!EcUtil.isNullEmpty(barcode)) {
					listener.onReadBarcode(barcode);
				}

			} else {
				// An OK result with no barcode, an empty barcode or no listener counts as a failed
				// scan; the toast only appears when the listener is itself a Context.
				Context context = (listener instanceof Context)? (Context)listener : null;
				this.scanFailed(context);
			}
		} else if (resultCode != Activity.RESULT_CANCELED) {
			// A cancelled scan is silent; any other non-OK result counts as a failure.
			Context context = (listener instanceof Context)? (Context)listener : null;
			this.scanFailed(context);
		}

		return bReturn;
	}

	//==========================
	public void scanFailed(Context context) {
	//==========================

		this.playSound((String)app.getData().hNvConfig.get("MobileNvcfgSoundBarcodeScannerError"), 3);

		if (context != null) {
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, "Scan failed", duration);
			toast.show();
		}
	}

	//==========================
	public void disableBarcode(final boolean b) {
	//==========================

	}

	//==========================
	public void enableBarcode(final boolean b) {
	//==========================

	}

	//==========================
	@Override public int getPlatform() {
	//==========================

		return 1;
	}

	//==========================
	public void initSounds() {
	//==========================

		this.deinitSounds();

		// deinitSounds has just set hSounds to null, so a new map is always created here.
		if (hSounds == null) {
			hSounds = new Hashtable<>();
		}

		try {
			// At most two sounds play at once on the music stream; the pool is created before any
			// fallback is loaded because loadFallback uses it.
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);

			AssetManager assetManager = ((Application)app).getAssets();
			if (assetManager != null) {
				// Loads the five fallback sounds, values 0 to 4, that playFallback and beep
				// understand; a missing asset is skipped and that value will beep instead.
				loadFallback(assetManager, 0);
				loadFallback(assetManager, 1);
				loadFallback(assetManager, 2);
				loadFallback(assetManager, 3);
				loadFallback(assetManager, 4);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//==========================
	private boolean loadFallback(AssetManager assetManager, int fallbackValue) {
	//==========================
		boolean bReturn = false;

		String fileName;
		int soundID;

		// The asset name for the value comes from the application data; a null name loads nothing
		// and returns false.
		fileName = this.app.getData().getAlertFallback(fallbackValue);
		if (fileName != null) {
			AssetFileDescriptor afd = null;
			try {
				afd = assetManager.openFd(fileName);
				if (afd.getFileDescriptor().valid()) {
					soundID = soundPool.load(afd, 1);
					// Keyed by asset file name, which is how playFallback finds it; the descriptor
					// can be closed right after load.
					hSounds.put(fileName, new Integer(soundID));
					bReturn = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (afd != null) {
					try {
						afd.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return bReturn;
	}

	//==========================
	protected void deinitSounds() {
	//==========================

		if (soundPool != null) {
			if (hSounds != null) {
				// Each loaded sound is unloaded before the pool is released, and both references
				// are nulled so playFallback sees them as unavailable.
				for (int soundID : hSounds.values()) {
					soundPool.unload(soundID);
				}
			}

			soundPool.release();
			soundPool = null;
		}

		if (hSounds != null) {
			hSounds.clear();
			hSounds = null;
		}
	}

	//==========================
	@Override public void playSound(String sound, int fallbackValue) {
	//==========================

		boolean bDidPlay = false;

		// A named sound that cannot play, or an empty name, falls back to the numbered fallback
		// sound.
		if (!EcUtil.isNullEmpty(sound)) {
			bDidPlay = this.playSound(sound);
		}

		if (!bDidPlay) {
			this.playFallback(fallbackValue);
		}
	}

	//==========================
	protected boolean vibrate() {
	//==========================

		boolean bVibrated = false;

		try {
			AudioManager audioManager = (AudioManager)((Context)app).getSystemService(Context.AUDIO_SERVICE);
			// Vibrates for 500 ms only when the music stream volume is 0; callers then skip the
			// sound but still report it as played.
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
				Vibrator vibrator = (Vibrator)((Context)app).getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					vibrator.vibrate(500);
					bVibrated = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bVibrated;
	}

	//==========================
	protected boolean playSound(String fileName) {
	//==========================
		boolean returnValue = false;

		// Needs the sounds directory to be available, though the given name is used as a path of
		// its own.
		IFile sounds = getSoundsDir();
		if ((fileName != null) && sounds != null) {
			File playFile = new File(fileName);
			if (playFile.exists() && playFile.canRead()) {
				try {
					// MediaPlayer releases itself on completion; on a setup error it is released
					// here and the error rethrown, so the method returns false.
					if (!this.vibrate()) {
						MediaPlayer player = new MediaPlayer();
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						try {
							player.setDataSource(playFile.getAbsolutePath());
							player.prepare();
							player.start();
						} catch (Exception e) {
							player.release();
							throw e;
						}
					}

					returnValue = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return returnValue;
	}

	//==========================
	protected boolean playFallback(final int fallbackValue) {
	//==========================
		boolean bReturn = false;

		final String fileName = app.getData().getAlertFallback(fallbackValue);
		// Needs initSounds to have run and the fallback asset to have loaded; otherwise a
		// generated tone is played instead.
		if (hSounds != null && soundPool != null && fileName != null) {
			Integer integer = hSounds.get(fileName);
			if (integer != null) {
				// Plays at full volume on both channels with no loop and normal rate, unless the
				// device vibrated instead.
				if (!this.vibrate()) {
					soundPool.play(integer.intValue(), (float)1, (float)1, 1, 0, (float)1);
				}
				bReturn = true;
			}
		}

		if (!bReturn) {
			this.beep(fallbackValue);
		}

		return bReturn;
	}

	//==========================
	private void beep(final int fallbackValue) {
	//==========================

		try {
			// Created on first use at full volume on the music stream and reused afterwards.
			if (toneGenerator == null) {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
			}

			int tone;
			// Values 1 to 4 map to distinct tones; any other value, including 0, uses the plain
			// beep.
			switch (fallbackValue) {
				case 1:
					tone = ToneGenerator.TONE_PROP_PROMPT;
					break;

				case 2:
					tone = ToneGenerator.TONE_PROP_BEEP2;
					break;

				case 3:
					tone = ToneGenerator.TONE_PROP_NACK;
					break;

				case 4:
					tone = ToneGenerator.TONE_PROP_ACK;
					break;

				default:
					tone = ToneGenerator.TONE_PROP_BEEP;
					break;
			}

			// Each tone lasts 500 ms; any error is only printed.
			toneGenerator.startTone(tone, 500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
