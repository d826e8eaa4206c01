package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IGPS;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

public class ApplicationData 
{
   public static IApplication app;
 
   public String[] aManifest;
   
   public boolean bUseScandit = false;
   public long scanditLastUsedDate = 0;
   public long scanditLastSentDate = 0;
   public long docScannerExpirationDate = 0;
   public long docScannerLastUsedDate = 0;
   public long docScannerLastSentDate = 0;
   
   public String sMessagesToSend = "";
   
   public int GPSCount = 0;
   
   public String UserGUID = "";
   public String ManifestID = "";
   public int iStopIndex = -1;
   public String DriverCode = "";
   public String DriverID = "";
   public long ForceLogoutStart = 0;
   public String LastDateTimeGPS = "";
   public String GPSDebug = "";
   public String GPSDebugPrev = "";

   public Timer autoSendEventTimer;
   public IGPS gps = null;
   public MessageHandler messageHandler = null;
   public boolean bDeferMessageAlert = false;

   public Vector /* of JobStopItem */ vJobStops;
   public Vector                            vJobStopsToSetCompleted;
   private JobStopEnumerator jobStopsEnum = null;
   private JobStopEnumerator jobStopsToSetCompletedEnum = null;
   public Vector /* of CreateEventItem        */ vEvents;
   public Object vEventsLock;
   public Vector /* of CreateEventItem        */ vSelfAssign; // Separate from other events
   public Object vSelfAssignLock;
   
   public Vector vPendingSupplementalFormEvents;
   public Vector vPendingSupplementalFormMessages;
   public Vector /* of CreateEventItem        */ vSupplementalFormEvents;
   public Vector /* of SupplementalFormAnswer */ vSupplementalFormAnswers;
   public Object vSupplementalFormsLock;
   public Object vPhotosLock;
   
   public Vector /* of AdHoc                  */ vAdHoc;
   public Vector /* of CoinEvent              */ vGPS;

   public boolean sendPhoneCallEvent(StopItem stop, String phoneNumber)
   {
      // Returns false without recording anything when parameter 172 is not positive or the number
      // is null or empty.
      if ( ParameterSet.getInt( 172 ) > 0 && !EcUtil.isNullEmpty(phoneNumber) )
      {
         final String message = "Driver " + DriverCode + " called " + phoneNumber;
         String parsedPhoneNumber = EcUtil.parsePhoneNumber(phoneNumber);
         boolean bStopsFound = true;

         // With no stop the event carries no job stop ID, and the method still reports success.
         if ( stop == null )
         {
            addEvent( new CreateEventItem("", null, "PhoneCall", "", message, null, null, false, null) );
         }
         else
         {
            final String stopCaption = stop.getName() + " - " + stop.getAddress();
            bStopsFound = false;
            for ( int i = 0; i < stop.vJobStops.size(); ++i )
            {
               JobStopItem jsi = (JobStopItem)stop.vJobStops.elementAt(i);
               // Numbers are compared after parsing both sides, so formatting differences between
               // the dialed number and the stored one do not block a match. Every matching job
               // stop gets its own event.
               if ( parsedPhoneNumber.equals( EcUtil.parsePhoneNumber(jsi.Phone)) )
               {
                  addEvent( new CreateEventItem(jsi.JobStopID, null, "PhoneCall", stopCaption, message, null, null, true, null) );
                  bStopsFound = true;
               }
            }
            // If no matching JobStops are found, log the message with the first JobStop at the current stop
            // (this will display to the server as the current stop)
            if ( !bStopsFound && stop.vJobStops.size() > 0 )
            {
               JobStopItem jsi = (JobStopItem)stop.vJobStops.elementAt(0);
               addEvent( new CreateEventItem(jsi.JobStopID, null, "PhoneCall", stopCaption, message, null, null, true, null) );
               bStopsFound = true;
            }
         }
         saveEvents();
         return bStopsFound;
      }
      return false;
   }

