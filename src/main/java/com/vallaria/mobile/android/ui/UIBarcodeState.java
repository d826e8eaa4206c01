package com.vallaria.mobile.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallaria.mobile.IBarcodeListener;
import com.vallaria.mobile.IBarcodeReader;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.android.ScanditBarcodeReader;
import com.vallaria.mobile.ui.ICanReadBarcodeWithCamera;

/**
 * Registers itself as a barcode listener only between enterState and exitState. It also manages an
 * optional embedded Scandit view, the camera permission flow and keyboard-wedge scans that end
 * with a line terminator.
 */
public abstract class UIBarcodeState extends UIActivityState implements IBarcodeListener, ICanReadBarcodeWithCamera {

	protected ScanditBarcodeReader embeddedScandit;

	@Override
	protected void onResume() {
		super.onResume();
		
		// Only a visible view is restarted, so a hidden scanner stays off across resume.
		if (embeddedScandit != null &&
			embeddedScandit.getVisibility() == View.VISIBLE) {
			embeddedScandit.start();
		}		
	}
	
    @Override
    protected void onPause() {
    	// Stopped before the parent pauses, so the camera does not keep running while paused.
    	if (embeddedScandit != null) {
    		embeddedScandit.stop();
    	}
    	super.onPause();
    }
    
	@Override
	protected void onStop() {
		// skip the parent's stop handling while the camera is showing
		super.onStop(!AndroidDevice.bDisplayingCamera);
	}
	
    @Override
	public void onUserLeaveHint () {
		// Similar to OnPause(). It is called when the home button is pressed too. 
		// The difference is that it does not get called when a previously started activity appears in front of the current activity; i.e. 
		// if you have never started another activity from this one, it is called when you leave the app, but if you did start another activity, 
		// it does not get called. Whereas onPause() would be called.
    	if (! AndroidDevice.bDisplayingCamera) {
    		super.onUserLeaveHint();
    	}
	}	
	
	protected void onDestroy() {
		
		if (AndroidDevice.bDisplayingCamera) {
			// request codes of the scandit and zxing camera activities
			finishActivity(app.getData().useScandit() ? 23716 : 49374);
		}
		
		super.onDestroy();
	}	
	
	@Override
	public void enterState(Object stateConfig) {
		
		super.enterState(stateConfig);
		
		IDevice device = this.app.getDevice();
		if (device.hasBarcodeReader()) {
			
			IBarcodeReader barcodeReader = device.getBarcodeReader();
			if (barcodeReader != null) {
				// Must stay paired with removeBarcodeListener in exitState, or a left state keeps
				// receiving scans.
				barcodeReader.addBarcodeListener( this );
			}
		}//have bc
	}
	
	@Override
	public Object exitState() {
		
		IDevice device = this.app.getDevice();
		if (device.hasBarcodeReader()) {
			
			IBarcodeReader barcodeReader = device.getBarcodeReader();
			if (barcodeReader != null) {
				barcodeReader.removeBarcodeListener( this );
			}
		}//have bc
		
		return super.exitState();
	}
	
