package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IFile;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IPersistenceStore;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the driver's manifest state: stops, job stops, job info and the outbound document, photo
 * and form queues. The static app supplies the device and persistence stores.
 */
public class ApplicationData {
   public static IApplication app;

   public boolean bNewJobsPending = false;
   // flag to indicate the 'current stop' was changed and it should
   // be re-selected.
   public boolean bNewStopSelected = false;
   public boolean bRedisplayNotesDialog = false;
   // flag to indicate the current manifest has been optimized
   public boolean bOptimizedManifest = false;
   public boolean bManifestOptimizationPending = false;
   public int[] aGlobalManifestParams = { 101, 171, 200 };
   String addStops = "";
   String stopResequence = "";
   int GetStopsByManifestFlag = 0;
   public boolean bStopDataChanged = false;
   public String UserGUID = "";
   public String ManifestID = "";
   public String ManifestDate = "";
   public String ManifestOutServiceDateTime = "";
   public String ManifestEndMileage = "";
   public int iStopIndex = -1;
   public String DriverID = "";
   public String LastDateTimeGetStopsByManifest = "";

   public Vector vStops;
   public Vector vJobStops;
   public Vector vJobInfo;
   public Vector vJobStopsToSetCompleted;

   // hashtable for containing documents and images to upload
   public Hashtable hPendingTransfers;

   public IGPS gps = null;

   public Vector vSupplementalFormEvents;
   public Object vSupplementalFormsLock;
   public Vector vDocsToSend;
   public Object vDocsToSendLock;
   public Vector vPendingDocsToSend;
   public Object vPhotosLock;
   public Vector vPendingSupplementalFormEvents;
   public Vector vPendingSupplementalFormMessages;
   
   /**
    * Gives the position that keeps vJobStops in the order EcUtil.binarySearch expects. A miss
    * returns the complement, e.g. -3 becomes 2. A hit returns the index of the equal item, so the
    * new one goes in front of it.
    */
   private int findJobStopInsertIndex(JobStopItem jsi)
   {
	   // a negative result is the complemented insertion point
 	  int index = EcUtil.binarySearch(vJobStops, 0, vJobStops.size(), jsi);
 	  if(index < 0)
 		 index = ~index;
 	  return index;
   }
   