   public boolean checkForceLogout()
   {
      if ( ForceLogoutStart > 0 )
      {
         long forceLogoutPeriod = 0;
         String reason = "";
         // The period depends on state, checked in order: no manifest first, then an empty stop
         // list, then stops present.
         if ( EcUtil.isNullEmpty(ManifestID) )
         {
            forceLogoutPeriod = ParameterSet.getInt( 94 );
            reason = "No manifest selected";
         }
         else if ( vJobStops.size() == 0 )
         {
            forceLogoutPeriod = ParameterSet.getInt( 95 );
            reason = "No stops";
         }
         else
         {
            forceLogoutPeriod = ParameterSet.getInt( 96 );
            reason = "Stops exist";
         }
         
         // Period is given in minutes
         if ( forceLogoutPeriod > 0 && EcUtil.currentTimeMillis() - ForceLogoutStart > forceLogoutPeriod * 60 * 1000 )
         {
            EcUtil.println( "Forcing logout: " + reason );
            return true;
         }
      }
      return false;
   }

   public void logout()
   {
      abandonManifest();
      
      aManifest = null;
      
      UserGUID = "";
      ForceLogoutStart = 0;
      iStopIndex = -1;
      
      ParameterSet.setCurrent( ParameterSet.driverParamSetID );
      ParameterSet.getGlobalConstraints().resetAll();
      IDevice device = Device.getDevice();
      
      if ( setGPS() ) { gps.removeAllGeofences(); gps.stop(); }
      if ( vGPS != null ) vGPS.removeAllElements();
      GPSCount = 0;
      LastDateTimeGPS = "";
      GPSDebug = "";
      GPSDebugPrev = "";
      if ( messageHandler != null ) { messageHandler.zapAllMessages(); messageHandler.stop(); }
      sMessagesToSend = "";
      bDeferMessageAlert = false;
      if ( autoSendEventTimer != null ) { autoSendEventTimer.cancel(); autoSendEventTimer = null; }
      
      // The lock objects must already exist; synchronizing on a null lock throws before anything
      // is cleared.
      synchronized (vEventsLock) { if ( vEvents != null ) vEvents.removeAllElements(); }
      synchronized (vSelfAssignLock) { if ( vSelfAssign != null ) vSelfAssign.removeAllElements(); }
      if ( vAdHoc != null ) vAdHoc.removeAllElements();
      synchronized (vSupplementalFormsLock)
      {
         if ( vPendingSupplementalFormEvents != null ) vPendingSupplementalFormEvents.removeAllElements();
         if ( vSupplementalFormEvents != null ) vSupplementalFormEvents.removeAllElements();
         if ( vSupplementalFormAnswers != null ) vSupplementalFormAnswers.removeAllElements();
         if ( vPendingSupplementalFormMessages != null ) vPendingSupplementalFormMessages.removeAllElements();
      }
 
      // Photo files are deleted from the device before the list is emptied, so no queued photo
      // file is left behind after logout.
      synchronized (vPhotosLock)
      {
         if ( PhotoDataHandler.vPhotosToSend != null )
         {
            for ( int i = (PhotoDataHandler.vPhotosToSend.size() - 1); i >= 0; --i )
            {
               device.deleteFile( ((PhotoInfo)PhotoDataHandler.vPhotosToSend.elementAt(i)).photoURI );
            } 
            PhotoDataHandler.vPhotosToSend.removeAllElements();
         }
      }
   
      bUseScandit = false;
      scanditLastUsedDate = 0;
      scanditLastSentDate = 0;
      docScannerExpirationDate = 0;
      docScannerLastUsedDate = 0;
      docScannerLastSentDate = 0;
   
      // Erase persistent data as well
      saveAppState();
      app.deletePersistenceStore("events");
      app.deletePersistenceStore("selfAssign");
      app.deletePersistenceStore("adHoc");
      app.deletePersistenceStore("supFormEvents");
      app.deletePersistenceStore("supFormAnswers");
      app.deletePersistenceStore("photos");
      app.deletePersistenceStore("miscData");

      // Destroy remaining documents
      deleteOldDocuments();
   }

