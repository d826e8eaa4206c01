package com.vallaria.mobile.data;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ApplicationData {
    // Application instance (set when ApplicationData() instance is created)
    public static IApplication app;

    // Platforms
    public static final int MIDP = 0;
    public static final int ANDROID = 1;
    public static final int WINDOWS_MOBILE = 2;
    public static final int IOS = 3;
    public static final int WINDOWS_PHONE = 4;
    public static final int MAUI_ANDROID = 5;
    public static final int MAUI_IOS = 6;

    // General constants
    public static final String APP_NAME = "ecMobile";
    
    /**
     * This is the sentinel stored in iStopIndex when no stop is chosen.
     */
    public static final int NO_STOP_SELECTED = -1;

    /**
     * getVersion(true) relies on the first six characters of this value.
     */
    private static final String EC_VERSION = "2610291220";

    // Websites
    public static final String PRIVACY_URL = "https://vendor.example/about/privacy-policy/";

    // Event logging constants
    public static final int LEVEL_DEBUG_VERBOSE = 7;
    public static final int LEVEL_DEBUG_DETAILED = 6;
    public static final int LEVEL_DEBUG = 5;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 2;
    public static final int LEVEL_CRITICAL = 1;
    public static final int LEVEL_DISABLED = 0;

    public static final int LOG_HTTP = 1;
    public static final int LOG_EVENTS = 3;
    public static final int LOG_DATA = 2;
    public static final int LOG_MESSAGES = 4;
    public static final int LOG_GPS = 5;
    public static final int LOG_MISC = 0;

    private static int historySize = 50;
    private int historyPointer = 0;
    /**
     * The array length is fixed from historySize at construction. All index arithmetic in
     * logHistory and printHistory uses the same historySize.
     */
    private String[] history = new String[historySize];

    private Vector vLogEntries;
    private Object vLogEntriesLock = new Object();

    public Thread sendLogThread;

    // EULA
    public static final String EULA_URL = "https://dev-master.vendor.example/ecMobileEULA.htm";

    /**
     * This is a bit flag, so further flags should use separate bits such as 0x02 or 0x04.
     */
    public static final int FLAG_IGNORE_CASE = 0x01;

    // Persistence stores
    public static final String PERSISTENCE_STORE_JOBS = "jobs";
    public static final String PERSISTENCE_STORE_STOPS = "stops";
    public static final String PERSISTENCE_STORE_AD_HOC = "adHoc";
    public static final String PERSISTENCE_STORE_EVENTS = "events";
    public static final String PERSISTENCE_STORE_ORDER_DOCS = "orderDocs";
    public static final String PERSISTENCE_STORE_ORDER_DOCS_SEND = "orderDocsToSend";
    public static final String PERSISTENCE_STORE_BOOT_TIME = "boottime";
    public static final String PERSISTENCE_STORE_PHOTOS = "photos";
    public static final String PERSISTENCE_STORE_PARAM_SET = "paramSet";
    public static final String PERSISTENCE_STORE_SELF_ASSIGN = "selfAssign";
    public static final String PERSISTENCE_STORE_SUP_FORMS = "supForms";
    public static final String PERSISTENCE_STORE_SUP_FORM_ELEMENTS = "supFormElements";
    public static final String PERSISTENCE_STORE_SUP_FORM_ANSWERS = "supFormAnswers";
    public static final String PERSISTENCE_STORE_SUP_FORM_EVENTS = "supFormEvents";
    public static final String PERSISTENCE_STORE_APP_STATE = "appState";
    public static final String PERSISTENCE_STORE_MISC_DATA = "miscData";

    public static final String PERSISTENCE_STORE_USER_PREFS = "userprefs";

    /**
     * Delete is negative so it sorts apart from the non-negative read and write modes.
     */
    public static final int PERSISTENCE_STORE_DELETE = -1;
    public static final int PERSISTENCE_STORE_READ = 0;
    public static final int PERSISTENCE_STORE_WRITE = 1;

    // Files
    public static final int FILETYPE_UNSPECIFIED = 0;
    public static final int FILETYPE_URL = 1;
    public static final int FILETYPE_KEY_VALUE_PAIRS = 2;
    public static final int FILETYPE_IMAGE_TABLE = 3;
    public static final int FILETYPE_ORDERFILE_TABLE = 4;

    public static final boolean USE_TRANSFER_QUEUE = true;

    // Data directories
    public static final String DATA_DIR_PERSISTENCE_STORES = "persistenceStores";
    public static final String DATA_DIR_PROVISION = "provision";

    // Alert dialog constants
    public static final int ALERT_NONE = -1;
    public static final int ALERT_INFO = 0;
    public static final int ALERT_CONFIRMATION = 1;
    public static final int ALERT_WARNING = 2;
    public static final int ALERT_ERROR = 3;
    public static final int ALERT_ALARM = 4;

    public static final String SELECTION_SELECT = "--Please Select--";
    public static final String SELECTION_NONE = "--None--";
    public static final String SELECTION_OTHER = "--Other--";
    public static final String SELECTION_AUTO = "--Automatic--";
    public static final String SELECTION_NEW = "--New--";
    public static final String SELECTION_SCAN_DOC = "--Scan Document--";

    // Colors
    public static final int COLOR_DEFAULT = 0x80000000;
    public static final int COLOR_RED = 0xFFFF5555;
    public static final int COLOR_YELLOW = 0xFFDDDD22;
    public static final int COLOR_BLUE = 0xFF8888FF;
    public static final int COLOR_GREEN = 0xFF22DD22;

    // Dialog IDs
    public static final int DIALOG_LOCATION_NOT_FOUND = 0;
    public static final int DIALOG_NO_JOBSTOPS_SELECTED = 1;
    public static final int DIALOG_SELECT_JOB = 2;
    public static final int DIALOG_HTTP_FAIL = 3;
    public static final int DIALOG_MANIFEST_NOT_CLOSED = 4;
    public static final int DIALOG_READY_TO_LEAVE = 5;
    public static final int DIALOG_REJECT_JOB = 6;
    public static final int DIALOG_ENTER_USERNAME = 7;
    public static final int DIALOG_ENTER_PASSWORD = 8;
    public static final int DIALOG_ENTER_WEBSITE = 9;
    public static final int DIALOG_ENTER_SERVER = 10;
    public static final int DIALOG_LOGIN_INVALID = 11;
    public static final int DIALOG_LOSE_MANIFEST = 12;
    public static final int DIALOG_CONFIRM_LOGOFF = 13;
    public static final int DIALOG_STOP_NOT_EXIST = 14;
    public static final int DIALOG_ABANDON_POD = 15;
    public static final int DIALOG_NO_POD_ENTERED = 16;
    public static final int DIALOG_PIECES_NOT_NUMBER = 17;
    public static final int DIALOG_WEIGHT_NOT_NUMBER = 18;
    public static final int DIALOG_ASK_ADD_PIECE = 19;
    public static final int DIALOG_ASK_REPLACE_PIECE = 20;
    public static final int DIALOG_PIECE_NOT_FOUND = 21;
    public static final int DIALOG_REQUIRES_RETURN = 22;
    public static final int DIALOG_PIECE_ALREADY_PROCESSED = 23;
    public static final int DIALOG_PIECE_FORMAT_INVALID = 24;
    public static final int DIALOG_PIECE_NO_DUPLICATES = 25;
    public static final int DIALOG_NOT_ALL_PIECES_SCANNED = 26;
    public static final int DIALOG_DIFF_DL_STOP_SELECTED = 27;
    public static final int DIALOG_NO_MATCHING_SHIPTO = 28;
    public static final int DIALOG_EDIT = 29;
    public static final int DIALOG_CANNOT_OVERRIDE_CONTAINER = 30;
    public static final int DIALOG_CONFIRM_CLEAR_STOP = 31;
    public static final int DIALOG_CONFIRM_CLEAR_STOP_DEPART = 32;
    public static final int DIALOG_SHOW_NOTES = 33;
    public static final int DIALOG_NEW_MESSAGES = 34;
    public static final int DIALOG_BARCODE_ERROR = 35;
    public static final int DIALOG_ACTIVITY_NOT_FOUND = 36;
    public static final int DIALOG_PENDING_TRANSFERS = 37;
    public static final int DIALOG_CONFIRM_CLEAR_SIG = 38;
    public static final int DIALOG_NEW_VERSION = 39;
    public static final int DIALOG_SELF_ASSIGNED = 40;
    public static final int DIALOG_FORCE_LOGOUT_IDLE_TIMEOUT = 41;
    public static final int DIALOG_INPUT_REQUIRED = 42;
    public static final int DIALOG_TOO_EARLY = 43;
    public static final int DIALOG_PROXIMITY_EXCEEDED = 44;
    public static final int DIALOG_HELP = 45;
    public static final int DIALOG_PICKUP_NOT_DONE = 46;
    public static final int DIALOG_CONFIRM_REJECT_JOBS = 47;
    public static final int DIALOG_LIST = 48;
    public static final int DIALOG_ENABLE_GPS = 49;
    public static final int DIALOG_UNVIEWED_DOCS = 50;
    public static final int DIALOG_PROMPT_UPDATE = 51;
    public static final int DIALOG_ARRIVE_LOCATION_REQUIRED = 52;
    public static final int DIALOG_INVALID_CONTAINER = 53;
    public static final int DIALOG_EDIT2 = 54;
    public static final int DIALOG_CONTAINER_REQUIRED = 55;
    public static final int DIALOG_LICENSE_ACTIVATION = 56;
    public static final int DIALOG_PERMISSION_RATIONALE = 57;
    public static final int DIALOG_CONFIRM_DELETE_PHOTO = 58;
    public static final int DIALOG_SAVE_CHANGES = 59;
    public static final int DIALOG_MUST_COMPLETE = 60;
    public static final int DIALOG_SUPFORM_FAIL = 61;
    public static final int DIALOG_SERVER_PROCESS_INITIATED = 62;
    public static final int DIALOG_CREATE_EVENT_REF_INFO = 63;
    public static final int DIALOG_FORCE_LOGOUT_KILL_SESSION = 64;
    public static final int DIALOG_REQUIRE_MANIFEST_SEQUENCE = 65;
    public static final int DIALOG_REQUIRE_OPTIMIZE_MANIFEST = 66;
    public static final int DIALOG_CAMERA_ERROR = 67;

    /**
     * This must stay one greater than the highest DIALOG_ id, currently 67. Add to it when
     * appending a dialog.
     */
    public static final int NUM_DIALOGS = 68;

    // Manifest lookup constants
    public static final int MANIFESTS_FOR_DRIVER_ID = 0;
    public static final int MANIFESTS_FOR_DRIVER_CODE = 1;
    public static final int MANIFESTS_FOR_ROUTE_NAME = 2;

	// Map types
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_MAP = 1;
    public static final int MAP_TYPE_DIRECTIONS = 2;
    public static final int MAP_TYPE_NAVIGATION = 3;

    // Proximity constants
    public static final int PROXIMITY_ARRIVE_LOCATION = 1;
    public static final int PROXIMITY_PICKUP_PIECES = 2;
    public static final int PROXIMITY_DELIVER_PIECES = 3;
    public static final int PROXIMITY_STOP_COMPLETE = 4;
    public static final int PROXIMITY_STOP_COMPLETE_PU = 5;
    public static final int PROXIMITY_STOP_COMPLETE_DL = 6;
    public static final int PROXIMITY_ARRIVE_LOCATION_PU = 7;
    public static final int PROXIMITY_ARRIVE_LOCATION_DL = 8;

    // Stop complete steps
    public static final int STOP_COMPLETE_STEP_CHECK_EARLY = 0x00;
    public static final int STOP_COMPLETE_STEP_AUTO_COMPLETE_PIECES_DL = 0x01;
    public static final int STOP_COMPLETE_STEP_CHECK_PIECES = 0x02;
    public static final int STOP_COMPLETE_STEP_CHECK_LATE = 0x03;
    public static final int STOP_COMPLETE_STEP_CHECK_COD = 0x04;
    public static final int STOP_COMPLETE_STEP_CHECK_SUP_FORMS = 0x05;
    public static final int STOP_COMPLETE_STEP_SET_COMPLETE = 0x06;
    
    // general data items and housekeeping
    public boolean bDebug = false;
    public boolean bProvisionDevice = false;
    public boolean bStopDataChanged = false;
    public int GPSCount = 0;

    public Hashtable hPendingTransfers;
    public Hashtable hNvConfig;//NameValue Configuration Table

    public long totalBytesSent = 0;
    public long totalBytesReceived = 0;
    public long totalHttpTimeouts = 0;
    public int InSuspend = 0;
    public boolean bSendData = false;
    public boolean bNewJobsPending = false;
    public boolean bNewStopSelected = false;
    public boolean bRedisplayNotesDialog = false;
    public boolean bOptimizedManifest = false;
    public boolean bManifestOptimizationPending = false;
    public static boolean bDebugMemory = false;//this is for detecting out of memory errors.
    public Timer autoSendEventTimer;
    public Runtime rtime;
    public boolean bUseScandit = false;
    public long scanditExpirationDate=0;
    public long scanditLastUsedDate=0;
    public long scanditLastSentDate=0;
    public long docScannerExpirationDate=0;
    public long docScannerLastUsedDate=0;
    public long docScannerLastSentDate=0;

    // end of general data items and housekeeping

    public String DriverCode = "";
    public String DriverID = "";
    public String SiteName = "";
    public String UserName = "";
    public String Password = "";
    public String UserGUID = "";

    public int[] aGlobalManifestParams = {101, 171, 200};

    // jobs page data items:
    // Jobs List:
    public Vector vJobInfo;
    public Vector vStops;

    // daily listing header data items:
    public String ManifestID = "";
    public String ManifestDate = "";
    public String ManifestOutServiceDateTime = "";
    public String ManifestEndMileage = "";
    public String[] aManifest;

    /**
     * The initial value -1 matches NO_STOP_SELECTED.
     */
    public int iStopIndex = -1;

    // system settings data items:
    public String WebSite = "";
    public String Server = "";
    public String ecVersionPrevious = "";   // use to determine changes of ecVersion
    public long ServerVersion = 0;

    public int UserPrefLoginAlphaNumeric = 0;
    public String UserPrefNavigationApp = "Google";
    /**
     * Field initializers run before the constructor body, so this static call happens before app
     * is assigned by this instance.
     */
    public String UserPrefScannerApp = SettingsHandler.getDefaultScanApp();
    public String UserPrefTheme = "Default";
    public String UserPrefMenuItemFormat = "Show detail lines";
    public String UserPrefSendCallerID = "Yes"; //Yes or No

    public String sMessagesToSend = "";
    public Vector vAdHoc;
    String addStops = "", stopResequence = "";
    public String LoginValues = "";
    public String RemoteDatabaseID = "";
    public String RemoteWebsite = "";
    public String LastDateTimeGetStopsByManifest = "";
    int GetStopsByManifestFlag = 0;
    public String LastDateTimeGPS = "";
    public String GPSDebug = "";
    public String GPSDebugPrev = "";

    public Vector vEvents; // events to be sent to server
    public Object vEventsLock;
    public Vector vSelfAssign;
    public Object vSelfAssignLock;
    public Vector vSupplementalFormEvents;
    public Vector vSupplementalFormAnswers;
    public Vector vPendingSupplementalFormEvents;
    public Vector vPendingSupplementalFormMessages;
    public Object vSupplementalFormsLock;
    public Vector vGPS;
    public IGPS gps = null;
    public MessageHandler messageHandler = null;
    public boolean bDeferMessageAlert = false;
    public long ForceLogoutStart = 0;

    public boolean bFirstTimeBarCodeReader = true;

    public String sendHttpException = "";

    public Vector vDocsToSend; // order documents to be sent to server
    public Vector vPendingDocsToSend;
    public Object vDocsToSendLock;

    public Vector vJobStops;
    public Vector vJobStopsToSetCompleted;
    private JobStopEnumerator jobStopsEnum;
    private JobStopEnumerator jobStopsToSetCompletedEnum;

    public Object vPhotosLock;

    public ApplicationData(IApplication a) {
        // A null application is rejected before the static app field is touched, so an earlier
        // instance's app is kept.
        if (a == null) {
            throw new IllegalArgumentException("app is null");
        }

        // The static field is overwritten by each construction. The most recently constructed
        // instance's application wins for static callers such as getVersion(true).
        app = a;

        hPendingTransfers = new Hashtable();
        hNvConfig = new Hashtable();
        vJobInfo = new Vector();
        vStops = new Vector();
        vJobStops = new Vector();
        vJobStopsToSetCompleted = new Vector();
        vEvents = new Vector();
        vEventsLock = new Object();
        vSelfAssign = new Vector();
        vSelfAssignLock = new Object();
        vSupplementalFormEvents = new Vector();
        vSupplementalFormAnswers = new Vector();
        vSupplementalFormsLock = new Object();
        vDocsToSend = new Vector();
        vDocsToSendLock = new Object();
        vPhotosLock = new Object();
        vAdHoc = new Vector();
        vGPS = new Vector();
        // This is called last, once every collection and lock above has been created.
        getUserPrefs();
    }

    public static String getVersion() {
        return EC_VERSION;
    }

    public static String getVersion(boolean bIncludeServer) {
        if(bIncludeServer)
        {
            // app is static and only assigned by the constructor, so calling this with true before
            // any ApplicationData exists dereferences null.
            ApplicationData data = app.getData();

            String server = EcUtil.convertNullTrim(data.Server).toLowerCase();

            // Older servers that are neither vendor.example hosts nor on a private network get a
            // rewritten version string. For example, with ServerVersion 2112000000 and EC_VERSION
            // "2610291220", this returns "2112" + "261029" = "2112261029".
            if((data.ServerVersion < 2201010000L) && (!server.contains("vendor.example")) && (!EcUtil.isPrivateNetwork(server)))
                return "2112" + EC_VERSION.substring(0,6);
        }

        return EC_VERSION;
    }

    public String getPreviousVersion() {
        return ecVersionPrevious;
    }

    public String getUserGUID(boolean fEncoded) {
        String sGuid = UserGUID;

        // Without encoding, or when isNullEmpty reports the GUID as empty, the stored value is
        // returned exactly as held. UserGUID itself is never modified because only the local copy
        // is trimmed.
        if (fEncoded && !EcUtil.isNullEmpty(sGuid))
        {
            String sInternal;

            // Only one leading "{" and one trailing "}" are removed, so "{{abc}}" becomes
            // "%7B{abc}%7D".
            if (sGuid.startsWith("{") && sGuid.endsWith("}")) {
                sInternal = sGuid.substring(1, sGuid.length() - 1);
            } else {
                if (sGuid.startsWith("{")) {
                    sGuid = sGuid.substring(1);
                }

                if (sGuid.endsWith("}")) {
                    sGuid = sGuid.substring(0, sGuid.length() - 1);
                }

                sInternal = sGuid;
            }

            // Braces are always emitted percent-encoded. "{abc}", "abc", "{abc" and "abc}" all
            // become "%7Babc%7D".
            sGuid = "%7B"+sInternal+"%7D";
        }

        return sGuid;
    }

    public String getURL() {
        String URL = "";
        // If either Server or WebSite is empty, this returns the empty string, not a partial URL.
        // Both fields must be non-null, or length() throws.
        if (Server.length() > 0 && WebSite.length() > 0) {
            String prot;

            // A value above zero for parameter 108 selects https. Otherwise plain http is used and
            // Server is left untouched.
            if (ParameterSet.getInt(108) > 0) {
                // the "cms." host prefix is dropped for secure connections
                if(Server.startsWith("cms.") && Server.endsWith(".vendor.example"))
                    Server = Server.substring(4);
                prot = "https://";
            }
            else
            {
                prot = "http://";
            }

            URL = prot + Server + "/" + WebSite + "/software/xml/mobile.asp";
        }
        return URL;
    }

    /**
     * This is a fixed ring of historySize entries. When the ring is full, the oldest entry is
     * overwritten and nothing grows.
     */
    public void logHistory(final String s) {
        // Writers and printHistory both lock the history array, so the pointer and the slot
        // contents change together.
        synchronized (history) {
            history[historyPointer] = EcUtil.debugTime(true) + s;
            // historyPointer always names the next slot to write. Once the ring has wrapped, that
            // slot is also the oldest entry.
            historyPointer = (historyPointer + 1) % ApplicationData.historySize;
        }
    }

    public String printHistory() {
        final StringBuffer buffer;
        synchronized (history) {
             // The capacity estimate is historySize plus the total text length, which leaves room
             // for one newline per slot. For example, three 10-character entries give 50 + 30 =
             // 80, against the 33 actually needed.
             int size = ApplicationData.historySize;
            for (int i = 0; i < ApplicationData.historySize; i++) {
                String s = history[i];
                if (s != null)
                    size += s.length();
            }
            buffer = new StringBuffer(size);
            // Starting at historyPointer prints entries oldest to newest. Before the ring fills,
            // the slots ahead of the pointer are null and are skipped.
            int j = historyPointer;
            for (int i = 0; i < ApplicationData.historySize; i++) {
                String s = history[j];
                if (s != null) {
                    buffer.append(s).append("\n");
                }
                j++;
                j = j % ApplicationData.historySize;
            }
        }
        return buffer.toString();
    }

    public static void runGC() {
        Runtime rtime = Runtime.getRuntime();

        // The static flag is read once, so a concurrent change cannot make the logged figures mix
        // both branches.
        final boolean bDebugMemory = ApplicationData.bDebugMemory;

        if(bDebugMemory)
        {
            long memoryTotal = rtime.totalMemory();
            long freeMemoryBefore = rtime.freeMemory();
            // The timestamps bracket only the gc() call. Memory is sampled before and after it, so
            // delta is the memory the collection freed.
            long start = EcUtil.currentTimeMillis();
            rtime.gc();
            long finish = EcUtil.currentTimeMillis();
            long freeMemoryAfter = rtime.freeMemory();

            EcUtil.println("ecMobile.runGC():" +
                    " totalMemory=" + memoryTotal + ", freeMemoryBefore=" + freeMemoryBefore + ", freeMemoryAfter=" +
                freeMemoryAfter + ", delta=" + (freeMemoryAfter-freeMemoryBefore) +
                ", memoryUsed=" + (memoryTotal-freeMemoryAfter)+
                " gc duration=" + (finish-start));
        }
        else
            rtime.gc();
    }

    public String getPlatformName() {
        return getPlatformName(app.getPlatform());
    }

}