   void getStopsByManifest(String response) {
      try {
         if (response.length() >= 0 && !response.equalsIgnoreCase("Error")) {
            Dictionary dictionary = Dictionary.getInstance();
            // Only the first call after abandonManifest (which resets this flag to 0) wipes the
            // dictionary and lists. Later calls merge into the existing data.
            if (GetStopsByManifestFlag == 0) {
            	GetStopsByManifestFlag = 1;
            	dictionary.clear();
            	vJobStops.removeAllElements();
            	vJobInfo.removeAllElements();
            }

            // The response holds '^'-separated sections: 0 is stops to add or update, 1 is job
            // stop IDs to remove, 2 and 3 are job info to add and remove, 4 is parameter sets, 5
            // and 6 are forms and form elements, 7 is order documents, and 8 is timings. Sections
            // past 1 are read only when the split yields enough of them.
            String[] Step1 = EcUtil.sSplit(response, "^");

            String[] stopIDs = EcUtil.sSplit(Step1[0], "~");

            // The first six '~' entries of section 0 are dictionary values, so fewer than six
            // entries throws here. The outer catch then skips the merge, but the saves below still
            // run.
            dictionary.add(0, stopIDs[0]);
            dictionary.add(1, stopIDs[1]);
            dictionary.add(2, stopIDs[2]);
            dictionary.add(4, stopIDs[3]);
            dictionary.add(5, stopIDs[4]);
            dictionary.add(6, stopIDs[5]);
            if (EcUtil.arrayLength(Step1) > 8) {
               String[] timings = EcUtil.sSplit(Step1[8], "~");
               int iArrayLength = EcUtil.arrayLength(timings);
               if (iArrayLength > 0)
                  dictionary.add(3, timings[0]);
               if (iArrayLength > 1)
                  dictionary.add(7, timings[1]);
               if (iArrayLength > 2)
                  dictionary.add(8, timings[2]);
               if (iArrayLength > 3)
                  dictionary.add(9, timings[3]);
            }

            runGC();

            // Job stop records start after those six dictionary values.
            int i = 6;
            // x starts at 10 so the first low-memory check may collect at once. After that, GC
            // runs at most once per 10 entries while free memory is at or below 204800 bytes.
            int x = 10;
            JobStopItem ajsix = null;
            Runtime rt = Runtime.getRuntime();
            int iArrLength = EcUtil.arrayLength(stopIDs);
            for (; i < iArrLength; i++) {
               if (stopIDs[i].length() > 0) {
                  if (rt.freeMemory() <= (200 * 1024) && x > 9) {
                     runGC();
                     x = 0;
                  }
                  JobStopItem jobstop = new JobStopItem(this, stopIDs[i]);
                  boolean bReplaced = false;
                  // A matching ID with the same sequence is replaced in place. A changed sequence
                  // removes the old entry so the new one is inserted at its sorted position below.
                  for (int j = 0; j < vJobStops.size(); j++) {
                     ajsix = (JobStopItem) vJobStops.elementAt(j);
                     if (ajsix.JobStopID.equals(jobstop.JobStopID)) {
                        if (ajsix.ManifestSequence.equals(jobstop.ManifestSequence)) {
                           vJobStops.setElementAt(jobstop, j);
                           bReplaced = true;
                        } else {
                           // the sequence changed, so re-insert it in sorted order
                           vJobStops.removeElementAt(j);
                        }
                        break;
                     }
                  }
                  if (!bReplaced) {
                     int j = findJobStopInsertIndex(jobstop);
                     // Keeps the insertion index within 0..size, which insertElementAt requires.
                     if (j > vJobStops.size()) {
                        j = vJobStops.size();
                     }
					 if( j < 0 ){ j = 0; }
                     vJobStops.insertElementAt(jobstop, j);
                  }
               }
               x++;
            }

            stopIDs = EcUtil.sSplit(Step1[1], "~");
            iArrLength = EcUtil.arrayLength(stopIDs);
            for (i = 0; i < iArrLength; i++) {
               if (stopIDs[i].length() > 0) {
                  // remove all matching jobstops from the jobstop list
                  for (int j = 0; j < vJobStops.size(); j++) {
                     ajsix = (JobStopItem) vJobStops.elementAt(j);
                     if (ajsix.JobStopID.equals(stopIDs[i])) {
                        vJobStops.removeElementAt(j);
                        // Step back because the removal shifted the next element into slot j.
                        --j;
                     }
                  }
                  // The selected stop keeps its own job stop list, which is pruned too, but only
                  // when iStopIndex points at an existing stop.
                  if (iStopIndex >= 0 && iStopIndex < vStops.size()) {
                     StopItem stop = (StopItem) vStops.elementAt(iStopIndex);
                     // remove all matching jobstops from the current stop
                     // jobstop list
                     for (int j = 0; j < stop.vJobStops.size(); j++) {
                        ajsix = (JobStopItem) stop.vJobStops.elementAt(j);
                        if (ajsix.JobStopID.equals(stopIDs[i])) {
                           stop.vJobStops.removeElementAt(j);
                           --j;
                        }
                     }
                  }
               }
            }
            runGC();

            // job info records
            if (EcUtil.arrayLength(Step1) > 3) {
               stopIDs = EcUtil.sSplit(Step1[2], "~");
               iArrLength = EcUtil.arrayLength(stopIDs);
               JobInfo ajix;
               x = 10;
               for (i = 0; i < iArrLength; i++) {
                  if (stopIDs[i].length() > 0) {
                     if (rt.freeMemory() <= (200 * 1024) && x > 9) {
                        runGC();
                        x = 0;
                     }
                     JobInfo newInfo = new JobInfo(stopIDs[i]);
                     int j = 0;
                     // If the loop runs off the end, no entry with this JobID exists and the new
                     // info is appended.
                     for (; j < vJobInfo.size(); j++) {
                        ajix = (JobInfo) vJobInfo.elementAt(j);
                        if (ajix.JobID.equals(newInfo.JobID)) {
                           vJobInfo.setElementAt(newInfo, j);
                           break;
                        }
                     }
                     if (j >= vJobInfo.size())
                        vJobInfo.addElement(newInfo);
                  }
                  x++;
               }
               stopIDs = EcUtil.sSplit(Step1[3], "~");
               iArrLength = EcUtil.arrayLength(stopIDs);
               for (i = 0; i < iArrLength; i++) {
                  if (stopIDs[i].length() > 0) {
                     // remove matching jobinfo from the jobinfo list
                     for (int j = 0; j < vJobInfo.size(); j++) {
                        ajix = (JobInfo) vJobInfo.elementAt(j);
                        if (ajix.JobID.equals(stopIDs[i])) {
                           vJobInfo.removeElementAt(j);
                        }
                     }
                  }
               }
               runGC();
            }

            // parameter sets
            if (EcUtil.arrayLength(Step1) > 4) {
               // Each entry is "id|version". Only IDs that ParameterSet reports as modified are
               // collected, joined by '|', e.g. "12|40". An entry with a non-numeric id is
               // skipped.
               String getPS = "";
               String[] paramsets = EcUtil.sSplit(Step1[4], "~");
               int len = EcUtil.arrayLength(paramsets);
               for (i = 0; i < len; i++) {
                  if (paramsets[i].length() > 0) {
                     String[] pi = EcUtil.sSplit(paramsets[i], "|");
                     try {
                        int id = Integer.parseInt(pi[0]);
                        if (ParameterSet.isModified(id, pi[1])) {
                           if (getPS.length() > 0)
                              getPS += "|";
                           getPS += Integer.toString(id);
                        }
                     } catch (NumberFormatException exception) {
                        exception.printStackTrace();
                     }
                  }
               }
               if (getPS.length() > 0) {
                  // Request layout: getparamsets|UserGUID|DriverID|id|id...
                  getPS = "getparamsets" + "|" + UserGUID + "|"
                        + DriverID + "|" + getPS;
                  HttpResult result = app.getDevice()
                        .sendHttp(getURL(), getPS);
                  if (result.httpOK()) {
                     paramsets = EcUtil.sSplit(result.response, "^");
                     for (i = 0, len = EcUtil.arrayLength(paramsets); i < len; i++) {
                        // The reply holds one '^'-separated record per parameter set. Cached
                        // constraints are dropped afterwards so they are rebuilt from the saved
                        // sets.
                        ParameterSet.save(paramsets[i]);
                     }
                     ParameterSet.removeConstraintsFromCache();
                  }
               }
            }

            // load list of supplemental forms to download
            if (EcUtil.arrayLength(Step1) > 6) {
               // Forms are parsed before elements, and only forms not already cached come back for
               // download.
               String forms = parseSupplementalForms(Step1[5]);
               parseSupplementalFormElements(Step1[6]);

               // Request layout: getsupforms|UserGUID|formid|formid...
               if (forms.length() > 0) {
                  String getForms = "getsupforms" + "|" + UserGUID
                        + "|" + forms;
                  HttpResult result = app.getDevice()
                        .sendHttp(getURL(), getForms);
                  if (result.httpOK()) {
                     String[] formData = EcUtil.sSplit(result.response, "^");
                     if (EcUtil.arrayLength(formData) > 0)
                        parseSupplementalForms(formData[0]);
                     if (EcUtil.arrayLength(formData) > 1)
                        parseSupplementalFormElements(formData[1]);
                  }
               }
            }

            // load list of order images to download
            if (EcUtil.arrayLength(Step1) > 7) {
               downloadOrderDocuments(Step1[7]);
            }

            // Stops are consolidated only after every section has been merged.
            consolidateStops();
         }

         // This runs even for an "Error" response, so the pending flag clears and the timestamp
         // advances.
         bNewJobsPending = false;
         LastDateTimeGetStopsByManifest = EcUtil.getDateTimeStr(
               new Date(EcUtil.currentTimeMillis()), "", true, true, true);
      } catch (Exception exception) {
         exception.printStackTrace();
      }
      // The saves always run, including after an exception, so whatever was merged before the
      // failure is persisted.
      saveAppState();
      saveAllStops();
      saveJobs();
      saveSupForms();
      saveSupFormElements();
      runGC();
   }

