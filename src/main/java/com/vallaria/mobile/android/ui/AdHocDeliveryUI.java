/*
 * Screen for entering ad hoc deliveries one after another. createUI wraps the piece, last-scanned
 * and POD name views into the AdHocPuDlHandler and adds a signature pad, so createDataHandler must
 * have run first. The Enter button, a barcode and the D-pad centre key all end in enter, which
 * passes the held photo to processDelivery and resets the screen for the next delivery only when
 * that succeeds. Only one photo is held at a time, and a new capture replaces it.
 */
package com.vallaria.mobile.android.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vallaria.mobile.Factory;
import com.vallaria.mobile.R;
import com.vallaria.mobile.android.AndroidDevice;
import com.vallaria.mobile.data.AdHocPuDlHandler;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.ITextField;

import java.net.URI;

/***************************************************************************
 * <p>Purpose:  Provides UI to create ad hoc deliveries, each with its POD name, signature and
 * optional photo</p>
 *
 * <p>Description: Uses AdHocPuDlHandler as the data handler</p>
 */

public class AdHocDeliveryUI extends UIBarcodeAndPhotoState
{
	private AdHocPuDlHandler dataHandler;
	private SignaturePad signaturePad;
	/**
	 * The photo of the delivery being entered, or null when there is none.
	 */
	private URI photoURI;

	@Override
	protected void createDataHandler()
	{
		// Created only once, so the handler and the views bound to it are kept when this runs
		// again.
		if (dataHandler == null)
			dataHandler = new AdHocPuDlHandler(app);
	}

	@Override
	protected void createUI()
	{
		setContentView(R.layout.adhocdeliveryui);
		setTitle("Ad Hoc Delivery");

		int intPlatform = app.getPlatform();
		EditText tfDeliveryNum = (EditText)findViewById(R.id.tfDelivery);
		dataHandler.tfPiece = (ITextField)Factory.wrap(intPlatform, ITextField.class, tfDeliveryNum);
		treatCarriageReturnAsScan(tfDeliveryNum);

		dataHandler.cbScanned = (IChoiceBox)Factory.wrap(intPlatform, IChoiceBox.class, findViewById(R.id.spLastNScanned));
		dataHandler.tfPodName = (ITextField)Factory.wrap(intPlatform, ITextField.class, findViewById(R.id.tfPodName));

		signaturePad = new SignaturePad(this);
		((LinearLayout)findViewById(R.id.llSignature)).addView(signaturePad);
		dataHandler.signaturePad = signaturePad;

		((Button)findViewById(R.id.btnEnter)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enter();
			}
		});

		((Button)findViewById(R.id.btnClear)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signaturePad.clear();
			}
		});

		// As on the pickup screen, parameter 134 set to 2 hides the photo button.
		Button btnPhoto = (Button)findViewById(R.id.btnPhoto);
		// The photo button works only when parameter 134 is not 2 and the device has a camera;
		// otherwise it is hidden.
		if (ParameterSet.getInt(134) != 2 && app.getDevice().hasCamera())
			btnPhoto.setOnClickListener(btnPhotoClickListener);
		else
			btnPhoto.setVisibility(View.GONE);

		((Button)findViewById(R.id.btnScan)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readBarcodeWithCamera();
			}
		});
	}

	/**
	 * The POD entered goes with this delivery only.
	 */
	protected void enter()
	{
		// When processDelivery returns false, the signature and photo are kept so the entry can be
		// corrected and sent again.
		if (dataHandler.processDelivery(photoURI)) {
			signaturePad.clear();
			removeAllPhotosFromUI();
			photoURI = null;
		}
	}

	@Override
	protected void showUI(boolean bActive)
	{
		// Whenever the screen becomes active, the held photo is added to the photo layout again.
		if (bActive && photoURI != null)
			addPhotosToUI((ViewGroup)findViewById(R.id.layoutPhoto), photoURI, true);
	}

	@Override
	protected void capturePhoto()
	{
		((AndroidDevice)app.getDevice()).capturePhoto("adhoc.jpg", this);
	}

	@Override
	protected void onCapturedPhoto(int requestCode, int resultCode, Intent data)
	{
		// When no URI comes back, any earlier photo is kept.
		URI uri = ((AndroidDevice)app.getDevice()).onCapturedPhoto(requestCode, resultCode, data, "adhoc.jpg", "adhoc.jpg.b64");
		if (uri != null)
			photoURI = uri;
	}

	@Override
	public void removePhoto(URI uri)
	{
		// The file is deleted as well, so a removed photo cannot be sent with the next delivery.
		app.getDevice().deleteFile(uri);
		photoURI = null;
	}

	@Override
	public void onReadBarcode(String barcode)
	{
		// When canAcceptBarcode allows it, a scan fills the piece field and enters the delivery at
		// once, so each scan records one delivery.
		if (canAcceptBarcode()) {
			dataHandler.tfPiece.setText(barcode);
			enter();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back always leaves for state 4; a photo that has not been sent is not deleted here.
		app.transitionState(4);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg)
	{
		// The D-pad centre key acts as Enter and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			enter();
			return true;
		}
		return super.onKeyUp(keyCode, msg);
	}
}
