/*
 * Startup state that, on entry, loads saved application data into the shared ApplicationData,
 * takes a few values from a legacy "defaults" persistence store when no web site is saved, and
 * then picks the next state. enterState does all the work: it restores saved data, loads logged-in
 * data, resets the suspend and first-poll flags, and makes exactly one transition call based on
 * the saved version, server, web site, user GUID and the forced-logout check. The other IState
 * methods only store the init arguments and report activity and the output that exitState returns.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ParameterSet;

/** Restores saved data, imports an old "defaults" store if present,
 *  and transitions to the login, HTTP, menu or EULA state. */
public class InitialState implements IState {
  protected IApplication app;
  protected int stateID;
  protected Object stateConfig;
  protected boolean bActive = false;
  /**
   * stateInput holds whatever the previous state's exitState returned. stateOutput is set before a
   * transition so that exitState can return it.
   */
  protected Object stateInput, stateOutput;

  public InitialState() {
  }


  ////////////////////////// IState

  public int getStateID() {
    return stateID;
  }


  public void initState(IApplication app, int stateID, Object stateConfig) {
    if (app == null) {throw new IllegalArgumentException("app is null");}

    this.app = app;
    this.stateID = stateID;
    this.stateConfig = stateConfig;
  }


  public void deinitState() {
  }


  public void enterState(Object stateInput) {
    bActive = true;
    this.stateInput = stateInput;
    ParameterSet.app = app;
    boolean bNewVersion = false;

    // Restore previous state, if any:
    String previousVersion = "";
    ApplicationData data = app.getData();
    // Saved data is restored only while UserGUID is empty. If a GUID is already in memory,
    // previousVersion stays empty and bNewVersion stays false, so the transition below goes to the
    // EULA state.
    if (EcUtil.isNullEmpty(data.UserGUID)) try {
      // Stops are read here only when none are loaded yet. The logged-in branch below reads them
      // again when a manifest is open.
      if (data.vJobStops.size() == 0) {
        data.getStops();
      }

      data.getUserPrefs();
      data.getAppState();
      previousVersion = data.getPreviousVersion();

      // An empty WebSite after restoring means there are no current-format settings. The GUID is
      // cleared so the user must log in, and values are taken from the old store instead.
      if (EcUtil.isNullEmpty(data.WebSite)) { // Need to import old data
        data.UserGUID = "";

        if (app.persistenceStoreExists("defaults")) {
          IPersistenceStore persist = app.openPersistenceStore("defaults", 0, true);

          if (persist != null) try {
            int platform = app.getPlatform();

            // Login data
            if (platform == 0) {
              persist.readStringRecord("UserGUID", "");
              persist.readStringRecord("DriverID", "");
            }

            data.DriverCode = persist.readStringRecord("DriverCode", "");

            if (platform == 0) {
              persist.readStringRecord("ManifestID", "");
              persist.readStringRecord("ManifestDate", "");
              persist.readStringRecord("ManifestOutServiceDateTime", "");
              persist.readStringRecord("ManifestEndMileage", "");
              persist.readIntRecord("StopIndex", -1);
            }

            String url = persist.readStringRecord("URL", "");
            data.WebSite = persist.readStringRecord("WebSite", "");
            // The old store's version overrides the one read from data, so a migrated install is
            // compared with the version that wrote the old store.
            previousVersion = persist.readStringRecord("EC_VERSION", "");

            // Server is derived from the old URL only when no server is already saved.
            if (data.Server.length() == 0) {
              data.Server = data.parseServerFromURL(url);
            }
          }

          catch (Exception e) {
            e.printStackTrace();
          }
          finally { // Get rid of the old persistence store once it has been read
            // The finally block runs whether or not the reads succeeded, so the old store is
            // deleted once it has been opened.
            try {persist.delete();} catch (Exception e) {e.printStackTrace();}
          }
        }
      }

      // Any difference from the stored version string counts as new, including an empty stored
      // string.
      bNewVersion = !ApplicationData.getVersion().equals(previousVersion);
    }

    catch (Exception e) {
      // Any failure while restoring clears the GUID, so the flow ends in the login or EULA path.
      // bNewVersion stays false in this case.
      e.printStackTrace();
      EcUtil.println("Error reading saved appState or config; Forcing login");
      data.UserGUID = "";
    }

    // If logged in, get data:
    if (!EcUtil.isNullEmpty(data.UserGUID)) {
      // These reads need a non-empty GUID, whether it was restored above or was already in memory.
      // Manifest data also needs a ManifestID.
      data.getEvents();
      data.getSelfAssign();
      data.getPhotos();
      data.getSupFormAnswers();

      if (!EcUtil.isNullEmpty(data.ManifestID)) {
        data.getStops();
        data.getJobs();
        data.getMiscData();
        data.getSupForms();
        data.getSupFormElements();
        data.getSupFormEvents();
        data.getOrderDocsToSend();
      }
    }

    data.getNvConfig();
    data.InSuspend = 0;
    if (data.messageHandler != null) {data.messageHandler.bFirstPoll = true;}

    // Now transition to next state:
    if (!EcUtil.isNullEmpty(previousVersion) && !EcUtil.isNullEmpty(data.Server) && !EcUtil.isNullEmpty(data.WebSite)) {

      // If still not logged in, go to login state:
      if (EcUtil.isNullEmpty(data.UserGUID)) {
        // No stop is selected before login.
        data.setSelectedStop(-1);
        app.transitionState(this, StateMachine.LOGIN_STATE);
      }

      // If there's a new version, force login to re-read the config from the server:
      else if (bNewVersion) {
        EcUtil.println("New version detected: " + ApplicationData.getVersion() + " (old version: " + previousVersion + ")");

        EcUtil.println("Forcing login to read any new config params from server");
        // stateOutput must be set before the transition because StateMachine passes whatever
        // exitState returns into the HTTP state's enterState. The new-version and forced-logout
        // branches differ only in this value.
        stateOutput = new Integer(2);
        app.transitionState(this, StateMachine.HTTP_STATE, new Integer(1000007));
      }

      // If logout is forced, transition to HTTP state:
      else if (data.checkForceLogout()) {
        stateOutput = new Integer(-2);
        app.transitionState(this, StateMachine.HTTP_STATE, new Integer(1000007));
      }

      else {
        app.transitionState(this, StateMachine.MENU_STATE);
      }
    }

    else {
      // This branch is reached when any of previousVersion, Server or WebSite is empty, for
      // example on a first run with nothing saved. The array reaches the EULA state's initState as
      // its configuration.
      app.transitionState(this, StateMachine.EULA_STATE, new Object[] {"https://docs.example/MobileEULA.htm", new Integer(StateMachine.LOGIN_STATE)});
    }
  }


  public Object exitState() {
    bActive = false;
    return getStateOutput();
  }


  public boolean isActive() {
    return bActive;
  }


  public Object getStateOutput() {
    return stateOutput;
  }


  public void setStateOutput(Object stateOutput) {
    this.stateOutput = stateOutput;
  }
}