   /**
    * Abandons the current manifest
    */
   public void abandonManifest() {
      IDevice device = Device.getDevice();

      if (setGPS()) {
         gps.removeAllGeofences();
         gps.stop();
      }

      // clear the main manifest data structures
      ManifestID = "";
      ManifestDate = "";
      GetStopsByManifestFlag = 0;
      LastDateTimeGetStopsByManifest = "";
      ManifestOutServiceDateTime = "";
      ManifestEndMileage = "";
      bNewJobsPending = false;
      bNewStopSelected = false;
      bRedisplayNotesDialog = false;
      bManifestOptimizationPending = false;
      bOptimizedManifest = false;

      // reset global system constraints
      ParameterSet.getGlobalConstraints().resetKeys(aGlobalManifestParams);

      // clear the outbound queue of images and documents, since they are no
      // longer valid...
      hPendingTransfers.clear();

      bStopDataChanged = false;
      addStops = "";
      stopResequence = "";
      setSelectedStop(-1, true);
      saveMiscData();

      vStops.removeAllElements();
      vJobInfo.removeAllElements();
      vJobStops.removeAllElements();
      vJobStopsToSetCompleted.removeAllElements();

      // When parameter 82 is non-zero, supplemental form data and type 7 photos survive the
      // abandon.
      if (ParameterSet.getInt(82) == 0) {
         // clear the outbound supplemental forms captured data and messages
         synchronized (vSupplementalFormsLock) {
            if (vPendingSupplementalFormEvents != null)
               vPendingSupplementalFormEvents.removeAllElements();

            if (vSupplementalFormEvents != null)
               vSupplementalFormEvents.removeAllElements();

            if (vPendingSupplementalFormMessages != null)
               vPendingSupplementalFormMessages.removeAllElements();
         }
      }

      synchronized (vPhotosLock) {
         if (PhotoDataHandler.vPhotosToSend != null) {
            // Walks backwards so removeElementAt does not skip the element that slides into slot
            // x.
            for (int x = PhotoDataHandler.vPhotosToSend.size() - 1; x >= 0; x--) {
               PhotoInfo pinfo = (PhotoInfo) PhotoDataHandler.vPhotosToSend.elementAt(x);
               switch (pinfo.photoType) {
               // Type 5 photos are always deleted, type 7 only when parameter 82 is 0, and any
               // other type stays queued.
               case 5:
                  device.deleteFile(pinfo.photoURI);
                  PhotoDataHandler.vPhotosToSend.removeElementAt(x);
                  break;
               case 7:
                  if (ParameterSet.getInt(82) == 0) {
                     device.deleteFile(pinfo.photoURI);
                     PhotoDataHandler.vPhotosToSend.removeElementAt(x);
                  }
                  break;
               }
            }
         }
      }
      synchronized (vDocsToSendLock) {
         if (vPendingDocsToSend != null) {
            for (int x = 0; x < vPendingDocsToSend.size(); x++) {
               OrderDocItem item = (OrderDocItem) vPendingDocsToSend.elementAt(x);
               // A scanned document's captured file is deleted. For others, only the edited copy
               // is deleted.
               device.deleteFile(item.wasScannedFromDevice() ? item.getUri() : item.getEditedUri());
            }
            vPendingDocsToSend.removeAllElements();
         }
         if (vDocsToSend != null) {
            for (int x = 0; x < vDocsToSend.size(); x++) {
               OrderDocItem item = (OrderDocItem) vDocsToSend.elementAt(x);
               device.deleteFile(item.wasScannedFromDevice() ? item.getUri() : item.getEditedUri());
            }
            vDocsToSend.removeAllElements();
         }
      }

      // Stores are deleted last, after the in-memory lists are emptied and the misc data is saved.
      app.deletePersistenceStore("stops");
      app.deletePersistenceStore("jobs");
      app.deletePersistenceStore("orderDocs");
      app.deletePersistenceStore("orderDocsToSend");
      app.deletePersistenceStore("supFormEvents");
      app.deletePersistenceStore("supForms");
      app.deletePersistenceStore("supFormElements");
   }

