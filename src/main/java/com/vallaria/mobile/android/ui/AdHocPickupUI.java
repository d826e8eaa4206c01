/*
 * Lets the user type or scan a pickup number and optionally attach a camera photo before
 * AdHocPuDlHandler processes the pickup. createUI wraps the text field and the recent-scans
 * chooser as handler fields. A photo is taken through AndroidDevice after a camera permission
 * check; onActivityResult stores where it was saved as photoURI, and the next showUI loads a
 * scaled thumbnail from that file. Each submission path, whether the Enter button, a scanned
 * barcode or the center key, passes photoURI to processPickup and then clears the photo so it is
 * not attached to the next pickup.
 */
package com.vallaria.mobile.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.android.EcMobileAndroid;
import com.vallaria.mobile.data.AdHocPuDlHandler;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.ITextField;

import java.io.File;
import java.net.URI;

/***************************************************************************
 * <p>Purpose:  Provides UI to create ad hoc pickups and optionally link a photo</p>
 *
 * <p>Description: Uses AdHocPuDlHandler as the data handler</p>
 */ 

public class AdHocPickupUI extends UIBarcodeState
{
	private AdHocPuDlHandler dataHandler;
	/**
	 * Created lazily in showUI and dropped by clearPhoto; a null bmThumbnail makes showUI reload
	 * the thumbnail from photoURI.
	 */
	private ImageView photo;
	private URI photoURI;	// location where actual photo is stored
	private Bitmap bmThumbnail;	// bitmap of imageview
	
	// Leaving for the camera does not count as the user leaving this screen
	@Override
	public void onUserLeaveHint()
	{
		if (!AndroidDevice.bDisplayingCamera)
			super.onUserLeaveHint();
	}
	
	@Override
	protected void onDestroy()
	{
		// If the screen is destroyed while the camera is up, this ends the child activity started
		// with request code 100, the same code onActivityResult treats as a photo capture.
		if (AndroidDevice.bDisplayingCamera)
			finishActivity(100);
		super.onDestroy();
	}

	@Override
	protected void createDataHandler()
	{
		if (dataHandler == null)
			dataHandler = new AdHocPuDlHandler(app);
	}

