/*
 * Keeps one driver session's working data in memory and on the device: manifest job stops and the
 * stops built from them, job records, queued events, photos, documents, supplemental forms,
 * licenses, preferences and logs. Server text arrives through getStopsByManifest, which merges job
 * stop and job records and then calls consolidateStops to rebuild vStops and each job stop's
 * vStopIndex. Selection, acknowledgement, completion and proximity checks all work through those
 * indexes. Completing a stop is a chain of numbered steps in processStopComplete that dialog and
 * state callbacks resume. Named persistence stores are written and read back in matching key
 * order, and the shared queues each have their own lock object.
 */
package com.vallaria.mobile.data;
import com.vallaria.mobile.Device;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.GPS;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IDevice;
import com.vallaria.mobile.IFile;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IPersistable;
import com.vallaria.mobile.IPersistenceStore;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.IChoiceBox;
import java.net.URI;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Most fields are public and are read and changed directly by handlers elsewhere; only the queues
 * that have a lock object are guarded against concurrent access here. Constructing a second
 * instance replaces the static app reference that static methods, inner classes and listeners use.
 */
public class ApplicationData {
    // Application instance (set when ApplicationData() instance is created)
    public static IApplication app;

    // Platforms
    public static final int MIDP = 0;
    /**
     * Together with MIDP these are the ids getPlatformName maps. The rest of this class compares
     * app.getPlatform() against the bare numbers (1 and 5 for the Android variants, 3 and 6 for
     * the iOS variants, 2 for Windows Mobile), so the values must not change.
     */
    public static final int ANDROID = 1;
    public static final int WINDOWS_MOBILE = 2;
    public static final int IOS = 3;
    public static final int WINDOWS_PHONE = 4;
    public static final int MAUI_ANDROID = 5;
    public static final int MAUI_IOS = 6;

    // General constants
    public static final String APP_NAME = "ecMobile";
    
    /**
     * Same value that setSelectedStop stores in iStopIndex when nothing is selected.
     */
    public static final int NO_STOP_SELECTED = -1;

    /**
     * Returned by getVersion, saved under EC_VERSION by saveAppState and read back into
     * ecVersionPrevious by getAppState, so after an upgrade the two differ until the next save.
     */
    private static final String EC_VERSION = "2610291220";

    // Websites
    public static final String PRIVACY_URL = "https://vendor.example/about/privacy-policy/";

    // Event logging constants
    public static final int LEVEL_DEBUG_VERBOSE = 7;
    /**
     * shouldLog masks a requested level to three bits and logs it only when the facility's
     * configured level is at least as large, so larger values are more verbose and 0 never logs.
     */
    public static final int LEVEL_DEBUG_DETAILED = 6;
    public static final int LEVEL_DEBUG = 5;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 2;
    public static final int LEVEL_CRITICAL = 1;
    public static final int LEVEL_DISABLED = 0;

    /**
     * A facility number picks a four-bit field of parameter 57 in shouldLog, at bit offset
     * facility times 4; shouldLog returns 0 for any number outside 0 to 5.
     */
    public static final int LOG_HTTP = 1;
    public static final int LOG_EVENTS = 3;
    public static final int LOG_DATA = 2;
    public static final int LOG_MESSAGES = 4;
    public static final int LOG_GPS = 5;
    public static final int LOG_MISC = 0;

    /**
     * Capacity of the logHistory ring; logHistory and printHistory both wrap their indexes modulo
     * this value.
     */
    private static int historySize = 50;
    /**
     * Slot the next logHistory entry overwrites; once 50 entries exist it is also the oldest
     * entry, which is where printHistory starts.
     */
    private int historyPointer = 0;
    /**
     * Slots stay null until first written, and the array itself is the lock both history methods
     * synchronize on.
     */
    private String[] history = new String[historySize];

    /**
     * Entries waiting to be transmitted, created on first use by addLogEntry; sendLogs swaps the
     * whole vector out under vLogEntriesLock and puts unsent entries back.
     */
    private Vector vLogEntries;
    private Object vLogEntriesLock = new Object();

    /**
     * Background sender started by log; a new thread is made only when there is none yet or the
     * previous one has finished.
     */
    public Thread sendLogThread;

    // EULA
    public static final String EULA_URL = "https://dev-master.vendor.example/ecMobileEULA.htm";

    /**
     * Same bit consolidateStops tests with (flags & 1) to compare names and addresses ignoring
     * case.
     */
    public static final int FLAG_IGNORE_CASE = 0x01;

    // Persistence stores
    public static final String PERSISTENCE_STORE_JOBS = "jobs";
    /**
     * Store names. The code below passes them as string literals, and selectVector matches its
     * argument against those literals with ==, so values here and there must stay identical.
     */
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
     * Mode values matching the second argument of the openPersistenceStore calls below: reads pass
     * 0 and writes pass 1.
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
    /**
     * getAlertFallback switches on these values; ALERT_NONE and any other unmatched value get the
     * info sound.
     */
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
    /**
     * getJobColor, getTimeColors and getTimeColor return these same ARGB colors written as signed
     * decimals: -14492382 equals COLOR_GREEN, -43691 equals COLOR_RED, -2237150 equals
     * COLOR_YELLOW, and Integer.MIN_VALUE equals COLOR_DEFAULT.
     */
    public static final int COLOR_RED = 0xFFFF5555;
    public static final int COLOR_YELLOW = 0xFFDDDD22;
    public static final int COLOR_BLUE = 0xFF8888FF;
    public static final int COLOR_GREEN = 0xFF22DD22;

    // Dialog IDs
    public static final int DIALOG_LOCATION_NOT_FOUND = 0;
    /**
     * Dialog calls below pass these ids as plain numbers, for example 65 for
     * DIALOG_REQUIRE_MANIFEST_SEQUENCE and 31 for DIALOG_CONFIRM_CLEAR_STOP, so renumbering a
     * constant does not move those calls.
     */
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
     * The ids run from 0 to 67 without gaps, so this count is one past the highest id and must
     * grow with any new dialog.
     */
    public static final int NUM_DIALOGS = 68;

    // Manifest lookup constants
    public static final int MANIFESTS_FOR_DRIVER_ID = 0;
    public static final int MANIFESTS_FOR_DRIVER_CODE = 1;
    public static final int MANIFESTS_FOR_ROUTE_NAME = 2;

	// Map types
    public static final int MAP_TYPE_NONE = 0;
    /**
     * mapAddress builds a URL only for 1 and 2; MAP_TYPE_NAVIGATION and any other value fall
     * through its switch and do nothing.
     */
    public static final int MAP_TYPE_MAP = 1;
    public static final int MAP_TYPE_DIRECTIONS = 2;
    public static final int MAP_TYPE_NAVIGATION = 3;

    // Proximity constants
    public static final int PROXIMITY_ARRIVE_LOCATION = 1;
    /**
     * checkProximity treats action numbers as bit positions in parameter 114. For a failed arrive
     * (1) it also tests positions 7 and 8, and for a failed stop complete (4) positions 5 and 6,
     * which are these pickup and delivery variants.
     */
    public static final int PROXIMITY_PICKUP_PIECES = 2;
    public static final int PROXIMITY_DELIVER_PIECES = 3;
    public static final int PROXIMITY_STOP_COMPLETE = 4;
    public static final int PROXIMITY_STOP_COMPLETE_PU = 5;
    public static final int PROXIMITY_STOP_COMPLETE_DL = 6;
    public static final int PROXIMITY_ARRIVE_LOCATION_PU = 7;
    public static final int PROXIMITY_ARRIVE_LOCATION_DL = 8;

    // Stop complete steps
    public static final int STOP_COMPLETE_STEP_CHECK_EARLY = 0x00;
    /**
     * processStopComplete switches on these values; each step either calls itself with step + 1 or
     * leaves through a dialog or state change whose callback continues the chain.
     */
    public static final int STOP_COMPLETE_STEP_AUTO_COMPLETE_PIECES_DL = 0x01;
    public static final int STOP_COMPLETE_STEP_CHECK_PIECES = 0x02;
    public static final int STOP_COMPLETE_STEP_CHECK_LATE = 0x03;
    public static final int STOP_COMPLETE_STEP_CHECK_COD = 0x04;
    public static final int STOP_COMPLETE_STEP_CHECK_SUP_FORMS = 0x05;
    public static final int STOP_COMPLETE_STEP_SET_COMPLETE = 0x06;
    
    // general data items and housekeeping
    public boolean bDebug = false;
    public boolean bProvisionDevice = false;
    /**
     * Marks in-memory job stop changes not yet saved; updateNeeded reports it as pending work, and
     * saveAllStops and getStops clear it.
     */
    public boolean bStopDataChanged = false;
    public int GPSCount = 0;

    /**
     * getStops clears the stop selection while this table is non-empty; abandonManifest empties
     * it.
     */
    public Hashtable hPendingTransfers;
    public Hashtable hNvConfig;//NameValue Configuration Table

    public long totalBytesSent = 0;
    public long totalBytesReceived = 0;
    public long totalHttpTimeouts = 0;
    /**
     * checkSuspend waits while this equals 1, so code outside this class has to change it.
     */
    public int InSuspend = 0;
    /**
     * Makes updateNeeded report pending work; set after completing or acknowledging stops when
     * parameter 5 allows.
     */
    public boolean bSendData = false;
    /**
     * Read by shouldGetNewJobs; cleared by getStopsByManifest after handling a response and by
     * abandonManifest.
     */
    public boolean bNewJobsPending = false;
    public boolean bNewStopSelected = false;
    public boolean bRedisplayNotesDialog = false;
    /**
     * Persisted as OptimizedManifest in the app state store; checkOptimizedManifest blocks stop
     * completion while it is false and parameter 171 is 2.
     */
    public boolean bOptimizedManifest = false;
    public boolean bManifestOptimizationPending = false;
    public static boolean bDebugMemory = false;//this is for detecting out of memory errors.
    /**
     * Created by checkStartAutoSendEvents and cancelled there or in logout.
     */
    public Timer autoSendEventTimer;
    public Runtime rtime;
    public boolean bUseScandit = false;
    /**
     * License times are epoch milliseconds with 0 meaning none. setLicenseExpirationDate fills the
     * two expiration fields, the app state store keeps them, and getLicense, setUseScandit and
     * useScandit compare them with the current time.
     */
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

    /**
     * Parameter ids whose global constraints consolidateStops resets before merging customer
     * parameter sets and abandonManifest resets when the manifest is dropped.
     */
    public int[] aGlobalManifestParams = {101, 171, 200};

    // jobs page data items:
    // Jobs List:
    public Vector vJobInfo;
    /**
     * Rebuilt from vJobStops by consolidateStops; every job stop's vStopIndex is an index into
     * this vector, so those indexes hold only until the next consolidation.
     */
    public Vector vStops;

    // daily listing header data items:
    public String ManifestID = "";
    public String ManifestDate = "";
    public String ManifestOutServiceDateTime = "";
    public String ManifestEndMileage = "";
    public String[] aManifest;

    /**
     * Index into vStops of the selected stop, or -1. It is set through setSelectedStop, which also
     * switches the current parameter set and may refuse a stop still being processed.
     */
    public int iStopIndex = -1;

    // system settings data items:
    public String WebSite = "";
    public String Server = "";
    public String ecVersionPrevious = "";   // use to determine changes of ecVersion
    /**
     * Stored as text in the app state store; getVersion(true) compares it with 2201010000.
     */
    public long ServerVersion = 0;

    public int UserPrefLoginAlphaNumeric = 0;
    public String UserPrefNavigationApp = "Google";
    /**
     * Holds the SettingsHandler default only until the constructor's getUserPrefs call reads the
     * stored preference.
     */
    public String UserPrefScannerApp = SettingsHandler.getDefaultScanApp();
    public String UserPrefTheme = "Default";
    public String UserPrefMenuItemFormat = "Show detail lines";
    public String UserPrefSendCallerID = "Yes"; //Yes or No

    public String sMessagesToSend = "";
    public Vector vAdHoc;
    /**
     * Pending text that updateNeeded counts as unsent work; addStops is also saved and loaded with
     * the misc data.
     */
    String addStops = "", stopResequence = "";
    public String LoginValues = "";
    public String RemoteDatabaseID = "";
    public String RemoteWebsite = "";
    public String LastDateTimeGetStopsByManifest = "";
    /**
     * Zero until the first getStopsByManifest call after abandonManifest. That call clears the
     * dictionary, job stops and jobs before merging, and later calls merge into what is already
     * there.
     */
    int GetStopsByManifestFlag = 0;
    public String LastDateTimeGPS = "";
    public String GPSDebug = "";
    public String GPSDebugPrev = "";

    public Vector vEvents; // events to be sent to server
    /**
     * Lock for vEvents, taken by addEvent and logout.
     */
    public Object vEventsLock;
    public Vector vSelfAssign;
    /**
     * Lock for vSelfAssign, taken by addSelfAssign and logout.
     */
    public Object vSelfAssignLock;
    public Vector vSupplementalFormEvents;
    public Vector vSupplementalFormAnswers;
    /**
     * The pending supplemental-form lists are not created in this class and may be null; each
     * method here checks before use, and commitPendingSupplementalForms moves their contents to
     * the committed list or the message queue.
     */
    public Vector vPendingSupplementalFormEvents;
    public Vector vPendingSupplementalFormMessages;
    /**
     * Guards the supplemental form event, answer and pending lists.
     */
    public Object vSupplementalFormsLock;
    public Vector vGPS;
    /**
     * Filled once by setGPS from the device and reused afterwards; stays null while the device
     * offers no GPS object.
     */
    public IGPS gps = null;
    /**
     * Created on first need by several methods below rather than in the constructor.
     */
    public MessageHandler messageHandler = null;
    public boolean bDeferMessageAlert = false;
    /**
     * Epoch milliseconds when the idle period started; 0 disables checkForceLogout.
     */
    public long ForceLogoutStart = 0;

    /**
     * checkCreateBarcode enables the reader only while this is true and then clears it.
     */
    public boolean bFirstTimeBarCodeReader = true;

    public String sendHttpException = "";

    /**
     * vPendingDocsToSend is created on first use by addToPendingDocsToSend.
     * commitPendingDocsToSend moves its items into vDocsToSend under vDocsToSendLock, and only
     * vDocsToSend is persisted.
     */
    public Vector vDocsToSend; // order documents to be sent to server
    public Vector vPendingDocsToSend;
    public Object vDocsToSendLock;

    /**
     * All job stops of the manifest. getStopsByManifest inserts new entries at the position
     * EcUtil.binarySearch reports, so that search depends on the ordering already present in this
     * vector.
     */
    public Vector vJobStops;
    /**
     * Holds EcListItem rows from ChooseStopCompleteHandler, not job stops; a checked row's intData
     * is an index into vJobStops, which the completion enumerator follows.
     */
    public Vector vJobStopsToSetCompleted;
    /**
     * Reusable enumerators handed out by getJobStopsAtStop and getJobStopsToSetCompleted while
     * they are not in use.
     */
    private JobStopEnumerator jobStopsEnum;
    private JobStopEnumerator jobStopsToSetCompletedEnum;

    /**
     * Lock for PhotoDataHandler.vPhotosToSend.
     */
    public Object vPhotosLock;

    /**
     * Rejects a null application and stores it in the static app field first, because getUserPrefs
     * at the end calls app.getPlatform(). It then creates each shared collection and lock; the
     * pending document and pending supplemental-form lists are left null.
     */
    public ApplicationData(IApplication a) {
        if (a == null) {
            throw new IllegalArgumentException("app is null");
        }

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
        getUserPrefs();
    }

    public static String getVersion() {
        return EC_VERSION;
    }

    /**
     * With bIncludeServer, reports a different version string to servers whose ServerVersion is
     * below 2201010000, unless the server name contains the tested domain or is a private network.
     * The session is read through app.getData(), not through this instance.
     */
    public static String getVersion(boolean bIncludeServer) {
        if(bIncludeServer)
        {
            ApplicationData data = app.getData();

            String server = EcUtil.convertNullTrim(data.Server).toLowerCase();

            // Example: with EC_VERSION as written this is "2112" followed by its first six
            // characters "261029", giving "2112261029".
            if((data.ServerVersion < 2201010000L) && (!server.contains("vendor.example")) && (!EcUtil.isPrivateNetwork(server)))
                return "2112" + EC_VERSION.substring(0,6);
        }

        return EC_VERSION;
    }

    public String getPreviousVersion() {
        return ecVersionPrevious;
    }

    /**
     * Returns the stored GUID unchanged unless fEncoded is set and it is non-empty; then the
     * braces are normalised to exactly one pair written as %7B and %7D, the percent-encoded forms
     * of { and }. Example: "{AB-12}", "AB-12}" and "AB-12" all become "%7BAB-12%7D".
     */
    public String getUserGUID(boolean fEncoded) {
        String sGuid = UserGUID;

        if (fEncoded && !EcUtil.isNullEmpty(sGuid))
        {
            String sInternal;

            // A complete pair is dropped in one step; otherwise each stray brace is removed
            // separately.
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

            sGuid = "%7B"+sInternal+"%7D";
        }

        return sGuid;
    }