   /**
    * Parses the delimitted list of forms, and determines which ones need to be
    * downloaded. Returns a delimitted list of formids that need to be
    * downloaded.
    */
   public String parseSupplementalForms(String supForms) {
      // A blank or whitespace-only list yields no forms to download.
      if (EcUtil.isNullEmpty(supForms.trim())) {
         return "";
      } else {
         String forms = "";
         String[] formRows = EcUtil.sSplit(supForms, "~");
         for (int x = 0, count = EcUtil.arrayLength(formRows); x < count; x++) {
            if (formRows[x].length() > 0) {
               String[] formParts = EcUtil.sSplit(formRows[x], "|");
               // A row with one field carries only a form ID. A row with two or more fields is a
               // full definition and is stored directly.
               switch (EcUtil.arrayLength(formParts)) {
               case 0:
                  // skip over this record, since it is bad...
                  break;
               case 1: {
                  // only the form id was sent, so queue it up for download
                  // if it is not cached yet
                  SupplementalForm form = SupplementalForm.getForm(formParts[0]);
                  if (form == null) {
                     if (forms.length() > 0)
                        forms += "|";
                     forms += formParts[0];
                  }
               }
                  break;
               default:
                  SupplementalForm.addOrReplace(formRows[x]);
                  break;
               }
            }
         }
         return forms;
      }
   }

