package com.vallaria.mobile.data;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IPersistable;
import com.vallaria.mobile.IPersistenceStore;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the in-memory lists and misc values and moves each one to and from its own named
 * persistence store. The static app must be set before any load, save or map call.
 */
public class ApplicationData {
    public static IApplication app = null;    
    
    
    public String ManifestID = "";
    public IGPS gps = null;
    
    public Vector vJobInfo;

    public Vector vEvents;
    public Object vEventsLock;
    
    public Vector vSelfAssign;
    public Object vSelfAssignLock;

    
    
    public Vector vSupplementalFormEvents;
    public Vector vSupplementalFormAnswers;
    /**
     * Shared by the form event and form answer lists, so adding to one blocks adding to the other.
     */
    public Object vSupplementalFormsLock;
    
    
    public Vector vDocsToSend;
    
    

    public Vector vAdHoc;

    
    
    String addStops = "";
    public String sMessagesToSend = "";
    
    
    
    private void getMiscData (int nSection) {
        IPersistenceStore pStore = null;

        try {
            // If opening or reading fails, the exception is logged and the fields keep their
            // previous values.
            pStore = app.openPersistenceStore("miscData", 0, true);                

            // Section numbers map to records: 1 states, 2 addStops, 3 messagesToSend, 4 labelAuth,
            // 5 labelAlias, 6 labelOtherRef. States and the three labels fill dictionary slots 3,
            // 7, 8 and 9. A section of 0 or less reads nothing.
            for (int key = 1; key <= nSection; key++) {
                String value = ""; 
                String title = null;
                
                switch (key) {
                case 1:
                    title = "states";
                    break;
                
                case 2:
                    title = "addStops";                        
                    break;
                
                case 3:
                    title = "messagesToSend";                        
                    break;
                
                case 4:
                    title = "labelAuth";                        
                    break;
                
                case 5:
                    title = "labelAlias";                        
                    break;
                
                case 6:
                    title = "labelOtherRef";                        
                    break;            
                                                    
                }
                        
                value = pStore.readStringRecord(title, "");

                // Only the requested section is applied; earlier records are just read.
                if (key == nSection) {
                    Dictionary dict = Dictionary.getInstance();

                    switch (nSection) {
                    case 1:
                        dict.clear(3);
                        dict.add(3, value);
                        break;

                    case 2:
                        addStops = value;
                        break;                        

                    case 3:
                        sMessagesToSend = value;
                        break;                        
                        
                    case 4:
                        dict.clear(7);
                        dict.add(7, value);
                        break;     
                        
                    case 5:
                        dict.clear(8);
                        dict.add(8, value);
                        break;    
                        
                    case 6:
                        dict.clear(9);
                        dict.add(9, value);                        
                        break;                              
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            log(0, e);
        }
        finally {
            if (pStore != null) {
                pStore.close();
            }
        }
    }
    
    
    public void saveMiscData() {
        IPersistenceStore pStore = null;

        try {
            pStore = app.openPersistenceStore("miscData", 1, true);

            Dictionary dict = Dictionary.getInstance(); 

            // write the dictionaries and the other misc records
            pStore.writeStringRecord("states", dict.persist(3));
            // Record names must match the titles in getMiscData, or a saved value is never read
            // back.
            pStore.writeStringRecord("addStops", addStops);
            pStore.writeStringRecord("messagesToSend", sMessagesToSend);
            pStore.writeStringRecord("labelAuth", dict.persist(7));
            pStore.writeStringRecord("labelAlias", dict.persist(8));
            pStore.writeStringRecord("labelOtherRef", dict.persist(9));
        }
        catch (Exception e) {
            e.printStackTrace();
            log(0, e);
        }
        finally {
            if (pStore != null) {
                pStore.close();
            }
        }
    }    
    
    
    public String printMiscData(StringBuffer sb) {
        if (sb == null) {
            sb = new StringBuffer();
        }
        
        // Only the states dictionary (slot 3) is printed. The result also includes anything
        // already in sb.
        sb.append(Dictionary.getInstance().persist(3));
        sb.append("\n");
        
        return sb.toString();
    }
    
    
    
    private Vector selectVector(String sVectorName) {
        Vector v = null;
        
        // Strings are compared by reference, so sVectorName must be one of these literals as
        // passed by the wrappers below. An equal string built at runtime matches nothing and gives
        // null, and then loading and saving do nothing.
        if (sVectorName == "jobs") {
            v = vJobInfo;
        }
        else if (sVectorName == "events") {
            v = vEvents;
        }
        else if (sVectorName == "selfAssign") {
            v = vSelfAssign;
        }      
        
        
        else if (sVectorName == "supForms") {
            v = SupplementalForm.vAllForms;
        }  
        else if (sVectorName == "supFormElements") {
            v = SupplementalFormElement.vAllElements;
        }              
        else if (sVectorName == "supFormEvents") {
            v = vSupplementalFormEvents;
        }  
        else if (sVectorName == "supFormAnswers") {
            v = vSupplementalFormAnswers;
        }              
        
        else if (sVectorName == "adHoc") {
            v = vAdHoc;
        }
        else if (sVectorName == "photos") {
            v = PhotoDataHandler.vPhotosToSend;
        }
        else if (sVectorName == "orderDocsToSend") {
            v = vDocsToSend;
        }
        
        
        return v;
    }
    
    
    private void loadVector(String sStoreName) {
        Vector vVector = selectVector(sStoreName);
        
        if (vVector != null && sStoreName != null) {
            // The list is emptied before the store is opened. A failed open leaves it empty, and a
            // failure part way through keeps only the records read so far.
            vVector.removeAllElements();
            
            IPersistenceStore pStore = null;

            try {
                pStore = app.openPersistenceStore(sStoreName, 0, false);
                
                JobInfo ji = null;
                CreateEventItem cei = null;
                SelfAssignEventItem sa = null;
                AdHocItem ahoc = null;
                PhotoInfo pi = null;
                OrderDocItem odi = null;
                
                for (Enumeration e = pStore.getEnumeration(); e.hasMoreElements();) {
                    String s = (String)e.nextElement();
                    
                    // Empty records are skipped.
                    if (s != null && s.length() > 0) {
                        if (sStoreName == "jobs") {
                            ji = new JobInfo(s);
                            
                            vJobInfo.addElement(ji);
                        }
                        else if (sStoreName == "events") {
                            cei = new CreateEventItem(s);
                            
                            // Events, self-assign items and form events and answers go through the
                            // add methods, so they are added under their locks. The other lists
                            // are appended to directly.
                            addEvent(cei);
                        }
                        else if (sStoreName == "selfAssign") {
                            sa = new SelfAssignEventItem(s);
                            
                            addSelfAssign(sa);
                        }
                        
                        else if (sStoreName == "supForms") {
                            // Forms and form elements are merged through addOrReplace rather than
                            // appended here.
                            SupplementalForm.addOrReplace(s);
                        }
                        else if (sStoreName == "supFormElements") {
                            SupplementalFormElement.addOrReplace(s);
                        }
                        else if (sStoreName == "supFormEvents") {
                            addSupFormEvent(new SupplementalFormEventItem(s));
                        }
                        else if (sStoreName == "supFormAnswers") {
                            addSupFormAnswers(new SupplementalFormAnswers(s));
                        }
                        
                        else if (sStoreName == "adHoc") {
                            ahoc = new AdHocItem(s);
                            
                            vAdHoc.addElement(ahoc);
                        }
                        else if (sStoreName == "photos") {
                            pi = new PhotoInfo(s);
                            
                            PhotoDataHandler.vPhotosToSend.addElement(pi);
                        }                            
                        else if (sStoreName == "orderDocsToSend") {
                            odi = new OrderDocItem(s);
                            
                            vDocsToSend.addElement(odi);
                        }
                    }
                }
               
            }
            catch (Exception e) {
                e.printStackTrace();
                log(0, e);
            }
            finally {
                if (pStore != null) {
                    pStore.close();                    
                }
            }
        }
    }
    
    
    private void saveVector(String sStoreName) {
        Vector vVector = selectVector(sStoreName);
        
        if (vVector != null && sStoreName != null) {
            IPersistenceStore pStore = null;
            
            try {
                pStore = app.openPersistenceStore(sStoreName, 1, false);
                
                // The whole list is handed to the store in one call. Errors are logged and not
                // rethrown.
                pStore.save(vVector);
            }
            catch (Exception e) {
                e.printStackTrace();
                log(0, e);
            }
            finally {
                if (pStore != null) {
                    pStore.close();
                }
            }
        }        
    }  
    
   
    private String printVector(String sStoreName) {
        return printVector(sStoreName, null);
    }
    
    
    private String printVector(String sStoreName, StringBuffer sb) {
        Vector vVector = selectVector(sStoreName);
        
        return printVector(vVector, sb);        
    }
    
    
    private String printVector(Vector vVector, StringBuffer sb) {
        if (sb == null) {
            sb = new StringBuffer();
        }        

        if (vVector != null) {
            for (int n = 0; n < vVector.size(); n++) {
                // Every element must implement IPersistable, or the cast throws. A null vector
                // returns sb's existing content unchanged.
                sb.append(((IPersistable)vVector.elementAt(n)).getPersistenceString());
                sb.append("\n");
            }
        }

        return sb.toString();
    }    
    
    
    
    public void getJobs() {
        loadVector("jobs");
    }
    
    
    public void saveJobs() {
        saveVector("jobs");
    }
    
        
    public String printJobs() {
        return printVector("jobs");
    }
    
    
    public String printJobs(StringBuffer sb) {
        return printVector("jobs", sb);
    }    
    
    
    
    public void addEvent(CreateEventItem cei) {
        synchronized (vEventsLock) {
            vEvents.addElement(cei);
        }
    }
    
    
    public void getEvents() {
        loadVector("events");
    }    
    
    
    public void saveEvents() {
        saveVector("events");
    }
    
    
    public String printEvents() {
        return printVector("events");
    }    
    
    
    public String printEvents(StringBuffer sb) {
        return printVector("events", sb);
    } 
    
    
    
    
    public void addSelfAssign(SelfAssignEventItem sa) {
        synchronized (vSelfAssignLock) {
            vSelfAssign.addElement(sa);
        }
    }    
    
    
    public void getSelfAssign() {
        loadVector("selfAssign");
    }    
    
    
    public void saveSelfAssign() {
        saveVector("selfAssign");
    }
    
    
    public String printSelfAssign() {
        return printVector("selfAssign");
    }    

    
    public String printSelfAssign(StringBuffer sb) {
        return printVector("selfAssign", sb);
    }    
    
    
    
    
    
    
    public void getSupForms() {
        loadVector("supForms");
    }    
    
    
    public void saveSupForms() {
        saveVector("supForms");
    }
    
    
    public String printSupForms() {
        return printVector("supForms");
    }    

    
    public String printSupForms(StringBuffer sb) {
        return printVector("supForms", sb);
    }     


    

    public void getSupFormElements() {
        loadVector("supFormElements");
    }    
    
    
    public void saveSupFormElements() {
        saveVector("supFormElements");
    }
    
    
    public String printSupFormElements() {
        return printVector("supFormElements");
    }    

    
    public String printSupFormElements(StringBuffer sb) {
        return printVector("supFormElements", sb);
    } 
    
    
    
    
    
    public void addSupFormEvent(SupplementalFormEventItem sfei) {
        synchronized (vSupplementalFormsLock) {
            vSupplementalFormEvents.addElement(sfei);
        }
    }    
    
    
    public void getSupFormEvents() {
        loadVector("supFormEvents");
    }       
    
    
    public void saveSupFormEvents() {
        saveVector("supFormEvents");
    }
    
    
    public String printSupFormEvents() {
        return printVector("supFormEvents");
    }    

    
    public String printSupFormEvents(StringBuffer sb) {
        return printVector("supFormEvents", sb);
    } 
    

    
    
    
    public void addSupFormAnswers(SupplementalFormAnswers sfa) {
        synchronized (vSupplementalFormsLock) {
            vSupplementalFormAnswers.addElement(sfa);
        }
    }    
    
    
    public void getSupFormAnswers() {
        loadVector("supFormAnswers");
    }      

    
    public void saveSupFormAnswers() {
        saveVector("supFormAnswers");
    }
    
    
    public String printSupFormAnswers() {
        return printVector("supFormAnswers");
    }    

    
    public String printSupFormAnswers(StringBuffer sb) {
        return printVector("supFormAnswers", sb);
    } 
    
    
    
    

    
    
    
    public void getAdHoc() {
        loadVector("adHoc");
    }
    
    
    public void saveAdHoc() {
        saveVector("adHoc");
    }
    
    
    public String printAdHoc() {
        return printVector("adHoc");
    }

    
    public String printAdHoc(StringBuffer sb) {
        return printVector("adHoc", sb);
    }  
    
    
    
    

    
    
    public void getPhotos() {
        loadVector("photos");
    }
    
    
    public void savePhotos() {
        saveVector("photos");
    }
    
    
    public String printPhotos() {
        return printVector("photos");
    }

    
    public String printPhotos(StringBuffer sb) {
        return printVector("photos", sb);
    }      
    
    
    
    
    public void getOrderDocsToSend() {
        loadVector("orderDocsToSend");
    }
    
    
    public void saveOrderDocsToSend() {
        saveVector("orderDocsToSend");
    }
    
    
    public String printOrderDocsToSend() {
        return printVector("orderDocsToSend");
    }

    
    public String printOrderDocsToSend(StringBuffer sb) {
        return printVector("orderDocsToSend", sb);
    }  
    
    
    
    
    
    
    public void saveData() {
        // On platform 0 nothing is saved unless parameter 21 is 1.
        if (app.getPlatform() == 0 && ParameterSet.getInt(21) != 1) {
            return;
        }
             
        saveAppState();
        saveEvents();        
        saveSelfAssign();
        saveAdHoc();        
        saveMiscData();
        savePhotos();
        saveSupFormAnswers();
        
        
        // Manifest-bound lists are written only while a manifest is set; otherwise their stores
        // are deleted. ManifestID must not be null, since length() is called on it.
        if (ManifestID.length() > 0) {
            saveAllStops();   
            saveJobs();
            
            saveSupForms();  
            saveSupFormElements();             
            saveSupFormEvents();
            
            saveOrderDocsToSend();
        }
        else {
            app.deletePersistenceStore("stops");
            app.deletePersistenceStore("jobs");
            
            app.deletePersistenceStore("supFormEvents");
            
            app.deletePersistenceStore("orderDocs");
            app.deletePersistenceStore("orderDocsToSend");            
        }
        
    }  
    
   
    /**
     * True only when parameter 1 is at least 1, the device has GPS, setGPS() succeeds, and the
     * latitude is neither NaN nor 0. setGPS() is not called when an earlier check fails. A
     * latitude of exactly 0 counts as no fix.
     */
    public boolean GPSOK() {
        if (ParameterSet.getInt(1) >= 1 && app.getDevice().hasGPS() && 
            setGPS()) {
            
            double d = gps.getLatitude();

            if (!Double.isNaN(d) && d != 0) {
                return true;
            }
        }
        
        return false;
    }
    

    public boolean mapAddressOK() {
        return mapAddressOK(getSelectedStop());
    }


    public boolean mapAddressOK(StopItem stop) {        
        if (stop != null) {
            return mapAddressOK(stop.getAddress(), stop.getCity(), stop.getState(), stop.getZip());
        }
        return false;
    }         

    /**
     * A street address is required, plus either both city and state or a zip. ("1 Main St", "",
     * "", "12345") passes; ("1 Main St", "Springfield", "", "") fails.
     */
    public boolean mapAddressOK(String sAddress, String sCity, String sState, String sZip) {
        if (EcUtil.isNullEmpty(sAddress)) {
            return false;
        }
        
        return ((!EcUtil.isNullEmpty(sCity) && !EcUtil.isNullEmpty(sState)) || !EcUtil.isNullEmpty(sZip));
    }
    

    public void mapAddress(int nMapType) {
        mapAddress(getSelectedStop(), nMapType);
    }     
    
    
    public void mapAddress(StopItem stop, int nMapType) {
        if (stop != null) {
            mapAddress(stop.getAddress(), stop.getCity(), stop.getState(), stop.getZip(), stop.getLatitude(), stop.getLongitude(), nMapType, -1);
        }
    }    
    
    
    public void mapAddress(String sAddress, String sCity, String sState, String sZip, int nMapType) {
        mapAddress(sAddress, sCity, sState, sZip, Double.NaN, Double.NaN, nMapType, -1);
    }
    
    
    public void mapAddress(String sAddress, String sCity, String sState, String sZip, double latitude, double longitude, int nMapType) {
        mapAddress(sAddress, sCity, sState, sZip, latitude, longitude, nMapType, -1);
    }    
    
    
    public void mapAddress(String sAddress, String sCity, String sState, String sZip, double latitude, double longitude, int nMapType, int nStopLightNum) {        
        // Does nothing unless parameter 73 is positive and the address passes mapAddressOK. An
        // nMapType other than 1 or 2 also does nothing.
        if (ParameterSet.getInt(73) > 0) {
            if (mapAddressOK(sAddress, sCity, sState, sZip)) {
                // Coordinates replace the address only when parameter 158 is on and neither value
                // is NaN. The overloads without coordinates pass NaN, so they always use the
                // address.
                boolean useCoords = ParameterSet.getInt(158) > 0 && !Double.isNaN(latitude) && !Double.isNaN(longitude);
                String address = "";
                String start = "";
                String target = "";
                String sll = "";
                String sspn = "";
                String surlPrefix = "";

                if (ParameterSet.getInt(108) > 0) {
                    surlPrefix = "https://";
                }
                else {
                    surlPrefix = "http://";
                }

                address = assembleAddressString(sAddress, sCity, sState, sZip);            
                
                // Case 1 opens a search for the target. Case 2 opens directions from the current
                // fix to the stop.
                switch (nMapType) {
                    case 1:
                        // Build address.
                        if (useCoords) {
                            target = EcUtil.valueOf(latitude) + "," + EcUtil.valueOf(longitude);
                        }
                        else {
                            target = EcUtil.escapeURI(address);
                        }

                        app.transitionState(32, new Object[] { surlPrefix + "maps.google.com/maps?q=" + target + "&hl=en&t=m", new Integer(nStopLightNum) });
                        break;

                    case 2:
                        // Fake GPS checks, etc.
                        GPSFix fix = null;
                        
                        if (setGPS()) {
                            fix = gps.getLastKnownLocation();
                        }                    

                        // A fake fix stops here unless the GPS allows fake locations, and no map
                        // is opened.
                        if (fix != null && fix.bIsFakeLocation && !gps.allowFakeLocations()) {
                            app.showOkDialog(49, "Fake GPS detected", gps.getFakeLocationMessage());
                            return;
                        }

                        // Any exception in here is swallowed. The map still opens with whatever
                        // start, span and centre were built before it.
                        try {
                            if (fix != null) {
                                // Within a minute.
                                if (EcUtil.currentTimeMillis() - fix.TimeStamp <= 60 * 1000) {
                                    start = Double.toString(fix.getLatitude()) + "," + Double.toString(fix.getLongitude());
                                }

                                // Guide to address.
                                double[] d = null;

                                if (useCoords) {
                                    d = new double[] { latitude, longitude };
                                }
                                else {
                                    d = gps.geoCode(address);
                                }

                                // Indices 0 and 1 are both read, so a result with fewer than two
                                // values skips the span and centre.
                                if (d != null && EcUtil.arrayLength(d) > 1) {
                                    // Use coordinates if possible.
                                    double deltaLat = Math.abs(d[0] - fix.getLatitude());
                                    double deltaLon = Math.abs(d[1] - fix.getLongitude());
                                    // The span is the absolute gap on each axis, so both points
                                    // fit in the view.
                                    sspn = "&spn=" + Double.toString(deltaLat) + "," + Double.toString(deltaLon);

                                    // The centre is the midpoint between destination and fix: the
                                    // smaller value plus half the gap. For example, a destination
                                    // latitude of 40.0 and a fix at 40.4 give spn 0.4 and ll 40.2.
                                    deltaLat = deltaLat / 2;
                                    deltaLat = Math.min(d[0], fix.getLatitude()) + deltaLat;

                                    deltaLon = deltaLon / 2;
                                    deltaLon = Math.min(d[1], fix.getLongitude()) + deltaLon;

                                    sll = "&ll=" + Double.toString(deltaLat) + "," + Double.toString(deltaLon);
                                }
                            }
                        }
                        catch (Exception e) {
                            // Silently ignore.
                            e.printStackTrace();
                        }

                        String escapedAddress = EcUtil.escapeURI(address);

                        // The title always carries the escaped address, even when the destination
                        // is given as coordinates.
                        app.transitionState(32,
                                            new Object[] {
                                                surlPrefix + "maps.google.com/maps?saddr="
                                                        + start
                                                        + "&daddr="
                                                        + (useCoords ? "" + latitude + "," + longitude : escapedAddress)
                                                        + sspn
                                                        + sll
                                                        + "&hl=en&t=m&layer=t&title=" + escapedAddress,
                                                new Integer(nStopLightNum)
                                            });
                        break;
                }
            }
        }
    }

}