   public boolean sendCurrentState()
   {
      boolean bOK = false;
      try
      {
         StringBuffer whatToSend = new StringBuffer(4096);
         whatToSend.append("\nappState:\n----------------\n");
         printAppState(whatToSend);

         whatToSend.append("\n\nstops:\n----------------\n");
         printStops(whatToSend);

         whatToSend.append("\n\njobs:\n----------------\n");
         printJobs(whatToSend);

         whatToSend.append("\n\nsupForms:\n----------------\n");
         printSupForms(whatToSend);

         whatToSend.append("\n\nsupFormElements:\n----------------\n");
         printSupFormElements(whatToSend);

         // Each parameter set is printed in its own try, so one failure adds an error line instead
         // of dropping the whole report.
         String [] as = app.listPersistenceStoreNames("paramSet");
         int numPS = EcUtil.arrayLength(as);
         for (int i = 0; i < numPS; ++i)
         {
            try
            {
               whatToSend.append("\n\n");
               whatToSend.append(as[i]);
               whatToSend.append(":\n----------------\n");
               whatToSend.append(ParameterSet.printParamSet(as[i]));
               whatToSend.append("\n");
            }
            catch (Exception e)
            {
               e.printStackTrace();
               whatToSend.append("ERROR: Got Exception: ");
               whatToSend.append(e.toString());
               whatToSend.append("\n");
            }
         }

         // Sent as facility 0 at level 5, so it only goes anywhere when the misc level in
         // parameter 57 is 5 or more.
         bOK = log(0, 5, whatToSend.toString());
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      return bOK;
   }

   // Returns the level of logging to perform for the given facility and level:
   // 0 for none, 1 for local only, 3 for collecting and sending to the server
   public int shouldLog(int facility, int level)
   {
      // Only the low three bits count, so level 8 becomes 0 and is never logged.
      level = level & 7; // level mask
      
      // Log level parameter holds 4 bits per facility: 3 bits of level and a "send" bit
      int LogLevelCopy = ParameterSet.getInt(57);
      
      // A zero parameter turns all logging off. Facilities outside 0 to 5 always get 0.
      if ( LogLevelCopy != 0 && level > 0 )
      {
         if ( facility == 0 ||
              facility == 1 ||
              facility == 2 ||
              facility == 3 ||
              facility == 4 ||
              facility == 5 )
         {
            // Worked example: facility 2 at level 3 gives mask 0x700 and threshold 0x300, with
            // send bit 0x800. A parameter value of 0xB00 passes the test and has the send bit set,
            // so it returns 3; 0x300 alone returns 1, and 0x200 returns 0.
            int facilityMask = (7 << (facility*4));
            if ( (LogLevelCopy & facilityMask) >= (level << (facility*4)) )
            {
               if ( (LogLevelCopy & (8 << (facility*4))) != 0 )
               {
                  return 3;
               }
               return 1;
            }
         }
      }
      return 0;
   }

   public boolean log(int facility, int level, String message)
   {
      return log(EcUtil.actualTimeMillis(), facility, level, message, null);
   }
   
   public boolean log(int facility, Exception e)
   {
      String message = e.toString() + "\n" + EcUtil.getStackTrace();
      // Exceptions logged without a level use level 2.
      return log(EcUtil.actualTimeMillis(), facility, 2, message, null);
   }
   
   public boolean log(int facility, int level, Exception e)
   {
      String message = e.toString() + "\n" + EcUtil.getStackTrace();
      return log(EcUtil.actualTimeMillis(), facility, level, message, null);
   }
   
   public boolean log(int facility, int level, String message, StringBuffer forReturn)
   {
      return log(EcUtil.actualTimeMillis(), facility, level, message, forReturn);
   }
   
   public boolean log(long timestamp, int facility, int level, String message, StringBuffer forReturn)
   {
      boolean bOK = false;
      // An empty or null message is never logged and returns false.
      if ( !EcUtil.isNullEmpty(message) )
      {
         int logLevel = shouldLog(facility, level);
         if ( logLevel > 0 )
         {
            message = EcUtil.debugTime(timestamp, true, true, false) + "\n" + message;
            String prefix = "[undefined]: ";
            if (facility == 0) prefix = "[misc]: ";
            else if (facility == 1) prefix = "[http]: ";
            else if (facility == 2) prefix = "[data]: ";
            else if (facility == 3) prefix = "[messages]: ";
            else if (facility == 4) prefix = "[events]: ";
            else if (facility == 5) prefix = "[gps]: ";
            String fullMessage = EcUtil.debugTime(true) + prefix + message;
            if (logLevel == 1) // log locally
            {
               app.log(facility, fullMessage);
               bOK = true;
            }
            else if (logLevel == 3) // collect until transmitted to server
            {
               // With a caller buffer the formatted line goes only there and is not queued for the
               // server.
               if ( forReturn == null )
               {
                  addLogEntry(timestamp, facility, level, message);
                  // Only one sender thread runs at a time. A thread that was created and has since
                  // finished may be replaced, while a live one will also pick up the entry just
                  // queued.
                  if ( sendLogThread == null || (( sendLogThread.getState() != Thread.State.NEW ) && ( !sendLogThread.isAlive())) ) { // If already sending, do not need to start new thread
                     Runnable r = new Runnable()
                                      {
                                         public void run()
                                         {
                                            sendLogs( 5 );
                                         }
                                      };
                     sendLogThread = new Thread(r, "ecMobileSendLogThread"); sendLogThread.start();
                  }
               }
               else // Collect into the caller's buffer
               {
                  forReturn.append(fullMessage);
                  forReturn.append("\n");
               }
               
               bOK = true;
            }
         }
      }
      return bOK;
   }
   
   public Thread sendLogThread = null;

   public class LogEntry
   {
      public long timestamp;
      public int facility;
      public int level;
      public String UserGUID;
      public String DriverID;
      public String DriverCode;
      public String URL;
      public String message;

      public boolean bSent = false; // Determines whether the message was sent so that it can be removed from cached logs

      public LogEntry(long _timestamp, int _facility, int _level, String _UserGUID, String _DriverID, String _DriverCode, String _URL, String _message)
      {
         timestamp = _timestamp; facility = _facility; level = _level; UserGUID = _UserGUID; DriverID = _DriverID;
         DriverCode = _DriverCode; URL = _URL; message = _message;
      }

      public String getSendMessageStr()
      {
         ApplicationData aAppData = app.getData();
         // Pipe-separated record with facility and level joined by '!'.
         return UserGUID + '|' + facility + '!' + level + '|' + DriverID + '|' + DriverCode + '|' + URL + '|' + "ecMobile [" + aAppData.getPlatformName() + "]" + '|' + ApplicationData.getVersion() + '|' + message;
      }
   }

   private Object vLogEntriesLock = new Object(); // vLogEntries has multiple threads manipulating it so need to synchronize
   private Vector /* of LogEntry */ vLogEntries = null;
   public void addLogEntry(int facility, int level, String message)
   {
      addLogEntry(EcUtil.actualTimeMillis(), facility, level, message);
   }
   public void addLogEntry(long timestamp, int facility, int level, String message)
   {
      synchronized (vLogEntriesLock)
      {
         if (vLogEntries == null) vLogEntries = new Vector();
         // Identity and URL are captured at queue time, so an entry keeps the driver it was logged
         // under even if it is sent after logout.
         vLogEntries.addElement(new LogEntry(timestamp, facility, level, UserGUID, DriverID, DriverCode, getURL(), message));
      }
   }
   
   // Keeps sending while entries remain; gives up after maxTimes failed sends in a row
   private void sendLogs(int maxTimes)
   {
      int failures = 0;
      // The failure count resets on every successful pass, so only maxTimes failed passes in a row
      // stop the loop.
      while (failures < maxTimes)
      {
         try
         {
            // The size check is made without holding vLogEntriesLock. An entry added just after
            // the check is left for the next logged message to send.
            if ( vLogEntries == null || vLogEntries.size() <= 0 ) return; // no more entries to send
            if ( sendLogs() ) failures = 0;
            else ++failures;
         }
         catch (Exception e)
         {
            e.printStackTrace();
            return; // failed to complete send, go no farther
         }
      }
   }

   public boolean sendLogs()
   {
      Vector /* of LogEntry */ vSwap = null;
      // Cache log message on swap before sending them in case handled on another thread as we are trying to send them
      synchronized (vLogEntriesLock)
      {
         if ( vLogEntries != null && vLogEntries.size() > 0 )
         {
            // Taking the whole list under the lock lets other threads keep queuing into a fresh
            // Vector while the slow HTTP sends run unlocked.
            vSwap = vLogEntries;
            vLogEntries = new Vector();
         }
      }

      if ( vSwap != null )
      {
         String sendMessage;
         boolean bFailedToSend = false;
         for ( int i = 0; i < vSwap.size(); ++i )
         {
            LogEntry entry = (LogEntry)vSwap.elementAt(i);
            if ( !entry.bSent )
            {
               try
               {
                  sendMessage = "sendmessage|" + entry.getSendMessageStr();
                  entry.bSent = app.getDevice().sendHttp(getURL(), sendMessage).httpOK();
                  // A send that throws leaves bSent false but does not set this flag. If every
                  // other entry succeeds, that entry is cleared with the rest.
                  bFailedToSend = bFailedToSend || !entry.bSent;
               }
               catch ( Exception e )
               {
                  e.printStackTrace();
               }
            }
         }

         boolean bMessagesSent = true;
         if ( bFailedToSend )
         {
            // Iterates backwards so removing an element does not shift entries that have not been
            // checked yet.
            for (int i = (vSwap.size() - 1); i >= 0; --i)
            {
               if (((LogEntry)vSwap.elementAt(i)).bSent)
               {
                  vSwap.removeElementAt(i);
               }
            }
            bMessagesSent = false;
         }
         else
         {
            vSwap.removeAllElements();
         }

         // Now add back any remaining log entries we attempted to send but were not sent successfully
         synchronized (vLogEntriesLock)
         {
            // Entries queued while this send was running go after the retained failures, so older
            // entries stay ahead of newer ones.
            if ( vLogEntries != null && vLogEntries.size() > 0 ) // Add entries queued meanwhile at end of vSwap
            {
               for (int i = 0; i < vLogEntries.size(); ++i)
               {
                  vSwap.addElement(vLogEntries.elementAt(i));
               }
               vLogEntries.removeAllElements();
            }

            // Keep messages that were added before the send completed
            vLogEntries = vSwap;
         }
         return bMessagesSent;
      }
      return true; // Empty means no more entries pending send
   }
   
   // -------------------------------- enumerators over job stops
   
   public JobStopEnumerator /* of JobStopItem */ getJobStopsAtStop()
   {
      JobStopEnumerator ret;
      if (jobStopsEnum == null) {
         ret = new JobStopEnumerator(this);
         jobStopsEnum = ret;
      } else { 
         // The cached enumerator is reused only after release(). An enumerator that is never
         // released forces a new allocation on every call.
         if (jobStopsEnum.isInUse()) {
            ret = new JobStopEnumerator(this);
         } else {
            ret = jobStopsEnum;
         }
      }
      ret.reset();
      return ret;
   }
   
   public JobStopEnumerator /* of JobStopItem */ getJobStopsToSetCompleted()
   {
      JobStopEnumerator ret;
      // When parameter 44 is 0, the completed set is just the job stops at the current stop.
      if (ParameterSet.getInt(44) == 0)
      {
         ret = getJobStopsAtStop();
      }
      else
      {
         if (jobStopsToSetCompletedEnum == null) {
            ret = new JobStopEnumerator(this, true);
            jobStopsToSetCompletedEnum = ret;
         } else { 
            if (jobStopsToSetCompletedEnum.isInUse()) {
               ret = new JobStopEnumerator(this, true);
            } else {
               ret = jobStopsToSetCompletedEnum;
            }
         }
      }
      ret.reset();
      return ret;
   }

   public class JobStopEnumerator implements Enumeration
   {
      private boolean bInUse = true;
      private ApplicationData appData;
      private JobStopItem nextJobStop = null;
      private int jobStopIndex = 0;
      private int jobStopsToSetCompletedIndex = 0;
      private boolean bGetJobStopsToSetCompleted = false;

      private JobStopEnumerator(ApplicationData _appData, boolean _bGetJobStopsToSetCompleted)
      {
         appData = _appData; if (appData == null) appData = ApplicationData.this;
         bGetJobStopsToSetCompleted = _bGetJobStopsToSetCompleted;
         // Sets bInUse, so a freshly built enumerator counts as in use until its caller releases
         // it.
         reset(); // Will call getNext
      }
      
      private JobStopEnumerator(ApplicationData _appData)
      {
         this(_appData, false);
      }
      
      public boolean isInUse() { return bInUse; }
      
      public void reset()
      {
         bInUse = true;
         jobStopIndex = 0;
         jobStopsToSetCompletedIndex = 0;
         getNext();
      }
      
      public void release()
      {
         bInUse = false;
      }
   
      private void getNext()
      {
         if (bGetJobStopsToSetCompleted)
         {
            getNextJobStopToSetCompleted();
         }
         else
         {
            getNextJobStopAtStop();
         }
      }
      
      private void getNextJobStopAtStop()
      {
         nextJobStop = null;
         if (appData.isStopSelected())
         {
            getNextJobStopAtStop(appData.iStopIndex);
         }
      }
      
      private void getNextJobStopAtStop(int _iStopIndex)
      {
         nextJobStop = null;
         if (_iStopIndex >= 0)
         {
            JobStopItem tmpJobStop;
            // The scan resumes from jobStopIndex, so each job stop is visited at most once per
            // reset, in list order.
            while ( jobStopIndex < appData.vJobStops.size() && nextJobStop == null ) 
            {
               tmpJobStop = (JobStopItem)appData.vJobStops.elementAt(jobStopIndex++);
               if ( tmpJobStop.vStopIndex == _iStopIndex )
               {
                  nextJobStop = tmpJobStop;
               }
            }
         }
      }

      private void getNextJobStopToSetCompleted()
      {
         nextJobStop = null;
         Object tmp; EcListItem lic;
         while ( jobStopsToSetCompletedIndex < appData.vJobStopsToSetCompleted.size() && nextJobStop == null )
         {
            tmp = appData.vJobStopsToSetCompleted.elementAt(jobStopsToSetCompletedIndex++);
            if ( EcUtil.isInstanceOf(EcListItem.type, tmp) )
            { 
               lic = (EcListItem)tmp;
               if ( lic.bChecked )
               {
                  // Checked list items hold the index of their job stop
                  nextJobStop = (JobStopItem)appData.vJobStops.elementAt(lic.intData);
                  break;
               }
            }
         }
      }

      public boolean hasMoreElements()
      {
         // Any access marks the enumerator busy again, so release() has to be the last call a user
         // makes.
         bInUse = true; // Enumerator is accessed only when in use!
         return (nextJobStop != null);
      }
  
      public Object nextElement()
      {
         bInUse = true; // Enumerator is accessed only when in use!
         if (nextJobStop != null)
         {
            JobStopItem ret = nextJobStop;
            getNext();
            return ret;
         }
         // Once exhausted this returns null instead of throwing.
         return nextJobStop;
      }
      
   }
}