    protected void initScanButtonDefault(int btnID, final int layoutID) {

    	Button btn = (Button) findViewById(btnID);
    	
    	if (btn != null) {
    		btn.setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View view) {
    		    	// The view must be created before the press is handled. Otherwise
    		    	// scanButtonPressed sees a null embeddedScandit and falls back to the camera
    		    	// activity.
    		    	initEmbeddedScandit(layoutID);
    		    	scanButtonPressed();
    		    }
    		});    		
    	}
    
    }
    
    // fixed height (in dp) for the embedded scandit view
    private static final int SCANDIT_EMBEDDED_HEIGHT = 200;
    protected void initEmbeddedScandit(int layoutID) {
		if (app.getData().useScandit()) {

			LinearLayout layout = ((LinearLayout) findViewById(layoutID));
    		// Created at most once and inserted at the top of the layout. It starts GONE so the
    		// first press's toggle shows and starts it.
    		if (embeddedScandit == null && layout != null ) {
    			
    			embeddedScandit = new ScanditBarcodeReader(UIBarcodeState.this, ScanditBarcodeReader.getDefaultSettings(), this);
    			embeddedScandit.setVisibility(View.GONE);
    			embeddedScandit.setPadding (0, 0, 0, 10); 
    			
    			float scale = getResources().getDisplayMetrics().density;
    			// 200 dp at density 2.0 gives 400 px, and at 1.5 gives 300 px.
    			int pixelHeight = (int) (SCANDIT_EMBEDDED_HEIGHT * scale);

    			layout.addView(embeddedScandit, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pixelHeight));
    		}
		}    		
    }
    
    protected void hideEmbeddedScandit() {
		if (embeddedScandit != null && embeddedScandit.getVisibility() == View.VISIBLE) {
			embeddedScandit.stop();
			embeddedScandit.setVisibility(View.GONE);
		}
    }
    
    protected void scanButtonPressed() {
    	
    	// 4: embedded scandit, 2: camera activity
    	int permissionRequest = 4;
    	
		// The request code doubles as the scan mode, so the permission callback can resume the
		// same mode.
		if (!app.getData().useScandit() || embeddedScandit == null) {
			permissionRequest = 2;	
		}
		
		// When permission is not yet granted, the read resumes in onRequestPermissionsResult with
		// the same code.
		if (EcMobileAndroid.checkPermission(this, Manifest.permission.CAMERA, permissionRequest, "ecMobile needs to use the camera to scan barcodes")) {
			readBarcodeWithCamera(permissionRequest);
		}
    }	
    
    public void readBarcodeWithCamera() {
    	
		if (EcMobileAndroid.checkPermission(this, Manifest.permission.CAMERA, 2, "ecMobile needs to use the camera to scan barcodes")) {
			readBarcodeWithCamera(2);
		}
    }
    
    private void readBarcodeWithCamera(int permissionRequest) {
		switch(permissionRequest) {
		case 2: {
			((AndroidDevice) app.getDevice()).readBarcodeWithCamera(this);						
		}
		break;
		case 4: {
			// toggle the embedded scanner
			if (embeddedScandit.getVisibility() != View.GONE) {
				embeddedScandit.stop();
				embeddedScandit.setVisibility(View.GONE);
			}
			else {
    			embeddedScandit.setVisibility(View.VISIBLE);
				embeddedScandit.start();				
			}		
		}
		break;
		}
    }
    
    // default behavior, should be overriden
    protected boolean canAcceptBarcode() {
    	return canAcceptBarcode(true);
    }
    
    protected boolean canAcceptBarcode(boolean bPlayErrorSound) {
    	
    	// Scans are refused while a dialog is shown, with an optional error sound taken from the
    	// config.
    	if (((EcMobileAndroid)app).getDialogManager().displayingDialog()) {
        	if (bPlayErrorSound) {
        		String wav = (String) app.getData().hNvConfig.get("MobileNvcfgSoundBarcodeScannerError");
        		app.getDevice().playSound(wav, AudioManager.STREAM_MUSIC);
        	}
        	return false;
    	}
    	
    	return true;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        ((AndroidDevice) app.getDevice()).onScanResult(requestCode, resultCode, data, this);
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		if (requestCode == 2 ||
			requestCode == 4) {
			// Only one permission is requested, so only the first result is checked.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				readBarcodeWithCamera(requestCode);
			}
		}
	}	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		// scanner trigger key
		case KeyEvent.KEYCODE_CAMERA:
			readBarcodeWithCamera();
			return true;
		case 129: // toggles the soft keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			// these flags have no meaning for us
		    imm.toggleSoftInput(0, 0);

			// Returns false so the key is not consumed after toggling the keyboard.
			return false;
		}
		
		return super.onKeyUp(keyCode, event);
	}	    
	
	public void treatCarriageReturnAsScan(TextView tv) {
		treatCarriageReturnAsScan(tv, this);
	}
	
	public static void treatCarriageReturnAsScan(final TextView tv, final IBarcodeListener listener) {
		
		// With a null listener, no listeners are installed on the field.
		if (listener == null) {
			// do nothing
			return;
		}
		
		tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionCode, KeyEvent event) {
				// Both down and up of Enter are consumed so the field never handles them, but the
				// read fires on up only, giving one scan per keystroke.
				if (listener != null && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) { 
					
					if (event.getAction() == KeyEvent.ACTION_UP) {
						listener.onReadBarcode(tv.getText().toString());
					}
					
					return true; // consume the event
				}
				
				return false;
			}
		});
		tv.setInputType(tv.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		// The keyboard can be hidden after a scan only when the listener is an Activity.
		final InputMethodManager imm = (listener instanceof Activity) ? (InputMethodManager)((Activity) listener).getSystemService(Activity.INPUT_METHOD_SERVICE) : null;
		
		// this addTextChangedListener is the trick to accept CR (carriage return) as a valid input
		// if first char was a '\r'. Windows wants \r\n for new line, but unix normally only wants \n
		tv.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable s) {
						if (listener != null) {
							int len = s.length();
							// A lone terminator (len 1) is left in the field and ignored.
							if (len > 1) {
								char c = s.charAt(len-1);
								if (c == '\n' || c == '^') { // line feed, or our simulated character
									// Cuts off the terminator, plus a preceding '\r'. "ABC\r\n"
									// (len 5) gives offset 4, so delete(3,5) leaves "ABC". "ABC\n"
									// or "ABC^" (len 4) gives offset 4, so delete(3,4) leaves
									// "ABC".
									int offsetShrinkBy0 = (len >= 2 && s.charAt(len-2) == '\r') ? len-1 : len;
									if (offsetShrinkBy0 > 0) {
										// This edit re-enters afterTextChanged, but the shortened
										// text no longer ends in a terminator, so only one read
										// fires, unless the scanned code itself ends in one.
										s.delete(offsetShrinkBy0-1, s.length());
										// A bare "\r\n" shrinks to empty and is dropped without a
										// read.
										if (s.length() > 0) {
											// found a scan
											listener.onReadBarcode(s.toString());
											
											if (imm != null) {
												imm.hideSoftInputFromWindow(tv.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
											}
										}
									}
								}
							}
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, 
					int after) { }

					public void onTextChanged(CharSequence s, int start, int before, 
					int count) { }
				});
	}
}