	@Override
	protected void createUI()
	{
		setContentView(R.layout.adhocpickupui);
		
		int intPlatform = app.getPlatform();
		EditText tfPickupNum = (EditText)findViewById(R.id.tfPickup);
		// onReadBarcode writes scanned text into this wrapper before calling processPickup, so it
		// must be set before any input arrives.
		dataHandler.tfPiece = (ITextField)Factory.wrap(intPlatform, ITextField.class, tfPickupNum);
		treatCarriageReturnAsScan(tfPickupNum);	
		
		dataHandler.cbScanned = (IChoiceBox)Factory.wrap(intPlatform, IChoiceBox.class, findViewById(R.id.spLastNScanned));
		
		Button btnEnter = (Button)findViewById(R.id.btnEnter);
		if (btnEnter != null)
		{
			btnEnter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dataHandler.processPickup(false, photoURI);
					clearPhoto();
				}
			});
		}

		Button btnPhoto = (Button)findViewById(R.id.btnPhoto);
		if (btnPhoto != null)
		{	
			// The photo button is removed when parameter 134 equals 2 or the device has no camera.
			// Otherwise a tap captures at once if the permission check passes; when it does not,
			// capture waits for onRequestPermissionsResult with request code 100.
			if (ParameterSet.getInt(134) == 2) {
				btnPhoto.setEnabled(false);
				btnPhoto.setVisibility(View.GONE);
			}
			else if (app.getDevice().hasCamera()) {
				btnPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (EcMobileAndroid.checkPermission(AdHocPickupUI.this, Manifest.permission.CAMERA, 100, null))
					       	((AndroidDevice)app.getDevice()).capturePhoto("adhoc.jpg", AdHocPickupUI.this);
					}
				});
			}
			else {
				btnPhoto.setEnabled(false);
				btnPhoto.setVisibility(View.GONE);
			}
		}
		
		Button btnScan = (Button)findViewById(R.id.btnScan);
		if (btnScan != null) {
			btnScan.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						readBarcodeWithCamera();
					}
				});
		}
	}
	
	@Override
	protected void showUI(boolean bActive)
	{
		if (bActive) {
			// Keeps the bitmap from before this pass so the finally block can recycle it only if a
			// different bitmap replaced it.
			Bitmap bmTmp = bmThumbnail;
			try {
				ViewGroup layoutPhoto = (ViewGroup)findViewById(R.id.layoutPhoto);
				// The photo layout is emptied on every activation and the photo view is added
				// again below only when a thumbnail exists.
				layoutPhoto.removeAllViews();
				
				if (bmThumbnail == null) {
					// Only file URIs are loaded; any other scheme or a null URI leaves the photo
					// hidden.
					if (photoURI != null && "file".equals(photoURI.getScheme())) {
	
						// The currentEncoding parameter tells whether the file holds base64 text
						String currentEncoding = Uri.parse(photoURI.toString()).getQueryParameter("currentEncoding");
						boolean isBase64 = currentEncoding != null && currentEncoding.equals("base64");
						File file = new File(photoURI.getPath());
						bmThumbnail = ((AndroidDevice)app.getDevice()).scaleImage(file, 800, false, isBase64);
					}
				}
				if (bmThumbnail != null) {
					if (photo == null)
						photo = new ImageView(this);
					photo.setImageBitmap(bmThumbnail);
					photo.setVisibility(View.VISIBLE);
					photo.setPadding(0,10,0,10);
					
					ViewGroup layoutContainer = layoutPhoto;
					ViewParent parent = photo.getParent();
					// A view can have only one parent, so the photo is detached from any other
					// parent before it is added; if it is already in this layout nothing changes.
					if (parent != layoutContainer) {
						if (parent instanceof ViewGroup) {
							ViewGroup vgParent = (ViewGroup)parent;
							vgParent.removeView(photo);
						}
						layoutContainer.addView(photo);
					}
				}
				else {
					if (photo != null)
						photo.setVisibility(View.GONE);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				// Any failure while loading or attaching hides the photo instead of breaking the
				// screen.
				if (photo != null)
					photo.setVisibility(View.GONE);
			}
			finally {
				if (bmTmp != null && bmTmp != bmThumbnail)
					bmTmp.recycle();
			}
		}
	}
	
	/**
	 * Recycles the thumbnail, detaches and drops the image view, and forgets photoURI, so the next
	 * showUI shows no photo and the next pickup sends none.
	 */
	protected void clearPhoto()
	{
		disposeImage();
		if (photo != null) {
			photo.setImageBitmap(null);
			photo.setVisibility(View.GONE);
			
			ViewParent parent = photo.getParent();
			if (parent instanceof ViewGroup) {
				ViewGroup vgParent = (ViewGroup)parent;
				vgParent.removeView(photo);
			}
			photo = null;
			
		}
		photoURI = null;
	}
	
	protected void disposeImage()
	{
		if (bmThumbnail != null) {
			bmThumbnail.recycle();
			bmThumbnail = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode) {
			case 100:
	            // An empty grant array, as when the request is interrupted, is treated as a denial
	            // and nothing is captured.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	((AndroidDevice)app.getDevice()).capturePhoto("adhoc.jpg", this);
	            }
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	/* Handle the photo that was captured
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case 100:
			// The old bitmap is removed from the view before it is recycled so the view never
			// draws a recycled bitmap; a cancelled capture keeps the previous photo.
			if (resultCode == Activity.RESULT_OK) {
				if (photo != null)	// clear out existing pic to minimize memory usage
					photo.setImageBitmap(null);
				if (bmThumbnail != null)
					bmThumbnail.recycle();
				bmThumbnail = null;
				
				// Keep the location of the captured photo
				AndroidDevice device = (AndroidDevice)app.getDevice();
				// The file is saved either plain or as base64 text, and showUI reads the URI's
				// currentEncoding parameter to tell which one it got.
				photoURI = device.onCapturedPhoto(requestCode, resultCode, data, "adhoc.jpg", "adhoc.jpg.b64");
            }
			break;
			
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onReadBarcode(String barcode)
	{
		// Scans are ignored while canAcceptBarcode is false; scanned pickups pass true as the
		// first argument, while typed entries pass false.
		if (canAcceptBarcode()) {
			dataHandler.tfPiece.setText(barcode);
			dataHandler.processPickup(true, photoURI);
			clearPhoto();
		}
	}

	@Override
	public void onBackPressed() 
	{
		// Leaving frees the thumbnail bitmap before the state transition.
		disposeImage();
		app.transitionState(4);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// Center key submits the entered piece
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			dataHandler.processPickup(false, photoURI);
			clearPhoto();
			return true;
		}
		return super.onKeyUp(keyCode, msg);
	}
}
