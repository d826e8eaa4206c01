package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.ISignaturePad;
import com.vallaria.mobile.ui.ITextField;

import java.net.URI;

/**
 * Queues ad hoc pickups and deliveries in appData.vAdHoc. HttpHandler.sendData sends each one as
 * an adhocpd entry once the queue is checked for sending (state 4).
 */
public class AdHocPuDlHandler extends DataHandler {

	// UI
	public ITextField tfPiece;
	public IChoiceBox cbScanned;
	public ITextField tfPodName;
	public ISignaturePad signaturePad;

	public AdHocPuDlHandler(IApplication app) {
		super(app);
	}

	/**
	 * An empty piece field queues nothing.
	 */
	public void processPickup(boolean bFromBarcodeScanner, URI photo) {
		String sPiece = getField(tfPiece, "").trim();
		if (sPiece.length() <= 0)
			return;

		queue(new AdHocItem("P", sPiece, "", "", "", keepPhoto(photo)), sPiece);
	}

	/**
	 * Queues a delivery of the piece with the POD name, signature and photo entered for it; the
	 * POD time is the time it is queued. Returns false, queueing nothing, for an empty piece field.
	 */
	public boolean processDelivery(URI photo) {
		String sPiece = getField(tfPiece, "").trim();
		if (sPiece.length() <= 0)
			return false;

		AdHocItem item = new AdHocItem("D", sPiece, getField(tfPodName, "").trim(), "",
				signaturePad.getEncodedSignatureData(), keepPhoto(photo));
		item.podDateTime = item.actionDateTime;
		queue(item, sPiece);
		tfPodName.setText("");
		return true;
	}

	/**
	 * The photo file is renamed with the current time, so the next photo taken under the same name
	 * does not overwrite it before it is sent.
	 */
	private URI keepPhoto(URI photo) {
		URI podPhoto = photo;
		if (photo != null) {
			String sPath = photo.getPath();
			int iDot = sPath.indexOf('.', sPath.lastIndexOf('/') + 1);
			if (iDot < 0)
				iDot = sPath.length();
			String sNewPath = sPath.substring(0, iDot) + EcUtil.valueOf(EcUtil.currentTimeMillis()) + sPath.substring(iDot);
			if (app.getDevice().moveFile(sPath, sNewPath, false))
				podPhoto = EcUtil.getFileURI(sNewPath, "base64".equals(HttpHandler.getQueryParameter(photo, "currentEncoding")));
		}
		return podPhoto;
	}

	private void queue(AdHocItem item, String sPiece) {
		appData.vAdHoc.addElement(item);
		appData.saveAdHoc();

		if (cbScanned != null) {
			cbScanned.append(sPiece);
			cbScanned.setSelectedIndex(cbScanned.size() - 1);
			cbScanned.setEnabled(true);
		}

		tfPiece.setText("");
		tfPiece.requestFocus();
	}
}
