/*
 * Holds the current state and replaces it with a new one on each transition. transitionState looks
 * up the class for the requested ID and the app's platform and checks that it implements IState.
 * It then lets the calling state exit, creates the new state, gives it the app, its ID and the
 * caller's data through initState, and passes the exit output into its enterState. The calling
 * state is deinitialized before or after the new state runs, depending on bDeferDeinitState, and
 * the end time of each completed transition is recorded.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.data.ApplicationData;

/** This is the class that manages the state machine.
 *  Application UI and Logic both run through a series of states. */
public class StateMachine {

  /**
   * Each ID is passed with the app's platform to Factory.getClassForState to choose the class.
   * SHUTDOWN_STATE is the only ID that transitionState treats specially.
   */
  public static final int UNKNOWN_STATE             = -1;
  public static final int SHUTDOWN_STATE            =  0;
  public static final int INITIAL_STATE             =  1;
  public static final int LOGIN_STATE               =  2;
  public static final int HTTP_STATE                =  3;
  public static final int CHECK_SEND_DATA_STATE     =  4;
  public static final int MENU_STATE                =  5;
  public static final int LIST_MANIFESTS_STATE      =  6;
  public static final int CREATE_MANIFEST_STATE     =  7;
  public static final int CLOSE_MANIFEST_STATE      =  8;
  public static final int ARRIVE_LOCATION_STATE     =  9;
  public static final int DEPART_LOCATION_STATE     = 10;
  public static final int LIST_STOPS_STATE          = 11;
  public static final int LIST_STOP_DETAIL_STATE    = 12;
  public static final int STOP_DETAIL_STATE         = 13;
  public static final int SCAN_MATCH_STATE          = 14;
  public static final int ADD_PIECE_STATE           = 15;
  public static final int LIST_PIECES_STATE         = 16;
  public static final int PIECE_DETAIL_STATE        = 17;
  public static final int CHOOSE_STOP_COMPLETE_STATE= 18;
  public static final int POD_STATE                 = 19;
  public static final int LATE_REASON_STATE         = 20;
  public static final int COD_STATE                 = 21;
  public static final int SIGNATURE_CAPTURE_STATE   = 22;
  public static final int LIST_MESSAGES_STATE       = 23;
  public static final int MESSAGE_DETAIL_STATE      = 24;
  public static final int CREATE_EVENT_STATE        = 25;
  public static final int SELF_ASSIGN_STATE         = 26;
  public static final int GPS_INFO_STATE            = 27;
  public static final int ACCEPT_REJECT_JOBS_STATE  = 28;
  public static final int CHOOSE_REJECT_JOBS_STATE  = 29;
  public static final int ADD_STOPS_STATE           = 30;
  public static final int MESSAGE_SEND_STATE        = 31;
  public static final int WEB_STATE                 = 32;
  public static final int GET_MANIFESTS_FOR_STATE   = 33;
  public static final int AD_HOC_MENU_STATE         = 34;
  public static final int AD_HOC_PICKUP_STATE       = 35;
  public static final int AD_HOC_DELIVERY_STATE     = 36;
  public static final int SUPPLEMENTAL_FORM_STATE   = 37;
  public static final int STOP_RESEQUENCE_STATE     = 38;
  public static final int CAMERA_STATE              = 39;
  public static final int SETTINGS_STATE            = 40;
  public static final int ABOUT_STATE               = 41;
  public static final int SCAN_DRIVER_BADGE_STATE   = 42;
  public static final int PDF_STATE                 = 43;
  public static final int MAP_STATE                 = 44;
  public static final int EULA_STATE                = 45;
  public static final int CHANGE_PASSWORD_STATE     = 46;
  public static final int ADD_PIECE_EVENT_STATE     = 47;

  protected IApplication app;
  protected IState currentState;
  /**
   * Set at the end of each completed transitionState call, after the new state's enterState has
   * returned.
   */
  protected long lastTransitionTime = 0;

  protected boolean bDeferDeinitState = false;  // If false, deinit the calling state before entering the new one;
                                                // if true, enter the new state before deiniting the calling state
                                                // (except when shutting down)


  public StateMachine(IApplication app) {
    if (app == null) {throw new IllegalArgumentException("app is null");}
    this.app = app;
  }


  public IState getCurrentState() {
    return currentState;
  }


  public long getLastTransitionTime() {
    return lastTransitionTime;
  }


  // Get the state class, which may be platform-specific:
  protected Class getNewStateClass(int newStateID) {
    return Factory.getClassForState(app.getPlatform(), newStateID);
  }


  // Transition away from the current state:
  public void transitionState(int newStateID, Object data) {
    // Uses currentState as the caller, which is null before the first transition, so no state
    // exits in that case.
    transitionState(currentState, newStateID, data);
  }


  // Generic state transition function
  public synchronized void transitionState(IState callingState, int newStateID, Object data) {
    // This flag is set on every transition, and this method never clears it.
    ApplicationData appData = app.getData();
    appData.bDeferMessageAlert = true;
    final Class newStateClass = getNewStateClass(newStateID); // may be null

    // A class that does not implement IState aborts the transition before the calling state is
    // touched, so the current state stays active.
    if (!EcUtil.classImplementsInterface(newStateClass, Types.IState_t)) {throw new IllegalArgumentException("newStateClass does not implement the IState interface");}
    EcUtil.println("StateMachine.doTransition(): callingState=" + String.valueOf(callingState) + ", newStateClass=" + EcUtil.getClassName(newStateClass));
    // Shutdown overrides deferral: the caller is always deinitialized before the shutdown state is
    // entered.
    boolean bShutdown = newStateID == SHUTDOWN_STATE;
    IState newState = null;
    Object output = null;

    // Deinit the current state:
    if (callingState != null) {
      // exitState's return value becomes the new state's enterState argument. It stays null when
      // there is no calling state.
      output = callingState.exitState();
      EcUtil.println("StateMachine.doTransition(): output=" + output);
      if (!bDeferDeinitState || bShutdown) {callingState.deinitState();}
    }

    // Init the new state and exec its enterState():
    if (newStateClass != null) {
      try {
        // newInstance needs a public no-argument constructor, which each state class shown here
        // declares.
        newState = (IState) newStateClass.newInstance();
      }

      catch (Exception e) {
        e.printStackTrace();
      }

      // currentState is replaced even when instantiation failed, which leaves it null after the
      // calling state has already exited.
      currentState = newState;

      if (newState != null) {
        // data is the transition's own argument, used as the state's configuration. It is not the
        // previous state's output, which goes to enterState instead.
        newState.initState(app, newStateID, data);
        // enterState may itself start another transition. Because this method is synchronized and
        // Java monitors are reentrant, the same thread enters at once, and that inner transition
        // completes before the deferred deinit and timestamp below.
        newState.enterState(output);
      }
    }

    // With deferral on, the new state runs while the caller has exited but is not yet
    // deinitialized. The caller is deinitialized only after enterState returns.
    if ((callingState != null) && bDeferDeinitState && !bShutdown) {
      callingState.deinitState();
    }

    lastTransitionTime = EcUtil.currentTimeMillis();
  }
}
