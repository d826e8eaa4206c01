/*
 * Collects the photos taken for one record and queues them for upload. photoURIs holds no photo as
 * null, one photo as a bare URI and several as a Vector of URIs, and the add, remove and count
 * methods handle each shape. commitPhotosToSend turns these into PhotoInfo entries on the static
 * vPhotosToSend queue, guarded by appData.vPhotosLock, and getPhotosForID and getPhotosForIDs look
 * entries up by photo type and ID. The URI set can be flattened to a "^"-joined string and parsed
 * back.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.Types;

import java.net.URI;
import java.util.Hashtable;
import java.util.Vector;

public class PhotoDataHandler
extends DataHandler
{
	public static final String DEFAULT_DELIMITER = "^";

	/**
	 * Static, so all handler instances add to and read from the same queue.
	 */
	public static Vector vPhotosToSend = new Vector();
	
	public Object photoURIs;
	
	public PhotoDataHandler() {
		this(ApplicationData.app);
	}
	
	public PhotoDataHandler(final IApplication app) {
		super(app);
	}
	
	/**
	 * A Vector left empty by removals counts as zero photos.
	 */
	public int getNumPhotos() {
		if (EcUtil.isInstanceOf(Types.URI_t, photoURIs)) {
			return 1;
		}
		if (EcUtil.isInstanceOf(Types.Vector_t, photoURIs)) {
			return ((Vector)photoURIs).size();
		}
		return 0;
	}
	
	public boolean havePhotos() {
		return getNumPhotos() > 0;
	}
	
	/**
	 * Grows the shape step by step: null becomes the URI, a single URI becomes a two-element
	 * Vector, and a Vector gets the URI appended; a null URI returns false.
	 */
	public boolean addPhoto(final URI uri) {
		if (uri != null) {
			if (photoURIs == null) {
				photoURIs = uri;
				return true;
			}
			if (EcUtil.isInstanceOf(Types.URI_t, photoURIs)) {
				Vector vTmp = new Vector();
				vTmp.addElement(photoURIs);
				vTmp.addElement(uri);
				photoURIs = vTmp;
				return true;
			}
			if (EcUtil.isInstanceOf(Types.Vector_t, photoURIs)) {
				((Vector)photoURIs).addElement(uri);
				return true;
			}
		}
		return false;
	}
	
	public void removePhoto(final URI uri, final boolean bDeleteImage) {
		if (uri != null) {
			if (EcUtil.isInstanceOf(Types.URI_t, photoURIs)) {
				// A single URI is matched by its string form ignoring case, while a Vector relies
				// on URI.equals through removeElement.
				if (uri.toString().equalsIgnoreCase(((URI)photoURIs).toString())) {
					photoURIs = null;
				}
			}
			else if (EcUtil.isInstanceOf(Types.Vector_t, photoURIs)) {
				((Vector)photoURIs).removeElement(uri);
			}
			// The file is deleted whenever asked, even if the URI was not in the list.
			if (bDeleteImage) {
				Device.getDevice().deleteFile(uri);
			}
		}
	}
	
	public void removeAllPhotos(final boolean bDeleteImages) {
		// remove images
		removeAllPhotos(photoURIs, bDeleteImages);
		// remove refs
		photoURIs = null;
	}
	
	public static void removeAllPhotos(final Object photoUris, final boolean bDeleteImages) {
		if (photoUris != null) {
			final IDevice device = Device.getDevice();
			if (EcUtil.isInstanceOf(Types.URI_t, photoUris)) {
				if (bDeleteImages) {
					device.deleteFile((URI)photoUris);
				}
			}
			else if (EcUtil.isInstanceOf(Types.Vector_t, photoUris)) {
				// remove vector refs
				final Vector vPhotoRefs = (Vector)photoUris;
				// remove image files
				if (bDeleteImages) {
					Object uri;
					for (int i = 0; i < vPhotoRefs.size(); i++) {
						uri = vPhotoRefs.elementAt(i);
						if (EcUtil.isInstanceOf(Types.URI_t, uri)) {
							device.deleteFile((URI)uri);
						}
					}
				}
				// Empties the passed Vector itself even when no files are deleted, so any other
				// holder of that Vector sees it empty.
				vPhotoRefs.removeAllElements();
			}
		}
	}
	
	public void commitPhotosToSend(final int photoType, final String IDs,
								   final boolean bRemoveAfterCommitting) {
		commitPhotosToSend(photoType, IDs, bRemoveAfterCommitting, false);
	}
	
	public void commitPhotosToSend(final int photoType, final String IDs,
								   final boolean bRemoveAfterCommitting,
								   final boolean bHaveSignature) {
		// With no IDs or no photos nothing is queued, but photoURIs is still cleared below when
		// bRemoveAfterCommitting is set.
		if (!EcUtil.isNullEmpty(IDs) && (photoURIs != null)) {
			if (EcUtil.isInstanceOf(Types.URI_t, photoURIs)) {
				// A lone photo is queued with sequence 1 and skips the duplicate check that
				// Vectors get.
				final PhotoInfo pi = new PhotoInfo(photoType, IDs, 1, (URI)photoURIs, bHaveSignature);
				synchronized (appData.vPhotosLock) {
					vPhotosToSend.addElement(pi);
				}
			}
			else if (EcUtil.isInstanceOf(Types.Vector_t, photoURIs)) {
				final Vector vUris = (Vector)photoURIs;
				synchronized (appData.vPhotosLock) {
					Object uri;
					for (int i = 0; i < vUris.size(); i++) {
						uri = vUris.elementAt(i);
						if (EcUtil.isInstanceOf(Types.URI_t, uri)) {
							// compare to existing pis
							boolean bExists = false;
							PhotoInfo pi;
							// Skips a URI already queued by any earlier commit, comparing string
							// forms ignoring case.
							for (int j = 0; (!bExists && (j < vPhotosToSend.size())); j++) {
								pi = (PhotoInfo)vPhotosToSend.elementAt(j);
								if (pi.photoURI != null) {
									bExists = uri.toString().equalsIgnoreCase(pi.photoURI.toString());
								}
							}
							if (!bExists) {
								// make sequence # from zero-based index
								pi = new PhotoInfo(photoType, IDs, (i + 1), (URI)uri, bHaveSignature);
								vPhotosToSend.addElement(pi);
							}
						}
					}
					// clear our list immediately
					if (bRemoveAfterCommitting) {
						// Clears the Vector object itself, not only this handler's reference to
						// it.
						vUris.removeAllElements();
					}
				}
			}
		}
		if (bRemoveAfterCommitting) {
			photoURIs = null;
		}
	}
	
	/**
	 * Returns matching PhotoInfo objects, or only their URIs, in queue order, and an empty Vector
	 * when nothing matches.
	 */
	public static Vector getPhotosForID(final String ID, final int photoType,
										final boolean bReturnUrisOnly) {
		final Vector vReturn = new Vector();
		if (!EcUtil.isNullEmpty(ID) && (vPhotosToSend != null) && (vPhotosToSend.size() > 0)) {
			PhotoInfo pi;
			// loop thru all the vPhotos that have been committed to be sent
			for (int i = 0; i < vPhotosToSend.size(); i++) {
				pi = (PhotoInfo)vPhotosToSend.elementAt(i);
				// see if this is the photo type we're looking for
				if ((pi.photoType == photoType) && !EcUtil.isNullEmpty(pi.IDs)) {
					// split pi.IDs into IDs
					final String[] sIDs = EcUtil.sSplit(pi.IDs, PhotoInfo.ID_DELIMITER);
					final int numIDs = EcUtil.arrayLength(sIDs);
					// see if ID is one of them
					for (int j = 0; j < numIDs; j++) {
						if (ID.equals(sIDs[j])) {
							if (bReturnUrisOnly) {
								vReturn.addElement(pi.photoURI);
							}
							else {
								vReturn.addElement(pi);
							}
							break;
						}
					}
				}
			}
		}
		return vReturn;
	}
	
	public static Vector getPhotosForIDs(final Vector vIDs, final int photoType,
										 final boolean bReturnUrisOnly) {
		final Vector vReturn = new Vector();
		if ((vIDs != null) && (vIDs.size() > 0) && (vPhotosToSend != null) && (vPhotosToSend.size() > 0)) {
			// A single ID takes the simpler path; otherwise the IDs go into a Hashtable used as a
			// set.
			if (vIDs.size() == 1) {
				return getPhotosForID(vIDs.elementAt(0).toString(), photoType, bReturnUrisOnly);
			}
			// put IDs in a Hashtable for fast access (avoid searching)
			Hashtable htIDs = new Hashtable();
			String sid;
			for (int i = 0; i < vIDs.size(); i++) {
				sid = vIDs.elementAt(i).toString();
				htIDs.put(sid, sid);
			}
			PhotoInfo pi;
			// loop thru all the vPhotos that have been committed to be sent
			for (int i = 0; i < vPhotosToSend.size(); i++) {
				pi = (PhotoInfo)vPhotosToSend.elementAt(i);
				// see if this is the photo type we're looking for
				if ((pi.photoType == photoType) && !EcUtil.isNullEmpty(pi.IDs)) {
					// split pi.IDs into IDs
					final String[] sIDs = EcUtil.sSplit(pi.IDs, PhotoInfo.ID_DELIMITER);
					final int numIDs = EcUtil.arrayLength(sIDs);
					// see if ID is one of them
					for (int j = 0; j < numIDs; j++) {
						// Each queued entry is added at most once, even when several of its IDs
						// were requested.
						if (htIDs.get(sIDs[j]) != null) {
							if (bReturnUrisOnly) {
								vReturn.addElement(pi.photoURI);
							}
							else {
								vReturn.addElement(pi);
							}
							break;
						}
					}
				}
			}
			htIDs.clear();
		}
		return vReturn;
	}
	
	public String getPhotoURIString() {
		return getPhotoURIString(photoURIs, DEFAULT_DELIMITER);
	}
	
	/**
	 * Joins URIs with the separator, so two URIs a and b give "a^b"; an empty Vector or null gives
	 * "".
	 */
	public static String getPhotoURIString(final Object photoUris, final String separator) {
		if (EcUtil.isInstanceOf(Types.URI_t, photoUris)) {
			return ((URI)photoUris).toString();
		}
		if (EcUtil.isInstanceOf(Types.Vector_t, photoUris)) {
			final Vector vPhotoURIs = (Vector)photoUris;
			String sUriString = "";
			for (int i = 0; i < vPhotoURIs.size(); i++) {
				if (sUriString.length() > 0) {
					sUriString += separator;
				}
				sUriString += vPhotoURIs.elementAt(i).toString();
			}
			return sUriString;
		}
		return "";
	}
	
	public static Object parsePhotoURIString(final String URIstring) {
		return parsePhotoURIString(URIstring, DEFAULT_DELIMITER);
	}
	
	public static Object parsePhotoURIString(final String URIstring, final String delimiter) {
		Object uris = null;
		if (!EcUtil.isNullEmpty(URIstring) && !EcUtil.isNullEmpty(delimiter)) {
			final String[] URIs = EcUtil.sSplit(URIstring, delimiter);
			final int nURIs = EcUtil.arrayLength(URIs);
			// One part means no delimiter, so the whole string is parsed as one URI; a one-element
			// Vector from getPhotoURIString therefore comes back as a bare URI.
			if (nURIs == 1) {
				try {
					uris = new URI(URIstring);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				final Vector vURIs = new Vector(nURIs);
				for (int i = 0; i < nURIs; i++) {
					try {
						// An unparsable entry is printed and skipped, so the Vector may hold fewer
						// URIs than there were parts.
						vURIs.addElement(new URI(URIs[i]));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				uris = vURIs;
			}
		}
		return uris;
	}
}
