/*
 * Represents one document attached to an order, read from and written back to a "|"-separated
 * record whose filename and description go through EcUtil's mobile encoding. The static getDocFile
 * and getUri helpers resolve a filename against a docs directory and turn an existing file into a
 * file URI. The instance methods build on them to find the document and an editable copy named
 * orderFileID plus "_" plus the source base name. Items built with the four-argument constructor
 * have no orderFileID, which wasScannedFromDevice reports.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.IFile;
import com.vallaria.mobile.IPersistable;
import com.vallaria.mobile.Types;

import java.net.URI;

public class OrderDocItem
implements IPersistable
{
	public static final Class type = OrderDocItem.class;
	
	public static final String ORDER_ID_DELIMITER = "!";

	public String _text;
	
	public String orderFileID = "";
	public String filename = "";
	public String md5sum = "";
	public String description = "";
	public String orderNumber = "";
	public String orderID = "";
	public String refType = "";
	public String refID = "";
	public boolean bAttachInvoice = false;
	
	/**
	 * Needs at least five fields, and later ones are optional in steps: orderID at six, refType
	 * and refID only once eight are present, and the attach flag at nine. For example
	 * "7|a.pdf|ab12|Memo|SO1" sets the first five fields and leaves orderID empty. Null or empty
	 * input keeps every default.
	 */
	public OrderDocItem(String s) {
		_text = s;
		if (!EcUtil.isNullEmpty(s)) {
			final String[] sParts = EcUtil.sSplit(s, "|");
			final int nParts = EcUtil.arrayLength(sParts);
			if (nParts > 4) {
				orderFileID = sParts[0];
				filename = EcUtil.MobileDecode(sParts[1]);
				md5sum = sParts[2];
				description = EcUtil.MobileDecode(sParts[3]);
				orderNumber = sParts[4];
				if (nParts > 5) {
					orderID = sParts[5];
				}
				// RefType and RefID are fields #6 and #7
				if (nParts > 7) {
					refType = EcUtil.convertNull(sParts[6]);
					refID = EcUtil.convertNull(sParts[7]);
				}
				if (nParts > 8) {
					// Any non-empty value other than "0" counts as true, so "1" and "Y" both
					// attach.
					bAttachInvoice = (!EcUtil.isNullEmpty(sParts[8])) && (!"0".equals(sParts[8]));
				}
			}
		}
	}
	
	/**
	 * Leaves orderFileID empty, so wasScannedFromDevice returns true for these items.
	 */
	public OrderDocItem(final String fileName, final String jobStopID, final String orderID, final String description) {
		this.filename = fileName;
		this.orderID = orderID;
		this.description = description;
		if (!EcUtil.isNullEmpty(jobStopID)) {
			refType = "JobStop";
			refID = jobStopID;
		}
	}
	
	public static IFile getDocFile(final String filename) {
		return getDocFile(null, filename);
	}
	
	/**
	 * Falls back to the device docs directory when docsDir is null; any failure while wrapping is
	 * printed and yields null.
	 */
	public static IFile getDocFile(final IFile docsDir, final String filename) {
		IFile docFile = null;
		try {
			docFile = (IFile)Factory.wrap(ApplicationData.app.getPlatform(),
										  Types.IFile_t, new String[] {
				((docsDir == null) ? Device.getDevice().getDocsDir(false) : docsDir).getAbsolutePath(),
				filename });
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return docFile;
	}
	
	public URI getUri() {
		return getUri(null);
	}

	public URI getUri(final IFile docsDir) {
		return getUri(docsDir, filename);
	}
	
	public static URI getUri(final IFile docsDir, final String filename) {
		final IFile docFile = getDocFile(docsDir, filename);
		if ((docFile != null) && docFile.exists()) {
			try {
				// The query marks the target encoding as base64, and PhotoInfo.getUpdateString
				// reads targetEncoding back from such a URI.
				return new URI("file", null, docFile.getAbsolutePath(), "targetEncoding=base64&currentEncoding=none", null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public URI getEditedUri() {
		return getEditedUri(null);
	}
	
	/**
	 * Looks up the source in the default docs directory but the edited copy in docsDir, and
	 * returns null unless that copy already exists; orderFileID "42" with base name "a.pdf" gives
	 * "42_a.pdf".
	 */
	public URI getEditedUri(final IFile docsDir) {
		final IFile docFile = getDocFile(filename);
		if (docFile != null) {
			return getUri(docsDir, orderFileID + "_" + docFile.getBasename());
		}
		return null;
	}
	
	public IFile getCopyToEdit() {
		return getCopyToEdit(null);
	}
	
	public IFile getCopyToEdit(final IFile docsDir) {
		final IFile srcDocFile = getDocFile(filename);
		if ((srcDocFile != null) && srcDocFile.exists()) {
			final IFile editDocFile = getDocFile(docsDir, orderFileID + "_" + srcDocFile.getBasename());
			// Copies only when no edited copy exists yet, so earlier edits are never overwritten.
			if ((editDocFile != null) && !editDocFile.exists()) {
				Device.getDevice().copyFile(srcDocFile, editDocFile, false);
			}
			return editDocFile;
		}
		return null;
	}
	
	public boolean wasScannedFromDevice() {
		return EcUtil.isNullEmpty(orderFileID);
	}
	
	public boolean equals(Object obj) {
		boolean bReturn = false;
		if (EcUtil.isInstanceOf(type, obj)) {
			OrderDocItem oItem = (OrderDocItem)obj;
			// Compares every field except bAttachInvoice and _text, null-safely, with md5sum
			// matched ignoring case.
			bReturn = ((orderFileID != null) ? orderFileID.equals(oItem.orderFileID) : (oItem.orderFileID == null))
				&& ((filename != null) ? filename.equals(oItem.filename) : (oItem.filename == null))
				&& ((md5sum != null) ? md5sum.equalsIgnoreCase(oItem.md5sum) : (oItem.md5sum == null))
				&& ((description != null) ? description.equals(oItem.description) : (oItem.description == null))
				&& ((orderNumber != null) ? orderNumber.equals(oItem.orderNumber) : (oItem.orderNumber == null))
				&& ((orderID != null) ? orderID.equals(oItem.orderID) : (oItem.orderID == null))
				&& ((refType != null) ? refType.equals(oItem.refType) : (oItem.refType == null))
				&& ((refID != null) ? refID.equals(oItem.refID) : (oItem.refID == null))
			;
		}
		return bReturn;
	}
	
	public String toString() {
		if (!EcUtil.isNullEmpty(description)) {
			return description;
		}
		if (!EcUtil.isNullEmpty(filename)) {
			return filename;
		}
		return "";
	}
	
    public String getPersistenceString() {
    	// Always writes nine fields in the order the string constructor reads them, with the
    	// attach flag as "1" or "0".
    	return orderFileID + "|" + EcUtil.MobileEncode(filename, true)
    		+ "|" + md5sum + "|" + EcUtil.MobileEncode(description, true)
    		+ "|" + orderNumber
    		+ "|" + orderID
    		+ "|" + refType
    		+ "|" + refID
    		+ "|" + ((bAttachInvoice) ? "1" : "0")
    	;
    }
}