   /**
    * Parses the delimitted list of form elements
    */
   public void parseSupplementalFormElements(String supFormElements) {
      String[] elemRows = EcUtil.sSplit(supFormElements, "~");
      for (int x = 0, count = EcUtil.arrayLength(elemRows); x < count; x++) {
         if (elemRows[x].length() > 0) {
            // add or replace elements in the element cache
            SupplementalFormElement.addOrReplace(elemRows[x]);
         }
      }
   }

   /**
    * Downloads all required make-ready images
    */
   private void downloadOrderDocuments(String makeReadyOrderImages) {
      // The stored list is replaced wholesale before any download. A storage failure is logged and
      // the downloads still proceed.
      if (!EcUtil.isNullEmpty(makeReadyOrderImages)) {
         IPersistenceStore ips = null;
         try {
            app.deletePersistenceStore("orderDocs");
            ips = app.openPersistenceStore("orderDocs", 1, true);

            ips.writeStringRecord("DownloadedOrderDocs", makeReadyOrderImages);
         } catch (Exception e) {
            e.printStackTrace();
            log(0, e);
         } finally {
            if (ips != null)
               ips.close();
         }

         String[] orders = EcUtil.sSplit(makeReadyOrderImages, "~");
         for (int x = 0, count = EcUtil.arrayLength(orders); x < count; x++) {
            String[] order = EcUtil.sSplit(orders[x], "|");
            // Entries with fewer than five fields are skipped. Field 0 is the file ID sent back in
            // getfile, field 1 is the encoded file name and field 2 is the checksum.
            if (EcUtil.arrayLength(order) >= 5) {
               String orderURI = null;
               try {
                  IFile file = OrderDocItem.getDocFile(EcUtil.MobileDecode(order[1]));
                  if (file != null && file.exists()) {
                     // compare the checksums
                     String checksum = EcUtil.md5sum(file);
                     // An empty local checksum counts as a match. Otherwise the checksums are
                     // compared case-insensitively, and a mismatch overwrites the local file.
                     if (EcUtil.isNullEmpty(checksum)
                           || checksum.toLowerCase().equals(order[2].toLowerCase())) {
                        // no checksum or the checksums match, do not redownload...
                     } else {
                        orderURI = file.getAbsolutePath();
                     }
                  } else if (file != null) {
                     // OK... there is a URI to download the picture to
                     orderURI = file.getAbsolutePath();
                  } else {
                     // bad filename from the server
                     orderURI = null;
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  orderURI = null;
               }
               if (!EcUtil.isNullEmpty(orderURI)) {
                  try {
                     String cmd = "getfile"
                           + "|" + UserGUID + "|"
                           + order[0] + "|" + EcUtil.valueOf(4);
                     // A failed download is logged only, so the remaining documents are still
                     // fetched.
                     app.getDevice().sendHttp(getURL(), cmd, orderURI);
                  } catch (Exception e) {
                     // ignore
                     e.printStackTrace();
                  }
               }
            }
         }
      }
   }

   /**
    * Adds the order doc item to the pending docs to send list, if it's not
    * already there...
    * 
    * @param item
    *           the order doc item to add
    * @return true, if order doc item was added to the list (i.e. it wasn't
    *         already in the list).
    */
   public boolean addToPendingDocsToSend(OrderDocItem item) {
      boolean bAlreadyExists = false;
      if (item != null) {
         if (vPendingDocsToSend == null)
            vPendingDocsToSend = new Vector();
         synchronized (vDocsToSendLock) {
            // A document counts as already queued if it is the same instance or has the same
            // filename and either (not scanned, same orderFileID and case-insensitively equal
            // md5sum) or (scanned, same orderID).
            for (int x = 0; !bAlreadyExists && x < vPendingDocsToSend.size(); x++) {
               OrderDocItem docItem = (OrderDocItem) vPendingDocsToSend.elementAt(x);
               if (docItem == item) {
                  // it is already in the list, so do nothing
                  bAlreadyExists = true;
               } else if (docItem.filename.equals(item.filename)
                     && ((!item.wasScannedFromDevice()
                           && docItem.orderFileID.equals(item.orderFileID) && docItem.md5sum
                                 .equalsIgnoreCase(item.md5sum)) || (item.wasScannedFromDevice()
                           && docItem.orderID.equals(item.orderID)))) {
                  // a doc with this name for the same file or order is
                  // already in the list
                  bAlreadyExists = true;
               }
            }
            if (!bAlreadyExists)
               vPendingDocsToSend.addElement(item);
         }
      }
      return !bAlreadyExists;
   }
}