    /**
     * Empty unless Server and WebSite are both set. When parameter 108 is positive the scheme is
     * https and, as a side effect, Server itself loses a leading cms. label for hosts ending in
     * the tested suffix, so the shortened name is what saveAppState writes later.
     */
    public String getURL() {
        String URL = "";
        if (Server.length() > 0 && WebSite.length() > 0) {
            String prot;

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
     * Stores the entry with a timestamp prefix in the slot at historyPointer and advances the
     * pointer; after 50 entries the 51st overwrites slot 0.
     */
    public void logHistory(final String s) {
        synchronized (history) {
            history[historyPointer] = EcUtil.debugTime(true) + s;
            historyPointer = (historyPointer + 1) % ApplicationData.historySize;
        }
    }

    /**
     * Walks all 50 slots starting at historyPointer, so entries come out oldest first, and null
     * slots are skipped. Example: after 52 entries the pointer is 2, output starts with entry 3 in
     * slot 2 and ends with entry 52 in slot 1.
     */
    public String printHistory() {
        final StringBuffer buffer;
        synchronized (history) {
             // Capacity estimate: one character per slot for the newline plus the length of every
             // stored entry.
             int size = ApplicationData.historySize;
            for (int i = 0; i < ApplicationData.historySize; i++) {
                String s = history[i];
                if (s != null)
                    size += s.length();
            }
            buffer = new StringBuffer(size);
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

    /**
     * Requests a garbage collection; with bDebugMemory set it also prints total and free memory
     * before and after, and how long gc() took by EcUtil's clock.
     */
    public static void runGC() {
        Runtime rtime = Runtime.getRuntime();

        final boolean bDebugMemory = ApplicationData.bDebugMemory;

        if(bDebugMemory)
        {
            long memoryTotal = rtime.totalMemory();
            long freeMemoryBefore = rtime.freeMemory();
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


    // Platform ids: 0 MIDP, 1 Android, 2 Windows Mobile, 3 iOS, 4 Windows Phone, 5 Android MAUI, 6 iOS MAUI
    public static String getPlatformName(int platform)
    {
        switch(platform)
        {
        case 0:
            return "MIDP";
        case 1:
            return "Android";
        case 2:
            return "WindowsMobile";
        case 3:
            return "iOS";
        case 4:
            return "WindowsPhone";
        case 5:
            return "Android_MAUI";
        case 6:
            return "iOS_MAUI";
        }
        
        // Any id outside 0 to 6 gets this name.
        return "Unknown";
    }

    /**
     * Caches the device GPS on first success and reports whether one is available; later calls
     * reuse the cached object without asking the device again. Callers test the result before
     * touching gps.
     */
    protected boolean setGPS()
    {
        if (gps == null)
            gps = app.getDevice().getGPS();

        return gps != null;
    }


    /**
     * Maps an ALERT_* value to a sound file name, with .mp3 on the two Android platforms (1 and 5)
     * and .wav elsewhere. Example: ALERT_ERROR (3) on platform 5 gives error.mp3, and an unknown
     * value such as -1 on platform 0 gives info.wav.
     */
    public String getAlertFallback(int alertType)
    {
        int platform = app.getPlatform();
        String fallbackAlertFile = null;

        String ext = ".wav";

        // Android platforms use mp3 sounds
        if (platform == 1 || platform == 5)
            ext = ".mp3";

        switch (alertType)
        {
            case 0:
            default:
                fallbackAlertFile = "info";
            break;
            case 1:
                fallbackAlertFile = "confirmation";
            break;
            case 2:
                fallbackAlertFile = "warning";
            break;
            case 3:
                fallbackAlertFile = "error";
            break;
            case 4:
                fallbackAlertFile = "alarm";
            break;
        }
        
        fallbackAlertFile += ext;
        
        return fallbackAlertFile;
    }

    // Verify the optimized manifest status
    public boolean checkOptimizedManifest()
    {
        // Only setting 2 of parameter 171 blocks; dialog 66 is DIALOG_REQUIRE_OPTIMIZE_MANIFEST,
        // and the caller has to abandon its action when false comes back.
        int requireOptimizedManifest = ParameterSet.getInt(171);
        if(requireOptimizedManifest == 2 && !bOptimizedManifest)
        {
            // We need to show an error message and abort processing the invoking event
            String msg = "You must optimize this manifest before any stops can be completed";
            app.showOkDialog(66, null, msg);
            return false;
        }
        return true;
    }

    // Verify that all jobs for prior stops were completed
    public boolean checkPriorStopsComplete(int stopIndex)
    {
        // Checks without callbacks, so the result alone tells the caller whether to continue.
        return checkPriorStopsComplete(stopIndex, null, null, null, null);
    }

    public boolean checkPriorStopsComplete(int stopIndex, ButtonListener noWarningListener, Object noWarningObj)
    {
        return checkPriorStopsComplete(stopIndex, noWarningListener, noWarningObj, null, null);
    }

    /**
     * Decides whether the earlier stops on the manifest are finished before stopIndex may be
     * worked. On success noWarningListener is called. On failure parameter 200 chooses between an
     * OK dialog followed by warningListener (setting 1) and an Ok/Override dialog whose Override
     * runs noWarningListener (setting 2).
     */
    public boolean checkPriorStopsComplete(int stopIndex, ButtonListener noWarningListener, Object noWarningObj, ButtonListener warningListener, Object warningObj)
    {
        boolean priorStopsCompleteOK = true;

        // Check for previous prior stops complete
        int enforceCompleteStops = ParameterSet.getInt(200);

        // Enforced only for a positive setting and an index inside vStops; otherwise the check
        // passes. Every job stop on every earlier stop must have status C, compared
        // case-insensitively through toUpperCase, and both loops stop at the first one that is
        // not.
        if (enforceCompleteStops > 0 && stopIndex >= 0 && stopIndex < vStops.size())
        {
            priorStopsCompleteOK = true;

            // Go through stops from the beginning
            for (int stop = 0; priorStopsCompleteOK && stop < stopIndex; stop++)
            {
                // Test the stop's job stops
                StopItem interStop = (StopItem) vStops.elementAt(stop);

                for (int jobStop = 0; priorStopsCompleteOK && jobStop < interStop.vJobStops.size(); jobStop++)
                    if (!"C".equals(((JobStopItem) interStop.vJobStops.elementAt(jobStop)).JobStopStatus.toUpperCase()))
                        priorStopsCompleteOK = false;
            }
        }

        if(!priorStopsCompleteOK)
        {
    		// The text gains a re-sequence hint when parameter 101 is positive.
    		String msg = "This stop is not the next stop on the manifest.\n\nPlease complete the stops in the sequence specified on the manifest.";
    		if (ParameterSet.getInt(101) > 0)
    		    msg += "\n\nYou may manually resequence stops to set your intended order using the Re-Sequence option in the menu bar on the stop list.";

            // We need to show an error message and abort processing the invoking event
    		switch (enforceCompleteStops)
    		{
    		// Alert
    		case 1:
    		    // Setting 1 shows dialog 65 (DIALOG_REQUIRE_MANIFEST_SEQUENCE) with OK only and
    		    // then calls warningListener. A setting above 2 returns false with no dialog and
    		    // no callback.
    		    app.showOkDialog(65, null, msg);
    		    if (warningListener != null)
    		        warningListener.buttonPressed(warningObj);
    		break;
    		// Warning
    		case 2:
    	        // Setting 2 lets the user override: Ok runs warningListener with warningObj and
    	        // Override runs noWarningListener with noWarningObj.
    	        ButtonSpec btn1 = new ButtonSpec("Override", noWarningObj, noWarningListener);
    	        app.showDialog(65, null, msg, new ButtonSpec.Ok(warningObj, warningListener), btn1);
    		break;
    		}
        }
        else if (noWarningListener != null)
            noWarningListener.buttonPressed(noWarningObj);

        return priorStopsCompleteOK;
    }

    // Checks whether the selected stop may be completed and starts completing it
    public void checkChooseStopComplete()
    {
        // Starts from an empty completion list. When parameter 44 (complete) is 0 the list stays
        // empty, and getJobStopsToSetCompleted then walks every job stop at the selected stop
        // instead.
        vJobStopsToSetCompleted.removeAllElements();

        StopItem stop = getSelectedStop();
        if (stop != null)
        {
            int complete = ParameterSet.getInt(44);
            int requirePriorCompleteConfig = stop.getRequirePriorJobstopsCompleteConfig();
            boolean completedPriorJobstop = true;

            // Decide whether the user has to choose the job stops to complete
            boolean chooseJobStops = (complete > 0 || requirePriorCompleteConfig > 0)
                && (setDefaultCompletedJobStops() == 0 || (complete == 1 && stop.numJobStops > 1));

            // The chooser flag above calls setDefaultCompletedJobStops only when complete or the
            // stop's prior-jobstop setting is positive, because || short-circuits, and that call
            // refills the completion list. The user must pick when no row starts checked, or when
            // complete is 1 and the stop has several job stops. Example: complete 2 with two rows
            // checked continues without a choice, while complete 1 at a stop with three job stops
            // always asks. This loop asks each job stop whether its earlier stops are done,
            // stopping at the first that is not.
            if (!chooseJobStops && requirePriorCompleteConfig > 0)
                for (int jobStop = 0; completedPriorJobstop && jobStop < stop.vJobStops.size(); jobStop++)
                    completedPriorJobstop = ((JobStopItem) stop.vJobStops.elementAt(jobStop)).checkPriorJobstopsComplete(this, false);

            // State 18 lets the user choose the job stops.
            if (chooseJobStops)
            {
                app.transitionState(18);
                return;
            }

            // The linked pickup is checked only when complete is 0 and parameter 105 is positive;
            // dialog 46 is DIALOG_PICKUP_NOT_DONE.
            if (complete == 0 && ParameterSet.getInt(105) > 0 && !stop.isPickupCompleted(app))
            {
                app.showOkDialog(46, "Pickup not done",
                    "The corresponding pickup stop has not been completed yet.  You cannot complete this stop until you complete the pickup.");
                return;
            }

            // completedPriorJobstop can be false here only when chooseJobStops was false and the
            // stop's prior-jobstop setting was positive.
            if (complete == 0 && !completedPriorJobstop)
            {
                app.showOkDialog(46, "Previous stops not done",
                    "You cannot complete this stop until you complete the previous stops for the jobs on this stop.");
                return;
            }

            // A positive parameter 50 routes through state 10 first instead of starting the chain
            // directly.
            if (ParameterSet.getInt(50) > 0)
            {
                app.transitionState(10);
                return;
            }

            // Without a selected stop the method does nothing.
            processStopComplete();
        }
    }

    // Starts completing the selected stop from its first job stop
    public void processStopComplete()
    {
        // Entry point of the completion chain at STOP_COMPLETE_STEP_CHECK_EARLY.
        processStopComplete(0);
    }


    // Sums pieces and weights for a job stop, from its piece list or its order/stop values
    // returns array of values { Pickup Pieces, Delivery Pieces, Pickup Weight, Delivery Weight,
    //                           piece list used (1/0), linked delivery stop found (1/0) }
    public float[] getPiecesWeight(JobStopItem item, float[] in, int[] stopsWithJobsDelivered, boolean bAssumeComplete)
    {
        // Totals come from the piece list when the job stop has pieces, otherwise from its order
        // or job stop fields. Results go into a new array when in is null; otherwise they are
        // added to in, and in itself is returned. Example with bAssumeComplete true and pieces [P,
        // qty "2", weight "3.5", status "+"], [P, qty "", weight "1", status ""], [D, qty "3",
        // weight "4", status "-"]: pickup 2 pieces and 3.5 weight, delivery 3 pieces and 4 weight,
        // slot 4 is 1.
        float totalPiecesP = 0;
        float totalPiecesD = 0;
        float totalWeightP = 0;
        float totalWeightD = 0;
        float iPieces = 0;
        float weight = 0;
        // A missing or unparseable quantity counts as one piece and a missing or unparseable
        // weight as zero; the weight belongs to the piece row and is not multiplied by its
        // quantity.
        int iPieceQty = 1;
        boolean usedPieceList = false;
        boolean intermediateStop = false;
        
        String piecesVal = "", weightVal = "";
        
        if (item != null)
        {
            if (item.vPieces.size() > 0)
            {
                usedPieceList = true;

                for (int pieceInd = 0; pieceInd < item.vPieces.size(); pieceInd++)
                {
                    PieceItem pieceItem = (PieceItem) item.vPieces.elementAt(pieceInd);
                    
                    if (!EcUtil.isNullEmpty(pieceItem.Pieces))
                    {
                        try
                        {
                            iPieceQty = Integer.parseInt(pieceItem.Pieces);
                        }
                        catch(NumberFormatException e)
                        {
                            e.printStackTrace();
                            iPieceQty = 1;
                        }
                    }
                    else
                    {
                        iPieceQty = 1;
                    }

                    if (!EcUtil.isNullEmpty(pieceItem.Weight))
                    {
                        try
                        {
                            weight = Float.parseFloat(pieceItem.Weight);
                        }
                        catch(NumberFormatException e)
                        {
                            e.printStackTrace();
                            weight = 0;
                        }
                    }
                    else
                    {
                        weight = 0;
                    }

                    // With bAssumeComplete only pickups marked + and deliveries marked - are
                    // summed; without it every P and D row counts, and rows with any other action
                    // are ignored.
                    if (pieceItem.PieceAction.equals("P"))
                    {
                        if (!bAssumeComplete || pieceItem.PieceActionStatus.equals("+"))
                        {
                            totalPiecesP += iPieceQty;
                            totalWeightP += weight;
                            // linkedJobStopIDs is a colon-separated list of delivery job stop IDs.
                            // Each ID found in vJobStops adds one to stopsWithJobsDelivered at
                            // that job stop's stop index, so the caller sizes the array to vStops;
                            // an index outside it is caught and printed, and intermediateStop
                            // stays unset for that ID.
                            if (stopsWithJobsDelivered != null && pieceItem.linkedJobStopIDs.length() > 0)
                            {
                                String[] deliveryStops = EcUtil.sSplit(pieceItem.linkedJobStopIDs, ":");
                                int numStops = EcUtil.arrayLength(deliveryStops);
                                for (int st = 0; st < numStops; st++)
                                {
                                    for (int j = 0; j < vJobStops.size(); j++)
                                    {
                                        JobStopItem jobItem = (JobStopItem) vJobStops.elementAt(j);
                                        if (jobItem.JobStopID.equals(deliveryStops[st]))
                                        {
                                            try
                                            {
                                                stopsWithJobsDelivered[jobItem.vStopIndex]++;
                                                intermediateStop = true;
                                            }
                                            catch(Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (pieceItem.PieceAction.equals("D"))
                    {
                        if (!bAssumeComplete || pieceItem.PieceActionStatus.equals("-"))
                        {
                            totalPiecesD += iPieceQty;
                            totalWeightD += weight;
                        }
                    }
                }
            }
            else
            {
                // Without pieces, a job stop whose order has exactly two stops (numOrderStops "2")
                // uses the order totals, otherwise its own Pieces and Weight. The values go to the
                // pickup side for StopType P, the delivery side for D, and nowhere for other types
                // such as B; unparseable text leaves 0.
                if (item.numOrderStops.equals("2"))
                {
                    piecesVal = item.OrderPieces;
                    weightVal = item.OrderWeight;
                }
                else
                {
                    piecesVal = item.Pieces;
                    weightVal = item.Weight;
                }
                
                if (!EcUtil.isNullEmpty(piecesVal))
                {
                    try
                    {
                        iPieces = Integer.parseInt(piecesVal);
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                if (!EcUtil.isNullEmpty(weightVal))
                {
                    try
                    {
                        weight = Float.parseFloat(weightVal);
                    }
                    catch(NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }
                
                if(item.StopType.equals("P"))
                {
                    totalPiecesP += iPieces;
                    totalWeightP += weight;
                }
                else if(item.StopType.equals("D"))
                {
                    totalPiecesD = iPieces;
                    totalWeightD += weight;
                }
            }
        }

        // Result layout: [0] pickup pieces, [1] delivery pieces, [2] pickup weight, [3] delivery
        // weight, [4] 1 when the piece list was used, [5] 1 when a linked delivery stop was
        // counted.
        float [] ret = { 0, 0, 0, 0, 0, 0 };
        // Fill the vector with Piece and Weight values that
        // we may have for this job
        if (in == null)
        {
            ret[0] = totalPiecesP;
            ret[1] = totalPiecesD;
            ret[2] = totalWeightP;
            ret[3] = totalWeightD;
            ret[4] = (usedPieceList ? 1 : 0);
            ret[5] = (intermediateStop ? 1 : 0);
        }
        else
        {
            // An accumulator needs at least four slots to receive totals; slots 4 and 5 are
            // overwritten rather than added, and an array of three or fewer slots comes back
            // unchanged.
            int size = EcUtil.arrayLength(in);
            if (size > 3)
            {
                in[0] = in[0] + totalPiecesP;
                in[1] = in[1] + totalPiecesD;
                in[2] = in[2] + totalWeightP;
                in[3] = in[3] + totalWeightD;
            }
            if (size > 4)
                in[4] = (usedPieceList ? 1 : 0);
            if (size > 5)
                in[5] = (intermediateStop ? 1 : 0);
            ret = in;
        }
        return ret;
    }

    // Get a JobStop from the stored jobs, if there are any
    public JobStopItem getJobStop(String jobStopID)
    {
        // Linear search by ID; a null, empty or unknown ID returns null.
        if (!EcUtil.isNullEmpty(jobStopID))
        {
            for (int i = 0; i < vJobStops.size(); i++)
            {
                JobStopItem item = (JobStopItem) vJobStops.elementAt(i);
                if (item.JobStopID.equals(jobStopID))
                    return item;
            }
        }
        
        return null;
    }

    // Get a JobInfo from the current stored jobs, if there are any
    public JobInfo getJob(String jobID)
    {
        // Linear search; the first job with an equal JobID wins, and no match returns null.
        for (int i = 0; i < vJobInfo.size(); i++)
        {
            JobInfo jobInfo = (JobInfo) vJobInfo.elementAt(i);
            if(jobInfo.JobID.equals(jobID))
                return jobInfo;
        }
        
        return null;
    }

    public JobInfo getOnDemandJob()
    {
        return getOnDemandJob(iStopIndex);
    }
    
    public JobInfo getOnDemandJob(int checkStopIndex)
    {
        // Applies only when parameter 52 is 1 and the index is a real stop. The stop must hold
        // exactly one job stop, and that job must have exactly two job stops; the loop stops as
        // soon as a second job stop at the stop appears, which rules the stop out.
        if (ParameterSet.getInt(52) == 1 && checkStopIndex >= 0 && checkStopIndex < vStops.size())
        {
            int numJobStops = 0;
            JobInfo onDemandJob = null;
            // Get all the job stops for the specified stop
            // Figure out if they relate to exactly 1 job's pickup and delivery stop
            for (int i = 0; i < vJobStops.size(); i++)
            {
                JobStopItem jobStop = (JobStopItem) vJobStops.elementAt(i);
                if (jobStop.vStopIndex == checkStopIndex)
                {
                    onDemandJob = getJob(jobStop.JobID);
                    numJobStops++;
                    if (numJobStops > 1)
                        break;
                }
            }
            if (numJobStops == 1 && onDemandJob != null && onDemandJob.numJobStops == 2)
                return onDemandJob;
        }
        return null;
    }

    public String getOnDemandJobStatus()
    {
        return getOnDemandJobStatus(iStopIndex);
    }
    
    public String getOnDemandJobStatus(int checkStopIndex)
    {
        // Combines the on-demand job's first and last job stop statuses. Example: first C and last
        // A gives P, both C gives D, either Q gives Q, first A gives A. A stop that is not an
        // on-demand stop gives an empty string.
        JobInfo onDemandJob = getOnDemandJob(checkStopIndex);
        if (onDemandJob != null)
        {
            JobStopInfo firstJobStop = onDemandJob.getFirstJobStop(this);
            JobStopInfo lastJobStop = onDemandJob.getLastJobStop(this);
            // If either one is Q, then that's the status
            if (firstJobStop.JobStopStatus.equals("Q") || lastJobStop.JobStopStatus.equals("Q"))
                return "Q";
            // Both are complete so the job is complete
            if (firstJobStop.JobStopStatus.equals("C") && lastJobStop.JobStopStatus.equals("C"))
                return "D";
            // If the pickup is complete then the job status is P
            if (firstJobStop.JobStopStatus.equals("C"))
                return "P";
            // Else it's the pickup's status
            return firstJobStop.JobStopStatus;
        }
        return "";
    }

    /** Gets the color for the job item
     * @param job JobInfo job object pertaining to route item
     * @return Color of the job
     */
    public int getJobColor(JobStopItem stopItem, JobInfo job)
    {
        // A job takes priority over stopItem: its status is P until its first job stop reaches C
        // and D afterwards. Without a job the stop's StopType is used, and with neither the empty
        // status yields the default color.
        String jobStopStatus = "";
        if (job != null)
        {
            // Once the pickup is complete the job is shown as a delivery
            if (job.getFirstJobStop(app.getData()).JobStopStatus.equals("C"))
                jobStopStatus = "D";
            else
                jobStopStatus = "P";
        }
        else if (stopItem != null)
            jobStopStatus = stopItem.StopType;

        return getJobColor(jobStopStatus);
    }
    
    public int getJobColor(String jobStopStatus)
    {
        // Integer.MIN_VALUE is the value of COLOR_DEFAULT, returned for null and for any status
        // other than P, D and B.
        int color = Integer.MIN_VALUE;
        if (jobStopStatus != null)
        {
            // The status will either be P or D to differentiate the color of job based on the status
            if (jobStopStatus.equals("P"))
                color = -14492382;
            else if (jobStopStatus.equals("D"))
                color = -43691;
            else if (jobStopStatus.equals("B"))
                color = -2237150;
        }	
        return color;
    }

    public int[] getTimeColors(JobInfo job)
    {
        // Slot 0 colors the first job stop and slot 1 the last; both start at COLOR_DEFAULT and
        // keep it when the job, the job stop or the parsed schedule is missing.
        int [] colors = { Integer.MIN_VALUE, Integer.MIN_VALUE };

        if (job != null)
        {
            for (int i = 0; i < 2; i++)
            {
                JobStopInfo jobStop = null;
                // A completed first job stop leaves slot 0 at the default, so only the remaining
                // part of the job is colored.
                if (i == 0)
                {
                    jobStop = job.getFirstJobStop(this);
                    if (jobStop != null && jobStop.JobStopStatus.equals("C"))
                        continue;
                }
                else
                    jobStop = job.getLastJobStop(this);

                if (jobStop != null)
                {
                    Date sched = EcUtil.parseDateTimeStr(jobStop.ScheduledDate + " " + jobStop.ScheduledTime, jobStop.Timezone, jobStop.bUsesDST);
                    if (sched != null)
                    {
                        // Green while the schedule is still ahead and red once it is reached or
                        // passed; a difference of exactly zero counts as late.
                        long timeDiff = sched.getTime() - EcUtil.currentTimeMillis();
                        if (timeDiff > 0)
                            colors[i] = -14492382;
                        else
                            colors[i] = -43691;
                    }
                }
            }
        }
        
        return colors;
    }

    public int getTimeColor(StopItem stop)
    {
        // Same rule as getTimeColors applied to a whole stop, using the stop's own time zone and
        // DST flag.
        if (stop != null)
        {
            Date sched = EcUtil.parseDateTimeStr(stop.ScheduledDate + " " + stop.ScheduledTime, stop.getTimezone(), stop.bUsesDST);
            if (sched != null)
            {
                long timeDiff = sched.getTime() - EcUtil.currentTimeMillis();
                if (timeDiff > 0)
                    return -14492382;
                else
                    return -43691;
            }
        }
        
        return Integer.MIN_VALUE;
    }

	/**
	 * Runs stop completion as a sequence of checks, one per STOP_COMPLETE_STEP_* value. Each case
	 * either continues by calling itself with step + 1 or returns after showing a dialog or
	 * changing app state; the dialog buttons and later states call back in with the next step. Job
	 * stops are always read through getJobStopsToSetCompleted, and each enumerator is released
	 * after its loop so the cached one can be reused.
	 */
	public void processStopComplete(final int step) {
		switch (step) {
		//handle early departure time validation
		case 0:
			String msg = null;
			// Parameter 98: 1 turns the check off, 2 compares against the stop's early departure
			// time, and any other value against the scheduled time. With setting 2 and no early
			// time, the scheduled time is used while the message keeps its scheduled-time wording.
			int departureBehavior = ParameterSet.getInt(98);
			if (departureBehavior != 1) {
				StopItem selectedStop = getSelectedStop();
				if (selectedStop != null) {
					Date times1 = null;
					if (departureBehavior == 2)
						times1 = selectedStop.getEarlyDateTime();
					else
						times1 = selectedStop.getScheduledDateTime();
					String msg1 = "Please wait until the scheduled departure time: ";
					if (departureBehavior == 2) {
						if (times1 != null)
							msg1 = "Please wait until at least the early departure time: ";
						else
							times1 = selectedStop.getScheduledDateTime();
					}
					// Departing early blanks the departure time and source on the stop and on
					// every job stop being completed, so the next attempt stamps fresh times.
					// Dialog 43 is DIALOG_TOO_EARLY, and its listener is
					// MenuHandler.transitionToMenuState rather than a continuation, so the chain
					// stops here.
					if ((times1 != null) && (EcUtil.currentTimeMillis() < times1.getTime())) {
						msg = "You are departing too early.  " + msg1 + EcUtil.getDateTimeStr(times1, selectedStop.getTimezone(), selectedStop.bUsesDST, false, true);
						//set depart time back to blank
						selectedStop.DepartDateTime = "";
						selectedStop.DepartDateTimeSource = "";
						
						JobStopEnumerator enu = getJobStopsToSetCompleted();
						while (enu.hasMoreElements()) {
							JobStopItem xItem = (JobStopItem)enu.nextElement();
							xItem.DepartDateTime = "";
							xItem.DepartDateTimeSource = "";
						}
						enu.release();
						
					}
				}
			}

			if (msg != null) {
				app.showOkDialog(43, null, msg, MenuHandler.transitionToMenuState);
				return;
			}
			processStopComplete(step + 1);
			return;
			
		//handle not marking pieces as delivered
		case 1:
			// Parameter 198 at 0 skips this step entirely.
			int nHandASN = ParameterSet.getInt(198);
			
			//if not doing hand ASN, then skip ahead
			if (nHandASN == 0) {
				processStopComplete(step + 1);
				return;
			}
			
			//get a list of pieces that are picked up, but not marked as delivered
			final Vector pieces = new AddPieceEventHandler(app).getPieceList(2, true);
			
			//if no pieces were found, then we can skip ahead
			if (pieces.size() == 0) {
				processStopComplete(step + 1);
				return;
			}
			
			//proceed through to the next step
			ButtonListener onProceed = new ButtonListener() {
				// No leaves the pieces as they are and continues.
				public void buttonPressed(Object obj) {
					processStopComplete(step + 1);
				}
			};
			
			//mark the pieces as delivered
			ButtonListener onMarkAsDelivered = new ButtonListener() {
				// Yes calls setScanned(true, "Auto") on each listed piece before continuing;
				// entries that are not EcListItem rows holding a PieceItem are skipped.
				public void buttonPressed(Object obj) {
					for (int i=0; i < pieces.size(); i++) {
						Object pobj = pieces.elementAt(i);
						if (EcUtil.isInstanceOf(EcListItem.type, pobj)) {
							EcListItem listItem = (EcListItem)pobj;
							if (EcUtil.isInstanceOf(PieceItem.type, listItem.objData)) {
								PieceItem piece = (PieceItem)listItem.objData;
								piece.setScanned(true, "Auto");
							}
						}
					}
					
					processStopComplete(step + 1);
				}
			};
			String msg2 = EcUtil.valueOf(pieces.size()) + " pieces have been picked up, but not marked as delivered yet.  Do you want to mark those pieces as delivered?";
			app.showDialog(31, null, msg2, new ButtonSpec.Yes(onMarkAsDelivered), new ButtonSpec.No(onProceed));
			return;
			
		//handle piece requirements to finish stop
		case 2:
			
			//count the stops and the stops with incomplete pieces
			int totStops = 0;
			// The two "allStopsHave..." flags below start true and turn false when an incomplete
			// piece of that kind is found, so both staying true means nothing is incomplete.
			// totStopsWithInCompletePieces counts job stops, not stops, with at least one
			// incomplete piece; the two event flags stay true only while every incomplete piece of
			// that action has an event.
			int totStopsWithInCompletePieces = 0;
			boolean allStopsHavePickupWithIncompletePieces = true;		
			boolean allStopsHaveDeliveryWithIncompletePieces = true;
			boolean allPickupPiecesHaveEvents = true;
			boolean allDeliveryPiecesHaveEvents = true;
			boolean alreadyCountedStop = false;
			
			// enu is declared in this case and reused by cases 3 and 4, which share the switch
			// block's scope and assign it before use.
			JobStopEnumerator enu = getJobStopsToSetCompleted();
			while (enu.hasMoreElements()) {
				JobStopItem xItem = (JobStopItem)enu.nextElement();
					
				totStops++;
				
				alreadyCountedStop = false;
				
				//all pieces must either be completed or have an event
				for (int k = 0; k < xItem.vPieces.size(); k++) {
					PieceItem pieceItem = (PieceItem)xItem.vPieces.elementAt(k);
					
					if(!pieceItem.isCompleted()) {
						if(!alreadyCountedStop) {
							alreadyCountedStop = true;
							totStopsWithInCompletePieces++;
						}
						
						if (pieceItem.PieceAction.equals("P"))
							allPickupPiecesHaveEvents = allPickupPiecesHaveEvents && (pieceItem.eventCount > 0);
						else if (pieceItem.PieceAction.equals("D"))
							allDeliveryPiecesHaveEvents = allDeliveryPiecesHaveEvents && (pieceItem.eventCount > 0);		
						
						if (pieceItem.PieceAction.equals("P"))
							allStopsHavePickupWithIncompletePieces = false;
						else if (pieceItem.PieceAction.equals("D"))
							allStopsHaveDeliveryWithIncompletePieces = false;
					}
				}
			}
			enu.release();
			
			
			//no "No" action in state 5 on a platform other than 0
			IState currentState = app.getCurrentState();
			// The No and OK buttons get MenuHandler.transitionToMenuState, except in state 5 on
			// any platform other than 0, where they get a null listener.
			final ButtonListener onPrompt2;
			if (app.getPlatform() != 0 && currentState != null && currentState.getStateID() == 5)
				onPrompt2 = null;
			else
				onPrompt2 = MenuHandler.transitionToMenuState;
			
			// Yes continues at the late-reason step.
			ButtonListener onConfirm2 = new ButtonListener() {
				public void buttonPressed(Object obj) {
					processStopComplete(step + 1);
				}
			};
			
			// Nothing is incomplete, so only a plain confirmation is asked.
			if(allStopsHavePickupWithIncompletePieces && allStopsHaveDeliveryWithIncompletePieces) {
				app.showDialog(31, null, "Clear Stop / Enter POD?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				return;
			}
			
			//pick the requirement setting for the kind of incomplete pieces
			int requirePiecesCompleted = 0;
			// Both kinds incomplete uses the combined setting and needs events on all incomplete
			// pieces of both kinds; only pickups incomplete uses parameter 75 with 4 treated as 3;
			// only deliveries incomplete uses parameter 145. allPickupPiecesHaveEvents is reused
			// from here on as the flag for whichever kind applies.
			if (!(allStopsHavePickupWithIncompletePieces || allStopsHaveDeliveryWithIncompletePieces))	{ 
				requirePiecesCompleted = (ParameterSet.getCurrent().getRequirePiecesCompleteBoth());
				allPickupPiecesHaveEvents = allPickupPiecesHaveEvents && allDeliveryPiecesHaveEvents;
			}
			//if pickup only has at least 1 incomplete piece, then use the pickup parameter
			else if (!allStopsHavePickupWithIncompletePieces) {
				requirePiecesCompleted = ParameterSet.getInt(75);
				if (requirePiecesCompleted == 4) {
					requirePiecesCompleted = 3;
				}
			}
			//if delivery only has at least one incomplete piece, then use the delivery parameter
			else if (!allStopsHaveDeliveryWithIncompletePieces) {
				requirePiecesCompleted = ParameterSet.getInt(145);
				allPickupPiecesHaveEvents = allDeliveryPiecesHaveEvents;
			}
			
			// 0 asks and allows clearing anyway, 2 skips the check, 3 and 4 accept pieces that
			// have events, and 1 or any unknown value requires completed pieces.
			switch (requirePiecesCompleted) {
			case 0: {
				app.showDialog(31, null, "Not all pieces are completed, Do you want to clear this stop anyway?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				return;
			}
			case 1:
			default: {
				// With one job stop, or with every job stop having incomplete pieces, nothing
				// could be completed, so only OK is offered. Otherwise Yes continues, and
				// setJobStopComplete, reached at the last step, skips each job stop whose pieces
				// fail its own per-type setting. Example: 3 job stops with 1 incomplete asks; 3
				// with 3 incomplete refuses.
				if (totStops <= 1) {
					app.showOkDialog(31, "Cannot complete stop", "Not all pieces are completed", onPrompt2);
					return;
				} else if (totStops == totStopsWithInCompletePieces) {
					app.showOkDialog(31, "Cannot complete stop", "Not all pieces are completed", onPrompt2);
					return;
				} else {
					app.showDialog(31, "Not all pieces are completed", "Do you want to clear only the jobs with all pieces completed?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
					return;
				}
			}
			case 3: {
				if (allPickupPiecesHaveEvents)
					app.showDialog(31, null, "Clear Stop / Enter POD?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				else {
					// Yes opens state 47 to add events, passing whether any delivery piece is
					// incomplete.
					final Boolean bIncludeSetPiecesCompleteItem = (!allStopsHaveDeliveryWithIncompletePieces) ? EcUtil.TRUE : EcUtil.FALSE;
					onConfirm2 = new ButtonListener() {
						public void buttonPressed(Object obj) {
							app.transitionState(47, bIncludeSetPiecesCompleteItem);
						}
					};
					String msg3 = "All pieces either must be completed, or have an event for the piece.\n\nDo you want to add events to the uncompleted pieces";
					if (requirePiecesCompleted == 4)
						msg3 += ", or automatically complete the uncompleted delivery pieces?";
					else
						msg3 += "?";
					
					app.showDialog(31, "Not all pieces are completed", msg3, new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				}
				return;
			}
			// Same handling as 3, with wording that always offers completing the delivery pieces.
			case 4 : {
				if (allPickupPiecesHaveEvents)
					app.showDialog(31, null, "Clear Stop / Enter POD?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				else {
					final Boolean bIncludeSetPiecesCompleteItem = (!allStopsHaveDeliveryWithIncompletePieces) ? EcUtil.TRUE : EcUtil.FALSE;
					onConfirm2 = new ButtonListener() {
						public void buttonPressed(Object obj) {
							app.transitionState(47, bIncludeSetPiecesCompleteItem);
						}
					};
					
					app.showDialog(31, "Not all pieces are completed", "All pieces either must be completed, or have an event for the piece.\n\nDo you want to add events to the uncompleted pieces, " + 
							"or automatically complete the uncompleted delivery pieces?", new ButtonSpec.Yes(onConfirm2), new ButtonSpec.No(onPrompt2));
				}
				return;
			}
			case 2 : {
				processStopComplete(step + 1);
				return;
			}
			}
			
		//handle late reason
		case 3:
			// Late reasons are asked only when the current parameter set has late reason events
			// and some job stop is late by isLate(0); the search stops at the first late one.
			// State 20 receives 0 here, while selectStop passes 2.
			boolean bCheckLateReason = false;
			if (ParameterSet.getCurrent().hasLateReasonEvents()) {
				enu = getJobStopsToSetCompleted();
				while (!bCheckLateReason && enu.hasMoreElements()) 
					bCheckLateReason = ((JobStopItem)enu.nextElement()).isLate(0);
				enu.release();
			}
			if (bCheckLateReason) 
				app.transitionState(20, new Integer(0));
			else
				processStopComplete(step + 1);
			return;
			
		//handle COD verification
		case 4:
			// Only delivery and both-type job stops count, and unless parameter 116 is 2 only
			// those with a positive CodAmount. Parameter 135 decides which of them are summed: 999
			// counts only the last job stop of the last job in its order, 2 counts job stops whose
			// JobStopSequence is "2", and any other value counts none, which skips verification.
			int codPrompt = ParameterSet.getInt(116);
			int multiStopCODMsgMode = ParameterSet.getInt(135);
			boolean bCODVerify = false; 
			float fTotalCOD = 0;
			enu=getJobStopsToSetCompleted();
			while (enu.hasMoreElements()) {
				JobStopItem xItem = (JobStopItem)enu.nextElement();
				if ((!xItem.StopType.equals("D") && !xItem.StopType.equals("B")) || (codPrompt != 2 && !(xItem.CodAmount > 0)))
					continue;
				if (multiStopCODMsgMode == 999) {
					//only the last stop of the last job in the order counts
					JobInfo xJob = getJob(xItem.JobID);
					if (xJob == null)
						continue;
					int iTemp = Integer.MIN_VALUE;
					try	{iTemp = Integer.parseInt(xJob.JobSequence);} catch(NumberFormatException nfe) 
					{nfe.printStackTrace();}
					// JobSequence must parse and equal numJobsInOrder; an unparseable sequence
					// leaves Integer.MIN_VALUE for the comparison.
					if (iTemp != xJob.numJobsInOrder) continue;
					JobStopInfo lastJobStop = xJob.getLastJobStop(this);
					if (lastJobStop == null) continue;
					if (!xItem.JobStopID.equals(lastJobStop.JobStopID)) continue;
				}
				else if (multiStopCODMsgMode == 2) {
					if (!"2".equals(xItem.JobStopSequence)) continue;
				}
				else
					continue;
				
				// Example: mode 2 with two counted delivery job stops of 10.00 and 5.50 totals
				// 15.50 and verifies; with parameter 116 at 2 a counted job stop of 0 still
				// triggers verification.
				fTotalCOD += xItem.CodAmount;
				bCODVerify = ((codPrompt == 2) || (fTotalCOD > 0));
			} 
			enu.release();
			// The formatted total becomes the current state's output before state 21 opens.
			if (bCODVerify) {
				String codAmt = EcUtil.formatCurrency(fTotalCOD);
				app.getCurrentState().setStateOutput(codAmt);
				app.transitionState(21);
			}
			else
				processStopComplete(step + 1);
			return;
			
		//handle supplemental forms
		case 5:
			// Only supplemental form configuration 1 is checked; state 37 receives it when
			// present.
			int formID = 1;
			Object tempForm = SupplementalFormHandler.getConfig(formID);
			if (tempForm == null)
				processStopComplete(step + 1);
			else
				app.transitionState(37, tempForm);
			return;
			
		//set the stop(s) as completed
		case 6:
			// setStopComplete either finishes the stop or opens state 19 with its requirement
			// bits.
			setStopComplete();
			return;
		}
		
		//any other step ends the stop completion
		app.transitionState(4, EcUtil.TRUE);
	}
	
	/**
	 * Builds a bit mask of extra requirements before the job stops may be completed: 1 when any
	 * job stop has PodRequired true, 2 when parameter 17 is 0 or 3, 4 when parameter 17 is 2 and a
	 * job stop is not a pickup, 8 when parameter 41 is 2 and a job stop is a pickup or has no
	 * pieces. Example: parameter 17 at 2 and one delivery job stop needing POD gives 4 | 1 = 5,
	 * sent to state 19. A zero mask completes every listed job stop here.
	 */
	private void setStopComplete() {
		//this is called when we are clearing a single stop or a group of stops
		
		int requirements = 0;
		int pickupsAllowed = ParameterSet.getInt(17);
		if (pickupsAllowed == 0 || pickupsAllowed == 3) 
			requirements |= 2;
		// Without a selected stop only bit 2 can be set.
		if (iStopIndex >= 0) {
			JobStopEnumerator enu = getJobStopsToSetCompleted();
			while (enu.hasMoreElements()) {
				JobStopItem xItem = (JobStopItem)enu.nextElement();
				
				if (xItem.StopType.equals("P") == false && pickupsAllowed == 2) 
					requirements |= 4;
				//check the individual stops for PODRequired = yes to see if need signature
				if (xItem.PodRequired.equalsIgnoreCase("true"))
					requirements |= 1;
				//check if the stop needs PCOD
				if (ParameterSet.getInt(41) == 2 && 
						(xItem.Pieces.trim().length() == 0 || xItem.Pieces.trim().equals("0") || xItem.StopType.equals("P")))
					requirements |= 8;
			}
			enu.release();
		}
		if (requirements == 0) {			
			//get the last known position
			//this is null if there is no GPS or no known location
			GPSFix fix = null;
			// The same position is handed to every job stop's proximity check below; a fake
			// location the GPS does not allow blocks everything, shown as DIALOG_ENABLE_GPS (49).
			if (setGPS())
				fix = gps.getLastKnownLocation();
			
			//reject the transaction if we are using fake locations but do not expect it
			if ((fix != null) && (fix.bIsFakeLocation) && (!gps.allowFakeLocations())) {
				app.showOkDialog(49, "Fake GPS detected", gps.getFakeLocationMessage());
				return;
			} else {
				JobStopEnumerator enu = getJobStopsToSetCompleted();
				while (enu.hasMoreElements())
					setJobStopComplete((JobStopItem)enu.nextElement(), fix);
				enu.release();
				
				// Parameter 5 at 0, or with the bit at position 2 as EcUtil counts it, flags the
				// data for sending.
				int iStopSendMode = ParameterSet.getInt(5);	//should stop data be sent to the server?
				if (iStopSendMode == 0)
					bSendData = true;
				else if (EcUtil.isBitSetAtPosition(2, iStopSendMode))
					bSendData = true;
				// Supplemental forms and documents captured for this stop are committed only now,
				// after the job stops are complete.
				commitPendingSupplementalForms();
				commitPendingDocsToSend();
				app.transitionState(4, EcUtil.TRUE);
			}
		} else {
			Integer reqdPODs = new Integer(requirements);
			app.transitionState(19, reqdPODs);
		}
	}

	/**
	 * Uses the cached GPS position if a proximity event is needed.
	 */
	public void setJobStopComplete(JobStopItem item) {
		setJobStopComplete(item, null, false);
	}
	
	public void setJobStopComplete(JobStopItem item, GPSFix fix) {
		setJobStopComplete(item, fix, false);
	}


	/**
	 * Marks one job stop complete, copying arrive and depart times and sources from its stop when
	 * present and stamping the current time otherwise, then records a proximity event when
	 * configured. Without bForceComplete, a job stop whose pieces fail the requirement for its
	 * type returns unchanged, which is how completing only fully handled job stops works.
	 */
	public void setJobStopComplete(JobStopItem jsi, GPSFix gpsfix, boolean bForceComplete)
	{
		//
		// Completes the job stop and fills in its arrival/departure times. Unless forced,
		// the pieces are first checked according to the pickup, delivery or both setting.
		//
		boolean bAllowCompleteStop = true;
		if (!bForceComplete)
		{
			int requirePieces = 1;
			if (jsi.StopType.equals("P"))
			{
				requirePieces = ParameterSet.getInt(75);
			}
			else if (jsi.StopType.equals("D"))
			{
				requirePieces = ParameterSet.getInt(145);
			}
			else if (jsi.StopType.equals("B"))
			{
				requirePieces = ParameterSet.getCurrent().getRequirePiecesCompleteBoth();
			}
			// Settings 0 and 2 skip the piece check. Any other value needs every piece completed,
			// and 3 and 4 also accept a piece that has events. A stop with no pieces always passes. The
			// loop stops at the first piece that fails.
			if (((requirePieces != 0)
					 && (requirePieces != 2)))
			{
				// Require all pieces to be completed; with setting 3 or 4 a piece having
				// events counts as well
				for (int i = 0; bAllowCompleteStop && (i < jsi.vPieces.size()); i++)
				{
					PieceItem pi = (PieceItem)jsi.vPieces.elementAt(i);
					bAllowCompleteStop = pi.isCompleted();
					if (!bAllowCompleteStop && (requirePieces == 3 || requirePieces == 4))
					{
						if (pi.eventCount > 0)
						{
							bAllowCompleteStop = true;
						}
						else
						{
							bAllowCompleteStop = false;
						}
					}
				}
			}
		}
	    if (!bAllowCompleteStop && !bForceComplete)
	    {
	    	return;
	    }
		// Build current timestamp for completion
		String timestamp = EcUtil.getDateTimeStr(new Date(EcUtil.currentTimeMillis()),
										 jsi.Timezone,
										 jsi.bUsesDST,
										 true,
										 true);
		// vStopIndex must be a valid index into vStops, as consolidateStops sets it.
		StopItem si = (StopItem)vStops.elementAt(jsi.vStopIndex);

		//	Job stops
		jsi.JobStopStatus = "C";
		// SendStatus C is what updateNeeded looks for when deciding that unsent changes exist.
		jsi.SendStatus = "C";
		// Times already on the job stop are kept; the stop's time comes next and the current
		// timestamp is the last resort.
		if (EcUtil.isNullEmpty(jsi.ArriveDateTime))
		{
			jsi.ArriveDateTime = EcUtil.isNullEmpty(si.ArriveDateTime) ? timestamp : si.ArriveDateTime; 
		}
		// A manual source is Man, with 0 appended when parameter 19 is positive; the depart side
		// below does the same with parameter 50.
		if (EcUtil.isNullEmpty(jsi.ArriveDateTimeSource))
		{
			if (EcUtil.isNullEmpty(si.ArriveDateTimeSource))
			{
				jsi.ArriveDateTimeSource = "Man";
				if (ParameterSet.getInt(19) > 0)
				{
					jsi.ArriveDateTimeSource += "0";
				}
			}
			else
			{
				jsi.ArriveDateTimeSource = si.ArriveDateTimeSource;
			}
		}
		if (EcUtil.isNullEmpty(jsi.DepartDateTime))
		{
			jsi.DepartDateTime = !EcUtil.isNullEmpty(si.DepartDateTime)
													? si.DepartDateTime
													: timestamp;
		}
		if (EcUtil.isNullEmpty(jsi.DepartDateTimeSource))
		{
			if (EcUtil.isNullEmpty(si.DepartDateTimeSource))
			{
				jsi.DepartDateTimeSource = "Man";
				if (ParameterSet.getInt(50) > 0)
				{
					jsi.DepartDateTimeSource += "0";
				}
			}
			else
			{
				jsi.DepartDateTimeSource = si.DepartDateTimeSource;
			}
		}
		// Parameter 102 turns on proximity checking and 115 the always-check. Bit position 4
		// applies to every stop type, 5 to pickups and 6 to deliveries, and both-type stops use
		// either 5 or 6.
		int iParamA = ParameterSet.getInt(102);
		int iParamB = ParameterSet.getInt(115);
		boolean bCheckProximity = EcUtil.isBitSetAtPosition(4, iParamA);
		boolean bAlwaysCheckProximity = EcUtil.isBitSetAtPosition(4, iParamB);
		if (!bCheckProximity && !bAlwaysCheckProximity)
		{
			// Not set for all stops, so check the options for the stop type.
			if (jsi.StopType.equals("P"))
			{
				bCheckProximity = EcUtil.isBitSetAtPosition(5, iParamA);
				bAlwaysCheckProximity = EcUtil.isBitSetAtPosition(5, iParamB);
			}
			else if (jsi.StopType.equals("D"))
			{
				bCheckProximity = EcUtil.isBitSetAtPosition(6, iParamA);
				bAlwaysCheckProximity = EcUtil.isBitSetAtPosition(6, iParamB);
			}
			else if (jsi.StopType.equals("B"))
			{
				bCheckProximity = EcUtil.isBitSetAtPosition(5, iParamA)
						|| EcUtil.isBitSetAtPosition(6, iParamA);
				bAlwaysCheckProximity = EcUtil.isBitSetAtPosition(5, iParamB)
						|| EcUtil.isBitSetAtPosition(6, iParamB);
			}
		}
		// A positive exemptProximity disables the normal check but not the always-check.
		boolean bEvaluateProximity = (bCheckProximity && (jsi.exemptProximity <= 0));
		if (bEvaluateProximity || bAlwaysCheckProximity)
		{
			GPSFix validGPSFix = null;
			String key = null;
			if (gpsfix == null)
			{
				if (setGPS())
				{
					validGPSFix = gps.getLastKnownLocation();
				}
			}
			else
			{
				validGPSFix = gpsfix;
			}
			// A position counts only when it is at most parameter 113 seconds old; otherwise no
			// event is recorded.
			if ((validGPSFix != null)
			&&  ((EcUtil.currentTimeMillis() - validGPSFix.TimeStamp) <= (ParameterSet.getInt(113)*1000)))
			{
				// The always-check or a fake location records GPSStopComplete; being at least
				// parameter 110 away records GPSAlertStopComplete instead. Example: a distance of
				// 150 with parameter 110 at 100 gives the alert key even when the always-check
				// also applies, while a NaN distance never alerts.
				if (bAlwaysCheckProximity || validGPSFix.bIsFakeLocation)
				{
					key = "GPSStopComplete";
				}
				double distance = jsi.proximityTo(validGPSFix, false);
				if ((!Double.isNaN(distance)) && (distance >= ParameterSet.getInt(110)))
				{
					key = "GPSAlertStopComplete";
				}
				if (key != null)
				{
					String msg = "Lat=" + EcUtil.valueOf(validGPSFix.getLatitude())
								+ ", Long=" + EcUtil.valueOf(validGPSFix.getLongitude());
					if (validGPSFix.bIsFakeLocation)
					{
						msg += " [" + "Fake" + "]";
					}
					CreateEventItem cei = new CreateEventItem (jsi.JobStopID,
							null,
							key,
							jsi.getAddress(),
							msg,
							jsi.JobStopID,
							null,
							true,
							"StopComplete");
					// The event list is saved at once, and a message is queued when the parameter
					// set asks for messages on this key.
					addEvent(cei);
    				saveEvents();
    				if (ParameterSet.getCurrent().shouldSendMessage(key))
    				{
    					if (messageHandler == null)
    					{
    						messageHandler = new MessageHandler(ApplicationData.app);
    					}
    					messageHandler.queueMessageToSend(key + ": " + msg + "\n" +
    													jsi.getAddress());
    				}
				}
			}
		}
		bStopDataChanged = true;
	}

	
	/**
	 * Moves every pending item to the end of vSource in order and empties vPending, all under
	 * mapping's lock; any null argument makes it a no-op.
	 */
	private void commitPendingItems (Vector vPending, Vector vSource, Object mapping)
	{
		if ((vPending == null) || (vSource == null) || (mapping == null))
		{
			return;
		}
		synchronized(mapping)
		{
			for (int i = 0; i < vPending.size(); i++)
			{
				vSource.addElement((Object)vPending.elementAt(i));
			}
			vPending.removeAllElements();

		}

	}

	
	/**
	 * Empties the pending list under its lock without touching files; callers delete files first.
	 */
	private void removeAllPendingItems (Vector vPending, Object mapping)
	{
		if ((vPending == null) || (mapping == null))
		{
			return;
		}
		synchronized(mapping)
		{
			vPending.removeAllElements();
		}
	}
	


	/**
	 * Commits pending documents and then saves vDocsToSend, so the committed list survives a
	 * restart.
	 */
	public void commitPendingDocsToSend ()
	{
		commitPendingItems(vPendingDocsToSend, vDocsToSend, vDocsToSendLock);
		saveOrderDocsToSend();
	}



	/**
	 * Throws away pending documents, deleting each one's file unless a committed document points
	 * at the same path. The path used is the scanned URI for device scans and the edited URI
	 * otherwise, the same choice abandonManifest makes.
	 */
	public void removeAllPendingDocsToSend ()
	{
		if ((vPendingDocsToSend != null) && (vPendingDocsToSend.size() > 0))
		{
			// Populate a hash table diff between the pending items and the vDocsToSend
			// based on URIs.  Any pending docs added to the docs to send list will have the
			// same URI.  For any that are different, delete the URI file itself.
			Hashtable hUris = new Hashtable();
			if (vDocsToSend != null)
			{
				for (int i = 0; i < vDocsToSend.size(); i++)
				{
					OrderDocItem odi = (OrderDocItem)vDocsToSend.elementAt(i);
					URI uri = (odi.wasScannedFromDevice() ? odi.getUri() : odi.getEditedUri());
					hUris.put(uri.getPath(), odi);
				}
			}
			IDevice dev = Device.getDevice();
			for (int i = 0; i < vPendingDocsToSend.size(); i++)
			{
				OrderDocItem odi = (OrderDocItem)vPendingDocsToSend.elementAt(i);
				URI uri = (odi.wasScannedFromDevice() ? odi.getUri() : odi.getEditedUri());
				if (!hUris.containsKey(uri.getPath()))
				{
					dev.deleteFile(uri);
				}
			}
			hUris.clear();
		}
		removeAllPendingItems(vPendingDocsToSend, vDocsToSendLock);
	}


	
	/**
	 * Moves pending form events into the committed list, then queues each pending message text
	 * through MessageHandler and clears them; events and messages are handled in separate lock
	 * sections.
	 */
	public void commitPendingSupplementalForms ()
	{
		commitPendingItems(vPendingSupplementalFormEvents, vSupplementalFormEvents, vSupplementalFormsLock);
		synchronized(vSupplementalFormsLock)
		{
			if ((vPendingSupplementalFormMessages != null) && (vPendingSupplementalFormMessages.size() > 0))
			{
				if (messageHandler == null)
				{
					messageHandler = new MessageHandler(ApplicationData.app);
				}
				for (int i = 0; i < vPendingSupplementalFormMessages.size(); i++)
				{
					messageHandler.queueMessageToSend(vPendingSupplementalFormMessages.elementAt(i).toString());
				}
				vPendingSupplementalFormMessages.removeAllElements();
			}
		}
	}



	/**
	 * Discards pending form events, first releasing the photos of each event that still counts
	 * photos, then clears pending messages, all under vSupplementalFormsLock.
	 */
	public void removeAllPendingSupplementalForms ()
	{
		if ((vPendingSupplementalFormEvents == null) && (vPendingSupplementalFormMessages == null))
		{
			return;
		}
		synchronized(vSupplementalFormsLock)
		{
			if (vPendingSupplementalFormEvents != null)
			{
				for (int i = (vPendingSupplementalFormEvents.size() - 1); i >= 0; i--)
				{
					SupplementalFormEventItem sfei = (SupplementalFormEventItem)vPendingSupplementalFormEvents.elementAt(i);
					if (sfei.numPhotos > 0)
					{
						removePendingSupplementalFormPhotos(sfei);
					}
				}
				vPendingSupplementalFormEvents.removeAllElements();
			}
			if (vPendingSupplementalFormMessages != null)
			{
				vPendingSupplementalFormMessages.removeAllElements();
			}
		}
	}



	/**
	 * Drops every pending event of one form, walking backwards so removals do not shift entries
	 * not yet visited, and releases each event's photos first.
	 */
	public void removePendingSupplementalForm (String formID)
	{
		if (EcUtil.isNullEmpty(formID) || (vPendingSupplementalFormEvents == null))
		{
			return;
		}
		synchronized(vSupplementalFormsLock)
		{
			for (int i = (vPendingSupplementalFormEvents.size() - 1); i >= 0; i--)
			{
				SupplementalFormEventItem sfei = (SupplementalFormEventItem)vPendingSupplementalFormEvents.elementAt(i);
				if (formID.equals(sfei.getFormID()))
				{
					removePendingSupplementalFormPhotos(sfei);
					vPendingSupplementalFormEvents.removeElementAt(i);
				}
			}
		}
	}


	
	/**
	 * Removes the event's temporary ID, under ID type 7, from every photo waiting to be sent and
	 * decrements numPhotos per hit without going below zero. A photo whose ID list ends up empty
	 * is removed and its file deleted, including one whose list was already empty.
	 */
	private void removePendingSupplementalFormPhotos (SupplementalFormEventItem sfei)
	{
		if ((sfei == null) || (PhotoDataHandler.vPhotosToSend == null))
		{
			return;
		}
		IDevice dev = Device.getDevice();
		synchronized(vPhotosLock)
		{
			for (int i = (PhotoDataHandler.vPhotosToSend.size() - 1); i >= 0; i--)
			{
				PhotoInfo pi = (PhotoInfo)PhotoDataHandler.vPhotosToSend.elementAt(i);
				if (pi.removeID (7, sfei.getTempID()))
				{
					if (sfei.numPhotos > 0)
					{
						sfei.numPhotos--;
					}
				}
				// Delete the photo once nothing refers to it any more
				if (EcUtil.isNullEmpty(pi.IDs))
				{
					PhotoDataHandler.vPhotosToSend.removeElementAt(i);
					dev.deleteFile(pi.photoURI);
				}
			}
		}
	}


	/**
	 * Acknowledges the selected stop, then opens state 4 with TRUE only when parameter 51 is 1.
	 */
	public void processAckStop()
	{
		ackStop(iStopIndex);
		Boolean biParameterValue = new Boolean(((ParameterSet.getInt(51)) == 1));
		app.transitionState(4, biParameterValue);
	}



	/**
	 * Changes status N or Q to A on every job stop at the stop, plus the first and last job stops
	 * of the stop's on-demand job, and marks them for sending. A negative index does nothing.
	 */
	public void ackStop(int iStopIndexToAck)
	{	
		boolean bJobAcknowledged = false;
		if (iStopIndexToAck >= 0)
		{
			for (int i = 0; i < vJobStops.size(); i++)
			{
				JobStopItem jsi = (JobStopItem)vJobStops.elementAt(i);

				if (jsi.vStopIndex == iStopIndexToAck)
				{
					if (jsi.JobStopStatus.equals("N") || jsi.JobStopStatus.equals("Q"))
					{
						jsi.JobStopStatus = "A";
						jsi.SendStatus = "C";
						bStopDataChanged = true;
						bJobAcknowledged = true;
					}
					
					// Also acknowledge the first and last job stops of an on demand job at this stop
					JobInfo ji = getOnDemandJob(iStopIndexToAck);
					// The on-demand job is looked up again for each job stop at the stop; only
					// JobStopItem instances are changed, because SendStatus is set through that
					// type.
					if (ji != null)
					{
						JobStopInfo jsi2 = ji.getFirstJobStop(this);
						if (EcUtil.isInstanceOf(JobStopItem.type, jsi2)
						&& (jsi2.JobStopStatus.equals("N") || jsi2.JobStopStatus.equals("Q")))
						{
							jsi2.JobStopStatus = "A";
							((JobStopItem)jsi2).SendStatus = "C";
							bStopDataChanged = true;
							bJobAcknowledged = true;
						}
						jsi2 = ji.getLastJobStop(this);
						if (EcUtil.isInstanceOf(JobStopItem.type, jsi2)
								&& (jsi2.JobStopStatus.equals("N") || jsi2.JobStopStatus.equals("Q")))
						{
							jsi2.JobStopStatus = "A";
							((JobStopItem)jsi2).SendStatus = "C";
							bStopDataChanged = true;
							bJobAcknowledged = true;
						}
					}
				}
			}
			// The send flag is raised only by bit position 2 of parameter 5, unlike
			// setStopComplete, which also sends when parameter 5 is 0.
			if (bJobAcknowledged)
			{
				if (EcUtil.isBitSetAtPosition(2, ParameterSet.getInt(5)))
				{
					bSendData = true;
				}
			}
		}
	}



	/**
	 * Acknowledges the selected stop's job stops without asking when auto accept is on: parameter
	 * 27 for pickups and 28 for every other type. Unlike ackStop it also accepts status T and
	 * never raises bSendData.
	 */
	protected void processAutoAck ()
	{
		if (iStopIndex > -1)
		{
			for (int i = 0; i < vJobStops.size(); i++)
			{
				JobStopItem jsi = (JobStopItem)vJobStops.elementAt(i);

				if (jsi.vStopIndex == iStopIndex)
				{
					// Pickups and deliveries each have their own auto accept setting
					if (jsi.StopType.equals("P") ?
						(ParameterSet.getInt(27) == 1)
					  : (ParameterSet.getInt(28) == 1))
					{
						// Log unacknowledged stops as having been acknowledged
						if (jsi.JobStopStatus.equals("N") || jsi.JobStopStatus.equals("Q") || jsi.JobStopStatus.equals("T"))
						{
							jsi.JobStopStatus = "A";
							jsi.SendStatus = "C";
							bStopDataChanged = true;
						}
					}
				}
			}
		}
	}

	// Returns true if any new, unacknowledged job stops on the task list
	
	public boolean haveNewJobs()
	{
		// Scans from the end and stops at the first job stop with status N or Q.
		boolean bHaveNewJobs = false;
		for (int i = (vJobStops.size() - 1); !bHaveNewJobs && (i >= 0); i--)
		{
			JobStopItem jsi = (JobStopItem)vJobStops.elementAt(i);
			if (jsi.JobStopStatus.equals("N") || jsi.JobStopStatus.equals("Q"))
			{
				bHaveNewJobs = true;
			}
		}
		return bHaveNewJobs;
	}

	// Clears the selection when the selected stop no longer exists, optionally telling the user.

	public boolean checkStopValid(boolean bDisplayMsg)
	{
		// Only the upper bound is checked; an index past the end clears the selection, which also
		// saves the app state.
		if (iStopIndex >= vStops.size())
		{
			setSelectedStop(-1);
			if (bDisplayMsg) app.showOkDialog(14, null
				, "Stop does not exist. Perhaps the stop was cleared through dispatch.");
			return false;
		} // if idx out-of-bounds
		else return true;
	}

	/**
	 * Validates quietly first, so a stale index reads as no selection.
	 */
	public boolean isStopSelected()
	{
		checkStopValid(false);
		return (iStopIndex >= 0);
	}


	public StopItem getSelectedStop()
	{
		if (isStopSelected())
		{
			return (StopItem)vStops.elementAt(iStopIndex);
		}
		return null;
	}


	// Returns true if a job stop at the given stop, or one of its pieces, still has transfer IDs.

	public boolean isStopDataBeingProcessed(int istopIndex)
	{
		// A job stop at the given stop, or one of its pieces, with any transfer ID pending makes
		// the stop busy; setSelectedStop refuses to select busy stops.
		boolean bProcessingData = false;
		if ((istopIndex >= 0) && (istopIndex < vJobStops.size()))
		{
			for (int i = 0; !bProcessingData && (i < vJobStops.size()); i++)
			{
				JobStopItem jsi = (JobStopItem)(vJobStops.elementAt(i));
				if (jsi.vStopIndex == istopIndex)
				{
					if ((jsi.transferIDs.length() > 0))
					{
						bProcessingData = true;
					}
					else
					{
						for (int j = 0; !bProcessingData && (j < jsi.vPieces.size()); j++)
						{
							if (((PieceItem)jsi.vPieces.elementAt(j)).transferIDs.length() > 0)
							{
								bProcessingData = true;
							}
						}
					}
				}
			}
		}
		return bProcessingData;
	}

    /**
       @brief Combine job stops into stops
    */
    public void consolidateStops()
    {
        // per stop type (P, D, B): consolidate with P, with D, with B, always new stop
        final int[][] iaTypeBits = new int[][]{ {1, 2, 4, 512},{8, 16, 32, 1024},{64, 128, 256, 2048} };
        // Groups job stops into stops, visiting vJobStops in order and joining each one to the
        // newest existing stop that passes the rules, or creating a new stop. iaTypeBits holds,
        // per job stop type P, D and B, the parameter 160 bits for joining a P, a D or a B stop,
        // then the always-new-stop bit; 0xe00 is the union 512 | 1024 | 2048 of the always-new
        // bits. Example: a D job stop may join a P stop only with bit 8, a D stop with bit 16, a B
        // stop with bit 32.
        final String[] saStopTypes = new String[]{"P","D","B"};
        int i, n = -1; // n is the 0-based index of the stop the current job stop ends up in
        boolean bNeedNewStop;

        // The selected stop object is remembered so the selection can move to whichever new stop
        // contains its job stops.
        StopItem oSelectedStop = null;

        if (iStopIndex >= 0 && iStopIndex < vStops.size())
            oSelectedStop = (StopItem)vStops.elementAt(iStopIndex);

        // Every stop is rebuilt from scratch, so indexes held elsewhere stay stale until the
        // selection is restored below.
        vStops.removeAllElements(); // clear stops
        // Counts job stops per stop and parameter set under keys "stopIndex:setID", to choose each
        // stop's dominant set.
        Hashtable oSetUseCount = new Hashtable(); // job stop count per "stop:parameter set" key

        IRegularExpression oNameRegex1 = null;
        IRegularExpression oStreetRegex = null;
        IRegularExpression oAddressRegex1 = null;
        IRegularExpression oRoomRegex = null;

        int iJobStopConsolidationRules;
        ParameterSet oParamSet;
        ParameterSet.GlobalConstraints oGlobalConstraints = ParameterSet.getGlobalConstraints();

        // Manifest constraints are reset before the loop and then adjusted by each customer set
        // seen.
        oGlobalConstraints.resetKeys(aGlobalManifestParams);

        // for each job stop
        for (i = 0; i < vJobStops.size(); i++)
        {
            JobStopItem oJobStop = (JobStopItem)vJobStops.elementAt(i);

            // get global parameters
            iJobStopConsolidationRules = ParameterSet.getInt(35);
            // The globals are re-read for each job stop because a customer set may have replaced
            // them for the previous one.
            int iConsolidationWindowMinutes = ParameterSet.getInt(59);
            int iConsolidationCustomerRules = ParameterSet.getInt(160); // stop type bits

            oParamSet = null;

            String sConsolidationCustomNameRegex = EcUtil.MobileDecode(ParameterSet.get(121));
            String sConsolidationCustomAddressRegex = EcUtil.MobileDecode(ParameterSet.get(122));
            int iConsolidationCustomNameRegexFlags = ParameterSet.getInt(128);
            int iConsolidationCustomAddressRegexFlags = ParameterSet.getInt(129);

            // if customer set
            if (oJobStop.customerParamSetID >= 0)
            {
                // A customer set replaces all consolidation settings for this job stop. For
                // parameters 101 and 171, either side at 0 sets 0, otherwise either at 2 sets 2;
                // for 200, either at 1 sets 1 and also forces 101 to 0, otherwise either at 2 sets
                // 2. Example: global 101 at 1 and customer 101 at 2 sets the constraint to 2.
                oParamSet = ParameterSet.getParameterSet(oJobStop.customerParamSetID);
                if (oParamSet != null)
                {
                    // replace globals with customer set
                    iJobStopConsolidationRules = oParamSet.getIntValue(35);
                    iConsolidationWindowMinutes = oParamSet.getIntValue(59);
                    iConsolidationCustomerRules = oParamSet.getIntValue(160);

                    // get values
                    sConsolidationCustomNameRegex = EcUtil.MobileDecode(oParamSet.getValue(121));
                    sConsolidationCustomAddressRegex = EcUtil.MobileDecode(oParamSet.getValue(122));
                    iConsolidationCustomNameRegexFlags = oParamSet.getIntValue(128);
                    iConsolidationCustomAddressRegexFlags = oParamSet.getIntValue(129);

                    // get manifest params
                    int iUseMasterWaybillNo1 = ParameterSet.getInt(101);
                    int iUseMasterWaybillNo2 = oParamSet.getIntValue(101, false);
                    int iUniqueWaybillNoForJobStop1 = ParameterSet.getInt(171);
                    int iUniqueWaybillNoForJobStop2 = oParamSet.getIntValue(171, false);
                    int iOnePackagePerManifest1 = ParameterSet.getInt(200);
                    int iOnePackagePerManifest2 = oParamSet.getIntValue(200, false);

                    // update global constraints

                    if (iUseMasterWaybillNo1 == 0 || iUseMasterWaybillNo2 == 0)
                    {
                        oGlobalConstraints.setValue(101, "0");
                    }
                    else if (iUseMasterWaybillNo1 == 2 || iUseMasterWaybillNo2 == 2)
                    {
                        oGlobalConstraints.setValue(101, "2");
                    }

                    if (iUniqueWaybillNoForJobStop1 == 0 || iUniqueWaybillNoForJobStop2 == 0)
                    {
                        oGlobalConstraints.setValue(171, "0");
                    }
                    else if (iUniqueWaybillNoForJobStop1 == 2 || iUniqueWaybillNoForJobStop2 == 2)
                    {
                        oGlobalConstraints.setValue(171, "2");
                    }

                    if (iOnePackagePerManifest1 == 1 || iOnePackagePerManifest2 == 1)
                    {
                        oGlobalConstraints.setValue(200, "1");

                        // if one per manifest is set, clear use master
                        oGlobalConstraints.setValue(101, "0");
                    }
                    else if (iOnePackagePerManifest1 == 2 || iOnePackagePerManifest2 == 2)
                    {
                        oGlobalConstraints.setValue(200, "2");
                    }
                }
            }

            // if name regex is set
            if (EcUtil.isNullEmpty(sConsolidationCustomNameRegex))
            {
                oNameRegex1 = null;
            }
            else
            {
                // Regex objects are reused between job stops and recompiled only when pattern or
                // flags differ; a failure drops the regex so only plain comparison is used.
                try
                {
                    // create regex object
                    if (oNameRegex1 == null)
                        oNameRegex1 = (IRegularExpression)Factory.getInstance(app.getPlatform(),Types.IRegularExpression_t);

                    // if different from current regex, compile new one
                    if (!sConsolidationCustomNameRegex.equals(oNameRegex1.getPattern()) || iConsolidationCustomNameRegexFlags != oNameRegex1.getFlags())
                        oNameRegex1.compile(sConsolidationCustomNameRegex,iConsolidationCustomNameRegexFlags);
                } catch(Exception e) {
                    // set regex to null if there was an error
                    EcUtil.printStackTrace(e);
                    oNameRegex1 = null;
                }
            }

            // if address regex is set
            if (EcUtil.isNullEmpty(sConsolidationCustomAddressRegex))
            {
                oAddressRegex1 = null;
            }
            else
            {
                try {
                    // create regex object
                    if (oAddressRegex1 == null)
                        oAddressRegex1 = (IRegularExpression)Factory.getInstance(app.getPlatform(),Types.IRegularExpression_t);

                    // if different from current regex, compile new one
                    if (!sConsolidationCustomAddressRegex.equals(oAddressRegex1.getPattern()) || iConsolidationCustomAddressRegexFlags != oAddressRegex1.getFlags())
                        oAddressRegex1.compile(sConsolidationCustomAddressRegex,iConsolidationCustomAddressRegexFlags);
                } catch(Exception e) {
                    // NULL regex if there was an error
                    EcUtil.printStackTrace(e);
                    oAddressRegex1 = null;
                }
            }

            String sStreetNumber = null;
            String sStreetName = null;
            String sConsolidationTargetName = null;
            String sCustomConsolidationTargetRoom = null;
            // The low three bits of the rules select the matching mode; value 6 uses the street
            // number, street name, normalised name and room keys computed below, whatever higher
            // bits are set.
            int iConsolidationLevel = iJobStopConsolidationRules & 7;

            // street number / street name / name / room rule
            if (iConsolidationLevel == 6)
            {
                // if not existing, create
                if (oStreetRegex == null)
                {
                    try
                    {
                        // Group 1 takes the leading number; an optional fraction, or a single
                        // letter other than E, N, S or W, may follow; group 3 takes the rest,
                        // ending before a trailing street-type word from the list. Example: "123
                        // MAIN ST" gives 123 and, once spaces are removed, MAIN.
                        oStreetRegex = (IRegularExpression)Factory.getInstance(app.getPlatform(),Types.IRegularExpression_t);
                        if (oStreetRegex != null)
                            oStreetRegex.compile("\\b(\\d+)+(\\s+\\d/\\d|\\s*[A-DF-MO-RT-VX-Za-df-mo-rt-vx-z]?\\s+)?\\s*(.+)\\b(?<!"
                                    + "STREET|ST|AVENUE|AVE|ROAD|RD|DRIVE|DR|BOULEVARD|BLVD|LANE|LN|LOOP|LP|COURT|CT|CIRCLE|CIR|PARKWAY|PKWY|WAY"
                                    + ")");
                    }
                    catch (Exception e)
                    { e.printStackTrace(); }
                }

                // split address into street number and street name
                IRegularExpressionMatch oMatch;
                // The address is uppercased first so the suffix list matches in any case; street
                // names and names are cut to ten characters after removing spaces.
                if (oStreetRegex != null && (oMatch = oStreetRegex.match(oJobStop.getAddress().toUpperCase())) != null)
                {
                    sStreetNumber = oMatch.getSubMatch(1);
                    sStreetName = oMatch.getSubMatch(3);
                    if (sStreetName != null)
                    {
                        sStreetName = EcUtil.stripAll(sStreetName, ' ');
                        if (sStreetName.length() > 10)
                            sStreetName = sStreetName.substring(0, 10);
                    }
                }

                sConsolidationTargetName = EcUtil.stripAll(oJobStop.getNormalizedName(app), ' ');
                if (sConsolidationTargetName.length() > 10)
                    sConsolidationTargetName = sConsolidationTargetName.substring(0, 10);

                // initialize room regex
                if (oRoomRegex == null)
                {
                    // Group 1 is the first run of digits in Room, for example 12 from "Suite 12B".
                    try {
                        // match one or more digits, rest stripped
                        oRoomRegex = (IRegularExpression)Factory.getInstance(app.getPlatform(),Types.IRegularExpression_t);
                        if (oRoomRegex != null)
                            oRoomRegex.compile("\\D*(\\d+)\\D*");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (oRoomRegex != null)
                {
                    IRegularExpressionMatch oRoomMatch = oRoomRegex.match(oJobStop.Room);
                    if (oRoomMatch != null)
                        sCustomConsolidationTargetRoom = oRoomMatch.getSubMatch(1); // consolidate by room number
                }
            }

            // check whether consolidation is possible at all
            if (iJobStopConsolidationRules != 0 &&
                vStops.size() != 0 &&
                oJobStop.pieceTypeGroupID <= 0 &&
                oJobStop.CodAmount == 0)
            {
                // Reached only with non-zero rules, at least one stop, no piece-type group and no
                // COD amount; any other job stop gets a new stop.
                bNeedNewStop = false;

                // if stop types have "always new stop" bits
                if ((iConsolidationCustomerRules & 0xe00) != 0)
                {
                    // Column 3 of iaTypeBits is the always-new bit for the job stop's type, for
                    // example 1024 for a D job stop.
                    int iAType;

                    if ("P".equalsIgnoreCase(oJobStop.StopType))
                        iAType = 0;
                    else if ("D".equalsIgnoreCase(oJobStop.StopType))
                        iAType = 1;
                    else if ("B".equalsIgnoreCase(oJobStop.StopType))
                        iAType = 2;
                    else
                        iAType = -1;

                    // if this stop type always gets a new stop
                    if (iAType >= 0 && (iConsolidationCustomerRules & EcUtil.arrayVal(iaTypeBits,iAType,3)) != 0)
                        bNeedNewStop = true;
                }
            }
            else
                bNeedNewStop = true;

            // look for an existing stop to join
            if (!bNeedNewStop)
            {
                // The job stop's time is used only with a positive window and a parseable
                // schedule; 0 means no time.
                long timeJobStopTime = 0;
                Date datJobStopTime;

                // if time matters, get time to check against
                if (iConsolidationWindowMinutes > 0 && (datJobStopTime = oJobStop.getScheduledDateTime()) != null)
                    timeJobStopTime = datJobStopTime.getTime();

                boolean bConsolidate = false;

                // iterate through the stops, newest first
                for (int s = vStops.size() - 1; s >= 0; s--)
                {
                    // n tracks the stop being tested, so after a successful join it holds that
                    // stop's index.
                    StopItem oStop = (StopItem)vStops.elementAt(s);
                    n = s;

                    // check if stop allows consolidation
                    if (!oStop.bAllowConsolidation)
                    {
                        bConsolidate = false;
                        continue;
                    }

                    // Mode 6 joins when the name key or the room key matches and, in either case,
                    // the street number and street name both match; a missing number or street
                    // name prevents joining.
                    if (iConsolidationLevel == 6)
                    {
                        // name or room must match, then street number and street name
                        bConsolidate = (!EcUtil.isNullEmpty(sConsolidationTargetName) && sConsolidationTargetName.equals(oStop.consolidationName)) ||
                                       (!EcUtil.isNullEmpty(sCustomConsolidationTargetRoom) && sCustomConsolidationTargetRoom.equals(oStop.consolidationRoom));

                        if (bConsolidate && (EcUtil.isNullEmpty(sStreetNumber) || !sStreetNumber.equals(oStop.consolidationStreetNumber))) bConsolidate = false;
                        if (bConsolidate && (EcUtil.isNullEmpty(sStreetName) || !sStreetName.equals(oStop.consolidationStreetName))) bConsolidate = false;
                    }
                    else if (iJobStopConsolidationRules <= 7)
                    {
                        // Rules 1 to 7 compare dictionary pointers: address and city must match.
                        // Rule 4 needs nothing more, rules 5 and 7 also need equal rooms, the
                        // others also need equal name and zip pointers and equal rooms, and rule 2
                        // also needs equal See text.
                        if (oJobStop.addressPointer == oStop.addressPointer &&
                            oJobStop.cityPointer == oStop.cityPointer)
                        {
                            if (iJobStopConsolidationRules == 4)
                            {
                                bConsolidate = true;
                            }
                            else
                            {
                                // rules 5 and 7 skip the name and zip check
                                bConsolidate = iJobStopConsolidationRules == 5 ||
                                               iJobStopConsolidationRules == 7 ||
                                               (oJobStop.namePointer == oStop.namePointer && oJobStop.zipPointer == oStop.zipPointer);

                                if (bConsolidate && !oJobStop.Room.trim().equalsIgnoreCase(oStop.Room.trim()))
                                    bConsolidate = false;
                            }
                        }
                        else
                        {
                            bConsolidate = false;
                        }

                        if (bConsolidate && iJobStopConsolidationRules == 2 && !oJobStop.See.trim().equalsIgnoreCase(oStop.See.trim()))
                            bConsolidate = false;
                    }
                    else
                    {
                        // Rules above 7 are a bit set: each set bit from 16 upward names a field
                        // that must match, and the loop stops at the first mismatch. 16 name, 32
                        // address, 64 city, 128 zip, 256 room, 512 See, 1024 customer code; higher
                        // bits have no case here and are handled after the loop.
                        bConsolidate = true;

                        // every selected field bit must match
                        for (int b = 16; bConsolidate && b <= iJobStopConsolidationRules; b *= 2)
                        {
                            // if bit selected
                            if ((iJobStopConsolidationRules & b) != 0)
                            {
                                String sJobStopValue, sStopValue;
                                IRegularExpressionMatch oColMatch1 = null, oColMatch2 = null;
                                int iRegexFlags = 0;

                                switch (b)
                                {
                                    case 16: // name
                                    {
                                        sJobStopValue = EcUtil.convertNullTrim(oJobStop.getName());
                                        sStopValue = EcUtil.convertNullTrim(oStop.getName());

                                        // if ignoring case, check without regex
                                        if ((iConsolidationCustomNameRegexFlags & 1) != 0 &&
                                            sJobStopValue.equalsIgnoreCase(sStopValue))
                                        {
                                            bConsolidate = true;
                                            break;
                                        }

                                        // if the regex checks case, check without regex
                                        if ((iConsolidationCustomNameRegexFlags & 1) == 0 &&
                                            sJobStopValue.equals(sStopValue))
                                        {
                                            bConsolidate = true;
                                            break;
                                        }

                                        // A name mismatch falls back to the optional name regex;
                                        // both values are matched and compared on group 1 below.
                                        bConsolidate = false;

                                        // use regex, save match objects
                                        if (oNameRegex1 != null)
                                        {
                                            oColMatch1 = oNameRegex1.match(sJobStopValue);
                                            oColMatch2 = oNameRegex1.match(sStopValue);
                                            iRegexFlags = iConsolidationCustomNameRegexFlags;
                                        }
                                    } break;

                                    case 32: // address
                                    {
                                        sJobStopValue = EcUtil.convertNullTrim(oJobStop.getAddress());
                                        sStopValue = EcUtil.convertNullTrim(oStop.getAddress());

                                        // if ignoring case, check without regex
                                        if ((iConsolidationCustomAddressRegexFlags & 1) != 0 &&
                                            sJobStopValue.equalsIgnoreCase(sStopValue))
                                        {
                                            bConsolidate = true;
                                            break;
                                        }

                                        // if the regex checks case, check without regex
                                        if ((iConsolidationCustomAddressRegexFlags & 1) == 0 &&
                                            sJobStopValue.equals(sStopValue))
                                        {
                                            bConsolidate = true;
                                            break;
                                        }

                                        bConsolidate = false;

                                        // use regex, save match objects
                                        if (oAddressRegex1 != null)
                                        {
                                            oColMatch1 = oAddressRegex1.match(sJobStopValue);
                                            oColMatch2 = oAddressRegex1.match(sStopValue);
                                            iRegexFlags = iConsolidationCustomAddressRegexFlags;
                                        }
                                    } break;

                                    case 64: bConsolidate = EcUtil.convertNullTrim(oJobStop.getCity()).equalsIgnoreCase(EcUtil.convertNullTrim(oStop.getCity())); break;
                                    case 128: bConsolidate = EcUtil.convertNullTrim(oJobStop.getZip()).equalsIgnoreCase(EcUtil.convertNullTrim(oStop.getZip())); break;
                                    case 256: bConsolidate = EcUtil.convertNullTrim(oJobStop.Room).equalsIgnoreCase(EcUtil.convertNullTrim(oStop.Room)); break;
                                    case 512: bConsolidate = EcUtil.convertNullTrim(oJobStop.See).equalsIgnoreCase(EcUtil.convertNullTrim(oStop.See)); break;
                                    case 1024: bConsolidate = EcUtil.convertNullTrim(oJobStop.CustomerCode).equalsIgnoreCase(EcUtil.convertNullTrim(oStop.CustomerCode)); break;
                                }

                                // check regex match in group from both objects
                                if (oColMatch1 != null && oColMatch2 != null)
                                {
                                    // When the field regex matched both values, group 1 decides:
                                    // both must be non-empty and equal, ignoring case when flag 1
                                    // is set. A value the regex does not match leaves the plain
                                    // comparison's false.
                                    String sJobStopValue1, sStopValue1;
                                    sJobStopValue1 = oColMatch1.getSubMatch(1);
                                    sStopValue1 = oColMatch2.getSubMatch(1);

                                    if ((iRegexFlags & 1) != 0)
                                    {
                                        bConsolidate = !EcUtil.isNullEmpty(sJobStopValue1) &&
                                                       !EcUtil.isNullEmpty(sStopValue1) &&
                                                       sJobStopValue1.equalsIgnoreCase(sStopValue1);
                                    }
                                    else
                                    {
                                        bConsolidate = !EcUtil.isNullEmpty(sJobStopValue1) &&
                                                       !EcUtil.isNullEmpty(sStopValue1) &&
                                                       sJobStopValue1.equals(sStopValue1);
                                    }
                                }
                            }
                        }
                    }

                    // For bit-set rules, parameter 160 can limit joins by stop type: the row for
                    // the job stop's type is found and the bit for the existing stop's type must
                    // be set; with 160 at 0, bit 0x1000 instead requires identical types. Bit
                    // 0x800 then applies ship-to rules from parameter 120 when either side has a
                    // code: bit 1 forces joining on equal codes, bit 2 forbids joining on
                    // different codes.
                    if (iJobStopConsolidationRules > 7)
                    {
                        if (bConsolidate)
                        {
                            // if have stop type bits, check which types may be joined
                            if (iConsolidationCustomerRules != 0)
                            {
                                for (int iAType = 0; bConsolidate && iAType < 3; iAType++)
                                {
                                    // if have bits for type A and the job stop is of that type
                                    if ((iConsolidationCustomerRules & (EcUtil.arrayVal(iaTypeBits,iAType,0) |
                                                                        EcUtil.arrayVal(iaTypeBits,iAType,1) |
                                                                        EcUtil.arrayVal(iaTypeBits,iAType,2))) != 0 &&
                                        saStopTypes[iAType].equalsIgnoreCase(oJobStop.StopType))
                                    {
                                        // find type of the stop
                                        for (int iBType = 0; bConsolidate && iBType < 3; iBType++)
                                        {
                                            if (saStopTypes[iBType].equalsIgnoreCase(oStop.StopType))
                                            {
                                                bConsolidate = (iConsolidationCustomerRules & EcUtil.arrayVal(iaTypeBits,iAType,iBType)) != 0;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            // otherwise, if required, stop types must be equal
                            else if ((iJobStopConsolidationRules & 0x1000) != 0)
                            {
                                bConsolidate = oJobStop.StopType.equalsIgnoreCase(oStop.StopType);
                            }
                        }

                        // ship to code handling
                        if ((iJobStopConsolidationRules & 0x800) != 0 &&
                            (oJobStop.CustomerShipToCode.trim().length() > 0 || oStop.CustomerShipToCode.trim().length() > 0))
                        {
                            int iShipToRules = ParameterSet.getInt(120);
                            if (oParamSet != null)
                                iShipToRules = oParamSet.getIntValue(120);

                            if (oJobStop.CustomerShipToCode.trim().equals(oStop.CustomerShipToCode.trim()))
                            {
                                // equal ship to codes force consolidation
                                if ((iShipToRules & 1) != 0)
                                    bConsolidate = true;
                            }
                            // different ship to codes prevent consolidation
                            else if ((iShipToRules & 2) != 0)
                            {
                                bConsolidate = false;
                            }
                        }
                    }
                    else if (iJobStopConsolidationRules != 7 &&
                             (oJobStop.CustomerShipToCode.trim().length() > 0 || oStop.CustomerShipToCode.trim().length() > 0))
                    {
                        // For rules 1 to 6 with a ship-to code on either side, equal codes always
                        // join; different codes end this candidate for rules 1 and 2, while rules
                        // 3 to 6 keep the earlier result.
                        if (oJobStop.CustomerShipToCode.trim().equals(oStop.CustomerShipToCode.trim()))
                        {
                            bConsolidate = true;
                        }
                        else if (iJobStopConsolidationRules != 3 &&
                                 iJobStopConsolidationRules != 4 &&
                                 iJobStopConsolidationRules != 5 &&
                                 iJobStopConsolidationRules != 6)
                        {
                            bConsolidate = false;
                            continue;
                        }
                    }

                    if (bConsolidate)
                    {
                        // The window compares schedules in milliseconds: with a 15-minute window,
                        // job stops 20 minutes apart (1,200,000 ms against a 900,000 ms limit) do
                        // not join. Without both times, the trimmed date and time strings must be
                        // equal.
                        long timeStopTime = 0;
                        Date datStopTime;

                        // get time for this stop
                        if (iConsolidationWindowMinutes > 0 && (datStopTime = oStop.getScheduledDateTime()) != null)
                            timeStopTime = datStopTime.getTime();

                        if (timeJobStopTime > 0 && timeStopTime > 0)
                        {
                            // if times are outside the window, don't join
                            if (Math.abs(timeJobStopTime - timeStopTime) > 60000 * iConsolidationWindowMinutes)
                            {
                                bConsolidate = false;
                                continue;
                            }
                        }

                        // if no times, join only if both are the same
                        else if (!oJobStop.ScheduledDate.trim().equals(oStop.ScheduledDate.trim()) ||
                                 !oJobStop.ScheduledTime.trim().equals(oStop.ScheduledTime.trim()))
                        {
                            bConsolidate = false;
                            continue;
                        }

                        // consolidate
                        oStop.addJobStop(oJobStop);
                        break;
                    }
                }

                // A failed candidate moves on to the next older stop; reaching the end without a
                // join creates a new stop.
                bNeedNewStop = !bConsolidate;
            }

            // if a new stop must be created
            if (bNeedNewStop)
            {
                // create stop from job stop
                StopItem oStop = new StopItem(oJobStop);

                // if consolidation is not allowed, set flag
                if (iJobStopConsolidationRules == 0)
                {
                    // Stops created under rules 0, or from piece-type-grouped job stops, refuse
                    // later joins through bAllowConsolidation.
                    oStop.bAllowConsolidation = false;
                }
                // or, if piece-type grouping is on
                else if (oJobStop.pieceTypeGroupID > 0)
                {
                    oStop.bAllowConsolidation = false;
                }

                // Mode 6 keys are stored on the new stop so later job stops compare against them.
                if (iConsolidationLevel == 6)
                {
                    oStop.consolidationStreetNumber = sStreetNumber;
                    oStop.consolidationStreetName = sStreetName;
                    oStop.consolidationName = sConsolidationTargetName;
                    oStop.consolidationRoom = sCustomConsolidationTargetRoom;
                }
                vStops.addElement(oStop);
                n = vStops.size() - 1;
            }

            // assign index of the joined stop to job stop
            oJobStop.vStopIndex = n;

            // associate the set with the stop (for filtering)
            if (oJobStop.customerParamSetID >= 0)
            {
                // add with a count to the set usage
                String sSetName = Integer.toString(n) + ":" + Integer.toString(oJobStop.customerParamSetID);
                // Dominant parameter set: a stop keeps its set until another set's count at that
                // stop exceeds the current one's. Example: sets 7, 9, 9 arriving in that order
                // leave 7 after the first two and switch to 9 on the third, when 9 reaches 2
                // against 1.
                Integer oUseCount = (Integer)oSetUseCount.get(sSetName);
                if (oUseCount == null)
                {
                    oUseCount = new Integer(1);
                }
                else
                    oUseCount = new Integer(oUseCount.intValue() + 1);

                oSetUseCount.put(sSetName, oUseCount);
                StopItem oStop = (StopItem)vStops.elementAt(n);
                if (oStop.paramSetID == Integer.MIN_VALUE)
                    oStop.paramSetID = oJobStop.customerParamSetID;
                else if (oStop.paramSetID != oJobStop.customerParamSetID)
                {
                    // choose the dominant set
                    sSetName = Integer.toString(n) + ":" + Integer.toString(oStop.paramSetID);
                    Integer oOldUseCount = (Integer)oSetUseCount.get(sSetName);
                    if (oOldUseCount == null || oUseCount.intValue() > oOldUseCount.intValue())
                    {
                        oStop.paramSetID = oJobStop.customerParamSetID;
                    }
                }
            }
        }

        // restore the selection; oSelectedStop holds the previously selected stop

        if (iStopIndex >= 0)
        {
            // if previously selected stop does not exist
            if (oSelectedStop == null || vStops.size() <= iStopIndex)
            {
                // The selection is cleared without saving when the old stop vanished or is
                // complete; if the same index no longer holds all the old job stops, the first
                // stop that does is selected instead.
                setSelectedStop(-1, false); // none selected
            }
            // or, if it is completed
            else if (oSelectedStop.isCompleted())
            {
                setSelectedStop(-1, false);
            }
            // or, if all of old stop job stops are not in new stop
            else if (!((StopItem)vStops.elementAt(iStopIndex)).containsAllJobStopsIn(oSelectedStop, false))
            {
                for (i = 0; i < vStops.size(); i++)
                {
                    // find a stop that contains those job stops, and select it
                    if (((StopItem)vStops.elementAt(i)).containsAllJobStopsIn(oSelectedStop, false))
                    {
                        setSelectedStop(i, false);
                        break; // exits loop, not function
                    }
                }

                // i equals the size only when the loop above found no such stop.
                if (i == vStops.size()) // did not find stop
                    setSelectedStop(-1, false); // none selected

            } // if old stop is in same place on new list, no need to set
        }

        oSetUseCount.clear();

        // add geofences for stops not yet arrived at
        IGPS gps = app.getDevice().getGPS();

        // Geofences are rebuilt for every stop with coordinates and no arrive time, only when the
        // radius from parameter 110 and parameter 173 are positive. The listener handles only
        // transition type 1, checks 173 again and passes the stop to ArriveLocationHandler.
        if (gps != null)
        {
            gps.removeAllGeofences();

            int iGeofenceRadius = ParameterSet.getInt(110);
            if (iGeofenceRadius > 0 && ParameterSet.getInt(173) > 0)
            {
                // create object to process geofence events
                GPS.EcGeofenceListener oListener = new GPS.EcGeofenceListener()
                {
                    public void geofenceCrossed(GPS.EcGeofence oFence, int iTransitionType, java.util.Date datTime)
                    {
                        // if entered geofence
                        if ((iTransitionType == 1) && oFence != null && EcUtil.isInstanceOf(StopItem.type, oFence.reference))
                        {
                            // if arrive location handling is on
                            if (ParameterSet.getInt(173) > 0)
                            {
                                // instantiate arrive location handler
                                (new ArriveLocationHandler(ApplicationData.app)).enteredGeofence(oFence, datTime);
                            }
                        }
                    }
                };

                // add geofence for each stop
                for(i = 0; i < vStops.size(); i++)
                {
                    StopItem oStop = (StopItem)vStops.elementAt(i);
                    if (oStop.hasLatLon() && EcUtil.isNullEmpty(oStop.ArriveDateTime))
                        gps.addGeofence(new GPS.EcGeofence(oStop.getLatitude(), oStop.getLongitude(), iGeofenceRadius, oStop, oListener));
                }
            }
        }
    }
   
   /**
    * Binary search over all of vJobStops; a miss is converted to the position where jsi keeps the
    * order, for example a result of -3 becomes 2.
    */
   private int findJobStopInsertIndex(JobStopItem jsi)
   {
	   // a negative result is the complemented insertion point
 	  int index = EcUtil.binarySearch(vJobStops, 0, vJobStops.size(), jsi);
 	  if(index < 0)
 		 index = ~index;
 	  return index;
   }
   
   /**
    * Merges one server response into the manifest. Sections are separated by ^ and records by ~: 0
    * holds six dictionary lists then job stop records, 1 job stop IDs to delete, 2 and 3 job
    * records and job IDs to delete, 4 parameter set id|value pairs, 5 and 6 supplemental forms and
    * elements, 7 order documents, 8 four more dictionary lists. Stops are then rebuilt, and all
    * stores are saved whatever happened.
    */
   void getStopsByManifest(String response) {
      try {
         // An empty or Error response skips merging but still clears bNewJobsPending and updates
         // the fetch time.
         if (response.length() > 0 && !response.equalsIgnoreCase("Error")) {
            Dictionary dictionary = Dictionary.getInstance();
            if (GetStopsByManifestFlag == 0) {
            	GetStopsByManifestFlag = 1;
            	dictionary.clear();
            	vJobStops.removeAllElements();
            	vJobInfo.removeAllElements();
            }

            String[] Step1 = EcUtil.sSplit(response, "^");

            String[] stopIDs = EcUtil.sSplit(Step1[0], "~");

            // Fields 0 to 5 fill dictionaries 0, 1, 2, 4, 5 and 6; dictionaries 3 and 7 to 9 come
            // from section 8 when present, the same lists misc data saves as states and the three
            // label records.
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

            // Job stop records start at field 6. x counts fields since the last forced collection:
            // starting at 10 lets the first low-memory check collect at once, and after that a
            // collection needs ten more fields and free memory at or below 200 KiB.
            int i = 6;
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
                  // A job stop already present is replaced in place when its ManifestSequence is
                  // unchanged; when the sequence changed it is removed and re-inserted at its
                  // sorted position below.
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
                  // The insert position is clamped into 0 to size.
                  if (!bReplaced) {
                     int j = findJobStopInsertIndex(jobstop);
                     if (j > vJobStops.size()) {
                        j = vJobStops.size();
                     }
					 if( j < 0 ){ j = 0; }
                     vJobStops.insertElementAt(jobstop, j);
                  }
               }
               x++;
            }

            // Deletions also remove the job stop from the selected stop's own list, because vStops
            // is not rebuilt until the end of this method.
            stopIDs = EcUtil.sSplit(Step1[1], "~");
            iArrLength = EcUtil.arrayLength(stopIDs);
            for (i = 0; i < iArrLength; i++) {
               if (stopIDs[i].length() > 0) {
                  // remove all matching jobstops from the jobstop list
                  for (int j = 0; j < vJobStops.size(); j++) {
                     ajsix = (JobStopItem) vJobStops.elementAt(j);
                     if (ajsix.JobStopID.equals(stopIDs[i])) {
                        vJobStops.removeElementAt(j);
                        --j;
                     }
                  }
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
               // Job records replace an existing job with the same JobID or are appended.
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
               // Section 3 is read only inside this branch, when more than three sections exist.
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
               // Collects the IDs of changed parameter sets into a | list and fetches them in one
               // request; each returned set, separated by ^, is saved and the constraint cache
               // dropped. A non-numeric ID is printed and skipped.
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
                  getPS = "getparamsets" + "|" + UserGUID + "|"
                        + DriverID + "|" + getPS;
                  HttpResult result = app.getDevice()
                        .sendHttp(getURL(), getPS);
                  if (result.httpOK()) {
                     paramsets = EcUtil.sSplit(result.response, "^");
                     for (i = 0, len = EcUtil.arrayLength(paramsets); i < len; i++) {
                        ParameterSet.save(paramsets[i]);
                     }
                     ParameterSet.removeConstraintsFromCache();
                  }
               }
            }

            // load list of supplemental forms to download
            if (EcUtil.arrayLength(Step1) > 6) {
               // Form records are parsed first; forms sent only by ID and not cached are fetched
               // in one getsupforms request, whose response holds form rows and element rows
               // separated by ^.
               String forms = parseSupplementalForms(Step1[5]);
               parseSupplementalFormElements(Step1[6]);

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

            // Rebuilding stops last lets the new vStopIndex values reflect every addition and
            // deletion above.
            consolidateStops();
         }

         bNewJobsPending = false;
         LastDateTimeGetStopsByManifest = EcUtil.getDateTimeStr(
               new Date(EcUtil.currentTimeMillis()), "", true, true, true);
      } catch (Exception exception) {
         exception.printStackTrace();
      }
      // Saving runs even after an exception, so partly merged data is persisted.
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
      // Drops the current manifest: stops GPS and geofences, clears manifest fields and lists,
      // deletes pending and committed documents with their files, removes photos and deletes the
      // manifest stores. When parameter 82 is 0 the supplemental form events, messages and form
      // photos go too; otherwise they are kept.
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
      // The selection is cleared and saved before the lists are emptied, and saveMiscData then
      // writes the just-cleared addStops.
      setSelectedStop(-1, true);
      saveMiscData();

      vStops.removeAllElements();
      vJobInfo.removeAllElements();
      vJobStops.removeAllElements();
      vJobStopsToSetCompleted.removeAllElements();

      // Parameter 82 is the interval checkStartAutoSendEvents uses; form data is discarded here
      // only when it is 0.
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
            // Iterating backwards keeps indexes valid while removing; photo type 5 always goes,
            // type 7 only under the same parameter 82 rule.
            for (int x = PhotoDataHandler.vPhotosToSend.size() - 1; x >= 0; x--) {
               PhotoInfo pinfo = (PhotoInfo) PhotoDataHandler.vPhotosToSend.elementAt(x);
               switch (pinfo.photoType) {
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
      // Each document's file is chosen as in removeAllPendingDocsToSend: the scanned URI for
      // device scans, otherwise the edited URI.
      synchronized (vDocsToSendLock) {
         if (vPendingDocsToSend != null) {
            for (int x = 0; x < vPendingDocsToSend.size(); x++) {
               OrderDocItem item = (OrderDocItem) vPendingDocsToSend.elementAt(x);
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
      // Returns the | separated IDs of forms that must be downloaded. A record with one field is
      // an ID, queued unless SupplementalForm already has it; a record with more fields is a full
      // form stored with addOrReplace. Example: "5~7|Name|X" stores form 7 and returns "5" when
      // form 5 is not cached.
      if (EcUtil.isNullEmpty(supForms.trim())) {
         return "";
      } else {
         String forms = "";
         String[] formRows = EcUtil.sSplit(supForms, "~");
         for (int x = 0, count = EcUtil.arrayLength(formRows); x < count; x++) {
            if (formRows[x].length() > 0) {
               String[] formParts = EcUtil.sSplit(formRows[x], "|");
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
      // Each non-empty ~ record is a full element that is added or replaces a cached one.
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
      // Replaces the orderDocs store with the raw list, then requests each listed file that is
      // missing or whose md5 differs. Records are | separated with at least five fields: 0 is the
      // file ID sent in the getfile command, 1 the encoded file name, 2 the expected checksum.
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
            if (EcUtil.arrayLength(order) >= 5) {
               String orderURI = null;
               try {
                  IFile file = OrderDocItem.getDocFile(EcUtil.MobileDecode(order[1]));
                  if (file != null && file.exists()) {
                     // compare the checksums
                     String checksum = EcUtil.md5sum(file);
                     // An empty local checksum or a case-insensitive match keeps the existing
                     // file.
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
               // The target path is passed with the request; failures are printed and the next
               // record continues.
               if (!EcUtil.isNullEmpty(orderURI)) {
                  try {
                     String cmd = "getfile"
                           + "|" + UserGUID + "|"
                           + order[0] + "|" + EcUtil.valueOf(4);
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
      // Adds the document unless the same object is already pending, or a pending one has the same
      // file name and either, for a server document, the same file ID and md5 ignoring case, or,
      // for a device scan, the same order ID. Returns true only when the document is new; a null
      // item returns true without adding anything.
      boolean bAlreadyExists = false;
      if (item != null) {
         // Created outside the lock on first use.
         if (vPendingDocsToSend == null)
            vPendingDocsToSend = new Vector();
         synchronized (vDocsToSendLock) {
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

    /**
     * Starts license activation for resID 1000001 or 1000008. A license still valid ends here, and
     * for 1000001 also sets bUseScandit. Otherwise the GUID and device ID must exist, the stored
     * expiration is cleared, and DIALOG_EDIT (29) asks for a key; Enter puts the typed value into
     * the state's output and opens state 3 with resID, and Cancel restores the previous choice box
     * selection.
     */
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

        if (EcUtil.isNullEmpty(msgPrefix))
        {
            app.showOkDialog(56, null, "Error: Unknown license type: " + resID);
            return;
        }

        long timeNow = EcUtil.currentTimeMillis();
        // Expiration is exclusive: at exactly the stored millisecond the license counts as
        // expired.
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

        // Clearing the expiration before the dialog means a cancelled activation leaves no
        // license.
        switch (resID)
        {
            case 1000001: //Scandit
                scanditExpirationDate = 0L;
                bUseScandit = false;
                break;

            case 1000008: //Document Scanner
                docScannerExpirationDate = 0L;
                break;
        }

        ButtonListener spbOk = new ButtonListener()
        {
            @Override
            public void buttonPressed(Object i)
            {
                state.setStateOutput(i);
                app.transitionState(3, new Integer(resID));
            }
        };

        // Without a choice box the Cancel button gets no listener.
        ButtonListener spbCancel = null;
        if (cb != null)
        {
            spbCancel = new ButtonListener()
            {
                @Override
                public void buttonPressed(Object i)
                {
                    if (cb != null)
                    {
                        // An out-of-range previous index falls back to the first entry, and an
                        // empty box is left alone.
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

    /**
     * Parses the date as UTC, truncates it to whole seconds and stores it for the matching
     * license; an unknown resID stores nothing. Returns true only when a positive time was stored.
     * Example: a parse giving 1,700,000,000,123 ms stores 1,700,000,000,000.
     */
    public boolean setLicenseExpirationDate(int resID, String scanditExpDate)
    {
        Date expDate_util = null;
        if (!EcUtil.isNullEmpty(scanditExpDate))
        {
            expDate_util = EcUtil.parseDateTimeStr(scanditExpDate, "UTC", false);
        }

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

        return (expDate_ms > 0L);
    }

    public void getScanditLicense(IState state, IChoiceBox cb, int iPrevSel)
    {
        getLicense(1000001, state, cb, iPrevSel);
    }

    /**
     * Same activation flow as getLicense for 1000001, except that Cancel always has a listener.
     */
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

    /**
     * Enables the 1000001 scanner only on platforms 1, 3, 5 and 6, when the preference names it
     * and the license has not expired. When it ends disabled and the preference named it or was
     * empty, the preference returns to the default scanner app.
     */
    public void setUseScandit()
    {
        boolean bUserWantsScandit = "Scandit".equals(UserPrefScannerApp);

        bUseScandit = false;

        int platform = app.getPlatform();

        if ((platform == 1) || (platform == 3) || (platform == 5) || (platform == 6))
        {
            bUseScandit = bUserWantsScandit && (EcUtil.currentTimeMillis() < scanditExpirationDate);
        }

        if (!bUseScandit && (bUserWantsScandit || EcUtil.isNullEmpty(UserPrefScannerApp)))
        {
            UserPrefScannerApp = SettingsHandler.getDefaultScanApp();
        }
    }

    /**
     * Checks the expiration again, so a license that runs out after setUseScandit stops the
     * scanner without another call.
     */
    public boolean useScandit()
    {
        int platform = app.getPlatform();

        if ((platform == 1) || (platform == 3) || (platform == 5) || (platform == 6))
        {
            return (bUseScandit && (EcUtil.currentTimeMillis() < scanditExpirationDate));
        }

        return false;
    }
    
    /**
     * Deletes PDF files, matched by extension in any case, in the device documents folder whose
     * modification time is more than 14 days (1,209,600,000 ms) old; without a regex object
     * nothing is deleted.
     */
    public void deleteOldDocuments()
    {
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

    /**
     * Needs a camera, one of platforms 1, 3, 5 or 6 and a positive parameter 157; the license
     * fields are not consulted here.
     */
    public boolean useDocScanner()
    {
        if (Device.getDevice().hasCamera())
        {
            int platform = app.getPlatform();

            if (((platform == 1) || (platform == 3) || (platform == 5) || (platform == 6)) && (ParameterSet.getInt(157) > 0))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces vJobStopsToSetCompleted with a fresh list from ChooseStopCompleteHandler for the
     * selected stop and returns how many rows start checked; without a selection the list stays
     * empty and the result is 0. The vector object itself changes, so references kept to the old
     * one go stale.
     */
    public int setDefaultCompletedJobStops()
    {
        int iRet = 0;

        vJobStopsToSetCompleted.removeAllElements();
        if (isStopSelected())
        {
            ChooseStopCompleteHandler chandler = new ChooseStopCompleteHandler(app);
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

    /**
     * Reloads hNvConfig from the nvconfig store after initSounds. Each entry must be an array of
     * at least two non-null items. String arrays whose key starts with MobileNvcfgSound name a
     * sound file, stored as its absolute path in the sounds folder only when the file exists;
     * other entries store their value unchanged.
     */
    public void getNvConfig()
    {
        IPersistenceStore store = null;
        if (hNvConfig == null)
        {
            hNvConfig = new Hashtable();
        }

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

    /**
     * Saves the app state after selecting.
     */
    public void setSelectedStop(int i)
    {
        setSelectedStop(i, true);
    }

    /**
     * Selects index i when it is a real stop whose data is not still being processed; otherwise
     * selects nothing, showing DIALOG_PENDING_TRANSFERS (37) for a busy stop. The current
     * parameter set becomes the stop's set when it has one and the driver's set otherwise, and the
     * auto-send timer is rechecked afterwards, since parameter 82 comes from that set.
     */
    public void setSelectedStop(int i, boolean saveAppState)
    {
        StopItem stop;
        int new_paramset_id = ParameterSet.driverParamSetID;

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

        ParameterSet.setCurrent(new_paramset_id);

        if (saveAppState)
        {
            saveAppState();
        }

        checkStartAutoSendEvents();
    }
    
    /**
     * Selection from the stop list: refuses a disallowed fake location, selects,
     * auto-acknowledges, may send an arrive event, then opens the late-reason state or the state
     * for a new stop. If setSelectedStop refuses the stop nothing else happens.
     */
    public void selectStop(int i)
    {
        GPSFix gpsFix = null;

        if (setGPS())
        {
            gpsFix = gps.getLastKnownLocation();
        }

        if (gpsFix != null && gpsFix.bIsFakeLocation && !gps.allowFakeLocations())
        {
            app.showOkDialog(49, "Fake GPS detected", gps.getFakeLocationMessage());
            return;
        }

        if (-1 < i && i < vStops.size())
        {
            setSelectedStop(i);
            if (iStopIndex > -1)
            {
                processAutoAck();
                bNewStopSelected = true;

                StopItem stop = getSelectedStop();
                boolean sendStopArrival = false;
                // Arrive events need parameter 51 positive and parameter 93 at least 2; 2 sends
                // for all stops, larger values use bit position 3 for pickups, 4 for deliveries
                // and either for both-type stops.
                int arrive_flag = ParameterSet.getInt(93);
                if ((arrive_flag >= 2) && (ParameterSet.getInt(51) > 0))
                {
                    sendStopArrival = (arrive_flag == 2);
                    if (!sendStopArrival)
                    {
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
                // With parameter 51 non-zero, any job stop late by isLate(2) opens state 20 with 2
                // instead of the usual next state.
                if (ParameterSet.getInt(51) != 0) 
                {
                    for (int i2 = 0; (!checkAnyJobLate) && (i2 < stop.vJobStops.size()); i2++)
                    {
                        JobStopItem js = (JobStopItem)stop.vJobStops.elementAt(i2);
                        checkAnyJobLate = js.isLate(2);
                    }
                }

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

    /**
     * State 5 unless this is a new selection and parameter 51 is 0; then 12 for a stop with
     * several job stops on MIDP, 13 otherwise.
     */
    public int getStateForNewlySelectedStop()
    {
        int newState = 5;
    
        if (bNewStopSelected && -1 < iStopIndex && iStopIndex < vStops.size())
        {
            if (ParameterSet.getInt(51) == 0 )
            {
                boolean atStopInMultiJobStop = false;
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

    /**
     * Collects notes for the selected stop and shows them in DIALOG_SHOW_NOTES (33) when there is
     * anything to show. Duplicate texts are dropped per category through hHelper, whose keys carry
     * a category prefix so equal text in two categories is kept in both. Order priorities always
     * count; the other notes need parameter 64 positive.
     */
    public void showNotesDialog()
    {
        if (iStopIndex != -1)
        {
            Hashtable hHelper = new Hashtable();
            String key, value;

            boolean bNotesExist = false;

            StringBuffer sbOrderPriorities = new StringBuffer();
            StringBuffer sbStopNotes = new StringBuffer();
            StringBuffer sbOrderNotes = new StringBuffer();
            StringBuffer sbCustomerNotes = new StringBuffer();

            // Parameter 39: 1 collects order and driver notes, 2 order notes only, 3 driver notes
            // only.
            int customerNotesMode = ParameterSet.getInt(39);

            JobInfo onDemandJob = getOnDemandJob();

            int numJobStops = vJobStops.size();
            JobStopItem js;
            for (int i=0; i<numJobStops; i++)
            {
                js = (JobStopItem) vJobStops.elementAt(i);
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
                        // Plain stop notes are skipped for on-demand stops, which show their job's
                        // pickup and delivery notes instead.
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

            // Capacity guess: the sum of the parts plus room for headings and separators.
            int presize = sbOrderPriorities.length() + sbStopNotes.length() + sbOrderNotes.length() + sbCustomerNotes.length() + 100;

            StringBuffer sbAll = new StringBuffer(presize);

            if (sbOrderPriorities.length() > 0)
            {
                sbAll.append(sbOrderPriorities.toString());
                bNotesExist = true;
            }

            if (ParameterSet.getInt(64) > 0)
            {
                // Each on-demand section shows only while its job stop is not completed.
                if (onDemandJob != null)
                {
                    //Get the first and last job stops to show notes
                    JobStopInfo jsiFirst = onDemandJob.getFirstJobStop(this);
                    JobStopInfo jsiLast = onDemandJob.getLastJobStop(this);
                    if (EcUtil.isInstanceOf(JobStopItem.type, jsiFirst))
                    {
                        js = (JobStopItem)jsiFirst;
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

            // Collecting order or driver notes already sets bNotesExist, so those sections show
            // even when nothing else was found.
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

	public String parseServerFromURL(String url) {
		String result = "";

		if (!EcUtil.isNullEmpty(url)) {
			int start = -1;

			if (url.startsWith("http://")) {
				start = 7;
			} else if (url.startsWith("https://")) {
				start = 8;
			}

			if (start > 0) {
				int end = url.indexOf("/", start);
				if (end == -1) {
					result = url.substring(start);
				} else {
					result = url.substring(start, end);
				}
			}
		}

		return result;
	}

	/**
	 * Restores session fields from the appState store with defaults for missing records, then
	 * reselects the saved stop without saving again. Numeric fields are stored as text and fall
	 * back to 0 when unparseable. The scanner preference returns to the default when empty, or
	 * when it names the licensed scanner whose expiration has passed.
	 */
	public void getAppState() {
		IPersistenceStore iStore = null;

		try {
			iStore = app.openPersistenceStore("appState", 0, true);

			UserGUID = iStore.readStringRecord("UserGUID", "");

			DriverID = iStore.readStringRecord("DriverID", "");
			DriverCode = iStore.readStringRecord("DriverCode", "");

			ManifestID = iStore.readStringRecord("ManifestID", "");
			ManifestDate = iStore.readStringRecord("ManifestDate", "");
			ManifestOutServiceDateTime = iStore.readStringRecord("ManifestOutServiceDateTime", "");
			ManifestEndMileage = iStore.readStringRecord("ManifestEndMileage", "");

			int temp = iStore.readIntRecord("iStopIndex", -1);

			// The URL record is only a fallback: the server name is parsed from it when no Server
			// record exists.
			String temp_URL = iStore.readStringRecord("URL", "");
			WebSite = iStore.readStringRecord("WebSite", "");

			ecVersionPrevious = iStore.readStringRecord("EC_VERSION", "");
			LastDateTimeGetStopsByManifest = iStore.readStringRecord("LastDateTimeGetStopsByManifest", "");

			ParameterSet.driverParamSetID = iStore.readIntRecord("DriverParamSetID", Integer.MIN_VALUE);

			Server = iStore.readStringRecord("Server", "");

			String tempForceLogoutStart = iStore.readStringRecord("ForceLogoutStart", "0");
			String tempScanditExpirationDate = iStore.readStringRecord("ScanditExpirationDate", "0");
			String tempServerVersion = iStore.readStringRecord("ServerVersion", "0");

			LoginValues = iStore.readStringRecord("LoginValues", "");

			SiteName = iStore.readStringRecord("SiteName", "");

			String tempDocScannerExpirationDate = iStore.readStringRecord("DocScannerExpirationDate", "0");

			// TenantID is read and ignored; saveAppState writes it as empty.
			iStore.readStringRecord("TenantID", "");

			String tempOptimizedManifest = iStore.readStringRecord("OptimizedManifest", "false");

			if (Server.length() == 0) {
				Server = parseServerFromURL(temp_URL);
			}

			try {
				ForceLogoutStart = Long.parseLong(tempForceLogoutStart);

			} catch (Exception ex) {
				ForceLogoutStart = 0;
			}

			try {
				scanditExpirationDate = Long.parseLong(tempScanditExpirationDate);
			} catch (Exception ex) {
				scanditExpirationDate = 0;
			}

			if (EcUtil.isNullEmpty(UserPrefScannerApp) || (EcUtil.currentTimeMillis() >= scanditExpirationDate && "Scandit".equals(UserPrefScannerApp))) {
				UserPrefScannerApp = SettingsHandler.getDefaultScanApp();
			}

			// bUseScandit follows the preference name here; useScandit still checks platform and
			// expiration.
			bUseScandit = "Scandit".equals(UserPrefScannerApp);

			try {
				ServerVersion = Long.parseLong(tempServerVersion);

			} catch (Exception ex) {
				ServerVersion = 0;
			}

			try {
				docScannerExpirationDate = Long.parseLong(tempDocScannerExpirationDate);
			} catch (Exception ex) {
				docScannerExpirationDate = 0;
			}

			bOptimizedManifest = EcUtil.convertNullTrim(tempOptimizedManifest).equalsIgnoreCase("true");

			// Reselection goes through setSelectedStop, so a stop that is gone or busy ends up
			// unselected.
			setSelectedStop(temp, false);

		} catch (Exception e) {
			e.printStackTrace();
			this.log(0, e);

		} finally {
			if (iStore != null) {
				iStore.close();
			}

		}
	}

	/**
	 * Writes the same records getAppState reads. URL comes from getURL, which may shorten Server
	 * first, and EC_VERSION records the running version for comparison at the next start.
	 */
	public void saveAppState() {
		IPersistenceStore iStore = null;

		try {
			iStore = app.openPersistenceStore("appState", 1, true);

			iStore.writeStringRecord("UserGUID", UserGUID);

			iStore.writeStringRecord("DriverID", DriverID);
			iStore.writeStringRecord("DriverCode", DriverCode);

			iStore.writeStringRecord("ManifestID", ManifestID);
			iStore.writeStringRecord("ManifestDate", ManifestDate);
			iStore.writeStringRecord("ManifestOutServiceDateTime", ManifestOutServiceDateTime);
			iStore.writeStringRecord("ManifestEndMileage", ManifestEndMileage);

			iStore.writeIntRecord("iStopIndex", iStopIndex);

			iStore.writeStringRecord("URL", getURL());
			iStore.writeStringRecord("WebSite", WebSite);

			iStore.writeStringRecord("EC_VERSION", getVersion());
			iStore.writeStringRecord("LastDateTimeGetStopsByManifest", LastDateTimeGetStopsByManifest);

			iStore.writeIntRecord("DriverParamSetID", ParameterSet.driverParamSetID);

			iStore.writeStringRecord("Server", Server);

			iStore.writeStringRecord("ForceLogoutStart", EcUtil.valueOf(ForceLogoutStart));
			iStore.writeStringRecord("ScanditExpirationDate", EcUtil.valueOf(scanditExpirationDate));

			iStore.writeStringRecord("ServerVersion", EcUtil.valueOf(ServerVersion));

			iStore.writeStringRecord("LoginValues", LoginValues);

			iStore.writeStringRecord("SiteName", SiteName);

			iStore.writeStringRecord("DocScannerExpirationDate", EcUtil.valueOf(docScannerExpirationDate));

			iStore.writeStringRecord("TenantID", "");

			iStore.writeStringRecord("OptimizedManifest", EcUtil.valueOf(bOptimizedManifest));

		} catch (Exception e) {
			e.printStackTrace();
			this.log(0, e);

		} finally {
			if (iStore != null) {
				iStore.close();
			}
		}
	}

	public String printAppState() {
		return printAppState(null);
	}

	/**
	 * Appends a tab-separated dump of most app state records to sb, or to a new buffer when sb is
	 * null, and returns the whole buffer's text.
	 */
	public String printAppState(StringBuffer sb) {
		if (sb == null) {
			sb = new StringBuffer();
		}

		sb.append("UserGUID\t").append(UserGUID);

		sb.append("\nDriverID\t").append(DriverID);
		sb.append("\nDriverCode\t").append(DriverCode);

		sb.append("\nManifestID\t").append(ManifestID);
		sb.append("\nManifestDate\t").append(ManifestDate);
		sb.append("\nManifestOutServiceDateTime\t").append(ManifestOutServiceDateTime);
		sb.append("\nManifestEndMileage\t").append(ManifestEndMileage);

		sb.append("\niStopIndex\t").append(iStopIndex);

		sb.append("\nURL\t").append(getURL());
		sb.append("\nWebSite\t").append(WebSite);

		sb.append("\nEC_VERSION\t").append(getVersion());

		sb.append("\nLastDateTimeGetStopsByManifest\t").append(LastDateTimeGetStopsByManifest);

		sb.append("\nDriverParamSetID\t").append(ParameterSet.driverParamSetID);

		sb.append("\nServer\t").append(Server);
		sb.append("\nForceLogoutStart\t").append(EcUtil.valueOf(ForceLogoutStart));
		sb.append("\nscanditExpirationDate\t").append(EcUtil.valueOf(scanditExpirationDate));
		sb.append("\nServerVersion\t").append(EcUtil.valueOf(ServerVersion));

		sb.append("\n");

		return sb.toString();
	}

	/**
	 * Preferences are stored on every platform except 2 and 4.
	 */
	public boolean userPrefsEnabled() {
		int platform = app.getPlatform();

		return (platform == 0) || (platform == 1)
				|| (platform == 3) || (platform == 5)
				|| (platform == 6);
	}

	/**
	 * Loads preferences when the platform supports them, with platform defaults for missing
	 * records; an error leaves the current values.
	 */
	public void getUserPrefs() {

		if (userPrefsEnabled()) {
			IPersistenceStore iStore = null;

			try {
				iStore = app.openPersistenceStore("userprefs", 0, true);

				UserPrefLoginAlphaNumeric = iStore.readIntRecord("UserPrefLoginAlphaNumeric", 0);
				UserPrefNavigationApp = iStore.readStringRecord("UserPrefNavigationApp", "Google");
				UserPrefScannerApp = iStore.readStringRecord("UserPrefScannerApp", SettingsHandler.getDefaultScanApp());
				UserPrefTheme = iStore.readStringRecord("UserPrefTheme", SettingsHandler.getDefaultTheme(app.getPlatform()));
				UserPrefMenuItemFormat = iStore.readStringRecord("UserPrefMenuItemFormat", SettingsHandler.getDefaultMenuItemFormat(app.getPlatform()));
				UserPrefSendCallerID = iStore.readStringRecord("UserPrefSendCallerID", "Yes");

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				if (iStore != null) {
					iStore.close();
				}
			}
		}
	}

	public void saveUserPrefs() {
		if (userPrefsEnabled()) {
			IPersistenceStore iStore = null;

			try {
				iStore = app.openPersistenceStore("userprefs", 1, true);

				iStore.writeIntRecord("UserPrefLoginAlphaNumeric", UserPrefLoginAlphaNumeric);
				iStore.writeStringRecord("UserPrefNavigationApp", UserPrefNavigationApp);
				// An empty scanner preference is stored as the default.
				iStore.writeStringRecord("UserPrefScannerApp", EcUtil.isNullEmpty(UserPrefScannerApp) ? SettingsHandler.getDefaultScanApp() : UserPrefScannerApp);
				iStore.writeStringRecord("UserPrefTheme", UserPrefTheme);
				iStore.writeStringRecord("UserPrefMenuItemFormat", UserPrefMenuItemFormat);
				iStore.writeStringRecord("UserPrefSendCallerID", UserPrefSendCallerID);

			} catch (Exception e) {
				e.printStackTrace();
				this.log(0, e);

			} finally {
				if (iStore != null) {
					iStore.close();
				}
			}
		}
	}

	public String printUserPrefs() {
		return printUserPrefs(null);
	}

	public String printUserPrefs(StringBuffer sb) {
		if (sb == null) {
			sb = new StringBuffer();
		}

		if (userPrefsEnabled()) {
			sb.append("UserPrefLoginAlphaNumeric\t").append(UserPrefLoginAlphaNumeric);
			sb.append("\nUserPrefNavigationApp\t").append(UserPrefNavigationApp);
			sb.append("\nUserPrefScannerApp\t").append(UserPrefScannerApp);
			sb.append("\nUserPrefTheme\t").append(UserPrefTheme);
			sb.append("\nUserPrefMenuItemFormat\t").append(UserPrefMenuItemFormat);
			sb.append("\nUserPrefSendCallerID\t").append(UserPrefSendCallerID);

			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Loads job stops from the stops store: the first six records fill dictionaries 0, 1, 2, 4, 5
	 * and 6 in that order, and every later non-empty record becomes a job stop tagged with its
	 * record number. Dictionary 3 then comes from misc data, stops are rebuilt, and the selection
	 * is cleared when there are no stops or transfers are pending. The record order must match
	 * saveAllStops.
	 */
	public void getStops() {
		IPersistenceStore iStore = null;

		try {
			vJobStops.removeAllElements();

			Dictionary dict = Dictionary.getInstance();
			// Only the dictionaries this store holds are cleared; 7 to 9 are kept.
			dict.clear(new int[] { 0, 1, 2, 3, 4, 5, 6 });

			iStore = app.openPersistenceStore("stops", 0, false);

			Enumeration jobEnum = iStore.getEnumeration();

			int recordID = 1;

			String data;

			// records 1 to 6 hold dictionary lists, the following records hold job stops
			while (jobEnum.hasMoreElements()) {
				data = (String) jobEnum.nextElement();

				switch (recordID) {
				case 1:
					dict.add(0, data);
					break;

				case 2:
					dict.add(1, data);
					break;

				case 3:
					dict.add(2, data);
					break;

				case 4:
					dict.add(4, data);
					break;

				case 5:
					dict.add(5, data);
					break;

				case 6:
					dict.add(6, data);
					break;

				default:
					if (data != null && data.length() > 0) {
						JobStopItem jobItem = new JobStopItem(this, data);
						jobItem.recordID = recordID;
						vJobStops.addElement(jobItem);
					}
					break;
				}

				recordID++;
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.log(0, e);

		} finally {
			if (iStore != null) {
				iStore.close();
			}
		}

		// Loads only the states record into dictionary 3 before stops are rebuilt.
		getMiscData(1);

		consolidateStops();

		boolean isLoggedIn = !EcUtil.isNullEmpty(UserGUID);

		// The cleared selection is saved only when a user is logged in.
		if (vStops.size() == 0) {
			setSelectedStop(-1, isLoggedIn);

		} else if (hPendingTransfers.size() > 0) {
			setSelectedStop(-1, isLoggedIn);
		}

		bStopDataChanged = false;
	}

	/**
	 * Same as saveAllStops; every save rewrites all job stops.
	 */
	public void saveStops() {
		saveAllStops();
	}

	/**
	 * Writes dictionaries 0, 1, 2, 4, 5 and 6 followed by all job stops, the layout getStops reads
	 * back, and clears bStopDataChanged on success. Misc data is saved even when this fails, and
	 * the elapsed time is printed.
	 */
	public void saveAllStops() {
		EcUtil.println("Enter saveAllStops()");

		long startTime = EcUtil.currentTimeMillis();

		IPersistenceStore iStore = null;

		try {
			iStore = app.openPersistenceStore("stops", 1, false);

			int[] jjj = new int[] { 0, 1, 2, 4, 5, 6 };

			iStore.save(Dictionary.getInstance(), jjj, vJobStops);

			bStopDataChanged = false;

		} catch (Exception e) {
			e.printStackTrace();
			this.log(0, e);

		} finally {
			if (iStore != null) {
				iStore.close();
			}

			saveMiscData();
		}

		EcUtil.println("saveAllStops(): delta=" + (EcUtil.currentTimeMillis() - startTime));
	}

	/**
	 * Same as saveAllStops; changed and unchanged job stops are written alike.
	 */
	public void saveChangedStops() {
		saveAllStops();
	}

	public String printStops() {
		return printStops(null);
	}

	/**
	 * Dumps dictionaries 0 to 6 as persisted text, one per line, then one line per job stop.
	 */
	public String printStops(StringBuffer sb) {
		if (sb == null) {
			sb = new StringBuffer();
		}

		Dictionary dict = Dictionary.getInstance();

		sb.append(dict.persist(0));

		sb.append("\n").append(dict.persist(1));

		sb.append("\n").append(dict.persist(2));

		sb.append("\n").append(dict.persist(3));

		sb.append("\n").append(dict.persist(4));

		sb.append("\n").append(dict.persist(5));

		sb.append("\n").append(dict.persist(6));

		sb.append("\n");
		printVector(vJobStops, sb);

		return sb.toString();
	}

	public void getMiscData() {
		getMiscData(false);
	}

	/**
	 * Reads each misc record and applies it only when bLoadAll is set or the in-memory copy is
	 * empty, so a partial load does not overwrite live data. Empty stored dictionaries are cleared
	 * but nothing is added.
	 */
	public void getMiscData(boolean bLoadAll) {

		IPersistenceStore iStore = null;

		try {
			iStore = app.openPersistenceStore("miscData", 0, true);

			Dictionary dict = Dictionary.getInstance();

			String tempDictItem = null;

			tempDictItem = iStore.readStringRecord("states", "");
			if (bLoadAll || !dict.hasItems(3)) {
				dict.clear(3);
				if (tempDictItem.length() > 0) {
					dict.add(3, tempDictItem);
				}
			}

			tempDictItem = iStore.readStringRecord("addStops", "");
			if (bLoadAll || EcUtil.isNullEmpty(addStops)) {
				addStops = tempDictItem;
			}

			tempDictItem = iStore.readStringRecord("messagesToSend", "");
			if (bLoadAll || EcUtil.isNullEmpty(sMessagesToSend)) {
				sMessagesToSend = tempDictItem;
			}

			tempDictItem = iStore.readStringRecord("labelAuth", "");
			if (bLoadAll || !dict.hasItems(7)) {
				dict.clear(7);
				if (tempDictItem.length() > 0) {
					dict.add(7, tempDictItem);
				}
			}

			tempDictItem = iStore.readStringRecord("labelAlias", "");
			if (bLoadAll || !dict.hasItems(8)) {
				dict.clear(8);
				if (tempDictItem.length() > 0) {
					dict.add(8, tempDictItem);
				}
			}

			tempDictItem = iStore.readStringRecord("labelOtherRef", "");
			if (bLoadAll || !dict.hasItems(9)) {
				dict.clear(9);
				if (tempDictItem.length() > 0) {
					dict.add(9, tempDictItem);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			this.log(0, e);

		} finally {
			if (iStore != null) {
				iStore.close();
			}
		}
	}
    
    
    
    /**
     * Reads records 1 to nSection in order but applies only the last, following the switch: 1
     * states, 2 addStops, 3 messagesToSend, 4 to 6 the label dictionaries. Unlike the public
     * loader it always overwrites, and it adds even an empty value.
     */
    private void getMiscData (int nSection) {
        IPersistenceStore pStore = null;

        try {
            pStore = app.openPersistenceStore("miscData", 0, true);                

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
    
    
    /**
     * Writes the six misc records under the keys getMiscData reads.
     */
    public void saveMiscData() {
        IPersistenceStore pStore = null;

        try {
            pStore = app.openPersistenceStore("miscData", 1, true);

            Dictionary dict = Dictionary.getInstance(); 

            // write the dictionaries and the other misc records
            pStore.writeStringRecord("states", dict.persist(3));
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
    
    
    /**
     * Only dictionary 3 is printed.
     */
    public String printMiscData(StringBuffer sb) {
        if (sb == null) {
            sb = new StringBuffer();
        }
        
        sb.append(Dictionary.getInstance().persist(3));
        sb.append("\n");
        
        return sb.toString();
    }
    
    
    
    /**
     * Maps a store name to the vector it persists. The comparison is by reference (==), which
     * matches because every caller here passes the same string literals; an equal string built at
     * run time would find nothing, and the load or save would do nothing.
     */
    private Vector selectVector(String sVectorName) {
        Vector v = null;
        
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
    
    
    /**
     * Clears the vector and rebuilds it from the store, one object per non-empty string record.
     * Events, self-assign items, form events and form answers go through their add methods so the
     * proper lock is taken; forms and elements go through their class caches.
     */
    private void loadVector(String sStoreName) {
        Vector vVector = selectVector(sStoreName);
        
        if (vVector != null && sStoreName != null) {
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
                    
                    if (s != null && s.length() > 0) {
                        if (sStoreName == "jobs") {
                            ji = new JobInfo(s);
                            
                            vJobInfo.addElement(ji);
                        }
                        else if (sStoreName == "events") {
                            cei = new CreateEventItem(s);
                            
                            addEvent(cei);
                        }
                        else if (sStoreName == "selfAssign") {
                            sa = new SelfAssignEventItem(s);
                            
                            addSelfAssign(sa);
                        }
                        
                        else if (sStoreName == "supForms") {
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
    
    
    /**
     * Writes the whole vector to the named store in one save call.
     */
    private void saveVector(String sStoreName) {
        Vector vVector = selectVector(sStoreName);
        
        if (vVector != null && sStoreName != null) {
            IPersistenceStore pStore = null;
            
            try {
                pStore = app.openPersistenceStore(sStoreName, 1, false);
                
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
    
    
    /**
     * One persistence string per line; a null vector adds nothing.
     */
    private String printVector(Vector vVector, StringBuffer sb) {
        if (sb == null) {
            sb = new StringBuffer();
        }        

        if (vVector != null) {
            for (int n = 0; n < vVector.size(); n++) {
                sb.append(((IPersistable)vVector.elementAt(n)).getPersistenceString());
                sb.append("\n");
            }
        }

        return sb.toString();
    }    
    
    
    
    /**
     * Replaces vJobInfo with the stored jobs.
     */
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
    
    
    
    /**
     * Appends under vEventsLock; callers persist with saveEvents when needed.
     */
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
    
    
    
    
    
    /**
     * Appends under vSupplementalFormsLock, the lock the pending-form methods also take.
     */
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
    
    
    
    

    
    
    /**
     * Fills PhotoDataHandler.vPhotosToSend, which this class otherwise touches under vPhotosLock;
     * loading itself takes no lock.
     */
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
    
    
    
    
    /**
     * Loads only committed documents; pending ones are never stored.
     */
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
    
    
    
    
    
    
    /**
     * Saves everything, except on MIDP when parameter 21 is not 1. Session-wide stores are always
     * written; manifest stores are written while ManifestID is set and deleted otherwise, so an
     * empty manifest leaves no old stops, jobs, form events or documents.
     */
    public void saveData() {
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
     * Needs parameter 1 at least 1, a GPS on the device and a current latitude that is neither NaN
     * nor exactly 0.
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
     * An address is mappable with a street plus either both city and state or a zip.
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
    
    
    /**
     * Opens a map only when parameter 73 is positive and the address is mappable. Coordinates
     * replace the address when parameter 158 is positive and both are numbers, and parameter 108
     * picks https. State 32 receives the URL and the stop light number.
     */
    public void mapAddress(String sAddress, String sCity, String sState, String sZip, double latitude, double longitude, int nMapType, int nStopLightNum) {        
        if (ParameterSet.getInt(73) > 0) {
            if (mapAddressOK(sAddress, sCity, sState, sZip)) {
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
                        
                        // Directions refuse a disallowed fake location. The start point is the
                        // current position only when it is at most a minute old, while span and
                        // center still use any position present.
                        if (setGPS()) {
                            fix = gps.getLastKnownLocation();
                        }                    

                        if (fix != null && fix.bIsFakeLocation && !gps.allowFakeLocations()) {
                            app.showOkDialog(49, "Fake GPS detected", gps.getFakeLocationMessage());
                            return;
                        }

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

                                // The span is the absolute difference between target and position,
                                // the center their midpoint. Example: position latitude 40.0 and
                                // target 40.4 give span 0.4 and center 40.2.
                                if (d != null && EcUtil.arrayLength(d) > 1) {
                                    // Use coordinates if possible.
                                    double deltaLat = Math.abs(d[0] - fix.getLatitude());
                                    double deltaLon = Math.abs(d[1] - fix.getLongitude());
                                    sspn = "&spn=" + Double.toString(deltaLat) + "," + Double.toString(deltaLon);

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

	public String assembleAddressString(StopItem stop)
	{
		if (stop != null)
			return assembleAddressString(stop.getAddress(), stop.getCity(),
					stop.getState(), stop.getZip());
		return "";
	}
	/**
	 * Trims each part, treats null as empty and joins the non-empty parts with ", ". Example: (" 1
	 * Main St ", null, "", "12345") gives "1 Main St, 12345".
	 */
	public String assembleAddressString(String address, String city, String state, String zip)
	{
		String addr;
		String result = "";

		if (address == null)
			address = "";
		else
			address = address.trim();
		if (city == null)
			city = "";
		else
			city = city.trim();
		if (state == null)
			state = "";
		else
			state = state.trim();
		if (zip == null)
			zip = "";
		else
			zip = zip.trim();

		addr = address;
		if (addr.length() > 0) result = addr;
		addr = city;
		if (addr.length() > 0)
		{
			if (result.length() > 0)
				result += ", ";
			result += addr;
		}
		addr = state;
		if (addr.length() > 0)
		{
			if (result.length() > 0)
				result += ", ";
			result += addr;
		}
		addr = zip;
		if (addr.length() > 0)
		{
			if (result.length() > 0)
				result += ", ";
			result += addr;
		}
		return result;
	}

	//-- Various state-related functions

	// determine if we need to send an update
	public boolean updateNeeded()
	{
		// True when anything waits for the server: the send or change flags, a job stop or piece
		// with send status C, outgoing messages, added stops, ad hoc items or a resequence, queued
		// documents, and GPS positions when parameter 4 is 2. Event, self-assign and form queues
		// count only when parameter 82 is 0, the setting under which checkStartAutoSendEvents
		// keeps no timer.
		boolean retVal = bSendData || bStopDataChanged;
		
		if (!retVal)
		{
			for (int i = 0; ! retVal && i < vJobStops.size(); i++)
			{
				JobStopItem jsi = (JobStopItem) vJobStops.elementAt(i);
				if (jsi.SendStatus.equals("C"))
					retVal = true;
				else
				{
					for (int j = 0; ! retVal && j < jsi.vPieces.size(); j++)
					{
						PieceItem p = (PieceItem) jsi.vPieces.elementAt(j);
						if (p.PieceSendStatus.equals("C"))
							retVal = true;
					}
				}
			}
			
			// check message data
			if (! retVal && messageHandler != null && ! EcUtil.isNullEmpty(messageHandler.getUpdateString()))
			{
				// message data not empty
				retVal = true;
			}

			if (! retVal)
			{
				// adhoc job id's or stop resequence:
				retVal = ! EcUtil.isNullEmpty(addStops) || 
					vAdHoc.size() > 0 || !EcUtil.isNullEmpty(stopResequence);
			}

			// events
			if (! retVal && ParameterSet.getInt(82) == 0)
			{
				// check queued events
				if (! retVal && vEvents != null && vEvents.size() > 0)
					retVal = true;

				//-- check to see if we have any pending SelfAssign events to send
				if (! retVal && vSelfAssign != null && vSelfAssign.size() > 0)
					retVal = true;

				//-- check to see if we have any pending supplemental form events to send
				if (! retVal && vSupplementalFormEvents != null && vSupplementalFormEvents.size() > 0)
					retVal = true;

				//-- check to see if we have any pending supplemental answer events to send
				if (! retVal && vSupplementalFormAnswers != null && vSupplementalFormAnswers.size() > 0)
					retVal = true;
			}

			//-- check to see if we have any pending documents to send
			if (! retVal && vDocsToSend != null && vDocsToSend.size() > 0)
				retVal = true;

			// check to see if we have any queued up GPS fixes
			if (! retVal && ParameterSet.getInt(4) == 2 && vGPS != null && vGPS.size() > 0)
				retVal = true;
		}

		return retVal;
	}
	
	// check to see if we have new jobs per the server
	// and satisfy common pre-reqs
	public boolean shouldGetNewJobs()
	{
		// True only with new jobs flagged, a manifest loaded, parameter 5 at 0 or with bit
		// position 3 set, the current state 5 and no stop selected.
		if (bNewJobsPending && ! EcUtil.isNullEmpty(ManifestID))
		{
			int jobRule = ParameterSet.getInt(5);
			// if no rule is set, or if bit #3 is set, do this:
			if (jobRule == 0  || EcUtil.isBitSetAtPosition(3, jobRule))
			{
				if (app.getCurrentState().getStateID() == 5 &&
						! isStopSelected())
				{
					return true;
				}
			}
		}
		return false;
	}

	public void setDeferMessageAlert(int cmd)
	{
		// Commands 0 to 4, 22 and -1 defer the new-message alert; any other command re-enables it.
		switch (cmd)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 22:
			case -1:
				bDeferMessageAlert = true;
				break;
			default:
				bDeferMessageAlert = false;
				break;
		}
	}

	public void checkShowMessageAlert()
	{
		// Show the alert for new items unless it is deferred
		if (messageHandler != null && messageHandler.haveNewItems() && ! bDeferMessageAlert)
		{
			String soundName = "MobileNvcfgSoundMessageAlert";
			// The job alert sound is used only when nvconfig defines it and the new items include
			// jobs.
			if (hNvConfig.containsKey("MobileNvcfgSoundJobAlert") && messageHandler.haveNewJobs())
				soundName = "MobileNvcfgSoundJobAlert";
			
			// OK and No both fetch new jobs when shouldGetNewJobs allows it; Yes on a
			// re-optimizable message sets output 1 and opens state 3 with 1000010.
			ButtonListener pressYes = new ButtonListener()
			{
				public void buttonPressed(Object o)
				{
					if (shouldGetNewJobs())
						app.transitionState(4);
				}
			};

			ButtonListener doReOptimize = new ButtonListener()
			{
				public void buttonPressed(Object o)
				{
					IState state = app.getCurrentState();
					if (state != null)
					{
						state.setStateOutput(new Integer(1));
						app.transitionState(3, 
								new Integer(1000010));
					}
				}
			};

			// With re-optimization available, offer Yes/No; otherwise just OK.
			ButtonSpec yes = null;
			ButtonSpec no = null;
			if(messageHandler.bCanReOptimize)
				no = new ButtonSpec.No(pressYes);
			if(messageHandler.bCanReOptimize)
				yes = new ButtonSpec("Yes", doReOptimize);
			else
				yes = new ButtonSpec("OK", pressYes);

			// See if the buttons need to be reversed on this platform
			boolean bReverse = false;
			// Platforms 3 and 4 reverse the button order. Traced: a re-optimizable message gives
			// No then Yes normally and Yes then No reversed; otherwise only OK appears, because
			// the second slot stays null either way.
			int platform = app.getPlatform();
			{
				if (platform == 3 || platform == 4)
					bReverse = true;
			}

			ButtonSpec pos = null, neg = null;
			// Without reversing, the No button (if any) comes first
			if(no != null && !bReverse)
				pos = no;
			else
				pos = yes;

			// The second button is only shown when there is a No button
			if(bReverse)
				neg = no;
			else if(no != null)
				neg = yes;

			// Show regular dialog
			app.showDialog(34, "New Messages",
					messageHandler.getAlertText(),
					pos, neg, null, null,
					soundName, 0, ParameterSet.getInt(36));
		}
	}
	
	public void checkShowNotesDialog()
	{
		// Notes pop up once per new selection or requested redisplay, and both flags are always
		// cleared; without parameter 64 only stops with an order priority pop up.
		boolean bPopup = false;
		if (iStopIndex != -1 && (bNewStopSelected || bRedisplayNotesDialog))
			bPopup = true;
		bRedisplayNotesDialog = false;

		// show the Notes dialog automatically for a newly selected stop if configured,
		// or if the stop has order priority.
		if (bPopup)
		{
			if (ParameterSet.getInt(64) > 0)
			{
				showNotesDialog();
			}
			else
			{
				StopItem si = getSelectedStop();
				if (si != null && si.bHasOrderPriority)
					showNotesDialog();
			}
		}
		bNewStopSelected = false;
	}

	public void checkStartMessages()
	{
		// Parameter 7 at 3 or more enables messaging. Polling mode (parameter 139 positive, or 7
		// at 4) polls here only while bFirstPoll is set; mode 3 without polling starts the handler
		// when it is idle and a user is logged in.
		if (messageHandler == null)
			messageHandler = new MessageHandler(app);

		// see if we should enable the messaging feature
		int msgMode = ParameterSet.getInt(7);
		if (msgMode >= 3)
		{
			if (ParameterSet.getInt(139) > 0 ||
					msgMode == 4)
			{
				if (messageHandler.bFirstPoll)
					messageHandler.poll();
			}
			else
			{
				if (msgMode == 3 && !messageHandler.isRunning() && !EcUtil.isNullEmpty(UserGUID))
				{
					messageHandler.start();
				}
			}
		}
	}
	
	public void checkStartGps()
	{
		// Start the GPS only when a manifest is loaded and GPS is enabled,
		// setting it up if it's not set up already
		if (ManifestID != null && ManifestID.length() > 0
			&& ParameterSet.getInt(1) >= 1)
		{
			// Starts GPS only with a manifest, parameter 1 at least 1 and a GPS on the device.
			if (app.getDevice().hasGPS() && setGPS())
			{
				gps.start();
			}
		}
	}

	public void checkStartAutoSendEvents() {
		// Parameter 82 is the send interval in seconds. A positive interval with a logged-in user
		// creates one timer, first run after 5 seconds and never more often than once a minute: 30
		// gives 60,000 ms, 120 gives 120,000 ms. An existing timer is kept even if the interval
		// changes; a zero interval or no user cancels it.
		int seconds = ParameterSet.getInt(82);
		long interval = seconds * 1000;

		if (interval > 0 && !EcUtil.isNullEmpty(UserGUID)) {
	    	if (autoSendEventTimer == null) {
				if (interval < 60000L) {
					interval = 60000L;
				}
	    		autoSendEventTimer = new Timer();

				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// check the interval again in case it was changed:
						if (ParameterSet.getInt( 82 ) > 0) {
							HttpHandler.sendEvents(app);
						}
					}
				};
				autoSendEventTimer.schedule(task, 
						5000L, interval);
	    	}
		} else {
			if (autoSendEventTimer != null) {
				autoSendEventTimer.cancel();
			}
			autoSendEventTimer = null;
		}
	}

	public void checkCreateBarcode()
	{
		// Enables the barcode reader once per instance, only off platform 2 with parameter 0 at 1
		// and a reader present; a failed attempt still uses up that one try.
		if (app.getPlatform() != 2 && 
				ParameterSet.getInt(0) == 1)
		{
			if (app.getDevice().hasBarcodeReader() && bFirstTimeBarCodeReader)
			{
				EcUtil.println("enableBarcode");
				try { app.getDevice().getBarcodeReader().enable(); }
				catch (Exception e){e.printStackTrace();}
				bFirstTimeBarCodeReader = false;
			}
		}
	}
	
	public void checkSuspend(String who) {
		// On MIDP, when suspended and parameter 43 is positive, asks the app to resume and waits
		// up to 50 polls of 10 ms, about half a second, for InSuspend to change, printing every
		// tenth poll.
		if (app.getPlatform() == 0) {
			try {
			if (InSuspend == 1) {
				
			boolean triggerManifestCheck = (ParameterSet.getInt(43) > 0);
			if (triggerManifestCheck) {
				System.out.println("checkSuspend(): calling resumeRequest(); called by " + who);
				app.resumeApp();
				
				// Wait up to half a second for the MIDlet to unsuspend
				int retries = 0;
				while (InSuspend == 1 && retries < 50) {
					try {
						if (retries % 10 == 0)
							System.out.println("checkSuspend(): waiting for midlet to unsuspend " + ((retries / 10) + 1));
		
						Thread.sleep(10);
						retries++;
					}
					catch (InterruptedException ignored) {
						break;
					}
				}			
				if (InSuspend == 1)
					System.out.println("checkSuspend(): timeout waiting for midlet to unsuspend");
			}
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean checkArriveLocation(String action)
	{
		return checkArriveLocation(getSelectedStop(), action);
	}
	/**
	 * With bit position 2 of parameter 111 set, blocks the action while
	 * checkAckStopAndArriveLocation() has bit 0x2 set, showing DIALOG_ARRIVE_LOCATION_REQUIRED
	 * (52) and returning false.
	 */
	public boolean checkArriveLocation(StopItem stopItem, String action)
	{
		//check for action buttag which forces arrive at location to be done first
		boolean bPassed = true;
		if (EcUtil.isBitSetAtPosition(2, ParameterSet.getInt(111)))
		{
			if (stopItem != null && (stopItem.checkAckStopAndArriveLocation() & 0x2) > 0)
			{
				String msg = "You cannot do " + action + " until you select Arrived at Stop";
				app.showOkDialog(52, "Must Arrive First", msg);
				bPassed = false;
			}
		}
		return bPassed;
	}

	public void checkProximity(int action, StopItem stopItem, ButtonListener pressYes,
			ButtonListener pressNo)
	{
		checkProximity(action, stopItem, pressYes, null, pressNo, null);
	}

	/**
	 * Runs pressYes with yesData when the action may proceed and otherwise explains why, giving
	 * pressNo to OK or Cancel. No listener runs at all for a disallowed fake location, a null stop
	 * or a non-positive action.
	 */
	public void checkProximity(final int action, final StopItem stopItem, ButtonListener pressYes,
			final Object yesData, ButtonListener pressNo, Object noData)
	{
		String msg = "You are not close enough to the stop location to do this action";
		boolean bPassed = false;
		GPSFix fix = null;

		if (setGPS())
			fix = gps.getLastKnownLocation();

		// Check if fake locations are being used
		if (fix != null && fix.bIsFakeLocation && ! gps.allowFakeLocations())
		{
			app.showOkDialog(49,
					"Fake GPS detected", gps.getFakeLocationMessage());
			return;
		}

		if (stopItem == null || action <= 0)
		{
			// nothing to do without a stop or an action
			return;
		}
		else if (stopItem.shouldCheckProximity(action))
		{
			// Without a usable position the action passes only when parameter 179 is 0; the
			// message depends on whether location services are off.
			if (fix == null ||
					(EcUtil.currentTimeMillis() - fix.TimeStamp) > (ParameterSet.getInt(113) * 1000))
			{
				bPassed = ParameterSet.getInt(179) == 0;
				IGPS gps = this.gps;
				if (gps != null && !gps.isEnabled())
				{
					msg = "Cannot determine your location because no valid GPS fix is available.  Please enable Location Services and try again.";
				}
				else
				{
					msg = "Cannot determine your location because no valid GPS fix is available.  Please go outside so the GPS receiver can acquire some satellites to get a fix.";
				}
			}
			else
			{
				// A NaN distance means the stop could not be measured and passes. Otherwise the
				// reported accuracy is subtracted first: 120 away with accuracy 30 becomes 90,
				// which passes against a limit of 100 from parameter 110.
				double dist = stopItem.proximityTo(fix, false);
				if (Double.isNaN(dist))	// proximity was not performed, so the action passes.
					bPassed = true;
				else
				{
					float accuracy = fix.getLatLonAccuracy();
					if (! Float.isNaN(accuracy) && accuracy > 0)
						dist -= accuracy;
					if (dist <= 0 || dist <= ParameterSet.getInt(110))
						bPassed = true;
				}
			}
		}
		else
		{
			// no proximity check for this action, so it passes.
			bPassed = true;
		}

		if(bPassed)
		{
			pressYes.buttonPressed(yesData);
		}
		else
		{
			// Whether a failure may be overridden comes from parameter 114: the bit at the
			// action's position, or for arrive and stop complete the pickup or delivery bit,
			// either one for both-type stops.
			int proxCheckPolicy = ParameterSet.getInt(114);
			boolean bInPolicy = EcUtil.isBitSetAtPosition(action, proxCheckPolicy);
			
			if (!bInPolicy)
			{
				// arrive (1) and stop complete (4) have separate policy bits
				// for pickup and delivery stops
				int xtraCheck = 0, xtraOverrideCheck = 0;
				switch (action)
				{
					case 1:
						xtraCheck = 7; xtraOverrideCheck = 8; break;
					case 4:
						xtraCheck = 5; xtraOverrideCheck = 6; break;
					default:
						break;
				}

				if (xtraCheck > 0 && stopItem.StopType.equals("P"))
				{
					bInPolicy = EcUtil.isBitSetAtPosition(xtraCheck, proxCheckPolicy);
				}
				else if (xtraOverrideCheck > 0 && stopItem.StopType.equals("D"))
				{
					bInPolicy = EcUtil.isBitSetAtPosition(xtraOverrideCheck, proxCheckPolicy);
				}
				else if (xtraCheck > 0 && xtraOverrideCheck > 0 && stopItem.StopType.equals("B"))
				{
					bInPolicy = EcUtil.isBitSetAtPosition(xtraOverrideCheck, proxCheckPolicy) ||
						EcUtil.isBitSetAtPosition(xtraCheck, proxCheckPolicy);
				}
			}
			
			if (! bInPolicy)
			{
				// proximity check fails and may not be overridden - just tell the user
				app.showOkDialog(44, null, msg, pressNo);
			}
			else
			{
				// the user may override the failed proximity check
				final GPSFix finalFix = fix;  // required for the action below...
				// Override records a GPSAlert event of the action's kind with the position seen at
				// check time, then runs pressYes.
				ButtonListener doIt = new ButtonListener()
				{
					public void buttonPressed(Object data)
					{
						String alertType = "";
						switch (action)
						{
							case 4:
							case 5:
							case 6:
								alertType = "StopComplete"; break;
							case 3:
								alertType = "DeliverPieces"; break;
							case 2:
								alertType = "PickupPieces"; break;
							case 1:
							case 7:
							case 8:
								alertType = "ArriveLocation"; break;
							default:
								break;
						}

						sendGPSEvent(finalFix, stopItem, "GPSAlert" +alertType, "Proximity Overridden", true, alertType, true);
						pressYes.buttonPressed(yesData);	
					}
				};

				app.showDialog(44, 
						null, msg, 
						new ButtonSpec.Cancel(pressNo),
						new ButtonSpec("Override", doIt));
			}
		}
	}
	
	public boolean sendGPSEvent(StopItem stop, String eventType, String description, boolean suppress, String additionalInfo, boolean permsOnly) {
		return sendGPSEvent(null, stop, eventType, description, suppress, additionalInfo, permsOnly);
	}

	/**
	 * Records eventType with the given or last known position for every job stop at stop, or as a
	 * top-level event when stop is null, saves events and may queue a message. permsOnly needs a
	 * position within parameter 113 seconds; without one nothing is recorded and false returns.
	 * Otherwise a missing position is written as Lat=0, Long=0 and an old one gets its time
	 * appended.
	 */
	public boolean sendGPSEvent(GPSFix gpsFix, StopItem stop, String eventType, String description, boolean suppress, String additionalInfo, boolean permsOnly)
	{
		boolean retVal = true;
		GPSFix gps = gpsFix;

		if (gps == null) {
			if (setGPS())
				gps = this.gps.getLastKnownLocation();
			else
				gps = null;
		}

		String coords = permsOnly ? null : "Lat=0, Long=0";
		String gpsMessage = "";
		if (gps != null)
		{		
			boolean isCurrent = (EcUtil.currentTimeMillis() - gps.TimeStamp) <= (ParameterSet.getInt(113) * 1000);
			if (isCurrent || !permsOnly){
				coords = "Lat=" + EcUtil.valueOf(gps.getLatitude()) + ", Long=" +
					EcUtil.valueOf(gps.getLongitude());
				gpsMessage = EcUtil.valueOf(gps.getLatitude()) + ", " + EcUtil.valueOf(gps.getLongitude());
			}else{
				gpsMessage = "";
			}
			
			// An old position is marked with its time in the stop's time zone, or with a null zone
			// when there is no stop.
			if (!isCurrent && coords != null)
			{
				String timezone = null;
				boolean bUsesDST = true;
				
				if (stop != null)
				{
					timezone = stop.getTimezone();
					bUsesDST = stop.bUsesDST;
				}

				coords += " [";
				coords += EcUtil.getTimeStr(new Date(gps.TimeStamp), timezone, bUsesDST,
						2, true, false);
				coords += "]";			
			}
			if (gps.bIsFakeLocation && coords != null)
			{
				coords += " [Fake]";
				gpsMessage += " [Fake]";
			}
		}

		if (coords != null)
		{
			int stopIndex = -1;
			String secondaryOrigin = null;
			String finalDesc = coords;

			if (!EcUtil.isNullEmpty(description))
				finalDesc = description + " " + coords;

			if (stop == null)
			{
				//-- a top level event that doesn't have a stop associated with it 
				CreateEventItem cei = new CreateEventItem("", null, eventType, gpsMessage,
							finalDesc, "Current Location", "",
							false, additionalInfo);
				addEvent(cei);
			}
			else
			{
				// Is the stop a stop we have in this manifest?
				if (stop == getSelectedStop())
					stopIndex = iStopIndex;
				else
				{
					// this may be a secondary stop... find it in the list if possible
					// so we can associate it correctly.
					for (int i = 0; i < vStops.size(); i++)
					{
						StopItem si = (StopItem) vStops.elementAt(i);
						if (stop == si)
						{
							stopIndex = i;
							break;
						}
					}
				}

				// Stops are matched by identity, so a StopItem not taken from vStops counts as
				// outside this manifest and gives false.
				if (stopIndex == -1)	// stop not in this manifest
					retVal = false;
				else
				{
					JobStopItem jsi = null;
					CreateEventItem cei;
					secondaryOrigin = stop.getAddress();
					// succeeds only if an event was added for some job stop
					retVal = false;
					// The result is true only if at least one job stop sits at that stop index.
					for (int i = 0; i < vJobStops.size(); i++)
					{
						jsi = (JobStopItem) vJobStops.elementAt(i);
						if (jsi.vStopIndex == stopIndex)
						{
							cei = new CreateEventItem(jsi.JobStopID, null,
									eventType, secondaryOrigin, finalDesc,
									null, null,	suppress, additionalInfo);
							addEvent(cei);
							retVal = true;
						}
					}
				}
			}

			// if we are supposed to send messages for this event,
			// do it now
			if (retVal && ParameterSet.getCurrent().shouldSendMessage(eventType))
			{
				if (messageHandler == null)
					messageHandler = new MessageHandler(app);
				String msg = eventType + ": " + finalDesc;
				if (secondaryOrigin != null)
				{
					msg += "\n" + secondaryOrigin;
				}
				messageHandler.queueMessageToSend(msg);
			}

			// Events are saved whenever coordinates existed, even when no event was added.
			saveEvents();
		}
		else
		{
			retVal = false;
		}

		return retVal;
	}

   public boolean sendPhoneCallEvent(StopItem stop, String phoneNumber)
   {
      // With parameter 172 positive, records a PhoneCall event for every job stop at the stop
      // whose phone number parses equal, falling back to the first job stop; without a stop it
      // records a top-level event. Returns false when disabled, when the number is empty, or when
      // the stop has no job stops.
      if ( ParameterSet.getInt( 172 ) > 0 && !EcUtil.isNullEmpty(phoneNumber) )
      {
         final String message = "Driver " + DriverCode + " called " + phoneNumber;
         String parsedPhoneNumber = EcUtil.parsePhoneNumber(phoneNumber);
         boolean bStopsFound = true;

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
      // Idle limits are in minutes: parameter 94 without a manifest, 95 with a manifest but no job
      // stops, 96 otherwise, and a non-positive limit never forces. Example: 30 minutes forces
      // once more than 1,800,000 ms have passed since ForceLogoutStart.
      if ( ForceLogoutStart > 0 )
      {
         long forceLogoutPeriod = 0;
         String reason = "";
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
      // Ends the session: abandons the manifest, clears identity, GPS, messages, timers and every
      // outgoing queue, deletes queued photos, saves the now-empty app state and deletes the
      // session stores. UserGUID is cleared before that save so the stored state no longer holds a
      // user.
      abandonManifest();
      
      aManifest = null;
      
      UserGUID = "";
      ForceLogoutStart = 0;
      iStopIndex = -1;
      
      // Parameter sets fall back to the driver's set and every global constraint is reset.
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
      // Builds a text dump of app state, stops, jobs, forms and every stored parameter set, and
      // sends it through log at facility 0 level 5; a failing parameter set adds an error line
      // instead of stopping. Returns whether log accepted it.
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
      // Parameter 57 holds four bits per facility: three level bits and a send bit above them.
      // Example: facility 1 with parameter 57 at 0xD0 has level field 0x50 (5) and send bit 0x80,
      // so level 5 returns 3 and level 6 returns 0; without 0x80 level 5 would return 1.
      level = level & 7; // level mask
      
      // Log level parameter holds 4 bits per facility: 3 bits of level and a "send" bit
      int LogLevelCopy = ParameterSet.getInt(57);
      
      if ( LogLevelCopy != 0 && level > 0 )
      {
         if ( facility == 0 ||
              facility == 1 ||
              facility == 2 ||
              facility == 3 ||
              facility == 4 ||
              facility == 5 )
         {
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
   
   /**
    * Routes one message by shouldLog: local logging goes through app.log with a facility prefix;
    * sending queues a LogEntry and starts the sender thread unless one is running; a non-null
    * forReturn collects the prefixed text instead of queueing. Empty messages and disabled levels
    * return false.
    */
   public boolean log(long timestamp, int facility, int level, String message, StringBuffer forReturn)
   {
      boolean bOK = false;
      if ( !EcUtil.isNullEmpty(message) )
      {
         int logLevel = shouldLog(facility, level);
         if ( logLevel > 0 )
         {
            // The queued entry keeps the timestamped text without the prefix; only fullMessage
            // carries it.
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
               if ( forReturn == null )
               {
                  addLogEntry(timestamp, facility, level, message);
                  // A thread counts as running while NEW or alive; only a finished thread, or
                  // none, is replaced.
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

   /**
    * Snapshot of one queued log message, copying the session identity and URL at logging time so a
    * later login does not change them.
    */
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

      /**
       * Wire format: GUID|facility!level|DriverID|DriverCode|URL|ecMobile
       * [platform]|version|message, where platform and version are read at send time.
       */
      public String getSendMessageStr()
      {
         ApplicationData aAppData = app.getData();
         return UserGUID + '|' + facility + '!' + level + '|' + DriverID + '|' + DriverCode + '|' + URL + '|' + "ecMobile [" + aAppData.getPlatformName() + "]" + '|' + ApplicationData.getVersion() + '|' + message;
      }
   }
   public void addLogEntry(int facility, int level, String message)
   {
      addLogEntry(EcUtil.actualTimeMillis(), facility, level, message);
   }
   /**
    * Appends under vLogEntriesLock, creating the vector when none exists yet.
    */
   public void addLogEntry(long timestamp, int facility, int level, String message)
   {
      synchronized (vLogEntriesLock)
      {
         if (vLogEntries == null) vLogEntries = new Vector();
         vLogEntries.addElement(new LogEntry(timestamp, facility, level, UserGUID, DriverID, DriverCode, getURL(), message));
      }
   }
   
   // Keeps sending while entries remain; gives up after maxTimes failed sends in a row
   private void sendLogs(int maxTimes)
   {
      // Repeats sendLogs until the queue is empty or maxTimes failures happen in a row; any
      // success resets the count, and an exception ends the loop.
      int failures = 0;
      while (failures < maxTimes)
      {
         try
         {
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

   /**
    * Takes the whole queue under the lock so logging can continue, sends each unsent entry, then
    * puts back only the failed entries followed by any logged meanwhile. Example: three entries
    * with the second failing while one new entry arrives leave [second, new] and return false.
    * Returns true when nothing failed or the queue was empty.
    */
   public boolean sendLogs()
   {
      Vector /* of LogEntry */ vSwap = null;
      // Cache log message on swap before sending them in case handled on another thread as we are trying to send them
      synchronized (vLogEntriesLock)
      {
         if ( vLogEntries != null && vLogEntries.size() > 0 )
         {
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
                  // A send that throws leaves bSent false and sets this flag in the catch, so
                  // that entry is kept for a later send.
                  bFailedToSend = bFailedToSend || !entry.bSent;
               }
               catch ( Exception e )
               {
                  e.printStackTrace();
                  bFailedToSend = true;
               }
            }
         }

         boolean bMessagesSent = true;
         if ( bFailedToSend )
         {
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
      // Returns the cached enumerator over the selected stop's job stops when it is free, or a new
      // one when the cache is still marked in use; either way it starts from the first job stop.
      // Callers release it when done, otherwise later calls keep allocating.
      JobStopEnumerator ret;
      if (jobStopsEnum == null) {
         ret = new JobStopEnumerator(this);
         jobStopsEnum = ret;
      } else { 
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
      // Parameter 44 at 0 completes every job stop at the stop; otherwise only the rows checked in
      // vJobStopsToSetCompleted count, through a second cached enumerator.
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

   /**
    * Enumeration that looks one element ahead: reset and each nextElement find the following
    * match, so hasMoreElements only tests whether one is waiting. It reads the live vectors
    * without copying, so changing them during a walk changes what comes next.
    */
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
         // A null owner falls back to the enclosing instance.
         appData = _appData; if (appData == null) appData = ApplicationData.this;
         bGetJobStopsToSetCompleted = _bGetJobStopsToSetCompleted;
         reset(); // Will call getNext
      }
      
      private JobStopEnumerator(ApplicationData _appData)
      {
         this(_appData, false);
      }
      
      public boolean isInUse() { return bInUse; }
      
      /**
       * Marks the enumerator in use and primes the first element.
       */
      public void reset()
      {
         bInUse = true;
         jobStopIndex = 0;
         jobStopsToSetCompletedIndex = 0;
         getNext();
      }
      
      /**
       * Only release makes the enumerator reusable; touching it afterwards marks it in use again.
       */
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
         // Without a valid selection the walk is empty.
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
         // Skips non-list items and unchecked rows; a checked row's intData must be a valid
         // vJobStops index.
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
         // Past the end this returns null rather than throwing NoSuchElementException.
         return nextJobStop;
      }
      
   }
}
