/*
 * Shows a camera barcode scanner as a vertical layout and passes each decoded string to registered
 * IBarcodeListener objects. All instances share one lazily built DataCaptureContext, and init
 * attaches this reader's BarcodeCapture and the default camera to it. Callers use start to
 * re-attach the capture and turn the camera on, stop to disable it and turn the camera off, and
 * pause to disable recognition only. Scanner callbacks go to onBarcodeScanned, which forwards the
 * first new code to notifyBarcodeListeners. That method filters and trims the code, then calls the
 * listeners on the current Activity's UI thread.
 */
package com.vallaria.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ParameterSet;
import com.scandit.datacapture.barcode.capture.BarcodeCapture;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureListener;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSession;
import com.scandit.datacapture.barcode.capture.BarcodeCaptureSettings;
import com.scandit.datacapture.barcode.data.Barcode;
import com.scandit.datacapture.barcode.data.Symbology;
import com.scandit.datacapture.barcode.ui.overlay.BarcodeCaptureOverlay;
import com.scandit.datacapture.core.area.RectangularLocationSelection;
import com.scandit.datacapture.core.capture.DataCaptureContext;
import com.scandit.datacapture.core.capture.DataCaptureContextBuilder;
import com.scandit.datacapture.core.common.geometry.FloatWithUnit;
import com.scandit.datacapture.core.common.geometry.MeasureUnit;
import com.scandit.datacapture.core.common.geometry.SizeWithUnit;
import com.scandit.datacapture.core.data.FrameData;
import com.scandit.datacapture.core.source.Camera;
import com.scandit.datacapture.core.source.CameraSettings;
import com.scandit.datacapture.core.source.FrameSourceState;
import com.scandit.datacapture.core.time.TimeInterval;
import com.scandit.datacapture.core.ui.DataCaptureView;
import com.scandit.datacapture.core.ui.control.TorchSwitchControl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ScanditBarcodeReader extends LinearLayout implements IBarcodeReader, BarcodeCaptureListener
{
	public static final int SCANDIT_SCAN_REQUEST = 23716;

	public static final int DEFAULT_HEIGHT = 200;

    /**
     * Static, so every reader shares it; it is built on the first getDataCaptureContext call and
     * reused after that.
     */
    private static DataCaptureContext dataCaptureContext = null;
    private Camera camera;
    private BarcodeCapture barcodeCapture;
    /**
     * Created near the end of init, so listeners can only be added once a constructor has run
     * init.
     */
    private ArrayList<IBarcodeListener> barcodeListeners;
    private BarcodeCaptureSettings settings = null;

    /**
     * Builds the context only once and returns the cached one afterwards. The device name joins
     * website, driver code and device ID with colons, so WebSite "a", DriverCode "7" and an empty
     * ID give "a:7:unknown_device". The last-used time is stamped here only when the context is
     * first built.
     */
    protected static DataCaptureContext getDataCaptureContext() {

		if (dataCaptureContext == null) {

			DataCaptureContextBuilder builder = DataCaptureContext.builder("YOUR_SCANDIT_LICENSE_KEY");
			ApplicationData appData = ApplicationData.app.getData();
			String DeviceID = ApplicationData.app.getDevice().getDeviceID();

			String deviceName = appData.WebSite + ":" + appData.DriverCode + ":" + (EcUtil.isNullEmpty(DeviceID) ? "unknown_device" : DeviceID);
			builder.deviceName(deviceName);

			dataCaptureContext = builder.build();

			appData.scanditLastUsedDate = EcUtil.currentTimeMillis ();
		}

		return dataCaptureContext;
	}

	/**
	 * Reads from the static context, so it must be called after getDataCaptureContext has run, for
	 * example after any reader was constructed.
	 */
	public static String getScanditDeviceID () {
		return dataCaptureContext.DEVICE_ID;
	}

	public ScanditBarcodeReader(Context context, BarcodeCaptureSettings settings) {

        super(context);

        setOrientation(VERTICAL);
        ScanditBarcodeReader.this.settings = settings;
		init(context, ScanditBarcodeReader.this.settings);
    }

    /**
     * The listener is added after init because init creates the listener list; a null listener is
     * ignored.
     */
    public ScanditBarcodeReader(Context context, BarcodeCaptureSettings settings, IBarcodeListener listener) {

		this (context, settings);

		addBarcodeListener (listener);
	}

    public ScanditBarcodeReader(Context context) {

        super(context);

		settings = getDefaultSettings();
        init (context, settings);
    }

	/**
	 * The attributes are not read; a reader inflated from layout always gets the default settings.
	 */
	public ScanditBarcodeReader(Context context, AttributeSet attrs) {

		this (context, getDefaultSettings());
	}

	protected void init (Context context, BarcodeCaptureSettings settings) {

        // Called for its side effect, because the following lines use the static field directly
        // rather than the return value.
        getDataCaptureContext();

        // The context is shared, so capture modes left by an earlier reader are removed before
        // this reader's capture is created on it.
        dataCaptureContext.removeAllModes();

        barcodeCapture = BarcodeCapture.forDataCaptureContext(dataCaptureContext, settings);
        barcodeCapture.addListener(ScanditBarcodeReader.this);
        
        // The default camera gets the recommended capture settings and becomes the frame source;
        // start is what switches it on.
        camera = Camera.getDefaultCamera();
        CameraSettings cameraSettings = BarcodeCapture.createRecommendedCameraSettings();
        camera.applySettings(cameraSettings);
        dataCaptureContext.setFrameSource(camera, null);

		DataCaptureView view = DataCaptureView.newInstance(context, dataCaptureContext);

		// Add a barcode capture overlay to the DataCaptureView.
        BarcodeCaptureOverlay overlay = BarcodeCaptureOverlay.newInstance(barcodeCapture, view);
        overlay.setShouldShowScanAreaGuides(true);
		view.addOverlay(overlay);

        view.addControl (new TorchSwitchControl (context));

		addView(view);

		barcodeListeners = new ArrayList<>();

		ApplicationData.app.getData().scanditLastUsedDate = EcUtil.currentTimeMillis ();
	}

	/**
	 * Enables seven symbologies and full ASCII for Code 39. It applies length limits only when
	 * parameter 125 is at least 5, then sets the scan area. The duplicate filter stops the same
	 * code from being reported again within 4000 ms.
	 */
	public static BarcodeCaptureSettings getDefaultSettings () {

        BarcodeCaptureSettings settings = new BarcodeCaptureSettings();

        settings.enableSymbology(Symbology.EAN13_UPCA, true);
        settings.enableSymbology(Symbology.CODE39, true);
        settings.enableSymbology(Symbology.CODE128, true);
        settings.enableSymbology(Symbology.INTERLEAVED_TWO_OF_FIVE, true);
        settings.enableSymbology(Symbology.CODE93, true);
        settings.enableSymbology(Symbology.QR, true);
		settings.enableSymbology(Symbology.PDF417, true);

		settings.getSymbologySettings(Symbology.CODE39).setExtensionEnabled("full_ascii", true);

        int maxBarcodeLength = ParameterSet.getInt(125);

        if (maxBarcodeLength >= 5) {

			setBarcodeLength(settings, Symbology.CODE39, maxBarcodeLength);
			setBarcodeLength(settings, Symbology.INTERLEAVED_TWO_OF_FIVE, maxBarcodeLength);
			setBarcodeLength(settings, Symbology.CODE128, maxBarcodeLength);
		}

        setScanningArea (settings);

		settings.setCodeDuplicateFilter(TimeInterval.millis(4000L));

		return settings;
	}

	/**
	 * Clamps the requested maximum to a ceiling for each symbology, then allows every symbol count
	 * from that symbology's minimum up to the clamped maximum. For example, CODE128 with 60
	 * becomes 4..50, and CODE39 with 30 becomes 3..30. Any symbology not listed gets minimum 0, so
	 * nothing is set for it.
	 */
	public static void setBarcodeLength(BarcodeCaptureSettings settings, Symbology symbology, int maxBarcodeLength) {

		if (maxBarcodeLength >= 5) {

			try {

				int absoluteMaxBarcodeLength = 0;
				int minBarcodeLength = 5;

				if (symbology == Symbology.CODABAR) {
					absoluteMaxBarcodeLength = 34;
				} else if (symbology == Symbology.CODE39) {
					absoluteMaxBarcodeLength = 40;
					minBarcodeLength = 3;
				} else if (symbology == Symbology.CODE93) {
					absoluteMaxBarcodeLength = 40;
				} else if (symbology == Symbology.INTERLEAVED_TWO_OF_FIVE) {
					absoluteMaxBarcodeLength = 50;
					minBarcodeLength = 4;
				} else if (symbology == Symbology.CODE128) {
					absoluteMaxBarcodeLength = 50;
					minBarcodeLength = 4;
				} else {
					minBarcodeLength = 0;
				}

				maxBarcodeLength = Math.min(maxBarcodeLength, absoluteMaxBarcodeLength);

				// Skips the update when the range would be empty, as when the clamped maximum is
				// below the minimum.
				if (minBarcodeLength > 0 && minBarcodeLength <= maxBarcodeLength) {

					HashSet<Short> activeSymbolCounts = new HashSet<>();

					for (int i = minBarcodeLength; i <= maxBarcodeLength; i++) {
						activeSymbolCounts.add((short) i);
					}

					settings.getSymbologySettings(symbology).setActiveSymbolCounts(activeSymbolCounts);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Recomputes the area on the settings object this reader was created with.
	 */
	public void setScanningArea () {

		setScanningArea (settings);
	}

	/**
	 * The default area is the full width and 100 dip high. Only in landscape, and only when
	 * parameter 125 is below 20, is the width cut to 80%. So landscape with 12 gives 0.8, and
	 * portrait keeps 1.0. If the current state is not an Activity, the defaults are used.
	 */
	public static void setScanningArea (BarcodeCaptureSettings settings) {

		if (settings != null) {

			FloatWithUnit scanningAreaWidth = new FloatWithUnit ((float)1.0, MeasureUnit.FRACTION);
			FloatWithUnit scanningAreaHeight = new FloatWithUnit ((float)100.0, MeasureUnit.DIP);
			IState currentState = ApplicationData.app.getCurrentState ();

			if (currentState instanceof Activity) {

				Activity activity = (Activity) currentState;
				Configuration configuration = activity.getResources().getConfiguration();

				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {

					int maxBarcodeLength = ParameterSet.getInt(125);
					boolean bSetWidth = (maxBarcodeLength < 20);

					if (bSetWidth) {
						scanningAreaWidth = new FloatWithUnit((float) 0.8, MeasureUnit.FRACTION);
					}
				}
			}

			RectangularLocationSelection rls = RectangularLocationSelection.withSize(new SizeWithUnit(scanningAreaWidth, scanningAreaHeight));
			settings.setLocationSelection(rls);
		}
	}

	// Start scanning.
	public void start () {

		// The context is shared, so this reader's capture is attached to it again before it is
		// enabled.
		dataCaptureContext.removeAllModes();
		dataCaptureContext.addMode(barcodeCapture);
		barcodeCapture.setEnabled(true);
	    // Turns the camera on last, so frames arrive only after the capture is attached and
	    // enabled.
	    camera.switchToDesiredState(FrameSourceState.ON, null);
		ApplicationData.app.getData().scanditLastUsedDate = EcUtil.currentTimeMillis ();
	}

	// Stop scanning and turn the camera off.
	public void stop () {

		barcodeCapture.setEnabled(false);
		camera.switchToDesiredState(FrameSourceState.OFF, null);
	}

	/**
	 * Only recognition is disabled; the camera stays in its current state, so start can resume
	 * without a camera restart.
	 */
	public void pause () {

		barcodeCapture.setEnabled(false);
	}

	// IBarcodeReader
	public boolean enable () throws Exception {

		return true;
	}

	// IBarcodeReader
	public boolean disable () throws Exception {

		// Fixed result; the capture stays as it is.
		return false;
	}

	// IBarcodeReader
	public boolean isEnabled () {

		return true;
	}

	// IBarcodeReader
	public String scan () throws Exception {

		// Results are delivered only through listeners, so a blocking scan call is refused.
		throw new UnsupportedOperationException ();
	}

	// IBarcodeReader
	public boolean isAttached () throws Exception {

		return true;
	}

	// IBarcodeReader
	public void addBarcodeListener (IBarcodeListener barcodeListener) {

		// Ignores nulls and duplicates, so each listener is notified at most once per code.
		if (barcodeListener != null && ! barcodeListeners.contains (barcodeListener)) {
			barcodeListeners.add (barcodeListener);
		}
	}

	// IBarcodeReader
	public void removeBarcodeListener (IBarcodeListener barcodeListener) {

		if (barcodeListener != null && barcodeListeners.contains (barcodeListener)) {

			barcodeListeners.remove (barcodeListener);
		}
	}

	// IBarcodeReader
	public void notifyBarcodeListeners (String barcode) {

		// Runs in order: an optional control-character strip when parameter 166 is positive, a
		// trim, then a minimum-length check against parameter 199. For example, with minimum 6 the
		// code "12345" is emptied and no listener is called.
		if (! EcUtil.isNullEmpty (barcode)) {

			if(ParameterSet.getInt(166) > 0) {
				barcode = EcUtil.stripAsciiControlChars(barcode);
			}

			barcode = (barcode != null) ? barcode.trim() : "";

			int barcodeMinLen = ParameterSet.getInt(199);

			if (barcodeMinLen > 0 && barcode.length() < barcodeMinLen) {
				barcode = "";
			}

			if (! EcUtil.isNullEmpty (barcode)) {

				// A final copy is needed so that the Runnable can capture the value.
				String _barcode = barcode;

				Runnable notifier = new Runnable() {

					@Override
					public void run() {

						// Runs on the UI thread, so listeners may update views directly.
						for (int i = 0; i < barcodeListeners.size(); i++) {
							barcodeListeners.get(i).onReadBarcode(_barcode);
						}
					}
				};

				IState currentState = ApplicationData.app.getCurrentState();

				// When the current state is not an Activity, there is no UI thread to post to and
				// the code is dropped.
				if(currentState instanceof Activity) {
					((Activity) currentState).runOnUiThread(notifier);
				}
			}
		}
	}

	@Override
	public void onBarcodeScanned(BarcodeCapture barcodeCapture, BarcodeCaptureSession session, FrameData data) {

		ApplicationData.app.getData().scanditLastUsedDate = EcUtil.currentTimeMillis ();
		List<Barcode> newlyRecognizedBarcodes = session.get_newlyRecognizedBarcodes();

		if (newlyRecognizedBarcodes != null && newlyRecognizedBarcodes.size() > 0) {

			// Only the first newly recognized barcode of a callback is forwarded; others seen in
			// the same frame are not reported.
			Barcode barcode = newlyRecognizedBarcodes.get(0);
			String barcodeData = barcode.getData();

			if (barcodeData != null && ! EcUtil.isNullEmpty(barcodeData)) {
				if (barcodeListeners != null)
					notifyBarcodeListeners(barcodeData);
			}
		}
	}

	/**
	 * Required by BarcodeCaptureListener; no action is needed on session updates or observation
	 * changes.
	 */
	@Override
	public void onSessionUpdated(BarcodeCapture barcodeCapture, BarcodeCaptureSession barcodeCaptureSession, FrameData frameData) {

	}

	@Override
	public void onObservationStarted(BarcodeCapture barcodeCapture) {

	}

	@Override
	public void onObservationStopped(BarcodeCapture barcodeCapture) {

	}
}
