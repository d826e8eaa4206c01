package com.vallaria.mobile.data;

import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IFile;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.IChoiceBox;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ApplicationData
{
    // Application handle shared by all instances
    public static IApplication app;

    protected void getLicense(int resID, IState state, IChoiceBox cb, int iPrevSel)
    {
        String deviceID = app.getDevice().getDeviceID();

        String msgPrefix = null;

        long expirationDate = 0L;

        switch (resID)
        {
            case 1000001: //Scandit
                msgPrefix = "Scandit";
                expirationDate = scanditExpirationDate;
                break;

            case 1000008: //Document Scanner
                msgPrefix = "DocumentScan";
                expirationDate = docScannerExpirationDate;
                break;
        }

        // Any resID other than the two handled above leaves msgPrefix null, so an unknown license
        // type is reported here before anything is changed.
        if (EcUtil.isNullEmpty(msgPrefix))
        {
            app.showOkDialog(56, null, "Error: Unknown license type: " + resID);
            return;
        }

        long timeNow = EcUtil.currentTimeMillis();
        // An unexpired license returns without any dialog. For Scandit it also turns scanning back
        // on.
        if (timeNow < expirationDate)
        {
            if (resID == 1000001) //Scandit
            {
                bUseScandit = true; //already have a valid license
            }

            return;
        }

        String userGUID = UserGUID;
        if (EcUtil.isNullEmpty(userGUID))
        {
            app.showOkDialog(56, null, "Error: UserGUID is not set");
            return;
        }

        if (EcUtil.isNullEmpty(deviceID))
        {
            app.showOkDialog(56, null, "Error: DeviceID is not available");
            return;
        }

        switch (resID)
        {
            case 1000001: //Scandit
                // The old expiry is cleared before the key dialog opens, so an expired license
                // stays unusable while a new key is pending.
                scanditExpirationDate = 0L;
                bUseScandit = false;
                break;

            case 1000008: //Document Scanner
                docScannerExpirationDate = 0L;
                break;
        }

        // The anonymous listeners capture state, resID, cb and iPrevSel, so these parameters must
        // stay effectively final.
        ButtonListener spbOk = new ButtonListener()
        {
            @Override
            public void buttonPressed(Object i)
            {
                state.setStateOutput(i);
                app.transitionState(3, new Integer(resID));
            }
        };

        ButtonListener spbCancel = null;
        // Without a choice box there is nothing to restore on cancel, so no cancel listener is
        // attached.
        if (cb != null)
        {
            spbCancel = new ButtonListener()
            {
                @Override
                public void buttonPressed(Object i)
                {
                    if (cb != null)
                    {
                        // Puts back the selection made before the license prompt. If iPrevSel is
                        // out of range it falls back to the first item, and an empty box is left
                        // alone.
                        if (iPrevSel >= 0 && iPrevSel < cb.size())
                        {
                            cb.setSelectedIndex(iPrevSel);
                        }
                        else if (cb.size() > 0)
                        {
                            cb.setSelectedIndex(0);
                        }
                    }
                }
            };
        }

        app.showDialog(29, "Get " + msgPrefix + " License", "Enter activation key for " + msgPrefix, new ButtonSpec("Enter", spbOk), new ButtonSpec.Cancel(null, spbCancel));
    }

    public boolean setLicenseExpirationDate(int resID, String scanditExpDate)
    {
        Date expDate_util = null;
        if (!EcUtil.isNullEmpty(scanditExpDate))
        {
            expDate_util = EcUtil.parseDateTimeStr(scanditExpDate, "UTC", false);
        }

        // Truncates to whole seconds, so a parsed 1700000000999 is stored as 1700000000000. An
        // empty or unparseable date stores 0, which every later "timeNow < expiration" check
        // treats as expired.
        long expDate_ms = (expDate_util == null) ? 0L : ((expDate_util.getTime() / 1000L) * 1000L); //round to whole second
        switch (resID)
        {
            case 1000001: //Scandit
                scanditExpirationDate = expDate_ms;
                break;

            case 1000008: //Document Scanner
                docScannerExpirationDate = expDate_ms;
                break;

            default:
                expDate_ms = 0L;
        }

        // Returns true only when a positive expiry was stored. An unknown resID stores nothing and
        // returns false.
        return (expDate_ms > 0L);
    }

    public void getScanditLicense(IState state, IChoiceBox cb, int iPrevSel)
    {
        getLicense(1000001, state, cb, iPrevSel);
    }

    public void enableScandit(IState state, IChoiceBox cb, int iPrevSel)
    {
        String userGUID;

        String deviceID = app.getDevice().getDeviceID();

        long timeNow = EcUtil.currentTimeMillis();
        if (timeNow < scanditExpirationDate)
        {
            bUseScandit = true; //already have a valid license
            return;
        }

        userGUID = UserGUID;
        if (EcUtil.isNullEmpty(userGUID))
        {
            app.showOkDialog(56, null, "Error: UserGUID is not set");
            return;
        }

        if (EcUtil.isNullEmpty(deviceID))
        {
            app.showOkDialog(56, null, "Error: DeviceID is not available");
            return;
        }

        scanditExpirationDate = 0L;
        bUseScandit = false;

        ButtonListener spbOk = new ButtonListener()
        {
            @Override
            public void buttonPressed(Object i)
            {
                state.setStateOutput(i);
                app.transitionState(3, new Integer(1000001));
            }
        };

        ButtonListener spbCancel = new ButtonListener()
        {
            @Override
            public void buttonPressed(Object i)
            {
                if (cb != null)
                {
                    if (iPrevSel >= 0 && iPrevSel < cb.size())
                    {
                        cb.setSelectedIndex(iPrevSel);
                    }
                    else if (cb.size() > 0)
                    {
                        cb.setSelectedIndex(0);
                    }
                }
            }
        };

        app.showDialog(29, "Get Scandit License", "Enter activation key for Scandit", new ButtonSpec("Enter", spbOk), new ButtonSpec.Cancel(null, spbCancel));
    }

    public boolean setScanditExpirationDate(String scanditExpDate)
    {
        return setLicenseExpirationDate(1000001, scanditExpDate);
    }

    public void setUseScandit()
    {
        boolean bUserWantsScandit = "Scandit".equals(UserPrefScannerApp);

        bUseScandit = false;

        int platform = app.getPlatform();

        if ((platform == 1) || (platform == 3) || (platform == 5) || (platform == 6))
        {
            // Scandit is used only on platforms 1, 3, 5 and 6, with the user preferring it and the
            // license unexpired.
            bUseScandit = bUserWantsScandit && (EcUtil.currentTimeMillis() < scanditExpirationDate);
        }

        // A preference for Scandit that cannot be honoured, or an empty preference, is replaced by
        // the default scan app.
        if (!bUseScandit && (bUserWantsScandit || EcUtil.isNullEmpty(UserPrefScannerApp)))
        {
            UserPrefScannerApp = SettingsHandler.getDefaultScanApp();
        }
    }

    public boolean useScandit()
    {
        int platform = app.getPlatform();

        if ((platform == 1) || (platform == 3) || (platform == 5) || (platform == 6))
        {
            // Expiry is checked again on every call because the license can lapse after
            // bUseScandit was set.
            return (bUseScandit && (EcUtil.currentTimeMillis() < scanditExpirationDate));
        }

        return false;
    }
    
    public void deleteOldDocuments()
    {
        // Matches names ending in ".pdf" in any letter case, with at least one character before
        // the dot.
        String docFileSearchPattern = ".+\\.[Pp][Dd][Ff]$";
        IRegularExpression regExCompiledFileSearchPattern = null;

        try
        {
            regExCompiledFileSearchPattern = (IRegularExpression) Factory.getInstance(app.getPlatform(), Types.IRegularExpression_t);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // If no regular expression object can be created, the error is only printed and no files
        // are deleted.
        if (regExCompiledFileSearchPattern != null)
        {
            regExCompiledFileSearchPattern.compile(docFileSearchPattern);

            IDevice device = Device.getDevice();
            IFile docsDir = device.getDocsDir(false);
            if (docsDir != null)
            {
                IFile[] pdfFiles = docsDir.getFilesInDirectory(regExCompiledFileSearchPattern);
                if (pdfFiles != null)
                {
                    int numFiles = EcUtil.arrayLength(pdfFiles);
                    long fileTimestamp = 0L;
                    for (int i = 0; i < numFiles; ++i)
                    {
                        fileTimestamp = pdfFiles[i].modTime();
                        // 14 days is 1,209,600,000 ms, and the L suffix keeps the product a long.
                        // A file with a future timestamp has a negative age and is kept.
                        if ((EcUtil.currentTimeMillis() - fileTimestamp) > (14 * 24 * 60 * 60 * 1000L)) //older than 2 weeks
                        {
                            pdfFiles[i].delete(); //delete the file
                        }
                    }
                }
            }
        }
    }

    public void getDocScannerLicense(IState state)
    {
        getLicense(1000008, state, null, 0);
    }

    public boolean setDocScannerExpirationDate(String docScannerExpDate)
    {
        return setLicenseExpirationDate(1000008, docScannerExpDate);
    }

    public boolean useDocScanner()
    {
        if (Device.getDevice().hasCamera())
        {
            int platform = app.getPlatform();

            // Needs a camera, one of platforms 1, 3, 5 or 6, and parameter 157 above 0. The
            // license expiry is not consulted here.
            if (((platform == 1) || (platform == 3) || (platform == 5) || (platform == 6)) && (ParameterSet.getInt(157) > 0))
            {
                return true;
            }
        }

        return false;
    }

    public Vector vStops;
    public Vector vJobStops;
    public boolean bNewStopSelected = false;
    public boolean bUseScandit = false;
    public long scanditExpirationDate = 0L;
    public long docScannerExpirationDate = 0L;
    public String UserGUID = "";
    public Vector vJobStopsToSetCompleted;
    public int iStopIndex = -1;
    public String UserPrefScannerApp = SettingsHandler.getDefaultScanApp();

    public int setDefaultCompletedJobStops()
    {
        int iRet = 0;

        vJobStopsToSetCompleted.removeAllElements();
        if (isStopSelected())
        {
            ChooseStopCompleteHandler chandler = new ChooseStopCompleteHandler(app);
            // The emptied list is replaced by the handler's list. Only entries with bChecked set
            // are counted, and the result is 0 when no stop is selected.
            vJobStopsToSetCompleted = chandler.getStopList(app.getPlatform() != 2);
            for (int i = 0; i < vJobStopsToSetCompleted.size(); i++)
            {
                if (((EcListItem) vJobStopsToSetCompleted.elementAt(i)).bChecked)
                {
                    iRet++;
                }
            }
        }

        return iRet;
    }

    public IGPS gps = null;
    public Hashtable hNvConfig;

    public void getNvConfig()
    {
        IPersistenceStore store = null;
        if (hNvConfig == null)
        {
            hNvConfig = new Hashtable();
        }

        // Cleared before reloading so keys dropped from the store do not survive from an earlier
        // load.
        hNvConfig.clear();

        app.initSounds();

        try
        {
            store = app.openPersistenceStore("nvconfig", 0, true);
            if (store != null)
            {
                int support_platform = app.getPlatform();
                IDevice device = app.getDevice();
                Object entry;
                Object[] keyvalue;
                IFile tempSoundFile;

                for (Enumeration e=store.getEnumeration(); e.hasMoreElements();)
                {
                    entry = e.nextElement();

                    // Skips entries that are not arrays, have fewer than two elements, or have a
                    // null key or value.
                    if ((entry == null) || !entry.getClass().isArray())
                    {
                        continue;
                    }

                    keyvalue = (Object[])entry;

                    if (EcUtil.arrayLength(keyvalue) < 2)
                    {
                        continue;
                    }
                    else if ((keyvalue[0] == null) || (keyvalue[1] == null))
                    {
                        continue;
                    }
                    else if (EcUtil.isInstanceOf(Types.StringArray_t, keyvalue) && (((String)keyvalue[0]).startsWith("MobileNvcfgSound")))
                    {
                        tempSoundFile = (IFile)Factory.getInstance(support_platform, Types.IFile_t, new String[]{device.getSoundsDir().getAbsolutePath(), (String)keyvalue[1]});
                        if ((tempSoundFile != null) && tempSoundFile.exists())
                        {
                            hNvConfig.put(keyvalue[0], tempSoundFile.getAbsolutePath());
                        }
                    }
                    else
                    {
                        hNvConfig.put(keyvalue[0], keyvalue[1]);
                    }
                }
           }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Closed in finally so the store is released even when reading an entry throws.
            if (store != null)
            {
                store.close();
            }
        }
    }

    public void setSelectedStop()
    {
        setSelectedStop(iStopIndex);
    }

    public void setSelectedStop(int i)
    {
        setSelectedStop(i, true);
    }

    public void setSelectedStop(int i, boolean saveAppState)
    {
        StopItem stop;
        // With no stop selected, or a stop with a negative paramSetID, the driver's parameter set
        // becomes current.
        int new_paramset_id = ParameterSet.driverParamSetID;

        // An out-of-range index, or a stop the server is still processing, becomes -1 and clears
        // the selection.
        if ((i >= 0) && (vStops.size() > i))
        {
            if (isStopDataBeingProcessed(i))
            {
                app.showOkDialog(37, "Update Pending", "The server is currently processing your changes to this stop.  You will not be able to access this stop until the server has finished processing it.\n\nSelect Update to check if the server is done processing.");
                i = -1; //disable the selection
            }
        }
        else
        {
            i = -1; //invalid selection
        }

        if (i < 0)
        {
            iStopIndex = -1;
        }
        else
        {
            iStopIndex = i;

            stop = (StopItem)vStops.elementAt(iStopIndex);
            if (stop.paramSetID >= 0)
            {
                new_paramset_id = stop.paramSetID;
            }
        }

        // Switched before saving state and starting auto-send events, so both run with the
        // parameter set of the new selection.
        ParameterSet.setCurrent(new_paramset_id);

        if (saveAppState)
        {
            saveAppState();
        }

        checkStartAutoSendEvents();
    }
    
    public void selectStop(int i)
    {
        GPSFix gpsFix = null;

        if (setGPS())
        {
            gpsFix = gps.getLastKnownLocation();
        }

        // A fake location refused by the GPS settings stops the selection before anything changes.
        if (gpsFix != null && gpsFix.bIsFakeLocation && !gps.allowFakeLocations())
        {
            app.showOkDialog(49, "Fake GPS detected", gps.getFakeLocationMessage());
            return;
        }

        if (-1 < i && i < vStops.size())
        {
            setSelectedStop(i);
            // Checked again because setSelectedStop can reject the index, for example when the
            // stop is still being processed.
            if (iStopIndex > -1)
            {
                processAutoAck();
                bNewStopSelected = true;

                StopItem stop = getSelectedStop();
                boolean sendStopArrival = false;
                int arrive_flag = ParameterSet.getInt(93);
                // Arrival events need parameter 51 above 0 and parameter 93 at 2 or more. A value
                // of exactly 2 sends for every stop.
                if ((arrive_flag >= 2) && (ParameterSet.getInt(51) > 0))
                {
                    sendStopArrival = (arrive_flag == 2);
                    if (!sendStopArrival)
                    {
                        // Higher values pick stop types by bit: bit 3 for pickups, bit 4 for
                        // deliveries, either one for "B". Other stop types send nothing.
                        if (stop.StopType.equals("P"))
                        {
                            sendStopArrival = EcUtil.isBitSetAtPosition(3, arrive_flag);
                        }
                        else if (stop.StopType.equals("D"))
                        {
                            sendStopArrival = EcUtil.isBitSetAtPosition(4, arrive_flag);
                        }
                        else if (stop.StopType.equals("B"))
                        {
                            sendStopArrival = EcUtil.isBitSetAtPosition(3, arrive_flag) || EcUtil.isBitSetAtPosition(4, arrive_flag);
                        }
                    }

                    if (sendStopArrival)
                    {
                        sendGPSEvent(stop, "GPSArriveLocation", null, true, "StopSelected", false);
                    }
                }

                // A stop is late when any of its job stops is late.
                boolean checkAnyJobLate = false;
                if (ParameterSet.getInt(51) != 0) 
                {
                    // The loop stops at the first late job stop found.
                    for (int i2 = 0; (!checkAnyJobLate) && (i2 < stop.vJobStops.size()); i2++)
                    {
                        JobStopItem js = (JobStopItem)stop.vJobStops.elementAt(i2);
                        checkAnyJobLate = js.isLate(2);
                    }
                }

                // A late stop goes to state 20 instead of the usual state for a newly selected
                // stop.
                if (checkAnyJobLate)
                {
                    app.transitionState(20, new Integer(2));
                    return;
                }

                int newState = getStateForNewlySelectedStop();

                app.transitionState(newState);
            }
        }
    }

    public int getStateForNewlySelectedStop()
    {
        // State 5 is used unless a new stop is selected, in range, and parameter 51 is 0.
        int newState = 5;
    
        if (bNewStopSelected && -1 < iStopIndex && iStopIndex < vStops.size())
        {
            if (ParameterSet.getInt(51) == 0 )
            {
                boolean atStopInMultiJobStop = false;
                // Multi-job-stop detection happens only on platform 0. Other platforms always get
                // state 13 here.
                if (app.getPlatform() == 0)
                {
                    StopItem si = getSelectedStop();
                    atStopInMultiJobStop = si != null && si.numJobStops > 1;
                }

                if (atStopInMultiJobStop)
                {
                    newState = 12;
                }
                else
                {
                    newState = 13;
                }
            }
        }

        return newState;
    }

    public void showNotesDialog()
    {
        if (iStopIndex != -1)
        {
            // Keys carry a category prefix so identical text repeated across job stops is shown
            // once per category. The same text in two categories still appears in each.
            Hashtable hHelper = new Hashtable();
            String key, value;

            boolean bNotesExist = false;

            StringBuffer sbOrderPriorities = new StringBuffer();
            StringBuffer sbStopNotes = new StringBuffer();
            StringBuffer sbOrderNotes = new StringBuffer();
            StringBuffer sbCustomerNotes = new StringBuffer();

            int customerNotesMode = ParameterSet.getInt(39);

            JobInfo onDemandJob = getOnDemandJob();

            int numJobStops = vJobStops.size();
            JobStopItem js;
            for (int i=0; i<numJobStops; i++)
            {
                js = (JobStopItem) vJobStops.elementAt(i);
                // Only job stops belonging to the selected stop contribute.
                if (js.vStopIndex == iStopIndex)
                {
                    if (!EcUtil.isNullEmpty(js.OrderPriorityID))
                    {
                        key = "orderPriority:" + js.OrderPriorityID;
                        value = (String)hHelper.get(key);
                        if (value == null)
                        {
                            if (sbOrderPriorities.length() > 0)
                            {
                                sbOrderPriorities.append("\n");
                            }
                            sbOrderPriorities.append(js.getOrderPriorityDescription(true));
                            hHelper.put(key, js.OrderPriorityID);
                        }
                    }

                    if (ParameterSet.getInt(64) > 0)
                    {
                        // For an on-demand job, per-stop notes are skipped here. The first and
                        // last job stops' notes are shown further down instead.
                        if (onDemandJob == null && !EcUtil.isNullEmpty(js.Note))
                        {
                            key = "stopNote:" + js.Note;
                            value = (String)hHelper.get(key);
                            if (value == null)
                            {
                                if (sbStopNotes.length() > 0)
                                {
                                    sbStopNotes.append("\n");
                                }
                                sbStopNotes.append(js.Note);
                                hHelper.put(key, js.Note);
                            }
                        }

                        // Mode 1 shows order and driver notes, mode 2 only order notes, mode 3
                        // only driver notes.
                        if ((customerNotesMode == 1 || customerNotesMode == 2) && !EcUtil.isNullEmpty(js.OrderNotes))
                        {
                            key = "orderNote:" + js.OrderNotes;
                            value = (String)hHelper.get(key);
                            if (value == null)
                            {
                                if (sbOrderNotes.length() > 0)
                                {
                                    sbOrderNotes.append("\n");
                                }
                                sbOrderNotes.append(js.OrderNotes);
                                hHelper.put(key, js.OrderNotes);
                                bNotesExist = true;
                            }
                        }

                        if ((customerNotesMode == 1 || customerNotesMode == 3) && !EcUtil.isNullEmpty(js.DriverNotes))
                        {
                            key = "driverNote:" + js.DriverNotes;
                            value = (String)hHelper.get(key);
                            if (value == null)
                            {
                                if (sbCustomerNotes.length() > 0)
                                {
                                    sbCustomerNotes.append("\n");
                                }
                                sbCustomerNotes.append(js.DriverNotes);
                                hHelper.put(key, js.DriverNotes);
                                bNotesExist = true;
                            }
                        }
                    }
                }
            }
            hHelper.clear();

            // The extra 100 characters leave room for section headers and separators.
            int presize = sbOrderPriorities.length() + sbStopNotes.length() + sbOrderNotes.length() + sbCustomerNotes.length() + 100;

            StringBuffer sbAll = new StringBuffer(presize);

            // Sections are appended in a fixed order: priorities, then pickup/delivery or stop
            // notes, then order notes, then customer notes.
            if (sbOrderPriorities.length() > 0)
            {
                sbAll.append(sbOrderPriorities.toString());
                bNotesExist = true;
            }

            if (ParameterSet.getInt(64) > 0)
            {
                if (onDemandJob != null)
                {
                    //Get the first and last job stops to show notes
                    JobStopInfo jsiFirst = onDemandJob.getFirstJobStop(this);
                    JobStopInfo jsiLast = onDemandJob.getLastJobStop(this);
                    if (EcUtil.isInstanceOf(JobStopItem.type, jsiFirst))
                    {
                        js = (JobStopItem)jsiFirst;
                        // Notes of a job stop with status "C" are not shown.
                        if (!js.JobStopStatus.equals("C") && !EcUtil.isNullEmpty(js.Note))
                        {
                            sbAll.ensureCapacity(sbAll.capacity() + "Pickup Notes:\n".length() + js.Note.length() + 2);
                            if (sbAll.length() > 0)
                            {
                                sbAll.append("\n\n");
                            }
                            sbAll.append("Pickup Notes:\n").append(js.Note);
                            bNotesExist = true;
                        }
                    }

                    if (EcUtil.isInstanceOf(JobStopItem.type, jsiLast))
                    {
                        js = (JobStopItem)jsiLast;
                        if (!js.JobStopStatus.equals("C") && !EcUtil.isNullEmpty(js.Note))
                        {
                            sbAll.ensureCapacity(sbAll.capacity() + "Delivery Notes:\n".length() + js.Note.length() + 2);
                            if (sbAll.length() > 0)
                            {
                                sbAll.append("\n\n");
                            }
                            sbAll.append("Delivery Notes:\n").append(js.Note);
                            bNotesExist = true;
                        }
                    }
                }
                else
                {
                    if (sbStopNotes.length() > 0)
                    {
                        if (sbAll.length() > 0)
                        {
                            sbAll.append("\n\n");
                        }
    
                        sbAll.append("Stop Notes:\n").append(sbStopNotes.toString());
                        bNotesExist = true;
                    }
                }
            }

            // The dialog appears only when at least one section has content.
            if (bNotesExist)
            {
                if (ParameterSet.getInt(64) > 0)
                {
                    if (sbOrderNotes.length() > 0)
                    {
                        if (sbAll.length() > 0)
                        {
                            sbAll.append("\n\n");
                        }
    
                        sbAll.append("Order Notes:\n").append(sbOrderNotes.toString());
                    }
                    if (sbCustomerNotes.length() > 0)
                    {
                        if (sbAll.length() > 0)
                        {
                            sbAll.append("\n\n");
                        }
    
                        sbAll.append("Customer Notes:\n").append(sbCustomerNotes.toString());
                    }
                }

                app.showOkDialog(33, null, sbAll.toString());
            }
        }
    }
}
