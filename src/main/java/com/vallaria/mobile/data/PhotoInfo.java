/*
 * Describes one photo queued for upload: its type, the "!"-joined IDs it belongs to, its sequence,
 * its URI, and its signature and sent flags. getPersistenceString and the string constructor store
 * it as "|"-separated fields, and getUpdateString and getUpdateData build the putfile request
 * header and the pieces sent with it.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IPersistable;
import com.vallaria.mobile.android.FileWrapper;

import java.net.URI;
import java.util.Vector;

public class PhotoInfo
implements IPersistable
{
	public static final Class type = PhotoInfo.class;
	
	public static final int UNSPECIFIED = 0;
	public static final int POD_PHOTO = 5;
	public static final int EVENT_PHOTO = 6;
	public static final int SUPFORM_PHOTO = 7;
	
	public static final String ID_DELIMITER = "!";
	
	public int photoType;
	public String IDs;
	public int sequence;
	public URI photoURI;
	public boolean bHaveSignature;
	public boolean bOKSentData = false;
	
	public PhotoInfo(final int photoType, final String IDs, final int sequence,
					 final URI photoURI, final boolean bHaveSignature) {
		this.photoType = photoType;
		this.IDs = IDs;
		this.sequence = sequence;
		this.photoURI = photoURI;
		this.bHaveSignature = bHaveSignature;
	}
	
	/**
	 * Needs at least four fields; each number and the URI are parsed separately, so one bad field
	 * leaves only that member at its default, and a bad type stays UNSPECIFIED. The two flags are
	 * optional fifth and sixth fields.
	 */
	public PhotoInfo(final String sString) {
		this.photoType = UNSPECIFIED;
		this.bHaveSignature = false;
		String[] saPhotoInfo = EcUtil.sSplit(sString, "|");
		int nFields = EcUtil.arrayLength(saPhotoInfo);
		if (nFields > 3) {
			try { photoType = Integer.parseInt(saPhotoInfo[0]); } catch (Exception e) { e.printStackTrace(); }
			IDs = saPhotoInfo[1];
			try { sequence = Integer.parseInt(saPhotoInfo[2]); } catch (Exception e) { e.printStackTrace(); }
			try { photoURI = new URI(saPhotoInfo[3]); } catch (Exception e) { e.printStackTrace(); }
			if (nFields > 4) {
				try { bHaveSignature = EcUtil.parseBoolean(saPhotoInfo[4]); } catch (Exception e) { e.printStackTrace(); }
			}
			if (nFields > 5) {
				try { bOKSentData = EcUtil.parseBoolean(saPhotoInfo[5]); } catch (Exception e) { e.printStackTrace(); }
			}
		}
	}
	
	public boolean removeID(final int photoType, final String ID) {
		boolean bFound = false;
		// Acts only when the type matches or UNSPECIFIED is passed. It drops every copy of ID, so
		// "101!102!103" minus "102" gives "101!103", and returns whether any copy was dropped.
		if (!EcUtil.isNullEmpty(ID) && ((photoType == this.photoType) || (photoType == PhotoInfo.UNSPECIFIED))) {
			final String[] sIDs = EcUtil.sSplit(IDs, ID_DELIMITER);
			final int numIDs = EcUtil.arrayLength(sIDs);
			String sNewIDs = "";
			for (int i = 0; i < numIDs; i++) {
				if (ID.equals(sIDs[i])) {
					// remove this one from our string to resave
					bFound = true;
				}
				else {
					// rebuild IDs string and put this one back in
					if (sNewIDs.length() > 0) {
						sNewIDs += ID_DELIMITER;
					}
					sNewIDs += sIDs[i];
				}
			}
			IDs = sNewIDs;
		}
		return bFound;
	}
	
	public boolean photoExists() {
		boolean bExists = photoURI != null;
		// Only file URIs are checked on disk; any other non-null URI counts as present.
		if (bExists && "file".equalsIgnoreCase(photoURI.getScheme())) {
			String sPath = photoURI.getPath();
			if (!EcUtil.isNullEmpty(sPath)) {
				FileWrapper fwPhoto = new FileWrapper(sPath);
				bExists = fwPhoto.exists();
			}
			else bExists = false;
		}
		return bExists;
	}
	
	public Object getUpdateData() {
		Vector vData = new Vector();
		vData.addElement(this.getUpdateString());
		vData.addElement(photoURI);
		if (photoType == POD_PHOTO) {
			// POD photos add the signature flag as "|1" or "|0".
			vData.addElement("|" + ((bHaveSignature) ? "1" : "0"));
		}
		return vData;
	}

	public String getUpdateString() {
		// add up the space
		int nUpdateData = 0;
		String userGUID = ApplicationData.app.getData().UserGUID;
		// Reads targetEncoding from the URI query, such as "base64" for URIs made by
		// OrderDocItem.getUri.
		String enc = EcUtil.convertNull(HttpHandler.getQueryParameter(photoURI, "targetEncoding"));
		try {
			// Only a capacity hint; if any part is null the exception is ignored and a default
			// buffer is used.
			nUpdateData = 17 + userGUID.length() + IDs.length() + enc.length();
		} catch (Exception e) {}
		// set up the return string as a RawText request
		final StringBuffer sb = (nUpdateData > 0) ? new StringBuffer(nUpdateData) : new StringBuffer();
		// Builds "putfile|UserGUID|type|IDs|sequence|encoding|", ending with a delimiter.
		sb.append("putfile|" + userGUID + "|");
		sb.append(EcUtil.valueOf(photoType) + "|");
		sb.append(IDs + "|");
		sb.append(EcUtil.valueOf(sequence) + "|");
		sb.append(enc + "|");
		return sb.toString();
	}
	
	public boolean equals(Object obj) {
		boolean bReturn = false;
		if (EcUtil.isInstanceOf(type, obj)) {
			PhotoInfo pi = (PhotoInfo)obj;
			// Both flags are left out of the comparison.
			bReturn = (photoType == pi.photoType)
					&& IDs.equals(pi.IDs)
					&& (sequence == pi.sequence)
					&& photoURI.equals(pi.photoURI);
		}
		return bReturn;
	}
	
    public String getPersistenceString() {
    	int nSer = 0;
    	try {
			nSer = 15 + IDs.length() + photoURI.toString().length();
    	}
    	catch (Exception e) {
    	}
    	StringBuffer sb = (nSer > 0) ? new StringBuffer(nSer) : new StringBuffer();
  		// Writes the six fields in the order the string constructor reads them.
  		sb.append(EcUtil.valueOf(photoType) + "|"
  				+ IDs + "|"
  				+ EcUtil.valueOf(sequence) + "|"
				+ photoURI.toString() + "|"
				+ EcUtil.valueOf(bHaveSignature) + "|"
				+ EcUtil.valueOf(bOKSentData)
		);
    	return sb.toString();
    }
}
