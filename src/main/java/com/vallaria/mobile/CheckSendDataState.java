/*
 * IState that decides, on entry, whether pending data must be sent before the workflow continues.
 * entry first persists app state, then starts the GPS, message and barcode services, then checks
 * the event, self-assign, supplemental form, ad hoc and message queues. Each check runs only while
 * bSendData is still false. Entry always ends in a transition, so the state never stays active on
 * its own.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.ParameterSet;

public class CheckSendDataState implements IState {

  protected IApplication app = null;
  protected int stateID;
  protected Object stateConfig;
  protected boolean bActive = false;
  protected Object stateOutput;
  /**
   * Set only when the config passed to initState is a Boolean; any other config leaves it false.
   */
  protected boolean bUnselectStop = false;

  @Override
  public int getStateID() {
    return stateID;
  }

  @Override
  public void initState(IApplication icore, int id, Object config)
  {
    if (null == icore)
      throw new IllegalArgumentException("app is null");

    app = icore;
    stateID = id;
    stateConfig = config;

    if (EcUtil.isInstanceOf(Types.Boolean_t, config))
      bUnselectStop = (Boolean) config;
  }

  @Override
  public void enterState(Object intent) {
    bActive = true;
    // Called before the shared logic, so it also runs when entry stops early because no user is
    // logged in.
    app.getData().setDeferMessageAlert(stateID);
    stateOutput = null;
    // Static form takes the state to transition from, so it can be called with any IState as well
    // as this one.
    enterState(app, this, intent, bUnselectStop);
  }

  public static void enterState(IApplication app, IState state, Object intent, boolean unselectStop) {
    ApplicationData data = app.getData();
    // With no user GUID, it takes transition 2 and returns, so no saving, service start or send
    // check happens.
    if (data.UserGUID == null || data.UserGUID.length() == 0) {
      app.transitionState(state, 2);
      return;
    }
    // Mode 0 recomputes bSendData, mode 1 never sends, and any other value reuses whatever
    // bSendData already holds.
    int getMode = ParameterSet.getInt(5);
    if (unselectStop) {
      data.setSelectedStop(-1);
    }
    // Captured before the save step, so the manifest check below uses the value as it stood on
    // entry.
    boolean bStopDataChanged = data.bStopDataChanged;
    if (app.getPlatform() != 0 || ParameterSet.getInt(21) == 1)  {
      // persist app state and changed stops before syncing
      data.saveAppState();
      if (data.bStopDataChanged) {
        data.saveChangedStops();
      }
    }
    data.checkStartGps();
    data.checkStartMessages();
    data.checkCreateBarcode();
    if (getMode == 0) {
      if (!EcUtil.isNullEmpty(data.ManifestID) && bStopDataChanged) {
        data.bSendData = true;
      }
      // The event, self-assign and supplemental checks run only when parameter 82 is 0. Each list
      // is read under its own lock.
      if (!data.bSendData && ParameterSet.getInt(82) == 0) {
        synchronized (data.vEventsLock) {
          if (data.vEvents.size() > 0) {
            data.bSendData = true;
          }
        }
        
        if (!data.bSendData) {
          synchronized(data.vSelfAssignLock) {
            if (data.vSelfAssign.size() > 0) {
              data.bSendData = true;
            }
          }
        }
        
        if(!data.bSendData) {
          synchronized(data.vSupplementalFormsLock) {
            if (data.vSupplementalFormEvents.size() > 0) {
              data.bSendData = true;
            }
            if(data.vSupplementalFormAnswers.size() > 0) {
              data.bSendData = true;
            }
          }
        }
      }
      if (!data.bSendData) {
        if (data.vAdHoc.size() > 0) {
          data.bSendData = true;
        }
      }
      if (!data.bSendData) {
        if (null != data.messageHandler && data.messageHandler.bMessageStatusChanged) {
          data.bSendData = true;
        }
      }
    }
    // bSendData is only ever set to true here, never cleared. A true value left from an earlier
    // entry therefore still selects transition 3 unless the mode is 1.
    if (getMode == 1 || (!data.bSendData)) {
      if (data.bNewStopSelected)
        app.transitionState(data.getStateForNewlySelectedStop());
      else
        app.transitionState(state, 5);
    }
    else {
      // The send branch passes the integer 1000007 as the input of transition 3.
      app.transitionState(state, 3, new Integer(1000007));
    }
  }

  @Override
  public void deinitState() {
    // empty
  }

  @Override
  public Object exitState() {
    bActive = false;
    return getStateOutput();
  }

  @Override
  public boolean isActive() {
    return bActive;
  }

  @Override
  public Object getStateOutput() {
    return stateOutput;
  }

  @Override
  public void setStateOutput(Object output) {
    this.stateOutput = output;
  }

}
